/*
 * Holds a report element whose content is literal text interleaved with embedded macros, kept as
 * two lists in which strings always has one more entry than macros. parseXML fills both lists from
 * an element block read line by line, and each "<macro" split is handed to Macro.getMacro.
 * generateXML and getContentFormPart rebuild the same interleaved text, and processContentFormPart
 * replaces it from edited form input. check enforces placement under an AreaGroup, the size
 * invariant and a unique ID. getHtml renders either an editor table or a table or paragraph
 * wrapper whose content depends on the operating mode and the parttype property.
 */
package mellevex.report;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.report.macro.Macro;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class Element extends ReportPart
{
  /**
   * Maps each accepted attribute name either to a Set of allowed values or to a sample value (an
   * empty String, a Long or a Boolean). It is handed to parseAttribute and getPropertiesForm.
   */
  private static final Map VALIDPROPS;
	/**
	 * Holds the same names in insertion order, since HashMap iteration has no fixed order;
	 * getPropertiesForm receives both the map and this list.
	 */
	private static final List PROPSLIST=new ArrayList();
	/**
	 * Entry strings.get(i) precedes macros.get(i), and the last string trails the final macro. For
	 * example, "a<macro.../>b" gives strings ["a","b"] and macros [m].
	 */
	private List strings=new ArrayList();
	private List macros=new ArrayList();

  static
	{
		VALIDPROPS=new HashMap();

		Set parttypeset=new HashSet();
		parttypeset.add("normal");
		parttypeset.add("editonly");
		parttypeset.add("viewonly");
		parttypeset.add("printfriendly");
		VALIDPROPS.put("parttype",parttypeset);
		PROPSLIST.add("parttype");

		Set horizontal_arrangement_set=new HashSet();
		horizontal_arrangement_set.add("left");
		horizontal_arrangement_set.add("center");
		horizontal_arrangement_set.add("right");
		VALIDPROPS.put("horizontal_arrangement",horizontal_arrangement_set);
		PROPSLIST.add("horizontal_arrangement");

		Set vertical_arrangement_set=new HashSet();
		vertical_arrangement_set.add("top");
		vertical_arrangement_set.add("center");
		vertical_arrangement_set.add("bottom");
		VALIDPROPS.put("vertical_arrangement",vertical_arrangement_set);
		PROPSLIST.add("vertical_arrangement");

		VALIDPROPS.put("bgcolor","");
		PROPSLIST.add("bgcolor");

		VALIDPROPS.put("innercolor","");
		PROPSLIST.add("innercolor");

    VALIDPROPS.put("padding",new Long(0));
		PROPSLIST.add("padding");

    VALIDPROPS.put("spacing",new Long(0));
		PROPSLIST.add("spacing");

    VALIDPROPS.put("fontsize","");
    PROPSLIST.add("fontsize");

    VALIDPROPS.put("fontcolor","");
    PROPSLIST.add("fontcolor");

    VALIDPROPS.put("bold", new Boolean(true));
		PROPSLIST.add("bold");

    VALIDPROPS.put("italic",new Boolean(true));
		PROPSLIST.add("italic");

		VALIDPROPS.put("id","");
		PROPSLIST.add("id");

  }
	public Element()
	{
		super();
		className="Element";
		// A fresh element with no macros already satisfies strings.size()==macros.size()+1, and
		// generateXML writes this placeholder as a self-closing tag.
		strings.add("&nbsp;");
	}
	public List getMacros()
	{
		return macros;
	}
	public String getType()
	{
		// Defaults to "normal" when no parttype attribute was given.
		String tmp=(String)properties.getProperty("parttype");
		if (tmp==null)
		{
			tmp="normal";
		}
		return tmp;
	}

  /**
	 * check
	 *
	 * @throws IMException
	 */
	public void check() throws IMException
	{
		if (getParent()==null || !(getParent() instanceof AreaGroup))
		{
			throw new IMException("Element must be inside an AreaGroup/ReportTable!");
		}

		if (strings.size()!=macros.size()+1)
		{
			throw new IMException("Size mismatch around strings/macros!");
		}

		String myID=getID();

		// The ID is cleared before searching from the root so that this element does not find
		// itself; on a duplicate it is put back before throwing.
		setID(null);

		if (getRoot().getDescendant(myID)!=null)
		{
			setProperty(ID, myID);
			throw new IMException("Duplicate ID: \""+myID+"\"!");
		}

		// Each macro is init'ed before being checked, while this element's ID is still cleared.
		for (int i=0;i<macros.size();i++)
		{
			((Macro)macros.get(i)).init();
			((Macro)macros.get(i)).check();
		}

		setID(myID);
	}

	public String generateXML( String indent )
	{
		String ret;
		String id=getID();
		// The ID comment follows both the opening and closing tags; with no ID it is empty.
		String idc="<!--"+id+"-->";
		if (id==null)
		{
			idc="";
		}
		ret=indent+"<element"+props2attribs(properties)+">"+idc+"\n";

		// With no strings, or only the "&nbsp;" placeholder, the element is written as a
		// self-closing tag and the opening tag already built into ret is dropped.
		if (strings.size()==0 || (strings.size()==1 && ((String)strings.get(0)).trim().equals("&nbsp;")))
		{
			return indent+"<element"+props2attribs(properties)+"/>"+idc+"\n";
		}

		String ind1stLevel=indentXML(indent);
		String s="";
		for (int i=0;i<macros.size();i++)
		{
			s+=strings.get(i);
			s+=((Macro)macros.get(i)).generateXML("");
		}
		s+=strings.get(strings.size()-1);

		String s2="";
		// Splits the text into lines, each prefixed with ind1stLevel: "a\nb" becomes
		// ind+"a\n"+ind+"b\n". The loop stops when the remaining text starts with '\n' (i==0), and
		// the rest is then added as one chunk.
		int i=s.indexOf('\n');
		while (i>0)
		{
			s2+=ind1stLevel+s.substring(0,i)+"\n";
			s=s.substring(i+1);
			i=s.indexOf('\n');
		}
		if (s.length()>0)
		{
			s2+=ind1stLevel+s+"\n";
		}

		ret+=s2;
		// Returns to the caller's indent level for the closing tag.
		String indOrigLevel=unIndentXML(ind1stLevel);

		ret+=indOrigLevel+"</element>"+idc+"\n";

		return ret;
	}

  /**
   * Normalises only the seven case spellings listed here to "<br>"; a variant such as "<br />"
   * passes through unchanged.
   */
  public static final String unifyBRs(String in)
  {
    in=Helper.replace(in,"<br/>","<br>");
    in=Helper.replace(in,"<Br/>","<br>");
    in=Helper.replace(in,"<bR/>","<br>");
    in=Helper.replace(in,"<BR/>","<br>");
    in=Helper.replace(in,"<Br>","<br>");
    in=Helper.replace(in,"<bR>","<br>");
    in=Helper.replace(in,"<BR>","<br>");
    return in;
  }
  /**
   * Set on each getHtml call to the mode this element is rendered in, after a possible downgrade
   * from editonly to viewonly.
   */
  private String visibleOperatingMode;
  /**
   * getHtml
   *
   * @param indent String
   * @param visibleOperatingMode String
   * @return String
   */
  public String getHtml(String indent, String visibleOperatingMode, IMSession session, int fileIndex, Vector propsList, Vector markedStrings, WorklistResult worklistResult, String getUnderlineTDS4AreaPositions)
	{
		StringBuffer t=new StringBuffer(100);
		// In xml editing mode the border colours cycle by depth%5 (depth 7 uses index 2), and the
		// content itself is not rendered, only the editor cell.
		if (visibleOperatingMode.equals("xml editing"))
		{
			int depth=getLevel();
			t.append(indent+"<table border=2 width=\"100%\" height=\"100%\""+" BORDERCOLOR=\""+BORDERS[depth%5]+"\""
													+" BORDERCOLORDARK=\""+DARKBORDERS[depth%5]+"\""
													+" BORDERCOLORLIGHT=\""+LIGHTBORDERS[depth%5]+"\""
													+">\n");
			indent=indent(indent);
			t.append(indent+"<tr>\n");
			indent=indent(indent);
			t.append(getEditorTD(indent,session,getBGColor()));
			indent=unIndent(indent);
			t.append(indent+"</tr>\n");
			indent=unIndent(indent);
			t.append(indent+"</table>\n");
			return t.toString();
		}
		// A non-tableless element gets a table wrapper; otherwise it gets <p class="element">.
		boolean backToTable=!isTablelessMode(visibleOperatingMode,session,fileIndex,propsList,markedStrings,worklistResult);
		boolean p1stLevel=false;
		// Becomes true if any macro's dontHideMe returns true, which later keeps content visible
		// for editonly or printfriendly parttypes.
		for (int i=0;i<macros.size();i++)
		{
			Macro criminal=(Macro)macros.get(i);
			p1stLevel|=criminal.dontHideMe();
		}
		// Only the exact string "true" turns these styles on.
		boolean italic="true".equals(getProperty("italic"))?true:false;
		boolean bold="true".equals(getProperty("bold"))?true:false;
		String font="";
		String tmp=getProperty("fontsize");
		if (tmp!=null && tmp.length()>0)
		{
			font+=" size=\""+tmp+"\"";
		}
		tmp=getProperty("fontcolor");
		if (tmp!=null && tmp.length()>0)
		{
			font+=" color=\""+tmp+"\"";
		}

    // The fallbacks "3" and "0" are passed for an unset padding and spacing.
    String padding=getProperty("padding","3");
		String spacing=getProperty("spacing","0");

		String iend="";
		String id=getID();
		if (id!=null)
		{
			iend=indent+"<!--"+id+"-->\n";
		}
		t.append(iend);
		String subIndent=indent(indent);

		if (backToTable)
		{
			// The table is given 100% height only when the parent is not itself tableless.
			t.append(indent+"<table cellpadding="+padding+" cellspacing="+spacing+" width=\"100%\" "+(getParent().isTablelessMode(visibleOperatingMode,session,fileIndex,propsList,markedStrings,worklistResult)?"":"height=\"100%\"")+"");
			// Background colours are left out in printfriendly mode, here and for innercolor
			// below.
			if (getProperty("bgcolor")!=null && !visibleOperatingMode.equals("printfriendly"))
			{
				t.append(" bgcolor=\""+getProperty("bgcolor")+"\"");
			}
			t.append("><tr><td");
		}
		else
		{
			t.append(indent+"<p class=\"element\"");
		}

		if (getProperty("horizontal_arrangement")!=null)
		{
			t.append(" align=\""+getProperty("horizontal_arrangement")+"\"");
		}

		if (getProperty("vertical_arrangement")!=null)
		{
			t.append(" valign=\""+getProperty("vertical_arrangement")+"\"");
		}

		if (getProperty("innercolor")!=null && !visibleOperatingMode.equals("printfriendly"))
		{
			t.append(" bgcolor=\""+getProperty("innercolor")+"\"");
		}
		t.append(">\n");
		String ind="";
		ind=subIndent;

		if (font!=null && font.length()>0)
		{
			t.append(ind+"<font"+font+">\n");
			ind=indent(ind);
		}
		if (bold)
		{
			t.append(ind+"<b>\n");
			ind=indent(ind);
		}
		if (italic)
		{
			t.append(ind+"<i>\n");
			ind=indent(ind);
		}

		boolean teszt=false;
		// External elements, or elements whose file properties at fileIndex are final, render in
		// editonly mode as viewonly.
		if (visibleOperatingMode.equals("editonly") && (isExternal() || isFinal((Properties)propsList.get(fileIndex))))
		{
			this.visibleOperatingMode = "viewonly";
		}
		else
		{
			this.visibleOperatingMode = visibleOperatingMode;
		}
		// A viewonly part tests the caller's mode and shows content only in viewonly or batch
		// approving. Other non-normal types compare the stored, possibly downgraded mode with the
		// type. For example, an editonly part in a final file becomes viewonly and is replaced by
		// "&nbsp;" unless some macro's dontHideMe is true.
		if (!getType().equals("normal"))
		{
			if (getType().equals("viewonly"))
			{
				// ha viewonly, sohasem megjeleníthetö editonly módban, de viewonly és batch approving módban igen
				if (!visibleOperatingMode.equals("viewonly") && !visibleOperatingMode.equals("batch approving"))
				{
					t.append(ind+"&nbsp;\n");
					teszt=true;
				}
			}
			else
			{
				if (!this.visibleOperatingMode.equals(getType()) && !p1stLevel)
				{
					t.append(ind+"&nbsp;\n");
					teszt=true;
				}
			}
		}
		if (!teszt)
		{
			// Each newline in the text is followed by the current indent. For macro output, br
			// tags are unified and then each "<br>" is replaced by "<br//>"; the following strings
			// are only unified.
			t.append(ind+Helper.replace((String)strings.get(0),"\n","\n"+ind));
			for (int i=0;i<macros.size();i++)
			{
				Macro macro=(Macro)macros.get(i);
				t.append(Helper.replace(unifyBRs(macro.getHtml(ind,visibleOperatingMode,session,fileIndex,propsList,markedStrings,worklistResult,getUnderlineTDS4AreaPositions)),"<br>","<br//>"));
				t.append(unifyBRs(Helper.replace((String)strings.get(i+1),"\n","\n"+ind)));
			}
			String tmp2=t.toString();
			// An indent left after a trailing newline is cut off, and a final newline is ensured
			// so the closing tags start on a fresh line.
			if (tmp2.endsWith(ind))
			{
				tmp2=tmp2.substring(0,t.length()-ind.length());
			}
			if (!tmp2.endsWith("\n"))
			{
				tmp2+="\n";
			}
			t=new StringBuffer(tmp2);
		}

		// Closing tags are written in the reverse order of the opening tags, un-indenting before
		// each one.
		if (italic)
		{
			ind=unIndent(ind);
			t.append(ind+"</i>\n");
		}
		if (bold)
		{
			ind=unIndent(ind);
			t.append(ind+"</b>\n");
		}
		if (font!=null && font.length()>0)
		{
			ind=unIndent(ind);
			t.append(ind+"</font>\n");
		}

		ind=unIndent(ind);
		if (backToTable)
		{
			t.append(ind+"</td></tr></table>\n");
		}
		else
		{
			t.append(ind+"</p>\n");
		}
		// The ID comment is repeated after the closing tag.
		return t+iend;
	}

	/**
	 * Elsö sor már olvasva van,
	 * Az Element csak is az </element>-nél áll meg!!!
	 *
	 * @param line String
	 * @param reader BufferedReader
	 */
	public void parseXML( String line, final BufferedReader reader ) throws IMException
	{
		// The opening line has already been read by the caller; parsing stops only at
		// "</element>".
		strings.clear();
		macros.clear();
		line=line.trim();
		if (!line.startsWith("<element"))
		{
			throw new RuntimeException("Invalid inputlinefor an Element: \""+line+"\"");
		}

		// substring(8) skips "<element", and each parseAttribute call consumes one attribute until
		// ">" or "/>" is reached.
		String tmp=line.substring(8).trim();
		while (!tmp.startsWith(">") && !tmp.startsWith("/>"))
		{
			tmp=parseAttribute(tmp,properties,VALIDPROPS);
		}
		if (tmp.startsWith("/>"))
		{
			// A self-closing element ends with the same single placeholder the constructor sets.
			strings.add("&nbsp;");
			return;
		}
		else
		{
			line=tmp.substring(1);
		}

		try
		{
			// When nothing follows the opening tag's ">", the content starts on the next line.
			if (line.trim().length()==0)
			{
				line=readLine(reader).trim();
			}

			String s="";

			while (line!=null && !line.startsWith("</element>"))
			{
				// The trimmed text before each "<macro" closes one string. getMacro appends the
				// macro and returns the rest of the line, so two adjacent macros produce an empty
				// string between them.
				int i=line.indexOf("<macro");
				while (i!=-1)
				{
					if (i>0)
					{
						s+=line.substring(0,i).trim();
					}
					strings.add(s);
					s="";
					line=Macro.getMacro(line.substring(i),macros,this);
					i=line.indexOf("<macro");
				}
				s+=line+"\n";
				if (line.trim().endsWith("</element>"))
				{
					// Removes the ten-character "</element>" plus the newline added just above,
					// then forces the loop to end.
					s=s.substring(0,s.length()-11);
					line="</element>";
				}
				else
				{
					line=readLine(reader).trim();
				}
			}
			// A null line means the loop ended without reaching a closing tag.
			if (line==null)
			{
				throw new IMException("Closing tag of element could not be identified!");
			}
			// Adds the trailing string after the last macro, which restores
			// strings.size()==macros.size()+1.
			strings.add(s);
		} catch (IOException exc)
		{
		}
	}

	/**
	 * init
	 * part maga végzi egyesével a gyerekek init-jét!
	 * @throws IMException
	 */
	public void init() throws IMException
	{
		for (int i=0;i<macros.size();i++)
		{
			ReportPart rp=(ReportPart)macros.get(i);
			// Each macro gets this element as its parent before its own init runs.
			rp.setParent(this);
			rp.init();
		}
	}

	public List getChildren()
	{
		return macros;
	}
	/**
	 * In xml editing mode everything is visible. A printfriendly part shows only in printfriendly
	 * mode, and an editonly part only in editonly mode. A viewonly part shows in viewonly or batch
	 * approving mode, or in editonly mode when its file is final; any error while reading
	 * propsList leaves it hidden. All other types are visible.
	 */
	protected boolean isVisible(String visibleOperatingMode, int index, Vector propsList, Vector markedStrings, WorklistResult worklistResult)
	{
		String type=getType();
		if (visibleOperatingMode.equals("xml editing"))
		{
			return true;
		}
		if (type.equals("printfriendly") && !visibleOperatingMode.equals("printfriendly"))
		{
			return false;
		}
		if (type.equals("editonly"))
		{
			if (visibleOperatingMode.equals("editonly"))
			{
				return true;
			}
			return false;
		}
		if (type.equals("viewonly"))
		{
			if (visibleOperatingMode.equals("viewonly") || visibleOperatingMode.equals("batch approving"))
			{
				return true;
			}
			try
			{
				if (visibleOperatingMode.equals("editonly") && isFinal((Properties)propsList.get(index)))
				{
					return true;
				}
			}
			catch(Throwable ignore){}
			return false;
		}
		return true;
	}
	public String getPropertiesForm(String indent, IMSession session)
	{
		return getPropertiesForm(indent,session,VALIDPROPS,PROPSLIST);
	}

	/**
	 * addChild
	 *
	 * @param xml String
	 * @throws IMException
	 */
	public void addChild(String xml) throws IMException
	{
		// Macros enter only through parseXML or processContentFormPart.
		throw new RuntimeException("This is not the way of adding a macro to an Element!!!");
	}

	/**
	 * removeChild
	 *
	 * @param xml String
	 * @throws IMException
	 */
	public void removeChild(String xml) throws IMException
	{
		throw new RuntimeException("not yet implemented...");
	}

	/**
	 * getContentFormPart
	 *
	 * @param offset String
	 * @return String
	 */
	public String getContentFormPart(String offset)
	{
		String ret="";
		String s="";
		for (int i=0;i<macros.size();i++)
		{
			// The text is assembled as in generateXML and then HTML-encoded so the macro markup
			// can be edited as plain text in the textarea.
			s+=strings.get(i);
			s+=((Macro)macros.get(i)).generateXML("");
		}
		s+=strings.get(strings.size()-1);
		s=Helper.htmlEncode(s,false,false);
		ret+=offset+"<textarea rows=16 cols=70 name=\"elementContent\">"+s+"</textarea>";
		return ret;
	}

	/**
	 * processContentFormPart
	 *
	 * @param data String
	 * @throws IMException
	 */
	public void processContentFormPart(String data) throws IMException
	{
		// The original lists are kept so they can be restored if getMacro or check throws. On
		// blank input the element ends up with one empty string and no macros, without check
		// running.
		List origMacros=macros;
		macros=new ArrayList();
		List origStrings=strings;
		strings=new ArrayList();

		if (data.trim().length()==0)
		{
			strings.add("");
			return;
		}

		String s="";

		int i=data.indexOf("<macro");
		while (i!=-1)
		{
			if (i>0)
			{
				s+=data.substring(0,i).trim();
			}
			strings.add(s);
			s="";
			try
			{
				data=Macro.getMacro(data.substring(i),macros,this);
			} catch (IMException exc)
			{
				macros=origMacros;
				strings=origStrings;
				throw exc;
			}
			i=data.indexOf("<macro");
		}
		// Unlike parseXML, the trailing newline stays on the last string.
		s+=data+"\n";
		strings.add(s);
		try
		{
			check();
		} catch (IMException exc)
		{
			macros=origMacros;
			strings=origStrings;
			throw exc;
		}
	}

	/**
	 * fwdChild
	 *
	 * @param xml String
	 * @throws IMException
	 */
	public void fwdChild(String xml) throws IMException
	{
		throw new RuntimeException("not yet implemented...");
	}

	/**
	 * bckChild
	 *
	 * @param xml String
	 * @throws IMException
	 */
	public void bckChild(String xml) throws IMException
	{
		throw new RuntimeException("not yet implemented...");
	}
}
