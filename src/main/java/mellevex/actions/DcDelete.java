package mellevex.actions;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A Purge action removes a study, or only marks its files as deletable.
 */
public class DcDelete extends DcAction {

    public String getExtension() { return "del"; }

    public String getName() { return "Purge"; }

    public String getReqRights() { return "D"; }

    /**
     * Generate Form elements for the parameter input dialog.
     *
     * @param session IMSession object
     * @return String containing form input values.
     */
    public String createParamInput(IMSession session) {

        //not available for everybody
        if (session.regRights.indexOf('A') > -1 && "external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive")))  {
            return new StringBuffer("<TR bgcolor=\"#E0E0E0\">\n")
                .append("<TD>Mark as deletable only:</TD><TD>")
                .append("<INPUT type=\"checkbox\" name=\"cMarkOnly\" value=\"").append("true").append("\"").append("true".equals(prop.getProperty("MarkOnly"))?" CHECKED":"").append(">\n</TD></tr>\n").toString();
        }

        return "";
    }

    /**
     * Process Form elements for the parameter input dialog.
     *
     * @param session map of the submitted form parameters
     */
    public void processParamInput(Map<String, String[]> session) {
        String[] cTarget = session.get("cMarkOnly");
        if (cTarget != null && cTarget.length > 0 && "true".equals(cTarget[0])) {
            prop.setProperty("MarkOnly", "true");
        }
    }

    /**
     * A warning to be shown to the user when switching the action on.
     * @return the warning or null if no warning is to be shown.
     */
    public String getEnableWarning() {
       return "Warning: enabling "+getName()+" action for this list will keep"
             +" deleting/marking for deletion every file that matches the filter criteria"
             +" of this list. If used incorrectly, this can result in"
             +" permanent data loss.";
    }

    public void runAction1(IMSession session,String studyUID)
     throws IOException {
        if ("true".equals(prop.getProperty("MarkOnly"))) {

            // add this external archive's prefix
            String[] files = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA,studyUID)).list();
            if (files != null) {
                String externalStoreName = "commit_dev_"+IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");

                for (int i=0; i<files.length; i++) {
                    if (!files[i].startsWith(".")) {
                        ReferenceCounter.removeReference("OBJECTFILE",studyUID+"/"+files[i],externalStoreName);
                    }
                }
            }
        } else {
            StudyRemover.removeStudy(studyUID,null,user,false);
        }
    }

    public String getFID() { return "ADEL"; }

}
