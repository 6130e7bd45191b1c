package mellevex.types.enumeration;

/*############################################################################*/
/**
 * The <code>IMTypeACTV</code> class specifies the handling of the IM-ACTV field
 * type in ITIM.
 *
 * @see IMTypeEnum
 * @see IMType
 */
//============================================================================*/

public  class IMTypeACTV
    extends IMTypeEnum
{
    /*~ STATIC ATTRIBUTES ===================================================*/
    static public String [] valueRange = 
    {
        "Active",
        "Not active"
    };
    /*~ INSTANCE ATTRIBUTES =================================================*/
    /*~ CONSTRUCTORS ========================================================*/
    /*~ METHODS =============================================================*/
    public String [] enumValues() { return valueRange; }
    /*~ INNER CLASSES =======================================================*/
}
/*############################################################################*/
//----------------------------------------------------------------------------//
// end ACTV                                                             EOF
//----------------------------------------------------------------------------//
