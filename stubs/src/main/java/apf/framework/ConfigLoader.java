// Stand-in for the missing outside framework: only what this project calls.
package apf.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;
import java.util.Set;

/**
 * Reads a plain key=value file.
 */
public class ConfigLoader {

	private final Properties items = new Properties();

	/**
	 * @param charset the file's character set; empty or null means UTF-8
	 * @return false when the file is missing or cannot be read
	 */
	public boolean load(File file, String charset) {
		if (!file.isFile()) {
			return false;
		}
		String cs = charset == null || charset.length() == 0 ? "UTF-8" : charset;
		try (Reader reader = new InputStreamReader(new FileInputStream(file), cs)) {
			items.load(reader);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public Set<Object> getNameSet() {
		return items.keySet();
	}

	public String getItem(String name) {
		return items.getProperty(name);
	}
}
