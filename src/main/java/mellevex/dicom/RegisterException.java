/*
 * Carries a numeric error code as a throwable; the second constructor also logs the message with
 * the code appended when both a log and a message are given.
 */
package mellevex.dicom;

import mellevex.util.Syslog;

public class RegisterException extends Throwable {

	private static final long serialVersionUID = 1L;
	int m_errorCode;

	RegisterException(int errorCode) {
		m_errorCode = errorCode;
	}

	RegisterException(int errorCode, Syslog log, String message) {
		m_errorCode = errorCode;
		if (log != null && message != null) {
			// Logs at level 3 with the code in brackets, so message "bad" with code 7 is logged as
			// "bad[7]".
			log.syslog(3, message + "[" + errorCode + "]");
		}
	}

	/**
	 * Retrieves the error code.
	 *
	 * @return the error code
	 */
	int getErrorCode() {
		return m_errorCode;
	}

}
