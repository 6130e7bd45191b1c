/*
 * Forwards studies to chosen targets by running an external forward script. createParamInput
 * renders HTML rows listing the selectable targets and the update and thumbnail options, reading
 * earlier choices from prop. processParamInput writes the submitted choices back into prop as
 * TARGET (space-separated ids), NOUPDATES and PREFETCHLITE. runActions reads TARGET and NOUPDATES
 * from prop, so the form must be processed first for the choices to apply. For each study and each
 * target that is not web or viewer, one command is run.
 */
package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A Forward action forwards studies to the selected targets.
 * Web (W) and viewer (V) targets are not forwarded by this action.
 */
public class DcForward extends DcAction {

    public String getExtension() { return "fwd"; }

    public String getName() { return "Forward"; }

    /**
     * Generate Form elements for the parameter input dialog.
     *
     * @param session IMSession object
     * @return String containing form input values.
     */
    public String createParamInput(IMSession session) {
       boolean dbonly = false;
       // If the configuration lookup throws, the error is logged and dbonly stays false, so the
       // full form is shown.
       try { dbonly = IMEnv.getDotcomConfig().getSelfDevice().isDbOnly(); }
       catch (IMException e) { Helper.ERRORLOG("DcForward.createParamInput",e.getMessage()); }
       // The spaces around TARGET allow a whole-word match: with TARGET "A B" the padded text is "
       // A B ", so id "B" is found as " B " but id "AB" is not.
       String t = " "+prop.getProperty("TARGET", "")+" ";
       StringBuffer sb = new StringBuffer();
       sb.append("</TR><TR bgcolor=\"#E0E0E0\">\n");
       sb.append("<TD align=right>Targets:").append("</TD><TD>");
       sb.append("<SELECT multiple size=3 name=cTarget>\n");
       try {
           // In db-only mode only W and V targets are listed, otherwise every type except H. Any
           // failure here is swallowed and leaves the list empty or partial.
           ResultSet rs = IMEnv.getDB().createStatement().executeQuery
               ("SELECT ID FROM "+IMEnv.getEnv("TARGETTBL")
               +" WHERE "+(dbonly?"TYPE='W' OR TYPE='V'":"TYPE<>'H'"));
           String id;
           while (rs.next()) {
               id = rs.getString("ID");
               // Only the displayed text is encoded; the selection test uses the raw id.
               String encodedId = Helper.htmlEncode(id);
               sb.append("<OPTION ")
                 .append(t.indexOf(" "+id +" ")==-1 ? "" : " SELECTED")
                 .append(">")
                 .append(encodedId)
                 .append("\n");
           }
       }
       catch (Throwable ignore) { }
       sb.append("</SELECT></TD>\n");

       // The Updates checkbox is shown only outside db-only mode and is checked unless NOUPDATES
       // is "yes".
       if (!dbonly) {
          boolean checked = !prop.getProperty("NOUPDATES", "").equals("yes");
          sb.append("</TR><TR bgcolor=\"#E0E0E0\">\n");
          sb.append("<TD align=right>Updates:</TD><TD>");
          sb.append("<INPUT type=\"checkbox\" value=\"yes\" name=\"cUpdate\"")
            .append(checked?" checked=\"on\"":"").append(">");
       }

       // Unlike updates, this box starts unchecked and is checked only when PREFETCHLITE is "yes".
       boolean checked = prop.getProperty("PREFETCHLITE", "").equals("yes");
       sb.append("</TR><TR bgcolor=\"#E0E0E0\">\n");
       sb.append("<TD align=right>Thumbnails only (Viewer only)").append("</TD><TD>");
       sb.append("<INPUT type=\"checkbox\" value=\"yes\" name=\"cPrefetchLite\"")
         .append(checked?" checked=\"on\"":"").append(">");

       return sb.toString();
    }

    /**
     * Process Form elements for the parameter input dialog.
     *
     * @param session map of the submitted form parameters
     */
    public void processParamInput(Map<String, String[]> session) {
        String[] cTarget = session.get("cTarget");
        // With no target selected, the stored TARGET is kept as it was.
        if (cTarget != null && cTarget.length != 0) {
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<cTarget.length; i++) sb.append(' ').append(cTarget[i]);
            // Each id is prefixed with a space and the first is dropped: ["A","B"] gives " A B"
            // and then "A B".
            prop.setProperty("TARGET", sb.substring(1));
        }

        String[] cUpdate = session.get("cUpdate");
        // An unchecked box is not submitted, so a missing or empty value sets NOUPDATES to "yes";
        // this method never removes that setting.
        if (cUpdate == null || cUpdate.length == 0 ||
            cUpdate[0] == null || "".equals(cUpdate[0])) {
            prop.setProperty("NOUPDATES", "yes");
        }

        String[] cPrefetchLite = session.get("cPrefetchLite");
        // Any submitted value sets PREFETCHLITE to "yes"; this method never removes it.
        if (cPrefetchLite != null && cPrefetchLite.length > 0) {
            prop.setProperty("PREFETCHLITE", "yes");
        }
    }

    public String getReqRights() { return "F"; }

    public void runActions(IMSession session, String itemID) throws IOException {

        //Loop in the items to send
        StringTokenizer st = new StringTokenizer(itemID,"\n");

        // itemID holds one study UID per line.
        while (st.hasMoreTokens()) {

            //Retrieve studyUID from item Tokens
            String studyUID = st.nextToken();
            String target = prop.getProperty("TARGET", "");
            boolean doUpdates = !prop.getProperty("NOUPDATES","").equals("yes");

            // Target ids are split on spaces, matching the format processParamInput stores.
            StringTokenizer targets = new StringTokenizer
               (target, " ");
            while(targets.hasMoreTokens()) {

                //Retrieve target
                target = targets.nextToken();

                //Verify its type
                String query = "select TYPE from " + IMEnv.getEnv("TARGETTBL")
                             + " where ID=?";
                // A database error is printed to the session and the loop goes on with the next
                // target.
                try {
                    PreparedStatement statement = IMEnv.getDB().prepareStatement(query);
                    statement.setString(1, target);
                    ResultSet rs = statement.executeQuery();
                    if (!rs.first()) session.out.println("Host is unknown!");

                    //Web and viewer targets are not forwarded here
                    if (!rs.getString(1).toUpperCase().startsWith("W") && !rs.getString(1).toUpperCase().startsWith("V")) {
                        // The command is dcfwd.sh -u user -s studyUID -H target, plus -k when
                        // updates are enabled, so 8 slots instead of 7.
                        String[] command = new String[doUpdates ? 8 : 7];
                        String[] env     = new String[1];
                        command[0] = IMEnv.getEnv("CASES_HOME")+"/dcfwd.sh";
                        command[1] = "-u";
                        command[2] = user;
                        command[3] = "-s";
                        command[4] = studyUID;
                        command[5] = "-H";
                        command[6] = target;
                        if (doUpdates) command[7] = "-k";
                        // The child process gets only HOME in its environment.
                        env[0] = "HOME="+IMEnv.getEnv("HOME");
                        Helper.runCommand(command, env);
                    }
                }
                catch (SQLException e) { session.out.println(Helper.throwable2String(e)); }
            }
        }
    }

    public String getFID() { return "AFWD"; }

}
