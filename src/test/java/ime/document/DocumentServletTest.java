/*
 * Drives the document servlet as a container would. initServlet finds the class mapped to
 * /document in web.xml, creates and initialises it, and logs in an administrator. get and upload
 * build parameter maps or a multipart body. call passes them through reflective proxies for the
 * request and response, gathers writer and stream output and headers, and ok parses the XML answer
 * and requires state OK. The static session field chooses the user for each call, so tests that
 * switch it must restore it. The last test works on the repository sessions and the XA transaction
 * directly.
 */
package ime.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ime.TestBase;
import ime.core.servlet.DocumentServlet;
import ime.document.jcr.Transaction;
import ime.document.jcr.XidFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.ReadListener;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.xa.Xid;

import org.apache.jackrabbit.api.XASession;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J36：文档库经 web.xml 中映射到 /document 的 servlet 调用（请求与响应如容器所给），
 * 仓库为 Web 应用下的 Jackrabbit 1.6（docroot/jcr_repository）。路径相对于共享根目录。
 */
public class DocumentServletTest extends TestBase {

	/**
	 * Created once per class; every test sends its requests through this instance.
	 */
	private static Servlet servlet;
	/**
	 * Session bound and handed to the request proxy on each call; tests swap it to act as another
	 * user.
	 */
	private static HttpSession session;
	/**
	 * Headers from the latest call only; call clears it first.
	 */
	private static Map<String, String> headers = new HashMap<String, String>();

	/** 按 web.xml 找到 /document 的 servlet 类，像容器一样建立并初始化它。 */
	@BeforeClass
	public static void initServlet() throws Exception {
		Element app = new SAXReader().read(new File(appDir, "WEB-INF/web.xml")).getRootElement();
		String name = null, cls = null;
		// If several mappings use /document, the last one read wins.
		for (Object o : app.elements("servlet-mapping")) {
			if ("/document".equals(((Element) o).elementTextTrim("url-pattern"))) {
				name = ((Element) o).elementTextTrim("servlet-name");
			}
		}
		for (Object o : app.elements("servlet")) {
			if (((Element) o).elementTextTrim("servlet-name").equals(name)) {
				cls = ((Element) o).elementTextTrim("servlet-class");
			}
		}
		// Built through its no-argument constructor, as a container would.
		servlet = (Servlet) Class.forName(cls).getDeclaredConstructor().newInstance();
		// The empty map makes every config method return null, so the servlet starts with no init
		// parameters.
		servlet.init(proxy(ServletConfig.class, new HashMap<String, Object>()));
		session = loginAsAdministrator();
	}

	@Test
	public void documentLibraryOverHttp() throws Exception {
		// Uploading to folder / creates a.txt; its first version later shows as 1.0.
		assertEquals("a.txt", ok(upload("a.txt", "v1", "pathname", "/")).element("file").attributeValue("name"));
		assertNotNull(ok(get("action", "getChildren", "pathname", "/")).selectSingleNode("file[@name='a.txt']"));
		assertEquals("text/plain", ok(get("action", "getFileXml", "pathname", "a.txt")).element("file").attributeValue("mimeType"));

		// 签出并下载，签出期间上传同名文件覆盖内容，再以上传签入：新版本带注释，签出者被清除
		assertEquals("v1", get("action", "download", "pathname", "a.txt", "checkout", "true"));
		// The checkout download marks the file checked out, with the administrator as lock owner.
		Element file = ok(get("action", "getFileXml", "pathname", "a.txt")).element("file");
		assertEquals("true", file.attributeValue("checkedout"));
		assertTrue(file.attributeValue("lockOwner").startsWith("administrator@"));
		// The size is the byte count of the new content: v1 (2) plus a space (1) plus overwritten
		// (11) gives 14.
		assertEquals("14", ok(upload("a.txt", "v1 overwritten", "pathname", "/")).element("file").attributeValue("size"));
		assertEquals("v1 overwritten", get("action", "download", "pathname", "a.txt"));
		// Version 1.0 still holds v1, so the overwrite during checkout changed only the working
		// content.
		assertEquals("v1", get("action", "download", "pathname", "a.txt", "versionId", "1.0"));
		// Uploading to the file path with checkin=true stores a new version with the comment and
		// clears both the checkout and the lock.
		ok(upload("a.txt", "v2", "pathname", "a.txt", "checkin", "true", "comment", "第二版"));
		file = ok(get("action", "getFileXml", "pathname", "a.txt")).element("file");
		assertEquals(null, file.attributeValue("checkedout"));
		assertEquals(null, file.attributeValue("locked"));
		Element history = ok(get("action", "getVersionHistory", "pathname", "a.txt"));
		// Two versions: 1.0 and the one checked in, which is marked as the actual version.
		assertEquals(2, history.elements("version").size());
		Element last = (Element) history.elements("version").get(1);
		assertEquals("第二版", last.attributeValue("versionComment"));
		assertEquals("true", last.attributeValue("actual"));
		assertEquals("v2", get("action", "download", "pathname", "a.txt", "versionId", last.attributeValue("name")));

		// 签出后取消：内容回到签出前的版本
		get("action", "download", "pathname", "a.txt", "checkout", "true");
		// The draft replaces the working content until cancelCheckout restores the last checked-in
		// version.
		ok(upload("a.txt", "draft", "pathname", "/"));
		file = ok(get("action", "cancelCheckout", "pathname", "a.txt")).element("file");
		assertEquals("v2", get("action", "download", "pathname", "a.txt"));
		assertEquals(null, file.attributeValue("checkedout"));
		assertEquals(null, file.attributeValue("locked"));

		// The lock action sets the locked attribute with true and removes it with false.
		assertEquals("true", ok(get("action", "lock", "pathname", "a.txt", "lock", "true")).element("file").attributeValue("locked"));
		assertEquals(null, ok(get("action", "lock", "pathname", "a.txt", "lock", "false")).element("file").attributeValue("locked"));

		// After creating and renaming the folder and removing the file, the root lists only folder
		// f2.
		assertEquals("f1", ok(get("action", "createFolder", "parentFolder", "/", "name", "f1")).element("folder").attributeValue("name"));
		ok(get("action", "rename", "pathname", "f1", "name", "f2"));
		ok(get("action", "remove", "pathname", "a.txt"));
		Element children = ok(get("action", "getChildren", "pathname", "/"));
		assertNull(children.selectSingleNode("file[@name='a.txt']"));
		assertEquals("f2", children.element("folder").attributeValue("name"));
	}

	@Test
	public void checkinRefusalsAndLargeDownload() throws Exception {
		// Twenty thousand lines make a large body; being ASCII, its character count equals the
		// Content-Length bytes.
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 20000; i++) {
			big.append("line ").append(i).append('\n');
		}
		ok(upload("b.txt", big.toString(), "pathname", "/"));
		assertEquals(big.toString(), get("action", "download", "pathname", "b.txt"));
		assertEquals(String.valueOf(big.length()), headers.get("Content-Length"));
		// Checking in without a checkout is refused through a ServletException carrying the
		// message.
		assertRefused("文档未签出。", () -> upload("b.txt", "x", "pathname", "b.txt", "checkin", "true"));
		get("action", "download", "pathname", "b.txt", "checkout", "true");
		// The admin session is kept so it can be restored once the manager's attempts are done.
		HttpSession admin = session;
		HttpSession manager = login("manager", "manager");
		session = manager;
		assertRefused("您无权签入由其他用户签出的文档。", () -> upload("b.txt", "x", "pathname", "b.txt", "checkin", "true"));
		// Here the refusal is not thrown; it comes back as an answer in the Error state.
		String answer = get("action", "cancelCheckout", "pathname", "b.txt");
		assertTrue(answer, answer.startsWith("<result state=\"Error\" >") && answer.contains("您无权取消签出由其他用户签出的文档。"));
		session = admin;
		ok(get("action", "cancelCheckout", "pathname", "b.txt"));
		// 未签出的文档：取消签出什么也不做
		session = manager;
		// With nothing checked out, even another user's cancel is answered OK.
		ok(get("action", "cancelCheckout", "pathname", "b.txt"));
		// Restored because JUnit does not fix test order here, and other tests expect the
		// administrator.
		session = admin;
	}

	@Test
	public void markupInNamesKeywordsAndComments() throws Exception {
		// Quotes, angle brackets, ampersand and apostrophe must survive in file names, keywords,
		// comments and folder names.
		String text = "a \"b\" <c> & 'd'";
		Element file = ok(upload("x&<y>.txt", "v1", "pathname", "m", "keywords", text)).element("file");
		assertEquals("x&<y>.txt", file.attributeValue("name"));
		assertEquals(text, file.attributeValue("keywords"));
		get("action", "download", "pathname", "m/x&<y>.txt", "checkout", "true");
		ok(upload("x&<y>.txt", "v2", "pathname", "m/x&<y>.txt", "checkin", "true", "comment", text));
		Element history = ok(get("action", "getVersionHistory", "pathname", "m/x&<y>.txt"));
		assertEquals(text, ((Element) history.elements("version").get(1)).attributeValue("versionComment"));
		assertEquals("R&D <x>", ok(get("action", "createFolder", "parentFolder", "m", "name", "R&D <x>")).element("folder").attributeValue("name"));
		// Folder m holds the uploaded file and the new folder, hence 2 children.
		assertEquals(2, ok(get("action", "getChildren", "pathname", "m")).elements().size());
		// Removing m takes the file and folder inside it along.
		ok(get("action", "remove", "pathname", "m"));
	}

	@Test
	public void transactionKeepsItsIdAndReportsAConflict() throws Exception {
		// Reading the ids twice must give equal bytes.
		Xid xid = XidFactory.createXid();
		assertArrayEquals(xid.getGlobalTransactionId(), xid.getGlobalTransactionId());
		assertArrayEquals(xid.getBranchQualifier(), xid.getBranchQualifier());
		// 两个会话改同一文档的关键字，事务中的一方在另一方保存之后提交：提交须报错，不能当作已提交
		String uuid = ok(upload("t.txt", "v1", "pathname", "/")).element("file").attributeValue("uuid");
		// Two repository sessions, logged in with empty passwords; only the first runs inside the
		// transaction.
		Session first = DocumentServlet.getRepository().login(new SimpleCredentials("first", new char[0]));
		Session second = DocumentServlet.getRepository().login(new SimpleCredentials("second", new char[0]));
		try {
			Transaction trans = new Transaction((XASession) first);
			trans.start();
			// The first session saves inside the open transaction, then the second saves the same
			// property outside it, so the commit must conflict.
			first.getNodeByUUID(uuid).setProperty("ime:keywords", "first");
			first.save();
			second.getNodeByUUID(uuid).setProperty("ime:keywords", "second");
			second.save();
			trans.end();
			try {
				trans.commit();
				fail("conflict expected");
			} catch (Exception e) {
				// Rolling back after the failed commit releases the transaction before the
				// sessions log out.
				trans.rollback();
			}
		} finally {
			first.logout();
			second.logout();
		}
	}

	/**
	 * Only ServletException is caught; any other exception, or the AssertionError from fail,
	 * reaches the test.
	 */
	private static void assertRefused(String message, Callable<String> call) throws Exception {
		try {
			call.call();
			fail("refused expected: " + message);
		} catch (ServletException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static Element ok(String answer) throws Exception {
		// On failure the assertion message is the whole answer, making the servlet's error text
		// visible.
		Element result = new SAXReader().read(new StringReader(answer)).getRootElement();
		assertEquals(answer, "OK", result.attributeValue("state"));
		return result;
	}

	/** 普通请求，参数对 name,value,...；root 为 share。返回响应正文。 */
	private static String get(String... params) throws Exception {
		Map<String, Object> req = new HashMap<String, Object>();
		Map<String, String> map = new HashMap<String, String>();
		// root=share is put first, so a root passed in params would replace it.
		map.put("root", "share");
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		req.put("getParameter", map);
		return call(req);
	}

	/** multipart/form-data 上传（cos 解析），参数对 name,value,... */
	private static String upload(String fileName, String content, String... params) throws Exception {
		// The parts are root, then the params, then the file as text/plain, each opened by
		// --BOUNDARY and closed by --BOUNDARY--. Written as UTF-8 so Chinese comments and
		// marked-up names pass as bytes.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder("--BOUNDARY\r\nContent-Disposition: form-data; name=\"root\"\r\n\r\nshare\r\n");
		for (int i = 0; i < params.length; i += 2) {
			sb.append("--BOUNDARY\r\nContent-Disposition: form-data; name=\"").append(params[i]).append("\"\r\n\r\n")
					.append(params[i + 1]).append("\r\n");
		}
		sb.append("--BOUNDARY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
				.append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--BOUNDARY--\r\n");
		body.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("getContentType", "multipart/form-data; boundary=BOUNDARY");
		// The length is in bytes of the encoded body, not characters.
		req.put("getContentLength", body.size());
		req.put("getInputStream", new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				// Reports the body finished once no bytes remain in the buffer.
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(ReadListener l) {
			}
		});
		return call(req);
	}

	private static String call(Map<String, Object> req) throws Exception {
		// The session is bound for the service code and also returned by the request's getSession.
		request(session);
		req.put("getSession", session);
		StringWriter text = new StringWriter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Map<String, Object> res = new HashMap<String, Object>();
		headers.clear();
		// addHeader and setHeader share one map, so a later value for the same name replaces the
		// earlier one.
		res.put("addHeader", headers);
		res.put("setHeader", headers);
		res.put("getWriter", new PrintWriter(text, true));
		res.put("getOutputStream", new ServletOutputStream() {
			public void write(int b) {
				bytes.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener l) {
			}
		});
		servlet.service(proxy(HttpServletRequest.class, req), proxy(HttpServletResponse.class, res));
		// Writer text and stream bytes are joined, since the servlet may answer through either
		// one.
		return text.toString() + bytes.toString("UTF-8");
	}

	/** 按方法名取值的代理；值为表时取参数（getParameter）或记下头（addHeader）；其余返回空或零。 */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Object> values) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> {
			Object v = values.get(m.getName());
			// A map answers by argument count: two arguments store a pair, as setHeader(name,
			// value) does; one reads a value, as getParameter(name) does.
			if (v instanceof Map) {
				return a.length == 2 ? ((Map<Object, Object>) v).put(a[0], a[1]) : ((Map<?, ?>) v).get(a[0]);
			}
			if (v != null || !m.getReturnType().isPrimitive()) {
				return v;
			}
			// A missing primitive result becomes false, 0L or int 0; getContentLength, for
			// example, returns the int body size when it is set.
			return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == long.class ? (Object) 0L : (Object) 0;
		});
	}
}
