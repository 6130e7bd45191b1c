/*
 * Abstract base for integrity errors about a reference held by a study, and optionally by one
 * object of it. The constructor stores the study, object and reference and runs the subclass's
 * checkReference at once. calcRecoveryMethod asks the subclass's findTasks for matching tasks. If
 * there are tasks, it adds one TaskFoundError per task to the shared ErrorList and returns 1.
 * Otherwise it picks a setting name from the reference's config prefix, reads the configured
 * recovery from the ErrorList, and stores it for recover to dispatch on.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class ReferenceError extends IntegrityError {

    String m_study;
    String m_object;
    Reference m_reference;

    public ReferenceError(String study, Reference ref) throws IMException {
        this(study, null, ref);
    }


    public ReferenceError(String study, String object, Reference ref)
      throws IMException {
        m_study = study;
        m_object = object;
        m_reference = ref;
        // checkReference is abstract and runs inside this constructor, so a subclass override runs
        // before the subclass's own constructor body; fields that the subclass assigns there are
        // still at their defaults.
        checkReference();
    }


    public String toString() {
        return "reference [" + m_reference.toString() +
          "] found on study " + m_study;
    }


    /**
     * Builds a TaskFinder with the debug writer and task type, and asks it for tasks matching the
     * reference's type and reference value, filtered by info.
     */
    List<Task> collectTasks(String tasktype, Properties info)
      throws IOException {
        return (new TaskFinder(m_debugOut, tasktype))
                        .findTaskForReference(m_reference.getType(), 
                                              m_reference.getReference(), info);
    }


    int createTask() throws IOException, IMException {
        // recovery method is not defined, so this should not happen
        DEBUG("createTask was called for a Reference Error where it is not "
              + "implemented");
        // Returns 2, the same code used below for every path that does nothing or fails.
        return 2;
    }


    protected int removeReference() throws IOException {
        DEBUG("Removing reference: " + m_reference.toString());
        // A false result from removeAll maps to 2; success maps to 0.
        if (! m_reference.removeAll()) {
            DEBUG("Reference could not be removed");
            return 2;
        }
        return 0;
    }


    /* Returns the tasks found for the reference; there may be 0, 1 or more.
       NULL means that the reference type is not recognized.
     */
    List<Task> findTasks() throws IOException, IMException {
        // The base returns null, so calcRecoveryMethod takes the ".unrecognized" path unless a
        // subclass overrides this.
        return null;    // Unknown reference type
    }


    abstract void checkReference() throws IMException;


    // sets m_recoveryMethod
    public int calcRecoveryMethod(ErrorList currentErrors) 
      throws IOException, SQLException, IMException {
        List<Task> tasks = findTasks();
        // For a config prefix "P", a null list gives the setting "P.unrecognized" and an empty
        // list gives "P.NoTask".
        if (tasks == null) {
            // unknown/unrecognized reference type
            m_settingName = m_reference.getConfigPrefix() + ".unrecognized";
        } else if (tasks.isEmpty()) {
            m_settingName = m_reference.getConfigPrefix() + ".NoTask";
        } else {
            // there are tasks; define TaskFoundError for each task
            for (Iterator it = tasks.iterator(); it.hasNext(); ) {
                DEBUG("Task found for reference, create new TaskFoundError");
                Task task = (Task) it.next();
                // Returns 1 however many tasks were found, without setting m_recoveryMethod; the
                // added TaskFoundErrors carry the recovery instead.
                currentErrors.add(
                    new TaskFoundError(m_study, m_object, m_reference, task));
            }
            DEBUG("new TaskFoundError: failed task");
            return 1;
        }
        if (m_settingName == null) {
            DEBUG("This kind of error is not yet handled");
            return 2;
        }
        // "removeReferenceIfArchived" is offered only when an object is known, because
        // ArchiveChecker needs one.
        m_validSettings.add("createTask");
        m_validSettings.add("removeReference");
        if (m_object != null) {
            m_validSettings.add("removeReferenceIfArchived");
            // and decide on the basis of archived status
        }
        m_settingValue = currentErrors.getSetting(m_settingName, 
                                                  m_validSettings);
        // This value is resolved now: an archived object turns into "removeReference", and an
        // unarchived one returns 2 with m_recoveryMethod left unset.
        if ("removeReferenceIfArchived".equals(m_settingValue)) {
            if (new ArchiveChecker(currentErrors, m_debugOut, m_study, 
                                   m_object).isArchived()) {
                m_recoveryMethod = "removeReference";
            } else {
                DEBUG("Object is not archived, doing nothing.");
                return 2;
            }
        } else {
            m_recoveryMethod = m_settingValue;
        }
        return 0;
    }


    public int recover() throws IOException, SQLException, IMException {
        DEBUG("Recovering ReferenceError started. Recovery method is "  
            + m_recoveryMethod);
        // Reached with null when calcRecoveryMethod returned early or the setting had no value.
        if (m_recoveryMethod == null) {
            return 2;
        }
        if ("createTask".equals(m_recoveryMethod)) {
            return createTask();
        }
        if ("removeReference".equals(m_recoveryMethod)) {
            return removeReference();
        }
        DEBUG("Invalid recovery method for Reference Error: " 
            + m_recoveryMethod);
        return 2;
    }

    public int compareTo(IntegrityError obj) throws ClassCastException {
        int comp = super.compareTo(obj);
        if (comp != 0) {
            return comp;
        }
        // The cast throws ClassCastException when obj is not a ReferenceError.
        ReferenceError e = (ReferenceError) obj;
        if (!m_study.equals(e.m_study)) {
            return m_study.compareTo(e.m_study);
        }
        // A null object sorts before a non-null one; when both are null, ordering falls through to
        // the reference.
        if (m_object == null) {
            if (e.m_object != null) {
                return -1;
            }
        } else if (e.m_object == null) {
            return 1;
        }
        if (m_object != null && !m_object.equals(e.m_object)) {
            return m_object.compareTo(e.m_object);
        }
        return m_reference.compareTo(e.m_reference);
    }

}
