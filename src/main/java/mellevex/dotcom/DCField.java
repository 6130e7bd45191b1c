/*
 * Base for named fields that write themselves as indented text and parse themselves back from a
 * char array. Subclasses share its whitespace skipping and closing-tag validation.
 */
package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

abstract class DCField {
    protected String m_name;

    protected DCField(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    abstract void write(Writer writer, int tabs) throws IOException;

    abstract int read(char[] chars, int start) throws DCException;

    /**
     * No bounds check is done here; callers catch the ArrayIndexOutOfBoundsException when the text
     * ends inside whitespace.
     */
    protected int skipWhiteSpaces(char[] chars, int p) throws ArrayIndexOutOfBoundsException {
        while(Character.isWhitespace(chars[p])) {
            ++p;
        }
        return p;
    }

    /**
     * Called with start just after "</". It reads the closing name and requires it to equal this
     * field's name, followed by optional whitespace and '>'. It returns the index after that '>'.
     */
    protected int readEndName(char[] chars, int start) throws DCException {
        int p = skipWhiteSpaces(chars, start);
        int oldP;
        for (oldP = p; !Character.isWhitespace(chars[p]) && chars[p] != '>'; ++p);
        String str = new String(chars, oldP, p - oldP);
        if (str.equals(m_name)) {
            p = skipWhiteSpaces(chars, p);
            if (chars[p] != '>') {
                throw new DCException("Missing '>' for closing field " + m_name);
            } else {
                return p + 1;
            }
        } else {
            throw new DCException("Field name mismatch: [" + m_name + "] != [" + str + "]");
        }
    }
}
