package cases;

import mellevex.util.Syslog;

/**
 * Error raised in OnStudyDbReleased, carrying an error code that is
 * optionally logged on creation.
 */
class OnStudyDbReleasedException extends Throwable {
    int m_errorCode;
    OnStudyDbReleasedException(int errorCode) {
        m_errorCode = errorCode;
    }
    OnStudyDbReleasedException(int errorCode, Syslog logger,String message) {
        m_errorCode = errorCode;
        if (null != logger && null != message){
            logger.syslog(3, message + "[" + errorCode + "]");
        }
    }
    int getErrorCode() {
        return m_errorCode;
    }
    static final long serialVersionUID = 0L;
}
