/*
 * Represents a reference to an object file held for archiving. `createTask` queues the archive put
 * script for the study and object on the network queue. `findTasks` looks up existing tasks by the
 * same study and object. `checkReference` accepts only the OBJECTFILE type named "archive".
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class ArchiveReferenceError extends ReferenceError {
		
	public ArchiveReferenceError(String study, String object, Reference reference) throws IMException {
		super(study, object, reference);
	}
	
	void checkReference() throws IMException {
		if(!"OBJECTFILE".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to Archive Reference Error: " + m_reference.getType());
		if(!"archive".equals(m_reference.getReference()))
			throw new IMException("Invalid reference was passed to Archive Reference Error: " + m_reference.getReference());
	}
	
	int createTask() throws IOException {
		DEBUG("Create put.sh task for an Archive Reference");
		
		// The script path comes from ARCHIVE_HOME, and the study and object are passed unquoted.
		String command = IMEnv.getEnv("ARCHIVE_HOME") + "/put.sh -s " + m_study + " -f " + m_object;		
		Helper.startTask(command, "5200", "sh", IMEnv.getEnv("TASKD_NET_QUEUE"));
		
		return 0;
	}
	
	List<Task> findTasks() throws IOException {
		Properties props = new Properties();
		props.setProperty("STUDY", m_study);
		props.setProperty("OBJECT", m_object);
		// A null device means the match uses only the study and object properties.
		return collectTasks(null, props);
	}
}
