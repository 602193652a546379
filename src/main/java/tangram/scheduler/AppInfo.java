/*
 * Holds constant strings naming the program; APPLICATION_FULL joins title, version and build for
 * the window title and the log lines.
 */
package tangram.scheduler;

public final class AppInfo{
  public static final String APPLICATION_TITLE = "Tangram Scheduler";
  public static final String VERSION           = "2.3";
  public static final String BUILD             = "10.10.2024 13:57";
  public static final String APPLICATION_FULL  = APPLICATION_TITLE+" "+VERSION+" (build "+BUILD+")";

}
