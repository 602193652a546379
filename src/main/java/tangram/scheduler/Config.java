/*
 * Holds the mail settings plus fixed log and error directories relative to the working directory.
 * load and save map the mail fields to the "Mail" subsection of a TngParams store, where the
 * password is kept encrypted while the field holds it in plain text.
 */
package tangram.scheduler;

import java.io.File;

import tangram.library.TngCrypt;
import tangram.library.TngParams;

public class Config{
  public final File logDir       = new File("log");
  public final File errorDir     = new File("error");

  public boolean mailEnabled;
  public String  mailSender      = "";
  public String  mailServer      = "";
  public int     mailPort        = 25;
  public String  mailSecurity    = "NONE";
  public String  mailUser        = "";
  public String  mailPassword    = "";

  /**
   * Missing keys fall back to the same defaults as the field initializers: mail disabled, port 25,
   * security NONE.
   */
  public synchronized void load(TngParams params){
    params = params.getSubParams("Mail");
    mailEnabled     = params.getBoolean("Enabled",false);
    mailSender      = params.getString("Sender","");
    mailServer      = params.getString("Server","");
    mailPort        = params.getInt("Port",25);
    mailSecurity    = params.getString("Security","NONE");
    mailUser        = params.getString("User","");
    mailPassword    = decrypt(params.getString("Password",""));
  }

  public synchronized void save(TngParams params){
    params = params.getSubParams("Mail");
    // Cleared first so that keys which are no longer written do not linger in the file.
    params.clear();
    params.setBoolean("Enabled",mailEnabled);
    params.setString("Sender",mailSender);
    params.setString("Server",mailServer);
    params.setInt("Port",mailPort);
    params.setString("Security",mailSecurity);
    params.setString("User",mailUser);
    params.setString("Password",encrypt(mailPassword));
  }

  /**
   * A failure is shown as a dialog and yields an empty string, so a password that cannot be
   * decrypted loads as empty.
   */
  private String decrypt(String text){
    try{
      return new TngCrypt("DES").decrypt(text);
    }catch(Throwable e){
      Swing.exceptionShow(e);
      return "";
    }
  }

  private String encrypt(String text){
    try{
      return new TngCrypt("DES").encrypt(text);
    }catch(Throwable e){
      Swing.exceptionShow(e);
      return "";
    }
  }

}
