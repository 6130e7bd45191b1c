/*
 * Describes an object that is not archived correctly and picks its recovery from the error-list
 * settings. `calcRecoveryMethod` maps the error code to a setting name, and for a missing object
 * it also reads the study's ProcessMode. It then stores the configured choice in
 * `m_recoveryMethod`. `recover` acts on that value, so it must run after `calcRecoveryMethod`; the
 * only action it performs is re-forwarding the object.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;

public class ArchiveError extends IntegrityError {
	
	String m_study, m_object;
	String m_code;
	
	public ArchiveError(String study, String object, String code) {
		super();
		
		m_study = study;
		m_object = object;
		m_code = code;
	}
	
	public String toString() {
		return "Object is not archived correctly: " + m_study + "/" + m_object + " [" + m_code + "]";
	}
	
	/**
	 * Returns 2 when no setting name is known for this code. Otherwise it returns 0 after fetching
	 * the configured value. For example, code OBJECT_NOT_IN_DIR with ProcessMode "Deleted" looks
	 * up Archive.ObjectNotInDir.Deleted, with "reforward" as the allowed choice.
	 */
	public int calcRecoveryMethod(ErrorList errorlist) throws IOException, IMException {
		// NO_ARCHIVE_CONFIGURED is special setting name
		if("NO_ARCHIVE_CONFIGURED".equals(m_code))
			m_settingName = "ArchiveChecker.NoArchiveConfigured";
		else if ("OBJECT_NOT_IN_DIR".equals(m_code)) {
			StoreState ss = new StoreState(m_study);
			ss.load();
			String mode = ss.getAttribute("ProcessMode");
			if (null == mode) {
				m_settingName = "Archive.ObjectNotInDir.Unknown";
			}
			else if ("Deleted".equals(mode)) {
				m_settingName = "Archive.ObjectNotInDir.Deleted";
			}
			else {
				m_settingName = "Archive.ObjectNotInDir.NotDeleted";
			}
			m_validSettings.add("reforward");
		}

		if(m_settingName == null) {
			DEBUG("This kind of Archive Error is not handled and could not be recovered");
			return 2;
		}
		
		// The fetched value becomes the recovery method itself, so `recover` later compares it
		// against "reforward".
		m_settingValue = errorlist.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return 0;
	}
	
	public int recover() throws IOException {
		DEBUG("Recovering ArchiveError started. Recovery method is " + m_recoveryMethod);
		
		// Returns 2 when `calcRecoveryMethod` has not set a method. An unrecognised method also
		// returns 2.
		if(m_recoveryMethod == null)
			return 2;
		
		if("reforward".equals(m_recoveryMethod)) {
			DEBUG("Start re-forwarding " + m_object + " toward the archive");
			return reforwardObject();
		}
		
		DEBUG("Invalid recovery method for Archive Error: " + m_recoveryMethod);
		return 2;
	}
	
	private int reforwardObject() throws IOException {
		DEBUG("Start autoforwarding " + m_object);
		
		// Adds an autofwd reference to the object file before queuing the task. This is the same
		// reference kind that `AutoFwdReferenceError` checks.
		ReferenceCounter.addReference("OBJECTFILE", m_study + "/" + m_object, "autofwd");
		Helper.startTask("cases.DcAutoForward -f \"" + m_object + "\" -s \"" +  m_study + "\"", "0100", "class", IMEnv.getEnv("TASKD_NET_QUEUE"));
		
		return 0;
	}
	
	public int compareTo(IntegrityError o) throws ClassCastException {
		int cmp = super.compareTo(o);
		if(cmp != 0)
			return cmp;
		
		// The cast throws ClassCastException when the base comparison ties but `o` is not an
		// ArchiveError.
		ArchiveError other = (ArchiveError)o;
		if(!m_study.equals(other.m_study))
			return m_study.compareTo(other.m_study);
		if(!m_object.equals(other.m_object))
			return m_object.compareTo(other.m_object);
		return m_code.compareTo(other.m_code);
	}
}
