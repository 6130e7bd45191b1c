package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IMFilterSelect extends IMFilter
{

  /**
   * normal constructor, arguments are passed on
   * to the superclass
   *
   * @param filterMode internal filter mode code
   */
  public IMFilterSelect (int filterMode)
  {
    super(filterMode);
  }


  /**
   * static select box generation utility
   * @param tag current tag
   * @param codeName current codeName
   * @param options array of options
   * @param currentFilterValues current filter values where 0 element include negation flag
   * @param withSearch determines if the search accompanies this select menu (needed for opt-in focus)
   * @param filterMode defines basic structure of the filter, which in consequence determines
   *        filter states which are offered in the interface as well as menus allowed
   * @return html string or the select filter
   */
  static String selectBox(
          String tag, String codeName, String[] options,
          List<String> currentFilterValues, boolean withSearch, int filterMode)
  {
    List<String> checkBoxesToWatch = new ArrayList<String>();
    if (withSearch)
    {
      String srcCBname = "f"+tag+"src";
      checkBoxesToWatch.add(srcCBname+"CB");
      if (filterMode!=-20)
        checkBoxesToWatch.add(srcCBname+"NOT");
    }
    return selectBox(tag, codeName, options, currentFilterValues, filterMode,
                          checkBoxesToWatch.toArray(new String[0]));
  }

  /**
   * static select box generation utility
   * @param tag current tag
   * @param codeName current codeName
   * @param options array of options
   * @param currentFilterValues current filter values where 0 element include negation flag
   * @param filterMode defines basic structure of the filter, which in consequence determines
   *        filter states which are offered in the interface as well as menus allowed
   * @param otherCBs array of other checkbox names, which are connected to the select (for
   *        opt-in/out)
   * @return html string or the select filter
   */
  static String selectBox(
          String tag, String codeName, String[] options,
          List<String> currentFilterValues, int filterMode, String[] otherCBs)
  {
    String cbcode = "";
    String notcbcode = "";
    // -20 marks the reduced filter mode without the "is not" checkbox
    boolean isFull = (filterMode!=-20);
    if (currentFilterValues!=null && !currentFilterValues.isEmpty())
    {
      // determine checked states
      String cv = currentFilterValues.get(0);
      if (cv.startsWith("!"))
      {
        // negated style -
        // ?! - if existent, currentFilterValues should ONLY have ONE entry and
        // all others should not be !
        if (isFull) notcbcode = " CHECKED";
        else cbcode = " CHECKED";
        currentFilterValues.set(0, cv.substring(1));
      }
      else
        cbcode = " CHECKED";
    }

    String fieldName = "f" + tag + "sel";
    // note that ONLY in styles which allow negations, the select menu initiates negation scheme
    String cbFocusAttr = " onFocus=\"" +
            (isFull? "if(!"+fieldName+"NOT.checked)" : "") + " " +
            fieldName+"CB.checked=true";
    String notcbFocusAttr = "", cbNotFocusAttr = "";
    if (isFull)
    {
      notcbFocusAttr = " onFocus=\"" + fieldName+"NOT.checked=false";
      cbNotFocusAttr = " onFocus=\"" + fieldName+"CB.checked=false";
    }


    for (int i=0; i<otherCBs.length; ++i)
      cbFocusAttr += "; "+otherCBs[i] + ".checked=false";
    cbFocusAttr += "\"";

    for (int i=0; i<otherCBs.length; ++i)
      notcbFocusAttr += "; "+otherCBs[i] + ".checked=false";
    notcbFocusAttr += "\"";
    if (isFull)
      for (int i=0; i<otherCBs.length; ++i)
        cbNotFocusAttr += "; "+otherCBs[i] + ".checked=false";
    cbNotFocusAttr += "\"";

    StringBuffer ret = new StringBuffer();

    ret.append( "<table border = 0>\n"+
            "<tr><td nowrap>\n" );
    ret.append( "<INPUT type=checkbox name=\"f" + tag + "selCB\"" + cbcode + notcbFocusAttr + "> is" );
    ret.append( "</td>\n" +
            "<td"+(isFull? " rowspan=2" : "")+">" );
    ret.append( "<SELECT name=\"f" + tag + "sel\" MULTIPLE size=3" + cbFocusAttr + "\">\n" );
    if (options!=null)
    {
      for( int i=0; i < options.length; i++ )
      {
        String setting = options[i];
        String text  = IMType.getTypeFor(tag, codeName).displayText(options[i]);
        String opt = Helper.htmlEncode( setting );
        ret.append( " <OPTION value=\"" + opt + "\"" +
                ((currentFilterValues!=null && currentFilterValues.contains(setting))? " SELECTED" : "") +
                "> " + text + "\n" );
      }
    }
    ret.append( "</SELECT></td></tr>\n" );
    if (isFull)
    {
      ret.append( "<tr><td nowrap><INPUT type=checkbox name=\"f" + tag + "selNOT\"" + notcbcode + cbNotFocusAttr + "> is not" );
      ret.append( "</td></tr>\n" );
    }
    ret.append( "</table>\n");

    return ret.toString();
  } // selectBox()


  /**
   * method allows generation of a select filter box. Please note that the tag and code
   * name for CGI retrieval is important
   * @param tag current tag
   * @param codeName current codeName
   * @param currentFilterValue the current filter value
   * @param tagProps properties of tag from input definition
   * @return the html code of (in this case) a column selection list
   */
  public String input(String tag, String codeName, String currentFilterValue, Properties tagProps)
  {
    List<String> fspStr = null;
    if (currentFilterValue!=null)
    {
      fspStr = new ArrayList<String>();
      IMFilterString fltStr = new IMFilterString();
      try {
        fltStr.parseFilterString( currentFilterValue );
        IMFilterStringPart[] fsParts = fltStr.getFilterStringParts();
        if (fsParts.length>0)
        {
          fspStr.add((fltStr.isNegated()?"!":"") +
                  fsParts[0].getContent(true, false));
          for (int i=1; i<fsParts.length; ++i)
            fspStr.add(fsParts[i].getContent(true, false));
        }
      }
      catch (IMException ex) {
        // invalid filter string -
        // ?! - interpret as numeric filter and retrieve all
        IMStringTokenizer st = new IMStringTokenizer(currentFilterValue, ';');
        while (st.hasMoreTokens())
          fspStr.add(st.nextToken());
      }
    }
    int optionsCounter = 0;
    String oc = tagProps.getProperty("OptionsCounter");
    try {
      optionsCounter = Integer.parseInt(oc);
    } catch (Throwable t) {}
    String[] options = new String[optionsCounter];
    // retrieve possible options
    for (int i=0; i<optionsCounter; ++i)
      options[i] = tagProps.getProperty("Option_"+String.valueOf(i), "");

    String UIName = Helper.htmlEncode( tagProps.getProperty("UIName"), true );
    return  "\n<TR>\n"+
            "<TD bgcolor=\"" + colEditRow + "\">&nbsp;&nbsp;" + UIName+" </TD>\n  "+
            "<TD bgcolor=\"" + colEditData + "\" colspan=3 nowrap>\n"+
            selectBox(tag, codeName, options, fspStr, false, m_filterMode) +
            "</TD>\n</TR>\n";
  } // input()


  /**
   * method processes only the select filter data
   * @param tag unique tag of the data field
   * @param srcHt hashtable with form data
   * @param tagProps properties of tag from input definition
   * @return the filter info, that ready to be stored in the filter DB
   */
  public static String process2(String tag, Map<String,String[]> srcHt, Properties tagProps)
  {
    String filterTag = "f"+tag+"sel";
    boolean neg = srcHt.containsKey(filterTag + "NOT");
    if (!srcHt.containsKey(filterTag + "CB") && !neg)
      // neither positive nor negative select
      return "";
    // pos select - construct filter string
    String[] args = srcHt.get(filterTag);
    if (args==null || args.length==0)
      // no items in the select list
      return "";

    IMFilterString fltrStr = new IMFilterString();
    fltrStr.setNegated(neg);
    for (int i=0; i<args.length; ++i)
    {
      IMFilterStringPart fsp = new IMFilterStringPart(fltrStr);
      fsp.setStrict(true);
      fsp.setContent(args[i]);
      fltrStr.addFilterStringPart(fsp);
    }
    return fltrStr.generateFilterString();
  }


  /**
   * method processes form data generated by regular input() calls
   * @param tag unique tag of the data field
   * @param srcHt hashtable with form data
   * @param tagProps properties of tag from input definition
   * @return the filter info, that ready to be stored in the filter DB
   */
  public String process(String tag, Map<String,String[]> srcHt, Properties tagProps)
  {
    return process2(tag, srcHt, tagProps);
  } // process()

} // IMFilterSelect
