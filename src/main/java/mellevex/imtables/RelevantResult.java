package mellevex.imtables;

import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A Result of EDAC's directly specified studies.
 *
 * Results have 2 parts.  Filters are used to first select particular
 * rows, then the fields are used to extract columns of data from those rows.
*/
public class RelevantResult extends Result {
	//Generate relevant studies with modes.
	public static final int MODE_NORMAL = 0;//For both local and all archives.
	public static final int MODE_LOCALONLY = 1;//For local only.
	public static final int MODE_AUTORETRIEVE = 2;//For auto retrieve studies in all archvies.
	public static final int MODE_ALL = 3;//Combieds mode 2 and mode 0.
	public static final int MODE_RELEVANTS = 4;//Keep only the studies the prior retrieve manager marks for auto retrieve.
	
	
	
  protected static final boolean DEBUG = false;
  /** Class level Logger */
  protected static Syslog m_logger =
      new Syslog("RelevantResult", 0,IMEnv.getEnv("LOG_FACILITY"));
  
  PriorRetrieveManager m_retrieveManager;

  int m_mode;//The current work mode.
  String m_study;//Current study. EDAC picks relevant studies for it.
  String m_user;
  IMSession m_is;
  
	/**
	 * The result of the local studies query.
	 */
  WorklistResult m_wr;
  
  /**The properties to create filters for WorklistResult.*/
  Properties m_relevFilter;

  /**
   * The unioned attributes for local studies and archived studies with
   * <code>RSRC</code> attribute.
   */
  String[] m_unionFields;

  /**
   * A list of archive QR hosts in this site
   */
  String [] m_qrHosts;

  /**
   * The QR level can be "STUDY", "SERIES" or "IMAGE"
   */
  String m_qrLevel;
  /**
   * The QR model can be "STUDY", "PATIENT" (patient root) or "PATIENTSTUDY" (Patient/Study Only)
   */
  String m_qrModel;

  int m_currentRow;
  int m_firstRow;
  int m_endRow;

  /**Debug output, only written when DEBUG is set.*/
  protected void debug(String str){
    if(DEBUG) Helper.DEBUG("RelevantResult",str);
  }

  /**
   * Attributes required for every row.
   * The RSRC is added for archives and autoretrieves.
   */
  String[] m_relevRequiredFields =
      new String[] {
      "SYUI", "STAT", "RSRC"
  };

  /**Study UIDs already added, used to drop duplicates.*/
  HashSet<String> m_uniqueStudies;

  String m_configFileName = null;
  String[] m_defaultFields = new String[]{"PAID"};//Default fields for relevants created by properties files.
  String[] m_configFields;
  long m_configTime;

  boolean m_resultGenerated;
  int m_numOpenable; // how many patients that can be opened locally

  String[][] m_content;
	int m_rsrcIndex;
	
	boolean m_isPrefetch=false;

	/**
	 * Constructor.If mode == 4, retrieveManager will be created.
	 * 
	 * @param fManager FieldManager is used to lookup field info and run queries.
	 * @param tParams TableParams specifies sorting, paging and filtering.
	 * @param mode The work mode in search.
	 * @param fields Fields already stored in session.
	 * @param is The current session.
	 * @param study The focused study for competitions.
	 * @param user The current user.
	 */
  public RelevantResult(FieldManager fManager, TableParams tParams,int mode,String[] fields,IMSession is, String study,String user) {
    this(fManager, tParams,mode,fields,is, study, user,false);
  }

  /**
   * Constructor for generating results of prefetch process.
   * 
   * @param fm
   * @param tableParams
   * @param mode
   * @param fields
   * @param is
   * @param study
   * @param user
   * @param isPrefetch
   */
  public RelevantResult(FieldManager fm,
		  				TableParams tableParams,
		  				int mode,
		  				String[] fields,
		  				IMSession is, 
		  				String study,
		  				String user,
		  				boolean isPrefetch) {
		  super(fm, tableParams,fields);
		  m_isPrefetch=isPrefetch;
		  m_study = study;
		  m_user = user;
		  m_is=is;
		  m_qrHosts = null;
		  m_qrLevel = null;
		  m_qrModel = null;

		  //TODO hard coded...
		  m_requiredFields = getFields(m_relevRequiredFields);
		
		  m_unionFields = null;
		
		  m_mode=mode;
		  if(m_mode==MODE_RELEVANTS){
		 	PriorRetrieveConfig c=(PriorRetrieveConfig)PriorToolbox.m_retrieveConfigReader.getConfiguration();
		 	m_retrieveManager=new PriorRetrieveManager(c,m_study);
		  }
		  else{
	  		m_retrieveManager=null;
		  }
	 	m_rsrcIndex=-1;
		
		  m_resultGenerated=false;
		  m_firstRow = 0;
		  m_currentRow = 0;
		  m_endRow = -1;
		  m_content=null;
		  m_uniqueStudies=new HashSet<String>();
		
		  m_numOpenable = 0;
		  m_configFileName=IMEnv.getEnv("PRIOR_VAR")+"/prior.cfg";
		  m_configFields=null;
		  m_configTime=0;
	}

	/**
	 * Read fields from files.FORMAT: "Field1,Field2,...,FieldN"
	 * @param file
	 * @return String array of fields from file. Returns NULL if invalid.
	 */
	private String[] parseConfigFile(File file){
		String l=null;String[] ret=null;
		try{
			BufferedReader br=new BufferedReader(new FileReader(file));
			StringTokenizer tok=null;
			while(null!=(l=br.readLine())){
				// Only the first line that has a token is used; '#' lines are skipped and later
				// lines are ignored. "PAID,PNAM" gives {"PAID","PNAM"}. Tokens are not trimmed. On
				// an IOException the value parsed so far is returned, possibly null.
				if(l.startsWith("#"))continue;
				tok=new StringTokenizer(l, ",");
				int nToks=tok.countTokens();
				if(nToks>0 && ret==null){
					ret=new String[nToks];
					int i=0;
					while(tok.hasMoreTokens())ret[i++]=tok.nextToken();
					continue;
				}
			}
		}catch(IOException ioe){/*NULL*/}
		return ret;
	}
	private void checkConfig(){
		File f=new File(m_configFileName);
		// Re-reads only when the file's modification time is newer than the last load. A missing
		// file reports 0, so the defaults stay in use until a file appears.
		if(null==f || f.lastModified()<=m_configTime)return;//No files or up to date.
		m_configFields=parseConfigFile(f);
		m_configTime=f.lastModified();
	}

	/**
	 * Get relevant fields for prior studies search.
	 * @return NotNull,return configuration file configFields.
	 */
	private String[] getRelevFields(){
		checkConfig();
		// Falls back to {"PAID"} when no config has been parsed.
		return (m_configFields==null?m_defaultFields:m_configFields);
	}

	/**
	 *Create filter for this selection. 
	 *
	 *@return The Properties for WorklistTableParams(SET fields as the default filters).
	 *Return NULL if invalid.
	 */
	private Properties createFilter() {
		// Looks up the focused study by SYUI and copies its values for the relevant fields into
		// filters. Null means the study was not found, no field had a value, or something threw.
		// createResult() then gives up.
		Properties ret=new Properties();
		try{
		  String[] f_relevFields=getRelevFields();
		  //Get data from local studies table.
		  Properties f_relevFilter = new Properties();
		  f_relevFilter.setProperty("SYUI", m_study);
		  String[] f_tables = new String[] {IMEnv.getEnv("STUDYTBL"),IMEnv.getEnv("OBJECTTBL")};
		  IMFieldManager f_fm = (IMFieldManager)m_fieldManager;
		  // This sets the table names on the shared field manager, so it must run before the
		  // WorklistResult is built. getLocalStudies sets them again for its own query.
		  f_fm.setTableNames(f_tables);
		  WorklistTableParams m_wtp = new WorklistTableParams(m_user);
		  m_wtp.setDefaultFields(f_relevFields);
		  m_wtp.setDefaultFilters(f_relevFilter);
		  WorklistResult f_wr=new WorklistResult(m_fieldManager,m_wtp,false);
		  if(f_wr.next()){
			  for(int idx=0;idx<f_relevFields.length;idx++){
				String f_key = f_relevFields[idx];
				String f_value=f_wr.getValue(f_key);
				debug("createFilter:: "+f_key+" = "+f_value);
				if(f_value!=null){
				  String vr=f_fm.getVR(f_key);String quote="\"";
				  if(-1!=vr.indexOf("_")){
					int s=f_value.indexOf("_");
					if(s!=-1)f_value=f_value.substring(0,s)+"-"+f_value.substring(0,s);
				  }
				  // Values of date VRs are left unquoted. All other values are wrapped in double
				  // quotes.
				  if(vr.startsWith("DA"))quote="";//Do not quote on date-based values.
				  debug("createFilter:add: "+f_key+" = "+f_value);
				  ret.setProperty(f_key,quote+f_value+quote);
				}
			  }
		  }
		  f_wr.close();
		  if(ret.isEmpty())ret=null;
		}catch(Throwable t){ret=null;debug("EXCEPTION: "+Helper.throwable2String(t));}
		return ret;
    }

	/**
	 * Get unified fields for different selections with the same order.
	 * Actually sieve fields with 'tables'.
	 * 
	 * @param tables
	 * @param additionalfields
	 * @return The filed list.
	 */
	private String[] createFields(String[] tables, String[] additionalfields) {
    	IMFieldManager fm = (IMFieldManager)m_fieldManager;
	    String[] fields =
	        getFields(m_tableParams.getFields());
	    // A HashSet gives no fixed order, and duplicates from additionalfields collapse. Row cells
	    // are placed by m_unionFields, not by the order of this array.
	    HashSet hs = new HashSet();
	    for(int i=0; i<fields.length; i++){
	      if(fm.isInTables(fields[i],tables)){
	        hs.add(fields[i]);
	      }
	    }
	    if(additionalfields!=null){
	      for(int i=0; i<additionalfields.length; i++){
	        hs.add(additionalfields[i]);
	      }
	    }
	    return (String[])hs.toArray(new String[0]);
    }

	private String[] createFields(String[] tables) {
		return createFields(tables, null);
    }

	private String[] createFields(String table) {
		return createFields(new String[] { table });
    }

	private String[] createFields(String table, String[] additionalfields) {
		return createFields(new String[] { table }, additionalfields);
    }

	/**
	 * Get the index of unionFields[] in which locates 'name'.
	 * 
	 * @param name
	 * @return >=0 if succeed, otherwise return -1.
	 */
	private int getIndex(String name) {
		// Valid only once m_unionFields is built in createResult(). Uses a linear scan.
		for (int i = 0; i < m_unionFields.length; i++) {
			if (name.equals(m_unionFields[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Returns true if val1 is empty, otherwise whether val1 matches val2.
	 */
	private boolean checkValue(
		IMFieldManager fm,
		String field,
		String val1,
		String val2) {
		// An empty or absent filter value matches any row value.
		if (val1 == null || "".equals(val1))
			return true;
			return fm.isMatching(field,val1,val2, true);
	}

	/**
	 * Checks the current row of the result against all table filters.
	 */
	private boolean checkValues(Result result) {
		Properties f = m_tableParams.getFilters();
		Enumeration enum1 = f.keys();
		while (enum1.hasMoreElements()) {
			String field = (String) enum1.nextElement();
			String val = f.getProperty(field);
			if (!checkValue((IMFieldManager) m_fieldManager, field, val, result.getValue(field))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Add result to vector
	 */
	private int addResultToVector(Vector<String[]> v, Result result, String source, String rsrc) {
		if (result == null)
			return 0;

		int count = 0;
		while (true) {

			if (!result.next()) {
				break;
			}
			// Select the first round.If mode is AUTORETRIEVES, it is not necessary to check compare.
			if (m_mode!=MODE_NORMAL && m_mode!=MODE_LOCALONLY || checkValues(result)) {//checkValues(): Check the strings again.
				String uid = result.getValue("SYUI");

				/*Check the unique studyUID.*/
				if(uid==null || !m_uniqueStudies.add(uid.trim()))continue;

				//Array for 'Array.sort' must have the same elements for comparator.
				String[] line = new String[m_unionFields.length + 1];
				line[0] = source;
				// Slot 0 holds the source tag and lines up with the "--SOURCE--" entry of
				// m_unionFields, so copying starts at 1.
				for (int i = 1; i < m_unionFields.length; i++) {
					line[i] = result.getValue(m_unionFields[i]);
				}
				if (m_rsrcIndex != -1) {
					if (line[m_rsrcIndex] == null) {
						// Only fills a missing RSRC. Archive rows pass null here, so they keep
						// their own RSRC value or stay null.
						line[m_rsrcIndex] = rsrc;
					}
				}

				v.add(line);
				count++;
			}
		}
		return count;
	}

	/**
	 * Get relevant records count from local studies.
	 * For each record,these fields will be kept by original RelevantResult.
	 * Save the records to avoid creating the same WorklistResult obj again and again. 
	 * 
	 * @param wdfValues The fields and values as filters.
	 * @param wdfFields The fields array to create filters.
	 * @param v
	 * @return The number of records added, or the row count in prefetch mode.
	 */
	private int getLocalStudies(Properties wdfValues,String[] wdfFields,Vector<String[]> v) {	
		debug("getLocalStudies");
		String[] tables = new String[] {IMEnv.getEnv("STUDYTBL"),IMEnv.getEnv("OBJECTTBL")};
		IMFieldManager fm = (IMFieldManager)m_fieldManager;
		fm.setTableNames(tables);
		
		WorklistTableParams m_wtp = new WorklistTableParams(m_user);
		m_wtp.setDefaultFilters(wdfValues);
		m_wtp.setDefaultFields(wdfFields);
		m_wtp.m_prefetch=m_isPrefetch;
		m_wr= new WorklistResult(m_fieldManager, m_wtp,true);
		
		m_wr.generateResult();

		// In prefetch mode only the local row count is wanted. Nothing is added to the vector, and
		// createResult() then returns false, so no content is built.
		if (m_isPrefetch) {
			int f_count=m_wr.m_countRows;
			m_wr.close();
			return f_count;
		}
		
		//Count local openable status
		if(m_wr!=null && m_mode!=MODE_AUTORETRIEVE){
			while(m_wr.next()){
				if(m_wr.isOpenable())m_numOpenable++;
			}
			// The openable count walks the whole result. Rewind it so addResultToVector sees every
			// row again. The count includes rows that are later dropped as duplicates or by the
			// filter re-check.
			m_wr.reset();//Reset the rows for later use.
		}
		int f_nLocal=addResultToVector(v, m_wr, "LOCAL", "LOCAL");
		//Need to manually close it.
		m_wr.close();
		return f_nLocal;
    }

	/**
	 * One field manager in AUTORETRIEVES mode is shared by every instance.
	 */
	private static ArchivesFieldManager STATAFM = new ArchivesFieldManager(ArchivesFieldManager.AUTORETRIEVES);

	private int getArchiveStudies(Properties wdfValues, String[] uf,Vector<String[]> v) {
		debug("getArchiveStudies: getArchiveStudies()");
		// get archived studies
		ArchivesFieldManager afm = STATAFM;
		TableParams p = new TableParams();
		// A page size of 100 is passed to the archive query.
		p.setDefaultPageSize(100);
		p.setDefaultFilters(wdfValues);
		p.setDefaultFields(uf);
		ArchivesResult ar = new ArchivesResult(afm, p, null,null);

		debug("ArchivesResult created,ar.countAll()="+ar.countAll());

		int f_nAR=addResultToVector(v, ar, "ARCHIVE", null);
		debug(ar.getDebug());
		ar.close();
		return f_nAR;
	}

	/**
	 * Create a virtual result array.
	 */
	protected boolean createResult() {
    	debug("createResult()");

		Properties filters = createFilter();
		//Break for invalid filter.
		if(null==filters)return false;
		debug("after createFilter");
		String[] sort = getSortWithExtras(m_tableParams.getSort());
		if (sort == null){
			sort = getExtraSorts();
		}

		String[] localFields = createFields(new String[] {
				IMEnv.getEnv("STUDYTBL"),
				IMEnv.getEnv("OBJECTTBL"),
				IMEnv.getEnv("CACHETBL"),
		});

		String[] archivedFields = null;
		String[] wdfFields=null;
		// Archive and QR fields are only gathered when archives will be queried. That means not in
		// local-only mode and not in prefetch.
		if (m_mode != MODE_LOCALONLY && !m_isPrefetch) {
			archivedFields = createFields(
				IMEnv.getEnv("ARCHIVETBL"),
				new String[] { "RSRC" });// don't use AUTORETRIEVETBL fields
			wdfFields = createFields("QR");
		}

		Vector fields = new Vector();
		fields.add("--SOURCE--");
		for (int i = 0; i < localFields.length; i++) {
			fields.add(localFields[i]);
		}
		if (archivedFields != null) {
			for (int i = 0; i < archivedFields.length; i++) {
				if(!fields.contains(archivedFields[i]))
					fields.add(archivedFields[i]);
			}
		}
		if (wdfFields != null) {
			for (int i = 0; i < wdfFields.length; i++) {
				if(!fields.contains(wdfFields[i]))
					fields.add(wdfFields[i]);
			}
		}
		
		//anti namesake,in case of it also exists in studytable.
		if(!fields.contains("RSRC"))  fields.add("RSRC");
		
		m_unionFields = (String[]) fields.toArray(new String[0]);
		m_rsrcIndex=getIndex("RSRC");
		Vector v = new Vector();
		int nLocal=getLocalStudies(filters,localFields,v);
		if (m_isPrefetch) return false;

		int nArchive=0;
		if (m_mode != MODE_LOCALONLY) {
			//Merge archive result.
			nArchive=getArchiveStudies(filters,archivedFields,v);
		}

		if (!v.isEmpty()){
			IMFieldManager fm = (IMFieldManager)m_fieldManager;
			m_content = (String[][]) v.toArray(new String[0][]);
			IMArrayComparator comp = new IMArrayComparator(sort, fm, m_unionFields);
			Arrays.sort(m_content, comp);
		}

		debug("END createResult");
		// Returns false when neither source produced a row. generateResult() then fails as well.
		return m_content != null;
	}

	/**
	 * Number of rows in the combined result; 0 before the result is created.
	 * 
	 * @see mellevex.tables.Result#countAll()
	 */
	public int countAll() {
		return m_content==null?0:m_content.length;
  }

	/**
	 * Generate result in the sub set of a WorklistResult. Cause PATID are
	 * different formats in different tables, compartor is uesd to compare the
	 * value.
	 * 
	 * Paging is not applied in modes 2, 3 and 4; in mode 4 the rows are
	 * narrowed to the auto retrieve studies.
	 * 
	 * @see mellevex.tables.Result#generateResult()
	 */
	protected boolean generateResult() {
  		debug("generateResult()");
  		if(m_resultGenerated)return true;

  		if(!createResult()){
  			return false;
  		}

		int page = m_tableParams.getPage();
		int pageSize = m_tableParams.getPageSize();
		// Paging applies only in modes 0 and 1. Pages are 1-based: page 3 with pageSize 20 gives
		// rows 40 to 59, with the end capped at the row count. A page past the end gives firstRow
		// >= endRow, so it has no rows.
		if (pageSize != -1 && page != -1 && m_mode!=MODE_AUTORETRIEVE && m_mode!=MODE_ALL && m_mode!=MODE_RELEVANTS) {
			m_firstRow = (page - 1) * pageSize;
			m_endRow = Math.min(m_content.length, (m_firstRow + pageSize));
		} else {
			m_firstRow = 0;
			m_endRow = m_content.length;
		}
		// The -1 sentinel makes the first nextRow() land on m_firstRow.
		m_currentRow = -1;
		debug("END generateResult");
		m_resultGenerated=true;
		//If autoretrieves are ready,we need to filter it.Call this function to change the state
		if(m_retrieveManager!=null && m_content!=null){
			m_retrieveManager.process(this,m_is);
			List<String[]> autoretrieveStudies=new ArrayList<String[]>();
			int syuiIdx=getIndex("SYUI");
			for(int i=0;i<m_content.length;i++){
				String uid=m_content[i][syuiIdx];
				if(m_retrieveManager.isAutoRetrieveStudy(uid))
					autoretrieveStudies.add(m_content[i]);
			}

			m_content=autoretrieveStudies.toArray(new String[0][]);
			m_endRow=m_content.length;
		}
		return true;
	}

	protected boolean nextRow() {
		if (m_content == null)
			return false;
		if (m_currentRow == -1) {
			m_currentRow = m_firstRow;
		} else {
			m_currentRow++;
		}
		return m_currentRow < m_endRow;
	}

	/**
	 * @param name attribute name
	 * @param defaultStr value returned when the field is missing
	 * @return Field value
	 */
	protected String getFieldValue(String name, String defaultStr) {
		String field = null;
		try {
			// An unknown field (index -1) or a read before the first nextRow() throws. The
			// exception is logged and defaultStr is returned.
			field = m_content[m_currentRow][getIndex(name)];
		} catch (Throwable t) {
			Helper.DEBUG("RelevantResult.getFieldValue",Helper.throwable2String(t));
		}
		return (null == field ? defaultStr : field);
	}

	/**
	 * Return the field values as an array, instead of in a single line.
	 * 
	 * @param name
	 *              attribute name
	 * @return Field value
	 */
	protected String[] getFieldValues(String name) {
		String field = getFieldValue(name, null);
		if (field == null)
			return null;
		// Multiple values are separated by a backslash. StringTokenizer drops empty pieces, so
		// "A\\\\B" gives two values.
		if (field.indexOf((char) 92) == -1) {
			String[] result = new String[1];
			result[0] = field;
			return result;
		}
		StringTokenizer st = new StringTokenizer(field, "\\");
		String[] result = new String[st.countTokens()];
		int count = 0;
		while (st.hasMoreTokens()) {
			result[count++] = st.nextToken();
		}
		return result;
  }

	public String getRecordSource() {
		if (m_content == null) {
			return null;
		} else if (m_currentRow < 0 || m_currentRow >= m_content.length) {
			return null;
		} else {
			return m_content[m_currentRow][0];
		}
	}

  public int getLocalOpenableCount() {
    // Triggers generation first. The count stays 0 if generation fails or the mode is 2.
    generateResult();
    return m_numOpenable;
	}

  public static boolean hasArchive() {
    return hasInternalArchive() || hasQRArchive();
  }

  public static boolean hasInternalArchive() {
    DotcomConfig config = IMEnv.getDotcomConfig();
    if (config == null) return false;
    String[] servers = config.getArchiveServers();
    return (servers != null && servers.length > 0);
  }

  public static boolean hasQRArchive() {
    DotcomConfig config = IMEnv.getDotcomConfig();
    if (config == null) return false;
    String[] servers = config.getQRDevices(true);
    return (servers != null && servers.length > 0);
  }

	public boolean reset(){
		m_currentRow=-1;
		return true;
  }
  public String[] getExtraSorts() {
    return new String[] {
        "a_DATE",
        "a_SYUI"
    };
  }

  public String[] getIDFields() {
    return new String[]{"SYUI"};
  }

}
