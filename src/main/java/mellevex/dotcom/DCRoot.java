package mellevex.dotcom;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class DCRoot extends DCCompositeField {

	public DCRoot(String name) {
		super(name);
	}

	/**
	 * Writes the configuration to a writer.
	 *
	 * @param os output stream
	 */
	public void save(Writer os) throws IOException {
		write(os, 0);
	}

	/**
	 * Writes the configuration in a human readable format in a file.
	 *
	 * @param fileName file name
	 */
	public void save(String fileName) throws IOException {
		FileWriter os = new FileWriter(fileName);
		save(os);
		os.close();
	}

	/**
	 * Parses a character array and populates the classes.
	 *
	 * @param chars characters to parse
	 */
	private void parse(char[] chars) throws DCException {
		int p = skipWhiteSpaces(chars, 0);
		if (chars[p] != '<') {
			throw new DCException("Config file does not contain root field");
		}
		if (chars[p + 1] == '/') {
			throw new DCException("Config file contains invalid root field");
		}
		p = skipWhiteSpaces(chars, p + 1);
		int oldP;
		for (oldP = p; !Character.isWhitespace(chars[p]) && chars[p] != '>'; ++p);
		String name = (new String(chars, oldP, p - oldP)).trim();
		if (m_name.equals(name)) {
			read(chars, p + 1);
		} else {
			throw new DCException("Invalid name for root field: " + name + " [" + m_name + "]");
		}
	}

	public void parseFrom(String chars) throws DCException {
		parse(chars.toCharArray());
	}

	/**
	 * Reads a configuration file.
	 *
	 * @param configFile input file
	 */
	void load(File configFile) throws IOException, DCException {
		char[] chars = new char[(int) configFile.length()];
		FileReader fReader = new FileReader(configFile);
		fReader.read(chars);
		fReader.close();
		parse(chars);
	}

	/**
	 * Reads a configuration file.
	 *
	 * @param fileName input file name
	 */
	void load(String fileName) throws IOException, DCException {
		load(new File(fileName));
	}

}
