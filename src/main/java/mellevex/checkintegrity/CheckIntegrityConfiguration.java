/*
 * Holds integrity-check settings in an IMProperties table and loads them from a file. Lookups
 * start from the full dotted setting name and fall back to ever shorter prefixes of it. The
 * settings can also be written out to a Writer, one key per line.
 */
package mellevex.checkintegrity;

import mellevex.util.Configuration;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

public class CheckIntegrityConfiguration extends CIObject implements Configuration {


  IMProperties m_prop = new IMProperties ();

  public boolean load (java.io.File f) {
    // The read depth of 2 is passed as shown, and load reports true whatever the read did.
    m_prop.recRead (f.getAbsolutePath(), 2);
    return true;
  }

  /*
   * Looks up the most specific setting first, then falls back to
   * ever shorter dot-separated prefixes of the name.
   */
  public String getSetting (String settingName) throws IOException {
    String value = null;

    String[] parts = settingName.split ("\\.");
    DEBUG ("checkSetting: " + settingName);
    // Builds cumulative prefixes in place, so a.b.c becomes a, a.b, a.b.c. The loop below then
    // tries a.b.c first and a last, and returns null when none of them is set.
    for (int i=1; i< parts.length; i++) {
      parts[i] = parts[i-1].concat(".").concat(parts[i]);
    }
    for (int i=parts.length-1; i>=0; i--) {
      DEBUG ("Testing string: " + parts[i]);
      if (null != m_prop.getProperty (parts[i])) {
	return   m_prop.getProperty (parts[i]);
      }
    }
    return null;
  }

  public void printSettings (Writer out) throws IOException {
    for( Enumeration enu = m_prop.propertyNames(); enu.hasMoreElements(); ) {
      String key = (String) enu.nextElement();
      String value = m_prop.getProperty (key);
      out.write ("Setting:: [" + key + "] := [" + value + "]\n");
    }
  }
}
