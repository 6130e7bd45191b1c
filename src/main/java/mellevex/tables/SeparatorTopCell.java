/*
 * A top cell whose content is a run of non-breaking spaces, used as horizontal padding.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

public class SeparatorTopCell extends TopCell {

	public SeparatorTopCell( TableProperties tp, int sepCount ) {
		super( tp, null );
		m_iCount = sepCount;
	}

	public SeparatorTopCell( TableProperties tp, int sepCount, Properties props ) {
		super( tp, props );
		m_iCount = sepCount;
	}

	public void printContent( IMSession is ) throws
		IOException, IMException {
		// The loop prints one &nbsp; per count, so 3 gives three spaces; a zero or negative count
		// prints nothing.
		for ( int i=0; i<m_iCount; i++ ) is.out.print( "&nbsp;" );
	}

	int m_iCount;
}
