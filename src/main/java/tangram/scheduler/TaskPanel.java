/*
 * Shows one scheduled task as a bordered card, with a button column (run, edit, remove) beside an
 * info block and full-width schedule, last-run and result rows below. The buttons only hand the
 * card's task to the owning TaskerPanel's runTask, editTask or removeTask. That panel must
 * therefore be set with setTasker before any click. setTask fills the fixed description rows and
 * then calls update, which rebuilds the time-dependent rows. TaskerPanel.timerTick calls update on
 * every card, and update reads task, so setTask must come first.
 */
package tangram.scheduler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tangram.library.TngUtilities;

//----------------------------------------------------
public class TaskPanel extends JPanel {

  //----------------------------------------------------
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * gridBagLayout1 lays out the card itself, gridBagLayout2 the button column and gridBagLayout3
   * the info block.
   */
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final GridBagLayout gridBagLayout3 = new GridBagLayout();
  private final JPanel jPanelInfo = new JPanel();
  private final JPanel jPanelButtons = new JPanel();
  private final JLabel jName = new JLabel();
  private final JLabel jCommand = new JLabel();
  private final JLabel jDir = new JLabel();
  private final JLabel jParams = new JLabel();
  private final JLabel jMail = new JLabel();
  private final JLabel jMaxDuration = new JLabel();
  private final JLabel jTimes = new JLabel();
  private final JLabel jLast = new JLabel();
  private final JLabel jSchedule = new JLabel();
  private final JLabel jResult = new JLabel();
  private final JButton jEdit = new JButton();
  private final JButton jRemove = new JButton();
  private final JButton jRun = new JButton();
  /**
   * Receives every button action; stays null until setTasker is called.
   */
  private TaskerPanel taskerPanel;
  /**
   * Replaced by each setTask call, so one card can show a different task after TaskerPanel.refresh
   * re-sorts the list.
   */
  private Task task;

  //----------------------------------------------------
  public TaskPanel() {
    // A failure while building the components is shown through Swing.exceptionShow instead of
    // propagating, so the constructor still returns a panel, possibly only partly built.
    try {
      jbInit();
    } catch (Throwable e) {
      Swing.exceptionShow(e);
    }
  }

  //----------------------------------------------------
  private void jbInit() throws Exception {
    // The preferred height of 180 is the height each card gets in TaskerPanel's list, where that
    // panel's horizontal fill decides the width.
    setSize(new Dimension(200, 180));
    setPreferredSize(new Dimension(50, 180));
    setLayout(gridBagLayout1);
    setBorder(BorderFactory.createLineBorder(Color.black, 2));
    setBackground(Color.white);
    jPanelButtons.setLayout(gridBagLayout2);
    jPanelInfo.setLayout(gridBagLayout3);
    // A null background makes the inner panels take the card's background, so the running
    // highlight set in update also covers them.
    jPanelButtons.setBackground(null);
    jPanelInfo.setBackground(null);
    jEdit.setText("Zmeniť");
    jEdit.setFocusable(false);
    jEdit.addActionListener( e -> doEdit());
    jRemove.setText("Zmazať");
    jRemove.setFocusable(false);
    jRemove.addActionListener( e -> doRemove());
    jRun.setText("Spustiť");
    jRun.setFocusable(false);
    jRun.addActionListener( e -> doRun());

    // Only the name and the six description labels get fonts here; the schedule, last-run and
    // result rows keep the look-and-feel default.
    Font fontName = new Font("Dialog", Font.BOLD, 16);
    Font fontInfo = new Font("Dialog", Font.ITALIC, 11);
    jName.setFont(fontName);
    jCommand.setFont(fontInfo);
    jDir.setFont(fontInfo);
    jParams.setFont(fontInfo);
    jMail.setFont(fontInfo);
    jMaxDuration.setFont(fontInfo);
    jTimes.setFont(fontInfo);

    jEdit.setIcon(Icons.getIcon("edit.png"));
    jRemove.setIcon(Icons.getIcon("remove.png"));
    jRun.setIcon(Icons.getIcon("run.png"));
    jPanelButtons.add(jEdit, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelButtons.add(jRemove, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The GridBag rows, not the add order, set the on-screen order: run, then edit, then remove.
    jPanelButtons.add(jRun, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Info rows stack in grid rows 0 to 6, and every row below the name is indented by a 6-pixel
    // left inset.
    jPanelInfo.add(jName,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelInfo.add(jCommand,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    jPanelInfo.add(jDir,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    jPanelInfo.add(jParams,
            new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    jPanelInfo.add(jMail,
            new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    jPanelInfo.add(jMaxDuration,
            new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    jPanelInfo.add(jTimes,
            new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    // The card grid has two columns: the info block in column 0 takes all spare width (weightx
    // 1.0), while the buttons in column 1 keep their preferred size at the top right.
    add(jPanelButtons,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 6), 0, 0));
    add(jPanelInfo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    // The schedule, last-run and result rows span both columns (gridwidth 2); only the schedule
    // row has a 6-pixel top gap.
    add(jSchedule, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
    add(jLast, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
    add(jResult, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
  }

  //----------------------------------------------------
  private void doRun() {
    // All three handlers delegate to TaskerPanel, which does the confirmation, locking and saving.
    taskerPanel.runTask(task);
  }

  //----------------------------------------------------
  private void doRemove() {
    taskerPanel.removeTask(task);
  }

  //----------------------------------------------------
  private void doEdit() {
    taskerPanel.editTask(task);
  }

  //----------------------------------------------------
  public void setTasker(TaskerPanel taskerPanel) {
    this.taskerPanel = taskerPanel;
  }

  //----------------------------------------------------
  public void setTask(Task task) {
    this.task = task;
    // Only the name color shows whether the task is enabled; the description rows keep their
    // default color.
    Color c = task.enabled ? colorEnabled : colorDisabled;
    jName.setForeground(c);
    jName.setText(task.name);
    jCommand.setText("Príkaz: " + task.command);
    // A null dir or mail prints as empty text after the label rather than as the word null.
    jDir.setText("Adresár: " + (task.dir == null ? "" : task.dir));
    jParams.setText("Parametre: " + task.getParams(", "));
    jMail.setText("Mail: " + (task.mail == null ? "" : task.mail));
    // A maximum duration below 1 minute, including 0 and negative values, shows the unlimited
    // label instead of a time.
    jMaxDuration.setText("Max. trvanie: " + (task.minutesMaxDuration < 1 ? "neobmedzené" : Task.minutesToString(task.minutesMaxDuration)));
    // A disabled task shows only the off label with no days. An enabled one with minutesRepeat
    // above 0 shows start, end and repeat interval, e.g. 480, 1020 and 60, each formatted by
    // Task.minutesToString. With a repeat of 0 or less it shows only the start.
    String times = "Vypnuté";
    if (task.enabled) {
      if (task.minutesRepeat > 0) {
        times = "od " + Task.minutesToString(task.minutesStart);
        times += " do " + Task.minutesToString(task.minutesEnd);
        times += " s opakovaním " + Task.minutesToString(task.minutesRepeat);
      } else {
        times = "o " + Task.minutesToString(task.minutesStart);
      }
      times += " v " + task.getDays();
    }
    jTimes.setText("Spúšťanie: " + times);
    // Fills the time rows at once so a new card does not wait for the next timer tick.
    update(System.currentTimeMillis());
  }

  private static final Color colorEnabled = new Color(0x5b8edb);
  private static final Color colorDisabled = new Color(0x37bb62);
  private static final Color colorError = new Color(0xe71b1b);
  private static final Color colorBackgroundRunning = new Color(0xfdf1ad);

  //----------------------------------------------------
  public void update(long timeNow) {
    String last = " ";
    String result = " ";
    String schedule = " ";
    Color colorResult = Color.black;
    Color colorSchedule = Color.black;
    Color colorBackground = Color.white;

    // While the task runs, the card shows start time and elapsed seconds on the highlighted
    // background, and the last-run and result rows stay blank.
    if (task.isRunning()) {
      schedule = "Spustené: " + TngUtilities.dateTimeToStr(task.timeStarted);
      schedule += "  Trvanie: " + Task.secondsToString(task.calcRunningSeconds());
      colorBackground = colorBackgroundRunning;
    } else {
      // A timeScheduled of 0 or less means there is no next start, so the schedule row stays
      // blank.
      if (task.timeScheduled > 0) {
        schedule = "Najbližšie spustenie: " + TngUtilities.dateTimeToStr(task.timeScheduled);
        // delta counts seconds from timeNow to the scheduled start. A negative value means the
        // start is overdue and is shown in colorError as a delay: delta -90 displays
        // Task.secondsToString(90).
        int delta = task.calcSecondsFromMs(timeNow, task.timeScheduled);
        if (delta >= 0) {
          schedule += "  Zostáva: " + Task.secondsToString(delta);
        } else {
          colorSchedule = colorError;
          schedule += "  Meškanie: " + Task.secondsToString(-delta);
        }
      }
      // A timeStarted of 0 means no recorded run, so no last-run or result text is produced.
      if (task.timeStarted != 0) {
        last = "Naposledy spustené: " + TngUtilities.dateTimeToStr(task.timeStarted);
        last += "  Ukončené: " + TngUtilities.dateTimeToStr(task.timeFinished);
        last += "  Trvanie: " + Task.secondsToString(task.finishDurationInSec);
        // A process error replaces the return value in the result text, and an error-file name is
        // appended in either case.
        if (task.errorProcess != null) {
          result = "Chyba: " + task.errorProcess;
        } else {
          result = "Návratová hodnota: " + task.retValue;
        }
        if (task.errorFile != null) {
          result += ", chyby sú zapísané v súbore '" + task.errorFile.getName() + "'";
        }
        // Any error file, process error or nonzero return value colors the result with colorError;
        // a 0 return with no errors stays black.
        if (task.errorFile != null || task.errorProcess != null || task.retValue != 0) {
          colorResult = colorError;
        }
      }
    }
    jLast.setText(last);
    jResult.setText(result);
    // The tooltip repeats the result so text cut off by the card width can still be read.
    jResult.setToolTipText(result);
    jResult.setForeground(colorResult);
    jSchedule.setText(schedule);
    jSchedule.setForeground(colorSchedule);
    setBackground(colorBackground);
  }
}
