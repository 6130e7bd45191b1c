package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;

import java.util.HashMap;
import java.util.Map;

/** 
	Displays a date and a time field of the data source together.
	The <TT>content</TT> property has the form <i>source_datefield+timefield</i>.
 */
public class DateTimeLabelMacro extends LabelMacro {
	
	
	protected static final Map<String, Object> PROPERTYMAP = new HashMap<String, Object>();
	// *************************************************************************
	// Members

	private String source;
	private String dateField;
	private String timeField;
	

	public DateTimeLabelMacro(LayoutPart p) {
		super(p);
	}

	/**
	 * Splits the <TT>content</TT> property into source, date field and time field.
	 */
	public void checkProperties() throws IMException {
		int ind;
		
		String name=getID();
		String str=(name==null)?"":(" "+name);//to be used for error messages 

		String s;
		
		String property="content";
		
		s = getProperty(property);
		if (s == null)
			throw new IMException("Required property \"" + property+ "\" missing in DateTimeLabelMacro"+str+"!");
		
		// The split is at the first underscore, then at the first plus: "src_d+t" gives source
		// "src", date field "d" and time field "t". Empty parts are not rejected.
		ind=s.indexOf("_");
		if (ind<0)
			throw new IMException("Property \"" + property+ "\" is malformed in DateTimeLabelMacro"+str+": "+s);
		source=s.substring(0,ind);
		String fields=s.substring(ind+1);
		ind=fields.indexOf("+");
		if (ind<0)
			throw new IMException("Property \"" + property+ "\" is malformed in DateTimeLabelMacro"+str+": "+s);
		dateField=fields.substring(0,ind);
		timeField=fields.substring(ind+1);
	}

	/**
	 * @return java.lang.String
	 * @param block
	 *            java.lang.String
	 * @param mode
	 *            java.lang.String
	 * @param source
	 *            mellevex.layout.datasource.LayoutDataSource
	 * @param key
	 *            java.lang.String
	 */
	public String getHtml(String block, String mode, LayoutDataSource source, String key) {
		// Without a data source nothing is rendered.
		if (source==null) return null;
		
		// The parameter named source hides the field, so the field is reached through this.source.
		String v=source.getValue(this.source,dateField);
		String t=source.getValue(this.source,timeField);
		v=IMType.getTypeFor("DA").canonize(v);
		// The time is joined with an underscore only when present, so the combined value may hold
		// the date alone.
		if (t!=null) v+="_"+IMType.getTypeFor("TM").canonize(t);
		
		return IMType.getTypeFor("DA_TM").displayReport(v);
	}

	/**
	 * Init when the parent is known. NOP.
	 */
	public void init() throws IMException {}
}
