/*
 * Collects messages in two lists: an HTML list where each message is followed by a "<br>" entry,
 * and a plain-text list where it is followed by a space. The Ex variants take a separate text form
 * and leave the text list alone when that form is null, so size and sizeText can differ and
 * indexes line up only if every message had one. addLink builds a scheduler page URL from a
 * target, an action and field values, then stores an anchor through addEx.
 */
package mellevex.layout.validator;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class MessageList {
    /**
     * elements holds HTML entries for size and get. textElements holds plain entries for sizeText
     * and getText and may be shorter.
     */
    private java.util.List elements;
    private java.util.List textElements;

    public MessageList() {
        elements = new ArrayList();
        textElements = new ArrayList();
    }

    public void addWoBr(Object s) {
	    elements.add(s);
        textElements.add(s);
	    Helper.DEBUG("MessageList.addWoBr", "msg :" + s);
	}

    /**
     * With null text only the HTML list grows; for example, addWoBrEx("x") adds one element and no
     * text entry.
     */
    public void addWoBrEx(Object s, Object text) {
	    elements.add(s);
        if (text != null)
		    textElements.add(text);
	    Helper.DEBUG("MessageList.addWoBr", "msg :" + s);
	}

    public void addWoBrEx(Object s) {
        addWoBrEx(s, null);
	}

    /**
     * One message adds two entries to each list. For example, add("a") then add("b") gives a,
     * <br>, b, <br> and a, space, b, space.
     */
    public void add(Object s) {
        addWoBr(s);
        elements.add("<br>");
        textElements.add(" ");
    }

    /**
     * The space is added only when text is non-null, so an HTML-only message leaves the text list
     * untouched.
     */
    public void addEx(Object s, Object text) {
        addWoBrEx(s, text);
        elements.add("<br>");
        if (text != null)
            textElements.add(" ");
    }

    public void addEx(Object s) {
        addEx(s, null);
    }

    public int size() {
        return elements.size();
    }

    public int sizeText() {
        return textElements.size();
    }

    public void clear() {
        elements.clear();
        textElements.clear();
    }

    public String get(int index) {
        return ((java.lang.Object) elements.get(index)).toString();
    }

    public String getText(int index) {
        return ((java.lang.Object) textElements.get(index)).toString();
    }

    public void addLink(Validator validator, String target, String action, String fieldName, String text) {
        Set fields = new HashSet();
        fields.add(fieldName);
        addLink(validator, target, action, fields, text);
    }

    /**
     * Each field's value comes from validator.getValue. Properties rejects null values, so a null
     * there ends in a NullPointerException.
     */
    public void addLink(Validator validator, String target, String action, Set fieldNames, String text) {
        Properties values = new Properties();
        Iterator it = fieldNames.iterator();
        while(it.hasNext()){
            String fieldName = (String)it.next();
            String fieldValue = validator.getValue(fieldName);
            values.setProperty(fieldName, fieldValue);
        }

        addLink(validator, target, action, values, text);
    }

    public void addLink(Validator validator, String target, String action, Properties properties, String text) {
        StringBuffer buf = new StringBuffer(256);
        // An unknown target throws before any parameter is built.
        if ("patientPage".equals(target)) {
            buf.append("/scheduler/patients.jsp");
        } else if ("orderPage".equals(target)) {
            buf.append("/scheduler/orders.jsp");
        } else if ("devicePage".equals(target)) {
            buf.append("/scheduler/devices.jsp");
        } else if ("procedurePage".equals(target)) {
            buf.append("/scheduler/procedures.jsp");
        } else if ("facilityPage".equals(target)) {
            buf.append("/scheduler/facilities.jsp");
        } else if ("insurerPage".equals(target)) {
            buf.append("/scheduler/insurers.jsp");
        } else if ("referrerPage".equals(target)) {
            buf.append("/scheduler/referrers.jsp");
        } else {
            throw new RuntimeException("Don't know how to handle linkTarget \"" + target + "\".");
        }

        // sep is '?' until the first parameter and '&' after it. For "edit", cOp=Edit comes first
        // and each field follows as c<field>=value; for example, field X with value v gives
        // ?cOp=Edit&cX= and the encoded v. Field order follows the Properties key enumeration.
        char sep = '?';
        if ("edit".equals(action)) {
            buf.append(sep + "cOp=Edit");
            sep = '&';

            Enumeration keys = properties.keys();
            while(keys.hasMoreElements()) {
                String fieldName = (String)keys.nextElement();
                String keyVal = properties.getProperty(fieldName);
                buf.append("&c" + fieldName + "=" + Helper.URLEncode(keyVal));
            }
        } else if ("list".equals(action)) {
            // Each field becomes qf_<field>=value. With no fields, sep stays '?', so cBack, if
            // present, starts the query string.
            Enumeration keys = properties.keys();
            while(keys.hasMoreElements()) {
                String fieldName = (String)keys.nextElement();
                String keyVal = properties.getProperty(fieldName);
                buf.append(sep + "qf_" + fieldName + "=" + Helper.URLEncode(keyVal));
                sep = '&';
            }

        } else {
            throw new RuntimeException("Don't know how to handle linkType \"" + action + "\".");
        }

        // A non-empty cBack from the current request is passed on, encoded, as the last parameter.
        String backUrl = validator.getSession().imRequest.getVal("cBack");
        if (backUrl != null && backUrl.length() > 0) {
            buf.append(sep + "cBack=" + Helper.URLEncode(backUrl));
            sep = '&';
        }

        // The link text goes into the anchor as given. The "" text form adds "" and a space to the
        // text list, keeping it aligned with the HTML list.
        addEx("<a href=\"" + buf + "\">" + text + "</a>", "");
    }
}
