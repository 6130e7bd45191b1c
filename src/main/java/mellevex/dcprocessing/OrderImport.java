/*
 * Turns order data held in a Properties map into a mod-file text and hands it to the
 * processorder.sh script under IFACE_HOME. Callers validate with checkData, then call importOrder,
 * which builds the mod text and runs the script. Cancels send only the identifying fields. New
 * orders and updates send every property. The mod text is built through a shared field manager set
 * up once for the "Dcfields" and "Dctypes" tables. Success is reported as a script exit code of 0.
 */
package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.util.Enumeration;
import java.util.Properties;

public class OrderImport
{
   /**
    * The different types of orders for the
    * type parameter of importOrder.
    */
   public static final int NEW_ORDER    = 1;
   public static final int UPDATE_ORDER = 2;
   public static final int CANCEL_ORDER = 3;
   
   /**
    * Shared by every static method. It turns field/value pairs into mod entries and supplies the
    * header names used in error messages.
    */
   static IMFieldManager m_fieldManager = null;

   static 
   {
      m_fieldManager = 
         new IMFieldManager("Dcfields", "Dctypes");
   }
   
   /**
    * Field codes listed for this import. The shown methods do not read this array.
    */
   static String FIELDS[] = {
      "PAID",
      "PANM",
      "PDOB",
      "PSEX",
      "PADD",
      "PAPH",
      "PHRF",
      "RPAD",
      "RPPH",
      "PLOC",
      "PHIS",
      "SYUI",
      "ACCN",
      "MODA",
      "PSAE",
      "SCHD",
      "SCSD",
      "PRST",
      "STAT",
      "DSCR",
      "PRID",
      "SPSI",
      "PONR",
      "FONR",
      "SONR",
      "REAS",
      "RQPH",
      "PHPR",
      "CPT4",
      "ICD9",
      "SYDT"
   };
   
   /**
    * The subset of fields sent for a cancel. Cancel mods carry only these identifiers.
    */
   private static String IDENTIFIER_FIELDS[] = {
      "SYUI",
      "ACCN",
      "PRID",
      "SPSI",
      "PONR",
      "FONR",
      "SONR"
   };
   
   /**
    * The mod begins with a fixed header line, followed by one entry for each identifier field
    * present in prop. Absent identifiers are skipped, so a cancel holding only ACCN yields the
    * header plus one entry.
    */
   static StringBuffer createCancelMod(Properties prop)
   {
      StringBuffer result = new StringBuffer(1024);
      result.append("-t \"(f215,1044)\" -r SQ\n");
        
      for (int i = 0; i < IDENTIFIER_FIELDS.length; i++)
      {
         String value = prop.getProperty(IDENTIFIER_FIELDS[i]);
         
         if (value == null) continue;
         
         result.append(m_fieldManager.createModFileEntry(IDENTIFIER_FIELDS[i],
                                                         value));
      }
      return result;
   }
   
   /**
    * propertyNames includes defaults from a parent Properties, so inherited values are sent as
    * well. Entry order follows the enumeration, not FIELDS.
    */
   static StringBuffer createNewUpdateMod(Properties prop)
   {
      StringBuffer result = new StringBuffer(1024);
      Enumeration enumer = prop.propertyNames();
      
      while (enumer.hasMoreElements())
      {
         String field = (String)enumer.nextElement();
         result.append(m_fieldManager.createModFileEntry(field, prop.getProperty(field)));
      }
      return result;
   }
   
   /**
    * Checks that the order data is complete for the given order type.
    */
   public static void checkData(Properties prop, int type)
   throws IMException
   {
      // Every order type needs ACCN or SYUI. Null and empty strings both count as missing, and the
      // check runs before the type is examined.
      String accn = prop.getProperty("ACCN");
      String syui = prop.getProperty("SYUI");
      
      if ((accn == null || "".equals(accn)) &&
          (syui == null || "".equals(syui)))
      {
         throw (new IMException("At least one of the " + m_fieldManager.getHeaderName("ACCN") +
                                " or " + m_fieldManager.getHeaderName("SYUI") + " should not be empty."));
      }
      
      if (type == NEW_ORDER)
      {
         String panm = prop.getProperty("PANM");
         String moda = prop.getProperty("MODA");
         String psex = prop.getProperty("PSEX");
         
         // The name is canonized with the PN type, and a result of "^^^^" is rejected as an empty
         // name.
         if ("^^^^".equals(IMType.getTypeFor("PN").canonize(panm)))
         {
            throw (new IMException(m_fieldManager.getHeaderName("PANM") + " should not be empty."));
         }
         
         // A "*" value is rejected just like a null or empty one.
         if (null == moda || "".equals(moda) || "*".equals(moda))
         {
            throw (new IMException(m_fieldManager.getHeaderName("MODA") + " should not be empty."));
         }

         if (null == psex || "".equals(psex) || "*".equals(psex))
         {
            throw (new IMException(m_fieldManager.getHeaderName("PSEX") + " should not be empty."));
         }
      }
      else if (type != OrderImport.UPDATE_ORDER &&
               type != OrderImport.CANCEL_ORDER)
      {
         throw (new IMException("Invalid Control ID"));
      }
   }
   
   /**
    * Run the Processorder Command using a temp file containing the
    * fields in mod file format.
    * @param  type  new update or cancel
    * @param  modBuffer  StringBuffer containing the contents of the mod file
    * @param  user  User to become the "sender of the order".
    * @return TRUE if successful
    */
   static boolean runProcessOrder(int type, StringBuffer modBuffer, String user, String orderNum)
   {
      // The timestamp plus the helper counter keeps temp file names distinct across calls made
      // within the same time value.
      String timeStr = Helper.longToDateTime(System.currentTimeMillis());
      String modFileName = IMEnv.getEnv("TMP") + "/importordermod." +
                           timeStr + "." +
                           Helper.getCounter();

      Helper.writeTextFile(modFileName, modBuffer.toString());

      // The array holds 5 slots, or 7 when orderNum is given, so that "-d orderNum" can be
      // appended.
      String command[] = new String[(orderNum==null ? 5 : 7)];
      String envCmds[] = new String[1];
      command[0] = IMEnv.getEnv("IFACE_HOME") + "/processorder.sh";
      command[1] = "-f";
      command[2] = modFileName;
      command[3] = "-u";
      command[4] = user;

      if (orderNum != null)
      {
         command[5] = "-d";
         command[6] = orderNum;
      }

      // Only HOME is passed in the environment array given to the command.
      envCmds[0] = "HOME=" + IMEnv.getEnv("HOME");
      
      RunCommandResult commandResult = Helper.runCommandEx(command, envCmds);
      
      // The mod file is rewritten with null once the command returns, whatever its exit code.
      Helper.writeTextFile(modFileName, null);
      return ( commandResult.getExitCode() == 0 );
   }
   
   /**
    * Imports a new, updated or cancelled order.
    */
   public static boolean importOrder(int type, Properties prop, String user, String orderNum)
   throws IMException
   {
      StringBuffer modBuffer = null;;
      
      // Cancels take only the identifier fields, so STAT is not defaulted for them.
      if (type == CANCEL_ORDER)
      {
         modBuffer = createCancelMod(prop);
      }
      else
      {
         // This mutates the caller's Properties: a missing STAT is set to "-80" before the mod is
         // built. An existing STAT, even an empty one, is kept.
         if (prop.getProperty("STAT") == null)
         {
            prop.setProperty("STAT", "-80");
         }
         modBuffer = createNewUpdateMod(prop);
      }
      
      // importOrder does not call checkData, so unchecked data reaches the script unless the
      // caller validated it.
      if (!runProcessOrder(type, modBuffer, user, orderNum)) return false;
      
      return true;
   }
}
