/*
 * Parses a single macro tag into a concrete Macro subclass and defines the behaviour shared by all
 * macros. A static two-level map ties each type attribute to a table of subtypes, and each subtype
 * to a fully qualified class name. getMacro(String, ...) reads the tag's attributes into
 * Properties and checks that type and subtype are present. It then resolves the class through that
 * map, creates it reflectively, validates its properties, attaches the parent and appends it to
 * the caller's list. Macros are leaves in the ReportPart tree, so every child-editing operation
 * throws.
 */
package mellevex.report.macro;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.report.ReportPart;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public abstract class Macro extends ReportPart {
  // Elements
  protected static final String TYPE = "type";
  /**
   * TYPE and SUBTYPE are the two attribute keys getMacro requires; together they pick the
   * implementing class out of MACROMAP.
   */
  protected static final String SUBTYPE = "subtype";
  protected static final String DATALINK="content";

  
  // TypeNames
  protected static final String BUTTON = "button";
  /**
   * Keys of the outer MACROMAP level; each value also becomes the subpackage segment of the class
   * names registered under it.
   */
  protected static final String COMPLEX = "complex";
  protected static final String COUNTER = "counter";
  protected static final String INPUT = "input";
  protected static final String LABEL = "label";
  protected static final String MISC = "misc";

  // Button Subtypes
  protected static final String APPROVE = "approve";
  protected static final String CANCEL = "cancel";
  protected static final String DICTATION = "dictation";
  protected static final String REDICTATION = "redictation";
  protected static final String SAVE = "save";
  protected static final String UNFINAL = "unfinal";

  // Complex Subtypes
  protected static final String REPORTBUTTONS = "reportbuttons";

  // Counter Subtypes
  protected static final String CHAR = "char";
  protected static final String WORD = "word";

  // Input Subtypes
  protected static final String DATETIMEINPUT = "datetime";
  protected static final String RADIOLOGISTCOMBO = "radiologist";
  protected static final String STATUSINPUT = "status";
  protected static final String TEXTAREA = "textarea";
  protected static final String NOTE = "note";
  protected static final String INDICATOR = "indicator";

  // Label Subtypes
  protected static final String ADDENDUMINDICATOR = "addendumindicator";
  /**
   * DATETIMELABEL has the same value as DATETIMEINPUT; they don't collide because each sits in a
   * different per-type submap.
   */
  protected static final String DATETIMELABEL = "datetime";
  protected static final String IMAGE = "image";
  protected static final String INSTITUTION = "institution";
  protected static final String KEYIMAGESCOUNT = "keyimagescount";
  protected static final String REPORTIMAGES = "reportimages";
  protected static final String REPORTSTATUS = "reportstatus";
  protected static final String TEXT = "text";

  // Misc Subtypes
  protected static final String SENDREPORTHL7 = "sendreporthl7";
  
  
  // Map of types and subtypes and their class-names
  private final static Map MACROMAP;
  
  // Map of allowed DataLink sources
  protected final static Set VALIDSOURCES = new HashSet();
  
  static {
     // Source names accepted for a data link; the set is mutable and is filled once during class
     // initialization.
     VALIDSOURCES.add("study");
     VALIDSOURCES.add("report");
     VALIDSOURCES.add("addendum");
     VALIDSOURCES.add("external");
  }
 
  static {
    // Builds the dispatch table type -> (subtype -> class name), with names built as package +
    // type + "." + simple name. For example, type button with subtype save resolves to
    // mellevex.report.macro.button.SaveButtonMacro.
    final String Pkg = "mellevex.report.macro.";
    // Global macro map for dispatchment...
    MACROMAP = new HashMap();
    
    // Type Button
    Map buttons = new HashMap();
    {
      // Add all Button-macros
      String tmp = Pkg+BUTTON+".";
      // Only these six subtypes resolve under type button; any other subtype fails in
      // getMacro(Properties) with an IMException.
      buttons.put(APPROVE, tmp+"ApproveButtonMacro");
      buttons.put(CANCEL, tmp+"CancelButtonMacro");
      buttons.put(DICTATION, tmp+"DictationButtonMacro");
      buttons.put(REDICTATION, tmp+"RedictationButtonMacro");
      buttons.put(SAVE, tmp+"SaveButtonMacro");
      buttons.put(UNFINAL, tmp+"UnfinalButtonMacro");
      // Register Button Macros
      MACROMAP.put(BUTTON, buttons);
    }

    // Type Complex
    Map complexMacros = new HashMap();
    {
      // Add all Complex-macros
      String tmp = Pkg+COMPLEX+".";
      complexMacros.put(REPORTBUTTONS, tmp+"ReportButtonsMacro");
      // Register Complex macros
      MACROMAP.put(COMPLEX, complexMacros);
    }

    // Type Counter
    Map counterMacros = new HashMap();
    {
      // Add all Counter-macros
      String tmp = Pkg+COUNTER+".";
      counterMacros.put(CHAR, tmp+"CharCounterMacro");
      counterMacros.put(WORD, tmp+"WordCounterMacro");
      // Register Counter Macros
      MACROMAP.put(COUNTER, counterMacros);
    }

    // Type Input
    Map inputMacros = new HashMap();
    {
      // Add all Input-macros
      String tmp = Pkg+INPUT+".";
      inputMacros.put(DATETIMEINPUT, tmp+"DateTimeInputMacro");
      inputMacros.put(RADIOLOGISTCOMBO, tmp+"RadiologistInputMacro");
      inputMacros.put(STATUSINPUT, tmp+"StatusInputMacro");
      inputMacros.put(TEXTAREA, tmp+"TextAreaInputMacro");
      inputMacros.put(NOTE, tmp+"NoteInputMacro");
      inputMacros.put(INDICATOR, tmp+"IndicatorInputMacro");
      // Register Input Macros
      MACROMAP.put(INPUT, inputMacros);
    }

    // Type Label
    Map labelMacros = new HashMap();
    {
      // Add all Label-macros
      String tmp = Pkg+LABEL+".";
      labelMacros.put(ADDENDUMINDICATOR, tmp+"AddendumIndicatorMacro");
      labelMacros.put(DATETIMELABEL, tmp+"DateTimeLabelMacro");
      labelMacros.put(IMAGE, tmp+"ImageLabelMacro");
      labelMacros.put(INSTITUTION, tmp+"InstitutionLabelMacro");
      // The prefix comes from the type, so KeyImagesCounterMacro is looked up in the label
      // subpackage, not counter.
      labelMacros.put(KEYIMAGESCOUNT, tmp+"KeyImagesCounterMacro");
      labelMacros.put(REPORTIMAGES, tmp+"ReportImagesMacro");
      labelMacros.put(REPORTSTATUS, tmp+"ReportStatusMacro");
      labelMacros.put(TEXT, tmp+"TextLabelMacro");
      // Register Label Macros
      MACROMAP.put(LABEL, labelMacros);
    }


    // Type Misc
    Map miscMacros = new HashMap();
    {
      // Add all Misc-macros
      String tmp = Pkg+MISC+".";
      // Here the subtype key and the class name share no wording; only this entry links them.
      miscMacros.put(SENDREPORTHL7, tmp+"HL7TestMiscMacro");
      // Register Misc Macros
      MACROMAP.put(MISC, miscMacros);
    }

  }
  
  
  /**
   * Default validation hook that accepts everything; ApproveButtonMacro overrides it to reject
   * external placement.
   */
  public void check() throws IMException {
  }
  
  /**
   * Writes the macro back as a self-closing element with all its properties as attributes, the
   * form getMacro parses; no nested content is ever written.
   */
  public String generateXML(String pPrefix){
    return pPrefix + "<macro" + props2attribs(properties) + "/>"; 
  }

  /**
   * Consumes one macro tag from the start of pMacroTxt and returns the text after it, so callers
   * can keep parsing the remainder. The new macro is appended to pTarget rather than returned.
   */
  public static String getMacro(String pMacroTxt, List pTarget, ReportPart pParent) throws IMException {
    String tmpR = "";
    // A missing tag prefix is an unchecked error here, while missing type or subtype below is
    // reported as an IMException.
    if (!pMacroTxt.startsWith("<macro"))  throw new RuntimeException("No valid macro found at the beginning of input: "+pMacroTxt);
    // Original string
    String tmpS = pMacroTxt;
    // skip the macro-string
    tmpS = tmpS.substring("<macro".length()).trim();
    // Create the properties for data-storage
    Properties tmpProps = new Properties();
    // parseAttribute consumes one attribute into tmpProps per pass. After the loop one character
    // is cut, then a leading ">" if present: "/>x" becomes "x" and ">x" becomes "x", so both tag
    // endings leave only the following text.
    while((!tmpS.startsWith("/>")) && (!tmpS.startsWith(">")) ){
      tmpS = parseAttribute(tmpS, tmpProps,null);
    }
    // remove the / from the /> (if there is any) or
    // remove the > (if its still there)
    tmpS = tmpS.substring(1);
    // remove the > (if its there
    if (tmpS.startsWith(">")) tmpS = tmpS.substring(1);
    // Macro opened by /> or >
    // Get the macro (get checked)...
    if ((!(tmpProps.containsKey(TYPE))) || (!(tmpProps.containsKey(SUBTYPE)))){
      // Both keys are needed for the two-level MACROMAP lookup, so a tag lacking either is
      // rejected before any class is loaded.
      throw new IMException("Type or SubType definition missing in macro:"+pMacroTxt);
    } 
    // Now get the Macro
    Macro tmp = Macro.getMacro(tmpProps);
    // The parent is set only after setProperties has run checkProperties, so checkProperties
    // cannot rely on the parent being present.
    tmp.setParent(pParent);
    // Add it to the target-list
    pTarget.add(tmp);
    // return remaining string
    return tmpS;
  }

  /**
   * Resolves the type first, then the subtype, then loads and instantiates the mapped class and
   * hands it the parsed properties. An unknown type or subtype gives an IMException; a mapped
   * class that can't be loaded, instantiated or accessed gives a RuntimeException.
   */
  private static Macro getMacro(Properties pProperties) throws IMException {
    String pType = pProperties.getProperty(TYPE);
    String pSubType = pProperties.getProperty(SUBTYPE);
    Macro tmp = null;
    if (MACROMAP.containsKey(pType)){
      Map tmpMap = (Map) MACROMAP.get(pType);
      if (tmpMap.containsKey(pSubType)){
        String tmpClassName = (String) tmpMap.get(pSubType);
        try {
          // newInstance needs an accessible no-argument constructor; if the loaded class isn't a
          // Macro, the cast throws ClassCastException, which none of the catches handle.
          tmp = (Macro) Class.forName(tmpClassName).newInstance();
          tmp.setProperties(pProperties);
        } catch (ClassNotFoundException e){
          throw new RuntimeException("Class \""+tmpClassName+"\" for type \""+pType+"\" not found!");
        } catch (InstantiationException e) {
          throw new RuntimeException("Instantiation of class \""+tmpClassName+"\" failed!");
        } catch (IllegalAccessException e) {
          throw new RuntimeException("Accessing class \""+tmpClassName+"\" failed!");
        }
      } else {
          throw new IMException("Invalid macro subtype: "+pSubType );
      }
    } else {
      throw new IMException("Invalid macro type: "+pType );
    }
    return tmp;
  }

  /**
   * Always throws, because macros are built only from a single tag string through getMacro, never
   * line by line from a reader.
   */
  public void parseXML(String pLine, BufferedReader pReader) throws IMException {
    throw new RuntimeException("Macros parse their XML part through getMacro method!");
  }

  public String getPropertiesForm(String pPrefix, IMSession pSession) {
    throw new RuntimeException("getPropertiesForm is unimplemented for macros...");
  } 

  /**
   * Replaces the whole property set without merging and validates it at once. If checkProperties
   * throws, the new properties stay assigned and the IMException propagates.
   */
  public void setProperties(Properties pProps) throws IMException {
    properties = pProps;
    checkProperties();
  }

  /**
   * Each concrete macro checks its own attributes here; it runs on every setProperties call,
   * including the one made during creation.
   */
  public abstract void checkProperties() throws IMException;

  /**
   * A fresh empty list on each call, so anything a caller adds to it has no effect on the macro.
   */
  public List getChildren() {
    return new ArrayList();
  }

  
  /**
   * By default a macro is visible for every row and column.
   */
  protected boolean isVisible(String pColumn, int pIndex, Vector pData, Vector pFields, WorklistResult pDispatcher) {
    return true;
  }
  
  /**
   * Leaf lookup that matches only this macro's own id property; pID must not be null because
   * equals is called on it.
   */
  public ReportPart getDescendant(String pID){
    if (pID.equals(getProperty("id"))) {
      return this;
    } else {
      return null;
    }
  }

  /**
   * Macros have no children, so this and the other child-editing calls always throw.
   */
  public void addChild(String pID) throws IMException {
    throw new RuntimeException("This method has no meaning for Macros!!!");
  }

  public void removeChild(String pID) throws IMException  {
    throw new RuntimeException("This method has no meaning for Macros!!!");
  }
  
  public void fwdChild(String pID) throws IMException {
    throw new RuntimeException("This method has no meaning for Macros!!!");
  }

  public void bckChild(String pID) throws IMException {
    throw new RuntimeException("This method has no meaning for Macros!!!");
  }
  
  public boolean dontHideMe() {return false;}
  
}
