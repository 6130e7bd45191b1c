/*
 * Renders a text field as a plain textarea, as a rich-text toolbar with an iframe editor, or as
 * read-only display text. checkProperties reads cols, rows and ispreformatted from the layout
 * properties, and getHtml uses those values, falling back to 70 columns and 16 rows. getHtml first
 * HTML-encodes the stored value, unwrapping a rich envelope. In editonly mode on an editable field
 * it then emits input markup, with isRichTextEnabled choosing rich or plain. Otherwise it returns
 * the stored HTML when the value matches its checksum, or the encoded text, wrapped in pre when
 * preformatted. The private getImage and getSelect helpers build the toolbar buttons and
 * dropdowns.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * This macro will spit out a formatted area where user can edit textual data.
 * The "content" property names the data as source_field.
 * Additional attributes can be:
 * cols - the columns count<br>
 * rows - the rows count<br>
 * ispreformatted - will not erase spaces and will maintain carriage return<br>
 */

public class TextAreaInputMacro extends TextInputMacro	{

	/**
	 * Layout property names read in checkProperties.
	 */
	protected static final String ROWS = "rows";
	protected static final String COLS = "cols";
	protected static final String ISPREFORMATTED = "ispreformatted";

	/** Columns of the textarea */
	protected String cols = "70";
	/** Rows of the textarea */
	protected String rows = "16";

	/**
	 * Set from the ispreformatted property; when true, display text is encoded with the same flags
	 * as editable text, a textarea uses hard wrap, and read-only output is wrapped in pre tags.
	 */
	protected boolean isPreformatted=false;

	public TextAreaInputMacro (LayoutPart lPart)	{
		super(lPart);
	}

	/**
	 * Runs the parent check first, then overrides the defaults from layout properties; only the
	 * exact string "true" turns on preformatting, so "TRUE" or "yes" leave it off.
	 */
	public void checkProperties () throws IMException	{
		super.checkProperties();

		cols = getProperty(COLS, cols);
		rows = getProperty(ROWS, rows);
		isPreformatted = getProperty(ISPREFORMATTED, "false").equals("true");

	}

	public String getHtml (String indent, String mode, LayoutDataSource aSource, String sContext)	{
		String sResult = "";
		String textEncoded = getValue(aSource, sContext);
		String textHtml = getHTMLValue(aSource);
		String checksum = getChecksum(aSource);
		// Keeps the raw value, possibly null, from before the null default and unwrapping, because
		// the checksum comparison at the end must see the value as stored.
		String currentText = textEncoded;

		if (textEncoded == null)	{
			textEncoded = "";
		}

		if (textHtml == null)	{
			textHtml = "";
		}

		//determine the text value
		if (textEncoded.startsWith("<rich>") && textEncoded.endsWith("</rich>"))	{
			// Strips the 6-character opening tag and the 7-character closing tag: for
			// "<rich>ab</rich>" (length 15), substring(6, 8) gives "ab". Without rich-text
			// support, the unwrapped markup is replaced by the decoded text from getText and then
			// encoded.
			textEncoded = textEncoded.substring(6, textEncoded.length()-7);	//that's for isRichText
			if (!isRichTextEnabled(aSource.getSession()))	{
				String sDecTxt = getText(aSource, sContext);
				// Editable or preformatted text is encoded with false as the last flag and display
				// text with true; the same rule applies to plain values below.
				if (isPreformatted || (mode.equals("editonly") && aSource.isEditable(source, field)))
					textEncoded = Helper.htmlEncode(sDecTxt, false, false);
				else
					textEncoded = Helper.htmlEncode(sDecTxt, false, true);
			}
		} else
			if (isPreformatted || (mode.equals("editonly") && aSource.isEditable(source, field)))	{
				textEncoded = Helper.htmlEncode(textEncoded, false, false);
			} else	{
				textEncoded = Helper.htmlEncode(textEncoded, false, true);
			}

		// Input markup is produced only in editonly mode on a field the source reports editable;
		// every other case falls through to read-only output.
		if (mode.equals("editonly") && aSource.isEditable(source, field))	{
			String sFormInput = aSource.getFormInputName(source, field);
			String sInputName = sFormInput;
			String sIFrameName = "Frm_" + sInputName;
			// The word and character counter inputs are named by suffixing wc and cc to the form
			// input name, and they are addressed through the saveForm form object.
			String sWordCountName = sFormInput+"wc";
			String sCharCountName = sFormInput+"cc";
			String sWordCountRef = "self.document.saveForm."+sWordCountName;
			String sCharCountRef = "self.document.saveForm."+sCharCountName;

			// The rich-text markup is a toolbar table, an iframe editor, and a table of colour,
			// font and size dropdowns. It also includes a hidden field under the input's name, one
			// with _cnt appended, and an initialising script.
			if (isRichTextEnabled(aSource.getSession()))	{
				String sIndent;
				String sNextIndent;
				String sNextNextIndent;
				String sNextNextNextIndent;


				//show the rich text buttons
				final String TABLETAG = "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n";
				final String ROWTAG = "<tr bgcolor=\"D6D3CE\">\n";
				final String CELLTAG = "<td class=\"tdClass\">\n";
				sResult+= (indent+TABLETAG);
				sNextIndent = indent(indent);
				sResult+= (sNextIndent+ROWTAG);
				sNextNextIndent = indent(sNextIndent);
				sResult+= (CELLTAG);
				sNextNextNextIndent = indent(sNextNextIndent);
				// The input name is wrapped in escaped double quotes because getImage places the
				// attribute text inside a double-quoted JavaScript string literal.
				sResult+= (getImage("Bold", "bold.gif", "Bold", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sResult+= (getImage("Italic", "italic.gif", "Italic", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sResult+= (getImage("Underline", "underline.gif", "Underline", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sResult+= (getImage("Left", "left.gif", "Left", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sResult+= (getImage("Center", "center.gif", "Center", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sResult+= (getImage("Right", "right.gif", "Right", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sResult+= (getImage("Ordered List", "ordlist.gif", "OrdList", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sResult+= (getImage("Bulleted List", "bullist.gif", "BulList", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sResult+= (getImage("Horizontal Rule", "rule.gif", "Rule", "\\\"" + sInputName+"\\\"",
						sNextNextNextIndent));
				sNextNextIndent = sNextIndent = unIndent(sNextNextNextIndent);
				sResult+= (sNextNextIndent+"</td>\n");
				sNextIndent = unIndent(sNextIndent);
				sResult+= (sNextIndent+"</tr>\n");
				sIndent = unIndent(sNextIndent);
				sResult+= (sIndent+"</table>\n");

				//the frame
				sResult+= (sIndent+"<iframe id=\"" + sIFrameName + "\" name=\"" + sIFrameName
               +"\" style=\"width: 415px; height:205px\">"
						+"</iframe>\n");

				//show the second table
				sResult+= (sIndent+TABLETAG);
				sNextIndent = indent(sIndent);
				sResult+= (sNextIndent+"<tr>\n");
				sNextNextIndent = indent(sNextIndent);
				sResult+= (sNextNextIndent+"<td class=\"tdClass\" colspan=\"1\">\n");
				sNextNextNextIndent = indent(sNextNextIndent);

				// Each option is a value/label pair; the first has an empty value and acts as the
				// heading, and getSelect marks index 0 as selected.
				java.util.List options = new ArrayList();
				options.add(new String[] {"", "-- Text Color --"});
				options.add(new String[] {"black", "Black Text"});
				options.add(new String[] {"blue", "Blue Text"});
				options.add(new String[] {"red", "Red Text"});
				options.add(new String[] {"green", "Green Text"});
				sResult+= (getSelect("RT_doForeCol(\"" + sInputName+"\", this.options[this.selectedIndex].value)", options,
						sNextNextNextIndent));

				options = new ArrayList();
				options.add(new String[] {"", "-- Font --"});
				options.add(new String[] {"Arial", "Arial"});
				options.add(new String[] {"Courier", "Courier"});
				options.add(new String[] {"Sans Serif", "Sans Serif"});
				options.add(new String[] {"Tahoma", "Tahoma"});
				options.add(new String[] {"Verdana", "Verdana"});
				options.add(new String[] {"Wingdings", "Wingdings"});
				sResult+= (getSelect("RT_doFont(\"" + sInputName+"\"" +
						", this.options[this.selectedIndex].value)", options,
						sNextNextNextIndent));

				options = new ArrayList();
				options.add(new String[] {"", "-- Size --"});
				options.add(new String[] {"1", "Very Small"});
				options.add(new String[] {"2", "Small"});
				options.add(new String[] {"3", "Medium"});
				options.add(new String[] {"4", "Large"});
				options.add(new String[] {"5", "Larger"});
				options.add(new String[] {"6", "Very Large"});
				sResult+= (getSelect("RT_doSize(\"" + sInputName+"\"" +
						", this.options[this.selectedIndex].value)", options,
						sNextNextNextIndent));

				//need a hidden field
				sResult+= (sNextNextNextIndent+"<input type=hidden name=\"" + sInputName +
						"\" id=\"" + sInputName + "\">\n");
				sResult+= (sNextNextNextIndent+"<input type=hidden name=\"" + sInputName + "_cnt" +
						"\" id=\"" + sInputName + "_cnt\">\n");
				sNextNextIndent = sNextIndent = unIndent(sNextNextNextIndent);
				sResult+= (sNextNextIndent+"</td>\n");
				sNextIndent = unIndent(sNextIndent);
				sResult+= (sNextIndent+"</tr>\n");
				sIndent = unIndent(sNextIndent);
				sResult+= (sIndent+"</table>\n");

				sResult+= (sIndent+"<script language=\"JavaScript\">\n");
				sNextIndent = indent(sIndent);
				// The encoded text is URL-encoded and its plus signs are turned back into spaces
				// before it is placed in a single-quoted JavaScript string for RT_init.
				sResult+= (sNextIndent+"RT_init(\"" + sInputName+ "\", '" + Helper.URLEncode(textEncoded).replace('+',' ') + "');\n");

				//register the keyup handling on the frame's document
				sResult+= (sNextIndent+"var checker_" + sIFrameName +" = new frameChecker(\"" + sInputName +"\");\n");
				// MSIE sessions get an onkeyup property on the iframe document that calls
				// doHandling; other sessions register the frameChecker object as a capturing keyup
				// listener.
				if (aSource.getSession().isMSIE())	{
					sResult+= (sNextIndent+sIFrameName+".document.onkeyup" +
							" = function() {doHandling('" + sInputName +"');};\n");
				} else	{
					//add the listener
					sResult+= (sNextIndent+sIFrameName+".document." +
							"addEventListener(\"keyup\",checker_" + sIFrameName + ",true);\n");
				}

				sNextIndent = unIndent(sNextIndent);
				sResult+= (sNextIndent+"</script>\n");

				return sResult;
			} else	{	//do the normal, colorless input
				// Plain editor: wrap is hard when preformatted and soft otherwise; changes call
				// doEditChange and each keyup calls count with the word and character counter
				// fields.
				sResult += (
							indent + "<TEXTAREA wrap=" + (isPreformatted?"hard":"soft") + " " +
							"name=\"" + sInputName + "\" " +
						"rows=" + rows + " cols=" + cols + " " +
						"onChange=\"doEditChange(this," + sWordCountRef +
							"," + sCharCountRef + ");\" " +
						"onKeyup=\"count(this," + sWordCountRef +
							"," + sCharCountRef + ");\">" + textEncoded +"</textarea>\n");


				return sResult;
			}
		}

		// If the text matches its checksum, show the stored HTML content
		if (isEquivalent(currentText, checksum))
			return textHtml;

		if (isPreformatted)
			textEncoded = "<pre>"+textEncoded+"</pre>";

		return textEncoded;

	}

	/**
	 * Builds one toolbar button as a script call getImage("RT_" plus the file name, -1, -1,
	 * attributes). sAlt becomes the alt text, sName picks the RT_do handler, and sFunctPar is
	 * placed verbatim as that handler's argument. The attribute text sits in a double-quoted
	 * JavaScript string, so it uses single quotes only.
	 */
	private static String getImage (
			String sAlt, String sSrc, String sName, String sFunctPar, String indent)	{
		String sResult = "";
		final String JS_SCRIPT_START = indent + "<script language=\"JavaScript\">getImage(\"RT_";
		final String JS_SCRIPT_STOP = "\");</script>";

		sResult += (JS_SCRIPT_START + sSrc + "\", " +
							-1 + ", " + -1 + ", " +
							"\"");

		sResult += ("alt='" + sAlt + "' class='butClass' " +
						"onMouseOver='RT_selOn(this)' " +
						"onMouseOut='RT_selOff(this)' " +
						"onMouseDown='RT_selDown(this)' " +
						"onMouseUp='RT_selUp(this)' " +
						"onClick='RT_do" + sName + "(" + sFunctPar + ")' " +
						"style='backgroundColor=#D6D3CE'");

		sResult += JS_SCRIPT_STOP;

		return sResult;

	}

	/**
	 * Builds a select whose onChange runs the given script; options are value/label String pairs,
	 * index 0 is preselected, and each option is indented one level deeper than the select.
	 */
	private static String getSelect (String onChange, java.util.List options, String sIndent)	{
		String sResult = sIndent + "<select onChange='" + onChange + "'>\n";
		String sNextIndent = indent(sIndent);
		for (int i = 0; i < options.size(); i++)	{
			String[] option = (String[])options.get(i);
			sResult += (sNextIndent + "<option value=\"" +
									option[0] + "\"" +
									(i==0?" selected":"") +
									">" + option[1] + "</option>\n");
		}
		sNextIndent = unIndent(sNextIndent);
		sResult += (sNextIndent + "</select>\n");

		return sResult;
	}

	/**
	 * Chooses between the rich-text and plain editor; as written it returns false for every
	 * session, so getHtml takes the plain textarea path and replaces rich values with their
	 * decoded text.
	 */
	public static boolean isRichTextEnabled (IMSession aSession)	{
		boolean bIsRichTextEnabled = true;
		if (aSession.isNetscape())
			bIsRichTextEnabled = false;

		bIsRichTextEnabled = false;
		return bIsRichTextEnabled;
	}

	protected String getFieldName()	{
		// Uses the field's UI name when one exists, else the raw field name.
		String sFieldName = getFieldUIName(field);
		return  (sFieldName != null)?sFieldName:field;
	}

	/**
	 * Delegates to the two-argument form with a null context.
	 */
	protected String getValue (LayoutDataSource aSource)	{
		return getValue(aSource, null);
	}
}
