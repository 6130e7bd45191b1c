package mellevex.tables;

/**
 * Image descriptor cached by TableProperties: URL and size.
 * A size of 0 given to the constructor means unknown and is reported as -1,
 * which makes TableProperties.getImageTagContent omit the attribute.
 */
class Image {

	private final String m_name;
	private final int m_width;
	private final int m_height;

	Image(String name, int width, int height) {
		m_name = name;
		m_width = width > 0 ? width : -1;
		m_height = height > 0 ? height : -1;
	}

	String getName() {
		return m_name;
	}

	int getWidth() {
		return m_width;
	}

	int getHeight() {
		return m_height;
	}
}
