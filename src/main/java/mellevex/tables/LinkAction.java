/*
 * Renders a row action as an HTML anchor. Its link, status-bar text and visible text are templates
 * whose $$field$$ placeholders are filled from the row's Result. convertText encodes each part
 * differently: the link is URL-encoded, the status text is escaped display text, and the label is
 * display HTML. Substitution needs a descriptor. With the four-argument constructor, the templates
 * are used as written, and the link may still get the inherited m_field substituted.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

public class LinkAction extends Action {

    protected String m_link;
    protected String m_text;
    protected String m_statusText;
    protected TableDescriptor m_descriptor;

    /**
     * Modes for convertText, chosen per template part in getContent.
     */
    public static final int TYPE_LINK   = 0;
    public static final int TYPE_TEXT   = 1;
    public static final int TYPE_VALUE  = 2;

    public LinkAction(TableProperties concrete, String imgName,
                            String link, String text) {
        super(concrete, imgName);
        m_bgColorName = "StudyRowShadow";
        m_link = link;
        m_text = text;
        m_descriptor = null;
    }

    public LinkAction(TableDescriptor td, String imgName,
                            String link, String text, String statusText) {
        super(td.getTableProperties(), imgName);
        m_bgColorName = "StudyRowShadow";
        m_descriptor = td;
        m_link = link;
        m_text = text;
        m_statusText = statusText;
    }

    // Replaces $$field$$ placeholders with the row's values, formatted according to type
    protected String convertText(IMSession is, String text, Result r, int type) {
        // A null return means nothing was substituted, and getContent then falls back to the raw
        // template.
        if(text == null || m_descriptor == null) {
            return null;
        }
        String result = "";
        FieldManager fm = m_descriptor.getFieldManager();
        int start = 0;
        // last marks the final consumed character, so last + 1 is where uncopied text begins.
        int last = start - 1;
        String beg = "$$";
        try {
        // A field name runs from after one "$$" up to the next "$$". Example: "id=$$ID$$&x" with
        // ID "7" under TYPE_LINK copies "id=7", moves last to the closing "$$", and the tail "&x"
        // is added after the loop.
        while(-1 != (start = text.indexOf(beg, last + 1))) {
            int end = text.indexOf(beg, start + 2);
            String fname = text.substring(start + 2, end);
            String rvalue = r.getValue(fname);
            if(rvalue != null) {
                result += text.substring(last + 1, start);
                switch(type) {
                      case TYPE_LINK:
                        result += Helper.URLEncode(rvalue);
                        break;
                      case TYPE_TEXT:
                        result += protect(fm.displayText(rvalue, fname, r, null));
                        break;
                      case TYPE_VALUE:
                        result += fm.display(rvalue, fname, r, null, is);

                }
                last = end + 1;
            }
            else {
                // With no value, only the opening "$$" is copied literally, and scanning resumes
                // right after it.
                result += text.substring(last + 1, start + 2);
                last = start + 1;
            }
        }
        } catch (Throwable t) { if(t instanceof RuntimeException) { 
           throw (RuntimeException) t;
        }
        }
        // Appends whatever follows the last consumed character.
        if(last < (text.length() - 1)) {
            result += text.substring(last + 1);
        }
        return result;
    }

    private String protect(String data) {
       // Backslashes are doubled first so the escapes added next aren't doubled again. Double
       // quotes are then escaped and single quotes become backticks, so the text fits the
       // ws("...") call inside a single-quoted onMouseOver.
       String result = Helper.replace(data, "\\", "\\\\");
       result = Helper.replace(result, "\"", "\\\"");
       result = Helper.replace(result, "'", "`");
       return result;
    }

    public String getContent(IMSession is, Result r, String field) throws IOException {
    

        String link = convertText(is, m_link, r, TYPE_LINK);
        String statusText = convertText(is, m_statusText, r, TYPE_TEXT);
        String text = convertText(is, m_text, r, TYPE_VALUE);
        if(statusText == null) statusText = m_statusText;
        if(text == null) text = m_text;
        // When no substitution ran, only the inherited m_field placeholder is replaced, using the
        // URL-encoded row value with "" as default; any failure leaves the raw link.
        if(link == null) {
                link = m_link;
           if(m_field != null) {
              try {
                 String evalue = r.getValue(m_field, "");
                 link = Helper.replace(m_link, "$$" + m_field + "$$",
                                Helper.URLEncode(evalue));
              }
              catch(Throwable e) { }
           }
        }
        // The status handler is added only when status text exists; the label is inserted as
        // already converted.
        return ("<A href='" + link + "'" +
                ((statusText != null) ?
                               (" onMouseOver='ws(\"" + statusText + "\"); " +
                            "return true;'")  : "") + ">" + text + "</A>\n");

                            
    }

}
