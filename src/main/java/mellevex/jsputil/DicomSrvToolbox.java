/*
 * Builds the HTML fragments shown on the server administration pages and saves the settings posted
 * back from them. The form builders read configuration files, environment values and session
 * variables, run shell commands for status, disk and version data, and return HTML strings;
 * printDICOMOptionsForm instead writes straight to the session's JspWriter. The save methods write
 * the files that the matching form builders read back, so form field names, stored keys and option
 * values must stay in step between each builder and its saver. Static initializers fill the lookup
 * tables and load, once, the properties file used by the registration methods. Most forms show
 * editable inputs and a submit button only when the session's regRights contains '@', and plain
 * text otherwise.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypeni;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MakeSpaceTask;
import mellevex.util.Syslog;
import mellevex.util.SystemConfig;
import mellevex.util.ValTokenizer;
import mellevex.util.VolumeChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 *	This class contains methods used in JSPs on
 *	Admin->Main Menu->Server Functions to build the various boxes on the display.
 */
public class DicomSrvToolbox
{
	/**
	 * Maps each two-letter preferred transfer syntax code to its label. printDICOMOptionsForm uses
	 * it for the read-only view and shows "SCU Defined" for a code it does not know; the editable
	 * select repeats the same codes and labels inline, so both places must be changed together.
	 */
	public final static Properties TRANSFER_SYNTAXES = new Properties();

	public static final String NAME_CLASSIC = "eRAD PACS Classic";
	public static final String NAME_ENTERPRISE = "eRAD PACS Enterprise";
	public static final String NAME_PAL = "eRAD PACS PAL";
	public static final String NAME_MISYS = "Misys IM";

	public static final String SHORT_NAME_CLASSIC = "Classic";
	public static final String SHORT_NAME_ENTERPRISE = "Enterprise";
	public static final String SHORT_NAME_PAL = "PAL";
	public static final String SHORT_NAME_MISYS = "Misys";

	/**
	 * Choices offered in the product type select, in list order. Only three full names are added,
	 * so the fourth full-name constant is never offered there, although it still has a short name
	 * below.
	 */
	public static final List<String> PRODUCT_NAMES;
	/**
	 * Maps each full product name to its short form. getShortProductType looks the configured name
	 * up here and gets null when it is none of the four keys.
	 */
	public static final Properties SHORT_PRODUCT_NAMES;

	static
	{
		// This value corresponds to a Preferred Transfer Syntax and is language
		// independent - all strings should be different!
		TRANSFER_SYNTAXES.setProperty( "xd", "SCU Defined" );
		TRANSFER_SYNTAXES.setProperty( "xb", "Prefer Big Endian Explicit VR" );
		TRANSFER_SYNTAXES.setProperty( "xe", "Prefer Little Endian Explicit VR" );
		TRANSFER_SYNTAXES.setProperty( "xi", "Prefer Little Endian Implicit VR" );
		TRANSFER_SYNTAXES.setProperty( "xB", "Only Big Endian Explicit VR" );
		TRANSFER_SYNTAXES.setProperty( "xE", "Only Little Endian Explicit VR" );
		TRANSFER_SYNTAXES.setProperty( "xI", "Only Little Endian Implicit VR" );

		PRODUCT_NAMES = new ArrayList<String>();
		SHORT_PRODUCT_NAMES = new Properties();

		PRODUCT_NAMES.add( NAME_CLASSIC );
		PRODUCT_NAMES.add( NAME_ENTERPRISE );
		PRODUCT_NAMES.add( NAME_PAL );

		SHORT_PRODUCT_NAMES.setProperty( NAME_CLASSIC, SHORT_NAME_CLASSIC );
		SHORT_PRODUCT_NAMES.setProperty( NAME_ENTERPRISE, SHORT_NAME_ENTERPRISE );
		SHORT_PRODUCT_NAMES.setProperty( NAME_PAL, SHORT_NAME_PAL );
		SHORT_PRODUCT_NAMES.setProperty( NAME_MISYS, SHORT_NAME_MISYS );
	}

	/**
	 * Bar and legend colours keyed by the segment names that getDiskUsage passes to
	 * diskUsageTable; any other name, such as the archive labels, falls back to "#505050".
	 */
	static Properties prpColor;
	/**
	 * dText and dVal are parallel arrays: dateTagOpt emits option i with value dVal[i] and label
	 * dText[i], so both must keep the same length and order. tText serves as both value and label
	 * in timeTagOpt.
	 */
	static String[] dText, dVal, tText;
	/**
	 * Loaded once, when the class is initialised; isServerRegistered and getRegistrationStatus
	 * read its "reginfo_retrived" key to find the file holding the registration data. No shown
	 * method reloads it, so later edits to the file are not seen by a running class.
	 */
	private static IMProperties IBSETENVPRP;

	static
	{
		prpColor = new Properties();
		prpColor.setProperty( "System", "#000000" );
		prpColor.setProperty( "Data", "#c00000" );
		prpColor.setProperty( "Processed", "#00c000" );
		prpColor.setProperty( "Cache", "#0000c0" );
		prpColor.setProperty( "Free", "#c0c0c0" );
		dText = new String[]{ "", "YYYY", "yy", "MMM", "mm", "dd" };
		dVal = new String[]{ " ", "Y", "y", "M", "m", "d" };
		tText = new String[]{ "", "hh:mm", "hh:mm:ss" };
		IBSETENVPRP = new IMProperties();
		IBSETENVPRP.recRead( "/etc/mellevex-base/setenv.prp", 1 );
	}

	/**
	 * Builds a stacked horizontal bar followed by a legend. The outer table is 500 px wide and the
	 * bar inside it is scaled by total1k / largestTotal, so the disk with the largest total fills
	 * all 500 px and smaller disks are drawn shorter on the same scale. part holds whole
	 * percentages of this disk, so each segment is part * 5 * ratio px, five pixels per percent at
	 * full scale. Example: total1k 50000 and largestTotal 100000 give ratio 0.5 and a 250 px bar;
	 * a 40 % part gets 40 * 5 * 0.5 = 100 px.
	 */
	public static String diskUsageTable( String[] name, long[] part1k, long[] part, long total1k, long largestTotal )
		throws IOException
	{
		StringBuffer sb = new StringBuffer();
		long totlen;
		long x;
		double ratio;

		// Callers pass a positive largestTotal that is at least total1k; getArchiveUsage passes
		// the same value for both, so its ratio is exactly 1 and its bar is full width.
		ratio = (double)total1k / largestTotal;
		totlen = (long)( 500.0 * ratio );
		sb.append( "<TABLE border=0 width=500 cellpadding=0 cellspacing=0><TR><TD>\n" );
		sb.append( "<TABLE border=0 width=\"" + totlen + "\" height=\"20\" cellpadding=0 cellspacing=0><TR>\n" );
		for( int i = 0; i < name.length; i++ )
		{
			// The cast truncates toward zero, so a segment worth under one pixel gets width 0
			// here.
			x = (long)( part[i] * 5L * ratio );
			// A part whose percentage rounded down to 0 but which still has some size is forced to
			// one pixel so it stays visible; a part of size 0 gets no cell at all.
			if( part[i] == 0 && part1k[i] > 0 ) x = 1;
			if( x > 0 )
			{
				sb.append( "<TD bgcolor=\"" + prpColor.getProperty( name[i], "#505050" ) + "\" width=\"" );
				sb.append( x );
				sb.append( "\"><IMG src=\"/cases/art/spacer.gif\" width=\"" );
				sb.append( x );
				sb.append( "\" height=\"20\" border=none></TD>\n" );
			}
		}
		sb.append( "</TR></TABLE></TD></TR></TABLE><BR>" );

		// The legend lists every part, including those with no bar cell, with its size in
		// megabytes (part1k / 1024, truncated) and its percentage in the same colour as its bar
		// segment.
		sb.append( "<TABLE border=0 width=\"300\">\n" );
		for( int i = 0; i < name.length; i++ )
		{
			sb.append( "<TR><TD bgcolor=\"" + prpColor.getProperty( name[i], "#505050" ) + "\" width=\"20\">\n" );
			sb.append( "<IMG src=\"/cases/art/spacer.gif\" width=\"20\" height=\"20\" border=none></TD>\n" );
			sb.append( "<TD>&nbsp;&nbsp;&nbsp;") ;
			sb.append( name[i] );
			sb.append( "</TD>\n" );
			sb.append( "<TD align=right> " );
			sb.append( part1k[i] / 1024 );
			sb.append( "&nbsp;M</TD>\n" );
			sb.append( "<TD align=right> " );
			sb.append( part[i] );
			sb.append( "&nbsp;%</TD></TR>\n" );
		}
		// The total row always prints 100 %, whatever the parts add up to; with integer
		// percentages from the callers the listed parts can sum to less.
		sb.append( "<TR><TD bgcolor=\"#ffffff\" width=\"20\">\n" );
		sb.append( "<IMG src=\"/cases/art/spacer.gif\" width=\"20\" height=\"20\" border=none></TD>\n" );
		sb.append( "<TD>&nbsp;&nbsp;&nbsp;Total </TD>\n" );
		sb.append( "<TD align=right> " );
		sb.append( total1k / 1024 );
		sb.append( "&nbsp;M</TD>\n" );
		sb.append( "<TD align=right> 100&nbsp;%</TD></TR></TABLE><BR>\n" );
		return sb.toString();
	}

	/**
	 * Runs HOME/component/<component>/ctrl with the argument "status", passing HOME as the only
	 * environment variable, and puts the script's output in the status column. The third column
	 * holds a link back to srvinfo.jsp carrying p_op=Restart and the component name, or plain text
	 * when the status is "DISABLED". When runFile exists, its modification time is added as a last
	 * column.
	 */
	public static String serverStatusRow( IMSession sess,
		String component, String title, String href, String hrefTitle, String runFile )
		throws IOException
	{
		StringBuffer out = new StringBuffer();
		String[] args;
		String res, ts;
		String[] envp;

		args = new String[2];
		args[0] = IMEnv.getEnv( "HOME" ) + "/component/" + component + "/ctrl";
		args[1] = "status";
		envp = new String[1];
		envp[0] = "HOME=" + IMEnv.getEnv( "HOME" );
		res = Helper.runCommand( args, envp );
		// A null result from runCommand is treated as an empty status so the trim and
		// concatenation below still work.
		if( res == null ) res = "";
		ts = getPrintableFileTime( runFile );

		out.append( "<TR><TD>" );
		// href and hrefTitle are optional together: the anchor and its onMouseOver status text are
		// written only when href is non-null.
		if( href != null ) out.append( "<A HREF=\"" + href + "\" onMouseOver=\"window.status='" + hrefTitle + "'; return true;\">" );
		out.append( title );
		if( href != null ) out.append( "</A>" );
		out.append( ":</TD><TD>" + res + "</TD><TD>" );
		// Only a status that is exactly "DISABLED" after trimming suppresses the restart link; any
		// other text, including an empty one, gets the link.
		if( "DISABLED".equals( res.trim() ) ) out.append( "<font color=\"%000000\">Restart</font>" );
		else
		{
			out.append( "<A href=\"srvinfo.jsp?p_op=Restart&p_cmp=" + component + "\">"
				+ Button.getJsButton( sess, "Restart", "" ) + "</A>" );
		}
		out.append( "</TD>" );
		// With no run file the row has no timestamp cell, so rows in the same table can have
		// different cell counts.
		if( ts != null ) out.append( "<TD colspan=2>" + ts + "</td>" );
		out.append( "</TR>\n" );
		return out.toString();
	}

	/**
	 * Variant for rows whose title is plain text rather than a link.
	 */
	public static String serverStatusRow( IMSession sess,
		String component, String title, String runFile )
		throws IOException
	{
		return serverStatusRow( sess, component, title, null, null, runFile );
	}

	/**
	 * Returns the file's last-modified time in the pattern "MMM d, yyyy HH:mm:ss z", using the
	 * JVM's default locale and time zone, or null when the file does not exist. Every Throwable,
	 * including the NullPointerException that new File(null) throws, is swallowed and also yields
	 * null, so callers only test for null.
	 */
	public static String getPrintableFileTime( String fileName )
	{
		String ts=null;
		File f;
		long lm;
		SimpleDateFormat sdf;

		try
		{
			f = new File( fileName );
			if( f.exists() )
			{
				lm = f.lastModified();
				// A new SimpleDateFormat is made per call because that class is not thread-safe
				// and these methods serve concurrent requests.
				sdf = new SimpleDateFormat( "MMM d, yyyy HH:mm:ss z" );
				ts = sdf.format( new Date( lm ) );
			}
		}
		catch( Throwable t ) {}
		return ts;
	}

	/**
	 * Emits one OPTION per entry of dVal, marking SELECTED the one whose value equals c. c must be
	 * non-null, since c.equals is called on it. The output starts with a newline so it can be
	 * appended right after a SELECT tag.
	 */
	public static String dateTagOpt( String c )
	{
		StringBuffer ret = new StringBuffer( "\n" );
		for( int i = 0; i < dVal.length; i++ )
			ret.append( "<OPTION VALUE=\"" + dVal[i] + "\""
				+ ( c.equals( dVal[i] ) ? " SELECTED" : "" ) + ">" + dText[i] + "\n" );
		return ret.toString();
	}

	/**
	 * The options carry no VALUE attribute, so the browser submits the label text itself; the
	 * SELECTED match is also made on that text. getDateFormattingForm always passes one of the
	 * three tText entries, so exactly one option is selected there.
	 */
	public static String timeTagOpt( String c )
	{
		StringBuffer ret = new StringBuffer( "\n" );
		for( int i = 0; i < tText.length; i++ )
			ret.append( "<OPTION " + ( c.equals( tText[i] ) ? " SELECTED" : "" ) + ">" + tText[i] + "\n" );
		return ret.toString();
	}

	/**
	 * Builds one OPTION whose value is val, marked selected when val equals selectedVal. val must
	 * be non-null; a null selectedVal simply selects nothing.
	 */
	public static String getOption( String val, String text, String selectedVal )
	{
		StringBuffer buf;
		buf = new StringBuffer();
		buf.append( "<OPTION VALUE=\"" + val + "\"" );
		if( val.equals( selectedVal ) ) buf.append( "selected" );
		buf.append( ">" + text + "\n" );
		return buf.toString();
	}

	/**
	 * Reads the fields that printDICOMOptionsForm posts, converts each through a DeviceConfig
	 * convert call with a field label and, for integers, two bounds, and sets them on a fresh
	 * SystemConfig. Any exception from a conversion propagates before cfg.save(), so nothing is
	 * saved or logged for a rejected form. After saving, one audit line is sent to syslog.
	 */
	public static void saveConfQR( HttpServletRequest req, String logname, Syslog syslog )
		throws IMException
	{
		SystemConfig cfg;
		String port, portTls, ae, ts, pdu, sto, rto, hgi, eme, arch;
		StringBuffer lgParam;
		cfg = new SystemConfig();
		port = req.getParameter( "port" );
		// Both ports are bounded to 0..0xFFFF, the 16-bit port range, 0..65535.
		cfg.setPortTCP( DeviceConfig.convert2Int( port, "TCP Port", 0, 0xFFFF ) );
		portTls = req.getParameter( "portTLS" );
		cfg.setPortTLS( DeviceConfig.convert2Int( portTls, "TLS Port", 0, 0xFFFF ) );
		ae = req.getParameter( "ae" );
		cfg.setAETitle( DeviceConfig.convert2AE( ae, "Storage AE" ) );
		arch = req.getParameter( "arch" );
		cfg.setArchiveAETitle( DeviceConfig.convert2AE( arch, "Archive Query AE" ) );
		ts = req.getParameter( "ts" );
		cfg.setPreferredTS( DeviceConfig.convert2TS( ts, "Preferred transfer syntax" ) );
		pdu = req.getParameter( "pdu" );
		cfg.setMaxPDU( DeviceConfig.convert2Int( pdu, "PDU size", 0, Integer.MIN_VALUE ) );
		sto = req.getParameter( "sendto" );
		cfg.setSendTimeout( DeviceConfig.convert2Int( sto, "Send timeout", 0, Integer.MIN_VALUE ) );
		rto = req.getParameter( "recvto" );
		cfg.setReceiveTimeout( DeviceConfig.convert2Int( rto, "Receive timeout", 0, Integer.MIN_VALUE ) );
		cfg.setConnectionTimeout( DeviceConfig.convert2Int( req.getParameter( "conto" ), "Connection timeout", 0, Integer.MIN_VALUE ) );
		cfg.setWaitTimeout( DeviceConfig.convert2Int( req.getParameter( "waitto" ), "Wait timeout", 0, Integer.MIN_VALUE ) );
		cfg.setQueryRetrieveLimit( DeviceConfig.convert2Int( req.getParameter( "querylimit" ), "Query/Retrieve limit", 0, Integer.MIN_VALUE ) );
		// The storescu flags are stored as submitted, with no conversion or check here.
		cfg.setStorescuFlags( req.getParameter( "storescu" ) );
		hgi = req.getParameter( "cbQRcaseMode" );
		// A checkbox is sent only when checked, with value "true"; unchecked it is absent and
		// getParameter returns null. Checked stores 2 and unchecked 1; printDICOMOptionsForm shows
		// the box checked whenever the stored value is not 1, so the setting survives a round
		// trip.
		cfg.setCaseInsensitive( "true".equals( hgi ) ? 2 : 1 );
		eme = req.getParameter( "cbQRemptyMatching" );
		// The opposite encoding to case mode: checked stores 1 and unchecked 2, and
		// printDICOMOptionsForm checks the box only when the stored value is exactly 1.
		cfg.setEmptyMatching( "true".equals( eme ) ? 1 : 2 );
		cfg.save();
		// The audit line is space separated, with each value passed through Syslog.logValue, in
		// this order: log name, TCP port, TLS port, storage AE, archive AE, transfer syntax, PDU,
		// receive timeout, send timeout and the two checkbox values. Connection timeout, wait
		// timeout, query limit and storescu flags are not logged. The trailing dashes pad the line
		// with empty fields.
		lgParam = new StringBuffer();
		lgParam.append( "INFO ADMIN" );
		lgParam.append( " serverdicom" );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( logname ) );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( port ) );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( portTls ) );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( ae ) );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( arch ) );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( ts ) );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( pdu ) );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( rto ) );	// recvto
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( sto ) );	// sendto
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( hgi ) );
		lgParam.append( ' ' ); lgParam.append( Syslog.logValue( eme ) );
		lgParam.append( " - - - - - - - - - - - - - - - - - - - - - - - -" );
		syslog.syslog( 6, lgParam.toString() );
	}

	/**
	 * Builds the whole text of CONF/security.rec from the two arguments. The optSecure line is
	 * included only when oS is non-null. oT must be non-empty and pass Helper.containsOnly against
	 * "0..9", otherwise IMGeneralException is thrown before anything is written and the old file
	 * stays as it was. Example: oS "Auto" and oT "30" give the lines optSecure="Auto" and
	 * optTimeout="30".
	 */
	public static void saveSecurityRec( String oS, String oT )
		throws IMGeneralException
	{
		String ret;

		ret = "";
		if( oS != null )
			ret += "optSecure=\"" + oS + "\"\n";
		if( oT != null && oT.length() > 0 && Helper.containsOnly( oT, "0..9" ) )
			ret += "optTimeout=\"" + oT + "\"\n";
		else
			throw new IMGeneralException( "The timeout may contain only number.",
				"imadmin/dicomsrv.jsp", "Security config Error",null );
		Helper.writeTextFile( IMEnv.getEnv( "CONF" ) + "/security.rec", ret );
	}

	/**
	 * Reads HL7_VAR/server.cfg. When nothing is loaded, because the file is missing or empty, the
	 * returned object holds the defaults: HL7 off, port 7532 and blank application and facility
	 * IDs. The defaults exist only in memory until saveHL7Config writes them.
	 */
	public static IMProperties readHL7Config()
	{
		IMProperties imprp;
		String file;

		file = IMEnv.getEnv( "HL7_VAR" ) + "/server.cfg";
		imprp = new IMProperties();
		imprp.recRead( file );
		if( imprp.isEmpty() )
		{
			imprp.setProperty( "HL7_TOGGLE", "off" );
			imprp.setProperty( "HL7_PORT", "7532" );
			imprp.setProperty( "HL7_APP_ID", "" );
			imprp.setProperty( "HL7_FAC_ID", "" );
		}
		return imprp;
	}

	/**
	 * Merges the four values into the current configuration, so any other keys in server.cfg are
	 * kept, and writes it back. It then rewrites only the first line of the HL7 device config file
	 * as "LOCAL - - - <app> <fac>" and keeps every line after it. Example: app "RIS", fac "" and
	 * an existing file "old\nA\nB\n" give "LOCAL - - - RIS -\nA\nB\n".
	 */
	public static void saveHL7Config( String toggle, String port, String app, String fac )
	{
		String file, cfg;
		IMProperties imprp;
		StringBuffer sb;

		file = IMEnv.getEnv( "HL7_VAR" ) + "/server.cfg";
		imprp = readHL7Config();
		imprp.setProperty( "HL7_TOGGLE", toggle );
		imprp.setProperty( "HL7_PORT", port );
		imprp.setProperty( "HL7_APP_ID", app );
		imprp.setProperty( "HL7_FAC_ID", fac );
		imprp.recWrite( file );
		sb = new StringBuffer();
		sb.append( "LOCAL - - - " );
		// Blank IDs become "-" only in the device line, after the properties were written, so
		// server.cfg still stores the empty strings.
		if( "".equals( app ) ) app = "-";
		if( "".equals( fac ) ) fac = "-";
		sb.append( app + " " + fac + "\n" );
		cfg = Helper.readTextFile( IMEnv.getEnv( "HL7_DEVICE_CONFIG" ) );
		// A missing device file is treated as a single newline, so the substring below is empty
		// and the new file holds only the LOCAL line.
		if( cfg == null ) cfg = "\n";
		// Drops everything up to and including the first newline. A file with no newline gives
		// indexOf -1, so substring(0) keeps the whole old content after the new LOCAL line.
		sb.append( cfg.substring( cfg.indexOf( '\n' ) + 1 ) );
		Helper.writeTextFile( IMEnv.getEnv( "HL7_DEVICE_CONFIG" ), sb.toString() );
	}

	/**
	 * Reads CONF/system.rec afresh on every call; nothing is cached.
	 */
	public static IMProperties readSystemRec()
	{
		IMProperties imprp;

		imprp = new IMProperties();
		imprp.recRead( IMEnv.getEnv( "CONF" ) + "/system.rec" );
		return imprp;
	}

	/**
	 * Both values are parsed as int on the untrimmed text before anything is written. Text that is
	 * null or not a number throws an unchecked NumberFormatException, and a negative value throws
	 * IMException; in either case system.rec is untouched. The trimmed value is what gets stored.
	 */
	public static void saveSystemRec( String tlock, String curlTimeout ) throws IMException
	{
		IMProperties imprp;
		String[] args;
		String[] envp;

		imprp = readSystemRec();

		if( Integer.parseInt( tlock ) < 0 )
			throw new IMException();
		imprp.setProperty( "SYSTEM_LOCK_TIMEOUT", tlock.trim() );

		if( Integer.parseInt( curlTimeout ) < 0 )
			throw new IMException(); 
		imprp.setProperty( "CURL_TIMEOUT", curlTimeout.trim() );

		imprp.recWrite( IMEnv.getEnv( "CONF" ) + "/system.rec" );

		// After writing, runs DOTCOM_HOME/proliferate.sh -f with the path of system.rec and HOME
		// as the only environment variable; its output is not used.
		args = new String[3];
		args[0] = IMEnv.getEnv( "DOTCOM_HOME" ) + "/proliferate.sh";
		args[1] = "-f";
		args[2] = IMEnv.getEnv( "CONF" ) + "/system.rec";
		envp = new String[1];
		envp[0] = "HOME=" + IMEnv.getEnv( "HOME" );

		Helper.runCommand( args, envp );
	}

	/**
	 * Starts from an empty property set, not from the existing edit.cfg, adds only the non-null
	 * arguments and writes the file only when at least one was given, so two nulls leave the file
	 * unchanged.
	 */
	public static void saveEditCfg( String editMode, String correctionMode )
	{
		IMProperties imprp;

		imprp = new IMProperties();
		if( editMode != null )
			imprp.setProperty( "EditMode", editMode );
		if( correctionMode != null )
			imprp.setProperty( "CorrectionMode", correctionMode );
		if( !imprp.isEmpty() )
			imprp.recWrite( IMEnv.getEnv( "IFACE_VAR" ) + "/edit.cfg" );
	}

	/**
	 * Writes CONF/daily.rec from scratch, one quoted line per argument that is non-null and not
	 * blank after trimming; the value is stored trimmed. With all four empty the file is written
	 * with empty content. getRegularTasksForm reads the same four keys back.
	 */
	public static void saveDailyRec( String f, String s, String o, String l )
	{
		String ret;

		ret = "";
		if( null != f && f.trim().length() > 0 )
			ret += "PurgeFinal=\"" + f.trim() + "\"\n";
		if( null != s && s.trim().length() > 0 )
			ret += "PurgeStudy=\"" + s.trim() + "\"\n";
		if( null != o && o.trim().length() > 0 )
			ret += "PurgeOrder=\"" + o.trim() + "\"\n";
		if( null != l && l.trim().length() > 0 )
			ret += "PurgeLimit=\"" + l.trim() + "\"\n";
		Helper.writeTextFile( IMEnv.getEnv("CONF")+"/daily.rec", ret );
	}

	/**
	 * Reads limit.conf first so any other keys in it survive. Both arguments are parsed before any
	 * change; if either is not an integer, IMException is thrown and nothing is written. Only
	 * positive values replace the stored ones, zero or negative keep the old value, yet the file
	 * is rewritten in every successful case. Example: a "12" and b "0" set SAFETY_FREE_LIMIT to 12
	 * and leave MINIMAL_CACHE_SIZE as it was.
	 */
	public static void saveLimitConf( String a, String b )
		throws IMException
	{
		IMProperties imprp;
		int a1, b1;

		imprp = new IMProperties();
		imprp.recRead( IMEnv.getEnv( "CONF" ) + "/limit.conf" );

		a1 = -1;
		try
			{ a1 = Integer.parseInt( a ); }
		catch( Throwable r ) { throw new IMException(); }
		b1 = -1;
		try
			{ b1 = Integer.parseInt( b ); }
		catch( Throwable r ) { throw new IMException(); }

		if( a1 > 0 )
			imprp.setProperty( "SAFETY_FREE_LIMIT", String.valueOf( a1 ) );
		if( b1 > 0 )
			imprp.setProperty( "MINIMAL_CACHE_SIZE", String.valueOf( b1 ) );
		imprp.recWrite( IMEnv.getEnv( "CONF" ) + "/limit.conf" );
	}

	/**
	 * Writes the text exactly as given; getInstitutionInfoForm reads it back and HTML-encodes it
	 * for the textarea.
	 */
	public static void saveInstitution( String s )
	{
		Helper.writeTextFile( IMEnv.getEnv( "CONF" ) + "/institution", s );
	}

	/**
	 * Writes the text exactly as given; getLocalIPsForm reads it back and HTML-encodes it for the
	 * textarea.
	 */
	public static void saveLocalIPsCfg( String s )
	{
		Helper.writeTextFile( IMEnv.getEnv( "CONF" ) + "/localIPs.cfg", s );
	}

	/**
	 * Stops the component through its ctrl script and waits for that command, pauses two seconds,
	 * then starts it again. The same args array is reused with only its second element changed.
	 */
	public static void restart( String component ) throws IOException
	{
		String[] args, envp;
		String home;

		home = IMEnv.getEnv( "HOME" );
		envp = new String[1];
		envp[0] = "HOME=" + home;
		args = new String[2];
		args[0] = home + "/component/" + component + "/ctrl";
		args[1] = "stop";
		Helper.runCommand( args, envp );
		// An interrupt during the pause is ignored and the start then runs at once.
		try { Thread.sleep( 2000 ); } catch( InterruptedException ie ) {}
		args[1] = "start";
		// Runtime.exec returns without waiting, so the request finishes while the component is
		// still starting.
		Runtime.getRuntime().exec( args, envp );		// Use asynchronous execution here
	}

	/**
	 * The heading uses ProductName from the GUI configuration, and the "up since" line is the
	 * modification time of RUN/medsrv.run, left out when that file is missing. Three rows follow,
	 * for the dicom, hl7 and taskd components; only the task queue row links to taskd.jsp.
	 */
	public static String getServerStatus( IMSession sess )
		throws IOException
	{
		StringBuffer out = new StringBuffer();
		String str;

		out.append( "&nbsp;<H3>" + IMEnv.getConfigProperty( IMEnv.GUI_CONF, "ProductName", NAME_CLASSIC ) + " Server status:</H3>" );
		str = getPrintableFileTime( IMEnv.getEnv( "RUN" ) + "/medsrv.run" );
		if( str != null )
			out.append( "<H4>The server is up since: " + str + "</H4>" );
		out.append( "<TABLE bgcolor=\"#E0E0E0\">" );
		out.append( serverStatusRow( sess, "dicom", "Dicom storage server", IMEnv.getEnv( "DICOM_PID" ) ) );
		out.append( serverStatusRow( sess, "hl7", "HL7 message server", IMEnv.getEnv( "HL7_PID" ) ) );
		out.append( serverStatusRow( sess, "taskd", "Task Queue server", "taskd.jsp", "Show queues",
			IMEnv.getEnv( "TASKD_HOME" ) + "/taskd.pid" ) );
		out.append( "</TABLE>" );
		return out.toString();
	}

	/**
	 * Shows a heading with the time of VAR/disk_info, then either an in-progress note, when the
	 * diskCheckSpaceInProgress marker file exists, or two links that request a new calculation
	 * (d_op=updateDU, or updateAndClean to also clean data). MakeSpaceTask.parseDiskInfo gives,
	 * per category CACHE, PROCESSED and DATA, a map from disk name to that disk's values. A first
	 * pass finds the largest TOTAL across all records so every bar shares one scale; a second pass
	 * draws one table per disk.
	 */
	public static String getDiskUsage()
	{
		File f;
		String ts;
		StringBuffer out = new StringBuffer();

		f = new File( IMEnv.getEnv( "VAR" ) + "/diskCheckSpaceInProgress" );
		ts = getPrintableFileTime( IMEnv.getEnv( "VAR" ) + "/disk_info" );
		out.append( "&nbsp;" );
		out.append( "<H3>Disk Usage " + ( ts == null ? "" : "<font size=+0>(" + ts + ")</font>" ) + ":" );
		if( f.exists() )
			out.append( "<font size=-1 color=brown><BR>(recalculation in progress)</font>" );
		else out.append( "<font size=-1><BR><BR><a href='srvinfo.jsp?d_op=updateDU'>Update disk usage information</a>"
			+ "<BR><a href='srvinfo.jsp?d_op=updateAndClean'>Update disk usage information and clean unnecessary data</a></font>" );
		out.append( "</H3>" );
		try
		{
			// Any Throwable while parsing or drawing is logged and replaced by the "No Info
			// Available" line; the heading and any disk tables already appended stay in the
			// output.
			Map<String,Map<String, Properties>> all = MakeSpaceTask.parseDiskInfo();
			// The disks shown are the union of the disk names found in the three categories; a
			// disk appears once even when listed in several.
			Set<String> includedDisks = new HashSet<String>();
			Map<String, Properties> cache = all.get( "CACHE" );
			Map<String, Properties> processed = all.get( "PROCESSED" );
			Map<String, Properties> data = all.get( "DATA" );
			// A missing category is replaced by an empty map so the per-disk lookups below simply
			// return null.
			if( cache == null ) cache = new HashMap<String, Properties>();
			else
				includedDisks.addAll( cache.keySet() );
			if( processed == null ) processed = new HashMap<String, Properties>();
			else
				includedDisks.addAll( processed.keySet() );
			if( data == null ) data = new HashMap<String, Properties>();
			else
				includedDisks.addAll( data.keySet() );
			// Stays -1 unless some TOTAL parses to a larger number. Long.parseLong(null) throws
			// NumberFormatException, so a record without TOTAL is skipped by the catch below.
			long largestTotal = -1;
			for( String disk : includedDisks )
			{
				Properties diskCache = cache.get( disk );
				Properties diskProcessed = processed.get( disk );
				Properties diskData = data.get( disk );
				Properties[] curDisks = new Properties[] { diskCache, diskProcessed, diskData };
				for( int curDiskInd = 0; curDiskInd < 3; curDiskInd++ )
				{
					if( curDisks[ curDiskInd ] != null )
					{
						try
						{
							long new_value = Long.parseLong(curDisks[curDiskInd].getProperty("TOTAL"));
							if (new_value>largestTotal) largestTotal = new_value;
						}
						catch( NumberFormatException e )
						{
						}
					}
				}
			}
			// TOTAL, USED and FREE come from whichever category record is read last, in the order
			// cache, processed, data, each later record overwriting the earlier ones; MYUSED is
			// kept per category, index 0 cache, 1 processed, 2 data. A disk is drawn only when
			// TOTAL, USED and FREE all parsed from some record.
			for( String disk : includedDisks )
			{
				long total = -1, used = -1, free = -1;
				long[] myused = { 0, 0, 0 };
				Properties diskCache = cache.get( disk );
				Properties diskProcessed = processed.get( disk );
				Properties diskData = data.get( disk );
				Properties[] curDisks = new Properties[] { diskCache, diskProcessed, diskData };
				for( int curDiskInd = 0; curDiskInd < 3; curDiskInd++ )
					if( curDisks[ curDiskInd ] != null )
					{
						try
							{ total = Long.parseLong( curDisks[ curDiskInd ].getProperty( "TOTAL" ) ); }
						catch( NumberFormatException e )
							{}
						try
							{ used = Long.parseLong( curDisks[ curDiskInd ].getProperty( "USED" ) ); }
						catch( NumberFormatException e )
							{}
						try
							{ free = Long.parseLong( curDisks[ curDiskInd ].getProperty( "FREE" ) ); }
						catch( NumberFormatException e )
							{}
						try
							{ myused[curDiskInd] = Long.parseLong( curDisks[ curDiskInd ].getProperty( "MYUSED" ) ); }
						catch( NumberFormatException e )
							{}
					}
				if( free != -1 && used != -1 && total != -1 )
				{
					// The system share is the disk's used space minus what the three categories
					// use. Example: total 1000, used 600, free 400, cache 100, processed 50 and
					// data 200 give system 250, and integer percentages 25, 20, 5, 10 and 40 for
					// System, Data, Processed, Cache and Free.
					long u = used - myused[0] - myused[1] - myused[2];
					out.append( "<h4>Disk " + disk + "</h4>" );

					// The segment names must match prpColor's keys to get their colours. A disk
					// whose TOTAL is 0 makes these divisions throw ArithmeticException, which the
					// outer catch turns into the "No Info Available" message.
					out.append( diskUsageTable( new String[]{ "System", "Data", "Processed", "Cache", "Free" },
						new long[]{ u, myused[2], myused[1], myused[0], free }, new long[]{ u * 100 / total, myused[2] * 100 / total, myused[1] * 100 / total, myused[0] * 100 / total, free * 100 / total },
						total, largestTotal ) );
				}
			}
		}
		catch( Throwable e )
		{
			Helper.DEBUG( "DicomSrvToolbox.getDiskUsage", Helper.throwable2String( e ) );
			out.append( "<font color=red><h3>No Info Available</font>" );
		}
		return out.toString();
	}

	/**
	 * The two limits are layered: environment values first, then any value in CONF/limit.conf
	 * replaces them, and 10 and 15 are used when both are missing. The try lets a failure while
	 * storing the environment values pass, so the file and the fixed fallbacks still apply.
	 */
	public static String getDiskLimitForm( IMSession sess )
	{
		IMProperties imprp;
		String a, b;
		boolean support;
		StringBuffer out = new StringBuffer();

		imprp = new IMProperties();
		try
		{
			imprp.setProperty( "SAFETY_FREE_LIMIT", IMEnv.getEnv( "SAFETY_FREE_LIMIT" ) );
			imprp.setProperty( "MINIMAL_CACHE_SIZE", IMEnv.getEnv( "MINIMAL_CACHE_SIZE" ) );
		}
		catch( Throwable t )
		{}
		imprp.recRead( IMEnv.getEnv( "CONF" ) + "/limit.conf" );
		a = imprp.getProperty( "SAFETY_FREE_LIMIT" );
		b = imprp.getProperty( "MINIMAL_CACHE_SIZE" );
		if( a == null ) a = "10";
		if( b == null ) b = "15";
		// Users whose regRights contain '@' get a form with text inputs named freelimit and
		// mincache and a Change button sending d_op; others see the values as plain text.
		if( sess.regRights.indexOf( "@" ) > -1 )
			support = true;
		else support = false;
		out.append( "&nbsp;" );
		out.append( "<H3>Disk Limit Settings</H3>" + ( support ? "<FORM METHOD=POST>" : "" ) + "\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		// Both inputs allow at most two characters, so only values up to 99 can be typed; both are
		// shown as percentages.
		out.append( "<TD>Safety free limit:</TD><TD>"
			+ ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"freelimit\" VALUE=\"" + a + "\" SIZE=2 MAXLENGTH=2>" : a ) + " %</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Minimal cache size:</TD><TD>"
			+ ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"mincache\" VALUE=\"" + b + "\" SIZE=2 MAXLENGTH=2>" : b ) + " %</TD>\n" );
		out.append( "</TR>\n" );

		if( support )
		{
			out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
			out.append( "<TD>&nbsp;</TD>\n" );
			out.append( "<TD>\n" );
			out.append( "<script language=\"JavaScript\">getInputButton(\"Change\", \"d_op\", \"Change\");</script>\n" );
			out.append( "</TD>\n" );
			out.append( "</TR>\n" );
		}
		out.append( "</TABLE>\n" );
		if( support ) out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * Returns an empty string unless ARCHIVE_VAR/archive.cfg has Archive=yes. Otherwise it runs df
	 * -P -k on ARCHIVE_DIR/<MountPoint> and reads the second line of the POSIX output, whose
	 * fields are filesystem, size, used, available and capacity, all sizes in 1 KB blocks.
	 * Example: fields "dev 1000000 250000 750000 25%" give total 1000000, used 250000, free 750000
	 * and parts 25 % and 75 %.
	 */
	public static String getArchiveUsage() throws IOException
	{
		IMProperties imprp;
		StringBuffer out = new StringBuffer();
		String mtpt, s;
		long total, u, f, p[], v[];

		imprp = new IMProperties();
		imprp.recRead( IMEnv.getEnv( "ARCHIVE_VAR" ) + "/archive.cfg" );
		if( !"yes".equals( imprp.getProperty( "Archive", "no" ) ) )
			return "";
		out.append( "&nbsp;" );
		out.append( "<H3>Archive Disk Usage Information</H3>" );
		mtpt = IMEnv.getEnv( "ARCHIVE_DIR" ) + "/" + imprp.getProperty( "MountPoint", "" );
		s = Helper.runCommand( new String[]{ "df", "-P", "-k", mtpt }, null );
		StringTokenizer st = new StringTokenizer( s, "\n" );
		// Skips the df header line; if df prints fewer lines or fields than expected, nextToken
		// throws NoSuchElementException, which this method does not catch.
		st.nextToken();
		s = st.nextToken();
		st = new StringTokenizer( s );
		st.nextToken();
		total = Long.parseLong( st.nextToken() );
		u = Long.parseLong( st.nextToken() );
		f = Long.parseLong( st.nextToken() );
		s = st.nextToken();
		// Drops the trailing "%" of the capacity field before parsing it.
		s = s.substring( 0, s.length() - 1 );
		p = new long[]{ Long.parseLong( s ), 100 - Long.parseLong( s ) };
		v = new long[]{ u, f };
		// Passes total as both the disk total and the largest total, so the archive bar is always
		// full width.
		out.append( diskUsageTable( new String[]{ "Archived Data", "Free" }, v, p, total, total ) );
		return out.toString();
	}

	/**
	 * Shows the predicted annual study count and size from VolumeChecker; the size is passed as
	 * text to the display formatting of the IMType registered for "SSIZ", with the remaining
	 * arguments null.
	 */
	public static String getVolumeInformation() throws IOException
	{
		StringBuffer sb = new StringBuffer();

		sb.append( "&nbsp;" );
		sb.append( "<H3>Volume Information</H3>" );
		sb.append( "<TABLE bgcolor=\"#E0E0E0\" width=40%>\n" );
		sb.append( "<TR><TD align=center><nobr>Predicted annual study count:</nobr></td>\n" );
		sb.append( "<td>" + VolumeChecker.predictAnnualCount() + "</td></tr>\n" );
		sb.append( "<TR><TD align=center><nobr>Predicted annual study size:</nobr></td>\n" );

		IMType type = IMType.getTypeFor( "SSIZ" );
		String sizeString = type.displayFieldText( ""+VolumeChecker.predictAnnualVolume(), null, null, null );
		sb.append( "<td>" + sizeString + "</td></tr>\n" );

		sb.append( "</TABLE>\n" );

		return sb.toString();
	}

	/**
	 * Turns the session variable CT into a status line. Null or "err" gives "Invalid". A value
	 * starting "ok" or "we" uses the text from index 3, so one character after the two-letter
	 * prefix is skipped; "gp" uses the text from index 2 and "over" from index 4. For "ok", a day
	 * count of "0" means valid forever. Any other value is shown unchanged. Example: "ok" followed
	 * by one character and "30" gives "Valid for 30 days".
	 */
	public static String getLicenseInfo( IMSession sess )
	{
		StringBuffer out = new StringBuffer();
		String str;

		out.append( "&nbsp;" );
		out.append( "<H3>User License Information:</H3>\n" );
		str = sess.sessionVariables.getProperty( "CT" );
		if( str == null || "err".equals( str ) ) str = "Invalid";
		else
		{
			if( str.startsWith( "ok" ) )
			{
				if( "0".equals( str.substring( 3 ) ) ) str = "Valid for ever";
				else
					str = "Valid for " + str.substring( 3 ) + " days";
			}
			else
			{
				if( str.startsWith( "we" ) )
					str = "Expires soon, valid only for " + str.substring( 3 ) + " days";
				else
				{
					if( str.startsWith( "gp" ) )
						str = "Expired " + str.substring( 2 ) + " days ago";
					else
					{
						if( str.startsWith( "over" ) )
							str = "Expired " + str.substring( 4 ) + " days ago";
					}
				}
			}
		}
		// CTUserCount and CTDeviceCount must be present, since equals is called on them directly;
		// "0" means unlimited. CTStudyCount may be missing, which, like "0", shows the
		// undefined-volume text.
		String uct = sess.sessionVariables.getProperty( "CTUserCount" );
		if( uct.equals( "0" ) )
			uct = "Unlimited number of users";
		else
			uct = uct + " users";
		String dct = sess.sessionVariables.getProperty( "CTDeviceCount" );
		if( dct.equals( "0" ) )
			dct = "Unlimited number of devices";
		else
			dct = dct + " devices";
		String sct = sess.sessionVariables.getProperty( "CTStudyCount" );
		if( sct == null || "0".equals( sct ) )
			sct = "Undefined volume of studies per year";
		else
			sct = sct + " studies/year";

		// unreadable flags leave every component licensed
		int b = -1;
		try
		{
			b = Integer.parseInt( sess.sessionVariables.getProperty( "CTFlags" ) );
		}
		catch( Throwable t )
		{}

		final String componentsTitle = "Licensed Components:<BR>";
		// Each bit of the flags enables one line, from 0x01 for HIS/RIS to 0x20 for Scheduling.
		// Example: flags 5, bits 0x01 and 0x04, show Yes for HIS/RIS and Archive and No for the
		// rest.
		String comps = componentsTitle +
			"HIS/RIS: " + ( ( b & 0x01 ) != 0 ? "Yes" : "No" ) + "<BR>" +
			"Q/R: " + ( ( b & 0x02 ) != 0 ? "Yes" : "No" ) + "<BR>" +
			"Archive: " + ( ( b & 0x04 ) != 0 ? "Yes" : "No" ) + "<BR>" +
			"Exporting to DICOM Media: " + ( ( b & 0x08 ) != 0 ? "Yes" : "No" ) + "<BR>" +
			"DICOM printing: " + ( ( b & 0x10 ) != 0 ? "Yes" : "No" ) + "<BR>" +
			"Scheduling: " + ( ( b & 0x20 ) != 0 ? "Yes" : "No" ) + "<BR>";
		out.append( "<TABLE bgcolor=\"#E0E0E0\" width=40%>\n" );
		out.append( "<TR>\n" );
		out.append( "<TH>License Status</TH>\n" );
		out.append( "</TR><TR>\n" );
		out.append( "<TD align=center>" + str + "<BR>\n" );
		out.append( uct + "<BR>\n" );
		out.append( dct + "<BR>\n" );
		out.append( sct + "<BR>\n" );
		out.append( comps + "</TD>\n" );
		out.append( "</TR>\n" );
		out.append( "</TABLE>\n" );
		return out.toString();
	}

	/**
	 * Writes the DICOM server settings straight to the session's JspWriter rather than returning a
	 * string. The IP address is the output of hostname -i. Users whose regRights contain '@' get a
	 * form whose field names are the request parameters saveConfQR reads, submitted with p_op
	 * "Save and restart"; others see the values as plain text.
	 */
	public static void printDICOMOptionsForm( IMSession sess ) throws IOException
	{
		String[] args = new String[2];

		args[0] = "hostname";
		args[1] = "-i";
		String ip = Helper.runCommand( args, null );

		JspWriter out = sess.out;
		SystemConfig cfg;
		int portTCP, portTLS, maxPDU, sto, rto, cto, wto, qrlimit;
		String ae, archAe, ts;
		boolean support, casemode, emptyMatching;
		String storescuFlags;

		cfg = new SystemConfig();
		portTCP = cfg.getPortTCP();
		portTLS = cfg.getPortTLS();
		ae = cfg.getAETitle();
		archAe = cfg.getArchiveAETitle();
		ts = cfg.getPreferredTS();
		maxPDU = cfg.getMaxPDU();
		sto = cfg.getSendTimeout();
		rto = cfg.getReceiveTimeout();
		cto = cfg.getConnectionTimeout();
		wto = cfg.getWaitTimeout();
		// True whenever the stored case mode is not 1; saveConfQR stores 2 for a checked box.
		casemode = cfg.getCaseInsensitive() != 1;
		if( cfg.getEmptyMatching() == 1 )
			emptyMatching = true;
		else emptyMatching = false;
		storescuFlags = cfg.getStorescuFlags();
		qrlimit = cfg.getQueryRetrieveLimit();

		if( sess.regRights.indexOf( "@" ) > -1 )
			support = true;
		else support = false;

		out.println( "&nbsp;<H3>DICOM Server Settings</H3>" );
		if( support ) out.println( "<FORM METHOD=POST>\n" );
		out.println( "<TABLE cellpadding=2>" );
		out.println( "<TR bgcolor=\"#E0E0E0\"><TD>IP address:</TD><TD>" + ip + "</TD></TR>" );
		out.print( "<TR bgcolor=\"#E0E0E0\"><TD>TCP Port:</TD><TD>" );
		out.print(
			support ? "<INPUT TYPE=\"TEXT\" NAME=\"port\" VALUE=\"" + portTCP + "\" SIZE=5 MAXLENGTH=5>" : portTCP );
		out.println( "</TD></TR>" );
		out.print( "<TR bgcolor=\"#E0E0E0\"><TD>TLS Port:</TD><TD>" );
		out.print(
			support ? "<INPUT TYPE=\"TEXT\" NAME=\"portTLS\" VALUE=\"" + portTLS + "\" SIZE=5 MAXLENGTH=5>" : portTLS );
		out.println( "</TD></TR>" );
		out.print( "<TR bgcolor=\"#E0E0E0\"><TD>Storage AE:</TD><TD>" );
		out.print( support ? "<INPUT TYPE=\"TEXT\" NAME=\"ae\" VALUE=\"" + ae + "\" SIZE=16 MAXLENGTH=16>" : ae );
		out.println( "</TD></TR>" );
		// The archive AE row is left out when the configuration has no archive AE title, so a form
		// sent from such a page has no "arch" parameter.
		if( archAe != null )
		{
			out.print( "<TR bgcolor=\"#E0E0E0\"><TD>Archive Query AE:</TD><TD>" );
			out.print(
				support ? "<INPUT TYPE=\"TEXT\" NAME=\"arch\" VALUE=\"" + archAe + "\" SIZE=16 MAXLENGTH=16>" : archAe );
			out.println( "</TD></TR>" );
		}
		out.println( "<TR bgcolor=\"#E0E0E0\"><TD>Preferred transfer syntax:</TD><TD>" );
		if( support )
		{
			// The option values are the same codes as the TRANSFER_SYNTAXES keys, with the labels
			// written out again here; the option whose code equals the stored syntax is selected.
			out.println( "<SELECT name=\"ts\">" );
			out.println( "<OPTION value=\"xd\"" + ( "xd".equals( ts ) ? " SELECTED" : "" )
				+ ">SCU Defined" );
			out.println( "<OPTION value=\"xb\"" + ( "xb".equals( ts ) ? " SELECTED" : "" )
				+ ">Prefer Big Endian Explicit VR" );
			out.println( "<OPTION value=\"xe\"" + ( "xe".equals( ts ) ? " SELECTED" : "" )
				+ ">Prefer Little Endian Explicit VR" );
			out.println( "<OPTION value=\"xi\"" + ( "xi".equals( ts ) ? " SELECTED" : "" )
				+ ">Prefer Little Endian Implicit VR" );
			out.println( "<OPTION value=\"xB\"" + ( "xB".equals( ts ) ? " SELECTED" : "" )
				+ ">Only Big Endian Explicit VR" );
			out.println( "<OPTION value=\"xE\"" + ( "xE".equals( ts ) ? " SELECTED" : "" )
				+ ">Only Little Endian Explicit VR" );
			out.println( "<OPTION value=\"xI\"" + ( "xI".equals( ts ) ? " SELECTED" : "" )
				+ ">Only Little Endian Implicit VR" );
			out.println( "</SELECT>" );
		}
		else
			out.println( TRANSFER_SYNTAXES.getProperty( ts, "SCU Defined" ) );
		out.println( "</TD></TR>" );
		out.println( "<TR bgcolor=\"#E0E0E0\"><TD>Maximum receive PDU size:</TD><TD>" );
		if( support )
		{
			// The PDU options have no VALUE attribute, so the submitted value is the option text:
			// 8192, 16384, 32768 or 65536. If the stored size is none of these, no option is
			// marked selected.
			out.println( "<SELECT name=\"pdu\">" );
			out.println( "<OPTION " + ( maxPDU == 0x2000 ? "selected" : "" ) + ">8192" );
			out.println( "<OPTION " + ( maxPDU == 0x4000 ? "selected" : "" ) + ">16384" );
			out.println( "<OPTION " + ( maxPDU == 0x8000 ? "selected" : "" ) + ">32768" );
			out.println( "<OPTION " + ( maxPDU == 0x10000 ? "selected" : "" ) + ">65536" );
			out.println( "</SELECT>" );
		}
		else
			out.println( maxPDU );
		out.println( "</TD></TR>" );
		out.print( "<TR bgcolor=\"#E0E0E0\"><TD>Send timeout:</TD><TD>" );
		out.print(
			support ? "<INPUT TYPE=\"TEXT\" NAME=\"sendto\" VALUE=\"" + sto + "\" SIZE=5 MAXLENGTH=5>" : sto );
		out.println( "</TD></TR>" );
		out.println( "<TR bgcolor=\"#E0E0E0\"><TD>Receive timeout:</TD><TD>" );
		out.print(
			support ? "<INPUT TYPE=\"TEXT\" NAME=\"recvto\" VALUE=\"" + rto + "\" SIZE=5 MAXLENGTH=5>" : rto );
		out.println( "</TD></TR>" );
		out.println( "<TR bgcolor=\"#E0E0E0\"><TD>Connection timeout:</TD><TD>" );
		out.print(
			support ? "<INPUT TYPE=\"TEXT\" NAME=\"conto\" VALUE=\"" + cto + "\" SIZE=5 MAXLENGTH=5>" : cto );
		out.println( "</TD></TR>" );
		out.println( "<TR bgcolor=\"#E0E0E0\"><TD>Wait timeout:</TD><TD>" );
		out.print(
			support ? "<INPUT TYPE=\"TEXT\" NAME=\"waitto\" VALUE=\"" + wto + "\" SIZE=5 MAXLENGTH=5>" : wto );
		out.println( "</TD></TR>" );
		out.print( "<TR bgcolor=\"#E0E0E0\"><TD>Storescu flag:</TD><TD>" );
		out.print( support ? "<INPUT TYPE=\"TEXT\" NAME=\"storescu\" VALUE=\"" + storescuFlags + "\" SIZE=5 MAXLENGTH=5>"
			: storescuFlags );
		out.println( "</TD></TR>" );
		out.print( "<TR bgcolor=\"#E0E0E0\"><TD>Case sensitive:</TD><TD>" );
		if( support )
		{
			out.print( "<INPUT TYPE=CHECKBOX NAME=\"cbQRcaseMode\" VALUE=\"true\""
				+ ( casemode ? "CHECKED" : "" ) + ">" );
		}
		else
			out.print( casemode ? "yes" : "no" );
		out.println( "</TD></TR>" );
		out.print( "<TR bgcolor=\"#E0E0E0\"><TD>Empty matching:</TD><TD>" );
		if( support )
		{
			out.print( "<INPUT TYPE=CHECKBOX NAME=\"cbQRemptyMatching\" VALUE=\"true\""
				+ ( emptyMatching ? "CHECKED" : "" ) + ">" );
		}
		else
			out.print( emptyMatching ? "yes" : "no" );
		out.println( "</TD></TR>" );
		out.print( "<TR bgcolor=\"#E0E0E0\"><TD>Query/Retrieve limit:</TD><TD>" );
		out.print(
			support ? "<INPUT TYPE=\"TEXT\" NAME=\"querylimit\" VALUE=\"" + qrlimit + "\" SIZE=5 MAXLENGTH=5>" : qrlimit );
		out.println( "</TD></TR>" );
		if( support )
		{
			out.println( "<TR bgcolor=\"#E0E0E0\"><TD>" );
			out.println( "<FONT color=\"red\"><B>Warning: restarting the server<BR>" );
			out.println( "will cause current uploads to abort!</B></FONT>" );
			out.println( "</TD><TD>" );
			// The hidden p_op tells the handling page which operation this form requests.
			out.println( "<input type=\"hidden\" name=\"p_op\" value = \"Save and restart\">" );
			out.println( Button.getJsInputButton( sess, "SaveRestart", "", "" ) );
			out.println( "</TD></TR>" );
		}
		out.println( "</TABLE>" );
		if( support ) out.println( "</FORM>" );
	}

	/**
	 * The toggle counts as on only when HL7_TOGGLE is exactly "on"; readHL7Config supplies the
	 * defaults when the file is empty. Users whose regRights contain '@' get a form with fields
	 * hl7Toggle, hl7Port, hl7AppID and hl7FacID and a Save button sending p_op_s=SaveHL7; others
	 * see the values as text.
	 */
	public static String getHL7OptionsForm( IMSession sess )
	{
		IMProperties imprp;
		boolean on;
		boolean support;
		StringBuffer out = new StringBuffer();

		imprp = readHL7Config();
		on = "on".equals( imprp.getProperty( "HL7_TOGGLE" ) );
		if( sess.regRights.indexOf( "@" ) > -1 )
			support = true;
		else support = false;
		out.append( "&nbsp;" );
		out.append( "<H3>HL7 Server Settings</H3>\n" );
		if( support ) out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>HL7 communications:</TD>\n" );
		out.append( "<TD>\n" );
		if( support )
		{
			out.append( "<SELECT name=\"hl7Toggle\">\n" );
			out.append( "<OPTION VALUE=\"on\" " + ( on ? "SELECTED" : "" ) + ">On\n" );
			out.append( "<OPTION VALUE=\"off\" " + ( !on ? "SELECTED" : "" ) + ">Off\n" );
			out.append( "</SELECT>\n" );
		}
		else
			out.append( on ? "on" : "off" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Port:</TD><TD>"
			+ ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7Port\" VALUE=\"" + imprp.getProperty( "HL7_PORT" ) + "\" SIZE=5 MAXLENGTH=5>" : imprp.getProperty( "HL7_PORT" ) )
			+ "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Application ID:</TD><TD>"
			+ ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7AppID\" VALUE=\"" + imprp.getProperty( "HL7_APP_ID" ) + "\" SIZE=16 MAXLENGTH=16>" : imprp.getProperty( "HL7_APP_ID" ) )
			+ "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Facility ID:</TD><TD>"
			+ ( support ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7FacID\" VALUE=\"" + imprp.getProperty( "HL7_FAC_ID" ) + "\" SIZE=16 MAXLENGTH=16>" : imprp.getProperty( "HL7_FAC_ID" ) )
			+ "</TD>\n" );
		out.append( "</TR>\n" );

		if( support )
		{
			out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
			out.append( "<TD>&nbsp;</TD>\n" );
			out.append( "<TD>\n" );
			out.append( Button.getJsInputButton( sess, "Save", "p_op_s", "SaveHL7" ) );
			out.append( "</TD>\n" );
			out.append( "</TR>\n" );
		}

		out.append( "</TABLE>\n" );
		if( support ) out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * Reads CONF/daily.rec directly; a missing or unreadable file leaves every field blank except
	 * the keep limit, which defaults to 7 days. Users whose regRights contain '@' get inputs named
	 * study, final, order and limit and a Change button sending r_op; others see the values as
	 * text.
	 */
	public static String getRegularTasksForm( IMSession sess )
	{
		IMProperties imprp;
		FileInputStream fis;
		boolean support;
		String a, b, c, l, old;
		StringBuffer out = new StringBuffer();

		imprp = new IMProperties();
		try
		{
			fis = new FileInputStream( IMEnv.getEnv( "CONF" ) + "/daily.rec" );
			imprp.recLoad( fis );
			fis.close();
		}
		catch( Throwable t2 ) {}
		a = imprp.getProperty( "PurgeFinal" );
		b = imprp.getProperty( "PurgeStudy" );
		c = imprp.getProperty( "PurgeOrder" );
		l = imprp.getProperty( "PurgeLimit", "7" );
		// fall back to the older PurgeShort / PurgeLong keys
		try
		{
			// When PurgeFinal is missing, the text of PurgeShort from index 1 up to its first
			// space is used, and PurgeLong likewise stands in for PurgeStudy. Example: a stored
			// "-30 x" gives "30". A missing older key, or one with no space, throws inside the try
			// and leaves the field null, which then becomes blank below.
			if( a == null )
			{
				old = imprp.getProperty( "PurgeShort" );
				a = old.substring( 1, old.indexOf( ' ' ) );
			}
		}
		catch( Throwable t2 ) {}
		try
		{
			if( b == null )
			{
				old = imprp.getProperty( "PurgeLong" );
				b = old.substring( 1, old.indexOf( ' ' ) );
			}
		}
		catch( Throwable t2 ) {}
		if( a == null ) a = "";
		if( b == null ) b = "";
		if( c == null ) c = "";
		if( l == null ) l = "";

		if( sess.regRights.indexOf( "@" ) > -1 )
			support = true;
		else support = false;
		out.append( "&nbsp;" );
		out.append( "<H3>Regular Tasks</H3>\n" );
		if( support ) out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Purge Regular studies after:</TD>\n" );
		out.append( "<TD>\n" );
		// The study row is shown first, although saveDailyRec takes the final-study value as its
		// first argument; the field names, not the order of rows, tie each input to its key.
		if( support )
			out.append( "<INPUT type=\"text\" name=\"study\" size=6 maxlength=6 value=\"" + b + "\"> days\n" );
		else
			out.append( b + " days\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Purge Final/Preliminary studies after:</TD>\n" );
		out.append( "<TD>\n" );
		if( support )
			out.append( "<INPUT type=\"text\" name=\"final\" size=6 maxlength=6 value=\"" + a + "\"> days\n" );
		else
			out.append( a + " days\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Purge Orders after:</TD>\n" );
		out.append( "<TD>\n" );
		if( support )
			out.append( "<INPUT type=\"text\" name=\"order\" size=6 maxlength=6 value=\"" + c + "\"> days\n" );
		else
			out.append( c + " days\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Keep new studies for:</TD>\n" );
		out.append( "<TD>\n" );
		if( support )
			out.append( "<INPUT type=\"text\" name=\"limit\" size=6 maxlength=6 value=\"" + l + "\"> days\n" );
		else
			out.append( l + " days\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		if( support )
		{
			out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
			out.append( "<TD>&nbsp;</td>\n" );
			out.append( "<TD>\n" );
			out.append( Button.getJsInputButton( sess, "Change", "r_op", "Change" ) );
			out.append( "</td>\n" );
			out.append( "</tr>\n" );
		}
		out.append( "</table>\n" );
		if( support ) out.append( "</form>\n" );
		return out.toString();
	}

	/**
	 * Always builds an editable form, whatever the user's rights. The stored text is HTML-encoded
	 * inside the textarea so markup in it is shown as text; the Change button sends i_op.
	 */
	public static String getInstitutionInfoForm( IMSession sess )
	{
		String s;
		StringBuffer out = new StringBuffer();

		s = Helper.readTextFile( IMEnv.getEnv( "CONF" ) + "/institution" );
		if( null == s ) s = null;
		out.append( "&nbsp;" );
		out.append( "<H3>Institution Info</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n" );
		out.append( "<TD>Institution Name<BR>Street Address<BR>City, State, ZIP</TD>\n" );
		out.append( "<TD>\n" );
		out.append( "<TEXTAREA name=\"institution\" cols=50 rows=6>" + Helper.htmlEncode( s ) + "</TEXTAREA>\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>&nbsp;</td>\n" );
		out.append( "<TD>\n" );
		out.append( Button.getJsInputButton( sess, "Change", "i_op", "Change" ) );
		out.append( "</td>\n" );
		out.append( "</tr>\n" );

		out.append( "</table>\n" );
		out.append( "</form>\n" );
		return out.toString();
	}

	/**
	 * Both saves and shows the limit for select boxes. When the request carries l_op, the oLimit
	 * parameter is parsed, written to searchSelectOptionsLimit.cfg and logged with the user name
	 * from def; text that is not an integer is dropped without any message. The value shown is
	 * then read back from the file, so it is -1 when the file is missing or unreadable. In the
	 * shown hint, 0 means no list and -1 the full list.
	 */
	public static String getFilteredListSettingsForm( IMSession sess )
	{
		Defs def = new Defs( sess, null );
		Syslog sl = new Syslog( "DicomSrvToolbox", 0, IMEnv.getEnv( "LOG_OPER_FACILITY" ) );
		int oLimit;
		String oLimit1, s;
		String file;
		StringBuffer out = new StringBuffer();

		oLimit = -1;
		file = IMEnv.getEnv( "CONF" ) + "/searchSelectOptionsLimit.cfg";
		try
		{
			if( sess.request.getParameter( "l_op" ) != null )
			{
				oLimit1 = sess.request.getParameter( "oLimit" );
				try
				{
					oLimit = Integer.parseInt( oLimit1 );
					Helper.writeTextFile( file, String.valueOf( oLimit ) );
					sl.syslog( 6, "INFO ADMIN serverfiltered " + def.getUser()
						+ " - - - - - - - - - - - - - - - - - - - - - - - - - - - - " + Syslog.logValue( oLimit1 )
						+ " - - - - -" );
				}
				catch( Throwable t ) {}
			}
		}
		catch( Throwable t ) {}
		try
		{
			s = Helper.readTextFile( file );
			if( s != null ) oLimit = Integer.parseInt( s );
		}
		catch( Throwable t ) {}
		out.append( "&nbsp;" );
		out.append( "<H3>Filtered List Settings</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );
		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD align=right>\n" );
		out.append( "Limit of options in Select box:<BR>\n" );
		out.append( "<FONT size=-1><I>(0=no list, -1=full list)</I></FONT>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD>\n" );
		out.append( "<INPUT type=\"txt\" name=\"oLimit\" size=2 maxlength=3 value=\"" + oLimit + "\">\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>&nbsp;</TD>\n<TD>" );
		out.append( Button.getJsInputButton( sess, "Change", "l_op", "Change" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * Each of the three secure-connection options is compared with optSecure from the security
	 * record, which defaults to "Off". The options carry no VALUE attribute, so the label Auto, On
	 * or Off is what vSecure submits. The timeout input vTimeout shows optTimeout, defaulting to
	 * 60 minutes, and the Change button sends p_op_c.
	 */
	public static String getSecurityOptionsForm( IMSession sess )
	{
		StringBuffer out = new StringBuffer();

		out.append( "&nbsp;" );
		out.append( "<H3>Security Settings</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Secure Connection:</TD>\n" );
		out.append( "<TD>\n" );
		out.append( "<SELECT name=\"vSecure\">\n" );
		out.append( "<OPTION "
			+ ( IMEnv.getConfigProperty( IMEnv.SECURITY_REC, "optSecure", "Off" ).equals( "Auto" ) ? "SELECTED" : "" )
			+ ">" + "Auto" + "\n" );
		out.append( "<OPTION "
			+ ( IMEnv.getConfigProperty( IMEnv.SECURITY_REC, "optSecure", "Off" ).equals( "On" ) ? "SELECTED" : "" )
			+ ">" + "On" + "\n" );
		out.append( "<OPTION "
			+ ( IMEnv.getConfigProperty( IMEnv.SECURITY_REC, "optSecure", "Off" ).equals( "Off" ) ? "SELECTED" : "" )
			+ ">" + "Off" + "\n" );
		out.append( "</SELECT>\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( "Inactivity Timeout:<BR>\n" );
		out.append( "<FONT size=-1><I>(minutes, 0 for no timeout)</I></FONT>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD><INPUT type=\"txt\" name=\"vTimeout\" size=4 maxlength=4 value=\""
			+ IMEnv.getConfigProperty( IMEnv.SECURITY_REC, "optTimeout", "60" ) + "\"></TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>&nbsp;</TD><TD>\n" );
		out.append( Button.getJsInputButton( sess, "Change", "p_op_c", "Change" ) );

		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * Returns null when the configured product name is not one of the SHORT_PRODUCT_NAMES keys.
	 */
	public static String getShortProductType()
	{
		return SHORT_PRODUCT_NAMES.getProperty( getProductType() );
	}

	/**
	 * The product name lives in the GUI configuration under ProductName; when it is not set, the
	 * first full-name constant is returned.
	 */
	public static String getProductType()
	{
		 return IMEnv.getConfigProperty( IMEnv.GUI_CONF, "ProductName", NAME_CLASSIC );
	}
	
	/**
	 * Options carry no VALUE attribute, so the full product name is submitted as productType, with
	 * pt_op on the button. When the configured name is not in PRODUCT_NAMES, no option is marked
	 * selected.
	 */
	public static String getProductTypeForm( IMSession sess )
	{
		StringBuffer out;
		
		// only users with '@' right can see this info
		if( sess.regRights.indexOf( "@" ) == -1 ) return "";
		
		out = new StringBuffer();
		
		out.append( "&nbsp;" );
		out.append( "<H3>Product Type Settings</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Product Type:</TD>\n" );
		out.append( "<TD>\n" );
		out.append( "<SELECT name=\"productType\">\n" );
		
		String productType = getProductType();
		for( int i = 0; i < PRODUCT_NAMES.size(); i++ ) 
		{
			String str = PRODUCT_NAMES.get( i );
			out.append( "<OPTION " + ( productType.equals( str ) ? "SELECTED" : "" ) + ">" + str + "\n" );
		}
		out.append( "</SELECT>\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>&nbsp;</TD><TD>\n" );
		out.append( Button.getJsInputButton( sess, "Change", "pt_op", "Change" ) );

		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}
	
	/**
	 * Offers every entry of IMTypeCHGD.CHANGEDPRESENTATIONS under the name changedIndicationMode
	 * and selects the one equal to the current setting; getChangedPresentation must not return
	 * null, since equals is called on its result. The button sends cp_op.
	 */
	public static String getChangedPresentationForm( IMSession sess )
	{
		StringBuffer out = new StringBuffer();

		out.append( "&nbsp;" );
		out.append( "<H3>Changed State Settings</H3>\n" );
		// no METHOD given, so the form is sent with HTTP GET
		out.append( "<FORM>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Display Mode:</TD>\n" );
		out.append( "<TD>\n" );
		out.append( "<SELECT name=\"changedIndicationMode\">\n" );
		String changedPresentation = IMTypeCHGD.getChangedPresentation();
		for( int i = 0; i < IMTypeCHGD.CHANGEDPRESENTATIONS.length; i++ ) 
		{
			String str = IMTypeCHGD.CHANGEDPRESENTATIONS[ i ];
			out.append( "<OPTION " + ( changedPresentation.equals( str ) ? "SELECTED" : "" ) + ">" + str + "\n" );
		}
		out.append( "</SELECT>\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>&nbsp;</TD><TD>\n" );
		out.append( Button.getJsInputButton( sess, "Change", "cp_op", "Change" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * The label input shows the current normality label; the two checkboxes submit "true" only
	 * when checked and are absent otherwise, so the handling page must read a missing parameter as
	 * false. The button sends nd_op.
	 */
	public static String getNormalitySettingsForm( IMSession sess )
	{
		StringBuffer out;

		out = new StringBuffer();
		out.append( "&nbsp;" );
		out.append( "<H3>Normality Settings</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>Displayed label of Normality state: </td>\n" );
		out.append( "<td>"
			+ "<INPUT type=\"text\" name=\"nameOfNormality\" value=\""
			+ IMTypeni.getNormalityLabel() + "\""
			+ " size=\"20\">"
			+ "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD colspan=2><INPUT type=\"checkbox\" name=\"showNormality\" value=\"true\""
			+ ( IMTypeni.isNormalityShown() ? " checked=true" : "" ) + ">\n" );
		out.append( "Show normality status on report edit panel</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD colspan=2><INPUT type=\"checkbox\" name=\"normalByDefault\" value=\"true\""
			+ ( IMTypeni.isNormalByDefault() ? " checked=true" : "" ) + ">\n" );
		out.append( "Default state of the normality field in report page is Normal</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD colspan=2>\n" );
		out.append( Button.getJsInputButton( sess, "Change", "nd_op", "Change" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * The checkbox is inverted against the setting: it is checked when SuppressLocalOnly is
	 * "false", which is also the default, and when checked it submits "false". An unchecked box
	 * sends nothing, so a missing suppressLocalOnly parameter means local-only is switched off.
	 */
	public static String getSuppressLocalOnlyForm( IMSession sess )
	{
		StringBuffer out = new StringBuffer();

		out.append( "&nbsp;" );
		out.append( "<H3>Priors Settings</H3>\n" );
		out.append( "<FORM method=post>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD><INPUT type=\"checkbox\" name=\"suppressLocalOnly\" value=\"false\""
			+ ( "false".equals( IMEnv.getConfigProperty( IMEnv.GUI_CONF, "SuppressLocalOnly", "false" ) ) ? " checked=true" : "" ) + ">\n" );
		out.append( "Enable local-only version of priors page:</TD>\n" );
		out.append( "</TR>\n" );
		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( Button.getJsInputButton( sess, "Change", "slo_op", "Change" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );
		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * Lock timeout defaults to "0" and curl timeout to "150" when system.rec lacks them. The lock
	 * timeout is editable for everyone; the curl timeout only for users whose regRights contain
	 * '@'. Others get a hidden field holding the current value, so every submitted form still
	 * carries curlTimeout. The button sends s_op.
	 */
	public static String getTimerSettingsForm( IMSession sess )
	{
		IMProperties imprp = readSystemRec();
		String t = imprp.getProperty( "SYSTEM_LOCK_TIMEOUT" );
		if( null == t )
			t = "0";
			
		String curlTimeout = imprp.getProperty( "CURL_TIMEOUT" );
		if( null == curlTimeout )
			curlTimeout = "150";

		boolean support = sess.regRights.indexOf( "@" ) > -1;

		StringBuffer out = new StringBuffer();
		out.append( "&nbsp;" );
		out.append( "<H3>Timer Settings</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( "Lock Timeout:<BR>\n" );
		out.append( "<FONT size=-1><I>(minutes, 0 for no timeout)</I></FONT>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD><INPUT type=\"txt\" name=\"lTimeout\" size=4 maxlength=4 value=\"" + t + "\"></TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( "curl Timeout:<BR>\n" );
		out.append( "<FONT size=-1><I>(seconds, 0 for no timeout)</I></FONT>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD>" );
		if( support ) 
			out.append( "<INPUT type=\"txt\" name=\"curlTimeout\" size=4 maxlength=4 value=\"" + curlTimeout + "\">" );
		else out.append( "<INPUT type=\"hidden\" name=\"curlTimeout\" value=\"" + curlTimeout + "\">" + curlTimeout );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );
		
		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>&nbsp;</TD><TD>\n" );
		out.append( Button.getJsInputButton( sess, "Change", "s_op", "Change" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	public static String getLocalIPsForm( IMSession sess )
	{
		StringBuffer out = new StringBuffer();
		String s, ip, ip3;
		int j;

		s = Helper.readTextFile( IMEnv.getEnv( "CONF" ) + "/localIPs.cfg" );
		if( null == s ) s = "";
		ip = "192.168.1.*&nbsp;or&nbsp;192.168.1.0/24<BR>\n";
		ip3 = IMEnv.getEnv( "SERVERIP" );
		j = ip3.lastIndexOf( "." );
		if( j != -1 )
		{
			ip = ip3.substring( 0, j ) + ".*&nbsp;or&nbsp;";
			ip += ip3.substring( 0, j ) + ".0/24<BR>\n";
		}
		out.append( "&nbsp;" );
		out.append( "<H3>Local IP</H3>\n" );
		// The form name localIPs and the textarea name localIPs are both used by the Test link's
		// script expression document.localIPs.localIPs.value, so renaming either breaks that
		// button.
		out.append( "<FORM METHOD=POST name=localIPs>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n" );
		out.append( "<TD>LAN-accessible IP Addresses<BR><FONT size=-1><I>formats:<BR>" + ip + "</I></FONT></TD>\n" );
		out.append( "<TD>\n" );
		out.append( "<TEXTAREA name=\"localIPs\" cols=25 rows=5>".concat( Helper.htmlEncode( s ) ).concat( "</TEXTAREA>\n" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>&nbsp;</td>\n" );
		out.append( "<TD>\n" );
		out.append( Button.getJsInputButton( sess, "Change", "ip_op", "Change" ) );
		out.append( "&nbsp;&nbsp;<a href=\"JavaScript:previewIPs(document.localIPs.localIPs.value)\">"
			+ Button.getJsButton( sess, "Test", null ) + "</a>" );
		out.append( "</td>\n" );
		out.append( "</tr>\n" );

		out.append( "</table>\n" );
		out.append( "</form>\n" );
		return out.toString();
	}

	/**
	 * Reads IFACE_VAR/edit.cfg; the defaults UserSoft and Soft apply when keys are missing. Users
	 * whose regRights contain '@' get selects named editMode and correctionMode, built with
	 * getOption, and a Change button sending e_op; others see the raw stored values.
	 */
	public static String getEditMergeOptionsForm( IMSession sess )
	{
		IMProperties imprp;
		String editMode, corrMode;
		boolean support;
		StringBuffer out = new StringBuffer();

		imprp = new IMProperties();
		imprp.recRead( IMEnv.getEnv( "IFACE_VAR" ) + "/edit.cfg" );
		editMode = imprp.getProperty( "EditMode", "UserSoft" );
		corrMode = imprp.getProperty( "CorrectionMode", "Soft" );
		if( sess.regRights.indexOf( "@" ) > -1 )
			support = true;
		else support = false;

		out.append( "&nbsp;" );
		out.append( "<H3>Edit/Correction Settings</H3>\n" );
		if( support ) out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( "Default Edit Mode:<BR>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD>" );
		if( support )
		{
			out.append( "<SELECT name=\"editMode\">\n" );
			out.append( getOption( "UserSoft", "Soft (user can override)", editMode ) );
			out.append( getOption( "UserHard", "Hard (user can override)", editMode ) );
			out.append( getOption( "Soft", "Soft (cannot be overridden)", editMode ) );
			out.append( getOption( "Hard", "Hard (cannot be overridden)", editMode ) );
			out.append( "</SELECT>\n" );
		}
		else
			out.append( editMode + "\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( "Correction Mode:<BR>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD>" );
		if( support )
		{
			out.append( "<SELECT name=\"correctionMode\">\n" );
			out.append( getOption( "Soft", "Soft", corrMode ) );
			out.append( getOption( "Hard", "Hard", corrMode ) );
			out.append( "</SELECT>\n" );
		}
		else
			out.append( corrMode + "\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		if( support )
		{
			out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
			out.append( "<TD>&nbsp;</TD><TD>\n" );
			out.append( Button.getJsInputButton( sess, "Change", "e_op", "Change" ) );
			out.append( "</TD>\n" );
			out.append( "</TR>\n" );
		}

		out.append( "</TABLE>\n" );
		if( support ) out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * Builds two rows, i = 0 for the list format and i = 1 for the common format; fstr holds the
	 * character 'l' or 'd' as an int and is cast back to a char to prefix field names. Each format
	 * array is read as five pairs: the even entry is a part reference whose text after its first
	 * character is a part number, the odd entry is literal text. Example: listFmt[0] "$1" selects
	 * NAMEPARTS[1] in select lpart0, and listFmt[1] fills text input lpart1.
	 */
	public static String getNameFormattingForm( IMSession sess )
	{
		IMTypePN pn;
		String[] listFmt, custFmt;
		String s;
		StringBuffer out;
		int k, i, j, m, part, fstr;

		pn = (IMTypePN)IMType.getTypeFor( "PN" );
		listFmt = IMTypePN.getNameFormat( "ListNameFormat" );
		custFmt = IMTypePN.getNameFormat( "DefaultNameFormat" );
		out = new StringBuffer();
		out.append( "&nbsp;" );
		out.append( "<H3>Person Name Settings</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );
		for( i = 0; i < 2; i++ )
		{
			fstr = i == 0 ? 'l' : 'd';
			out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
			out.append( "<TD>\n" );
			out.append( ( fstr == 'l' ? "List" : "Common" ) + " Format:\n" );
			out.append( "</TD>\n" );
			for( j = 0; j < 5; j++ )
			{
				// k steps through 0, 2, 4, 6 and 8, so both format arrays must hold at least ten
				// entries.
				k = j * 2;
				s = fstr == 'l' ? listFmt[k] : custFmt[k];
				part = -1;
				try
				{
					// An empty, null or non-numeric part reference throws here and leaves part at
					// -1, which selects the "<empty>" option.
					part = Integer.parseInt( s.substring( 1 ) );
				}
				catch( Throwable t_t ) {}
				s = fstr == 'l' ? listFmt[k + 1] : custFmt[k + 1];
				out.append( "<td>\n" );
				out.append( "<select name=" + (char)fstr + "part" + k + ">\n" );
				out.append( "<option value=\"\"" + ( part == -1 ? " selected=true" : "" ) + "> &lt;empty&gt;\n" );
				for( m = 0; m < 5; m++ )
				{
					out.append( "<option value=\"$" + m + "\"" + ( m == part ? " selected=true" : "" ) + "> "
						+ IMTypePN.NAMEPARTS[m] + "\n" );
				}
				out.append( "</select>\n" );
				out.append( "</td>\n" );
				out.append( "<td>\n" );
				out.append( "<input type=text name=" + (char)fstr + "part" + ( k + 1 )
					+ " value=\"" + s + "\" size=\"1\">\n" );
				out.append( "</td>\n" );
			}
			out.append( "</tr>\n" );
		}
		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD colspan=3>\n" );
		// Both sample lines format the same fixed name with the saved settings, so they show the
		// stored formats, not unsaved edits in the form.
		out.append( "List sample: <b>" + pn.displayText( "Jones^John^J^Mr^Jr" ) + "</b>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD colspan=4>\n" );
		out.append( "Common sample: <b>" + pn.displayOrdinaryText( "Jones^John^J^Mr^Jr" ) + "</b>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD colspan=3>\n" );

		// The filter box is checked unless UsePersonNameFilter is exactly "false", which is also
		// the default.
		final String filterChecked = ( "false".equals( IMEnv.getConfigProperty( IMEnv.GUI_CONF, "UsePersonNameFilter", "false" ) ) ? "" : " checked" );
		out.append( "<input type=checkbox name=\"cUsePersonNameFilter\" value=\"true\""
			+ filterChecked + ">&nbsp;&nbsp;Use PersonName filter\n" );
		out.append( "</TD>\n" );

		out.append( "<TD ALIGN=CENTER>\n" );
		out.append( "<input type=\"hidden\" name=\"cNameFormat\" value=\"true\">\n" );
		out.append( Button.getJsInputButton( sess, "Format", "", "" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );
		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * The stored date format is split by IMTypeDA.divideFormatStr into pieces read at indices 0 to
	 * 4: tags at 0, 2 and 4 and separators at 1 and 3. The time format is reduced by length:
	 * missing gives "hh:mm:ss", under 5 characters gives "" for no time, 5 to 7 give "hh:mm", and
	 * 8 or more give "hh:mm:ss". That keeps it equal to one tText entry, so timeTagOpt always
	 * selects an option.
	 */
	public static String getDateFormattingForm( IMSession sess )
	{
		String tf;
		String[] s;
		StringBuffer out;

		s = IMTypeDA.divideFormatStr( Helper.readTextFile( IMEnv.getEnv( "CONF" ) + "/dateformat.cfg" ) );
		tf = Helper.readTextFile( IMEnv.getEnv( "CONF" ) + "/timeformat.cfg" );
		if( tf == null ) tf = "hh:mm:ss";
		if( tf.length() < 5 ) tf = "";
		else
		{
			if( tf.length() < 8 ) tf = "hh:mm";
			else tf = "hh:mm:ss";
		}
		out = new StringBuffer();
		out.append( "&nbsp;" );
		out.append( "<H3>Date Format</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );
		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( "Date Format:\n" );
		out.append( "</TD>\n" );
		out.append( "<TD>\n" );
		out.append( "<SELECT name=\"dateTag0\">\n" );
		out.append( dateTagOpt( s[0] ) );
		out.append( "</SELECT>\n" );
		out.append( "<INPUT type=TEXT name=\"dateSep1\" value=\"" + s[1] + "\" SIZE=2 MAXLENGTH=2>\n" );
		out.append( "<SELECT name=\"dateTag2\">\n" );
		out.append( dateTagOpt( s[2] ) );
		out.append( "</SELECT>\n" );
		out.append( "<INPUT type=TEXT name=\"dateSep3\" value=\"" + s[3] + "\" SIZE=2 MAXLENGTH=2>\n" );
		out.append( "<SELECT name=\"dateTag4\">\n" );
		out.append( dateTagOpt( s[4] ) );
		out.append( "</SELECT>\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( "Time Format:\n" );
		out.append( "</TD>\n" );
		out.append( "<TD>\n" );
		out.append( "<SELECT name=\"timeTag\">\n" );
		out.append( timeTagOpt( tf ) );
		out.append( "</SELECT>\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD>\n" );
		out.append( "</TD>\n" );
		out.append( "<TD ALIGN=CENTER>\n" );
		out.append( "<input type=\"hidden\" name=\"p_op\" value=\"Format\">\n" );
		out.append( Button.getJsInputButton( sess, "Format", "", "" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );
		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * Takes characters at fixed positions from Helper.getTimeDate: 0-3, 5-6 and 8-9 for the date
	 * and 11-12, 14-15 and 17-18 for the time, skipping one separator between each group. The
	 * compact YYYYMMDD and hhmmss strings are then formatted by the types registered for "DA" and
	 * "TM".
	 */
	public static String getCurrentDate()
	{
		String dt, d, t;

		dt = Helper.getTimeDate();
		d = dt.substring( 0, 4 ) + dt.substring( 5, 7 ) + dt.substring( 8, 10 );
		t = dt.substring( 11, 13 ) + dt.substring( 14, 16 ) + dt.substring( 17, 19 );
		return IMType.getTypeFor( "DA" ).display( d ) + " " + IMType.getTypeFor( "TM" ).display( t );
	}

	/**
	 * Shows the server time when the page was built; the Refresh button posts p_op=Refresh only so
	 * the page is built again.
	 */
	public static String getCurrentDateForm( IMSession sess )
	{
		StringBuffer out = new StringBuffer();
		String s;

		s = getCurrentDate();
		out.append( "&nbsp;" );
		out.append( "<H3>Date And Time At Page Downloading</H3>\n" );
		out.append( "<FORM METHOD=POST>\n" );
		out.append( "<TABLE cellpadding=2>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD ALIGN=CENTER>\n" );
		out.append( s + "\n" );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );

		out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
		out.append( "<TD ALIGN=CENTER>\n" );
		out.append( "<input type=\"hidden\" name=\"p_op\" value=\"Refresh\">\n" );
		out.append( Button.getJsInputButton( sess, "Refresh", "", "" ) );
		out.append( "</TD>\n" );
		out.append( "</TR>\n" );
		out.append( "</TABLE>\n" );
		out.append( "</FORM>\n" );
		return out.toString();
	}

	/**
	 * When test -L reports that CASES_HOME is a symbolic link, the server counts as Integration
	 * and lists HOME/component with ls -l, dropping its first line with tail +2 and adding a
	 * header line; otherwise it counts as Cloned and reads ETC/component.ls. The first valid line
	 * becomes the title, and every later line becomes one table row.
	 */
	public static String getVersionInfo() throws IOException, InterruptedException
	{
		String type, versionInfo, cmd, s;
		String[] args;
		Process p;
		StringBuffer out = new StringBuffer();
		int i, x;

		p = Runtime.getRuntime().exec( "test -L " + IMEnv.getEnv( "CASES_HOME" ) );
		p.waitFor();
		s = "";
		cmd = "";
		if( p.exitValue() == 0 )
		{
			type = "Integration";
			args = new String[3];
			args[0] = "sh";
			args[1] = "-c";
			args[2] = "ls -l " + IMEnv.getEnv( "HOME" ) + "/component | tail +2";
			cmd = "Main version info here\n" + Helper.runCommand( args, null );
		}
		else
		{
			type = "Cloned";
			cmd = Helper.readTextFile( IMEnv.getEnv( "ETC" ) + "/component.ls" );
		}
		out.append( "&nbsp;" );
		out.append( "<H3>Version Information</H3>\n" );
		out.append( "<TABLE cellpadding=2>\n" );
		ValTokenizer st = new ValTokenizer( cmd, '\n' );

		s = st.nextValidToken();
		out.append( "<TR bgcolor=\"#E0E0E0\"><TD colspan=2 align=\"center\">\n" );
		// For a cloned server the title shows the first line from the word "Version" onward, or
		// just "Server " when that word is absent; the integration header line is discarded.
		if( type.equals( "Cloned" ) )
		{
			type = "Server ";
			x = s.indexOf( "Version" );
			if( -1 != x )
				type = type.concat( s.substring( x ) );
		}
		else
			type = type.concat( " Server" );
		out.append( "<B>" + type + "</B>\n" );
		out.append( "</td></tr>\n" );

		while( st.hasMoreTokens() )
		{
			s = st.nextToken();
			if( s.endsWith( "/" ) )
				s = s.substring( 0, s.length() - 1 );
			out.append( "<TR bgcolor=\"#E0E0E0\">\n" );
			// A line starting with 'l' is read as an ls -l symbolic-link entry ending "NAME ->
			// PATH": the three last spaces bound NAME and the arrow, and the row shows NAME and
			// the last path segment of PATH. Any other line shows only its last word, with an
			// empty second cell.
			if( s.startsWith( "l" ) )
			{
				i = s.lastIndexOf( ' ' );
				x = s.lastIndexOf( ' ', i - 1 );
				i = s.lastIndexOf( ' ', x - 1 );
				versionInfo = s.substring( s.lastIndexOf( ' ' ) + 1 );
				type = s.substring( i + 1, x );
				s = versionInfo.substring( versionInfo.lastIndexOf( '/' ) + 1 );
				out.append( "<TD>" + type + "</td>\n" );
				out.append( "<TD>" + s + "</td>\n" );
			}
			else
			{
				out.append( "<TD>" + s.substring( s.lastIndexOf( ' ' ) + 1 ) + "</td>\n" );
				out.append( "<TD>&nbsp;</td>\n" );
			}
			out.append( "</TR>\n" );
		}
		out.append( "</table>\n" );
		return out.toString();
	}
	
	/**
	 * The registration file path comes from the "reginfo_retrived" key of the properties loaded at
	 * class load; without it an error is logged and false returned. Otherwise the server counts as
	 * registered only when server_registered in that file is exactly "yes".
	 */
	public static boolean isServerRegistered() {

		final String lockedFile = IBSETENVPRP.getProperty("reginfo_retrived");
		if (lockedFile == null) {
			Helper.ERRORLOG("DicomSrvToolbox", 
				"The file /etc/mellevex-base/setenv.prp does not exist or misses the key \"reginfo_retrived\".");
			return false;
		}
		return "yes".equals(IMProperties.readValueFromFile(lockedFile, "server_registered", 1));
	}

	/**
	 * Get the Site ID
	 * 
	 * @return The site ID if it has been set.
	 */
	public static String getSiteID() {

		// Returns an empty string when the site configuration has no siteID.
		return IMEnv.getConfigProperty(IMEnv.SITE_CONF, "siteID", "");
	}

	/**
	 * Method to save the text entered in the Site Settings form
	 */
	public static void saveSiteCfg(final IMSession session) {

		// The value is taken from the session's imRequest, not the raw servlet request. It is
		// saved only when it is non-empty and the user's regRights contain '@'; any other case
		// returns without a message.
		final boolean isSupport = session.regRights.indexOf("@") > -1;

		final String siteID = session.imRequest.getVal("siteID");
		Helper.DEBUG("DicomSrvToolbox.saveSiteCfg", "isSupport=" + isSupport + ", siteID=" + siteID);
		if (siteID != null && siteID.length() > 0 && isSupport) {
			IMProperties.setValueInFile(IMEnv.SITE_CONF, "siteID", siteID);
		}
	}

	/**
	 * Method to build the admin form for the Site Settings
	 *
	 * @return The HTML fragment for the Site Settings
	 */
	public static String getSiteSettingsForm(final IMSession session) {

		// Users whose regRights contain '@' get a form with input siteID and a Change button
		// sending site_op; others see the site ID as plain text without a form.
		final boolean support = session.regRights.indexOf("@") > -1;

		final StringBuffer out = new StringBuffer();
		out.append("&nbsp;");
		out.append("<H3>Site Settings</H3>\n");
		if (support) {
			out.append("<FORM METHOD=POST>\n");
		}

		out.append("<TABLE cellpadding=2>\n");
		out.append("<TR bgcolor=\"#E0E0E0\">\n");

		out.append("<TD align=right>\n");
		out.append("Site ID:");
		out.append("</TD>\n");

		out.append("<TD>\n");
		if (support) {
			out.append("<INPUT type=\"txt\" name=\"siteID\" size=12 maxlength=20 value=\"" + getSiteID() + "\">\n");
		}
		else {
			out.append(getSiteID());
		}
		out.append("</TD>\n");
		out.append("</TR>\n");

		if (support) {
			out.append("<TR bgcolor=\"#E0E0E0\">\n");
			out.append("<TD>&nbsp;</TD>\n<TD>");
			out.append(Button.getJsInputButton(session, "Change", "site_op", "Change"));
			out.append("</TD>\n");
			out.append("</TR>\n");
			out.append("</TABLE>\n");
			out.append("</FORM>\n");
		}
		else {
			out.append("</TABLE>\n");
		}
		return out.toString();
	}

	/**
	 * Format one line in table
	 */
	private static void appendLine(final StringBuffer out, final String text)
	{
		// Adds a single one-cell, centred table row holding text as HTML.
		out.append("<TR bgcolor=\"#E0E0E0\"><TD align=\"center\">\n");
		out.append(text);
		out.append("</td></tr>\n");
	}

	/**
	 * Adds no row when text is null or empty, so registration fields missing from the file are
	 * simply left out; the label is plain and the value bold.
	 */
	private static void appendLine(final StringBuffer out, final String name, final String text)
	{
		if (text == null || text.length() == 0) {
			return;
		}
		appendLine(out, name + "<b>" + text + "</b>");
	}

	/**
	 * Display the server's registration status with the registration server
	 *
	 * @return The registration status
	 */
	public static String getRegistrationStatus()
	{
		// Starts with one line saying whether isServerRegistered is true. For a registered server
		// the registration file is read again, under the same key, to show either the offline
		// notice, when offline_server is "yes", or up to four detail lines.
		final StringBuffer out = new StringBuffer();
		out.append("&nbsp;");
		out.append("<H3>Server registration status</H3>\n");
		out.append("<TABLE cellpadding=2 bgcolor=\"#E0E0E0\">\n");

		final boolean serverRegistered = isServerRegistered();

		appendLine(out, "<b>The server is " + (serverRegistered ? "" : "not ") + "registered</b>");
		if (serverRegistered) {
			final String lockedFile = IBSETENVPRP.getProperty("reginfo_retrived");

			final IMProperties imprp = new IMProperties();
			imprp.recRead(lockedFile, 1);

			if ("yes".equals(imprp.getProperty("offline_server"))) {
				appendLine(out, "The server is offline");
			}
			else {
				appendLine(out, "The server was registered by ", imprp.getProperty("registered_by"));
				appendLine(out, "The server was registered at ", imprp.getProperty("registration_date"));
				appendLine(out, "The ID of the server is ", imprp.getProperty("server_id"));
				appendLine(out, "Identifier of the siteman server: ", imprp.getProperty("server_tag"));
			}
		}

		out.append("</table>\n");
		return out.toString();
	}
}
