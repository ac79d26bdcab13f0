/*
 * Exercises the dictionary and form-definition services against groups, dictionary values, a child
 * domain and its user. These rows are inserted directly in `@BeforeClass`, after which
 * `Environment` is reinitialized so its cache holds them. The dictionary test shows a child domain
 * saving its own copies of inherited values and writing them to its storage directory. The undo
 * test changes the cache inside a manually begun transaction and calls `undoSavedAction`. The form
 * test covers attribute create, modify, encrypt, XML output and removal. Every service call is
 * preceded by `request(session)`, as for one remote call.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.TestBase;
import ime.core.entity.Dictionary;
import ime.core.entity.FormAttribute;
import ime.core.entity.Group;
import ime.core.services.DictionaryService;
import ime.core.services.FormDefinitionService;
import ime.core.services.GroupService;
import ime.security.LoginSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J19 字典（子域继承父域的值，dictionary.xml 写入域存储）与 J20 表单定义（formdifintion.xml）。
 */
public class DictionaryAndFormTest extends TestBase {

	/**
	 * JUnit creates a new test instance per method, so each test gets fresh service objects.
	 */
	private final DictionaryService dicts = new DictionaryService();
	private final FormDefinitionService forms = new FormDefinitionService();

	/** 子域 sub（License 拒绝 createDomain，直接插入）及其有 Dictionary.setValue 权限的用户 subuser；字典与表单分组。 */
	@BeforeClass
	public static void rows() throws Exception {
		// The config row must exist before the domain row that points to it through `config_fk =
		// 2`.
		sqlUpdate("insert into CORE_DomainCfg (id, ConfigXML_CB) values (2, '<config></config>')");
		// Domain 2 has parent 1, main group 20 and storage `subdm`; the dictionary XML generated
		// for `subuser` is later read from `docroot/subdm`.
		sqlUpdate("insert into CORE_Domain (id, SystemPermission_NR, Name_TX, Uid_TX, State_NR, Storage_TX, Parent_ID, MainGroup_ID,"
				+ " config_fk, CreateTime_DT, UpdateTime_DT) values (2, 0, 'sub', 'sub-uid', 0, 'subdm', 1, 20, 2, NOW(), NOW())");
		group(20, "sub", 5, 0, null, 2);
		long user = insertPrincipal("subuser", 20);
		// `insertPrincipal` always uses domain 1, so the user is moved into domain 2 afterwards.
		// Its password is the hash of "subuser", which makes `login("subuser", "subuser", "sub")`
		// work.
		sqlUpdate("update SCRT_Principal set Domain_ID = 2 where id = ?", user);
		sqlUpdate("insert into SCRT_Role (id, SystemPermission_NR, Name_TX, Group_ID, Domain_ID, CreateTime_DT, UpdateTime_DT)"
				+ " values (10, 0, 'dict', 20, 2, NOW(), NOW())");
		// Links `subuser` to role 10, whose single permission row is added next.
		sqlUpdate("insert into SCRT_PrincipalRole (Principal_ID, Role_ID) values (?, 10)", user);
		sqlUpdate("insert into SCRT_Permission (Role_ID, Resource_ID, Action_ID, Access_TX) values (10, 102, 5, 'Y')");
		group(30, "基础", 7, 5, null, 1);
		// Group 31's value supplies the `default` attribute that is later asserted as "red" in the
		// generated dictionary XML.
		group(31, "颜色", 30, 5, "type=String%~%default=red", 1);
		group(40, "人事", 8, 6, null, 1);
		// Group 41's value is copied verbatim into the form's `file` attribute in the form XML.
		group(41, "请假单", 40, 6, "type=leave,default=a", 1);
		// Red and green are enabled and grey is not. So `getDictionaryValues(31, true)` returns
		// three values, while a query with `false` returns only red and green.
		for (Object[] v : new Object[][] { { 1, 1, "红", "red" }, { 2, 1, "绿", "green" }, { 3, 0, "灰", "grey" } }) {
			sqlUpdate("insert into CORE_Dict (OrderNo_NR, Enable_YN, Label_TX, StringVal_NR, NumberVal_NR, Group_ID, Domain_ID)"
					+ " values (?, ?, ?, ?, 0, 31, 1)", v);
		}
		// `Environment` was loaded at start-up, before these rows existed.
		Environment.reinitialize(); // 如同带着这些行重新启动
	}

	private static void group(long id, String name, long parent, int memberType, String value, long domain)
			throws Exception {
		sqlUpdate("insert into CORE_Group (id, SystemPermission_NR, Name_TX, Parent_ID, MemberType_NR, HasChildren_YN,"
				+ " PriValue_TX, Domain_ID, CreateTime_DT, UpdateTime_DT) values (?, 3, ?, ?, ?, 0, ?, ?, NOW(), NOW())",
				id, name, parent, memberType, value, domain);
	}

	private static List<String> labels(List<?> values) {
		List<String> r = new ArrayList<String>();
		for (Object d : values) {
			// Accepts both XPath attribute nodes and `Dictionary` entities, so database values and
			// XML output compare as the same label lists.
			r.add(d instanceof Node ? ((Node) d).getText() : ((Dictionary) d).getLabel());
		}
		return r;
	}

	private Document xml(String storage, String file) throws Exception {
		return new SAXReader().read(new File(appDir, "docroot/" + storage + "/" + file));
	}

	@Test
	public void dictionariesInheritedAndWritten() throws Exception {
		HttpSession admin = loginAsAdministrator();
		request(admin);
		assertTrue(dicts.getDictionaryTypes().contains(Environment.instance().getGroup(30)));
		request(admin);
		Group color = dicts.getDictionaries(30).iterator().next();
		assertEquals("颜色", color.getName());
		request(admin);
		assertEquals(3, dicts.getDictionaryValues(31, true).size());

		HttpSession sub = newSession();
		request(sub);
		new LoginSession().login("subuser", "subuser", "sub");
		request(sub);
		List<Dictionary> values = dicts.getDictionaryValues(31, false);
		assertEquals("[红, 绿]", labels(values).toString());
		// 子域改写继承来的值：保存为子域自己的值，父域的行不变
		values.get(1).setLabel("深绿");
		Dictionary blue = new Dictionary();
		blue.setLabel("蓝");
		blue.setStringValue("blue");
		blue.setEnable(true);
		blue.setOrderNo(3);
		values.add(blue);
		request(sub);
		dicts.setDictionaryValue(31, values);
		assertEquals(3L, sqlValue("select count(*) from CORE_Dict where Domain_ID = 2"));
		assertEquals("绿", sqlValue("select Label_TX from CORE_Dict where Domain_ID = 1 and StringVal_NR = 'green'"));
		request(sub);
		values = dicts.getDictionaryValues(31, false);
		assertEquals("[红, 深绿, 蓝]", labels(values).toString());
		// Red is dropped and the list saved again, leaving two domain 2 rows. The inherited red
		// does not reappear, neither in the count nor in the XML below.
		values.remove(0);
		request(sub);
		dicts.setDictionaryValue(31, values);
		assertEquals(2L, sqlValue("select count(*) from CORE_Dict where Domain_ID = 2"));
		request(sub);
		// Writes into the current user's domain storage, here `subdm`.
		dicts.generateXml();
		Document doc = xml("subdm", DictionaryService.DICTIONARY_FILE);
		assertEquals("[深绿, 蓝]", labels(doc.selectNodes("//type[@name='基础']/entry[@name='颜色']/value/@label")).toString());
		assertEquals("red", doc.valueOf("//entry[@name='颜色']/@default"));

		request(admin);
		Dictionary white = new Dictionary();
		white.setLabel("白");
		white.setStringValue("white");
		white.setEnable(true);
		// Created while logged in as administrator, so the value is stored in domain 1.
		long id = dicts.createDictionaryValue(31, white).getId();
		assertEquals(1L, sqlValue("select Domain_ID from CORE_Dict where id = ?", id));
		white.setLabel("纯白");
		request(admin);
		dicts.modifyDictionaryValue(white);
		assertEquals("纯白", sqlValue("select Label_TX from CORE_Dict where id = ?", id));
		request(admin);
		// Writes domain 1's dictionary file, which is read from the `rootdm` storage.
		dicts.generateDomainXml(1);
		assertEquals("纯白", xml("rootdm", DictionaryService.DICTIONARY_FILE).valueOf("//value[@value='white']/@label"));
		request(admin);
		dicts.removeDictionaryValue(id);
		assertNull(sqlValue("select id from CORE_Dict where id = ?", id));
	}

	/** 会话回滚时 undoSavedAction 撤销缓存的改动：改写的字典值复原，先建后改的组按相反的次序撤销。 */
	@Test
	public void undoRestoresTheCache() throws Exception {
		request(loginAsAdministrator());
		Environment env = Environment.instance();
		// Looks the value up by the `type.entry` path, the string value and the domain id.
		long grey = env.getDictionary("基础.颜色", "grey", 1L).getId();
		long id;
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			// The transaction is begun by hand, so the modifications below happen within one open
			// unit that `undoSavedAction` can revert.
			ctx.getEntityManager().getTransaction().begin();
			Dictionary silver = new Dictionary();
			silver.setId(grey);
			silver.setLabel("银");
			silver.setStringValue("silver");
			dicts.modifyDictionaryValue(silver);
			assertEquals("银", env.getDictionary("基础.颜色", "silver", 1L).getLabel());
			Group g = GroupServiceTest.group("undo");
			id = new GroupService().createGroup(30, g).getId();
			g.setName("undone");
			new GroupService().modifyGroup(g);
			// Must run before `closeSession`. Afterwards grey has its old label again, silver is
			// gone, and the created-then-renamed group is absent from the cache.
			env.undoSavedAction();
		} finally {
			// Releases the session context even when an assertion inside fails.
			EntityManagerUtil.closeSession(ctx);
		}
		assertEquals("灰", env.getDictionary("基础.颜色", "grey", 1L).getLabel());
		assertNull(env.getDictionary("基础.颜色", "silver", 1L));
		assertNull(env.getGroup(id));
	}

	@Test
	public void formDefinitionsAndAttributes() throws Exception {
		HttpSession admin = loginAsAdministrator();
		request(admin);
		assertTrue(forms.getFormTypes().contains(Environment.instance().getGroup(40)));
		request(admin);
		assertEquals("请假单", forms.getFormDefinitions(40).iterator().next().getName());

		FormAttribute days = new FormAttribute();
		days.setName("days");
		days.setLabel("天数");
		days.setType(1);
		request(admin);
		long id = forms.createFormAttribute(41, days).getId();
		request(admin);
		// Group 31 is a dictionary entry, not a form, so attaching a form attribute to it is
		// refused with `GroupNotMatch`.
		ResourceServiceTest.assertRefused("FormDefinition.GroupNotMatch", () -> forms.createFormAttribute(31, new FormAttribute()));
		days.setLabel("请假天数");
		request(admin);
		forms.modifyFormAttribute(days);
		request(admin);
		forms.setEncrypt(id, true);
		request(admin);
		List<FormAttribute> attrs = forms.getFormAttributes(41);
		assertEquals(1, attrs.size());
		assertEquals("请假天数", attrs.get(0).getLabel());
		assertTrue(attrs.get(0).isEncrypt());

		request(admin);
		// Attribute type 1 appears as "number" in the generated XML, and the encrypt flag set
		// above appears as "true".
		forms.generateXml(0);
		Document doc = xml("rootdm", FormDefinitionService.FORM_DIFITION_FILE);
		assertEquals("type=leave,default=a", doc.valueOf("//type[@name='人事']/form[@name='请假单']/@file"));
		assertEquals("number", doc.valueOf("//form[@name='请假单']/attribute[@name='days']/@type"));
		assertEquals("true", doc.valueOf("//form[@name='请假单']/attribute[@name='days']/@encrypt"));

		request(admin);
		forms.removeFormAttribute(id);
		assertNull(sqlValue("select id from CORE_FormAttribute where id = ?", id));
	}
}
