/*
 * Server start tests against the test database through TestBase. One test checks loaded settings
 * and session-bound login. One holds a MySQL table lock to catch Environment halfway through
 * loading and to make a load fail. One runs the real StartListener and DwrServlet in embedded
 * Jetty and talks plain HTTP to them. The last points the database URL at a dead port. The DWR
 * fields are shared only by that test and its dwr helper. The test stops Jetty and then calls
 * AppFixture.restart.
 */
package ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ime.core.Environment;
import ime.core.i18n.I18N;
import ime.core.query.XmlQuery;
import ime.core.script.ScriptEngine;
import ime.core.servlet.StartListener;
import ime.core.workflow.WorkflowFactory;
import ime.security.LoginSession;
import ime.security.entity.Role;
import ime.security.services.RoleService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;

import org.directwebremoting.servlet.DwrServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * J01：经 StartListener 启动后，ime-server.xml、i18n.xml 与扩展已装入，管理员可登录，
 * 同一会话的下一次请求仍是已登录；数据库不可用时启动给出明确错误；DWR 经 HTTP 应答。
 */
public class StartTest extends TestBase {

	/**
	 * Set during the DWR test and read by dwr(). cookies grows by one name=value pair for each
	 * Set-Cookie the server sends.
	 */
	private String dwrUrl, cookies = "", scriptSessionId = "";

	@Test
	public void startLoadsConfigurationAndAdministratorLogsIn() throws Exception {
		// These values come only from the configuration that TestBase's start has loaded.
		assertEquals("MySQL", XmlQuery.getCurrentDatabase());
		assertEquals(60000L, ScriptEngine.getTimeout());
		assertTrue(WorkflowFactory.instance().getWorkflowService() instanceof workflow.engine.WorkflowService);
		assertEquals("密码错误。", I18N.getString("system", "login.0001"));

		HttpSession session = newSession();
		request(session);
		Map<String, Object> info = new LoginSession().login("administrator", ADMIN_PASSWORD, "");
		assertEquals("MySQL", info.get("database"));
		assertTrue(((String) info.get("fullLoginName")).startsWith("administrator@"));

		// A second request on the same session must still be logged in with the same principal,
		// while a fresh session is not.
		request(session);
		assertTrue(LoginSession.isLogined());
		assertEquals(info.get("principalId"), LoginSession.currentPrincipalId());
		request(newSession());
		assertFalse(LoginSession.isLogined());
	}

	/** 装入中的环境不交给别的线程；装入失败（此处域表不在）后，下一次 instance() 重新装入。 */
	@Test
	public void environmentIsGivenOutOnlyWhenLoaded() throws Exception {
		// The FutureTask calls Environment.instance on another thread, so its result can be
		// compared with the instance the loader produces.
		FutureTask<Environment> other = new FutureTask<Environment>(Environment::instance);
		Thread loader = new Thread(() -> {
			try {
				Environment.reinitialize();
			} catch (Exception e) {
			}
		});
		try (Connection c = connect()) {
			// This connection's write lock on CORE_Dict blocks the loader halfway through
			// reinitialize. MySQL releases it only when the connection closes at the end of the
			// try.
			c.createStatement().execute("lock tables CORE_Dict write");
			loader.start();
			// Polling the process list until some thread is waiting for a table lock shows the
			// loader is really stuck mid-load before the other thread asks.
			while (((Number) sqlValue("select count(*) from information_schema.PROCESSLIST"
					+ " where DB = database() and STATE like 'Waiting for table%'")).intValue() == 0) {
				Thread.sleep(50);
			}
			new Thread(other).start();
			// After half a second the second caller must still be waiting, not holding a partly
			// loaded environment.
			Thread.sleep(500);
			assertFalse(other.isDone());
		}
		// Closing the connection released the lock, so the loader can finish. The waiting caller
		// must then get that same instance.
		loader.join();
		assertSame(Environment.instance(), other.get());

		sqlUpdate("rename table CORE_Domain to CORE_Domain_off");
		try {
			Environment.reinitialize();
			// fail throws AssertionError, which the catch of Exception does not take, so a load
			// that succeeds fails the test. The finally restores the table in every case.
			fail("loading without the domain table must fail");
		} catch (Exception e) {
		} finally {
			sqlUpdate("rename table CORE_Domain_off to CORE_Domain");
		}
		// instance() after the failed load must load again and find domains.
		assertTrue(Environment.instance().getDomainCount() > 0);
	}

	/** DWR（WEB-INF/dwr.xml）：子包中的实体与 PermissionView 都有转换器，未装入的延迟关联不妨碍输出。 */
	@Test
	public void dwrConvertsEntitiesAndPermissionViews() throws Exception {
		request(loginAsAdministrator());
		Role role = new Role();
		role.setName("DWR");
		long roleId = new RoleService().createRole(role, 12L).getId();
		// Port 0 lets Jetty pick any free port, and getURI then reports the real address.
		Server server = new Server(0);
		ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
		web.setResourceBase(appDir.getPath());
		web.addEventListener(new StartListener());
		web.addServlet(DwrServlet.class, "/dwr/*");
		server.setHandler(web);
		server.start();
		try {
			dwrUrl = server.getURI() + "dwr/call/plaincall/";
			// The generateId reply holds handleCallback("0","0","<id>"). The regex keeps only
			// <id>, which becomes both the DWRSESSIONID cookie and the prefix of scriptSessionId.
			String id = dwr("__System", "generateId").replaceAll("(?s).*handleCallback\\(\"0\",\"0\",\"([^\"]+)\"\\).*", "$1");
			cookies = "DWRSESSIONID=" + id;
			scriptSessionId = id + "/page";
			assertTrue(dwr("LoginSession", "login", "c0-param0=string:administrator", "c0-param1=string:admin", "c0-param2=string:")
					.contains("fullLoginName:\"administrator@root\""));
			assertTrue(dwr("DomainService", "getDomain", "c0-param0=number:1").contains("name=\"root\";"));
			assertTrue(dwr("PrincipalService", "getPrincipal", "c0-param0=number:2").contains("loginId:\"manager\""));
			// DWR builds the argument by references: c0-e3 is an object whose actionId and
			// accessLevel point at c0-e1 and c0-e2, and param2 is an array holding c0-e3. The SQL
			// check then reads the stored Access_TX.
			dwr("PermissionService", "setPermissions", "c0-param0=number:127", "c0-param1=number:" + roleId, "c0-e1=number:5",
					"c0-e2=string:Y", "c0-e3=Object_Object:{actionId:reference:c0-e1, accessLevel:reference:c0-e2}",
					"c0-param2=Array:[reference:c0-e3]");
			assertEquals("Y", sqlValue("select Access_TX from SCRT_Permission where Role_ID = ? and Resource_ID = 127", roleId));
		} finally {
			// The server is stopped even when an assertion fails, and then AppFixture.restart
			// runs.
			server.stop();
			AppFixture.restart();
		}
	}

	/** 一次 DWR plaincall 调用（行如 "c0-param0=number:1"），返回应答的脚本文本。 */
	private String dwr(String script, String method, String... lines) throws Exception {
		// A plaincall URL has the form <base>dwr/call/plaincall/<script>.<method>.dwr, with the
		// call written as the POST body.
		HttpURLConnection c = (HttpURLConnection) new URL(dwrUrl + script + "." + method + ".dwr").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookies);
		c.getOutputStream().write(("callCount=1\nc0-scriptName=" + script + "\nc0-methodName=" + method + "\nc0-id=0\n"
				+ String.join("\n", lines) + "\nbatchId=0\ninstanceId=0\npage=/\nscriptSessionId=" + scriptSessionId + "\n")
				.getBytes(StandardCharsets.UTF_8));
		// Only the name=value part before the first ';' of the first Set-Cookie header is kept and
		// appended, so later calls send it back.
		String session = c.getHeaderField("Set-Cookie");
		if (session != null) {
			cookies += "; " + session.split(";")[0];
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void missingDatabaseStopsStartWithClearError() {
		// The old value is saved so that the finally can put it back, or clear it if it was unset,
		// and later tests see the real database again.
		String old = System.getProperty("ime.db.url");
		// Nothing is expected to answer on port 1 of localhost, so the connection attempt fails.
		System.setProperty("ime.db.url", "jdbc:mariadb://127.0.0.1:1/ime");
		try {
			new StartListener().contextInitialized(new ServletContextEvent(servletContext(appDir, "/ime")));
			fail("start must fail without a database");
		} catch (IllegalStateException e) {
			// The message is passed as the assertion text, so a mismatch shows what the server
			// actually reported.
			assertTrue(e.getMessage(), e.getMessage().startsWith("无法连接数据库 jdbc:mariadb://127.0.0.1:1/ime"));
		} finally {
			if (old == null) {
				System.clearProperty("ime.db.url");
			} else {
				System.setProperty("ime.db.url", old);
			}
		}
	}
}
