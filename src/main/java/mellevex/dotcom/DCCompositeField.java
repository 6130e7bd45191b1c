/*
 * Represents a named field holding an ordered list of child fields, written and parsed as nested
 * tag-like text. Writing emits an opening tag, then each child indented one more space, then a
 * closing tag. Reading walks a char array from just after this field's opening tag name. For each
 * nested tag it creates a composite or string child and lets that child consume its own content
 * and closing tag. It stops at this field's matching closing tag.
 */
package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Vector;

public class DCCompositeField extends DCField {
    Vector<DCField> m_subFields;

    public DCCompositeField(String name) {
        super(name);
        m_subFields = new Vector<DCField>();
    }

    public DCCompositeField(String name, Vector<DCField> subFields) {
        super(name);
        m_subFields = subFields;
    }

    public void addSubField(DCField field) {
        m_subFields.add(field);
    }

    public DCField[] getSubFields() {
        return m_subFields.toArray(new DCField[0]);
    }

    /**
     * Indentation is one space per nesting level, so a child written at tabs 2 gets two leading
     * spaces; a negative tabs count fails at the array allocation.
     */
    protected void write(Writer os, int tabs) throws IOException {
        char[] tabChars = new char[tabs];
        Arrays.fill(tabChars, ' ');
        os.write(tabChars);
        os.write("<" + m_name + ">\n");
        for (int i = 0; i < m_subFields.size(); i++) {
            DCField field = (DCField)m_subFields.get(i);
            field.write(os, tabs + 1);
        }
        os.write(tabChars);
        os.write("</" + m_name + ">\n");
    }

    /**
     * Expects start just past this field's opening tag name and returns the index after its
     * closing '>'; running off the end of the array is reported as a truncation DCException.
     */
    int read(char[] chars, int start) throws DCException {
        try {
            while(true) {
                int p = skipWhiteSpaces(chars, start);
                if (chars[p] != '<') {
                    throw new DCException("String value in list of SubFields " + m_name);
                }
                if (chars[p + 1] == '/') {
                    return readEndName(chars, p + 2);
                }
                p = skipWhiteSpaces(chars, p + 1);
                int oldP;
                // Scans the tag name up to whitespace or '>', so for "<ID>" the name is ID.
                for (oldP = p; !Character.isWhitespace(chars[p]) && chars[p] != '>'; ++p);
                String name = (new String(chars, oldP, p - oldP)).trim();
                if ("".equals(name)) {
                    throw new DCException("Empty field name");
                }
                // The p + 1 steps past the '>' or the single whitespace character that ended the
                // name.
                p = skipWhiteSpaces(chars, p + 1);
                DCField field;
                // A child whose content starts with another opening tag becomes composite;
                // anything else, including an immediate closing tag, becomes a string field.
                if (chars[p] == '<' && chars[p + 1] != '/') {
                    field = new DCCompositeField(name);
                } else {
                    field = new DCStringField(name);
                }
                // The child reads through its own closing tag, so the next iteration resumes right
                // after it.
                start = field.read(chars, p);
                this.addSubField(field);
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new DCException("SubField is truncated " + m_name + "[" + aioobe.toString() + "]");
        }
    }
}
