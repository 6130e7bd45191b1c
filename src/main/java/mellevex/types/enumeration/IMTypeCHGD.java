/*
 * Supplies the value list of a change-state enumeration and decides whether a study is shown as
 * changed. The indication mode is kept in the GUI configuration under changedIndicationMode.
 * isIndicatedAsChanged reads that mode and the CHANGED and MAINST columns of the matching study
 * row. It then combines them with the constant arrays. The constants UNCHANGED, CHANGED and
 * EXTENDED index CHANGEDSTATES, so the order of that array must stay in step with them.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*############################################################################*/
/**
 * The <code>IMTypeCHGD</code> class specifies the handling of the IM-CHGD field
 * type in ITIM.
 *
 * @see IMTypeEnum
 * @see IMType
 */
//============================================================================//

public  class IMTypeCHGD
    extends IMTypeEnum
{
 /*~ STATIC ATTRIBUTES ===================================================*/
 public static final int UNCHANGED = 0,
                         CHANGED = 1,
                         EXTENDED = 2;
 /**
  * These strings are compared with the CHANGED column value in isIndicatedAsChanged, so they only
  * take effect if the database stores the same text.
  */
 public static final String[] CHANGEDSTATES =
       //   0          1         2       
    {    "None",  "Changed",    "New" };

 public static final String NONE = "None",
                            NEWONLY = "newOnly",
                            ANYCHANGE = "anyChange";
 /**
  * Only NEWONLY and ANYCHANGE can make isIndicatedAsChanged return true; any other mode string
  * gives false.
  */
 public static final String[] CHANGEDPRESENTATIONS =
  //          0    1        2
     {    NONE, NEWONLY, ANYCHANGE };

 /*~ INSTANCE ATTRIBUTES =================================================*/

 /*~ CONSTRUCTORS ========================================================*/
 /*~ METHODS =============================================================*/

 public String [] enumValues() { return CHANGEDSTATES; }

 /**
  * Returns NONE when the GUI configuration has no changedIndicationMode entry, so by default
  * nothing is indicated as changed.
  */
 public static String getChangedPresentation()
    {
     return (IMEnv.getConfigProperty(
                      IMEnv.GUI_CONF,
                      "changedIndicationMode",
                      NONE));
    }

 /**
  * The value is stored as given; a string outside CHANGEDPRESENTATIONS is treated like NONE by
  * isIndicatedAsChanged.
  */
 public static void setChangedPresentation(String sVal)
    {
     IMProperties.setValueInFile(IMEnv.GUI_CONF,
                                 "changedIndicationMode",
                                 sVal);
    }

 public static boolean isIndicatedAsChanged(String sStyiuid)
    {
     // read in the configured presentation mode
     String sPresentation=getChangedPresentation();
     // read in the chosen data from the database
     String sQuery="select CHANGED, MAINST" +
                          " from " + IMEnv.getEnv("STUDYTBL") + 
                          " where STYIUID=?";
     ResultSet rsQuery;
     PreparedStatement psQuery=null;
     String sMainState="";
     String changedState="";
     try 
        { psQuery=IMEnv.getDB().prepareStatement(sQuery);
          psQuery.setString(1, sStyiuid);
          rsQuery=psQuery.executeQuery();
          // Only the first matching row is read; when no row matches, the main state becomes
          // "Unviewed", which makes the result false for every mode.
          if (rsQuery.first())
             {
              changedState=rsQuery.getString("CHANGED");
              // The main state is compared in its displayed, HTML-encoded form, so the check
              // depends on the STAT type displaying the unviewed state exactly as "Unviewed".
              sMainState=Helper.htmlEncode(IMType.getTypeFor("STAT").displayFieldText(rsQuery.getString("MAINST"), "STAT",
                 null, null));
             } else
             { sMainState="Unviewed";
               Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", "ERROR: study "+sStyiuid+" not found in database!");
             }
        } catch (SQLException sex) 
             {
               Helper.DEBUG("IMTypeCHGD.isIndicatedAsChanged", Helper.throwable2String(sex));
             }
        finally
             { if (psQuery!=null)
                  try { psQuery.close(); } catch (SQLException sex) { }
             }
     // a study that is still unviewed is never indicated as changed
     boolean bviewed=!"Unviewed".equals(sMainState);

     boolean bresult;
     // Example: under anyChange, a viewed study whose CHANGED is "Changed" or "New" yields true;
     // under newOnly only "New" does.
     if (ANYCHANGE.equals(sPresentation))
         bresult=bviewed &
                       (!CHANGEDSTATES[UNCHANGED].equals(changedState));
        else if (NEWONLY.equals(sPresentation))
                bresult=bviewed &
                              (CHANGEDSTATES[EXTENDED].equals(changedState));
             else bresult=false;
     return bresult;
    }

 public boolean isStrictEnum() { return true; }

 /*~ INNER CLASSES =======================================================*/
}
/*############################################################################*/
//----------------------------------------------------------------------------//
// end CHGD                                                             EOF
//----------------------------------------------------------------------------//
