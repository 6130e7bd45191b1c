package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/***
* GenericTitleMacro.java <br>
* <br>
* description: shows the UI name of a colid as title<br>
*/

public class GenericTitleMacro extends LabelMacro {

	//property key naming the colid whose UI name is shown
    private static final String COLID			= "colid";

    private String m_sColid;

	public GenericTitleMacro(LayoutPart p) {
		super(p);
	}

	public void checkProperties() throws IMException {
        // the name of this instance for error messages
		String name=getID();
		String str=(name==null)?"":(" "+name);

		m_sColid=getProperty(COLID);

		if (m_sColid == null)
			throw new IMException("Required property \"" + COLID+ "\" missing in GenericTitleMacro "+str+"!");
	}

	/**
	* getHtml
	* @return String <br>
	* @param block String	<br>
	* @param mode String	<br>
	* @param databuff LayoutDataSource - unused	<br>
	* @param key String - unused		<br>
	*/
	public String getHtml(String block, String mode, LayoutDataSource databuff, String key) {
		String retval = IMBaseFieldManager.staticGetUiName(m_sColid);
		return retval;
	}

	/**
	 * Init when the parent is known. NOP.
	 */
	public void init() throws IMException {

	}

	/**
	* getStyleClass <br>
	* returns the required style class for this macro<br>
	* @return String <br>
	* @param key String <br>
	*/
	public String getStyleClass(String key) {
		return "LayoutTitle";
	}

}
