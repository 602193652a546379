package tangram.scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import tangram.library.TngSmtp;
import tangram.library.TngUtilities;

/**
 * Trieda reprezentuje jednu scheduler ulohu.
 */
public class Task
{
  // atributy ulohy

  public String name;
  public String dir;
  public String command;
  public String[] params;
  public String mail;
  public boolean enabled;
  public int minutesStart;
  public int minutesRepeat;
  public int minutesEnd;
  public int days;
  public int minutesMaxDuration;

  // dynamicke atributy

  private Process process;
  public long timeScheduled;
  public long timeStarted;
  public long timeFinished;
  public int retValue;
  public String errorProcess;
  public File errorFile;

  /**
   * @return ci uloha je prave spustena.
   */
  public synchronized boolean isRunning()
  {
    return process != null;
  }

  /**
   * @param timeNow Aktualny cas v ms.
   * @return True ak moze byt uloha spustena (uloha nie je spustena,
   * a uz nastal cas spustenia). 
   */
  public synchronized boolean canStartAuto(long timeNow)
  {
    if (!enabled)
      return false;
    
    if (process != null)
      return false;
    
    // A timeScheduled of 0 means no pending run. It is set when the task is disabled and while a
    // run is in progress.
    if (timeScheduled <= 0)
      return false;
    
    if (timeScheduled > timeNow)
      return false;
    
    return true;
  }
  
  /**
   * @return Vrati textovy popis platnych dni pre spustanie.
   */
  public String getDays()
  {
    // DAY_ALL covers only the weekday bits, so DAY_FIRST and DAY_LAST are not listed once every
    // weekday is set.
    if ((days & DAY_ALL) == DAY_ALL)
      return "Každý deň";
    
    StringBuilder h = new StringBuilder(35);
    
    int d = days;
    // Bit i matches DAYS[i], so the constants and the array must keep the same order. For example,
    // 5 (DAY_PON|DAY_STR) gives "Po, St".
    for (int i = 0; i < DAYS.length && d != 0; i++, d >>>= 1)
      if ((d & 1) != 0)
      {
      if (h.length() > 0)
        h.append(", ");
      
      h.append(DAYS[i]);
      }
    
    return h.toString();
  }
  
  /**
   * @return Vypocita dlzku behu v sekundach.
   */
  public int calcRunningSeconds()
  {
    // nanoTime is used so that wall-clock changes do not affect the measured duration.
    long ns = System.nanoTime()-nsStarted;
    return (int)(ns/1000000000L);
  }
  
  /**
   * Vrati rozdiel dvoch casov.
   * @param msFrom Zaciatocny cas v ms. 
   * @param msTo Koncovy cas v ms.
   * @return Rozdiel v sekundach. Ak niektory z casov je 0. vratim -1.  
   */
  public int calcSecondsFromMs(long msFrom, long msTo)
  {
    // A time of 0 means unset. Division truncates toward zero, so 1999 ms gives 1.
    if (msFrom == 0 || msTo == 0)
      return -1;
    
    long ms = msTo-msFrom;
    return (int)(ms/1000);
  }

  // --- HELPERY ---

  /**
   * Convertuje zadany string z formatu HH:MM na minuty.
   * @param str Zadany string. Ak je prazdny vrati 0.
   * @return Pocet konvertovanych minut. Ak nastala chyba konverzie vratim -1.
   */
  public static int minutesFromString(String str)
    {
    if (str == null || str.isEmpty())
      return 0;
    
    try
      {
      String hh = "";
      String mm = str;
      
      int p = str.indexOf(':');
      // Text without a colon is read as plain minutes: "90" gives 90 and "7:30" gives 450. A
      // leading colon, as in ":15", fails to parse and gives -1.
      if (p > 0)
        {
        hh = str.substring(0, p);
        mm = str.substring(p+1);
        }
      
      int h = hh.isEmpty() ? 0 : Integer.parseInt(hh);
      int m = mm.isEmpty() ? 0 : Integer.parseInt(mm);
  
      return h*60+m;
      }
    
    catch (Throwable e)
      {
      return -1;
      }
    }

  /**
   * Konvertuje zadane minuty do textoveho tvaru.
   * @param minutes Zadane minuty.
   * @return Konvertavny tvar.
   */
  public static String minutesToString(int minutes)
  {
    StringBuilder h = new StringBuilder(6);
    formatHHHMM(h, minutes);
    return h.toString();
  }
  
  /**
   * Konvertuje zadane sekundy do textoveho tvaru.
   * @param seconds Zadane sekundy.
   * @return Konvertavny tvar.
   */
  public static String secondsToString(int seconds)
  {
    StringBuilder h = new StringBuilder(9);

    // For example, 3725 s is 62 min 5 s, shown as "01:02:05".
    int minutes = seconds/60;
    int secs = seconds-minutes*60;

    formatHHHMM(h, minutes);
    
    if (secs < 0)
      secs = -secs;
      
    h.append(':');
    if (secs < 10)
      h.append('0');
    
    h.append(secs);
    
    return h.toString();
  }

  private static void formatHHHMM(StringBuilder h, int minutes)
  {
    // For example, 125 gives "02:05". Hours of 100 or more print with three digits.
    int hours = minutes/60;
    int mins = minutes-hours*60;
    
    if (mins < 0)
      mins = -mins;
    
    if (hours < 10)
      h.append('0');
    h.append(hours);
    
    h.append(':');
    
    if (mins < 10)
      h.append('0');
    h.append(mins);
  }
  
  /**
   * Vrati pole stringov pre exec().
   * @return Pole stringov pre exec(). 
   */
  private String[] createCmdArray()
  {
    String fullCmd = command;
    
    if (dir != null && dir.length() != 0)
      fullCmd = new File(dir, command).toString();
    
    if (params == null || params.length == 0)
      {
      return new String[] { fullCmd };
      }
    else
      {
      String[] cmdarray = new String[params.length+1];
      
      cmdarray[0] = fullCmd;
      // Each parameter is passed as a separate argument without shell splitting, so spaces inside
      // a line stay within that argument.
      for (int i = 0; i < params.length; i++)
        cmdarray[i+1] = params[i];
        
      return cmdarray;
      }
  }
  
  private GregorianCalendar calendar = new GregorianCalendar();

  /**
   * Spravi sheduling ulohy.
   * @param timeNow Aktualny cas.
   */
  public synchronized void schedule(long timeNow)
  {
    if (!enabled)
      {
      // A disabled task gets no pending run time.
      timeScheduled = 0L;
      return;
      }
    
    calendar.setTimeInMillis(timeNow);
    
    if (minutesRepeat > 0)
      scheduleRepeats(calendar);
    else
      scheduleDays(calendar);
  }
  
  private void scheduleDays(GregorianCalendar cal)
  {
    int minutesNow = getMinutes(cal);
    
    // ak je dnes povoleny den a start este nenastal, pouzijem dnesny den,
    // inak sa posuniem na dalsi povoleny den
    
    if (!isDayAllowed(cal) || minutesStart <= minutesNow)
      calcNextDay(cal);
    
    timeScheduled = setMinutes(cal, minutesStart);
  }
  
  private void scheduleRepeats(GregorianCalendar cal)
  {
    int scheduleMinutes = 0;
    int minutesNow = getMinutes(cal);
    boolean allowed = isDayAllowed(cal);
    
    // Repeating tasks run from minutesStart, every minutesRepeat minutes, while the current minute
    // is before minutesEnd and the next repeat is not after it, on an allowed day. Otherwise the
    // next run is minutesStart on the next allowed day.
    if (allowed && minutesStart > minutesNow)
      {
      // start uloha este nebezala -- nastavim dalsi start
      scheduleMinutes = minutesStart;
      }
    else
      {
      if (allowed && minutesEnd > minutesNow)
        {
        // v ramci tohto dna bezi - nastavim dalsi start v ramci tohto dna
        int diff = minutesNow-minutesStart+1;
        
        int skip = diff/minutesRepeat;
        if (skip*minutesRepeat != diff)
          skip++;
        
        scheduleMinutes = minutesStart+skip*minutesRepeat; 
        
        if (scheduleMinutes > minutesEnd)
          {
          // dalsie opakovanie by bolo po konci -- dalsi start je na dalsi den
          calcNextDay(cal);
          scheduleMinutes = minutesStart;
          }
        }
      else
        {
        // dnes uz nebezi -- dalsi start je na dalsi den
        calcNextDay(cal);
        scheduleMinutes = minutesStart;
        }
      }
    
    timeScheduled = setMinutes(cal, scheduleMinutes);
  }

  /**
   * Nastavi kalendar na zadane minuty (sekundy na 0) a vrati vysledny cas.
   * @param cal Zadany kalendar, ktoreho datum ostava zachovany.
   * @param minutes Zadane minuty.
   * @return Timestamp s minutami.
   */
  private long setMinutes(GregorianCalendar cal, int minutes)
  {
    // The lenient default calendar rolls 1440 or more minutes into the following day. Milliseconds
    // are kept from the time the calendar was set to.
    int hour = minutes/60;
    int minute = minutes-hour*60;
    
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    
    return cal.getTimeInMillis();
  }
  
  /**
   * Vrati minuty z kalendara.
   * @param cal Zadany kalendar.
   * @return Minuty kalendara (hodiny*60 + minuty).
   */
  private int getMinutes(GregorianCalendar cal)
  {
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    
    return hour*60+minute;
  }
  
  /**
   * Posunie kalendar na najblizsi dalsi povoleny den.
   * @param cal Zadany kalendar.
   */
  private void calcNextDay(GregorianCalendar cal)
  {
    // This always advances at least one day. It stops only when isDayAllowed accepts a day, which
    // needs days to be 0 or to hold a weekday, DAY_FIRST or DAY_LAST bit.
    do {

      cal.add(Calendar.DAY_OF_MONTH, 1);
    
    } while (!isDayAllowed(cal));
  }
  
  /**
   * Vrati parametry tak ako su zadane, bez kontroly prazdnych parametrov,
   * oddelene parametrom div. 
   * @param div Oddelovac
   * @return Tokenizovane parametry.
   */
  public String getParams(String div)
  {
    if (params == null || params.length == 0)
      return "";
    
    StringBuilder h = new StringBuilder();
    
    for (int i = 0; i < params.length; i++)
      {
      if (h.length() > 0)
        h.append(div);
      
      h.append(params[i]);
      }
    
    return h.toString();
  }
  
  /**
   * @param flag Konkretny den (DAY_PON, atd).
   * @return ci uloha je nastavena ma beh v konkretny den
   */
  public boolean hasDay(int flag)
  { 
    return (days & flag) != 0;
  }

  /**
   * Skontroluje, ci zadany den vyhovuje nastavenym dnom ulohy.
   * @param cal Kalendar s datumom, podla ktoreho sa robi kontrola.
   * @return ci uloha moze bezat v zadany den.
   */
  private boolean isDayAllowed(GregorianCalendar cal)
  {
    // A days value of 0 means no restriction, the same as DAY_ALL.
    if (days == 0)
      return true;
    
    if ((days & DAY_ALL) == DAY_ALL)
      return true;
    
    // DAY_FIRST and DAY_LAST accept a day on their own, even when its weekday bit is clear. The
    // weekday checks below come last.
    if ((days & DAY_FIRST) != 0)
    {
    int day = cal.get(Calendar.DAY_OF_MONTH);
    if (day == 1)
      return true;
    }
    
    if ((days & DAY_LAST) != 0)
      {
      int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
      int day = cal.get(Calendar.DAY_OF_MONTH);
      
      if (day == lastDay)
        return true;
      }
    
    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    
    if (dayOfWeek == Calendar.SUNDAY)
      return (days & DAY_NED) != 0;
    if (dayOfWeek == Calendar.MONDAY)
      return (days & DAY_PON) != 0;
    if (dayOfWeek == Calendar.TUESDAY)
      return (days & DAY_UTO) != 0;
    if (dayOfWeek == Calendar.WEDNESDAY)
      return (days & DAY_STR) != 0;
    if (dayOfWeek == Calendar.THURSDAY)
      return (days & DAY_STV) != 0;
    if (dayOfWeek == Calendar.FRIDAY)
      return (days & DAY_PIA) != 0;
    if (dayOfWeek == Calendar.SATURDAY)
      return (days & DAY_SOB) != 0;
    
    return true;
  }

  public int finishDurationInSec;
  private long nsStarted;
  
  // --- METODY NA SPUSTANIE ---
  
  /**
   * Spusti spracovanie ulohy.
   */
  public void start()
  {
    Thread thread = new Thread(() -> startAndWait());
    thread.start();
  }

  private void startAndWait()
  {
    // Every failure is caught here, so finish always runs, clears process and reschedules the
    // task.
    try
      {
      startInit();
      waitToFinish();
      }
    
    catch (Throwable e)
      {
      errorProcess = TngUtilities.exceptionText(e);
      }
    
    finish();
  }

  private synchronized void startInit() throws Exception
  {
    String d = "";
    if (dir != null && dir.length() != 0)
      d = ", adresár: " + dir;
    
    String p = getParams(", ");
    if (p.length() != 0)
      p = ", parametre: " + p;
    
    log("Spustenie úlohy '" + name + "', príkaz: " + command + d + p);
    
    nsStarted = System.nanoTime();
    
    finishDurationInSec = 0;
    timeStarted = System.currentTimeMillis();
    timeFinished = 0;
    // Clearing the schedule and then setting process makes canStartAuto refuse a second start
    // until finish reschedules.
    timeScheduled = 0;
    retValue = 0;
    process = null;
    errorProcess = null;
    
    errorFile = new File(App.config.errorDir, createErrorFileName());
    String[] cmdarray = createCmdArray();

    File path = null;
    if (dir != null && dir.length() != 0)
      path = new File(dir);
    
    process = Runtime.getRuntime().exec(cmdarray, null, path); 
  }
  
  private void waitToFinish() throws Exception
  {
    try
      {
      BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
      BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    
      // Both pipes are drained on their own threads so the child cannot stall on a full output
      // buffer. Standard output is discarded, and standard error is appended to errorFile.
      Thread readerInput = readStreamAsync(stdInput, null);
      Thread readerError = readStreamAsync(stdError, errorFile);
      
      retValue = process.waitFor();
      // The readers get what the process wrote before destroy closes the pipes; the wait is
      // bounded in case a child of the process keeps them open.
      readerError.join(1000);
      readerInput.join(1000);
      }
    
    finally
      {
      // destroy also runs when waitFor is interrupted or fails, so no child is left behind.
      process.destroy();
      }
  }

  /**
   * Kontroluje ci process nebezi dlhsie, ako je definovane v konfiguracii.
   * Ak je prekroceny cas, tak process zabije.
   */
  public void killIfNeed()
  {
    if (minutesMaxDuration < 1)
      return;

    int duration = calcRunningSeconds();
    
    if (duration <= minutesMaxDuration*60)
      return;
    
    errorProcess = "Prekročené maximálne trvanie vykonávania " +
      minutesToString(minutesMaxDuration) + ", ukončené " +
      secondsToString(duration);

    // Ending the process makes waitFor return, and finish then reports errorProcess.
    process.destroy();
  }
  
  private void finish()
  {
    String text;
    
    synchronized (this)
    {
    finishDurationInSec = calcRunningSeconds();
    
    timeFinished = System.currentTimeMillis();
    
    // The next run is computed from the finish time, so it never falls inside the run that just
    // ended.
    schedule(timeFinished);
    process = null;
    
    // A file that stays empty means the process wrote nothing to standard error, so the file is
    // removed.
    if (errorFile != null && errorFile.length() == 0)
      {
      deleteSafe(errorFile);
      errorFile = null;
      }
    
    if (errorProcess != null)
      text = "Chyba úlohy '" + name + "': " + errorProcess;
    else
      text = "Ukončená úloha '" + name + "', návratová hodnota: " + retValue;
    
    if (errorFile != null)
      text += ", chyby sú zapísané v súbore " + errorFile.getAbsolutePath();
    
    log(text);
    }
    
    // Mail is sent outside the lock so a slow server does not block isRunning, canStartAuto or
    // schedule.
    sendMail(text);
  }
  
  private void deleteSafe(File file)
  {
    try
      {
      // The stderr reader may still hold the file open, so the delete is retried up to 8 times,
      // 100 ms apart, about 0.8 s in total. After that the file is left for deletion at JVM exit.
      for (int i = 0; i < 8; i++)
        {
        Thread.sleep(100);
        if (file.delete())
          return;
        }
      
      file.deleteOnExit();
      }
    
    catch (Throwable e)
      {
      TngUtilities.exceptionLog(e);
      }
  }
  
  private Thread readStreamAsync(BufferedReader reader, File file)
  {
    Thread threadReader = new Thread(() -> readStreamSync(reader, file));
    // Daemon readers do not keep the JVM alive after the process ends.
    threadReader.setDaemon(true);
    threadReader.start();
    return threadReader;
  }
  
  private void readStreamSync(BufferedReader reader, File file)
  {
    PrintStream printer = null;
    
    try
      {
      // The file is opened for appending. If opening fails, lines are still read and dropped so
      // the pipe keeps draining.
      if (file != null)
        printer = new PrintStream(new FileOutputStream(file, true));
      }
    
    catch (Throwable e)
      {
      TngUtilities.exceptionLog(e);
      }
    
    try
      {
      while (true)
        {
        String line = reader.readLine();
        if (line == null)
          break;
        
        if (printer != null)
          printer.println(line);
        }
      }
    
      catch (Throwable e)
        {
        TngUtilities.exceptionLog(e);
        }
    
      finally
        {
        if (printer != null)
          printer.close();
        }
  }

  /**
   * Vykona tokenizaciu parametrov do pola pre exec().
   * @param params Parametre tak ako su v textovom tvare. Parametre musia
   * byt oddelene riadkom '\n'.
   * @return Pole parametrov.
   */
  private String[] tokenizeParams(String params)
  {
    if (params == null || params.isEmpty())
      return null;
    
    // Each line is one argument. Lines are trimmed and blank ones dropped, so "a\n\n b " gives
    // ["a", "b"], and input with no text gives null.
    String[] p = TngUtilities.strTokenize(params, '\n');
    
    int count = 0;
    for (int i = 0; i < p.length; i++)
      {
      p[i] = p[i].trim();
      if (p[i].length() != 0)
        count++;
      }
    
    if (count == 0)
      return null;
    
    String[] p2 = new String[count];
    int j = 0;
    for (int i = 0; i < p.length; i++)
      if (p[i].length() != 0)
        p2[j++] = p[i];
    
    return p2;
  }

  /**
   * Vykona nastavenie ulohy zadanymi parametrami.
   */
  public synchronized void set(String name, String dir, String command, String params,
    String mail, int minutesMaxDuration, boolean enabled, int minutesStart,
    int minutesRepeat, int minutesEnd, int days)
  {
    this.name = name;
    this.dir = dir;
    this.command = command;
    this.params = tokenizeParams(params);
    this.mail = mail;
    this.minutesMaxDuration = minutesMaxDuration;
    this.enabled = enabled;
    this.minutesStart = minutesStart;
    this.minutesRepeat = minutesRepeat;
    this.minutesEnd = minutesEnd;
    this.days = days;
    
    // Any change to the settings is rescheduled at once from the current time.
    schedule(System.currentTimeMillis());
  }

  private static void log(String line)
  {
    App.log(line);
  }
  
  /**
   * Sposli mail posledneho vykonavania.
   * @param text Zaciatocny text spravy (ak je chyba v spustani).
   */
  private void sendMail(String text)
  {
    if (mail == null || mail.isEmpty())
      return;
    
    if (!App.config.mailEnabled)
      return;
    
    text += "\nSpustené: " + TngUtilities.dateTimeToStr(timeStarted);
    text += "\nUkončené: " + TngUtilities.dateTimeToStr(timeFinished);
    text += "\nTrvanie: " + secondsToString(finishDurationInSec);
    
    try
      {
      log("Odoslielanie mailu na " + mail);
      
      TngSmtp mailer = new TngSmtp();
      
      mailer.setSubject(name);
      mailer.setSender(App.config.mailSender);
      mailer.setHost(App.config.mailServer);
      mailer.setPort(App.config.mailPort);
      mailer.setSecurity(App.config.mailSecurity);
      mailer.setUsername(App.config.mailUser);
      mailer.setPassword(App.config.mailPassword);
      mailer.setMessage(text);
      
      if (errorFile != null)
        mailer.addFile(errorFile);
      
      // The mail field holds comma-separated addresses, and blank entries are skipped. A send
      // failure is only logged.
      String[] recipients = TngUtilities.strTokenize(mail, ',');
      for (int i = 0; i < recipients.length; i++)
        {
        String h = recipients[i].trim(); 
      
        if (h.length() != 0)
          mailer.addRecipient(h);
        }
      
      mailer.post();
      }
    
      catch (Throwable e)
        {
        TngUtilities.exceptionLog(e);
        log("Pri odosielaní mailu došlo k chybe " + TngUtilities.exceptionText(e));
        }
  }
  
  private static final SimpleDateFormat sdfYYYYMMDD_HHMMSS = new SimpleDateFormat("yyyyMMdd_HHmmss");
  
  private String createErrorFileName()
  {
    StringBuilder h = new StringBuilder(name.length());
    
    // The file name uses at most the first 50 characters of the name, with : * ? / \ replaced by
    // '_'. It looks like name_yyyyMMdd_HHmmss.txt, so two runs started in the same second append
    // to the same file.
    for (int i = 0; i < name.length() && i < 50; i++)
    {
    char c = name.charAt(i);
    if (":*?/\\".indexOf(c) >= 0)
      c = '_';
      
    h.append(c);
    }
    
    h.append('_');
    h.append(TngUtilities.dateTimeToStr(timeStarted, sdfYYYYMMDD_HHMMSS));
    h.append(".txt");
    
    return h.toString();
  }
  
  // --- KONSTANTY ---
  
  public static final int DAY_PON    = 1;
  public static final int DAY_UTO    = 1 << 1;
  public static final int DAY_STR    = 1 << 2;
  public static final int DAY_STV    = 1 << 3;
  public static final int DAY_PIA    = 1 << 4;
  public static final int DAY_SOB    = 1 << 5;
  public static final int DAY_NED    = 1 << 6;
  public static final int DAY_FIRST  = 1 << 7;
  public static final int DAY_LAST   = 1 << 8;
  
  public static final int DAY_ALL
    = DAY_PON | DAY_UTO | DAY_STR | DAY_STV | DAY_PIA | DAY_SOB | DAY_NED;

  public static final String[] DAYS = { "Po", "Ut", "St", "Št", "Pi", "So", "Ne", "Prvého", "Posledného" };
}
