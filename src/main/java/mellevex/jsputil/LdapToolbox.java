/*
 * Looks up users in an LDAP directory by running the ldapsearch command and copies their details
 * and rights into the access table named by the ACCESSTBL setting. Search output is LDIF text,
 * which parseSearchResult turns into Properties with one attribute per key, and getRights
 * condenses a user's boolean attributes into a string of letter codes. getUserInfo checks one
 * user's password by binding as that user's DN and then stores the result through updateUser. main
 * reconciles the whole table against getAllUsers, deleting rows that have no LDAP entry and
 * refreshing the rest.
 */
package mellevex.jsputil;

import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class LdapToolbox {

    /**
     * Maps each boolean LDAP attribute name to the one-character right code that updateUser stores
     * in the RIGHTS column.
     */
    private static final Properties RIGHTSMAP = new Properties();
    static {
        RIGHTSMAP.setProperty("pbAdminRight", "A");
        RIGHTSMAP.setProperty("pbArchiveRight", "S");
        RIGHTSMAP.setProperty("pbBillingRight", "B");
        RIGHTSMAP.setProperty("pbCorrectionRight", "Q");
        RIGHTSMAP.setProperty("pbDeleteRight", "D");
        RIGHTSMAP.setProperty("pbEditRight", "E");
        RIGHTSMAP.setProperty("pbForwardRight", "F");
        RIGHTSMAP.setProperty("pbOpenRight", "O");
        RIGHTSMAP.setProperty("pbReportRight", "R");
        RIGHTSMAP.setProperty("pbTranscribeRight", "T");
        RIGHTSMAP.setProperty("pbSchedulingRight", "H");
        RIGHTSMAP.setProperty("pbDICOMPrintRight", "P");
        RIGHTSMAP.setProperty("pbSupportRight", "@");        
    }

    /**
     * The base DN and server URI are read once when the class loads, and each is passed to
     * ldapsearch only when it is non-empty.
     */
    private static final String COMMONPOSTFIX = IMEnv.getEnv("LDAP_BASE_DN");
    private static final String HOSTURI = IMEnv.getEnv("LDAP_SERVER_URI");
    /**
     * True only when USE_LDAP is exactly "true", so "TRUE" or "yes" leave LDAP off.
     */
    public static final boolean isLdap = "true".equals(IMEnv.getEnv("USE_LDAP"));

    /**
     * Splits on newlines, so a block holding several entries merges into one Properties object,
     * with later values of the same attribute overwriting earlier ones.
     */
    public static Properties parseSearchResult(String result) {
        Properties result1 = new Properties();
        StringTokenizer str = new StringTokenizer(result, "\n");
        while (str.hasMoreTokens()) {
            String theLine = str.nextToken();
            parseLine(theLine, result1);
        }
        return result1;
    }

    private static void parseLine(String line, Properties result) {
        if (line == null || line.length() == 0 || line.startsWith("#")) {
            return;
        }
        // Splits at the first colon only, so "cn: Jo: Admin" yields name "cn" and value "Jo:
        // Admin".
        int k = line.indexOf(":");
        if (k < 0) {
            return;
        }
        String name = line.substring(0, k).trim();
        String value = line.substring(k+1).trim();
        result.setProperty(name, value);
    }
    
    /**
     * A right is granted only for the exact value "TRUE". The letters come in the hashtable's key
     * order, not the order they were added, so with pbEditRight and pbOpenRight both TRUE the
     * result is "E" and "O" in either order.
     */
    public static String getRights(Properties oneUser) {
        String result = "";
        Enumeration k = RIGHTSMAP.keys();
        while (k.hasMoreElements()) {
            String key = (String) k.nextElement();
            String b = oneUser.getProperty(key);
            if ("TRUE".equals(b)) {
                result += RIGHTSMAP.getProperty(key);
            }
        }
        return result;
    }

    // escapes the LDAP filter special characters (RFC 4515)
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Backslash is handled first in the switch as a single-pass rewrite, so "a*b" becomes
        // "a\2ab" and the inserted backslashes are never escaped again.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Runs two searches: an anonymous one to find the user's DN, then one bound as that DN with
     * the given password. It returns an empty Properties when the password is empty, the password
     * file cannot be written, or the bound search returns no uid.
     */
    public static Properties getUserInfo(String user, String pwd) {
        List args = new ArrayList();
        args.add("ldapsearch");
        args.add("-x");
        args.add("-LLL");
        if (COMMONPOSTFIX != null && COMMONPOSTFIX.length() > 0) {
            args.add("-b");
            args.add(COMMONPOSTFIX);
        }
        if (HOSTURI != null && HOSTURI.length() > 0) {
            args.add("-H");
            args.add(HOSTURI);
        }
        // The uid is escaped so that characters such as '*' or ')' in the login name cannot widen
        // or break the filter.
        args.add("(&(uid="+escapeFilterValue(user)+")(objectclass=practiceBuilderUser))");
        RunCommandResult rcr = Helper.runCommandEx((String[]) args.toArray(new String[0]), new String[]{});
        Properties r = LdapToolbox.parseSearchResult(rcr.getOutput());
        String dn = r.getProperty("dn");
        // This check comes after the anonymous search has already run, so an empty password still
        // costs one ldapsearch call.
        if (pwd == null || pwd.length() == 0) {
            return new Properties();
        }
        args.clear();
        args.add("ldapsearch");
        args.add("-x");
        // Binding with -D makes the server check the password, so a wrong password gives output
        // without a uid line.
        args.add("-D");
        args.add(dn);
        // the password goes in an owner-only file, not on the command line where other users see it
        Path pwdFile;
        try {
            // The file is created under the directory named by the TMP setting.
            pwdFile = Files.createTempFile(Paths.get(IMEnv.getEnv("TMP")), "ldap", ".pwd");
            Files.write(pwdFile, pwd.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new Properties();
        }
        args.add("-y");
        args.add(pwdFile.toString());
        args.add("-LLL");
        if (COMMONPOSTFIX != null && COMMONPOSTFIX.length() > 0) {
            args.add("-b");
            args.add(COMMONPOSTFIX);
        }
        if (HOSTURI != null && HOSTURI.length() > 0) {
            args.add("-H");
            args.add(HOSTURI);
        }
        args.add("(&(uid="+escapeFilterValue(user)+")(objectclass=practiceBuilderUser))");
        try {
            rcr = Helper.runCommandEx((String[]) args.toArray(new String[0]), new String[]{});
        } finally {
            // Runs whether or not the command throws, so the password file does not outlive the
            // search.
            pwdFile.toFile().delete();
        }
        r = LdapToolbox.parseSearchResult(rcr.getOutput());
        // Success is judged by the presence of a uid attribute. On success the LDAP data and
        // password are written to the access table.
        if ( ! r.containsKey("uid") ) {
            r.clear();
        } else {
            updateUser(user, pwd, r);
        }
        return r;
    }

    /**
     * Returns a map from uid to that entry's attributes. It returns null only when ldapsearch
     * reports that the server cannot be contacted.
     */
    public static Map<String, Properties> getAllUsers() {
        Map<String, Properties> result = new HashMap<String, Properties>();
        List args = new ArrayList();
        args.add("ldapsearch");
        args.add("-x");
        args.add("-LLL");
        if (COMMONPOSTFIX != null && COMMONPOSTFIX.length() > 0) {
            args.add("-b");
            args.add(COMMONPOSTFIX);
        }
        if (HOSTURI != null && HOSTURI.length() > 0) {
            args.add("-H");
            args.add(HOSTURI);
        }
        args.add("objectclass=practiceBuilderUser");
        RunCommandResult rcr = Helper.runCommandEx((String[]) args.toArray(new String[0]), new String[]{});
        BufferedReader oneLine = new BufferedReader(new StringReader(rcr.getOutput()));
        String theSearchResult = "";
        try {
            String aLine = oneLine.readLine();
            // Checks stderr instead of the output, because an unreachable server yields empty
            // output that would otherwise look like an empty directory.
            if (rcr.getError().indexOf(
                    "Can't contact LDAP server")
                    >= 0) {
                return null;
            }
            while (aLine != null) {
System.out.println("  processing line: "+aLine);
                // A blank line ends one LDIF entry. Each finished entry is parsed and kept only if
                // it has a uid, and a repeated uid replaces the earlier entry.
                if (aLine.length() == 0) {
                    if (theSearchResult.length() > 0) {
                        Properties r = LdapToolbox.parseSearchResult(theSearchResult);
                        String uid = r.getProperty("uid");
                        if (uid != null) {
                            result.put(uid, r);
                        }
                    }
                    theSearchResult = "";
                } else {
                    theSearchResult += aLine + "\n";
                }
                aLine = oneLine.readLine();
            }
            // The last entry may not be followed by a blank line, so any leftover block is flushed
            // here.
            if (theSearchResult.length() > 0) {
                Properties r = LdapToolbox.parseSearchResult(theSearchResult);
                String uid = r.getProperty("uid");
                if (uid != null) {
                    result.put(uid, r);
                }
            }
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * Writes rights, display name, optional encoded password and ID to the access table. It
     * inserts when the user is absent and updates otherwise. If the existence check throws,
     * newUser stays false and an update is attempted.
     */
    private static void updateUser(String user, String pwd, Properties info) {
        boolean newUser = false;
        try {
            newUser = ! IMAdminToolbox.existUser(user, IMEnv.getEnv("ACCESSTBL"));
        } catch (IMUserAdminException ex) {
        }
        String rights = LdapToolbox.getRights(info);
        String n = info.getProperty("cn");
        String sql = "update " + IMEnv.getEnv("ACCESSTBL") + " set ";
        if (newUser) {
            sql = "insert into " + IMEnv.getEnv("ACCESSTBL") + " set ";
        }
        // Parameter order must match the placeholders: RIGHTS, userName, PASSWD only when pwd is
        // non-null, then ID. With pwd null this builds "update T set RIGHTS=?,userName=? where
        // ID=?".
        sql += "RIGHTS=?,"
                + "userName=?";
        if (pwd != null) {
            sql += ",PASSWD=?";
        }
        if (newUser) {
            sql += ",ID=?";
        } else {
            sql += " where ID=?";
        }
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
            int p = 1;
            ps.setString(p++, rights);
            // If the entry has no cn, String.valueOf stores the text "null".
            ps.setString(p++, String.valueOf(n));
            if (pwd != null) {
                ps.setString(p++, Helper.encodePwd(pwd));
            }
            ps.setString(p++, String.valueOf(user));
            ps.executeUpdate();
        } catch (SQLException ex) {
        }
    }

    /**
     * Synchronises the whole access table with LDAP, and does nothing unless isLdap is set.
     */
    public static void main(String[] args) {
        if ( ! isLdap ) {
            return;
        }
        String sql = "select * from " + IMEnv.getEnv("ACCESSTBL");
        try {
            ResultSet users = IMEnv.getDB().createStatement().
                    executeQuery(sql);
            System.out.println("calling getAllUsers...");
            Map<String, Properties> allUsers = getAllUsers();
            System.out.println("finished.");
            // Returning here when the server was unreachable keeps every table row from being
            // deleted as missing from LDAP.
            if (allUsers == null) {
                return;
            }
            while (users.next()) {
                String userID = users.getString("ID");
System.out.println("processing "+userID);
                Properties aUser = allUsers.get(userID);
                // Rows are matched to LDAP entries by ID equal to uid. Rows without a match are
                // deleted under the session ID "@system-ldap".
                if (aUser == null) {
                    // remove!
System.out.println("  deleting user "+userID);
                    IMSession imSession = new IMSession();
                    imSession.regID = "@system-ldap";
                    IMAdminToolbox.
                            deleteUser(imSession, userID);
                } else {
System.out.println("  updating user "+userID);
                    // Passes a null password, so the stored PASSWD column is left unchanged.
                    updateUser(userID, null, aUser);
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }
}
