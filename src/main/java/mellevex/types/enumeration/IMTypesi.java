/*
 * Translates between named study states (CREATED, RECORDED, TRANSCRIBED, APPROVED) and the numeric
 * status codes "50", "60", "80" and "100", in both directions, through two mirror-image Properties
 * tables. Names are turned into codes first, and the code is then passed to the shared "st" type
 * for its display label, so both types show the same wording. The input method renders the four
 * codes as an HTML radio table in which codes below the current one are greyed out, and the two
 * lookup methods fall back to defaults when given null or unknown values.
 */
package mellevex.types.enumeration;

import mellevex.util.Helper;

import java.util.Properties;

public class IMTypesi extends IMTypeEnum {

   /**
    * Name-to-code table; MAIN_STATUS_2_STATUS_ID below holds the same four pairs reversed, so both
    * must be edited together.
    */
   private static Properties STATUS_ID_2_MAIN_STATUS;
   private static Properties MAIN_STATUS_2_STATUS_ID;

   // to convert its value from SQl name to human readable name
   private static IMTypest TYPE_ST = (IMTypest) IMTypeEnum.getTypeFor("st");

   static {
      STATUS_ID_2_MAIN_STATUS = new Properties();
      STATUS_ID_2_MAIN_STATUS.setProperty("CREATED", "50");
      STATUS_ID_2_MAIN_STATUS.setProperty("RECORDED", "60");
      STATUS_ID_2_MAIN_STATUS.setProperty("TRANSCRIBED", "80");
      STATUS_ID_2_MAIN_STATUS.setProperty("APPROVED", "100");
      MAIN_STATUS_2_STATUS_ID = new Properties();
      MAIN_STATUS_2_STATUS_ID.setProperty("50", "CREATED");
      MAIN_STATUS_2_STATUS_ID.setProperty("60", "RECORDED");
      MAIN_STATUS_2_STATUS_ID.setProperty("80", "TRANSCRIBED");
      MAIN_STATUS_2_STATUS_ID.setProperty("100", "APPROVED");
   }

   public IMTypesi() {
   }

   public String displayText(String s) {
      // A null or empty status is treated as CREATED, so it shows the label for code "50".
      if (null == s || s.length() == 0) {
         s = "CREATED";
      }
      // A value that is not a known name is passed on unchanged, so a caller may hand in either
      // "RECORDED" or "60".
      s = STATUS_ID_2_MAIN_STATUS.getProperty(s, s);

      return TYPE_ST.display(s);
   }

   /*
    * This is used to generate a stylized list of radio buttons for selecting study statuses
    * It will automatically verify that the current study status is selected
    */
   public String input(String tableTag, String status, boolean noGradiation, boolean showAll) {
      String ans = "";
      boolean foundSelected = false;
      String css = "<TABLE border=0>";
      String inuptString = "<INPUT TYPE=RADIO NAME=\"" + tableTag + "\" VALUE=\"";
      StringBuffer sb = new StringBuffer(css);
      if (null == status) {
         status = "CREATED";
      }
      // Normalises to a numeric code so it can be compared with VALUE_ORDER; an unknown value
      // matches no entry, and then every row is greyed unless showAll is set.
      status = (String) STATUS_ID_2_MAIN_STATUS.getProperty(status, status);

      for (int i = 0; i < VALUE_ORDER.length; i++) {
         sb.append("<TR><TD>");
         String key = VALUE_ORDER[i];
         String keyDisplay = Helper.htmlEncode(TYPE_ST.display(key));

         // Clearing the flag before the last entry leaves the last code without a radio button
         // unless it is the current status or showAll is set.
         if (noGradiation && i == VALUE_ORDER.length - 1) {
            foundSelected = false;
         }

         // Example: status "RECORDED" becomes "60"; "50" is greyed, "60" is checked, and "80" and
         // "100" get radio buttons.
         if (status.equals(VALUE_ORDER[i])) {
            sb.append(inuptString + VALUE_ORDER[i] + "\" CHECKED></TD>\n<TD> " + keyDisplay);
            foundSelected = true;
         } else if (foundSelected || showAll) {
            sb.append(inuptString + VALUE_ORDER[i] + "\"> </TD>\n<TD> " + keyDisplay);
         } else {
            sb.append("&nbsp;</TD><TD><FONT color=#666666>" + keyDisplay);
         }

         sb.append("</TD></TR>\n");
      }

      ans = sb.append("</TABLE>\n").toString();

      return ans;
   }

   public String getPBStatus(String s) {
      if (s == null)
         return "0";
      // Null or unknown names give "0", which is not one of this type's four codes.
      return STATUS_ID_2_MAIN_STATUS.getProperty(s, "0");

   }

   public String getStatusFromPBStatus(String s) {
      if (s == null)
         return "CREATED";
      // Unknown or null codes fall back to CREATED, the same default used by displayText and
      // input.
      return MAIN_STATUS_2_STATUS_ID.getProperty(s, "CREATED");

   }

   /**
    * Ascending order matters: input relies on it so that only later statuses become selectable
    * after the current one.
    */
   private static String[] VALUE_ORDER = { "50", "60", "80", "100" };

   public String[] enumValues() {
      return VALUE_ORDER;
   }
}
