/*
 * Loads images from the images folder beside this class on the classpath and caches them by name.
 * Null, empty or missing names yield the shared unknown icon, and misses are not cached, so every
 * request for a missing name repeats the lookup.
 */
package tangram.scheduler;

import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class Icons{
  private static final Class resourceObject = Icons.class;
  private static HashMap<String,ImageIcon> icons = new HashMap<String,ImageIcon>();
  private static final ImageIcon unknownIcon = getIconNoCached("unknown.png");

  public static ImageIcon getIcon(String name){
    if (name == null || name.length() == 0) return unknownIcon;
    // uz mame v cache?
    ImageIcon icon = icons.get(name);
    if (icon != null) return icon;
    // nemame v cache, tak nacitaj
    icon = getIconNoCached(name);
    if (icon == null) return unknownIcon;
    // normalne vloz do cache
    icons.put(name,icon);
    return icon;
  }

  private static ImageIcon getIconNoCached(String name){
    if (name == null || name.length() == 0) return null;
    String path = "images/" + name;
    return loadIcon(path);
  }

  private static ImageIcon loadIcon(String path){
    // A relative path resolves against this class's package, so images/x.png is looked up under
    // tangram/scheduler/images.
    URL url = resourceObject.getResource(path);
    if (url == null) return null;
    return new ImageIcon(url);
  }
}
