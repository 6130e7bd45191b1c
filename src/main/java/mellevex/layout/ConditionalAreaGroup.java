package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.validator.Validator;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConditionalAreaGroup extends AreaGroup {
	
	private static final Map<String, Object> VALIDPROPS;
	private static final List<String> PROPSLIST = new ArrayList<String>();
	
	//Names of properties
	private static final String CONDITION = "condition";		//property key for condition
	
	//Values for condition
	private static final String ISFINAL = "isfinal";
	private static final String ISNOTFINAL = "isnotfinal";
	private static final String FIELDCHECK = "fieldcheck";
	private static final String TYPEIS = "Type_Is_";			//add fulltype to this string
	private static final String SHOWREPORT = "showreport";
	
	private static final String FIELDID = "fieldid";			//property key for fieldid, used in fieldcheck
	private static final String FILTERSTR = "filterstr";		//property key for filter string, used in fieldcheck
	private static final String FIELDVR = "fieldvr";			//property key for vr, used in fieldcheck
	private String source;								//source of the field
	private String field;								//4 digit hex field id
	
	static{	//static initialization
		VALIDPROPS = new HashMap<String, Object>();
		
		Map<String, Set<String>> partTypeMap = new HashMap<String, Set<String>>();	//set of allowed part types of an arealayout
		for( int i = 0; i < LAYOUTTYPES.size(); i++ ){
			String tmp = LAYOUTTYPES.get(i);
			partTypeMap.put(tmp, new HashSet<String>());
			if("notify".equals(tmp)){	//don't add any type for notify layouts
				continue;
			}
			partTypeMap.get(tmp).add("normal");
			partTypeMap.get(tmp).add("editonly");
			partTypeMap.get(tmp).add("viewonly");
			partTypeMap.get(tmp).add("printfriendly");
		}
		partTypeMap.get("report").add("addendum");
		partTypeMap.get("report").add("external");
		partTypeMap.get("notify").add("study");
		partTypeMap.get("notify").add("normal");
		partTypeMap.get("schPatient").add(TYPEPATINSURER);
		partTypeMap.get("schPatient.CheckIn").add(TYPEPATINSURER);
		
		VALIDPROPS.put("parttype", partTypeMap);
		PROPSLIST.add("parttype");
		
		
		Map<String, Set<String>> conditionMap = new HashMap<String, Set<String>>();	//set of allowed conditions for an arealayout
		for( int i = 0; i < LAYOUTTYPES.size(); i++ ){
			String tmp = LAYOUTTYPES.get(i);
			if(!tmp.equals(getShortLayoutType(tmp))){	//don't allow subtypes, only main types
				continue;
			}
			conditionMap.put(tmp, new HashSet<String>());
			conditionMap.get(tmp).add(FIELDCHECK);
			if(SUBTYPEMAP.containsKey(tmp)){
				Iterator<String> skit = SUBTYPEMAP.get(tmp).iterator();
				while(skit.hasNext()){
					conditionMap.get(tmp).add(TYPEIS + skit.next());
				}
			}
		}
		conditionMap.get("report").add(ISFINAL);
		conditionMap.get("report").add(ISNOTFINAL);
		conditionMap.get("notify").add(SHOWREPORT);
		VALIDPROPS.put("condition", conditionMap);
		PROPSLIST.add("condition");
		
		VALIDPROPS.put("fieldid", "");
		PROPSLIST.add("fieldid");
		
		VALIDPROPS.put("filterstr", "");
		PROPSLIST.add("filterstr");
		
		VALIDPROPS.put("fieldvr", "");
		PROPSLIST.add("fieldvr");
		
		Set<String> placements = new HashSet<String>();
		placements.add("horizontal");
		placements.add("vertical");
		VALIDPROPS.put("placement", placements);
		PROPSLIST.add("placement");
		VALIDPROPS.put("contentStyleClass", "");
		PROPSLIST.add("contentStyleClass");
		VALIDPROPS.put("bgcolor", "");
		PROPSLIST.add("bgcolor");
		VALIDPROPS.put("border", new Long(0));
		PROPSLIST.add("border");
		VALIDPROPS.put("padding", new Long(0));
		PROPSLIST.add("padding");
		VALIDPROPS.put("spacing", new Long(0));
		PROPSLIST.add("spacing");
		VALIDPROPS.put("id", "");
		PROPSLIST.add("id");
	}
	
	//constructor
	public ConditionalAreaGroup(LayoutPart parent){
		super(parent, VALIDPROPS);
	}
	
	/* (non-Javadoc)
	 * @see mellevex.layout.AreaGroup#check()
	 */
	public void check() throws IMException{
		super.check();
		String id = getID();
		if( id == null ){
			id = "";
		} else {
			id = " " + id;
		}
		//[BEGIN] Check condition
		String cond = getProperty(CONDITION);
		if(cond == null){	//property must be there
			throw new IMException("A ConditionalAreaGroup must have a condition.");
		}
		if( (cond.equals(ISFINAL) || cond.equals(ISNOTFINAL)) && this.isInType("external") ){	//both contradict with external
			throw new IMException("This kind of condition ("+cond+") has no meaning in az external block.");
		}
		if(FIELDCHECK.equals(cond)){	//check fieldid
			String fidp = getProperty(FILTERSTR);	//filter & fielvr don't have default values, getProperty(FILTERSTR, "") would be unnecessary
			if( fidp == null || fidp.length() == 0 ){	//must have field id and filterstr in fieldcheck mode
				throw new IMException("The fieldcheck condition needs the " + FILTERSTR + " parameter to be set.");
			}
			fidp = getProperty(FIELDID);
			if( fidp == null || fidp.length() == 0 ){	//must have field id and filterstr in fieldcheck mode
				throw new IMException("The fieldcheck condition needs the " + FIELDID + " parameter to be set.");
			}
			int idx = fidp.indexOf("_");
			if( idx < 0 ){      //non table prefixed ID, determine potential tables
				if(fidp.length() != 4){	//must be a 4 digit hex number
					throw new IMException("Property \"" + FIELDID + "\" is malformed in ConditionalAreaGroup" + id + ": " + fidp);
				} else {
					field = fidp;
					Set<String> tables = IMBaseFieldManager.staticGetTableNames(field);
					if(tables == null || tables.size() < 1){	//didn't get any table name
						throw new IMException("Property \"" + FIELDID + "\" is malformed in ConditionalAreaGroup" + id + ": " + fidp);
					} else {							//get the first table from the set if there are more
						source = tables.iterator().next();
					}
				}
			} else {
				source = fidp.substring(0, idx);
				field = fidp.substring(idx+1);
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see mellevex.layout.AreaGroup#generateXML(java.lang.String)
	 */
	public String generateXML(String indentation){
		return generateXML(indentation, "conditionalareagroup");
	}

	/* (non-Javadoc)
	 * @see mellevex.layout.LayoutPart#parseXML(java.lang.String, java.io.BufferedReader)
	 */
	public void parseXML(String compositeLine, BufferedReader in) throws IMException {
		parseXML(compositeLine, in, "conditionalareagroup", VALIDPROPS);
	}
	/* (non-Javadoc)
	 * @see mellevex.layout.LayoutPart#getHtml(java.lang.String, java.lang.String, mellevex.layout.datasource.LayoutDataSource, java.lang.String)
	 */
	public String getHtml(String loggedInId, String accessMode, LayoutDataSource da, String indentation){
		if( !this.isVisible(accessMode, da) ){
			return "<!--non-visible...-->";
		}
		return super.getHtml(loggedInId, accessMode, da, indentation);
	}
	/* (non-Javadoc)
	 * @see mellevex.layout.AreaGroup#isVisible(java.lang.String, mellevex.layout.datasource.LayoutDataSource)
	 */
	protected boolean isVisible(String accessMode, LayoutDataSource da){
		//check if anything belonging to this part matches the condition
		if(accessMode.equals("xml editing")){	//we want to see everything in xml editor
			return true;
		}
		String condition = getProperty(CONDITION);
		if( condition.equals(ISFINAL) && (!((ReportDataSource)da).isFinal()) ){
			return false;
		}
		if( condition.equals(ISNOTFINAL) && ((ReportDataSource)da).isFinal() ){
			return false;
		}
		if( SHOWREPORT.equals(condition) && (!((NotifyDataSource)da).showReport()) ){
			return false;
		}
		if( condition.equals(FIELDCHECK) ) {	//analyze fieldcheck
			try {
				check();
			} catch (IMException exc) {
				Helper.DEBUG("ConditionalAreaGroup.check", Helper.throwable2String(exc));
			}
			String fv = da.getValue(source, field);
			String filterStr = getProperty(FILTERSTR, "");	//empty filter string if not set
			String vr = "";									//default vr for the current field
			if(da instanceof DBLayoutDataSource || "study".equals(source)){	//if our data source is a DBLayoutDataSource or the field is a study field
				try{
					vr = IMBaseFieldManager.staticGetVR(field);							//use internal field manager
				} catch( Throwable t ) {}	//ignore
			}
			IMType type = IMType.getTypeFor(getProperty(FIELDVR, vr));	//Type for our vr
			boolean match = type.isMatching(Helper.htmlDecode(filterStr), fv, false);	//if it's matching or not (without maxocc checking)
			return match;
		}
		if( condition.startsWith(TYPEIS) ){
			return (TYPEIS + this.getRoot().getFullLayoutType()).equals(condition);
		}
		return super.isVisible(accessMode, da);
	}

	/**
	 * Constructs a properties dialog form for this part
	 */
	public String getPropertiesForm(String indentation, IMSession sess){
		return getPropertiesForm(indentation, sess, VALIDPROPS, PROPSLIST);
	}

	/* (non-Javadoc)
	 * @see mellevex.layout.LayoutPart#checkMandatory(mellevex.layout.validator.Validator)
	 */
	public void checkMandatory(Validator validator){
		if(!this.isVisible("editonly", validator.getDataSource())){
			return;
		}
		super.checkMandatory(validator);
	}
}
