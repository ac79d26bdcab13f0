/*
 * Checks I18N.getString for system messages (argument filling, an explicit locale, a missing key)
 * and then for an application set. The application entries are written, listed and read back
 * through WorkshopService in one ordered scenario. The scenario covers files written under
 * applications/crm, locale choice from the session attribute, a removal refused without
 * permission, and removal followed by a reload.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ime.TestBase;
import ime.core.i18n.I18N;
import ime.core.i18n.ResourceManager;
import ime.core.services.WorkshopService;
import ime.security.LoginSession;
import ime.security.NoPermissionException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * J37：I18N.getString 取自 i18n.xml（资源集 system）与应用的 applications/&lt;app&gt;/i18n.xml，
 * 应用语言资源经 WorkshopService 设置、列出、读取与删除。
 */
public class I18NTest extends TestBase {

	@Test
	public void messagesAndApplicationLanguageResources() throws Exception {
		HttpSession session = loginAsAdministrator();
		request(session);
		// The argument array fills the message's placeholder, giving the entity name 订单 in the
		// text.
		assertEquals("实体订单没有定义事件处理器，无法处理自定义事件。", I18N.getString("system", "event.0001", new Object[] { "订单" }));
		assertEquals("指定的域不存在。", I18N.getString("zh_CN", "system", "login.0003"));
		// en_US has no entry for this key, so the key itself is returned.
		assertEquals("login.0003", I18N.getString("en_US", "system", "login.0003"));

		// The crm folder is created first so WorkshopService has a place to write crm/i18n.xml.
		File dir = new File(appDir, "docroot/rootdm/applications/crm");
		dir.mkdirs();
		// zh_CN gets title and hint, en_US only title; each item is a map with "key" and "value".
		WorkshopService.setLanguageResourceSet("zh_CN", "crm", items("title", "客户{0}", "hint", "提示"));
		WorkshopService.setLanguageResourceSet("en_US", "crm", items("title", "Customer {0}"));
		// The filter key=title leaves one of the two zh_CN items.
		List<Map<String, String>> list = WorkshopService.getLanguageResourcesList("zh_CN", "crm",
				Collections.singletonMap("key", "title"));
		assertEquals(1, list.size());
		assertEquals("客户{0}", list.get(0).get("value"));
		assertEquals("提示", WorkshopService.getAllLanguageResources("zh_CN").get("crm").get("hint"));
		// The map is keyed by resource set name and holds crm but not the system set.
		assertFalse(WorkshopService.getAllLanguageResources("zh_CN").containsKey("system"));
		String xml = new String(Files.readAllBytes(new File(dir, "i18n.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<Item key=\"title\">客户{0}</Item>"));

		// 按当前语言取应用资源：默认 system.locale（zh_CN），会话的 _Locale 优先
		assertEquals("客户甲", I18N.getString("crm", "title", (Object) "甲"));
		// Setting the session's locale attribute and starting a new request switches lookups
		// without an explicit locale to the en_US set.
		session.setAttribute(LoginSession.LOCALE, "en_US");
		request(session);
		assertEquals("Customer A", I18N.getString("crm", "title", (Object) "A"));

		// 删除一个键（所有语言），重新装入后从文件再找到其余的；没有工作台编辑权限的用户不能删除
		request(login("backuser", "backuser"));
		try {
			WorkshopService.removeLanguageResource("crm", "title");
			fail("backuser may not remove a language resource");
		} catch (NoPermissionException e) {
			// Checked inside the catch: the refused removal left title in place.
			assertEquals("客户甲", I18N.getString("zh_CN", "crm", "title", (Object) "甲"));
		}
		request(session);
		WorkshopService.removeLanguageResource("crm", "title");
		// After the reload, the removed title resolves to its own key while hint is still read
		// from the zh_CN file.
		ResourceManager.getInstance().reload();
		assertEquals("title", I18N.getString("crm", "title"));
		assertEquals("提示", I18N.getString("zh_CN", "crm", "hint"));
	}

	/**
	 * Turns key, value pairs into item maps; an odd number of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static List<Map<String, String>> items(String... kv) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < kv.length; i += 2) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("key", kv[i]);
			item.put("value", kv[i + 1]);
			list.add(item);
		}
		return list;
	}
}
