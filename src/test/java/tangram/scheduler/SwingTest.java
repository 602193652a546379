/*
 * Checks that Swing.initialize switches the look and feel to Nimbus.
 */
package tangram.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class SwingTest {
  @Test
  void startSetsNimbus() {
    // as App.main does
    Swing.initialize();
    assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
  }
}
