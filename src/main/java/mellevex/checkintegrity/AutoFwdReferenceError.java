/*
 * Represents an object-file reference named "autofwd", which is the same kind that `ArchiveError`
 * adds before re-forwarding. `createTask` queues `cases.DcAutoForward` for the study and object on
 * the CPU queue. `findTasks` looks up existing tasks by study and object.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class AutoFwdReferenceError extends ReferenceError {
		
	public AutoFwdReferenceError(String study, String object, Reference reference) throws IMException {
		super(study, object, reference);
	}
	
	void checkReference() throws IMException {
		if(!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to AutoForward Reference Error: " + m_reference.getType());
		if(!"autofwd".equals(m_reference.getReference()))
			throw new IMException("Invalid reference was passed to AutoForward Reference Error: " + m_reference.getReference());
	}
	
	int createTask() throws IOException {
		DEBUG("Create autoforward task for an AutoForward Reference");
		
		// Unlike the re-forward in `ArchiveError`, the arguments are not quoted, and the task goes
		// to TASKD_CPU_QUEUE rather than the network queue.
		String command = "cases.DcAutoForward -s " + m_study + " -f " + m_object;		
		Helper.startTask(command, "0100", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
		
		return 0;
	}
	
	List<Task> findTasks() throws IOException {
		Properties props = new Properties();
		props.setProperty("STUDY", m_study);
		props.setProperty("OBJECT", m_object);
		return collectTasks(null, props);
	}
}
