/*
 * Renders a report area group only when its condition holds: the interpretation is final, it is
 * not final, or a field value matches a filter string. The static property tables drive XML
 * parsing and the properties form. The constructor defaults the condition to isfinal and
 * validates. check() enforces the property rules and, for fieldcheck, splits fieldid into source
 * and field, which isVisible reads later. getHtml delegates to the superclass only when isVisible
 * allows it.
 */
package mellevex.report;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class ConditionalAreaGroup extends AreaGroup
{
  /**
   * Maps each allowed property name either to a Set of allowed values or to an empty string or
   * Long zero. PROPSLIST keeps the same names in insertion order, which HashMap does not keep.
   */
  private static final Map				VALIDPROPS;
	private static final List				PROPSLIST=new ArrayList();
  private static final String CONDITION="condition";
  private static final String ISFINAL="isfinal";
  private static final String ISNOTFINAL="isnotfinal";
  private static final String FIELDCHECK="fieldcheck";
  private static final String FIELDID="fieldid";
  private static final String FILTERSTR="filterstr";
  private static final String FIELDVR="fieldvr";

  static
  {
    VALIDPROPS=new HashMap();

		Set parttypeset=new HashSet();
		parttypeset.add("external");
		parttypeset.add("addendum");
		parttypeset.add("normal");
		parttypeset.add("editonly");
		parttypeset.add("viewonly");
		parttypeset.add("printfriendly");

		VALIDPROPS.put("parttype",parttypeset);
		PROPSLIST.add("parttype");


		Set cond=new HashSet();
    cond.add(ISFINAL);
    cond.add(ISNOTFINAL);
    cond.add(FIELDCHECK);
    VALIDPROPS.put(CONDITION,cond);
    PROPSLIST.add(CONDITION);

    VALIDPROPS.put(FIELDID,"");
    PROPSLIST.add(FIELDID);

    VALIDPROPS.put(FILTERSTR,"");
    PROPSLIST.add(FILTERSTR);

    VALIDPROPS.put(FIELDVR,"");
    PROPSLIST.add(FIELDVR);

		Set placement=new HashSet();
		placement.add("horizontal");
		placement.add("vertical");

		VALIDPROPS.put("placement",placement);
		PROPSLIST.add("placement");

		VALIDPROPS.put("bgcolor","");
		PROPSLIST.add("bgcolor");

		VALIDPROPS.put("border",new Long(0));
		PROPSLIST.add("border");

    VALIDPROPS.put("padding",new Long(0));
		PROPSLIST.add("padding");

    VALIDPROPS.put("spacing",new Long(0));
		PROPSLIST.add("spacing");

		VALIDPROPS.put("id","");
		PROPSLIST.add("id");
  }
	public ConditionalAreaGroup()
	{
		super();
    // The condition is set before check() runs, so a new group never fails on a missing condition.
    // Any IMException from check() is turned into a string and discarded, so construction never
    // throws for it.
    setProperty(CONDITION,ConditionalAreaGroup.ISFINAL);
		className="ConditionalAreaGroup";
    try
    {
      check();
    } catch (IMException e)
    {
      Helper.throwable2String(e);
    }
	}
  /**
   * Filled only by check() for the fieldcheck condition, and null until then. The split is at the
   * first underscore: fieldid "a_b_c" gives source "a" and field "b_c".
   */
  private String source;
  private String field;
  public void check() throws IMException
  {
    super.check();
    String id=getID();
    // Adds a leading space so the id reads naturally inside error messages, and adds nothing when
    // there is no id.
    id=id==null?"":" "+id;
    String condition=getProperty(CONDITION);
    if (condition==null)
    {
      throw new IMException("A ConditionalAreaGroup must have a condition.");
    }
    // The final and not-final conditions depend on an interpretation, so they are rejected when
    // the group is external.
    if ((condition.equals(ISFINAL) || condition.equals(ISNOTFINAL)) && isExternal())
    {
      throw new IMException("This kind of condition ("+condition+") has no meaning in az external block.");
    }
    if (FIELDCHECK.equals(condition))
    {
      String filterstr=getProperty(FILTERSTR);
      if (filterstr==null || filterstr.length()==0)
      {
        throw new IMException("The fieldcheck condition needs the filterstr parameter to be set.");
      }
      String fieldid=getProperty(FIELDID);
      if (fieldid==null || fieldid.length()==0)
      {
        throw new IMException("The fieldcheck condition needs the fieldid parameter to be set.");
      }
      int i=fieldid.indexOf("_");
      if (i<0)
      {
        throw new IMException("Property \"fieldid\" is malformed in ConditionalAreaGroup"+id+": "+fieldid);
      }
      source=fieldid.substring(0,i);
      field=fieldid.substring(i+1);
    }

  }

  /**
	 * generateXML
	 *
	 * @param indent String
	 */
	public String generateXML(String indent)
	{
		return generateXML(indent,"conditionalareagroup");
	}

  /**
	 * parseXML
	 *
	 * @param line String
	 * @param reader BufferedReader
	 */
	public void parseXML(String line,BufferedReader reader) throws IMException
	{
		parseXML(line,reader,"conditionalareagroup",VALIDPROPS);
	}

  public String getHtml(String indent, String visibleOperatingMode, IMSession session, int fileIndex, Vector propsList, Vector markedStrings, WorklistResult worklistResult, String getUnderlineTDS4AreaPositions)
  {
    if (!isVisible(visibleOperatingMode,fileIndex,propsList,markedStrings,worklistResult))
    {
      // Returns an HTML comment instead of an empty string, leaving a marker where the hidden
      // group would be.
      return "<!--non-visible...-->";
    }
    return super.getHtml(indent,visibleOperatingMode,session,fileIndex,propsList,markedStrings,worklistResult,getUnderlineTDS4AreaPositions);
  }
  protected boolean isVisible(String visibleOperatingMode, int index, Vector propsList, Vector markedStrings, WorklistResult worklistResult)
	{
		// In xml editing mode every group is shown whatever its condition, so hidden parts can
		// still be edited.
		if (visibleOperatingMode.equals("xml editing"))
		{
			return true;
		}
    String condition=getProperty(CONDITION);
    Properties lubs=getInterpretation(index,propsList,markedStrings);
    if (condition.equals(ISFINAL) && !isFinal(lubs))
    {
      return false;
    }
    if (condition.equals(ISNOTFINAL) && isFinal(lubs))
    {
      return false;
    }
    if (condition.equals(FIELDCHECK))
    {
      // Reruns check() so that source and field reflect the current properties. A failure is only
      // logged, so getValue may then receive null or earlier values.
      try { check(); } catch (IMException ignore) { Helper.DEBUG("ConditionalAreaGroup.check",Helper.throwable2String(ignore)); }
      String value=getValue(source,field,index,propsList,markedStrings,worklistResult);
      String filterstr=getProperty(FILTERSTR);
      IMType imtype=IMType.getTypeFor(getProperty(FIELDVR));
      // The filter string is HTML-decoded and then matched against the field value by the type
      // that fieldvr names.
      return imtype.isMatching(Helper.htmlDecode(filterstr),value,false);
    }
    // Reached when an isfinal or isnotfinal test passes, or for any other condition, so the
    // superclass has the final say.
    return super.isVisible(visibleOperatingMode,index,propsList,markedStrings,worklistResult);
  }
  public String getPropertiesForm(String indent, IMSession session)
	{
		// Uses the same tables as parsing, so the form offers the same properties and allowed
		// values.
		return getPropertiesForm(indent,session,VALIDPROPS,PROPSLIST);
	}

}
