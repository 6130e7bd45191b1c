/*
 * Signs out sessions that have been idle longer than the configured timeout, run as a script.
 * runCommand hands straight to checkSessionTable, which turns the timeout into a cutoff time,
 * selects signed-in sessions last seen before it and passes each to IMSession.passiveSession on a
 * shared update statement. It returns exit code 0 on success and 5 on any failure.
 */
package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Implements a script used to timeout users.
 */
public class TimeoutUsers extends IMScript {
    /**
     * Parses command-line arguments.
     * @param args command-ine arguments.
     * @param props gets parsed arguments.
     * @return false for bad arguments.
     */
    @Override
    protected boolean parseArguments(String[] args, Properties props) {
        // No arguments are needed, so every argument list is accepted.
        return true;
    }

    /**
     * Performs the command.
     * @param props parsed arguments
     * @param logFacility log facility.
     * @return exit code.
     */
    @Override
    protected int runCommand(Properties props, int logFacility) {
        return checkSessionTable();
    }

    /**
     * Returns exit code.
     */
    static int checkSessionTable() {
        Syslog logger = new Syslog("timeout",
                                 0,
                                 IMEnv.getEnv("LOG_OPER_FACILITY"));
        
        Syslog syslog = new Syslog("timeout",
                                   0,
                                   IMEnv.getEnv("LOG_FACILITY"));
        
        IMProperties sec = new IMProperties();
        sec.recRead(IMEnv.getEnv("CONF") + "/security.rec");
        // The optTimeout in security.rec wins, then the configured value, then "60"; minutes
        // become milliseconds, e.g. 30 gives 30 * 60 * 1000 = 1,800,000.
        long timeout
            = Long.parseLong(sec.getProperty("optTimeout",
                                IMEnv.getConfigProperty(IMEnv.SECURITY_REC,
                                                        "optTimeout",
                                                        "60")))
               * 60 * 1000;
        long now = System.currentTimeMillis();
        String reason = Helper.getTimeDate();
        // A zero timeout puts the cutoff at time 0 instead of now minus the timeout.
        String oldTime = Helper.longToDateTimeSeparated(
                            timeout == 0 ? 0 :  now - timeout);
        
        Connection conn;
        try {
            conn = IMEnv.getDB();
            Statement stmt = conn.createStatement();
            // The query runs on its own statement; stmt is used for updates.
            Statement queryStmt = conn.createStatement();
            try {
            ResultSet rset = queryStmt.executeQuery("SELECT SID FROM "
                                               + IMEnv.getEnv("SESSIONTBL") 
                                               + " WHERE SIGNSTAT='Y' AND LASTSEEN < '"
                                               + oldTime + "'");
            while(rset.next()) {
                String sid = rset.getString("SID");
                // The first session that passiveSession reports false for ends the loop; later
                // rows stay signed in until the next run.
                if(!IMSession.passiveSession(sid, "Timeout", reason, stmt, logger)) {
                    break;
                }
            }
            } finally {
                // Closing queryStmt also closes its result set under JDBC.
                queryStmt.close();
                stmt.close();
            }
        } catch(Throwable th) {
            // Any failure, including in the queries or closes, is logged at level 3 and yields
            // exit code 5.
            syslog.syslog(3, "ERROR TimeoutUsers.checkSessionTable() : " + th.getMessage());
            return 5;
        }
        return 0;
    }
}
