/*
 * Builds a text file of DICOM-style tag lines that describe a study's report, then hands that file
 * to an external shell script. It can instead forward the same report to a remote server, as form
 * data, when a proxy IP is found for the study. putrep picks between the two paths. On the local
 * path, putReport loads the study attributes with fillStudyPrps, checks the edit state and the
 * lock, and calls CreateReportSOPI. It then deletes the uploaded part files and either unlocks or
 * moves the lock. CreateReportSOPI writes its sections in a fixed order: dictation,
 * interpretations, results, study state, then study attributes. putRepProps is both input and
 * output: UIDs generated along the way are written back into it, and later steps read them from
 * there.
 */
package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.RedirectToolbox;
import mellevex.types.string.IMTypePN;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public class Report {

	/**
	 * Keys are numeric status codes held as strings. Codes 50, 20 and 0 all map to CREATED, so the
	 * map cannot be inverted to recover a code.
	 */
	private static Properties status2Dicom = new Properties();
	static {
		status2Dicom.setProperty("100", "APPROVED");
		status2Dicom.setProperty("80", "TRANSCRIBED");
		status2Dicom.setProperty("60", "RECORDED");
		status2Dicom.setProperty("50", "CREATED");
		status2Dicom.setProperty("20", "CREATED");
		status2Dicom.setProperty("0", "CREATED");
	}

	/**
	 * A single shared instance, used by logChanges to turn a stored patient name into its display
	 * form.
	 */
	private static final IMTypePN typePN = new IMTypePN();

	/**
	 * Stays null until initDebugLog runs in putReport or putrep. Until then, debugLog drops every
	 * message, for example when CreateReportSOPI is called on its own.
	 */
	private static Syslog debugLogger = null;

	/**
	 * Creates the logger only on the first call; later calls keep the existing instance.
	 */
	private static void initDebugLog() {
		if (null == debugLogger) {
			debugLogger = new Syslog("Report", 0, IMEnv.getEnv("LOG_FACILITY"));
		}
	}

	/**
	 * Messages go out at syslog priority 7, the debug level. A null message is skipped rather than
	 * logged as the text "null".
	 */
	private static void debugLog(String msg) {
		if (null == debugLogger) return;
		if (null == msg) return;

		debugLogger.syslog(7, msg);
	}

	/**
	 * Prefixes for generated instance UIDs: one each for results, interpretation and dictation
	 * objects. CREATOR_UID is written as the creator UID in new dictation items.
	 */
	private static final String RESULTS_UID_ROOT = "1.2.826.0.1.3680043.2.93.12";
	private static final String INTERPRETATION_UID_ROOT = "1.2.826.0.1.3680043.2.93.13";
	private static final String DICTATION_UID_ROOT = "1.2.826.0.1.3680043.2.93.14";
	private static final String CREATOR_UID = "1.2.826.0.1.3680043.2.93.6.1";
	/**
	 * Result has the form <root>.<datetime>.<counter>. Two calls with the same root give the same
	 * UID only if both the timestamp and the counter value match.
	 */
	private static String createSOPIUID(String sopi_uid_root) {
		String date_time = Helper.longToDateTime(System.currentTimeMillis());
		String unique = String.valueOf(Helper.getCounter());
		return sopi_uid_root + "." + date_time + "." + unique;
	}
	/**
	 * Runs two queries. The first reads the field table's DICOM-tagged, unmodified columns of
	 * Dcstudy and fills studyVRs (tag to VR) and a local map (DB column to tag). The second loads
	 * the study row by STYIUID. Returns a map of every non-null column by column name, or null
	 * when no row matches. studyVRs is filled even when the result is null.
	 */
	public static Properties fillStudyPrps(String studyUID, Properties studyPrps, Properties studyVRs) throws SQLException {
		Properties studyPrpDBNames = new Properties();
		Properties findStudyPrps = null;

    	Connection db = IMEnv.getDB();
		PreparedStatement fieldsStmt = db.prepareStatement("select DBNAME,DICOMTAG,VR" +
				" from " + IMEnv.getEnv("FIELDSTBL") +
				" natural join Dctables where DICOMTAG<>'' and TABLENAME='Dcstudy' and MODFLAG=''");
		try {
		ResultSet res = fieldsStmt.executeQuery();

		while (res.next()) {
			String vr = res.getString("VR");
			String dbname = res.getString("DBNAME");
			String tag = res.getString("DICOMTAG");
			// Only non-empty, all-upper-case VRs are kept, so a row with VR "lo" is dropped while
			// "LO" is kept.
			if (vr != null && dbname != null && tag != null && !("".equals(vr)) && vr.equals(vr.toUpperCase())) {
				studyVRs.setProperty(tag, vr);
				studyPrpDBNames.setProperty(dbname, tag);
			}
		}
		res.close();
		} finally {
			fieldsStmt.close();
		}

		PreparedStatement stmt = db.prepareStatement("select * from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
		try {
		stmt.setString(1, studyUID);
		ResultSet res = stmt.executeQuery();

		// Only the first matching row is read; any further rows for the same UID are ignored.
		if (res.next()) {
			findStudyPrps = new Properties();
			ResultSetMetaData meta = res.getMetaData();
			int colNum = meta.getColumnCount();
			String prpVal = null;
			for (int i = 1; i <= colNum; i++) {
				prpVal = res.getString(i);
				if (prpVal != null) {
					// Strips just one trailing backslash: "A\B\" becomes "A\B", and "A\\" becomes
					// "A\".
					if (prpVal.endsWith("\\")) {
						prpVal = prpVal.substring(0,prpVal.length()-1);
					}
					findStudyPrps.setProperty(meta.getColumnName(i), prpVal);
					String tag = studyPrpDBNames.getProperty(meta.getColumnName(i));
					// Columns with a known tag are also copied into studyPrps under the tag key.
					// This is the map that createModFromPrps later turns into mod lines.
					if (tag != null) studyPrps.setProperty(tag, prpVal);
				}
			}
		}
		res.close();
		} finally {
			stmt.close();
		}

		return findStudyPrps;
	}

	/**
	 * convChars and convStr are paired by index: a newline becomes the two characters backslash
	 * and n, and a backslash becomes two backslashes.
	 */
	private static String convChars = "\n\\";
	private static String[] convStr = new String[]{"\\n", "\\\\"};

	/**
	 * Escapes each value so it fits on one mod line. Example: the value x, newline, y, backslash,
	 * z becomes x\ny\\z. All other characters pass through unchanged, brackets included.
	 */
	private static String modEncode(String val) {
		if (val == null) return null;
		StringBuffer res = new StringBuffer();
		int index = -1;
		for (int i = 0; i < val.length(); i++) {
			index = convChars.indexOf(val.charAt(i));
			if (index != -1) {
				res.append(convStr[index]);
			} else {
				res.append(val.charAt(i));
			}
		}
		return res.toString();
	}

	/**
	 * Emits one line "(tag) VR [value]" for each property that has a VR in tagToVR; properties
	 * without a VR are skipped. Example: key 0020,000d with VR UI and value 1.2.3 gives
	 * "(0020,000d) UI [1.2.3]". Line order follows the Properties enumeration, not tag order.
	 */
	private static String createModFromPrps(Properties modPrps, Properties tagToVR) {
		StringBuffer result = new StringBuffer();
		if (modPrps == null || tagToVR == null) return "";

		Enumeration keys = modPrps.propertyNames();
		String key, pValue, pVR, encValue;
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			pValue = modPrps.getProperty(key);
			pVR = tagToVR.getProperty(key);
			if (pVR == null || pValue == null) continue;
			encValue = modEncode(pValue);

			result.append("(" + key + ") " + pVR + " [" + encValue + "]\n");
		}

		return result.toString();
	}

	/**
	 * Unpacks the string's bytes in groups of four, using the low six bits of each, into three
	 * output bytes per group. Bits are taken low-first: byte 0 is six bits of char 0 plus two of
	 * char 1, and so on. The string is converted with the platform default charset. Any exception,
	 * including a null input or a failed write, is swallowed, which can leave partial output in
	 * the stream.
	 */
	public static void decodeSound(String sound, FileOutputStream os) {
		try {
			byte[] decBuf = sound.getBytes();
			int len = decBuf.length;
			byte[] outSound = new byte[3];
			for (int i = 0; i+4 < len; i+=4) {
				outSound[0] = (byte) ((decBuf[i] & 63) | ((decBuf[i+1] & 3) << 6));
				outSound[1] = (byte) (((decBuf[i+1] & 60) >> 2) | ((decBuf[i+2] & 15) << 4));
				outSound[2] = (byte) (((decBuf[i+2] & 48) >> 4) | ((decBuf[i+3] & 63) << 2));
				os.write(outSound);
			}
		} catch (Throwable ee) {}
	}

	/**
	 * For each interpretation index that has a sound file, this method makes sure an
	 * interpretation UID and a sound UID exist. Any new UIDs are written back into prps. A newly
	 * made interpretation UID is also marked INTn_CREATED=true, and createInterpretationMod then
	 * treats that interpretation as create-only. All dictation entries are collected into a single
	 * item of the dictation sequence.
	 */
	public static void createDictationMod(Properties prps, StringBuffer fileMod) {
		String n = prps.getProperty("NUM_OF_INTERPRETATIONS");
		debugLog("createDictationMod");
		int iN = 0;
		try {
			iN = Integer.parseInt(n);
		} catch (Throwable ee) {}
		// A missing or non-numeric count parses as 0, and nothing is appended.
		if (iN <= 0) return;
		// The first eight characters of the timestamp are used as the DA value and the rest as the
		// TM value.
		String now = Helper.longToDateTime(System.currentTimeMillis());
		String nowDate = now.substring(0, 8);
		String nowTime = now.substring(8);

		StringBuffer dictModBuf = new StringBuffer();
		for (int i = 0; i < iN; i++) {
			String sound = prps.getProperty("INT" + i + "_SOUND_FILE");
      debugLog("createDictationMod : " + sound + " [ " + i + " ] ");
			if (sound != null) {
				String soundSOPI = prps.getProperty("INT" + i + "_SOUND_SOPIUID");
				String interpSOPI = prps.getProperty("INT" + i + "_SOPIUID");
				if (interpSOPI == null) {
					interpSOPI = createSOPIUID(INTERPRETATION_UID_ROOT);
					prps.setProperty("INT" + i + "_SOPIUID", interpSOPI);
					prps.setProperty("INT" + i + "_CREATED", "true");
				}
        debugLog("interpretationSOPI : " + interpSOPI + "; soundSOPI : " + soundSOPI);
				// A new sound object also gets creation date, time and creator UID. An existing
				// one only gets its UID, the sound reference and the link back to the
				// interpretation. The sound value goes after "=" rather than inside brackets.
				if (soundSOPI == null) {
					soundSOPI = createSOPIUID(DICTATION_UID_ROOT);
					prps.setProperty("INT" + i + "_SOUND_SOPIUID", soundSOPI);
					dictModBuf.append("  (0008,0012) DA [" + nowDate + "]\n");
					dictModBuf.append("  (0008,0013) TM [" + nowTime + "]\n");
					dictModBuf.append("  (0008,0014) UI [" + CREATOR_UID + "]\n");
					dictModBuf.append("  (0008,0018) UI [" + soundSOPI + "]\n");
					dictModBuf.append("  (f215,100e) OB =" + sound + "\n");
					dictModBuf.append("  (f215,1035) UI [" + interpSOPI + "]\n");
				} else {
					dictModBuf.append("  (0008,0018) UI [" + soundSOPI + "]\n");
					dictModBuf.append("  (f215,100e) OB =" + sound + "\n");
					dictModBuf.append("  (f215,1035) UI [" + interpSOPI + "]\n");
				}
			}
		}
		// If no index had a sound file, the method returns before writing a sequence header, so no
		// empty sequence is emitted.
		if (dictModBuf.length() == 0) return;
		if (dictModBuf.length() > 0) {
			fileMod.append("(f215,1033) SQ # PB Dictation Sequence\n");
			fileMod.append(" (fffe,e000) na # item begin\n");
			fileMod.append(dictModBuf);
			fileMod.append(" (fffe,e00d) na # item end\n");
			fileMod.append("(fffe,e0dd) na # sequence end\n");
		}
	}

	/**
	 * Returns the time in milliseconds in base 36, a dot, and the last five base-36 digits of the
	 * counter. Example: counter 60466176 (36^5) is "100000" in base 36 and is cut to "00000". Used
	 * for the short SH identifiers of results and interpretations.
	 */
	private static synchronized String createID() {
		String time = Long.toString(System.currentTimeMillis(), Character.MAX_RADIX);
		String cnt = Integer.toString(Helper.getCounter(), Character.MAX_RADIX);
		if (cnt.length() > 5)
			cnt = cnt.substring(cnt.length() - 5);

		return time + "." + cnt;
	}

	/**
	 * Builds at most one sequence item for interpretation iN and appends it to interpModBuf.
	 * bufMod holds attributes written on every save. createOnlyModBuf holds attributes wrapped in
	 * the (f215,1041) create-only sequence. The author flag keeps the Author (4008,010c) line from
	 * appearing more than once across the recording, dictation, impression and status branches.
	 */
	private static void createInterpretationMod(IMSession session, Properties putRepProps, int iN, StringBuffer interpModBuf) {
		String studyUID = putRepProps.getProperty("STUDY");
		String proposedStudyUID = putRepProps.getProperty("PROPOSED_STUDY");
		String interpretationUID = putRepProps.getProperty("INT" + iN + "_SOPIUID");
		// INTn_CREATED is set by createDictationMod when it generated the interpretation UID
		// itself.
		String creatingFlag = putRepProps.getProperty("INT" + iN + "_CREATED", "false");
		String impressionFile = putRepProps.getProperty("INT" + iN + "_TEXT_FILE");
		String impressionHTMLFile = putRepProps.getProperty("INT" + iN + "_TEXT_HTML_FILE");
		String impressionCheckSum = putRepProps.getProperty("INT" + iN + "_TEXT_CHECKSUM");
		String noteFile = putRepProps.getProperty("INT" + iN + "_NOTE_FILE");
		String interpretationStatus = putRepProps.getProperty("INT" + iN + "_STATID");
		String interpretationType = putRepProps.getProperty("INT" + iN + "_TYPEID", "AMENDMENT"); // "amendment" by default
		String normality = putRepProps.getProperty("INT" + iN + "_NORMALITY", "");
		String biRads = putRepProps.getProperty("INT" + iN + "_BI_RADS", "");
		String figure = putRepProps.getProperty("INT" + iN + "_FIGURE");
		String auth = putRepProps.getProperty("INT" + iN + "_AUTHOR");
		String approver = putRepProps.getProperty("INT" + iN + "_APPROVER");
		String soundSOPI = putRepProps.getProperty("INT" + iN + "_SOUND_SOPIUID");
		String date = putRepProps.getProperty("INT" + iN + "_DATE");
		String time = putRepProps.getProperty("INT" + iN + "_TIME");
		boolean isOverrideRecorded = "true".equals(putRepProps.getProperty("INT" + iN + "_OVERRIDE_RECORDED", "false"));

		// An interpretation counts as new when createDictationMod just made its UID or when no UID
		// was given at all.
		boolean createOnly = "true".equals(creatingFlag) || (null == interpretationUID);
		// Rights letters in regRights: 'R' allows dictation entries and an APPROVED status; 'T'
		// adds the transcriber's name.
		boolean canRead = (session.regRights != null) ? (session.regRights.indexOf('R') > -1) : false;
		boolean canWrite = (session.regRights != null) ? (session.regRights.indexOf('T') > -1) : false;
		String studyUIDAccepted = (proposedStudyUID == null) ? studyUID : proposedStudyUID;

		debugLog("createInterpretationMod : " + iN);
		// Returns before any UID is generated, so an interpretation with no status gets no item
		// and no UID written back by this method.
		if (interpretationStatus == null) return;

		String now = Helper.longToDateTime(System.currentTimeMillis());
		String nowDate = now.substring(0, 8);
		String nowTime = now.substring(8);
		StringBuffer bufMod = new StringBuffer();
		StringBuffer createOnlyModBuf = new StringBuffer();
		boolean author = false;
		boolean impressionExists = (impressionFile != null) && new File(impressionFile).exists();

		// recording data
		if (isOverrideRecorded) { // record date and time are given by the caller
			if (date != null) bufMod.append("(4008,0100) DA [" + date + "]\n"); // Date Link
			if (time != null) bufMod.append("(4008,0101) TM [" + time + "]\n"); // Time Link
			if (auth != null) {
				author = true;
				bufMod.append("(4008,010c) PN [" + auth + "]\n"); // Author
			}
		}
		// Dictation
		debugLog("createInterpretationMod : soundSOPIUID = " + soundSOPI);
		// Dictation fields are written only when a sound UID exists and the user holds 'R'. The
		// file reference has the form "<accepted study UID>/<sound UID>".
		if (soundSOPI != null && canRead) {
			String fName = studyUIDAccepted + "/" + soundSOPI;
			// Without caller-given recording data, the recording date and time are the current
			// time.
			if (!isOverrideRecorded) {
				bufMod.append("(4008,0100) DA [" + nowDate + "]\n"); // Date Link
				bufMod.append("(4008,0101) TM [" + nowTime + "]\n"); // Time Link
				if (auth != null) {
					bufMod.append("(4008,010c) PN [" + auth + "]\n"); // Author
					author = true;
				}
			}
			if (auth != null) {
				bufMod.append("(4008,0102) PN [" + auth + "]\n"); // Dictator Of Recording
			}
			bufMod.append("(4008,0103) LO [" + fName + "]\n");
			bufMod.append("(f215,1036) UI [" + soundSOPI + "]\n"); // DictationSOPInterpUID
		}

		// Impression
		if (impressionExists) {
			// Date and time link go into the create-only section, and only when neither the caller
			// nor the dictation branch has set them.
			if (!isOverrideRecorded && (soundSOPI == null)) {
				createOnlyModBuf.append("(4008,0100) DA [" + nowDate + "]\n"); // Date Link
				createOnlyModBuf.append("(4008,0101) TM [" + nowTime + "]\n"); // Time Link
			}
			bufMod.append("(4008,0108) DA [" + nowDate + "]\n"); // Date Transcribed
			bufMod.append("(4008,0109) TM [" + nowTime + "]\n"); // Time Transcribed
			// The transcriber is the session user, written only with 'T' rights.
			if (canWrite) bufMod.append("(4008,010a) PN [" + Helper.getUserName(session.regID) + "]\n");
			
			if ((auth != null) && (!author)) {
				author = true;
				createOnlyModBuf.append("(4008,010c) PN [" + auth + "]\n"); // Author
			}

			if ((impressionFile != null) && new File(impressionFile).exists()) {
				bufMod.append("(4008,010b) ST [FILE:" + impressionFile + "]\n"); // InterpretationTranscription
			}
		}

		// A non-APPROVED status is always written. APPROVED is written only with 'R', together
		// with an approver item that carries the current date and time. Example: status APPROVED
		// with rights "T" writes neither the status nor the approver sequence.
		if (null != interpretationStatus) {
			// Interpretation Status
			if (!("APPROVED".equals(interpretationStatus)) || canRead) bufMod.append("(4008,0212) CS [" + interpretationStatus + "]\n"); // Interpretation Status ID
			// Interpretation Approver Sequence
			if (("APPROVED".equals(interpretationStatus)) && canRead) {
				bufMod.append("(4008,0111) SQ\n");
				bufMod.append(" (fffe,e000) na # item begin\n");
				bufMod.append("  (4008,0112) DA [" + nowDate + "]\n");
				bufMod.append("  (4008,0113) TM [" + nowTime + "]\n");
				// The approver falls back to the author. If both are null, the approver item holds
				// only the date and time.
				if (approver != null) {
					bufMod.append("  (4008,0114) PN [" + approver + "]\n"); // Approving Observer
				} else if (auth != null) {
					bufMod.append("  (4008,0114) PN [" + auth + "]\n");
				}
				bufMod.append(" (fffe,e00d) na # item end\n");
				bufMod.append("(fffe,e0dd) na # sequence end\n");
			}
			// Interpretation Author
			if (!("CREATED".equals(interpretationStatus)) && (!author) && (auth != null)) {
				// Author is added to the create-only section for any status other than CREATED,
				// unless an earlier branch already wrote it.
				createOnlyModBuf.append("(4008,010c) PN [" + auth + "]\n"); // Author
			}
		}

		// Figure
		if (figure != null) {
			// The figure value is URL-encoded before it is placed inside the brackets.
			String figureURLEnc = Helper.URLEncode(figure);
			bufMod.append("(f215,1003) LT [" + figureURLEnc + "]\n"); // Screen Snapshot
		}
		// Image Review
		if ((noteFile != null) && new File(noteFile).exists()) {
			// Files are referenced by path with a "FILE:" prefix instead of being copied inline,
			// the same form used for transcriptions and HTML files.
			bufMod.append("(4008,4000) ST [FILE:" + noteFile + "]\n"); // Interpretation Comment
		}
		// Interpretation HTML File
		if ((impressionHTMLFile != null) && new File(impressionHTMLFile).exists()) bufMod.append("(f215,100c) ST [FILE:" + impressionHTMLFile + "]\n"); // Interpretation HTML File
		// Interpretation CheckSum
		if (impressionCheckSum != null) bufMod.append("(f215,100d) LO [" + impressionCheckSum + "]\n"); // Interpretation CheckSum
		// Normality
		if (!("".equals(normality))) bufMod.append("(f215,1006) CS [" + normality + "]\n");
		// BI-RADS
		if (!("".equals(biRads))) bufMod.append("(f215,1007) CS [" + biRads + "]\n");

		// A new interpretation gets a UID (generated if absent), a fresh ID and a type, which
		// defaults to AMENDMENT. The UID is written back into putRepProps so the caller can see
		// it.
		if (createOnly) { // interpretation should be created
			if (interpretationUID == null) interpretationUID = createSOPIUID(INTERPRETATION_UID_ROOT);
			String interpretationID = createID();
			putRepProps.setProperty("INT" + iN + "_SOPIUID", interpretationUID);
			createOnlyModBuf.append("(0008,0018) UI [" + interpretationUID + "]\n"); // Interpretation SOPI UID
			createOnlyModBuf.append("(4008,0200) SH [" + interpretationID + "]\n"); // Interpretation ID
			createOnlyModBuf.append("(4008,0210) CS [" + interpretationType + "]\n"); // Interpretation Type ID
		} else {
			// For an existing interpretation, the UID is appended only if bufMod already holds
			// changes. The check runs before the create-only sequence is added, so create-only
			// entries alone do not trigger it.
			if (bufMod.length() > 0) {
				// we should update SOPI UID, if we changed something
				bufMod.append("(0008,0018) UI [" + interpretationUID + "]\n"); // Interpretation SOPI UID
			}
		}

		debugLog("createInterpretationMod : createOnlyModLength = " + createOnlyModBuf.length());
		if (createOnlyModBuf.length() > 0) {
			bufMod.append("(f215,1041) SQ # Create Only Sequence\n");
			bufMod.append(" (fffe,e000) na # item begin\n");
			bufMod.append(createOnlyModBuf);
			bufMod.append(" (fffe,e00d) na # item end\n");
			bufMod.append("(fffe,e0dd) na # sequence end\n");
		}
		debugLog("createInterpretationMod : modLength = " + bufMod.length());
		// Only the item wrapper is added here; CreateReportSOPI adds the enclosing (f215,1032)
		// sequence header and end marker.
		if (bufMod.length() > 0) {
			interpModBuf.append(" (fffe,e000) na # item begin\n");
			interpModBuf.append(bufMod);
			interpModBuf.append(" (fffe,e00d) na # item end\n");
		}
	}

	/**
	 * Writes the results section as one item in (f215,1031). With no RESULTS_SOPIUID, a new UID
	 * and ID are always emitted, even when no file is present, and the UID is written back into
	 * putRepProps. With an existing UID, the section appears only if a file or checksum was added.
	 */
	private static void createResultsMod(Properties putRepProps, StringBuffer resultsModBuf) {
		String impressionFile = putRepProps.getProperty("RESULTS_IMPRESSION_FILE");
		String impressionHTMLFile = putRepProps.getProperty("RESULTS_IMPRESSION_HTML_FILE");
		String impressionCheckSum = putRepProps.getProperty("RESULTS_IMPRESSION_CHECKSUM");
		String resultsUID = putRepProps.getProperty("RESULTS_SOPIUID");

		StringBuffer bufMod = new StringBuffer();
		if ((impressionFile != null) && new File(impressionFile).exists()) bufMod.append("(4008,0300) ST [FILE:" + impressionFile + "]\n"); // Results Transcription
		if ((impressionHTMLFile != null) && new File(impressionHTMLFile).exists()) bufMod.append("(f215,100a) ST [FILE:" + impressionHTMLFile + "]\n"); // Results HTML File
		if (impressionCheckSum != null) bufMod.append("(f215,100b) LO [" + impressionCheckSum + "]\n"); // Results Transcription CheckSum

		if (resultsUID == null) { // results should be created
			resultsUID = createSOPIUID(RESULTS_UID_ROOT);
			String resultsID = createID();
			putRepProps.setProperty("RESULTS_SOPIUID", resultsUID);
			bufMod.append("(0008,0018) UI [" + resultsUID + "]\n"); // Results SOPI UID
			bufMod.append("(4008,0040) SH [" + resultsID + "]\n"); // Results ID
		} else {
			if (bufMod.length() > 0) {
				// we should update SOPI UID, if we changed something
				bufMod.append("(0008,0018) UI [" + resultsUID + "]\n"); // Results SOPI UID
			}
		}

		if (bufMod.length() > 0) {
			resultsModBuf.append("(f215,1031) SQ\n");
			resultsModBuf.append(" (fffe,e000) na # item begin\n");
			resultsModBuf.append(bufMod);
			resultsModBuf.append(" (fffe,e00d) na # item end\n");
			resultsModBuf.append("(fffe,e0dd) na # sequence end\n");
		}
	}

	/**
	 * Writes the combined mod file, runs processreport.sh on it and returns the script's exit
	 * code; putReport treats 0 as success. Dictation must run before the interpretations because
	 * it writes INTn_SOUND_SOPIUID and INTn_CREATED, which createInterpretationMod reads.
	 */
	public static int CreateReportSOPI(IMSession session, Properties putRepProps, Properties studyPrps, Properties studyVRs, boolean copyFiles, boolean loadStudyFromDB) {
		String studyUID = putRepProps.getProperty("STUDY");
		String proposedStudyUID = putRepProps.getProperty("PROPOSED_STUDY");
		String n = putRepProps.getProperty("NUM_OF_INTERPRETATIONS");
		String userID = putRepProps.getProperty("USERID");

		String studyUIDAccepted = (proposedStudyUID == null) ? studyUID : proposedStudyUID;

		int iN = 0;
		try {
			iN = Integer.parseInt(n);
		} catch (Throwable ee) {}

		// This counter value and the current time together form the mod file name.
		String uniquePart = String.valueOf(Helper.getCounter());

		debugLog("Num of interpretations : " + iN);
		StringBuffer modBuf = new StringBuffer();

		// create Dictation file mod
		createDictationMod(putRepProps, modBuf);

		// create interpretations file mod
		if (iN > 0) {
			// Items from every interpretation share a single (f215,1032) sequence, which is
			// written only if at least one item was produced.
			StringBuffer interpModBuf = new StringBuffer();
			for (int i = 0; i < iN; i++) {
				createInterpretationMod(session, putRepProps, i, interpModBuf);
			}
			if (interpModBuf.length() > 0) {
				modBuf.append("(f215,1032) SQ\n");
				modBuf.append(interpModBuf);
				modBuf.append("(fffe,e0dd) na # sequence end\n");
			}
		}

		// create results file mod
		createResultsMod(putRepProps, modBuf);

		// study state info
		String studyStateFile = putRepProps.getProperty("RESULTS_STUDY_STATE_DESCRIPTION");
		// The state file holds sections headed by "[<study UID>]" lines. Example:
		// "[1.2]\nA\nB\n[3.4]\nC" with accepted study 1.2 is cut to "[1.2]\nA\nB" at the next
		// "\n[". The header line is then dropped, leaving "\nA\nB", and newlines are removed,
		// giving "AB". If no section matches, nothing is appended and nothing is logged.
		if (studyStateFile != null) { // study state description is set
			String fileContent = Helper.readTextFile(studyStateFile);
			if (fileContent != null && fileContent.length() > 0) {
				int startInd = fileContent.indexOf("["+studyUIDAccepted+"]\n");
				String lines = "";
				if (startInd >= 0) {
					lines = fileContent.substring(startInd);
					int endInd = lines.indexOf("\n[");
					if (endInd > 0) lines = lines.substring(0, endInd);
					lines = lines.substring(lines.indexOf("\n"));
					lines = Helper.replace(lines, "\n", "");

					try {
						// The extracted text goes to a temp file in the TMP directory, and the mod
						// line refers to it by path.
						File studyStateFileTmp = File.createTempFile("state", ".txt", new File(IMEnv.getEnv("TMP")));
						Helper.writeTextFile(studyStateFileTmp.getAbsolutePath(), lines);
						modBuf.append("(f215,103a) UT [FILE:" + studyStateFileTmp.getAbsolutePath() + "]\n");
					} catch (IOException e) {
						Helper.DEBUG("Report.CreateResultsMod", Helper.throwable2String(e));
					}
				}
			} else {
				Helper.DEBUG("Report.createResultsMod", "studyStateFile (" + studyStateFile + ") is empty");
			}
		} else {
			Helper.DEBUG("Report.createResultsMod", "studyStateFileName is NULL");
		}

		// create study properties file mod
		String modFromPrps = createModFromPrps(studyPrps, studyVRs);
		if (modFromPrps != null) {
			modBuf.append(modFromPrps);
		}

		String fileMod;
		// File name: <TMP>/dcmmod.PbR.<millis>.<counter>.
		fileMod = IMEnv.getEnv("TMP") + "/dcmmod.PbR." + System.currentTimeMillis() + "." + uniquePart;
		Helper.writeTextFile(fileMod, modBuf.toString());
    debugLog("filenameMod: " + fileMod + "; study: " + studyUID + "; proposed study: " + proposedStudyUID);
		// Arguments are the script path, the mod file path and, only when USERID is set, the user
		// ID. The environment passed carries HOME.
		String[] command = (userID == null) ? new String[2] : new String[3];
		String[] environment = new String[1];
		command[0] = IMEnv.getEnv("IFACE_HOME") + "/processreport.sh";
		command[1] = fileMod;
		if (userID != null) command[2] = userID;
		environment[0] = "HOME="+IMEnv.getEnv("HOME");

    RunCommandResult result = Helper.runCommandEx(command, environment);
		Helper.writeTextFile(fileMod, null);
		return result.getExitCode();
	}

	/**
	 * Any error while deleting, such as a missing file, is ignored.
	 */
	private static void removeFile(String fileName) {
		try {
			if (null != fileName) new File(fileName).delete();
		} catch (Throwable ee){}
	}

	/**
	 * Deletes IMPRESSION_FILE and each interpretation's sound, text and note files. putReport
	 * calls it after the script whatever the exit code, so these files are gone even after a
	 * failed save.
	 */
	private static void removeMultipartFiles(Properties putRepProps) {
		removeFile(putRepProps.getProperty("IMPRESSION_FILE"));
		String n = putRepProps.getProperty("NUM_OF_INTERPRETATIONS");
		int iN = 0;
		try {
			iN = Integer.parseInt(n);
		} catch (Throwable ee){}

		if (iN > 0) {
			for (int i = 0; i < iN; i++) {
				removeFile(putRepProps.getProperty("INT" + i + "_SOUND_FILE")); // dictation file
				removeFile(putRepProps.getProperty("INT" + i + "_TEXT_FILE")); // interpretation file
				removeFile(putRepProps.getProperty("INT" + i + "_NOTE_FILE")); // note file
			}
		}
	}

	/**
	 * Saves the report locally and returns "OK" only when the script exits with 0; every other
	 * outcome returns "FAILED". lockInf, when given, receives lock details on a failed check, and
	 * its IMLockID is reused when the lock moves to the proposed study.
	 */
	public static String putReport(IMSession session, Properties putRepProps, boolean copyFiles, boolean unlock, Properties lockInf) {
		String studyUID = putRepProps.getProperty("STUDY");
		String proposedStudyUID = putRepProps.getProperty("PROPOSED_STUDY");

		initDebugLog();

		IMLock lock = null;
		Properties lInfo, studyVRs = new Properties(), studyPrps = new Properties();
		Properties findStudyPrps = null;
		String studyUIDAccepted = (proposedStudyUID == null) ? studyUID : proposedStudyUID;

		debugLog("putReport() [Study: " + studyUID + "; ProposedStudy: " + proposedStudyUID + "; targetStudy: " + studyUIDAccepted + "]");
		String lockedStudy = studyUID; // real lock name
		try {
			// The proposed study is tried first. If it exists, it becomes the lock name, as the
			// study after merging.
			if (proposedStudyUID != null) {
				findStudyPrps = fillStudyPrps(proposedStudyUID, studyPrps, studyVRs);
			}

			if (findStudyPrps == null) {
				findStudyPrps = fillStudyPrps(studyUID, studyPrps, studyVRs);
				// The proposed study is not in the database, so the original study's attributes
				// are used, with the study UID tag replaced by the proposed UID.
				if (proposedStudyUID != null) studyPrps.setProperty("0020,000d", proposedStudyUID);
			} else {
				lockedStudy = proposedStudyUID; // change of lock name after study merging
			}

			if (findStudyPrps == null) {
				debugLog("Could not get study data from the database for study " + studyUID);
				return "FAILED";
			}
		} catch (SQLException e) {
			debugLog("Could not get study data from the database for study " + studyUID);
			return "FAILED";
		}

		// useDB becomes true only when the proposed study was not found locally, the owner device
		// is this server's parent, and the configuration says parent DB only. Any exception in
		// this block is only logged: the DontEdit check is then skipped and useDB stays false.
		boolean useDB = false;
		try {
			StoreState studyState = new StoreState(lockedStudy);
			studyState.load();
			if ("yes".equals(studyState.getAttribute("DontEdit"))) { // editability of the report can be disabled
				debugLog("Editing report is disabled for study " + lockedStudy);
				return "FAILED";
			}

			if ((proposedStudyUID != null) && (!proposedStudyUID.equals(lockedStudy))) {
				String ownerDevice = studyState.getAttribute("OwnerDevice");
				if (ownerDevice != null && !("NULL".equals(ownerDevice)) && ownerDevice.equals(IMEnv.getDotcomConfig().getSelfDevice().getParent())) {
					// check if we use the parent(ownerDevice) or the current server
					if (DotcomConfig.isParentDbOnly()) useDB = true;
				}
			}
		} catch (Throwable eee) {
			Helper.DEBUG("", Helper.throwable2String(eee));
		}

		if (useDB) {
			lInfo = (lockInf != null) ? lockInf : new Properties();
			// On this path the lock is only checked through IMLock.lockStudy, and lock stays null,
			// so the unlock or move step below does not run.
			IMLock.lockStudy(session, lockedStudy, "CheckLock", lInfo); // only one study! NO merging possible in the state 'ownerdevice<>self'
			if (!("OK".equals(lInfo.getProperty("IMLock")))) {
				debugLog("checkLock on OwnerDevice failed, getLockInfo returns: " + Helper.props2String(lInfo));
				return "FAILED";
			}
		} else {
			// Lock names are "r_" plus the study UID, the same form getReportModified uses when
			// taking the lock.
			lock = new IMLock("r_" + lockedStudy, session);
			if (!lock.checkLock()) {
				debugLog("checkLock failed");
				// Without lockInf, the lock details are only logged. With lockInf, they are stored
				// there along with IMLock=FAILED.
				if (lockInf == null) {
					lInfo = new Properties();
					lock.getLockInfo(lInfo);
					debugLog("checkLock failed, getLockInfo returns: " + Helper.props2String(lInfo));
				} else {
					lock.getLockInfo(lockInf);
					lockInf.setProperty("IMLock", "FAILED");
				}
				return "FAILED";
			}
		}

		int res = -1;
		String userID = session.regID;
		// USERID is passed on to processreport.sh as its third argument.
		if (userID != null) putRepProps.setProperty("USERID", userID);
		debugLog("call CreateReportSOPI");
		res = CreateReportSOPI(session, putRepProps, studyPrps, studyVRs, copyFiles, true);
		debugLog("CreateReportSOPI result: " + res);

		// Runs whatever res is, before any unlock.
		removeMultipartFiles(putRepProps);

		if (lock != null) {
			debugLog("putReport() Lock exists [proposedStudy: " + proposedStudyUID + "; oldLockStudy: " + lockedStudy + "]");
			if (unlock) {
				debugLog("putReport() unlock");
				lock.unlock();
			} else {
				// When the report moved to a proposed study that was not found locally, the lock
				// is taken again under the proposed study's name. The lock ID from lockInf is
				// reused when available.
				if ((proposedStudyUID != null) && (!proposedStudyUID.equals(lockedStudy))) {
					debugLog("putReport() copy lock to new study: " + proposedStudyUID);
					String oldLockID = (lockInf != null) ? lockInf.getProperty("IMLockID") : null;

					lock = new IMLock("r_" + proposedStudyUID, session, oldLockID);
					lock.lock();
				}
			}
		}

		if (res == 0) return "OK";
		return "FAILED";
	}

	/**
	 * Returns "&param=<URL-encoded value>", or "" when the property is absent. Example: STUDY
	 * 1.2.3 gives "&study=1.2.3".
	 */
	private static String passPropertyValue(Properties putRepProps, String propertyName, String paramName) {
		String propertyValue = putRepProps.getProperty(propertyName);
		if (propertyValue == null) { // empty string means, that this value is not set
			return "";
		} else {
			String val = Helper.URLEncode(propertyValue);
			return "&" + paramName + "=" + val;
		}
	}

	/**
	 * Sends the content of the named file, URL-encoded, instead of the path. An absent property or
	 * a file that reads as null gives "".
	 */
	private static String passPropertyFile(Properties putRepProps, String propertyName, String paramName) {
		String propertyValue = putRepProps.getProperty(propertyName);
		if (propertyValue == null) { // empty string means, that this value is not set
			return "";
		} else {
			String val = Helper.readTextFile(propertyValue);
			if (val == null) {
				return "";
			} else {
				val = Helper.URLEncode(val);
				return "&" + paramName + "=" + val;
			}
		}
	}

	/**
	 * Builds the form body for the remote putrep.jsp with a leading '&', which putrep strips.
	 * Interpretations are counted by INTn_TYPEID, not by NUM_OF_INTERPRETATIONS. The loop stops at
	 * the first missing index, so with INT0 and INT2 present but no INT1, only INT0 is sent.
	 */
	private static String createPostDataFromPrp(Properties putRepProps) {
		StringBuffer buf = new StringBuffer();

		buf.append(passPropertyValue(putRepProps, "STUDY", "study"));
		buf.append(passPropertyValue(putRepProps, "PROPOSED_STUDY", "proposedstudy"));

		buf.append(passPropertyValue(putRepProps, "RESULTS_SOPIUID", "res_sopiuid"));
		buf.append(passPropertyFile(putRepProps, "RESULTS_IMPRESSION_FILE", "impression"));

		for (int i = 0; putRepProps.getProperty("INT" + i + "_TYPEID") != null; i++) {
			String lwr_var_name = "int"+i+"_";
			String upp_var_name = "INT"+i+"_";
			buf.append(passPropertyValue(putRepProps, upp_var_name + "SOPIUID", lwr_var_name + "sopiuid"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "STATID", lwr_var_name + "statid"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "TYPEID", lwr_var_name + "typeid"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "FIGURE", lwr_var_name + "figure"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "NORMALITY", lwr_var_name + "normality"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "BI_RADS", lwr_var_name + "birads"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "AUTHOR", lwr_var_name + "author"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "DATE", lwr_var_name + "recdate"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "TIME", lwr_var_name + "rectime"));
			buf.append(passPropertyValue(putRepProps, upp_var_name + "OVERRIDE_RECORDED", lwr_var_name + "override_recorded"));
			buf.append(passPropertyFile(putRepProps, upp_var_name + "TEXT_FILE", lwr_var_name + "text"));
			buf.append(passPropertyFile(putRepProps, upp_var_name + "NOTE_FILE", lwr_var_name + "note"));
		}

		return buf.toString();
	}

	/**
	 * Same as the three-argument form with unlock set to true.
	 */
	public static boolean putrep(IMSession session, Properties putRepProps) throws IMException {
		return putrep(session, putRepProps, true);
	}

	/**
	 * With no proxy IP, the report is saved through putReport, with copyFiles true and no lockInf.
	 * Otherwise it is posted to the remote /cases/putrep.jsp. A study with a proposed UID asks
	 * Dotcom for the order-report proxy. Any lookup error returns false.
	 */
	public static boolean putrep(IMSession session, Properties putRepProps, boolean unlock) {
		initDebugLog();
		String studyUID = putRepProps.getProperty("STUDY");
		String proposedStudyUID = putRepProps.getProperty("PROPOSED_STUDY");

		String proxyIP = null;
		try {
			if (proposedStudyUID == null) {
				proxyIP = Dotcom.getProxyIP(session, studyUID, false);
			} else {
				proxyIP = Dotcom.getOrderReportProxyIP(session, studyUID, proposedStudyUID);
			}
		} catch (IMException ee) {
			return false;
		} catch (SQLException sqle) {
			return false;
		}

    debugLog("putrep proxyIP:" + proxyIP);
		if (proxyIP == null) {
      debugLog("call putReport");
			String mess = putReport(session, putRepProps, true, unlock, null);
      debugLog("putReport result: " + mess);
			if ("OK".equals(mess)) {
				return true;
			} else {
				return false;
			}
		} else {
			String remoteServerPostData = createPostDataFromPrp(putRepProps);
			if (remoteServerPostData.length() > 0) remoteServerPostData = remoteServerPostData.substring(1); // remove first '&'
			Properties headerCookie = new Properties();
			String putRepOut = Proxy.proxyRepURL_(session, proxyIP, "/cases/putrep.jsp", remoteServerPostData, headerCookie);
			// The remote save counts as successful only when the trimmed response ends with "OK".
			boolean isOk = (putRepOut != null) && (putRepOut.trim()).endsWith("OK");
			// With SILENT=true, the result is returned without printing the response.
			if ("true".equals(putRepProps.getProperty("SILENT"))) return isOk;
			
			if (isOk) {
				// Everything before the last "OK" is printed to the session output. Example: the
				// response "done\nOK" prints "done\n". Print errors are ignored.
				int lastOK = putRepOut.lastIndexOf("OK");
				try {
					session.out.print(putRepOut.substring(0, lastOK));
				} catch (Throwable eee) {}
				return true;
			} else
				return false;
		}
	}

	/**
	 * True only when the study's stored state has StudyOwner set to "yes". A load failure is
	 * thrown as IMException.
	 */
	public static boolean isOurStudy(String studyUID) throws IMException {
		StoreState studyState = new StoreState(studyUID);
		studyState.load();

		return "yes".equals(studyState.getAttribute("StudyOwner"));
	}

	/**
	 * Returns the output of getlastmodified.sh run with -S and the study UID, or "" if anything
	 * throws.
	 */
	public static String getLastModified(String studyUID) {
		String lastModified = "";

		try {
			String[] command = new String[3];
			command[0] = IMEnv.getEnv("SR_HOME") + "/getlastmodified.sh";
			command[1] = "-S";
			command[2] = studyUID;
			String[] environment = new String[1];
			environment[0] = "HOME="+IMEnv.getEnv("HOME");
			RunCommandResult result = Helper.runCommandEx(command, environment);
			lastModified = result.getOutput();
		} catch (Throwable ee) {}

		return lastModified;
	}

	/**
	 * Locally, this checks access (regID, a sessionid cookie, and an R, E or T right), then takes
	 * the report lock, and the outcome goes into headerCookie. The local path returns null in
	 * every case, so only headerCookie tells denial, UNEDITABLE and a taken lock apart. The remote
	 * path returns the key=value pairs from getreporttime.jsp, or null if there was no response.
	 */
	public static Properties getReportModified(IMSession session, String studyUID, String lockMode, Properties headerCookie) {
		String proxyIP = null;

		try {
			proxyIP = Dotcom.getProxyIP(session, studyUID, false);
		} catch (IMException ee) {
			return null;
		} catch (SQLException e) {
			return null;
		}

		// This local logger shadows the static field and is created on every call, independent of
		// initDebugLog.
		Syslog debugLogger = new Syslog("getReportModified", 0, IMEnv.getEnv("LOG_FACILITY"));
		debugLogger.syslog(7, "proxyIP:" + proxyIP);

		if (proxyIP == null) {
			boolean access = session.regRights != null;
			if (access) {
				access = (session.regRights.indexOf("R") != -1 || session.regRights.indexOf("E") != -1
						|| session.regRights.indexOf("T") != -1);
			}

			if (session.regID == null || session.COOKIE.getProperty("sessionid") == null || !access) return null; // cookie has got the sessionID

			StoreState studyState = new StoreState(studyUID);
			try {
				// A state load failure is ignored, so DontEdit falls back to "no" and the study
				// counts as editable.
				studyState.load();
			} catch (IMException ee) {}

			boolean locking = !"yes".equals(studyState.getAttribute("DontEdit", "no"));
			if (!locking) {
				debugLogger.syslog(7, "UNEDITABLE");
				headerCookie.setProperty("IMLock", "UNEDITABLE");
				return null;
			}

			// The lock mode defaults to "Lock". IMLock reports the result through headerCookie.
			IMLock.lock(session, "r_" + studyUID, (lockMode == null) ? "Lock" : lockMode, headerCookie);
			return null;
		}

		// The parent session ID and this host are passed along with the study and the lock mode.
		String remoteServerGetData = "study=" + Helper.URLEncode(studyUID);
		remoteServerGetData += "&lock=" + ((lockMode == null) ? "Lock" : lockMode);
		remoteServerGetData += "&ParentSession=" + session._sid
				+ "&RefererHost=" + RedirectToolbox.getThisHostEnc(session);

		String remoteServerOut = Proxy.proxyRepURL_(session, proxyIP, "/cases/getreporttime.jsp", remoteServerGetData, headerCookie);

		if (remoteServerOut == null) return null;
		BufferedReader stringBufReader = new BufferedReader(new StringReader(remoteServerOut));
		String stringLine = null;
		int idx;
		Properties timeStamps = new Properties();
		try {
			while (null != (stringLine = stringBufReader.readLine())) {
				idx = -1;
				String key;
				String value;
				try {
					// A line without '=' gives index -1, so substring throws and the line is
					// skipped. Only the first '=' splits, so "a=b=c" gives key a and value b=c.
					idx = stringLine.indexOf("=");
					key = stringLine.substring(0, idx);
					value = stringLine.substring(idx + 1);
					timeStamps.setProperty(key, value);
				} catch (Throwable ee) { // lines without '=' are skipped
				}
			}
		} catch (IOException ee) {}

		return timeStamps;
	}

	/**
	 * Writes one operations log line at syslog level 6 with user, study, patient name, modality
	 * and status. props must be keyed by column names such as PNAME and MODALITY, as fillStudyPrps
	 * returns them. When props is null, the row is loaded from the database; if that fails or
	 * finds nothing, both fields stay "-".
	 */
	public static void logChanges(IMSession session, String studyUID, Properties props, String status) {
		String pn = "-";
		String modality = "-";
		Properties studyPrps = props;
		if (studyPrps == null) {
			try {
				studyPrps = Report.fillStudyPrps(studyUID, new Properties(), new Properties());
			} catch (SQLException ee) {}
		}

		if (studyPrps != null) {
			pn = studyPrps.getProperty("PNAME", "-");
			// Spaces in the displayed name become underscores so the log line stays split on
			// single spaces.
			pn = typePN.display(pn).replace(' ', '_');
			modality = studyPrps.getProperty("MODALITY", "-");
		}

		Syslog syslog = new Syslog("putrep", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
		syslog.syslog(6, "INFO STUDY report " + session.regID + " - " + studyUID + " " + pn + " " + modality + " - - - - - - - " + status);
	}
}
