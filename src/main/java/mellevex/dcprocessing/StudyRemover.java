package mellevex.dcprocessing;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.Lock;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class that handles removing of a study from the database and/or repositories,
 * calling all needed task and modifying appropriate files, etc.
 * 
 */
public class StudyRemover
{
	String m_study;
	String m_folder;
	String m_user;

	String m_logPatient;
	String m_logModality;

	static Syslog operLogger = new Syslog("StudyRemover", 0, IMEnv.getEnv(
			"LOG_OPER_FACILITY"));

	/**
	 *
	 * @param studyuid  string, UID of the study
	 * @param folder    string, specifies the patient folder to which the study belongs
	 * @param user      string, name of the user who is deleting the study
	 * @param forced    delete the study even if it is not deletable
	 * @return true if all required actions have been started successfully
	 */
	public static boolean removeStudy(String studyuid,String folder,String user,boolean forced) {
		return (new StudyRemover(studyuid,folder,user)).remove(forced);
	}

	/**
	 * This method is used to remove obsoleted studies.
	 * A copy of the dataset is put to the obsoleted folder under tmp, the study
	 * is removed from the DB and from the repositories, and tasks are launched
	 * to ask the peer devices to obsolete their copies of the study.
	 *
	 * @param studyId   String, study uid to be obsoleted
	 * @param requester String, remote device name that requested the transfer
	 * @return true if all required actions have been started
	 */
	public static boolean obsoleteStudy(String studyId, String requester, String user) {
		return (new StudyRemover(studyId,null,user)).nukeObsolete(requester,false);
	}

	/** Nukes the study */
	public static boolean nukeStudy(String studyId, String requester, String user) {
		return (new StudyRemover(studyId,null,user)).nukeObsolete(requester,true);
	}

	/**
	 * enum value that indicates a problem when testing the deletability
	 *
	 * @see #isStudyDeletable
	 */
	public static final int DELETABLE_ERROR		= -1;

	/**
	 * enum value that signals that a study is deletable
	 *
	 * @see #isStudyDeletable
	 */
	public static final int DELETABLE_NONE		= 0;

	/**
	 * enum value that siganls that a study is deletable if it is moved to /new/trashcan
	 *
	 * @see #isStudyDeletable
	 */
	public static final int DELETABLE_DIRECTORY	= 1;

	/**
	 * enum value that signals that a study is not deletable as long as it is not forwarded
	 * to its parent site
	 *
	 * @see #isStudyDeletable
	 */
	public static final int DELETABLE_ARCHIVEFWD	= 2;

	/**
	 * enum value that signalizes that a study is not deletable as long as not all objects
	 * have been send to the parent site
	 *
	 * @see #isStudyDeletable
	 */
	public static final int DELETABLE_OBJECTS	= 3;

	/** Request for removal of specified files from the given study */
	public static boolean removeFiles(String studyId, String requester, String user,
			Collection<String> files) {
		return new StudyRemover(studyId,null,user).removeFiles(requester,files);
	}

	private StudyRemover(String study,String folder,String user)
	{
		m_study = study;
		m_folder = folder;
		m_user = user;
		m_wasDeleteForced = false;
		m_logPatient = null;
		m_logModality = null;
	}

	boolean m_wasDeleteForced;

	/**
	 * does the hard work.
	 *
	 * @param forced delete the study even if it is not deletable
	 * @return true if all required actions have been started
	 */
	public boolean remove(boolean forced) {
		StoreState ss = new StoreState(m_study);
		DotcomDevice thisDevice;

		try {
			thisDevice = IMEnv.getDotcomConfig().getSelfDevice();
		} catch(IMException e) {
			return false;
		}

		prepareLogEntry();

		// Only exit code 0 of the script counts as deletable; DELETABLE_ARCHIVEFWD and
		// DELETABLE_ERROR both block the delete unless forced, and a forced delete is recorded in
		// the success log entry.
		if (0 != isStudyDeletable(false)){
			if(!forced){
				createLogEntry(false,"delete","The study is not deletable");
				return false;
			}
			m_wasDeleteForced = true;
		}

		String lockFileName = null;

		String errors = null;
		boolean storeStateBackupped = false;
		boolean lockAcked = false;

		try {
			// getting metadata
			if (!(lockAcked = ss.lock())) {
				IMEnv.debugLog("StudyRemover::remove() storestate.rec file of study " + m_study + " cannot be locked");

				throw new IMException("Could not get lock for study " + m_study);
			}
			ss.load();

			// Backup storeState
			storeStateBackupped = ss.backup();

			// Getting needed attributes
			String ownerDevice = ss.getAttribute("OwnerDevice");
			String stagedDevices = ss.getAttribute("StagedDevices");
			boolean isStudyOwner = "yes".equals(ss.getAttribute("StudyOwner"));

			// Only a direct child or parent is treated as owner, so a remote owner further away
			// counts as none when choosing the operation.
			if (ownerDevice != null) {
				if (!thisDevice.isChild(ownerDevice) &&
						!thisDevice.isParent(ownerDevice)) {
					ownerDevice = null;
				}
			}

			// Getting setstudyprp parameters
			String prp = null;
			// Study owner with staged copies hands over with setstaged, owner without them with
			// removesender; a non-owner with neither a neighbouring owner nor staged devices only
			// drops its reference; any other case starts no ownership task.
			if (isStudyOwner) {
				prp = "removesender";
				if (stagedDevices != null) {
					prp = "setstaged";
				}
			} else {
				if (ownerDevice == null && stagedDevices == null) {
					prp = "removereference";
				}
			}
			String rem = null;

			if (prp != null) {
				rem = ss.getNextToStudyTop(thisDevice);

				// With no device toward the study top, ownership goes to the first staged
				// neighbour that is not db-only (setowner); if there is none, no task is started.
				if (rem == null && "setstaged".equals(prp)) {
					// choose the first staged peer device that is not db-only
					String child = null;
					// StringTokenizer splits the staged list on whitespace; devices that are
					// neither child nor parent of this device are skipped.
					for (StringTokenizer stdevs = new StringTokenizer(stagedDevices); stdevs.hasMoreTokens(); ) {
						child = stdevs.nextToken();
						if (!thisDevice.isChild(child) &&
								!thisDevice.isParent(child)) {
							child = null;
							continue;
						}
						DotcomDevice childDevice =
							IMEnv.getDotcomConfig().getDevice(child);
						if (!childDevice.isDbOnly()) break;
						child = null;
					}

					if (child == null) {
						prp = null;
					} else {
						prp = "setowner";
						rem = child;
					}
				}
			}

			// creating new lock for ownership change
			lockFileName = createLockFile();

			// change StoreState
			Vector params = new Vector();
			params.add("--processmode");
			params.add("Deleted");
			params.add("--owner");
			params.add("no");
			// delete staged devices info
			params.add("--stagestate");
			// An empty value clears the staged device list.
			params.add("");

			// Ownership is written into the storestate only for a target that is not db-only; rem
			// is never null here because the setstaged case without rem was turned into setowner
			// or cleared above.
			if (("setowner".equals(prp) || "setstaged".equals(prp)) &&
					!IMEnv.getDotcomConfig().getDevice(rem).isDbOnly()) {
				params.add("--setowner");
				params.add(rem);
			}

			boolean bRc = ss.modify(params);

			if (!bRc) {
				// Modify failed, so the file still holds its loaded state and the backup is not
				// restored.
				storeStateBackupped = false; // No reason to restore backup
				throw new IMException("Could not edit storestate.rec file");
			}

			// removing record from database
			String sFolder = (m_folder == null ? "" : m_folder);
			PreparedStatement delStudy = IMEnv.getDB().prepareStatement("DELETE FROM " + IMEnv.getEnv("STUDYTBL")
					+ " WHERE STYIUID=?"
					+ " AND FOLDER=?");
			delStudy.setString(1, m_study);
			delStudy.setString(2, sFolder);
			delStudy.executeUpdate();

			// decrementing DB reference counter
			ReferenceCounter.removeReference("STUDYDB", m_study, "database");
			// From here the storestate change counts as committed: lockAcked is cleared before
			// unlocking so the finally block does not unlock twice, and the backup is dropped so
			// later failures do not roll it back.
			lockAcked = false;
			ss.unlock();
			storeStateBackupped = false; // No reason to restore backup

			// Launching task for proper ownership transference
			if (prp != null && rem != null) {
				IMEnv.debugLog("start setstudyprp.sh " + prp + " for " + m_study + " to host " + rem);
				String params1 = IMEnv.getEnv("CASES_HOME") + "/setstudyprp.sh" +
					" -s \"" + m_study + "\"" +
					" -o " + prp +
					" -H " + rem;

				// Locks file will be removed by the task
				if (!"removereference".equals(prp)) {
					// For every operation except removereference the task gets -u and takes over
					// removing the lock file, so the name is cleared here to stop the cleanup
					// after the try block from removing a lock the task still needs.
					lockFileName = null;
					params1 = params1 + " -u";
				}

				Helper.startTask(params1, "0192",
						IMEnv.getEnv("TASKD_NET_QUEUE"));
			}

			// Forced delete with external archive: reference counts held by the storage device are
			// dropped for every data file except dot-files, letting the device purge them.
			if (forced &&
					"external".equals(IMEnv.getConfigProperty(
									  IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
				// We have to update ref count for objects to be purged
				// by the storage device
				String storeDev = "commit_dev_" + IMEnv.getConfigProperty(
									  IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore","");
				String[] fnames = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study)).list();
				if (fnames != null) {
					for (int fidx = 0; fidx < fnames.length; fidx++) {
						if (fnames[fidx].startsWith("."))
							continue;
						ReferenceCounter.removeReference("OBJECTFILE",
						   m_study + "/" + fnames[fidx], storeDev);
					}
				}
			}

			if (DotcomConfig.isParentDbOnly()) {
				// Synchronize with parent host due to deleted study
				StudySynchronizer.startTask(m_study, false);
			}

		} catch(SQLException e) {
			errors = "SQL Exception: " + e.getMessage();
		} catch (IMException e) {
			errors = e.getMessage();
		} catch (Throwable e) {
			IMEnv.debugLog(e.toString());
			errors = e.toString();
		} finally {
			// Restores only when a backup was taken and the change was not yet committed, that is
			// when a step before the database delete failed.
			if (storeStateBackupped) {
				ss.restore();
			}
			if (lockAcked) {
				ss.unlock();
			}
		}

		// The lock file is removed on success and on failure, unless it was handed over to the
		// task.
		if (lockFileName != null) {
			removeLockFile(lockFileName);
		}

		boolean result = (errors == null ? true : false );
		String details = null;
		if (!result)
			details = errors;
		else if (m_wasDeleteForced)
			details = "Deleting non deletable study was forced";

		createLogEntry(result,"delete",details);

		return (errors == null ? true : false) ;
	}

	/**
	 * True when the study's data directory holds .info/order.
	 */
	public static boolean getOrderFlag(String sStyiUid) {
		File inform = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, sStyiUid) +
					"/.info/order");
		return inform.exists();		
	}

	/**
	 * Collects the neighbour owner, staged child or parent devices and the next device toward the
	 * study top; the set avoids duplicates and the requester is removed so the request is not sent
	 * back to it. Db-only staged devices are left out unless withDbOnly is set; the next device is
	 * never filtered.
	 */
	HashSet<String> collectPeersToCall(String requester, boolean withDbOnly) throws IMException {
		HashSet<String> peers = new HashSet<String>();
		DotcomDevice selfDevice =
			IMEnv.getDotcomConfig().getSelfDevice();
		StoreState ss = new StoreState(m_study);

		ss.load();
		// Getting needed attributes
		String ownerDevice = ss.getAttribute("OwnerDevice");
		String stagedDevices = ss.getAttribute("StagedDevices");

		if (ownerDevice != null) {
			if (!selfDevice.isChild(ownerDevice) &&
					!selfDevice.isParent(ownerDevice)) {
				ownerDevice = null;
			}
		}

		if (ownerDevice != null)
			peers.add(ownerDevice);
		if (stagedDevices != null)
			for (StringTokenizer stdevs =
					new StringTokenizer(stagedDevices);
					stdevs.hasMoreTokens(); ) {
				String child = stdevs.nextToken();
				if (!selfDevice.isChild(child) &&
						!selfDevice.isParent(child))
					continue;
				if (!withDbOnly &&
					IMEnv.getDotcomConfig().getDevice(child).isDbOnly()) {
					continue;
				}
				peers.add(child);
			}
		String next = ss.getNextToStudyTop(selfDevice);
		if (next != null)
			peers.add(next);
		if (requester != null)
			peers.remove(requester);
		return peers;
	}

	boolean removeFiles(String requester, Collection<String> fnames) {
		IMEnv.debugLog("StudyRemover::removeFiles() " + m_study);

		// An empty or null list succeeds without any log entry.
		if (fnames == null || fnames.isEmpty()) {
			IMEnv.debugLog("StudyRemover::removeFiles() " + m_study + " No files specified");
			return true;
		}
		prepareLogEntry();
		String requestDetails = requester == null ? null : "object remove request received from " + requester;

		try {
		HashSet<String> peers = collectPeersToCall(requester, false);

		boolean removeReps = false;
		StringBuffer sbFiles = new StringBuffer();

		for (String fname : fnames) {
			// Each file name is quoted and prefixed with a space so the list can be appended to
			// the command lines below.
			sbFiles.append(" \"").append(fname).append("\"");

			PreparedStatement delObject = IMEnv.getDB().prepareStatement(
				"delete from " + IMEnv.getEnv("OBJECTTBL") +
				" where STYIUID=?" +
				" and FNAME=?");
			delObject.setString(1, m_study);
			delObject.setString(2, fname);
			delObject.executeUpdate();
			// Report objects are stored as "SRt." plus the report UID, for example "SRt.1.2.3"
			// removes the report row with PBRIUID "1.2.3".
			if (fname.startsWith("SRt.")) {
				PreparedStatement delReport = IMEnv.getDB().prepareStatement(
				"delete from " + IMEnv.getEnv("REPORTTBL") +
				" where STYIUID=?" +
				" and PBRIUID=?");
				delReport.setString(1, m_study);
				delReport.setString(2, fname.substring(4));
				delReport.executeUpdate();
				removeReps = true;
			}

			// decrementing database reference counter
			ReferenceCounter.removeReference("OBJECTFILE",
				m_study + "/" + fname, "database");
			createObjectLogEntry(fname,true,"delete",requestDetails);
		}
		// Updating study data in database after the objects were removed
		RegisterDicomFile.updateStudyOnObjectTable(m_study);
		if (removeReps)
			RegisterDicomFile.updateStudyOnReportTable(m_study);

		for (Iterator<String> peerIter = peers.iterator(); peerIter.hasNext(); ) {
			String peer = peerIter.next();
			String command = IMEnv.getEnv("CASES_HOME") + "/removeFilesFromPeer.sh" +
				" -s \"" + m_study + "\"" +
				" -H " + peer +
				(m_user == null ? "" : " -u \"" + m_user + "\"");

			Helper.startTask(command + sbFiles, "0116",
						IMEnv.getEnv("TASKD_NET_QUEUE"));
		}

		// Run archive task
		if ("yes".equals(IMEnv.getConfigProperty(
								  IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
			// If archive is configured pass request to obs.sh
			Helper.startTask(IMEnv.getEnv("ARCHIVE_HOME") + "/obs.sh \"" + m_study + "\"" +
					sbFiles, "0217",
					IMEnv.getEnv("TASKD_NET_QUEUE"));
		}

		if (DotcomConfig.isParentDbOnly()) {
			// Synchronize with parent host due to deleted files
			StudySynchronizer.startTask(m_study, false);
		}

		} catch(Throwable e) {
			IMEnv.debugLog("StudyRemover::removeFiles() Exception: " +
					Helper.throwable2String(e));
			return false;
		}

		return true;
	}

	boolean nukeObsolete(String requester, boolean nuke) {
		// An order flag makes db-only peers get the request too and suppresses the parent
		// synchronisation below.
		boolean withDbOnly = getOrderFlag(m_study);
		prepareLogEntry();
		String errors = null;
		try {
			// A marker file in TMP is created first; if it already exists createNewFile returns
			// false and processing continues.
			new File(IMEnv.getEnv("TMP") + "/nuked." + m_study).createNewFile();

			HashSet<String> peers = collectPeersToCall(requester, withDbOnly);

			// Peer tasks are started before local data is removed, so peers are asked even if the
			// local steps later fail.
			for (Iterator<String> peerIter = peers.iterator(); peerIter.hasNext(); ) {
				String peer = peerIter.next();
				String command = IMEnv.getEnv("CASES_HOME") + "/setstudyprp.sh" +
					" -s \"" + m_study + "\"" +
					" -o " + (nuke ? "nuke" : "obsolete") + " -H " + peer;

				Helper.startTask(command, "0218",
							IMEnv.getEnv("TASKD_NET_QUEUE"));
			}

			// Deleting data
			String study_location = RepositoryHandler.getLocation(RepositoryHandler.DATA,m_study);

			// Returns without a log entry when the study has no data location.
			if (study_location == null){
				return false;
			}

			// Obsoleting copies the dataset to the "obsoleted" folder
			if (!nuke) {
				new File(IMEnv.getEnv("TMP") + "/obsoleted").mkdir();
				// waitFor makes the copy finish before the data directory is removed below.
				Runtime.getRuntime().exec("cp -r " + study_location + " " +
					IMEnv.getEnv("TMP") + "/obsoleted").waitFor();

				PreparedStatement selFolders = IMEnv.getDB().prepareStatement(
					"select FOLDER from " + IMEnv.getEnv("STUDYTBL") +
					" where STYIUID=?");
				selFolders.setString(1, m_study);
				ResultSet rsf = selFolders.executeQuery();
				// Obsoleting drops one database reference per folder holding the study; nuking
				// skips this.
				while (rsf.next()) {
					String folder = rsf.getString("FOLDER");

					// decrementing database reference counter
					ReferenceCounter.removeReference("STUDYDB", m_study, folder);
				}
				rsf.close();
			}

			// Unlike remove(), rows are deleted from every folder.
			PreparedStatement delStudy = IMEnv.getDB().prepareStatement("delete from " +
				IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
			delStudy.setString(1, m_study);
			delStudy.executeUpdate();
			PreparedStatement delReports = IMEnv.getDB().prepareStatement("delete from " +
				IMEnv.getEnv("REPORTTBL") + " where STYIUID=?");
			delReports.setString(1, m_study);
			delReports.executeUpdate();

			// decrementing database reference counter
			ReferenceCounter.removeReference("STUDYDB", m_study, "database");

			RepositoryHandler.removeResource(RepositoryHandler.CACHE,m_study);
			RepositoryHandler.removeResource(RepositoryHandler.PROCESSED,m_study);
	
			Helper.removeDirectoryRecursively(IMEnv.getEnv("STUDY_DATA") + "/" + m_study);

			RepositoryHandler.removeResource(RepositoryHandler.CACHE,m_study + ".ima");
			new File(IMEnv.getEnv("LOCK_VAR") + "/r_" + m_study).delete();

			// Run archive task
			if (!nuke) {
				if ("yes".equals(IMEnv.getConfigProperty(
									   IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
					// If archive is configured pass request to obs.sh
					Helper.startTask(IMEnv.getEnv("ARCHIVE_HOME") + "/obs.sh \"" + m_study + "\"", "0217",
							IMEnv.getEnv("TASKD_NET_QUEUE"));
				} else if ("external".equals(IMEnv.getConfigProperty(
								  IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
					// For external storage update ref count so the storage device can remove
					// the archived objects
					String storeDev = "commit_dev_" + IMEnv.getConfigProperty(
										  IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore","");
					String[] fnames = new File(study_location).list();
					if (fnames != null) {
						for (int fidx = 0; fidx < fnames.length; fidx++) {
							if (fnames[fidx].startsWith("."))
								continue;
							ReferenceCounter.removeReference("OBJECTFILE",
																   m_study + "/" + fnames[fidx], storeDev);
						}
					}
				}
			}

			if (!withDbOnly && DotcomConfig.isParentDbOnly()) {
				// Synchronize with parent host due to deleted study
				StudySynchronizer.startTask(m_study, false);
			}

		} catch(SQLException e) {
			errors = "SQL Exception: " + e.getMessage();
		} catch (IMException e) {
			errors = e.getMessage();
		} catch (IOException e) {
			errors = "I/O Exception: " + e.getMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			errors = "Interrupted: " + e.getMessage();
		}

		createLogEntry(errors == null,nuke?"delete":"obsolete",errors);

		return (errors == null ? true : false) ;
	}

	/**
	 * Only the first row is used; missing values become "-" and spaces become underscores, since
	 * the log line is space-separated.
	 */
	void prepareLogEntry() {
		// retrieving data for logging
		try {
			PreparedStatement selStudy = IMEnv.getDB().prepareStatement("select PNAME, MODALITY from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
			selStudy.setString(1, m_study);
			ResultSet rs = selStudy.executeQuery();
			if (rs.next()){
				m_logPatient = rs.getString("PNAME");
				m_logModality = rs.getString("MODALITY");
			}
			rs.close();
		} catch (SQLException e) {
			// logging data is optional, defaults are used below
		}

		if (m_logPatient == null || "".equals(m_logPatient))
			m_logPatient = "-";
		else
			m_logPatient = m_logPatient.replace(' ','_');

		if (m_logModality == null || "".equals(m_logModality))
			m_logModality = "-";
		else
			m_logModality = m_logModality.replace(' ','_');

	}

	/**
	 * Severity 6 for success, 3 for failure; the dashes keep the field positions fixed.
	 */
	void createLogEntry (boolean success, String op, String failureDetails){
		String user = m_user == null ? "system" : m_user;
		String details = failureDetails == null ? "-" : failureDetails.replace(' ','_');

		// syslog severities: 6 = informational, 3 = error
		if (success)
			operLogger.syslog(6,"INFO STUDY " + op + " " + user + " - " +
								  m_study + " " + m_logPatient + " " + m_logModality + " - - - - - - - " + details);
		else
			operLogger.syslog(3,"ERROR STUDY " + op + " " + user + " - " +
								  m_study + " " + m_logPatient + " " + m_logModality + " - - - - - - - " + details);
	}

	void createObjectLogEntry(String objectId, boolean success, String op, String failureDetails) {
		String user = m_user == null ? "system" : m_user;
		String object = objectId == null ? "-" : objectId.replace(' ','_');
		String details = failureDetails == null ? "-" : failureDetails.replace(' ','_');

		// syslog severities: 6 = informational, 3 = error
		if (success)
			operLogger.syslog(6,"INFO OBJECT " + op + " " + user + " " +
								  object + " " + m_study + " " + m_logPatient + " " + m_logModality +
								  " - - - - - - - " + details);
		else
			operLogger.syslog(3,"ERROR OBJECT " + op + " " + user + " " +
								  object + " " + m_study + " " + m_logPatient + " " + m_logModality +
								  " - - - - - - - " + details);
	}

	/**
	 * checks if a study is deletable or not by running isStudyDeletable.sh.
	 *
	 * @param checkAll if set, the script is run with -f and its output selects
	 * the result; otherwise only the exit code of the script is evaluated
	 * @returns an enum value (e.g. DELETABLE_DIRECTORY or DELETABLE_NONE)
	 */
	public int isStudyDeletable(boolean checkAll) {
		int isDeletable;

		// Four entries with -f, three without, matching the arguments filled in below.
		String commandLine[] = new String [(checkAll ? 4 : 3)];
		String environment[] = new String[1];

		int j = 0;
		commandLine[j++] = IMEnv.getEnv("CASES_HOME") + "/isStudyDeletable.sh";
		if (checkAll)
			commandLine[j++] = "-f";
		commandLine[j++] = "-s";
		commandLine[j++] = m_study;

		environment[0] = "HOME=" + IMEnv.getEnv("HOME");
		RunCommandResult runCommandResult = Helper.runCommandEx(commandLine,environment);

		if (checkAll) {
			// With -f, a non-zero exit or unknown output gives DELETABLE_ERROR.
			if(runCommandResult.getExitCode() != 0)
				isDeletable = DELETABLE_ERROR;
			else {
				String st = runCommandResult.getOutput();
				if ("None".equals(st))
					isDeletable = DELETABLE_NONE;
				else if ("Directory".equals(st))
					isDeletable = DELETABLE_DIRECTORY;
				else if ("ArchiveFwd".equals(st))
					isDeletable = DELETABLE_ARCHIVEFWD;
				else if ("Objects".equals(st))
					isDeletable = DELETABLE_OBJECTS;
				else
					isDeletable = DELETABLE_ERROR;
			}
		} else {
			// Without -f, exit 0 means deletable, exit 1 DELETABLE_ARCHIVEFWD, anything else
			// DELETABLE_ERROR.
			if (runCommandResult.getExitCode() == 0)
				isDeletable = DELETABLE_NONE;
			else if (runCommandResult.getExitCode() == 1)
				isDeletable = DELETABLE_ARCHIVEFWD;
			else
				isDeletable = DELETABLE_ERROR;
		}

		return isDeletable;
	}

	private void removeLockFile(String lockFileName) {
		Lock lock;

		// Needs the file name returned by breakLock to release the same lock.
		lock = new Lock("r_"+m_study,"#SYSTEM#", lockFileName);
		lock.unlock();
	}

	private String createLockFile() throws IMException {
		Lock lock;
		String lockFileName;

		lock = new Lock("r_"+m_study,"#SYSTEM#");

		// System can break lock if it exists
		lockFileName = lock.breakLock();
		// A null name means the lock could not be taken, which aborts remove() before its
		// storestate change.
		if (lockFileName == null) {
			throw new IMException("Could not create study lock for passing study ownership");
		}
		return lockFileName;
	}
}
