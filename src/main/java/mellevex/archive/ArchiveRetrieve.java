/*
 * Retrieves a set of archived studies for a session user and returns null on success or an error
 * message. getStudies calls retrieveStudies, which creates one StudyRetriever per study and groups
 * them in m_devStudies under the neighbouring server they must come through. It then fetches each
 * group, either from the local archive or with a single HTTP request to that server's archive get
 * page. logAndCleanup then runs over every retriever created, even after a failure, writing one
 * operations log line per study and calling cleanup. m_devStudies is the state shared by these
 * three steps.
 */
package mellevex.archive;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ArchiveRetrieve {
	/**
	 * Shared by all instances; log writes one line to it per study.
	 */
	private static Syslog m_operLogger = new Syslog("archive_get", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));

	IMSession m_is;
	String m_user;
	String m_target;
	Properties m_peerPrp;
	boolean m_isForced;
	/**
	 * Keyed by next-hop server id; studies owned by this server are keyed by the self id, which
	 * selects local retrieval later.
	 */
	Hashtable<String, Vector<StudyRetriever>> m_devStudies;


	/**
	 * A non-null target is passed to each StudyRetriever and the remote request, and makes log
	 * record the study as qr_move.
	 */
	public ArchiveRetrieve(IMSession is, Properties peerPrp, boolean forced, String target) {
		m_is = is;
		m_user = is.regID;
		m_peerPrp = peerPrp;
		m_devStudies = new Hashtable<String, Vector<StudyRetriever>>();
		m_isForced = forced;
		m_target = target;
	}

	public ArchiveRetrieve(IMSession is, Properties peerPrp, boolean forced) {
		this(is, peerPrp, forced, null);
	}

	/**
	 * The first IMException stops retrieval, but logAndCleanup still sees every retriever built
	 * before it. An empty or null message is replaced by generic text so a failure never returns
	 * null.
	 */
	public String getStudies(Properties studies) {
		String ret = null;
		try {
			retrieveStudies(studies);
		} catch (IMException e) {
			ret = e.getMessage();
			if ((ret == null) || ("".equals(ret))) {
				ret = "An error occured while retriving studies from the archive";
			}
		}
		logAndCleanup(ret);
		return ret;
	}
	
	/**
	 * studies maps study id to a device string, either a plain id or a form with "@" whose part
	 * after the first "@" is the owning device id.
	 */
	void retrieveStudies(Properties studies) throws IMException {
		String study, device;

		IMEnv.debugLog("retrieveStudies()");

		DotcomConfig dotcomConf = IMEnv.getDotcomConfig();
		if (dotcomConf == null) {
			throw new IMException("Missing dotcom configuration file");
		}
		String selfDevice = dotcomConf.getSelfId();
		if (selfDevice == null) {
			throw new IMException("Self server ID could not be determined");
		}

		// Iterate through studies to be retrieved and initialize StudyRetriever objects,
		// one for each study.
		IMEnv.debugLog("retrieveStudies:: Iterate through studies to be retrieved:");
		for (Enumeration e = studies.propertyNames();e.hasMoreElements();) {
			study = (String) e.nextElement();
			// Skipped studies get no retriever, so they are neither logged nor cleaned up.
			if (!m_isForced && PriorToolbox.isStagedArchive(study)) {
				continue;
			}
			device = studies.getProperty(study);
			IMEnv.debugLog("retrieveStudies:: Study: "+study+" Device: "+device);
			
			int kPos = device.indexOf("@");
			// For example "AE1@SRV2" gives "SRV2", and "SRV2" stays "SRV2".
			String deviceId = ((kPos == -1) ? device : device.substring(kPos + 1));

			// If a study belongs to the current server, regardless of the device, retrieve locally
			boolean isSelfServer = selfDevice.equals(deviceId);
			String neighboringDevice;
			if (isSelfServer) {
				neighboringDevice = selfDevice;
			}
			else {
				// A missing route aborts the whole call; retrievers already created remain in
				// m_devStudies for logAndCleanup.
				neighboringDevice = dotcomConf.getServerNameTowards(deviceId);
				if (neighboringDevice == null) {
					throw new IMException("Could not determine route toward "+device);
				}
			}
			IMEnv.debugLog("retrieveStudies:: Neighbour Device: "+neighboringDevice);

			Vector studyList = m_devStudies.get(neighboringDevice);
			if (studyList == null) {
				studyList = new Vector();
				m_devStudies.put(neighboringDevice, studyList);
			}

			// The retriever is stored before its setup calls so that logAndCleanup still handles
			// it if one of them throws.
			StudyRetriever studyRetriever = new StudyRetriever(study, device, m_target, this.m_user);
			studyList.add(studyRetriever);

			// Some basic initialization here
			studyRetriever.initRetrieve();

			studyRetriever.peerDependentSettings(m_peerPrp);

			// Local studies pass no neighbour.
			studyRetriever.createOrUpdateStoreState(isSelfServer?null:neighboringDevice, m_isForced);

			studyRetriever.reindexAndForwardExistingObjects(m_peerPrp);

			// Check if the study is being retrieved from the device owning it
			studyRetriever.checkGetFromOwnerDevice(m_is);
		}

		Hashtable<String, Vector<StudyRetriever>> neighborMap = m_devStudies;
		// Fetching starts only after every retriever is set up; devices come in Hashtable order,
		// not input order.
		for (Enumeration e = neighborMap.keys(); e.hasMoreElements();) {
			String dev = (String) e.nextElement();
			Vector studyList = neighborMap.get(dev);
			IMEnv.debugLog("retrieveStudies:: Start retrieving studies from "+dev);

			if (selfDevice.equals(dev)) {
				retrieveFromLocalArchive(studyList);
			}
			else {
				retrieveFromRemoteArchive(dev, studyList);
			}
		}
	}

	void retrieveFromLocalArchive(Vector<StudyRetriever> studyRetrieversList) throws IMException {
		StudyRetriever studyRetriever;

		for (int i=0; i < studyRetrieversList.size(); i++) {
			studyRetriever = (StudyRetriever) studyRetrieversList.elementAt(i);
			if (studyRetriever.isCompleted()) {
				continue;
			}
			studyRetriever.getFromLocalArchive();
		}
	}

	/**
	 * Looks up the neighbour's host and protocol, sends every incomplete study in one GET, and on
	 * HTTP 200 marks the whole list completed. A device with no table row ends in the not-found
	 * exception below.
	 */
	void retrieveFromRemoteArchive(String device, Vector<StudyRetriever> studyRetrieversList) throws IMException {
		IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive()");

		PreparedStatement ps1 = null;
		try {
			ps1 = IMEnv.getDB().prepareStatement(
					"select HOST, PROTOCOL from "+IMEnv.getEnv("TARGETTBL")+" where ID=?");
			ps1.setString(1, device);
			ResultSet rs1 = ps1.executeQuery();
			if (rs1.next()) {
				String host = rs1.getString("HOST");
				// Protocol "S" selects https together with HTTPS_PORT; any other value uses http
				// and HTTP_PORT.
				boolean isSecure = "S".equals(rs1.getString("PROTOCOL"));
				rs1.close();

				// Create a (GET) request (arguments) for archive to forward a sequence of instances
				StringBuffer params = new StringBuffer();
				StudyRetriever studyRetriever;
				for (int i=0; i < studyRetrieversList.size(); i++) {
					studyRetriever = (StudyRetriever) studyRetrieversList.elementAt(i);
					if (studyRetriever.isCompleted()) {
						continue;
					}
					IMEnv.debugLog("retrieveFromRemoteArchive Study: "+studyRetriever.getStudy()+" Device: "+studyRetriever.getDevice());
					// Each study adds "&cDevStudy=" with the URL-encoded "device study" pair.
					params.append("&cDevStudy="+Helper.URLEncode(studyRetriever.getDevice()+" "+studyRetriever.getStudy()));
				}
				// When every retriever is already completed, no request is sent and the method
				// returns normally.
				if (params.length() == 0) {
					return;
				}
				if (m_user != null) {
					params.append("&cUser="+Helper.URLEncode(m_user));
				}
				if (m_isForced) {
					params.append("&cForced="+"true");
				}
				if (m_target != null) {
					params.append("&cTarget="+Helper.URLEncode(m_target));
				}

				// Create request
				String proto = (isSecure) ? "https" : "http";
				String sPort = (isSecure) ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT");
				int port = -1;
				// A missing or non-numeric port setting leaves -1.
				try { port = Integer.parseInt(sPort); } catch (Throwable ignore) {}
				// Create mellevex http request with a timeout of 5 minutes
				Properties responseProps = new Properties();
				String strApp = "/archive/get.jsp";
				// params is non-empty here; substring(1) drops the leading '&', so
				// "&cDevStudy=a&cUser=b" becomes "?cDevStudy=a&cUser=b".
				String strArgs = ( (params.length() == 0) ? "" : "?"+params.substring(1) );
				IMRemoteHttpCommand httpCom = new IMRemoteHttpCommand(proto, host, port, strApp + strArgs);
				// 5*60*1000 = 300000 ms.
				httpCom.setTimeout(5*60*1000L);

				// Execute request and check result
				httpCom.call((byte[]) null, null, responseProps);
				int resp = 0;
				// A missing or non-numeric code leaves 0, which is reported as a connection
				// failure.
				try { resp = Integer.parseInt(responseProps.getProperty("HTTP_RESPONSE_CODE")); } catch (Throwable ignore) {}

				IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() "+host+strApp+" returns "+resp);
				if (resp == 0) {
					throw new IMException("Can't connect to archive server");
				}
				if (resp != 200) {
					throw new IMException(responseProps.getProperty("HTTP_RESPONSE_MESSAGE", ""));
				}

				// Success; mark objects as completed
				for (int i=0; i < studyRetrieversList.size(); i++) {
					studyRetrieversList.elementAt(i).setCompleted(true);
				}

				return;
			}
			rs1.close();
		} catch (IMException e) {
			// Rethrown as is so the Throwable handler below does not wrap it again.
			throw e;
		} catch (SQLException e) {
			IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() An SQL error occured while getting device information from devices table ("+e.getMessage()+").");
			throw new IMException("An SQL error occured while getting device information from devices table ("+e.getMessage()+").");
		} catch (Throwable e) {
			IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() An error occured while connecting to the archive server ("+e.getMessage()+").");
			throw new IMException("An error occured while connecting to the archive server ("+e.getMessage()+").");
		} finally {
			if (ps1 != null) try { ps1.close(); } catch (SQLException ignore) {}
		}

		// Reached only when the query found no row for the device.
		throw new IMException("Archive device "+device+" is not found in the devices table");
	}

	/**
	 * Success depends only on errMsg: after an error, incomplete retrievers are logged with the
	 * error and completed ones as success, and every retriever gets cleanup(false).
	 */
	void logAndCleanup(String errMsg) {
		IMEnv.debugLog("ArchiveRetrieve::logAndCleanup("+errMsg+")");

		Vector<StudyRetriever> studyList;

		for (Enumeration e = m_devStudies.keys();e.hasMoreElements();) {
			String dev = (String) e.nextElement();
			studyList = m_devStudies.get(dev);
			IMEnv.debugLog("ArchiveRetrieve::logAndCleanup() device: "+dev);
			if (studyList == null) continue;

			boolean success = (errMsg == null);

			// The same peer id goes into every log line.
			String peerDevId = (m_peerPrp == null) ? null : m_peerPrp.getProperty("ID");
			StudyRetriever studyRetriever;
			for (int i=0;i<studyList.size();i++) {
				studyRetriever = (StudyRetriever) studyList.elementAt(i);
				String study = studyRetriever.getStudy();
				IMEnv.debugLog("ArchiveRetrieve::logAndCleanup() device: "+studyRetriever.getDevice()+" study "+study);
				if (!success && !studyRetriever.isCompleted()) {
					ArchiveRetrieve.log(m_user, study, peerDevId, errMsg, studyRetriever.getDevice(), m_target);
				} else {
					// Always log success
					ArchiveRetrieve.log(m_user, study, peerDevId, null, studyRetriever.getDevice(), m_target);
				}
				studyRetriever.cleanup(success);
			}
			
		}
	}

	/**
	 * null or empty becomes "-", so every field stays one non-empty token.
	 */
	private static String logEncode(String s) {
		return ((s == null) || ("".equals(s)) ? "-" : Helper.URLEncode(s));
	}

	/**
	 * A device containing "@" marks a study fetched from another device: its successes are not
	 * logged and its errors get the device appended. Levels 6 and 3 are the syslog informational
	 * and error severities.
	 */
	private static void log(String user, String study, String peerName, String error, String device, String target) {
		int level, kPos;
		String ID, patName, patID, accNum, iStdDate, modality, studyDesc, studyStatus;

		kPos = device.indexOf("@");
		if (kPos != -1) {
			if (error == null) return; 
			error += "["+device+"]";
		}

		level = (error == null) ? 6 : 3;
		ID = (error == null) ? "INFO" : "ERROR";
		error = logEncode(error);

		patName = null;
		patID = null;
		accNum = null;
		iStdDate = null;
		modality = null;
		studyDesc = null;
		studyStatus = null;
		String what = (kPos == -1) ? "archive_get" : "qr_get";
		String extraInfo = "";
		if (target != null) {
			// Log retrieve to a target as a qr_move
			what = "qr_move";
			extraInfo = "targetDevice:"+target;
		}
		// Patient and study details come from the archive table; an SQL error is ignored and the
		// fields fall back to "-".
		PreparedStatement ps = null;
		try {
			ps = IMEnv.getDB().prepareStatement(
					"select PNAME, PID, ACCNO, THEDATE, THETIME, MODALITY, STYDESCR, MAINST from "
					+IMEnv.getEnv("ARCHIVETBL")+" where STYIUID=?");
			ps.setString(1, study);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				patName = rs.getString("PNAME");
				patID = rs.getString("PID");
				accNum = rs.getString("ACCNO");
				iStdDate = rs.getString("THEDATE");
				if ((iStdDate != null) && (!"".equals(iStdDate))) {
					// Date and time are joined with "_", so date "D" and time "T" give "D_T"; an
					// empty date is logged without time.
					iStdDate += "_" + rs.getString("THETIME");
				}
				modality = rs.getString("MODALITY");
				studyDesc = rs.getString("STYDESCR");
				studyStatus = rs.getString("MAINST");
			}
			rs.close();
		} catch (SQLException e) {
		} finally {
			if (ps != null) try { ps.close(); } catch (SQLException ignore) {}
		}

		// Spaces become underscores so the space-separated layout holds; no user is logged as
		// "system".
		user = ((user == null) || ("".equals(user))) ? "system" : user.replace(' ', '_');
		peerName = ((peerName == null) || ("".equals(peerName))) ? "-" : peerName.replace(' ', '_');
		patName = ((patName == null) || ("".equals(patName))) ? "- " : patName.replace(' ', '_');
		modality = logEncode(modality);
		studyStatus = logEncode(studyStatus);
		patID = logEncode(patID);
		accNum = logEncode(accNum);
		iStdDate = logEncode(iStdDate);
		studyDesc = logEncode(studyDesc);

		// Fields are positional; the "-" placeholders keep each value at a fixed position, and
		// extraInfo is empty unless a target was given.
		m_operLogger.syslog(level, ID+" STUDY "+what+" "+user+" - "+study+" "+patName+" "+modality+" "+peerName+" - - - - - - "+error+" "+patID+" "+accNum+" "+iStdDate+" - "+studyDesc + " " + extraInfo);
	}
}
