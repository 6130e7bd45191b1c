/*
 * This action's content is a 3 by 20 image named fieldeblock with an empty title, built by
 * JSHelper.getJsImage; the result and idField arguments are ignored.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.JSHelper;

import java.io.IOException;

public class SeparatorAction extends Action {

	public SeparatorAction( TableProperties tp, String idField ) {
		super( tp, idField );
	}

	public String getContent( IMSession is, Result res, String idField ) throws IOException {
		int w = 3;
		int h = 20;
		String title = "";
		String img = "fieldeblock";

		return JSHelper.getJsImage( is, img, w, h, title );
	}
}
