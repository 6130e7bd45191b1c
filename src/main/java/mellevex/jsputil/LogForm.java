/*
 * Writes a complete HTML login page to the session's JspWriter, or throws before writing anything
 * when logins are switched off by a flag file. The user name, password and help text come from
 * optional files in the MAIN_DATA directory. The user name can also be replaced by the session's
 * timeout ID or the submitted reg_user parameter. A license warning is chosen from the CT session
 * variable, and the form posts to login.jsp on the session's host.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMLoginDisabledException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public class LogForm 
{


	public static void writeLogForm (IMSession imSession, String formTitle, String destinationPage) throws 
		IOException, IMException
	{
		// The check runs before any output, so a disabled login never leaves a half-written page.
		if (new File (IMEnv.getEnv("LOGIN_DISABLED_FLAG")).exists())
			throw new IMLoginDisabledException ();
		
    JspWriter out = imSession.out;

		out.print ("<HTML>");
		// HEAD
		out.println("<HEAD><TITLE>Login</TITLE>");
		
		// Styles
		out.println("<STYLE TYPE=\"text/css\">");
		out.println("A { text-decoration:none; }");
		out.println("TD {font-family: arial, helvetica, universe, sans-serif; font-weight: bold;}");
		out.println("</STYLE>");

		// a simple-minded check that the password is specified
		out.println("<SCRIPT language=\"Javascript\">\n  <!-- hide the follows\n  function checkForm()\n  {\n"
		+ "  if (document.forms[0].reg_passwd.value=='')\n  {\n    document.forms[0].reg_passwd.focus();\n    return false;\n  }\n"
		+ "  else \n    return true;\n  }\n  //  unhide the follows --> \n</SCRIPT>\n");
		
		Table.printCommonScript (imSession);

		out.println("</HEAD>");

		//BODY

    out.println("<BODY bgcolor=\"white\" text=\"black\">");
		
		// The tab header is written only when the session holds a "tabbean" entry; otherwise the
		// body starts directly with the form.
		TabBean tabBean = (TabBean) imSession.sessionStuff.get("tabbean");
		if (null != tabBean) {
			tabBean.writeHeader(imSession, "White", true);
		}
		

		// FORM
    out.print("<FORM method=\"POST\" ACTION=\"");
    // The action is always login.jsp under httpx_host; the page to go to next travels separately
    // in the hidden reg_dest field.
    out.print(imSession.httpx_host + "/main/login.jsp");

		// checkForm returns false and focuses the password field when it is empty, which stops the
		// submit.
		out.println("\" onSubmit=\"return checkForm();\">");

		// All three files are optional; a missing one leaves help text null, or the user name or
		// password empty.
		String tmp		= IMEnv.getEnv("MAIN_DATA");
		File helpFile		= new File(tmp+"/loginhelp.txt");
		File defUserFile	= new File(tmp+"/defuser.txt");
		File defPassFile	= new File(tmp+"/defpasswd.txt");

		// vars
		String loginhelp=null, defUser="", defPass="";
		FileInputStream fin=null;
		byte[] buffer=null;
		
		// load up login help string
		if (helpFile.exists())
		{
			fin = new FileInputStream(helpFile);
			// The buffer is sized to the file length, and the bytes are decoded with the platform
			// default charset.
			buffer = new byte[(int)helpFile.length()];
			fin.read(buffer);
			fin.close();
			loginhelp = new String(buffer);
		}

		// load up default user if exists
		if (defUserFile.exists())
		{
			// The user name set here is overridden in turn by the timeout ID and then by a
			// reg_user request parameter, so a reloaded page keeps the name that was typed.
			fin = new FileInputStream(defUserFile);
			buffer = new byte[(int)defUserFile.length()];
			fin.read(buffer);
			fin.close();
			defUser = new String(buffer);
		}
		//if ser timeout -> set user name
		if (imSession.timeoutID!=null)
			defUser=imSession.timeoutID;
			
		//if the page is reloaded -> set user name
		if (imSession.request.getParameter("reg_user")!=null)
			defUser=imSession.request.getParameter("reg_user");

		// load up default password if exists
		if (defPassFile.exists())
		{
			fin = new FileInputStream(defPassFile);
			buffer = new byte[(int)defPassFile.length()];
			fin.read(buffer);
			fin.close();
			defPass = new String(buffer);
		}

		// do the form
		out.println("&nbsp;<DIV align=\"center\">");
		out.println("<TABLE width=\"90%\" height=\"80%\" bgcolor=\"#cccccc\">");
		out.println("<TR><TD align=center valign=center>");
		out.println("<TABLE bgcolor=\"#cccccc\" cellpadding=5><TR>");
		out.print("<TD colspan=2 align=\"middle\"><H2>");
		out.print(formTitle);
		out.println("</H1></TD></TR>");

		out.println("<TR><TD align=\"right\" width=\"50%\">Name:</TD>");
		out.print("<TD align=\"left\" width=\"50%\">");
		out.print("<INPUT type=\"text\" name=\"reg_user\" value=\"");
		// Escaping keeps a quote in the user name from ending the value attribute early.
		out.print(escapeHtml(defUser));
		out.println("\" size=10></TD></TR>");
		out.print("<TR><TD align=\"right\">Password:</TD>");
		out.print("<TD align=\"left\">");
		out.print("<INPUT type=\"password\" name=\"reg_passwd\" value=\"");
		out.print(defPass);
		out.println("\" size=10 onfocus=\"forms[0].reg_passwd.select()\"></TD></TR>");
		// The help text is written as it stands, so markup in the file is rendered.
		if (null != loginhelp) {
			out.print("<TR><TD colspan=2 align=\"middle\">");
			out.print(loginhelp);
			out.println("</TD></TR>");
		}
		out.print("<TR><TD colspan=2 align=\"middle\">");
		out.println("      <script language=\"JavaScript\">getInputButton(\"SignOn\", \"\", \"\");</script></TD></TR></TABLE>");
		// A missing CT is treated as "ok", which matches neither prefix and shows no warning.
		String ct = imSession.sessionVariables.getProperty("CT");
		if (ct == null) ct = "ok";
		if (ct.startsWith("we")) {
			out.print("<H3><FONT color=\"#ff0000\">");
			out.print("Your Practice Builder user license will expire in ");
			// substring(3) drops the "we" prefix and one more character, so "we_12" reads "12
			// days".
			out.print(ct.substring(3) + " days<BR>");
			out.println("Please contact your administrator</FONT></H3>");
		} else if (ct.startsWith("gp")) {
			// Either parse may fail and keep its default of 0 or 5; with "gp2" and a limit of 5, 5
			// + 1 - 2 gives 4 days left.
			int gracePeriodExpared = 0;
			int gracePeriodTotal = 5;
			try {
				gracePeriodExpared = Integer.parseInt(ct.substring(2));
			} catch (Throwable ignore) {
			}
			try {
				gracePeriodTotal = Integer.parseInt(IMEnv.getEnv("CERTIFICATE_GRACE_OVER"));
			} catch (Throwable ignore) {
			}
			int gracePeriodLeft = gracePeriodTotal + 1 - gracePeriodExpared;
			out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
			out.print(" alert(\"Your Practice Builder user license has expired.\\n");
			out.println("All users will be refused access in " +String.valueOf(gracePeriodLeft)+ " days.\");");
			out.println(" alert(\"Please contact your administrator.\"); ");
			out.println("</SCRIPT>");
		}
		out.println("</TD></TR></TABLE></div>");

		// The hidden field is added only for a non-null destination, and that destination is
		// escaped the same way as the user name.
		if (null != destinationPage) {
			out.print("<INPUT TYPE=HIDDEN NAME=\"reg_dest\" VALUE=\"");
			out.print(escapeHtml(destinationPage));
			out.println("\">");
		}
		out.println("</FORM>");


		// select entry and focus on it
		out.println("<SCRIPT language=\"Javascript\">");
		out.println ("  <!-- hide the follows ");
		// The script follows the form so that reg_user already exists when it is selected and
		// focused.
		out.println ("  document.forms[0].reg_user.select() ");
		out.println ("  document.forms[0].reg_user.focus() ");
		out.println ("  //  unhide the follows --> ");
		out.println("</SCRIPT>");

		out.println("</BODY></HTML>");

	}	// write login form

	// escapes text for use inside an HTML attribute value
	private static String escapeHtml (String text)
	{
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again; a"b becomes a&quot;b.
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
