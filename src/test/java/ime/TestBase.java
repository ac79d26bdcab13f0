package ime;

import apf.framework.Framework;

import ime.core.servlet.StartListener;
import ime.security.LoginSession;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * 测试基类：每个测试 JVM 只启动一次。重新导入 db/ime-mariadb.sql，在临时目录准备 Web 应用
 * （src/main/webapp 加上 src/main/resources 作为 WEB-INF/classes），再像容器一样调用
 * StartListener.contextInitialized。HTTP 会话用内存中的最小实现，调用前用 request(session)
 * 把它交给 LoginSession，就像远程客户端的一次请求。
 */
public abstract class TestBase {

	public static final String ADMIN_PASSWORD = "admin";

	/** 临时 Web 应用根目录（= Framework.getApplicationPath()）。 */
	protected static File appDir;

	@BeforeClass
	public static synchronized void start() throws Exception {
		if (appDir != null) {
			return;
		}
		loadDatabase();
		Path app = Files.createTempDirectory("ime-app");
		copy(Paths.get("src/main/webapp"), app);
		copy(Paths.get("src/main/resources"), app.resolve("WEB-INF/classes"));
		new StartListener().contextInitialized(new ServletContextEvent(servletContext(app.toFile(), "/ime")));
		appDir = app.toFile();
	}

	@After
	public void endRequest() {
		LoginSession.clean();
	}

	/** 重新建立全部表并导入种子数据（语句以行尾的 ; 分隔）。 */
	public static void loadDatabase() throws Exception {
		String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/db/ime-mariadb.sql")),
				StandardCharsets.UTF_8);
		try (Connection c = DriverManager.getConnection(
				Framework.setting("ime.db.url", "IME_DB_URL", "jdbc:mariadb://localhost:3306/ime"),
				Framework.setting("ime.db.user", "IME_DB_USER", "ime"),
				Framework.setting("ime.db.password", "IME_DB_PASSWORD", "ime"));
				Statement st = c.createStatement()) {
			for (String s : sql.split(";[ \\t]*\\r?(\\n|$)")) {
				if (!s.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
					st.execute(s);
				}
			}
		}
	}

	/** 新的 HTTP 会话（只有属性和 id）。 */
	public static HttpSession newSession() {
		Map<String, Object> attrs = Collections.synchronizedMap(new HashMap<String, Object>());
		String id = UUID.randomUUID().toString();
		return (HttpSession) Proxy.newProxyInstance(TestBase.class.getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getId": return id;
					case "getAttribute": return attrs.get(a[0]);
					case "setAttribute": attrs.put((String) a[0], a[1]); return null;
					case "removeAttribute": attrs.remove(a[0]); return null;
					case "getAttributeNames": return Collections.enumeration(attrs.keySet());
					case "hashCode": return System.identityHashCode(p);
					case "equals": return p == a[0];
					default: return null;
					}
				});
	}

	/** 开始在该会话上的一次请求，如同 StartListener 与 BlazeDS 为远程调用所做。 */
	public static void request(HttpSession session) {
		LoginSession.clean();
		LoginSession.setHttpSession(session);
	}

	/** 在新会话上登录，返回该会话；之后的调用先 request(session)。 */
	public static HttpSession login(String loginId, String password) throws Exception {
		HttpSession session = newSession();
		request(session);
		new LoginSession().login(loginId, password, "");
		return session;
	}

	public static HttpSession loginAsAdministrator() throws Exception {
		return login("administrator", ADMIN_PASSWORD);
	}

	static ServletContext servletContext(File root, String contextPath) {
		return (ServletContext) Proxy.newProxyInstance(TestBase.class.getClassLoader(),
				new Class[] { ServletContext.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getRealPath": return new File(root, (String) a[0]).getPath();
					case "getContextPath": return contextPath;
					case "getInitParameterNames": return Collections.emptyEnumeration();
					default: return null;
					}
				});
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else {
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
