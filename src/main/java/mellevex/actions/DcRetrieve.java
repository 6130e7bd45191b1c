/*
 * Defines a retrieve action that fetches a prior result for the given identifier, hands it to
 * PriorToolbox.doRetrieve, and reports the outcome to the session output.
 */
package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;

import java.io.IOException;

/**
 * Retrieve
 */
public class DcRetrieve extends DcAction {

	public String getExtension() { return "ret"; }

	public String getName() { return "Retrieve"; }
	
	public String getFID() { return "ARET"; }
	
	public void runAction1(IMSession session, String StyIUID) throws IOException { 
		boolean res = PriorToolbox.doRetrieve(session, StyIUID, PriorToolbox.getPriorResult(session, StyIUID, 2));
		// Only the boolean outcome is reported, as a single word on its own line.
		session.out.println(res?"succeeded":"failed");
	}

}
