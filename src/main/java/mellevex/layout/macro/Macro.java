package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 *
 * A Macro is treated as a regular LayoutPart. Altough it is uneditable and
 * therefore doesn't have no further subParts of its own, it inherits from
 * LayoutPart to maximize compatibility and ease of integration for the editor.
 *
 */

public abstract class Macro
        extends LayoutPart
{
  /**
   * those are datasource-keys mapping other properties to the special properties mentioned below
   */
  
  protected final static String SRCADDENDUM = "addendum";
  /**
   * These are the data-source keys stored in VALIDSOURCES per parent layout type.
   */
  protected final static String SRCEXTERNAL = "external";
  protected final static String SRCREPORT   = "report";
  protected final static String SRCSTUDY    = "study";
  
  
  /**
   * Indicates the type of the macro.
   */
  protected final static String TYPE     = "type";
  
  /**
   * Indicates more detailed, which kind of information (button type, field type and the like) is represented
   * by the instance
   */
  protected final static String SUBTYPE  = "subtype";
  
  /**
   * Special property, indicating the type of information to insert into a link (popup URL). This is a "DataLink"
   * property.
   */
	protected final static String DATALINK = "content";
	
	/**
	 * Here comes the hard coded list of all possible types and subtypes of macro
	 */
	
	public final static String BUTTON="button";
	public final static String COMPLEX="complex";
	public final static String COUNTER="counter";
	public final static String INPUT="input";
	public final static String LABEL="label";
	public final static String MISC="misc";
	public final static String URL="url";

	// button subtypes
	
	public final static String APPROVE 							= "approve";
	public final static String CANCEL 								= "cancel";
	public final static String DICTATION 							= "dictation";
	public final static String REDICTATION 							= "redictation";
	public final static String SAVE 								= "save";
	public final static String SAVEANDCREATEORDER 					= "saveandcreateorder";
	public final static String SAVEANDSCHEDULE 						= "saveandschedule";
	public final static String SAVEANDCREATECLONE 					= "saveandcreateclone";
	public final static String SAVEANDNEWPATIENT 					= "saveandnewpatient";
	public final static String SAVECONFIRM 							= "saveconfirm";
	public final static String UPLOAD								= "upload";
	public final static String PRINT 								= "print";
	public final static String UNFINAL 							= "unfinal";
	public final static String BACK 								= "back";
	public final static String RECORDOPER							= "recordoper";
	public final static String POPUPADDRECORD						= "popupaddrecord";
	
	// complex subtypes
	
	protected final static String REPORTBUTTONS 		= "reportbuttons";
	
	// counter subtypes
	
	protected final static String CHAR 						= "char";
	protected final static String WORD 						= "word";
	
	// input subtypes
	
	protected   final static String DATETIMEINPUT		= "datetime";
	protected   final static String RADIOLOGISTCOMBO	= "radiologist";
	protected   final static String STATUSINPUT			= "status";
	protected   final static String TEXTAREA			= "textarea";
	protected   final static String NOTE				= "note";
	protected   final static String INDICATOR			= "indicator";
	protected   final static String GENERICINPUT		= "generic";
	protected   final static String FOREIGNID			= "foreignid";
	protected   final static String POPUPID				= "popupid";
	protected   final static String FILTEREDID			= "filteredid";
	protected   final static String FILTEREDEXCEPTID	= "filteredexceptid";
	protected   final static String CHECKBOX			= "checkbox";
	protected   final static String ORDERPROCEDURE		= "orderprocedure";
	protected   final static String GENERATEDINPUT		= "generated";
	protected   final static String RESTRICTABLEINPUT	= "restrictable";
	protected   final static String TYPEAHEAD			= "typeahead";
	protected   final static String SELECTINPUT			= "select";
	
	// label subtypes
	
	protected   final static String ADDENDUMINDICATOR  = "addendumindicator";
	/**
	 * This is the same value as DATETIMEINPUT. It is safe only because each type has its own
	 * submap; subtypes need to be unique within a type, not across types.
	 */
	protected   final static String DATETIMELABEL  	   = "datetime";
	protected   final static String IMAGE  			   = "image";
	protected   final static String INSTITUTION  	   = "institution";
	protected   final static String KEYIMAGESCOUNT     = "keyimagescount";
	protected   final static String REPORTIMAGES       = "reportimages";
	protected   final static String REPORTSTATUS       = "reportstatus";
	protected   final static String TEXT 			   = "text";
	protected   final static String LISTNAME           = "listname";
	/**
	 * This is the same value as GENERICINPUT and is kept apart by its type in the same way.
	 */
	protected   final static String GENERICLABEL       = "generic";
	protected   final static String GENERICTITLE	   = "title";
	protected   final static String HEADER    		   = "header";
  
	// miscellaneous
	
	protected   final static String SENDREPORTHL7			= "sendreporthl7";

	// url subtypes

	protected   final static String LISTURL       		= "list";
	protected   final static String OPENURL             = "open";
	protected   final static String QUICKVIEWURL        = "quickview";
	protected   final static String REPORTURL           = "report";
	
	
/**
   * Given a macro type (eg. "button", "counter", "label", ...) this Map returns a catalogue mapping each
   * subtype of this type to the name of the class realizing it
   */
  private static final Map<String,Map<String,String>>MACROMAP;

  /**
   * Creates a macro belonging to the given layout part
   * @param l the LayoutPart this macro is in
   */
  public Macro(LayoutPart l)
  {
    super(l, null);
  }

  /**
	 * 
   * Returns a set of all subtypes registered to a given type of macro
   * @param type type of macro entered
   * @return set of all subtypes from the catalogue
   * belonging to the input macro type
   */
  
  public static final Set<String>getSubtypes(String type) 
  	{
  		// A null or unknown type gives null, not an empty set. The returned set is a live view of
  		// the catalogue, so removing from it changes MACROMAP.
  		if(MACROMAP.containsKey(type))
  			return MACROMAP.get(type).keySet();
	  	else 
	  		return null;
		}
  
  /**
	 * 
	 * Holds the valid data sources for macros of a given parent layout type.
	 * 
	 */
	
	protected static final Map<String, Set<String>> VALIDSOURCES = new HashMap<String, Set<String>>();
  
  
  
  /**
   * Static initialisers run in text order, so VALIDSOURCES must stay declared above this block. If
   * LAYOUTTYPES lacks "report" or "notify", get() returns null and the add() throws, which fails
   * initialisation of the whole Macro class.
   */
  static
  {
  	for(int i=0;i<LAYOUTTYPES.size();i++)
		{	
  	VALIDSOURCES.put(LAYOUTTYPES.get(i), new HashSet<String>());
		}
  	
  	VALIDSOURCES.get("report").add(SRCSTUDY);
  	VALIDSOURCES.get("report").add(SRCREPORT);
  	VALIDSOURCES.get("report").add(SRCADDENDUM);
  	VALIDSOURCES.get("report").add(SRCEXTERNAL); // this is for the HL7 test button 
  	VALIDSOURCES.get("notify").add(SRCSTUDY);

	  // Class.forName needs fully qualified names, so renaming or moving a macro package breaks
	  // lookups only at run time, when a layout first uses that subtype.
	  String studymacrosubtypepackageprefix = "mellevex.layout.macro.";
	  MACROMAP = new HashMap<String,Map<String,String>>();
	    
	  Map<String,String> submap;
	  
	  // BUTTON
	  submap = new HashMap<String,String>();
	  String buttonmacropackage = studymacrosubtypepackageprefix + "button.";
	  // Class names are plain strings, so a misspelt one is reported only when parsing reaches
	  // that subtype, as a RuntimeException from getMacro.
	  submap.put(APPROVE,												  buttonmacropackage + "ApproveButtonMacro"						);
	  submap.put(CANCEL,												  buttonmacropackage + "CancelButtonMacro"						);
	  submap.put(DICTATION,												  buttonmacropackage + "DictationButtonMacro"					);
	  submap.put(REDICTATION,											  buttonmacropackage + "RedictationButtonMacro"					);
	  submap.put(SAVE,													  buttonmacropackage + "SaveButtonMacro"						);
	  submap.put(UNFINAL, 												  buttonmacropackage + "UnfinalButtonMacro"						);
	  submap.put(BACK,                                                    buttonmacropackage + "BackButtonMacro"						);
	  submap.put(RECORDOPER, 											  buttonmacropackage + "RecordButtonMacro"						);
	  submap.put(POPUPADDRECORD, 										  buttonmacropackage + "PopupAddRecordButtonMacro"				);
	  submap.put(SAVEANDCREATEORDER,									  buttonmacropackage + "SaveAndCreateOrderButtonMacro"			);
	  submap.put(SAVEANDSCHEDULE,										  buttonmacropackage + "SaveAndScheduleButtonMacro"				);
	  submap.put(SAVECONFIRM,											  buttonmacropackage + "SaveConfirmButtonMacro"					);
	  submap.put(SAVEANDNEWPATIENT,						                  buttonmacropackage + "SaveAndNewPatientButtonMacro"			);
	  submap.put(SAVEANDCREATECLONE,		                              buttonmacropackage + "SaveAndCreateCloneButtonMacro"			);
	  submap.put(UPLOAD,												  buttonmacropackage + "UploadButtonMacro"						);
	  submap.put(PRINT,													  buttonmacropackage + "PrintButtonMacro"						);
	  MACROMAP.put(BUTTON, submap);

	  // COMPLEX
	  submap = new HashMap<String,String>();
	  String complexmacropackage = studymacrosubtypepackageprefix + "complex.";
	  submap.put(REPORTBUTTONS, 				     complexmacropackage + "ReportButtonsMacro"						);
	  MACROMAP.put(COMPLEX, submap);

	  // COUNTER
	  submap = new HashMap<String,String>();
	  String countermacropackage = studymacrosubtypepackageprefix + "counter.";
	  submap.put(CHAR, 					 countermacropackage + "CharCounterMacro"								);
	  submap.put(WORD, 					 countermacropackage + "WordCounterMacro"								);
	  MACROMAP.put(COUNTER, submap);

	  // INPUT
	  submap = new HashMap<String,String>();
	  String inputmacropackage = studymacrosubtypepackageprefix + "input.";
	  submap.put(DATETIMEINPUT,				    	inputmacropackage + "DateTimeInputMacro"						);
	  submap.put(RADIOLOGISTCOMBO,				    inputmacropackage + "RadiologistInputMacro"						);
	  submap.put(STATUSINPUT,						inputmacropackage + "StatusInputMacro"							);
	  submap.put(TEXTAREA,							inputmacropackage + "TextAreaInputMacro"						);
	  submap.put(NOTE,							    inputmacropackage + "NoteInputMacro"							);
	  submap.put(INDICATOR,							inputmacropackage + "IndicatorInputMacro"						);
	  submap.put(GENERICINPUT,						inputmacropackage + "GenericDBInputMacro"						);
	  submap.put(FOREIGNID,						   	inputmacropackage + "ForeignIDInputMacro"						);
	  submap.put(POPUPID,						    inputmacropackage + "PopupIDSelectorInputMacro"					);
	  submap.put(FILTEREDID,					    inputmacropackage + "NatLimitedFIDInputMacro"					);
	  submap.put(FILTEREDEXCEPTID,					inputmacropackage + "NatLimitedFIDInputExceptMyselfMacro"		);
	  submap.put(CHECKBOX,							inputmacropackage + "CheckBoxInputMacro"						);
	  submap.put(ORDERPROCEDURE,					inputmacropackage + "OrderProcedureInputMacro"					);
	  submap.put(GENERATEDINPUT,					inputmacropackage + "GeneratedDBInputMacro"						);
	  submap.put(RESTRICTABLEINPUT,					inputmacropackage + "RestrictableInputMacro"					);
	  submap.put(TYPEAHEAD,							inputmacropackage + "TypeAheadInputMacro"						);
	  submap.put(SELECTINPUT,						inputmacropackage + "SelectInputMacro"							);
	  MACROMAP.put(INPUT, submap);

	  // LABEL
	  submap = new HashMap<String,String>();
	  String labelmacropackage = studymacrosubtypepackageprefix + "label.";
	  submap.put(ADDENDUMINDICATOR,		  labelmacropackage + "AddendumIndicatorMacro"				);
	  submap.put(DATETIMELABEL,			  labelmacropackage + "DateTimeLabelMacro"					);
	  submap.put(IMAGE,					  labelmacropackage + "ImageLabelMacro"						);
	  submap.put(INSTITUTION,			  labelmacropackage + "InstitutionLabelMacro"				);
	  submap.put(KEYIMAGESCOUNT,		  labelmacropackage + "KeyImagesCounterMacro"				);
	  submap.put(REPORTIMAGES,		      labelmacropackage + "ReportImagesMacro"					);
	  submap.put(REPORTSTATUS,		      labelmacropackage + "ReportStatusMacro"					);
	  submap.put(TEXT,			  		  labelmacropackage + "TextLabelMacro"						);
	  submap.put(LISTNAME,	  		  	  labelmacropackage + "ListLabelMacro"						);
	  submap.put(GENERICLABEL,			  labelmacropackage + "GenericDBLabelMacro"					);
	  submap.put(GENERICTITLE,			  labelmacropackage + "GenericTitleMacro"					);
	  submap.put(HEADER,			      labelmacropackage + "HeaderLabelMacro"					);
	  MACROMAP.put(LABEL, submap);

	  // MISC
	  submap = new HashMap<String,String>();
	  String miscmacropackage = studymacrosubtypepackageprefix + "misc.";
	  submap.put(SENDREPORTHL7,	 miscmacropackage + "HL7TestMiscMacro"							);
	  MACROMAP.put(MISC, submap);

	  // URL
	  submap = new HashMap<String,String>();
	  String urlmacropackage = studymacrosubtypepackageprefix + "url.";
	  submap.put(LISTURL,	   urlmacropackage + "ListURLMacro"									);
	  submap.put(OPENURL,	   urlmacropackage + "OpenURLMacro"									);
	  submap.put(QUICKVIEWURL, urlmacropackage + "QuickViewURLMacro"							);
	  submap.put(REPORTURL,	   urlmacropackage + "ReportURLMacro"								);
	  MACROMAP.put(URL, submap);

  }
  
  @Override
  public void check() throws IMException
  {
	  // macros have no subparts 
  }
  /**
   * @return a String containing textual XML representation of the macro 
   */
  @Override
  public String generateXML(String indent)
  {
    // Always written as a self-closing tag, matching the "/>" form accepted by getMacro.
    return indent + "<macro" + props2attribs(this.properties) + "/>";
  }
  /**
	 * Here, the first macro definition in an XML snippet (containing one or none) 
	 * is processed 
	 * @param input a String containing exactly zero or one macro definitions,
	 * wrapped in attached html
	 * @param macros the list of all macros contained in this part of XML
	 * @param l the LayoutPart this macro is in
	 * @return the input remaining after the macro tag
	 * @throws IMException
	 */
  public static String getMacro(String input, List<Macro> macros, LayoutPart l) throws IMException 
  {
  	String result = "";
  	
  	if(input.startsWith("<macro"))
  	{
  	// 6 is the length of "<macro"; for example, "<macro type=..." becomes "type=...".
  	result=input.substring(6).trim();
  	}
  	else 
  		{
  		// This is unchecked, not an IMException, so callers catching IMException will not see it.
  		// Input must begin exactly with "<macro", with no leading whitespace.
  		throw new RuntimeException ("No valid macro found at the beginning of input: " + input);
  		}
  		
  		// need a container for macro property/value pairs
    
    Properties p = new Properties();
    
    // Parse tag properties as usual (from now on it's just like with layoutparts)

    while(!result.startsWith("/>")&&!result.startsWith(">"))
		{
			result = l.parseAttribute(result, p,null);
		}

    // skip the closing "/>" or ">"
    
    result = result.substring(1);
    if (result.startsWith(">")) {result=result.substring(1);}
		
	// A missing type or subtype does not throw. It adds a MacroError instead, so every successful
	// call adds exactly one entry to macros.
	if (p.containsKey(TYPE) && p.containsKey(SUBTYPE))
		{
			Macro m = getMacro(p,l);
			macros.add(m);
			try
				{
				
				// getMacro(p,l) has already run checkProperties via setProperties. This second
				// pass, after check(), decides the final m_serror. Errors are stored rather than
				// thrown, so one bad macro does not stop parsing of the rest of the layout.
				m.check();
				
				m.checkProperties();
				}
			catch (IMException iame)
			  {
			    m.m_serror = iame.getMessage();
			  }
		} 
	else
		{
		Macro m = new MacroError(l, "Type or SubType definition missing in macro:" + input);
		m.setProperties(p);
		macros.add(m);
		}
    
     return result;
  }

  /**
   * Given type and subtype, generate a subclass of Macro 
   * devoted to represent and act according to particuar properties...
   * @param properties the properties found in XML(for a particular Macro)
   * @param l the LayoutPart this macro is in
   * @return Instance of the specified Subtype, of the subclass of Macro according to the specified category
   */
  private static Macro getMacro(Properties properties, LayoutPart l)
  {

    String type = properties.getProperty(TYPE);
    String subtype = properties.getProperty(SUBTYPE);
    String error = null;
    Macro macro = null;
    
    //check if that type/subtype combination is enumerated in MACROMAP

    if(MACROMAP.containsKey(type))
    	{
      Map<String,String> subtypes=MACROMAP.get(type);
      if(subtypes.containsKey(subtype))
      	{
        //...in that form

        String instantiator = subtypes.get(subtype);
        try
        	{
          //finally the specific macro:
          //generate it through an object instantiate constructor...
        	
          Object[] o = new Object[]{l};
          // The first entry of getDeclaredConstructors() is used, and the JDK returns declared
          // constructors in no set order, so every class named in MACROMAP must declare exactly
          // one constructor, taking a single LayoutPart. A class that is not a Macro fails here
          // with a ClassCastException, and a wrong argument list throws IllegalArgumentException.
          // Neither is caught below.
          macro = (Macro)Class.forName(instantiator).getDeclaredConstructors()[0].newInstance(o);
          macro.setProperties(properties);
          return macro;
        	}
        	catch (ClassNotFoundException cnfe)
          {
            throw new RuntimeException("Class \"" + instantiator + "\" for type \"" + type + "\" not found!");
          }
          catch (InstantiationException ie)
	          {
	            throw new RuntimeException("Instantiation of class \"" + instantiator + "\" failed!");
	          }
	          catch (IllegalAccessException iae)
	          {
	            throw new RuntimeException("Accessing class \"" + instantiator + "\" failed!");
	          }
	          catch (InvocationTargetException ite)
	          {
	            // This is reached when the constructor itself throws; the cause is dropped from
	            // the new exception.
	            throw new RuntimeException("Class with name \"" + instantiator + "\" seems to have a messed up constructor set!");
	          }
      }
      else { error = "Invalid macro subtype: " + subtype;
    	  // For an unknown type or subtype, the properties are assigned directly rather than
    	  // through setProperties, so checkProperties is not run on the MacroError.
    	  macro = new MacroError(l, error); 
    	  macro.properties=properties;
       }
    }
    else { error = "Invalid macro type: " + type;
 	   macro = new MacroError(l, error); 
 	   macro.properties=properties;
 	   }
   return macro;
  }


  @Override
  public void parseXML(String xml, BufferedReader in) throws IMException 
  {
  	// Always throws; macros are built only through the static getMacro(String, List, LayoutPart).
  	throw new RuntimeException("Macros parse their XML part through getMacro method!");
    
  }

  @Override
  public String getPropertiesForm(String root, IMSession session)
  {
  	// Always throws; there is no properties form for macros.
  	throw new RuntimeException ("getPropertiesForm is unimplemented for macros...");
  }

  /**
   * Sets the macro's properties and records any error found while checking them
   * @param p
   */

  public void setProperties(Properties p)
  {
  	// The given object is stored, not copied, so later changes by the caller show through. A
  	// successful check clears any earlier error.
  	properties = p;
  	try
      {
  	  checkProperties();
  	  m_serror = null;
      } 
  	catch (IMException e)
      {
        m_serror=e.getMessage();
      }
  }

  @Override
  public List<LayoutPart> getChildren()
  {
    // A new empty list is returned on each call, so callers may add to it without affecting this
    // macro.
    return new ArrayList<LayoutPart>();
  }

  @Override
  protected boolean isVisible(String datasourcekey, LayoutDataSource cr)
  {
    // Macros are shown for every data source key.
    return true;
  }

  @Override
  public LayoutPart getDescendant(String id)
  {
    // id must not be null; a null property value simply gives no match.
    if (id.equals(getProperty("id")))
    {
      return this;
    }
    else
    {
      return null; //no more subparts anyways...
    }
  }

  @Override
  public void addChild(String id, String xml, IMRequest request) throws IMException 
  {
  	// Macros never have children, so all child operations throw.
  	throw new RuntimeException ("This method has no meaning for Macros!!!");
  }

  @Override
  public void removeChild(String id) throws IMException 
  {
  	throw new RuntimeException ("This method has no meaning for Macros!!!");	
  }

  @Override
  public void fwdChild(String id) throws IMException
  {
  	throw new RuntimeException ("This method has no meaning for Macros!!!");
  }

  @Override
  public void bckChild(String id) throws IMException
  {
  	throw new RuntimeException ("This method has no meaning for Macros!!!");
  }

  /**
   * Fixed to false for every macro.
   */
  public boolean dontHideMe()
  {
    return false;
  }

  /**
   * Fixed to false for every macro.
   */
  public boolean isTight()
  {
    return false;
  }

  @Override
  public LayoutPart clone(LayoutPart parent) 
  		throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    Object[] o = new Object[]{parent};
    
    // Uses the same single-constructor rule as the reflective factory. putAll copies only the
    // entries of the source Properties, not its defaults, and the values themselves are shared
    // rather than copied.
    Macro ret = (Macro)this.getClass().getDeclaredConstructors()[0].newInstance(o);
    Properties props = new Properties();
    props.putAll(this.properties);
    ret.setProperties(props);
    return ret;
  }
}
