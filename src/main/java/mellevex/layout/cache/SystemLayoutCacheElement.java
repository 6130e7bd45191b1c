/*
 * Caches the system-wide layout of one layout type and parses it again from getContent whenever
 * the modification time of the resolved file has changed.
 */
package mellevex.layout.cache;

import mellevex.layout.LayoutRoot;

import java.io.File;

public class SystemLayoutCacheElement extends LayoutCacheElement {
	
	public SystemLayoutCacheElement(String layoutType) {
		super(layoutType);
	}

	public String getFileName() {
		String retValue = LayoutCache.getUserLayoutXmlName(this.getLayoutType(),
				"@system");
		if (null != retValue && !retValue.endsWith(".xml")) {
			retValue += ".xml";
		}
		
		String xmlFileName = null != retValue ? getXmlFileName(retValue) : null;
		
		// Falls back to the builtin file when no "@system" name is configured or its XML file is
		// absent; for example, name "main" is first tried as "main.xml".
		if (null == retValue || !(new File(xmlFileName)).exists()) {
			xmlFileName = LayoutCache.getBuiltinXmlFileName(m_layoutType);
		}
		return xmlFileName;
	}

	public LayoutRoot getContent() throws Exception {
		if (!isUpToDate())
			update();
		return content;
	}
}
