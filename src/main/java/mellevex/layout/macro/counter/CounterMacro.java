/*
 * Base for macros that display a count of another macro's text. checkProperties splits the content
 * property into source and field. init then searches the layout tree outward from this macro for
 * the Countable macro bound to that data link and registers itself with it, and check fails if
 * none was found. Subclasses use the shared helpers to count words and pad numbers.
 */
package mellevex.layout.macro.counter;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.Element;
import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Countable;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.TextAreaInputMacro;
import mellevex.layout.validator.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CounterMacro extends Macro {

  protected static final Map<String,Object> PROPERTYMAP;
  static {
    PROPERTYMAP = new HashMap<String,Object>();
  }
  
  Countable target;
  String targetDataLink;
  protected String source;
  protected String field;

  public CounterMacro (LayoutPart parent) {
    super(parent);
  }

  /**
   * Word characters are ASCII letters, digits, underscore, hyphen and apostrophe; any other char,
   * including non-ASCII letters, separates words.
   */
  boolean checkWordChar(char c) {
    if ((c >= 'a') && (c <= 'z')) return true;
    if ((c >= 'A') && (c <= 'Z')) return true;
    if ((c >= '0') && (c <= '9')) return true;
    if ((c == '_') || (c == '-') || (c == '\'')) return true;
    return false;
  }

  /**
   * Prepends length spaces and keeps the last length chars, so alignRight("42", 7) gives five
   * spaces then 42, and a longer string keeps only its last length chars.
   */
  String alignRight(String s, int length) {
    String ret = "";
    for (int i = 0; i < length; i++) ret += " ";
    ret += s;
    return ret.substring(ret.length() - length);
  }

  String countWord(String text) {
    if (text == null) return alignRight("0", 7);
    int lastCount = 0;
    int wordCount = 0;
    for (int i = 0; i < text.length(); i++) {
      int newCount = (checkWordChar(text.charAt(i))? 1 : 0);
      // A word starts at each change from a non-word char to a word char, so "it's a-b c" counts
      // 3.
      if (lastCount == 0 && newCount == 1) wordCount++;
      lastCount = newCount;
    }
    return alignRight("" + wordCount, 7);
  }

  @Override
  public void init() throws IMException {
    LayoutPart svParent = null;
    LayoutPart parent = getParent();
    // Scans each ancestor's subtree from the nearest outward, passing the child just scanned as
    // skip so no subtree is searched twice; the first match stops the walk.
    while (parent != null) {
      if (scan(parent, svParent)) return;
      svParent = parent;
      parent = parent.getParent();
    }
  }

  @Override
  public void check() throws IMException {
    if (target == null) throw new IMException("CountMacro without Countable Macro: "+ targetDataLink);
  }

  private boolean scan(LayoutPart part, LayoutPart skip) {
    if (part instanceof Element) {
      if (checkElement((Element)part)) return true;
    }
    else {
      List children = part.getChildren();
      if (children != null) {
        for (int i = 0; i < children.size(); i++) {
          LayoutPart child = (LayoutPart)children.get(i);
          if (child != skip) {
            if (scan(child, null)) return true;
          }
        }
      }
    }
    return false;
  }

  private boolean checkElement(Element el) {
    List macros = el.getMacros();
    for (int i = 0; i < macros.size(); i++) {
      Macro macro = (Macro)macros.get(i);
      if (macro instanceof Countable) {
        target = (Countable)macro;
        // Only the first Countable whose data link matches is kept and told about this counter; a
        // non-matching one is cleared, so target stays null if none matches.
        if (target.isDataLink(targetDataLink)) {
          target.addCounter(this);
          return true;
        }
        target = null;
      }
    }
    return false;
  }

  public void checkProperties() throws IMException {
    String info;

    String id = this.getID();
    if (id == null)
      info = "";
    else
      info = " " + id;

    // content:
    targetDataLink = getProperty("content");
    if (targetDataLink == null) throw new IMException("Required property \"content\" missing in CountMacro" + info + "!");

    int posUS = targetDataLink.indexOf("_");
    if (posUS < 0)
      throw new IMException("Property \"content\" is malformed in CountMacro" + info + ": " + targetDataLink);

    // Splits at the first underscore: "a_b_c" gives source "a" and field "b_c".
    source = targetDataLink.substring(0, posUS);
    field = targetDataLink.substring(posUS+1);

    if (!checkAttribute("source", source, PROPERTYMAP)) {};
  }

  protected boolean isRTF(IMSession session) {
    if (target instanceof TextAreaInputMacro)
      return TextAreaInputMacro.isRichTextEnabled(session);
    else
      return false;
  }
  
  public void checkMandatory(Validator theValidator) {
    // not used
  }

}
