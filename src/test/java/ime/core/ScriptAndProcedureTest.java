/*
 * Publishes the AppFixture application once for the class, after saving a Customer extension file
 * and a workshop script, then fires its script and stored-procedure events through
 * DynamicEntityService. The admin session from publishApplication is shared by every test, and
 * each service call is preceded by request(admin). Other tests drive WorkshopService file and
 * folder operations, including paths that leave the root and must be rejected, and the save, read
 * and remove cycle of stored procedures, counted in information_schema.ROUTINES by routines.
 * Expected failures are matched by message prefix in expect.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ime.AppFixture;
import ime.TestBase;
import ime.core.script.JSEntity;
import ime.core.script.ScriptEngine;
import ime.core.services.DynamicEntityService;
import ime.core.services.WorkshopService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J31 服务器脚本与工作台脚本文件，J32 存储过程（MariaDB）。发布 AppFixture 的应用，Customer 的扩展文件
 * （_EXT）中有脚本与存储过程；脚本经 include 装入工作台保存的 js/server/demo/calc.js。
 */
public class ScriptAndProcedureTest extends TestBase {

	/**
	 * Two preCreate handlers are defined: a script that cancels creation when name is 'refused',
	 * and a procedure that writes CHAR_LENGTH(name) into balance. Alongside them are a
	 * procedure-backed double, a calc script and an endless loop script. calc includes
	 * demo/calc.js for twice, saves an OrderItem, reads it back by query, reads the domain-1 name
	 * by SQL and returns a map of the results.
	 */
	private static final String CUSTOMER_EXT = "<EntityService>"
			+ "<extension name=\"preCreate\"><script>if (String(entity.get('name')) == 'refused') event.preventDefault();"
			+ "</script></extension>"
			+ "<extension name=\"preCreate\"><parameter name=\"name\" type=\"VARCHAR\"/>"
			+ "<parameter name=\"balance\" type=\"BIGINT\" out=\"true\"/><database name=\"MySQL\">CREATE PROCEDURE"
			+ " Customer_preCreate(IN name VARCHAR(100), OUT balance BIGINT) BEGIN SET balance = CHAR_LENGTH(name); END"
			+ "</database></extension>"
			+ "<extension name=\"double\"><parameter name=\"n\" type=\"BIGINT\"/><parameter name=\"result\" type=\"BIGINT\""
			+ " out=\"true\"/><database name=\"MySQL\">CREATE PROCEDURE Customer_double(IN n BIGINT, OUT result BIGINT)"
			+ " BEGIN SET result = n * 2; END</database></extension>"
			+ "<extension name=\"calc\"><script>include('demo/calc.js');"
			+ "var c = service.createEntity('OrderItem'); c.set('qty', twice(entity.get('n'))); c.set('note', 'calc'); c.save();"
			+ "var q = service.createQuery('from OrderItem where note = :note'); q.setString('note', 'calc');"
			+ "var rows = q.executeQuery(); logger.info('calc: ' + rows.length);"
			+ "var d = service.createSQLQuery('select Name_TX from CORE_Domain where id = 1').executeQuery();"
			+ "return { qty: rows[0].get('qty'), count: rows.length, domain: String(d[0]),"
			+ " user: service.getService('LoginSession').currentPrincipalId(),"
			+ " who: entityName + '/' + eventName, tags: [entityName + '!'] };</script></extension>"
			+ "<extension name=\"loop\"><script>while (true) {}</script></extension></EntityService>";

	/**
	 * Set once in publishApplication and shared by all tests, so every test relies on that login
	 * staying valid.
	 */
	static HttpSession admin;

	@BeforeClass
	public static void publishApplication() throws Exception {
		admin = loginAsAdministrator();
		AppFixture.App app = AppFixture.design(admin);
		request(admin);
		// Both files are saved before publish so that the published Customer carries the
		// extensions and include can find demo/calc.js.
		WorkshopService.saveFile(WorkshopService.ENTITY_NODE, "/demo/Entity/Customer_EXT.xml", CUSTOMER_EXT);
		request(admin);
		WorkshopService.saveScriptFile("biz_js", "server/demo/calc.js", "function twice(x) { return x * 2; }");
		AppFixture.publish(admin, app);
	}

	@Test
	public void serverScriptsRunAsEntityEvents() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("n", 21);
		request(admin);
		// With n = 21, twice gives qty 42, returned as an Integer. The row count comes back as a
		// script number, so it is the Double 1.0, and the principal id is the Long 1.
		Map<String, Object> r = DynamicEntityService.fireCustomeEvent("Customer", "calc", params);
		assertEquals(42, r.get("qty"));
		assertEquals(1.0, r.get("count"));
		assertEquals("root", r.get("domain"));
		assertEquals(1L, r.get("user"));
		// + 拼接的字符串（Rhino 的 ConsString）作为文本返回
		assertEquals("Customer/calc", r.get("who"));
		// The script array reaches Java as an Object[] whose element is plain text.
		assertEquals("Customer!", ((Object[]) r.get("tags"))[0]);
		assertEquals(1L, sqlValue("select count(*) from DYNA_OrderItem where qty = 42 and note = 'calc'"));
		// 脚本的数值（double）写入整型字段不经 float，超过 2^24 也不丢位
		JSEntity item = new JSEntity(new HashMap<String, Object>(), "OrderItem");
		// 16777217 is 2^24 + 1, the first integer a float cannot hold, so getting 16777217 back
		// shows the double reached the integer field without passing through float.
		item.set("qty", 16777217.0);
		assertEquals(16777217, item.get("qty"));
		// preCreate 脚本阻止创建
		request(admin);
		// The first preCreate handler cancels the event, so no row is written.
		DynamicEntityService.createEntity("Customer", EventAndExtensionTest.values("name", "refused"), null);
		assertEquals(0L, sqlValue("select count(*) from DYNA_Customer where name = 'refused'"));
		// 超时的脚本被停止
		ScriptEngine.setTimeout(1000);
		try {
			expect("执行超时", () -> DynamicEntityService.fireCustomeEvent("Customer", "loop", params), admin);
		} finally {
			ScriptEngine.setTimeout(60000);
		}
	}

	@Test
	public void workshopScriptAndMobileFiles() throws Exception {
		request(admin);
		// The file is saved under server/lib and then moved to server/tools; tools is renamed util
		// and the emptied lib is deleted, leaving util holding only calc.js.
		WorkshopService.saveScriptFile("biz_js", "server/lib/calc.js", "function twice(x){ return x * 2; }");
		request(admin);
		assertEquals("function twice(x){ return x * 2; }", WorkshopService.getScriptFileContent("biz_js", "server/lib/calc.js"));
		request(admin);
		WorkshopService.createFolder("biz_js", "server/tools");
		request(admin);
		// getFolderChildren marks folders with d: and files with f:. sorted fixes the order before
		// comparing.
		assertEquals(Arrays.asList("d:lib", "d:tools"), sorted(WorkshopService.getFolderChildren("biz_js", "server")));
		request(admin);
		WorkshopService.moveScriptFile("biz_js", "server/lib/calc.js", "server/tools");
		request(admin);
		WorkshopService.renameFolder("biz_js", "server/tools", "server/util");
		request(admin);
		WorkshopService.delFolder("biz_js", "server/lib");
		request(admin);
		assertEquals(Arrays.asList("d:util"), WorkshopService.getFolderChildren("biz_js", "server"));
		request(admin);
		assertEquals(Arrays.asList("f:calc.js"), WorkshopService.getFolderChildren("biz_js", "server/util"));
		// 拒绝：已存在的文件夹、含文件的文件夹、根目录以外的路径
		expect("文件夹名已经存在", () -> WorkshopService.createFolder("biz_js", "server/util"), admin);
		expect("请先删除目录下的文件", () -> WorkshopService.delFolder("biz_js", "server/util"), admin);
		expect("文件路径错误", () -> WorkshopService.saveScriptFile("biz_js", "../../x.js", "1"), admin);
		// A real file just outside the script root. Each traversal attempt below must give the
		// path error, and the file must still exist afterwards.
		File outside = new File(appDir, "docroot/rootdm/outside.txt");
		Files.write(outside.toPath(), "x".getBytes());
		expect("文件路径错误", () -> WorkshopService.delFolder("biz_js", "../../outside.txt"), admin);
		expect("文件路径错误", () -> WorkshopService.renameFolder("biz_js", "../../outside.txt", "../../moved.txt"), admin);
		expect("文件路径错误", () -> WorkshopService.moveScriptFile("biz_js", "../../outside.txt", "server/util"), admin);
		expect("文件路径错误", () -> WorkshopService.createFolder("biz_js", "../../made"), admin);
		assertTrue(outside.isFile());
		// Moving a file that does not exist gives the move error, not the path error.
		expect("文件移动错误", () -> WorkshopService.moveScriptFile("biz_js", "server/none.js", "server/util"), admin);

		// 移动端页面：applications/<应用>/Mobile 下的 .mxpt 文件
		request(admin);
		// The page saved at /mobapp/Mobile/list.mxpt is listed under mobapp without a d:/f: mark
		// and is read back from the app path plus file name. A missing file gives null.
		WorkshopService.saveFile(WorkshopService.OTHER_NODE, "/mobapp/Mobile/list.mxpt", "<page/>");
		request(admin);
		assertEquals(Arrays.asList("list.mxpt"), WorkshopService.getFolderChildren("mxpt", "mobapp"));
		request(admin);
		assertEquals("<page/>", WorkshopService.getMxptFileContent("/mobapp", "list.mxpt"));
		request(admin);
		assertNull(WorkshopService.getMxptFileContent("/mobapp", "none.mxpt"));
		expect("文件路径错误", () -> WorkshopService.getMxptFileContent("/mobapp", "../../../outside.txt"), admin);
		request(admin);
		// A free name passes without an exception, while list.mxpt given under a different app
		// path is refused with the name-exists message.
		WorkshopService.isMxptExists("mxpt", "/mobapp/Mobile/new.mxpt");
		expect("文件名已经存在", () -> WorkshopService.isMxptExists("mxpt", "/other/Mobile/list.mxpt"), admin);
	}

	@Test
	public void storedProceduresSaveReadRemove() throws Exception {
		WorkshopService ws = new WorkshopService();
		request(admin);
		// Saving creates the routine in the current schema, where routines counts it.
		ws.saveProcedure("imetest_double",
				"CREATE PROCEDURE imetest_double(IN a BIGINT, OUT b BIGINT) BEGIN SET b = a * 2; END");
		assertEquals(1, routines("imetest_double"));
		request(admin);
		assertTrue(ws.getProcedure("imetest_double").contains("SET b = a * 2"));
		// 再次保存时替换原有定义
		request(admin);
		// Saving under the same name again replaces the body instead of failing.
		ws.saveProcedure("imetest_double",
				"CREATE PROCEDURE imetest_double(IN a BIGINT, OUT b BIGINT) BEGIN SET b = a + a; END");
		request(admin);
		assertTrue(ws.getProcedure("imetest_double").contains("SET b = a + a"));
		// A syntax error is reported with a message that starts with the procedure name, and no
		// routine is left behind.
		expect("在存储过程imetest_bad中存在错误：",
				() -> ws.saveProcedure("imetest_bad", "CREATE PROCEDURE imetest_bad() BEGIN SELEC 1; END"), admin);
		assertEquals(0, routines("imetest_bad"));
		request(admin);
		ws.removeProcedure("imetest_double");
		assertEquals(0, routines("imetest_double"));
		request(admin);
		// After removal getProcedure returns an empty string, not null.
		assertEquals("", ws.getProcedure("imetest_double"));
	}

	@Test
	public void procedureEventHandlerCallsThePublishedProcedures() throws Exception {
		assertEquals(1, routines("Customer_preCreate"));
		request(admin);
		// 'abcd' has four characters, so the procedure's OUT balance of 4 is stored in the new
		// row.
		Map<String, Object> e = DynamicEntityService.createEntity("Customer", EventAndExtensionTest.values("name", "abcd"), null);
		assertEquals(4L, sqlValue("select balance from DYNA_Customer where id = ?", e.get("id")));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("n", 21);
		request(admin);
		// The double procedure turns n = 21 into result 42, returned as a Long.
		assertEquals(42L, DynamicEntityService.fireCustomeEvent("Customer", "double", params).get("result"));
	}

	interface Call {
		void run() throws Exception;
	}

	/** 在会话上的一次请求中执行，应以给定的消息开头的异常失败。 */
	static void expect(String message, Call call, HttpSession session) {
		request(session);
		try {
			call.run();
			fail("expected: " + message);
		} catch (Exception e) {
			// fail throws AssertionError, which catch (Exception) does not catch, so a call that
			// succeeds still fails the test. String.valueOf turns a null message into "null" so
			// startsWith cannot throw.
			assertTrue(e.getMessage(), String.valueOf(e.getMessage()).startsWith(message));
		}
	}

	/**
	 * Sorts in place by natural order (null comparator) and returns the same list.
	 */
	static List<String> sorted(List<String> list) {
		list.sort(null);
		return list;
	}

	/**
	 * Counts routines with this name in the schema of the current connection only.
	 */
	static int routines(String name) throws Exception {
		return ((Number) sqlValue("select count(*) from information_schema.ROUTINES"
				+ " where ROUTINE_SCHEMA = database() and ROUTINE_NAME = ?", name)).intValue();
	}
}
