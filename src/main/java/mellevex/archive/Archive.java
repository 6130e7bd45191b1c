/*
 * Copies study object files into an archive directory tree and keeps one row per study in the
 * archive table named by ARCHIVETBL. putFileToArchive reloads the configuration through checkCfg
 * and asks addStudy for the study's expiry directory. addStudy reuses a stored ARCHDIR or derives
 * a new one in applyRules, then writes the row and the study's .info/insert.sql file. Before the
 * first copy, checkNoArchive moves in any files parked by putFileToNoArchive, and copyFile writes
 * each file under a temporary name before renaming it. Configuration values and the cached archive
 * column set are static and shared by all instances.
 */
package mellevex.archive;

import mellevex.actions.UserList;
import mellevex.dicom.DataExtractor;
import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import mellevex.dicom.SingleFileDataExtractor;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This Class contains all necessary functions for
 * archiving of studies.
 */

public class Archive 
{

	private static Syslog m_operlogger = 
		new Syslog("archive", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
	/**
	 * Subdirectory of m_archiveDir, read from the MountPoint key. putFileToArchive requires it to
	 * exist, and addStudy puts it in front of each newly derived expiry directory.
	 */
	private static String	m_mountPoint = "";
	private static File 	m_archiveCfg = new File(IMEnv.getEnv("ARCHIVE_VAR")+"/archive.cfg");
	/**
	 * Modification time of the last parsed archive.cfg. File.lastModified returns 0 for a missing
	 * file, so a missing file is never parsed and the defaults stay.
	 */
	private static long 	m_archiveCfgTime = 0;
	/**
	 * Both offsets are added to dates held as yyyymmdd integers, so one year is 10000. For
	 * example, 20100315 + 70000 = 20170315.
	 */
	private static int		m_rulesAgeYears  = 180 * 1000; // default: 18 years
	private static int		m_rulesKeepYears = 70 * 1000;  // default: 7 years 
	/**
	 * Archive table column names loaded by readArchiveTags; null until the first read succeeds.
	 */
	private static HashSet<String> m_archiveTags = null;
	/**
	 * Parking directory for files of studies that are not yet archived; the ArchiveTempDir key can
	 * override it.
	 */
	private static String   m_noArchive = IMEnv.getEnv("ARCHIVE_TEMPDIR");
	private static String	m_archiveDir = IMEnv.getEnv("ARCHIVE_DIR");
	/**
	 * MySQL error code for a duplicate key, swallowed by insertStudyFromFile.
	 */
	static final int ER_DUP_ENTRY = 1062;
	private static final UserList ARCHIVE_FILTER;
	
	private String 			m_study;
	private String			m_logName; 
	private String			m_logModality;
	/**
	 * Shared by all instances, so only one thread at a time checks for a missing study directory
	 * and drains the parking area.
	 */
	private static Object	MONITOR = new Object();
	
	static 
	{
		ARCHIVE_FILTER = new UserList();
    	ARCHIVE_FILTER.setUser("@system");
    	ARCHIVE_FILTER.setList(".archive");
	}
	/**
	 * Re-parses archive.cfg only when its modification time is newer than the last one parsed.
	 * Each reload starts from the defaults, so a removed or non-numeric Age or KeepYears key
	 * reverts to 18 or 7 years.
	 */
	private static synchronized void checkCfg()
	{
		long sts = m_archiveCfg.lastModified();
		if(sts <= m_archiveCfgTime)
			return;

		IMProperties cfg = new IMProperties();
		// Recorded before reading, so the same file version is not parsed a second time.
		m_archiveCfgTime = sts;
		cfg.recRead(m_archiveCfg.getPath());
		m_mountPoint = cfg.getProperty("MountPoint", "");
		String temp = cfg.getProperty("ArchiveTempDir");
		if (temp != null && temp.length() > 0)
			m_noArchive = temp;
		else
			m_noArchive = IMEnv.getEnv("ARCHIVE_TEMPDIR");
		
		m_rulesAgeYears  = 180 * 1000; // default: 18 years
		m_rulesKeepYears = 70 * 1000;  // default: 7 years 
		try
		{
			// The year count is shifted into the year digits: Age=20 gives 200000.
			m_rulesAgeYears  = Integer.parseInt(cfg.getProperty("Age","18")) * 10000;
		}
		catch(NumberFormatException e)
		{ }
		try
		{
			m_rulesKeepYears = Integer.parseInt(cfg.getProperty("KeepYears","7")) * 10000;
		}
		catch(NumberFormatException e)
		{ }
	}

	
	/**
	 * The log name and modality stay "-" until addStudy fills them in.
	 */
	public Archive(String study)
	{
		m_study = study;
		m_logName = "-";
		m_logModality = "-";
	}

	/**
	 * The result of mkdirs is not checked; only the later isDirectory test decides. A plain file
	 * at that path also fails, and every error comes back as ArchiveException.
	 */
	private static void checkAndCreateDirectory(File dir) throws ArchiveException
	{
		try
		{
			if (!dir.exists())
				dir.mkdirs();
			if (!dir.isDirectory())
				throw new Throwable("Archive dir "+dir.getPath()+" could not be ctreated");
		}
		catch(Throwable t)
		{
			throw new ArchiveException("Error when creating "+dir.getPath()+": "+t.getMessage());
		}
	}
	
	/**
	 * Returns 10, or -100 when the study's .info/obsoleted.rec under the given expiry directory
	 * has WHOLE=true.
	 */
	private int getArchiveStatus(String archiveDir)
	{
		int arcStatus = 10;
		IMProperties study_info = new IMProperties();
		study_info.recRead(m_archiveDir+"/"+archiveDir+"/"+m_study+"/.info/obsoleted.rec",2);
		if("true".equals(study_info.getProperty("WHOLE","false")))
		{
			arcStatus = -100;
		}
		return arcStatus;
	}
	/**
	 * Copies into ".<name>.bak" in the target directory and then renames it, so a partial copy
	 * never carries the final name. The returned size is the source length taken before the copy.
	 * On any error the temporary file is deleted and an ArchiveException is thrown.
	 */
	private static long copyFile(String localFileName, File archiveDir, String archiveFileName)
		throws ArchiveException
	{
		long	size = 0;
		File	inFile = new File(localFileName);
		File	backupFile = new File(archiveDir, "."+archiveFileName+".bak");
		File	outFile = new File(archiveDir, archiveFileName);
		
		try
		{
			FileInputStream in  = new FileInputStream(inFile);
			FileOutputStream out = new FileOutputStream(backupFile);
			
			size = inFile.length();
			byte buf[] = new byte[4096];
			int  read;

			// InputStream.read returns -1 at the end of the stream, which ends the loop.
			while(0 < (read = in.read(buf))) 
			{
				out.write(buf, 0, read);
			}
			out.close();
			in.close();
			backupFile.renameTo(outFile);
			return size;
		}
		catch(Throwable t)
		{
			backupFile.delete();
			throw new ArchiveException("Error when copiing "+archiveFileName+" to "+
					archiveDir.getPath()+": "+t.getMessage());
		}
	}
	/**
	 * A parse failure is logged and rethrown with the full stack trace text as the message.
	 */
	private SingleFileDataExtractor getDataExtractor(String filename) throws ArchiveException {
		DicomParser parser = new DicomParser(filename);
		try 
		{
			parser.parse();
		} 
		catch ( Exception e ) 
		{
			IMEnv.debugLog(Helper.throwable2String(e));
			throw new ArchiveException(Helper.throwable2String(e));
		}
		DicomFile dicomFile = DicomFile.createDicomFile(parser);
		return new SingleFileDataExtractor(dicomFile);
	}
	/**
	 * Loads the column set once per process. On failure it resets the set to null, so the next
	 * call queries again.
	 */
	private static void readArchiveTags() throws ArchiveException
	{
		if (m_archiveTags != null) 
			return;
		
		try 
		{
			// Selects the DBNAME of each study-table field whose COLID also appears among the
			// Archive entries, in ID order.
			String query = "SELECT DICOMTAG, DBNAME FROM Dcfields natural join Dctables where TABLENAME='Dcstudy' AND COLID in (select COLID from Dctables where TABLENAME='Archive') order by ID";
			Connection db = IMEnv.getDB();
			PreparedStatement stmt = 	
				db.prepareStatement(query);	
			
			ResultSet rs = stmt.executeQuery();
			
			m_archiveTags = new HashSet<String>();
			while (rs.next()) 
			{
				// skip tags without a database column name
				String tmp = rs.getString("DBNAME");
				if( tmp != null)
					m_archiveTags.add(tmp );
			}
			rs.close();
		} 
		catch ( Throwable t ) 
		{
			m_archiveTags = null;
			throw new ArchiveException("Error reading archive tags from "+
					IMEnv.getEnv("FIELDSTBL") );
		}
		

	}
	/**
	 * Copies the study's row from the study table into the archive table in a single REPLACE ...
	 * SELECT. The archive columns plus the given ARCHDIR and ARCHST are used, and m_archiveTags
	 * must already be loaded. It returns 0 when the study table has no row for the study. With
	 * tags {PID, PNAME}, the column list becomes ",PID,PNAME,ARCHDIR,ARCHST", and substring(1)
	 * drops the leading comma.
	 */
	private int replaceFromWorklist(String expiredDir, int arcStatus ) 
	 throws SQLException
	{
		String colName = "";
		String colVals = "";
		Iterator it = m_archiveTags.iterator();
				
		// build up final list
		while(it.hasNext()) 
		{
			String dbName = (String) it.next();
			colName += ","+dbName;
			colVals += ","+dbName;
		}
		colName += "," + "ARCHDIR,ARCHST";
		colVals += "," + "'" + expiredDir + "'," + String.valueOf(arcStatus);

		String stmt = "REPLACE "+IMEnv.getEnv("ARCHIVETBL")+" ("+colName.substring(1)+") "+
				"SELECT "+colVals.substring(1) +
				" FROM " + IMEnv.getEnv("STUDYTBL")+ 
				" WHERE STYIUID=?";
			
		IMEnv.debugLog("Archive::replaceFromWorklist() query: " + stmt);
		PreparedStatement st = 
			IMEnv.getDB().prepareStatement(stmt);
		try
		{
		st.setString(1, m_study);

		int ret = st.executeUpdate();
		IMEnv.debugLog("Archive::replaceStudyFromFile() query returns: " + ret);
		return ret;
		}
		finally
		{
			st.close();
		}
	
	}
	
	/**
	 * Inserts a row built from the DICOM values. Only columns with a non-null value are written;
	 * MAINST is written as a number and other values as encoded quoted strings. A duplicate key
	 * leaves ret at 0, so addStudy falls back to updateStudyFromFile; any other SQL error is
	 * rethrown.
	 */
	private int insertStudyFromFile(DataExtractor extractor, String expiredDir, int arcStatus, int numofobj) 
		throws SQLException 
		{
			String colName = "";
			String colVals = "";
			Iterator it = m_archiveTags.iterator();
					
			// build up final list
			while(it.hasNext()) {
				String dbName = (String) it.next();
				String val = extractor.getValueForDbName(dbName);
				if( val != null ) {
					colName += ","+dbName;
					if ("MAINST".equals(dbName))
						colVals += ","+parseMainst(val);
					else
						colVals += ",'"+Helper.sqlEncode(val)+"'";
				}
			}
			colName += "," + "ARCHDIR,ARCHST,NUMOFOBJ";
			colVals += "," + "'" + expiredDir + "'," + arcStatus + "," + numofobj;
			String query = "insert "+IMEnv.getEnv("ARCHIVETBL")+" ("+colName.substring(1)+") "+
					"VALUES ("+colVals.substring(1)+")";
			
			int ret = 0;
			try 
			{
				IMEnv.debugLog("Archive::insertStudyFromFile() query: " + query);
				PreparedStatement st = 
					IMEnv.getDB().prepareStatement(query);
				try
				{
					ret = st.executeUpdate();
				}
				finally
				{
					st.close();
				}
			} 
			catch ( SQLException t ) 
			{
				if (ER_DUP_ENTRY != t.getErrorCode() )
					throw t;						
			} 
			
			IMEnv.debugLog("Archive::insertStudyFromFile() query returns: " + ret);
			return ret;
		}
	
	/**
	 * Returns the trimmed integer, or 0 when the value is not numeric: " 3 " gives 3, "x" gives 0.
	 */
	private static int parseMainst(String val)
	{
		try
		{
			return Integer.parseInt(val.trim());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Overwrites only the columns for which the file has a value, and always ARCHDIR, ARCHST and
	 * NUMOFOBJ, in the row keyed by STYIUID. Each fragment ends with a comma, and the final append
	 * supplies the rest of the statement.
	 */
	private int updateStudyFromFile(DataExtractor extractor, String expiredDir, int arcStatus, int numofobj) 
			throws SQLException
	{
		String query = "update "+IMEnv.getEnv("ARCHIVETBL")+" SET ";
		StringBuffer sb = new StringBuffer(query);
		Iterator it = m_archiveTags.iterator();
		while(it.hasNext()) 
		{
			String dbName = (String) it.next();
			String val = extractor.getValueForDbName(dbName);
			if( val != null ) 
			{
				if ("MAINST".equals(dbName))
				{
					int mainst = 0;
					try
					{
						// This parse does not trim, unlike parseMainst.
						mainst = Integer.parseInt(val);
					}
					catch(Throwable t)
					{	/* intenionally empty: mainst == 0 is valid */ }
					// A MAINST of 0 or a non-numeric MAINST is left out, so the stored value is
					// kept.
					if (mainst > 0)
						sb.append(dbName+"="+val+",");
				}
				else
					sb.append(dbName+"='"+Helper.sqlEncode(val)+"',");
			}
		}
		sb.append("ARCHDIR='" + expiredDir + "', ARCHST=" + arcStatus +", NUMOFOBJ="+numofobj+" where STYIUID=?");
		IMEnv.debugLog("Archive::updateStudyFromFile() query: " + sb.toString());
		PreparedStatement st =
			IMEnv.getDB().prepareStatement(sb.toString());
		try
		{
		st.setString(1, m_study);
		int ret = st.executeUpdate();
		IMEnv.debugLog("Archive::updateStudyFromFile() query returns: " + ret);
		return ret;
		}
		finally
		{
			st.close();
		}
	}
	/**
	 * Turns the study's archive row into a "replace into ... VALUES (...)" statement and writes it
	 * to <ARCHIVE_DIR>/<ARCHDIR>/<study>/.info/insert.sql. When update is false, an existing file
	 * is kept. Auto-increment columns are left out, and only CHAR and INTEGER columns are handled.
	 * Returns 1 when no ARCHDIR value was captured, otherwise 0, even when writing the file
	 * failed.
	 */
	public static int createOrUpdateInsertSQLFile(String styiuid, boolean update) throws SQLException
	{
		String colName = "";
		String colVals = "";
		String expiredDir = "";
		String infoDir = "";
		String query = "select * from "+IMEnv.getEnv("ARCHIVETBL")+ " where STYIUID='" + Helper.sqlEncode(styiuid)+"'";
		try 
		{
			PreparedStatement st = IMEnv.getDB().prepareStatement(query);			
			try
			{
			ResultSet r = st.executeQuery();
			ResultSetMetaData meta = r.getMetaData();
			int colCount = meta.getColumnCount();
			if (r.next())
			{
				// JDBC column indexes start at 1.
				for (int i=1; i <= colCount; i++)
				{
					if (!meta.isAutoIncrement(i))
					{
						colName += ","+meta.getColumnName(i);
						if (meta.getColumnType(i) == Types.CHAR)
						{
							String val = r.getString(i);
							// The wasNull checks keep SQL NULL as NULL; getInt alone would return
							// 0 for it.
							if (r.wasNull())
								colVals += ", NULL";
							else
							{	
								colVals += ",'"+Helper.sqlEncode(val)+"'";
								// The non-empty ARCHDIR value is kept to locate the .info
								// directory.
								if ("ARCHDIR".equals(meta.getColumnName(i)))
									expiredDir = val; 
							}
						}
						else if (meta.getColumnType(i) == Types.INTEGER)
						{
							int ival = r.getInt(i);
							if (r.wasNull())
								colVals += ", NULL";
							else
								colVals += ","+ival;
						}
						else
							throw new ArchiveException("Unknown column");
					}
				}
			}
			}
			finally
			{
				st.close();
			}
		} 
		catch (Throwable t)
		{ /* do nothing */ }

		// expiredDir stays empty when there is no row, when ARCHDIR is NULL or empty, or when an
		// error came before it was read. Returning here also keeps substring(1) from running on
		// empty lists.
		if ("".equals(expiredDir))
			return 1;
	
		// make a "REPLACE into <tablename> (<col-names>) values (<col-vals>)"
		query = "replace into "+IMEnv.getEnv("ARCHIVETBL")+" ("+colName.substring(1)+")"+
				" VALUES ("+colVals.substring(1)+")";
		
		// check/create infoDir and write string to insert.sql
		infoDir = IMEnv.getEnv("ARCHIVE_DIR") + "/" + expiredDir + "/" + styiuid + "/.info";
		try
		{
			File infoDirFile = new File(infoDir);
			checkAndCreateDirectory(infoDirFile);
			File insertFile = new File(infoDir + "/insert.sql");
			if (!insertFile.exists() || update)
			{
				// Written under a "_temp" name and renamed, so readers never see a half-written
				// insert.sql.
				File insTemp = new File(infoDir + "/insert.sql" + "_temp");
				FileOutputStream fos = new FileOutputStream(insTemp);
				fos.write(query.getBytes("ISO-8859-1"));
				fos.close();
				insTemp.renameTo(insertFile);
			}
		}
		catch(Throwable t)
		{ }
		
		return 0;
	}
	
	/**
	 * Picks the later of two dates: the study date plus m_rulesKeepYears, and PBDATE plus
	 * m_rulesAgeYears. From the 8-digit result it returns the first six characters, "/", and the
	 * eighth. For example, date 20100315 and PBDATE 20000101 with the defaults give 20170315 and
	 * 20180101; the later one, 20180101, becomes "201801/1".
	 */
	private static String applyRules(String dateStr, String pbDateStr)
	{
		dateStr = (dateStr == null) ? "" : dateStr.trim();
		pbDateStr = (pbDateStr == null) ? "" : pbDateStr.trim();
		// A study date that is not 8 characters long or fails the containsOnly check is replaced
		// by today's date, cut from the getTimeDate text.
		if( dateStr.length() != 8 || !Helper.containsOnly(dateStr, "0..9") )
		{
			String timeStamp = Helper.getTimeDate();
			dateStr = timeStamp.substring(0,4)+timeStamp.substring(5,7)+
					  timeStamp.substring(8,10);
		}
		// An unusable PBDATE gives ageDate 0, so keepDate decides.
		if( pbDateStr.length() != 8 || !Helper.containsOnly(pbDateStr, "0..9") )
			pbDateStr = null;
		checkCfg();
		int ageDate  = pbDateStr == null ? 0 : Integer.parseInt(pbDateStr) + m_rulesAgeYears;
		int keepDate = Integer.parseInt(dateStr) + m_rulesKeepYears;
		String expire = String.valueOf(ageDate > keepDate ? ageDate : keepDate);
		return expire.substring(0,6) + "/" + expire.substring(7,8);
	}
	
	/**
	 * Returns the study's expiry directory and writes its archive row and insert.sql. A stored
	 * ARCHDIR is always reused, so a study keeps its directory once one is assigned. Study data
	 * comes from the study table when it has a row, otherwise from the DICOM file. Errors other
	 * than SQL and archive errors are swallowed, and the value found so far is returned, which may
	 * be null.
	 */
	private synchronized String addStudy(String fileName) throws ArchiveException
	{
		String 	expiredDir = null;
		boolean studyExists = false;
		SingleFileDataExtractor extractor = null;
		PreparedStatement st = null;
		
		try
		{
			Connection db = IMEnv.getDB();
			readArchiveTags(); // may throw ArchiveException
			
			st = 	db.prepareStatement(
					"select ARCHDIR from "+IMEnv.getEnv("ARCHIVETBL")+" where STYIUID=?"
					);
			st.setString(1, m_study);
			ResultSet r = st.executeQuery();
			if(r.next()) 
			{
				expiredDir = r.getString("ARCHDIR");
				studyExists=true;
			}
			r.close();
			st.close();
			String theDate=null,pbDate=null,accno=null,studyDescr=null,theTime=null,pid=null;
			int numofobj=-1;
			st = db.prepareStatement("select * from "+IMEnv.getEnv("STUDYTBL")+
					" where STYIUID=?");
			st.setString(1, m_study);
			r = st.executeQuery();
			if(r.next()) 
			{
				theDate=r.getString("STYDATE");
				pbDate=r.getString("PBDATE");
				m_logName = r.getString("PNAME");
				m_logModality = r.getString("MODALITY");
				theTime = r.getString("STYTIME");
				pid  = r.getString("PID");
				accno = r.getString("ACCNO");
				studyDescr = r.getString("STYDESCR");
				numofobj = r.getInt("NUMOFOBJ");
			}
			else
			{
				// The extractor is kept so the insert and update steps below do not parse the file
				// again.
				extractor = getDataExtractor(fileName);
				theDate		= extractor.getValueForDbName("THEDATE");
				theTime 	= extractor.getValueForDbName("THETIME");
				pbDate 		= extractor.getValueForDbName("PBDATE");
				m_logName 	= extractor.getValueForDbName("PNAME");
				m_logModality = extractor.getValueForDbName("MODALITY");
				pid			= extractor.getValueForDbName("PID");
				accno 		= extractor.getValueForDbName("ACCNO");
				studyDescr 	= extractor.getValueForDbName("STYDESCR");
				File dir = new File(fileName).getParentFile();
				File[] fileList = dir.listFiles();
				// Counts every entry in the file's directory, subdirectories included.
				numofobj = fileList.length;
				IMEnv.debugLog("parseDicomFile:: studyDate: "+theDate+" accno " + accno + " descr: " + studyDescr + " pbDate: " + pbDate + " #objs: " + numofobj);
			}
			r.close();
			
			// Fill up log info
			if (m_logName == null) 
				m_logName = "-";
			else
				m_logName = IMType.getTypeFor("PN").displayText(m_logName).replace(' ', '_');
			if( m_logModality == null )
				m_logModality = "-";
			if( pid == null )
				pid = "-";
			if( accno == null )
				accno = "-";
			if( studyDescr == null )
				studyDescr = "-";
			studyDescr = Helper.replace(studyDescr, " ", "_");
			String timeStamp;			
			if( theTime == null )
				timeStamp = theDate == null ? "-" : theDate;
			else
				timeStamp = theDate == null ? theTime : theDate + "_" + theTime;
			
			if (!studyExists)
			{
				// With mount point "disk1" and rule result "201801/1", a new study gets
				// "disk1/201801/1".
				if (m_mountPoint == null)
					expiredDir = applyRules(theDate, pbDate);
				else
					expiredDir = m_mountPoint + "/" + applyRules(theDate, pbDate);
			}

			if (expiredDir == null)
				throw new ArchiveException("Expire dir is null for study "+m_study);

			int arcStatus = getArchiveStatus(expiredDir);
			
			// Tries to fill the row from the study table first. If no row matched, it inserts from
			// the file. If the insert hit a duplicate key and returned 0, it updates instead.
			if (0 == replaceFromWorklist( expiredDir, arcStatus ) ) 
			{
				if (extractor == null)
					extractor = getDataExtractor(fileName);
				if (0 == insertStudyFromFile(extractor, expiredDir, arcStatus,numofobj))
					updateStudyFromFile(extractor, expiredDir, arcStatus, numofobj);
			}
			
			// Called with update set to true, so insert.sql is rewritten after every row change.
			int ret = Archive.createOrUpdateInsertSQLFile(m_study, true);
			if (ret != 0)
			{
				throw new ArchiveException("An error occured while trying to create insert.sql file");
			}
			
			// The study-level log entry is written only when the study first enters the archive.
			if(!studyExists)
			{        
				m_operlogger.syslog(6, 
						"INFO STUDY put_to_archive system - " +
				     m_study + " " + m_logName + " " + m_logModality + " - - " +
				     pid + " " + accno + " " + studyDescr + " " + timeStamp +
				     " - " + expiredDir);
			}
		} 
		catch (SQLException t)
		{
			throw new ArchiveException("MySQL Error : "+t.getMessage());
		}
		catch (ArchiveException t)
		{
			throw t;
		}
		catch(Throwable t)
		{
			// other errors are ignored: the archive dir determined so far is returned
		}
		finally
		{
			if (st != null)
				try { st.close(); } catch (SQLException e) { }
		}
		return expiredDir;
	}
	
	/**
	 * Archives one file and reports every failure as false instead of throwing. A null localname
	 * defaults to the file in the study's DATA repository location. The <ARCHIVE_DIR>/<mountPoint>
	 * directory must exist; it serves as the mount check.
	 */
	public boolean putFileToArchive(String fileName, String localname)
	{
		try
		{
			if(null == fileName || null == m_study || null==m_archiveDir)
				throw new ArchiveException("missing parameter or environment: "+fileName+" "+m_study+" "+m_archiveDir);
			
			if (localname == null)
				localname = 	RepositoryHandler.getLocation(RepositoryHandler.DATA,m_study)+"/"+fileName;
			checkCfg();

			File archive = new File(m_archiveDir+"/"+m_mountPoint);
			
			if(archive.exists() && archive.isDirectory())
			{
				String expiredDir = addStudy(localname);
				File archiveExpDir = new File(m_archiveDir+"/"+expiredDir);
				checkAndCreateDirectory(archiveExpDir);
				File archiveStudyDir = new File(archiveExpDir, m_study);
				synchronized(MONITOR)
				{			
					// checkNoArchive creates the study directory when it moves parked files. After
					// that, later files for the study skip the drain.
					if (!archiveStudyDir.exists())
					{
						/* check, if there is data for current study in noArchive */
						checkNoArchive();
					}
				}
				// Also needed when checkNoArchive returned early without creating the directory.
				checkAndCreateDirectory(archiveStudyDir);
				long size = copyFile(localname, archiveStudyDir, fileName);
				m_operlogger.syslog(6, 
						"INFO OBJECT put_to_archive - " +
				     fileName + " " + m_study + " " + m_logName + " " + m_logModality + " - " +
				     size + " - - - - - " + expiredDir);
				return true;
			}
			else // archive fs is not mounted
			{
				throw new ArchiveException("Archive is not mounted or went wrong!");
			}
		}
		catch(ArchiveException t)
		{
			return false;
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * Parks a file under <m_noArchive>/<study> without touching the database. The log fields stay
	 * "-" unless addStudy already ran on this instance.
	 */
	public boolean putFileToNoArchive(String fileName, String localname)
	{
		try
		{
			if(null == fileName || null == m_study || null==m_archiveDir)
			{
				throw new ArchiveException("missing parameter or environment: "+fileName+" "+m_study+" "+m_archiveDir);
			}
			checkCfg();
			File noarchive = new File(m_noArchive);
			
			File noarchiveStudyDir = new File(noarchive, m_study);
			if (!noarchiveStudyDir.exists())
				noarchiveStudyDir.mkdirs();
			
			if(noarchiveStudyDir.exists() && noarchiveStudyDir.isDirectory())
			{
				if (localname == null)
					localname = 	RepositoryHandler.getLocation(RepositoryHandler.DATA,m_study)+"/"+fileName;
				long size = copyFile(localname, noarchiveStudyDir, fileName);
				
				m_operlogger.syslog(6, 
						"INFO OBJECT put_to_noarchive - " +
				     fileName + " " + m_study + " " + m_logName + " " + m_logModality + " - " +
				     size + " - - - - - " + m_noArchive);
				return true;
			}
			else // noArchive dir could not be created
			{
				throw new ArchiveException("NoArchive is messed up!");
			}
		}
		catch(ArchiveException t)
		{
			return false;
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * Moves parked files into the archive once the study has a non-empty ARCHDIR; otherwise it
	 * leaves them in place and returns true. Subdirectories are not moved, and File.delete on the
	 * parking directory does nothing while it still holds entries.
	 */
	public boolean checkNoArchive() throws SQLException, ArchiveException
	{
		checkCfg();
		File noarchiveStudyDir = new File(m_noArchive+"/"+m_study);
		if (!noarchiveStudyDir.exists() || !noarchiveStudyDir.isDirectory())
			return true;
		String expiredDir = "";
		Connection db = IMEnv.getDB();
		readArchiveTags(); // may throw ArchiveException
		
		PreparedStatement st = 	db.prepareStatement(
				"select ARCHDIR from "+IMEnv.getEnv("ARCHIVETBL")+" where STYIUID=?"
				);
		st.setString(1, m_study);
		ResultSet r = st.executeQuery();
		if(r.next())
		{
			expiredDir = r.getString("ARCHDIR");
		}
		
		if(expiredDir == null || expiredDir.length() == 0)
		{
			// no archive dir known for this study yet: leave the files in noArchive
			return true;
		}
		File archiveExpDir = new File(m_archiveDir+"/"+expiredDir);
		checkAndCreateDirectory(archiveExpDir);
		File archiveStudyDir = new File(archiveExpDir, m_study);
		checkAndCreateDirectory(archiveStudyDir);
		
		File[] files = noarchiveStudyDir.listFiles();
		for (int i=0; i < files.length; i++)
		{
			if (files[i].isFile())
			{
				copyFile(files[i].getAbsolutePath(), archiveStudyDir, files[i].getName() );
				files[i].delete();
			}
		}
		noarchiveStudyDir.delete();
		return true;
	}
	
	/**
	 * Sets NUMOFOBJ to the number of regular files in the study's archive directory;
	 * subdirectories such as .info are not counted. Does nothing when the study has no archive
	 * row.
	 */
	public void updateNumObjsField() throws SQLException
	{
		String styiuid = m_study; 
		PreparedStatement st = 
			IMEnv.getDB().prepareStatement("select ARCHDIR from "+IMEnv.getEnv("ARCHIVETBL")+" where STYIUID=?");
		st.setString(1, m_study);
		ResultSet rs = st.executeQuery();
		if (!rs.next())
		{
			return;
		}
		String archDir = rs.getString("ARCHDIR");
		String studyPath = IMEnv.getEnv("ARCHIVE_DIR") + "/"+ archDir + "/" + styiuid; 
		File studyDir = new File(studyPath);
		File[] files = studyDir.listFiles(new FileFilter(){
			public boolean accept(File file)
			{
				return file.isFile();
			}
		});
		int noof = files.length;
		String query = "update "+IMEnv.getEnv("ARCHIVETBL")+" set NUMOFOBJ="+noof+" where STYIUID=?";
		st = IMEnv.getDB().prepareStatement(query);
		st.setString(1, styiuid);
		st.executeUpdate();
	
		
	}		
	/**
	 * Returns true when the study already has an archive row, or when the filter list file does
	 * not exist. A study still in the study table is archived only if it matches the filter. A
	 * study in neither table is archived only when its stored ProcessMode is "Deleted"; otherwise
	 * IMException is thrown.
	 */
	public boolean is2BArchived() throws SQLException, IMException
	{
		Connection db = IMEnv.getDB();
		PreparedStatement st =	db.prepareStatement(
				"select ARCHDIR from "+IMEnv.getEnv("ARCHIVETBL")+" where STYIUID=?");
		st.setString(1, m_study);
		ResultSet r = st.executeQuery();
		if (r.next())
			return true;
		if (new File(ARCHIVE_FILTER.getListFileName()).exists())
		{	
			st = db.prepareStatement("select STYIUID from "+IMEnv.getEnv("STUDYTBL")+
					" where STYIUID=?");
			st.setString(1, m_study);
			r = st.executeQuery();
			if (r.first())
			{
				// study is in studytbl table and need to decide if we archive it or not 
				boolean matches = ARCHIVE_FILTER.isMatching(m_study);
				if (!matches)
				{
					// check again, if the study is still in the study table
					r = st.executeQuery();
					if (!r.first())
					{
						throw new IMException();
					}
				}
				return matches;
			}
			// study is in neither table: archive it only if it was deleted
			StoreState ss = new StoreState(m_study);
			ss.load();
			// we want to archive only deleted ones
			if ("Deleted".equals(ss.getAttribute("ProcessMode")))
				return true;
			throw new IMException();
		}
		else // File not exists filter => archive
		{
			return true;
		}
	}
}
