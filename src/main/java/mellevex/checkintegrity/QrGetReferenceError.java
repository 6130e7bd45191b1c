package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * <i>qr_</i>source<i>_get</i> reference exists without any related task.
 *
 */
public class QrGetReferenceError extends ReferenceError
{

    /**
     * Constructor.
     *
     * @param study Study UID.
     * @param reference reference
     * @throws IMException if the reference is invalid. 
     */
    public QrGetReferenceError (String study, Reference reference) throws IMException
    {
        super(study, reference);
    }

    /**
     * Checks whether the given reference is a STUDYDIR <i>qr_</i>source<i>_get</i> reference or not.
     * <p> If it is invalid, then it throws an IM exception.
     *
     * @throws IMException if the reference type is not STUDYDIR or the reference does not match with the structure <i>qr_</i>source<i>_get</i>
     */
    void checkReference() throws IMException
    {
        if (!"STUDYDIR".equals(m_reference.getType())) {
            throw new IMException("Invalid reference counter type was passed to QR Get Reference Error: " + m_reference.getType());
        }
        String referenceString = m_reference.getReference();
        if (referenceString!=null && referenceString.startsWith("qr_") && referenceString.endsWith("_get")){
            // ok
        } else {
            throw new IMException("Invalid reference was passed to QR Get Reference Error: " + m_reference.getReference());
        }

    }

    /**
     * Finds the possible tasks related to the given study.
     *
     * <p> It extracts from the reference the source device and then calls collectTasks method.
     *
     * @return the collected tasks, if any.
     * @throws IOException if writing on the debug output stream results in an error.
     */
    List<Task> findTasks() throws IOException
    {
        DEBUG("Find tasks for QrGetReferenceError started");

        Properties taskConstraints = new Properties();
        taskConstraints.setProperty("STUDY", m_study);

        String reference = m_reference.getReference();
        String source = reference.substring(reference.indexOf("_") + 1, reference.lastIndexOf("_"));

        DEBUG("Collect retrieve from " + source + " tasks for " + reference + " reference");
        List<Task> tasks = collectTasks(null, taskConstraints);
        return tasks;
    }

}
