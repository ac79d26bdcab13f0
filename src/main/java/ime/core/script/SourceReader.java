/*
 * Reads a whole file into a string, decoding it with the named charset; the stream is closed even
 * when reading fails.
 */
package ime.core.script;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * 读取脚本源文件
 *
 */
public class SourceReader {

	/**
	 * 按指定字符集读取文件的全部内容
	 * @param path		文件的绝对路径
	 * @param charset	字符集名称，如UTF8
	 * @return
	 * @throws IOException
	 */
	public static String read(String path, String charset) throws IOException {
		StringBuilder builder = new StringBuilder();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(path), charset);
			char[] buffer = new char[4096];
			int numRead = 0;
			// read returns -1 only at end of file, and each chunk appends just numRead characters
			// because the last chunk is usually partial.
			while ((numRead = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, numRead);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return builder.toString();
	}
}
