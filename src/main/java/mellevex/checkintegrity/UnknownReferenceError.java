/*
 * Covers references with no more specific error type. checkReference accepts every reference.
 * calcRecoveryMethod reads the setting named by the reference's config prefix and resolves it to
 * removeReference, either directly or once the object proves archived.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.sql.SQLException;

public class UnknownReferenceError extends ReferenceError 
{
	public UnknownReferenceError(String study, String object, Reference reference) 
		throws IMException 
	{
		super(study, object, reference);
	}

	void checkReference() throws IMException {}

	public int calcRecoveryMethod(ErrorList errorList) 
		throws IOException, SQLException, IMException 
	{
		m_validSettings.add("removeReference");
		// The archive-dependent choice is offered only when an object is set, because
		// ArchiveChecker is built from study and object.
		if (m_object != null) m_validSettings.add("removeReferenceIfArchived");
		m_settingName = m_reference.getConfigPrefix();	
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		if ("removeReferenceIfArchived".equals(m_settingValue)) 
		{
			ArchiveChecker checker = new ArchiveChecker(errorList, m_debugOut, m_study, m_object);
			if (!checker.isArchived())
			{
				DEBUG("Object is not archived, doing nothing.");
				return (2);
			}
			m_recoveryMethod = "removeReference";
		}
		else
		{
			m_recoveryMethod = m_settingValue;
		}		

		return (0);
	}
}
