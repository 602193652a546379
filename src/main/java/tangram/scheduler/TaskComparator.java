package tangram.scheduler;

import java.util.Comparator;

/**
 * Utriedi ulohy podla casu startu (vypnute ulohy prve), potom podla nazvu.
 */
public class TaskComparator implements Comparator<Task>
{
  @Override
  public int compare(Task o1, Task o2)
  {
    // Disabled tasks get -1, so they sort before all enabled tasks. Equal starts fall back to the
    // name, ignoring case.
    int start1 = o1.enabled ? o1.minutesStart : -1;
    int start2 = o2.enabled ? o2.minutesStart : -1;
    
    if (start1 != start2)
    return start1-start2;
    
    return (o1.name.compareToIgnoreCase(o2.name));
  }

}
