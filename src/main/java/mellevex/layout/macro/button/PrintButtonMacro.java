/*
 * Checks a print button's properties and renders its HTML print controls. checkProperties reads
 * printtype, contenttype, filename and the yes-flags into fields that getHtml relies on, so it
 * must run before getHtml. getHtml first checks that the target exists, as an admin file for
 * static content or a cached "schPrint" layout for dynamic content. If the target is absent it
 * emits a placeholder; in automatic mode it starts server printing at once. Otherwise it builds
 * client and/or server links according to printtype.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

//The attributes of a button macro may be
// (optional) id (A word containing the id of the button, which can be used to tailor the check process, should therefore be included wherever possible)
// (required) printtype (client, server or client&server)
// (required) contenttype (static or dynamic)
// (required) filename (the name of the static/dynamic form containing this button)
// (optional) preview
// (optional) automatic
public class PrintButtonMacro extends ButtonMacro {
  
public PrintButtonMacro(LayoutPart parent) { super(parent); }

protected static final String PRINTTYPE = "printtype";
private String m_printType;
protected static final String CONTENTTYPE = "contenttype";
private String m_contentType;
protected static final String FILENAME = "filename";
private String m_fileName;
protected static final String PREVIEW = "preview";
private boolean m_isPreview = false;
protected static final String AUTOMATIC = "automatic";
private boolean m_isAutomatic = false;

public void checkProperties() throws IMException {
	String id = getID();
	// The leading space lets an id fit into the error messages, and leaves nothing when there is
	// no id.
	String idStr = (id == null) ? "" : " "+id;
    m_printType = getProperty(PRINTTYPE);
    if (m_printType==null) throw new IMException("Required property \""+PRINTTYPE+"\" missing in RecordButtonMacro"+idStr+"!");
	// Only these three exact, case-sensitive strings pass, so "Client" or "both" is rejected.
	if (!("client".equals(m_printType) || "server".equals(m_printType) || "client&server".equals(m_printType))) throw new IMException("Illegal value of property \""+PRINTTYPE+"\": \""+m_printType+"\" in RecordButtonMacro "+idStr+"!");
	m_contentType = getProperty(CONTENTTYPE);
	if (m_contentType==null) throw new IMException("Required property \""+CONTENTTYPE+"\" missing in RecordButtonMacro"+idStr+"!");
	if (!("static".equals(m_contentType) || "dynamic".equals(m_contentType))) throw new IMException("Illegal value of property \""+CONTENTTYPE+"\": \""+m_contentType+"\" in RecordButtonMacro "+idStr+"!");
	m_fileName = getProperty(FILENAME);
	// An empty filename is rejected just like a missing one.
	if (m_fileName==null || "".equals(m_fileName)) throw new IMException("Required property \""+FILENAME+"\" missing in RecordButtonMacro"+idStr+"!");
	// The flags are set only for the exact value "yes" and are never reset to false here.
	if ("yes".equals(getProperty(PREVIEW))) m_isPreview = true;
	if ("yes".equals(getProperty(AUTOMATIC))) m_isAutomatic = true;
}

public void init() throws IMException {}
	
public String getHtml(String indent, String mode, LayoutDataSource lds, String dumpCode) {
	StringBuffer buff = new StringBuffer(1024);
	boolean isPresent = false;
	// Any exception from the layout lookup is swallowed, which leaves isPresent false and renders
	// "Not Present".
	if ("static".equals(m_contentType)) isPresent = AttachmentManager.getAdminFile(m_fileName)!=null;
	else try { isPresent = LayoutCache.getLayout(lds.getSession(),"schPrint",m_fileName)!=null; }catch(Throwable t){}
	if (!isPresent) {
		buff.append(indent+"Not Present&nbsp;");
	} else if(m_isAutomatic) {
		buff.append(indent+"Printing on Server");
		String urlPage = null;
		if ("static".equals(m_contentType)) {
			urlPage = "/scheduler/printStatic.jsp?cFileName="+m_fileName+"&cPrintType=server";
		} else {
			IMRequest req = lds.getSession().imRequest;
			urlPage = lds.getSession().request.getRequestURI()+"?";
			// The dynamic URL replays the current request with every parameter except cOp, then
			// appends cOp=Print, so the original cOp is not sent twice.
			String s = req.passParamsExcept("cOp");
			urlPage+=s + "&cOp=Print&cFileName="+m_fileName + "&cPrintType=server&cPrintOnly=yes";
		}
		AttachmentManager.printHTML(urlPage);
	} else {
		if ("dynamic".equals(m_contentType)) {
			// These hidden fields are written once, before either link, so both dynamic links
			// submit saveForm with the same cFileName and cPreview.
			buff.append(indent+"<input type=\"hidden\" name=\"cPrintType\" value=\"uninited\">");
			buff.append(indent+"<input type=\"hidden\" name=\"cFileName\" value=\""+m_fileName+"\">");
			if (m_isPreview) buff.append(indent+"<input type=\"hidden\" name=\"cPreview\" value=\"yes\">");
		}
		// For "client&server" both this block and the next run, giving a client link followed by a
		// server link.
		if (m_printType.equals("client") || m_printType.equals("client&server")) {
			String urlPage = null;
			if ("static".equals(m_contentType)) {
				urlPage = "/scheduler/printStatic.jsp?cFileName="+m_fileName+"&cPrintType=client";
				if (m_isPreview) urlPage = urlPage+"&cPreview=yes";
				buff.append(indent+"<A HREF='#' onClick=\"window.open('"+urlPage+"', 'printStatic', "+
						"'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
			} else {
				buff.append(indent+"<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','client');\"> ");
			}
			buff.append(JSHelper.getJsButton(lds.getSession(),"printWorkstation","Print on Client"));
			buff.append("</a>&nbsp;");
		}
		if (m_printType.equals("server") || m_printType.equals("client&server")) {
			String urlPage = null;
			if ("static".equals(m_contentType)) {
				// A non-preview server print opens printServer.jsp in a 200x50 window. The static
				// URL is URL-encoded into cPrintURL because its own ? and & would otherwise break
				// the outer query. A preview instead opens the static page itself at 1024x768.
				if (!m_isPreview) {
					urlPage = "/scheduler/printStatic.jsp?cFileName="+m_fileName+"&cPrintType=server";
					String serverURL = "/scheduler/printServer.jsp?cPrintURL="+Helper.URLEncode(urlPage); 
					buff.append(indent+"<A HREF='#' onClick=\"window.open('"+serverURL+"', 'printStatic', "+
						"'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
				} else { // preview
					urlPage = "/scheduler/printStatic.jsp?cFileName="+m_fileName+"&cPrintType=server";
					urlPage = urlPage+"&cPreview=yes";
					buff.append(indent+"<A HREF='#' onClick=\"window.open('"+urlPage+"', 'printStatic', "+
						"'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
				}
			} else {
				buff.append(indent+"<A HREF=\"javascript:doPopupSubmit(self.document.saveForm,'Print','server');\"> ");
			}
			buff.append(JSHelper.getJsButton(lds.getSession(),"printServer","Print on Server"));
			buff.append("</a>");
		}
	}
	return buff.toString();
}

}
