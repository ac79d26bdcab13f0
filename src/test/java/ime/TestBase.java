/*
 * Boots the application once per test JVM and gives subclasses the helpers to drive it like a
 * remote client. `start` reloads the seed SQL, copies the web application into a temporary
 * directory and runs `StartListener` against a proxy `ServletContext`. Tests then get proxy HTTP
 * sessions from `newSession`/`login` and must call `request(session)` before each service call so
 * `LoginSession` sees that session. `@After` clears the per-request login state again. The static
 * `appDir` is both the application root and the flag that start-up already happened.
 */
package ime;

import apf.framework.Framework;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.validators.ClassDeserializationValidator;

import ime.core.servlet.StartListener;
import ime.security.LoginSession;
import ime.security.Password;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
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
		// `@BeforeClass` runs for every subclass, so this guard makes the second and later test
		// classes reuse the running application. `appDir` is assigned only at the very end, so a
		// start-up that fails part way is retried by the next class.
		if (appDir != null) {
			return;
		}
		// Seeds the tables before the listener runs, so start-up works against a freshly reloaded
		// schema.
		loadDatabase();
		Path app = Files.createTempDirectory("ime-app");
		copy(Paths.get("src/main/webapp"), app);
		// Resources land under `WEB-INF/classes`, where a deployed web application would have
		// them.
		copy(Paths.get("src/main/resources"), app.resolve("WEB-INF/classes"));
		// The proxy context resolves real paths under the temporary root and reports `/ime` as the
		// context path.
		new StartListener().contextInitialized(new ServletContextEvent(servletContext(app.toFile(), "/ime")));
		appDir = app.toFile();
	}

	@After
	public void endRequest() {
		// Drops the login state bound by `request`, so the next test never inherits this test's
		// identity.
		LoginSession.clean();
	}

	/** 重新建立全部表并导入种子数据（语句以行尾的 ; 分隔）。 */
	public static void loadDatabase() throws Exception {
		String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/db/ime-mariadb.sql")),
				StandardCharsets.UTF_8);
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// Splits only on a semicolon that ends a line, optionally followed by spaces or tabs;
			// a semicolon in the middle of a line stays inside its statement. For example,
			// "a;\nb;" yields "a" and "b", and the empty tail is dropped by split.
			for (String s : sql.split(";[ \\t]*\\r?(\\n|$)")) {
				// Skips chunks made only of `--` comment lines and blanks. A statement preceded by
				// comments is still sent whole, comments included.
				if (!s.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
					st.execute(s);
				}
			}
		}
	}

	/** 直接执行一条 SQL（? 参数依次给出），如在许可检查之后插入数据；返回更新行数。 */
	public static int sqlUpdate(String sql, Object... params) throws Exception {
		try (Connection c = connect(); PreparedStatement st = prepare(c, sql, params)) {
			return st.executeUpdate();
		}
	}

	/** 查询结果第一行第一列，无行时为 null。 */
	public static Object sqlValue(String sql, Object... params) throws Exception {
		try (Connection c = connect(); PreparedStatement st = prepare(c, sql, params);
				ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement st = c.prepareStatement(sql);
		// Binds parameters positionally, starting at JDBC index 1, and lets `setObject` choose the
		// SQL type from each Java value.
		for (int i = 0; i < params.length; i++) {
			st.setObject(i + 1, params[i]);
		}
		return st;
	}

	/** 新的 HTTP 会话（只有属性和 id）。 */
	public static HttpSession newSession() {
		// Attributes live in a synchronized map, and each session gets a random UUID as its id.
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
					// `hashCode` and `equals` use proxy identity, so sessions can serve as map
					// keys. Any other method returns null, and a method with a primitive return
					// type then throws `NullPointerException`, so only the listed methods are
					// usable.
					case "hashCode": return System.identityHashCode(p);
					case "equals": return p == a[0];
					default: return null;
					}
				});
	}

	/** 开始在该会话上的一次请求，如同 StartListener 与 BlazeDS 为远程调用所做。 */
	public static void request(HttpSession session) {
		// Clears first so nothing bound for a previous session survives into this request.
		LoginSession.clean();
		LoginSession.setHttpSession(session);
	}

	/** 在新会话上登录，返回该会话；之后的调用先 request(session)。 */
	public static HttpSession login(String loginId, String password) throws Exception {
		HttpSession session = newSession();
		request(session);
		// The third argument, which other tests set to a domain name, is left empty here.
		new LoginSession().login(loginId, password, "");
		return session;
	}

	public static HttpSession loginAsAdministrator() throws Exception {
		return login("administrator", ADMIN_PASSWORD);
	}

	/**
	 * 经 BlazeDS 的 AMF3 写出再读回：参数如同客户端经 AMF 传来（列表中的数为 Integer 或 Double，对象的键为
	 * 字符串），结果如同客户端收到（类型化对象按别名建立）。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T amf(Object value) throws Exception {
		SerializationContext context = new SerializationContext();
		// Installs the context as the thread's current serialization context before the output and
		// input objects are built on it.
		SerializationContext.setSerializationContext(context);
		ClassDeserializationValidator validator = new ClassDeserializationValidator();
		// On read-back, only classes whose names match `ime.*` may be instantiated.
		validator.addAllowClassPattern("ime\\..*"); // 与 services-config.xml 相同
		context.setDeserializationValidator(validator);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Amf3Output out = new Amf3Output(context);
		out.setOutputStream(bytes);
		// Writes into memory and then reads the same bytes back with the same context, so the
		// value passes through a full AMF3 encode and decode.
		out.writeObject(value);
		Amf3Input in = new Amf3Input(context);
		in.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		return (T) in.readObject();
	}

	/** 数据库连接（与 StartListener 相同的设置）。 */
	public static Connection connect() throws Exception {
		return DriverManager.getConnection(Framework.setting("ime.db.url", "IME_DB_URL", "jdbc:mariadb://localhost:3306/ime"),
				Framework.setting("ime.db.user", "IME_DB_USER", "ime"), Framework.setting("ime.db.password", "IME_DB_PASSWORD", "ime"));
	}

	/** 直接插入域 1 的用户（License 使 createPrincipal 总是拒绝）；密码为 SHA-1(登入名)。返回编号。 */
	public static long insertPrincipal(String loginId, long groupId) throws Exception {
		// The row gets fixed values: domain 1, state 0, permission 0, and the login id as the
		// name. The password column holds the SHA-1 of the login id, so the user can log in with
		// its own login id as password.
		try (Connection c = connect(); PreparedStatement st = c.prepareStatement("insert into SCRT_Principal (SystemPermission_NR,"
				+ " LoginId_TX, Name_TX, Password_TX, State_NR, Group_ID, Domain_ID, CreateTime_DT, UpdateTime_DT)"
				+ " values (0, ?, ?, ?, 0, ?, 1, NOW(), NOW())", Statement.RETURN_GENERATED_KEYS)) {
			st.setString(1, loginId);
			st.setString(2, loginId);
			st.setString(3, Password.encode(loginId, "SHA-1"));
			st.setLong(4, groupId);
			st.executeUpdate();
			ResultSet rs = st.getGeneratedKeys();
			// Reads the first generated key, which is the new principal's id.
			rs.next();
			return rs.getLong(1);
		}
	}

	/** 远程客户端传送密码的形式 ${Base64(XXTEA(text, key))}（XXTEA 加密，与 apf.crypto.XXTEA.decrypt 对应）。 */
	public static String transport(String text, String key) throws Exception {
		// The text's UTF-8 bytes become little-endian ints plus one extra int holding the byte
		// count. The key's bytes are cut or zero-padded to 16 bytes, giving four ints. For
		// example, "report.title=月报" is 13 ASCII bytes plus 6 bytes for the two characters, 19 in
		// all: five data ints plus the length int, so n = 5 and the loop runs 6 + 52 / 6 = 14
		// rounds.
		int[] v = ints(text.getBytes("UTF-8"), true), k = ints(Arrays.copyOf(key.getBytes(), 16), false);
		int n = v.length - 1, z = v[n], y, sum = 0, e;
		for (int q = 6 + 52 / (n + 1); q > 0; q--) {
			sum += 0x9E3779B9;
			e = sum >>> 2 & 3;
			for (int p = 0; p <= n; p++) {
				y = v[p == n ? 0 : p + 1];
				// Each step mixes `v[p]` with its neighbours and a key word chosen by `(p & 3) ^
				// e`. The new value is carried as `z` into the next step, and the last word wraps
				// around to `v[0]`.
				z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			}
		}
		ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.asIntBuffer().put(v);
		// The words are written back as little-endian bytes, Base64-encoded and wrapped in `${`
		// and `}`.
		return "${" + Base64.getEncoder().encodeToString(b.array()) + "}";
	}

	private static int[] ints(byte[] d, boolean withLength) {
		// `n` is the byte count rounded up to whole ints: 5 bytes give 2 ints, with the last three
		// bytes zero-padded by `copyOf`. With `withLength`, one extra slot keeps the original byte
		// count.
		int n = (d.length + 3) / 4;
		int[] r = new int[withLength ? n + 1 : n];
		ByteBuffer.wrap(Arrays.copyOf(d, n * 4)).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(r, 0, n);
		if (withLength) {
			r[n] = d.length;
		}
		return r;
	}

	static ServletContext servletContext(File root, String contextPath) {
		return (ServletContext) Proxy.newProxyInstance(TestBase.class.getClassLoader(),
				new Class[] { ServletContext.class }, (p, m, a) -> {
					switch (m.getName()) {
					// `getRealPath` maps every path under the temporary root.
					// `getInitParameterNames` is empty, and all other methods return null.
					case "getRealPath": return new File(root, (String) a[0]).getPath();
					case "getContextPath": return contextPath;
					case "getInitParameterNames": return Collections.emptyEnumeration();
					default: return null;
					}
				});
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			// `Files.walk` lists a directory before its contents, so target directories exist
			// before files are copied into them. `REPLACE_EXISTING` lets a copy land over a file
			// that is already there.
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
