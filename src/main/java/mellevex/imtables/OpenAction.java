package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

import java.io.IOException;

/** This class enables to specify two contents, which are displayed according to the number
  * of images that are referenced within a result. If the number of images (NIMG) is greater
  * than 0 the link is displayed, otherwise the second text is returned.
  *	*/
public class OpenAction extends LinkAction
{ 
	String m_text2;	

	public OpenAction(TableDescriptor desc, String text1, String link, String target, String text2, String image)
	{
		super(desc, text1, link, target, image);
		m_text2 = text2;
	}

	public String getContent(IMSession session, Result result) throws IOException
	{
		String num = result.getValue("NIMG", "0");
		int numImg = 0;
		try { numImg = Integer.parseInt(num); } catch (java.lang.Throwable exc) {}
		return (numImg>0)?(super.getContent(session, result)):m_text2;
	}
}
