/*
 * Runs the workshop service against one demo application that the class setup designs once through
 * the fixture. The three tests share that application and rely on name-ascending order. The first
 * builds entity, form, query, menu and other nodes and files. The second publishes and checks the
 * mapping files, registry, columns, sequence type and stored procedure, before and after a
 * restart. The third deletes both entities and then the application. request(...) binds a session
 * before the service calls, and the helpers expect and node wrap that same step.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.framework.Framework;

import ime.AppFixture;
import ime.TestBase;
import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.core.entity.Group;
import ime.core.entity.Resource;
import ime.core.entity.ResourceType;
import ime.core.services.DynamicEntityService;
import ime.core.services.WorkshopService;
import ime.security.NoPermissionException;

import static ime.core.services.WorkshopService.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J26 应用设计（节点、资源节点、设计文件、实体与应用的删除）与 J27 发布（hbm、hbm-register.xml、
 * DYNA_ 表、实体注册、编码序列类型、_EXT 存储过程、重启后仍在）。三个测试按名称顺序共用一个应用：
 * 设计 → 发布 → 删除。
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkshopServiceTest extends TestBase {

	/**
	 * Admin session shared by every test and helper; static because it is set once in the class
	 * setup.
	 */
	private static HttpSession admin;
	/**
	 * Ids, names and uids of the designed application; later tests rely on what earlier tests
	 * created or removed under it.
	 */
	private static AppFixture.App app;

	/**
	 * Runs once before the ordered tests, so all three act on the same application and admin
	 * login.
	 */
	@BeforeClass
	public static void designApplication() throws Exception {
		admin = loginAsAdministrator();
		app = AppFixture.design(admin);
	}

	@Test
	public void t1DesignNodesResourcesAndFiles() throws Exception {
		// 许可：已有一个实体，createNode 拒绝下一个；saveNode 不能改成另一实体的名称
		Group g = new Group();
		// The name is arbitrary; the refusal comes from the entity count, not from the name.
		g.setName("Third");
		expect("实体数量已达到授权上限。", () -> createNode(ENTITY_NODE, app.entityRootId, g));
		// With the master node id set, the same Group becomes an update of the existing entity,
		// and the child's name must clash.
		g.setId(app.masterNodeId);
		g.setName(app.child);
		expect("无法修改实体名称,已存在相同的实体名:" + app.child, () -> saveNode(ENTITY_NODE, g));
		// Restoring the master's own name lets the save pass, showing that only another entity's
		// name is refused and that the note is stored.
		g.setName(app.master);
		g.setNote("客户资料");
		request(admin);
		assertEquals("客户资料", saveNode(ENTITY_NODE, g).getNote());

		// 实体下的表单与查询（查询在发布时按实体定义刷新字段）
		long forms = node(FORM_NODE, app.masterNodeId, "FormGroup", "<FormGroup/>");
		// node returns the new group id, so the form and query groups can take children beneath
		// the master entity node.
		node(FORM_NODE, forms, "客户表单", "<EntityForm uid=\"demo.CustomerForm\"/>");
		long queries = node(QUERY_NODE, app.masterNodeId, "QueryGroup", "<QueryGroup/>");
		node(QUERY_NODE, queries, "客户查询", "<EntityQuery uid=\"demo.CustomerQuery\"/>");
		request(admin);
		saveFile(FORM_NODE, "/demo/Form/CustomerForm.xml", "<EntityForm/>");
		request(admin);
		// The field carries name oldName here; the publish test expects the stored query
		// definition to show the entity's own name and label instead.
		saveFile(QUERY_NODE, "/demo/Query/CustomerQuery.xml", "<EntityQuery><xmlQuery><select><Entity uid=\"demo.Customer\">"
				+ "<field uid=\"name\" name=\"oldName\"/></Entity></select></xmlQuery></EntityQuery>");
		// Looked up by entity node id and group name; the next lookup finds the query group by
		// entity uid instead.
		assertEquals(1, new WorkshopService().getEntityItem(app.masterNodeId, "FormGroup").size());
		request(admin);
		assertEquals(1, new WorkshopService().getEntityItemWithUID(app.masterUid, "QueryGroup").size());

		// 文件
		request(admin);
		// The multilevel value in the fixture's entity file is what the publish test later reads
		// back through getMultilevel.
		assertTrue(getFileContent(ENTITY_NODE, "/demo/Entity/Customer.xml").contains("multilevel=\"3\""));
		// A real file is placed just outside the path root, so the refusal that follows cannot
		// come from the target simply not existing.
		Files.write(new File(appDir, "docroot/rootdm/outside.txt").toPath(), "x".getBytes());
		expect("文件路径错误", () -> getFileContent(OTHER_NODE, "/../outside.txt"));
		request(admin);
		saveFile(OTHER_NODE, "/demo/tmp.txt", "x");
		// isFileExist and removeFile use the same OTHER_NODE root as saveFile, so the round trip
		// checks one path.
		assertTrue(isFileExist(OTHER_NODE, "/demo/tmp.txt"));
		request(admin);
		removeFile(OTHER_NODE, "/demo/tmp.txt");
		assertFalse(isFileExist(OTHER_NODE, "/demo/tmp.txt"));

		// 菜单资源节点：建、改、移到子菜单组、删；组节点移动
		long sub = node(MENU_NODE, app.menuRootId, "子菜单", null);
		Resource r = new Resource();
		r.setName("客户");
		r.setResourceType(new ResourceType());
		r.getResourceType().setId(2L);
		request(admin);
		// The created id is copied back into r, so the save, move and remove below all act on the
		// same CORE_Resource row.
		r.setId(createResourceNode(MENU_NODE, r, app.menuRootId).getId());
		r.setName("客户列表");
		request(admin);
		assertEquals("客户列表", saveResourceNode(MENU_NODE, r).getName());
		request(admin);
		// The move is checked directly in the database through the Group_ID column, not through
		// the service.
		chageResourceParent(MENU_NODE, r.getId(), sub);
		assertEquals(sub, AppFixture.queryLong("select Group_ID from CORE_Resource where id = " + r.getId()));
		request(admin);
		removeResourceNode(MENU_NODE, r.getId());
		assertEquals(0L, AppFixture.queryLong("select count(*) from CORE_Resource where id = " + r.getId()));
		// An Other group made under the application root is then moved beneath the entity root;
		// Parent_ID confirms the new parent.
		long other = node(OTHER_NODE, app.appId, "Other", "<Other/>");
		request(admin);
		chageGroupParent(OTHER_NODE, other, app.entityRootId);
		assertEquals(app.entityRootId, AppFixture.queryLong("select Parent_ID from CORE_Group where id = " + other));

		request(admin);
		Set<String> names = new HashSet<String>();
		// Names go into a set so the order of getAllEntity does not matter; exactly the master and
		// the child are expected.
		for (Group e : new WorkshopService().getAllEntity()) {
			names.add(e.getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList(app.master, app.child)), names);
		request(admin);
		String xml = new WorkshopService().getApplicationXml(app.name);
		// The menu part begins with the sub-menu group created above, so the XML reflects nodes
		// made during this test.
		assertTrue(xml, xml.startsWith("<application name=\"demo\" id=\"" + app.appId
				+ "\" ><Application uid=\"demo\" label=\"演示应用\"/><menu><menuitem label=\"子菜单\""));
	}

	@Test
	public void t2PublishWritesMappingTableRegistryAndSurvivesRestart() throws Exception {
		request(admin);
		// The extension holds a MySQL procedure body; after publishing, a routine named
		// Customer_recalc must exist in the schema.
		saveFile(ENTITY_NODE, "/demo/Entity/Customer_EXT.xml",
				"<EntityService><extension name=\"recalc\"><database name=\"MySQL\">"
				+ "CREATE PROCEDURE Customer_recalc() BEGIN SELECT 1; END</database></extension></EntityService>");
		// A non-admin session must get NoPermissionException, and the zero Customer.code count
		// shows no sequence type was written first.
		request(login("backuser", "backuser"));
		try {
			new WorkshopService().publish(app.appId);
			fail("backuser may not publish");
		} catch (NoPermissionException e) {
			assertEquals(0L, AppFixture.queryLong("select count(*) from CORE_SequenceType where Name_TX = 'Customer.code'"));
		}
		AppFixture.publish(admin, app);
		// 再发布一次，编号如同经 AMF 传来（Double）
		request(admin);
		// Publishing a second time must not duplicate anything: the single Customer.code row
		// checked below holds after both runs.
		new WorkshopService().publishApplications(amf(Arrays.asList(app.appId)));

		// The mapping for OrderItem targets a DYNA_ table and carries the label property of its
		// relation to Customer.
		String hbm = read(new File(appDir, "WEB-INF/hbm/demo.OrderItem.hbm.xml"));
		assertTrue(hbm, hbm.contains("<class entity-name=\"OrderItem\" table=\"DYNA_OrderItem\">"));
		assertTrue(hbm, hbm.contains("<property name=\"customer_label\" not-null=\"false\" type=\"string\" length=\"200\"/>"));
		String register = read(new File(Framework.instance().getResourcePath(), "hbm-register.xml"));
		assertTrue(register, register.contains("<entity uid=\"demo.Customer\" path=\"/hbm/demo.Customer.hbm.xml\"/>"));
		assertTrue(register, register.contains("<entity uid=\"demo.OrderItem\" path=\"/hbm/demo.OrderItem.hbm.xml\"/>"));
		// After the tables are made, the entity definition file is marked dbcreated.
		assertTrue(read(new File(WorkshopService.getEntityFile(app.masterUid))).contains("dbcreated=\"true\""));
		// A count of 2 needs both the relation's foreign-key column and the multilevel code column
		// to exist.
		assertEquals(2L, AppFixture.queryLong("select count(*) from information_schema.COLUMNS where TABLE_SCHEMA = database()"
				+ " and concat(TABLE_NAME, '.', COLUMN_NAME) in ('DYNA_OrderItem.customer_id', 'DYNA_Customer._ml_code_')"));
		assertEquals(1L, AppFixture.queryLong("select count(*) from CORE_SequenceType where Name_TX = 'Customer.code'"));
		assertEquals(1L, AppFixture.queryLong("select count(*) from information_schema.ROUTINES"
				+ " where ROUTINE_SCHEMA = database() and ROUTINE_NAME = 'Customer_recalc'"));

		assertEquals("<xmlQuery><select><Entity uid=\"demo.Customer\"><field uid=\"name\" name=\"name\" label=\"名称\" type=\"string\"/>"
				+ "</Entity></select></xmlQuery>", sqlValue(
				"select DefinitionXML_CB from CORE_QueryDefinition where Uid_TX = 'demo.CustomerQuery'"));

		// Values read from the in-memory registry that publishing filled.
		DynamicEntity customer = EntityManager.instance().getEntity(app.master);
		assertEquals(3, customer.getMultilevel());
		DynamicEntity.Relation rel = customer.getRelation().get("OrderItem_customer");
		assertEquals("customer", rel.field);
		assertEquals("name", rel.labelField);
		assertTrue(EntityManager.instance().getEntity(app.child).hasLogField());

		// After the restart the registry holds a new object, and a record created and read in a
		// fresh session shows the published entity still works.
		AppFixture.restart();
		assertNotSame(customer, EntityManager.instance().getEntity(app.master));
		HttpSession user = loginAsAdministrator();
		request(user);
		long id = (Long) DynamicEntityService.createEntity(app.master, Collections.singletonMap("name", "重启后"), null).get("id");
		request(user);
		assertEquals("重启后", DynamicEntityService.getEntity(id, app.master).get("name"));
	}

	@Test
	public void t3RemoveEntityNodeAndApplication() throws Exception {
		// The form file exists before removal, so its absence afterward comes from removeEntity.
		File form = new File(WorkshopService.getFormFile("demo.CustomerForm"));
		assertTrue(form.isFile());
		// 实体 UID 是另一实体 UID 的前缀：各自的查询组
		AppFixture.addEntityGroup(admin, app, "Cust", "客");
		request(admin);
		assertEquals(0, new WorkshopService().getEntityItemWithUID("demo.Cust", "QueryGroup").size());
		request(admin);
		// One call must remove the entity file, its form and query files, its registry entry and
		// its CORE_Group row.
		new WorkshopService().removeEntity(app.masterNodeId);
		assertFalse(new File(WorkshopService.getEntityFile(app.masterUid)).exists());
		assertFalse(form.exists());
		assertFalse(new File(WorkshopService.getQueryFile("demo.CustomerQuery")).exists());
		assertFalse(read(new File(Framework.instance().getResourcePath(), "hbm-register.xml")).contains("demo.Customer"));
		assertEquals(0L, AppFixture.queryLong("select count(*) from CORE_Group where id = " + app.masterNodeId));

		request(admin);
		// The child is removed through removeNode instead, with the same registry and row effects.
		removeNode(ENTITY_NODE, app.childNodeId);
		assertFalse(read(new File(Framework.instance().getResourcePath(), "hbm-register.xml")).contains("demo.OrderItem"));
		assertEquals(0L, AppFixture.queryLong("select count(*) from CORE_Group where id = " + app.childNodeId));

		request(admin);
		new WorkshopService().removeApplication(app.appId);
		// The directory two levels above the child's entity file must be gone once the application
		// is removed.
		assertFalse(new File(WorkshopService.getEntityFile(app.childUid)).getParentFile().getParentFile().exists());
		assertEquals(0L, AppFixture.queryLong("select count(*) from CORE_Group where id = " + app.appId));
	}

	/**
	 * Menu groups get member type 3 and all others 0; value is stored as the group's private
	 * value, and admin is bound before createNode.
	 */
	private static long node(int type, long parent, String name, String value) throws Exception {
		Group g = new Group();
		g.setName(name);
		g.setMemberType(type == MENU_NODE ? 3 : 0);
		g.setPrivateValue(value);
		request(admin);
		return createNode(type, parent, g).getId();
	}

	/**
	 * fail throws an AssertionError, which is not an Exception, so a call that does not throw
	 * escapes the catch and fails the test.
	 */
	private static void expect(String message, Callable<?> call) throws Exception {
		request(admin);
		try {
			call.call();
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Files are read as UTF-8 so the Chinese text in generated files compares correctly.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
