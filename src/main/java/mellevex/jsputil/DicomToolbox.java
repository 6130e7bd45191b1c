package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMIfaceException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Button;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.Syslog;
import mellevex.util.SystemConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;

/** static useful methods for accessing Dicom specific data */
public class DicomToolbox {
	public static int NOTHING = 0;
	public static int STORESCPRESTART = 1;
	public static int REPORTWORKFLOWCONFIG = 2;
	public static int ORDERWORKFLOWCONFIG = 4;
	public static int HL7RESTART = 8;

	public static String[] TODONAMES = {
		/*  0 */ "Nothing", "Restart Dicom Server", "Reconfigure report workflow",
		null, "Reconfigure order workflow", null, null, null, "Restart HL7"
	};
	public static String[] DEVICETYPES = { "Child", "Dicom", "HL7", "Parent", "Viewer", "WorkStation" };
	/** list of HL7 messages */
	public static String[] MESSAGECODES = { "PatU", "PatP", "OrdU", "OrdP", "RepU", "RepP" };
	/** list of all service types */
	public static String[] SERVICECODES = {
		/*  0 */    "AGet", "ARtv", "AFwd", "UnEd",
		/*  4 */    "StrU", "StrP", "QR_U", "QR_P",
		/*  8 */    "MWLU", "MWLP", "RM_U", "RM_P", "ComU", "MPPS"
	};
	static HashSet<String> m_serviceSeparators;
	/** db table containing Dicom device data */
	static String trgTbl = IMEnv.getEnv( "TARGETTBL" );
	/** db table containing Dicom device services data */
	static String servTbl = IMEnv.getEnv( "DEVSERVTBL" );
	/** db table containing HL7 report message workflow */
	static String flowTbl = IMEnv.getEnv( "MSGFLOWTBL" );
	/** code for report workflow table */
	public static final char REPORT = 'r';
	/** code for order workflow table */
	public static final char ORDER = 'o';

	/** prefix<=>event name table */
	public static Properties eventNames = new Properties();

	/** entry type <=> message list table */
	public static Properties flowEvents;

	private static Properties m_modelParams = new Properties();

	static {
		eventNames.setProperty( "D", "DIMSE_N_REPORT_EVENTS" );
		eventNames.setProperty( "P", "HL7_REPORT_PRELIMINARY" );
		eventNames.setProperty( "F", "HL7_REPORT_APPROVED" );
		eventNames.setProperty( "N", "HL7_ORDER_CREATED" );
		eventNames.setProperty( "U", "HL7_ORDER_UPDATED" );
		eventNames.setProperty( "I", "HL7_ORDER_INPROGRESS" );
		eventNames.setProperty( "M", "HL7_ORDER_COMPLETED" );
		eventNames.setProperty( "C", "HL7_ORDER_CANCELED" );
		eventNames.setProperty( "V", "HL7_STUDY_VIEWED" );
		eventNames.setProperty( "R", "HL7_STUDY_READ" );
		eventNames.setProperty( "E", "HL7_STUDY_DICTATED" );
		eventNames.setProperty( "T", "HL7_STUDY_PRELIMINARY" );
		eventNames.setProperty( "A", "HL7_STUDY_FINAL" );

		flowEvents = new Properties();
		flowEvents.setProperty( "r", "DPF" );
		flowEvents.setProperty( "o", "NUIMCVRETA" );

		m_serviceSeparators = new HashSet<String>();
		m_serviceSeparators.add( "UnEd" );
		m_serviceSeparators.add( "StrP" );
		m_serviceSeparators.add( "QR_P" );
		m_serviceSeparators.add( "MWLP" );
		m_serviceSeparators.add( "RM_P" );
		m_serviceSeparators.add( "ComU" );
		m_serviceSeparators.add( "MPPS" );

		m_modelParams.setProperty( "--patient", "Patient" );
		m_modelParams.setProperty( "--study", "Study" );
		m_modelParams.setProperty( "--psonly", "PatientStudyOnly" );
	}

	/** returns the workflow table code (r or o) whose event list contains the given message type */
	public static String getMessageType( String in_messageType ) {
		if ( in_messageType == null ) {
			return null;
		}

		String item;
		for ( Enumeration mtypes = flowEvents.propertyNames(); mtypes.hasMoreElements(); ) {
			item = ( String ) mtypes.nextElement();
			if ( flowEvents.getProperty( item ).indexOf( in_messageType ) != -1 ) {
				return item;
			}
		}
		return null;
	}

	/** generates SQL "IN" clause from the list of report types
	 * @param in_type table indicator r=report o=order, based on flowEvents
	 * @return the IN clause of the "where" part, null if type is unknown
	 */
	public static String createInClause( char in_type ) {
		String strInclude = flowEvents.getProperty( "" + in_type, "" );

		String inClause = "";
		for ( int i = 0; i < strInclude.length(); ++i ) {
			inClause += ",'" + strInclude.charAt( i ) + '\'';
		}
		if ( !"".equals( inClause ) ) {
			return "IN (" + inClause.substring( 1 ) + ")";
		}

		return null;
	}

	/** verifies form entries for accuracy
	 * returns:
	 *
	 * <UL>
	 * <LI> "" if no errors were found
	 * <LI> a newline separated list of errors otherwise
	 * </UL>
	 */
	public static String checkData( String in_deviceID,
	                                String in_host,
	                                String in_port ) {
		StringBuffer errs = new StringBuffer();
		try {
			DeviceConfig.convert2ID( in_deviceID, "ID" );
		} catch ( IMException ex ) {
			errs.append( ex.getMessage() + "\n" );
		}
		if ( in_host == null ||
		        in_host.trim().equals( "" ) ) {
			errs.append( "Host/IP should not be empty.\n" );
		}
		try {
			DeviceConfig.convert2Int( in_port, "Port", 0, 0xffff );
		} catch ( IMException ex ) {
			errs.append( ex.getMessage() + "\n" );
		}
		return errs.toString();
	}

	/** returns the list of devices and types (device ID, type) having entry in "service" table
	 * with one of the services in in_services (comma-separated)
	 */
	public static String[][] deviceCanServe( String in_services, boolean in_includeLocal ) throws SQLException {
		LinkedList devs = new LinkedList();
		if ( in_includeLocal ) {
			devs.add( new String[] { "LOCAL", "L" } );
		}
		Statement stmt = IMEnv.getDB().createStatement();
		try {
		ResultSet rs = stmt.executeQuery( "SELECT DISTINCT DEVICE, TYPE FROM " + servTbl + "," + trgTbl +
		                " WHERE SERVICE IN ('" + Helper.replace( in_services, ",", "','" ) + "') AND DEVICE=" +
		                "ID ORDER BY DEVICE" );
		while ( rs.next() ) {
			devs.add( new String[] { rs.getString( "DEVICE" ), rs.getString( "TYPE" ) } );
		}
		} finally {
			stmt.close();
		}
		return ( String[][] ) devs.toArray( new String[0][] );
	}

	/** gets the currently checked records in the workflow table (r or o)
	 * @param in_type table indicator
	 * @return set of checkbox identifiers
	 * @see getCheckBox
	 */
	public static Set<String> getCheckedWorkflowBoxes( char in_type ) throws SQLException {
		HashSet<String> ret = new HashSet<String>();
		String inClause = createInClause( in_type );
		if ( inClause == null ) {
			return null;
		}

		Statement stmt = IMEnv.getDB().createStatement();
		try {
		ResultSet rs = stmt.executeQuery( "SELECT SOURCE,TARGET,OBJTYPE FROM " +
		                flowTbl + " WHERE OBJTYPE " + inClause );
		while ( rs.next() ) {
			ret.add( rs.getString( "OBJTYPE" ) + Helper.encodeByRty( rs.getString( "SOURCE" ) ) +
			         'X' + Helper.encodeByRty( rs.getString( "TARGET" ) ) );
		}
		} finally {
			stmt.close();
		}
		return ret;
	}

	/** reproduces document.wfReport[objtype+'device1'+'X'+'device2'].checked = true;
	 * javascripts for all existing links in the order or report flow
	 *
	 * @param in_type table indicator r=report o=order, given to flowEvents table to determine
	 * the eligible message types
	 * @return the constructed strings
	 */
	public static String checkWorkflowBoxesIn( char in_type ) throws SQLException {
		String inClause = createInClause( in_type );
		if ( inClause == null ) {
			return "<!-- ERROR in checkWorkflowBoxesIn('" + in_type + "') -->";
		}

		StringBuffer ret = new StringBuffer( "<SCRIPT language='Javascript'>\n" );
		String prefix = in_type == REPORT ? "  self.document.wfReport." : "  self.document.wfOrder.";

		Statement stmt = IMEnv.getDB().createStatement();
		try {
		ResultSet rs = stmt.executeQuery( "SELECT SOURCE,TARGET,OBJTYPE FROM " +
		                flowTbl + " WHERE OBJTYPE " + inClause );
		while ( rs.next() ) {
			ret.append( prefix ).append( rs.getString( "OBJTYPE" ) ).
			append( Helper.encodeByRty( rs.getString( "SOURCE" ) ) ).
			append( 'X' ).append( Helper.encodeByRty( rs.getString( "TARGET" ) ) ).
			append( ".checked = true;\n" );
		}
		} finally {
			stmt.close();
		}
		ret.append( "</SCRIPT>" );
		return ret.toString();
	}

	/** returns services that the specified device can perform */
	public static Set<String> getServicesFor( String in_deviceID ) throws SQLException {
		Set<String> ret = new HashSet<String>();
		String where = "ID='" + in_deviceID + '\'';

		Statement stmt = IMEnv.getDB().createStatement();
		try {
		ResultSet rs = stmt.executeQuery( "SELECT DEVICE,SERVICE FROM " +
		                servTbl + "," + trgTbl + " WHERE DEVICE=ID AND " + where );
		while ( rs.next() ) {
			ret.add( rs.getString( "SERVICE" ) );
		}
		} finally {
			stmt.close();
		}
		return ret;
	}

	/** constructs JavaScripts that check the service entries of the given device in dcmForm
	 * (for HL7 devices the acknowledgement select is set instead of the Ack checkboxes)
	 *
	 * @param in_forQuery    whether QR services of non-HL7 devices are checked too
	 * @param in_conditions  ID of the device
	 * @return JavaScripts initializing the checkboxes
	 */
	public static String checkServiceBoxesIn( boolean in_forQuery, String in_conditions ) throws SQLException {
		boolean onlyQuery = "H".equals( getType( in_conditions ) );

		StringBuffer ret = new StringBuffer( "<SCRIPT language='Javascript'>\n<!-- hide the follows\n" );
		String where = "ID='" + in_conditions + '\'';
		String prefix = onlyQuery ? "  self.document.dcmForm.h" : "  self.document.dcmForm.s";

		ResultSet rs = IMEnv.getDB().createStatement().executeQuery( "SELECT DEVICE,SERVICE FROM " +
		                servTbl + "," + trgTbl + " WHERE DEVICE=ID AND " + where );
		while ( rs.next() ) {
			String code = rs.getString( "SERVICE" );
			if ( onlyQuery && "AkAs".equals( code ) ) {
				ret.append( prefix ).append( "Ackn" ).append( ".selectedIndex = 1;\n" );
			} else if ( onlyQuery && "AkSy".equals( code ) ) {
				ret.append( prefix ).append( "Ackn" ).append( ".selectedIndex = 2;\n" );
			} else if ( !onlyQuery && !in_forQuery && code.startsWith( "QR" ) ) {}
			else {
				ret.append( prefix ).append( code ).append( ".checked = true;\n" );
			}
		}
		ret.append( "// unhide the follows -->\n</SCRIPT>" );
		return ret.toString();
	}

	/** returns an HTML table row of the service checkboxes of the given device
	 * @param in_device the device corresponding to the row
	 * @param in_AETitle AE title shown in the row
	 * @param in_colorDeviceRow whether the row gets the darker background
	 * @param in_rowType 'D' - Dicom device with all service checkboxes,
	 * 'P' - Parent, otherwise Child
	 * @param in_insertQueryCheckbox whether the QR services are offered
	 * @param in_noAETitleInput whether the AE title and the forward flag are shown read-only
	 */
	public static String rowServTable( String in_device,
	                                   String in_AETitle,
	                                   boolean in_colorDeviceRow,
	                                   char in_rowType,
	                                   boolean in_insertQueryCheckbox,
	                                   boolean in_noAETitleInput ) throws SQLException {
		Set<String> servicesIn = getServicesFor( in_device );
		StringBuffer ret = new StringBuffer( "<!-- DEVICE=" );
		ret.append( in_device ).append( " -->\n<TR bgcolor='#" );
		ret.append( in_colorDeviceRow ? "bbbbbb" : "cccccc" ).append( "'>\n" );
		ret.append( "<TD>&nbsp;" ).append( in_device ).append( "</TD>\n" );

		if ( in_rowType == 'D' ) {
			for ( int i = 0; i < SERVICECODES.length; ++i ) {
				if ( !in_insertQueryCheckbox && SERVICECODES[i].startsWith( "QR" ) ) {
					ret.append( "<TD>&nbsp;</TD>\n" );
				} else {
					String state = "";
					if ( servicesIn.contains( SERVICECODES[i] ) ) {
						state = " checked=\"true\"";
					}

					ret.append( "<TD align='center'><INPUT TYPE='CHECKBOX' NAME='s" ).
					append( SERVICECODES[i] ).append( "' VALUE='on'" + state + "></TD>\n" );
				}
				if ( m_serviceSeparators.contains( SERVICECODES[i] ) ) {
					ret.append( "<TD bgcolor=\"#cccccc\" width=\"1\"></TD>\n" );
				}
			}
		} else {
			boolean AFWD = servicesIn.contains( "AFwd" );
			String state = AFWD ? " checked=\"true\"" : "";
			String str = in_noAETitleInput ? ( AFWD ? "<INPUT TYPE='hidden' NAME='sAFwd' VALUE='on'>on" : "off" ) : "<INPUT TYPE='CHECKBOX' NAME='sAFwd' VALUE='on'" + state + ">";

			ret.append( "<TD>&nbsp;</TD>\n<TD>&nbsp;</TD>\n" ).
			append( in_rowType == 'P' ? "<TD align=center>v</TD>" : "<TD align='center'>" + str + "</TD>" ).append( "\n" ).
			append( "<TD>&nbsp;</TD>\n" ).
			append( "<TD></TD>\n" ).
			append( "<TD align=center>v</TD>\n" ).
			append( "<TD align=center>v</TD>\n" ).
			append( "<TD></TD>\n" ).
			append( in_insertQueryCheckbox ? "<TD align=center>v</TD>" : "<TD>&nbsp;</TD>" ).append( "\n" ).
			append( "<TD>&nbsp;</TD>\n" ).
			append( "<TD></TD>\n" ).
			append( "<TD>&nbsp;</TD>\n" ).
			append( "<TD>&nbsp;</TD>\n" ).
			append( "<TD></TD>\n" ).
			append( "<TD>&nbsp;</TD>\n" ).
			append( "<TD>&nbsp;</TD>\n" ).
			append( "<TD></TD>\n" ).
			append( "<TD>&nbsp;</TD>\n" ).
			append( "<TD></TD>\n" ).
			append( "<TD>&nbsp;</TD>\n" ).
			append( "<TD></TD>\n" );
		}
		if ( in_noAETitleInput ) {
			ret.append( "<TD>" + in_AETitle + "<INPUT TYPE='hidden' NAME='__AET" ).
			append( in_device ).append( "' ID='__AET" ).append( in_device ).append( "' VALUE='" ).append( in_AETitle ).append( "'></TD>\n</TR>\n" );
		} else {
			ret.append( "<TD><INPUT TYPE='TEXT' NAME='__AET" ).
			append( in_device ).append( "' ID='__AET" ).append( in_device ).
			append( "' VALUE='" ).append( in_AETitle ).append( "' SIZE=16 MAXLENGTH=16></TD>\n</TR>\n" );
		}
		return ret.toString();
	}

	/** returns an HTML table row with all checkboxes equal to OFF <BR>
	 * JavaScript part is not supported:
	 * it must be separately performed by checkServiceBoxesIn
	 */
	public static String rowHL7Table( String in_device,
	                                  String in_appID,
	                                  String in_facID ) {
		StringBuffer ret = new StringBuffer( "<!-- DEVICE=" );
		ret.append( in_device ).append( " -->\n<TR bgcolor='#cccccc'>\n<TD>\n" );

		String dirPath = IMEnv.getEnv( "HL7_VMD_DIR" );
		int index = dirPath.lastIndexOf( '/' );
		String fn = '/' + in_device + ".vmd";

		if ( ( new File( dirPath + fn ) ).exists() ) {
			ret.append( "<A HREF='downloadvmd.cgi" ).append( Helper.htmlEncode( dirPath.substring( index ) + fn ) ).
			append( "'><IMG src='art/check.gif' border=0  alt='Download VMD file'></a>\n" );
		} else {
			ret.append( "<IMG src='art/cross.gif' border=0>\n" );
		}
		ret.append( "<INPUT TYPE='FILE' NAME='vmd" ).append( in_device ).append( "'></TD>\n" ).
		append( "<TD align=center>&nbsp;&nbsp;" ).append( in_device ).append( "&nbsp;&nbsp;</TD>\n" );

		ret.append( "<TD>\n<SELECT NAME='hAckn'>\n" ).append( "<OPTION VALUE='*'>---\n<OPTION VALUE='AkAs'>Asynchronous\n<OPTION VALUE='AkSy'>Synchronous\n" ).
		append( "</SELECT>\n</TD>\n" );

		for ( int i = 0; i < MESSAGECODES.length; ++i ) {
			ret.append( "<TD align='center'><INPUT TYPE='CHECKBOX' NAME='h" ).
			append( MESSAGECODES[i] ).append( "' VALUE='on'></TD>\n" );
		}
		ret.append( "<TD><INPUT TYPE='TEXT' NAME='__AID" ).append( in_device ).
		append( "' VALUE='" ).append( in_appID ).append( "' SIZE=16 MAXLENGTH=16></TD>\n" ).
		append( "<TD><INPUT TYPE='TEXT' NAME='__FID" ).append( in_device ).
		append( "' VALUE='" ).append( in_facID ).append( "' SIZE=16 MAXLENGTH=16></TD>\n" );
		ret.append( "</TR>\n" );

		return ret.toString();
	}

	/** processes service checkboxes related to the given device
	 * First the services stored for the device are read (stored in pAll).
	 * Then the s-type (h-type for HL7 devices) params of the request are walked:
	 * <UL>
	 * <LI> if the service is in pAll, it is erased from pAll
	 * <LI> otherwise it is inserted into the db (hAckn replaces the
	 * acknowledgement service)
	 * </UL>
	 * Remaining names of pAll at this point denote services that were
	 * switched off => they are deleted together with the related flow entries,
	 * and the iface config files are rewritten if needed.
	 *
	 * @return restart flags needed
	 */
	public static int processDeviceServiceCheckboxes( MultipartRequest in_mulReq,
	                String in_deviceID )
	throws SQLException {
		int ret = NOTHING;
		int status = NOTHING;
		/* select non HL7 if device is not HL7 */
		boolean onlyAck = "H".equals( getType( in_deviceID ) );

		int todo = onlyAck ? HL7RESTART : STORESCPRESTART;
		int prefix = onlyAck ? 'h' : 's';
		String where = "ID='" + in_deviceID + "' AND " +
		               ( onlyAck ? "TYPE='H'" : "TYPE='D'" );

		/* collect initial checkboxes */
		Properties pAll = new Properties();
		Statement stmt = IMEnv.getDB().createStatement();
		ResultSet rs = stmt.executeQuery( "SELECT DEVICE,SERVICE FROM " +
		                                  servTbl + "," + trgTbl + " WHERE DEVICE=ID AND " + where );
		while ( rs.next() ) {
			pAll.setProperty( ( char ) prefix + rs.getString( "SERVICE" ), "" );
		}
		if ( !onlyAck ) {
			rs = stmt.executeQuery( "SELECT DEVICE FROM " +
			                        servTbl + "," + trgTbl + " WHERE DEVICE=ID AND TYPE='C'" +
			                        " AND SERVICE='AFwd'" );
			while ( rs.next() ) {
				pAll.setProperty( ( char ) prefix + "AFwd", "" );
			}
		}

		PreparedStatement pstmt =
		    IMEnv.getDB().prepareStatement( "INSERT INTO " + servTbl +
		                                    " (DEVICE,SERVICE) VALUES (?,?)" );
		/* find positive checkboxes */
		String par, val;
		for ( Enumeration en = in_mulReq.getParameterNames(); en.hasMoreElements(); ) {
			par = ( String ) en.nextElement();

			if ( par.charAt( 0 ) != prefix ) {
				continue;
			}

			/* checkbox or ACK request value has not changed:
			 * just remove from pAll */
			if ( pAll.containsKey( par ) ) {
				pAll.remove( par );
				continue;
			}

			status |= todo;
			val = in_mulReq.getParameter( par );
			String service = par.substring( 1, 5 );

			if ( onlyAck && "Ackn".equals( service ) ) {
				/* ACK request => replace old record */
				boolean wasAs = pAll.containsKey( "hAkAs" ),
				        wasSync = pAll.containsKey( "hAkSy" );

				if ( "*".equals( val ) ) {
					if ( wasAs || wasSync ) { // remove
						stmt.executeUpdate( "DELETE FROM " + servTbl + " WHERE DEVICE='" +
						                    in_deviceID + "' AND SERVICE IN ('AkAs','AkSy')" );
					}
				} else {
					if ( pAll.containsKey( "h" + val ) ) {
						// no change in Ack services
					} else { // new value
						if ( wasSync || wasAs ) { // replace
							String oldval = wasAs ? "AkAs" : "AkSy";
							stmt.
							executeUpdate( "UPDATE " + servTbl + " SET SERVICE='" + Helper.sqlEncode( val ) + "' WHERE DEVICE='" +
							               in_deviceID + "' AND SERVICE='" + oldval + "'" );
						} else { // insert new
							pstmt.setString( 1, in_deviceID );
							pstmt.setString( 2, val );
							pstmt.executeUpdate();
						}
					}
				}
				pAll.remove( "hAkAs" );
				pAll.remove( "hAkSy" );
				continue;
			}

			// other checkboxes: just insert
			pstmt.setString( 1, in_deviceID );
			pstmt.setString( 2, service );
			pstmt.executeUpdate();

			// entry related to report
			if ( "RM_P".equals( service ) || "RepP".equals( service ) ) {
				ret |= REPORTWORKFLOWCONFIG;
			}
			// order
			else if ( "MWLP".equals( service ) || "OrdP".equals( service ) ) {
				ret |= ORDERWORKFLOWCONFIG;
			}
		}

		pstmt = IMEnv.getDB().prepareStatement( "DELETE FROM " + servTbl +
		                                        " WHERE DEVICE=? AND SERVICE=?" );
		/* process removed checkboxes */
		String inClause, dev = in_deviceID;

		for ( Enumeration en = pAll.keys(); en.hasMoreElements(); ) {
			status |= todo;
			par = ( String ) en.nextElement();
			dev = Helper.sqlEncode( in_deviceID );
			String serv = par.substring( 1, 5 );

			pstmt.setString( 1, in_deviceID );
			pstmt.setString( 2, serv );
			pstmt.executeUpdate();

			// switched off service => clear the related flow entries
			inClause = createInClause( REPORT );
			String order_inClause = createInClause( ORDER );
			if ( "RM_P".equals( serv ) ) {
				/* remove only if no RM_P service remains for the device */
				rs = stmt.executeQuery( "SELECT SERVICE FROM " + servTbl + " WHERE DEVICE='" +
				                        Helper.sqlEncode( in_deviceID ) + "' AND SERVICE='RM_P'" );
				if ( !rs.next() ) {
					stmt.executeUpdate( "DELETE FROM " + flowTbl +
					                    " WHERE SOURCE='" + dev + "' AND OBJTYPE " + inClause );
					ret |= REPORTWORKFLOWCONFIG;
				}
			} else if ( "RepP".equals( serv ) ) {
				stmt.executeUpdate( "DELETE FROM " + flowTbl +
				                    " WHERE SOURCE='" + dev + "' AND OBJTYPE " + inClause );
				ret |= REPORTWORKFLOWCONFIG;
			} else if ( "MWLP".equals( serv ) || "OrdP".equals( serv ) ) {
				stmt.executeUpdate( "DELETE FROM " + flowTbl +
				                    " WHERE SOURCE='" + dev + "' AND OBJTYPE " + order_inClause );
				ret |= ORDERWORKFLOWCONFIG;
			} else if ( "RM_U".equals( serv ) || "RepU".equals( serv ) ) {
				stmt.executeUpdate( "DELETE FROM " + flowTbl +
				                    " WHERE TARGET='" + dev + "' AND OBJTYPE " + inClause );
				ret |= REPORTWORKFLOWCONFIG;
			} else if ( "OrdU".equals( serv ) ) {
				stmt.executeUpdate( "DELETE FROM " + flowTbl +
				                    " WHERE TARGET='" + dev + "' AND OBJTYPE " + order_inClause );
				ret |= ORDERWORKFLOWCONFIG;
			}
		}

		if ( ( ret & REPORTWORKFLOWCONFIG ) != 0 ) {
			Helper.writeTextFile( IMEnv.getEnv( "IFACE_REPORT_CONFIG_FILE" ), getIfaceConfig( REPORT ) );
		}

		if ( ( ret & ORDERWORKFLOWCONFIG ) != 0 ) {
			Helper.writeTextFile( IMEnv.getEnv( "IFACE_ORDER_CONFIG_FILE" ), getIfaceConfig( ORDER ) );
		}

		return status;
	}


	/** processes the s_-prefixed service parameters (true/false) of an interface request
	 * for the given device: "true" inserts the service if missing, "false" deletes it.
	 * s_AkAs/s_AkSy replace the acknowledgement service.
	 *
	 * @return restart flags needed
	 */
	public static int processDeviceServiceCheckboxesIface( MultipartRequest in_mulReq,
	                String in_deviceID )
	throws SQLException {
		int ret = 0;

		Statement stmt = IMEnv.getDB().createStatement();
		String ParName;
		ResultSet rs;
		Enumeration en = in_mulReq.getParameterNames();
		while ( en.hasMoreElements() ) {
			ParName = ( String ) en.nextElement();
			if ( ParName.startsWith( "s_" ) ) {
				if ( ParName.equalsIgnoreCase( "s_AkAs" ) ||
				        ParName.equalsIgnoreCase( "s_AkSy" ) ) {
					stmt.executeUpdate( "DELETE FROM " + servTbl +
					                    " WHERE DEVICE='" + in_deviceID + "' AND SERVICE IN ('AkAs','AkSy')" );
					if ( in_mulReq.getParameter( ParName ).equalsIgnoreCase( "true" ) ) {
						stmt.executeUpdate( "INSERT INTO " + servTbl +
						                    " (DEVICE,SERVICE) VALUES('" + in_deviceID + "','" + ParName.substring( 2 ) + "');" );
					}
				} else {
					if ( in_mulReq.getParameter( ParName ).equalsIgnoreCase( "true" ) ) {
						/* check if exists similar entry */
						rs = stmt.
						executeQuery( "SELECT DEVICE FROM " + servTbl +
						              " WHERE DEVICE='" + in_deviceID + "' AND SERVICE='" + Helper.sqlEncode( ParName.substring( 2 ) ) +
						              "';" );
						if ( !rs.next() ) {
							stmt.executeUpdate( "INSERT INTO " + servTbl +
							                    " (DEVICE,SERVICE) VALUES('" + in_deviceID + "','" + Helper.sqlEncode( ParName.substring( 2 ) ) +
							                    "');" );
							ret |= STORESCPRESTART;
						}
						rs.close();
					} else if ( in_mulReq.getParameter( ParName ).equalsIgnoreCase( "false" ) ) {
						stmt.executeUpdate( "DELETE FROM " + servTbl +
						                    " WHERE DEVICE='" + in_deviceID + "' AND SERVICE='" + Helper.sqlEncode( ParName.substring( 2 ) ) +
						                    "';" );
						ret |= STORESCPRESTART;
					}
				}
			}
		}
		return ret;
	}

	/** inserts/deletes flow table entries according to the interface request
	 * Parameters are named objtype + source + 'X' + target; "true" inserts
	 * the entry, "false" deletes an existing one
	 *
	 * @param in_type table indicator o=order r=report
	 * @param in_sessionVars session whose request supplies the parameters
	 * @return HL7RESTART if the flow changed, -1 if the type is unknown
	 */
	public static int ifaceProcessWFTable( char in_type, IMSession in_sessionVars ) throws SQLException, IMGeneralException {
		String inClause = createInClause( in_type );
		if ( inClause == null ) {
			return -1;
		}
		int ret = 0;

		HashSet<String> oldSet = new HashSet<String>();
		ResultSet rs = IMEnv.getDB().createStatement().
		               executeQuery( "SELECT SOURCE,TARGET,OBJTYPE FROM " +
		                             flowTbl + " WHERE OBJTYPE " + inClause );
		String source, target, objtype;
		while ( rs.next() ) {
			source = Helper.encodeByRty( rs.getString( "SOURCE" ) );
			target = Helper.encodeByRty( rs.getString( "TARGET" ) );
			objtype = rs.getString( "OBJTYPE" );
			oldSet.add( objtype + source + 'X' + target );
		}

		PreparedStatement pstmtIns = IMEnv.getDB().prepareStatement(
		                                 "INSERT INTO " + flowTbl + " (OBJTYPE,SOURCE,TARGET) VALUES (?,?,?)" );

		PreparedStatement pstmtDel = IMEnv.getDB().prepareStatement(
		                                 "DELETE FROM " + flowTbl + " WHERE OBJTYPE=? AND SOURCE=? AND " +
		                                 "TARGET=?" );

		PreparedStatement pstmtExist = IMEnv.getDB().prepareStatement(
		                                   "SELECT * FROM " + flowTbl + " WHERE OBJTYPE=? AND SOURCE=? AND " +
		                                   "TARGET=?" );

		String strInclude = flowEvents.getProperty( "" + in_type, "" );

		IMRequest parSet;
		if ( in_sessionVars.imRequest != null ) {
			parSet = in_sessionVars.imRequest;
		} else {
			parSet = new IMRequest( in_sessionVars.request );
		}
		parSet.initParSeq();

		String parName;

		while ( parSet.hasMoreParNames() ) {
			parName = parSet.nextParName();
			Helper.DEBUG( "parNameFECi:", parName );
			if ( strInclude.indexOf( "" + parName.charAt( 0 ) ) == -1 ) // not a routing of this table
			{
				continue;
			}

			// existing entry switched off
			if ( oldSet.contains( parName ) ) {
				if ( parSet.getVal( parName ).equals( "false" ) ) {
					int mid = parName.indexOf( 'X' );
					objtype = "" + parName.charAt( 0 );
					source = Helper.decodeByRty( parName.substring( 1, mid ) );
					target = Helper.decodeByRty( parName.substring( mid + 1 ) );

					pstmtDel.setString( 1, objtype );
					pstmtDel.setString( 2, source );
					pstmtDel.setString( 3, target );
					pstmtDel.executeUpdate();
					ret |= HL7RESTART;
				}
			} else {
				if ( parSet.getVal( parName ).equals( "true" ) ) {
					int mid = parName.indexOf( 'X' );
					objtype = "" + parName.charAt( 0 );
					source = Helper.decodeByRty( parName.substring( 1, mid ) );
					target = Helper.decodeByRty( parName.substring( mid + 1 ) );
					pstmtExist.setString( 1, objtype );
					pstmtExist.setString( 2, target );
					pstmtExist.setString( 3, source );
					ResultSet rsExist = pstmtExist.executeQuery();
					if ( rsExist.next() ) {
						throw new IMGeneralException( "Circle detected.<BR>",
						                              "imadmin/dicom.jsp",
						                              "DICOM device setting Error", null );
					}
					pstmtIns.setString( 1, objtype );
					pstmtIns.setString( 2, source );
					pstmtIns.setString( 3, target );
					pstmtIns.executeUpdate();
					ret |= HL7RESTART;
				}
			}
		}
		return ret;
	}

	/** inserts/deletes flow table entries according to the workflow table form
	 * Checkboxes are named objtype + source + 'X' + target; checked ones
	 * missing from the table are inserted, table entries without a checked box are deleted
	 *
	 * @param in_type table indicator o=order r=report
	 * @param in_sessionVars session whose request supplies the form parameters
	 */
	public static void processWFTable( char in_type, IMSession in_sessionVars )
	throws SQLException, IMGeneralException {
		String inClause = createInClause( in_type );
		if ( inClause == null ) {
			return;
		}

		String log = "";
		HashSet<String> oldSet = new HashSet<String>();
		ResultSet rs = IMEnv.getDB().createStatement().
		               executeQuery( "SELECT SOURCE,TARGET,OBJTYPE FROM " +
		                             flowTbl + " WHERE OBJTYPE " + inClause );
		String source, target, objtype;
		while ( rs.next() ) {
			source = Helper.encodeByRty( rs.getString( "SOURCE" ) );
			target = Helper.encodeByRty( rs.getString( "TARGET" ) );
			objtype = rs.getString( "OBJTYPE" );
			oldSet.add( objtype + source + 'X' + target );
			log += "Add " + objtype + source + 'X' + target + "<BR>";
		}

		PreparedStatement pstmtIns = IMEnv.getDB().prepareStatement(
		                                 "INSERT INTO " + flowTbl + " (OBJTYPE,SOURCE,TARGET) VALUES (?,?,?)" );

		PreparedStatement pstmtDel = IMEnv.getDB().prepareStatement(
		                                 "DELETE FROM " + flowTbl + " WHERE OBJTYPE=? AND SOURCE=? AND " +
		                                 "TARGET=?" );

		PreparedStatement pstmtExist = IMEnv.getDB().prepareStatement(
		                                   "SELECT * FROM " + flowTbl + " WHERE OBJTYPE=? AND SOURCE=? AND " +
		                                   "TARGET=?" );

		String strInclude = flowEvents.getProperty( "" + in_type, "" );

		IMRequest parSet;
		if ( in_sessionVars.imRequest != null ) {
			parSet = in_sessionVars.imRequest;
		} else {
			parSet = new IMRequest( in_sessionVars.request );
		}
		parSet.initParSeq();

		String parName;

		while ( parSet.hasMoreParNames() ) {
			parName = parSet.nextParName();
			log += "ParName: " + parName + "<BR>";

			if ( strInclude.indexOf( "" + parName.charAt( 0 ) ) == -1 ) // not a routing of this table
			{
				continue;
			}

			// old entry is preserved
			if ( oldSet.contains( parName ) ) {
				log += "Contains " + parName + "<BR>";
				oldSet.remove( parName );
				continue;
			}

			// new entry switched on
			log += "Switched on " + parName + "<BR>";
			int mid = parName.indexOf( 'X' );
			objtype = "" + parName.charAt( 0 );
			source = Helper.decodeByRty( parName.substring( 1, mid ) );
			target = Helper.decodeByRty( parName.substring( mid + 1 ) );

			pstmtExist.setString( 1, objtype );
			pstmtExist.setString( 2, target );
			pstmtExist.setString( 3, source );
			ResultSet rsExist = pstmtExist.executeQuery();
			if ( rsExist.next() ) {
				throw new IMGeneralException( "Circle detected.<BR>" + log,
				                              "imadmin/dicom.jsp",
				                              "DICOM device setting Error", null );
			}

			pstmtIns.setString( 1, objtype );
			pstmtIns.setString( 2, source );
			pstmtIns.setString( 3, target );
			pstmtIns.executeUpdate();

		}

		// entries whose checkbox was not submitted are removed
		for ( String item : oldSet ) {
			int mid = item.indexOf( 'X' );
			objtype = "" + item.charAt( 0 );
			source = Helper.decodeByRty( item.substring( 1, mid ) );
			target = Helper.decodeByRty( item.substring( mid + 1 ) );

			pstmtDel.setString( 1, objtype );
			pstmtDel.setString( 2, source );
			pstmtDel.setString( 3, target );
			pstmtDel.executeUpdate();
		}
	}


	/** checks whether a route of the given type leads from seen to target
	 * @param target device to look for
	 * @param seen device the route continues from
	 * @param objtype message type of the route
	 */
	static boolean checkForCircle( String target,
	                               String seen,
	                               String objtype ) throws SQLException {
		PreparedStatement pstmt = IMEnv.getDB().prepareStatement(
		                              "select TARGET from " + flowTbl + " where SOURCE=? and OBJTYPE=?" );
		pstmt.setString( 1, seen );
		pstmt.setString( 2, objtype );
		ResultSet result = pstmt.executeQuery();

		String next;
		while ( result.next() ) {
			next = result.getString( "TARGET" );
			if ( next == null ) {
				continue;
			}
			if ( target.equals( next ) ) {
				result.close();
				return true;
			}

			if ( checkForCircle( target, next, objtype ) ) {
				result.close();
				return true;
			}
		}
		result.close();
		return false;
	}

	/** used in HL7 servlets: inserts row to message routing table
	 * @param objType trigger event (corresponding to request type)
	 * @param sourceDevice message source
	 * @param targetDevice message target
	 * @param flag whether to insert or erase
	 * @return the workflow table code of the trigger event in case of successful
	 * operation
	 *
	 * @exception IMException if the arguments are invalid or inserting row implies circle creation
	 * @exception SQLException if db error occurs
	 */
	public static String setMessageFlowFlag( String objType,
	                String sourceDevice,
	                String targetDevice,
	                boolean flag )
	throws SQLException, IMException {
		String ret = getMessageType( objType );
		if ( ret == null ) {
			throw new IMException( "Invalid trigger event (obj type)" );
		}

		if ( sourceDevice == null || targetDevice == null ) {
			throw new IMException( "neither sourceDevice nor targetDevice can be null" );
		}

		if ( !"LOCAL".equals( sourceDevice ) && getType( sourceDevice ) == null
		        || getType( targetDevice ) == null ) {
			throw new IMException( "Unknown source or target device" );
		}

		if ( flag ) {
			PreparedStatement pstmt = IMEnv.getDB().prepareStatement(
			                              "select * from " + flowTbl + " where SOURCE=? and TARGET=? and OBJTYPE=?" );
			pstmt.setString( 1, sourceDevice );
			pstmt.setString( 2, targetDevice );
			pstmt.setString( 3, objType );
			ResultSet rs = pstmt.executeQuery();

			/* if no operation is necessary */
			if ( rs.next() ) {
				rs.close();
				return ret;
			}
			rs.close();

			/* check if circle would be created */
			if ( checkForCircle( sourceDevice, targetDevice, objType ) ) {
				throw new IMException( "Circle would be created by turning this flag on" );
			}

			PreparedStatement insert = IMEnv.getDB()
			                           .prepareStatement(
			                               "INSERT INTO " + flowTbl + " (SOURCE, TARGET, OBJTYPE) VALUES (?, ?, ?)" );
			insert.setString( 1, sourceDevice );
			insert.setString( 2, targetDevice );
			insert.setString( 3, objType );
			insert.executeUpdate();
		} else {
			PreparedStatement delete = IMEnv.getDB()
			                           .prepareStatement( "DELETE from " + flowTbl + " where SOURCE=? and TARGET=? and OBJTYPE=?" );
			delete.setString( 1, sourceDevice );
			delete.setString( 2, targetDevice );
			delete.setString( 3, objType );
			delete.executeUpdate();
		}
		return ret;
	}

	/** constructs the list of targets with appropriate event
	 * names concatenated. In case of several events the possible
	 * events (see eventNames) are separed by ','
	 * @param in_device ID of the source device
	 * @param in_type the report or order workflow table
	 */
	public static StringBuffer targetList( String in_device, char in_type )
	throws SQLException {
		String inClause = createInClause( in_type );
		if ( inClause == null ) {
			return new StringBuffer( "-" );
		}

		StringBuffer ret = new StringBuffer();
		in_device = Helper.sqlEncode( in_device );
		ResultSet result = IMEnv.getDB().createStatement().executeQuery(
		                       "SELECT TARGET, OBJTYPE FROM " + flowTbl + " WHERE SOURCE='" + in_device + "' AND " +
		                       "OBJTYPE " + inClause + " order by TARGET" );

		String pivot = "";
		while ( result.next() ) {
			if ( !pivot.equals( result.getString( "TARGET" ) ) ) { // new target
				if ( !"".equals( pivot ) ) {
					ret.append( "]|" );
				}

				ret.append( result.getString( "TARGET" ) ).append( '[' );
				pivot = result.getString( "TARGET" );
			} else {
				ret.append( ',' );
			}

			ret.append( eventNames.getProperty( result.getString( "OBJTYPE" ), "" ) );
		}

		if ( 0 < ret.length() ) {
			ret.append( ']' );
			return ret;
		} else {
			return new StringBuffer( "-" );
		}
	}


	/** constructs the iface config file from the sql database
	 * @param in_type the report or order workflow table
	 */
	public static String getIfaceConfig( char in_type ) throws SQLException {
		String IP4Ports = ( in_type == ORDER ) ?
		                  ( "('MWLP','OrdP')" ) : ( "('RM_P','RepP')" );
		String vmdDir = IMEnv.getEnv( "HL7_VMD_DIR" ) + '/';

		StringBuffer ret = new StringBuffer( "LOCAL - - - - - " ).append( targetList( "LOCAL", in_type ) ).append( '\n' );

		// write remote lines
		ResultSet devResult = IMEnv.getDB().createStatement().
		                      executeQuery(
		                          "SELECT DISTINCT ID,TYPE,HOST,PORT,AE FROM " + trgTbl + "," + servTbl +
		                          " WHERE ID=DEVICE AND SERVICE IN " + IP4Ports );
		String id, aet;
		while ( devResult.next() ) {
			id = devResult.getString( "ID" );
			aet = devResult.getString( "AE" );
			if ( aet == null || "".equals( aet.trim() ) ) {
				aet = "-";
			}

			// determine if the VMD file exists (id.vmd)
			String vmdFile = vmdDir + id + ".vmd";
			boolean fileExists = ( new File( vmdFile ) ).exists();

			ret.append( id ).append( ' ' ).
			append( devResult.getString( "TYPE" ) ).append( ' ' ).
			append( devResult.getString( "HOST" ) ).append( ' ' ).
			append( devResult.getString( "PORT" ) ).append( ' ' ).
			append( aet ).append( ' ' ).
			append( fileExists ? vmdFile : "-" ).append( ' ' ).
			append( targetList( id, in_type ) ).append( '\n' );
		}
		return ret.toString();
	}

	/** generates HL7 config file from db data
	 * should be called when changes in db require the HL7 server
	 * config (currently the device list) should be changed
	 */
	public static void writeHL7Cfg() throws SQLException {
		StringBuffer serverBuf = new StringBuffer( "LOCAL - - - " );

		/* id host port ack appId facId */

		IMProperties props = new IMProperties();
		props.recRead( IMEnv.getEnv( "HL7_VAR" ) + "/server.cfg" );

		String appID = props.getProperty( "HL7_APP_ID" ),
		       facID = props.getProperty( "HL7_FAC_ID" );
		if ( appID == null || "".equals( appID ) ) {
			appID = "-";
		}
		if ( facID == null || "".equals( facID ) ) {
			facID = "-";
		}
		serverBuf.append( appID ).append( ' ' ).
		append( facID ).append( '\n' );

		ResultSet r = IMEnv.getDB().createStatement().
		              executeQuery( "SELECT ID,HOST,PORT,APPLICID,FACILITYID FROM " + trgTbl +
		                            " WHERE TYPE='H' ORDER BY ID" );

		ResultSet servIDs = IMEnv.getDB().createStatement().
		                    executeQuery( "SELECT * FROM " + servTbl +
		                                  " WHERE SERVICE IN ('AkAs','AkSy') ORDER BY DEVICE" );
		boolean serviceExists = servIDs.next();
		String id;
		int chr;

		while ( r.next() ) {
			id = r.getString( "ID" );

			serverBuf.append( id ).append( ' ' ).
			append( r.getString( "HOST" ) ).append( ' ' ).
			append( r.getString( "PORT" ) ).append( ' ' );

			// ack mode: S=synchronous, A=asynchronous, '-'=none
			chr = '-';
			if ( serviceExists && id.equals( servIDs.getString( "DEVICE" ) ) ) {
				if ( "AkSy".equals( servIDs.getString( "SERVICE" ) ) ) {
					chr = 'S';
				} else if ( "AkAs".equals( servIDs.getString( "SERVICE" ) ) ) {
					chr = 'A';
				}
				serviceExists = servIDs.next();
			}
			serverBuf.append( ( char ) chr ).append( ' ' );

			String vID = r.getString( "APPLICID" ), vFac = r.getString( "FACILITYID" );

			if ( "".equals( vID ) ) {
				vID = "-";
			}
			if ( "".equals( vFac ) ) {
				vFac = "-";
			}

			serverBuf.append( vID ).append( ' ' ).
			append( vFac ).append( '\n' );
		}
		Helper.writeTextFile( IMEnv.getEnv( "HL7_DEVICE_CONFIG" ), serverBuf.toString() );
	}

	/** @return STORESCPRESTART if the mapping was changed, NOTHING otherwise
	 * @param oldAe - old AETitle
	 * @param newAe - new AETitle
	 * @param what - the mapping just entered
	 */
	public static int writeMapping( String oldAe, String newAe, String what ) {
		String oldFile =
		    IMEnv.getEnv( "DICOM_VAR" ) + "/mappings/" + oldAe + ".map";
		File f = new File( oldFile );
		String old = getMapping( oldAe );
		String newFile = IMEnv.getEnv( "DICOM_VAR" ) + "/mappings/" + newAe + ".map";
		if ( !oldAe.equals( newAe ) ) {
			if ( f.exists() ) {
				f.renameTo( new File( newFile ) );
			}
		}

		if ( old.trim().equals( what.trim() ) ) {
			return NOTHING;
		}

		if ( "".equals( what ) ) {
			what = null;
		}
		Helper.writeTextFile( newFile, what );

		return STORESCPRESTART;
	}

	/** performs operations associated with device deletion
	 * - delete service entries
	 * - delete flow entries
	 * - write iface config
	 */
	public static void deviceDeletePostProcessing( String in_deviceID )
	throws SQLException {
		Statement stmt = IMEnv.getDB().createStatement();

		stmt.executeUpdate( "DELETE FROM " + servTbl +
		                    " WHERE DEVICE='" + in_deviceID + '\'' );

		stmt.executeUpdate( "DELETE FROM " + flowTbl +
		                    " WHERE SOURCE='" + in_deviceID + "' OR TARGET='" + in_deviceID + '\'' );

		Helper.writeTextFile( IMEnv.getEnv( "IFACE_REPORT_CONFIG_FILE" ),
		                      getIfaceConfig( REPORT ) );
		Helper.writeTextFile( IMEnv.getEnv( "IFACE_ORDER_CONFIG_FILE" ),
		                      getIfaceConfig( ORDER ) );
	}

	/** rewrites target if file was uploaded
	 * @return whether the content of the target changed
	 */
	public static boolean changeFileIfUploaded( String sourceFileName, String targetFileName ) {
		Helper.DEBUG( "DicomToolbox.changeFielIfUploaded", "sourceFielName=" + sourceFileName + ", targetFielName=" + targetFileName );
		if ( sourceFileName == null ) {
			return false;
		}
		String tmp = Helper.readTextFile( sourceFileName );
		Helper.DEBUG( "DicomToolbox.changeFielIfUploaded", "content is " + tmp );
		if ( tmp == null || "".equals( tmp ) ) {
			return false;
		}

		String old = Helper.readTextFile( targetFileName );
		( new File( sourceFileName ) ).renameTo( new File( targetFileName ) );
		return !tmp.equals( old );
	}

	/** writes Dicom printer config to dcmtk printer file
	 * @param printerCfg  the printer config as string
	 */
	public static void setDicomPrinterCfg( String printerCfg ) {
		// strip '\r'
		String printer = null;
		if ( printerCfg != null ) {
			printer = "";
			for ( int i = 0; i < printerCfg.length(); ++i ) {
				if ( printerCfg.charAt( i ) != '\r' ) {
					printer += printerCfg.charAt( i );
				}
			}
		}
		Helper.writeTextFile( IMEnv.getEnv( "DCMTK_VAR" ) + "/printer.cfg", printer );
	}

	/** @return the type of the device with the given ID, null if it does not exist */
	public static String getType( String in_id ) throws SQLException {
		PreparedStatement pstmt = IMEnv.getDB().prepareStatement(
		                              "select TYPE from " + IMEnv.getEnv( "TARGETTBL" ) + " where ID=?" );
		pstmt.setString( 1, in_id );
		ResultSet result = pstmt.executeQuery();
		if ( result.first() ) {
			return result.getString( "TYPE" );
		}
		return null;
	}

	/** retrieves a property for a device
	 * @param in_id   the ID of the device
	 * @param in_column name of the property
	 * @return String with the property value if device exists and property is set for this device
	 * <br>
	 * <i>null</i> if device doesn't exist or property is not set
	 */
	public static String getDeviceProperty( String in_id, String in_column ) throws SQLException {
		ResultSet result = IMEnv.getDB().createStatement().
		                   executeQuery( "select " + in_column + " from " + IMEnv.getEnv( "TARGETTBL" ) +
		                                 " where ID='" + in_id + "'" );
		if ( result.first() ) {
			return result.getString( in_column );
		}
		return null;
	}

	/** removes entry in "targets" database and does associated
	 * post-processing
	 * @return type of device deleted (or null if it did not exist)
	 */
	public static String removeDevice( String in_id ) throws SQLException {
		String encodedID = Helper.sqlEncode( in_id );
		String type = getType( in_id );

		// delete row
		IMEnv.getDB().createStatement().
		executeUpdate( "DELETE FROM " + IMEnv.getEnv( "TARGETTBL" ) +
		               " WHERE ID='" + encodedID + "'" );

		if ( "H".equals( type ) ) { // HL7
			writeHL7Cfg();
			deviceDeletePostProcessing( encodedID );

			( new File( IMEnv.getEnv( "HL7_VMD_DIR" ) + '/' + in_id + ".vmd" ) ).delete();
		} else if ( !"W".equals( type ) ) {
			deviceDeletePostProcessing( encodedID );
		}
		return type;
	}

	/** adds a new device (does not perform extra tasks)
	 * @return device type
	 */
	public static String addDevice( IMSession sessionVars,
	                                String in_id,
	                                String in_host,
	                                String in_port,
	                                String in_type,
	                                String in_proto )
	throws IMGeneralException, SQLException {
		String verr = checkData( in_id, in_host, in_port );
		if ( !"".equals( verr ) ) {
			throw new IMGeneralException( verr, "imadmin/dicom.jsp",
			                              "DICOM device setting Error", null );
		}

		Statement stmt = IMEnv.getDB().createStatement();
		String psk1 = IMEnv.getEnv( "TARGETTBL" );
		if ( in_type.equals( "P" ) ) {
			ResultSet rsParent = stmt.executeQuery( "SELECT ID from " + psk1 + " WHERE TYPE='P'" );
			if ( rsParent.next() && !in_id.equals( rsParent.getString( "ID" ) ) ) {
				throw new IMGeneralException( "There is already a Parent device.",
				                              "imadmin/dicom.jsp",
				                              "DICOM device setting Error", null );
			}
		}
		// licensing
		if ( "D".equals( in_type ) ) {
			int devCount = 0;
			ResultSet rsPer = stmt.executeQuery( "SELECT COUNT(*) FROM " + psk1 +
			                                     " WHERE TYPE='D'" );

			if ( rsPer.next() ) {
				try {
					devCount = rsPer.getInt( "COUNT(*)" );
				} catch ( Throwable e ) {}
			}

			int devPer = 0;
			try {
				devPer = Integer.parseInt( sessionVars.sessionVariables.getProperty( "CTDeviceCount" ) );
			} catch ( Throwable e ) {}
			// 0 means no device limit
			if ( devPer != 0 && devPer <= devCount ) {
				throw new IMGeneralException(
				    "You have a license for only " + devPer + " devices on your system" +
				    "<BR>Contact " + IMEnv.getEnv( "COMP_NAME" ) +
				    " to obtain more device licenses.", "imadmin/dicom.jsp",
				    "Add device Error", null );
			}
		}

		ResultSet r = stmt.executeQuery( "SELECT ID FROM " + psk1 + " WHERE ID='" +
		                                 in_id + "'" );
		if ( r.next() ) {
			throw new IMGeneralException(
			    "Make sure that the ID is unique.",
			    "imadmin/dicom.jsp",
			    "Add device Error", null );
		}


		String ip = null;
		try {
			ip = InetAddress.getByName( in_host ).getHostAddress();
		} catch ( Throwable e ) {
			throw new IMGeneralException( "Unknown host adding.",
			                              "imadmin/dicom.jsp",
			                              "DICOM device setting Error", null );
		}

		String title = getAeFor( ip );

		// insert db row
		stmt.executeUpdate(
		    "INSERT INTO " + IMEnv.getEnv( "TARGETTBL" ) +
		    " (ID,HOST,HOSTNAME,PORT,TYPE,PROTOCOL,AE) VALUES " +
		    "('" + in_id + "','" + ip + "','" + Helper.sqlEncode( in_host ) + "'," +
		    in_port + ",'" + Helper.sqlEncode( in_type ) + "','" + Helper.sqlEncode( in_proto ) + "','" + title + "')" );

		if ( "H".equals( in_type ) ) { // HL7
			writeHL7Cfg();
		}

		if ( ( "C".equals( in_type ) ) || "P".equals( in_type ) ) {
			psk1 = IMEnv.getEnv( "DEVSERVTBL" );
			PreparedStatement ppStmt = IMEnv.getDB().
			                           prepareStatement( "INSERT INTO " + psk1 + " (DEVICE,SERVICE) VALUES (?,?)" );
			ppStmt.setString( 1, in_id );
			ppStmt.setString( 2, "StrU" );
			ppStmt.executeUpdate(); // mark storage possibility for unencrypted images
			ppStmt.setString( 2, "StrP" );
			ppStmt.executeUpdate(); // mark storage possibility for encrypted images
			ppStmt.setString( 2, "QR_U" );
			ppStmt.executeUpdate(); // mark query possibility for unencrypted images
			if ( "P".equals( in_type ) ) {
				ppStmt.setString( 2, "AFwd" );
				ppStmt.executeUpdate(); // mark forward possibility
			}
		}
		return in_type;
	}

	/** @return an AE title not yet used by the devices of the given IP */
	public static String getAeFor( String in_ip ) {
		try {
			ResultSet rs = IMEnv.getDB().createStatement().
			               executeQuery( "select AE from " + IMEnv.getEnv( "TARGETTBL" ) +
			                             " where HOST='" + in_ip + "' AND TYPE NOT IN ('H', 'W');" );
			Set<String> big = new HashSet<String>();
			while ( rs.next() ) {
				big.add( rs.getString( "AE" ) );
			}
			/* If PBUILDER is free we use this as default */
			if ( !big.contains( "PBUILDER" ) ) {
				return "PBUILDER";
			}

			int i = 0;
			while ( big.contains( "PBUILDER" + i ) ) {
				++i;
			}
			return "PBUILDER" + i;
		} catch ( SQLException e ) {
			return "PBUILDER";
		}
	}

	public static String getId4IpAe( String in_ip, String ae ) {
		try {
			ResultSet id = IMEnv.getDB().createStatement().
			               executeQuery( "select ID from " + IMEnv.getEnv( "TARGETTBL" ) +
			                             " where HOST='" + in_ip + "' AND TYPE NOT IN ('H', 'W', 'V') AND BINARY AE='" +
			                             ae + "';" );
			if ( !id.first() ) {
				return null;
			}
			return id.getString( "ID" );
		} catch ( SQLException e ) {}
		return null;
	}

	/** @return the id of the device of the given type having the given AE title */
	public static String getId4Ae( String ae, String type ) {
		try {
			ResultSet id = IMEnv.getDB().createStatement().
			               executeQuery( "select ID from " + IMEnv.getEnv( "TARGETTBL" ) +
			                             " where  TYPE='" + type + "' AND BINARY AE='" +
			                             ae + "';" );
			if ( !id.first() ) {
				return null;
			} else {
				return id.getString( "ID" );
			}
		} catch ( SQLException e ) {
			return null;
		}
	}

	/** @return IP for the given host, null if it cannot be resolved */
	public static String getIPFor( String in_host ) throws IMGeneralException {
		try {
			return InetAddress.getByName( in_host ).getHostAddress();
		} catch ( Throwable e ) {
			return null;
		}
	}

	/** updates the device given by p_id according to the device edit form
	 * (HL7 ids, Dicom settings, AE title, mapping, services, address)
	 * @return processing needed
	 */
	public static int editDevice( IMSession sessionVars,
	                              MultipartRequest in_mulReq )
	throws SQLException, IMGeneralException, IOException {
		int ret = NOTHING;
		Defs defs = new Defs( sessionVars, null );
		Syslog syslog = new Syslog( "DicomToolbox", 0, IMEnv.getEnv( "LOG_OPER_FACILITY" ) );

		Statement stmt = IMEnv.getDB().createStatement();
		String psk1 = IMEnv.getEnv( "TARGETTBL" );

		String currID = in_mulReq.getParameter( "p_id" );
		if ( currID == null || currID.length() == 0 ) {
			throw new IMGeneralException( "The parameter p_id must not be empty!",
			                              "imadmin/dicom.jsp",
			                              "Missing device ID", null );
		}

		String currType = getType( currID ), AE, newAE;
		String IP;
		if ( currType == null ) {
			throw new IMGeneralException( "No device with the ID '" + currID + "' exists!",
			                              "imadmin/dicom.jsp",
			                              "Invalid device ID", null );

		}

		String currHost = in_mulReq.getParameter( "p_host" );
		IP = getIPFor( currHost );
		if ( IP == null ) {
			throw new IMGeneralException( "Unable to resolve " + currHost + ".\n",
			                              "imadmin/dicom.jsp",
			                              "Hostname Error", null );
		}
		String currPort = in_mulReq.getParameter( "p_port" );
		String currProto = in_mulReq.getParameter( "p_protocol" );

		ResultSet rs;
		String vmdDir = IMEnv.getEnv( "HL7_VMD_DIR" ),
		       ern,
		       temp;
		// parent and child devices need the '@' right to change services and address
		boolean rl = !"P".equals( currType ) && !"C".equals( currType ) ||
		             sessionVars.regRights.indexOf( '@' ) != -1;

		String verr = checkData( currID, currHost, currPort );
		if ( !"".equals( verr ) ) {
			throw new IMGeneralException( verr, "imadmin/dicom.jsp",
			                              "DICOM device setting Error", null );
		}

		// HL7 data
		if ( "H".equals( currType ) ) { // HL7
			rs = stmt.executeQuery( "SELECT ID,APPLICID,FACILITYID FROM " + psk1 + " WHERE TYPE='H' AND ID='" + currID + "'" );
			rs.first();
			ern = rs.getString( "ID" );

			temp = in_mulReq.getParameter( "__AID" + ern );
			String facID = in_mulReq.getParameter( "__FID" + ern );
			if ( !temp.equals( rs.getString( "APPLICID" ) ) ) {
				stmt.executeUpdate( "UPDATE " + psk1 + " SET APPLICID='" + Helper.sqlEncode( temp ) +
				                    "' WHERE ID='" + Helper.sqlEncode( ern ) + '\'' );
				ret |= HL7RESTART;
			}
			if ( !facID.equals( rs.getString( "FACILITYID" ) ) ) {
				stmt.executeUpdate( "UPDATE " + psk1 + " SET FACILITYID='" + Helper.sqlEncode( facID ) +
				                    "' WHERE ID='" + Helper.sqlEncode( ern ) + '\'' );
				ret |= HL7RESTART;
			}
			if ( changeFileIfUploaded( in_mulReq.getParameter( "vmd" + ern ),
			                           vmdDir + '/' + ern + ".vmd" ) ) {
				ret |= HL7RESTART;
			}
			syslog.syslog( 6, "INFO ADMIN deviceedit " + defs.getUser() + ' ' +
			               Syslog.logValue( currID ) + ' ' + Syslog.logValue( currHost ) + ' ' + Syslog.logValue( currPort ) + ' ' +
			               Syslog.logValue( currProto ) + ' ' + Syslog.logValue( currType ) +
			               " - - - - - - - - - - - - - - - - - " +
			               Syslog.logValue( in_mulReq.getParameter( "vmd" + ern ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hAckn" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hPatU" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hPatP" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hOrdU" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hOrdP" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hRepU" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hRepP" ) ) + ' ' +
			               Syslog.logValue( temp ) + ' ' +
			               Syslog.logValue( facID ) + " - - - -" );
		} else if ( !"W".equals( currType ) && !"V".equals( currType ) ) { // not HL7, not W, not V
			// the device settings are echoed into an HTML comment
			sessionVars.out.println( "<!--" );

			DeviceConfig deviceConfig = new DeviceConfig( currID, true );
			String prefeTS = sessionVars.request.getParameter( "transferSyntax" );
			String shownTS = null == prefeTS ? null : Helper.htmlEncode( prefeTS );
			sessionVars.out.println( " Set Preferred Transfer syntax to [" + shownTS + "]:" + ( "Default".equals( prefeTS ) ? null : shownTS ) );
			if ( deviceConfig.setPreferredTS( "Default".equals( prefeTS ) ? null : prefeTS ) ) {
				sessionVars.out.println( "     [OK]" );
				ret |= STORESCPRESTART;
			}

			String storescuFlag = null == sessionVars.request.getParameter( "storescuFlagCB" ) ? null : sessionVars.request.getParameter( "storescuFlag" );
			sessionVars.out.println( " Set Storescu Flag to: " + storescuFlag );
			if ( deviceConfig.setStorescuFlags( storescuFlag ) ) {
				sessionVars.out.println( "     [OK]" );
				ret |= STORESCPRESTART;
			}

			String ci = sessionVars.request.getParameter( "caseInsensitive" );
			sessionVars.out.println( " Set Case Insensitive to [" + ci + "]: " + DeviceConfig.stringToDcBool( ci ) );
			if ( deviceConfig.setCaseInsensitive( DeviceConfig.stringToDcBool( ci ) ) ) {
				sessionVars.out.println( "     [OK]" );
				ret |= STORESCPRESTART;
			}

			String em = sessionVars.request.getParameter( "emptyMatching" );
			sessionVars.out.println( " Set Empty Matching to [" + em + "]: " + DeviceConfig.stringToDcBool( em ) );
			if ( deviceConfig.setEmptyMatching( DeviceConfig.stringToDcBool( em ) ) ) {
				sessionVars.out.println( "     [OK]" );
				ret |= STORESCPRESTART;
			}

			String rpt = sessionVars.request.getParameter( "removePrivateTags" );
			sessionVars.out.println( " Set Remove Private Tags to [" + rpt + "]: " + ( "Default".equals( rpt ) ? null : rpt ) );
			if ( deviceConfig.setRemovePrivateTags( "Default".equals( rpt ) ? null : rpt ) ) {
				sessionVars.out.println( "     [OK]" );
				ret |= STORESCPRESTART;
			}

			// -256 means "not set for the device"
			int val = -256;
			if ( null != sessionVars.request.getParameter( "queryRetrieveLimitCB" ) ) {
				try {
					val = DeviceConfig.convert2Int( sessionVars.request.getParameter( "queryRetrieveLimit" ), "Query/Retrieve limit", 0x0, Integer.MIN_VALUE );
				} catch ( IMException ex ) {
					throw new IMGeneralException( ex.getMessage() + "\n",
					                              "imadmin/dicom.jsp",
					                              "Query/Retrieve limit error", null );
				}
			}
			if ( deviceConfig.setQueryRetrieveLimit( val ) ) {
				ret |= STORESCPRESTART;
			}

			val = -256;
			if ( null != sessionVars.request.getParameter( "sendTimeoutCB" ) ) {
				try {
					val = DeviceConfig.convert2Int( sessionVars.request.getParameter( "sendTimeout" ), "Send timeout", 0x0, Integer.MIN_VALUE );
				} catch ( IMException ex ) {
					throw new IMGeneralException( ex.getMessage() + "\n",
					                              "imadmin/dicom.jsp",
					                              "Send timeout error", null );
				}
			}
			if ( deviceConfig.setSendTimeout( val ) ) {
				ret |= STORESCPRESTART;
			}

			val = -256;
			if ( null != sessionVars.request.getParameter( "receiveTimeoutCB" ) ) {
				try {
					val = DeviceConfig.convert2Int( sessionVars.request.getParameter( "receiveTimeout" ), "Receive timeout", 0x0, Integer.MIN_VALUE );
				} catch ( IMException ex ) {
					throw new IMGeneralException( ex.getMessage() + "\n",
					                              "imadmin/dicom.jsp",
					                              "Receive timeout error", null );
				}
			}
			if ( deviceConfig.setReceiveTimeout( val ) ) {
				ret |= STORESCPRESTART;
			}

			val = -256;
			if ( null != sessionVars.request.getParameter( "connectionTimeoutCB" ) ) {
				try {
					val = DeviceConfig.convert2Int( sessionVars.request.getParameter( "connectionTimeout" ), "Connection timeout", 0x0, Integer.MIN_VALUE );
				} catch ( IMException ex ) {
					throw new IMGeneralException( ex.getMessage() + "\n",
					                              "imadmin/dicom.jsp",
					                              "Connection timeout error", null );
				}
			}
			if ( deviceConfig.setConnectionTimeout( val ) ) {
				ret |= STORESCPRESTART;
			}

			val = -256;
			if ( null != sessionVars.request.getParameter( "waitTimeoutCB" ) ) {
				try {
					val = DeviceConfig.convert2Int( sessionVars.request.getParameter( "waitTimeout" ), "Wait timeout", 0x0, Integer.MIN_VALUE );
				} catch ( IMException ex ) {
					throw new IMGeneralException( ex.getMessage() + "\n",
					                              "imadmin/dicom.jsp",
					                              "Wait timeout error", null );
				}
			}
			if ( deviceConfig.setWaitTimeout( val ) ) {
				ret |= STORESCPRESTART;
			}

			String su = sessionVars.request.getParameter( "sendingUpdates" );
			sessionVars.out.println( " Set Sending Updates to [" + su + "]: " + DeviceConfig.stringToDcBool( su ) );
			if ( deviceConfig.setSendingUpdates( DeviceConfig.stringToDcBool( su ) ) ) {
				sessionVars.out.println( "     [OK]" );
				ret |= STORESCPRESTART;
			}

			sessionVars.out.println( "-->" );

			deviceConfig.save();

			String fileName = IMEnv.getEnv( "DICOM_VAR" ) + "/devices/" + currID + ".lst";

			if ( "on".equals( sessionVars.request.getParameter( "sopCB" ) ) ) {
				FileWriter sv = new FileWriter( fileName );
				sv.write( "#\n# List of Storage SOP classes supported by device " + currID + "\n" );
				sv.write( "#\n# THIS IS A GENERATED FILE - DO NOT EDIT\n" );
				sv.write( "#To modify the content of this file use the WEB GUI\n#\n" );
				sv.write( sessionVars.request.getParameter( "sopClasses" ) );
				sv.close();
			} else {
				File f = new File( fileName );
				if ( f.exists() ) {
					f.delete();
				}
			}

			rs = stmt.executeQuery( "SELECT ID, AE FROM " + psk1 + " WHERE TYPE!='H' AND ID='" + currID + "'" );
			rs.first();
			ern = rs.getString( "ID" );
			newAE = in_mulReq.getParameter( "__AET" + ern );
			String of = "";
			AE = rs.getString( "AE" );
			if ( !newAE.equals( AE ) ) {
				try {
					newAE = DeviceConfig.convert2AE( newAE, "AETitle" );
				} catch ( IMException ex ) {
					syslog.syslog( 3, "ERROR ADMIN deviceedit " + defs.getUser() + ' ' +
					               Syslog.logValue( currID ) + ' ' + Syslog.logValue( currHost ) + ' ' + Syslog.logValue( currPort ) + ' ' +
					               Syslog.logValue( currProto ) + ' ' + Syslog.logValue( currType ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sAGet" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sARtv" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sAFwd" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sUnEd" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sStrU" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sStrP" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sQR_U" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sQR_P" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMWLU" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMWLP" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sRM_U" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sRM_P" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMRep" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sComU" ) ) + ' ' +
					               Syslog.logValue( newAE ) +
					               " - - - - - - - - - - - - - - - " + Syslog.logValue( "bad AETitle" ) );

					throw new IMGeneralException( ex.getMessage() + "\n",
					                              "imadmin/dicom.jsp",
					                              "AETitle Error", null );
				}

				String existingID = getId4IpAe( IP, newAE );

				if ( existingID != null ) {
					syslog.syslog( 3, "ERROR ADMIN deviceedit " + defs.getUser() + ' ' +
					               Syslog.logValue( currID ) + ' ' + Syslog.logValue( currHost ) + ' ' + Syslog.logValue( currPort ) + ' ' +
					               Syslog.logValue( currProto ) + ' ' + Syslog.logValue( currType ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sAGet" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sARtv" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sAFwd" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sUnEd" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sStrU" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sStrP" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sQR_U" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sQR_P" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMWLU" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMWLP" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sRM_U" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sRM_P" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMRep" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sComU" ) ) + ' ' +
					               Syslog.logValue( newAE ) +
					               " - - - - - - - - - - - - - - - " + Syslog.logValue( "AETitle exists" ) );

					throw new IMGeneralException(
					    "A device (" + existingID + ") already exists with this " +
					    "IP address and AETitle.\n",
					    "imadmin/dicom.jsp",
					    "AETitle Error", null );
				}
				AE = newAE;

				of += ",AE='" + Helper.sqlEncode( newAE ) + '\'';
			}
			if ( !"".equals( of ) && rl ) {
				syslog.syslog( 3, "UPDATE " + psk1 + " SET " + of.substring( 1 ) + " WHERE ID='" +
				               Helper.sqlEncode( ern ) + '\'' );
				stmt.executeUpdate( "UPDATE " + psk1 + " SET " + of.substring( 1 ) + " WHERE ID='" +
				                    Helper.sqlEncode( ern ) + '\'' );
				ret |= STORESCPRESTART;
			}

			ret |= writeMapping( AE, newAE, sessionVars.request.getParameter( "content" ) );
			if ( "C".equals( currType ) ) {
				boolean serverLocal = "true".equals( sessionVars.request.getParameter( "cRedirServerLocal" ) );
				String vURL = sessionVars.request.getParameter( "cRedirURL" );
				if ( "".equals( vURL ) ) {
					vURL = null;
				}
				String localIPs = sessionVars.request.getParameter( "cRedirLocalIPs" );
				StringBuffer content = new StringBuffer();
				content.append( "# ServerLocal: " + serverLocal + '\n' );
				if ( vURL != null ) {
					content.append( "# Host: " + vURL + '\n' );
				}
				content.append( localIPs );

				File f = new File( IMEnv.getEnv( "DICOM_VAR" ) + "/devices" );
				if ( !f.exists() ) {
					f.mkdirs();
				}
				Helper.writeTextFile( IMEnv.getEnv( "DICOM_VAR" ) + "/devices/" + currID + "_localIPs.cfg", content.toString() );
				RedirectToolbox.readConfig();
				syslog.syslog( 6, "INFO ADMIN deviceedit " + defs.getUser() + ' ' +
				               Syslog.logValue( currID ) + ' ' + Syslog.logValue( currHost ) + ' ' + Syslog.logValue( currPort ) + ' ' +
				               Syslog.logValue( currProto ) + ' ' + Syslog.logValue( currType ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sAGet" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sARtv" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sAFwd" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sUnEd" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sStrU" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sStrP" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sQR_U" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sQR_P" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sMWLU" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sMWLP" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sRM_U" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sRM_P" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sMRep" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sComU" ) ) + ' ' +
				               Syslog.logValue( newAE ) +
				               " - - - - - - - - - - - - " +
				               Syslog.logValue( sessionVars.request.getParameter( "cRedirServerLocal" ) ) + ' ' +
				               Syslog.logValue( vURL ) + ' ' + Syslog.logValue( localIPs ) + " -" );
			} else {
				syslog.syslog( 6, "INFO ADMIN deviceedit " + defs.getUser() + ' ' +
				               Syslog.logValue( currID ) + ' ' + Syslog.logValue( currHost ) + ' ' + Syslog.logValue( currPort ) + ' ' +
				               Syslog.logValue( currProto ) + ' ' + Syslog.logValue( currType ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sAGet" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sARtv" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sAFwd" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sUnEd" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sStrU" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sStrP" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sQR_U" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sQR_P" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sMWLU" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sMWLP" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sRM_U" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sRM_P" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sMRep" ) ) + ' ' +
				               Syslog.logValue( in_mulReq.getParameter( "sComU" ) ) + ' ' +
				               Syslog.logValue( newAE ) +
				               " - - - - - - - - - - - - - - - -" );
			}
		} else { // W or V
			ern = in_mulReq.getParameter( "__AET" + currID );
			rs = stmt.executeQuery( "SELECT AE FROM " + psk1 + " WHERE TYPE!='H' AND ID='" + currID + "'" );
			rs.first();

			if ( !ern.equals( rs.getString( "AE" ) ) ) {
				try {
					ern = DeviceConfig.convert2AE( ern, "AETitle" );
				} catch ( IMException ex ) {
					syslog.syslog( 3, "ERROR ADMIN deviceedit " + defs.getUser() + ' ' +
					               Syslog.logValue( currID ) + ' ' + Syslog.logValue( currHost ) + ' ' + Syslog.logValue( currPort ) + ' ' +
					               Syslog.logValue( currProto ) + ' ' + Syslog.logValue( currType ) +
					               " - - - - - - - - - - - - - - " +
					               Syslog.logValue( ern ) +
					               " - - - - - - - - - - - - - - - " + Syslog.logValue( "error in AETitle" ) );

					throw new IMGeneralException( ex.getMessage() + "\n",
					                              "imadmin/dicom.jsp",
					                              "AETitle Error", null );
				}

				String existingID = getId4Ae( ern, currType );
				if ( existingID != null ) {
					syslog.syslog( 3, "ERROR ADMIN deviceedit " + defs.getUser() + ' ' +
					               Syslog.logValue( currID ) + ' ' + Syslog.logValue( currHost ) + ' ' + Syslog.logValue( currPort ) + ' ' +
					               Syslog.logValue( currProto ) + ' ' + Syslog.logValue( currType ) +
					               " - - - - - - - - - - - - - - " +
					               Syslog.logValue( ern ) +
					               " - - - - - - - - - - - - - - - " + Syslog.logValue( "this title exists" ) );

					throw new IMGeneralException( "A " + ( "W".equals( currType ) ? "workstation" : "viewer" ) +
					                              " (" + existingID + ") already exists with this AETitle!\n",
					                              "imadmin/dicom.jsp",
					                              "AETitle Error", null );
				}

				stmt.executeUpdate( "UPDATE " + psk1 + " SET AE='" + Helper.sqlEncode( ern ) +
				                    "' WHERE ID='" + Helper.sqlEncode( currID ) + '\'' );
				syslog.syslog( 6, "INFO ADMIN deviceedit " + defs.getUser() + ' ' +
				               Syslog.logValue( currID ) + ' ' + Syslog.logValue( currHost ) + ' ' + Syslog.logValue( currPort ) + ' ' +
				               Syslog.logValue( currProto ) + ' ' + Syslog.logValue( currType ) +
				               " - - - - - - - - - - - - - - " +
				               Syslog.logValue( ern ) +
				               " - - - - - - - - - - - - - - - -" );
			}
		}

		if ( rl ) {
			ret |= processDeviceServiceCheckboxes( in_mulReq, currID );

			stmt.executeUpdate( "UPDATE " + psk1 + " SET PORT=" + currPort + ", " +
			                    "HOSTNAME='" + Helper.sqlEncode( currHost ) + "'," +
			                    " PROTOCOL='" + ( currProto == null ? null : Helper.sqlEncode( currProto ) ) + "', " +
			                    "HOST='" + IP + "'" +
			                    " WHERE ID='" + currID + "'" );

		}

		if ( "H".equals( currType ) ) { // HL7
			writeHL7Cfg();
		}
		return ret;
	}

	public static int addDeviceIface( IMSession sessionVars,
	                                  MultipartRequest in_mulReq )
	throws SQLException, IMIfaceException, IMGeneralException {
		int ret = NOTHING;

		String currID   = in_mulReq.getParameter( "p_id" );
		String currHost = in_mulReq.getParameter( "p_host" );
		String currProto = in_mulReq.getParameter( "p_protocol" );
		String currPort  = in_mulReq.getParameter( "p_port" );
		String currType  = in_mulReq.getParameter( "p_type" );

		if ( currID == null || currHost == null || currProto == null || currPort == null || currType == null ) {
			throw new IMIfaceException( sessionVars, "You must specify the p_id, p_host, p_protocol, p_port, p_type parameters" );
		}

		addDevice( sessionVars, currID, currHost, currPort, currType, currProto );

		if ( currType.equalsIgnoreCase( "H" ) ) {
			ret |= HL7RESTART;
		} else {
			ret |= STORESCPRESTART;
		}

		return ret;
	}

	/** updates the device given by p_id from an interface request;
	 * only the parameters present in the request are changed
	 * @return processing needed
	 */
	public static int editDeviceIface( IMSession sessionVars,
	                                   MultipartRequest in_mulReq )
	throws SQLException, IMGeneralException, IOException, IMIfaceException {
		int ret = NOTHING;
		Defs defs = new Defs( sessionVars, null );
		Syslog syslog = new Syslog( "DicomToolbox", 0, IMEnv.getEnv( "LOG_OPER_FACILITY" ) );

		Statement stmt = IMEnv.getDB().createStatement();
		String psk1 = IMEnv.getEnv( "TARGETTBL" );

		String deviceID = in_mulReq.getParameter( "p_id" );
		if ( deviceID == null || deviceID.length() == 0 ) {
			throw new IMIfaceException( sessionVars, "No device specified." );
		}

		if ( getType( deviceID ) == null ) {
			throw new IMIfaceException( sessionVars, "Invalid device specified:" + deviceID );
		}

		String currType = getType( deviceID );
		if ( currType == null ) {
			throw new IMIfaceException( sessionVars, "No device with the ID '" + deviceID + "' exists!" );
		}

		// collects the column updates of host, protocol and port
		String of = "";

		// get the host
		String newHost = in_mulReq.getParameter( "p_host" );
		String IP = "";

		if ( newHost != null ) {
			IP = getIPFor( newHost );
			if ( IP == null ) {
				throw new IMGeneralException( "Unable to resolve " + newHost + ".\n",
				                              "imadmin/dicom.jsp",
				                              "Hostname Error", null );
			}
			of += ",HOSTNAME='" + Helper.sqlEncode( newHost ) + '\'';
			of += ",HOST='" + IP + '\'';
		}

		// get the protocol
		String newProto = in_mulReq.getParameter( "p_protocol" );
		if ( newProto != null ) {
			of += ",PROTOCOL='" + ( newProto.equalsIgnoreCase( "TCP" ) ? "T" : "S" ) + '\'';
		}

		// get the port
		String newPort = in_mulReq.getParameter( "p_port" );
		if ( newPort != null ) {
			of += ",PORT='" + Helper.sqlEncode( newPort ) + '\'';
		}

		if ( newPort != null ) {
			of += ",PORT='" + Helper.sqlEncode( newPort ) + '\'';
		}

		String vmdDir = IMEnv.getEnv( "HL7_VMD_DIR" ),
		       ern;
		// parent and child devices need the '@' right to change services and address
		boolean rl = !"P".equals( currType ) && !"C".equals( currType ) ||
		             sessionVars.regRights.indexOf( '@' ) != -1;

		// HL7 data
		if ( "H".equals( currType ) ) { // HL7
			ResultSet rs;
			rs = stmt.executeQuery( "SELECT ID,APPLICID,FACILITYID FROM " + psk1 + " WHERE TYPE='H' AND ID='" + deviceID + "'" );
			rs.first();

			String appID = in_mulReq.getParameter( "p_appId" );
			String facID = in_mulReq.getParameter( "p_facId" );
			if ( appID != null && !appID.equals( rs.getString( "APPLICID" ) ) ) {
				stmt.executeUpdate( "UPDATE " + psk1 + " SET APPLICID='" + Helper.sqlEncode( appID ) +
				                    "' WHERE ID='" + Helper.sqlEncode( deviceID ) + '\'' );
				ret |= HL7RESTART;
			}

			if ( facID != null && !facID.equals( rs.getString( "FACILITYID" ) ) ) {
				stmt.executeUpdate( "UPDATE " + psk1 + " SET FACILITYID='" + Helper.sqlEncode( facID ) +
				                    "' WHERE ID='" + Helper.sqlEncode( deviceID ) + '\'' );
				ret |= HL7RESTART;
			}

			if ( changeFileIfUploaded( in_mulReq.getParameter( "p_vmdFile" ),
			                           vmdDir + '/' + deviceID + ".vmd" ) ) {
				ret |= HL7RESTART;
			}

			syslog.syslog( 6, "INFO ADMIN deviceedit " + defs.getUser() + ' ' +
			               Syslog.logValue( deviceID ) + ' ' + Syslog.logValue( newHost ) + ' ' + Syslog.logValue( newPort ) + ' ' +
			               Syslog.logValue( newProto ) + ' ' + Syslog.logValue( currType ) +
			               " - - - - - - - - - - - - - - - - - " +
			               Syslog.logValue( in_mulReq.getParameter( "vmd" + deviceID ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hAckn" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hPatU" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hPatP" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hOrdU" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hOrdP" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hRepU" ) ) + ' ' +
			               Syslog.logValue( in_mulReq.getParameter( "hRepP" ) ) + ' ' +
			               Syslog.logValue( appID ) + ' ' +
			               Syslog.logValue( facID ) + " - - - -" );
		} else {
			ResultSet rs;
			rs = stmt.executeQuery( "SELECT ID, AE FROM " + psk1 + " WHERE TYPE!='H' AND ID='" + deviceID + "'" );
			rs.first();
			ern = rs.getString( "ID" );
			String newAE = in_mulReq.getParameter( "p_aetitle" );
			String aeUpdate = "";
			if ( newAE != null && !newAE.equals( rs.getString( "AE" ) ) ) {
				try {
					newAE = DeviceConfig.convert2AE( newAE, "AETitle" );
				} catch ( IMException ex ) {
					syslog.syslog( 3, "ERROR ADMIN deviceedit " + defs.getUser() + ' ' +
					               Syslog.logValue( deviceID ) + ' ' + Syslog.logValue( newHost ) + ' ' + Syslog.logValue( newPort ) + ' ' +
					               Syslog.logValue( newProto ) + ' ' + Syslog.logValue( currType ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sAGet" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sARtv" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sAFwd" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sUnEd" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sStrU" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sStrP" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sQR_U" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sQR_P" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMWLU" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMWLP" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sRM_U" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sRM_P" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMRep" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sComU" ) ) + ' ' +
					               Syslog.logValue( newAE ) +
					               " - - - - - - - - - - - - - - - " + Syslog.logValue( "bad AETitle" ) );

					throw new IMGeneralException( ex.getMessage() + "\n",
					                              "imadmin/dicom.jsp",
					                              "AETitle Error", null );
				}

				String existingID = getId4IpAe( newHost == null ? getDeviceProperty( deviceID, "HOST" ) : IP, newAE );
				if ( existingID != null ) {
					syslog.syslog( 3, "ERROR ADMIN deviceedit " + defs.getUser() + ' ' +
					               Syslog.logValue( deviceID ) + ' ' + Syslog.logValue( newHost ) + ' ' + Syslog.logValue( newPort ) + ' ' +
					               Syslog.logValue( newProto ) + ' ' + Syslog.logValue( currType ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sAGet" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sARtv" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sAFwd" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sUnEd" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sStrU" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sStrP" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sQR_U" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sQR_P" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMWLU" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMWLP" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sRM_U" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sRM_P" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sMRep" ) ) + ' ' +
					               Syslog.logValue( in_mulReq.getParameter( "sComU" ) ) + ' ' +
					               Syslog.logValue( newAE ) +
					               " - - - - - - - - - - - - - - - " + Syslog.logValue( "AETitle exists" ) );

					throw new IMGeneralException(
					    "A device (" + existingID + ") already exists with this " +
					    "IP address and AETitle.\n",
					    "imadmin/dicom.jsp",
					    "AETitle Error", null );
				}

				aeUpdate += ",AE='" + Helper.sqlEncode( newAE ) + '\'';
			}
			if ( !"".equals( aeUpdate ) && rl ) {
				stmt.executeUpdate( "UPDATE " + psk1 + " SET " + aeUpdate.substring( 1 ) + " WHERE ID='" +
				                    Helper.sqlEncode( ern ) + '\'' );
				ret |= STORESCPRESTART;
			}
		}

		if ( rl ) {
			ret |= processDeviceServiceCheckboxesIface( in_mulReq, deviceID );
			if ( !of.equals( "" ) ) {
				stmt.executeUpdate( "UPDATE " + psk1 + " SET " + of.substring( 1 ) + " WHERE ID='" +
				                    Helper.sqlEncode( deviceID ) + '\'' );
			}
		}

		if ( "H".equals( currType ) ) { // HL7
			writeHL7Cfg();
		}
		return ret;
	}


	public static String getTodoConfirmForm( IMSession sessionVars, int todo ) {
		StringBuffer ret = new StringBuffer( "" );
		ret.append( "<table border=1 width=\"100%\" cellspacing=0 cellpadding=0>\n" );
		ret.append( "<form method=post>\n" );
		ret.append( "<input type=hidden name=\"p_op\" value=\"todo\">\n" );
		ret.append( "<tr><td bgcolor=\"" + Defs.colStudyRowShadow + "\">\n" );
		ret.append( "<BR>&nbsp;&nbsp;<font size=\"4\">Confirm post-editing" +
		            " task</font><BR>&nbsp;\n" );
		ret.append( "</td></tr>\n" );

		ret.append( "<tr><td bgcolor=\"" + Defs.colStudyRowShadow + "\">\n" );
		ret.append( "<table cellspacing=0 cellpadding=0>\n" );
		// i walks the flag values 1, 2, 4, 8 ... together with the bits of todo
		for ( int i = 1; todo > 0; i <<= 1, todo >>= 1 ) {
			if ( ( todo & 1 ) != 0 ) {
				ret.append( "<tr><td><input type=checkbox name=\"p_todo_" + i + "\" value=\"" + i + "\" " +
				            "checked=true>" + TODONAMES[i] + "</td></tr>\n" );
			}
		}

		ret.append( "<tr><td align=right>&nbsp;<br>" );
		ret.append( Button.getJsInputButton( sessionVars, "OK", "", "" ) );
		ret.append( "<br>&nbsp;</td></tr></table>\n" );
		ret.append( "</td></tr></form></table>\n" );
		return ret.toString();
	}

	/** returns complete HTML form related to data
	 * coercion definition for the given device having AETITLE equal to at
	 */
	public static String getMappingForm( IMSession sessionVars,
	                                     String at ) {
		String cont = getMapping( at );
		StringBuffer ret =
		    new StringBuffer( "<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0>" );

		ret.append( "<tr><td bgcolor=CCCCCC colspan=3>\n" );
		ret.append( "<br>&nbsp;&nbsp;<font size=4>Data Coercion for " + at + "</font><br>&nbsp;\n" );
		ret.append( "</td></tr>\n" );

		ret.append( "<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n" );
		ret.append( "<TD bgcolor=CCCCCC>\n" );
		ret.append( "<PRE># comment</PRE>\n" );
		ret.append( "</TD>\n" );
		ret.append( "<TD>\n" );
		ret.append( "No effect. Adds comment to the data coercion script.<BR><BR>\n" );
		ret.append( "</TD>\n" );
		ret.append( "<TD rowspan=4>\n" );
		ret.append( "<TEXTAREA wrap=\"off\" cols=60 rows=20 name=content>" + cont + "</TEXTAREA><BR>\n" );
		ret.append( "</TD>\n" );
		ret.append( "</TR>\n" );

		ret.append( "<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n" );
		ret.append( "<TD bgcolor=CCCCCC>\n" );
		ret.append( "<PRE>(xxxx,yyyy)=\"text\"</PRE>\n" );
		ret.append( "</TD>\n" );
		ret.append( "<TD>\n" );
		ret.append( "Copies \"text\" to DICOM tag (xxxx,yyyy). The text can contain \" \\ and \n escape sequences.\n" );
		ret.append( "</TD>\n" );
		ret.append( "</TR>\n" );

		ret.append( "<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n" );
		ret.append( "<TD bgcolor=CCCCCC>\n" );
		ret.append( "<PRE>(xxxx,yyyy)=(zzzz,wwww)</PRE>\n" );
		ret.append( "</TD>\n" );
		ret.append( "<TD align=\"top\">\n" );
		ret.append( "Copies the value of (zzzz,wwww) to DICOM tag (xxxx,yyyy).<BR><BR>\n" );
		ret.append( "</TD>\n" );
		ret.append( "</TR>\n" );

		ret.append( "<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n" );
		ret.append( "<TD bgcolor=CCCCCC>\n" );
		ret.append( "<PRE>(xxxx,yyyy)=(zzzz,wwww),\"/\",2</PRE>\n" );
		ret.append( "</TD>\n" );
		ret.append( "<TD>\n" );
		ret.append( "Copies the 2nd (or specified) subfield of (zzzz,wwww) separated by the '/' (or specified) delimiter character to DICOM field (xxxx,yyyy).<BR>\n" );
		ret.append( "For example, if the value of (zzzz,wwww) is \"HEAD/DR. GREEN\", the value of (xxxx,yyyy) will become \"DR. GREEN\".\n" );
		ret.append( "</TD>\n" );
		ret.append( "</TR>\n" );

		ret.append( "<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n" );
		ret.append( "<TD colspan=2><FONT color=\"red\"><B>Warning: changes will apply only after restarting pbscp (it will cause current uploads to abort)!</B></font>\n" );
		ret.append( "</TD>\n" );

		ret.append( "<TD nowrap>\n" );

		ret.append( "<SELECT name=tags>\n" );
		IMFieldManager fm = new IMFieldManager( "Dcfields", "Dctypes", ( String[] ) null );
		String[] fields = fm.getFields();
		// sorted by header name, entries are "headerName|field"
		TreeSet<String> ts = new TreeSet<String>();
		for ( int i = 0; i < fields.length; i++ ) {
			ts.add( fm.getHeaderName( fields[i] ) + '|' + fields[i] );
		}
		String name, field;
		for ( String entry : ts ) {
			field = entry.substring( entry.indexOf( '|' ) + 1 );
			name = fm.getHeaderName( field );
			String dicomField = fm.getDicomTag( field );
			if ( dicomField == null || "".equals( dicomField ) ) {
				continue;
			}
			if ( dicomField.length() >= 9 ) {
				ret.append( "<OPTION value=\"(" +
				            dicomField.substring( 0, 9 ) + ")\">" + name );
			}
		}
		ret.append( "</SELECT>\n" );
		ret.append( Button.getJsButton( sessionVars, "AddTag",
		                                " onClick='document.forms.dcmForm.content.value+=" +
		                                "document.forms.dcmForm.tags.options[document.forms." +
		                                "dcmForm.tags.selectedIndex].value'" ) );
		ret.append( "&nbsp; &nbsp;\n" );
		ret.append( "</TD>\n" );
		ret.append( "</TR>\n" );


		ret.append( "</TABLE>\n" );

		return ret.toString();
	}


	/** @return the html text of the form element type=checkbox */
	public static String getCheckBox( String in_host,
	                                  String in_idValue,
	                                  Set<String> in_checkBoxes,
	                                  boolean in_disableCheckBoxes ) {
		boolean checked = in_checkBoxes.contains( in_host );

		return in_disableCheckBoxes ? ( checked ? "<INPUT TYPE='hidden' NAME='" + in_host +
		                                "' VALUE='" + in_idValue + "'>on" : "off" ) : "<INPUT TYPE='CHECKBOX' NAME='" + in_host +
		                                "' VALUE='" + in_idValue + "'" + ( checked ? " checked=\"true\"" : "" ) + ">";
	}

	static void printDeviceSettingsRow( JspWriter out_page, String in_description, String in_name, String in_systemsetting, String in_current )
	throws IOException {
		// system settings
		out_page.print( "<TR><TD>" );
		out_page.print( in_description );
		out_page.print( "</TD><TD>" );
		out_page.print( in_systemsetting );
		out_page.println( "</TD>" );

		// Checkbox
		out_page.print( "<TD width=\"2%\"><INPUT TYPE=CHECKBOX NAME=\"" );
		out_page.print( in_name );
		out_page.print( "CB\"" );
		if ( null != in_current ) {
			out_page.print( " CHECKED" );
		}
		out_page.println( "></TD>" );

		// Current value
		out_page.print( "<TD><INPUT TYPE=\"TEXT\" NAME=\"" );
		out_page.print( in_name );
		out_page.print( "\" VALUE=\"" );
		out_page.print( null == in_current ? in_systemsetting : in_current );
		out_page.print( "\" onFocus=\"" );
		out_page.print( in_name );
		out_page.println( "CB.checked=true\"></TD></TR>" );
	}

	static void printDeviceSettingsRow( JspWriter out_page, String in_description, String in_name, int in_systemsetting, int in_current )
	throws IOException {
		// -256 means "not set for the device"
		printDeviceSettingsRow( out_page, in_description, in_name, "" + in_systemsetting, -256 == in_current ? null : "" + in_current );
	}

	static void printOption( JspWriter out_page, String in_value, String in_description, String in_purposeValue ) throws IOException {
		out_page.print( "<OPTION value=\"" + in_value + '\"' );
		if ( null == in_purposeValue && in_value.equals( "Default" ) ) {
			out_page.print( " SELECTED" );
		} else if ( in_value.equals( in_purposeValue ) ) {
			out_page.print( " SELECTED" );
		}
		out_page.print( ">" );
		out_page.println( in_description );
	}

	/** auto-generates SystemSettings-DeviceSettings table for the Dicom devices */
	public static void printAdditionalDicomSettingsTable( IMSession sessionVars, String in_device ) throws IOException, IMGeneralException {
		SystemConfig systemConfig = new SystemConfig();
		DeviceConfig deviceConfig = new DeviceConfig( in_device, true );

		sessionVars.out.println( "<table width='100%' border=1 cellspacing=0 cellpadding=0 bgcolor=\"" + Defs.colStudyRowShadow + "\">" );
		sessionVars.out.print( "<TR><TD colspan=4>" );
		sessionVars.out.println( "<br>&nbsp;&nbsp;<font size=\"4\">Additional Dicom settings</font><br>&nbsp;</TD></TR>" );
		sessionVars.out.print( "<TR>" );
		sessionVars.out.print( Helper.headerCell3D( "PROPERTY", "center", 1 ) );
		sessionVars.out.print( Helper.headerCell3D( "SYSTEM SETTINGS", "center", 1 ) );
		sessionVars.out.print( Helper.headerCell3D( "CURRENT VALUE", "center", 2 ) );
		sessionVars.out.println( "</TR>" );

		// Transfer Syntax
		sessionVars.out.print( "<TR><TD>Transfer syntax</TD><TD>" );
		sessionVars.out.print( DicomSrvToolbox.TRANSFER_SYNTAXES.getProperty( systemConfig.getPreferredTS() ) );
		sessionVars.out.print( "</TD><TD>&nbsp;</TD>" );
		sessionVars.out.println( "<TD> <SELECT name=\"transferSyntax\">" );
		String preferredTS = deviceConfig.getPreferredTS();
		printOption( sessionVars.out, "Default", "Default", preferredTS );
		printOption( sessionVars.out, "xd", "SCU Defined", preferredTS );
		printOption( sessionVars.out, "xb", "Prefer Big Endian Explicit VR", preferredTS );
		printOption( sessionVars.out, "xe", "Prefer Little Endian Explicit VR", preferredTS );
		printOption( sessionVars.out, "xi", "Prefer Little Endian Implicit VR", preferredTS );
		printOption( sessionVars.out, "xB", "Only Big Endian Explicit VR", preferredTS );
		printOption( sessionVars.out, "xE", "Only Little Endian Explicit VR", preferredTS );
		printOption( sessionVars.out, "xI", "Only Little Endian Implicit VR", preferredTS );
		sessionVars.out.println( "</SELECT></TD>" );

		// Storescu flags

		printDeviceSettingsRow( sessionVars.out, "Storescu flag", "storescuFlag", systemConfig.getStorescuFlags(), deviceConfig.getStorescuFlags() );

		// Case Insensitive (1 = true, 2 = false)
		sessionVars.out.print( "<TR><TD>Case sensitive</TD><TD>" );
		sessionVars.out.print( systemConfig.getCaseInsensitive() == 2 ? "Yes" : "No" );
		sessionVars.out.println( "</TD><TD>&nbsp;</TD>" );
		sessionVars.out.println( "<TD><SELECT name=\"caseInsensitive\">" );
		String caseInsensive = "Default";
		if ( deviceConfig.getCaseInsensitive() == 2 ) {
			caseInsensive = "false";
		} else if ( deviceConfig.getCaseInsensitive() == 1 ) {
			caseInsensive = "true";
		}
		printOption( sessionVars.out, "Default", "Default", caseInsensive );
		printOption( sessionVars.out, "false", "No", caseInsensive );
		printOption( sessionVars.out, "true", "Yes", caseInsensive );
		sessionVars.out.println( "</SELECT></TD>" );

		// Empty Matching
		sessionVars.out.print( "<TR><TD>Empty matching</TD><TD>" );
		sessionVars.out.print( systemConfig.getEmptyMatching() == 2 ? "No" : "Yes" );
		sessionVars.out.println( "</TD><TD>&nbsp;</TD>" );
		sessionVars.out.println( "<TD><SELECT name=\"emptyMatching\">" );
		String emptyMatching = "Default";
		if ( deviceConfig.getEmptyMatching() == 2 ) {
			emptyMatching = "false";
		} else if ( deviceConfig.getEmptyMatching() == 1 ) {
			emptyMatching = "true";
		}
		printOption( sessionVars.out, "Default", "Default", emptyMatching );
		printOption( sessionVars.out, "false", "No", emptyMatching );
		printOption( sessionVars.out, "true", "Yes", emptyMatching );
		sessionVars.out.println( "</SELECT></TD>" );

		// Remove private tags
		sessionVars.out.print( "<TR><TD>Remove private tags</TD><TD>" );
		sessionVars.out.print( "YES".equals( systemConfig.getRemovePrivateTags() ) ? "Yes" : "No" );
		sessionVars.out.println( "</TD><TD>&nbsp;</TD>" );
		sessionVars.out.println( "<TD><SELECT name=\"removePrivateTags\">" );
		String rpt = deviceConfig.getRemovePrivateTags();
		printOption( sessionVars.out, "Default", "Default", rpt );
		printOption( sessionVars.out, "NO", "No", rpt );
		printOption( sessionVars.out, "YES", "Yes", rpt );
		sessionVars.out.println( "</SELECT></TD>" );

		printDeviceSettingsRow( sessionVars.out, "Query/Retrieve limit", "queryRetrieveLimit", systemConfig.getQueryRetrieveLimit(), deviceConfig.getQueryRetrieveLimit() );

		printDeviceSettingsRow( sessionVars.out, "Send timeout", "sendTimeout", systemConfig.getSendTimeout(), deviceConfig.getSendTimeout() );

		printDeviceSettingsRow( sessionVars.out, "Receive timeout", "receiveTimeout", systemConfig.getReceiveTimeout(), deviceConfig.getReceiveTimeout() );

		printDeviceSettingsRow( sessionVars.out, "Connection timeout", "connectionTimeout", systemConfig.getConnectionTimeout(), deviceConfig.getConnectionTimeout() );

		printDeviceSettingsRow( sessionVars.out, "Wait timeout", "waitTimeout", systemConfig.getWaitTimeout(), deviceConfig.getWaitTimeout() );

		// Sending Updates
		sessionVars.out.print( "<TR><TD>Sending updates</TD><TD>" );
		sessionVars.out.print( systemConfig.getSendingUpdates() == 1 ? "Yes" : "No" );
		sessionVars.out.println( "</TD><TD>&nbsp;</TD>" );
		sessionVars.out.println( "<TD><SELECT name=\"sendingUpdates\">" );
		String su = "Default";
		if ( deviceConfig.getSendingUpdates() == 2 ) {
			su = "false";
		} else if ( deviceConfig.getSendingUpdates() == 1 ) {
			su = "true";
		}
		printOption( sessionVars.out, "Default", "Default", su );
		printOption( sessionVars.out, "false", "No", su );
		printOption( sessionVars.out, "true", "Yes", su );
		sessionVars.out.println( "</SELECT></TD>" );

		// Supported Storage Sop Class list

		sessionVars.out.println( "<TR><TD>Supported Storage SOP Classes</TD>" );
		sessionVars.out.println( "<TD><select name=\"systemSOP\" multiple size=10 disabled>" );

		String fileName = IMEnv.getEnv( "DICOM_VAR" ) + "/devices/" + in_device + ".lst";
		File sv = new File( fileName );
		boolean exists = sv.exists();
		String fileNameBase = IMEnv.getEnv( "DICOM_VAR" ) + "/storageSOPClasses.lst";
		sv = new File( fileNameBase );
		if ( !sv.exists() ) {
			fileNameBase = IMEnv.getEnv( "DICOM_HOME" ) + "/cfg/storageSOPClasses.lst";
		}
		String sopClasses;
		String[] lines;
		int linesNumber;
		if ( ( sv = new File( fileNameBase ) ).exists() ) {
			sopClasses = Helper.readTextFile( fileNameBase );

			lines = sopClasses.split( "\n" );
			linesNumber = lines.length;

			for ( int i = 0; i < linesNumber; i++ ) {
				if ( !"".equals( lines[i] ) && !lines[i].startsWith( "#" ) ) {
					sessionVars.out.print( "<option>" );
					sessionVars.out.print( lines[i] );
					sessionVars.out.println( "</option>" );
				}
			}
		}
		sessionVars.out.println( "</select></TD>" );

		sessionVars.out.println( "<TD><INPUT TYPE=\"CHECKBOX\" NAME=\"sopCB\" VALUE=\"on\"" );
		if ( exists ) {
			sessionVars.out.println( " checked" );
		}
		sessionVars.out.println( ">\n<INPUT TYPE=\"HIDDEN\" NAME=\"sopClasses\" VALUE=\"\"></TD>" );

		sessionVars.out.println( "<TD nowrap><select name=\"deviceSOP\" multiple size=10 disabled>" );
		if ( exists ) {
			sopClasses = Helper.readTextFile( fileName );
			lines = sopClasses.split( "\n" );
			linesNumber = lines.length;

			for ( int i = 0; i < linesNumber; i++ ) {
				if ( !"".equals( lines[i] ) && !lines[i].startsWith( "#" ) ) {
					sessionVars.out.print( "<option>" );
					sessionVars.out.print( lines[i] );
					sessionVars.out.println( "</option>" );
				}
			}
		}
		sessionVars.out.println( "</select>" );

		sessionVars.out.println( "<A href=\"javascript:openSopClassEditWindow('" +
		                         in_device + "')\">" + Button.getJsButton( sessionVars, "editColumns", "" ) + "</A>" );
		sessionVars.out.println( "</TD>" );

		sessionVars.out.println( "</TR></table>" );
		sessionVars.out.flush();
	}

	/** returns the form for reporting workflow definition */
	public static String getReportWorkflowForm( IMSession sessionVars )
	throws SQLException {
		boolean dis = sessionVars.regRights.indexOf( '@' ) == -1;
		Set<String> checkBoxes = getCheckedWorkflowBoxes( REPORT );

		StringBuffer ret =
		    new StringBuffer( "<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=\"100%\">\n" );

		ret.append( "<tr><td bgcolor='" + Defs.colStudyRowShadow + "'><br>&nbsp;&nbsp;<font size=\"4\">" +
		            "Report Flow</font><br>&nbsp;</td></tr>\n" );

		ret.append( "<tr><td bgcolor='" + Defs.colStudyRowShadow + "'>\n" );
		if ( !dis ) {
			ret.append( "<FORM NAME='wfReport' METHOD='POST'>\n" );
		}
		ret.append( "<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>\n" );

		String[][] fromDevices = deviceCanServe( "RM_P,RepP", true ),
		                         toDevices = deviceCanServe( "RM_U,RepU", false );
		int fromIndex, toIndex,
		    fromDevicesLength = fromDevices.length,
		    toDevicesLength = toDevices.length,
		    length = 0;

		/* first line */
		ret.append( "<TR>" );
		ret.append( Helper.headerCell3D( " From \\ To ", "center", 1 ) );

		for ( toIndex = 0; toIndex < toDevicesLength; ++toIndex ) {
			if ( "H".equals( toDevices[toIndex][1] ) ) { // prelim/final
				ret.append( Helper.headerCell3D( " " + toDevices[toIndex][0] + " ", "center", 2 ) );
				length += 2;
			} else {
				ret.append( Helper.headerCell3D( " " + toDevices[toIndex][0] + " ", "center", 1 ) );
				length += 1;
			}
		}
		ret.append( "</TR>" );

		ret.append( "<TR>" );
		ret.append( Helper.headerCell3D( " " ) );

		for ( toIndex = 0; toIndex < toDevicesLength; ++toIndex ) {
			if ( "H".equals( toDevices[toIndex][1] ) ) { // prelim/final
				ret.append( Helper.headerCell3D(
				                " Prelim ", "center", 1 ) );
				ret.append( Helper.headerCell3D(
				                " Final ", "center", 1 ) );
			} else {
				ret.append( Helper.headerCell3D(
				                " DIMSE-N ", "center", 1 ) );
			}
		}
		ret.append( "</TR>" );

		/* references lines */
		for ( fromIndex = 0; fromIndex < fromDevicesLength; ++fromIndex ) {
			String fromIdRty = Helper.encodeByRty( fromDevices[fromIndex][0] );

			ret.append( "<TR bgcolor='" + Defs.colStudyRowShadow + "'><TD>" + fromDevices[fromIndex][0] + "</TD>" );

			for ( toIndex = 0; toIndex < toDevicesLength; ++toIndex ) {
				String toIdRty = Helper.encodeByRty( toDevices[toIndex][0] );

				ret.append( "<TD align='center'>" );

				if ( fromDevices[fromIndex][0].equals( toDevices[toIndex][0] ) ) {
					ret.append( "&nbsp;" );

					if ( "H".equals( fromDevices[fromIndex][1] ) ) {
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
					}
				} else
					// checkbox for preliminary report
					if ( "H".equals( toDevices[toIndex][1] ) ) { // prelim/final
						ret.append( getCheckBox( "P" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );

						// checkbox for final-report
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "F" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
					} else { // DICOM
						ret.append( getCheckBox( "D" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
					}
				ret.append( "</TD>" );
			}
			ret.append( "</TR>" );
		}

		if ( !dis ) {
			ret.append( "<INPUT TYPE=\"HIDDEN\" NAME=\"p_op\">\n" );

			ret.append( "<TR><TD bgcolor='" + Defs.colStudyRowShadow + "' colspan=" + ( length + 1 ) + " align=right>\n" );
			ret.append( "<A HREF=\"javascript:doSubmit(self.document.wfReport,'wfRep');\" " +
			            "onMouseOver=\"window.status='Set Report Workflow'; return true\">" +
			            Button.getJsButton( sessionVars, "Save", " ALT=\\\"Set Report Workflow\\\"" )
			            + "</a>&nbsp;&nbsp;\n" );
			ret.append( "</TD></TR>\n" );
		}

		ret.append( "</TABLE>\n" );
		if ( !dis ) {
			ret.append( "</FORM>\n" );
		}

		ret.append( "</td>\n" );
		ret.append( "</tr>\n" );
		ret.append( "</table>\n" );

		return ret.toString();
	}

	/** returns the form for order workflow definition */
	public static String getOrderWorkflowForm( IMSession sessionVars )
	throws SQLException {
		boolean dis = sessionVars.regRights.indexOf( '@' ) == -1;
		Set<String> checkBoxes = getCheckedWorkflowBoxes( ORDER );

		StringBuffer ret =
		    new StringBuffer( "<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 width=\"100%\">\n" );
		ret.append( "<tr><td bgcolor='" + Defs.colStudyRowShadow + "'><br>&nbsp;&nbsp;<font size=\"4\">" +
		            "Order Flow</font><br>&nbsp;</td></tr>\n" );
		ret.append( "<tr><td bgcolor='" + Defs.colStudyRowShadow + "'>\n" );
		if ( !dis ) {
			ret.append( "<FORM NAME='wfOrder' METHOD='POST'>\n" );
		}
		ret.append( "<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>\n" );

		String[][] fromDevices = deviceCanServe( "MWLP,OrdP", true );
		String[][] toDevices = deviceCanServe( "OrdU", false );
		int fromIndex, toIndex, fromDevicesLength = fromDevices.length;
		int toDevicesLength = toDevices.length;
		int length = 0;

		/* first line */
		ret.append( "<TR>" );
		ret.append( Helper.headerCell3D( " From \\ To ", "center", 1 ) );

		for ( toIndex = 0; toIndex < toDevicesLength; ++toIndex ) {
			if ( !"H".equals( toDevices[toIndex][1] ) ) { // only HL7 targets get order events
				continue;
			}
			ret.append( Helper.headerCell3D( " " + toDevices[toIndex][0] +
			                                 " ", "center", 10 ) );
			length += 10;
		}
		ret.append( "</TR>" );

		ret.append( "<TR>" );
		ret.append( Helper.headerCell3D( " " ) );

		for ( toIndex = 0; toIndex < toDevicesLength; ++toIndex ) {
			if ( !"H".equals( toDevices[toIndex][1] ) ) {
				continue;
			}
			ret.append( Helper.headerCell3D( " Create ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Update ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Inprogress ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Completed ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Cancel ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Viewed ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Read ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Dictated ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Preliminary ", "center", 1 ) );
			ret.append( Helper.headerCell3D( " Final ", "center", 1 ) );
		}
		ret.append( "</TR>" );

		/* references lines */
		for ( fromIndex = 0; fromIndex < fromDevicesLength; ++fromIndex ) {
			String fromIdRty =
			    Helper.encodeByRty( fromDevices[fromIndex][0] );

			ret.append( "<TR bgcolor='" + Defs.colStudyRowShadow + "'><TD>" + fromDevices[fromIndex][0] +
			            "</TD>" );

			for ( toIndex = 0; toIndex < toDevicesLength; ++toIndex ) {
				String toIdRty =
				    Helper.encodeByRty( toDevices[toIndex][0] );

				ret.append( "<TD align='center'>" );

				if ( fromDevices[fromIndex][0].equals(
				            toDevices[toIndex][0] ) ) {
					ret.append( "&nbsp;" );

					if ( "H".equals( fromDevices[fromIndex][1] ) ) {
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
						ret.append( "</TD><TD align='center'>" );
						ret.append( "&nbsp;" );
					}
				} else
					// one checkbox per order event
					if ( "H".equals( toDevices[toIndex][1] ) ) {
						ret.append( getCheckBox( "N" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "U" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "I" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "M" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "C" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "V" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "R" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "E" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "T" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
						ret.append( "</TD><TD align='center'>" );
						ret.append( getCheckBox( "A" + fromIdRty + "X" + toIdRty,
						                         "on", checkBoxes, dis ) );
					}
				ret.append( "</TD>" );
			}
			ret.append( "</TR>\n" );
		}
		if ( !dis ) {
			ret.append( "<INPUT TYPE=\"HIDDEN\" NAME=\"p_op\">\n" );

			ret.append( "<TR><TD bgcolor='" + Defs.colStudyRowShadow +
			            "' colspan=" + ( length + 1 ) + " align=right>\n" );
			ret.append( "<A HREF=\"javascript:doSubmit(self.document.wfOrder,'wfOrd');\" " +
			            "onMouseOver=\"window.status='Set Order Workflow'; return true\">" +
			            Button.getJsButton( sessionVars, "Save", " ALT=\\\"Set Order Workflow\\\"" )
			            + "</a>&nbsp;&nbsp;\n" );
			ret.append( "</TD></TR>\n" );
		}
		ret.append( "</TABLE>\n" );
		if ( !dis ) {
			ret.append( "</FORM>\n" );
		}
		ret.append( "</td></tr></table>\n" );

		return ret.toString();
	}

	/** returns the form asking for child devices LAN devices and redirection URL
	 * given the child devices' id */
	public static String getChildLocalIPsForm( IMSession sessionVars, String in_device ) {
		String all = Helper.readTextFile( IMEnv.getEnv( "DICOM_VAR" ) + "/devices/" + in_device + "_localIPs.cfg" ), s;
		String vURL = "";
		StringBuffer vIPs = new StringBuffer( "" );
		StringTokenizer st;
		if ( all != null ) {
			st = new StringTokenizer( all, "\n" );
			while ( st.hasMoreTokens() ) {
				s = st.nextToken().trim();
				if ( s.startsWith( "# Host:" ) ) {
					vURL = s.substring( 8 ).trim();
					continue;
				}
				if ( s.startsWith( "# ServerLocal:" ) ) {
					continue;
				}
				vIPs.append( s ).append( '\n' );
			}
		}
		StringBuffer ret =
		    new StringBuffer( "<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0>" );

		ret.append( "<tr><td bgcolor=CCCCCC colspan=3>\n" );
		ret.append( "<br>&nbsp;&nbsp;<font size=4>Redirection settings</font><br>&nbsp;\n" );
		ret.append( "</td></tr>\n" );

		ret.append( "<tr><td bgcolor=CCCCCC>\n" );
		ret.append( "<nobr>URL to be used in redirection: <input type=text name='cRedirURL' value='" +
		            Helper.htmlEncode( vURL ) + "'></nobr></td>\n" );
		String ips = "192.168.1.*&nbsp;or&nbsp;192.168.1.0/24<BR>\n";
		String serverIP = IMEnv.getEnv( "SERVERIP" );
		int pos = serverIP.lastIndexOf( "." );
		if ( pos != -1 ) {
			ips = serverIP.substring( 0, pos ) + ".*&nbsp;or&nbsp;" +
			      serverIP.substring( 0, pos ) + ".0/24<BR>\n";
		}
		ret.append( "<TD bgcolor=\"#E0E0E0\">LAN-accessible IP Addresses for child<BR><FONT size=-1><I>formats:<BR>" +
		            ips + "</I></FONT></TD>\n" );
		ret.append( "<TD bgcolor=\"#E0E0E0\">\n" );
		ret.append( "<TEXTAREA name=\"cRedirLocalIPs\" cols=25 rows=5>" + Helper.htmlEncode( vIPs.toString() ) + "</TEXTAREA>\n" );

		ret.append( "<br><a href=\"JavaScript:previewIPs(document.dcmForm.cRedirLocalIPs.value)\">" + Button.getJsButton( sessionVars, "Test", null ) + "</a></td></tr>" );

		ret.append( "</Table>\n" );
		return ret.toString();
	}

	/** performs everything defined in todo */
	public static void doTasks( IMSession sessionVars, int todo ) throws IOException {
		Defs defs = new Defs( sessionVars, null );
		Syslog syslog = new Syslog( "DicomToolbox", 0, IMEnv.getEnv( "LOG_OPER_FACILITY" ) );
		if ( ( todo & STORESCPRESTART ) != 0 ) {
			DicomSrvToolbox.restart( "dicom" );
			todo -= STORESCPRESTART;
			syslog.syslog( 6, "INFO ADMIN componentrestart " + defs.getUser() + " dicom" );
		}

		if ( ( todo & HL7RESTART ) != 0 ) {
			DicomSrvToolbox.restart( "hl7" );
			todo -= HL7RESTART;
			syslog.syslog( 6, "INFO ADMIN componentrestart " + defs.getUser() + " hl7" );
		}

		if ( todo != 0 ) {
			syslog.syslog( 3, "ERROR ADMIN componentrestart " + defs.getUser() + " error" );
			throw new RuntimeException( "Unhandled todo code(s) :" + todo );
		}
	}

	/** @return the DICOM mapping for the given AETITLE */
	public static String getMapping( String at ) {
		String m = Helper.readTextFile( IMEnv.getEnv( "DICOM_VAR" ) +
		                                "/mappings/" + at + ".map" );
		if ( m == null ) {
			m = "# DICOM mapping for AETITLE '" + at + "'\n";
		}

		return m;
	}
}
