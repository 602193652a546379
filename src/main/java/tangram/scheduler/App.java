/*
 * Runs the scheduler's main window. main installs the look and feel, builds the frame and
 * registers it as the dialog parent; initialize then creates the log and error directories, loads
 * settings and tasks from scheduler.ini, asks the Tasker to schedule all tasks and starts a
 * one-second Swing timer. Each tick passes one timestamp first to the shared Tasker and then to
 * the panel that shows it. Config and Tasker are static and share one TngParams store, so load and
 * save must run in a fixed order around params.load and params.save. Exit is refused while a task
 * is running.
 */
package tangram.scheduler;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.Timer;

import tangram.library.TngParams;
import tangram.library.TngParamsAccessorFile;
import tangram.library.TngUtilities;

public class App extends JFrame{
  /**
   * Public and static so that the static save and log methods, and code outside this frame, reach
   * the same instances.
   */
  public static final Tasker tasker = new Tasker();
  public static final Config config = new Config();
  private static final TngParamsAccessorFile accessor = new TngParamsAccessorFile();
  /**
   * Settings live under the "Scheduler" root of this store; the accessor's file is only set in
   * initialize, so load must not run before that.
   */
  private static final TngParams params = new TngParams("Scheduler",accessor);
  /**
   * Also the lock in log, which keeps this formatter, not thread-safe, to one caller at a time and
   * keeps appended lines from interleaving.
   */
  private static final SimpleDateFormat sdfYYYYMM = new SimpleDateFormat("yyyyMM");
  private Timer timer;

  private TaskerPanel taskerPanel = new TaskerPanel();
  private GridBagLayout gridBagLayout1 = new GridBagLayout();

  private JMenuBar jMenuBar = new JMenuBar();
  private JMenu jMenu1 = new JMenu();
  private JMenuItem jMenuItemNew = new JMenuItem();
  private JMenuItem jMenuItemLogs = new JMenuItem();
  private JMenuItem jMenuItemCfg = new JMenuItem();
  private JMenuItem jMenuItemExit = new JMenuItem();

  public App() throws Exception{
    jbInit();
  }

  private void jbInit() throws Exception{
    setTitle(AppInfo.APPLICATION_FULL);
    setIconImage(Icons.getIcon("tangram.png").getImage());
    // Closing the window only calls doExit, so the window button cannot bypass the running-task
    // check and the confirmation.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setSize(new Dimension(635,635));
    setMinimumSize(new Dimension(250,200));
    getContentPane().setLayout(gridBagLayout1);
    setJMenuBar(jMenuBar);
    addWindowListener(new WindowAdapter(){
      @Override
      public void windowClosing(WindowEvent e){
        doExit();
      }
    });

    // Actions
    jMenu1.setText("Systém");
    jMenu1.setMnemonic('S');
    jMenuItemExit.setText("Koniec");
    jMenuItemExit.setMnemonic('C');
    jMenuItemExit.addActionListener(e->doExit());

    jMenuItemNew.setText("Nová úloha");
    jMenuItemNew.setMnemonic('N');
    jMenuItemNew.addActionListener(e->addTask());

    jMenuItemLogs.setText("Zobraziť žurnály");
    jMenuItemLogs.setMnemonic('Z');
    jMenuItemLogs.addActionListener(e->showLogs());

    jMenuItemCfg.setText("Konfigurácia");
    jMenuItemCfg.setMnemonic('K');
    jMenuItemCfg.addActionListener(e->config());

    getContentPane().add(taskerPanel, new GridBagConstraints(0,0,1,1,1,1,
          GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

    jMenu1.add(jMenuItemNew);
    jMenu1.add(jMenuItemLogs);
    jMenu1.add(jMenuItemCfg);
    jMenu1.addSeparator();
    jMenu1.add(jMenuItemExit);
    jMenuBar.add(jMenu1);

    // Created but not started here; initialize starts it after tasks are loaded and scheduled.
    // Swing timers fire on the event thread, so ticks never overlap with each other or with menu
    // actions.
    timer = new Timer(1000,e->timerTick());
  }

  private void doExit(){
    try{
      // Held while looking for a running task and asking for confirmation; every early return
      // releases it through the finally block.
      tasker.lock();

      Task task = tasker.findRunning();
      if (task != null){
        Swing.msgWarning("Program "+AppInfo.APPLICATION_TITLE+" nie je možné ukončiť, pretože sa práve vykonáva úloha '"+task.name+"'.");
        return;
      }

      if (!Swing.msgAsk("Po ukončení programu naplánované úlohy nebudú spustené.\nNaozaj si želáte ukončiť program "+AppInfo.APPLICATION_TITLE+"?")) return;

      log("Ukončenie program "+AppInfo.APPLICATION_FULL+"\r\n");
      System.exit(0);
    }finally{
      tasker.unlock();
    }
  }

  /**
   * Both tasker and panel get the same instant. Any error stops the timer for good, so no further
   * ticks happen until the program is restarted.
   */
  private void timerTick(){
    try{
      long timeNow = System.currentTimeMillis();
      tasker.timerTick(timeNow);
      taskerPanel.timerTick(timeNow);
    }catch(Throwable e){
      Swing.exceptionShow(e);
      timer.stop();
    }
  }

  /**
   * params.load must come first because config and tasker read from it; an error shows a dialog
   * and keeps whatever was read up to that point.
   */
  private void load(){
    try{
      params.load();
      config.load(params);
      tasker.load(params);
    }catch(Throwable e){
      Swing.exceptionShow(e);
    }
  }

  /**
   * Mirror of load: config and tasker write into params, and only then does params.save persist
   * the whole store.
   */
  public static void save(){
    try{
      config.save(params);
      tasker.save(params);
      params.save();
    }catch(Throwable e){
      Swing.exceptionShow(e);
    }
  }

  private void showLogs(){
    try{
      Desktop.getDesktop().open(config.logDir);
    }catch(Throwable e){
      Swing.exceptionShow(e);
    }
  }

  /**
   * Appends a timestamped line to a file named scheduler_ plus the yyyyMM of the current time, so
   * each calendar month gets its own file inside config.logDir.
   */
  public static void log(String line){
    synchronized(sdfYYYYMM){
      long now      = System.currentTimeMillis();
      String name   = "scheduler_"+TngUtilities.dateTimeToStr(now,sdfYYYYMM)+".txt";
      File log      = new File(config.logDir,name);
      line          = TngUtilities.dateTimeToStr(now) + " " + line;
      TngUtilities.strAppendToFileSilent(log.getAbsolutePath(),line);
    }
  }

  private void addTask(){
    taskerPanel.addTask();
  }

  /**
   * Saves and logs only when the dialog reports confirmed, valid values; cancelling leaves config
   * and the file untouched.
   */
  private void config(){
    ConfigEdit p  = new ConfigEdit(Swing.mainWindow,"Konfigurácia");
    if (!p.edit(config)) return;
    save();
    log("Zmenená konfigurácia");
  }

  /**
   * Directories are created before the first log line is written, and the ini file is set before
   * load reads it; tasks are scheduled only after loading.
   */
  private void initialize()throws Exception{
    Swing.windowCenter(this);
    setVisible(true);

    if (!config.logDir.isDirectory()){
      if (!config.logDir.mkdirs()) Swing.msgWarning("Adresár pre log súbory '"+config.logDir.getAbsolutePath()+"' sa nepodarilo vytvoriť.");
    }

    if (!config.errorDir.isDirectory()){
      if (!config.errorDir.mkdirs()) Swing.msgWarning("Adresár pre chybové súbory '"+config.errorDir.getAbsolutePath()+"' sa nepodarilo vytvoriť.");
    }

    log("Štart programu "+AppInfo.APPLICATION_FULL);

    // A relative path, so the settings file is taken from the working directory, just like the log
    // and error directories.
    accessor.setFile(new File("scheduler.ini"));
    load();

    tasker.scheduleAll(System.currentTimeMillis());
    taskerPanel.refresh();

    timer.start();
  }

  public static void main(String[] args){
    try{
      TngUtilities.applicationTitle = AppInfo.APPLICATION_TITLE;
      TngUtilities.applicationFull  = AppInfo.APPLICATION_FULL;

      Swing.initialize();
      App frame = new App();
      // Assigned before initialize so that every later message dialog is parented to this frame.
      Swing.mainWindow = frame;
      frame.initialize();
    }catch(Throwable e){
      // Any startup failure is shown, logged and ends the process with exit code 1.
      Swing.exceptionShow(e);
      log("Chyba: "+TngUtilities.exceptionText(e));
      System.exit(1);
    }
  }
}
