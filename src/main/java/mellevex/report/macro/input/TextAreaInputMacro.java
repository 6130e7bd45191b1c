/*
 * Renders one report field as HTML, either as an editable input or as read-only text. getHtml
 * fetches the interpretation, raw value, HTML value and checksum through inherited methods. It
 * strips any <rich> wrapper and HTML-encodes the text, then picks edit or display output. In edit
 * output, isRichTextEnabled chooses between a toolbar-and-iframe editor, built with getImage and
 * getSelect, and a plain textarea. Until checkProperties runs, getHtml uses the defaults of 70
 * columns, 16 rows and not preformatted.
 */
package mellevex.report.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * TextAreaInputMacro generates an editable text area.
 */

public class TextAreaInputMacro extends TextInputMacro
{
	/**
	 * Property keys read by checkProperties; the values they yield are inserted into the textarea
	 * markup.
	 */
	protected static final String COLS = "cols";
	protected static final String ROWS = "rows";
	protected static final String ISPREFORMATTED = "ispreformatted";

	/**
	 * Number of columns in the text area.
	 */
	protected String cols = "70";

	/**
	 * Number of rows in the text area.
	 */
	protected String rows = "16";

	/**
	 * Flag indicating that this content is preformatted.
	 */
	protected boolean isPreformatted = false;

	public TextAreaInputMacro()
	{
		super();
	}

	/**
	 * Check properties required by this macro.
	 *
	 * @throws IMException	thrown if a problem is found
	 */

	public void checkProperties()
		throws IMException
	{
		super.checkProperties();
		// The current field value is passed as the fallback, so a missing property keeps the
		// default.
		cols = getProperty(COLS, cols);
		rows = getProperty(ROWS, rows);
		// Only the exact lowercase string "true" sets the flag; "TRUE" or "yes" leave it false.
		isPreformatted =
			getProperty(ISPREFORMATTED, "false").equals("true");
	}

	/**
	 * If in "editonly" mode, return input box.
	 * If not in "editonly" mode, return text.
	 *
	 * @param indent
	 * @param mode
	 * @param session
	 * @param interpretationNum
	 * @param addenda
	 * @param interpretations
	 * @param row
	 * @param outpath
	 *
	 * @return HTML code for this input
	 */

	public String getHtml(String indent, String mode, IMSession session,
		int interpretationNum,
		Vector addenda, Vector interpretations,
		WorklistResult row, String outpath)
	{
		String html = "";
		Properties interpretation =
			getInterpretation(interpretationNum, addenda, interpretations);
		String content =
			getValue(interpretationNum, addenda, interpretations, row, outpath);
		String htmlContent =
			getHTMLValue(interpretationNum, addenda, interpretations, row);
		String checksum =
			getChecksum(interpretationNum, addenda, interpretations, row);
		// Keeps the raw value, possibly null, for the checksum comparison in the display branch.
		String contentSave = content;
		if (content == null) content = "";
		if (htmlContent == null) htmlContent = "";
		if ((content.startsWith("<rich>")) && (content.endsWith("</rich>")))
		{
			// Drops the 6-character "<rich>" and 7-character "</rich>" tags, e.g.
			// "<rich>ab</rich>" (15 chars) becomes substring(6, 8) = "ab".
			content = content.substring(6, content.length() - 7);
			// With rich editing off, the stripped markup is discarded and replaced by the encoded
			// result of getText.
			if (!isRichTextEnabled(session))
			{
				String text =
					getText(interpretationNum, addenda, interpretations, row, outpath);
				// Its third encode argument is true only when the text is not preformatted and
				// will be displayed rather than edited, which is the opposite of the edit test
				// below.
				if (!isPreformatted &&
					(isExternal() || !mode.equals("editonly")
					|| isFinal(interpretation)))
					content = Helper.htmlEncode(text, false, true);
				else
					content = Helper.htmlEncode(text, false, false);
			}
		}
		else
		{
			if (!isPreformatted &&
				(isExternal() || !mode.equals("editonly")
				|| isFinal(interpretation)))
				content = Helper.htmlEncode(content, false, true);
			else
				content = Helper.htmlEncode(content, false, false);
		}
		// The edit form is produced only for a non-external macro, a mode exactly equal to
		// "editonly" and a non-final interpretation; every other case falls to display output.
		if (!isExternal() && mode.equals("editonly") && !isFinal(interpretation))
		{
			String num = interpretation.getProperty("InterpretationNum");
			// Addendum fields get an "int<num>_" prefix, e.g. source "addendum", num "3", field
			// "notes" gives "int3_notes". Other sources use the bare field name.
			String fnum = (source.equals("addendum") ? "int" + num + "_" : "") + field;
			String uniqueTextAreaName = fnum; 
			String frameName = "Frm_" + uniqueTextAreaName;
			// Names of the word-count and character-count fields, reached through saveForm by the
			// textarea event handlers.
			String wcCounter = fnum + "wc";
			String ccCounter = fnum + "cc";
			String wcCounterRef = "self.document.saveForm." + wcCounter;
			String ccCounterRef = "self.document.saveForm." + ccCounter;
			if (isRichTextEnabled(session))
			{
				html += indent + "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n";
				indent = indent(indent);
				html += indent + "<tr bgcolor=\"D6D3CE\">\n";
				indent = indent(indent);
				html += "<td class=\"tdClass\">\n";
				indent = indent(indent);
				// The name is wrapped in escaped quotes so it stays a quoted string inside
				// getImage's JavaScript string literal.
				html += getImage("Bold", "bold.gif", "Bold", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				html += getImage("Italic", "italic.gif", "Italic", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				html += getImage("Underline", "underline.gif", "Underline", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				html += getImage("Left", "left.gif", "Left", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				html += getImage("Center", "center.gif", "Center", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				html += getImage("Right", "right.gif", "Right", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				html += getImage("Ordered List", "ordlist.gif", "OrdList", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				html += getImage("Bulleted List", "bullist.gif", "BulList", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				html += getImage("Horizontal Rule", "rule.gif", "Rule", "\\\"" + uniqueTextAreaName + "\\\"", indent);
				indent = unIndent(indent);
				html += indent + "</td>\n";
				indent = unIndent(indent);
				html += indent + "</tr>\n";
				indent = unIndent(indent);
				html += indent + "</table>\n";
				// The iframe's Frm_ name is the one the keyup handlers below attach to.
				html += indent + "<iframe id=\"" + frameName + "\" name=\"" + frameName + "\" style=\"width: 415px; height:205px\"></iframe>\n";
				html += indent + "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n";
				indent = indent(indent);
				html += indent + "<tr>\n";
				indent = indent(indent);
				html += indent + "<td class=\"tdClass\" colspan=\"1\">\n";
				indent = indent(indent);
				List colorOptions = new ArrayList();
				colorOptions.add(new String[] {"", "-- Text Color --"});
				colorOptions.add(new String[] {"black", "Black Text"});
				colorOptions.add(new String[] {"blue", "Blue Text"});
				colorOptions.add(new String[] {"red", "Red Text"});
				colorOptions.add(new String[] {"green", "Green Text"});
				String recall = "RT_doForeCol(\"" + uniqueTextAreaName + "\", this.options[this.selectedIndex].value)";
				html += getSelect(recall, colorOptions, indent);
				List fontOptions = new ArrayList();
				fontOptions.add(new String[] {"", "-- Font --"});
				fontOptions.add(new String[] {"Arial", "Arial"});
				fontOptions.add(new String[] {"Courier", "Courier"});
				fontOptions.add(new String[] {"Sans Serif", "Sans Serif"});
				fontOptions.add(new String[] {"Tahoma", "Tahoma"});
				fontOptions.add(new String[] {"Verdana", "Verdana"});
				fontOptions.add(new String[] {"Wingdings", "Wingdings"});
				recall = "RT_doFont(\"" + uniqueTextAreaName + "\"" + ", this.options[this.selectedIndex].value)";
				html += getSelect(recall, fontOptions, indent);
				List sizeOptions = new ArrayList();
				sizeOptions.add(new String[] {"", "-- Size --"});
				sizeOptions.add(new String[] {"1", "Very Small"});
				sizeOptions.add(new String[] {"2", "Small"});
				sizeOptions.add(new String[] {"3", "Medium"});
				sizeOptions.add(new String[] {"4", "Large"});
				sizeOptions.add(new String[] {"5", "Larger"});
				sizeOptions.add(new String[] {"6", "Very Large"});
				recall = "RT_doSize(\"" + uniqueTextAreaName + "\"" + ", this.options[this.selectedIndex].value)";
				html += getSelect(recall, sizeOptions, indent);
				// Hidden inputs carry the field name and a _cnt companion in the submitted form.
				html += indent + "<input type=hidden name=\"" + uniqueTextAreaName + "\" id=\"" + uniqueTextAreaName + "\">\n";
				html += indent + "<input type=hidden name=\"" + uniqueTextAreaName + "_cnt\" id=\"" + uniqueTextAreaName + "_cnt\">\n";
				indent = unIndent(indent);
				html += indent + "</td>\n";
				indent = unIndent(indent);
				html += indent + "</tr>\n";
				indent = unIndent(indent);
				html += indent + "</table>\n";
				html += indent + "<script language=\"JavaScript\">\n";
				indent = indent(indent);
				// The content is URL-encoded with '+' turned back into spaces and passed as a
				// single-quoted JavaScript literal to RT_init.
				html += indent + "RT_init(\"" + uniqueTextAreaName + "\", " + "'"
					+ Helper.URLEncode(content).replace('+', ' ') + "'" + ");\n";
				html += indent + "var checker_" + frameName + " = new frameChecker(\"" + uniqueTextAreaName + "\");\n";
				// MSIE gets an onkeyup property calling doHandling. Other browsers register the
				// frameChecker object as a capturing keyup listener.
				if (session.isMSIE())
					html += indent + frameName + ".document.onkeyup = function() {doHandling('" + uniqueTextAreaName + "');};\n";
				else
					html += indent + frameName + ".document.addEventListener(\"keyup\",checker_" + frameName + ",true);\n";
				indent = unIndent(indent);
				html += indent + "</script>\n";
			}
			else
			{
				// Wrap is "hard" for preformatted content and "soft" otherwise. The rows and cols
				// values are inserted unquoted.
				html += indent + "<TEXTAREA wrap=" +
					(isPreformatted ? "hard" : "soft") +
					" name=\"" + uniqueTextAreaName + "\"" +
					" rows=" + rows + " cols=" + cols + " ";
				// Both handlers receive the textarea plus the word and character counter fields
				// named above.
				html += "onChange=\"doEditChange(this," + wcCounterRef + "," + ccCounterRef + ");\" ";
				html += "onKeyup=\"count(this," + wcCounterRef + "," + ccCounterRef + ");\">";
				html += content;
				html += "</textarea>\n";
			}
		}
		else
		{
			// When isEquivalent reports that the raw value does not match the checksum, the
			// encoded content is shown, in <pre> if preformatted. Otherwise the stored HTML value
			// is returned as-is.
			if (!isEquivalent(contentSave, checksum))
			{
				if (isPreformatted)
					content = "<pre>" + content + "</pre>";
				html = content;
			}
			else
				html = htmlContent;
		}
		return html;
	}

	/**
	 * Emits a script element calling getImage with "RT_" + file, -1, -1 and an attribute string.
	 * Its onClick runs RT_do plus the action, e.g. action "Bold" gives RT_doBold(item).
	 */
	private static String getImage(String alt, String file, String action, String item, String indent)
	{
		String html = "";
		html += indent + "<script language=\"JavaScript\">getImage("
			+ "\"RT_" + file + "\", -1, -1, \"" +
			 	"alt='" + alt + "' class='butClass' " +
			"onMouseOver='RT_selOn(this)' onMouseOut='RT_selOff(this)' " +
			"onMouseDown='RT_selDown(this)' onMouseUp='RT_selUp(this)' " +
			"onClick='RT_do" + action + "(" + item + ")' " +
			"style='backgroundColor=#D6D3CE'" +
			"\");</script>";
		return html;
	}

	/**
	 * Builds a select with one option per two-element array, value from index 0 and label from
	 * index 1, marking only the first option selected. The action goes inside a single-quoted
	 * onChange, so the callers' recall strings use double quotes.
	 */
	private static String getSelect(String action, List items, String indent)
	{
		String html = "";
		html += indent + "<select onChange='" + action + "'>\n";
		indent = indent(indent);
		for (int i = 0; i < items.size(); i++)
		{
			String[] item = (String[])items.get(i);
			html += indent + "<option value=\"" + item[0] + "\"" +
				(i == 0 ? " selected" : "") + ">" +
				item[1] + "</option>\n";
		}
		indent = unIndent(indent);
		html += indent + "</select>\n";
		return html;
	}

	/**
	 * Rich text editing is currently disabled for all browsers.
	 */

	public static boolean isRichTextEnabled(IMSession session)
	{
		// Both paths return false, so the plain textarea branch of getHtml is the one taken.
		if (session.isNetscape())
			return false;
		return false;
	}
}
