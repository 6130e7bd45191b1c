package mellevex.checkintegrity;

import java.io.IOException;

/**
 * Represents an error which is not handled yet. Only a descriptive
 * message is available for this.
 */
public class UnhandledIntegrityError extends IntegrityError {
    /**
     * The error message describing this error
     */
    String m_errorMessage;

    /**
     * Creates a new UnhandledIntegrityError representing an error with
     * a description string: errorMessage.
     */
    public UnhandledIntegrityError(String errorMessage) {
        m_errorMessage = errorMessage;
    }

    /**
     * Returns a descriptive message for this error
     */
    public String toString() {
        return "Unhandled error: " + m_errorMessage;
    }

    /**
     * This method never sets a recovery method (since this error is
     * not handled, it must not have a recovery method) and it always
     * returns 2 (not handled)
     */
    public int calcRecoveryMethod(ErrorList errorList) throws IOException {
        DEBUG("Unhandled Integrity Error could not be recovered.");
        return (2);
    }

    /**
     * This method never handles unknown errors
     */
    public int recover() throws IOException {
        DEBUG("Recovering UnhandledIntegrityError started. Recovery method is " + m_recoveryMethod);
        if (m_recoveryMethod == null) return (2);
        DEBUG("Invalid recovery method for Unhandled Integrity Error: " + m_recoveryMethod);
        return (2);
    }

    public int compareTo(IntegrityError o) throws ClassCastException {
        int ret = super.compareTo(o);
        if (ret != 0) return ret;
        UnhandledIntegrityError to = (UnhandledIntegrityError) o;
        return this.m_errorMessage.compareTo(to.m_errorMessage);
    }
}
