package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
	@todo implement editable, selectable etc (per field)
*/

public class DBLayoutDataSource implements LayoutDataSource{
	
	//constants for multi validated
	private static final int NOT_VALIDATED=0,SINGLE_VALIDATED=1,MULTI_VALIDATED=2;
	//name of the form prefix
	public static final String FORMFIELDPREFIX="_FFP_";

	private IMSession m_is;
	private  List<Properties>  m_rows;
	private int m_validated=NOT_VALIDATED;//multivalidation implies multiple rows already loaded  
	private boolean m_isEditable=true;
		
	private String m_table,m_idField,m_joinField;
	//all table which were joinedWith
	private Map<String,DBLayoutDataSource> ownJoinTables;
	//map is filled by all instances !
	private Map<String, DBLayoutDataSource> allJoinTables;
	private DBLayoutDataSource m_parent;
	//try to free some memory - we need only m_parent's m_fieldsMap
	private Properties m_fieldsMap;
	// new model: one entry to fill the form
	private DBLDSEntry m_dbldsEntry;
	// the current Record associated with the entry
	private DBLDSRecord m_currentRec; 
	//index of the current row
	private int m_irowPointer;

	/**
	 * @return all tables involved in this entry
	 */
	public Set<String> getAllTables() {
		if(m_parent!=null)
		{
			return m_parent.getAllTables();
		}
		else{
			return allJoinTables.keySet();
		}		
	}
	public DBLDSEntry getEntry(){
		if(m_parent!=null)
			return m_parent.getEntry();
		else
			return m_dbldsEntry;
	}
	public void setEntry(DBLDSEntry dbldsEntry)
	{
		if(m_parent!=null)
		{
			m_parent.setEntry(dbldsEntry);
			return;
		}
		m_dbldsEntry=dbldsEntry;
		// Resetting the root pointer sets the current record to the entry's root and re-points all
		// children.
		setRepeatPointer(0);		
	}
	//table can be embedded
	public DBLayoutDataSource(IMSession is, DBLayoutDataSource parent,String tablename,String idField,String rowID)
	{
		m_is=is;
		m_table=tablename;
		// Without an explicit id field, exactly one of the table's columns must be in
		// AUTOINCFIELDS; zero or several matches throw.
		if(idField!=null)
			m_idField=idField;
		else
		{
			//make idField to one of the _AUTO fields
			//find intersection
			Set fields=new HashSet();
			fields.addAll(IMBaseFieldManager.AUTOINCFIELDS);
			fields.retainAll(IMBaseFieldManager.getColidSet(tablename));
			if(fields.size()==1)
				m_idField=(String)fields.iterator().next();
			else
				throw new RuntimeException("ID field could not be detected in DBLayoutDataSource.");
		}
		if(parent!=null)
		{
			// A child joins on the second element of the first common field pair between parent
			// and child table.
			m_joinField=((String[])IMBaseFieldManager.getCommonFields(parent.m_table,m_table).get(0))[1];
		}
		else
			m_joinField=m_idField;
		m_parent=parent;
		ownJoinTables=new HashMap<String, DBLayoutDataSource>();
		//all instances share the same allJoinTables Map:
		if(parent==null)
		{
			allJoinTables=new HashMap<String, DBLayoutDataSource>();
			allJoinTables.put(tablename,this);
		}
		else
		{
			// Every instance in one tree shares the root's table map and field cache, so lookups
			// by plain table name work from any node.
			allJoinTables=parent.allJoinTables;
		}
		//system singleton for non-embedded instances
		m_fieldsMap=(parent==null?new Properties():parent.m_fieldsMap);
		m_rows=new ArrayList<Properties>();		
		m_irowPointer=0;
		if(rowID!=null)
		{
			//with this constructor, we need these fields after construction
			loadData(new String[]{rowID},false);
		}
	}
	
	public String getTableFor(String field)
	{
		// Caches the first joined table that has the field. allJoinTables is a HashMap, so if
		// several tables have it, which one wins is not fixed. If none matches, null is returned
		// and nothing is cached.
		if(! m_fieldsMap.containsKey(field))
		{
			Set tables = IMFieldManager.staticGetTableNames(field);
			if(tables==null)
				throw new RuntimeException("field "+field+" does not have a descriptor");
			Iterator i=allJoinTables.keySet().iterator();
			while(i.hasNext())
			{
				String t=(String)i.next();
				if(tables.contains(t))
				{
					m_fieldsMap.setProperty(field,t);
					break;
				}
			}
		}
		return m_fieldsMap.getProperty(field);
	}
	
	//binds the value of a quoted (char) column as a statement parameter
	private static String bind(String quote,String val,List<String> params)
	{
		if(quote.length()==0)
			return val;
		params.add(val);
		return "?";
	}
	private static PreparedStatement prepare(String sql,List<String> params) throws SQLException
	{
		PreparedStatement ps=IMEnv.getDB().prepareStatement(sql);
		for(int k=0;k<params.size();++k)
			ps.setString(k+1,params.get(k));
		return ps;
	}
	private static void closeStatement(PreparedStatement ps)
	{
		if(ps==null)
			return;
		try{
			ps.close();
		}
		catch(SQLException e){}
	}
	
	/**
	 * load data of rows with the join field val = one of the passed datas (creates SELECT * from m_table where m_joinField in (id0, id1, id2, ...))
	 */
	private void loadData(String [] data,boolean multi)
	{
		m_rows.clear();	
		// An empty request, or a single null id from an unset parent value, clears the rows
		// without querying and still counts as loaded.
		if(data.length==0||(data.length==1&&data[0]==null))
		{
			//do not query the database in this case
			m_validated=multi?MULTI_VALIDATED:SINGLE_VALIDATED;
			setRepeatPointer(0);//invalidates the children
			return;
		}
		List<String> params=new ArrayList<String>();
		StringBuffer sql=new StringBuffer("select * from "+m_table+(m_joinField==null?"":" where "+IMFieldManager.staticGetDbName(m_joinField)+" in ("+bind("'",data[0],params)));
		for(int k=1;k<data.length;++k)
			sql.append(", "+bind("'",data[k],params));
		sql.append(")");
		PreparedStatement ps=null;
		try{
			ps=prepare(sql.toString(),params);
			ResultSet r=ps.executeQuery();
			while(r.next())
			{
					Properties row=new Properties();
				int j=r.getMetaData().getColumnCount();
					for(int i=1;i<=j;++i)
					{
						// Null columns are left out, so getProperty falls back to its default for
						// them.
						if(r.getString(i)!=null)
							row.setProperty(r.getMetaData().getColumnName(i),r.getString(i));
					}
					m_rows.add(row);
			}				
		}
		catch(SQLException e)
		{			
			// On an SQL error the rows read so far are kept and the state below is still set to
			// loaded, so the query is not retried until the state changes.
			Helper.DEBUG("DBLayoutDataSource.loadData","query "+sql+" caused Exception: "+Helper.throwable2String(e));
		}
		finally{
			closeStatement(ps);
		}
		m_validated=multi?MULTI_VALIDATED:SINGLE_VALIDATED;
		// A multi load only serves getAllValues0, which walks all rows itself, so the pointer and
		// children are left alone.
		if(!multi)
			setRepeatPointer(0);
		else
			;//does not invalidate!
	}
	/**
	 * put values to cache to enable caching of updating values
	 * for checking if values are new in case of SQLUpdate
	 * Use with caution!
	 */
	public void setRow(String rowID,Properties values)
	{
		// Reloads this row from the database first, so this throws for embedded instances. The
		// given values then overwrite the loaded ones.
		setRowID(rowID);
		if(m_rows.size()==0)
			m_rows.add(new Properties());
		Properties row=m_rows.get(0);
		Enumeration en=values.keys();
		while(en.hasMoreElements())
		{
			String key=(String)en.nextElement();
			String val=values.getProperty(key);		  	
			String dbName=IMBaseFieldManager.staticGetDbName(key);
			// A comma in the db name marks a composite column; the value is split at '_' and
			// paired in order, and extra tokens on either side are dropped.
			if(dbName.indexOf(',')==-1)
				row.setProperty(dbName, val);
			else{
				StringTokenizer depSyncFields=new StringTokenizer(dbName,",");
				IMStringTokenizer depSyncValues=new IMStringTokenizer(val,'_');
				while(depSyncFields.hasMoreTokens()&&depSyncValues.hasMoreTokens())
				 row.setProperty(depSyncFields.nextToken(),depSyncValues.nextToken());
			}
		}
	}
	public void setRowID(String id)
	{
		if(m_parent!=null)
			throw new RuntimeException("this method must not be called for embedded instances");
		Helper.DEBUG("DBLayoutDataSource.setRowID","rowID="+id);
		loadData(new String[]{id},false);
	}
	//This calls the method on  its children
	protected void invalidate()
	{
		// The root table is never reloaded through validate, so it must not be marked unloaded.
		if(m_parent==null)
			throw new RuntimeException("DBLayoutDataSource of main table should not be in invalidated state.");
		else
			m_validated=NOT_VALIDATED;
		invalidateChildren();
	}
	private void invalidateChildren()
	{
		for(String tablename:ownJoinTables.keySet())
		{
			DBLayoutDataSource dblds=ownJoinTables.get(tablename);
			// With an entry, children re-point at their first record under the new parent record;
			// without one they are marked unloaded and reload lazily, recursively down the tree.
			if(getEntry()!=null)
			{
				dblds.setRepeatPointer(0);
			}
			else
				dblds.invalidate();
		}
		
	}
	/* tries to validate (load the data from the database)
	* only if this table has a parent (we never validate the entire database!)
	*/
	protected void validate(boolean multi)
	{
		// Only children load themselves, only without an entry, and only when the loaded state
		// differs from the requested one; single and multi states differ, so switching between
		// them reloads.
		if((m_parent!=null)&&(getEntry()==null)&&(m_validated!=(multi?MULTI_VALIDATED:SINGLE_VALIDATED)))
		{			
			String [] data=null;
			if(multi)
			{
				data=m_parent.getAllValues0(m_joinField);
			}
			else
				data=new String[]{m_parent.getValue0(m_joinField,null)};
			loadData(data,multi);			
		}
	
	}
	
	public String getParentOf(String table){
		DBLayoutDataSource dblds=getJoinDataSource(table);
		return dblds.m_parent==null?null:dblds.m_parent.getTable();
	}

	/**@return the instance associated with table table. otherwise return null*/
	protected DBLayoutDataSource getJoinDataSource(String table)//simply returns the tabledatasource of this table tableName
	{
		// A dotted path is resolved one segment at a time from left to right; an unknown segment
		// ends in null.
		int i=table.indexOf('.');
		if(i==-1)
		{
					if(m_table.equals(table))
						return this;
					else
						return allJoinTables.get(table);
		}
		else
		{
			String basetable=table.substring(0,i);
			String nexttable =table.substring(i+1);
			try{
					return getJoinDataSource(basetable).getJoinDataSource(nexttable);	
			}
			catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
			{
				//maybe construct a RuntimeException here, 
				//because this kind of exceptions should never happen in normal use
				//theese are programming errors
				Helper.DEBUG("DBLayoutDataSource.loadData","could not find "+basetable+" joined to "+basetable);
				//!RETURN NULL!
				return null;
			}
		}
	}
	/**
		add another table for joining. 
		@param tablename the name of the leftJoin's right partner
	*/
	protected void addJoinTable(String tablename,String idField)//add a table tablename with idField idField
	{
			DBLayoutDataSource child=new DBLayoutDataSource(m_is,this,tablename,idField,null);
			ownJoinTables.put(tablename,child);
			// Table names must be unique in the whole tree, not just under one parent.
			if(allJoinTables.containsKey(tablename))
				throw new RuntimeException("Joining a table multiple times is not allowed.");
			allJoinTables.put(tablename,child);
	}
	public Set<String> getJoinedTableNames()
	{
		return ownJoinTables.keySet();
	}
	public void addJoinTable(String path,String tablename,String idField)
	{
		try{		
				getJoinDataSource(path).addJoinTable(tablename,idField);
		}
		catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
		{
				Helper.DEBUG("DBLayoutDataSource.addJoinTable","Tabletoadd:"+tablename+" IDField:"+idField);
				Helper.DEBUG("DBLayoutDataSource.addJoinTable","invalid table name/path: "+path+" "+Helper.throwable2String(e));
		}
	}
	public String getTable()
	{
			return m_table;
	}
	public String getIDField()
	{
			return m_idField;
	}
	/**
		@todo more exact than the IDField
	*/
	public String getIDFieldVal()
	{
			return getValue0(m_idField,null);
	}
	/**
	 * Parses the layout written by composeFormInputName: _FFP_<table>_<encoded rowID>__<fieldID>_.
	 * Example: table "t", rowID "ab", field "f" is "_FFP_t_2p_2q__f_". Any text before the prefix
	 * is ignored; any malformed part returns null.
	 */
	public static FieldInstancePointer decomposeFormInputName(String s)//throwable
	{
		if(s==null)
			return null;
		int i=s.indexOf(FORMFIELDPREFIX);//_FFP_
		if(i<0)
			return null;
		s=s.substring(i+FORMFIELDPREFIX.length());
		i=s.indexOf('_');
		// The table ends at the first '_', so a table name holding '_' cannot round-trip; i<1 also
		// rejects an empty table name.
		if(i<1)
			return null;
		String table=s.substring(0,i);
		s=s.substring(i+1);
		// The encoded key only uses single '_' separators, so the first "__" marks its end. An
		// empty key decodes to "", not null.
		i=s.indexOf("__");
		if(i<0)
			return null;
		String key=maxRadDecode(s.substring(0,i));
		if(key==null)
			return null;
		s=s.substring(i+2);
		i=s.indexOf('_');
		if(i<0)
			return null;
		String fieldID=s.substring(0,i);
		return new FieldInstancePointer(table,key,fieldID);
	}
	public static String field2COLID(String s)
	{
		// Input that is not a form input name is returned unchanged.
		String ret=s;
		FieldInstancePointer fip=decomposeFormInputName(s);
		if(fip!=null)
			ret=(fip).m_sfieldID;
		return ret;
	}
	public static String field2Table(String s)
	{
		FieldInstancePointer fip=decomposeFormInputName(s);			
		if(fip!=null)
			return fip.m_stable;
		return null;
	}
	
	public static String composeFormInputName(FieldInstancePointer fip)
	{
		return FORMFIELDPREFIX+fip.m_stable+'_'+maxRadEncode(fip.m_srowID)+"__"+fip.m_sfieldID+'_';
	}

	/**
	 * Each char becomes its code in base 36, joined by single '_', so the result contains no "__"
	 * and can sit in a form name. Example: "ab" gives 97 -> "2p" and 98 -> "2q", so "2p_2q". Null
	 * or empty gives "".
	 */
	private static String maxRadEncode(String plain)
	{
		if(plain==null||plain.length()==0)
			return "";
		StringBuffer ret=new StringBuffer(3*plain.length());
		ret.append(Integer.toString(plain.charAt(0),36));
		for(int i=1;i<plain.length();++i)
			ret.append("_"+Integer.toString(plain.charAt(i),36));
		return ret.toString();
	}
	/**
	 * StringTokenizer skips empty tokens, so stray double separators are tolerated. A token that
	 * is not base 36 makes the whole key null.
	 */
	private static String maxRadDecode(String coded) {
		StringBuffer ret=new StringBuffer(coded.length());
		StringTokenizer st=new StringTokenizer(coded,"_");
		while(st.hasMoreTokens())
		{
			try{
				ret.append((char)Integer.parseInt(st.nextToken(),36));
			}
			catch(NumberFormatException e)
			{
				return null;
			}
		}
		return ret.toString();
	}
	//form
	public String getFormInputName(String table,String field)
	{
		// The name embeds the table's current id value, so it depends on where that table's
		// pointer stands.
		FieldInstancePointer fip=new FieldInstancePointer(table,getJoinDataSource(table).getIDFieldVal(),field);
		return composeFormInputName(fip);
	}
	//repeat we count only the first?? there should be only 1 implementation (maybe for repeated tables)
	protected int getRepeatCount()//getRepeatCount gets validated, if neccessary (that is: if no setrepeatpointer was invoked)
	{
		// In entry mode the root always has one record and a child counts the records under its
		// parent's current record, or 0 when there is none. Otherwise the rows are loaded on
		// demand.
		if(getEntry()!=null){
			if(m_parent==null)//rootTable
				return 1;
			else{
				if(m_parent.m_currentRec==null)
					return 0;
				return m_parent.m_currentRec.m_children.get(m_table).size();
			}
		}
		validate(false);
		return m_rows.size();
	}	
	public int getRepeatCount(String table)//getRepeatCount gets validated, if neccessary (that is: if no setrepeatpointer was invoked)
	{
		try{
			return getJoinDataSource(table).getRepeatCount();		
		}
		catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
		{
				Helper.DEBUG("DBLayoutDataSource.getRepeatCount","invalid table name/path: "+table);
				return -1;
		}
	}
	protected int getRepeatPointer()
	{
		return m_irowPointer;
	}
	public int getRepeatPointer(String table)
	{
		try{
				return getJoinDataSource(table).getRepeatPointer();
		}
		catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
		{
				Helper.DEBUG("DBLayoutDataSource.getRepeatPointer","invalid table name/path: "+table);
				return -1;
		}
	}
	//should be overwritten -> validate -> update JoinTables 
	protected void setRepeatPointer(int i) 
	{
		//update the currentRec!
		if(getEntry()!=null)
		{
			if(m_parent==null)
			{
				// The root record is the only one in entry mode, so only index 0 is allowed.
				if(i!=0)
					throw new RuntimeException("Setting repeat pointer other than 0 for the root record is senseless.");
				m_currentRec=getEntry().getRootRecord();
			}
			else{
				m_currentRec=null;
				if(m_parent.m_currentRec!=null)
					try{	
						m_currentRec=m_parent.m_currentRec.m_children.get(m_table).get(i);
					}
					catch(IndexOutOfBoundsException e){}
			}
		}
		// Loading happens before the pointer moves, because loadData itself resets the pointer to
		// 0. Children are then invalidated so they reload against the newly current row.
		validate(false);
		this.m_irowPointer=i;
		//call children!!
		invalidateChildren();
	}
	public void setRepeatPointer(String table,int i)
	{
		try{
			getJoinDataSource(table).setRepeatPointer(i);
		}
		catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
		{
				Helper.DEBUG("DBLayoutDataSource.setRepeatPointer","invalid table name/path: "+table);
		}
	}
	//session
	public IMSession getSession()
	{
		return m_is;
	}
	//value
	public String getValue(String table,String field) {
		return getValue(table,field,null);
	}
	public String getValueDef(String itemName, String def) {
		String tab=getTableFor(itemName);
		if(tab==null)
			return null;
		else
			return getValue(tab,itemName,def);
	}
	public String getValue(String itemName)
	{
		return getValueDef(itemName,null);
	}
	protected String getValue0(String itemName, String def)
	{
		return getValue0(itemName,def,true);
	}
	protected String getValue0(String itemName,String def,boolean check) {		
		if(getEntry()!=null)
			return m_currentRec.getCurrentValue(itemName,def);
		if(check)
			validate(false);
		// Past the last row this returns null, not def.
		if(m_irowPointer>=m_rows.size())
			return null;//def??
		String dbName = IMFieldManager.staticGetDbName(itemName);
		if(dbName.indexOf(',')<0)
			return m_rows.get(m_irowPointer).getProperty(dbName, def);
		StringTokenizer st = new StringTokenizer(dbName,",");
		StringBuffer dependentValues=new StringBuffer();
		boolean hasValues=false;
		// Each part gets a leading '_' and the first one is stripped, so missing parts leave empty
		// slots. Example: db name "a,b" with a="1" and b missing gives "_1_", returned as "1_".
		// def is returned only when every part is missing.
		while(st.hasMoreTokens())
		{
			dependentValues.append("_");
			String val=m_rows.get(m_irowPointer).getProperty(st.nextToken());
			if(val!=null)
			{
				dependentValues.append(val);
				hasValues=true;
			}
		}
		String ret=hasValues?dependentValues.substring(1):def;
		return ret;
	}
	protected String[] getAllValues0(String itemName)
	{
		validate(true);
		List ret=new ArrayList();
		// The pointer is moved temporarily and restored. check=false keeps getValue0 from doing a
		// single load, which would replace the multi rows and reset the pointer.
		int irpOld=m_irowPointer;
		m_irowPointer=0;
		while(m_irowPointer<m_rows.size())
		{
			String val=getValue0(itemName,null,false);
			// Null values are skipped, so the result can be shorter than the row count.
			if(val!=null)
				ret.add(val);
			++m_irowPointer;
		}
		m_irowPointer=irpOld;
		return (String[])ret.toArray(new String[]{});
	}
	
	public String getValue(String table,String field,String def)
	{
			if(table==null)
				return getValueDef(field,def);
			
			try{
					return getJoinDataSource(table).getValue0(field,def);
			}
			catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
			{
					Helper.DEBUG("DBLayoutDataSource.getValue",Helper.toString(e));
					Helper.DEBUG("DBLayoutDataSource.getValue","table:"+table+" field:"+field);
					return def;
			}
	}
	public String[] getAllValues(String table,String field)
	{
			try{
					return getJoinDataSource(table).getAllValues0(field);
		    }
		    catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
			{
					Helper.DEBUG("DBLayoutDataSource.getAllValues","invalid table name/path: "+table);	
			}
			return new String[]{};
	}
	public String[] getAllValues(String field)
	{
		return getAllValues(getTableFor(field),field);
	}
	protected void setEditable(boolean isEditable)
	{
			m_isEditable=isEditable;	
	}
	public void setEditable(String table,boolean isEditable)
	{
			try{
				getJoinDataSource(table).setEditable(isEditable);	
			}
			catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
			{
					Helper.DEBUG("DBLayoutDataSource.setEditable","invalid table name/path: "+table);
			}
	}
	protected boolean isEditable(String table)
	{
			return m_isEditable;	
	}
	public boolean isEditable(String table,String field)
	{
			try{
							return getJoinDataSource(table).isEditable(field);
			}
			catch(NullPointerException e)//this should not happen with well proofed layouts, so we do not do this assertion every time
			{
					Helper.DEBUG("DBLayoutDataSource.isEditable","invalid table name/path: "+table);
					return true;//print a warning?
			}
	}
	
	public boolean existsRecord(String table,String skey)
	{
			String idField=getJoinDataSource(table).getIDField();
			List<String> params=new ArrayList<String>();
			String existsQuery="select * from "+table+" where "+IMFieldManager.staticGetDbName(idField)+"="+bind("'",skey,params);
			PreparedStatement ps=null;
			try{
                ps = prepare(existsQuery,params);
                ResultSet r = ps.executeQuery();
                return r.next();
			}
			catch(SQLException e)
			{
					Helper.DEBUG("DBLayoutDataSource.existsRecord","existsQuery="+existsQuery);
					Helper.DEBUG("DBLayoutDataSource.existsRecord",Helper.throwable2String(e));
					return false;
			}
			finally{
					closeStatement(ps);
			}
	}
	public boolean deleteRecord(String table,String skey)
	{
			String idField=getJoinDataSource(table).getIDField();
			List<String> params=new ArrayList<String>();
			String deleteSql="delete from "+table+" where "+IMFieldManager.staticGetDbName(idField)+"="+bind("'",skey,params);
			PreparedStatement ps=null;
			try{
                ps = prepare(deleteSql,params);
                // Returns true even if no row matched the key.
                ps.executeUpdate();
                return true;
			}
			catch(SQLException e)
			{
					Helper.DEBUG("DBLayoutDataSource.deleteRecord","deleteSql="+deleteSql);
					Helper.DEBUG("DBLayoutDataSource.deleteRecord",Helper.throwable2String(e));
					return false;
			}	
			finally{
					closeStatement(ps);
			}
	}
	/**
		@param formdata non-null Map(String[3] table, rowID and field -> String[2] oldDbValue and dbValue)
	*/
	public boolean applyFormData(Map<String[],String[]> formdata)
	{
		//merge SQLUpdates (probably they all belong to one ID)
		Map<String,Map<String,Properties>> updates=new HashMap<String,Map<String,Properties>>();
		for(String[] pointer:formdata.keySet())
		{
			String[] values=formdata.get(pointer);
			// Unchanged values are skipped, except when the old value is "", which is always
			// written. Entries for the same table, row and field overwrite one another in the
			// grouping below.
			if((values[0]==values[1])&&(!"".equals(values[0])))
				continue;
			IMType t=IMType.getTypeForColid(pointer[2]);
			String dbValue=t.canonize(values[1]);
			if((t.canonize(values[0]).equals(dbValue))&&(!"".equals(values[0])))
			{
				continue;//skip NO-OP-Updates
			}
			if(!updates.containsKey(pointer[0]))
				updates.put(pointer[0],new HashMap<String,Properties>());//table->(id->(field->value))
			Map torefs=updates.get(pointer[0]);
			if(!torefs.containsKey(pointer[1]))
				torefs.put(pointer[1],new Properties());
			Properties toref=(Properties)torefs.get(pointer[1]);
			toref.setProperty(pointer[2],dbValue);
		}
		for(String tab:updates.keySet())
		{
				String idField=getJoinDataSource(tab).getIDField();
				String sql;
				Map updates0=updates.get(tab);
				for(String keyValue:(Set<String>)updates0.keySet())
				{

					// The key's existence decides between update and insert; existsRecord reports
					// false on an SQL error, which leads to an insert.
					boolean recordExists=existsRecord(tab,keyValue);
					Properties setters=(Properties)updates0.get(keyValue);
					{
						String stype="";
						List<String> params=new ArrayList<String>();
						if(recordExists)
						{
							StringBuffer upaar=new StringBuffer();
							for(Enumeration en=setters.keys();en.hasMoreElements();)
							{
								String current_col=(String)en.nextElement();											
								String pre_stype=IMFieldManager.staticIsChar(current_col)?"'":"";
									String current_col_db=IMFieldManager.staticGetDbName(current_col);
									String val=(String)setters.getProperty(current_col);
									Helper.DEBUG("ApplyFormdata","dbName:"+current_col_db);
									if(current_col_db.indexOf(",")<0)
										upaar.append(", "+IMFieldManager.staticGetDbName(current_col)+'='+bind(pre_stype,val,params));
									else{
										IMStringTokenizer columnNames=new IMStringTokenizer(current_col_db,',');
										IMStringTokenizer columnValues=new IMStringTokenizer(val,'_');
										while(columnNames.hasMoreTokens())
										{
											String columnValue;
											// In an update, composite columns without a matching
											// value are set to "".
											if(columnValues.hasMoreTokens())
												columnValue=columnValues.nextToken();
											else
												columnValue="";
											String assignment=", "+columnNames.nextToken()+'='+bind(pre_stype,columnValue,params);
											upaar.append(assignment);
											Helper.DEBUG("ApplyFormdata","Appended:"+assignment);
										}
									}
							}
							// The key is bound after all setter values, matching its position as
							// the last '?' in the statement.
							sql="update "+tab+" set"+upaar.substring(1)+" where "+IMFieldManager.staticGetDbName(idField)+'='+bind("'",keyValue,params);
							Helper.DEBUG("ApplyFormdata","update:"+sql);
						}
						else
						{
							StringBuffer namespart=new StringBuffer(setters.size()*10);
							StringBuffer valspart=new StringBuffer(setters.size()*15);
							for(Enumeration en=setters.keys();en.hasMoreElements();)
							{
								String current_col=(String)en.nextElement();					
								String pre_stype=IMFieldManager.staticIsChar(current_col)?"'":"";
								String current_col_db=IMFieldManager.staticGetDbName(current_col);
								String val=(String)setters.getProperty(current_col);
								if(current_col_db.indexOf(",")<0) //independent Fiels
								{
									namespart.append(","+current_col_db);
									valspart.append(","+bind(pre_stype,val,params));
								}
								else //One field is dependent to another one DbFIelds are given as current_col_db, the multiple data as val
								{
									IMStringTokenizer columnNames=new IMStringTokenizer(current_col_db,',');
									IMStringTokenizer columnValues=new IMStringTokenizer(val,'_');
									// In an insert, composite pairs stop at the shorter list, so
									// unmatched columns are left out.
									while(columnNames.hasMoreTokens()&&columnValues.hasMoreTokens())
									{
										namespart.append(","+columnNames.nextToken());
										valspart.append(","+bind(pre_stype,columnValues.nextToken(),params));
									}
								}							
							}
							sql="insert into "+tab+" ("+namespart.substring(1)+") values ("+valspart.substring(1)+")";
						}
						PreparedStatement ps=null;
						try{
								ps=prepare(sql,params);
								ps.executeUpdate();
						}
						catch(SQLException e)
						{
								Helper.DEBUG("DBLayoutDataSource.applyFormData","SQLUpdate="+sql);
								Helper.DEBUG("DBLayoutDataSource.applyFormData",Helper.throwable2String(e));
								// Stops at the first failing statement; statements already run in
								// this call are not undone here.
								return false;
						}
						finally{
								closeStatement(ps);
						}
					}
				}
		}
		return true;
	}
	/**
	* @param table the name of the table (or the path to it, relative to this datasource)
	*/
	public String getIDFieldVal(String table)
	{
		return getJoinDataSource(table).getIDFieldVal();
	}

}
