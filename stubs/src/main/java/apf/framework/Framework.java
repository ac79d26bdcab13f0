// Stand-in for the missing outside framework: only what this project calls.
package apf.framework;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Where the web application lives and which database it uses. The start listener sets the
 * path and name; until then they come from the system properties ime.app.path and
 * ime.app.name.
 */
public class Framework {

	public static final int DB_MYSQL = 1;
	public static final int DB_ORACLE = 2;
	public static final int DB_SQLSERVER = 3;

	private static final Framework INSTANCE = new Framework();

	private static final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

	private String applicationPath = System.getProperty("ime.app.path");
	private String applicationName = System.getProperty("ime.app.name", "ime");

	public static Framework instance() {
		return INSTANCE;
	}

	/** Web application root on disk, without a trailing separator. */
	public String getApplicationPath() {
		return applicationPath;
	}

	public void setApplicationPath(String path) {
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) {
			path = path.substring(0, path.length() - 1);
		}
		this.applicationPath = path;
	}

	/** Context name, without a leading slash. */
	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String name) {
		this.applicationName = name.startsWith("/") ? name.substring(1) : name;
	}

	/** The directory of ime-server.xml and hbm-register.xml, ending in a separator. */
	public String getResourcePath() {
		return applicationPath + "/WEB-INF/classes/";
	}

	/** webPath begins with "/" and is taken from the web application root. */
	public String getAbsolutePath(String webPath) {
		return applicationPath + webPath;
	}

	/** Taken from the JDBC URL of the settings ime.db.url / IME_DB_URL. */
	public int getDatabaseType() {
		String url = setting("ime.db.url", "IME_DB_URL", "jdbc:mariadb://localhost:3306/ime").toLowerCase();
		if (url.contains("oracle")) {
			return DB_ORACLE;
		}
		if (url.contains("sqlserver")) {
			return DB_SQLSERVER;
		}
		return DB_MYSQL;
	}

	/** Application scope. */
	public static void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public static Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** A database setting: the system property, else the environment variable, else the default. */
	public static String setting(String property, String env, String def) {
		String v = System.getProperty(property);
		if (v == null) {
			v = System.getenv(env);
		}
		return v != null ? v : def;
	}
}
