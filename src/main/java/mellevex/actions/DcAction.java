/*
 * Tracks the study IDs on a user's or group's worklist and runs a subclass-defined step on the
 * studies that differ from a saved snapshot. setList or setGroupList must be called first, because
 * they build every file path and load the config properties that the other methods read.
 * checkAction reads the saved snapshot and rebuilds the current one through getCurrentState. It
 * then writes the new snapshot and passes the diff of the two to runActions, optionally gated by a
 * daily hour window. The action counts as enabled while its state file exists; createInput and
 * processInput drive the setup form, and rename and delete keep the files in step with the list.
 */
package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Subclasses supply getExtension, getName and getFID and may override runAction1 and the parameter
 * hooks; the path fields are only valid after setList or setGroupList.
 */
public abstract class DcAction {

    protected String user;
    protected String listFileName; ///home/.../users/.../filters/<list>.rec
    protected String studyFileName; ///home/.../users/.../filters/<list>.<IP>.<<ext>>
    protected String m_list;
    protected String m_group;
    /**
     * True only after setGroupList; checkAction then may fall back to the group's shared snapshot
     * file.
     */
    protected boolean m_isGroupAction;
    protected String filterDir;
    protected String configName;
    protected String accessFileName;
    protected IMProperties prop;

    /**
     * Paths live under USERS_DATA/<user>/filters; for list "ct" and extension "ntf" this gives
     * ct.rec, ct.<SERVERIP>.ntf and ct.<SERVERIP>.ntf.cfg. getExtension is called here, so
     * subclasses must answer it without relying on these fields.
     */
    public void setList(String userName, String list) {
        m_list = list;
        user = userName;
        m_group = null;
        filterDir = IMEnv.getEnv("USERS_DATA") + "/" + user + "/filters";
        listFileName = filterDir + "/" + m_list + ".rec";
        studyFileName = filterDir + "/" + m_list + "." + IMEnv.getEnv("SERVERIP") + "." + getExtension();
        configName = studyFileName + ".cfg";
        prop = new IMProperties();
        prop.recRead(configName);
        accessFileName = filterDir + "/.access.rec";
        m_isGroupAction = false;

    }

    /**
     * Paths move to USERS_DATA/#<group>/filters, but the snapshot gets a ".usr.<user>" suffix, so
     * each member keeps a separate state. The config has no suffix and is shared by the group,
     * while the access file stays in the user's own directory.
     */
    public void setGroupList(String userName, String list, String group) {
        m_list = list;
        user = userName;
        m_group = group;
        filterDir = IMEnv.getEnv("USERS_DATA") + "/" + "#" + m_group + "/filters";
        String userFilterDir = IMEnv.getEnv("USERS_DATA") + "/" + user + "/filters";
        listFileName = filterDir + "/" + m_list + ".rec";
        studyFileName = filterDir + "/" + m_list + "." + IMEnv.getEnv("SERVERIP") + "." + getExtension() + ".usr." + user;
        configName = filterDir + "/" + m_list + "." + IMEnv.getEnv("SERVERIP") + "." + getExtension() + ".cfg";
        prop = new IMProperties();
        prop.recRead(configName);
        accessFileName = userFilterDir + "/.access.rec";
        m_isGroupAction = true;
    }

    /**
     * Keeps the list sorted and free of duplicates, and expects it to already be sorted and hold
     * only Strings. The binary search finds the first element greater than st; for [a, c] and "b",
     * i=1 sets hi=1, then i=0 sets lo=1, so "b" is added at index 1.
     */
    private void insert(List list, String st) {
        if (list.contains(st)) {
            return;
        } else {
            int lo, hi, i;
            lo = 0;
            hi = list.size();
            while (lo != hi) {
                i = (lo + hi) / 2;
                if (st.compareTo((String) list.get(i)) < 0) {
                    hi = i;
                } else {
                    lo = i + 1;
                }
            
            }
            list.add(lo, st);
            return;
        }
    }

    /**
     * Returns the list's study IDs in sorted, de-duplicated order, one per line with a trailing
     * newline, or "" for an empty list; this text is both the stored snapshot and the input to the
     * diff.
     */
    String getCurrentState(IMSession sess) throws SQLException {
        String oldRegID = sess.regID;
        // regID is restored in the finally block, so the session identity comes back even when the
        // query throws.
        sess.regID = user;//temporarily read the list as its owner
        List list = new ArrayList();
        try {
        WorklistResult wl = WorklistToolbox.getListContent(user, m_list, false);
        boolean isExp = wl.isExpanded();

        while (wl.next()) {
            insert(list, wl.getPrefetchFieldValue("STYIUID"));
            // For expanded lists, the SYUI values of each row's previous studies are added too,
            // and null or empty ones are skipped.
            if (isExp) {
                SingleRowResult[] prevStudies = wl.expandRow(sess);
                for (int i = 0; i < prevStudies.length; i++) {
                    String prevStudy = prevStudies[i].getValue("SYUI");
                    if (prevStudy != null && prevStudy.length() > 0) {
                        insert(list, prevStudy);
                    }
                }
            }
        }
        wl.close();
        } finally {
            sess.regID = oldRegID;
        }
        StringBuffer tmp = new StringBuffer("");
        for (Iterator it = list.iterator(); it.hasNext();) {
            tmp.append(((String) (it.next()) + "\n"));
        }

        return tmp.toString();
    
    }

    /**
     * The default only prints a progress line; subclasses override it to act on a single study ID.
     */
    public void runAction1(IMSession sess, String study) throws IOException {
        sess.out.println(" - running " + getName() + " for " + user + "'s \"" + m_list + "\" list with new study: " + study + "</BR>");
    }

    /**
     * StringTokenizer's default delimiters include newline and space, so a newline-separated diff
     * splits into single study IDs; an empty string runs nothing.
     */
    public void runActions(IMSession sess, String studies) throws IOException {
        sess.out.println("Running " + getName() + " for " + user + "'s \"" + m_list + "\" list with new studies: " + studies + "<BR>");
        StringTokenizer st = new StringTokenizer(studies);
        while (st.hasMoreTokens()) {
            runAction1(sess, st.nextToken());
        }
    }

    /** 
     * Returns the name of the list if fname is an action filename for
     * the current action type. Else returns null.
     */
    public String isActionFile(String fName) {
        // The substring drops the directory and the suffix; the "- 2" accounts for the two dots.
        // For example, "/d/filters/ct.<SERVERIP>.ntf" yields "ct", while group snapshots ending in
        // ".usr.<user>" do not match.
        if (fName.endsWith("." + IMEnv.getEnv("SERVERIP") + "." + getExtension())) {
            return fName.substring(fName.lastIndexOf("/") + 1, fName.length() - IMEnv.getEnv("SERVERIP").length() - getExtension().length() - 2);
        } else {
            return null;
        }

    }

    /**
     * Checks the list for new studies and runs the action on them.
     */
    public void checkAction(IMSession sess) throws IOException {
        // The check runs only while the list's .rec file exists; otherwise the action's files are
        // removed below.
        if (new File(listFileName).exists()) {
            String schl = prop.getProperty("SCHEDULE");
            if (schl != null && schl.equals("daily")) {
                String schTimeG = prop.getProperty("SCHTIME");
                int schTime = -1;
                try {
                    // A missing or non-numeric SCHTIME leaves schTime at -1, and the range check
                    // then skips the run.
                    schTime = Integer.parseInt(schTimeG);
                } catch (Throwable thr) {
                }

                if (schTime < 0 || schTime >= 24) {
                    return;
                }

                String curTimeDate = Helper.getTimeDate();//yyyy-MM-dd HH:mm:ss
                // The first 11 characters are "yyyy-MM-dd ", so schTime 7 gives a window from
                // "<date> 07:00:00" to "<date> 08:00:00". Fixed-width text compares in time order;
                // for hour 23 the upper bound "24:00:00" still sorts after every real time that
                // day.
                String lowBound = curTimeDate.substring(0, 11) + (schTime < 10 ? "0" : "") + schTime + ":00:00";
                String highBound = curTimeDate.substring(0, 11) + (schTime + 1 < 10 ? "0" : "") + (schTime + 1) + ":00:00";
                sess.out.println("  -- daily at " + schTimeG + " (between " + lowBound + " and " + highBound +
                        " -- current time is " + curTimeDate + "<BR>\n");
                if (curTimeDate.compareTo(lowBound) < 0 || curTimeDate.compareTo(highBound) >= 0) {
                    return;
                }

                String dateS = prop.getProperty("SCHLAST");
                if (dateS == null) {
                    dateS = "";
                }
                // SCHLAST holds the date of the last daily run, so a second check within the same
                // hour does nothing.
                if (dateS.equals(curTimeDate.substring(0, 10))) {
                    sess.out.println(" -- has run already</BR>");
                    return;
                }

                // The date is stored before the check itself, so a run that fails below still
                // counts as today's run.
                prop.setProperty("SCHLAST", curTimeDate.substring(0, 10));
                prop.recWrite(configName);
                sess.out.println(" -- check now<BR>");
            }
            String actualList;
            // A group member without a snapshot of their own diffs against the group's shared
            // file, the same name without the ".usr" suffix.
            if (m_isGroupAction && !new File(studyFileName).exists()) {
                actualList = Helper.readTextFile(filterDir + "/" + m_list + "." + IMEnv.getEnv("SERVERIP") + "." + getExtension());
                sess.out.println("reading actual list from: #" + m_group + "<BR>");
            } else {
                actualList = Helper.readTextFile(studyFileName);
                if (m_isGroupAction) {
                    sess.out.println("Group's action!<BR>");
                }
                sess.out.println("reading actual list from: " + user + "<BR>");
            }

            try {

                String newList = getCurrentState(sess);
                // The new snapshot is written before the actions run, so a study is reported once
                // even if its action later fails.
                Helper.writeTextFile(studyFileName, newList);
                String diff = Helper.diffStrings(newList, actualList);
                // The step is skipped only when the diff is empty and the user does not start with
                // "#"; "#" users always reach runActions, even with nothing to process.
                if (!(diff.equals("") && !user.startsWith("#"))) {
                    sess.out.println("Call " + getName() + " for studies: " + diff + "<BR>");
                    runActions(sess, diff);
                    sess.out.println("called<BR>");
                }
            } catch (SQLException e) {
                // On SQLException nothing is written, because getCurrentState threw before
                // writeTextFile, so the old snapshot stays for the next check.
                Helper.DEBUG("DcAction.checkAction", Helper.throwable2String(e));
            }
        } else {
            sess.out.println("No list for this action, deleting");
            // A null content is how this class clears a file, as also used on the disable path of
            // enableAction.
            Helper.writeTextFile(studyFileName, null);
            Helper.writeTextFile(configName, null);
        }
    }

    /**
     * creates the input field for parameters when setting up the action.
     */
    public String createParamInput(IMSession sess) {
        return "";
    }

    /** If this warning messag is returned, creatInput will return a TD with an
     * enable checkbox and an alert onChange
     */
    public String getEnableWarning() {
        return null;
    }

    /**
     * creates the input field when setting up the action
     */
    public String createInput(IMSession sess) {
        String warn = getEnableWarning();
        // The alert is only attached while the box is unchecked, so it fires when the user enables
        // the action.
        String onChille = (warn == null) ? "" : " onChange=\"alert('" + warn + "');\"";

        StringBuffer out = new StringBuffer();
        out.append("<TD align=right>Enable:</TD><TD><INPUT type=\"checkbox\" name=\"cEnabled\"");
        if (new File(studyFileName).exists()) {
            out.append(" checked>\n");
        } else {
            out.append(onChille + ">\n");
        }
        out.append("</TD>\n");

        String sched = prop.getProperty("SCHEDULE");
        String schedTime = prop.getProperty("SCHTIME");
        // Defaults match the form: "immediately" and an empty hour field.
        if (sched == null) {
            sched = "immediately";
        }
        if (schedTime == null) {
            schedTime = "";
        }
        out.append("</TR>\n");
        out.append("<TR bgcolor=\"#E0E0E0\">\n<TD>Apply to current content:</TD><TD><INPUT type=\"checkbox\" name=\"cApplyToCurrent\" value=\"true\">\n</TD></tr>\n");
        out.append("<TR bgcolor=\"#E0E0E0\">\n<TD align=right>Scheduling:</TD><TD><SELECT name=\"cSchedule\">\n" +
                "<OPTION" + (sched.equals("immediately") ? " selected" : "") + " onSelect=\"alert('boo');\">immediately\n" +
                "<OPTION" + (sched.equals("daily") ? " selected" : "") + ">daily\n</SELECT>" +
                " at <INPUT name=\"cSchedTime\" type=text maxlength=2 size=2 value='" + Helper.htmlEncode(schedTime) + "'>\n");
        // The hidden cAction field carries getName to identify the action when the form comes
        // back; ":00" follows the hour input.
        out.append("<INPUT type=\"hidden\" name=\"cAction\" value=\"" + getName() + "\">:00</TD>\n");
        out.append(createParamInput(sess));
        return out.toString();
    }

    /** Allows for initialisation when a new action is switched on
     * (for example to initialize counters)
     */
    public void initAction() {
    }

    /**
     * reads and processes whatever parameters have been created in createParamInput.
     */
    public void processParamInput(Map<String, String[]> param) {
    }

    /**
     * When enabling an action with no snapshot, the current content is stored, so only later
     * additions trigger it, unless applyToWhole is set. In that case the snapshot is emptied and
     * the next check treats every study as new. Disabling removes the snapshot, and spaces in the
     * name become underscores so the log line keeps single-token fields.
     */
    public void enableAction(IMSession sess, boolean enable, String regid, boolean applyToWhole) throws SQLException {
        Syslog opLog = new Syslog("cases_listop", 0, IMEnv.getEnv("LOG_FACILITY"));
        if (enable) {
            if (!new File(studyFileName).exists()) {
                if (!applyToWhole) {
                    String newList = getCurrentState(sess);
                    Helper.writeTextFile(studyFileName, newList);
                }
                initAction();
                opLog.syslog(6, "INFO LIST enableAction " + user + " " + m_list + " " + getName().replace(' ', '_') + " executor: " + regid);
            } else {
                opLog.syslog(6, "INFO LIST edit Action " + user + " " + m_list + " " + getName().replace(' ', '_') + " executor: " + regid);
            }
            // reset the contect, so that changing params will trigger the action
            if (applyToWhole) {
                Helper.writeTextFile(studyFileName, "");
            }
        } else {
            opLog.syslog(6, "INFO LIST disable Action " + user + " " + m_list + " " + getName().replace(' ', '_') + " executor: " + regid);
            Helper.writeTextFile(studyFileName, null);
        }
    }

    /**
     * Returns whether the action is enabled.
     */
    public boolean isEnable() {
        return (new File(studyFileName).exists());
    }

    /**
     * called when the form for setting up the action is submitted.
     */
    public void processInput(IMSession sess, Map<String, String[]> param, String regid) throws SQLException {
        String applyToWholeA[] = param.get("cApplyToCurrent");
        // Apply-to-current holds only when the first cApplyToCurrent value is exactly "true".
        boolean applyToWhole = ((applyToWholeA != null) && (applyToWholeA.length > 0) && "true".equals(applyToWholeA[0]));
        // A checkbox sends its field only when checked, so any cEnabled entry means enabled.
        enableAction(sess, (param.get("cEnabled") != null), regid, applyToWhole);

        // Clearing also drops SCHLAST, so saving the form resets the record of today's run;
        // processParamInput runs afterwards, so subclass properties set on prop are saved with the
        // schedule.
        prop.clear();

        String sched[] = param.get("cSchedule");
        String schTime[] = param.get("cSchedTime");
        if (sched != null && sched.length == 1 && sched[0] != null) {
            prop.setProperty("SCHEDULE", sched[0]);
            if (sched[0].equals("daily") && schTime != null && schTime.length == 1 && schTime[0] != null) {
                prop.setProperty("SCHTIME", schTime[0]);
            }
        }
        processParamInput(param);
        if (!prop.isEmpty()) {
            prop.recWrite(configName);
        } else {
            // An empty property set removes the config file instead of writing an empty one.
            Helper.writeTextFile(configName, null);
        }
    }

    /**
     * The default accepts every command.
     */
    public boolean runNow(String command) {
        return true;
    }

    /**
     * Unique string; this is appended to a file being active on the action.
     */
    public abstract String getExtension();

    /**
     * Human-readable string designating the action. Also used to call the
     * methods.
     */
    public abstract String getName();

    /**
     * Unique string that must be used for column identification.
     */
    public abstract String getFID();

    /**
     * Rights class required by the action ("list action / ").
     */
    public String getReqRights() {
        return "";
    }

    public String getListFileName() {
        return listFileName;
    }

    /**
     * called when the list is renamed
     */
    public String[] rename(String newListName) {
       // Only the name part after the last "/" is rewritten, so directories that contain the list
       // name keep their names. For example, renaming "ct" to "mr" turns
       // ".../filters/ct.<SERVERIP>.ntf" into ".../filters/mr.<SERVERIP>.ntf".
       String[] rez=null;
       if (isEnable()) {
            String oldName = studyFileName;
            File oldFile = new File(studyFileName);
            int pos = oldName.lastIndexOf("/");
            int pos1 = oldName.indexOf(m_list, pos);

            String newName = oldName.substring(0, pos1) + Helper.replace(oldName.substring(pos1), m_list, newListName);
            File newFile = new File(newName);
            oldFile.renameTo(newFile);
        }
        // For a "#" user with a Notify action, the members' ".usr." snapshots in filterDir are
        // renamed as well.
        if (user.startsWith("#") && "Notify".equalsIgnoreCase(getName())) {
            File [] files = (new File(filterDir)).listFiles();
            for (int i=0;i<files.length;i++) {
               if (files[i].getName().startsWith(m_list + "." + IMEnv.getEnv("SERVERIP") + "." + getExtension() + ".usr.")) {
                  String oldName = files[i].getName();
                  int pos = oldName.lastIndexOf("/");
                  // getName has no "/", so pos is -1 and the search starts at 0;
                  // "ct.<SERVERIP>.ntf.usr.u1" becomes filterDir + "/mr.<SERVERIP>.ntf.usr.u1".
                  String newName = oldName.substring(oldName.indexOf(m_list,pos));
                  newName = filterDir+"/"+newListName+newName.substring(m_list.length());
                  File newFile = new File(newName);
                  files[i].renameTo(newFile);
               }
            }


        }
        File oldFile = new File(configName);
        if (oldFile.exists()) {
           String oldName = configName;
           int pos = oldName.lastIndexOf("/");
           int pos1 = oldName.indexOf(m_list, pos);
           String newName = oldName.substring(0, pos1) + Helper.replace(oldName.substring(pos1), m_list, newListName);
           File newFile = new File(newName);
           oldFile.renameTo(newFile);
           // Returns the old and new config paths only when a config file existed; otherwise it
           // returns null.
           rez=new String[2];
           rez[0]=oldName;
           rez[1]=newName;
       }
       return rez;
    }

    /**
     * This file is called once the list is deleted.
     */
    public String delete() {
        // Returns the config path if a config file was removed; otherwise it returns null.
        String rez = null;
        if (isEnable()) {
            File file = new File(studyFileName);
            file.delete();
        }
        if (user.startsWith("#") && "Notify".equalsIgnoreCase(getName())) {
            File [] files = (new File(filterDir)).listFiles();
            for (int i=0;i<files.length;i++) {
               if (files[i].getName().startsWith(m_list + "." + IMEnv.getEnv("SERVERIP") + "." + getExtension() + ".usr.")) {
                  files[i].delete();
               }
            }
        }
        File conf = new File(configName);
        if (conf.exists()) {
           conf.delete();
           rez=configName;
        }
        return rez;
    }
}
