package ime.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ime.TestBase;
import ime.document.services.DocumentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * J35：DocumentService 在登录用户所在域的存储目录（根域 docroot/rootdm）中操作文件与目录。
 */
public class DocumentServiceTest extends TestBase {

	private static final DocumentService service = new DocumentService();

	@Test
	public void filesAndFoldersInDomainStorage() throws Exception {
		request(loginAsAdministrator());
		File dir = new File(appDir, "docroot/rootdm/d1");
		assertEquals("/ime/docroot/rootdm/d1/a.txt", service.createFile("d1", "a.txt", "甲"));
		service.saveFile("d1", "a.txt", "乙");
		assertEquals("乙", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
		service.copyFile("d1", "a.txt", "b.txt");
		service.moveFile("d1", "b.txt", "c.txt");
		service.rename("d1", "c.txt", "d.txt");
		service.createFolder("d1", "sub/x");
		service.moveFolder("d1", "sub", "sub2");
		assertTrue(new File(dir, "sub2/x").isDirectory());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a.txt", "file");
		expected.put("d.txt", "file");
		expected.put("sub2", "dir");
		assertEquals(expected, service.getFileList("", "d1"));
		assertEquals("乙", new String(Files.readAllBytes(new File(dir, "d.txt").toPath()), StandardCharsets.UTF_8));

		service.deleteFile("d1", "a.txt");
		service.deleteFolder("d1", "sub2");
		expected.remove("a.txt");
		expected.remove("sub2");
		assertEquals(expected, service.getFileList("", "d1"));
		assertEquals(null, service.getFileList("d1", "none"));
	}

	@Test
	public void refusalsAndPathsOutsideTheStorage() throws Exception {
		request(loginAsAdministrator());
		service.saveFile("d2", "a.txt", "x");
		service.saveFile("d2", "b.txt", "y");
		assertRefused("目标文件已经存在。", () -> service.copyFile("d2", "a.txt", "b.txt"));
		assertRefused("原文件不存在。", () -> service.moveFile("d2", "none.txt", "c.txt"));
		assertRefused("路径不合法。", () -> service.saveFile("d2", "../../x.txt", "z"));
		assertRefused("路径不合法。", () -> service.getFileList("..", "rootdm"));
		assertRefused("路径不合法。", () -> service.rename("d2", "a.txt", "../../../x.txt"));
		assertFalse(new File(appDir, "docroot/x.txt").exists());
		assertTrue(new File(appDir, "docroot/rootdm/d2/a.txt").exists());
	}

	@Test
	public void lockIsHeldForItsOwner() throws Exception {
		HttpSession admin = loginAsAdministrator();
		HttpSession manager = login("manager", "manager");
		request(admin);
		assertEquals("<checkout result=\"ok\" />", service.lockFile("d3", "a.txt", false));
		request(manager);
		assertTrue(service.lockFile("d3", "a.txt", false).startsWith("<checkout result=\"error\" message=\"文件已被系统管理员于"));
		assertEquals("<checkin result=\"ok\" />", service.unlockFile("d3", "a.txt"));
		assertTrue(service.lockDocument("d3/a.txt", false).contains("error"));
		// 强制锁定（pIsPend）夺过锁，之后原锁定者被拒绝
		assertEquals("<checkout result=\"ok\" />", service.lockFile("d3", "a.txt", true));
		request(admin);
		assertTrue(service.lockFile("d3", "a.txt", false).contains("文件已被配置管理员"));
		request(manager);
		assertEquals("<checkin result=\"ok\" />", service.unlockDocument("d3/a.txt"));
		request(admin);
		assertEquals("<checkout result=\"ok\" />", service.lockFile("d3", "a.txt", false));
	}

	interface Call {
		void run() throws Exception;
	}

	private static void assertRefused(String message, Call call) {
		try {
			call.run();
			fail("refused expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
