/*
 * Renders a table's sort button. It reads the descriptor's current sort keys, builds a label such
 * as "Sorting: Name [desc]", and picks a different button image when some sort key is not a
 * displayed field. In read-only mode the button does nothing; otherwise clicking it calls
 * popUpSortWin with the descriptor's edit-sorts link and sort depth. The constructor chain
 * defaults readOnly, useIcon and props to false, false and null.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class SortsTopCell extends TopCell {

	public SortsTopCell( TableDescriptor td, String indexPage ) {
		this( td, indexPage, false );
	}

	public SortsTopCell( TableDescriptor td, String indexPage, boolean readOnly ) {
		this( td, indexPage, readOnly, false );
	}

	public SortsTopCell( TableDescriptor td, String indexPage, boolean readOnly, boolean useIcon ) {
		this ( td, indexPage, readOnly, useIcon, null );
	}

	public SortsTopCell( TableDescriptor td, String indexPage, boolean readOnly, boolean useIcon, Properties props ) {
		super( td.getTableProperties(), props );
		m_descriptor = td;
		m_extra = indexPage;
		m_isReadOnly = readOnly;
		m_bUseIcon = useIcon;
	}

	public void printContent( IMSession is ) throws
		IOException, IMException {
		JspWriter out = is.out;
		String sortsLink = m_descriptor.getTableParams().getEditSortsLink( m_descriptor, m_extra );
		FieldManager fm = m_descriptor.getFieldManager();
		String[] sorts = m_descriptor.getSort();
		String[] fields = m_descriptor.getFields();
		int fieldCount = fields.length;
		// set when a sort field is not among the displayed fields
		boolean bHiddenSort = false;
		String strSorts = "";
		try {
			for ( int i=0; i<sorts.length; i++ ) {
				// Each sort entry has a two-character prefix before the field name, and an entry
				// starting with d_ is descending: d_Name yields "Name [desc]".
				String sort = sorts[i].substring( 2 );
				String header = fm.getHeaderName( sort );
				strSorts = strSorts + ";   " + header + (sorts[i].startsWith( "d_" )?" [desc]":"");
				boolean bFound = false;
				// Once a hidden sort is found, the inner search is skipped for later keys, because
				// the flag can only stay true.
				for ( int j=0; !bHiddenSort && !bFound && j<fieldCount; j++ ) {
					if ( sort.equals( fields[j] ) ) bFound = true;
				}
				bHiddenSort |= !bFound;
			}
		} catch (Throwable t) {}
		String bText = "";
		if ( "".equals( strSorts ) ) bText = "Sort";
		else bText = "Sorting: " + strSorts.substring( 2 );

		String sButtonKey = bHiddenSort ? "SortsInvButton" : "SortsButton";
		String img = m_properties.getImage( sButtonKey );
		int w = m_properties.getImageWidth( sButtonKey );
		int h = m_properties.getImageHeight( sButtonKey );
		// Icon mode uses the editSorts image instead, adding .h when a sort is hidden, and sets
		// both sizes to zero.
		if ( m_bUseIcon ) {
			img = "editSorts" + (bHiddenSort?".h":"");
			w = 0;
			h = 0;
		}
		if ( m_isReadOnly ) out.println( JSHelper.getJsButton( is, img, w, h, bText ) );
		else out.println(
							 JSHelper.getJsButtonLink( is, "popUpSortWin('" + sortsLink + "', " + m_descriptor.getSortDepth() + ");",
							 img, w, h, bText ) );
	}

	TableDescriptor m_descriptor;
	String m_extra;
	boolean m_isReadOnly;
	boolean m_bUseIcon;
}
