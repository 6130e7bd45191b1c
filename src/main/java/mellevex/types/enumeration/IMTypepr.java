/*
 * Translates a three-level priority between its numeric codes "10"/"20"/"30", the words
 * HIGH/MED/LOW and the labels shown to users, using static lookup tables filled once when the
 * class loads. Most lookups fall back to the MED level when the input is missing or unknown. The
 * same tables drive the HTML select list, the conversion of request values and the mod-file tag. A
 * static helper merges a current priority with the priority tied to a procedure name.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypepr extends IMTypeEnum {

   /**
    * Both the codes and the words are keys here, so "10" and "HIGH" both give "High".
    */
   private static Properties DISPLAY_PROPERTIES;
   private static Properties SQL_PROPERTIES;
   private static Properties DCM_PROPETIES;
   private static Properties PROCEDURE_PROPERTIES;
   static {
      DISPLAY_PROPERTIES = new Properties();
      DISPLAY_PROPERTIES.setProperty("10", "High");
      DISPLAY_PROPERTIES.setProperty("20", "Medium");
      DISPLAY_PROPERTIES.setProperty("30", "Low");
      DISPLAY_PROPERTIES.setProperty("HIGH", "High");
      DISPLAY_PROPERTIES.setProperty("MED", "Medium");
      DISPLAY_PROPERTIES.setProperty("LOW", "Low");

      SQL_PROPERTIES = new Properties();
      SQL_PROPERTIES.setProperty("HIGH", "10");
      SQL_PROPERTIES.setProperty("MED", "20");
      SQL_PROPERTIES.setProperty("LOW", "30");
      SQL_PROPERTIES.setProperty("10", "10");
      SQL_PROPERTIES.setProperty("20", "20");
      SQL_PROPERTIES.setProperty("30", "30");

      DCM_PROPETIES = new Properties();
      DCM_PROPETIES.setProperty("HIGH", "HIGH");
      DCM_PROPETIES.setProperty("MED", "MED");
      DCM_PROPETIES.setProperty("LOW", "LOW");
      DCM_PROPETIES.setProperty("10", "HIGH");
      DCM_PROPETIES.setProperty("20", "MED");
      DCM_PROPETIES.setProperty("30", "LOW");

      // Procedure names map to words only; getMaxPriority treats a name missing from this table as
      // MED.
      PROCEDURE_PROPERTIES = new Properties();
      PROCEDURE_PROPERTIES.setProperty("STAT", "HIGH");
      PROCEDURE_PROPERTIES.setProperty("HIGH", "HIGH");
      PROCEDURE_PROPERTIES.setProperty("MEDIUM", "MED");
      PROCEDURE_PROPERTIES.setProperty("ROUTINE", "MED");
      PROCEDURE_PROPERTIES.setProperty("LOW", "LOW");
   }

   public IMTypepr() {
   }

   public String displayText(String s) {
      // A null or empty value is shown as "Medium". An unknown key also falls back to the MED
      // label, so "99" gives "Medium".
      if (null == s || s.length() == 0) {
         s = "MED";
      }

      return DISPLAY_PROPERTIES.getProperty(s, DISPLAY_PROPERTIES.getProperty("MED"));
   }

   public String input(String tablePart, String enumSQLValue,
         boolean urgentOnly,
         IMSession imSession,
         Properties miscProperties) throws IOException

   {

      String urgencyHTML = "<SELECT name=\"" + tablePart + "_pr\">\n";

      // A missing value becomes "20" (MED). An option is marked SELECTED only when the value
      // equals one of the numeric codes exactly.
      if (enumSQLValue == null || "".equals(enumSQLValue)) {
         enumSQLValue = (String) SQL_PROPERTIES.getProperty("MED");
      }

      // iteratv over all possible values and generate html for each selection
      for (int numOfProp = 0; numOfProp < VALUE_ORDER.length; numOfProp++) {
         String selectedKey = VALUE_ORDER[numOfProp];
         String descriptorForKey = (String) DISPLAY_PROPERTIES.getProperty(selectedKey);
         String selected = (enumSQLValue.equals(selectedKey)) ? " SELECTED" : "";

         urgencyHTML += "  <OPTION value=" + "\"" + selectedKey + "\"" + selected + ">"
               + Helper.htmlEncode(descriptorForKey, true) + "\n";
      }

      return urgencyHTML + "</SELECT>";
   }

   /**
    * Joins every property value with no separator. With the single "pr" entry set by
    * convertNewValue, the result is just that value.
    */
   public String convertInput(Properties session) {
      StringBuffer sb = new StringBuffer();
      Enumeration e = session.propertyNames();
      while (e.hasMoreElements()) {
         sb.append(session.getProperty((String) e.nextElement()));
      }
      return sb.toString();
   }

   public String convertNewValue(HttpServletRequest request, String dbTag) {
      Properties p = new Properties();
      p.setProperty("pr", getParameterValue(request, dbTag, "pr"));
      return convertInput(p);
   }

   protected String createModFileTag(String dbTag, String sType, String sValue) {
      if (dbTag == null || sValue == null) {
         return "";
      }
      // Unknown values become MED. For example, sValue "20" with dbTag "x" gives -t "(x)" -r CS -v
      // "MED".
      String dcm = (String) DCM_PROPETIES.getProperty(sValue, DCM_PROPETIES.getProperty("MED"));
      return "-t \"(" + dbTag + ")\" -r " + "CS" + " -v \"" + dcm + "\"\n";
   }

   public String selectField(String sTag, String sValue, String paramKey, IMBaseFieldManager imFieldManager)
         throws IOException {

      return "&nbsp;";
   }

   public String convertSQL(String s) {
      // Whitespace-only input counts as empty here, unlike in displayText. Both words and codes
      // come out as codes, e.g. "LOW" or "30" gives "30".
      if (null == s || s.trim().length() == 0) {
         s = "MED";
      }

      return SQL_PROPERTIES.getProperty(s, SQL_PROPERTIES.getProperty("MED"));
   }

   public String[] enumValues() {
      return VALUE_ORDER;
   }

   private static String[] VALUE_ORDER = { "10", "20", "30" };

   /**
    * Equal priorities stay as they are, a HIGH on either side wins, and any other mix gives MED.
    * For example, "LOW" with "ROUTINE" (MED) gives "MED", and "LOW" with "LOW" stays "LOW". With
    * no procedure name, a null priority becomes "MED".
    */
   static public String getMaxPriority(String currPriority, String procName) {
      if (procName != null) {
         String procPriority = PROCEDURE_PROPERTIES.getProperty(procName, "MED");
         if (currPriority == null || currPriority.equals(procPriority))
            currPriority = procPriority;
         else if (currPriority.equals("HIGH") || procPriority.equals("HIGH"))
            currPriority = "HIGH";
         else
            currPriority = "MED";
      } else if (currPriority == null) {
         currPriority = "MED";
      }
      return currPriority;

   }
}
