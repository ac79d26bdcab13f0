package ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ime.core.i18n.I18N;
import ime.core.query.XmlQuery;
import ime.core.script.ScriptEngine;
import ime.core.servlet.StartListener;
import ime.core.workflow.WorkflowFactory;
import ime.security.LoginSession;

import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * J01：经 StartListener 启动后，ime-server.xml、i18n.xml 与扩展已装入，管理员可登录，
 * 同一会话的下一次请求仍是已登录；数据库不可用时启动给出明确错误。
 */
public class StartTest extends TestBase {

	@Test
	public void startLoadsConfigurationAndAdministratorLogsIn() throws Exception {
		assertEquals("MySQL", XmlQuery.getCurrentDatabase());
		assertEquals(60000L, ScriptEngine.getTimeout());
		assertTrue(WorkflowFactory.instance().getWorkflowService() instanceof workflow.engine.WorkflowService);
		assertEquals("密码错误。", I18N.getString("system", "login.0001"));

		HttpSession session = newSession();
		request(session);
		Map<String, Object> info = new LoginSession().login("administrator", ADMIN_PASSWORD, "");
		assertEquals("MySQL", info.get("database"));
		assertTrue(((String) info.get("fullLoginName")).startsWith("administrator@"));

		request(session);
		assertTrue(LoginSession.isLogined());
		assertEquals(info.get("principalId"), LoginSession.currentPrincipalId());
		request(newSession());
		assertFalse(LoginSession.isLogined());
	}

	@Test
	public void missingDatabaseStopsStartWithClearError() {
		String old = System.getProperty("ime.db.url");
		System.setProperty("ime.db.url", "jdbc:mariadb://127.0.0.1:1/ime");
		try {
			new StartListener().contextInitialized(new ServletContextEvent(servletContext(appDir, "/ime")));
			fail("start must fail without a database");
		} catch (IllegalStateException e) {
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
