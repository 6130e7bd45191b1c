package archive;

import mellevex.archive.Archive;
import mellevex.imsession.IMEnv;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

/** <b>Create SQL insert scripts for archived studies</b>
  */

public class CreateSQLScript extends IMScript {


/** Instance of syslog coresponding to log facilty 
  * configured in config file<br>
  * name or tag "createSQLScript" is used for logging
  */
  static Syslog logger=new Syslog("createSQLScript",0,IMEnv.getEnv("LOG_FACILITY"));


/** This function parses array of command line
  * arguments and places it to properties
  *
  * @param args Command line arguments
  * @param properties Properties to be set
  */
  protected boolean parseArguments(String[] args, Properties properties) {
    boolean out=true;
    try {
      GetOpt opt=new GetOpt(args,"os:");
      String option=null;
      while(null!=(option=opt.getNextOption())) {
        if("o".equals(option)) {
          properties.setProperty("overwrite","true");
        }
        else
        if("s".equals(option)) {
          properties.setProperty("study",opt.getArgument());
        }
        else {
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
  protected int runCommand(Properties props,int attempt) {
    int out=0;
    String study=props.getProperty("study");
    boolean overwrite="true".equals(props.getProperty("overwrite"));
    
    String sql="SELECT STYIUID FROM "+IMEnv.getEnv("ARCHIVETBL");
    if(study!=null) {
      sql+=" WHERE STYIUID='"+Helper.sqlEncode(study)+"'";
    }
    
    try {
      Connection con=IMEnv.getDB();    
      ResultSet rs=con.prepareStatement(sql).executeQuery();
      while(rs.next()) {
        Archive.createOrUpdateInsertSQLFile(rs.getString(1),overwrite);
      }
    }
    catch (Throwable ex) {
      out=1;
    }
    
    return(out);
  }

}
