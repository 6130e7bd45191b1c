/*
 * Supplies colors, page paths and image sources with sizes for HTML table rendering, looked up by
 * short keys that get a "color", "darkColor", "image" or "page" prefix first. The static defaults
 * and image table are built once and shared by every instance made with the first two
 * constructors. The two-argument constructor uses the caller's properties and no image table, so
 * image paths then come from "image"-prefixed properties and the sizes are -1. Dark colors are
 * computed once and cached back into the active Properties object. getHighColors decides, row by
 * row, whether the highlight background applies.
 */
package mellevex.tables;

import mellevex.util.Helper;

import java.util.Hashtable;
import java.util.Properties;

/**
 * This class is used to provide colors and other visual properties to
 * the <CODE>Table</CODE> class, which prints itself in an html format.
 */
public class TableProperties
{
	/** 
	 * An instance of <CODE>Properties</CODE>, which contains properties used
	 * in this class.
	 */
	protected Properties m_properties;

	/**
	 * Caller-supplied extra settings, returned as is; null when built with the no-argument
	 * constructor.
	 */
	protected Properties m_extra; 
	
	/** 
	 * An instance of <CODE>Hashtable</CODE>, which contains images to be
	 * used in this class.
	 */
	protected Hashtable<String, Image> m_images;

	/**
	 * Shared by default instances, so dark colors cached by getColor(key, true) become visible to
	 * all of them.
	 */
	public static Properties defaultProperties;

	/**
	 * Maps short image keys to path and pixel size; also shared by default instances.
	 */
	static Hashtable<String, Image> images;

	static {
		defaultProperties = new Properties();
		defaultProperties.setProperty("colorWhiteText", "#ffffff");
		defaultProperties.setProperty("colorBlackText", "#000000");
		defaultProperties.setProperty("colorWarnText", "#ff3028");
		defaultProperties.setProperty("colorBodyBg", "#ffffff");
		defaultProperties.setProperty("colorBodyText", "#000000");
		defaultProperties.setProperty("colorBodyLink", "#0000cc");
		defaultProperties.setProperty("colorBodyVlink", "#0000cc");
		defaultProperties.setProperty("colorStudyRowBg", "#ffffff");
		defaultProperties.setProperty("colorStudyRowContrast", "#666666");
		defaultProperties.setProperty("colorStudyRowShadow", "#cccccc");
		defaultProperties.setProperty("colorStudySortColumn", "#ebf0fe");
		defaultProperties.setProperty("colorStudySortColumn1", "#c3d0fc");
		defaultProperties.setProperty("colorStudySortColumn2", "#d7e0fd");
		defaultProperties.setProperty("colorStudySortColumn3", "#ebf0fe");
		defaultProperties.setProperty("colorStudyHiRow", "#dae8fd");
		defaultProperties.setProperty("colorFilEditSelector", "#ebebeb");
		defaultProperties.setProperty("colorFilEditRow", "#999999");
		defaultProperties.setProperty("colorFilEditData", "#cccccc");
		defaultProperties.setProperty("colorFilEditAux", "#ffffff");
		defaultProperties.setProperty("colorFieldEditRow", "#999999");
		defaultProperties.setProperty("colorFieldEditData", "#cccccc");
		defaultProperties.setProperty("colorFieldEditAux", "#999999");
		defaultProperties.setProperty("colorPatEditRow", "#999999");
		defaultProperties.setProperty("colorPatEditData", "#cccccc");
		defaultProperties.setProperty("colorUserEditData", "#ffffff");
        defaultProperties.setProperty("pageFilter", "../cases/dcfilterb.jsp");
        defaultProperties.setProperty("pageFields", "../cases/dcfieldsb.jsp");
        defaultProperties.setProperty("pageSorts", "../cases/dcsortsb.jsp");

		

		// here we 'cache' all image names and sizes:

		images = new Hashtable<String, Image> ();
		final String ARTROOT = "/cases/art/";
		final String ARTROOT2 = "/art/b/";
		images.put("Spacer", new Image(ARTROOT + "spacer.gif", 2 , 2));
		images.put("FieldBlock", new Image(ARTROOT + "fieldblock.gif", 7 , 17));
		images.put("FieldBlockTop", new Image(ARTROOT + "fieldblockt.gif", 7 , 4));
		images.put("FieldBlockCenter", new Image(ARTROOT + "fieldblockc.gif", 7 , 9) );
		images.put("FieldBlockBottom", new Image(ARTROOT + "fieldblockb.gif", 7 , 4) );
		images.put("SortAscending", new Image(ARTROOT + "asc.gif", 16 , 10) );
		images.put("SortDescending", new Image(ARTROOT + "desc.gif", 16 , 10) );
		// The "1" variants reuse the same files as the unsuffixed sort keys.
		images.put("SortAscending1", new Image(ARTROOT + "asc.gif", 16 , 10) );
		images.put("SortDescending1", new Image(ARTROOT + "desc.gif", 16 , 10) );
		images.put("SortAscending2", new Image(ARTROOT + "asc2.gif", 16 , 10) );
		images.put("SortDescending2", new Image(ARTROOT + "desc2.gif", 16 , 10));
		images.put("SortAscending3", new Image(ARTROOT + "asc3.gif", 16 , 10) );
		images.put("SortDescending3", new Image(ARTROOT + "desc3.gif", 16 , 10) );
		images.put("Filter", new Image(ARTROOT + "filter.gif", 29 , 17));
		images.put("Batch", new Image(ARTROOT + "batchOnly.gif", 45 , 16));
		images.put("SelectAll", new Image(ARTROOT + "selectAll.gif", 67 , 19));
		images.put("SelectNone", new Image(ARTROOT + "selectNone.gif", 46 , 19));
		// A size of 0 means unknown, so getImageTagContent leaves width and height out for these
		// buttons.
		images.put("FieldsButton", new Image(ARTROOT2 + "editFields.gif", 0 , 0));
		images.put("FiltersButton", new Image(ARTROOT2 + "editFilters.gif", 0 , 0));
		images.put("SortsButton", new Image(ARTROOT2 + "sorting.gif", 0 , 0));
		images.put("FiltersInvButton", new Image(ARTROOT2 + "editFilters.h.gif", 0 , 0));
		images.put("SortsInvButton", new Image(ARTROOT2 + "sorting.h.gif", 0 , 0));
	}

	public TableProperties()
	{
		m_properties = defaultProperties;
		m_images = images;
		m_extra = null;
	}

	public TableProperties( final Properties extra) {
		m_properties = defaultProperties;
		m_images = images;
		m_extra = extra;
	}

	/**
	 * With no image table, getImage reads "image"+key from these properties and the size getters
	 * return -1.
	 */
	public TableProperties(final Properties properties, final Properties extra)
	{
		m_properties = properties;
		m_images = null;
		m_extra = extra;
	}

	public String getColor(final String key)
	{
		// For example, getColor("BodyBg") reads "colorBodyBg" and yields "#ffffff"; an unknown key
		// gives null.
		return m_properties.getProperty("color"+key);
	}
	
	public String getColor(final String key, final boolean isDark)
	{
		if (!isDark)
		{
			return getColor(key);
		}

		// A value found here may be one stored by an earlier call at the end of this method, so
		// each shade is computed once per Properties object.
		if (m_properties.containsKey("darkColor" + key))
		{
			return m_properties.getProperty("darkColor" + key);
		}

		String color = m_properties.getProperty("color" + key);
		if (color.startsWith("#"))
		{
			try
			{
				int red,green,blue;
				String textColor = color;
				// Expects "#rrggbb". Each channel is scaled by 0.92 and truncated by the compound
				// int assignment, e.g. "#ebf0fe" gives 235,240,254, then 216,220,233, which is
				// "#d8dce9".
				red = Integer.parseInt(textColor.substring(1, 3), 16);
				green = Integer.parseInt(textColor.substring(3, 5), 16);
				blue = Integer.parseInt(textColor.substring(5, 7), 16);
				double part = 0.92;
				red *= part;
				green *= part;
				blue *= part;
				color = "#";
				color += String.format("%02x", red);
				color += String.format("%02x", green);
				color += String.format("%02x", blue);
			}
			catch (Throwable t)
			{
				// On a short or non-hex value, color is never reassigned, so the original string
				// is cached and returned.
				Helper.DEBUG("TableProperties.getColor(" + key + ")", Helper.throwable2String(t));
			}
		}
		// For default instances this writes into the shared static defaultProperties.
		m_properties.setProperty("darkColor" + key, color);
		return color;		
	}

	public String getImage(final String key)
	{
		if (m_images == null) {
			return m_properties.getProperty("image"+key);
		} else {
			// Returns only the path; the size is read separately by the width and height getters.
			return m_images.get(key).getName();
		}
	}
        public int getImageWidth(final String key)
        {
          if (m_images == null) {
            // -1 means no image table; getImageTagContent treats it like an unknown size.
            return -1;
          }
          Image img = m_images.get(key);
          return img.getWidth();
        }

        public int getImageHeight(final String key)
        {
          if (m_images == null) {
            return -1;
          }
          Image img = m_images.get(key);
          return img.getHeight();
        }

	public String getImageTagContent(final String key)
	{
                int w = getImageWidth(key);
                int h = getImageHeight(key);
                String imageRepresentation = getImage(key);
                // a size of -1 or 0 means unknown, so the attribute is omitted
                String wt = (w <= 0) ? "" : " width=\"" + w + "\"";
                String ht = (h <= 0) ? "" : " height=\"" + h + "\"";
                // For example, "Filter" gives src="/cases/art/filter.gif" width="29" height="17",
                // and "FieldsButton" gives only the src part.
                return "src=\"" + imageRepresentation + "\"" + wt + ht;
	}

	public String getPage(final String key)
	{
		// For example, getPage("Filter") yields "../cases/dcfilterb.jsp".
		return m_properties.getProperty("page"+key);
	}

	public Properties getExtraProperties() {
		return m_extra;
	}

	public String getExtraProperty(final String key) {
		return m_extra.getProperty(key);
	}
	/**
	 * Returns BGCOLOR only when the descriptor's high value equals the current result's value in
	 * its high ID field; otherwise it returns null.
	 */
	public Properties getHighColors(TableDescriptor td)
	{
		String color = null;
		try
		{
			String ID = td.getHighIDField();
			String uidVal = td.getHighValue();
			if ((null != ID) && (null != uidVal) && (uidVal.equals(td.getResult().getValue(ID))))
			{	
				// This is a key suffix, not a color; getColor("StudyHiRow") resolves it to
				// "#dae8fd" by default.
				color="StudyHiRow";
			}
		 }
		 catch(Throwable t)
		 {}
		 
			// Any exception thrown by the descriptor calls is swallowed, leaving color null, so
			// such rows get no highlight.
			if (color!=null)
			{
				Properties p =new Properties();
				p.setProperty("BGCOLOR",color);
				return p;
		 	}
		 return null;
	}
}
