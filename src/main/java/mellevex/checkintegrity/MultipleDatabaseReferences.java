package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * This check is different from the others because it has only single entry. M_reference in the class
 * will be only one, not necessary at every position of the array.
 */

public class MultipleDatabaseReferences
	extends ReferenceError
{

    // To keep the interface constant between this class and the other ones,
    // the constructor receive a REFS but it will check that this is correct.
    public MultipleDatabaseReferences(String study, String objectName, Reference refs)
    throws IMException
    {
    	super(study, objectName, refs);
    }

    void checkReference() throws IMException
    {
        if (! "database".equals(m_reference.getReference())) {
        	throw new IMException("Invalid reference was passed to Multiple Database References Error: " + m_reference.getReference());
        }

        if (m_object != null) {
            if (! "OBJECTFILE".equals(m_reference.getType())) {
                throw new IMException("Invalid reference counter type was passed to Multiple Database References Error on object file: " + m_reference.getType());
            }
        } else {
            if (! "STUDYDB".equals(m_reference.getType())) {
                throw new IMException("Invalid reference counter type was passed to Multiple Database References Error on study: " + m_reference.getType());
            }
        }

        if(m_reference.getMultiplicity() <= 1) {
            throw new IMException("There is no multiple database reference in the reference passed to Multiple Database References Error");
        }
    }

	public String toString()
	{
        String forWhat;
        if(m_object == null) {
            forWhat = "study";
        }
        else {
            forWhat = "object " + m_object;
        }

		return  "Multiple [" + m_reference.getMultiplicity() + "] 'database' reference found on " + forWhat;
	}

	protected int removeReference() throws IOException
	{
		DEBUG("Removing extra reference(s): " + m_reference.toString());

		if(!m_reference.removeN(m_reference.getMultiplicity() - 1)) {
			DEBUG("Extra reference(s) could not be removed");
			return RECOVER_ERROR;
		}
		else {
			return RECOVER_OK;
		}

	}

    public int calcRecoveryMethod(ErrorList errorList)
    throws IOException, SQLException, IMException
    {
        m_validSettings.add("removeReference");

        if(m_object != null) {    // It is a object file error.
            m_validSettings.add("removeReferenceIfArchived");
        }

        m_settingName = m_reference.getConfigPrefix() + ".MultipleReference";

        m_settingValue = errorList.getSetting(m_settingName, m_validSettings);

        if("removeReferenceIfArchived".equals(m_settingValue)) {
            ArchiveChecker archiveChecker = new ArchiveChecker(errorList, m_debugOut, m_study, m_object);
            if(!archiveChecker.isArchived()) {
                DEBUG("Object is not archived, doing nothing.");
                return RECOVER_ERROR;
            }
            else {
                m_recoveryMethod = "removeReference";
            }
        }
        else {
            m_recoveryMethod = m_settingValue;
        }

        return RECOVER_OK;
    }

}
