/*
 * Integration tests that write event-handler and extension declarations into the server config,
 * reload it as on a restart, and publish an application before any test runs. The tests then check
 * a Customer create veto, login and logout system events, custom entity events, how extension
 * properties merge and how extensions reload, ExtItem records kept in memory, and the workflow
 * calls made for OrderItem. prepare() must finish first, because every test uses the admin session
 * and the published design it sets up. The static handler state is shared by all tests:
 * SystemRecorder.events, MemoryImplementer.rows and MemoryImplementer.sql.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ime.AppFixture;
import ime.TestBase;
import ime.core.dynamic.IEntityImplementer;
import ime.core.event.DynamicEntityEvent;
import ime.core.event.Event;
import ime.core.event.IEntityEventHandler;
import ime.core.event.IEventHandler;
import ime.core.ext.ExtensionManager;
import ime.core.ext.IExtension;
import ime.core.services.DynamicEntityService;
import ime.core.services.QueryService;
import ime.core.services.WorkshopService;
import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import workflow.engine.WorkflowService;

/**
 * J30 实体事件与系统事件，J33 扩展与实体处理类，J34 工作流交接。
 * 启动后在 WEB-INF/classes/ime-server.xml 中加入测试的事件与扩展声明（扩展定义文件为测试资源 /imetest.xml 与 /imetest2.xml，
 * 其中声明实体 ExtItem 的实体处理类），再像服务器重启一样装入；然后发布 AppFixture 的应用，
 * OrderItem 加上工作流字段，另加外部数据源实体 ExtItem（outdb），Customer 的扩展文件中有脚本。
 */
public class EventAndExtensionTest extends TestBase {

	/**
	 * Ends with '$' so that adding a nested class's simple name gives its binary name, e.g. TEST +
	 * "GuardHandler" becomes "ime.core.EventAndExtensionTest$GuardHandler", the form that loading
	 * a nested class by name requires.
	 */
	private static final String TEST = "ime.core.EventAndExtensionTest$";

	/**
	 * Registers GuardHandler only for Customer entity events and SystemRecorder for both login and
	 * logout. It also gives both extensions mode=server; the extension test expects imetest's own
	 * definition file to override that value and imetest2 to keep it.
	 */
	private static final String SECTIONS = "<entity-event><event entityName=\"Customer\" class=\"" + TEST + "GuardHandler\"/>"
			+ "</entity-event><system-event><event type=\"login\" class=\"" + TEST + "SystemRecorder\"/>"
			+ "<event type=\"logout\" class=\"" + TEST + "SystemRecorder\"/></system-event>"
			+ "<extension name=\"imetest\"><property name=\"mode\" value=\"server\"/>"
			+ "<property name=\"owner\" value=\"ime\"/></extension>"
			+ "<extension name=\"imetest2\"><property name=\"mode\" value=\"server\"/></extension>";

	/** 脚本经 JSEntity 以人工启动的任务新建 OrderItem。 */
	private static final String CUSTOMER_EXT = "<EntityService><extension name=\"startOrder\"><script>"
			+ "var e = service.createEntity('OrderItem'); e.set('qty', entity.get('qty')); e.set('note', 'js');"
			+ "var w = e.createHumanStartWorkflowContext(entity.get('process'), 'Start'); e.save();"
			+ "return { id: e.get('id'), task: w.getHumanStartTaskId() };</script></extension></EntityService>";

	/**
	 * Logged in once in prepare() and reused by every test; each service call below is preceded by
	 * request(admin).
	 */
	static HttpSession admin;

	@BeforeClass
	public static void prepare() throws Exception {
		Path xml = appDir.toPath().resolve("WEB-INF/classes/ime-server.xml");
		String s = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
		// String.replace acts on every closing root tag; if the file has none, nothing is added
		// and the handlers are never registered.
		Files.write(xml, s.replace("</ime-server>", SECTIONS + "</ime-server>").getBytes(StandardCharsets.UTF_8));
		// The config must be rewritten before these two calls, otherwise the new sections are not
		// read until the next restart.
		Environment.reinitialize();
		AppFixture.restart();

		admin = loginAsAdministrator();
		AppFixture.App app = AppFixture.design(admin);
		String f = "/demo/Entity/OrderItem.xml";
		request(admin);
		// Reads the current OrderItem design and appends the two WF_ system properties before its
		// closing tag, so OrderItem can carry workflow state in the workflow test.
		String design = WorkshopService.getFileContent(WorkshopService.ENTITY_NODE, f);
		request(admin);
		WorkshopService.saveFile(WorkshopService.ENTITY_NODE, f, design.replace("</Entity>",
				"<property name=\"WF_State\" uid=\"WF_State\" type=\"integer\" systemProperty=\"true\"/>"
				+ "<property name=\"WF_StateName\" uid=\"WF_StateName\" type=\"string\" systemProperty=\"true\"/></Entity>"));
		request(admin);
		// The startOrder script saved here is the custom event fired on Customer in the workflow
		// test.
		WorkshopService.saveFile(WorkshopService.ENTITY_NODE, "/demo/Entity/Customer_EXT.xml", CUSTOMER_EXT);
		// 外部数据源的实体：组在许可检查之后直接插入
		AppFixture.addEntityGroup(admin, app, "ExtItem", "外部条目");
		request(admin);
		// ExtItem is declared outdb="true"; the implementer test expects its create, get, modify
		// and remove calls to reach MemoryImplementer.rows instead of a table.
		WorkshopService.saveFile(WorkshopService.ENTITY_NODE, "/demo/Entity/ExtItem.xml", "<Entity uid=\"demo.ExtItem\""
				+ " name=\"ExtItem\" label=\"外部条目\" outdb=\"true\"><property name=\"id\" uid=\"id\" type=\"long\""
				+ " systemProperty=\"true\"/><property name=\"name\" uid=\"name\" type=\"string\" length=\"50\"/></Entity>");
		// Published after all design files are saved so the published application includes the
		// OrderItem, Customer_EXT and ExtItem changes.
		AppFixture.publish(admin, app);
	}

	@Test
	public void preHandlerPreventsCreate() throws Exception {
		request(admin);
		// GuardHandler vetoes the name "blocked": the returned map has no id and no row is
		// written. The "allowed" create then goes through and exactly one row carries the returned
		// id.
		Map<String, Object> e = DynamicEntityService.createEntity("Customer", values("name", "blocked"), null);
		assertNull(e.get("id"));
		assertEquals(0L, sqlValue("select count(*) from DYNA_Customer where name = 'blocked'"));
		request(admin);
		e = DynamicEntityService.createEntity("Customer", values("name", "allowed"), null);
		assertEquals(1L, sqlValue("select count(*) from DYNA_Customer where id = ?", e.get("id")));
	}

	@Test
	public void loginAndLogoutFireSystemEvents() throws Exception {
		HttpSession manager = login("manager", "manager");
		// events accumulates across tests (the admin login in prepare() is recorded too) and is
		// never cleared, so only the newest entry is checked. Its source is the Principal that
		// logged in.
		Event e = SystemRecorder.events.get(SystemRecorder.events.size() - 1);
		assertEquals("login", e.getType());
		assertEquals("manager", ((Principal) e.getSource()).getLoginId());
		request(manager);
		new LoginSession().logout();
		e = SystemRecorder.events.get(SystemRecorder.events.size() - 1);
		assertEquals("logout", e.getType());
		assertEquals("manager", ((Principal) e.getSource()).getLoginId());
	}

	@Test
	public void customEventGoesToTheEntityHandlers() throws Exception {
		request(admin);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("a", 2);
		params.put("b", 3);
		// GuardHandler adds 2 + 3 and returns sum=5. It also writes "seen" into the model it
		// receives, yet the caller's params stay without that key, so the test expects the service
		// to hand the handler a different map.
		Map<String, Object> r = DynamicEntityService.fireCustomeEvent("Customer", "sum", params);
		assertEquals(5, r.get("sum"));
		assertNull(params.get("seen"));
		// 实体没有事件处理器时：event.0001
		request(admin);
		try {
			// ImeNone has no entity handler, so the event.0001 message comes back with the entity
			// name filled into its placeholder.
			DynamicEntityService.fireCustomeEvent("ImeNone", "sum", params);
			fail("no handler must fail");
		} catch (Exception ex) {
			assertEquals("实体ImeNone没有定义事件处理器，无法处理自定义事件。", ex.getMessage());
		}
	}

	@Test
	public void extensionLoadsWithItsPropertiesAndUnloads() throws Exception {
		TestExtension ext = (TestExtension) ExtensionManager.getInstance().getExtension("imetest");
		// 定义文件中的同名属性覆盖 ime-server.xml 中的
		assertEquals("file", ext.props.get("mode"));
		assertEquals("ime", ext.props.get("owner"));
		assertEquals("memory", ext.props.get("source"));
		assertTrue(ext.loaded);
		// 定义文件没有 properties 一节（/imetest2.xml）：仍取 ime-server.xml 中的属性
		assertEquals("server", ((TestExtension) ExtensionManager.getInstance().getExtension("imetest2")).props.get("mode"));
		// The restart unloads the old instance and loads a new one; ext keeps its flags, so
		// unloaded can still be checked on the old object.
		AppFixture.restart();
		assertTrue(ext.unloaded);
		TestExtension again = (TestExtension) ExtensionManager.getInstance().getExtension("imetest");
		assertTrue(again != ext && again.loaded && !again.unloaded);
		// After the reload the workflow service is still the workflow.engine.WorkflowService whose
		// getRecords() the workflow test reads.
		assertTrue(WorkflowFactory.instance().getWorkflowService() instanceof WorkflowService);
	}

	@Test
	public void entityImplementerServesRecordsAndQueries() throws Exception {
		request(admin);
		// MemoryImplementer.createEntity numbers the row and puts the id into the values map it
		// receives; the id comes back here as a Long.
		long id = (Long) DynamicEntityService.createEntity("ExtItem", values("name", "first"), null).get("id");
		request(admin);
		assertEquals("first", DynamicEntityService.getEntity(id, "ExtItem").get("name"));
		request(admin);
		// The id is passed as a String, but saveEntity looks rows up with values.get("id") against
		// Long keys, so this step relies on the service turning the id into a Long first.
		DynamicEntityService.modifyEntity("ExtItem", values("id", String.valueOf(id), "name", "second"), null);
		assertEquals("second", MemoryImplementer.rows.get(id).get("name"));
		request(admin);
		List<?> list = QueryService.executeXmlQuery("<query version=\"2.0\"><select domainScope=\"false\">"
				+ "<Entity name=\"ExtItem\" alias=\"a\"><field name=\"name\" type=\"string\"/></Entity></select></query>",
				null, new HashMap<String, String>(), 0, 10);
		// 首行为结果头
		assertEquals(2, list.size());
		assertEquals("second", ((Map<?, ?>) list.get(1)).get("name"));
		assertTrue(MemoryImplementer.sql, MemoryImplementer.sql.contains("DYNA_ExtItem a"));
		request(admin);
		// After the remove rows is empty, which also leaves the next created ExtItem with id 1.
		DynamicEntityService.removeEntity(id, "ExtItem", null);
		assertTrue(MemoryImplementer.rows.isEmpty());
	}

	@Test
	public void workflowRecordsGoOnThroughTheWorkflowService() throws Exception {
		// Each recorded call is an Object[] holding the method name at index 0 and the
		// WorkflowContext at index 1; the newest record is always the last one.
		WorkflowService wf = (WorkflowService) WorkflowFactory.instance().getWorkflowService();
		WorkflowContext ctx = new WorkflowContext();
		request(admin);
		// Creating OrderItem with a context must end in continueFlow on that same context object,
		// with the entity name filled in on it.
		Map<String, Object> e = DynamicEntityService.createEntity("OrderItem", values("qty", "2", "note", "wf"), ctx);
		Object[] call = wf.getRecords().get(wf.getRecords().size() - 1);
		assertEquals("continueFlow", call[0]);
		assertSame(ctx, call[1]);
		assertEquals("OrderItem", ctx.getEntityName());
		assertEquals(1L, sqlValue("select count(*) from DYNA_OrderItem where id = ?", e.get("id")));

		// 脚本中 JSEntity 以人工启动的任务新建记录
		sqlUpdate("insert into WF_ProcessDefinition (id, Name_TX) values (1, 'Approval')");
		sqlUpdate("insert into WF_Task (id, Name_TX, State_NR, ProcessDefinition_ID) values (7, 'Start', 0, 1)");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("qty", 3);
		params.put("process", "Approval");
		request(admin);
		Map<String, Object> r = DynamicEntityService.fireCustomeEvent("Customer", "startOrder", params);
		// Read through Number because the script returns the id as whatever numeric type the
		// script engine produces.
		assertEquals(7, ((Number) r.get("task")).intValue());
		call = wf.getRecords().get(wf.getRecords().size() - 1);
		WorkflowContext w = (WorkflowContext) call[1];
		assertEquals("HumanStart", w.getMode());
		assertEquals(r.get("id"), w.getDynamicWorkForm().get("id"));
		assertEquals(3, sqlValue("select qty from DYNA_OrderItem where id = ?", r.get("id")));
		// An unknown process name makes the script fail; the message must name the process, here
		// None.
		params.put("process", "None");
		request(admin);
		try {
			DynamicEntityService.fireCustomeEvent("Customer", "startOrder", params);
			fail("unknown process must fail");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("无法找到相应的工作流定义，流程名称：None"));
		}
	}

	/**
	 * Pairs arguments as key, value, key, value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map<String, String> values(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** 系统事件处理类：记录收到的事件。 */
	public static class SystemRecorder implements IEventHandler {
		/**
		 * Static, so events recorded by any instance the framework creates are visible to the
		 * tests; it is never cleared and grows for the whole run.
		 */
		static final List<Event> events = new ArrayList<Event>();

		public void handleEvent(Event evt) {
			events.add(evt);
		}
	}

	/** 实体事件处理类：名称为 blocked 的记录不得创建；自定义事件返回 a + b。 */
	public static class GuardHandler implements IEntityEventHandler {
		public void preCreate(DynamicEntityEvent evt, Session session) {
			if ("blocked".equals(evt.getEntity().get("name"))) {
				evt.preventDefault();
			}
		}

		public void postCreate(DynamicEntityEvent evt, Session session) {}
		public void preUpdate(DynamicEntityEvent evt, Session session) {}
		public void postUpdate(DynamicEntityEvent evt, Session session) {}
		public void preRemove(DynamicEntityEvent evt, Session session) {}
		public void postRemove(DynamicEntityEvent evt, Session session) {}

		/**
		 * Only "sum" is answered; any other event name returns null. Both a and b are cast to
		 * Integer, so a missing value throws NullPointerException and a non-Integer value throws
		 * ClassCastException.
		 */
		public Map<String, Object> customerEvent(String entityName, String evt, Map<String, Object> model,
				Session session) {
			if (!"sum".equals(evt)) {
				return null;
			}
			model.put("seen", true);
			Map<String, Object> r = new HashMap<String, Object>();
			// With a=2 and b=3 the result map holds sum=5.
			r.put("sum", (Integer) model.get("a") + (Integer) model.get("b"));
			return r;
		}
	}

	/** 测试扩展：记录属性与装入、卸出。 */
	public static class TestExtension implements IExtension {
		/**
		 * Holds whatever map the manager passes in, which is how the test sees the merged
		 * properties.
		 */
		Map<String, String> props;
		boolean loaded, unloaded;

		public void setProperties(Map<String, String> props) {
			this.props = props;
		}

		public Map<String, String> getProperties() {
			return props;
		}

		public void handleLoad() {
			loaded = true;
		}

		public void handleUnload() {
			unloaded = true;
		}
	}

	/** 外部数据源的实体实现：记录保存在内存中。 */
	public static class MemoryImplementer implements IEntityImplementer {
		/**
		 * Static and shared by every instance and test; keys are ids and values are the stored row
		 * maps.
		 */
		static final Map<Long, Map<String, Object>> rows = new HashMap<Long, Map<String, Object>>();
		static String sql;

		public void createEntity(String entityName, Map<String, Object> values, WorkflowContext flowContext) {
			// The next id is the current row count plus one, e.g. 1 for an empty store.
			long id = rows.size() + 1;
			values.put("id", id);
			// Stores the caller's own map, so the id just added is visible to whoever holds that
			// map.
			rows.put(id, values);
		}

		public Map<String, Object> getEntity(long id, String entityName) {
			// Returns a copy, so callers cannot change the stored row through it; returns null
			// when the id is unknown.
			return rows.containsKey(id) ? new HashMap<String, Object>(rows.get(id)) : null;
		}

		public void saveEntity(String entityName, Map<String, Object> values, WorkflowContext flowContext) {
			// Merges the new values into the stored row found by the map's "id" entry, so fields
			// not given keep their old values.
			rows.get(values.get("id")).putAll(values);
		}

		public void removeEntity(long id, String entityName, WorkflowContext flowContext) {
			rows.remove(id);
		}

		/**
		 * Ignores params, firstResult and maxResults and returns every row; it stores the
		 * generated SQL in the static field for the test to inspect.
		 */
		public List executeQuery(String headXml, String sql, Map<String, Object> params, int firstResult, int maxResults) {
			MemoryImplementer.sql = sql;
			return new ArrayList<Object>(rows.values());
		}

		/**
		 * Always the number of stored rows, whatever SQL is passed.
		 */
		public long getResultCount(String sql, Map<String, Object> params) {
			return rows.size();
		}
	}
}
