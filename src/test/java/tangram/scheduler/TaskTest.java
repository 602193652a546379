/*
 * Tests Task scheduling, time parsing and formatting, day texts, sort order, and the mail sent
 * after a run. Scheduling tests set the fields directly, call schedule(now) and read
 * timeScheduled, using local times in February and March 2026. The mail test runs a real shell
 * command through Tasker against an in-process GreenMail server. It changes the shared static
 * App.config, so it turns mail off again in finally.
 */
package tangram.scheduler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

class TaskTest {
  @RegisterExtension
  static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp"));

  // 10.2.2026 is a Tuesday
  private static long time(int month, int day, int hour, int minute) {
    // Months are 1-based here but 0-based in GregorianCalendar, hence month - 1.
    return new GregorianCalendar(2026, month - 1, day, hour, minute).getTimeInMillis();
  }

  /**
   * start, repeat and end are minutes after midnight; days is a bit mask of Task.DAY_ constants.
   */
  private static Task task(boolean enabled, int start, int repeat, int end, int days) {
    Task task = new Task();
    task.name = "Úloha";
    task.enabled = enabled;
    task.minutesStart = start;
    task.minutesRepeat = repeat;
    task.minutesEnd = end;
    task.days = days;
    return task;
  }

  private static long scheduled(Task task, long timeNow) {
    task.schedule(timeNow);
    return task.timeScheduled;
  }

  @Test
  void scheduleOnceADay() {
    Task daily = task(true, 10 * 60, 0, 0, Task.DAY_ALL);
    assertEquals(time(2, 10, 10, 0), scheduled(daily, time(2, 10, 8, 0)));
    // A start equal to now is not taken again: at 10:00 exactly, the next run is the following
    // day.
    assertEquals(time(2, 11, 10, 0), scheduled(daily, time(2, 10, 10, 0)));
    assertEquals(0L, scheduled(task(false, 10 * 60, 0, 0, Task.DAY_ALL), time(2, 10, 8, 0)));

    Task mondayFriday = task(true, 10 * 60, 0, 0, Task.DAY_PON | Task.DAY_PIA);
    // On Tuesday the 10th with Monday and Friday allowed, the next run is Friday the 13th; from
    // Friday after 10:00 it is Monday the 16th.
    assertEquals(time(2, 13, 10, 0), scheduled(mondayFriday, time(2, 10, 8, 0)));
    assertEquals(time(2, 16, 10, 0), scheduled(mondayFriday, time(2, 13, 11, 0)));
  }

  @Test
  void scheduleRepeats() {
    // Repeats every 30 minutes from 8:00 to 12:00; 9:10 gives 9:30, exactly 9:30 gives 10:00, and
    // 12:30 is past the end, so the next run is the next day at 8:00.
    Task repeated = task(true, 8 * 60, 30, 12 * 60, Task.DAY_ALL);
    assertEquals(time(2, 10, 8, 0), scheduled(repeated, time(2, 10, 7, 0)));
    assertEquals(time(2, 10, 9, 30), scheduled(repeated, time(2, 10, 9, 10)));
    assertEquals(time(2, 10, 10, 0), scheduled(repeated, time(2, 10, 9, 30)));
    assertEquals(time(2, 11, 8, 0), scheduled(repeated, time(2, 10, 12, 30)));

    Task weekend = task(true, 8 * 60, 30, 12 * 60, Task.DAY_SOB | Task.DAY_NED);
    assertEquals(time(2, 14, 8, 0), scheduled(weekend, time(2, 10, 9, 10)));

    Task hourly = task(true, 8 * 60, 60, 8 * 60 + 30, Task.DAY_ALL);
    // The next slot, 9:00, is past the 8:30 end, so the run moves to the next day.
    assertEquals(time(2, 11, 8, 0), scheduled(hourly, time(2, 10, 8, 0)));
  }

  @Test
  void scheduleFirstAndLastDayOfMonth() {
    // February 2026 has 28 days; with both flags, 7:00 on the 28th is past 6:00, so the first of
    // March comes next.
    assertEquals(time(2, 28, 6, 0), scheduled(task(true, 6 * 60, 0, 0, Task.DAY_LAST), time(2, 10, 8, 0)));
    assertEquals(time(3, 1, 6, 0), scheduled(task(true, 6 * 60, 0, 0, Task.DAY_FIRST), time(2, 10, 8, 0)));
    assertEquals(time(3, 1, 6, 0), scheduled(task(true, 6 * 60, 0, 0, Task.DAY_FIRST | Task.DAY_LAST), time(2, 28, 7, 0)));
  }

  @Test
  void textRules() {
    // Accepts "H:MM" or plain minutes; empty gives 0, and -1 marks bad digits or a missing hour.
    assertEquals(450, Task.minutesFromString("7:30"));
    assertEquals(90, Task.minutesFromString("90"));
    assertEquals(0, Task.minutesFromString(""));
    assertEquals(-1, Task.minutesFromString("7:3x"));
    assertEquals(-1, Task.minutesFromString(":15"));

    assertEquals("02:05", Task.minutesToString(125));
    // Hours do not wrap at 24.
    assertEquals("100:00", Task.minutesToString(6000));
    assertEquals("01:02:05", Task.secondsToString(3725));

    // With every weekday set the text is "Každý deň" even when the last-day flag is set too.
    assertEquals("Každý deň", task(true, 0, 0, 0, Task.DAY_ALL | Task.DAY_LAST).getDays());
    assertEquals("Po, St, Posledného", task(true, 0, 0, 0, Task.DAY_PON | Task.DAY_STR | Task.DAY_LAST).getDays());
  }

  @Test
  void comparatorOrdersDisabledThenStartThenName() {
    Task late = task(true, 600, 0, 0, 0);
    Task early = task(true, 60, 0, 0, 0);
    Task disabled = task(false, 900, 0, 0, 0);
    Task alpha = task(true, 600, 0, 0, 0);
    late.name = "beta";
    alpha.name = "Alfa";
    Task[] tasks = { late, early, disabled, alpha };
    Arrays.sort(tasks, new TaskComparator());
    assertArrayEquals(new Task[] { disabled, early, alpha, late }, tasks);
  }

  @Test
  void mailIsSentAfterRun() throws Exception {
    // The error directory must exist before the run writes its error file.
    App.config.errorDir.mkdirs();
    App.config.mailEnabled = true;
    App.config.mailSender = "scheduler@x.test";
    App.config.mailServer = "127.0.0.1";
    App.config.mailPort = greenMail.getSmtp().getPort();
    App.config.mailSecurity = "NONE";
    try {
      Task task = new Task();
      // Arguments are separated by newlines; the script writes to stderr, waits and exits with 2,
      // and both addresses share one mail.
      task.set("Mail " + System.nanoTime(), "", "sh", "-c\necho chyba >&2; sleep 0.3; exit 2",
        "a@x.test, b@x.test", 0, false, 0, 0, 0, 0);
      new Tasker().startTask(task);
      // the task runs 0.3 s, so the wait begins before the one mail to both comes
      assertTrue(greenMail.waitForIncomingEmail(10000, 1));

      for (String address : new String[] { "a@x.test", "b@x.test" }) {
        // Filtering by receiver shows that each address got exactly one copy.
        MimeMessage[] messages = greenMail.findReceivedMessages(u -> u.getEmail().equals(address), m -> true)
          .toArray(MimeMessage[]::new);
        assertEquals(1, messages.length, address);
        assertEquals(task.name, messages[0].getSubject());
        // The content is multipart because the error file is attached after the text.
        MimeMultipart content = (MimeMultipart) messages[0].getContent();
        String text = (String) content.getBodyPart(0).getContent();
        assertTrue(text.startsWith("Ukončená úloha '" + task.name + "', návratová hodnota: 2"), text);
        // The duration is formatted as hours:minutes:seconds and must stay under ten seconds.
        assertTrue(text.matches("(?s).*\nSpustené: .+\nUkončené: .+\nTrvanie: 00:00:0\\d$"), text);
        assertEquals(task.errorFile.getName(), content.getBodyPart(1).getFileName());
        assertEquals("chyba", new String(content.getBodyPart(1).getInputStream().readAllBytes()).strip());
      }
    } finally {
      // Reset so other tests that share App.config do not send mail.
      App.config.mailEnabled = false;
    }
  }
}
