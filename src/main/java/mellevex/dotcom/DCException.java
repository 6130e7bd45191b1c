/*
 * Checked exception reporting malformed field text or a field of the wrong kind during parsing.
 */
package mellevex.dotcom;

class DCException extends Exception {
    static final long serialVersionUID = 0L;

    public DCException(String message) {
        super(message);
    }
}
