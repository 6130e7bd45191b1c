package mellevex.checkintegrity;

import mellevex.dicom.DicomParser;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

/**
 * Checks whether one object of a study is held by the archive server assigned to that study. Every
 * failure that is not an exception is added to the error list as an ArchiveError with a code.
 */
public class ArchiveChecker extends CIObject{
	
	// archive server settings
	static HashSet<String> s_internalArchiveServers = null;
	/**
	 * These sets stay null rather than empty when no device has the setting. The checks below
	 * treat null as meaning none are configured.
	 */
	static HashSet<String> s_externalArchiveServers = null;
	static String s_legacyArchiveServer = null;
	static boolean s_isInitialized = false;
	
	// config settings for archive checker
	static HashSet<String> s_validSettingsNoArchive;
	static {
		s_validSettingsNoArchive = new HashSet<String>();
		s_validSettingsNoArchive.add("assumeOK");
	}
	static HashSet<String> s_validSettingsIgnoreEditChanges;
	static {
		s_validSettingsIgnoreEditChanges = new HashSet<String>();
		s_validSettingsIgnoreEditChanges.add("true");
	}
	
	/**
	 * Runs once per process because of the static flag. Device settings read here are not re-read
	 * for later instances.
	 */
	static void init() throws IMException {
		if(s_isInitialized)
			return;
		
		for(Iterator it = IMEnv.getDotcomConfig().getDevices().values().iterator(); it.hasNext(); ) {
			Object o = it.next();
			if(!(o instanceof DotcomDevice))
				continue;
			
			DotcomDevice device = (DotcomDevice)o;
			Properties archiveSettings = device.getArchiveSettings();
			// Devices without archive settings are never recorded. Neither are devices for which
			// isDbOnlyServerOnRouteTo is true.
			if(archiveSettings == null || IMEnv.getDotcomConfig().isDbOnlyServerOnRouteTo(device.getId()))
				continue;
			
			String prop = archiveSettings.getProperty("Archive");
			if("yes".equals(prop)) {
				if(s_internalArchiveServers == null)
					s_internalArchiveServers = new HashSet<String>();
				s_internalArchiveServers.add(device.getId());
			}
			else if("external".equals(prop)) {
				if(s_externalArchiveServers == null)
					s_externalArchiveServers = new HashSet<String>();
				s_externalArchiveServers.add(device.getId());
			}
		}
		
		// Find out legacy archive server IF there are internal Archive Servers configured in the hierarchy:
		// it is the first internal archive server found on the route from the top to this site.
		// External Archive Servers are not considered here.
		if(s_internalArchiveServers != null) {
			for(Stack route = IMEnv.getDotcomConfig().getRoute(IMEnv.getDotcomConfig().getTopMostDevice(), 
					IMEnv.getDotcomConfig().getSelfDevice()); !route.isEmpty(); ) {
				String device = (String)route.pop();
				if(s_internalArchiveServers.contains(device)) {
					s_legacyArchiveServer = device;
					break;
				}					
			}
		}
		s_isInitialized = true;
	}
	
	/**
	 * A study counts as an order in two cases. Either it has the .info/order marker, or its only
	 * non-hidden entry is a single PbR whose transaction id starts with "-".
	 */
	public static boolean isOrder(String study) throws IMException {
		
		// quick check for link to request file
		String study_dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		if(new File(study_dir + "/.info/order").exists())
			return true;
		
		// go through study directory to find PbR; the study must contain nothing but a single PbR
		File sd = new File(study_dir);
		String[] filelist = sd.list();
		if(filelist == null)
			return false;
		String pbr = null;
		for(int i = 0; i < filelist.length; i++) {
			// Hidden entries such as .info are ignored. Any non-PbR entry or a second PbR makes
			// the study not an order.
			if(filelist[i].startsWith("."))
				continue;
			if(!filelist[i].startsWith("PbR.") || pbr != null)
				return false;
			pbr = filelist[i];
		}
		
		// parse PbR
		DicomParser parser = new DicomParser(sd + "/" + pbr);
		try { parser.parse(null); }
		catch(InterruptedException e) { throw new IMException("Interrupted exception has been caught while parsing " + pbr + ": " + e.toString()); }
		catch(IOException e) { throw new IMException("IO exception has been caught while parsing " + pbr + ": " + e.toString()); }
		
		// check for transaction id / order format
		String tid = parser.getDataset().getElementValue(0xf215, 0x1002);
		return tid != null && tid.startsWith("-");
	}
	
	ErrorList m_errorList;
	String m_study; // study name
	String m_object; // object name
	
	public ArchiveChecker(ErrorList errorList, Writer debugOut, String study, String object) throws IMException {
		super(debugOut);
		
		init();
		m_errorList = errorList;
		m_study = study;
		m_object = object;
	}
	
	/**
	 * Creates a canonized dump of the object
	 * @return name of output file containing canonized object dump or NULL if an error has occured
	 */
	public String makeObjdiffDump() {
		// The file name includes both study and object, so dumps of different objects do not
		// overwrite each other.
		String outputFile = IMEnv.getEnv("TMP") + "/ci_objdiff." + m_study + "_" + m_object;
		
		String[] args = new String[7];
		args[0] = IMEnv.getEnv("CHECKINTEGRITY_HOME") + "/compareobjinfo.sh";
		args[1] = "-t";
		args[2] = outputFile;
		args[3] = "-d";
		args[4] = RepositoryHandler.getLocation(RepositoryHandler.DATA,m_study);
		args[5] = "-o";
		args[6] = m_object;
		
		// Any non-zero exit yields null, which checkInInternalArchive turns into an IMException.
		if(Helper.runCommandEx(args, null).getExitCode() != 0)
			return null;
		
		return outputFile;
	}
	
	/**
	 * Checks an object if it is archived correctly 
	 * Prerequirements: Server-side hierarchy must be correct
	 * @return TRUE if object is archived correctly
	 */
	public boolean isArchived() throws IOException, SQLException, IMException {
		
		// orders are not archived
		if(m_object != null && m_object.startsWith("PbR.") && isOrder(m_study)) {
			return true;
		}
		
		// check if any archive server is configured on local sites route to top
		if(s_internalArchiveServers == null && s_externalArchiveServers == null) {
			return handleNoArchiveConfigured();
		}

		// if no legacy archive server is present, get one now
		if (s_legacyArchiveServer == null) {
			DEBUG("No legacy Archive Server was found: START check code");
			if (s_internalArchiveServers != null) {
				// Try to find legacy archive. There should be only one on the route to top.
				DEBUG("There are internal Archive Servers configured in the hierarchy");
				DEBUG("Internal Archive Servers: " + s_internalArchiveServers.toString());

				for (Stack route = IMEnv.getDotcomConfig().getRoute(
						IMEnv.getDotcomConfig().getTopMostDevice(),
						IMEnv.getDotcomConfig().getSelfDevice()); !route
						.isEmpty();) {
					String device = (String) route.pop();
					DEBUG("Next device on route: " + device);
					if (s_internalArchiveServers.contains(device)) {
						DEBUG(device + " has an internal archive");
						s_legacyArchiveServer = device;
						break;
					}
				}
				DEBUG("End route");
			} else if (s_externalArchiveServers != null) {
				DEBUG("There are external Archive Servers configured in the hierarchy");
				DEBUG("External Archive Servers: " + s_externalArchiveServers.toString());
				
				// Try to find external archive. There should be only one on the route to top.
				for (Stack route = IMEnv.getDotcomConfig().getRoute(
						IMEnv.getDotcomConfig().getTopMostDevice(),
						IMEnv.getDotcomConfig().getSelfDevice()); !route
						.isEmpty();) {
					String device = (String) route.pop();
					DEBUG("Next device on route: " + device);
					if (s_externalArchiveServers.contains(device)) {
						DEBUG(device + " has an external archive");
						s_legacyArchiveServer = device;
						break;
					}
				}
				DEBUG("End route");
			} else
				DEBUG("Neither internal nor external archive servers configured");
			DEBUG("No legacy Archive Server was found: END check code");
		}
		
		// load archive server assigned to this study
		StoreState state = new StoreState(m_study);
		state.load();
		String archiveServer = state.getArchiveServer();
		DEBUG("Archive Server is: " + archiveServer);
		
		// If no legacy server was found, archiveServer becomes null here and is reported as
		// NO_ARCHIVE_DEVICE_SET below.
		if ("@TOP".equals(archiveServer)) 
			// in this case assume the archive server on this site's route to top is assigned
			archiveServer = s_legacyArchiveServer;
		
		// if no archive device is set in statefile, we cannot proceed
		if(archiveServer == null) {
			m_errorList.add(new ArchiveError(m_study, m_object, "NO_ARCHIVE_DEVICE_SET"));
			return false;
		}
		
		// if archive server is listed in the set of internal archive servers
		if(s_internalArchiveServers != null && s_internalArchiveServers.contains(archiveServer))
			return checkInInternalArchive(archiveServer);

		// if archive server is listed in the set of external archive servers
		if(s_externalArchiveServers != null && s_externalArchiveServers.contains(archiveServer))
			return checkInInternalArchive(archiveServer);
		
		// there is no appropriate setting, so the object cannot be confirmed as being archived
		m_errorList.add(new ArchiveError(m_study, m_object, "UNRECOGNIZED_ARCHIVE_DEVICE"));
		return false;
	}
	
	boolean handleNoArchiveConfigured() throws IOException {
		String configSetting = m_errorList.getSetting("ArchiveChecker.NoArchiveConfigured", s_validSettingsNoArchive);
		if("assumeOK".equals(configSetting)) {
			DEBUG("Config setting for ArchiveChecker.NoArchiveConfigured is 'assumeOK'.");
			DEBUG("Treat "+ m_object + " as if correctly archived");
			return true;
		}
		
		m_errorList.add(new ArchiveError(m_study, m_object, "NO_ARCHIVE_CONFIGURED"));
		return false;
	}
	
	boolean checkInInternalArchive(String archiveServer) throws IOException, SQLException, IMException {
		
		DEBUG("checkInInternalArchive started [" + archiveServer + "]");
		 
		String routeServer = archiveServer;
		boolean localArchive = false;
		// When the archive server is this site, the request goes to the loopback address without a
		// target-table lookup. isHTTPS stays false, so HTTP_PORT is used. Otherwise the request
		// goes to the next server towards the archive.
		if(!routeServer.equals(IMEnv.getDotcomConfig().getSelfId()))
			routeServer = IMEnv.getDotcomConfig().getServerNameTowards(archiveServer);
		else
			localArchive = true;

		DEBUG("Next device toward archive server is " + routeServer);
		
		if(routeServer == null)
			throw new IMException("Finding route toward archive server [" + archiveServer + "] failed");
		
		// create canonized form of this object
		DEBUG("Create canonized object");
		String objdiffFile = makeObjdiffDump();
		if(objdiffFile == null) {
			DEBUG("An error occured while creating canonized object");
			throw new IMException("An error occured while creating canonized object");
		}
		
		// get host address of route server
		String host = null;
		boolean isHTTPS = false;

		if (localArchive) {
			host = "127.0.0.1";
		} else {
			PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"select HOST, PROTOCOL from " + IMEnv.getEnv("TARGETTBL") + " where ID=?");
			try {
				ps.setString(1, routeServer);
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						host = rs.getString("HOST");
						// A PROTOCOL value of "S" selects HTTPS. Any other value selects HTTP.
						isHTTPS = "S".equals(rs.getString("PROTOCOL"));
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		}
		if(host == null)
			throw new IMException("Target table contains no information on " + routeServer);
		
		// construct multipart request
		MultipartRequest mr = new MultipartRequest();
		Properties mrHeader = new Properties();
		mrHeader.setProperty("Content-Type", mr.getContentType());
		mr.addParam("cStudy", m_study, 0);
		mr.addParam("cObject", m_object, 0);
		mr.addParam("cFile", objdiffFile, 1);
		// A debug writer on this checker also turns on debugging in the remote check.
		if(m_debugOut != null) // check if debugging should be turned on
			mr.addParam("cDebug", "true", 0);
		if("true".equals(m_errorList.getSetting("ArchiveChecker.IgnoreEditChanges", s_validSettingsIgnoreEditChanges)))
			mr.addParam("cIgnoreEditChanges", "true", 0);
		
		String serverURL = isHTTPS ? "https" : "http";
		String serverPort = isHTTPS ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT");
		int iServerPort = -1;
		// A missing or non-numeric port setting yields -1, which is passed to getMultipartURL
		// unchanged.
		try { iServerPort = Integer.parseInt(serverPort); }
		catch(Throwable t) { iServerPort = -1; }
		
		// perform request
		String response = Dotcom.getMultipartURL(serverURL, host, iServerPort, "/checkintegrity/checkInArchive.jsp", mr.getMultipartBody(), mrHeader, null);
		if(response == null)
			throw new IMException("HTTP request for checking object in archive returned null");
		
		// delete file
		Helper.writeTextFile(objdiffFile, null);
		
		// scan response
		DEBUG("check in archive response: ");
		BufferedReader br = new BufferedReader(new StringReader(response));
		String line, result = null, code = null, message = null;
		while(null != (line = br.readLine())) {
			DEBUG("RESPONSE: " + line);
			// Each prefix is cut off by its exact length. "#RESULT: " is 9 characters, so
			// "#RESULT: OK" yields "OK". Likewise "#CODE: " is 7 and "#MESSAGE: " is 10. Lines
			// without one of these prefixes are only logged.
			if(line.startsWith("#RESULT: ")) {
				// A repeated header makes the response ambiguous, so it is rejected instead of
				// letting the later value win.
				if(result != null)
					throw new IMException("Multiple #RESULT: in HTTP response");
				result = line.substring(9);
				continue;
			}
			if(line.startsWith("#CODE: ")) {
				if(code != null)
					throw new IMException("Multiple #CODE: in HTTP response");
				code = line.substring(7);
				continue;
			}
			if(line.startsWith("#MESSAGE: ")) {
				if(message != null)
					throw new IMException("Multiple #MESSAGE: in HTTP response");
				message = line.substring(10);
				continue;
			}
		}
		br.close();
		
		if(result == null)
			throw new IMException("HTTP response contains no result");
		// OK means archived. ERROR and any unknown result throw. FAILED must carry a code, which
		// becomes an error entry and a false return.
		if("OK".equals(result)) {
			DEBUG("Object is archived correctly");
			return true;
		}
		else if("ERROR".equals(result))
			throw new IMException("HTTP response returned error: " + message);
		else if(!"FAILED".equals(result))
			throw new IMException("HTTP response returned invalid result: " + result);
		else if(code == null)
			throw new IMException("HTTP response contains no code for FAILED response");
		else if("NO_ARCHIVE_ON_SERVER".equals(code))
			throw new IMException("Assumed archive server reported 'no archive configured'");
		else
			m_errorList.add(new ArchiveError(m_study, m_object, code));
		
		return false;
	}
}
