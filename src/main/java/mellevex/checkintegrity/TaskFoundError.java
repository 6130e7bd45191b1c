/*
 * Represents a task found for a study, and optionally an object, under a reference.
 * calcRecoveryMethod builds a setting name from the reference and the task and turns the
 * configured value into a recovery method. recover then removes or reschedules the task. compareTo
 * orders errors by the parent ordering, then study, object, reference and task.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.sql.SQLException;

public class TaskFoundError extends IntegrityError 
{
	String m_study;
	String m_object;
	Reference m_reference;
	Task m_task;
	
	public TaskFoundError(String study, String object, Reference reference, Task task) 
	{
		m_study = study;
		m_object = object;
		m_reference = reference;
		m_task = task;
	}


	public String toString() 
	{
		return "task found (reference: " + m_reference.toString() + "); file name: " + m_task.getFileName();
	}


	public int calcRecoveryMethod(ErrorList errorList) 
		throws IOException, SQLException, IMException 
	{
		// The task shares this error's debug output so its own messages go to the same place.
		m_task.setDebugOutput(m_debugOut);
		String taskType = m_task.getShortCommand(); 
		DEBUG("TaskFoundError:: short command of the task is: " + taskType);
		// With config prefix P, the name is "P.TaskFound.<type string>.<short command>", so each
		// task kind can have its own setting.
		m_settingName = m_reference.getConfigPrefix() + ".TaskFound." + m_task.getTypeString() + "." + m_task.getShortCommand();
		m_validSettings.add("remove");
		m_validSettings.add("reschedule");
		// removeIfArchived is offered only when an object is set, because the ArchiveChecker below
		// is built from study and object.
		if (m_object != null) m_validSettings.add("removeIfArchived");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		if ("removeIfArchived".equals(m_settingValue)) 
		{
			// If the archive check passes, removeIfArchived becomes plain remove, so recover never
			// sees removeIfArchived.
			ArchiveChecker checker = new ArchiveChecker(errorList, m_debugOut, m_study, m_object);
			if (!checker.isArchived()) 
			{
				DEBUG("Study is not archived, doing nothing.");
				// The cleared method makes a later recover call return 2 without touching the
				// task.
				m_recoveryMethod = null;
				return (2);
			}
			m_recoveryMethod = "remove";
		}
		else
		{
			m_recoveryMethod = m_settingValue;
		}		

		return (0);
	}


	public int recover() throws IOException, IMException 
	{
		DEBUG("Recovering TaskFoundError started. Recovery method is " + m_recoveryMethod);
		if (m_recoveryMethod == null) return (2);							
		if ("remove".equals(m_recoveryMethod))
		{
			if (!m_task.remove())
			{
				DEBUG("Removing task failed");
				return (2);													
			}
		}
		else if ("reschedule".equals(m_recoveryMethod))
		{
			if (!m_task.reschedule())
			{
				DEBUG("Rescheduling task failed");
				return (2);													
			}
		}
		else 
		{
			DEBUG("Invalid recovery method for Task Found Error: " + m_recoveryMethod);
			return (2);														
		}
		
		return (0);
	}

	public int compareTo(IntegrityError o) throws ClassCastException 
	{
		int ret = super.compareTo(o); if (ret != 0) return ret;
		// This cast throws ClassCastException if o is another IntegrityError type.
		TaskFoundError to = (TaskFoundError)o;
		// m_study must be non-null here or this throws NullPointerException.
		if (!this.m_study.equals(to.m_study)) return m_study.compareTo(to.m_study);
		// A null object sorts before any non-null one, and two nulls fall through to the reference
		// comparison.
		if (this.m_object == null) { if (to.m_object != null) return -1; }
		else 
		{
			if (to.m_object == null) return 1;
			else if (!this.m_object.equals(to.m_object)) return m_object.compareTo(to.m_object);
		}
		ret = this.m_reference.compareTo(to.m_reference);
		if (ret != 0) return ret;
		return this.m_task.compareTo(to.m_task);
	}

}
