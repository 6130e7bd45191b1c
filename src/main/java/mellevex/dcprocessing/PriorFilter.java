package mellevex.dcprocessing;

import mellevex.types.IMType;
import mellevex.util.Helper;

/** Filter to be applied to prior relevant studies (can be used for matching criteria and conditions)
 */
class PriorFilter {

  IMType m_type;
  String m_pattern;


  PriorFilter( String attid, String vr, String pattern ) {
    m_type = IMType.getTypeFor( attid, vr );
    m_pattern = pattern;
  }

  String getDescription() {
    return "Filter type: " + m_type.getClass().getName() + " Pattern: [" + m_pattern + "]";
  }

  boolean isMatching( String originalValue, String priorValue, StringBuffer debug ) {
    // "$$" in the pattern stands for the value of the original study
    String p = Helper.replace( m_pattern, "$$", originalValue );
    boolean result = m_type.isMatching( p, priorValue, false );
    if( debug != null )
      debug.append("    Filter pattern: ["+p+"]  Prior value: ["+priorValue+"]  isMatching: "+result+"\n");

    return result;
  }

}
