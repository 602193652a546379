/*
 * Shows all tasks as a scrolling column of TaskPanel cards and carries out the cards' button
 * actions. addTask and editTask open a TaskEdit dialog and, when it returns true, save through App
 * and rebuild the cards. removeTask and runTask hold the Tasker lock during their checks and
 * confirmation, so timerTick cannot start a task meanwhile, and release it in finally on every
 * path. refresh reuses cards and reassigns tasks in sorted order, while timerTick only updates the
 * time rows.
 */
package tangram.scheduler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

//----------------------------------------------------
public class TaskerPanel extends JPanel {

  //----------------------------------------------------
  private final GridBagLayout gridBagLayout1 = new GridBagLayout();
  private final GridBagLayout gridBagLayout2 = new GridBagLayout();
  private final JScrollPane jScrollPane1 = new JScrollPane();
  private final JPanel jTaskPanels = new JPanel();

  //----------------------------------------------------
  public TaskerPanel() {
    try {
      jbInit();
    } catch (Throwable e) {
      Swing.exceptionShow(e);
    }
  }

  //----------------------------------------------------
  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setSize(new Dimension(50, 50));
    jScrollPane1.setBackground(Color.white);
    jTaskPanels.setLayout(gridBagLayout2);
    jScrollPane1.getViewport().add(jTaskPanels, null);
    add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  //----------------------------------------------------
  public void addTask() {
    Task task = new Task();
    // New tasks start with Task.DAY_ALL; if the dialog returns false the task is dropped and
    // nothing is saved.
    task.days = Task.DAY_ALL;
    TaskEdit editor = new TaskEdit(Swing.mainWindow, "Nová úloha");
    if (!editor.edit(task)) return;
    // Tasker.add also schedules the task, so its card shows a next start after refresh.
    App.tasker.add(task);
    App.save();
    App.log("Vytvorená nová úloha '" + task.name + "'");
    refresh();
  }

  //----------------------------------------------------
  public void editTask(Task task) {
    TaskEdit editor = new TaskEdit(Swing.mainWindow, "Zmena úlohy");
    // No Tasker call follows a confirmed edit, so the task is saved but not rescheduled here.
    if (!editor.edit(task)) return;
    App.save();
    App.log("Zmenená úloha '" + task.name + "'");
    refresh();
  }

  //----------------------------------------------------
  public boolean removeTask(Task task) {
    try {
      // Taking the lock before the running check keeps timerTick from starting this task between
      // the check and the removal.
      App.tasker.lock();
      if (task.isRunning()) {
        Swing.msgWarning("Úlohu '" + task.name + "' nie je možné zmazať, pretože úloha sa práve teraz vykonáva.");
        return false;
      }
      if (!Swing.msgAsk("Naozaj si želáte zmazať úlohu '" + task.name + "'?")) return false;
      // A false from remove means the task was no longer listed; nothing is saved or logged then.
      if (!App.tasker.remove(task)) return false;
      App.save();
      App.log("Zmazaná úloha '" + task.name + "'");
      refresh();
      return true;
    } catch (Throwable e) {
      Swing.exceptionShow(e);
      return false;
    } finally {
      App.tasker.unlock();
    }
  }

  //----------------------------------------------------
  public boolean runTask(Task task) {
    try {
      App.tasker.lock();
      if (task.isRunning()) {
        return Swing.msgWarning("Úlohu '" + task.name + "' nie je možné teraz spustiť, pretože sa úloha práve vykonáva.");
      }
      // Only one task may run at a time, the same rule timerTick keeps.
      Task running = App.tasker.findRunning();
      if (running != null) {
        return Swing.msgWarning("Úlohu '" + task.name + "' nie je možné teraz spustiť, pretože sa práve vykonáva úloha '" +
          running.name + "'.");
      }
      if (!Swing.msgAsk("Naozaj si želáte spustiť úlohu '" + task.name + "'?")) return false;
      // startTask runs with the lock still held. The unlock in finally lets timerTick resume, and
      // it then sees this task running.
      App.tasker.startTask(task);
      return true;
    } catch (Throwable e) {
      Swing.exceptionShow(e);
      return false;
    } finally {
      App.tasker.unlock();
    }
  }

  //----------------------------------------------------
  public void refresh() {
    Task[] tasks = App.tasker.getTasks();
    // After sorting, card i may show a different task than before, which is why every card is
    // reassigned with setTask below.
    Arrays.sort(tasks, new TaskComparator());
    int count = tasks.length;
    // Surplus cards go from the end and new ones take the next row, so rows stay 0 to count-1:
    // with 3 cards and 5 tasks, rows 3 and 4 are added.
    while (jTaskPanels.getComponentCount() > count) {
      int index = jTaskPanels.getComponentCount() - 1;
      jTaskPanels.remove(index);
    }
    while (jTaskPanels.getComponentCount() < count) {
      int index = jTaskPanels.getComponentCount();
      TaskPanel panel = new TaskPanel();
      panel.setTasker(this);
      // The horizontal fill stretches each card to the list width. A 5-pixel bottom inset
      // separates the cards.
      jTaskPanels.add(panel, new GridBagConstraints(0, index, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    }
    for (int i = 0; i < tasks.length; i++) {
      TaskPanel panel = (TaskPanel) jTaskPanels.getComponent(i);
      panel.setTask(tasks[i]);
    }
    // revalidate after adding or removing components makes the scroll view recompute its size.
    jTaskPanels.revalidate();
    jScrollPane1.repaint();
  }

  //----------------------------------------------------
  public void timerTick(long timeNow) {
    // Updates only the cards that exist, without re-reading or re-sorting tasks, so additions and
    // removals appear only after refresh.
    for (int i = 0; i < jTaskPanels.getComponentCount(); i++) {
      TaskPanel panel = (TaskPanel) jTaskPanels.getComponent(i);
      panel.update(timeNow);
    }
  }
}
