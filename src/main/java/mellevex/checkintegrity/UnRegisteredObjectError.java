/*
 * Handles an OBJECTFILE reference named 'database' on an object file that has no Object table
 * entry. checkReference rejects any other reference. If the error list holds a matching
 * DcRegReferenceError, calcRecoveryMethod defers to it by returning 1. Otherwise it chooses a
 * method from a setting keyed by the study's ProcessMode. createTask adds a dcreg reference,
 * removes the 'database' references and starts a Dcreg task, in that order.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;

public class UnRegisteredObjectError extends ReferenceError 
{
	public UnRegisteredObjectError(String study, String object, Reference reference) throws IMException 
	{
		super(study, object, reference);
	}
	
	void checkReference() throws IMException 
	{
		if (!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to Unregistered Object Error: " + 
				m_reference.getType());
		if (!"database".equals(m_reference.getReference())) 
			throw new IMException("Invalid reference was passed to Unregistered Object Error: " + 
				m_reference.getReference());
	}

	public String toString() 
	{
		return "OBJECTFILE \'database\' reference found on object file without Object table entry for " + m_study + "/" + m_object;
	}

	int createTask() throws IOException 
	{
		// The dcreg reference is added before the 'database' references are removed. If adding
		// fails, nothing has changed. If removeAll fails, both kinds of reference remain.
		if (!ReferenceCounter.addReference("OBJECTFILE", m_study + "/" + m_object, "dcreg"))
		{
			DEBUG("No dcreg reference could be added to the OBJECTFILE reference counter of "+ m_study + "/" + m_object);
			return (2);
		}
	
		if (!m_reference.removeAll())
		{
			DEBUG("'database' reference could not be removed before creating the Dcreg task");
			return (2);			
		}
			
		// For study S and object O, the command is "cases.Dcreg -s S -f O -r", queued on the queue
		// named by TASKD_CPU_QUEUE.
		Helper.startTask("cases.Dcreg -s " + m_study + " -f " + m_object + " -r", "5100", "class", 
			IMEnv.getEnv("TASKD_CPU_QUEUE"));
	
		DEBUG("Dcreg task for " + m_study + "/" + m_object + " has been created");
		return (0);
	}

	public int calcRecoveryMethod(ErrorList errorList) 
		throws IOException, SQLException, IMException 
	{
		Iterator i = errorList.iterator();
		while (i.hasNext())
		{
			Object o = i.next();
			if (o instanceof DcRegReferenceError)
			{
				DcRegReferenceError error = (DcRegReferenceError)o;
				// The match uses device id, study and object, so the other error's recovery covers
				// this one.
				if (error.isMatchingTo(m_deviceId, m_study, m_object)) 
				{
					DEBUG("DcRegReferenceError found: it will handle this case");
					return 1;
				}
			}			
		}

		StoreState state = new StoreState(m_study);
		state.load();

		// If the study state has no ProcessMode, the setting read is
		// "Reference.OBJECTFILE.database.NotInDB.Unknown".
		String processMode = state.getAttribute("ProcessMode", "Unknown");
		m_settingName = "Reference.OBJECTFILE.database.NotInDB." + processMode;
		m_validSettings.add("removeReferenceIfArchived");
		m_validSettings.add("removeReference");
		m_validSettings.add("createTask");		
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);

		// removeReferenceIfArchived becomes removeReference only after the archive check passes.
		// Otherwise the method returns 2.
		if ("removeReferenceIfArchived".equals(m_settingValue))	
		{
			ArchiveChecker checker = new ArchiveChecker(errorList, m_debugOut, m_study, m_object);
			if (!checker.isArchived())
				return (2);
			m_recoveryMethod = "removeReference";
		}
		else
		{
			m_recoveryMethod = m_settingValue;			
		}				
		
		return (0);
	}
}
