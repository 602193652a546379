/*
 * Static helpers for the look and feel, window centring and message dialogs, all parented to
 * mainWindow once main has set it. The msg methods that return a boolean return false after
 * showing their message, so validation code can report and fail in one return statement, while
 * msgAsk returns true only for the first option.
 */
package tangram.scheduler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import tangram.library.TngUtilities;

public final class Swing{
  public static JFrame mainWindow = null;
  private static final String nimbusClassName = "javax.swing.plaf.nimbus.NimbusLookAndFeel";

  private Swing(){
  }

  /**
   * The properties are set before Nimbus is installed; if Nimbus cannot be loaded, the error is
   * shown and the default look and feel stays.
   */
  public static void initialize(){
    try{
      System.setProperty("swing.aatext","true");
      System.setProperty("sun.awt.noerasebackground","true");
      UIManager.setLookAndFeel(nimbusClassName);
    }catch(Throwable e){
      Swing.exceptionShow(e);
    }
  }

  /**
   * Halves the free space with integer division: for example, a 635x635 window on a 1920x1080
   * screen lands at (642, 222), and a window larger than the screen gets negative coordinates.
   */
  public static void windowCenter(JDialog frame){
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize   = frame.getSize();

    frame.setLocation((screenSize.width - frameSize.width)/2,(screenSize.height - frameSize.height)/2);
  }

  public static void windowCenter(JFrame frame){
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize   = frame.getSize();

    frame.setLocation((screenSize.width - frameSize.width)/2,(screenSize.height - frameSize.height)/2);
  }

  /**
   * Logs the error before showing it, so the log entry exists even while the dialog is still open.
   */
  public static void exceptionShow(Throwable e){
    TngUtilities.exceptionLog(e);
    msgError(TngUtilities.exceptionText(e));
  }

  public static boolean msgError(String text){
    JOptionPane.showMessageDialog(mainWindow,text,"Chyba",JOptionPane.ERROR_MESSAGE);
    return false;
  }

  public static boolean msgWarning(String text){
    JOptionPane.showMessageDialog(mainWindow,text,"Pozor",JOptionPane.WARNING_MESSAGE);
    return false;
  }

  public static void msgOK(String text){
    JOptionPane.showMessageDialog(mainWindow,text,"OK",JOptionPane.INFORMATION_MESSAGE);
  }


  public static boolean msgNovalid(String text){
    return msgNovalid(text,null);
  }
  /**
   * Focus is requested before the modal dialog appears, so after it closes the user is left on the
   * field to correct.
   */
  public static boolean msgNovalid(String text,Component focus){
    if (focus != null) focus.requestFocus();
    JOptionPane.showMessageDialog(mainWindow,text,"Nesprávna hodnota",JOptionPane.WARNING_MESSAGE);
    return false;
  }

  public static boolean msgAsk(String text){
    return msgAsk(TngUtilities.applicationTitle,text);
  }
  
  public static boolean msgAsk(String title,String ask){
    String[] options = {"Áno","Nie"};
    int r = JOptionPane.showOptionDialog(
      mainWindow,ask,
      title,
      JOptionPane.DEFAULT_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      options,
      options[0]
    );
    // Closing the dialog returns a negative value, which counts as No.
    return r == 0;
  }
}
