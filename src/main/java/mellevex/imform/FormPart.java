package mellevex.imform;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;

import java.util.Properties;

/**
 * Static method getFormPart(name) of class FormPart is supposed to return
 * an object implementing FormPart interface which is constructed according
 * to properties supplied in FormPart descendant class's property file.
 */
public abstract class FormPart {
    
    private static final Properties FORMPARTS = new Properties();
    
    /**
     * Gets an instance of a FormPart descendant class.
     */
    public static FormPart getFormPart(String formPartName)
                                                    throws IMException {
        FormPart formPart = null;
       try {
           Class formPartClass
                   = Class.forName(FORMPARTS.getProperty(formPartName));
           Object o = formPartClass.newInstance();
           formPart = (FormPart)o;
       } catch(Throwable t) {
           throw new IMException
                   ("Error instantiating formPart \"" + formPartName + "\"!");
       }
       return formPart;
    }
       
    /**
     * Returns a navigation form part (i.e.<br>
     * &lt;img src="buttons images" onClick="command"&gt;<br>
     * tags and sometimes <br>
     * &lt;form tags NAME=Form&gt;<br>...<br>&lt;/form&gt;<br>
     * construction).
     * @param request request descriptor.
     * @return a form part.
     */
    public abstract String getFormPart(IMRequest request);

    /**
     * Processes HTTP request form just submitted.
     */
    public abstract void processForm(IMRequest request);

    /**
     * Updates the request using information from the form just submitted
     * if it makes sense.
     * @param request request descriptor.
     */
    public abstract void applyTo(IMRequest request);
}
