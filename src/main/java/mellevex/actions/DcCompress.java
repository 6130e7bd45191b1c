/*
 * Compresses the stored image objects of one study. It asks the database for every object in the
 * study whose row and column counts are nonzero. For each frame of each object it builds the
 * frame's file path and has a Frame check and create its image. The first failure is logged,
 * "failed" is printed to the session output, and the method returns, so later frames are not
 * processed.
 */
package mellevex.actions;

import mellevex.dcprocessing.Frame;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Compress image objects in list.
 */
public class DcCompress extends DcAction {

    public String getExtension() { return "cpr"; }

    public String getName() { return "Compress"; }

    public String getFID() { return "ACPR"; }

    /*
     * Compress all existing image objects, belonging to given study
     */
    public void runAction1(IMSession session, String styiuid) throws IOException {
        try {
            // The IROWS and ICOLUMNS tests leave out objects without pixel dimensions, so they are
            // never opened as frames.
            PreparedStatement statement = IMEnv.getDB().prepareStatement("SELECT FNAME, NOOFFRAMES FROM " +
                "Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0");
            statement.setString(1, styiuid);
            ResultSet resultSet = statement.executeQuery();
            while ( resultSet.next() ) {
                String fname = resultSet.getString("FNAME");
                int noofframes = resultSet.getInt("NOOFFRAMES");
                //Loop over frames and create images as needed
                for (int n=1; n<=noofframes; n++) {
                   // Frames are numbered from 1 to NOOFFRAMES; for study "S", object "F" and n=2
                   // the path is "S/F_2.cw1". A count of zero runs no iterations.
                   String filename = styiuid+"/"+fname+"_"+Integer.toString(n)+".cw1";
                   try {
                      Frame frame = new Frame(filename);
                      // The inner catch takes any Throwable from image creation; the outer one
                      // takes exceptions from the Frame constructor.
                      try { frame.checkAndCreateImage(); }
                      catch (Throwable t) { Helper.EXCEPTIONLOG(t); session.out.println("failed"); return; }
                   } catch (Exception e) { Helper.EXCEPTIONLOG(e); session.out.println("failed"); return; }
                }
            }
        } catch (SQLException e ) { Helper.EXCEPTIONLOG(e); session.out.println("failed"); return;  }
    }
}
