package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.InputMacro;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
	This is the LabelMacro that handles generic Labels showing values
	from the Database
	<P>The colid for generic database can be given as follows:
	<UL>
	 <LI><em>colid</em>
	 <LI><em>table_colid</em>
	</ul>
	If the colid is present in more than one table, the tablename
	has to be given together with the colid.
	
*/

public class GenericDBLabelMacro extends LabelMacro {
	public static final String LABELMACROTYPE = "genericLabelMacro"; /**< The property key 
		       in the colid's <TT>types</TT> configuration file defining a macro
		       that replaces the default display of the field.*/
	
	private String m_sTableName;
	private String m_sColid;
	private String m_sDbName;
	private IMType m_colType;
	private InputMacro m_mSlaveMacro = null; //macro defined in the type configuration
  private String m_sMacroSignature = ""; //parameter configuration (to monitor changes for management of slave macro)
	
  private String getMacroSignature() {
  		return IMEnv.getConfigProperties(
  				IMEnv.getEnv("CONF")+"/types/"+m_sColid+".cfg",
  				IMEnv.getEnv("CLASSES_HOME")+"/mellevex/types/config/"+m_sColid+".cfg")
  				.getProperty(LABELMACROTYPE,"");
  }
	/** Synchronizes slave macro to changes in the 
		type configuration.
		@throws mellevex.exception.IMException propagated by
				{@link Macro#getMacro(String,List,LayoutPart) getMacro} */
	private synchronized void syncMacro() throws IMException {
		if (m_parent instanceof Macro) {
			m_mSlaveMacro=null; //in slave always generate default text
			return;
		}	
		
		String s=getMacroSignature();
		if (s.length()>0) Helper.DEBUG("GenericDBLabelMacro","currentSignature: "+s);
		if (m_sMacroSignature.equals(s)) return; //unchanged
		m_sMacroSignature=s;
		if ("".equals(s)) {
			// means there shall be no slave macro
			m_mSlaveMacro=null;
		} else {
			List<Macro> macros=new ArrayList<Macro>();
			try {
					Macro.getMacro(s,macros,this);
			} catch (IMException e) {
					//wrap exception with useful information
					throw new IMException("The configuration for colid "
							+m_sColid+" generated the macro \""+s+"\" causing: "+e.getMessage());
			}
			m_mSlaveMacro=(InputMacro)macros.get(0);
		}
	}
	public GenericDBLabelMacro(LayoutPart p) {
		super(p);
	}
	
	public void checkProperties() throws IMException {
		int ind;
		
		String name=getID();
		String str=(name==null)?"":(" "+name);
		
		String s;
		
		String property="content";
		
		s = getProperty(property);
		if (s == null)
			throw new IMException("Required property \"" + property+ "\" missing in GenericDBLabelMacro"+str+"!");
		
		ind=s.indexOf("_");
		if (ind<0) { //colid without tablename
			m_sColid=s;
			m_sTableName=null;
		} else { //colid with tablename
			m_sTableName=s.substring(0,ind);
			m_sColid=s.substring(ind+1);
		}
		

		Set tnames=IMFieldManager.staticGetTableNames(m_sColid);
		if (tnames==null || tnames.size()<1) 
			throw new IMException("Unknown colid \""+m_sColid+"\" "+" in GenericDBLabelMacro"+str+"!");
		if (m_sTableName==null) { //tablename not present in the property and so was omitted
			if (tnames.size()>1) 
				throw new IMException("The field with colid \""+m_sColid+"\" is present in multiple tables"
															+"("+Helper.array2String(tnames.toArray())+") in GenericDBLabelMacro"
														 +str+"!");
			m_sTableName=(String)tnames.iterator().next();
		} else { //tablename provided in the property
			if (!tnames.contains(m_sTableName)) 
				throw new IMException("Invalid tablename \""+m_sTableName+"\" for colid \""+m_sColid+"\" "
															+"(valid ones are "+Helper.array2String(tnames.toArray())+") in GenericDBLabelMacro"
														 +str+"!");
		}
		m_sDbName=IMFieldManager.staticGetDbName(m_sColid);
		if (m_sDbName==null || m_sDbName.length()==0) 
			throw new IMException("DBNAME for colid \""+m_sColid+"\" "+"could not be found in GenericDBLabelMacro"
														 +str+"!");
		m_colType=IMType.getTypeForColid(m_sColid);
	}
	/** Init when the parent is known. NOP; the slave macro is loaded on demand in
	 * {@link #getHtml2(String,String,DBLayoutDataSource,String) getHtml2}.
	 */
	public void init() throws IMException {
	}
	
	public String getHtml(String block, String mode, LayoutDataSource source, String key) {
		if (source instanceof DBLayoutDataSource) {
			return getHtml2(block,mode,(DBLayoutDataSource)source,key);
		} else throw new RuntimeException("GenericDBLabelMacro should be used with a DBLayoutDataSource.");
	}
	public String getHtml2(String block, String mode, DBLayoutDataSource source, String key) {
		String out="";
    try { syncMacro();} catch (IMException e) { throw new RuntimeException(e.getMessage());}
    if (m_mSlaveMacro==null) { //no slave macro configured for this colid
    	String value=source.getValue(m_sTableName,m_sColid);
			out=m_colType.displayText(value);
    } else out=m_mSlaveMacro.getHtml(block,mode,source,key); //override through type
		return out;
	}
	/**
	* getStyleClass <br>
	* returns the required style class for this macro<br>
	* @return String <br>
	* @param key String <br>
	*/
	public String getStyleClass(String key) {
		return "LayoutLabel";
	}


}
