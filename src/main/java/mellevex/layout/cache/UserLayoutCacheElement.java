/*
 * Caches a user layout that is parsed at construction, either from the session's temporary layout
 * file found by regID or from a named XML file. The path stays fixed after construction.
 * getContent checks the file's modification time only when m_shouldUpdate is set; otherwise the
 * first parse is kept.
 */
package mellevex.layout.cache;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

import java.io.File;

public class UserLayoutCacheElement extends LayoutCacheElement {

	private String m_fileName;
	/**
	 * When false, getContent never reads the file again, even after it changes on disk.
	 */
	boolean m_shouldUpdate;

	public String getFileName() {
		return m_fileName;
	}

	public UserLayoutCacheElement(String p_layoutType, IMSession p_session, boolean p_shouldUpdate) throws Exception {
		super(p_layoutType);

		String xmlFileName = LayoutCache.getUserTmpLayoutXmlName(p_layoutType, p_session.regID);
		// A missing file throws IMException before content is parsed, so no element is built
		// without content.
		if (!new File(xmlFileName).exists()) {
			throw new IMException("The file \"" + xmlFileName + "\" not found!!!");
		}
		m_shouldUpdate = p_shouldUpdate;
		content = LayoutRoot.parseFile(xmlFileName, p_layoutType);
		m_fileName = xmlFileName;
		timeStamp = new File(m_fileName).lastModified();
	}
	
	public UserLayoutCacheElement(String p_layoutType, String str_xmlname, boolean p_shouldUpdate) throws Exception {
		super(p_layoutType);

		String xmlFileName = getXmlFileName(str_xmlname);
		if (!new File(xmlFileName).exists()) {
			throw new IMException("The file \"" + xmlFileName + "\" not found!!!");
		}
		m_shouldUpdate = p_shouldUpdate;
		content = LayoutRoot.parseFile(xmlFileName, p_layoutType);
		m_fileName = xmlFileName;
		timeStamp = new File(m_fileName).lastModified();
	}

	public LayoutRoot getContent() throws Exception {
		if (m_shouldUpdate && !isUpToDate())
			update();
		return content;
	}
}
