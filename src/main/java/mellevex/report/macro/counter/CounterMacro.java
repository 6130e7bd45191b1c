/*
 * Base for macros that show a count of another macro's text. checkProperties splits the "content"
 * property at its first underscore into a source, validated against Macro.VALIDSOURCES, and a
 * field name. init relies on that data link: it walks up the report tree from the parent until an
 * Element holds a Countable whose data link matches, then registers this counter with it. check
 * then rejects a counter left without a target, or one using an external source outside an
 * external block.
 */
package mellevex.report.macro.counter;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.report.Element;
import mellevex.report.ReportPart;
import mellevex.report.macro.Countable;
import mellevex.report.macro.Macro;
import mellevex.report.macro.input.TextAreaInputMacro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CounterMacro extends Macro {
	
	/**
	 * Allowed values per attribute name, consulted by checkAttribute in checkProperties.
	 */
	protected final static Map PROPERTYMAP=new HashMap();
	static {
		PROPERTYMAP.put("source", Macro.VALIDSOURCES);
	}
	
	Countable target;
	String targetDataLink;
	protected String source;
	protected String field;
	
	/**
	 * Only ASCII letters, digits, underscore, hyphen and apostrophe count as word characters;
	 * accented letters and punctuation separate words.
	 */
	boolean checkWordChar(char chr) {
		if (chr>='a' && chr<='z') return true;
		if (chr>='A' && chr<='Z') return true;
		if (chr>='0' && chr<='9') return true;
		if (chr=='_' || chr=='-' || chr=='\'') return true;
		return false;
	}
	
	/**
	 * Pads on the left and keeps the last len characters, so longer text loses its leading
	 * characters: "12345678" with len 7 gives "2345678".
	 */
	String alignRight(String txt, int len) {
		String spaces="";
		for (int i=0; i<len; i++) spaces+=" ";
		String res=spaces+txt;
		return res.substring(res.length()-len);
	}
	
	String countWord(String s) {
		if (s==null) return alignRight("0", 7);
		int inword=0;
		int wordcount=0;
		for (int i=0; i<s.length(); i++) {
			char chr=s.charAt(i);
			int wdc=checkWordChar(chr) ? 1 : 0;
			// A word is counted at each step from a non-word character into a word character:
			// "it's a-b, ok" counts "it's", "a-b" and "ok", giving 3.
			if (inword==0 && wdc==1) {
				++wordcount;
			}
			inword=wdc;
		}
		return alignRight(""+wordcount, 7);
	}
	
	public void init() throws IMException {
		ReportPart c=getParent();
		ReportPart lastc=null;
		// Each level rescans the ancestor's whole subtree except the child already searched, so
		// elements nearer to this macro are matched first.
		while (c!= null) {
			if (scan(c, lastc)) return;
			lastc=c;
			c=c.getParent();
		}
	}
	
	public void check() throws IMException {
		if (source.equals("external") && !isExternal()) throw new IMException("CountMacros that are not part of external-type blocks, can not use external-type source!");
		if (target==null) throw new IMException("CountMacro without Countable Macro: "+targetDataLink);
	}
	
	private boolean scan(ReportPart root, ReportPart except) {
		if (root instanceof Element) {
			if (checkElement((Element)root)==true) return true;
			return false;
		}
		List l=root.getChildren();
		if (l==null) return false;
		for (int i=0; i<l.size(); i++) {
			ReportPart c=(ReportPart)l.get(i);
			if (c==except) continue;
			if (scan(c, null)==true) return true;
		}
		return false;
	}

	private boolean checkElement(Element el) {
		List macros=el.getMacros();
		for (int i=0; i<macros.size(); i++) {
			Macro m=(Macro)macros.get(i);
			if (m instanceof Countable) {
				// target is set tentatively and reset when the link does not match, so it stays
				// null if nothing matches and check throws.
				target=(Countable)m;
				if (target.isDataLink(targetDataLink)) {
					target.addCounter(this);
					return true;
				}
				target=null;
			}
		}
		return false;
	}

	public void checkProperties() throws IMException {
		String id=getID();
		if (id==null) id=""; else id=" "+id;
		targetDataLink=getProperty("content");
		if (targetDataLink==null) throw new IMException("Required property \"content\" missing in CountMacro"+id+"!");
		// "report_notes" gives source "report" and field "notes"; "addendum_a_b" gives field
		// "a_b", since only the first underscore splits.
		int idx=targetDataLink.indexOf("_");
		if (idx<0) throw new IMException("Property \"content\" is malformed in CountMacro"+id+": "+targetDataLink);
		source=targetDataLink.substring(0, idx);
		field=targetDataLink.substring(idx+1);
		if (!checkAttribute("source", source, PROPERTYMAP)) throw new IMException("Invalid source type for a CountMacro: "+source+"!");
	}
	
	protected boolean isRTF(IMSession session) {
		// Only textarea targets can report rich text; every other target yields false.
		if (target instanceof TextAreaInputMacro) return TextAreaInputMacro.isRichTextEnabled(session);
		return false;
	}

}
