/*
 * Drives LoginSession through HTTP sessions: plain and transport-form login, refusals with their
 * codes and localized messages, the FP and LP policies read from ime-server.xml, administrator
 * impersonation, trust login, auth, online-state tracking and permission-filtered menus. Each step
 * first hands a session to request(...), so the LoginSession calls after it act on that session,
 * and binding the same one again models a later request from that client. All tests share the rows
 * seeded by users(). The policy test restores the server file, its logout handler and the static
 * policy, so later tests run under NONE.
 */
package ime.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.util.BusinessException;

import ime.TestBase;
import ime.core.Environment;
import ime.core.entity.Group;
import ime.core.entity.Resource;
import ime.core.event.EventManager;
import ime.core.event.IEventHandler;
import ime.core.i18n.I18N;
import ime.core.services.DomainService;
import ime.core.services.GroupService;
import ime.core.services.ResourceService;
import ime.core.servlet.StartListener;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PermissionService;
import ime.security.services.PrincipalService;
import ime.security.services.RoleService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J02 登录与登出（含登录策略），J03 管理员代登录、信任登录与认证，J04 在线用户，J05 按权限生成菜单。
 */
public class LoginSessionTest extends TestBase {

	/**
	 * Runs once per class. It adds domains 2 and 3 under domain 1 and five principals whose stored
	 * password is SHA1 of the login id, so each user logs in with the login id as password. zhang,
	 * zhao and sun are in group 12 of domain 1, li is in domain 2 and wang in domain 3.
	 */
	@BeforeClass
	public static void users() throws Exception {
		sqlUpdate("INSERT INTO CORE_Domain (id, SystemPermission_NR, Name_TX, Uid_TX, State_NR, Storage_TX, Parent_ID, CreateTime_DT, UpdateTime_DT) VALUES"
				+ " (2, 0, 'branch', 'd2', 0, 'branchdm', 1, NOW(), NOW()), (3, 0, 'gone', 'd3', 0, 'gonedm', 1, NOW(), NOW())");
		sqlUpdate("INSERT INTO SCRT_Principal (id, SystemPermission_NR, LoginId_TX, Name_TX, Password_TX, State_NR, Group_ID, Domain_ID, CreateTime_DT, UpdateTime_DT) VALUES"
				+ " (10, 0, 'zhang', '张三', SHA1('zhang'), 0, 12, 1, NOW(), NOW()), (11, 0, 'li', '李四', SHA1('li'), 0, NULL, 2, NOW(), NOW()),"
				+ " (12, 0, 'wang', '王五', SHA1('wang'), 0, NULL, 3, NOW(), NOW()), (13, 0, 'zhao', '赵六', SHA1('zhao'), 0, 12, 1, NOW(), NOW()),"
				+ " (14, 0, 'sun', '孙七', SHA1('sun'), 0, 12, 1, NOW(), NOW())");
	}

	@Test
	public void loginAndLogout() throws Exception {
		HttpSession session = newSession();
		request(session);
		assertNull(LoginSession.live());
		// An empty domain resolves to root, so the map reports principal 10, domain 'root' and the
		// full name zhang@root.
		Map<String, Object> info = new LoginSession().login("zhang", "zhang", "");
		assertEquals(10L, info.get("principalId"));
		assertEquals("zhang@root", info.get("fullLoginName"));
		assertEquals("root", info.get("domainName"));

		request(session);
		assertTrue(LoginSession.isLogined());
		assertNotNull(LoginSession.live());
		assertEquals(info.get("token"), LoginSession.getLoginInfo().get("token"));
		new LoginSession().logout();
		request(session);
		assertFalse(LoginSession.isLogined());
		assertNull(LoginSession.getLoginInfo());
		assertNull(LoginSession.getUserOnlineState("zhang@root"));

		// 客户端以 ${Base64(XXTEA(密码))} 传送密码
		Field key = LoginSession.class.getDeclaredField("_pwdKey");
		key.setAccessible(true);
		session = newSession();
		request(session);
		// The private _pwdKey lets transport(...) build the encrypted form, and naming "root"
		// explicitly acts like the empty domain used above.
		new LoginSession().login("zhang", transport("zhang", (String) key.get(new LoginSession())), "root");
		request(session);
		assertEquals(Long.valueOf(10L), LoginSession.currentPrincipalId());
	}

	@Test
	public void loginRefusals() throws Exception {
		assertRefused("nobody", "x", "", "Principal.NoSuchLoginID", "login.0007");
		assertRefused("zhang", "wrong", "", "Principal.PasswordError", "login.0001");
		assertRefused("zhang", "zhang", "nowhere", "Principal.NoSuchDomain", "login.0003");
		// PasswordError rather than NoSuchLoginID shows that 'messenger' exists and that an empty
		// password does not open it.
		assertRefused("messenger", "", "", "Principal.PasswordError", "login.0001");

		// 删除的域：旧名称不再存在，改名后的域已停用
		request(loginAsAdministrator());
		// Needs the administrator session bound above. Afterwards 'gone' no longer resolves, while
		// the name now stored for row 3 finds the domain but is refused as not activated, so the
		// row is renamed and deactivated rather than deleted.
		new DomainService().removeDomain(3L);
		assertRefused("wang", "wang", "gone", "Principal.NoSuchDomain", "login.0003");
		assertRefused("wang", "wang", (String) sqlValue("select Name_TX from CORE_Domain where id = 3"),
				"Principal.DomainNotActivate", "login.0004");
	}

	@Test
	public void loginPolicyFromServerXml() throws Exception {
		File xml = new File(appDir, "WEB-INF/classes/ime-server.xml");
		String original = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		List<Object> loggedOut = new ArrayList<Object>();
		IEventHandler handler = evt -> loggedOut.add(((Principal) evt.getSource()).getLoginId());
		EventManager.instance().addEventHandler("logout", handler);
		try {
			// Under FP the first session keeps the login, so a second session is refused and stays
			// logged out.
			setPolicy(original, "FP");
			HttpSession first = login("zhao", "zhao");
			HttpSession refused = newSession();
			request(refused);
			try {
				new LoginSession().login("zhao", "zhao", "");
				fail("FP keeps the first login");
			} catch (BusinessException e) {
				assertEquals("Login.Deported", e.getCode());
				assertEquals(I18N.getString("system", "login.0011"), e.getMessage());
			}
			request(refused);
			assertFalse(LoginSession.isLogined());
			// 先登录的会话结束后（StartListener.sessionDestroyed），才可在别处登录
			new StartListener().sessionDestroyed(new HttpSessionEvent(first));
			// Destroying the first session fired exactly one logout, for zhao, and frees the login
			// for another session.
			assertEquals(Arrays.asList("zhao"), loggedOut);
			HttpSession second = login("zhao", "zhao");

			// Under LP the newest login wins: 'second' fails on its next use with System.Deported,
			// while 'third' still resolves to principal 13.
			setPolicy(original, "LP");
			HttpSession third = login("zhao", "zhao");
			request(second);
			try {
				LoginSession.currentPrincipalId();
				fail("the earlier session must be deported");
			} catch (BusinessException e) {
				assertEquals("System.Deported", e.getCode());
				assertEquals(I18N.getString("system", "login.0010"), e.getMessage());
			}
			request(third);
			assertEquals(Long.valueOf(13L), LoginSession.currentPrincipalId());
		} finally {
			EventManager.instance().removeEventHandler("logout", handler);
			Files.write(xml.toPath(), original.getBytes(StandardCharsets.UTF_8));
			// The restored file is not reloaded, so the static policy is reset to NONE directly;
			// otherwise later tests would run under LP.
			LoginSession.loginPolicy = LoginSession.LoginPolicy.NONE;
		}
	}

	@Test
	public void administratorImpersonationTrustLoginAndAuth() throws Exception {
		// administrator#loginId@domain with the administrator password logs in as that user, here
		// li (11) in domain 2. The user's own password and an unknown target are both refused.
		HttpSession session = login("administrator#li@branch", ADMIN_PASSWORD);
		request(session);
		assertEquals(Long.valueOf(11L), LoginSession.currentPrincipalId());
		assertEquals(Long.valueOf(2L), LoginSession.currentDomainId());
		assertRefused("administrator#li@branch", "li", "", "Principal.PasswordError", "login.0001");
		assertRefused("administrator#nobody", ADMIN_PASSWORD, "", "Principal.NoSuchLoginID", "login.0007");

		request(session = newSession());
		// trustLogin needs no password. It returns false for administrator and for an unknown id,
		// and leaves the session logged out.
		assertTrue(new LoginSession().trustLogin("li", "branch"));
		request(session);
		assertEquals(Long.valueOf(11L), LoginSession.currentPrincipalId());
		request(newSession());
		assertFalse(new LoginSession().trustLogin("administrator", ""));
		assertFalse(new LoginSession().trustLogin("nobody", ""));
		assertFalse(LoginSession.isLogined());

		// auth checks credentials without logging in: it returns true on a match and throws
		// PasswordError otherwise.
		assertTrue(LoginSession.auth("li", "li", "branch"));
		try {
			LoginSession.auth("li", "zhang", "branch");
			fail("wrong password must be refused");
		} catch (BusinessException e) {
			assertEquals("Principal.PasswordError", e.getCode());
		}
	}

	@Test
	public void onlineUsers() throws Exception {
		HttpSession session = login("sun", "sun");
		request(session);
		// States for domain 1 are keyed by full login name, so only 'sun@root' counts as online; a
		// bare id or an unknown domain gives false.
		OnlineState state = new LoginSession().getOnlineStateList(1L).get("sun@root");
		assertEquals(OnlineState.ONLINE, state.state);
		assertTrue(LoginSession.isUserOnline("sun@root"));
		assertFalse(LoginSession.isUserOnline("sun"));
		assertFalse(LoginSession.isUserOnline("sun@nowhere"));

		LoginSession.updateOnlineState(1L, "sun@root", OnlineState.OFFLINE);
		assertFalse(LoginSession.isUserOnline("sun@root"));
		assertEquals(OnlineState.OFFLINE, LoginSession.getUserOnlineState("sun@root").state);
		// 客户端取登录信息时刷新为在线，令牌不变
		assertEquals(state.token, LoginSession.getLoginInfo().get("token"));
		assertTrue(LoginSession.isUserOnline("sun@root"));
		request(session);
		new LoginSession().logout();
		assertNull(LoginSession.getUserOnlineState("sun@root"));

		// 尚无在线状态表的域中两个用户同时上线：两者的状态都保留
		Field field = LoginSession.class.getDeclaredField("onlineState");
		field.setAccessible(true);
		Thread a = new Thread(() -> LoginSession.updateOnlineState(99L, "a@x", 1));
		Thread b = new Thread(() -> LoginSession.updateOnlineState(99L, "b@x", 1));
		// While this thread holds the onlineState monitor, both updates for domain 99 wait BLOCKED
		// on it. Releasing it lets them run back to back, so neither may replace a table the other
		// has just created.
		synchronized (field.get(null)) {
			a.start();
			b.start();
			while (a.getState() != Thread.State.BLOCKED || b.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
		}
		a.join();
		b.join();
		assertEquals(2, new LoginSession().getOnlineStateList(99L).size());
	}

	@Test
	public void menuFollowsPermissions() throws Exception {
		// Builds two menu groups under group 3 and three items in 文件, then a role in group 12 that
		// zhang (10) holds.
		request(loginAsAdministrator());
		Group file = menuGroup("文件");
		menuGroup("管理");
		Resource open = menuItem("打开", file);
		Resource close = menuItem("关闭", file);
		menuItem("删除", file);
		Role role = new Role();
		role.setName("操作员");
		role = new RoleService().createRole(role, 12L);
		new PrincipalService().appendRole(10L, role.getId());
		PermissionService ps = new PermissionService();
		// 文件 gets actions 1 and 2, 打开 gets actions 3 and 4, and 关闭 gets only 4; 管理 and 删除 get
		// nothing.
		ps.setPermissions(file.getResource().getId(), role.getId(), views(1L, 2L));
		ps.setPermissions(open.getId(), role.getId(), views(3L, 4L));
		ps.setPermissions(close.getId(), role.getId(), views(4L));
		request(loginAsAdministrator());
		assertEquals(5, menu().selectNodes("//menuitem").size());

		HttpSession session = login("zhang", "zhang");
		request(session);
		assertUserMenu(menu());
		request(newSession());
		assertEquals("", new LoginSession().generateMenuBar());

		// 服务器重新启动后（Environment 先于 PermissionProxy 装入），授权仍然有效
		Field env = Environment.class.getDeclaredField("environment");
		env.setAccessible(true);
		// Clearing both singletons makes Environment.instance() build a new environment while no
		// PermissionProxy is set.
		env.set(null, null);
		PermissionProxy.setInstance(null);
		Environment.instance();
		request(session);
		assertUserMenu(menu());
	}

	/**
	 * zhang gets one top-level 文件 holding only 打开 and 关闭, since 管理 and 删除 lack grants. 打开 is
	 * enabled and carries data="open" from its private value, while 关闭, granted action 4 but not
	 * 3, is disabled.
	 */
	private static void assertUserMenu(Document menu) {
		assertEquals(1, menu.selectNodes("/m/menuitem").size());
		assertEquals("文件", menu.valueOf("/m/menuitem/@label"));
		assertEquals("", menu.valueOf("/m/menuitem/@disabled"));
		assertEquals(2, menu.selectNodes("/m/menuitem/menuitem").size());
		assertEquals("open", menu.valueOf("//menuitem[@label='打开']/@data"));
		assertEquals("", menu.valueOf("//menuitem[@label='打开']/@disabled"));
		assertEquals("true", menu.valueOf("//menuitem[@label='关闭']/@disabled"));
	}

	/**
	 * The menu bar is a run of sibling menuitem elements, so it is wrapped in <m> to parse as one
	 * document.
	 */
	private static Document menu() throws Exception {
		return DocumentHelper.parseText("<m>" + new LoginSession().generateMenuBar() + "</m>");
	}

	private static Group menuGroup(String name) throws Exception {
		Group g = new Group();
		g.setName(name);
		g.setNote("1");
		g.setMemberType(Group.MemberType.MENU);
		return new GroupService().createGroup(3L, g);
	}

	/**
	 * The private value ends up as an attribute of the menu item: data="open" for 打开 and
	 * data="other" for 关闭. Every item uses resource type 2.
	 */
	private static Resource menuItem(String name, Group group) throws Exception {
		Resource r = new Resource();
		r.setName(name);
		r.setNote("1");
		r.setPrivateValue(name.equals("删除") ? null : "data=\"" + (name.equals("打开") ? "open" : "other") + "\""); // 删除：无私有属性
		r.setResourceType(Environment.instance().getResourceType(2L));
		return new ResourceService().createResource(r, group.getId());
	}

	private static List<PermissionView> views(long... grantedActions) {
		List<PermissionView> list = new ArrayList<PermissionView>();
		for (long action : grantedActions) {
			PermissionView v = new PermissionView();
			v.setActionId(action);
			v.setAccessLevel("Y");
			list.add(v);
		}
		return list;
	}

	/**
	 * Swaps the exact NONE value of system.login.policy for the given one and reinitializes
	 * Environment so it is read. If that text is absent, the file is rewritten unchanged.
	 */
	private static void setPolicy(String serverXml, String policy) throws Exception {
		Files.write(new File(appDir, "WEB-INF/classes/ime-server.xml").toPath(), serverXml.replace(
				"\"system.login.policy\" value=\"NONE\"", "\"system.login.policy\" value=\"" + policy + "\"")
				.getBytes(StandardCharsets.UTF_8));
		Environment.reinitialize();
	}

	private static void assertRefused(String loginId, String password, String domain, String code, String key)
			throws Exception {
		// Uses a fresh session for each attempt. The AssertionError from fail escapes the
		// BusinessException catch, so a login that succeeds fails the test.
		try {
			request(newSession());
			new LoginSession().login(loginId, password, domain);
			fail(loginId + " must be refused");
		} catch (BusinessException e) {
			assertEquals(code, e.getCode());
			assertEquals(I18N.getString("system", key), e.getMessage());
		}
	}
}
