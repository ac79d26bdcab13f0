/*
 * Exercises GroupService against the seeded group tree and checks each effect through SQL and
 * through the cached tree in Environment. groupLifecycle is one ordered scenario: groups a and b
 * created early are moved, hidden, renamed and finally deleted, so its steps cannot be reordered.
 * findGroupStaysInTheCallersDomainTree builds two sibling domains, reloads Environment and logs in
 * to one of them. refused() asserts that a call fails with a given BusinessException code.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import apf.util.BusinessException;

import ime.TestBase;
import ime.core.entity.Group;
import ime.core.services.GroupService;
import ime.security.LoginSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * J16：组的子组列表、创建、移动、修改、删除（非空时拒绝）与整棵删除、按名查找。
 */
public class GroupServiceTest extends TestBase {

	@Test
	public void groupLifecycle() throws Exception {
		// 另一个域的组（许可检查之后直接插入），用于跨域移动
		sqlUpdate("insert into CORE_Domain (id, Name_TX, Uid_TX, State_NR, Storage_TX, Parent_ID, MainGroup_ID,"
				+ " CreateTime_DT, UpdateTime_DT) values (2, 'sub', 'sub', 0, 'sub', 1, 20, NOW(), NOW())");
		sqlUpdate("insert into CORE_Group (id, SystemPermission_NR, Name_TX, Parent_ID, MemberType_NR, HasChildren_YN,"
				+ " Domain_ID, CreateTime_DT, UpdateTime_DT) values (20, 3, 'sub', 5, 0, 0, 2, NOW(), NOW())");
		request(loginAsAdministrator());
		GroupService service = new GroupService();
		// 系统权限为 1 的组（系统组、域管理员、回收站）只有配置管理员看得到
		assertEquals(Arrays.asList(3L, 4L, 5L, 6L, 7L, 8L, 16L), ids(service.getChildren(1)));

		// Both new groups go under group 4; the checks that follow show the parent gets its
		// HasChildren flag set and a group permission resource row is created for the child,
		// belonging to group 2.
		long a = service.createGroup(4, group("docs A")).getId();
		long b = service.createGroup(4, group("docs B")).getId();
		assertEquals(4L, sqlValue("select Parent_ID from CORE_Group where id = ?", a));
		assertEquals(true, sqlValue("select HasChildren_YN from CORE_Group where id = 4"));
		assertEquals(2L, sqlValue("select r.Group_ID from CORE_Resource r, CORE_Group g where r.id = g.Resource_ID"
				+ " and g.id = ? and r.Name_TX = '组权限:docs A'", a));
		// A second "docs A" under the same parent is refused with GroupNameNotUnique.
		refused("Group.GroupNameNotUnique", () -> service.createGroup(4, group("docs A")));

		// b now sits under a, so moving a under its own child b, or under itself, is refused, and
		// a stays under group 4.
		service.changeParent(b, a);
		assertEquals(a, sqlValue("select Parent_ID from CORE_Group where id = ?", b));
		refused("Group.ParentError", () -> { service.changeParent(a, b); return null; });
		refused("Group.ParentError", () -> { service.changeParent(a, a); return null; });
		assertEquals(4L, sqlValue("select Parent_ID from CORE_Group where id = ?", a));
		// 只有系统权限为 1 的子组：管理员看不到它，但父组仍标为有子组
		long h = service.createGroup(b, group("hidden")).getId();
		sqlUpdate("update CORE_Group set SystemPermission_NR = 1 where id = ?", h);
		assertEquals(Arrays.asList(), ids(service.getChildren(b)));
		assertEquals(true, sqlValue("select HasChildren_YN from CORE_Group where id = ?", b));
		// The cached Group for a still lists b among its children even though getChildren(b) hides
		// b's only child.
		assertEquals(Arrays.asList(b), ids(new ArrayList<Group>(Environment.instance().getGroup(a).getChildren())));
		refused("Group.DomainError", () -> { service.changeParent(b, 20); return null; });

		Group same = group("docs A");
		same.setId(a);
		same.setNote("文档");
		// Modifying with the same name and a's id only changes the note; findGroup then still
		// finds a by that name under group 4.
		service.modifyGroup(same);
		assertEquals("文档", sqlValue("select Note_TX from CORE_Group where id = ?", a));
		assertEquals(a, service.findGroup(4, "docs A").getId());
		// findGroup returns null for this name under group 1 rather than failing.
		assertNull(service.findGroup(1, "系统组"));

		refused("Group.GroupNotEmpty", () -> { service.removeGroup(a); return null; });
		// Seed group 12 is also not empty, so removing it is refused.
		refused("Group.GroupNotEmpty", () -> { service.removeGroup(12); return null; });
		// 整棵删除因组 a 仍有用户而撤销：已走过的子组 b 仍在缓存的树中
		long user = insertPrincipal("docs", a);
		refused("Group.GroupNotEmpty", () -> { service.removeGroupTree(a); return null; });
		assertEquals(Arrays.asList(b), ids(new ArrayList<Group>(Environment.instance().getGroup(a).getChildren())));
		sqlUpdate("delete from SCRT_Principal where id = ?", user);
		// With the user deleted, the whole tree goes: both rows are removed and b is dropped from
		// the cache.
		service.removeGroupTree(a);
		assertEquals(0L, sqlValue("select count(*) from CORE_Group where id in (?, ?)", a, b));
		assertNull(Environment.instance().getGroup(b));

		long c = service.createGroup(4, group("docs A")).getId();
		service.removeGroup(c);
		assertNull(sqlValue("select id from CORE_Group where id = ?", c));
		// Removing group 4's only child resets its HasChildren flag to false.
		assertEquals(false, sqlValue("select HasChildren_YN from CORE_Group where id = 4"));
	}

	/** 另一棵域树中的组既不能按名找到也不泄露；自己域树中的可以。 */
	@Test
	public void findGroupStaysInTheCallersDomainTree() throws Exception {
		DomainServiceTest.insertDomain(3, "other", 1, 30, 5);
		DomainServiceTest.insertDomain(4, "mine", 1, 40, 5);
		// Adds an administrator to domain "mine" (group 40, domain 4) directly;
		// Environment.reinitialize afterwards reloads so the login can see the new domains and
		// principal.
		sqlUpdate("insert into SCRT_Principal (SystemPermission_NR, LoginId_TX, Name_TX, Password_TX, State_NR, Group_ID,"
				+ " Domain_ID, CreateTime_DT, UpdateTime_DT) values (2, 'admin', 'admin', ?, 0, 40, 4, NOW(), NOW())",
				"D033E22AE348AEB5660FC2140AEC35850C4DA997");
		Environment.reinitialize();
		request(newSession());
		new LoginSession().login("admin", "admin", "mine");
		GroupService service = new GroupService();
		// Within the caller's own domain tree the name is found under group 40 with id 41; under
		// group 30 in domain "other" the call fails with NotInSameDomainTree.
		assertEquals(41L, service.findGroup(40, "根文档组").getId());
		refused("Domain.NotInSameDomainTree", () -> service.findGroup(30, "根文档组"));
	}

	static Group group(String name) {
		Group g = new Group();
		g.setName(name);
		return g;
	}

	/**
	 * Keeps the order of the input list, so comparisons against Arrays.asList also check order.
	 */
	static List<Long> ids(List<Group> groups) {
		List<Long> ids = new ArrayList<Long>();
		for (Group g : groups) {
			ids.add(g.getId());
		}
		return ids;
	}

	/**
	 * Only BusinessException is caught; the AssertionError from fail() and any other exception
	 * escape, so a call that succeeds or fails differently fails the test.
	 */
	static void refused(String code, Callable<?> call) throws Exception {
		try {
			call.call();
			fail(code);
		} catch (BusinessException e) {
			assertEquals(code, e.getCode());
		}
	}
}
