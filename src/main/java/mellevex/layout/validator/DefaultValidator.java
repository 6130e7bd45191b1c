/*
 * A Validator whose hooks all do nothing. It declares no mandatory fields, produces no errors,
 * warnings or ignored messages, and validate runs no checks.
 */
package mellevex.layout.validator;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;

public class DefaultValidator extends Validator {
    protected void setMandatoryFields() {
    }

    protected void doErrors(IMSession session, LayoutDataSource dataSource, MessageList errors, String key) {
    }

    protected void doWarnings(IMSession session, LayoutDataSource dataSource, MessageList warnings, String key, String dontShowText) {
    }

    protected void ignore(IMSession session, LayoutDataSource dataSource, MessageList ignoredMessages, String key, String dontShowText) {
    }

    protected void noWarnings(IMSession session, LayoutDataSource dataSource, String text) {
    }

    /**
     * Returns null, not "", for every column id.
     */
    public String getValue(String colId) {
        return null;
    }

    protected void validate() {
    }
}
