package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.io.File;

/**
 * Accepts images either from the data or the main directory.
 * 
 * The string entry could look like this: <PRE>
  	&lt;property&gt;
			&lt;key&gt;content&lt;/key&gt;
			&lt;value&gt;logo.gif&lt;/value&gt;
		&lt;/property&gt;
 * </PRE>
 */
public class ImageLabelMacro extends LabelMacro {
	private String src;


	public ImageLabelMacro(LayoutPart p) {
		super(p);
	}
	
	public void checkProperties() throws IMException {
		src = getProperty("content");
		if(src==null){
	  	throw new IMException("ImageLabelMacro without content property!");
    }
	}

	public void init() throws IMException {
	}

	public String getHtml(String block, String mode, LayoutDataSource source, String key) {
		
		/* 
		 * Accept files either from /data/attachment or from /main/data
		 */
		if (src.indexOf("/")==-1) {
			String s = src;

			src = "/attachment/" + src;
			Helper.DEBUG("ImageLabel", "(1)");
			File f = new File(IMEnv.getEnv("DATA") + src);
			if (f==null || !f.exists()) {
				Helper.DEBUG("ImageLabel", "(2)");
				src = "/main/data/" + s;
			}


		}
		return "<img src=\"" + src + "\">";
	}
}
