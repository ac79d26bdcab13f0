/*
 * Tests domain services on a domain tree inserted directly: sub and other under domain 1, and leaf
 * under sub. `insertDomain` writes the same rows as domain creation would, and
 * `Environment.reinitialize` loads them into the cache. Creation itself is always refused, so the
 * removal test adds domain 5 by hand and pushes its groups and domain into `Environment`. The
 * tests also cover config XML, per-domain properties and an encrypted system-property update.
 * `loginLeaf` and `loginAsAdministrator` supply the session for each part.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.TestBase;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.services.DomainService;
import ime.core.services.QueryService;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.security.NoPermissionException;
import ime.security.constant.SystemAction;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J13-J15：域树、域的修改与删除（创建总被许可拒绝）、域配置与属性。域 2 sub（父 1）、其下的域 3 leaf
 * 与另一棵树的域 4 other 在许可检查之后直接插入，由 Environment 重新装入；leaf 有用户 admin/admin。
 */
public class DomainServiceTest extends TestBase {

	@BeforeClass
	public static void subDomains() throws Exception {
		insertDomain(2, "sub", 1, 20, 5);
		// Leaf's main group 30 sits under group 22, which is sub's 子域组 (group 20 + 2).
		insertDomain(3, "leaf", 2, 30, 22);
		insertDomain(4, "other", 1, 40, 5);
		// Puts the `admin` principal into leaf (domain 3), in leaf's main group 30.
		sqlUpdate("insert into SCRT_Principal (SystemPermission_NR, LoginId_TX, Name_TX, Password_TX, State_NR, Group_ID,"
				+ " Domain_ID, CreateTime_DT, UpdateTime_DT) values (2, 'admin', 'admin', ?, 0, 30, 3, NOW(), NOW())",
				"D033E22AE348AEB5660FC2140AEC35850C4DA997");
		Environment.reinitialize();
	}

	/** 一个域及其配置、主组、根文档组、子域组的行（主组在父域的子域组 parentGroup 下），如 createDomain 所建。 */
	static void insertDomain(long id, String name, long parent, long group, long parentGroup) throws Exception {
		// The config row reuses the domain id, and `config_fk` is set to that same id.
		sqlUpdate("insert into CORE_DomainCfg (id, ConfigXML_CB) values (?, '<config></config>')", id);
		sqlUpdate("insert into CORE_Domain (id, SystemPermission_NR, Name_TX, Uid_TX, State_NR, Storage_TX, Parent_ID,"
				+ " MainGroup_ID, config_fk, CreateTime_DT, UpdateTime_DT) values (?, 2, ?, ?, 0, ?, ?, ?, ?, NOW(), NOW())",
				id, name, UUID.randomUUID().toString(), name, parent, group, id);
		// Each domain gets three groups. For example, `insertDomain(3, "leaf", 2, 30, 22)` writes
		// main group 30 under group 22 with children, then 31 (根文档组) and 32 (子域组) under 30.
		String g = "insert into CORE_Group (id, SystemPermission_NR, Name_TX, Parent_ID, MemberType_NR, HasChildren_YN,"
				+ " Domain_ID, Owner_ID, CreateTime_DT, UpdateTime_DT) values (?, 3, ?, ?, 0, ?, ?, 1, NOW(), NOW())";
		sqlUpdate(g, group, name, parentGroup, true, id);
		sqlUpdate(g, group + 1, "根文档组", group, false, id);
		sqlUpdate(g, group + 2, "子域组", group, false, id);
	}

	static HttpSession loginLeaf() throws Exception {
		HttpSession s = newSession();
		request(s);
		new LoginSession().login("admin", "admin", "leaf");
		return s;
	}

	@Test
	public void domainTreeFromRootToCurrent() throws Exception {
		HttpSession leaf = loginLeaf();
		DomainService service = new DomainService();
		Document tree = DocumentHelper.parseText(service.getDomainTree());
		// For a leaf user, the tree nests from the root down to leaf and marks leaf as active.
		assertNotNull(tree.asXML(), tree.selectSingleNode("/domain[@id='1']/domain[@id='2']/domain[@id='3'][@active='true']"));
		// Leaf's root groups are exactly the two children of its main group 30.
		assertEquals(Set.of(31L, 32L), ids(service.getRootGroups()));

		request(loginAsAdministrator());
		tree = DocumentHelper.parseText(service.getDomainTree());
		assertNotNull(tree.asXML(), tree.selectSingleNode("/domain[@id='1'][@active='true']/domain[@id='2']/domain[@id='3']"));
		assertEquals(Set.of(3L, 4L, 5L, 6L, 7L, 8L, 16L), ids(service.getRootGroups()));
		Set<Long> children = new HashSet<Long>();
		for (Domain d : service.getChildren(1)) {
			children.add(d.getId());
		}
		assertTrue(children.containsAll(Set.of(2L, 4L)));
		assertEquals("leaf", service.getDomain(3).getName());
		// Sub and leaf are on one branch, and root 1 shares a tree with its child 4. Leaf and
		// other sit on different branches under 1, so the third check is false.
		assertTrue(DomainService.isInSameDomainTree(2, 3));
		assertTrue(DomainService.isInSameDomainTree(1, 4));
		assertFalse(DomainService.isInSameDomainTree(3, 4));
		try {
			service.getChildren(99);
			fail();
		} catch (BusinessException e) {
			assertEquals("Domain.NoSuchDomain", e.getCode());
		}
		request(leaf);
		// Captures domain 1's config so the check below can prove the refused call changed
		// nothing.
		Object config = sqlValue("select ConfigXML_CB from CORE_DomainCfg where id = 1");
		try {
			service.setDomainConfig(1, "<config/>");
			fail("a domain may not change its parent");
		} catch (NoPermissionException e) {
			assertEquals(config, sqlValue("select ConfigXML_CB from CORE_DomainCfg where id = 1"));
		}
	}

	@Test
	public void createRefusedModifyAndRemoveDomain() throws Exception {
		request(loginAsAdministrator());
		DomainService service = new DomainService();
		Domain created = new Domain();
		created.setName("extra");
		try {
			service.createDomain(1, created, "pw", "<config/>");
			fail("the licence allows no domain");
		} catch (Exception e) {
			assertEquals("域数量已达到授权上限。", e.getMessage());
			assertNull(sqlValue("select id from CORE_Domain where Name_TX = 'extra'"));
		}

		// 许可检查之后：行、存储目录，以及 createDomain 提交后交给 Environment 的组与域
		insertDomain(5, "branch", 1, 50, 5);
		DocumentStorage.createStorage("branch");
		request(loginAsAdministrator());
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			EntityManager em = ctx.getEntityManager();
			// Covers exactly the three groups `insertDomain` wrote for domain 5: 50, 51 and 52.
			for (long g = 50; g <= 52; g++) {
				Environment.instance().updateGroup(em.find(Group.class, g), SystemAction.CREATE_ACTION);
			}
			Environment.instance().updateDomain(em.find(Domain.class, 5L), SystemAction.CREATE_ACTION);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
		DomainService.setDomainProperty(5, "mail.host", "m1");
		assertEquals("m1", DomainService.getDomainProperty(5, "mail.host"));

		// "sub" is already domain 2's name, so the rename is refused with `DNSError`.
		Domain change = new Domain(5);
		change.setName("sub");
		try {
			service.modifyDomain(change, null);
			fail("duplicate name");
		} catch (BusinessException e) {
			assertEquals("Domain.DNSError", e.getCode());
		}
		change.setName("branch2");
		change.setNote("分支");
		// The rename carries over to main group 50, and the given XML replaces the domain's
		// config.
		service.modifyDomain(change, "<config><a/></config>");
		assertEquals("branch2", sqlValue("select Name_TX from CORE_Group where id = 50"));
		assertEquals("<config><a/></config>", sqlValue("select c.ConfigXML_CB from CORE_DomainCfg c, CORE_Domain d"
				+ " where c.id = d.config_fk and d.id = 5"));
		Document tree = DocumentHelper.parseText(service.getDomainTree());
		assertNotNull(tree.asXML(), tree.selectSingleNode("/domain/domain[@id='5'][@name='branch2'][@label='分支']"));

		// Removal sets state 2 and renames the domain to a name starting with "branch2_". It moves
		// main group 50 under group 17, gives the storage directory the new name, and drops the
		// domain from its parent's children.
		service.removeDomain(5);
		String removed = (String) sqlValue("select Name_TX from CORE_Domain where id = 5 and State_NR = 2");
		assertTrue(removed, removed.startsWith("branch2_"));
		assertEquals(17L, sqlValue("select Parent_ID from CORE_Group where id = 50"));
		assertTrue(new File(appDir, "docroot/" + removed).isDirectory());
		for (Domain d : service.getChildren(1)) {
			assertTrue("removed domain still a child of its parent", d.getId() != 5);
		}
	}

	@Test
	public void domainConfigAndProperties() throws Exception {
		request(loginAsAdministrator());
		DomainService service = new DomainService();
		// Id 0 resolves to the caller's own domain: after `setDomainConfig(0, ...)`, both domain
		// 1's cached config and its database row hold the new XML.
		assertEquals("<config></config>", service.getDomainConfig(0));
		service.setDomainConfig(0, "<config><mail/></config>");
		assertEquals("<config><mail/></config>", service.getDomainConfig(1));
		assertEquals("<config><mail/></config>", sqlValue("select ConfigXML_CB from CORE_DomainCfg where id = 1"));
		assertNotNull(Environment.instance().getDomainConfiguration(1).getDocument().selectSingleNode("/config/mail"));

		// 一个还没有属性表的域（直接插入、未进缓存）：读为 null，第一次设置即保存
		insertDomain(6, "spare", 1, 60, 5);
		assertNull(DomainService.getDomainProperty(6, "mail.host"));
		DomainService.setDomainProperty(6, "mail.host", "m1");
		assertEquals("m1", DomainService.getDomainProperty(6, "mail.host"));
		assertEquals("m1", sqlValue("select Value_TX from CORE_DomainProperty where Domain_ID = 6"));
		DomainService.setDomainProperty(1, "mail.host", "a");
		// Setting the same name twice keeps one row; the concatenated values are "b", not "a,b".
		DomainService.setDomainProperty(1, "mail.host", "b");
		assertEquals("b", DomainService.getDomainProperty(1, "mail.host"));
		assertEquals("b", sqlValue("select group_concat(Value_TX) from CORE_DomainProperty where Domain_ID = 1 and Name_TX = 'mail.host'"));
		// 同一前缀（mail.）的属性整体替换：未再给出的 mail.host 被删除
		DomainService.setDomainProperties(Collections.singletonMap("mail.port", "25"));
		assertEquals(Collections.singletonMap("mail.port", "25"), DomainService.getDomainProperties());
		assertNull(sqlValue("select id from CORE_DomainProperty where Domain_ID = 1 and Name_TX = 'mail.host'"));
		// The server map's "server" entry holds the current domain's properties. Each other entry
		// equals what `getExtensionProperties` returns for that name, and an unknown name gives
		// null.
		assertEquals("25", DomainService.getServerProperties().get("server").get("mail.port"));
		assertEquals(DomainService.getExtensionProperties("workflow"), DomainService.getServerProperties().get("workflow"));
		assertNull(DomainService.getExtensionProperties("none"));

		// Reads `QueryService`'s private static key by reflection so the test can encrypt exactly
		// as a remote client would.
		Field key = QueryService.class.getDeclaredField("key");
		key.setAccessible(true);
		String sent = transport("report.title=月报", (String) key.get(null));
		// Strips the `${` and `}` wrapper and passes only the Base64 part.
		DomainService.updateSystemProperty(sent.substring(2, sent.length() - 1));
		assertEquals("月报", Environment.instance().getSystemProperty("report.title"));
	}

	static Set<Long> ids(Iterable<Group> groups) {
		Set<Long> ids = new HashSet<Long>();
		for (Group g : groups) {
			ids.add(g.getId());
		}
		return ids;
	}
}
