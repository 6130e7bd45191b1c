/*
 * Holds one frame's image attributes, read from a single line of text. parseLine splits the line
 * on spaces with ValTokenizer and reads twelve tokens in a fixed order. It converts every token
 * except the fourth to int or double and passes them to the protected constructor. The getters
 * then return the stored values, which no method changes after construction.
 */
package mellevex.dcprocessing;

import mellevex.util.ValTokenizer;

/**
 * This class is used to read and maintain data from
 * the internal format describing the image attributes
 * in JPEG files.
 *
 */
public class DescEntry {
    private int m_frameNumber;
    private int m_columns;
    private int m_rows;
    private String m_imageType;
    private int m_depth;
    private int m_actual;
    private double m_rescaleIntercept;
    private double m_rescaleSlope;
    private int m_windowWidth;
    private int m_windowCenter;
    private double m_pixelSpacingX;
    private double m_pixelSpacingY;
    
    /**
     * Stores each argument exactly as given, with no range checks. Because it is protected, code
     * outside the package and its subclasses must create entries through parseLine.
     */
    protected DescEntry(int no, 
			int col,
			int row,
			String itype,
			int bt,			
			int act,
			double ri,
			double rs,
			int ww,
			int wc,
			double psx,
			double psy) {
	m_frameNumber = no;
	m_columns = col;
	m_rows = row;
	m_imageType = itype;
	m_depth = bt;
	m_actual = act;
	m_rescaleIntercept = ri;
	m_rescaleSlope = rs;
	m_windowWidth = ww;
	m_windowCenter = wc;
	m_pixelSpacingX = psx;
	m_pixelSpacingY = psy;
    }

    public int getFrameNumber() {
	return m_frameNumber;
    }
    public int getColumns() {
	return m_columns;
    }
    public int getRows() {
	return m_rows;
    }
    public String getImageType() {
	return m_imageType;
    }
    public int getDepth() {
	return m_depth;
    }
    public int getActual() {
	return m_actual;
    }
    public double getRescaleIntercept() {
	return m_rescaleIntercept;
    }
    public double getRescaleSlope() {
	return m_rescaleSlope;
    }
    public int getWindowWidth() {
	return m_windowWidth;
    }
    public int getWindowCenter() {
	return m_windowCenter;
    }
    public double getPixelSpacingX() {
	return m_pixelSpacingX;
    }
    public double getPixelSpacingY() {
	return m_pixelSpacingY;
    }
    /**
     * The token order must match the constructor's parameter order. For example, "3 512 256 MONO
     * 16 12 -1024 1 400 40 0.5 0.5" gives frame 3 with 512 columns and 256 rows. A non-numeric
     * token in a numeric position makes parsing throw NumberFormatException. Tokens after the
     * twelfth are never read.
     */
    public static DescEntry parseLine(String line) {
	ValTokenizer vt = new ValTokenizer(line,
					   ' ');
	// tokenize line
	String no = vt.nextValidToken(); 
	String col = vt.nextValidToken();
	String row = vt.nextValidToken();
	// The image type is the only field kept as raw text.
	String itype = vt.nextValidToken(); 
	String bt = vt.nextValidToken();
	String act = vt.nextValidToken();
	String ri = vt.nextValidToken();
	String rs = vt.nextValidToken();
	String ww = vt.nextValidToken();
	String wc = vt.nextValidToken();
	String psx = vt.nextValidToken();
	String psy = vt.nextValidToken();
	// parse strings
	int no_prime = Integer.parseInt(no);
	int col_prime = Integer.parseInt(col);
	int row_prime = Integer.parseInt(row);
	int bt_prime = Integer.parseInt(bt);
	int act_prime = Integer.parseInt(act);
	// The rescale values and pixel spacings are parsed as doubles, so fractions such as 0.5 are
	// kept. Every other numeric field must be a whole number.
	double ri_prime = Double.parseDouble(ri);
	double rs_prime = Double.parseDouble(rs);
	int ww_prime = Integer.parseInt(ww);
	int wc_prime = Integer.parseInt(wc);
	double psx_prime = Double.parseDouble(psx);
	double psy_prime = Double.parseDouble(psy);
	return new DescEntry(no_prime,
			     col_prime,
			     row_prime,
			     itype,
			     bt_prime,
			     act_prime,
			     ri_prime,
			     rs_prime,
			     ww_prime,
			     wc_prime,
			     psx_prime,
			     psy_prime);
    }
}
