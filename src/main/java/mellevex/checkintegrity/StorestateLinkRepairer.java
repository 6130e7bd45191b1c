/*
 * Asks a peer server over HTTP to repair the storestate.rec link of one study and returns the
 * peer's result. The constructor fixes the study, an optional top device and an optional debug
 * writer. addCurrentDeviceToPeer builds the query string and fetches the page through
 * StudyIntegrity.getHttpPage. It then scans the reply for at most one #RESULT: line and at most
 * one #MESSAGE: line.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;

public class StorestateLinkRepairer {

    String m_study;
    Writer m_debugOut;
    String m_studyTopDevice;

    public StorestateLinkRepairer(Writer debugOut, String study,
                                  String studyTopDevice) {
        m_debugOut = debugOut;
        m_study = study;
        m_studyTopDevice = studyTopDevice;
    }


    /**
     * Each call writes one line; output is dropped when no writer was given.
     */
    void DEBUG(String strng) throws IOException {
        if (m_debugOut == null) {
            return;
        }
        m_debugOut.write(strng);
        m_debugOut.write("\n");
    }

    // Calls /checkintegrity/fixStorestateLink.jsp on the peer and returns
    // the #RESULT: value of the response.
    // The other parameters are passed as parameters of the call.
    public String addCurrentDeviceToPeer(String peer, String processMode,
                                        String archiveDevice, 
                                        String ownerStatusSinglePeer) 
      throws SQLException, IOException, IMException {
        // cStudy always leads with '?', and each non-null optional argument follows with '&'.
        // Example: study S1 with process mode m gives "?cStudy=S1&cProcessMode=m".
        StringBuffer pars = new StringBuffer();
        pars.append("?cStudy=").append(m_study);
        if (processMode != null) {
            pars.append("&cProcessMode=").append(processMode);
        }
        if (archiveDevice != null) {
            pars.append("&cArchiveDevice=").append(archiveDevice);
        }
        if (ownerStatusSinglePeer != null) {
            pars.append("&cOwnerStatus=").append(ownerStatusSinglePeer);
        }
        if (m_studyTopDevice != null) {
            pars.append("&cStudyTopDevice=").append(m_studyTopDevice);
        }
        DEBUG("Call /checkintegrity/fixStorestateLink.jsp" + pars);
        String response = StudyIntegrity
                           .getHttpPage(peer, 
                                        "/checkintegrity/fixStorestateLink.jsp"
                                         + pars.toString(), 
                                        null);
        // A null page is treated as a failure and raised as an exception.
        if (response == null) {
            throw new IMException("HTTP request for fixing storestate.rec " 
              + "link returned null");
        }
        DEBUG("Response received from " + peer + " is :\n");
        String result = null;
        String msg = null;

        BufferedReader in = new BufferedReader(new StringReader(response));
        String line;
        while (null != (line = in.readLine())) {
            DEBUG("RESPONSE: " + line);
            // The prefix "#RESULT: " is 9 characters, including its space, and "#MESSAGE: " is 10.
            // A repeated marker raises an exception instead of overwriting the first value.
            if (line.startsWith("#RESULT: ")) {
                if (result != null) {
                    throw new IMException("Multiple #RESULT: in HTTP response");
                }
                result = line.substring(9);
            } else if (line.startsWith("#MESSAGE: ")) {
                if (msg != null) {
                    throw new IMException("Multiple #MESSAGE: in HTTP response");
                }
                msg = line.substring(10);
            }
        }
        in.close();
        // A reply with a message but no #RESULT: line still fails.
        if (result == null) {
            throw new IMException("HTTP response contains no result");
        }
        return result;
    }

}
