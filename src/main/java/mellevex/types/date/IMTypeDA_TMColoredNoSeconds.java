/*
 * Shows the combined date-time value with the time taken from IMTypeTM_NoSeconds, and wraps the
 * field in grey when the row's "0ZST" value is "-80".
 */
package mellevex.types.date;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;

import java.util.Properties;

public class IMTypeDA_TMColoredNoSeconds extends IMTypeDA_TM {

	protected String displayTextFromTypes(String da, String tm) {
		IMTypeDA ityda=new IMTypeDA();
		IMTypeTM_NoSeconds ittmNS=new IMTypeTM_NoSeconds();
		return ityda.displayText(da) + " " + ittmNS.displayText(tm);
	}

	/**
	 * Display Field; the value is shown grey if 0ZST of the Result is -80
	 */
	public String displayField( String xFd
							  , String xIst
							  , Result xRes
							  , Properties aProps
							  , IMSession aUser
							  ) 
	{
		String aName = super.displayField( xFd , xIst , xRes , aProps , aUser );
		// Empty results pass through unwrapped, so no empty font tag is produced.
		if ( "".equals( aName ) || "&nbsp;".equals( aName ) ) {
			return aName;
		}
		if ( "-80".equals( xRes.getValue( "0ZST" ) ) ) {
			return "<font color=grey>" + aName + "</font>" ;
		}
		return aName;
	}

}
