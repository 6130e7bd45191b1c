package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Table;
import mellevex.tables.TableProperties;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.PasswordManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.jsp.JspWriter;

/** 
 * A class with utility functions for changing passwords.
 *
 * This class requires the context of mellevex.imsession.IMSession.
 */
public class PasswordToolbox
{


	/** 
	 Change the password for the logged-in user.
	 The new password is read from two textboxes "qn_PW1" and "qn_PW2", and 
	 the old password from the textbox "oldPwd".
	 Before the change the old password is verified, the "cID" parameter must
	 match the logged-in user, and the new password must differ from the old one,
	 be non-empty, be typed the same twice and satisfy checkNewPassword.

	 After the encoded password is stored in the access table, the password
	 manager is notified and "$IMADMIN_HOME/proliferateuser.sh -u <id>" is run.

	 @param session the session of this servlet
	 @return error message or null if OK
	*/
	public static String changePassword ( IMSession session ) 
	{
		String error_msg = null;

		try
		{

			String new_password1 = session.request.getParameter("qn_PW1"); // New password 
			String new_password2 = session.request.getParameter("qn_PW2"); // New password 
			String old_password = session.request.getParameter("oldPwd");  // Old password

			String pwdcheck = null;
	
			Connection con_init = IMEnv.getDB( );

			// Obtain the password from the DB for this record
			PreparedStatement pstm = con_init.prepareStatement("SELECT PASSWD FROM "+IMEnv.getEnv("ACCESSTBL")+" WHERE ID=?");
			pstm.setString(1, session.regID);
			ResultSet rsltset_passwd = pstm.executeQuery( );

			if ( rsltset_passwd.next() )
				pwdcheck = rsltset_passwd.getString("PASSWD");
			else
				throw new Throwable("An error occured while checking old password.");

			if(!Helper.checkPwd( old_password, pwdcheck ))
			{
				// Old password incorrect
				throw new Throwable("Old password doesn't match.");
			}
			else if ( ! session.regID.equals( session.request.getParameter("cID") ) )
			{
				// Old password equals, but the id doesn't
				throw new Throwable("An error occured while saving password.");
			}
			else if ( old_password.equals( new_password1 ) )
			{
				// New password equals the old password
				throw new Throwable("New password is the same as old password. Please enter a different one.");
			}
			else if ( "".equals(new_password1) )
			{
				// New password is empty
				throw new Throwable("Invalid new password. Please, enter a password.");
			}
			else if ( ! new_password1.equals( new_password2 ) )
			{
				// 2nd new password is not equal the 1st new password
				throw new Throwable("The second password typed doesn't match the first one.");
			}

			// Password checking
			checkNewPassword(new_password1);

			// Everything is ok, so save the password
			pstm = con_init.prepareStatement("UPDATE "+IMEnv.getEnv("ACCESSTBL")+" "+
				"SET PASSWD=?,"+
				"VERSION=VERSION+1 "+"WHERE ID=?" );
			pstm.setString(1, Helper.encodePwd( new_password1 ));
			pstm.setString(2, session.regID);

			pstm.executeUpdate( );

			// Password changed, notify the password manager
			PasswordManager pm = new PasswordManager(session.regID);
			pm.passwordChanged();

			// Run the proliferation script for this user
			String[] args = { 
				IMEnv.getEnv( "IMADMIN_HOME" )+"/proliferateuser.sh",
				"-u", session.regID };
			String[] env = { "HOME="+IMEnv.getEnv("HOME") };
			Helper.runCommand( args, env );
		}
		catch(SQLException e)
		{
			error_msg = "An SQL error occured while saving password";
		}
		catch(Throwable t)
		{
			error_msg = t.getMessage( );
		}

		return error_msg;
	}

	/**
	 Password check.
	
	 Checking of the password format according to some configuration parameters.
	 Got from IMEnv(CONF)/passwd.conf.

	 @param pw password that we want to check.
	 @exception Throwable if the password doesn't meet the configured rules
	*/
	public static void checkNewPassword( String pw ) throws Throwable
	{
		IMProperties ini = new IMProperties( );
		ini.recRead( IMEnv.getEnv( "CONF" ) + "/passwd.conf" );
		String value = ini.getProperty( "minimumlength" );

		if ( value != null ) 
		{
			int length=-1;
			try
			{
				length = Integer.parseInt( value );
			}
			catch(NumberFormatException e)
			{
			}
			if ( length > pw.length( ) )
				throw new Throwable("Invalid password: length must be at least "+length+" characters.");
		}

		if ( "true".equals( ini.getProperty( "useupper" ) ) )
		{
			if (pw.equals(pw.toLowerCase( )))
			{
				throw new Throwable("Invalid password: it must contain at least one upper case character.");
			}
		}

		if ( "true".equals( ini.getProperty( "uselower" ) ) )
		{
			if (pw.equals(pw.toUpperCase( )))
			{
				throw new Throwable("Invalid password: it must contain at least one lower case character.");
			}
		}

		if ( "true".equals( ini.getProperty( "usenumeric" ) ) )
		{
			int found = 0;
			for (int i=0 ; i<pw.length( ) && found==0 ; i++)
			{
				char c = pw.charAt( i );
				if ( '0' <= c && c <= '9' ) found = 1;
			}

			if (found==0)
			{
				throw new Throwable("Invalid password: it must contain at least one numeric character.");
			}
		}
		
	}


	/** 
	 Create all Javascript executed when submit button in clicked.

	 @param out JspWriter for output.
	 @param formName name of the form to submit.
	*/
	static public void writeSubmitJS(     javax.servlet.jsp.JspWriter out,
				String formName )
		throws java.io.IOException
	{
		out.println();
		out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		out.println("function formSubmit( op )");
		out.println("{");
		out.println("  self.document."+formName+".submit();" );
		out.println("}");
		out.println("</SCRIPT>");
		out.println();
	}

	/** 
	 Print form for changing password. It utilizes fields oldPwd, qn_PW1, qn_PW2.

	 @param session The servlet session.
	 @param regID Registration ID.
	 @param returnPage Passed to the exception raised when the user can't be read.
	 @param with_title the header cells is with id information or none
	*/
	static public void writeChangePasswordForm( 	
											IMSession session,
											String regID,
											String returnPage,
											boolean with_title
					)
		throws java.io.IOException,IMGeneralException
	{
		PreparedStatement stmt = null;
		ResultSet results = null;
		String user = null;
		JspWriter out = session.out;

		try
		{
			Connection con_init = IMEnv.getDB( );

			stmt = con_init.prepareStatement( "SELECT USERNAME FROM Access WHERE ID=?" );
			stmt.setString(1, regID);
			results = stmt.executeQuery();

			if (results.next())
				user = results.getString("USERNAME");

			results.close();

			if ( user == null )
				throw new IMGeneralException("Sorry, this user hasn't found in the database.",
							returnPage,"Change Password Exception",null);
		}
		catch(SQLException e)
		{
				throw new IMGeneralException("An error occured while getting data from the database.",
							returnPage,"Change Password Exception",null);
		}

		String formattedUsername = (new IMTypePN()).display(user);

		TableProperties prop = new TableProperties();

		String keyColor = prop.getColor( "PatEditRow" );
		String dataColor = prop.getColor( "PatEditData" );

		out.println( "<TABLE BORDER=1 cellpadding=0 cellspacing=0><TR>" );

		if ( with_title )
		{
			out.println( Helper.headerCell3D( "", "left", 2) );
			out.println( "</TR><TR>" );
			// user info
			out.print( "<TD bgcolor=\"" +  prop.getColor( "StudyRowShadow" ));
			out.println( "\" colspan=2 align=center>" );
			out.println( "<font size=+1><b>" );
			out.println( "Changing password for<BR>" );
			out.println( Helper.htmlEncode( regID ) + "</b></font></TD>" );
			out.println( "</TR><TR>" );
		}

		// detail
		out.println( "<TD bgcolor=\"" + keyColor + "\" valign=\"top\">Name<BR>&nbsp;</TD>" );
		out.println( "<TD bgcolor=\"" + dataColor + "\"><b>&nbsp;" +  formattedUsername + "</b></TD>" );
		out.println( "</TR><TR>" );
		out.println( "<TD bgcolor=\"" + keyColor + "\" valign=\"top\">Old Password</TD>" );
		out.print( "<TD bgcolor=\"" + dataColor + "\">" );
		out.println( "<INPUT TYPE=\"password\" NAME=\"oldPwd\"></TD>" );
		out.println( "</TR><TR>" );
		out.println( "<TD bgcolor=\"" + keyColor + "\" valign=\"top\">New Password</TD>" );
		out.print( "<TD bgcolor=\"" + dataColor + "\">" );
		out.println( "<INPUT TYPE=\"password\" NAME=\"qn_PW1\"></TD>" );
		out.println( "</TR><TR>" );
		out.println( "<TD bgcolor=\"" + keyColor + "\" valign=\"top\">Confirm Password</TD>" );
		out.print( "<TD bgcolor=\"" + dataColor + "\">" );
		out.println( "<INPUT TYPE=\"password\" NAME=\"qn_PW2\"></TD>" );
		out.println( "</TR><TR>" );

		// tail
		out.print( "<TD bgcolor=\"" +  prop.getColor( "StudyRowShadow" ));
		out.println( "\" nowrap colspan=2 align=right>" );
		out.println( "<BR>" );

		out.println("<INPUT type=\"hidden\" name=\"cOp\" value=\"Change Password\">");
		out.println("<INPUT TYPE=\"hidden\" NAME=\"cID\" VALUE=\"" + Helper.htmlEncode(regID) + "\">");

		out.print( "<A href=\"javascript:formSubmit('');\"" );
		out.print( " onMouseOver=\"window.status='Change Password'; return true;\">" );
		Button.printJsButton( session,"Change",  "");
		out.print( "</A>" );

		out.println( "&nbsp; &nbsp; &nbsp; &nbsp;<BR>&nbsp;</TD>" );

		if ( with_title )
		{
			out.println( "</TR><TR>" );
			out.print( "<TD colspan=2 height=18 bgcolor=\"" +  prop.getColor( "StudyRowShadow" )  );
			out.print( "\" background=\"" +  prop.getImage( "FieldBlock" ) + "\">" );
			out.println( "<IMG src=\"" +  prop.getImage( "Spacer" ) + "\"></td>" );
		}

		out.println( "</TR></TABLE>" );

	}

	static public void printMessage( JspWriter out,String msg, String tittle, boolean is_error )
		throws java.io.IOException
	{
		TableProperties prop = new TableProperties();
		
		out.println("<TABLE BORDER=1 cellpadding=0 cellspacing=0><TR>");
		if ( is_error )
			out.println( Helper.headerCell3D( tittle == null ? "Error" : tittle ) );
		else
			out.println( Helper.headerCell3D( tittle == null ? "Change Password" : tittle ) );

		out.println("</TR><TR><TD align=center><BR>");

		out.print("<FONT ");
		if ( is_error )
			out.print("COLOR=\"#FF0000\" ");
		out.print("SIZE=+1><B>&nbsp;" + msg + "&nbsp;</B></FONT></BR>&nbsp;");

		out.println("</TD></TR><TR>");
		out.print( "<TD height=18 bgcolor=\"" +  prop.getColor( "StudyRowShadow" )  );
		out.print( "\" background=\"" +  prop.getImage( "FieldBlock" ) + "\">" );
		out.println( "<IMG src=\"" +  prop.getImage( "Spacer" ) + "\"></td>" );
		out.println("</TR></TABLE>");
	}

	/**
	 Prints a form in case the password has to be changed.
	 @param session IMSession
	 @param user username
	 @param passwd password
	 @param msg message
	 @param returnImage title of the message
	 @param msg1 error message
	 @param returnPage URL to return to
 	*/

 	public static void writeChangePasswordForm( IMSession session,String user,
 		String passwd,String msg,String returnImage,String msg1, String returnPage )
 		throws java.io.IOException,IMException
	{
		JspWriter out = session.out;

		out.print("<HTML>");
		out.println("<HEAD><TITLE>Login - Change Password</TITLE>");
		out.println("<STYLE TYPE=\"text/css\">");
		out.println("A { text-decoration:none; }");
		out.println("TD {font-family: arial, helvetica, universe, sans-serif; font-weight: bold;}");
		out.println("</STYLE>");

		writeSubmitJS(out,"chpwForm");

		Table.printCommonScript(session);

		out.println("</HEAD>");

		out.println("<BODY bgcolor=\"white\" text=\"black\">");
 		TabBean tabbean = (TabBean)session.sessionStuff.get("tabbean");
		if(null != tabbean)
			tabbean.writeHeader( session, "White", true );

		out.println("<CENTER><BR><BR>");
		out.print("<FORM method=\"POST\" NAME=\"chpwForm\" ACTION=\"");
		out.print(session.httpx_host + "/main/login.jsp");
		out.println("\">");

		if(msg != null)
		{
			printMessage(out, msg, returnImage, false);
		}

		if(msg1 != null)
		{
			printMessage(out, msg1, null, true);
		}

		out.println("<BR><BR>");

		writeChangePasswordForm( session, user, null, true );

		out.println("<INPUT TYPE=\"hidden\" NAME=\"reg_user\" VALUE=\"" + Helper.htmlEncode(user) + "\">");
		out.println("<INPUT TYPE=\"hidden\" NAME=\"reg_passwd\" VALUE=\"" + Helper.htmlEncode(passwd) + "\">");
		out.println("<INPUT TYPE=\"hidden\" NAME=\"pwch\" VALUE=\"true\">");

		if(returnPage != null)
		{
			out.print("<INPUT TYPE=HIDDEN NAME=\"reg_dest\" VALUE=\"");
			out.print(Helper.htmlEncode( returnPage ));
			out.println("\">");
		}

		out.println("</FORM>");
		out.println("</CENTER></BODY></HTML>");
	}
}
