/*
 * Renders a string value as an editable five-row text area, and outside the query interface puts
 * the markup from inputOldValue in front of it.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * Text value edited in a multi-line text area.
 */
public class IMTypevl extends IMTypeString {
    public String inputField(String fieldname,
                                String oldValue,
                                Properties schemaInfo,
                                IMBaseFieldManager tab,
                                boolean isQueryInterface,
				IMSession session) throws IOException {

	String value = oldValue;
	String ret = "";
	if (!isQueryInterface)
	    ret += inputOldValue(fieldname, value, schemaInfo.containsKey("EmptyInit"));

	// The parameter name is the field name with a "qe_" prefix, and the value is HTML-encoded so
	// stored markup stays text inside the area.
	ret += "<TEXTAREA NAME=\"qe_" + fieldname + "\" WRAP=\"SOFT\" rows=5 cols=20>" +
	    Helper.htmlEncode(value) + "</TEXTAREA>";

        return ret;
    }

}
