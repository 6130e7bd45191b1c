/*
 * An action whose content is always the fixed link text given at construction, plus a newline,
 * whatever the session, result or field.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public class StaticLinkAction extends Action {

	public StaticLinkAction( String link, TableProperties tp, String idField ) {
		super( tp, idField );
		m_link = link;
	}

	public String getContent( IMSession is, Result res, String idField ) throws IOException {
		return m_link + "\n";
	}

	private final String m_link;
}
