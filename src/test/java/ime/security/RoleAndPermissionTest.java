/*
 * Tests roles, resource permissions and page permissions through their services. An administrator
 * session sets things up, and a user holding the role, inserted directly, shows the effect. That
 * effect is checked mostly through getAllRoles, which fails with a NoPermissionException naming
 * 查看角色 unless the role is granted on ROLE_LIST. department and role come from
 * PrincipalServiceTest. The AMF round trips check that map keys arriving as strings are still
 * taken as ids.
 */
package ime.security;

import static ime.security.PrincipalServiceTest.department;
import static ime.security.PrincipalServiceTest.role;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.TestBase;
import ime.core.Environment;
import ime.security.entity.PagePermission;
import ime.security.entity.Role;
import ime.security.services.PagePermissionService;
import ime.security.services.PermissionService;
import ime.security.services.PrincipalService;
import ime.security.services.RoleService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * J09 角色、J10 资源权限及其在服务调用上的效果、J11 页面权限：管理员经 LoginSession 登入后调用各服务，
 * 非管理员用户（直接插入，见 License）检验授权的效果。
 */
public class RoleAndPermissionTest extends TestBase {

	/**
	 * Resource ids and the single action id used for every grant; granting EXECUTE on ROLE_LIST is
	 * what lets getAllRoles through.
	 */
	private static final long ROLE_LIST = 128L, ROLE_CREATE = 127L, EXECUTE = 5L;

	private final RoleService roles = new RoleService();
	private final PermissionService permissions = new PermissionService();

	@Test
	public void rolesJob() throws Exception {
		HttpSession admin = loginAsAdministrator();
		long sales = department(admin, "销售部"), it = department(admin, "技术部");
		request(admin);
		// Counts are taken relative to the roles already present, so seed data does not matter.
		long count = roles.getRoleCount();
		long manager = role(admin, "经理", sales, 0);
		request(admin);
		assertEquals(count + 1, roles.getRoleCount());
		request(admin);
		assertTrue(ids(roles.getAllRoles()).contains(manager));
		request(admin);
		assertEquals(Arrays.asList(manager), ids(roles.getGroupRoles(sales)));
		try {
			// A second 经理 in the same group is refused by name.
			role(admin, "经理", sales, 0);
			fail("same name");
		} catch (BusinessException e) {
			assertEquals("Role.RoleNameNotUnique", e.getCode());
		}

		Role changed = new Role();
		changed.setId(manager);
		changed.setName("主管");
		request(admin);
		roles.modifyRole(changed);
		request(admin);
		roles.changeGroup(manager, it);
		assertEquals("主管|" + it, sqlValue("select concat(Name_TX, '|', Group_ID) from SCRT_Role where id = ?", manager));
		// findRole is static and takes an EntityManager, so a session context is opened here and
		// closed in finally. It resolves group/role paths, and the old path stops matching after
		// the move.
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			assertEquals(manager, RoleService.findRole("技术部/主管", ctx.getEntityManager()).getId());
			assertNull(RoleService.findRole("销售部/主管", ctx.getEntityManager()));
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}

		// 还有成员的角色不能删除。
		long frank = insertPrincipal("frank", it);
		request(admin);
		new PrincipalService().appendRole(frank, manager);
		request(admin);
		assertEquals(1L, roles.getPrincipalCount(manager));
		request(admin);
		assertEquals("frank", roles.getPrincipals(manager, 0, 10).get(0).getLoginId());
		request(admin);
		// The failure message lists the login ids still holding the role.
		try {
			roles.removeRole(manager);
			fail("role has members");
		} catch (Exception e) {
			assertEquals("无法删除角色，还有以下用户正在使用:frank", e.getMessage());
		}
		request(admin);
		new PrincipalService().removeRole(frank, manager);
		request(admin);
		// With no members left the role row is deleted, unlike principal removal, which keeps the
		// row.
		roles.removeRole(manager);
		assertEquals(0L, sqlValue("select count(*) from SCRT_Role where id = ?", manager));
	}

	@Test
	public void resourcePermissionsJob() throws Exception {
		HttpSession admin = loginAsAdministrator();
		long dept = department(admin, "运营部");
		long operator = role(admin, "操作员", dept, 0);
		long erin = insertPrincipal("erin", dept);
		request(admin);
		new PrincipalService().appendRole(erin, operator);
		// Holding the role with no grant yet, erin is refused.
		HttpSession user = login("erin", "erin");
		assertRefused(user);

		// 授权后服务调用通过；授权可查询。
		request(admin);
		permissions.appendRole(ROLE_LIST, operator, views(EXECUTE, "Y"));
		request(user);
		roles.getAllRoles();
		request(admin);
		assertEquals(Arrays.asList(operator), ids(permissions.getAssignedRoles(ROLE_LIST)));
		request(admin);
		assertEquals("Y", permissions.getAllResourcePermission(ROLE_LIST).get(operator).get(0).getAccessLevel());
		request(user);
		// erin can read her own grant as Y.
		assertEquals("Y", permissions.getResourcePermissions(0, 6L).get(0).getAccessLevel());
		request(user);
		// Each service name maps to the string "true" or "false" for the bound user; Role.create
		// was never granted.
		Map<String, String> service = permissions.getServicePermission(Arrays.asList("Role.list", "Role.create"));
		assertEquals("true", service.get("Role.list"));
		assertEquals("false", service.get("Role.create"));

		// 拒绝后不再通过；Y/N/- 以外的存取方式被拒绝，原授权不变。
		request(admin);
		// N denies even though a grant row exists. An access level of X is rejected, and the
		// stored value stays N.
		permissions.setPermissions(ROLE_LIST, operator, views(EXECUTE, "N"));
		assertRefused(user);
		request(admin);
		try {
			permissions.setPermissions(ROLE_LIST, operator, views(EXECUTE, "X"));
			fail("access level X");
		} catch (BusinessException e) {
			assertEquals("Permission.ErrorAccessLevel", e.getCode());
		}
		assertEquals("N", sqlValue("select Access_TX from SCRT_Permission where Resource_ID = ?", ROLE_LIST));

		// 按角色设置多个资源。
		Map<Long, List<PermissionView>> all = new HashMap<Long, List<PermissionView>>();
		all.put(ROLE_LIST, views(EXECUTE, "Y"));
		all.put(ROLE_CREATE, views(EXECUTE, "Y"));
		// setAllPermissions takes one role and a map from resource id to views; here both
		// resources are granted, so the role then has two resource permissions.
		request(admin);
		permissions.setAllPermissions(operator, amf(all)); // 经 AMF 传来的键是字符串
		request(admin);
		assertEquals(2, permissions.getResourcePermissions(operator, 6L).size());
		request(user);
		roles.getAllRoles();
		// 按资源设置，键经 AMF 传来是字符串：保留该角色的授权
		Map<Long, List<PermissionView>> byRole = new HashMap<Long, List<PermissionView>>();
		byRole.put(operator, views(EXECUTE, "Y"));
		request(admin);
		permissions.setAllResourcePermission(ROLE_LIST, amf(byRole));
		request(user);
		roles.getAllRoles();

		// 授权在重新启动后仍有效（新 JVM：Environment 与 PermissionProxy 都重新建立）。
		Field env = Environment.class.getDeclaredField("environment");
		env.setAccessible(true);
		env.set(null, null);
		PermissionProxy.setInstance(null);
		Environment.instance();
		request(user);
		roles.getAllRoles();

		// 撤销：按资源设置时不再包含该角色，或删除该角色的授权；无“设置权限”授权的用户不能撤销。
		request(user);
		try {
			permissions.setAllResourcePermission(ROLE_LIST, new HashMap<Long, List<PermissionView>>());
			fail("no Permission.set");
		} catch (NoPermissionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("设置权限"));
		}
		// The refused revocation leaves erin's read access in place.
		request(user);
		roles.getAllRoles();
		request(admin);
		// An empty map from the administrator drops every role's grant on ROLE_LIST.
		permissions.setAllResourcePermission(ROLE_LIST, new HashMap<Long, List<PermissionView>>());
		assertRefused(user);
		request(admin);
		permissions.removeRole(ROLE_CREATE, operator);
		// Removing the ROLE_CREATE grant leaves the operator role with no permission rows.
		assertEquals(0L, sqlValue("select count(*) from SCRT_Permission where Role_ID = ?", operator));

		// 组权限：部门组的组权限资源挂在父组（根组）之下。
		request(admin);
		// The department's group resource gets action 1. getGroupPermissions for group 1 returns
		// that resource, and getPermissions for it returns 2 entries.
		long groupResource = Environment.instance().getGroup(dept).getResource().getId();
		permissions.setPermissions(groupResource, operator, views(1L, "Y"));
		request(admin);
		List<PermissionView> group = permissions.getGroupPermissions(operator, 1L);
		assertEquals(groupResource, group.get(0).getResourceId());
		request(admin);
		assertEquals(2, permissions.getPermissions(operator, groupResource).size());
	}

	@Test
	public void pagePermissionsJob() throws Exception {
		HttpSession admin = loginAsAdministrator();
		long page = department(admin, "页面一"), page2 = department(admin, "页面二");
		long clerk = role(admin, "文员", page, 0);
		long gina = insertPrincipal("gina", page);
		request(admin);
		new PrincipalService().appendRole(gina, clerk);
		PagePermissionService pages = new PagePermissionService();

		request(admin);
		// A page permission is a comma-separated control list per page group and role, read back
		// verbatim.
		pages.setRolePermissions(page, clerk, "btnSave,btnDelete");
		request(admin);
		assertEquals("btnSave,btnDelete", pages.getRolePermissions(page, clerk));
		request(admin);
		// The administrator gets the '$all permissions$' marker instead of any role's list.
		assertEquals(Arrays.asList("$all permissions$"), pages.getPermissions(page));
		HttpSession user = login("gina", "gina");
		request(user);
		// gina gets her role's string as the single entry.
		assertEquals(Arrays.asList("btnSave,btnDelete"), pages.getPermissions(page));

		// 空串删除该页的设置；尚无设置时不留空记录。
		request(admin);
		pages.setRolePermissions(page2, clerk, "");
		request(user);
		assertEquals(0, pages.getPermissions(page2).size());
		Map<Long, String> all = new HashMap<Long, String>();
		all.put(page, "");
		all.put(page2, "btnPrint");
		request(admin);
		// The empty string removes the setting for page, and btnPrint creates one for page2.
		// gina's list then holds only the page2 entry, and the administrator reads "" for page.
		pages.setAllPermissions(clerk, amf(all)); // 经 AMF 传来的键是字符串
		request(user);
		List<?> mine = pages.getAllPermissions();
		assertEquals(1, mine.size());
		assertEquals(page2, ((PagePermission) mine.get(0)).getGroupId());
		request(admin);
		assertEquals("", pages.getRolePermissions(page, clerk));
	}

	/**
	 * Binds the user and expects getAllRoles to be refused with a message naming 查看角色.
	 */
	private void assertRefused(HttpSession user) throws Exception {
		request(user);
		try {
			roles.getAllRoles();
			fail("no permission");
		} catch (NoPermissionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("查看角色"));
		}
	}

	/**
	 * Builds one view for a single action with the given access level.
	 */
	private static List<PermissionView> views(long actionId, String access) {
		PermissionView v = new PermissionView();
		v.setActionId(actionId);
		v.setAccessLevel(access);
		return Collections.singletonList(v);
	}

	/**
	 * Keeps the order the service returned, so an expected list must match that order.
	 */
	private static List<Long> ids(List<Role> list) {
		Long[] ids = new Long[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).getId();
		}
		return Arrays.asList(ids);
	}
}
