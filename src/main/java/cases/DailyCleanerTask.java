/*
 * Runs the daily purge of old studies when the file CONF/daily.rec exists and the mode argument
 * contains |Purge|. runCommand reads three age settings from that file and passes each to purge.
 * purge turns the age into a cutoff date through getAbsoluteDate and getDateFromCalendar, then
 * selects studies outside any folder whose MAINST falls in a given range and whose date column is
 * older than the cutoff. It removes those studies one by one with StudyRemover.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/** <b>Daily cleaner task</b>
  */

public class DailyCleanerTask extends IMScript {

  /**
   * Formats the date as the year followed by a two-digit month and day; Calendar.MONTH counts from
   * 0, hence the +1, so month index 1 and day 5 become 02 and 05.
   */
  String getDateFromCalendar(Calendar cal) {
    String out=""+cal.get(Calendar.YEAR);
    out+=Helper.getIntWithZeros(cal.get(Calendar.MONTH)+1,2);
    out+=Helper.getIntWithZeros(cal.get(Calendar.DAY_OF_MONTH),2);
    return(out);
  }


  /**
   * Turns an age in days into the date that many days before today. A leading "-" is dropped
   * together with everything from the first space, so "-30 days" and "30" both give 30. Returns
   * null on null input or on a number that does not parse, and purge then skips that setting.
   */
  String getAbsoluteDate(String str,Syslog syslog) {
    if(str==null) {
      return(null);
    }
    String out=null;
    try {
	  if(str.startsWith("-")) {
	    int p=str.indexOf(' ');
        if(p!=-1) {
          str=str.substring(1,p);
		}
		else {
          str=str.substring(1);
		}
	  } 
      int k=Integer.parseInt(str);
      
	  int kind=GregorianCalendar.DAY_OF_YEAR;
      GregorianCalendar cal=new GregorianCalendar();
      cal.add(kind,-k);
      out=getDateFromCalendar(cal);
    }
    catch(Throwable thr) {
	  syslog.syslog(7,"getAbsoluteDate failed: "+Helper.throwable2String(thr));
	}
	return(out);
  }


/** Delete old studies.
  */
  void purge(String strDate,
             int fromMAINST,
             int toMAINST,
             String dateField,
             Syslog syslog) {
    
    // A missing or unparsable age disables only this purge pass; the other passes in runCommand
    // still run.
    String absoluteDate=getAbsoluteDate(strDate,syslog);
    if(absoluteDate==null) {
      return;
    }
    syslog.syslog(7,"Purge check: "+absoluteDate+" "+fromMAINST+"-"+toMAINST);
    try {
      // The date column is compared as text against the YYYYMMDD cutoff, so only rows whose stored
      // value sorts before it are selected; FOLDER='' limits the purge to studies that are not
      // filed in a folder.
      String sql="select PNAME,MODALITY,MAINST,STYIUID,"+dateField+
        " from "+IMEnv.getEnv("STUDYTBL")+
        " where FOLDER='' and MAINST>="+fromMAINST+" and MAINST<="+toMAINST+
        " and "+dateField+" <'"+absoluteDate+"'";
        
      syslog.syslog(7,"Purge query: "+sql);
      
      Connection con=IMEnv.getDB();
      PreparedStatement ps=con.prepareStatement(sql);
      try {
      ResultSet rs=ps.executeQuery();
      while(rs.next()) {
        String studyUID=rs.getString("STYIUID");
        String patientName=rs.getString("PNAME");
        String recDate=rs.getString(dateField);
        String modality=rs.getString("MODALITY");

        if(patientName==null)     patientName="-";
        if(recDate==null)         recDate="-";
        if(modality==null)        modality="-";

        syslog.syslog(7,"Purge study: "+studyUID+" "+patientName);

        // Each study is removed in its own try block, so a failed removal is logged and the loop
        // goes on with the next row.
        try {
          syslog.syslog(7,"Purge OK: "+studyUID+" "+patientName);
          StudyRemover.removeStudy(studyUID,null,null,false);
          syslog.syslog(
            6,
            "INFO STUDY purge system "+
              "- "+studyUID+" "+patientName+" "+modality+" - - - - - - -"
          );
        }
        catch(Throwable ex) {
          syslog.syslog(7,"Purge study: "+studyUID+" failed: "+Helper.throwable2String(ex));
        }
      }
      rs.close();
      }
      finally {
        ps.close();
      }
    }
    catch (Throwable ex) {
      syslog.syslog(7,"Purge failed: "+Helper.throwable2String(ex));
    }
  }



/** This function parses array of command line
  * arguments and places it to properties
  *
  * @param args Command line arguments
  * @param properties Properties to be set
  */
  protected boolean parseArguments(String[] args, Properties properties) {
    // Only the first argument is kept, as the mode string, and the method always reports success.
    if(args.length==0 || args[0]==null) {
	  properties.setProperty("mode","");
	}
	else {
	  properties.setProperty("mode",args[0]);
	}
    return(true);
    
  }

   
// *************************************************************************
// Runs this command
// *************************************************************************
  protected int runCommand(Properties props,int attempt) {
    Syslog syslog=new Syslog("daily",0,IMEnv.getEnv("LOG_FACILITY"));
    Syslog operSyslog=new Syslog("daily.jsp",0,IMEnv.getEnv("LOG_OPER_FACILITY"));
	// Without daily.rec the task does nothing and still returns 0.
	if(!(new File(IMEnv.getEnv("CONF")+"/daily.rec")).exists()) {
      syslog.syslog(6,"No daily task");
      return(0);
	}

    syslog.syslog(6,"Daily task processing started");
	IMProperties dailyProps=new IMProperties();
	dailyProps.recRead(IMEnv.getEnv("CONF")+"/daily.rec");
    
    String mode=props.getProperty("mode");
	if(mode==null) {mode="";}

//Purge
    if(mode.indexOf("|Purge|")!=-1) {
      // PurgeShort and PurgeLong serve as fallbacks when PurgeFinal or PurgeStudy is absent;
      // PurgeOrder has no fallback.
      String purgeFinal=dailyProps.getProperty("PurgeFinal");
      if(purgeFinal==null) {
        purgeFinal=dailyProps.getProperty("PurgeShort");
      }
      String purgeStudy=dailyProps.getProperty("PurgeStudy");
      if(purgeStudy==null) {
        purgeStudy=dailyProps.getProperty("PurgeLong");
      }
      String purgeOrder=dailyProps.getProperty("PurgeOrder");

      // The three passes cover disjoint MAINST ranges, each with its own age: 80 to 1000 and 0 to
      // 79 are judged by RCVDATE, and -1000 to -1 by THEDATE.
      purge(purgeFinal,80,1000,"RCVDATE",operSyslog);
      purge(purgeStudy,0,79,"RCVDATE",operSyslog);
      purge(purgeOrder,-1000,-1,"THEDATE",operSyslog);
    }
    syslog.syslog(6,"Daily task processing finished");

    // Returns 0 whatever the purges did; their failures appear only in the operator log.
    return(0);
  }

}
