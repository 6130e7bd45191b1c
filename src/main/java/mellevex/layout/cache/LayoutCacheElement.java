/*
 * Holds one parsed layout together with the modification time of the XML file it came from, so the
 * layout is parsed again only when that file changes. Subclasses supply the path through
 * getFileName and decide in getContent when to call isUpToDate and update. update replaces both
 * content and timeStamp together, and isUpToDate compares the file's current modification time
 * with the stored one.
 */
package mellevex.layout.cache;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutRoot;
import mellevex.util.Syslog;

import java.io.File;

abstract
class LayoutCacheElement {	
	protected LayoutRoot content;
	protected long timeStamp;
	
	String getXmlFileName(String str_xmlname) {
		return LayoutCache.getXmlFileName(m_layoutType, str_xmlname);
	}
	
	protected static final boolean DEBUG = true;

	protected static Syslog m_logger = new Syslog("", 0, IMEnv.getEnv("LOG_FACILITY"));
	
	protected void debug(String message) {
		m_logger.syslog(7, this.getClass() + ": " + message);
	}
	
	protected final String m_layoutType;

	public LayoutCacheElement(String p_layoutType) {
		m_layoutType = p_layoutType;
	}
	
	public String getLayoutType() {
		return m_layoutType;
	}

	public abstract String getFileName();

	public void update() throws Exception {
		String fileName = getFileName();
		if( !new File(fileName).exists()) {
			throw new IMException( "The file \"" + fileName + "\" not found!!!");
		}
		content = LayoutRoot.parseFile(fileName, m_layoutType);
		timeStamp = new File(fileName).lastModified();
	}

	public boolean isUpToDate() {
		// File.lastModified returns 0 for a missing file, so a file deleted after a successful
		// update reads as out of date and the next update throws IMException.
		boolean retValue = ((new File(getFileName()).lastModified() == timeStamp));
		debug("File " + getFileName() + " is" + (retValue ? "" : " not")+ " upToDate...");
		return retValue;
	}

	public abstract LayoutRoot getContent() throws Exception;

}
