/*
 * Wraps the parameters of an HTTP request in a mutable table that maps each name to its values,
 * and merges in values from saved ".rec" files kept under USERS_DATA/<user>/Session_<sid>. The
 * constructors copy the servlet parameters, then merge a named context file, expand list and table
 * defaults, and delete disposable contexts. After each of these steps the ListDescriptor is re-run
 * so that it sees the current table. Readers use the table directly, and the digUp methods fall
 * back to a lazily built expanded copy. The output methods write the table back out as hidden form
 * inputs, a query string or a new context file. One cursor, m_parSeq, is shared by every parameter
 * walk, so only one walk can run at a time.
 */
package mellevex.http;

import mellevex.actions.UserList;
import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class IMRequest {
	/**
	 * The first value of this parameter becomes m_context. mergeContext removes the parameter
	 * before it reads the named file.
	 */
	static final public String PARAMSFILE = "cContext";

	private String m_user = null;
	private String m_sessionID = null;
	public String m_context = null;

	/**
	 * Values can come from the servlet request, a context file, a list file or table defaults, and
	 * the request's values take precedence in each merge.
	 */
	Hashtable<String,String[]> m_params;
	/**
	 * Stays null until the first digUp call builds it, and is never rebuilt, so later changes to
	 * m_params do not show up here.
	 */
	Hashtable<String,String[]> m_expanded_params = null;
	/**
	 * This single cursor is shared by initParSeq, hasMoreParNames and nextParName, so a walk
	 * started inside another walk replaces the outer one.
	 */
	Enumeration<?> m_parSeq;
	// information on how it was created
	private IMSession m_is            = null;
	private HttpServletRequest m_request   = null;
	private ListDescriptor     m_listDesc  = new ListDescriptor ();
	public String m_method    = null; // GET, POST, PUT, etc.

	/**
	 * Leaves the servlet request, the session, the user and the session id null, so only the
	 * parameter-table methods have anything to work on.
	 */
	public IMRequest() {
		m_params = new Hashtable<String,String[]> ();
		m_method = null;
	} // ctor

	/**
	 * Copies the parameters without merging a context and without setting the user or session, so
	 * the context-file paths built later would contain null segments.
	 */
	public IMRequest(HttpServletRequest request) {
		m_params = new Hashtable<String,String[]> ();
		buildSet(request);
		m_request = request;
		m_listDesc.process(null, this);
	} // ctor

	public IMRequest(IMSession is) {
		this(is,true);
	} // ctor

	/**
	 * The context is merged before any list expansion so that the expansion sees the merged
	 * parameters. The descriptor is processed again after each stage that changes the table.
	 */
	public IMRequest(IMSession is, boolean doMergeContext) {
		this (is.request);
		m_is = is;
		m_user = m_is.regID;
		m_sessionID = m_is._sid;
		if(m_params.containsKey(PARAMSFILE)){
			m_context = m_params.get(PARAMSFILE)[0];
			if(doMergeContext) mergeContext();
		}

		// Runs whether or not a context was merged, so the descriptor always reflects the table as
		// it now stands.
		m_listDesc.process(null, this);
		
		// expand the list once if any list field or filter parameter is present
		for(Enumeration e = m_params.keys(); e.hasMoreElements();){
			String key = (String)e.nextElement();
			if(UserList.USERLISTFIELDS.contains(key) || key.startsWith("qf_")){
				String indexPage = getVal("cIndexPage");
				if(indexPage == null || indexPage.length() == 0) {
					indexPage = m_is.request.getRequestURI();
				}

				expandList(indexPage,m_is);
				break;
			}
		}

		// to delete context that was used in-out
		if(m_params.containsKey("cDisposableContext")) {
			// Each value names one context file. Names that fail isSafeContextName are silently
			// skipped, and the parameter is then dropped so it is not passed on.
			String[] contexts = getVals("cDisposableContext");
			for(int i=0;i<contexts.length;i++)
				deleteContextFile(contexts[i]);
			m_params.remove("cDisposableContext");
		}
		
		m_listDesc.process(null, this);
	} //

	public ListDescriptor getListDescriptor() {
		return m_listDesc;
	} // getListDescriptor()

	/**
	 * A null or empty context passes this check. Otherwise the file must exist under the user's
	 * session directory.
	 */
	public void checkContext() throws IMContextException {
		if(m_context == null) return;
		if(m_context.length()  > 0) {
			File f = new File(getContextFileName(m_context));
			if(!f.exists()) throw new IMContextException("This page has been expired (context " + m_context + " is missing)");
		}
	} // checkContext()

	/**
	 * For example, user "u1", session "s9" and context "Context_3" give USERS_DATA +
	 * "/u1/Session_s9/Context_3.rec".
	 */
	public static String getContextFileName(String user, String sessionId, String contextName){
		return IMEnv.getEnv("USERS_DATA") +
		"/" + user + 
		"/Session_" + sessionId +
		"/" + contextName + ".rec";
	}

	public String getContextFileName(String contextName){
		return getContextFileName(m_user,m_sessionID,contextName);
	}

	/**
	 * Because leaveNewValues is false, values already in the table win over values from the file.
	 * A name containing a slash, a backslash or ".." is not read at all, which leaves the table
	 * without cContext.
	 */
	public void mergeContext() {
		String contextFile = getContextFileName(m_context);

		m_params.remove(PARAMSFILE); // command params have bigger priority 
		if(isSafeContextName(m_context)) mergePropsFile(contextFile,false);
		m_listDesc.process(null, this);
	} //

	// reloads the parameters from the current context, or from the one named by the 'cContext' parameter
	public void stickToContext() {
		String context = null;
		if(m_context != null  && m_context.length() > 0) { //'cContext' param parameter is already loaded
			context = m_context;
			// loadContext clears the whole table first, so any values in the current request are
			// replaced by the file's contents.
			loadContext(context);
		}
		else{
			context = getVal(IMRequest.PARAMSFILE);//'cContext'
			if(context != null  && context.length() > 0) {
				m_context = context;
				loadContext(context);
			}
		}
	}

	public void deleteContextFile() {
		if(m_context != null){
			deleteContextFile(m_context);
		}
	} // 
	/**
	 * Deletes the file only when the name passes isSafeContextName. The result of File.delete is
	 * ignored.
	 */
	private void deleteContextFile(String context) {
		if(!isSafeContextName(context)) return;
		String contextFile = getContextFileName(context);
		new File(contextFile).delete();
	} //

	public static boolean isSafeContextName(String name) {
		// Returns true for null. For example, "a/b", "a\\b" and "x..y" are all rejected.
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf("..") < 0);
	}
	
	public String backupContext() { 
		// Writes every parameter to a new unused name. Because passAsFileExcept runs, m_context is
		// also switched to that new name.
		String backuptFile = createUniqueName(m_user, m_sessionID);
		passAsFile(backuptFile); 
		return backuptFile;
	}
	
	public String backupContextExcept(String except) { 
		String backuptFile = createUniqueName(m_user, m_sessionID);
		passAsFileExcept(backuptFile, except); 
		return backuptFile;
	} // backupContext()

	public void expandList() { expandList(null,m_is); }
	public void expandList(String indexPage) {expandList(indexPage,m_is);}
	public void expandList(String indexPage, IMSession is) {

		// Saved-list and folder states merge the list file's parameters into the table at lower
		// priority, then re-process the descriptor with the profile user.
		if(m_listDesc.isStateSaved() || m_listDesc.isStateFolder()){

			// drop the list parameter unless it is the default list or a folder
			if(!m_listDesc.isStateSavedDefault() && !m_listDesc.isStateFolder()){
				m_params.remove(m_listDesc.getListParameterName());
			}

			// merge parameters from the list file
			if(m_listDesc.isStateNewCompound())
				mergePropsFileWOFilters(m_listDesc.getFileName(),false);
			else
				mergePropsFile(m_listDesc.getFileName(),false); // parameters from list-file has lower prioriry

			m_listDesc.process(is.getProfileUser(), this);

		}
		// save current parameters to file
		if(m_listDesc.isStateFolder()){
			// Folder state saves the whole current table, after the merge above.
			FolderToolbox.saveFolderProps(this);
		}

		// parameters ordering per profile in 'no list::default' mode
		if(		!m_listDesc.isStateCustom() && indexPage != null && TableParams.isPageRegistered(indexPage)){

			//expand predefined default settings for given prifile if any
			String[] values = null;

			try{
				values = TableParams.getDefaultFields(indexPage, is);
			}catch(RuntimeException re){
				// Page not found or not set!
				return;
			}
			if(values != null && !m_params.containsKey("cFields")){
				m_params.put("cFields",values);
			}

			values = TableParams.getDefaultSorts(indexPage);
			if(values != null && !m_params.containsKey("cSorts")){
				m_params.put("cSorts",values);
			}

			Properties defVals = TableParams.getDefaultFilters(indexPage, is);
			for(Enumeration e = defVals.keys(); e.hasMoreElements();){
				String key = (String)e.nextElement();
				values = new String[]{defVals.getProperty(key)};
				if(!m_params.containsKey("qf_" + key)){
					m_params.put("qf_" + key,values);			
				}
			}
		}
	} //expandList()

	public void setProperty (String key, String val) {setProperty(key,new String[]{val});}
	public void setProperty (String key, String[] vals) {m_params.put(key,vals);}
	public void delProperty (String key) { m_params.remove(key);}

	public void loadContext (String context) {
		// Clears the table before merging, so afterwards it holds only the file's entries.
		// m_context must be set before mergeContext, which reads it to build the path.
		m_params.clear();
		m_context = context;
		mergeContext();
	}
	
	public void delPropsWithPrefix(String prefix) {
		for(initParSeq(); hasMoreParNames();) {
			String parName = nextParName();
			if(parName.startsWith(prefix))
				delProperty(parName);
		} // for
	} //

	public Properties getPropsWithPrefix(String prefix) {
		// Takes only the first value of each matching parameter.
		Properties result = new Properties();
		for(initParSeq(); hasMoreParNames();) {
			String parName = nextParName();
			if(parName.startsWith(prefix))
				result.setProperty(parName,getVal(parName));
		} // for
		return result;
	} //

	public IMSession getSession(){
		return m_is;
	} // getSession()


	// values from the file do not override request params unless leaveNewValues is set
	private void mergePropsFile(String filename,boolean leaveNewValues) {
		// Each line of a file value becomes one element, with a trailing \r stripped.
		// StringTokenizer drops empty lines, so "a\r\nb" becomes ["a","b"], and an empty value
		// becomes an empty array.
		IMProperties props = new IMProperties();
		props.recRead(filename);
		
		Enumeration enum1 = props.keys();
		// The list is reused for every key. toArray builds a fresh array each time, so stored
		// entries do not share it.
		List vals = new ArrayList();
		while(enum1.hasMoreElements()) {
			String key = (String)enum1.nextElement();
			if(!(m_params.containsKey(key) && !leaveNewValues)){
				String val = props.getProperty(key);
				StringTokenizer st = new StringTokenizer(val,"\n");
				vals.clear();
				while(st.hasMoreTokens()){
					String fileValue = st.nextToken();
					if(fileValue.endsWith("\r")){
						fileValue = fileValue.replaceFirst("\r$", ""); //line ends with '\r' (let's remove it)
					}
					vals.add(fileValue);
				}
				m_params.put(key, (String[])vals.toArray(new String[]{}));
			}
		} // while
	}
	
	private void mergePropsFileWOFilters(String filename,boolean leaveNewValues) {
		IMProperties props = new IMProperties();
		props.recRead(filename);

		Enumeration enum1 = props.keys();
		List vals = new ArrayList();
		while(enum1.hasMoreElements()) {
			String key = (String)enum1.nextElement();
			// This works like mergePropsFile, except that qf_ keys and the two list-container keys
			// are never taken from the file.
			if(!(key.startsWith("qf_") || key.equals("cCompoundLists") || key.equals("cContainerLists") ||  (m_params.containsKey(key) && !leaveNewValues))){
				String val = props.getProperty(key);
			StringTokenizer st = new StringTokenizer(val,"\n");
				vals.clear();
				while(st.hasMoreTokens()){
					String fileValue =  st.nextToken();
					if(fileValue.endsWith("\r")){
						fileValue = fileValue.replaceFirst("\r$", ""); //line ends with '\r' (let's remove it)
					}
					vals.add(fileValue);
				} 
				m_params.put(key, (String[])vals.toArray(new String[]{}));
			} 
		} // while
	}
	
	/**
	 * The copy is shallow: the value arrays are the same objects as in the live table.
	 */
	public Hashtable<String,String[]> getParTable() { return new Hashtable<String,String[]>(m_params); }

	public boolean isEmpty() { return m_params.isEmpty(); }

	public boolean initParSeq(HttpServletRequest request) {
		m_parSeq = request.getParameterNames();
		return m_parSeq.hasMoreElements();
	}

	public boolean initParSeq() {
		// Points the shared cursor at the table's own keys. Callers in this class ignore the
		// return value.
		m_parSeq = m_params.keys();
		return m_params.isEmpty();
	}

	public boolean hasMoreParNames() { return m_parSeq.hasMoreElements(); }

	public String nextParName() { return (String) m_parSeq.nextElement(); }

	void buildSet(HttpServletRequest request) {
		// Records the HTTP method and stores each request parameter's values array under its name.
		m_method = request.getMethod();
		initParSeq(request);
		while(hasMoreParNames()) {
			String currName = nextParName();
			m_params.put(currName, request.getParameterValues(currName));
		} // while
	} // buildSet

	// PUBLIC: it is useful to know whether a parameter is in request
	public boolean exist(String parName) {
		return m_params.containsKey(parName);
	} // exist

	// PUBLIC
	public int size(String parName) {
		// Returns -1 both for an empty table and for a missing name, so callers compare against an
		// index rather than against zero.
		if(isEmpty())              return -1;
		if(exist(parName)) return m_params.get(parName).length;
		return -1;
	} // size

	// PUBLIC: get parValues[parIndex]
	public String getVal(String parName, int parIndex) {
		if(parIndex < 0)          return null;
		// For example, with a=["x","y"], getVal("a",1) gives "y" and getVal("a",2) gives null.
		if(size(parName) > parIndex) return m_params.get(parName)[parIndex];
		return null;
	} // getVal()

	// PUBLIC: get Val in its most common usage (Val == parVal[0])
	public String getVal(String parName) {
		if(size(parName) > 0) return m_params.get(parName)[0];
		return null;
	} // getVal()

	// PUBLIC
	public String getVal(String parName,String valIfNull) {
		if(size(parName) > 0)	return m_params.get(parName)[0];
		return valIfNull;
	} // getVal()

	// PUBLIC
	public String[] getVals(String parName) {
		// Returns null when the table is empty or the name is absent.
		if(isEmpty()) return null;
		return m_params.get(parName);
	} // getVals()

	// PUBLIC
	public String digUpVal(String parName, int parIndex) {
		// falls back to the expanded list parameters if the request lacks the value
		if(parIndex < 0) return null;
		// Uses the live table first. Only when the name is missing there does it consult the
		// expanded copy.
		String[] vals = digUpVals(parName);
		if(vals != null && vals.length > parIndex) return vals[parIndex];
		return null;
	} // digUpVal()

	// PUBLIC
	public String digUpVal(String parName) {
		return digUpVal(parName,0);
	} // digUpVal()

	// PUBLIC
	public String digUpVal(String parName,String valIfNull) {
		String result = digUpVal(parName);
		if(result == null) return valIfNull;
		return result;
	} // digUpVal()

	private void createExpandedParams() {
		// expandList writes into m_params. So the live table is copied first, expansion runs with
		// a fresh descriptor, the expanded table is kept, and the saved copy and the original
		// descriptor are put back. The calling IMRequest therefore sees no change. expandList()
		// uses m_is, so this needs the session constructor.
		if(m_expanded_params == null) {
			Hashtable<String,String[]> saved_params = new Hashtable<String,String[]> (m_params);
			ListDescriptor saved_listDesc = m_listDesc;
			m_listDesc = new ListDescriptor();
			m_listDesc.process(null, this);
			expandList();
			m_listDesc = saved_listDesc;
			m_expanded_params = m_params;
			m_params = saved_params;
		}
	} // createExpandedParams()
	// PUBLIC
	public String[] digUpVals(String parName) {
		String[] vals = getVals(parName);
		if(vals == null) {
			createExpandedParams();
			// m_params is swapped in temporarily so that getVals reads the expanded table, and the
			// original is restored right after.
			Hashtable<String,String[]> params_copy = m_params;
			m_params = m_expanded_params;
			vals = getVals(parName);
			m_params = params_copy;
		} // if
		return vals;
	} // digUpVals()

	//===============================================
	// Output methods
	//===============================================

	public String passAsForm(String nameList){
		return passAsForm(nameList,',');
	}

	public String passAsForm(String nameList, char delimiter){
		StringBuffer sb = new StringBuffer();

		if(isEmpty()) return "\n<!-- Empty request! for passAsForm() -->\n";

		if(nameList==null || "".equals(nameList)) return "\n<!-- Empty parNamesList! for passAsForm() -->\n";
		sb.append("\n");
		// Names are emitted in list order. For example, "a,b" with a=["x","y"] and b absent gives
		// two inputs for a, because size returns -1 for b.
		StringTokenizer st = new StringTokenizer(nameList,String.valueOf(delimiter));
		while(st.hasMoreTokens()){
			String next = st.nextToken();
			for(int i = 0;i<size(next);i++){

				sb
				.append("<INPUT TYPE='HIDDEN' NAME='")
				.append(next)
				.append("' VALUE='")
				.append(Helper.htmlEncode(getVal(next,i))).append("'>\n");
			}
		} // while
		return sb.toString();
	} // passAsForm()

	// PUBLIC
	public String passAsFormAll() {
		return passAsFormExcept("",',');
	} // passAsFormAll()

	// PUBLIC
	public String passAsFormExcept(String parNamesList) {
		return passAsFormExcept(parNamesList, ',');
	}

	// PUBLIC
	public String passAsFormExcept(String parNamesList, char delimiter) {
		if(isEmpty())  return "\n<!-- Empty request! -->\n";
		if(parNamesList == null) parNamesList = "";
		Properties except = new Properties();
		StringTokenizer st = new StringTokenizer(parNamesList, String.valueOf(delimiter));
		while(st.hasMoreTokens()) except.setProperty(st.nextToken(), "");
		StringBuffer buff = new StringBuffer("\n");
		// This walks the shared cursor, and the output order follows the Hashtable's key order,
		// not the request's order.
		for(initParSeq(); hasMoreParNames();) {
			String currName = nextParName();
			if(except.containsKey(currName)) continue;
			for(int i=0; i<size(currName); i++) {                    
				buff.append("<INPUT TYPE='HIDDEN' NAME='").append(Helper.htmlEncode(currName)).append("' VALUE='").append(Helper.htmlEncode(getVal(currName,i))).append("'>\n");
			} // for
		} // for
		return buff.toString();
	} // passAsFormExcept()

	// PUBLIC
	public String passParamsExcept(String parNamesList, char delimiter) {
		if(isEmpty())  return "";
		if(parNamesList == null) parNamesList = "";
		Properties except = new Properties();
		StringTokenizer st = new StringTokenizer(parNamesList, String.valueOf(delimiter));
		while(st.hasMoreTokens()) except.setProperty(st.nextToken(), "");
		StringBuffer buff = new StringBuffer();
		for(initParSeq(); hasMoreParNames();) {
			String currName = nextParName();
			if(except.containsKey(currName)) continue;
			// For example, a=["1","2"] and b=["3"] give "a=1&a=2&b=3&" in key order, always with a
			// trailing ampersand.
			for(int i=0; i<size(currName); i++) {
				buff.append(currName).append('=').append(Helper.URLEncode(getVal(currName,i))).append('&');
			} // for
		} // for
		return buff.toString();
	} // passParamsExcept()

	// PUBLIC
	public String passParamsExcept(String parNamesList) {
		return passParamsExcept(parNamesList, ',');
	}

	/**
	 * Shared by every instance. It is only changed inside the synchronized static method, which
	 * serialises increments on the class lock.
	 */
	private static long COUNTER = 0;

	private static synchronized String createUniqueName(String userName, String uniqueID) {
		// Tries names until no file exists. For example, with the counter at 5, if Context_5
		// exists but Context_6 does not, the method returns Context_6 and leaves the counter at 7.
		String res = "Context_" + (COUNTER++);
		while (true) {
			File file = new File(IMEnv.getEnv("USERS_DATA") + "/" + userName + "/Session_" + uniqueID + "/" + res + ".rec");
			if (!file.exists()) {
				break;
			}
			else {
				res = "Context_" + (COUNTER++);
			} // if 
		} // while
		return res;
	} //

	// PUBLIC
	public String passAsFileExcept(String context, String exceptParamsString) {
		File baseDir = new File(IMEnv.getEnv("USERS_DATA") + "/" + m_user + "/Session_" + m_sessionID);
		// remove the session directory when the session id is derived from the user name
		if(m_sessionID.equals(m_user + ".sid")){
			Helper.removeDirectoryRecursively(baseDir.getAbsolutePath());
		}

		Set exceptParams = new HashSet();
		if(exceptParamsString != null){
			StringTokenizer st = new StringTokenizer(exceptParamsString, ",");
			while(st.hasMoreTokens()){
				// Names are trimmed, so "a, b" excludes both a and b.
				exceptParams.add(st.nextToken().trim());
			}//while
		}//if

		IMProperties p = new IMProperties();
		for(Enumeration e = m_params.keys(); e.hasMoreElements();){
			String key = (String)e.nextElement();

			if(exceptParams.contains(key)) continue; // skip parameters from the 'except' list

			String[] values = (String[])m_params.get(key);
			// Multiple values are joined with newlines, which is the inverse of mergePropsFile.
			// For example, ["a","b"] becomes "a\nb", and an empty array becomes "".
			String valueToWrite = "";
			if(values.length > 0) {
				valueToWrite = values[0];
				for(int i = 1;i<values.length;i++){
					valueToWrite += "\n" + values[i];
				}
			}
			p.setProperty(key, valueToWrite);
		} // for
		// if m_user is NULL, look it up in the DB by m_sessionID
		if (m_user == null && m_sessionID != null) {
			// When several rows exist, only the row with the latest SIGNON is used. An
			// SQLException is ignored and leaves m_user null, which leads to the exception below.
			String query = "select USERID from Session where SID=? Order by SIGNON DESC";
			try {
				PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
				ps.setString(1, m_sessionID);
				ResultSet rs = ps.executeQuery();
				if (rs.first()) {
					m_user = rs.getString("USERID");
				} // if
			} catch (SQLException ex) {} // try
		} // if
		if (m_user != null && m_sessionID != null) {
			// A null name asks for a fresh unique name in this session's directory.
			if (context == null) {
				context = createUniqueName(m_user, m_sessionID);
			} // if
			m_context = context;   //get the current context to each request so that
								   // when it is needed later, we can access the original context
			String contextFile = getContextFileName(context);
			// When the session directory is absent, the shell script is run with the user name and
			// HOME before the file is written.
			if (!baseDir.exists()) {
				String cmd[] = new String[2];
				String[] envVariables = new String[1];
				cmd[0] = IMEnv.getEnv("CASES_HOME") + "/removesessiondirs.sh";
				cmd[1] = m_user;
				envVariables[0] = "HOME=" + IMEnv.getEnv("HOME");
				Helper.runCommandEx(cmd, envVariables);
			}
			// The return value is the context name, which the caller passes on so that a later
			// request can merge this file.
			p.recWrite(contextFile);
			return context;
		}
		else {
			throw new RuntimeException("Error: userName and/or sessionID is NULL! (" + m_user + ", " + m_sessionID + ")");
		}//if
	} // passAsFileExcept()

	// PUBLIC
	public String passAsFile(String context) {
		return passAsFileExcept(context,null);
	}

	public void save() {
		// Rewrites the current context file. If m_context is null, it creates a new file and
		// adopts its name.
		passAsFile(m_context);
	}

	public String getQueryString(){
		// This and the other accessors delegate to the servlet request, so they need one of the
		// request-based constructors.
		return m_request.getQueryString();
	}
	public String getRequestURI(){
		return m_request.getRequestURI();
	}

	public java.util.Enumeration<String> getParameterNames(){
		// Returns the keys of the live table only, never the expanded ones.
		return m_params.keys();
	}

	public java.util.Set<String> digUpParameterNames(){
		// The expanded table is built on the first call. The returned set is a live view of that
		// table.
		createExpandedParams();
		return m_expanded_params.keySet();
	}

	public String getRemoteAddr(){
		return m_request.getRemoteAddr();
	}

	public javax.servlet.http.HttpServletRequest getHttpRequest(){
		return m_request;
	}

	public String toString() {
		// Produces one line per parameter, in the form name->"values", with the values rendered by
		// Helper.array2String.
		StringBuffer b = new StringBuffer("");
		Enumeration keys = m_params.keys();
		String key,value;
		while (keys.hasMoreElements()) {
			key=(String)keys.nextElement();
			value=Helper.array2String(m_params.get(key));
			b.append(key+"->\""+value+"\", "+"\n");
		} // while
		return b.toString();
	} // toString
} // class IMRequest
