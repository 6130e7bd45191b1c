/*
 * Link action whose button appears only when a subclass's isButtonThere test passes for the row.
 * Otherwise it emits a spacer image of the same size and alt text, keeping the column's width
 * steady. The button itself is a getImage script call, handed to LinkAction as the link content.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public abstract class ConditionalLinkAction extends LinkAction {
	protected String m_alt;
	protected String m_imageSizeX, m_imageSizeY;
	
	public ConditionalLinkAction(TableDescriptor td, String field, String href, String imageDef, String imageSizeX, String imageSizeY, String alt, String targetFrame) {
        super(td, field, href, "<script language=\"JavaScript\">" + "getImage('" + imageDef + "', " + imageSizeX + ", " + imageSizeY + ", ' alt=\"" + alt + "\"');</script>", targetFrame);
        m_imageSizeX = imageSizeX;
        m_imageSizeY = imageSizeY;
        m_alt = alt; 
	}
	
	public abstract boolean isButtonThere(IMSession s, Result result);

	public String getContent(IMSession session, Result result, String cellID) throws IOException {
		if (!isButtonThere(session, result)) {
			return "<script language=\"JavaScript\">" + "getImage('spacer', " + m_imageSizeX + ", " + m_imageSizeY + ", ' alt=\"" + m_alt + "\"');</script>";
		} else return super.getContent(session, result, cellID);
	}
}
