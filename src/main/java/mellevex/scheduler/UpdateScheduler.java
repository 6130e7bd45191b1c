package mellevex.scheduler;

import mellevex.http.tabs.TabBean;
import mellevex.util.GetOpt;
import mellevex.util.IMProperties;
import mellevex.util.IMScript;

import java.util.Properties;

/**
 * Simple application to call update scheduler interface
 */
public class UpdateScheduler extends IMScript {
	
	/**
	 * Parse arguments of the "public static main (String[] args)" 
	 * @param args of the main procedure
	 * @param props of the script
	 */
	protected boolean parseArguments(String[] args, Properties props) {
		boolean success = true;
        if (args == null)
        	return false;
        try { 
            final GetOpt opt = new GetOpt(args, "f:");
            final String optString = "f";
            String option;
            while (null != (option = opt.getNextOption())) {
            	if (optString.equals(option)) {
            		props.setProperty("file", opt.getArgument());
            	} else {
            		success = false;
            	}
            }
            if (0 != opt.getError()) {
                success = false;
            }
        } catch (Throwable ex) {
        	success = false;
        }        	
        return success;
	}
	
	/**
	 * Run the command represented by this script
	 * @param props of the script
	 * @return status of the call
	 */
	protected int runCommand(Properties props, int rv) {
		String fileName = props.getProperty("file");
		if (fileName == null) {
			return -1;
		}
        if (!TabBean.hasSchedulerLicense()) {
            return -1;
        }
		
		IMProperties fileProperties = new IMProperties();
		fileProperties.recRead(fileName);

		String accessionNumber = fileProperties.getProperty("SchedulerOrderNumber");
		String newState = fileProperties.getProperty("Status");
		String stepId = fileProperties.getProperty("ScheduledProcedureStepId");

		if (accessionNumber == null || newState == null) {
			return -1;
		}
		
		if ("DELETED".equals(newState)) {
			SchedulerInterface.orderDelete(accessionNumber);
		} else {
			SchedulerInterface.orderChangeState(accessionNumber, newState, stepId);
		}
		
		return 0;
	}
}
