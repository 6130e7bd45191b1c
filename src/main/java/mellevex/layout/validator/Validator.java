package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

/**
 * The control logic for the datasource-specific validation process.
 *
 * Validation phases (of Report types!):
 *  - mandatory fields: can act either as warnings (default), or errors.
 *
 * Each concrete report type contains an extension of Validator, which must implement the following:
 *   - doErrors()           : process a list of error messages.
 *   - doWarnings()         : process a list of warning messages.
 *   - noWarnings()         : this form has no warnings to process: take the vet actions
 *   - ignore()             : this set of errors/warnings will be ignored: take any vet actions
 *   - validate()           : vet all of the fields.
 *   - setMandatoryFields() : specify which fields are mandatory.
 *
 * When there are multiple validation errors (or warnings) that are associated with a single theme,
 * you should consider grouping them together, rather than listing each one. For example: if each of
 * 20 fields in a report are left empty, it may be better to say something generic like
 * "numerous mandatory fields empty", rather than list each field individually.
 *
 */
public abstract class Validator
{
    // error/warning/nothing handler for mandatoriness.
    public static final String MANDATORYERR  = "error";
    public static final String MANDATORYWARN = "warning";
    public static final String MANDATORYNONE = "none";

    public static final String getValidatorDir(String sLayoutType)
    {
        String sDocumentLayout = getBaseValidatorDir(sLayoutType);
        String p = sDocumentLayout + "/mellevex/layout/validator";
        File dir = new File(p);
        dir.mkdirs(); //make the directories if neccessary
        return p;
    }

    public static final String getBaseValidatorDir(String sLayoutType)
    {
        String sXMLDir = LayoutCache.getXmlDir(LayoutPart.getShortLayoutType(sLayoutType));
        return sXMLDir + "/validators";
    }

    public static final String getValidatorSourceFileName(String sLayoutType, String sValidator)
    {
        if (sValidator.endsWith(".class")) {
            sValidator = sValidator.substring(0, sValidator.length() - ".class".length());
        }
        if (!sValidator.endsWith(".java")) {
            sValidator = sValidator + ".java";
        }
        return getValidatorDir(sLayoutType) + "/" + sValidator;
    }

    public static final String getValidatorClassFileName(String sLayoutType, String sValidator)
    {
        if (sValidator.endsWith(".java")) {
            sValidator = sValidator.substring(0, sValidator.length() - ".java".length());
        }
        if (!sValidator.endsWith(".class")) {
            sValidator = sValidator + ".class";
        }
        return getValidatorDir(sLayoutType) + "/" + sValidator;
    }

    /**
     * Instantiates a vet-class from the layout's validator directory or the common validator directory.
     * @param: dataSource the datasource to validate
     * @param: sValidator the class-name of the vet-class (without package)
     * @param: layoutRoot the layout the validator is attached to
     * @throw: Runtime-Exceptions when the systemstructure is not correct
     */
    public static Validator getValidator(LayoutDataSource dataSource, String sValidator, LayoutRoot layoutRoot)
    {
        String sClassName = "mellevex.layout.validator." + sValidator;
        Validator v = null;

        try {
            File dir = new File(getBaseValidatorDir(layoutRoot.getLayoutType()));
            File dir2 = new File(IMEnv.getEnv("VAR") + "/Validators");
            URLClassLoader loader =
                    new URLClassLoader(new URL[]{dir.toURL(), dir2.toURL()});
            v = (Validator) loader.loadClass(sClassName).newInstance();
            v.init(dataSource, layoutRoot);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Validator class " + sClassName + " not found.");
        }
        catch (InstantiationException e) {
            throw new RuntimeException("Validator class " + sClassName + " could not be instantiated.");
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("Validator class " + sClassName + " or it's constructor is not visible.");
        }
        catch (MalformedURLException e) {
            throw new RuntimeException("URLClassLoader constructor failure: " + Helper.throwable2String(e));
        }

        return v;
    }

    public static final String getDotlessLayoutType(String sLayoutType)
    {
        return Helper.replace(sLayoutType, ".", "");
    }

    /**
     * Gives a Filename for a Java-Default-File, depending on the input parameter
     * @param: indicates wether java or class-File.
     */
    public static String getDefaultValidatorFileName(String sLayoutType, boolean java)
    {
        String sDotlessLType = getDotlessLayoutType(sLayoutType);
        return IMEnv.getEnv("VAR") + "/Validators/mellevex/layout/validator/Default" + sDotlessLType +
                "Validator." + (java ? "java" : "class");
    }

    /**
     * Sets the vet of the given user
     * @param: sRegID: the user to which the reportvet should be set
     * @param: sValidatorName: The class-name of the vet-class (without suffix!)
     */
    public static void setUserValidatorName(String sLayoutType, String sRegID, String sValidatorName)
    {
        //the layouttype 'report' doesn't generate prefix
        String prefix = "validator";
        if (!"report".equals(sLayoutType)) {
            prefix = getDotlessLayoutType(sLayoutType) + "_" + prefix;
        }
        IMProperties.setValueInFile(IMEnv.getEnv("USERS_DATA") + "/" + sRegID + "/settings.cfg",
                prefix, sValidatorName);
    }

    public static void clearUserValidatorName(String sLayoutType, String sRegID)
    {
        //the layouttype 'report' doesn't generate prefix
        String prefix = "validator";
        if (!"report".equals(sLayoutType)) {
            prefix = getDotlessLayoutType(sLayoutType) + "_" + prefix;
        }
        IMProperties.removeValueFromFile(IMEnv.getEnv("USERS_DATA") + "/" + sRegID + "/settings.cfg", prefix);
    }

    /**
     * Gets the currently set vet for the given user
     * @param: sRegID the user for which the reportvet is checked.
     * @return: reportvet
     */
    public static String getUserValidatorName(String sLayoutType, String sRegID)
    {
        //the layouttype 'report' doesn't generate prefix
        String prefix = "validator";
        if (!"report".equals(sLayoutType)) {
            prefix = getDotlessLayoutType(sLayoutType) + "_" + prefix;
        }
        return IMProperties.readValueFromFile(IMEnv.getEnv("USERS_DATA") + "/" + sRegID + "/settings.cfg", prefix);
    }

    /**
     * Instantiates the vet-class configured for the session's user, the system, or the default one.
     * @param: session the session of the person which uses this system.
     * @throw: Runtime-Exceptions when the systemstructure is not correct
     */
    public static Validator getValidator(IMSession session, LayoutDataSource dataSource, LayoutRoot layoutRoot)
    {
        // an acting user given in the request replaces the session's user, if the session may act for it.
        String user_id = session.regID;
        if (session.request != null) {
            String aID = session.request.getParameter("cActingUser");
            if (aID != null && aID.length() > 0 && session.mayActFor(aID)) {
                user_id = aID;
            }
        }

        String sValidatorName = getUserValidatorName(layoutRoot.getFullLayoutType(), user_id);
        if (sValidatorName.length() > 0) {
            try {
                return getValidator(dataSource, sValidatorName, layoutRoot);
            }
            catch (RuntimeException e) {
                Helper.DEBUG("Validator.getValidator", e.getMessage());
            }
        }

        // no validator found. Check if the system has a default.
        sValidatorName = getUserValidatorName(layoutRoot.getFullLayoutType(), "@system");
        if (sValidatorName.length() > 0) {
            try {
                return getValidator(dataSource, sValidatorName, layoutRoot);
            }
            catch (RuntimeException e) {
                Helper.DEBUG("Validator.getValidator", e.getMessage());
            }
        }

        // no validator found. Try to use a custom default.
        return getDefaultValidator(dataSource, layoutRoot);
    }

    /**
     * Instantiates the default vet-class for the layout type, or the common default one.
     * @param: layoutRoot the layout the validator is attached to.
     * @throw: Runtime-Exceptions when the systemstructure is not correct
     */
    public static Validator getDefaultValidator(LayoutDataSource dataSource, LayoutRoot layoutRoot)
    {
        // custom layout-specific validator name
        String sClassName = "mellevex.layout.validator.Default" + getDotlessLayoutType(layoutRoot.getLayoutType()) + "Validator";

        // if it doesn't exist then use the common default validator.
        if (!(new File(getDefaultValidatorFileName(layoutRoot.getLayoutType(), false))).exists()) {
            sClassName = "mellevex.layout.validator.DefaultValidator";
        }

        Validator v;
        try {
            File dir = new File(IMEnv.getEnv("VAR") + "/Validators");
            URLClassLoader loader = new URLClassLoader(new URL[]{dir.toURL()});
            v = (Validator) loader.loadClass(sClassName).newInstance();
            v.init(dataSource, layoutRoot);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Validator class " + sClassName + " not found.");
        }
        catch (InstantiationException e) {
            throw new RuntimeException("Validator class " + sClassName + " could not be instantiated.");
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("Validator class " + sClassName + " or it's constructor is not visible.");
        }
        catch (MalformedURLException e) {
            throw new RuntimeException("URLClassLoader constructor failure: " + Helper.throwable2String(e));
        }
        return v;
    }

    /**
     * do the validation for the report and handle the errors if neccessary.
     *
     * @param: sLayoutType: Type of the given report, because for this type the vet is evaluated
     * @param: newDataSource: The datasource to be validated.
     * @param: sOnError defines what to do when there are errors
     * @param: sOnWarnings defines what to do when there are warnings.
     * @throw Exception while document-handling, Transformation and such stuff
     * @return: false, if save-operation is stopped, because of validation-problems
     */
    public static boolean doValidation(IMSession session, String sLayoutType,
                                       LayoutDataSource newDataSource, String sOnError,
                                       String sOnWarnings)
            throws Exception
    {
        boolean bContinue = true;

        Helper.DEBUG("Validator.doValidation", "datasource: " + newDataSource);
        LayoutRoot layoutRoot = LayoutCache.getSystemLayout(session, sLayoutType);
        String sIgnoreWarnings = session.imRequest.getVal("cIgnoreWarns", "");
        String sDisplayType = session.imRequest.getVal("cDisplayType","");

        Validator v = null;
        v = getValidator(session, newDataSource, layoutRoot);

        Helper.DEBUG("Validator.doValidation(2)","datasource: "+v.getDataSource());

        // start the validation and handle the resulting messages.
        v.startValidation();

        // for the "Nothing" and "TextOnly" display types, errors are also passed to ignore().
        if (v.m_errors.size() > 0) {
            v.doErrors(session, newDataSource, v.m_errors, sOnError);
            if ("Nothing".equals(sDisplayType) || "TextOnly".equals(sDisplayType)) {
                v.ignore(session, newDataSource, v.m_errors, sLayoutType, MANDATORYERR);
            }
            bContinue = false;
        }
        else if (v.m_warnings.size() > 0) {
            if ("true".equals(sIgnoreWarnings)) {
                // report that we're overridding the warnings.
                v.ignore(session, newDataSource, v.m_warnings, sLayoutType, MANDATORYWARN);
                return true; // no errors - just an override.
            }

            // display the warnings before allowing an override.
            v.doWarnings(session, newDataSource, v.m_warnings, sOnError, sOnWarnings);
            bContinue = false;
        }
        else {  // no errors or warnings: call an extension method to determine if there's anything to be done
            v.noWarnings(session, newDataSource, sLayoutType);
        }
        return bContinue;
    }

    protected MessageList m_errors = new MessageList();
    protected MessageList m_warnings = new MessageList();
    private Set<FieldPointer> m_mandErrFields = new HashSet<FieldPointer>();
    private Set<FieldPointer> m_mandWarnFields = new HashSet<FieldPointer>();
    private Set<FieldPointer> m_mandDepFields = new HashSet<FieldPointer>();
    private LayoutDataSource m_dataSource;
    private LayoutRoot m_layoutRoot;

    /**
     * this should be called once during the initialisation of the class.
     */
    public void init(LayoutDataSource dataSource, LayoutRoot layoutRoot)
    {
        m_dataSource = dataSource;
        m_layoutRoot = layoutRoot;
        layoutRoot.setValidator(this);
    }

    /**
     * returns the session object for this validator class.
     */
    protected IMSession getSession()
    {
        return m_dataSource.getSession();
    }

    /**
     * always use this function for invoking the validation process.
     */
    public final void startValidation()
    {
        m_errors.clear();
        m_warnings.clear();
        preValidate();
        validateMandatoryFields();
        validate();
    }

    /**
     * Validates the node for mandatoriness, adding an error or warning
     * if the field was set mandatory.
     *
     * @param pointer The field.
     * @param sResult The field name shown in the message.
     */
    public final void checkMand(FieldPointer pointer, String sResult)
    {
        if (m_mandErrFields.contains(pointer)) {
            addMandatoryError(sResult);
        }
        if (m_mandWarnFields.contains(pointer)) {
            addMandatoryWarning(sResult);
        }
    }

    /**
     * obtains the default mandatory status.
     */
    public String getMandStatus(FieldPointer pointer)
    {
        if (m_mandErrFields.contains(pointer)) {
            return MANDATORYERR;
        }
        if (m_mandWarnFields.contains(pointer)) {
            return MANDATORYWARN;
        }
        // else
        return MANDATORYNONE;
    }

    /**
     * Sets a node as mandatory
     *
     * @param bErr whether the mandatoriness is an error (or a warning).
     */
    protected void setMandatory(FieldPointer pointer, boolean bErr)
    {
        if (bErr) {
            m_mandErrFields.add(pointer);
        }
        else {
            m_mandWarnFields.add(pointer);
        }
    }

    private boolean isPreValidating = false;

    /**
     * gives a chance for the setMandatoryFields() function to be run.
     * always use this function for invoking pre-validation.
     */
    public final synchronized void preValidate()
    {
        isPreValidating = true;
        m_mandErrFields.clear();
        m_mandWarnFields.clear();
        m_mandDepFields.clear();
        try {
            setMandatoryFields();
        }
        finally {
            isPreValidating = false;
        }
    }

    /**
     * this is pre-validation, and should only define the mandatory fields.
     * NOTE: this is NOT meant to get called outside of the Validator class.
     */
    protected abstract void setMandatoryFields();

    /**
     * Do anything you wish when there are errors. Do not not invoke this
     * function directly. Use startValidation() instead.
     */
    protected abstract void doErrors(IMSession session, LayoutDataSource newDataSource,
                                     MessageList errorList, String sOnError);

    /**
     * Do anything you wish when there are NON-AUTOFIX warnings. These
     * warnings should be things that would otherwise be errors, except
     * that they aren't critical enough to warrant a stringent error.
     * They should be seen as a suggestion that the user can ignore.
     */
    protected abstract void doWarnings(IMSession session,
                                       LayoutDataSource newDataSource,
                                       MessageList messageList,
                                       String sOnErrors, String sOnWarnings);

    /**
     * a hook to allow any function to be done whenever warnings are ignored
     */
    protected abstract void ignore(IMSession session,
                                   LayoutDataSource newDataSource,
                                   MessageList messageList, String sLayoutType,
                                   String sMandatoryType);

    /**
     * a hook to allow any function to be done whenever there are no
     * warning messages.
     */
    protected abstract void noWarnings(IMSession session, LayoutDataSource dataSource,
                                       String sLayoutType);

    /**
     * Do vetting here.
     */
    protected abstract void validate();

    /**
     * Check manditory fields by recursively iterating through the
     * whole report looking for fields which are set mandatory.
     */
    protected void validateMandatoryFields()
    {
        m_layoutRoot.checkMandatory(this);
    }

    public LayoutDataSource getDataSource()
    {
        return m_dataSource;
    }

    /**
     * Adds a warning that the named field is empty.
     */
    public void addMandatoryWarning(String sResult)
    {
        m_warnings.add("------------------------------------------");
        m_warnings.add("The field \"" + sResult + "\" should not be empty.");
        m_warnings.add("------------------------------------------");
    }

    public void addMandatoryError(String sResult)
    {
        m_errors.add("------------------------------------------");
        m_errors.add("The field \"" + sResult + "\" must not be empty.");
        m_errors.add("------------------------------------------");
    }

    public abstract String getValue(String sField);

    // returns the full layout that this validator is attached to.
    public String getFullLayoutType()
    {
        return m_layoutRoot.getFullLayoutType();
    }
}
