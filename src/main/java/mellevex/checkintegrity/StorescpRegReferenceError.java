/*
 * Handles storescp_reg reference-count errors, either for one object file or for a whole study
 * directory. checkReference requires the reference name storescp_reg, with type OBJECTFILE when an
 * object is given and STUDYDIR otherwise. For a study, calcRecoveryMethod compares the study's
 * multiplicity with the summed multiplicities of the same study's object-level errors in the
 * current list. It stores any surplus in m_numExtraReferences, which removeReference later
 * removes. Object-level errors defer to the base class for both steps.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class StorescpRegReferenceError extends ReferenceError {

    /**
     * Surplus of STUDYDIR over OBJECTFILE references. Only calcMethodForStudyDir sets it, so a
     * study-level removeReference before that call sees 0 and returns 2.
     */
    int m_numExtraReferences;

    public StorescpRegReferenceError(String study, String object, Reference ref)
      throws IMException {
        super(study, object, ref);
        if (object != null) {
            // Object-level errors get a priority one higher than study-level ones.
            m_priority++;
        }
        m_numExtraReferences = 0;
    }


    void checkReference() throws IMException {
        if (!"storescp_reg".equals(m_reference.getReference())) {
            throw new IMException("Invalid reference was passed to "
              + "StorescpReg Reference Error: " + m_reference.getReference());
        }

        if (m_object != null) {
            if (!"OBJECTFILE".equals(m_reference.getType())) {
                throw new IMException("Invalid reference counter type was "
                  + "passed to StorescpReg Reference Error on an object: "
                  + m_reference.getType());
            }
        } else {
            if (!"STUDYDIR".equals(m_reference.getType())) {
                throw new IMException("Invalid reference counter type was "
                  + "passed to StorescpReg Reference Error on a study: "
                  + m_reference.getType());
            }
        }
    }


    /**
     * Example: a study multiplicity of 3 and two object errors of multiplicity 1 each give ofCount
     * 2 and one extra reference. Returns 1 when the counts match or the objects exceed, and 0 once
     * a recovery setting is chosen.
     */
    int calcMethodForStudyDir(ErrorList currentErrors) 
      throws IOException, IMException {
        int ofCount = 0;
        int n = m_reference.getMultiplicity();
        // count the OBJECTFILE references of this study among the errors
        for (Iterator it = currentErrors.iterator();
          it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof StorescpRegReferenceError) {
                StorescpRegReferenceError err = (StorescpRegReferenceError) o;
                // Only object-level errors of the same study are counted, so this study-level
                // error never counts itself.
                if (m_study.equals(err.m_study) && (err.m_object != null)) {
                    ofCount += err.m_reference.getMultiplicity();
                }
            }
        }
        if (ofCount >= n) {
            DEBUG("Number of STUDYDIR and OBJECTFILE storescp_reg references "
                  + "matches: OK");
            return 1;
        }
        m_numExtraReferences = n - ofCount;
        DEBUG("There are " + m_numExtraReferences 
          + " STUDYDIR without OBJECTFILE storescp_reg references");
        // Makes removeReference an allowed value; the value read for the prefix plus
        // ".ExtraReference" becomes the recovery method.
        m_validSettings.add("removeReference");
        m_settingName =  m_reference.getConfigPrefix() + ".ExtraReference";
        m_settingValue = currentErrors.getSetting(m_settingName,
                                                  m_validSettings);
        m_recoveryMethod = m_settingValue;
        return 0;
    }


    public int calcRecoveryMethod(ErrorList currentErrors)
      throws IOException, SQLException, IMException {
        if (m_object == null) { 
            DEBUG("Get recovery method for storescp_reg reference on STUDYDIR");
            return calcMethodForStudyDir(currentErrors);
        } else {
            return super.calcRecoveryMethod(currentErrors);
        }
    }


    List<Task> findTasks() throws IOException {
        Properties info = new Properties();
        info.setProperty("STUDY", m_study);
        info.setProperty("OBJECT", m_object);
        DEBUG("Find storescp_reg.sh task for " + m_object);
        return collectTasks(null, info);
    }


    protected int removeReference() throws IOException {
        if (m_object != null) {
            return super.removeReference();
        } 
        // m_object == null
        DEBUG("Removing " + m_numExtraReferences + " reference(s): " 
            + m_reference.toString());
        // Returns 2 both when there is nothing to remove and when removeN fails, and 0 on success.
        if (m_numExtraReferences <= 0) {
            DEBUG("No reference to be removed");
            return 2;
        }
        if (! m_reference.removeN(m_numExtraReferences)) {
            DEBUG("Reference(s) could not be removed");
            return 2;
        } else {
            return 0;
        }

    }

}
