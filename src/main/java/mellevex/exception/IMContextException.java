/*
 * Builds a "Page Expired" error whose text explains the usual cause, with tab and back link
 * pointing at the case index page.
 */
package mellevex.exception;

public class IMContextException extends IMGeneralException {
    private static final long serialVersionUID = 1L;

/**
 * Constructs context exception.
 * @param msg - message that will displayed in generated html page.
 */
    public IMContextException(String msg)
        {
            // The text first closes and finally reopens an H3 red font, so the parent's
            // red-heading wrapper shows it unstyled; a null msg drops the heading line.
            super(
                 "</font></h3><center>" +
                 ((msg != null) ? ("<H3>" + msg + "</H3><BR>") : "")+
                 "<i>This error usually occures when using the </i><b>back</b><i> button of the browser window, or when timing out.<br>"+
                 "To avoid this page in the future, use the </i><b>Back to List</b><i> button on the web page in place of the browser's Back button."+
                 "</center><h3><font COLOR=red>",
                 "cases/index.jsp", "Page Expired",
                 "/cases/index.jsp" );
        }
}
