package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * input field based on IMTypes, directly mapped to a "table_column" identifier.
 * It adjusts to the type introduced in 'conf/types/COLID.cfg' or IMTypedefault
 * for the specific colid.
 * Note: It's wiser to to use the more specific InputMacros than the generic one.
 */
public class GenericDBInputMacro extends InputMacro {
   /**
    * function type name for the Factory
    */
   public static final String MACROTYPE = "genericMacro";

   /**
    * parameter to make input "refresh" the page
    */
   protected static final String REFRESH = "refresh";

   /**
    * colids of interest according to the indented layout definitions and
    * conventions (see table)
    */
   protected String m_sTableName;

   protected String m_sColid;

   protected String m_sDbName;

   protected IMType m_colType;

   /**
    * if set the parent macro will refresh the page after the user modifies the
    * value
    */
   protected boolean m_bshouldRefresh = false;

   /**
    * in case the type has it's own macro, it will be stored here
    */
   private InputMacro m_mSlaveMacro = null;

   /**
    * properties used that should be adjusted for the slave macro
    */
   private static final Set<String> DONTMERGEPROPS = new HashSet<String>();

   static {
      DONTMERGEPROPS.add("content");
      DONTMERGEPROPS.add("VR");
      DONTMERGEPROPS.add("type");
      DONTMERGEPROPS.add("subtype");
   }

   /**
    * store the last signature to avoid re-creation of macros
    */
   private String m_sMacroSignature = "";

   private String getMacroSignature() {
      Properties config = IMEnv.getConfigProperties(IMEnv.getEnv("CONF")
            + "/types/" + m_sColid + ".cfg", IMEnv.getEnv("CLASSES_HOME")
            + "/mellevex/types/config/" + m_sColid + ".cfg");
      return config.getProperty(MACROTYPE, "");
   }

   /**
    * Set m_mSlaveMacro to the Macro it should be represented by, create it
    * if the setup has changed.
    * 
    * @throws IMException
    */
   private synchronized void syncMacro() throws IMException {
      if (!(m_parent instanceof Macro)) {
         String currentSig = getMacroSignature();
         if (currentSig.length() > 0) {
            Helper.DEBUG("GenericDBInputMacro", "currentSignature: "
                  + currentSig);
         }
         if (!m_sMacroSignature.equals(currentSig)) {
            m_sMacroSignature = currentSig;
            if ("".equals(currentSig)) {
               m_mSlaveMacro = null;
            } else {
               List<Macro> l = new ArrayList<Macro>();
               try {
                  Macro.getMacro(currentSig, l, this);
               } catch (IMException e) {
                  throw new IMException("The configuration for colid "
                        + m_sColid + " generated the macro \"" + currentSig
                        + "\" causing: " + e.getMessage());
               }
               m_mSlaveMacro = (InputMacro) l.get(0);
               /*
                * In case it's a macro invoked through our syntax we will have
                * to adjust some things
                */
               Enumeration<?> props = properties.keys();
               while (props.hasMoreElements()) {
                  String prop = (String) props.nextElement();
                  if (!DONTMERGEPROPS.contains(prop)) {
                     m_mSlaveMacro.setProperty(prop, getProperty(prop));
                  }
               }
            }
         }
      } else {
         m_mSlaveMacro = null;
      }
   }

   /**
    * @see mellevex.layout.macro.input.InputMacro#InputMacro
    */
   public GenericDBInputMacro(LayoutPart parent) {
      super(parent);
   }

   /**
    * Validates some of the specific parameters
    * 
    * @see mellevex.layout.macro.Macro#checkProperties
    */
   public void checkProperties() throws IMException {
      String id = getID();
      String instStr = (id == null ? "" : " " + id);

      m_bshouldRefresh = "true".equals(getProperty(REFRESH));

      String content = getProperty("content");
      if (content == null) {
         throw new IMException("Required property \"content\" missing in "
               + getClass().getName() + instStr + "!");
      }

      // parse content - get database and tablenames for the given URI
      int posPt = content.indexOf("_");

      if (posPt < 0) {
         m_sColid = content;
         m_sTableName = null;
      } else {
         m_sTableName = content.substring(0, posPt);
         m_sColid = content.substring(posPt + 1);
      }

      Set<String> normTables = IMFieldManager.staticGetTableNames(m_sColid);

      if (normTables == null || normTables.size() < 1) {
         throw new IMException("Unknown colid \"" + m_sColid + "\"  in "
               + getClass().getName() + instStr + "!");
      }

      if (m_sTableName == null) {
         if (normTables.size() > 1) {
            throw new IMException("The field with colid \"" + m_sColid
                  + "\" is present in multiple tables" + "("
                  + Helper.array2String(normTables.toArray()) + ") in "
                  + getClass().getName() + instStr + "!");
         } else {
            m_sTableName = (String) normTables.iterator().next();
         }
      } else if (!normTables.contains(m_sTableName)) {
         throw new IMException("Invalid tablename \"" + m_sTableName
               + "\" for colid \"" + m_sColid + "\" " + "(valid ones are "
               + Helper.array2String(normTables.toArray()) + ") in "
               + getClass().getName() + instStr + "!");
      }

      m_sDbName = IMFieldManager.staticGetDbName(m_sColid);

      if (m_sDbName == null || m_sDbName.length() == 0) {
         throw new IMException("DBNAME for colid \"" + m_sColid
               + "\" could not be found in " + getClass().getName() + instStr
               + "!");
      }

      // find proper IMType
      String typeSpecs = getProperty("VR");
      if (typeSpecs != null) {
         m_colType = IMType.getTypeFor(typeSpecs);
      } else {
         m_colType = IMType.getTypeForColid(m_sColid);
      }

      // find proper Slavemacro if there is a register for this colid
      syncMacro();
   }

   /**
    * Create input field based on IMTypes.
    * 
    * @see mellevex.layout.macro.Macro#getHtml
    */
   public String getHtml(String indent, String mode, LayoutDataSource data,
         String path) {
      if (!(data instanceof DBLayoutDataSource)) {
         throw new RuntimeException(getClass().getName()
               + " should be used with a DBLayoutDataSource.");
      }
      return getHtml2(indent, mode, (DBLayoutDataSource) data, path);
   }

   public String getValue(DBLayoutDataSource data) {
      return data.getValue(m_sTableName, m_sColid);
   }

   public boolean isReadOnly(String mode, DBLayoutDataSource data) {
      return !mode.equals("editonly") || !data.isEditable(m_sTableName, m_sColid); 
   }

   /**
    * return a set of parameters that influence the displayed field
    */
   protected Properties getExtraPar() {
      Properties extraParams = new Properties();
      if (m_bshouldRefresh) {
         extraParams.setProperty("onChangeUrl",
               "javascript:refresh(self.document.saveForm, this);");
      }
      return extraParams;
   }

   /**
    * method split out to allow derivates to use the base method if no subtype
    * macro is defined.
    */
   public String getHtml2(String indent, String mode,
         DBLayoutDataSource data, String path) {
      try {
         syncMacro();
      } catch (IMException imException) {
         throw new RuntimeException(imException.getMessage());
      }

      if (m_mSlaveMacro == null) {
         String dispVal = getValue(data);
         String inputName = data.getFormInputName(m_sTableName, m_sColid);

         if (isReadOnly(mode, data)) {
            return m_colType.displayText(dispVal);
         } else {
            try {
               return m_colType.inputField(inputName, dispVal, getExtraPar(),
                     IMFieldManager.DEFAULTFIELDMANAGER, false, data
                           .getSession());
            } catch (IOException e1) {
               return Helper.throwable2String(e1);
            }
         }
      } else {
         return m_mSlaveMacro.getHtml(indent, mode, data, path);
      }
   }

   /**
    * Check additional data consistency that is of specific type
    */
   public void init() throws IMException {
   }

   /**
    * Returns default CSS for this Macro unless it was defined by an ancestor.
    * @see mellevex.layout.macro.Macro#getStyleClass
    */
   public String getStyleClass(String mode) {
      String s = super.getStyleClass(mode);
      if (s.length() > 0)
         return s;
      return "LayoutInput";
   }

   @Override
   protected String getFieldName() {
      return getFieldUIName(m_sColid);
   }

   @Override
   protected String getValue(LayoutDataSource data) {
      return data.getValue(m_sTableName, m_sColid);
   }

   @Override
   protected FieldPointer getFieldPointer() {
      return new FieldPointer(m_sTableName, m_sColid);
   }

}
