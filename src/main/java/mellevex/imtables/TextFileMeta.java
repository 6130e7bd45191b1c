/*
 * Holds the metadata of a text-file result in the properties file TMP/txt.<resultId>.meta. Fields
 * and sorts are stored as space-separated lists, and filters under a "qf_" key prefix. load reads
 * the file and splits these into arrays and a filter Properties, while the setters replace them in
 * memory. save writes them back into the same properties object before writing the file, so other
 * keys set through setMetaValue are kept. Problems are collected as text in m_debug.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

class TextFileMeta {
  String m_fileName = null;

  IMProperties m_metaData;        /* Properties file that holds the metadata (Fields, Sorts and qf_ filters). */
  Properties m_filters;
  String[] m_fields;
  String[] m_sorts;
  String m_debug;

  TextFileMeta(String resultId) {
    // With a null resultId there is no file name, so load works only on the in-memory properties.
    if (resultId != null) m_fileName = IMEnv.getEnv("TMP") + "/txt." + resultId + "." + "meta";     
    m_metaData = new IMProperties();
    m_debug = "";
  }

  String getDebug() {
    return m_debug;
  }

  String[] str2array(String str) {
    try {
      Vector v = new Vector();
      StringTokenizer st = new StringTokenizer(str, " ");
      while (st.hasMoreTokens()) v.add(st.nextToken());
      return (String[])v.toArray(new String[v.size()]);
	} catch (Throwable t) {
	  // A missing key passes null here; the tokenizer throws, and the caller gets null instead of
	  // an empty array.
	  m_debug += "EXCEPTION in str2array(" + str + ") " + t.toString() + "\n";
	}
	return null;
  }

  String array2str(String[] space)
  {
	  if(space == null)
	  {
		  return null;
	  }
	  String out="";

	  for (int i = 0; i < space.length; i++)  {
		  // {"A","B"} becomes "A B"; an empty array gives "", which save still stores, while a
		  // null array leaves the old value in place.
		  out+= " "+space[i];
	  }
	  if(!("".equals(out)))
	  {
		out = out.substring(1);
	  }
	  return out;

   }

  void load() {
      m_debug += "FileTextMeta::load() fileName: " + m_fileName + "\n";
      if (m_fileName != null)  {
          m_metaData.recRead(m_fileName);
      }
      m_debug += "FileTextMeta::load() " + m_metaData.toString() + "\n";

      m_fields = str2array( m_metaData.getProperty("Fields") );
      m_sorts = str2array( m_metaData.getProperty("Sorts") );
      m_filters = new Properties();

      String name;
      for (Enumeration pn = m_metaData.propertyNames(); pn.hasMoreElements(); ) {
          name = (String)pn.nextElement();
          if (name.startsWith("qf_")) {
              // "qf_status" becomes the filter key "status".
              m_filters.setProperty(name.substring(3), m_metaData.getProperty(name));
          }
      }
  }

  void save() {
      String str = array2str(m_fields);
      if (str != null) m_metaData.setProperty("Fields", str);
      str = array2str(m_sorts);
      if (str != null) m_metaData.setProperty("Sorts", str);
      if (m_filters != null) {
          for (Enumeration en = m_filters.propertyNames(); en.hasMoreElements(); ) {
              str = (String)en.nextElement();
              // Filters are added or overwritten but never removed here, so a key dropped from
              // m_filters stays in the file.
              m_metaData.setProperty("qf_" + str, m_filters.getProperty(str));
          }
      }
      m_metaData.recWrite(m_fileName);
  }

  Properties getFilters() {
	  return m_filters;
  }

  String[] getFields() {
	  return m_fields;
  }

  String[] getSorts() {
	  return m_sorts;
  }

  void setFilters(Properties p) {
	  m_filters = p;
  }

  void setFields(String[] f) {
	  m_fields = f;
  }

  void setSorts(String[] s) {
	  m_sorts = s;
  }

  String getMetaValue(String key) {
	  return m_metaData.getProperty(key);
  }

  void setMetaValue(String key, String value) {
	  if(value == null) {
		 // A null value removes the key instead of storing it.
		 m_metaData.remove(key);
	  } else {
	  	 m_metaData.setProperty(key, value);
	  }
  }
}
