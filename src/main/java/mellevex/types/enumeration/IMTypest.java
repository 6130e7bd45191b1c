/*
 * Holds the study status codes, from "-80" (ordered) up to "100" (final), and the short labels for
 * each. It displays a code, renders codes as HTML radio tables or a drop-down, and formats a
 * submitted value for output. VALUE_ORDER sets the order of the codes, and FIRST_WITH_IMAGES marks
 * where the image-bearing codes begin. Both input methods walk VALUE_ORDER and read their labels
 * from STAT_SHORT.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypest extends IMTypeEnum {

   private static Properties STAT_LONG = new Properties();
   /**
    * Short labels used by every rendering and display method here; the negative codes are states
    * listed before images exist.
    */
   private static Properties STAT_SHORT;

   public static final char INPUT_FORWARD = 'f';
   public static final char INPUT_ALL = 'a';

   static {
      STAT_LONG.setProperty("100", "Read and signed off (R)");
      STAT_LONG.setProperty("80", "Transcribed (D)");
      STAT_LONG.setProperty("60", "Dictated, not transcribed (d)");
      STAT_LONG.setProperty("50", "Read, not dictated (r)");
      STAT_LONG.setProperty("20", "Viewed (V)");
      STAT_LONG.setProperty("0", "Not Viewed (NV)");

      STAT_SHORT = new Properties();
      STAT_SHORT.setProperty("100", "Final");
      STAT_SHORT.setProperty("80", "Preliminary");
      STAT_SHORT.setProperty("60", "Dictated");
      STAT_SHORT.setProperty("50", "Read");
      STAT_SHORT.setProperty("20", "Viewed");
      STAT_SHORT.setProperty("0", "Unviewed");
      STAT_SHORT.setProperty("-5", "Completed");
      STAT_SHORT.setProperty("-20", "In Process");
      STAT_SHORT.setProperty("-40", "Scheduled");
      STAT_SHORT.setProperty("-80", "Ordered");

   }

   private static String[] VALUE_ORDER = { "-80", "-40", "-20", "-5", "0", "20", "50", "60", "80", "100" };

   private static String[] IMAGE_VALUE_ORDER = { "0", "20", "50", "60", "80", "100" };
   /**
    * Index of "0" in VALUE_ORDER, so slicing from here gives the same codes as IMAGE_VALUE_ORDER;
    * the two must stay in step.
    */
   private static int FIRST_WITH_IMAGES = 4;

   public String[] enumImageValues() {
      return IMAGE_VALUE_ORDER;
   }

   public String displayText(String status) {
      if (null == status || status.length() == 0) {
         // "Unviewed" is not a key, so this and any unknown code both end up with the default
         // label "Unviewed".
         status = "Unviewed";
      }

      return STAT_SHORT.getProperty(status.trim(), "Unviewed");
   }

   /*
    * example: input('st', 'f', "50");
    */
   public String input(String dbTag, char inputType, String studyStatus) {
      boolean selected = false;
      String inputString =
         "          <INPUT TYPE=RADIO NAME=" + '"' + Helper.htmlEncode(dbTag) + '"' + " VALUE=" + '"';
      StringBuffer sb = new StringBuffer("    <TABLE border=0>\n      ");

      // Starts at "0", leaving out the negative pre-image codes. Any inputType other than
      // INPUT_ALL takes the forward branch. studyStatus must be non-null, because equals is called
      // on it.
      for (int index = FIRST_WITH_IMAGES; index < VALUE_ORDER.length; ++index) {
         sb.append("<TR><TD>\n");
         String key = VALUE_ORDER[index];
         String displayKey = Helper.htmlEncode(STAT_SHORT.getProperty(key));

         if (inputType == INPUT_ALL) {
            sb.append(inputString).append(key);
            if (studyStatus.equals(key))
               sb.append('"' + " CHECKED>");
            else
               sb.append('"' + ">");
            sb.append("\n        </TD><TD>\n          ").append(displayKey);
         } else {// INPUT_FORWARD
            // Example: 'f' with "50" greys out "0" and "20", checks "50", and offers radio buttons
            // for "60", "80" and "100".
            if (selected) {
               sb.append(inputString).append(key).append('"' + ">\n" + "       </TD><TD>\n          ")
                     .append(displayKey);
            } else if (studyStatus.equals(key)) {
               sb.append(inputString).append(key).append('"' + " CHECKED>\n" + "       </TD><TD>\n          ")
                     .append(displayKey);
               selected = true;
            } else {
               sb.append("\n       </TD><TD>\n          <FONT color=#666666>").append(displayKey);
            }
         }
         sb.append("\n      </TD></TR>");
      }
      sb.append("\n    </TABLE>");
      return sb.toString();
   }

   public String input(String tableTag, String enumValue, boolean metaData, IMSession imSession, Properties properties)
         throws IOException {
      String urgencyHTML;

      urgencyHTML = "<SELECT name=" + '"' + tableTag + "_st" + '"' + ">";

      // Lists all ten codes, negative ones included; enumValue must be non-null, because equals is
      // called on it.
      for (int numOfProp = 0; numOfProp < VALUE_ORDER.length; numOfProp++) {
         String selectedKey = VALUE_ORDER[numOfProp];
         String descriptorForKey = (String) STAT_SHORT.getProperty(selectedKey);
         String selected = (enumValue.equals(selectedKey)) ? " SELECTED" : "";

         urgencyHTML += "  <OPTION value=" + '"' + selectedKey + '"' + selected + ">" + Helper.htmlEncode(descriptorForKey, true) + "\n";
      }

      return urgencyHTML + "</SELECT>";

   }

   public String convertInput(Properties session) {
      StringBuffer sb = new StringBuffer();
      // Values are joined with no separator in the order the enumeration gives them; with the
      // single entry from convertNewValue the result is just that value.
      Enumeration e = session.propertyNames();
      while (e.hasMoreElements()) {
         sb.append(session.getProperty((String) e.nextElement()));
      }
      return sb.toString();
   }

   public String convertNewValue(HttpServletRequest request, String dbTag) {
      Properties p = new Properties();
      // Wraps the submitted value in a one-entry Properties, so the result is the raw request
      // value.
      p.setProperty("st", getParameterValue(request, dbTag, "st"));
      return convertInput(p);
   }

   protected String createModFileTag(String dbTag, String sType, String sValue) {
      if (dbTag == null || sValue == null) {
         return "";
      }
      // sType is not used. Example: dbTag "st" and sValue "50" give -t "(st)" -r IS -v "50"
      // followed by a newline.
      return "-t " + '"' + "(" + dbTag + ")" + '"' + " -r " + "IS" + " -v " + '"' + sValue + '"' + "\n";
   }

   public String[] enumValues() {
      return VALUE_ORDER;
   }
}
