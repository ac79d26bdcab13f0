/*
 * Starts and stops the web application. On context start it records the application path and
 * checks that the database answers and holds the imported tables, stopping startup otherwise. It
 * then sets the database name XmlQuery uses, registers the Flex property proxy, prepares the
 * document repository settings and loads the core modules with the context init parameters; on
 * context stop it unloads them. Around every request and at the end of each HTTP session it clears
 * LoginSession's thread state.
 */
package ime.core.servlet;

import apf.framework.Framework;

import flex.messaging.annotations.AnnotatedBeanProxy;
import flex.messaging.annotations.IAnnotatedProxy;
import flex.messaging.io.PropertyProxyRegistry;

import ime.core.event.PartHandler;
import ime.core.query.XmlQuery;
import ime.document.DocumentStorage;
import ime.security.LoginSession;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * 应用启动类。
 * 作为监听器：启动时设置框架路径和数据库类型，注册 BlazeDS 属性代理，装入核心模块（PartHandler），
 * 停止时卸出；每个请求前后清理 LoginSession 的线程上下文；HTTP 会话结束时通知 LoginSession。
 * 作为最后装入的 servlet：只记录服务器已就绪。
 */
public class StartListener extends HttpServlet
		implements ServletContextListener, ServletRequestListener, HttpSessionListener {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(StartListener.class.getName());

	private static PartHandler partHandler = null;

	public void contextInitialized(ServletContextEvent sce) {
		ServletContext context = sce.getServletContext();
		String path = context.getRealPath("/");
		// getRealPath returns null when the application runs from an unexpanded archive; failing
		// here stops deployment before anything depends on the path.
		if (path == null) {
			throw new IllegalStateException("Web 应用必须以展开的目录运行（getRealPath 为空）");
		}
		Framework.instance().setApplicationPath(path);
		Framework.instance().setApplicationName(context.getContextPath());
		logger.info("应用目录：" + Framework.instance().getApplicationPath());

		checkDatabase(Framework.setting("ime.db.url", "IME_DB_URL", "jdbc:mariadb://localhost:3306/ime"),
				Framework.setting("ime.db.user", "IME_DB_USER", "ime"),
				Framework.setting("ime.db.password", "IME_DB_PASSWORD", "ime"));
		// ProcedureEventHandler.create reads this name to choose procedure text, so it is set
		// before any module is loaded.
		XmlQuery.setCurrentDatabase(databaseName());

		PropertyProxyRegistry.getRegistry().register(IAnnotatedProxy.class, new AnnotatedBeanProxy());
		prepareDocumentRepository();

		Map<String, String> params = new HashMap<String, String>();
		for (Enumeration<String> e = context.getInitParameterNames(); e.hasMoreElements();) {
			String key = e.nextElement();
			params.put(key, context.getInitParameter(key));
		}
		partHandler = new PartHandler();
		partHandler.handleLoad(params);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		// The null check covers a context whose startup failed before the handler was made.
		// Clearing the field keeps a second destroy from unloading twice.
		if (partHandler != null) {
			partHandler.handleUnload();
			partHandler = null;
		}
	}

	public void requestInitialized(ServletRequestEvent sre) {
		// Clearing both before and after each request keeps state left on a pooled thread from
		// leaking into the next request.
		LoginSession.clean();
	}

	public void requestDestroyed(ServletRequestEvent sre) {
		LoginSession.clean();
	}

	public void sessionCreated(HttpSessionEvent se) {
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		try {
			// The finally clears the thread state even if the session callback throws.
			LoginSession.onHttpSessionClosed(se.getSession());
		} finally {
			LoginSession.clean();
		}
	}

	/**
	 * 作为 servlet 最后装入，此时监听器与其他 servlet 均已启动。
	 */
	@Override
	public void init() {
		logger.info("===== 服务器已就绪：" + getServletContext().getContextPath()
				+ "/messagebroker/amf (BlazeDS)，/dwr (DWR)，/document (文档库) =====");
	}

	/**
	 * XmlQuery 使用的数据库名称（MariaDB 与 MySQL 同为 "MySQL"）。
	 */
	private static String databaseName() {
		switch (Framework.instance().getDatabaseType()) {
		case Framework.DB_ORACLE:
			return XmlQuery.Database.ORACLE;
		case Framework.DB_SQLSERVER:
			return XmlQuery.Database.SQLSERVER;
		// Any other type, MariaDB included, uses the MySQL name.
		default:
			return XmlQuery.Database.MYSQL;
		}
	}

	/**
	 * 文档库（Jackrabbit 1.6）：配置文件与 derby.log 放在仓库目录下而不是当前目录；
	 * Jackrabbit 仍使用 Java 14 起移除的 java.security.acl.Group，把 stubs 中的同名接口定义到引导类装载器
	 * （java.* 类只能由它装入；需要 --add-opens java.base/java.lang=ALL-UNNAMED，见 .mvn/jvm.config）。
	 */
	private static void prepareDocumentRepository() {
		String home = DocumentStorage.getAbsolutePath("", "jcr_repository");
		// Values already given as system properties are kept; only missing ones are pointed into
		// the repository directory.
		if (System.getProperty("org.apache.jackrabbit.repository.conf") == null) {
			System.setProperty("org.apache.jackrabbit.repository.conf", home + "/repository.xml");
		}
		if (System.getProperty("derby.stream.error.file") == null) {
			System.setProperty("derby.stream.error.file", home + "/derby.log");
		}
		try {
			// A null loader asks the bootstrap loader; if it already has the class, nothing more
			// is needed.
			Class.forName("java.security.acl.Group", false, null);
			return;
		} catch (ClassNotFoundException e) {
		}
		try (InputStream in = StartListener.class.getResourceAsStream("/java/security/acl/Group.class")) {
			byte[] b = in.readAllBytes();
			Method define = ClassLoader.class.getDeclaredMethod("defineClass1", ClassLoader.class, String.class,
					byte[].class, int.class, int.class, ProtectionDomain.class, String.class);
			define.setAccessible(true);
			// defineClass1 is static, and a null loader argument defines the class in the
			// bootstrap loader.
			define.invoke(null, null, "java.security.acl.Group", b, 0, b.length, null, null);
		} catch (Exception e) {
			// A failure is only logged, so startup goes on without the document repository.
			logger.error("无法提供 java.security.acl.Group，文档库将不可用", e);
		}
	}

	/**
	 * 先以短超时连接一次数据库并查看表已导入，不行时给出明确的错误并停止启动。
	 */
	private static void checkDatabase(String url, String user, String password) {
		Properties props = new Properties();
		props.setProperty("user", user);
		props.setProperty("password", password);
		// Limits how long connecting may take; the setting is process-wide for DriverManager.
		DriverManager.setLoginTimeout(10);
		Exception error = null;
		try {
			// Drivers are found through the application's own class loader. The first driver that
			// accepts the URL is used, and success returns at once.
			for (Driver driver : ServiceLoader.load(Driver.class, StartListener.class.getClassLoader())) {
				if (driver.acceptsURL(url)) {
					Connection c = driver.connect(url, props);
					try {
						// Counting CORE_Domain fails if the schema was never imported, which makes
						// this more than a connection test.
						c.createStatement().executeQuery("select count(*) from CORE_Domain").close();
					} finally {
						c.close();
					}
					return;
				}
			}
		} catch (Exception e) {
			error = e;
		}
		// error stays null only when no driver accepted the URL.
		String message = "无法连接数据库 " + url + "（用户 " + user + "）："
				+ (error == null ? "找不到 JDBC 驱动" : error.getMessage())
				+ "。请先启动 MariaDB 并导入 src/main/resources/db/ime-mariadb.sql（见 README），"
				+ "或用 ime.db.url/ime.db.user/ime.db.password 指定数据库。";
		logger.fatal(message);
		throw new IllegalStateException(message, error);
	}
}
