/*
 * Represents a study-database reference named "autoretrieve". It finds related tasks by study
 * alone, with no object or device filter. `checkReference` rejects any other type or name with an
 * IMException.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class AutoRetrieveReferenceError extends ReferenceError {

	public AutoRetrieveReferenceError(String study, Reference reference) throws IMException {
		super(study, reference);
	}
	
	void checkReference() throws IMException {
		if(!"STUDYDB".equals(m_reference.getType()))
			throw new IMException("Invalid reference counter type was passed to AutoRetrieve Reference Error: " + m_reference.getType());
		if(!"autoretrieve".equals(m_reference.getReference()))
			throw new IMException("Invalid reference was passed to AutoRetrieve Reference Error: " + m_reference.getReference());
	}
	
	List<Task> findTasks() throws IOException {
		Properties props = new Properties();
		props.setProperty("STUDY", m_study);
		return collectTasks(null, props);
	}
}
