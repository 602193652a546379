/*
 * Holds the task list, picks which task to start automatically, and reads and writes the list
 * through TngParams. Every method but getTasks is synchronized, so timerTick cannot interleave
 * with add, remove, lock or startTask. lock stops timerTick from auto-starting anything while
 * TaskerPanel decides about a task, but it does not block startTask itself. load replaces the
 * whole list and save rewrites the Tasks section, both using a Count and 1-based Task_N
 * sub-sections.
 */
package tangram.scheduler;

import java.util.ArrayList;

import tangram.library.TngParams;

//----------------------------------------------------
public class Tasker {

  //----------------------------------------------------
  private boolean locked;
  private final ArrayList<Task> taskList = new ArrayList<>();

  //----------------------------------------------------
  public Task[] getTasks() {
    // Returns a new array, so callers can sort it without reordering the list.
    return taskList.toArray(new Task[0]);
  }

  //----------------------------------------------------
  public synchronized void add(Task task) {
    taskList.add(task);
    // A newly added task is scheduled from the current time at once, so it has a next start before
    // the next tick.
    task.schedule(System.currentTimeMillis());
  }

  //----------------------------------------------------
  public synchronized boolean remove(Task task) {
    // Returns false when the task is not in the list.
    return taskList.remove(task);
  }

  //----------------------------------------------------
  public synchronized void scheduleAll(long timeNow) {
    for (int i = 0; i < taskList.size(); i++) {
      Task task = taskList.get(i);
      task.schedule(timeNow);
    }
  }

  //----------------------------------------------------
  public synchronized void timerTick(long timeNow) {
    Task startTask = null;

    // Only one task runs at a time; while one runs, just watch its duration.
    for (int i = 0; i < taskList.size(); i++) {
      Task task = taskList.get(i);
      // The first running task found ends the tick, so no other task is considered while one runs,
      // even if its start is overdue.
      if (task.isRunning()) {
        task.killIfNeed();
        return;
      } else if (task.canStartAuto(timeNow)) {
        if (startTask == null) {
          startTask = task;
        } else  if (startTask.timeScheduled > task.timeScheduled) {
          startTask = task;
        }
      }
    }

    // The lock is tested only after the scan, so killIfNeed on a running task still happens while
    // the UI holds the lock.
    if (!locked && startTask != null) {
      startTask(startTask);
    }
  }

  //----------------------------------------------------
  public synchronized void startTask(Task task) {
    // Checks neither locked nor another running task; timerTick and TaskerPanel.runTask make those
    // checks before calling.
    task.start();
  }

  //----------------------------------------------------
  public synchronized void lock() {
    locked =  true;
  }

  //----------------------------------------------------
  public synchronized void unlock() {
    locked =  false;
  }

  //----------------------------------------------------
  public synchronized Task findRunning() {
    for (int i = 0; i < taskList.size(); i++) {
      Task task = taskList.get(i);
      if (task.isRunning()) {
        return task;
      }
    }
    return null;
  }

  //----------------------------------------------------
  public synchronized Task findTask(String name) {
    for (int i = 0; i < taskList.size(); i++) {
      Task task = taskList.get(i);
      // Case-sensitive exact match returning the first hit, or null when no name matches.
      if (task.name.equals(name)) {
        return task;
      }
    }
    return null;
  }

  //----------------------------------------------------
  public synchronized Task findTaskStartEnabled(int minutesStart) {
    for (int i = 0; i < taskList.size(); i++) {
      Task task = taskList.get(i);
      // Disabled tasks are skipped; the first enabled task with exactly this start minute is
      // returned, or null.
      if (task.enabled && task.minutesStart == minutesStart) {
        return task;
      }
    }
    return null;
  }

  //----------------------------------------------------
  public synchronized void load(TngParams params) {
    // The list is cleared first, so a Count of 0 or missing leaves it empty. Unlike add, loaded
    // tasks are not scheduled here; scheduleAll gives them start times.
    taskList.clear();
    params = params.getSubParams("Tasks");
    int count = params.getInt("Count", 0);
    for (int i = 0; i < count; i++) {
      loadTask(params, i);
    }
  }

  //----------------------------------------------------
  private void loadTask(TngParams params, int index) {
    Task task = new Task();
    // Sections are numbered from 1, so index 0 reads Task_1, and a missing name defaults to that
    // section name.
    params = params.getSubParams("Task_" + (index + 1));
    task.name = params.getString("Name", "Task_" + (index + 1));
    task.command = params.getString("Command", "");
    task.dir = params.getString("Dir", "");
    task.mail = params.getString("Mail", "");
    // Missing keys fall back to 60 minutes maximum duration, disabled, start minute 0, no repeat,
    // end 0 and Days 0.
    task.minutesMaxDuration = params.getInt("MinutesMaxDuration", 60);
    task.enabled = params.getBoolean("Enabled", false);
    task.minutesStart = params.getInt("MinutesStart", 0);
    task.minutesRepeat = params.getInt("MinutesRepeat", 0);
    task.minutesEnd = params.getInt("MinutesEnd", 0);
    task.days = params.getInt("Days", 0);
    int pc = params.getInt("Params", 0);
    // With Params 0 or missing, task.params keeps its value from new Task and the loop below does
    // nothing.
    if (pc > 0) {
      task.params = new String[pc];
    }
    for (int i = 0; i < pc; i++) {
      task.params[i] = params.getString("Param_" + (i + 1), "");
    }
    taskList.add(task);
  }

  //----------------------------------------------------
  public synchronized void save(TngParams params) {
    params = params.getSubParams("Tasks");
    // Clearing first drops Task_N sections left over from tasks removed since the last save.
    params.clear();
    params.setInt("Count", taskList.size());
    for (int i = 0; i < taskList.size(); i++) {
      saveTask(params, i);
    }
  }

  //----------------------------------------------------
  private void saveTask(TngParams params, int index) {
    Task task = taskList.get(index);
    params = params.getSubParams("Task_" + (index + 1));
    params.setString("Name", task.name);
    params.setString("Command", task.command);
    params.setString("Dir", task.dir);
    params.setString("Mail", task.mail);
    params.setInt("MinutesMaxDuration", task.minutesMaxDuration);
    params.setBoolean("Enabled", task.enabled);
    params.setInt("MinutesStart", task.minutesStart);
    params.setInt("MinutesRepeat", task.minutesRepeat);
    params.setInt("MinutesEnd", task.minutesEnd);
    params.setInt("Days", task.days);
    String[] values = task.params;
    // A null params array is written as a count of 0, which loadTask reads back without creating
    // an array.
    int pc = values == null ? 0 : values.length;
    params.setInt("Params", pc);
    for (int i = 0; i < pc; i++) {
      params.setString("Param_" + (i + 1), values[i]);
    }
  }
}
