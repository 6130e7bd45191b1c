/*
 * Sends e-mail notifications listing studies, given as a whitespace-separated string of study
 * UIDs. Each message is a multipart text/HTML mail piped to the local sendmail binary. A user
 * value starting with '#' names a group. For such a user, the parameter form lists group members
 * without a usable e-mail address, and runActions mails each member in turn. Otherwise the single
 * address comes from the stored EMAIL property or the access table. processParamInput writes EMAIL
 * into prop, and getAddress reads it back first, so a submitted address overrides the database
 * one.
 */
package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DcNotify extends DcAction {

    /**
     * Builds a header block, then a plain-text part and an HTML part separated by a boundary
     * string, saves a copy to a file, pipes the message to sendmail and returns its exit status.
     * The method blocks until sendmail has finished.
     */
    public static int sendMail(IMSession session, String to, String subject, String txt, String html, String tracer)
    throws IOException, InterruptedException {
        // Runs of CR/LF become one space, so the To header stays on a single line and the
        // recipient argument has no line breaks; "a@x\r\nb@y" becomes "a@x b@y".
        to = to.replaceAll("[\\r\\n]+", " ");
        // The same counter-based id appears in all three Content-ID headers, which the _0, _1 and
        // _2 suffixes tell apart, and it also forms part of the boundary.
        String cid = "zzz"+Helper.getCounter();
        String boundaryStr = session.http_server+"."+cid;

        String mail = new StringBuilder().append("To: ")
          .append(to)
          .append("\n")
          .append("From: \"")
          .append(IMEnv.getEnv("SHORT_PRODUCT_NAME"))
          .append(" Notification Server\" ")
          .append(IMEnv.getEnv("SUPPORT_EMAIL"))
          .append("\n")
          .append("Subject: ")
          .append(subject)
          .append("\n")
          .append("Mime-Version: 1.0\n")
          .append("Content-ID: <")
          .append(cid)
          .append("_2@")
          .append(session.http_server)
          .append(">\n")
          .append("Content-type: multipart/alternative;\n")
          .append("      boundary=")
          .append(boundaryStr)
          .append("\n")
          .append("--")
          .append(boundaryStr)
          .append("\n")
          .append("Content-ID: <")
          .append(cid)
          .append("_0@")
          .append(session.http_server)
          .append(">\n")
          .append("Content-type: text/plain\n")
          .append("Content-Description: text\n")
          .append("Content-Transfer-Encoding: 8bit\n")
          .append("\n")
          .append(txt)
          .append("\n")
          .append("--")
          .append(boundaryStr)
          .append("\n")
          .append("Content-ID: <")
          .append(cid)
          .append("_1@")
          .append(session.http_server)
          .append(">\n")
          .append("Content-type: text/html\n")
          .append("Content-Description: html\n")
          .append("Content-Transfer-Encoding: 8bit\n")
          .append("\n")
          .append(html)
          .append("\n")
          .append("--")
          .append(boundaryStr)
          .append("\n")
          .toString();
        // The copy under TMP is named after the tracer, for example a user ID, so a later mail
        // with the same tracer overwrites it.
        Helper.writeTextFile(IMEnv.getEnv("TMP") + "/" + tracer + ".mail", mail);
        // The "--" argument ends option parsing, so a recipient that begins with '-' is not read
        // as a sendmail flag.
        String[] sendmail = { "/usr/sbin/sendmail", "--", to };
        Process sendmailp = Runtime.getRuntime().exec(sendmail, null);
        OutputStream os = sendmailp.getOutputStream();
        // getBytes uses the platform default charset. Closing the stream tells sendmail the
        // message is complete, which must happen before waitFor can return.
        os.write(mail.getBytes());
        os.close();
        return sendmailp.waitFor();
    }

    public String createParamInput(IMSession session) {
        // A '#' prefix marks a group, and substring(1) gives its name: "#radiology" queries AGROUP
        // = "radiology".
        if (user.startsWith("#")) {
            String notifymsg = "";
            notifymsg += "</TR><TR bgcolor=\"#E0E0E0\">"
                      +  "<TD ALIGN=\"RIGHT\" VALIGN=\"TOP\">Users with no valid e-mail:</TD><TD>\n";
            try {
                String QUERY = "SELECT ID, EMAIL FROM "+IMEnv.getEnv("ACCESSTBL")
                             + " WHERE AGROUP=?";
                PreparedStatement ST = IMEnv.getDB().prepareStatement(QUERY);
                ST.setString(1, user.substring(1));
                ResultSet rs = ST.executeQuery();
                while(rs.next()) {
                    String email = rs.getString("EMAIL");
                    // A member counts as lacking a valid e-mail when EMAIL is null or contains no
                    // '@'. Only the member's ID is listed.
                    if(email==null) notifymsg += "&nbsp;"+rs.getString("ID")+"<BR>\n";
                    else if (email.indexOf("@")==-1) notifymsg += "&nbsp;"+rs.getString("ID")+"<BR>\n";
                }
            } catch (SQLException e) {
                // A database error is rendered into the table cell instead of being thrown, so the
                // form still comes back.
                notifymsg += Helper.throwable2String(e);
            }
            notifymsg += "</TD>\n";
            return notifymsg;
        } else {
           // Non-group users get one text field, prefilled with getAddress() and HTML-encoded for
           // the single-quoted attribute.
           return new StringBuilder()
            .append("</TR><TR bgcolor=\"#E0E0E0\">")
            .append("<TD align=\"right\">E-mail:</TD>")
            .append("<TD><INPUT type=text name=cEmail size=36")
            .append(" value='")
            .append(Helper.htmlEncode(getAddress()))
            .append("'></TD>\n")
            .toString();
        }
    }

    public void processParamInput(Map<String, String[]> session) {
        String[] cEmail = session.get("cEmail");
        // Only a single, non-empty cEmail value is stored. An empty or repeated field leaves any
        // earlier EMAIL unchanged, so it cannot be cleared here.
        if (cEmail != null && cEmail.length == 1 &&
           cEmail[0] != null && !"".equals(cEmail[0])) {
            prop.setProperty("EMAIL", cEmail[0]);
        }
    }

    public String getExtension() { return "ntfy"; }

    public String getName() { return "Notify"; }

    /**
     * Without a stored EMAIL, the address is looked up by user ID and formatted as "Display Name"
     * <address>. The name goes through the PN type's display text.
     */
    private String getAddress() {
        if (prop.getProperty("EMAIL") != null) return prop.getProperty("EMAIL");
        try {
            PreparedStatement ST = IMEnv.getDB()
                                   .prepareStatement("select ID,USERNAME,EMAIL,RIGHTS from "
                                   + IMEnv.getEnv("ACCESSTBL")
                                   + " where ID=?");
            ST.setString(1, user);
            ResultSet rs = ST.executeQuery();
            // An unknown user, or any exception caught below, yields an empty string rather than
            // null.
            if (!rs.next()) return "";
            String EMAIL = rs.getString("EMAIL");
            String NAME  = rs.getString("USERNAME");
            NAME = IMType.getTypeFor("PN").displayText(NAME);
            return '"'+NAME+"\" <" + EMAIL +">";
        } catch (Throwable ignored) { }
        return "";
    }

    public void runActions(IMSession session,String listspec) throws IOException {
        try {
        session.out.println("Running notify....<BR>");
        // Get e-mail address of this user

        boolean groupnotify    = user.startsWith("#");
        boolean sendmail        = false;
        String patientName;
        String modality;

        String groupname = "";
        // The group name is taken for both group notifications and group actions, and relies on
        // the first character being the '#' marker.
        if (groupnotify || m_isGroupAction) { groupname = user.substring(1); }

        // Full rights are the default, used for "@system" and for groups. Other users read RIGHTS
        // from the access table, and a missing row ends the action with no mail and no message.
        String rights = IMTypeur.fullRight();
        if (!"@system".equals(user) && !groupnotify) {
            PreparedStatement ST = IMEnv.getDB()
                                   .prepareStatement("select RIGHTS from "
                                   + IMEnv.getEnv("ACCESSTBL")
                                   + " where ID=?");
            ST.setString(1, user);
            ResultSet rs = ST.executeQuery();
            if (!rs.next()) return;
            rights = rs.getString("RIGHTS");
        }
        String emailaddresses = getAddress();

        StringBuffer    msgbody = new StringBuffer("");


        String list = user+"'s "+m_list;
        if (groupnotify) list = "the "+groupname+" group's "+m_list;

        String mailsubject = "Notification";
        msgbody.append("There are new studies on "+list+" list.\n");

        List StudyUIDlist = new ArrayList();

        // sendmail becomes true as soon as any token is present, even when no Dcstudy row matches
        // that UID.
        StringTokenizer st = new StringTokenizer(listspec);
        while (st.hasMoreTokens()){
            String currID = st.nextToken();
            sendmail = true;
            PreparedStatement ST = IMEnv.getDB()
                  .prepareStatement("select PNAME,STYIUID,MODALITY,MAINST"
                                   +" from Dcstudy WHERE STYIUID = ?");
            ST.setString(1, currID);
            ResultSet rs = ST.executeQuery();

            if (rs.next()){
                // Only UIDs found in Dcstudy reach StudyUIDlist, which feeds the HTML data source.
                // The text body gets one line per study, with the display name and modality in
                // brackets.
                StudyUIDlist.add(currID);
                patientName = rs.getString("PNAME");
                modality    = rs.getString("MODALITY");
                msgbody.append("  "+IMType.getTypeFor("PN").displayText(patientName)+" ["+modality+"]\n");
            }

            rs.close();
        }
        // The product line is padded with spaces to 43 characters, and the closing "*" brings it
        // to 44, the width of the border. A line already longer than 43 gets no padding.
        StringBuffer ls = new StringBuffer(45);
        ls.append("* "+IMEnv.getEnv("PRODUCT_NAME")+" (c) server.");
        while (ls.length() < 43) ls.append(" ");
        ls.append("*\n");
        String shb = new StringBuilder()
            .append("********************************************\n")
            .append("* This is an automated message from your   *\n")
            .append(ls)
            .append("* Do not reply to the message.             *\n")
            .append("*                                          *\n")
            .append("* Click on one of the hyperlinks below to  *\n")
            .append("* review the study information.            *\n")
            .append("********************************************\n")
            .append("\n\n")
            .append(msgbody)
            .append("\n")
            .toString();

        // Members are mailed one by one only for a true group notification, not when this instance
        // was created as a group action for one member.
        if (groupnotify && !m_isGroupAction) {
            // Send mail to every member of the group if the users has no own .access list defined
            String QUERY = "SELECT ID, EMAIL, RIGHTS FROM "+IMEnv.getEnv("ACCESSTBL")
                         + " WHERE AGROUP=?";
            PreparedStatement groupST = IMEnv.getDB().prepareStatement(QUERY);
            groupST.setString(1, groupname);
            ResultSet rs = groupST.executeQuery();
            while(rs.next()) {
                String userID = rs.getString("ID");
                String oldUserID = session.regID;
                // regID is switched to the member for the layout lookup only. The finally block
                // restores it even if the lookup throws, so later code in the session still sees
                // the original user.
                session.regID = userID;
                LayoutRoot root;
                try {
                    root = LayoutCache.getSystemLayout(session,"notify");
                } finally {
                    session.regID = oldUserID;
                }
                // Each member's HTML is rendered with that member's own RIGHTS. This happens
                // before the own-copy check below, so skipped members are still rendered.
                String mailhtml = root.getHtml("","viewonly",new NotifyDataSource(session,list,StudyUIDlist,rs.getString("RIGHTS")));
                mailhtml = new StringBuilder()
                    .append("<HTML><HEAD><TITLE>")
                    .append(IMEnv.getEnv("SHORT_PRODUCT_NAME"))
                    .append(" Notification</TITLE></HEAD>\n")
                    .append("<BODY>\n")
                    .append(mailhtml)
                    .append("</BODY></HTML>\n")
                    .toString();
                // Skip users that have their own copy of this list
                if (new File(IMEnv.getEnv("USERS_DATA") +"/"+userID+
                             "/filters/"+m_list+".rec").exists()) continue;

                // A member with an .access.rec file gets no mail from this loop. Instead, a new
                // DcNotify bound to that member, list and group runs checkAction.
                String mailaddress = rs.getString("EMAIL");
                if (new File(IMEnv.getEnv("USERS_DATA") +"/"+userID+
                             "/filters/.access.rec").exists())  {
                    session.out.println("User "+userID+" has his own .access list<BR>");
                    DcNotify dcNotify = new DcNotify();
                    dcNotify.setGroupList(userID,m_list,groupname);
                    dcNotify.checkAction(session);
                } else if (sendmail) {
                    // The same validity test as the form: a null address or one without '@' is
                    // reported and skipped.
                    if (mailaddress == null || mailaddress.indexOf("@")==-1) {
                        session.out.println("User "+userID+" has no email configured. No mail was sent.<BR>\n");
                    } else {
                        // The member ID is the tracer, so each member gets a separate saved copy
                        // under TMP.
                        int errcode = sendMail(session, mailaddress, mailsubject, shb, mailhtml, userID);
                        session.out.println("Mail sent to "+mailaddress+" error code="+errcode+"<BR>\n");
                    }
                }
            }
        } else if (sendmail) {
            // The single-recipient path uses the rights read earlier and the address from
            // getAddress, and sends only when listspec had at least one token.
            String oldUserID = session.regID;
            session.regID = user;
            LayoutRoot root;
            try {
                root = LayoutCache.getSystemLayout(session,"notify");
            } finally {
                session.regID = oldUserID;
            }
            String mailhtml = root.getHtml("","viewonly",new NotifyDataSource(session,list,StudyUIDlist,rights));
            mailhtml = new StringBuilder()
                .append("<HTML><HEAD><TITLE>")
                .append(IMEnv.getEnv("SHORT_PRODUCT_NAME"))
                .append(" Notification</TITLE></HEAD>\n")
                .append("<BODY>\n")
                .append(mailhtml)
                .append("</BODY></HTML>\n")
                .toString();

            // actually send the mail
            int errcode = sendMail(session, emailaddresses, mailsubject, shb, mailhtml, user);
            session.out.println("Mail sent to "+emailaddresses+" error code="+errcode+"<BR>\n");
        }
        } catch (Throwable e) {
            // Any failure, including SQL errors and errors from sendmail, is printed to the
            // session output and not propagated to the caller.
            session.out.println("Error occured:<BR>\n"+Helper.throwable2String(e));
        }
    }

    /**
     * The function identifier returned for this action.
     */
    public String getFID() { return "NOTF"; }
}
