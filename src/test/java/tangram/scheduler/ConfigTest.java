/*
 * Checks that Config keeps the mail password encrypted in the INI file and gets it back intact.
 * Each pass builds a fresh TngParams over the file under the "Scheduler" section: params.load()
 * must run before Config.load, and Config.save before params.save().
 */
package tangram.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tangram.library.TngParams;
import tangram.library.TngParamsAccessorFile;

class ConfigTest {
  @TempDir
  Path dir;

  private TngParams params(File file) {
    TngParamsAccessorFile accessor = new TngParamsAccessorFile();
    accessor.setFile(file);
    return new TngParams("Scheduler", accessor);
  }

  private Config load(File file) throws Exception {
    TngParams params = params(file);
    params.load();
    Config config = new Config();
    config.load(params);
    return config;
  }

  @Test
  void mailPasswordIsKeptEncrypted() throws Exception {
    File file = dir.resolve("scheduler.ini").toFile();
    Config config = load(file);
    // A file that does not exist yet loads as an empty password.
    assertEquals("", config.mailPassword);

    // Non-ASCII letters check that UTF-8 survives encryption and the hex round trip.
    config.mailPassword = "Tajné heslo žľťčô";
    TngParams params = params(file);
    config.save(params);
    params.save();

    String text = Files.readString(file.toPath());
    assertFalse(text.contains("Tajn"));
    // The stored value must be uppercase hex digits only, in the Mail subsection.
    assertTrue(text.matches("(?s).*\\[Scheduler/Mail\\].*\nPassword=[0-9A-F]+\n.*"), text);
    assertEquals("Tajné heslo žľťčô", load(file).mailPassword);
  }
}
