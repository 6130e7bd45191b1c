/*
 * Represents a named text value written on one line between opening and closing tags. The value is
 * HTML-encoded on write and decoded on read.
 */
package mellevex.dotcom;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class DCStringField extends DCField {
    String m_value;

    public DCStringField(String name) {
        super(name);
        m_value = null;
    }

    public DCStringField(String name, String value) {
        super(name);
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }

    protected void write(Writer os, int tabs) throws IOException {
        char[] tabChars = new char[tabs];
        Arrays.fill(tabChars, ' ');
        os.write(tabChars);
        // The spaces padding the value are removed by trim when read back, so they do not alter
        // the round-tripped value.
        os.write("<" + m_name + ">" + "  " + encodeString(m_value) + " </" + m_name + ">\n");
    }

    /**
     * Expects start just after the opening tag and returns the index after the closing '>'.
     */
    protected int read(char[] chars, int start) throws DCException {
        try {
            int p = skipWhiteSpaces(chars, start);

            int oldP;
            // The value is everything up to the next '<', then trimmed and decoded, e.g. "  5
            // </ID>" gives "5".
            for(oldP = p; chars[p] != '<'; ++p) {}

            m_value = decodeString((new String(chars, oldP, p - oldP)).trim());

            // A '<' not followed by '/' means a nested tag, which a string field does not allow.
            if (chars[p + 1] != '/') {
                throw new DCException("Sub Field within String " + m_name);
            } else {
                return this.readEndName(chars, p + 2);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DCException("String field is truncated " + m_name + "[" + e.toString() + "]");
        }
    }

    protected String encodeString(String str) {
        return Helper.htmlEncode(str, true);
    }

    protected String decodeString(String str) {
        return Helper.htmlDecode(str);
    }
}
