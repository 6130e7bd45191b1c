/*
 * Keeps a per-user password expiry policy in a pwsettings.rec record under the USERS_DATA
 * directory. The record holds a letter-coded flag string, an expiry date, a limit and a login
 * counter. The constructor loads the record. login(), passwordChanged(), setChangeOnFirstLogon()
 * and changeSettings() change the in-memory fields and write the whole record back.
 * getPasswordStatus() checks the loaded state against the current date and the login count.
 * printForm() renders the settings as HTML form controls, and processForm() feeds the submitted
 * controls into changeSettings().
 */
package mellevex.util;

import mellevex.exception.IMPasswordExpiredException;
import mellevex.imsession.IMEnv;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class PasswordManager
{
    ////////////////////
    /*   CONSTANTS   */
    ////////////////////
    public static final int PASSWORD_INVALIDATE_NEVER = 0;
    public static final int PASSWORD_INVALIDATE_X_DAYS = 1;
    public static final int PASSWORD_INVALIDATE_X_LOGINS = 2;

    public static final int PWSTATUS_OK = 0;
    public static final int PWSTATUS_INVALID_FIRST_TIME = 1;
    public static final int PWSTATUS_INVALID_DAYS = 2;
    public static final int PWSTATUS_INVALID_LOGINS = 3;

    ////////////////////////
    /*   INTERNAL FLAGS   */
    ////////////////////////
    private static final int FLAG_NONE	 = 0x00;
    private static final int FLAG_DAYS	 = 0x01;
    private static final int FLAG_LOGINS = 0x02;
    private static final int FLAG_EXPIRE = 0x40;
    private static final int FLAG_FIRST	 = 0x80;

    ////////////////////
    /*   THE REST   */
    ////////////////////
    private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * In-memory copy of the record, kept in step by readSettings() and writeSettings(); dbDate
     * stays null when no date is stored.
     */
    private int dbFlag = FLAG_NONE;
    private String dbDate = null;
    private int dbLimit = 0;
    private int dbLoginCounter = 0;

    private String userid = null;
    /**
     * Holds the name of the last branch getPasswordStatus() entered, reported by dump().
     */
    private String debug = null;

    ////////////////////
    /*   THE CODE   */
    ////////////////////
    public PasswordManager(String userid)
    {
	this.userid = userid;
	debug = "";

	readSettings();
    }

    // Convert helper
    private static boolean isSet(int that, int other)
    {
	// True only when every bit of other is set in that.
	return (that & other) == other;
    }

    private static int convert(char e)
    {
	if ('F' == e)
	    return FLAG_FIRST;
	if ('D' == e)
	    return FLAG_DAYS;
	if ('L' == e)
	    return FLAG_LOGINS;
	if ('E' == e)
	    return FLAG_EXPIRE;
	return FLAG_NONE;
    }

    /**
     * Letters other than F, D, L and E add nothing, so "N" parses to FLAG_NONE; a null string
     * throws inside the try and also gives FLAG_NONE. Example: "DEF" gives 0x01|0x40|0x80 = 0xC1.
     */
    private static int stringToFlag(String s)
    {
	int result = FLAG_NONE;
	try
	{
	    int length = s.length();
	    for (int i = 0; i < length; i++)
	    {
		result = result | convert(s.charAt(i));
	    }
	}
	catch (Throwable t)
	{
	}
	return result;
    }

    /**
     * D and L are exclusive here: if both bits are set only "D" is written, so L is lost on the
     * next write.
     */
    private static String flagToString(int bits)
    {
	String buf = "";

	if (isSet(bits, FLAG_DAYS))
	    buf += "D";
	else if (isSet(bits, FLAG_LOGINS))
	    buf += "L";

	if (isSet(bits, FLAG_EXPIRE))
	    buf += "E";

	if (isSet(bits, FLAG_FIRST))
	    buf += "F";

	if (buf.length() == 0)
	    buf += "N";

	return buf;
    }

    public void setChangeOnFirstLogon()
    {
	// Re-reads the record first, so the write below starts from the stored state rather than
	// whatever this instance last held.
	readSettings();
	// Special function that adds the FLAG_FIRST flag
	// (see methods "printForm" and "processForm")

	String val = flagToString(dbFlag);
	if (val == null)
	{
	    val = "F";
	}
	else if (val != null)
	{
	    if (val.indexOf("F") == -1)
		val += "F";
	}
	// Appends "F" only if it is absent, then parses the string back into bits.
	dbFlag = stringToFlag(val);
	writeSettings();
    }

    private void readSettings()
    {
	IMProperties prop = new IMProperties();
	// Missing keys leave Limit and LoginCounter null; parseInt then throws, and the catch keeps
	// the field's current value, which is 0 on construction.
	prop.recRead(IMEnv.getEnv("USERS_DATA") + "/" + userid + "/pwsettings.rec");
	String Flag = prop.getProperty("Flag", "");
	String Date = prop.getProperty("Date", "");
	String Limit = prop.getProperty("Limit");
	String LoginCounter = prop.getProperty("LoginCounter");

	dbFlag = stringToFlag(Flag);
	dbDate = ("".equals(Date) ? null : Date);
	try
	{
	    dbLimit = Integer.parseInt(Limit);
	}
	catch (Throwable t)
	{
	}
	try
	{
	    dbLoginCounter = Integer.parseInt(LoginCounter);
	}
	catch (Throwable t)
	{
	}
    }

    private void writeSettings()
    {
	IMProperties prop = new IMProperties();
	String Flag = flagToString(dbFlag);
	// Writes an empty Date for null, which readSettings() turns back into null.
	String Date = (dbDate == null ? "" : dbDate);
	String Limit = "" + dbLimit;
	String LoginCounter = "" + dbLoginCounter;

	prop.setProperty("Flag", Flag);
	prop.setProperty("Limit", Limit);
	prop.setProperty("LoginCounter", LoginCounter);
	prop.setProperty("Date", Date);
	prop.recWrite(IMEnv.getEnv("USERS_DATA") + "/" + userid + "/pwsettings.rec");
    }

    // Return a constant like PWSTATUS_OK, PWSTATUS_INVALID_FIRST_TIME, PWSTATUS_INVALID_DAYS or PWSTATUS_INVALID_LOGINS
    public int getPasswordStatus() throws IMPasswordExpiredException
    {
	// The checks run in a fixed order. A first-login flag wins outright. An unexpired days policy
	// falls through to the logins check. A date policy counts as overdue when today's date string
	// sorts after the stored one. With E set, an overdue policy throws instead of returning a
	// status.
	if (dbFlag == FLAG_NONE)
	{
	    debug = "FLAG_NONE";
	    return PWSTATUS_OK;
	}
	else if (isSet(dbFlag, FLAG_FIRST))
	{
	    debug = "FLAG_FIRST";
	    return PWSTATUS_INVALID_FIRST_TIME;
	}
	else if (isSet(dbFlag, FLAG_DAYS))
	{
	    debug = "FLAG_DAYS";
	    if (Helper.longToDate(System.currentTimeMillis()).compareTo(dbDate) > 0)
	    {
		if (isSet(dbFlag, FLAG_EXPIRE))
		    throw new IMPasswordExpiredException();
		return PWSTATUS_INVALID_DAYS;
	    }
	}
	if (isSet(dbFlag, FLAG_LOGINS))
	{
	    debug = "FLAG_LOGINS";
	    // Strictly greater: with a limit of 3 the status changes only once the counter reaches 4.
	    if (dbLimit < dbLoginCounter)
	    {
		if (isSet(dbFlag, FLAG_EXPIRE))
		    throw new IMPasswordExpiredException();
		return PWSTATUS_INVALID_LOGINS;
	    }
	}
	return PWSTATUS_OK;
    }

    public void passwordChanged()
    {
	if (dbFlag == FLAG_NONE)
	    return;
	if (isSet(dbFlag, FLAG_FIRST))
	    dbFlag = dbFlag & (0xff - FLAG_FIRST);

	// With E set, nothing is renewed here, so only changeSettings() can clear the expiry.
	// Otherwise the clock or counter restarts. Example: a 30-day limit sets the date to now + 30 ×
	// 86,400,000 ms.
	if (!isSet(dbFlag, FLAG_EXPIRE))
	{
	    if (isSet(dbFlag, FLAG_DAYS))
	    {
		long millisLimit = dbLimit * DAY_IN_MILLIS;
		dbDate = Helper.longToDate(System.currentTimeMillis() + millisLimit);
	    }
	    else if (isSet(dbFlag, FLAG_LOGINS))
	    {
		dbLoginCounter = 0;
	    }
	}
	writeSettings();
    }

    private void changeSettings(int type, int limit, boolean forceOnFirstLogin, boolean preventRevalidationByChanging)
    {
	// Replaces the whole policy; the counter restarts at 0, and the never type forces the limit to
	// 0.
	dbFlag = FLAG_NONE;
	dbDate = null;
	dbLimit = limit;
	dbLoginCounter = 0;

	if (type == PASSWORD_INVALIDATE_X_LOGINS)
	{
	    dbFlag = dbFlag | FLAG_LOGINS;
	}
	else if (type == PASSWORD_INVALIDATE_X_DAYS)
	{
	    dbDate = Helper.longToDate(System.currentTimeMillis() + limit * DAY_IN_MILLIS);
	    dbFlag = dbFlag | FLAG_DAYS;
	}
	else
	{
	    dbLimit = 0;
	}
	// E is added only alongside a days or logins policy, so a never policy can't carry it.
	if (dbFlag != FLAG_NONE && preventRevalidationByChanging)
	    dbFlag = dbFlag | FLAG_EXPIRE;
	if (forceOnFirstLogin)
	    dbFlag = dbFlag | FLAG_FIRST;
	writeSettings();
    }

    public void login()
    {
	// Counts logins only under a logins policy, persisting each increment.
	if (isSet(dbFlag, FLAG_LOGINS))
	{
	    dbLoginCounter++;
	    writeSettings();
	}

    }

    public String dump()
    {
	// Prints Date as "null" when no date is stored.
	String result = "Flag = " + flagToString(dbFlag) + "\nDate = " + dbDate + "\nLimit = " + dbLimit + "\nLogincounter = " + dbLoginCounter + "\n" + debug;
	return result;
    }

    public void printForm(JspWriter out) throws IOException
    {
	String checkType1 = "";
	String checkType2 = "";
	String checkType5 = "";
	String typeNum1 = "";
	String typeNum2 = "";
	String checkAction1 = "";
	String checkAction2 = "";
	String checkCOFL = "";

	// Preselects the controls from the stored flags; only one type radio gets " checked", D
	// winning over L, as in flagToString().
	if (isSet(dbFlag, FLAG_DAYS))
	{
	    checkType2 = " checked";
	    typeNum2 = dbLimit + "";
	}
	else if (isSet(dbFlag, FLAG_LOGINS))
	{
	    checkType5 = " checked";
	    typeNum1 = dbLimit + "";
	}
	else
	{
	    checkType1 = " checked";
	}
	if (isSet(dbFlag, FLAG_EXPIRE))
	{
	    checkAction1 = " checked";
	}
	else
	{
	    checkAction2 = " checked";
	}
	// Special FLAG_FIRST
	if (isSet(dbFlag, FLAG_FIRST))
	{
	    checkCOFL = " checked";
	}
	out.println("<TABLE border=0 cellpadding=0 cellspacing=0 width=100%><TR>");
	out.println("<TD nowrap><font size=-1>Password expires:</font></TD>");
	out.print("<TD nowrap>&nbsp;");
	out.print("<INPUT TYPE=radio name=pwm_type value=" + PASSWORD_INVALIDATE_NEVER + checkType1 + "> ");
	out.println("<font size=-1>Never</font></TD>");
	out.print("<TD nowrap>&nbsp;");
	out.print("<INPUT TYPE=radio name=pwm_type value=" + PASSWORD_INVALIDATE_X_DAYS + checkType2);
	out.print(" onClick=\"if (pwm_days.value == '') pwm_days.value='1';\"> ");
	out.print("<font size=-1>After</font> ");
	out.print("<INPUT TYPE=text name=pwm_days size=3 maxlength=3 value=\"");
	// Indexes pwm_type by the constant's value, which matches its position because the radios are
	// written in order 0, 1, 2.
	out.print(typeNum2 + "\" onFocus= \"pwm_type[" + PASSWORD_INVALIDATE_X_DAYS + "].checked=true; ");
	out.print("if (pwm_days.value == '') pwm_days.value='1';\"> ");
	out.println("<font size=-1>days</font></TD>");
	out.print("<TD nowrap>&nbsp;");
	out.print("<INPUT TYPE=radio name=pwm_type value=" + PASSWORD_INVALIDATE_X_LOGINS + checkType5);
	out.print(" onClick=\"if (pwm_logins.value == '') pwm_logins.value='1';\"> ");
	out.print("<font size=-1>After</font> ");
	out.print("<INPUT TYPE=text name=pwm_logins size=3 maxlength=3 value=\"");
	out.print(typeNum1 + "\" onFocus= \"pwm_type[" + PASSWORD_INVALIDATE_X_LOGINS + "].checked=true; ");
	out.print("if (pwm_logins.value == '') pwm_logins.value='1';\"> ");
	out.println("<font size=-1>logins</font></TD>");
	out.println("</TR><TR>");
	out.println("<TD nowrap><font size=-1>Revalidated by:</font></TD>");
	out.print("<TD nowrap colspan=2>&nbsp;");
	// Value 0 means renewal by changing the password (E clear); value 1 means admin only (E set).
	out.print("<INPUT TYPE=radio name=pwm_action value=0" + checkAction2 + "> ");
	out.println("<font size=-1>Password change</font></TD>");
	out.print("<TD nowrap>&nbsp;");
	out.print("<INPUT TYPE=radio name=pwm_action value=1" + checkAction1 + "> ");
	out.println("<font size=-1>Admin only</font></TD>");
	out.println("</TR><TR><TD colspan=4>");
	out.println("<INPUT TYPE=checkbox name=pwm_first value=yes" + checkCOFL + ">");
	out.println("<font size=-1>Password must be changed after first login</font></TD>");
	out.println("</TR></TABLE> ");
    }

    public void processForm(HttpServletRequest request)
    {
	String pwm_type = request.getParameter("pwm_type");
	String pwm_action = request.getParameter("pwm_action");
	String pwm_cofl = request.getParameter("pwm_first");
	// A request attribute rather than a form field; when it is "yes", the first-login flag is set
	// whatever the checkbox says.
	String changePWD = (String)request.getAttribute("changePWD");

	int typeParam = PASSWORD_INVALIDATE_NEVER;
	int limitParam = 0;

	// Any pwm_type other than "1" or "2", including a missing one, means never.
	if (null != pwm_type && "1".equals(pwm_type))
	    typeParam = PASSWORD_INVALIDATE_X_DAYS;
	else if (null != pwm_type && "2".equals(pwm_type))
	    typeParam = PASSWORD_INVALIDATE_X_LOGINS;

	if (PASSWORD_INVALIDATE_X_DAYS == typeParam)
	    try
	    {
		// A missing or non-numeric limit leaves limitParam at 0.
		limitParam = Integer.parseInt(request.getParameter("pwm_days"));
	    }
	    catch (Throwable t)
	    {
	    }
	else if (PASSWORD_INVALIDATE_X_LOGINS == typeParam)
	    try
	    {
		limitParam = Integer.parseInt(request.getParameter("pwm_logins"));
	    }
	    catch (Throwable t)
	    {
	    }

	if ("yes".equals(changePWD))
	{
	    // The revalidation choice is the same in both branches: true only when pwm_action is
	    // exactly "1".
	    changeSettings(typeParam, limitParam, true, null != pwm_action && "1".equals(pwm_action));
	}
	else
	{
	    changeSettings(typeParam, limitParam, "yes".equals(pwm_cofl), null != pwm_action && "1".equals(pwm_action));
	}
    }

    ////////////////////////////////
    /*   THE ACCESSOR FUNCTIONS   */
    ////////////////////////////////
    public int getLimit()
    {
	// The number of days or logins allowed; 0 under a never policy.
	return dbLimit;
    }

}
