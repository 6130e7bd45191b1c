package mellevex.types.date;

import mellevex.util.Helper;

/*############################################################################*/
/**
 * The <code>IMTypeTM_NoSeconds</code> class specifies the handling of the 
 * <b><i>IM-TM-NoSeconds</i></b> field type in ITIM.
 *
 * @see IMType
 * @see IMTypeDate
 * @see IMTypeTM
 */
//============================================================================*/

public class IMTypeTM_NoSeconds
    extends IMTypeTM
{
 /*~ STATIC ATTRIBUTES ===================================================*/

 /*~ INSTANCE ATTRIBUTES =================================================*/

 /*~ CONSTRUCTORS ========================================================*/
  public IMTypeTM_NoSeconds() {
    super();
    m_sFormat = "hh:mm"; 
    Helper.DEBUG("IMTypeTM_NoSeconds", "constructor");
  }

 /*~ METHODS =============================================================*/

 /*~ INNER CLASSES =======================================================*/
}
/*############################################################################*/
//----------------------------------------------------------------------------//
// TM_NoSeconds                                                         EOF
//----------------------------------------------------------------------------//
