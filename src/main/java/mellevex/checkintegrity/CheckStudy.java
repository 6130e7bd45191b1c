/*
 * Command-line script that checks the integrity of one study and, if asked, tries to recover the
 * errors it finds. parseArguments turns the flags into properties. runCommand reads those
 * properties, runs a StudyIntegrity check that fills an ErrorList, and then calls handleErrors,
 * either only collecting or recovering. It finishes by writing a RESULT line to the log. main
 * passes the arguments to run and prints the code it returns.
 */
package mellevex.checkintegrity;

import mellevex.util.GetOpt;
import mellevex.util.IMScript;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

public class CheckStudy extends IMScript {

  protected boolean parseArguments (String[] args, Properties props) {
    boolean isArgsValid = true;
    if (null == args) return false;

    try {
      // s -> study uuid
      // r -> recover
      // d -> debug
      // l -> logfilename
      // P -> partial
      // F -> full
      GetOpt  getopt = new GetOpt (args, "s:l:rdPF");

      String option = null;
      while (null != (option = getopt.getNextOption())) {
	if ("s".equals (option)) {
	  props.setProperty ("study", getopt.getArgument());
	}
	else if ("r".equals (option)) {
	  props.setProperty ("recover", "true");
	}
	else if ("d".equals (option)) {
	  props.setProperty ("debug", "true");
	}
	else if ("l".equals (option)) {
	  props.setProperty ("logfilename", getopt.getArgument());
	}
	else if ("P".equals (option)) {
	  props.setProperty ("mode", "partial");
	}
	else if ("F".equals (option)) {
	  props.setProperty ("mode", "full");
	}
	else {
	  // An unknown option marks the arguments invalid, but parsing still goes on through the rest
	  // of them.
	  isArgsValid = false;
	}
      }

      if (0 != getopt.getError()) {
	isArgsValid = false;
      }
      
    }
    catch (Throwable e) {
      // Any Throwable raised while parsing makes the result false rather than being passed to the
      // caller.
      isArgsValid = false;
    }
    return isArgsValid;
  }

  protected int runCommand (Properties props, int debug) {
    
    // 0 means no errors remain. 1 means errors remain nowhere after a recovery run, or
    // handleErrors reported recovery before a later failure. -1 covers the other cases.
    final int OK                       = 0;
    final int OK_REC                   = 1;  // recovery executed
    final int UNEXPECTED_ERROR         = -1;
    
        
    String logname  = props.getProperty ("logfilename");
    String study    = props.getProperty ("study");
    String mode     = props.getProperty ("mode", "partial");
    boolean isdebug    = "true".equals(props.getProperty ("debug"));
    boolean isrecover  = "true".equals(props.getProperty ("recover"));

    Writer logwriter = null;
    Writer debugWriter = null;
    boolean isRecovered = false;

    try {
      // Without -l the log goes to a StringWriter that is never read; with -l the file is opened
      // in append mode.
      logwriter = (null == logname) ? new StringWriter() : new FileWriter (logname, true);
      // Debug output shares the log only with -d; otherwise it is collected and discarded.
      debugWriter = isdebug ? logwriter : new StringWriter ();
      
      // The flag is true when -r is absent, so handleErrors only collects the errors.
      ErrorList errlist = new ErrorList (debugWriter, !isrecover);//set isCollectOnly flag in case recovery is not neccesary
     
      StudyIntegrity ci = new StudyIntegrity (study, errlist, debugWriter, null, 0, mode);
      ci.check ();
      
      if (0 == errlist.size ()) {
	logwriter.write ("\nRESULT: OK\n");
	logwriter.flush ();
	logwriter.close();
	return OK;
      }

      debugWriter.write ("\nDetected Errors\n");
      debugWriter.flush ();
      errlist.print (debugWriter);
      debugWriter.flush ();
      if (!isrecover) {
	debugWriter.write ("\nChecking detected errors, no errors will be recovered\n"); 
	errlist.handleErrors (debugWriter);
	logwriter.flush ();
	errlist.printAll (logwriter);  
	logwriter.flush ();
      }
      else 
	{
	  debugWriter.write ("\nTry to recover detected errors\n");
	  isRecovered = errlist.handleErrors (debugWriter);
	  logwriter.flush ();
	  errlist.printAll (logwriter);  
	  logwriter.flush ();
      }
      
      // The list size is checked again after handleErrors. A still non-empty list writes FAILED
      // and falls through to the final return.
      if (0 == errlist.size ()) {
	logwriter.write ("\nRESULT: OK\n");
	logwriter.flush ();
	logwriter.close();
	return isrecover ? OK_REC : OK;
      }
      else {
	logwriter.write ("\nRESULT: FAILED\n");
	logwriter.flush ();
	logwriter.close();
      }
    }
    catch (IOException ioe) {
    }
    catch (Throwable e) {
      try { 
	if (logwriter != null) {
	  e.toString();
	  e.printStackTrace(new PrintWriter(logwriter));
	  logwriter.write ("\nRESULT: ERROR\n");
	  logwriter.flush ();
	  logwriter.close();
	}
      }
      catch (IOException ee) {
      }
    }

    
    // Gives 1 only when handleErrors returned true; for example, errors that remain after a
    // successful recovery call still give 1 here.
    return isRecovered ? OK_REC : UNEXPECTED_ERROR;
  }


  /**
   * With only -s 1.2 given, the result is "Checking Integrity of study 1.2; Mode: partial;
   * Recover: false"; the log part is added only when -l was given.
   */
  protected String toPrintString (Properties props) {
    String study = props.getProperty ("study", "UNKNOWN_STUDY");
    String mode = props.getProperty ("mode", "partial");
    String recover = props.getProperty ("recover", "false");
    String logfile = props.getProperty ("logfilename", "");
    if (!"".equals (logfile)) {
      logfile = " [log File: " + logfile + "]";
    }
    return "Checking Integrity of study " + study + "; Mode: " + mode + "; Recover: " + recover + logfile;
  }


  public static void main (String[] args) {

    int ret = new CheckStudy ().run (args, 0);
    System.out.println ("Return: " + ret);
  }

}
