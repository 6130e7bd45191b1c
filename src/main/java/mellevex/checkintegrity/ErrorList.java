package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

public class ErrorList extends CIObject {
    
    CheckIntegrityConfigReader m_config;
    boolean m_checkOnly;
    
    /**
     * Detected and not yet handled errors
     */
    TreeSet<IntegrityError> m_errors = new TreeSet<IntegrityError>();
    
    /**
     * Warnings are detected, but not real errors.
     */
    TreeSet<IntegrityError> m_warnings = new TreeSet<IntegrityError>();
    
    /**
     * Already detected and also handled errors.
     */
    TreeSet<IntegrityError> m_fixedErrors = new TreeSet<IntegrityError>();
    
    public ErrorList(Writer debugOutput){
        this (debugOutput, true);
    }
    
    public ErrorList(Writer debugOutput, boolean checkOnly){
        super(debugOutput);
        m_config = new CheckIntegrityConfigReader(IMEnv.getEnv("CHECKINTEGRITY_VAR") + "/integrity.conf");
        m_config.checkAndLoad();
        m_checkOnly = checkOnly;
    }
    
    /**
     * Adds <c>error</c> to the error list.
     * @param error The new error you want to add to the list.
     * @return <c>true</c> if the method successfully added the error, otherwise <c>false</c>
     */
    public boolean add(IntegrityError error){
        error.setDebugOutput(m_debugOut);
        return m_errors.add(error);
    }
    
    /**
     * Retrieve the first entry of the errorlist
     */
    public IntegrityError first(){
        return m_errors.first();
    }
    
    /**
     * Removes <b>error</b> from the ErrorList
     * @param error the error in the ErrorList you want to remove
     * @return <c>true</c> if the method successfully removed the error, otherwise <c>false</c>
     */
    public boolean remove(IntegrityError error){
        return m_errors.remove(error);
    }
    
    /**
     * Retrieve an iterator over the errors in the ErrorList.
     */
    public Iterator<IntegrityError> iterator(){
        return m_errors.iterator();
    }
    
    /**
     * Retrieve the number errors in the ErrorList.
     */
    public int size(){
        return m_errors.size();
    }
    
    /**
     * Retrieve the number of warnings in the ErrorList.
     */
    public int numberOfWarnings() {
        return m_warnings.size();
    }
    
    /**
     * Print the detected/not recovered errors to the <b>out</b> stream.
     * @param out stream where the errors will be printed
     * @throws java.io.IOException
     */
    public void print(Writer out) throws IOException{
        for (IntegrityError error: m_errors)
            error.print(out);
    }
    
    /**
     * Print all errors to the <b>out</b> stream. (Fixed, Warnings, Detected/not recovered)
     * @param out stream where the errors (and other informations) will be printed
     * @throws java.io.IOException
     */
    public void printAll(Writer out) throws IOException {
        if (!m_fixedErrors.isEmpty()) {
            out.write("=== FIXED ERRORS ["+m_fixedErrors.size()+"] ===\n");
            for (IntegrityError error: m_fixedErrors)
                error.print(out);
            out.write("=== end of fixed errors ===\n");
        }
        if (!m_warnings.isEmpty()) {
            out.write("=== WARNINGS (ignored errors) ["+m_warnings.size()+"] ===\n");
            for (IntegrityError error: m_warnings)
                error.print(out);
            out.write("=== end of warnings (ignored errors) ===\n");
        }
        if (!m_errors.isEmpty()) {
            out.write("=== DETECTED/NOT RECOVERED ERRORS ["+m_errors.size()+"] ===\n");
            for (IntegrityError error: m_errors)
                error.print(out);
            out.write("=== end of detected/not recovered errors ===\n");
        }
    }
    
    /**
     * Print the warnings (ignored errors) to the <b>out</b> stream.
     */
    public void printWarnings(Writer out) throws IOException {
        for (IntegrityError error: m_warnings)
            error.print(out);
    }
    
    public void write(Writer out) throws IOException{
    }
    
    /**
     * Read the logFile from a String. Normally it's generated from the output
     * stream of the CheckIntegrity.
     * @throws java.io.IOException
     */
    public void read(String logFile) throws IOException{
        StringReader reader = new StringReader( logFile );
        read( reader );
    }
    
    public void read(Reader logReader) throws IOException{
        String line = "";
        boolean ownerShipFound = false;
        BufferedReader reader = new BufferedReader(logReader);
        while (( line = reader.readLine()) != null) {
            if (line.indexOf("Ownership") != -1) {
                if (line.indexOf("FAILED") != -1){
                    m_errors.add(new UnhandledIntegrityError("Ownership: FAILED"));
                    ownerShipFound = true;
                }
                else 
                    ownerShipFound = true;
            }
        }
        if (!ownerShipFound)
            m_errors.add(new UnhandledIntegrityError("Missing ownership checking result"));
    }
    
    /**
     * Invoke the handlers for all errors in the ErrorList.
     * @param debugOutput
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     * @throws mellevex.exception.IMException
     * @return <c>true</c> if a successfully recovered an ErrorObject, otherwise <c>false</c>.
     */
    public boolean handleErrors(Writer debugOutput) throws IOException, SQLException, IMException{
        TreeSet<IntegrityError> m_unhandledErrors = new TreeSet<IntegrityError>();
        boolean bFoundRecoverableError = false; // indicates an already recovered error
        debugOutput.write("Number of errors: " + m_errors.size() +"\n");
        while (!m_errors.isEmpty()) {
            IntegrityError err = m_errors.first();
            
            if (err instanceof UnhandledIntegrityError) {
                m_unhandledErrors.add(err);
                m_errors.remove(err);
                debugOutput.write("Unhandled error\n");
            }
            else {
                int result = err.handle(this);
                if (result == 0) {
                    if (err.isWarning()) {
                        debugOutput.write("Error has been ignored.\n");
                        m_warnings.add(err);
                    }
                    else {
                        debugOutput.write("Error has been recovered.\n");
                        m_fixedErrors.add(err);
                        bFoundRecoverableError = true;
                    }
                }
                else if (result == 1){
                    debugOutput.write("Error has been replaced by other error. ");
                }
                else {
                    debugOutput.write("Error could not be handled. ");
                    m_unhandledErrors.add(err);
                }
                    
                m_errors.remove(err);
                debugOutput.flush();
            }
            debugOutput.write("Number of remaining errors: " + m_errors.size() +"\n");
        }
        m_errors.addAll(m_unhandledErrors);
        return bFoundRecoverableError;
    }
    
    /**
     * Read the recovery setting for the specific error.
     * @param errorType the error type (eg. Digester.checksumerror.cardiology)
     * @param validSettings the settings which are valid for that kind of error
     * @return the configured recovery method or 'ignore', or <c>null</c> if the setting is missing or invalid
     * @throws java.io.IOException
     */
    public String getSetting(String errorType, Collection<String> validSettings) throws IOException {
        String setting = ((CheckIntegrityConfiguration)m_config.getConfiguration()).getSetting(errorType);
        if (setting == null) {
            DEBUG("No configuration setting for " + errorType + ". Valid settings are " + validSettings.toString() + " or 'ignore'");
            return null;
        }
        if ("ignore".equals(setting))
            return setting;
        else if (validSettings.contains(setting))
            return setting;
        else {
            DEBUG("Invalid configuration setting for " + errorType + ". Valid settings are " + validSettings.toString() + " or 'ignore'");
            return null;
        }
    }
    
    /**
     * Write the recovery methods for all error to out.
     */
    public void printSettings(Writer out) throws IOException{
        ((CheckIntegrityConfiguration)m_config.getConfiguration()).printSettings(out);
    }
    
    /**
     * Set the CheckOnly property.
     */
    public void setCheckOnly(boolean checkOnly) {
        m_checkOnly = checkOnly;
    }
    
    /**
     * Get the CheckOnly property.
     */
    public boolean isCheckOnly() {
        return m_checkOnly;
    }
}
