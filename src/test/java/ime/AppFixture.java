/*
 * Drives WorkshopService the way a client does, to build and publish a small test application.
 * design creates the application and root nodes with createNode, records their ids in an App, and
 * saves each entity's design XML with saveFile. publish then drops the leftover DYNA_ tables over
 * JDBC and publishes app.appId. Every service call is preceded by request(session), which binds
 * the caller's admin session. addEntityGroup inserts an entity group in its own transaction and
 * needs entityRootId, so it only works after the root nodes exist.
 */
package ime;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Group;
import ime.core.services.GroupService;
import ime.core.services.WorkshopService;
import ime.core.servlet.StartListener;

import java.sql.Connection;
import java.sql.Statement;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpSession;

/**
 * 测试用应用程序：像客户端那样经 WorkshopService 设计并发布一个应用 "demo"，含两个实体。
 * <pre>
 *   AppFixture.App app = AppFixture.design(adminSession);   // 只设计（之后可 saveFile 加 _EXT 文件、改设计）
 *   AppFixture.publish(adminSession, app);                  // 发布：hbm、DYNA_ 表、注册
 *   AppFixture.App app = AppFixture.create(adminSession);   // = design + publish
 *   AppFixture.restart();                                   // 服务器重启（StartListener）
 *   AppFixture.queryLong("select count(*) from DYNA_Customer");   // 直接查测试数据库
 * </pre>
 * 实体（设计文件 rootdm/applications/demo/Entity/&lt;名&gt;.xml）：
 * <ul>
 * <li>{@link #MASTER} "Customer"（uid demo.Customer，三层分类 multilevel=3，无日志字段）：
 *     id, domainId, ml_parent（系统字段），name string(100)，code coding(20)（序列类型 "Customer.code"），
 *     balance long。</li>
 * <li>{@link #CHILD} "OrderItem"（uid demo.OrderItem，有日志字段 FM_*）：id, domainId, FM_*（系统字段），
 *     customer relation → Customer（列 customer_id / customer_label，标签字段 name），qty integer，note string(200)。</li>
 * </ul>
 * 许可只允许经 createNode 建一个实体（License 总是 0：计数 &gt; 0 即拒绝），所以 Customer 经
 * WorkshopService.createNode 创建，OrderItem 的组在许可检查之后直接插入（GroupService.createDomainGroup）。
 * 发布前删除上次运行留下的 DYNA_Customer / DYNA_OrderItem 表（种子脚本不删这些表）。
 * 调用者须已用管理员登录 session；每次 WorkshopService 调用前做 request(session)。
 */
public final class AppFixture {

	/**
	 * APP is the application uid, the design path segment, and the prefix of each entity uid, so
	 * changing it moves all three together.
	 */
	public static final String APP = "demo";
	public static final String MASTER = "Customer";
	public static final String CHILD = "OrderItem";

	/** 设计（及发布）得到的节点。 */
	public static class App {
		/**
		 * These stay 0 until design fills them; publish reads only appId.
		 */
		public long appId;
		public long entityRootId;
		public long menuRootId;
		public long masterNodeId;
		public long childNodeId;
		public final String name = APP;
		public final String master = MASTER;
		public final String child = CHILD;
		/**
		 * Built the same way as the uids that entityNode and saveDesign write, e.g.
		 * "demo.Customer", so tests can look entities up by these fields.
		 */
		public final String masterUid = APP + "." + MASTER;
		public final String childUid = APP + "." + CHILD;
	}

	private AppFixture() {
	}

	public static App create(HttpSession session) throws Exception {
		App app = design(session);
		publish(session, app);
		return app;
	}

	public static App design(HttpSession session) throws Exception {
		App app = new App();
		app.appId = node(session, WorkshopService.APPLICATION_NODE, 16L, APP, 0,
				"<Application uid=\"" + APP + "\" label=\"演示应用\"/>");
		app.entityRootId = node(session, WorkshopService.OTHER_NODE, app.appId, "EntityRoot", 0, "<EntityRoot label=\"实体\"/>");
		app.menuRootId = node(session, WorkshopService.MENU_NODE, app.appId, "MenuRoot", 3, null);
		node(session, WorkshopService.PERMISSION_NODE, app.appId, "PermissionRoot", 0, "<PermissionRoot/>");
		node(session, WorkshopService.REPORT_NODE, app.appId, "ReportRoot", 0, "<ReportRoot/>");

		// The master entity node uses member type 7, the same as addEntityGroup uses for the
		// child. It is the one entity created through createNode.
		app.masterNodeId = node(session, WorkshopService.ENTITY_NODE, app.entityRootId, MASTER, 7, entityNode(MASTER, "客户"));
		// The attrs string starts with a space because it is pasted straight into the Entity start
		// tag. The file is saved as "/demo/Entity/Customer.xml".
		saveDesign(session, MASTER, "客户", " multilevel=\"3\"",
				sys("id") + sys("domainId") + sys("ml_parent")
				+ "<property name=\"name\" uid=\"name\" label=\"名称\" type=\"string\" length=\"100\"/>"
				+ "<property name=\"code\" uid=\"code\" label=\"编码\" type=\"coding\" length=\"20\"/>"
				+ "<property name=\"balance\" uid=\"balance\" label=\"余额\" type=\"long\"/>");

		// 许可检查之后：第二个实体的组直接插入
		app.childNodeId = addEntityGroup(session, app, CHILD, "订单明细");
		// The customer property names MASTER as its target entity and name as its label field,
		// linking this design to the Customer design saved above.
		saveDesign(session, CHILD, "订单明细", "",
				sys("id") + sys("domainId") + sys("FM_CreatePrinId") + sys("FM_CreatePrinName") + sys("FM_UpdatePrinId")
				+ sys("FM_UpdatePrinName") + sys("FM_CreateTime") + sys("FM_UpdateTime")
				+ "<property name=\"customer\" uid=\"customer\" label=\"客户\" type=\"relation\" entity=\"" + MASTER
				+ "\" labelField=\"name\"/>"
				+ "<property name=\"qty\" uid=\"qty\" label=\"数量\" type=\"integer\"/>"
				+ "<property name=\"note\" uid=\"note\" label=\"备注\" type=\"string\" length=\"200\"/>");
		return app;
	}

	public static void publish(HttpSession session, App app) throws Exception {
		try (Connection c = TestBase.connect(); Statement st = c.createStatement()) {
			// IF EXISTS lets the very first run pass when neither table exists yet. The connection
			// and statement close before the service call.
			st.execute("DROP TABLE IF EXISTS DYNA_" + CHILD + ", DYNA_" + MASTER);
		}
		// The session is bound again after the JDBC work, so that publish runs as the admin
		// request.
		request(session);
		new WorkshopService().publish(app.appId);
	}

	/** 执行 SQL 查询，返回第一行第一列（如 select count(*) ...）。 */
	public static long queryLong(String sql) throws Exception {
		// count(*) and similar results come back as some Number subtype; longValue makes them one
		// type. A query that returns null ends in a NullPointerException.
		return ((Number) TestBase.sqlValue(sql)).longValue();
	}

	/**
	 * 在许可检查之后直接加入应用的一个实体组（License 使 createNode 只允许一个实体），返回组编号；
	 * 设计文件另用 WorkshopService.saveFile 保存。
	 */
	public static long addEntityGroup(HttpSession session, App app, String name, String label) throws Exception {
		// The session must be bound first, because currentContext returns the entity manager of
		// the current request.
		request(session);
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			EntityManager em = ctx.getEntityManager();
			// The transaction is begun and committed here. If createDomainGroup throws, commit is
			// skipped and the finally still closes the context.
			em.getTransaction().begin();
			Group parent = em.find(Group.class, app.entityRootId);
			Group g = new Group();
			g.setName(name);
			g.setMemberType(7);
			g.setPrivateValue(entityNode(name, label));
			// The new group takes the entity root's own domain, so it lands in the same domain as
			// the other application nodes.
			new GroupService().createDomainGroup(em, parent, parent.getDomain(), g);
			em.getTransaction().commit();
			// The id is read after commit, once the persist has assigned it.
			return g.getId();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/** 重新启动：StartListener.contextDestroyed 再 contextInitialized（同一 appDir），如同服务器重启。 */
	public static void restart() {
		// One event, built on TestBase.appDir and "/ime", is passed to both calls. Teardown and
		// startup each run on a new listener instance.
		javax.servlet.ServletContextEvent e = new javax.servlet.ServletContextEvent(
				TestBase.servletContext(TestBase.appDir, "/ime"));
		new StartListener().contextDestroyed(e);
		new StartListener().contextInitialized(e);
	}

	private static long node(HttpSession session, int type, long parentId, String name, int memberType, String value)
			throws Exception {
		Group g = new Group();
		g.setName(name);
		g.setMemberType(memberType);
		g.setPrivateValue(value);
		request(session);
		// Each node gets its own request(session) just before the static createNode call, so every
		// creation runs as the bound admin request.
		return WorkshopService.createNode(type, parentId, g).getId();
	}

	private static String entityNode(String name, String label) {
		// Name and label go into the XML without escaping, so they must not contain quotes or '<'.
		// For example ("OrderItem", "订单明细") gives uid "demo.OrderItem".
		return "<Entity uid=\"" + APP + "." + name + "\" name=\"" + name + "\" label=\"" + label + "\"/>";
	}

	private static String sys(String name) {
		// Every system property is written with type long and systemProperty="true".
		return "<property name=\"" + name + "\" uid=\"" + name + "\" type=\"long\" systemProperty=\"true\"/>";
	}

	private static void saveDesign(HttpSession session, String name, String label, String attrs, String properties)
			throws Exception {
		request(session);
		// The path is relative to the design root, e.g. "/demo/Entity/OrderItem.xml". The XML
		// header is added in front of the Entity element.
		WorkshopService.saveFile(WorkshopService.ENTITY_NODE, "/" + APP + "/Entity/" + name + ".xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Entity uid=\"" + APP + "." + name + "\" name=\"" + name
				+ "\" label=\"" + label + "\"" + attrs + ">" + properties + "</Entity>");
	}

	private static void request(HttpSession session) {
		// All fixture calls go through this one method to TestBase.request.
		TestBase.request(session);
	}
}
