/*
 * Drives DocumentService under logged-in sessions through file and folder operations in the domain
 * storage, checking the results on disk. It also checks the refusal messages for existing targets,
 * missing sources and paths leading out of the storage. The lock tests switch the bound session
 * between users. They show that a lock stays with its owner until released or taken by a forced
 * lock, and that an owner name with markup survives in the XML answer. They also show that
 * DocumentManager.lock lets at most one of two racing principals win each path.
 */
package ime.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.framework.Framework;
import ime.TestBase;
import ime.document.services.DocumentService;
import ime.security.entity.Principal;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * J35：DocumentService 在登录用户所在域的存储目录（根域 docroot/rootdm）中操作文件与目录。
 */
public class DocumentServiceTest extends TestBase {

	/**
	 * One instance serves every test; each call acts as whichever session request(...) bound last.
	 */
	private static final DocumentService service = new DocumentService();

	@Test
	public void filesAndFoldersInDomainStorage() throws Exception {
		request(loginAsAdministrator());
		File dir = new File(appDir, "docroot/rootdm/d1");
		// The returned web path starts with the application name; toAbsolutePath maps it back to
		// the disk path under the application directory.
		assertEquals("/ime/docroot/rootdm/d1/a.txt", service.createFile("d1", "a.txt", "甲"));
		String absolute = Framework.instance().getApplicationPath() + "/docroot/rootdm/d1/a.txt";
		assertEquals(absolute, DocumentStorage.toAbsolutePath("/ime/docroot/rootdm/d1/a.txt"));
		// 部署在根上下文（应用名为空）时 web 路径不带应用名，也要能换回磁盘路径
		Framework.instance().setApplicationName("");
		try {
			assertEquals(absolute, DocumentStorage.toAbsolutePath(service.createFile("d1", "a.txt", "甲")));
		} finally {
			Framework.instance().setApplicationName("ime");
		}
		// saveFile overwrites the content, which is then read straight from disk as UTF-8.
		service.saveFile("d1", "a.txt", "乙");
		assertEquals("乙", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
		// Copy a to b, move b to c, rename c to d: a.txt and d.txt remain, both holding the saved
		// content.
		service.copyFile("d1", "a.txt", "b.txt");
		service.moveFile("d1", "b.txt", "c.txt");
		service.rename("d1", "c.txt", "d.txt");
		// createFolder makes the intermediate sub folder too, and moveFolder carries x along into
		// sub2.
		service.createFolder("d1", "sub/x");
		service.moveFolder("d1", "sub", "sub2");
		assertTrue(new File(dir, "sub2/x").isDirectory());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a.txt", "file");
		expected.put("d.txt", "file");
		expected.put("sub2", "dir");
		// getFileList maps each entry name to file or dir.
		assertEquals(expected, service.getFileList("", "d1"));
		assertEquals("乙", new String(Files.readAllBytes(new File(dir, "d.txt").toPath()), StandardCharsets.UTF_8));

		service.deleteFile("d1", "a.txt");
		service.deleteFolder("d1", "sub2");
		expected.remove("a.txt");
		expected.remove("sub2");
		assertEquals(expected, service.getFileList("", "d1"));
		// A folder that does not exist gives null, not an empty map.
		assertEquals(null, service.getFileList("d1", "none"));
	}

	@Test
	public void refusalsAndPathsOutsideTheStorage() throws Exception {
		request(loginAsAdministrator());
		// Saving creates d2 as needed, and b.txt makes the copy target already exist.
		service.saveFile("d2", "a.txt", "x");
		service.saveFile("d2", "b.txt", "y");
		assertRefused("目标文件已经存在。", () -> service.copyFile("d2", "a.txt", "b.txt"));
		assertRefused("原文件不存在。", () -> service.moveFile("d2", "none.txt", "c.txt"));
		assertRefused("路径不合法。", () -> service.saveFile("d2", "../../x.txt", "z"));
		assertRefused("路径不合法。", () -> service.getFileList("..", "rootdm"));
		assertRefused("路径不合法。", () -> service.rename("d2", "a.txt", "../../../x.txt"));
		// The refused traversals wrote nothing outside the storage, and the refused copy left
		// a.txt in place.
		assertFalse(new File(appDir, "docroot/x.txt").exists());
		assertTrue(new File(appDir, "docroot/rootdm/d2/a.txt").exists());
	}

	@Test
	public void lockIsHeldForItsOwner() throws Exception {
		HttpSession admin = loginAsAdministrator();
		HttpSession manager = login("manager", "manager");
		request(admin);
		// The manager's plain lock is then refused with a message naming the holder.
		assertEquals("<checkout result=\"ok\" />", service.lockFile("d3", "a.txt", false));
		request(manager);
		assertTrue(service.lockFile("d3", "a.txt", false).startsWith("<checkout result=\"error\" message=\"文件已被系统管理员于"));
		// The manager's unlock answers ok, yet lockDocument still reports an error, so the
		// administrator's lock remains.
		assertEquals("<checkin result=\"ok\" />", service.unlockFile("d3", "a.txt"));
		assertTrue(service.lockDocument("d3/a.txt", false).contains("error"));
		// 强制锁定（pIsPend）夺过锁，之后原锁定者被拒绝
		assertEquals("<checkout result=\"ok\" />", service.lockFile("d3", "a.txt", true));
		// Once the forced lock passed to the manager, the administrator is refused with a message
		// naming the manager.
		request(admin);
		assertTrue(service.lockFile("d3", "a.txt", false).contains("文件已被配置管理员"));
		request(manager);
		assertEquals("<checkin result=\"ok\" />", service.unlockDocument("d3/a.txt"));
		request(admin);
		assertEquals("<checkout result=\"ok\" />", service.lockFile("d3", "a.txt", false));
	}

	@Test
	public void lockMessageWithMarkupInTheOwnersName() throws Exception {
		// The name is changed before login so the session carries it, then restored; the lock
		// keeps the marked-up name.
		sqlUpdate("update SCRT_Principal set Name_TX=? where LoginId_TX='manager'", "配置\"管理员\" <&>");
		HttpSession manager = login("manager", "manager");
		sqlUpdate("update SCRT_Principal set Name_TX='配置管理员' where LoginId_TX='manager'");
		request(manager);
		assertEquals("<checkout result=\"ok\" />", service.lockFile("d4", "a.txt", false));
		request(loginAsAdministrator());
		// Parsing the answer proves it is well-formed XML, with the quotes, brackets and ampersand
		// escaped in the attribute.
		Element answer = new SAXReader().read(new StringReader(service.lockDocument("d4/a.txt", false))).getRootElement();
		assertTrue(answer.attributeValue("message").startsWith("文件已被配置\"管理员\" <&>于"));
	}

	@Test
	public void onlyOneOfTwoConcurrentLocksSucceeds() throws Exception {
		// The two principals differ only by id; the first keeps its default.
		Principal[] users = { new Principal(), new Principal() };
		users[1].setId(2);
		// won[t][i] records whether thread t got the lock on race/i.
		boolean[][] won = new boolean[2][1000];
		AtomicInteger ready = new AtomicInteger();
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final int me = t;
			threads[t] = new Thread(() -> {
				// Each round both threads add one to ready and spin until it reaches 2*(i+1), e.g.
				// 2 in round 0 and 4 in round 1, so both call lock i together.
				for (int i = 0; i < won[me].length; i++) {
					// 两个线程同时开始每一轮
					for (ready.incrementAndGet(); ready.get() < 2 * (i + 1);) {
					}
					try {
						// An exception leaves won false; losing both is allowed, and only both
						// winning fails below.
						DocumentManager.getInstance().lock("race/" + i, users[me], false);
						won[me][i] = true;
					} catch (Exception e) {
						// 已被另一人锁定
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		for (int i = 0; i < won[0].length; i++) {
			assertFalse("race/" + i, won[0][i] && won[1][i]);
		}
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Call lets the lambdas throw checked exceptions; the AssertionError from fail is not caught
	 * here.
	 */
	private static void assertRefused(String message, Call call) {
		try {
			call.run();
			fail("refused expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
