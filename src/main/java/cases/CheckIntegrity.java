/*
 * Reconciles the study table with the object table and the on-disk data directories. runCommand
 * walks two lists of distinct study UIDs, both sorted by STYIUID, as a merge. A UID found in only
 * one table has its data directory listed; its files are then either queued for re-registration
 * through task files naming cases.Dcreg, or the study is removed when it has no such file. A UID
 * in both tables goes to checkStudyTable, which recomputes counts and size from the object table
 * and, under a table lock, rewrites study columns that differ. Each anomaly adds to an error count
 * that is reported once on the operator log, and initCheckIntegrity must run before any method
 * that logs.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/** Check database integrity of studies<br>
  * Check if image data is consistent with MySQL database<br>
  * Possible anomaly situations are correct with this software<br>
  */

public class CheckIntegrity extends IMScript {
  /**
   * General logger; it stays null until initCheckIntegrity creates it, so startDcreg, removeStudy
   * and checkStudyTable depend on that call having happened.
   */
  static Syslog logger;    // Log service logger
  /**
   * Operator-facing logger, used only for the final error summary in runCommand.
   */
  static Syslog operLogger;    // Log service logger

  /**
   * Creates each logger only if it is still null, so repeated runs reuse the same instances.
   */
  private static void initCheckIntegrity() {
    if(logger==null) {
      logger=new Syslog("CheckIntegrity",0,IMEnv.getEnv("LOG_FACILITY"));
    }
    if(operLogger==null) {
      operLogger=new Syslog("CheckIntegrity",0,IMEnv.getEnv("LOG_OPER_FACILITY"));
    }
  }

  
  /**
   * Takes a read lock on the object table and a write lock on the study table, so the values read
   * in checkStudyTable and the corrections written afterwards see no concurrent change;
   * unlockTables must follow on every path.
   */
  static void lockTables(Connection con) throws SQLException {
    update(con,"lock tables "+IMEnv.getEnv("OBJECTTBL")+" READ , "+IMEnv.getEnv("STUDYTBL")+" WRITE");
  }

  static void unlockTables(Connection con) throws SQLException {
    update(con,"unlock tables");
  }

  /**
   * Runs a statement that returns no rows and closes it even if execution throws.
   */
  static void update(Connection con, String sql) throws SQLException {
    PreparedStatement ps=con.prepareStatement(sql);
    try { ps.executeUpdate(); }
    finally { ps.close(); }
  }

  /**
   * Leaves the statement open; callers close it through rs.getStatement() once they are done with
   * the rows.
   */
  static ResultSet query(Connection con, String sql) throws SQLException {
    return con.prepareStatement(sql).executeQuery();
  }

  /**
   * Returns the STYIUID of the next row, or null when the result set is exhausted, which the merge
   * loop treats as the end of that list.
   */
  static String nextStudy(ResultSet rs) throws SQLException {
    if(rs.next()) {
		return(rs.getString("STYIUID"));
	}
	return(null);
  }


  /**
   * Queues a re-registration job for one file of a study: the command text is written to a
   * uniquely named file in TMP and then moved into the CPU task queue directory. Any failure is
   * swallowed, so the caller cannot tell whether the job was queued.
   */
  static void startDcreg(String fileName,String studyIUID) {

    logger.syslog(3,"Register study file ["+studyIUID+"/"+fileName+"]");

    try {
      String now=Helper.longToDateTime(System.currentTimeMillis());
      // The name combines the current time with Helper's counter, so jobs queued within the same
      // instant get distinct names.
      String timestamp="0095."+now+"."+Helper.getCounter()+".class";

      String command="cases.Dcreg -r -f \""+fileName+"\" -s \""+studyIUID+"\"";


      Helper.writeTextFile(IMEnv.getEnv("TMP")+"/"+timestamp,command);

      // Writing first and renaming afterwards means the job file appears in the queue directory
      // only once its content is complete; the boolean result of renameTo is not checked.
      new File(IMEnv.getEnv("TMP")+"/"+timestamp).renameTo(
        new File(IMEnv.getEnv("TASKD_CPU_QUEUE")+"/"+timestamp));

    }
    catch (Throwable ex) {
	}
  }

  /**
   * Removes the study through StudyRemover and swallows any exception.
   */
  static void removeStudy(String studyIUID) {
    logger.syslog(3,"Remove study ["+studyIUID+"]");
    try {
      StudyRemover.removeStudy(studyIUID,null,null,false);
	}
	catch(Throwable ex) {
	}
  }

  /**
   * Returns how many of the three study columns (NUMOFIMG, NUMOFSER, SUMSIZE) disagreed with the
   * object table, from 0 to 3, and overwrites each differing column with the recomputed value. On
   * an exception it returns the count reached so far and releases the locks.
   */
  static int checkStudyTable(Connection con, String studyIUID) {
    int out=0;
    try {
      lockTables(con);
      int numOfImg=0;
      int numOfSer=0;
      int sumSize=0;
      int nof=0;
      int distinctSeries=0;
      int sumSizeObj=0;

//Get NUMOFIMG,NUMOFSER,SUMSIZE
      ResultSet rs=query(con,"select NUMOFIMG,NUMOFSER,SUMSIZE from "+
        IMEnv.getEnv("STUDYTBL")+" where STYIUID='"+studyIUID+"'");
      // If the study row is missing, the stored values stay 0 and are compared as 0.
      if(rs.next()) {
	    numOfImg=rs.getInt("NUMOFIMG");
	    numOfSer=rs.getInt("NUMOFSER");
	    sumSize=rs.getInt("SUMSIZE");
	  }
      rs.getStatement().close();

//Get NOOFFRAMES
      rs=query(con,"select SUM(NOOFFRAMES) as NOF from "+
        IMEnv.getEnv("OBJECTTBL")+" where STYIUID='"+studyIUID+"' and IROWS<>0 AND ICOLUMNS<>0");
      // Frames are summed only over objects with nonzero IROWS and ICOLUMNS; when there are no
      // such rows, SUM yields SQL NULL, which getInt reads as 0.
      if(rs.next()) {
	    nof=rs.getInt("NOF");
	  }
      rs.getStatement().close();

//Get distinct series from table (count)
      rs=query(con,"select distinct SERIUID from "+
        IMEnv.getEnv("OBJECTTBL")+" where STYIUID='"+studyIUID+"' and IROWS<>0 AND ICOLUMNS<>0");
	  // The distinct query returns one row per series, so this counts the series that contain at
	  // least one object with image dimensions.
	  while(rs.next()) {
	    distinctSeries++;
      }
	  rs.getStatement().close();

//Get SUM of study
      rs=query(con,"select SUM(SIZE) as SSIZE from "+
        IMEnv.getEnv("OBJECTTBL")+" where STYIUID='"+studyIUID+"'");
	  // Unlike the frame and series queries, size is summed over every object of the study, with
	  // or without image dimensions.
	  if(rs.next()) {
	    sumSizeObj=rs.getInt("SSIZE");
      }
	  rs.getStatement().close();


	  // Example: the study row says 10 images and the objects sum to 12 frames, so out becomes 1
	  // and NUMOFIMG is set to 12.
	  if(numOfImg!=nof) {
	    out++;
//NUMOFIMG differ
		logger.syslog(3,"NUMOFIMG differ in study "+studyIUID+"[ "+numOfImg+" --- "+nof+" ] fixing");
		update(con,"update "+IMEnv.getEnv("STUDYTBL")+" set NUMOFIMG="+nof+" where STYIUID='"+studyIUID+"'");
	  }
	  
	  if(numOfSer!=distinctSeries) {
	    out++;
//NUMOFSER differ
		logger.syslog(3,"NUMOFSER differ in study "+studyIUID+"[ "+numOfSer+" --- "+distinctSeries+" ] fixing");
		update(con,"update "+IMEnv.getEnv("STUDYTBL")+" set NUMOFSER="+distinctSeries+" where STYIUID='"+studyIUID+"'");
	  }
	  
	  	
	  if(sumSize!=sumSizeObj) {
	    out++;
//SUMSIZE differ
		logger.syslog(3,"SUMSIZE differ in study "+studyIUID+"[ "+sumSize+" --- "+sumSizeObj+" ] fixing");
		update(con,"update "+IMEnv.getEnv("STUDYTBL")+" set SUMSIZE="+sumSizeObj+" where STYIUID='"+studyIUID+"'");
	  }
      // The locks are released only after all corrections are written; the catch blocks below
      // release them too and ignore a failure to do so.
      unlockTables(con);
    }
    catch (SQLException ex) {
	  logger.syslog(7,"SQL Exception (study IUID: "+studyIUID+"): "+ex.getMessage());
      try {
      unlockTables(con);
	  }
	  catch (SQLException exx) {
	  }
    }
    catch (Throwable ex) {
	  logger.syslog(7,"Exception (study IUID: "+studyIUID+"): "+ex.getMessage());
      try {
      unlockTables(con);
	  }
	  catch (SQLException exx) {
	  }
    }

    return(out);
  }

  /**
   * Accepts any arguments, since the command takes no options.
   */
  protected boolean parseArguments(String[] args,Properties props) {
    boolean out=true;
    return(out);
  }

   
// *************************************************************************
// Runs this command
// *************************************************************************
  protected int runCommand(Properties props,int attempt) {
    int out=0;
	int errors=0;
    try {
	  // Must come before everything else here, because every later step may log through the
	  // loggers it creates.
	  initCheckIntegrity();
      Connection con=IMEnv.getDB();
      ResultSet studyRS=query(con,"select distinct STYIUID from "+
        IMEnv.getEnv("STUDYTBL")+" order by STYIUID");

      ResultSet broweRS=query(con,"select distinct STYIUID from "+
        IMEnv.getEnv("OBJECTTBL")+" order by STYIUID");

      String studyIUID=nextStudy(studyRS);
      String obIUID=nextStudy(broweRS);

      // Merge step: the smaller UID is the one missing from the other list. Example: with study
      // list A, C and object list A, B, A matches and both lists advance; C is greater than B, so
      // B lacks a study row and only the object list advances; then the object list is exhausted
      // and C lacks object rows.
      while ((studyIUID!=null)||(obIUID!=null)) {
        if((obIUID==null)||((studyIUID!=null)&&(studyIUID.compareTo(obIUID)<0))) {

//studyIUID should be removed or starting storestate
		  logger.syslog(3,"There is no object table entry for study ["+studyIUID+"]");

		  try {
              boolean rep=false;
            // The files in the study's data directory decide the repair: any file other than
            // storestate.rec and .info means data is present and gets re-registered, otherwise the
            // study is removed.
            File file=new File(RepositoryHandler.getLocation(RepositoryHandler.DATA,studyIUID));

            if(file!=null) {
		      String[] list=file.list();
              if(list!=null) {
                for(int i=0;i<list.length;i++) {
		          if("storestate.rec".equals(list[i]))  {
		        	
		          }
                  else
		          if(".info".equals(list[i]))  {
		        	
		          }
		          else {
                      // Every data file found in the directory is queued for registration here.
                      rep=true;
		        	  startDcreg(list[i],studyIUID);
				  }
				}
			  }
              // This is reached with rep false both when the directory holds only storestate.rec
              // or .info and when the listing returns null, so either case leads to removal.
              if(!rep) {
                removeStudy(studyIUID);
              }
			}



		  }
		  catch(Throwable ex){
		  }

          // Counted as one error whatever repair was chosen and whether or not it succeeded.
          errors++;
          studyIUID=nextStudy(studyRS);
        }
        else
        if((studyIUID==null)||(studyIUID.compareTo(obIUID)>0)) {
//obIUID can be starting storestate

		  logger.syslog(3,"There is no study table entry for study ["+obIUID+"]");

		  try {
          boolean rep=false;
          File file=new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, new String(obIUID)));

            if(file!=null) {
		      String[] list=file.list();
              if(list!=null) {
                for(int i=0;i<list.length;i++) {
		          if("storestate.rec".equals(list[i]))  {
		        	
		          }
                  else
		          if(".info".equals(list[i]))  {
		        	
		          }
                  else {
                    rep=true;
                    startDcreg(list[i],obIUID);
				  // Unlike the study-only branch, only the first data file is queued for a UID
				  // that exists only in the object table.
				  break;
				  }
				}
			  }
              if(!rep) {
                removeStudy(obIUID);
              }
			}
		  }
		  catch(Throwable ex){
		  }
		  errors++;
          obIUID=nextStudy(broweRS);
        }
        else {
		  logger.syslog(7,"Check entries for study ["+studyIUID+"]");
		  // Adds the number of corrected columns for a study present in both tables.
		  errors+=checkStudyTable(con,studyIUID);
          studyIUID=nextStudy(studyRS);
          obIUID=nextStudy(broweRS);
        }
      }
    }
    catch (SQLException ex) {
	  logger.syslog(3,"SQL Exception cought: "+ex.getMessage());
      out=1;
    }
    catch (Throwable thr) {
	  logger.syslog(3,"Exception cought: "+thr.getMessage());
      out=1;
    }
	// The summary is still sent when an exception ended the loop early, and then it reports the
	// errors counted up to that point.
	if(errors>0) {
      operLogger.syslog(3,"ERROR OTHER checkintegrity system - - - - - - - - - - - "+errors);
	}
    return(out);
  }



/** Main for override
  */
  public static void main(String[] args) {
    // Runs the command once and prints its return code: 0 on completion, or 1 when an exception
    // stopped the walk.
    int ret=(new CheckIntegrity()).run(args,0);
    System.out.println("Return: "+ret);
  }


}
