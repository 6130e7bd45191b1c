/*
 * Sends a storage commitment for one received object and, when allowed, forwards it to a host.
 * parseArguments maps -f, -s, -o and -H to isForced, study, file and hostid. Unless the run is
 * forced, runCommand uses the study's StoreState and the archive configuration to decide whether
 * this device is responsible. It then runs commitObject.sh when some device offers the ComU
 * service, and queues commitChild.sh on the network task queue for a single-part host id that is
 * registered as a target of type C or P. getWatsonMessage and toPrintString build the alert and
 * display texts from the same properties.
 */
package cases;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

/** <b>Send storage commitment about received objects</b>
  */

public class CommitmentSender extends IMScript {


/** Instance of syslog coresponding to log facilty 
  * configured in config file<br>
  * name or tag "sendCommitment" is used for logging
  */
  static Syslog genLogger=new Syslog("sendCommitment",0,IMEnv.getEnv("LOG_FACILITY"));


/** This function parses array of command line
  * arguments and places it to properties
  *
  * @param args Command line arguments
  * @param properties Properties to be set
  */
  protected boolean parseArguments(String[] args, Properties properties) {
    // A null array is rejected before GetOpt is built.
    if(args==null) {
      return(false);
    }

    boolean out=true;
    try {
      GetOpt opt=new GetOpt(args,"fs:o:H:");
      String option=null;
      while(null!=(option=opt.getNextOption())) {
        if("f".equals(option)) {
          properties.setProperty("isForced","true");
        }
        else
        if("s".equals(option)) {
          properties.setProperty("study",opt.getArgument());
        }
        else
		if("o".equals(option)) {
		  properties.setProperty("file",opt.getArgument());
		}
        else
		if("H".equals(option)) {
		  properties.setProperty("hostid",opt.getArgument());
		}
        else {
         // Any option outside the spec marks the whole parse as failed, though properties already
         // set are kept.
         out=false;
        }
      }
      if(0!=opt.getError()) {
        out=false;
      }
    }
    catch (Throwable ex) {
      out=false;
    }
    
    return(out);
    
  }

   
// *************************************************************************
// Runs this command
// *************************************************************************
  protected int runCommand(Properties properties,int attempt) {
    String study=properties.getProperty("study");
    String file=properties.getProperty("file");
    String hostId=properties.getProperty("hostid");
    boolean isForced="true".equals(properties.getProperty("isForced"));

	// All three values are required; code 125 sets this case apart from the processing failures
	// that return 1, and any missing value shows as null in the log.
	if(study==null || file==null || hostId==null) {
      genLogger.syslog(3,"Missing arguments: ["+study+"/"+file+"/"+hostId+"]");
      return(125);
	}

	// Without -f, the command ends with 0 and sends nothing in three cases: another archive device
	// is still to receive the study; no archive server is recorded and archive.cfg sets Archive to
	// yes or external; or this device is itself the recorded archive server.
	if(!isForced) {
      try {
	    DotcomDevice self=IMEnv.getDotcomConfig().getSelfDevice();
        if(self==null) {
          throw new IMException("Dotcom configuration does not contain information on current device");
        }
        StoreState state=new StoreState(study);
        state.load();
        if(state.getNextToArchiveDevice(self)!=null) {
          return(0);
        }
        
        String archserv=state.getArchiveServer();
        
        if(archserv==null) {
          archserv=IMEnv.getConfigProperty(IMEnv.getEnv("ARCHIVE_VAR")+"/archive.cfg","Archive");
          
          if("yes".equals(archserv)||"external".equals(archserv)) {
            return(0);
          }
        }
        else if(archserv.equals(self.getId())) {
          return(0);
        }
      }
      catch (IMException mex) {
        genLogger.syslog(3,"Exception caught in CommitmentSender for study "+study+"["+mex.getMessage()+"]");
        return(1);
      }
    }

	//send to this device some commitment
    try {		
      Statement stmt=IMEnv.getDB().createStatement();
      try {
      ResultSet rs=stmt.executeQuery(
        "select DEVICE from "+IMEnv.getEnv("DEVSERVTBL")+
        " where SERVICE='ComU'");
      // Only the existence of at least one ComU device matters; its name is not used, and
      // commitObject.sh receives the object's full path in the study's data directory.
      if(rs.first()) {
	    Helper.runCommand(
		  new String[]{
		    IMEnv.getEnv("COMMIT_HOME")+"/bin/commitObject.sh",
			"-o",	
		    RepositoryHandler.getLocation(RepositoryHandler.DATA,study)+"/"+file,
            "-s"
		  }
		);
	  }
      }
      finally {
        stmt.close();
      }
	}
    catch(SQLException ex) {
	  // A database error here returns 1 before any forwarding is attempted.
	  genLogger.syslog(3,"MySQL error occured while checking Storage Commitment devices in "+IMEnv.getEnv("DEVSERVTBL"));
      return(1);
	}	  	

    //host ids made of several ':'-separated parts are not forwarded
    StringTokenizer st=new StringTokenizer(hostId,":");
    // Example: hostid "a:b" yields two tokens, so the command ends with 0 after the local
    // commitment and without forwarding.
    if(st.countTokens()>1) {
	  return(0);
    }

    //check if target id is valid
    try {		
      Statement stmt=IMEnv.getDB().createStatement();
      try {
      ResultSet rs=stmt.executeQuery(
        "select HOST from "+IMEnv.getEnv("TARGETTBL")+
        " where ID='"+Helper.sqlEncode(hostId)+"' AND (TYPE='C' or TYPE='P')");
      // An unknown host id, or one whose target type is neither C nor P, also ends with 0.
      if(!rs.first()) {
	    return(0);
	  }
      }
      finally {
        stmt.close();
      }
    }
    catch(SQLException ex) {
	  genLogger.syslog(3,"MySQL error occured while checking "+hostId+" in "+IMEnv.getEnv("TARGETTBL"));
      return(1);
	}	  	
		
    // Forwarding is queued as a separate task on the network queue rather than run here, so this
    // method returns 0 without waiting for it.
    Helper.startTask(
      IMEnv.getEnv("CASES_HOME")+
	  "/commitChild.sh -f \""+file+"\" -s \""+study+"\" -H \""+hostId+"\"",
	  "0230",
	  IMEnv.getEnv("TASKD_NET_QUEUE"));
    return(0);
  }

  public DrWatson getWatsonMessage(Properties props,int attempt,int retCode) {
    String study=props.getProperty("study","UNKNOWN_STUDY");
    String file=props.getProperty("file","UNKNOWN_OBJECT");
    String hostId=props.getProperty("hostid","");
    if(!"".equals(hostId)) {
      hostId=" to "+hostId+"]";
    }
    // The alert id is built from the study alone, so commitments for different files of one study
    // share an id prefix.
    String id="autofwd."+study;
    String text="Sending commitment about reception of "+study+"/"+file+hostId;
    // A retCode of -1 always gives a FAILED alert. A positive retCode gives an ERROR alert only
    // when attempt is a multiple of 10, for example 0, 10 or 20 but not 11. Every other case
    // returns null.
    if(retCode==-1) {
      return(new DrWatson(id+".failed",1,0,"FAILED: "+text));
    }
    else
    if(retCode>0) {
      if((attempt%10)==0) {
        return(new DrWatson(id+"."+attempt,1,0,"ERROR: "+text+" [Retry #"+attempt+"]"));
	  }
    }

	return(null);
  }


   
  /**
   * Uses the same text as the alerts, with the hostid shown as " to <id>]" only when one was
   * given.
   */
  protected String toPrintString(Properties props) {
    String study=props.getProperty("study","UNKNOWN_STUDY");
    String file=props.getProperty("file","UNKNOWN_OBJECT");
    String hostId=props.getProperty("hostid","");
    if(!"".equals(hostId)) {
      hostId=" to "+hostId+"]";
    }
    return("Sending commitment about reception of  "+study+"/"+file+hostId);
  }

/** Main for override
  */
  public static void main(String[] args) {
    int ret=(new CommitmentSender()).run(args,0);
    System.out.println("Return: "+ret);
  }


}
