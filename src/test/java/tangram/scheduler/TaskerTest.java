/*
 * Tests Tasker persistence, the timer and task runs with real processes and files. A save follows
 * the order App.save uses: App.config, then the tasks, into one TngParams, then params.save(). A
 * load reads the file before Tasker.load. Runs write to App.config's log and error directories,
 * created once before all tests. The tests poll task state until the task is finished and its
 * process is gone.
 */
package tangram.scheduler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tangram.library.TngParams;
import tangram.library.TngParamsAccessorFile;
import tangram.library.TngUtilities;

class TaskerTest {
  @TempDir
  Path dir;

  @BeforeAll
  static void createDirs() {
    // as App.initialize does
    App.config.logDir.mkdirs();
    App.config.errorDir.mkdirs();
  }

  private TngParams params(File file) {
    TngParamsAccessorFile accessor = new TngParamsAccessorFile();
    accessor.setFile(file);
    return new TngParams("Scheduler", accessor);
  }

  // as App.save does
  private void save(Tasker tasker, File file) throws Exception {
    TngParams params = params(file);
    App.config.save(params);
    // Tasks are written after the config into the same params, and only params.save() writes the
    // file.
    tasker.save(params);
    params.save();
  }

  private Tasker load(File file) throws Exception {
    TngParams params = params(file);
    params.load();
    Tasker tasker = new Tasker();
    tasker.load(params);
    return tasker;
  }

  private static void assertSameTask(Task expected, Task actual) {
    assertEquals(expected.name, actual.name);
    assertEquals(expected.dir, actual.dir);
    assertEquals(expected.command, actual.command);
    assertArrayEquals(expected.params, actual.params);
    assertEquals(expected.mail, actual.mail);
    assertEquals(expected.minutesMaxDuration, actual.minutesMaxDuration);
    assertEquals(expected.enabled, actual.enabled);
    assertEquals(expected.minutesStart, actual.minutesStart);
    assertEquals(expected.minutesRepeat, actual.minutesRepeat);
    assertEquals(expected.minutesEnd, actual.minutesEnd);
    assertEquals(expected.days, actual.days);
  }

  private static String log() throws Exception {
    // The log file is per month, scheduler_yyyyMM.txt, so this reads the current month's file.
    String name = "scheduler_" + new SimpleDateFormat("yyyyMM").format(new Date()) + ".txt";
    return Files.readString(new File(App.config.logDir, name).toPath());
  }

  /** Waits until a started task has finished. */
  private static void awaitFinish(Task task) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    // timeFinished stays 0 until the run ends; isRunning is checked too so the wait also covers
    // the process itself. The assert fails the test after 10 seconds.
    while (task.timeFinished == 0 || task.isRunning()) {
      assertTrue(System.currentTimeMillis() < end, "task did not finish");
      Thread.sleep(20);
    }
  }

  private static Task started(Tasker tasker, String command, String params) throws Exception {
    Task task = new Task();
    // The nanoTime suffix makes each name unique, so error files from separate runs cannot be
    // mixed up; the prefix check below relies on this.
    task.set("Beh " + System.nanoTime(), "", command, params, "", 0, true, 0, 0, 0, Task.DAY_ALL);
    tasker.add(task);
    tasker.startTask(task);
    awaitFinish(task);
    return task;
  }

  @Test
  void tasksAreKept() throws Exception {
    Task backup = new Task();
    backup.set("Záloha", "/usr/bin", "tar", "-czf\nzaloha.tgz\n/home", "a@x.test", 90, true, 120, 0, 0,
      Task.DAY_FIRST | Task.DAY_LAST);
    Task report = new Task();
    report.set("Report", "", "report.sh", "", "", 0, false, 480, 15, 600, Task.DAY_PON | Task.DAY_PIA);
    Tasker tasker = new Tasker();
    tasker.add(backup);
    tasker.add(report);
    File file = dir.resolve("scheduler.ini").toFile();
    save(tasker, file);

    // Tasks load back in the order they were added.
    Task[] loaded = load(file).getTasks();
    assertEquals(2, loaded.length);
    assertSameTask(backup, loaded[0]);
    assertSameTask(report, loaded[1]);

    // A comment and a foreign section are put in front, so the next save must keep text it does
    // not own.
    Files.writeString(file.toPath(), "# poznámka\n[Iny]\nKluc=hodnota\n" + Files.readString(file.toPath()));
    tasker.remove(backup);
    save(tasker, file);

    loaded = load(file).getTasks();
    assertEquals(1, loaded.length);
    assertSameTask(report, loaded[0]);
    String text = Files.readString(file.toPath());
    assertTrue(text.contains("# poznámka"), text);
    assertTrue(text.contains("[Iny]\nKluc=hodnota\n"), text);
    // The removed task's section must be gone, not left stale beside the renumbered tasks.
    assertFalse(text.contains("Task_2]"), text);
    // Saving keeps the previous file as a .bak copy.
    assertTrue(new File(file.getPath() + ".bak").isFile());
  }

  @Test
  void valuesComeBackAsWritten() throws Exception {
    Task task = new Task();
    task.name = "\"Úloha\"";
    task.dir = "";
    task.command = "";
    task.mail = "";
    // Quotes, backslashes, edge spaces, newline, tab, CRLF and an empty string must all survive
    // the file round trip unchanged.
    task.params = new String[] { "  \"C:\\Program Files\\\" \nriadok\tstĺpec\r\n ", "" };
    Tasker tasker = new Tasker();
    tasker.add(task);
    File file = dir.resolve("scheduler.ini").toFile();
    save(tasker, file);
    assertSameTask(task, load(file).getTasks()[0]);
  }

  @Test
  void timerStartsEarliestDueTaskOnlyWhenFree() throws Exception {
    Tasker tasker = new Tasker();
    Task later = new Task();
    later.set("Neskôr", "", "sleep", "1", "", 0, true, 0, 0, 0, Task.DAY_ALL);
    Task earlier = new Task();
    earlier.set("Skôr", "", "sleep", "1", "", 0, true, 0, 0, 0, Task.DAY_ALL);
    tasker.add(later);
    tasker.add(earlier);
    long now = System.currentTimeMillis();
    // Both are overdue; earlier has the older timeScheduled, so it is first in line.
    later.timeScheduled = now - 1000;
    earlier.timeScheduled = now - 5000;

    // While locked, a tick must start nothing; after 300 ms both timeStarted values are still 0.
    tasker.lock();
    tasker.timerTick(now);
    Thread.sleep(300);
    assertFalse(earlier.isRunning() || later.isRunning());
    assertEquals(0L, earlier.timeStarted + later.timeStarted);

    tasker.unlock();
    // After unlock, one tick starts only the earliest due task.
    tasker.timerTick(now);
    long end = now + 5000;
    while (!earlier.isRunning()) {
      assertTrue(System.currentTimeMillis() < end, "earlier task did not start");
      Thread.sleep(10);
    }
    // A tick while a task runs must not start another, so later never starts.
    tasker.timerTick(now);
    awaitFinish(earlier);
    assertEquals(0L, later.timeStarted);
  }

  @Test
  void datesFromTwoThreadsStayApart() throws Exception {
    // January 2 here and November 20 below, because GregorianCalendar months are 0-based.
    Date date = new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime();
    long millis = new GregorianCalendar(2027, 10, 20, 21, 22, 23).getTimeInMillis();
    // An array so the lambda can record a failure that the main thread checks after join.
    boolean[] wrong = new boolean[1];
    // the journal formats through the millis overload while the error log uses the Date one
    Thread other = new Thread(() -> {
      for (int i = 0; i < 20000; i++) {
        wrong[0] |= !"02.01.2026 03:04:05".equals(TngUtilities.dateTimeToStr(date));
      }
    });
    other.start();
    for (int i = 0; i < 20000; i++) {
      // Both overloads run at the same time; a formatter shared between them would give mixed-up
      // values.
      assertEquals("20.11.2027 21:22:23", TngUtilities.dateTimeToStr(millis));
    }
    other.join();
    assertFalse(wrong[0]);
  }

  @Test
  void runKeepsResultErrorsAndLog() throws Exception {
    Tasker tasker = new Tasker();
    // "-c" and the script become two arguments; the script writes to stderr and exits with 3.
    Task task = started(tasker, "sh", "-c\necho chyba >&2; exit 3");
    assertEquals(3, task.retValue);
    assertNull(task.errorProcess);
    assertNotNull(task.errorFile);
    assertEquals(App.config.errorDir.getAbsoluteFile(), task.errorFile.getAbsoluteFile().getParentFile());
    assertEquals("chyba\n", Files.readString(task.errorFile.toPath()));
    // After a run the task is rescheduled to a time after it finished.
    assertTrue(task.timeScheduled > task.timeFinished);
    String log = log();
    assertTrue(log.contains("Spustenie úlohy '" + task.name + "', príkaz: sh, parametre: -c, echo"), log);
    assertTrue(log.contains("Ukončená úloha '" + task.name + "', návratová hodnota: 3, chyby sú zapísané v súbore "
      + task.errorFile.getAbsolutePath()), log);

    // A command that exits 0 with no stderr leaves no error file, neither on the task nor in the
    // directory.
    Task quiet = started(tasker, "true", "");
    assertEquals(0, quiet.retValue);
    assertNull(quiet.errorFile);
    String prefix = quiet.name + "_";
    assertEquals(0, App.config.errorDir.list((d, n) -> n.startsWith(prefix)).length);

    // A command that cannot start keeps its error in errorProcess, is not running, and is logged
    // as a task error.
    Task missing = started(tasker, "nie-je-taky-prikaz", "");
    assertNotNull(missing.errorProcess);
    assertFalse(missing.isRunning());
    assertTrue(log().contains("Chyba úlohy '" + missing.name + "': "));
  }
}
