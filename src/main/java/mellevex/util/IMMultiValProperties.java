package mellevex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Use as an [IM]Properties where a value can contain multiple values, delimited
 * by '\n' (LF)
 */
public class IMMultiValProperties extends IMProperties {
	private static final long serialVersionUID = 1;

	protected static final String[] decompose(String toDecompose) {
		if (toDecompose == null)
			return new String[0];

		List<String> ret = new ArrayList<String>();

		int curIndex = Helper.findNextUnProtected(toDecompose, '\n');

		while (curIndex > -1) {
			ret.add(Helper.unprotect(toDecompose.substring(0, curIndex)));
			toDecompose = toDecompose.substring(curIndex + 1);
			curIndex = Helper.findNextUnProtected(toDecompose, '\n');
		}
		ret.add(Helper.unprotect(toDecompose));

		return ret.toArray(new String[0]);
	}

	protected static final String combine(String[] parts) {
		if (parts == null || parts.length == 0)
			return "";

		StringBuffer ret = new StringBuffer(parts.length * parts[0].length());
		ret.append(Helper.protect(parts[0]));

		for (int i = 1; i < parts.length; i++) {
			ret.append("\n");
			ret.append(Helper.protect(parts[i]));
		}

		return ret.toString();
	}

	/**
	 * Read a single property from a file.
	 * 
	 * @param name
	 *            The name of the file, including path
	 * @param key
	 *            The key of the property to be retrieved
	 * @return The values associated with that key
	 */
	public static String[] readValuesFromFile(String name, String key) {
		return readValuesFromFile(name, key, 0);
	}

	public static String[] readValuesFromFile(String name, String key,
			int maxBytes) {
		IMProperties properties = new IMProperties();
		properties.recRead(name, maxBytes);

		String v = properties.getProperty(key, "");
		return decompose(v);
	}

	public static void setValuesInFile(String name, String key, String[] values) {
		IMProperties.setValueInFile(name, key, combine(values));
	}

	public void setPropertyArray(String key, String[] value) {
		super.setProperty(key, combine(value));
	}

	public String[] getPropertyArray(String key) {
		return decompose(super.getProperty(key));
	}
}
