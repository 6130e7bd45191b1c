/*
 * Models a layout as a tree of parts that is read from XML-like text, rendered to HTML and edited
 * through HTML forms. The static getPart maps a tag name through CLASS_MAP to a subclass and
 * builds it by reflection with its parent. Each part keeps its attributes in a Properties bag,
 * checked against a per-class map of valid properties whose values are schemes (String, Long,
 * Float, Boolean, Set, or a Map keyed by layout type). Parsing runs through readLine, the subclass
 * parseXML, parseAttribute and checkAttribute. Editing runs through getPropertiesForm,
 * processPropertiesForm, checkAttribute and setProperty. IDs must be unique across the tree
 * reached through getRoot.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for every node kind: subclasses supply children, visibility, XML and HTML output and the
 * properties form, while this class holds properties, the parent link, ID handling, validation and
 * the editor's shared buttons.
 */
public abstract class LayoutPart
{
	/**
	 * Border colours for the XML editor view, indexed as [child parity][level % 5]: row 0 serves
	 * even-indexed children and row 1 odd ones. The static initializer at the end reassigns this
	 * with arrays holding the same strings.
	 */
	private static String[][]   BORDERS=		
  	 {
		{"#2222FF","#FF0000","#00FF00","#FF00FF","#B0B000"}, /* even child */
     	{"#11117F","#7F0000","#007F00","#7F007F","#585800"}  /* odd child */
	 };

	/**
	 * Darker variant of the border table, indexed the same way by getXMLDarkBorderColor.
	 */
	private static String[][]   DARKBORDERS=		
  	 {
		{"#0000FF","#E00000","#00E000","#E000E0","#A0A000"}, /* even child */
     	{"#00007F","#700000","#007000","#700070","#505000"}  /* odd child */
	 };

	/**
	 * Lighter variant of the border table, indexed the same way by getXMLLightBorderColor.
	 */
	private static String[][]   LIGHTBORDERS=		
  	 {
		{"#4444FF","#FF2222","#22FF22","#FF22FF","#B0B022"}, /* even child */
     	{"#22227F","#7F1111","#117F11","#7F117F","#585811"}  /* odd child */
	 };

    protected static final int
        XML_BORDER_WIDTH = 4;

	/**
	 * This is a compile-time false, so neither DEBUG(String) nor debug(String) prints anything.
	 */
	protected static final boolean
		DEBUG = false;

    /**
     * Created when the class loads, with the facility read from the environment.
     */
    protected static Syslog
        m_logger=new Syslog("LayoutPart",0,IMEnv.getEnv("LOG_FACILITY"));

	/**
	 * Shared by all parts and only ever increased; getID uses it to build "ID_n" names, and it
	 * also advances when a generated name is rejected.
	 */
	protected static int 
		IDCOUNTER=0;
	/**
	 * getFormElement puts this before every form field name. processPropertiesForm skips request
	 * parameters without it and strips it to recover the property name.
	 */
	private static final String
		FORMPREFIX="rty_";			
	/**
	 * Maps an element tag name to a class name for getPart; filled in the static initializer.
	 */
	private static final Properties CLASS_MAP;

    /**
     * Layout types a root can have. Dotted names such as "schOrder.CheckIn" share the short type
     * before the dot, as computed by getShortLayoutType.
     */
    public static final String
            REPORTLAYOUT="report",
            NOTIFYLAYOUT="notify",
            SCHPATIENTLAYOUT="schPatient",
            SCHPATIENTCHECKINLAYOUT="schPatient.CheckIn",
            SCHORDERLAYOUT="schOrder",
            SCHORDERCHECKINLAYOUT="schOrder.CheckIn",
            SCHORDERCHECKOUTLAYOUT="schOrder.CheckOut",
            SCHORDERCANCELLAYOUT="schOrder.Cancel",
            SCHFACILITYLAYOUT="schFacility",
            SCHDEVICELAYOUT="schDevice",
            SCHPROCEDURELAYOUT="schProcedure",
            SCHINSURERLAYOUT="schInsurer",
            SCHREFERRERLAYOUT="schReferrer",
            SCHLOGLAYOUT="schLog",
            SCHICD9LAYOUT="schICD9",
			SCHPRINTLAYOUT="schPrint";

	protected static final String
		PARTTYPE="parttype";
	/**
	 * Part types; REPEATING_TYPES marks addendum and external as repeating in report layouts and
	 * study as repeating in notify layouts.
	 */
	public static final String
		TYPEADDENDUM="addendum",
		TYPEEXTERNAL="external",
		TYPENORMAL="normal",
		TYPESTUDY="study";

	/**
	 * Read from the environment when the class loads, before the static initializer uses them as
	 * repeating part types for the scheduler layouts.
	 */
	public static final String
		TYPEPATINSURER=IMEnv.getEnv("SCHEDULERPATIENTINSURERTBL"),
		TYPEORDERREFERRER=IMEnv.getEnv("SCHEDULERORDERREFERRERTBL"),
		TYPEDEVPROC=IMEnv.getEnv("SCHEDULERDEVPROCTBL"),
		TYPEORDERINSURER=IMEnv.getEnv("SCHEDULERORDERINSURERTBL"),
		TYPECOMBPROC=IMEnv.getEnv("SCHEDULERCOMBPROCTBL"),
		TYPEPROCINTER=IMEnv.getEnv("SCHEDULERINTERTBL"),
	    TYPEPROCICD9=IMEnv.getEnv("SCHEDULERPROCEDUREICD9TBL");



	/**
	 * These mode strings equal VIEWING and EDITING below, just as TYPEPRINTFRIENDLY equals
	 * PRINTFRIENDLY, so a mode can be compared against either constant.
	 */
	public static final String
		TYPEEDITONLY="editonly",
		TYPEVIEWONLY="viewonly";
	protected static final String
		TYPEPRINTFRIENDLY="printfriendly";
	public static final String
        VIEWING="viewonly",
        PRINTFRIENDLY="printfriendly",
        EDITING="editonly",
        XMLEDITING="xml editing",
		BATCHAPPROVING="batch approving";
	public static final String
		FIRST_LINE_PREFIX="<?xml version=\"1.0\"";
	/**
	 * indent and unIndent add or remove exactly one of these units, so each unIndent must match an
	 * earlier indent.
	 */
	protected static final String
		HTML_INDENT="  ", XML_INDENT="  ";

	/**
	 * This node's attributes. setProperty removes a key when given null, so no key is ever mapped
	 * to null here.
	 */
	protected Properties
		properties=new Properties();

	/**
	 * Attribute names as they appear in the XML and in m_validProps.
	 */
	protected static final String
		STYLECLASS="styleClass",
		CONTENTSTYLECLASS="contentStyleClass",
            BGCOLOR="bgcolor",
            INNERCOLOR="innercolor",
            PADDING="padding",
            SPACING="spacing",
            HARRANGEMENT="horizontal_arrangement",
            VARRANGEMENT="vertical_arrangement",
            LEFT="left",
            RIGHT="right",
            CENTER="center",
            TOP="top",
            BOTTOM="bottom",
            HORIZONTAL="horizontal",
            VERTICAL="vertical",
            PLACEMENT="placement",
            COLCOUNT="colcount",
            BORDER="border",
            FONTSIZE="fontsize",
            FONTCOLOR="fontcolor",
            FONTBOLD="bold",
            FONTITALIC="italic",
		ID="id",
            LAYOUTTYPE="layouttype";

	/**
	 * Parallel lists: the entry at index i of LAYOUTTYPENAMES is the display name of the type at
	 * index i of LAYOUTTYPES. The static initializer fills both with 16 entries.
	 */
	public static final List<String>
		LAYOUTTYPES,
		LAYOUTTYPENAMES;
	/**
	 * Maps a short layout type to the full types that share it, itself included; only schPatient
	 * and schOrder have entries.
	 */
	public static final Map<String,Set<String>>
		SUBTYPEMAP;
	/**
	 * Maps each layout type to the part types that repeat in it. Every type in LAYOUTTYPES gets a
	 * set, possibly empty. A type not listed there has no set, and isRepeatingType then throws a
	 * NullPointerException.
	 */
	private static final Map<String,Set<String>>
		REPEATING_TYPES; 

	/**
	 * Per-key rendering settings shared by all parts; getRenderStuff creates each entry on first
	 * use.
	 */
	protected static Map<String,Properties>
		RENDERMAP;

    /**
     * Property name to scheme, as checkAttribute reads it. A null map turns off checking, so every
     * name and value is accepted.
     */
    protected final Map<String,Object>
		m_validProps;

	// Creates the LayoutPart subclass named by the element tag (or plain name) in si
	public static LayoutPart getPart(String si, LayoutPart P) throws IMException
	{
		// P must be non-null because it becomes the new part's parent, and only a LayoutRoot may
		// lack one.
		;;     DEBUG("getPart");
		// si is needed local and is argument so it can be messed with
        if(P==null)
            throw new RuntimeException("setting null parent is insane!!!");
		String
            s=si;
        // Null input or a line beginning with an XML comment yields no part rather than an error.
        if (s == null || s.trim().startsWith("<!--"))
            return null;
        if (s.trim().startsWith("<")){
            s=s.substring(1).trim();
            int
                il=s.indexOf(" "),
                ig=s.indexOf(">");
            if(ig<0)
                throw new IMException("Malformed XML element: \""+si+"\"");
            // The tag name ends at the first space, '/' or '>', whichever comes first. For
            // "<element/>" no space is found, so '/' at index 7 wins over '>' at 8, giving
            // "element". For "<areagroup id=\"a\">" the space at index 9 wins.
            if(il==-1||ig<il){
                il=s.indexOf("/");
                if(il==-1||ig<il)
                    il=ig;
            }
            if(il==-1)
                throw new IMException("Malformed XML element: \""+si+"\"");
            s=s.substring(0,il);
        }
		// Input not starting with '<' is taken whole as the tag name, for example "element".
		String
			ln=CLASS_MAP.getProperty(s);
		if (ln == null)
			throw new IMException("unknown class: " + s);
		try {
            // Each mapped class is built through its first declared constructor, with P as the
            // only argument, so that constructor has to take a single LayoutPart.
            return ((LayoutPart)Class.forName(ln).getDeclaredConstructors()[0].newInstance(new Object[]{P})) ;
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is reported as the checked IMException; the other reflection
            // failures below become unchecked RuntimeExceptions.
            throw new IMException("Class with name \"" + ln + "\" not found!");
		}
		catch(InstantiationException e)
        {
            throw new RuntimeException("Class with name \"" + ln + "\" could not be instantiated!");
        }
        catch(IllegalAccessException e)
        {
            throw new RuntimeException("Class with name \"" + ln + "\" cannot be accessed!");
        }
        catch(IllegalArgumentException e)
        {
            throw new RuntimeException("Class with name \"" + ln + "\" could not be instantiated!");
        }
        catch(InvocationTargetException e)
        {
            throw new RuntimeException("Class with name \"" + ln + "\" seems to have a messed up constructor set!");
        }
	}
	
	/**
	 * Returns the text before the first dot: "schOrder.CheckIn" gives "schOrder", and "report"
	 * comes back unchanged. A null argument throws a NullPointerException.
	 */
	public final static String getShortLayoutType(String lt){
		int
			i=lt.indexOf('.');
		if(i!=-1)
			return lt.substring(0,i);
		else
			return lt;
	}
	
	protected static void DEBUG(String txt){
		if(DEBUG)
			System.err.println(txt);
	}

	/**
	 * For example ("report","addendum") gives true and ("notify","addendum") gives false. type
	 * must be a key of REPEATING_TYPES.
	 */
	protected static final boolean isRepeatingType(String type, String partType){
		return REPEATING_TYPES.get(type).contains(partType);
	}
	
	protected static String getValue(String id, String type, LayoutDataSource lds){
		return lds.getValue(id,type);
	}

	/**
	 * The first call for a key stores an empty Properties. Later calls return that same object, so
	 * callers share state through it.
	 */
	protected static Properties getRenderStuff(String key){
		if(!RENDERMAP.containsKey(key))
			RENDERMAP.put(key,new Properties());
		return RENDERMAP.get(key);
	}
	
	/**
	 * 0 for the first, third and later odd-positioned entries, 1 for the second and fourth. This
	 * node has to be in its parent's child list: otherwise indexOf gives -1 and the colour lookups
	 * index out of bounds.
	 */
	protected int getChildParity(){
		return getParent().getChildren().indexOf(this)%2;
	}
	/**
	 * For example, the third child (index 2) at level 7 reads BORDERS[0][2], since 2%2 is 0 and
	 * 7%5 is 2.
	 */
	protected final String getXMLBorderColor(){
		return BORDERS[getChildParity()][getLevel()%5];
	}
	protected final String getXMLLightBorderColor(){
		return LIGHTBORDERS[getChildParity()][getLevel()%5];
	}
	protected final String getXMLDarkBorderColor(){
		return DARKBORDERS[getChildParity()][getLevel()%5];
	}
    /**
     * Builds a new root of the report type and writes it to fileName before returning it.
     */
    public static LayoutRoot createNewReport(String fileName)
			throws IOException, IMException {
		LayoutRoot
			lr=LayoutRoot.createLayoutRoot(REPORTLAYOUT);
		lr.save(fileName);
		return lr;
	}
	public static String indent(String dent) {
		;;     DEBUG("indent");
		return dent + HTML_INDENT;
	}
	/**
	 * Undoes one indent call: "    " becomes "  ". A string shorter than HTML_INDENT throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String unIndent(String dent) {
		;;     DEBUG("unIndent");
		return dent.substring(0, dent.length() - HTML_INDENT.length());
	}
	public static String indentXML(String dent) {
		;;     DEBUG("indent");
		return dent + XML_INDENT;
	}
	/**
	 * Undoes one indentXML call, with the same length precondition as unIndent.
	 */
	public static String unIndentXML(String dent) {
		;;     DEBUG("unIndent");
		return dent.substring(0, dent.length() - XML_INDENT.length());
	}

	/**
	 * Returns the next non-blank line with a trailing carriage return removed, inline comments cut
	 * out and surrounding whitespace trimmed. Returns null at end of input.
	 */
	public static String readLine(BufferedReader reader)
        throws IOException, IMException
	{
		;;       DEBUG("readLine");
		String
			line = reader.readLine();
		;;       DEBUG("Red line: " + line);
		if (line == null)
			return line;
		if (line != null)
		{
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
		}
		int
			sc = line.indexOf("<!--");
		// Only comments that start after column 0 are cut. For example "<a> <!-- x --> </a>"
		// becomes "<a>  </a>" before the trim. A line that begins with "<!--" is kept, and getPart
		// returns null for it.
		while (sc > 0)
		{
			int
				ec = line.indexOf("-->", sc);
			// A comment has to close on the line where it opens.
			if (ec < 0)
				throw new IMException("Unclosed comment detected in line: " + line);
			line = line.substring(0, sc) + line.substring(ec + 3, line.length());
			sc = line.indexOf("<!--");
		}
		line = line.trim();
		// Blank lines are skipped by recursion, one call per consecutive blank line.
		if (line.length() == 0)
			return readLine(reader);
		return line;
	}

    /**
     * Writes each pair with a leading space, so {id=x} gives " id=\"x\"". The order follows the
     * Properties key-set iteration, and values are inserted as stored.
     */
    protected static String props2attribs(Properties props){
        Iterator
            it=props.keySet().iterator();
        StringBuffer
            out=new StringBuffer();
        while(it.hasNext()){
            String
                next=(String)it.next();
            String
                val=props.getProperty(next);
            out.append(" "+next+"=\""+val+"\"");
        }
        return out.toString();
    }

	/**
	 * For example [a, b] gives "length=2\na\nb\n", and a null array gives "null".
	 */
	protected static String array2String(Object arr[]){
        if(arr==null)
            return "null";
		StringBuffer
			out=new StringBuffer("length="+arr.length+"\n");
		for (int i=0;i<arr.length;i++){
			out.append(arr[i]+"\n");
		}
		return out.toString();
	}

	protected static String array2String(boolean arr[]){
        if(arr==null)
            return "null";
		StringBuffer
			out=new StringBuffer("length="+arr.length+"\n");
		for (int i=0;i<arr.length;i++){
			out.append(arr[i]+"\n");
		}
		return out.toString();
	}

	protected LayoutPart		m_parent=null;

    /**
     * Only a LayoutRoot may be built without a parent. vp is kept as the same map object passed
     * in.
     */
    public LayoutPart(LayoutPart P, Map<String,Object> vp)
    {
    	if(P==null &&! (this instanceof LayoutRoot))
    		throw new RuntimeException("Non-root LayoutPart needs to have a parent.");
        setParent(P);
		m_validProps=vp;
    }

	/**
	 * Like the static form, but uses the layout type of this node's root.
	 */
	protected final boolean isRepeatingType(String partType){
		return REPEATING_TYPES.get(getRoot().getLayoutType()).contains(partType);
	}


    protected void debug(String dbg)
    {
        if (DEBUG)
        {
            System.err.println("/-" + this.getClass().toString());
            System.err.println("|- " + dbg);
            System.err.println("\\-");
        }
    }

	/**
	 * True only in print-friendly mode and when every ancestor also says true. An override that
	 * returns false at any ancestor turns the mode off for its whole subtree.
	 */
	protected boolean isTablelessMode(String mode, LayoutDataSource lds) {
		if(! TYPEPRINTFRIENDLY.equals(mode))
			return false;
		if(m_parent!=null && ! m_parent.isTablelessMode(mode,lds))
			return false;
		return true;
	}

    public String getProperty(String name){
		return properties.getProperty(name);
	}

	/**
	 * def is returned only when the key is absent; stored values are never null.
	 */
	public String getProperty(String name, String def) {
		String
			s=properties.getProperty(name);
		if(s!=null)
			return s;
		else return def;
	}

	/**
	 * Passing null removes the property, which is how processPropertiesForm clears a field left
	 * blank.
	 */
	public void setProperty(String name, String value) {
		if(value==null)
			properties.remove(name);
		else
			properties.setProperty(name,value);
	}

	/**
	 * The base returns null, so getEditorTD writes no class attribute unless a subclass overrides
	 * this.
	 */
	public String getStyleClass(String context) {
		return null;
	}

	/**
	 * innercolor wins over bgcolor on the same node, and either wins over anything inherited. For
	 * example, a node with only bgcolor set returns it even when its parent has innercolor. With
	 * neither set anywhere up the chain, the result is null.
	 */
	public String getBGColor() {
		String
			s=getProperty(INNERCOLOR);
		if (s!=null)
			return s;
		s=getProperty(BGCOLOR);
		if (s != null)
			return s;
		if(getParent()!=null)
			return m_parent.getBGColor();
		return null;
	}

	/**
	 * Set while getID is generating an ID for this node; a nested getID call during that time
	 * returns null.
	 */
	private boolean
		underGetID=false;

	/**
	 * Returns the stored id or generates "ID_<IDCOUNTER>" and stores it through setID. If setID
	 * rejects the name as taken, the counter has already moved on, so the retry tries the next
	 * number: with the counter at 5 and "ID_5" in use, the result is "ID_6".
	 */
	public String getID()
	{
		debug("getID");
		String
			id=getProperty(ID);
		if(id!=null)
			return id;
		if(!underGetID) {
			underGetID=true;
			id="ID_"+IDCOUNTER;
			IDCOUNTER++;
			try	{
				setID(id);
				underGetID=false;
				return id;
			} catch (IMException e) {
				underGetID=false;
				return getID();
			}
		} else {
			return null;
		}
	}

	/**
	 * With isSuperCall false, this searches the whole tree from the root. With true, it walks from
	 * this node up to the first LayoutRoot and asks each node. In the base version each step runs
	 * the same root-wide search, so the result matches the false case unless a subclass overrides
	 * it.
	 */
	protected boolean isIDinUse(String id,boolean isSuperCall){
		if(!isSuperCall)
			return getRoot().getDescendant(id)!=null;
		LayoutPart
			lp=this;
		while(!(lp instanceof LayoutRoot)){
			if(lp.isIDinUse(id,false))
				return true;
			lp=lp.m_parent;
		}
		return false;
	}

	/**
	 * Null removes the ID. Re-setting the current value returns early; otherwise getDescendant
	 * would find this node itself and report the ID as not unique.
	 */
	public void setID(String id) throws IMException
	{
		debug("setID");
		if(id==null)
			properties.remove(ID);
		else{
			if(id.equals(getProperty(ID)))
				return;
			if(getRoot().getDescendant(id)!=null)
				throw new IMException("LayoutPart.setID: ID \""+id+"\" is not unique!");
			properties.setProperty(ID,id);
		}
	}

	/**
	 * Falls back to numbered names: if "Name" and "Name (1)" are taken, the ID becomes "Name (2)".
	 */
	public void setPrefID(String id) throws IMException{
		if(getRoot().getDescendant(id)==null){
			setID(id);
			return;
		}
		int
			count=1;
		while(getRoot().getDescendant(id+" ("+count+")")!=null)
			count++;
		setID(id+" ("+count+")");
	}

	/**
	 * Recurses up through the parents; the base version throws at any node that has no parent.
	 */
	public LayoutRoot getRoot(){
		if(m_parent==null)
			throw new RuntimeException("null parent in "+this.getClass().getName());
		return getParent().getRoot();
	}

	/**
	 * Depth-first search that checks this node before its children in list order and returns the
	 * first match. A null id throws a NullPointerException.
	 */
	public LayoutPart getDescendant(String id){
		debug("getDescendant");
		if(id.equals(getProperty(ID)))
			return this;
		for(int i=0;i<getChildren().size();i++){
			LayoutPart
				LP=getChildren().get(i).getDescendant(id);
			if(LP!=null)
				return LP;
		}
		return null;
	}

	public void setParent(LayoutPart P)
	{
		m_parent=P;
	}

	/**
	 * A part with no parent is level 0 and its children are level 1.
	 */
	public int getLevel()
	{
		if(getParent()==null)
			return 0;
		else
			return getParent().getLevel()+1;
	}

	/**
	 * Checks this node, then its ancestors, for an AreaGroup whose type equals type. The walk ends
	 * only on a match or where an ancestor's own isInType stops it.
	 */
	public boolean isInType(String type){
		;;     DEBUG("isInType");
		if(this instanceof AreaGroup && type.equals(((AreaGroup)this).getType()))
			return true;
		return getParent().isInType(type);
	}

	public abstract void check() throws IMException;

	/**
	 * Each button is a link that calls doOper with an operation name and this node's ID.
	 * Helper.replace strips newlines from the image markup so the anchor stays on one line.
	 */
	protected String getEditButton(String indent,IMSession session){
		return indent+"<a href=\"JavaScript:doOper('edit', '"+getID()+"')\">"+Helper.replace(Button.getJsImage2(session,"edit",0,0,getAltPart("Edit this node")),"\n","")+"</a>\n";
	}

	protected String getDeleteButton(String indent,IMSession session){
		return indent+"<a href=\"JavaScript:doOper('delete', '"+getID()+"')\">"+Helper.replace(Button.getJsImage2(session,"delete",0,0,getAltPart("Delete this node")),"\n","")+"</a>\n";
	}

	protected String getFwdButton(String indent,IMSession session){
		return indent+"<a href=\"JavaScript:doOper('fwd', '"+getID()+"')\">"+Helper.replace(Button.getJsImage2(session,"forward",0,0,getAltPart("Swap this node with the next one")),"\n","")+"</a>\n";
	}

	protected String getBckButton(String indent,IMSession session){
		return indent+"<a href=\"JavaScript:doOper('bck', '"+getID()+"')\">"+Helper.replace(Button.getJsImage2(session,"get",0,0,getAltPart("Swap this node with the previous one")),"\n","")+"</a>\n";
	}

	/**
	 * Writes an empty anchor with id "<ID>_lnk" and an inline script that calls showCollapsed with
	 * the same ID.
	 */
	protected String getCollapseButton(String indent,IMSession session){
		return indent+"<a id=\""+getID()+"_lnk\" href=\"JavaScript:collapse('"+getID()+"')\"></a>\n"+
			indent+"<script language=javaScript>showCollapsed('"+getID()+"');</script>\n";
	}

	/**
	 * Passes false as the third addChild argument, while getNewSiblingButton passes this node's ID
	 * there and the parent's ID as the target.
	 */
	protected String getNewChildButton(String indent,IMSession session){
		return indent+"<a href=\"JavaScript:addChild('"+getRoot().getLayoutType()+"', '"+getID()+"', false)\">"+Helper.replace(Button.getJsImage2(session,"addElementFirst",0,0,getAltPart("Insert first node into this one")),"\n","")+"</a>\n";
	}

    /**
     * The inline script finds the anchor by its "<ID>_selLnk" id, so the id and the lookup have to
     * stay in step.
     */
    protected String getselectdButton(String indent, IMSession session){
        return indent+"<a id=\""+getID()+"_selLnk\" href=\"JavaScript:toggleNodeSelection('"+getID()+"')\""+
                getAltPart("toggle selection of this node")+
                "></a>\n"+
                indent+"<SCRIPT language=\"JavaScript\">"+
                "getImage2node(my_getelementbyid('"+getID()+"_selLnk'), '/imadmin/art/cross', 0, 0, '');"+
                "</SCRIPT>\n";
    }

	/**
	 * Needs a parent, because the new node is added to m_parent after this one.
	 */
	protected String getNewSiblingButton(String indent,IMSession session){
		return indent+"<a href=\"JavaScript:addChild('"+getRoot().getLayoutType()+"', '"+m_parent.getID()+"', '"+getID()+"')\">"+Helper.replace(Button.getJsImage2(session,"addElementAfter",0,0,getAltPart("Insert new node after this one")),"\n","")+"</a>\n";
	}

	protected abstract boolean isVisible(String mode, LayoutDataSource lds);
	public abstract void checkMandatory(Validator V);

	public abstract LayoutPart clone(LayoutPart p) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException;
	public abstract void init() throws IMException;

	public LayoutPart getParent()
	{
		return m_parent;
	}
	
	/**
	 * Compares identity with the first child, so the list must be non-empty: an empty list makes
	 * get(0) throw.
	 */
	public boolean isFirstChild(LayoutPart lp){
		List
			l=getChildren();
		if(l!=null)
			return lp==(LayoutPart)l.get(0);
		return false;
	}
	/**
	 * Unlike isFirstChild, an empty or null list gives false.
	 */
	public boolean isLastChild(LayoutPart lp){
		List
			l=getChildren();
		if(l!=null&&l.size()>0)
			return lp==(LayoutPart)l.get(l.size()-1);
		return false;
	}

	public abstract List<LayoutPart> getChildren();
	public abstract void addChild(String type, String id, IMRequest imreq) throws IMException;
	public abstract void removeChild(String id) throws IMException;
	public abstract void fwdChild(String id) throws IMException;
	public abstract void bckChild(String id) throws IMException;
	public abstract String generateXML(String indent);

	public abstract String getHtml(String ind, String pID, LayoutDataSource lds, String mode);

	public abstract String getPropertiesForm(String ind, IMSession sess);
	/**
	 * Applies every request parameter carrying FORMPREFIX as a property and returns one message
	 * per rejected value; an empty array means everything was applied.
	 */
	public String[] processPropertiesForm(HttpServletRequest request){
		debug("processPropertiesForm");
		List<String>
			errors=new ArrayList<String>();
		String
            par,val;
		for(Enumeration names=request.getParameterNames(); names.hasMoreElements(); ){
			par=(String)names.nextElement();
			if(!par.startsWith(FORMPREFIX))
				continue;
			val=request.getParameter(par);
			// A blank field becomes null. It skips validation and setProperty removes the
			// property, so clearing a field deletes the attribute.
			if(val.trim().equals(""))
				val=null;
			par=par.substring(FORMPREFIX.length());
            // A rejected value leaves the existing property untouched.
            if(val!=null && ! checkAttribute(par, val, m_validProps)){
				errors.add("Setting \""+par+"\" to \""+val+"\" failed (invalid value).");
            } else {
				setProperty(par,val);
			}
		}
		// Element content comes from the separate "elementContent" parameter, not from a prefixed
		// one.
		if(this instanceof Element){
			val=request.getParameter("elementContent");
			try {
				((Element)this).processContentFormPart(val);
			} catch (IMException e) {
				errors.add("Setting Element content failed: "+e.getMessage());
			}
		}
		return (String[])errors.toArray(new String[0]);
	}

	/**
	 * Builds a form posting cOp=save with this node's ID, the root's layout type, scroll positions
	 * and an optional cFileName. It has one row per name in propNames, in list order, then the
	 * buttons. Each indent has a matching unIndent so the markup nests evenly.
	 */
	protected String getPropertiesForm(String ind, IMSession sess, Map<String, Object> validProps, List<String> propNames){
		StringBuffer
			out=new StringBuffer(512);

		Iterator
			it=propNames.iterator();
		// Table with formview and contentview (Element only)
		out.append(ind+"<table border=1 cellspacing=0 cellpadding=3 bgColor=\"#cccccc\" width=\"100%\">\n");
		ind=indent(ind);
		out.append(ind+"<form method=post>\n");
		ind=indent(ind);
		out.append(ind+"<input type=hidden name=\"cOp\" value=\"save\">\n");
		out.append(ind+"<input type=hidden name=\"cID\" value=\""+getID()+"\">\n");
		out.append(ind+"<input type=hidden name=\"cLayoutType\" value=\""+getRoot().getLayoutType()+"\">\n");
		// Missing or empty scroll positions default to "0".
		String
			scrollx=sess.request.getParameter("scrollx");
		if(scrollx==null||scrollx.length()==0)
			scrollx="0";
		String
			scrolly=sess.request.getParameter("scrolly");
		if(scrolly==null||scrolly.length()==0)
			scrolly="0";
		out.append(ind+"<input type=hidden name=\"scrollx\" value=\""+Helper.htmlEncode(scrollx)+"\">\n");
		out.append(ind+"<input type=hidden name=\"scrolly\" value=\""+Helper.htmlEncode(scrolly)+"\">\n");
		out.append(getCFileNameLine(sess,ind));
		out.append(ind+"<tr>\n");
		ind=indent(ind);

		// Table with form
		out.append(ind+"<td>\n");
		ind=indent(ind);
		out.append(ind+"<table border=1 cellspacing=0 cellpadding=3 bgColor=\"#cccccc\" width=\"100%\">\n");
		ind=indent(ind);
		while(it.hasNext()){
			out.append(ind+"<tr>\n");
			String
				key=(String)it.next();
			out.append(getFormElement(indent(ind),key,validProps.get(key)));
			out.append(ind+"</tr>\n");
		}

		// Save/Apply/Cancel
		out.append(ind+"<tr>\n");
		ind=indent(ind);
		out.append(ind+"<td colspan=2 align=center>\n");
		ind=indent(ind);
		// Save appears only when the root has a short XML file name and the current request
		// carries a non-empty cFileName; Apply and Cancel always appear.
		if(getRoot().getShortXmlFileName()!=null){
			if(sess.imRequest.getVal("cFileName","").length()>0)
				out.append(ind+Button.getJsInputButton(sess,"Save","saveType","save")+"&nbsp;&nbsp;&nbsp;&nbsp;\n");
		}
		out.append(ind+Button.getJsInputButton(sess,"Apply","saveType","apply")+"&nbsp;&nbsp;&nbsp;&nbsp;\n");
		out.append(ind+Button.getJsInputButton(sess,"Cancel","saveType","cancel")+"\n");
		ind=unIndent(ind);
		out.append(ind+"</td>\n");
		ind=unIndent(ind);
		out.append(ind+"</tr>\n");
		ind=unIndent(ind);
		out.append(ind+"</table>\n");

		// Content view of Element
		if(this instanceof Element){
			out.append(ind+"<td>\n");
			ind=indent(ind);
			out.append(((Element)this).getContentFormPart(ind));
			ind=unIndent(ind);
			out.append(ind+"</td>\n");
		}

		// Closing table with formview and contentview (Element only)
		ind=unIndent(ind);
		out.append(ind+"</tr>\n");
		ind=unIndent(ind);
		out.append(ind+"</form>\n");
		ind=unIndent(ind);
		out.append(ind+"</table>\n");
		return out.toString();
	}

	/**
	 * Chooses the widget from the scheme. A Map is first narrowed by the root's layout type. A Set
	 * gives a drop-down, a Boolean a clickable image, and anything else, including a missing
	 * scheme, a text field with the HTML-encoded value.
	 */
	private String getFormElement(String ind, String key, Object valueClass){
		if(valueClass instanceof Map) // interpret per layoutType
			valueClass=((Map)valueClass).get(getRoot().getLayoutType());
		;;     debug("getFormElement");
		String
			value=getProperty(key);
		StringBuffer
			out=new StringBuffer(ind+"<td>"+key+": </td>\n");
		out.append(ind+"<td>\n");
		ind=indent(ind);
		// Set of valid values
		if(valueClass instanceof Set&&valueClass!=null){
			out.append(ind+"<select name=\""+FORMPREFIX+key+"\">\n");
			Iterator
				it=((Set)valueClass).iterator();
			ind=indent(ind);
			// The empty "------" option is preselected when the property is unset, and submitting
			// it clears the property.
			out.append(ind+"<option value=\"\""+(value==null?" selected":"")+"> ------\n");
			while(it.hasNext()){
				String
					nv=((String)it.next()).toString();
				out.append(ind+"<option value=\""+nv+"\""+(nv.equals(value)?" selected":"")+"> "+nv+"\n");
			}
			ind=unIndent(ind);
			out.append(ind+"</select>\n");
			ind=unIndent(ind);
			out.append(ind+"</td>\n");
			return out.toString();
		}
		// boolean type
		if(valueClass instanceof Boolean){
			boolean
				val="true".equals(value);
			// The hidden field starts as the negation of the stored value, and the inline toggleCB
			// call below runs once when the page loads.
			out.append(ind+"<input type=hidden name=\""+FORMPREFIX+key+"\" id=\""+FORMPREFIX+key+"\" value=\""+!val+"\">\n");
			out.append(ind+"<img src=\"/imadmin/art/check.gif\" id=\""+FORMPREFIX+key+"_img\" onclick=\"toggleCB('"+FORMPREFIX+key+"')\">\n");
			out.append(ind+"<script langage=javascript>toggleCB('"+FORMPREFIX+key+"');</script>\n");
			ind=unIndent(ind);
			out.append(ind+"</td>\n");
			return out.toString();
		}
		// Anything that can go into a text input field
		if(value==null)
			value="";
		return out.append(ind+"<input type=text name=\""+FORMPREFIX+key+"\" value=\""+Helper.htmlEncode(value)+"\"></td>\n").toString();
	}

    /**
     * Puts alt in single quotes without encoding; callers here pass only fixed strings.
     */
    private String getAltPart(String alt)
    {
        return " alt='" +alt+"' title='"+alt+"'" ;
    }

	/**
	 * Builds one table cell with two rows. The first row has the error icon and the ID, plus a
	 * collapse link for an AreaGroup and a selection toggle unless the parent is the root. The
	 * second row has the buttons: back unless first child, edit always, delete and new-sibling
	 * unless the parent is the root, new-child for an AreaGroup, and forward unless last child.
	 * Needs a parent.
	 */
	protected String getEditorTD(String indIn,IMSession sess)
	{
		debug("getEditorTD("+indIn+",sess)");
		String
			bgc=getBGColor(),
			sc=getStyleClass(XMLEDITING);
		StringBuffer
			out=new StringBuffer(indIn+"<td"+(bgc==null?"":" bgcolor=\""+bgc+"\"")+(sc==null?"":" class=\""+sc+"\"")+">\n");
		;;     debug("Starting inner table.");
		String
			ind=indent(indIn);
		//	Using an extra table just enclosing "normal" editorTD
		out.append(ind+"<table width=\"100%\">\n");
		;;     debug("Starting first normal row");
		ind=indent(ind);
		out.append(ind+"<tr>\n");
		ind=indent(ind);
		out.append(ind+"<td>\n");
		ind=indent(ind);
		// Output part (or error) and id/name of LayoutPart
		out.append(ind+getErrorPart());
		ind=unIndent(ind);
		out.append(ind+"</td>\n");
		out.append(ind+"<td width=100% alt=\""+this.getClass().getName()+"\" title=\""+this.getClass().getName()+"\">\n");
		ind=indent(ind);
		// Button for collapse functionality
		if(this instanceof AreaGroup)
			out.append(getCollapseButton(ind,sess));
		out.append(ind+getID()+"\n");
        // button used to select this element to be used in a combo area
        if(!(this.getParent() instanceof LayoutRoot))
            {
            out.append(this.getselectdButton(ind, sess));
            }

		ind=unIndent(ind);
		out.append(ind+"</td>\n");
		ind=unIndent(ind);
		out.append(ind+"</tr>\n");
		// 	Creating row with all buttons
		out.append(ind+"<tr>\n");
		ind=indent(ind);
		out.append(ind+"<td colspan=2>\n");
		ind=indent(ind);
		// Adding all buttons
		if(!getParent().isFirstChild(this))
			out.append(getBckButton(ind,sess));
		out.append(getEditButton(ind,sess));
		if(!(getParent() instanceof LayoutRoot))
			out.append(getDeleteButton(ind,sess));
        if(this instanceof AreaGroup)
            out.append(getNewChildButton(ind,sess));
		if(!(getParent() instanceof LayoutRoot))
			out.append(getNewSiblingButton(ind,sess));
		if(!getParent().isLastChild(this))
			out.append(getFwdButton(ind,sess));
		ind=unIndent(ind);
		out.append(ind+"</td>\n");
		ind=unIndent(ind);
		out.append(ind+"</tr>\n");
		// 	Closing inner table
		ind=unIndent(ind);
		out.append(ind+"</table>\n");
		ind=unIndent(ind);
		out.append(ind+"</td>\n");
		return out.toString();
	}

	/**
	 * Returns an empty string when the request has no cFileName, so the form then posts none.
	 */
	protected String getCFileNameLine(IMSession sess,String ind){
		String
			fn=sess.request.getParameter("cFileName");
		if(fn==null||fn.length()==0){
			return "";
		} else {
			return ind+"<input type=hidden name=\"cFileName\" value=\""+Helper.htmlEncode(fn)+"\">\n";
		}
	}

	/**
	 * m_serror is set by parseAttribute when a value fails validation; an empty string means no
	 * error.
	 */
	protected String getErrorPart(){
		if(m_serror!=null)
			return generateErrorPart(getID(),m_serror);
		return "";
	}

	/**
	 * The message is HTML-encoded and single-quoted, so err "Bad" at loc "ID_3" gives the text
	 * 'Bad in ID_3' as the icon's alt and title.
	 */
	protected String generateErrorPart(String loc,String err){
		String
			msg="'"+Helper.htmlEncode(err+" in "+loc)+"'";
		return Button.getJsImage2(null,"/cases/art/warning",0,0," alt="+msg+" title="+msg);
	}

	public abstract void parseXML(String line, BufferedReader reader) throws IMException;

	// Parses one name=value attribute into prop and returns the remaining input
	public String parseAttribute(String attr, Properties prop, Map<String, Object> validProps) throws IMException {
		;;     DEBUG("parseAttribute");
		String
            n,v,res="";
		int
			i=attr.indexOf("=");
		// Input without '=' cannot hold an attribute.
		if (i < 0) {
			throw new IMException("No valid property found in input: \""+attr+"\"");
		}
		n = attr.substring(0, i).trim();
		// An unknown name throws, listing the valid names. "expanded" is always allowed, and a
		// null validProps allows any name.
		if ((validProps != null) && (!validProps.containsKey(n)) && (!"expanded".equals(n))) {
			res = "Invalid property found in input: \""+attr+"\"\n";
			res += "name="+n+"\n";
			res += "valid names are:\n";
			for (Iterator it=validProps.keySet().iterator();it.hasNext();){
				res += " * "+(String)it.next()+"\n";
			}
			throw new IMException(res);
		}
		String
            rest=attr.substring(i + 1).trim();
        // A quoted value runs to the first quote not preceded by a backslash. For title="a \"b\""
        // x="1", the quotes at offsets 3 and 6 are skipped, v becomes a \"b\", and the returned
        // rest is x="1".
        if (rest.startsWith("\"")){
			rest = rest.substring(1);
			i = rest.indexOf('\"');
            while(i>0 && rest.charAt(i-1)=='\\')
            	i=rest.indexOf('\"',i+1);
			if (i < 0) {
				throw new IMException("Malformed property found in input: \"" + attr + "\"");
			}
			v = rest.substring(0, i);
			res = rest.substring(i + 1).trim();
		} else {
			i = rest.indexOf(' ');
			int
				il=rest.indexOf("/>"), ig=rest.indexOf(">");
			while(ig>0 && rest.charAt(ig-1)=='\\')
				ig=rest.indexOf(">",ig+1);
			if(i<0 || (il>-1 && il<i))
				i=il;
			if(i<0|| (ig>-1 && ig<i))
				i=ig;
			v = rest.substring(0, i);
			res = rest.substring(i).trim();
		}
		// Turns each \" into a plain quote, so a \"b\" becomes a "b".
		int
			e=v.indexOf("\\\"");
		while(e>-1){ // Replace escapes for \"
			v=v.substring(0,e)+v.substring(e+1);
			e=v.indexOf("\\\"");
		}
		// An invalid value does not throw. It leaves the property unset and records the message in
		// m_serror, where a later failure overwrites an earlier one.
		if ("expanded".equals(n) || checkAttribute(n, v, validProps)) {
			prop.setProperty(n, v);
		} else
			m_serror="Invalid value ("+v+") for property ("+n+")!";
		return res;
	}

	/**
	 * A scheme's type decides the check and its own value is ignored except for a Set or Map. A
	 * String accepts anything, Long and Float need a parsable number ("12" passes Long, "1.5" does
	 * not), Boolean needs exactly "true" or "false", and a Set needs membership. A Map is first
	 * narrowed by the root's layout type; any failure there, or no entry, rejects.
	 */
	protected boolean checkAttribute(String att, String val, Map<String, Object> validProps){
		;;     DEBUG("checkAttribute");
		if(validProps==null)
			return true;
		Object
			scheme=validProps.get(att);
		if(scheme==null)
			return false;
		if(scheme instanceof String)
			return true;
		if(scheme instanceof Long){
			try {
				Long.parseLong(val);
				return true;
			} catch (NumberFormatException e){
				return false;
			}
		}
		if(scheme instanceof Float){
			try {
				Float.parseFloat(val);
				return true;
			} catch (NumberFormatException e){
				return false;
			}
		}
		if(scheme instanceof Boolean){
			if("true".equals(val)||"false".equals(val))
				return true;
			else
				return false;
		}
		if(scheme instanceof Map){ // interpret per layoutType
			try{
				scheme=((Map)scheme).get(getRoot().getLayoutType());
			} catch (Throwable t) { // if element layouttype is unknown
				return false;
			}
			if(scheme==null)
				return false;
		}
		if(scheme instanceof Set)
			return ((Set)scheme).contains(val);
		// Any other scheme class is treated as a programming error, not as an invalid value.
		throw new RuntimeException("LayoutPart.checkAttribute() : unknown scheme type: "+scheme.getClass().getName());
	}

	/**
	 * Holds only the latest parse error for this node; getErrorPart shows it in the editor.
	 */
	public String m_serror =null;

	/**
	 * Re-checks every stored property against m_validProps and throws on the first invalid one;
	 * "expanded" is exempt.
	 */
	protected void checkProperties() throws IMException{
		for(Enumeration e=properties.keys(); e.hasMoreElements(); ){
			String
                ep=(String)e.nextElement(),
                s=getProperty(ep);
            if("expanded".equals(ep) || checkAttribute(ep,s,m_validProps))
				continue;
			throw new IMException("Invalid value ("+s+") for property "+ep+".");
		}
	}
	/**
	 * Static initializers run in text order, so this block runs after every field initializer
	 * above, including the environment-read table names it uses in REPEATING_TYPES.
	 */
	static
	{
		String[] 
			evenColors = {"#2222FF","#FF0000","#00FF00","#FF00FF","#B0B000"},
			oddColors = {"#11117F","#7F0000","#007F00","#7F007F","#585800"},
			evenDarkColors = {"#0000FF","#E00000","#00E000","#E000E0","#A0A000"},
			oddDarkColors = {"#00007F","#700000","#007000","#700070","#505000"},
			evenLightColors = {"#4444FF","#FF2222","#22FF22","#FF22FF","#B0B022"},
			oddLightColors = {"#22227F","#7F1111","#117F11","#7F117F", "#585811"};
		BORDERS = new String[][] 
		{
			evenColors,
			oddColors
		};

		LIGHTBORDERS = new String[][] 
		{
			evenLightColors,
			oddLightColors
		};

		DARKBORDERS = new String[][] 
		{
			evenDarkColors,
			oddDarkColors
		};

		// Both "reporttable" and "layouttable" map to the same class.
		CLASS_MAP = new Properties();
		CLASS_MAP.setProperty("areagroup","mellevex.layout.AreaGroup");
		CLASS_MAP.setProperty("reporttable","mellevex.layout.LayoutTable");
		CLASS_MAP.setProperty("layouttable","mellevex.layout.LayoutTable");
		CLASS_MAP.setProperty("conditionalareagroup","mellevex.layout.ConditionalAreaGroup");
		CLASS_MAP.setProperty("element","mellevex.layout.Element");

		LAYOUTTYPES=new ArrayList<String>();
		LAYOUTTYPENAMES=new ArrayList<String>();
		LAYOUTTYPES.add(REPORTLAYOUT);
		LAYOUTTYPENAMES.add("Report page");
		LAYOUTTYPES.add(NOTIFYLAYOUT);
		LAYOUTTYPENAMES.add("Notification message");
		LAYOUTTYPES.add(SCHPATIENTLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's patient information page");
		LAYOUTTYPES.add(SCHPATIENTCHECKINLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's patient check-in page");
		LAYOUTTYPES.add(SCHORDERLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's order information page");
		LAYOUTTYPES.add(SCHORDERCHECKINLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's order check-in page");
		LAYOUTTYPES.add(SCHORDERCHECKOUTLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's order check-out page");
		LAYOUTTYPES.add(SCHORDERCANCELLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's order cancel page");
		LAYOUTTYPES.add(SCHFACILITYLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's facility page");
		LAYOUTTYPES.add(SCHDEVICELAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's device page");
		LAYOUTTYPES.add(SCHPROCEDURELAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's procedure page");
		LAYOUTTYPES.add(SCHINSURERLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's insurance provider page");
		LAYOUTTYPES.add(SCHREFERRERLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's referring physician page");
		LAYOUTTYPES.add(SCHLOGLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's log page");
		LAYOUTTYPES.add(SCHPRINTLAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's print layout");
		LAYOUTTYPES.add(SCHICD9LAYOUT);
		LAYOUTTYPENAMES.add("Scheduler's IDC9 page");

		// Built from LAYOUTTYPES so each listed type has a set before the repeating part types are
		// added.
		REPEATING_TYPES=new HashMap<String,Set<String>>();
		for(int i=0;i<LAYOUTTYPES.size();i++)
			REPEATING_TYPES.put(LAYOUTTYPES.get(i), new HashSet<String>());
		REPEATING_TYPES.get(REPORTLAYOUT).add(TYPEADDENDUM);
		REPEATING_TYPES.get(REPORTLAYOUT).add(TYPEEXTERNAL);
		REPEATING_TYPES.get(NOTIFYLAYOUT).add(TYPESTUDY);
		REPEATING_TYPES.get(SCHPATIENTLAYOUT).add(TYPEPATINSURER);
		REPEATING_TYPES.get(SCHPATIENTCHECKINLAYOUT).add(TYPEPATINSURER);
		REPEATING_TYPES.get(SCHORDERLAYOUT).add(TYPEORDERREFERRER);
		REPEATING_TYPES.get(SCHORDERCHECKINLAYOUT).add(TYPEORDERREFERRER);
		REPEATING_TYPES.get(SCHORDERCHECKOUTLAYOUT).add(TYPEORDERREFERRER);
		REPEATING_TYPES.get(SCHORDERCANCELLAYOUT).add(TYPEORDERREFERRER);
		REPEATING_TYPES.get(SCHORDERLAYOUT).add(TYPEORDERINSURER);
		REPEATING_TYPES.get(SCHORDERCHECKINLAYOUT).add(TYPEORDERINSURER);
		REPEATING_TYPES.get(SCHORDERCHECKOUTLAYOUT).add(TYPEORDERINSURER);
		REPEATING_TYPES.get(SCHORDERCANCELLAYOUT).add(TYPEORDERINSURER);
		REPEATING_TYPES.get(SCHDEVICELAYOUT).add(TYPEDEVPROC);
		REPEATING_TYPES.get(SCHPROCEDURELAYOUT).add(TYPEDEVPROC);
		REPEATING_TYPES.get(SCHPROCEDURELAYOUT).add(TYPECOMBPROC);
		REPEATING_TYPES.get(SCHPROCEDURELAYOUT).add(TYPEPROCINTER);
		REPEATING_TYPES.get(SCHPROCEDURELAYOUT).add(TYPEPROCICD9);

		// Each set contains its own short type as well as the dotted variants.
		SUBTYPEMAP=new HashMap<String,Set<String>>();
		Set<String>
			active=new HashSet<String>();
		active.add(SCHPATIENTLAYOUT);
		active.add(SCHPATIENTCHECKINLAYOUT);
		SUBTYPEMAP.put(SCHPATIENTLAYOUT,active);
		active=new HashSet<String>();
		active.add(SCHORDERLAYOUT);
		active.add(SCHORDERCHECKINLAYOUT);
		active.add(SCHORDERCHECKOUTLAYOUT);
		active.add(SCHORDERCANCELLAYOUT);
		SUBTYPEMAP.put(SCHORDERLAYOUT,active);

		// Wrapped so each single get or put is synchronized.
		RENDERMAP=Collections.synchronizedMap(new HashMap<String,Properties>());
	}
}
