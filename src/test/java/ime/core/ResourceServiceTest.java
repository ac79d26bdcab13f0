/*
 * Exercises resource and resource-type administration through the two service objects held as
 * fields. Each test logs in as administrator and calls request(s) before each service call, so
 * every call runs in its own request on the same session. Results are checked through the service
 * return values, through the CORE_ tables with sqlValue, and through the Environment lookups by
 * name or id. Refusals are checked by business-exception code in assertRefused, which the sequence
 * test also uses.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.util.BusinessException;

import ime.TestBase;
import ime.core.entity.Resource;
import ime.core.entity.ResourceType;
import ime.core.services.ResourceService;
import ime.core.services.ResourceTypeService;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * J17 资源与 J18 资源类型：管理员经 ResourceService / ResourceTypeService 维护；
 * 跨域移动、组类型不符、重名、仍在使用的类型被拒绝。
 */
public class ResourceServiceTest extends TestBase {

	private final ResourceService resources = new ResourceService();
	private final ResourceTypeService types = new ResourceTypeService();

	/**
	 * Builds an unsaved resource whose type carries only an id, so the service has to resolve the
	 * type from that id.
	 */
	private static Resource resource(String name, long typeId) {
		Resource r = new Resource();
		r.setName(name);
		r.setNote("测试");
		ResourceType t = new ResourceType();
		t.setId(typeId);
		r.setResourceType(t);
		return r;
	}

	@Test
	public void resourceLifecycle() throws Exception {
		HttpSession s = loginAsAdministrator();
		request(s);
		// The second argument is the group id, which the query below confirms lands in Group_ID.
		long id = resources.createResource(resource("Test.run", 3), 6).getId();
		assertEquals(6L, sqlValue("select Group_ID from CORE_Resource where id = ?", id));
		// Creating also makes the resource findable in Environment by its name, and removal clears
		// that entry again.
		assertEquals(id, Environment.instance().getService("Test.run").getId());
		request(s);
		// The asserts expect 31 resources for group 6 and type 3 once the new one exists, and
		// expect the new resource as the first row of a page starting at offset 30 with size 10.
		assertEquals(31L, resources.getResourceCount(6, 3));
		request(s);
		assertEquals("Test.run", resources.getResources(6, 3, 30, 10).get(0).getName());
		request(s);
		assertEquals(id, resources.findResource("服务操作", "Test.run").getId());

		request(s);
		resources.changeGroup(id, 4);
		assertEquals(4L, sqlValue("select Group_ID from CORE_Resource where id = ?", id));
		// A Resource built from the id alone, with only the note set, is enough for modifyResource
		// to update the note column.
		Resource m = new Resource(id);
		m.setNote("改过");
		request(s);
		resources.modifyResource(m);
		assertEquals("改过", sqlValue("select Note_TX from CORE_Resource where id = ?", id));

		request(s);
		resources.removeResource(id);
		assertNull(sqlValue("select id from CORE_Resource where id = ?", id));
		assertNull(Environment.instance().getService("Test.run"));
	}

	@Test
	public void resourceRefusals() throws Exception {
		// 第二个域及其组直接插入（License 拒绝 createDomain）
		sqlUpdate("insert into CORE_Domain (id, SystemPermission_NR, Name_TX, Uid_TX, State_NR, Storage_TX, Parent_ID, CreateTime_DT,"
				+ " UpdateTime_DT) values (2, 0, 'sub', 'sub-uid', 0, 'subdm', 1, NOW(), NOW())");
		// Group 20 belongs to domain 2, inserted just above, so moving resource 101 into it
		// crosses domains.
		sqlUpdate("insert into CORE_Group (id, SystemPermission_NR, Name_TX, Parent_ID, MemberType_NR, HasChildren_YN,"
				+ " Domain_ID, CreateTime_DT, UpdateTime_DT) values (20, 3, 'sub', 5, 0, 0, 2, NOW(), NOW())");
		HttpSession s = loginAsAdministrator();
		request(s);
		assertRefused("Resource.DomainError", () -> resources.changeGroup(101, 20));
		request(s);
		// Moving to group 3 is refused with GroupNotMatch, and neither refused move changes the
		// row, which stays in group 6.
		assertRefused("Resource.GroupNotMatch", () -> resources.changeGroup(101, 3));
		assertEquals(6L, sqlValue("select Group_ID from CORE_Resource where id = 101"));

		sqlUpdate("insert into CORE_Resource (SystemPermission_NR, Name_TX, ResourceType_ID, Group_ID, Domain_ID,"
				+ " CreateTime_DT, UpdateTime_DT) values (0, 'Role.create', 3, 20, 2, NOW(), NOW())");
		// A second Role.create under type id 3 in the other domain makes the lookup under that
		// type name ambiguous, so findResource refuses. Under a type name with no such resource it
		// returns null.
		request(s);
		assertRefused("Resource.NotQnique", () -> resources.findResource("服务操作", "Role.create"));
		request(s);
		assertNull(resources.findResource("菜单", "Role.create"));
	}

	@Test
	public void resourceTypeLifecycleAndRefusals() throws Exception {
		HttpSession s = loginAsAdministrator();
		request(s);
		// Four types exist before the test, so the list holds 5 after one is created.
		assertEquals(4L, types.getResourceTypeCount());
		ResourceType t = new ResourceType();
		t.setName("报表");
		request(s);
		long id = types.createResourceType(t).getId();
		request(s);
		assertEquals(5, types.getResourceTypes().size());
		assertEquals("报表", Environment.instance().getResourceType(id).getName());

		ResourceType dup = new ResourceType();
		dup.setName("菜单");
		request(s);
		assertRefused("ResourceType.NameNotUnique", () -> types.createResourceType(dup));
		// With the new type's id, the same name clash becomes a rename onto another type's name,
		// which modifyResourceType also refuses.
		dup.setId(id);
		request(s);
		assertRefused("ResourceType.NameNotUnique", () -> types.modifyResourceType(dup));
		// Keeping the type's own current name is allowed, so the uniqueness check skips the row
		// being modified.
		dup.setName("报表");
		dup.setNote("报表权限");
		request(s);
		types.modifyResourceType(dup);
		assertEquals("报表权限", sqlValue("select Note_TX from CORE_ResourceType where id = ?", id));

		request(s);
		// Type 3 already has resources, and the new type also becomes non-removable once a
		// resource uses it. Only after that resource is removed does removal succeed and clear
		// both the table row and the Environment entry.
		assertRefused("ResourceType.TypeNotEmpty", () -> types.removeResourceType(3));
		request(s);
		long rid = resources.createResource(resource("月报", id), 4).getId();
		request(s);
		assertRefused("ResourceType.TypeNotEmpty", () -> types.removeResourceType(id));
		request(s);
		resources.removeResource(rid);
		request(s);
		types.removeResourceType(id);
		assertNull(sqlValue("select id from CORE_ResourceType where id = ?", id));
		assertNull(Environment.instance().getResourceType(id));
	}

	/**
	 * Lets the lambdas throw checked exceptions, which Runnable cannot.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws BusinessException with exactly this code. A normal return
	 * fails the test, and any other exception propagates and errors it.
	 */
	static void assertRefused(String code, Call call) throws Exception {
		try {
			call.run();
			fail("expected " + code);
		} catch (BusinessException e) {
			assertEquals(code, e.getCode());
		}
	}
}
