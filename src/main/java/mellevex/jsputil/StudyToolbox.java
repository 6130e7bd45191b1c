/*
 * Deletes studies and pending orders, reads study data from the database and from DICOM files, and
 * keeps a study's CHANGED column in step with its objects. The deleteStudy overloads all end in
 * the four-argument version. On a database-only device it groups the studies by owner device and
 * sends each owner one HTTP delete request; otherwise it cancels an order through an external
 * script or hands the study to StudyRemover. getChangedState compares a fingerprint stored in a
 * study file with entries built from Dcobject rows, and adjustChangedState writes the resulting
 * state index into the study table.
 */
package mellevex.jsputil;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class StudyToolbox {

	/**
	 * Static method for Study deletion.
	 * @param studyId String
	 * @param regID String
	 *
	 */
	static public void deleteStudy(String studyId, String regID) {
		// Uses an empty message and passes on to the three-argument overload, which sets forced to
		// false.
		deleteStudy(studyId, regID, "");
	}

	/**
	 * Static method for Study deletion.
	 * @param studyId String
	 * @param regID String
	 *
	 */
	static public void deleteStudy(String studyId, String regID, boolean forced) {
		// Uses an empty message but keeps the caller's forced flag.
		deleteStudy(studyId, regID, "", forced);
	}

	/**
	 * @param studyId String
	 * @param regID String
	 * @param message String
	 *
	 */
	static public void deleteStudy(String studyId, String regID, String message) {
		deleteStudy(studyId, regID, message, false);
	}

	// removes an order from system, by calling processorder.sh with -t stuff.
	public static void deleteOrder(String id,String regID) {
		String [] cmds = new String[5];
		String [] envp = new String[1];
		// The timestamp plus Helper's counter makes the name differ between calls, so concurrent
		// cancellations write separate parameter files.
		String file =
			IMEnv.getEnv("TMP")+ "/cancelorder." + System.currentTimeMillis() + "." + Helper.getCounter();
		// store search params in file
		String data = "-t \"(f215,1044)\" -r SQ\n" +
			"-t \"(0020,000d)\" -s \"(f215,1044)\" -r UI -v \"" + id + "\"\n";
		// The file names the private sequence (f215,1044) and the Study Instance UID (0020,000d)
		// nested in it, with id as its value; processorder.sh receives this file through -f.
		Helper.writeTextFile(file, data);
		// set command vector for exec
		cmds[0] = IMEnv.getEnv("IFACE_HOME") + "/processorder.sh";
		cmds[1] = "-f";
		cmds[2] = file;
		cmds[3] = "-u";
		cmds[4] = regID;
		// The child process gets only HOME in its environment.
		envp[0] = "HOME=" + IMEnv.getEnv("HOME");
		Helper.runCommand(cmds, envp);
		Helper.writeTextFile(file,null);
	}

	/**
	 * Static method for Study deletion.
	 * @param studyId String
	 * @param regID String
	 *
	 */
	static public void deleteStudy(String studyId, String regID, String message, boolean forced) {
		try {
			// On a database-only device the study is not removed here; the request is sent to the
			// device that owns it.
			if (IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
				deleteStudiesFromChilds(new String[] { studyId }, regID, message, forced);
			} else {
				// if studyId is a pending order, then delete order
				if (OperToolbox.isOrder(studyId)) deleteOrder(studyId, regID);
				else StudyRemover.removeStudy(studyId, message, regID, forced);
			}
		} catch (IMException ex) {
			// Only IMException is caught, and it is only logged, so callers get no sign that the
			// deletion failed.
			Helper.DEBUG("deleteStudy()", ex.toString());
		}
	}


	static public void deleteStudiesFromChilds(String[] studies, String regID, String message, boolean forced) {
		// Maps each owner device id to a sorted set of study ids, so a study listed twice is sent
		// once. A missing OwnerDevice attribute gives a null key, which TreeMap rejects with an
		// exception that the outer catch logs, ending the whole call.
		Map studiesByOwner = new TreeMap();
		try {
			// group studies according to owner's device-id; pending orders are deleted directly
			// if current env is not multicluster
			for (int i = 0; i < studies.length ; i++) {
				// The .info/order marker file is the same test isOrder uses; with several
				// clusters, orders are grouped and sent to their owner like studies.
				if (new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, studies[i]) + "/.info/order").exists() &&
					!DotcomConfig.hasMultipleClusters()) {
					deleteOrder(studies[i], regID);
				} else {
					StoreState ss = new StoreState(studies[i]);
					ss.load();
					String ownerDev = ss.getAttribute("OwnerDevice");
					Set studiesForDevice = (Set)studiesByOwner.get(ownerDev);
					if (studiesForDevice == null) {
						studiesForDevice = new TreeSet();
						studiesByOwner.put(ownerDev, studiesForDevice);
					}
					studiesForDevice.add(studies[i]);
				}
			}

			// for each device, get info form targets table and notify owner of what its
			// children are planning to do
			String iface = "/iface/operStudy.jsp";
			// Each device has its own try block, so a failure for one owner is logged and the loop
			// goes on to the next device.
			for (String device : (Set<String>)studiesByOwner.keySet()) {
				try {
				String host = null;
				String protocol = null;
				String perHTTP = null;
				// Only TYPE 'C' rows of the targets table are read, matched on the owner device
				// id.
				PreparedStatement ps = IMEnv.getDB().prepareStatement(
					"select HOST,PROTOCOL from " + IMEnv.getEnv("TARGETTBL") +
					" where TYPE='C' and ID =?");
				ps.setString(1, device);
				ResultSet res = ps.executeQuery();
				if (res.next()){
					// PROTOCOL "S" selects https and HTTPS_PORT; any other value selects http and
					// HTTP_PORT.
					protocol = "S".equals(res.getString("PROTOCOL")) ? "https" : "http";
					perHTTP = "S".equals(res.getString("PROTOCOL")) ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT");
					host = res.getString("HOST");
				}
				// With no matching target row the device's studies are skipped and only a debug
				// line is written.
				if (host == null) {
					Helper.DEBUG("deleteStudiesFromChilds()", "no target found for device " + device);
					continue;
				}
				int port = -1;
				// A port value that is not a number leaves port at -1, which is passed on to the
				// HTTP command unchanged.
				try { port = Integer.parseInt(perHTTP); } catch (Throwable e) {}
				String query = "cOper=delete";
				// For studies a and b the query becomes "cOper=delete&cStudy=a&cStudy=b"; each id
				// is URL-encoded.
				for (String oStudy : (Set<String>)studiesByOwner.get(device)) {
					query += "&cStudy=" + Helper.URLEncode(oStudy);
				}
				Properties props = new Properties();
				new IMRemoteHttpCommand(protocol, host, port, iface).call(query, null, props);
				int rc = 0;
				// A missing or non-numeric response code leaves rc at 0. The code is only logged
				// and the request is not retried.
				try { rc = Integer.parseInt(props.getProperty("HTTP_RESPONSE_CODE")); } catch (Throwable e) {}
				IMEnv.debugLog(port + protocol + host + iface + "?" + query + " returns: " + rc);
				} catch (Throwable t) {
					Helper.DEBUG("deleteStudiesFromChilds()", Helper.throwable2String(t));
				}
			}
		} catch (Throwable t) {
			Helper.DEBUG("deleteStudiesFromChilds()", Helper.throwable2String(t));
		}
	}

	/**
	* Static method to get a set of properties of some study defined by a table.
	* @param studyId String
	* @param fields String[] which correspond to DB fields of a Study
	* @param session IMSession
	* @return study properties. null if no db values could be retrieved
	*/
	static public Properties getStudyProperties(String studyId, String [] fields, IMSession session) {
		// Returns null when fields is null or no study row matches, and an empty Properties
		// without querying when fields is empty.
		Properties p = new Properties();
		if (fields == null) 
			return null;
		if (fields.length > 0) {
			TableDescriptor table = new TableDescriptor();
			String [] tables = new String[] { IMEnv.getEnv("STUDYTBL"), IMEnv.getEnv("OBJECTTBL") };
			table.setFieldManager(new IMSQLFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), tables));
			Properties condition = new Properties();
			// Filters on the SYUI field equal to studyId; only the first result row is read.
			condition.setProperty("SYUI", studyId);
			WorklistTableParams params = new WorklistTableParams(session.regID);
			params.setDefaultFields(fields);
			params.setDefaultFilters(condition);
			table.setTableParams(params);
			WorklistResult result = new WorklistResult(table, true);
			if (!result.next()) 
				return null;
			for (int i = 0; i < fields.length; i++) {
				String val = result.getValue(fields[i]);
				// Properties is a Hashtable and rejects null values, so a missing value is stored
				// as an empty string.
				if (val == null) val="";
				p.setProperty(fields[i], val);
			}
		}
		return p;
	}

	/**
	 * Returns null if the file cannot be parsed. A top-level match is preferred; otherwise the
	 * private f215 sequences below are searched.
	 */
	static public String getDICOMTag(String file, DicomTag tag) {
		String value;
	    DicomParser parser = new DicomParser(file);
	    try {
	    	parser.parse();
	    } catch (Exception e) {
	    	return null;
	    }
		DicomItem itemGlb = parser.getDataset();
		value = itemGlb.getElementValue(tag);
		if (value!=null)
			return value;
		// private sequences that may contain the tag
		int [] seqtags = new int[] {0x101a, 0x1031, 0x1032, 0x1033, 0x1041, 0x1042, 0x1043, 0x1044, 0x1062, 0x1063, 
									0x1064, 0x106a, 0x1071, 0x107a, 0x107b }; 
		// Sequences are searched in array order and their items in stored order; the first
		// non-null value is returned.
		for (int i = 0; i < seqtags.length; i++) {
			DicomSequence seq = (DicomSequence) itemGlb.getElement(0xf215,seqtags[i]);
			if (seq!=null) {
				Enumeration items = seq.getItems().elements();
				while(items.hasMoreElements()) {
					DicomItem item = (DicomItem) items.nextElement();
					String val = item.getElementValue(tag);
					if (val!=null) {
						return val;
					}
				}	
			}
		}
		// Reaching this line means no match was found, so value is null.
		return value;
	}

	// returns the image stuff directory for the study specified by id.
	public static String getStudyDir(String studyID) {
		return RepositoryHandler.getLocation(RepositoryHandler.DATA, studyID);
	}

	/**
	 * Returns an empty array when the directory cannot be listed or holds no matching names, and
	 * never null.
	 */
	public static String [] getPbRs(String styiuid) {
		try {
			File dir = new File(getStudyDir(styiuid));
			String[] pbrs = dir.list(new FilterNames("PbR", 1));
			return (pbrs==null || pbrs.length==0) ? new String[0] : pbrs;
		} catch (Throwable t) {
			Helper.DEBUG("StudyToolbox.getPbRs",Helper.throwable2String(t));
		}
		return new String[0];
	}

	/**
	 * Returns the first non-empty (f215,103a) value found among the PbR files, in the order
	 * File.list gives them, or "" if none has one.
	 */
	public static String getStoredFingerprint(String styiuid) {
		File dir = new File(getStudyDir(styiuid));
		String[] pbrs = getPbRs(styiuid);
		for (int i=0; i<pbrs.length; i++) {
			String fprint = getDICOMTag(dir.getAbsolutePath()+"/"+pbrs[i], new DicomTag(0xf215, 0x103a));
			if(fprint!=null && fprint.length()>0) return fprint;
		}
		return "";
	}

	/**
	 * Each entry is "<SOPIUID|PBACQDATE|PBACQTIME>", sorted by SOPIUID. Rows with zero IROWS or
	 * ICOLUMNS are left out.
	 */
	public static String [] getCurrentFingerprint(String styiuid) throws SQLException {
		List sopuids = new ArrayList();
		String sql = "select SOPIUID,PBACQDATE,PBACQTIME from Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0 " +
		"ORDER BY SOPIUID";
		PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
		ps.setString(1, styiuid);
		ResultSet res = ps.executeQuery();
		while(res.next()) {
			String sipuid = res.getString("SOPIUID");
			String pbAcqDate = res.getString("PBACQDATE");
			String pbAcqTime = res.getString("PBACQTIME");
			sopuids.add("<"+sipuid+"|"+pbAcqDate+"|"+pbAcqTime+">");
		}
		return (String [])sopuids.toArray(new String[0]);
	}

	private static void setChangedTo(String styiuid, int change) throws SQLException {
		// change is used as an index into IMTypeCHGD.CHANGEDSTATES, so it must be a valid index
		// into that array.
		String sql = "update " + IMEnv.getEnv("STUDYTBL") + " set CHANGED='" + 
			IMTypeCHGD.CHANGEDSTATES[change] + "' where STYIUID=?";
		PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
		ps.setString(1, styiuid);
		ps.execute();
	}

	// returns an index into IMTypeCHGD.CHANGEDSTATES: 0 unchanged, 1 partially changed, 2 objects missing
	public static int getChangedState(String styiuid) throws SQLException {
		int changed = 0;
		String storedFprint = getStoredFingerprint(styiuid);
		// With no stored fingerprint the study counts as unchanged.
		if (storedFprint.length()==0) return changed;
		String[] fprints = getCurrentFingerprint(styiuid);
		for (int i=0; i<fprints.length; i++) {
			String fprint = fprints[i];
			// Example: the current entry "<A|d|t>" is absent and the stored text holds
			// "<A|d2|t2>". This gives 1, because the prefix "<A|" is found. If "<A|" is absent
			// too, the method returns 2 at once.
			if (storedFprint.indexOf(fprint)<0) {
				changed = 1;
				if(storedFprint.indexOf(fprint.substring(0,fprint.indexOf("|")+1))<0) {
					return 2;
				}
			}
		}
		return changed;
	}

	public static void adjustChangedState(String styiuid) throws SQLException {
		// The state is computed again after the update. If it differs from the value just written,
		// the method calls itself until two computations agree.
		int change = getChangedState(styiuid);
		setChangedTo(styiuid, change);
		if (change!=getChangedState(styiuid)) adjustChangedState(styiuid);
    }

	public static boolean isStudyObsolete(String styiuid) {
		// The study counts as obsolete exactly when a file named nuked.<styiuid> exists in TMP.
		File nuked = new File(IMEnv.getEnv("TMP") + "/" + "nuked." + styiuid);
		return nuked.exists();
	}

	// retrieves information about study's patient name and modality for writing to logs
	public static Properties getStudyDataForLogs(String styiuid) {
		String pName = "", modality = "";
		Properties ret = new Properties();
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"select * from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
			ps.setString(1, styiuid);
			ResultSet result = ps.executeQuery();
			// Only the first matching row is read. A SQLException is logged and leaves both values
			// empty.
			if (result.first()) {
				pName = result.getString("PNAME");
				modality = result.getString("MODALITY");
			}

		} catch (SQLException ex) {
			Helper.DEBUG("getStudyDataForLogs()", Helper.throwable2String(ex));
		}

		// Spaces become underscores; a null or empty value leaves its key out of the result.
		if (pName != null && !"".equals(pName))
			ret.setProperty("PNAME", pName.replace(' ', '_'));

		if (modality != null && !"".equals(modality))
			ret.setProperty("MODALITY", modality.replace(' ', '_'));

		return ret;
	}

	// return wether study is a referenced pending order or not
	public static boolean isOrder(String styiuid) {
		// A pending order is recognised by the .info/order marker file in the study's data
		// directory.
		return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid) + "/.info/order").exists();
	}
}
