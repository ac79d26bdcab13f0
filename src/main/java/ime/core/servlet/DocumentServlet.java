/*
 * Serves a repository-backed document store over HTTP: the first call to getRepository starts a
 * shared TransientRepository and registers the ime node types if they are missing. service stores
 * the request's HTTP session in LoginSession, then sends multipart requests to doUpload and all
 * other requests to a handler chosen by the "action" parameter. Every handler logs into the
 * repository as the current user and resolves a private (.user/<login>) or shared (.share) root
 * under the user's domain folder. It confines the requested path to that root with
 * hasRelativeNode, calls FolderModule or DocumentModule, writes an XML <result> and logs the
 * session out in finally.
 */
package ime.core.servlet;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import ime.core.Environment;
import ime.document.DocumentStorage;
import ime.document.jcr.DocumentModule;
import ime.document.jcr.FolderModule;
import ime.security.LoginSession;
import ime.security.NoPermissionException;
import ime.security.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jackrabbit.api.JackrabbitNodeTypeManager;
import org.apache.jackrabbit.core.TransientRepository;
import org.apache.log4j.Logger;

/**
 * One servlet instance shares the static repository and init session with every other instance,
 * while the two modules and the MIME table belong to the instance.
 */
public class DocumentServlet extends HttpServlet implements Servlet {

	
	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = -5002827183328038238L;

	private static Logger logger = Logger.getLogger(DocumentServlet.class.getName());
	
	/**
	 * Stays null until initRepository succeeds, so each getRepository call retries the startup
	 * while it is null.
	 */
	private static  Repository repository = null;
	
	/**
	 * Held open for the servlet's whole life: a TransientRepository stays started only while at
	 * least one session is logged in, so per-request sessions do not restart it each time.
	 */
	private static Session initSession = null;
	
	/**
	 * JDK table that maps a file name's extension to a content type; only doUpload uses it, when
	 * it creates a new document.
	 */
	private FileNameMap mimeTable = URLConnection.getFileNameMap();
	
	private FolderModule folderModule = new FolderModule();
	
	private DocumentModule documentModule = new DocumentModule();
		
	@Override
	public void init() throws ServletException {
		// getRepository prints and swallows failures from initRepository, so this catch does not
		// see them; init then completes with repository still null, and later requests fail at
		// repository.login.
		try
		{
			getRepository();
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		super.init();
	}
	
	/**
	 * Starts the repository lazily on first use and returns the shared instance, or null if
	 * startup failed.
	 */
	public static Repository getRepository()
	{
		if(repository == null) {
			try {
				initRepository();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return repository;
	}

	private static void initRepository() throws Exception
	{
		// Must be set before TransientRepository is constructed, because the repository reads its
		// home directory from this property when it starts.
		System.setProperty("org.apache.jackrabbit.repository.home",DocumentStorage.getAbsolutePath("", "jcr_repository"));
		repository = new TransientRepository();
		
		// This login starts the repository and provides the node type manager; the session is kept
		// in initSession rather than closed.
		initSession = repository.login(
				new SimpleCredentials("configadmin", "password".toCharArray()));
		JackrabbitNodeTypeManager ntMgr = (JackrabbitNodeTypeManager) initSession.getWorkspace().getNodeTypeManager();
		boolean has = false;
		// If hasNodeType throws, has stays false and registration is attempted anyway.
		try {
			has = ntMgr.hasNodeType("ime:document");
		}
		catch(Exception e1)
		{
			
		}
		if(!has) {
			// The CND file is read from the classpath root through a file path, so it must exist
			// as a plain file; URL paths are percent-encoded, so a space arrives as %20 and must
			// be decoded before FileInputStream can open it.
			URL url = DocumentServlet.class.getResource("/ime_jcr_nodetypes.cnd");
			FileInputStream fin = new FileInputStream(URLDecoder.decode(url.getFile(),"utf-8"));
			ntMgr.registerNodeTypes(fin, "text/x-jcr-cnd");
			fin.close();
		}
	}
	
	
	@Override
	public void destroy() {
		if(initSession != null)
			initSession.logout();
		super.destroy();
	}
	

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		try {
			//设置从servlet中获取loginsession.
			LoginSession.setHttpSession(req.getSession());
			
			String contentType = req.getContentType();
			// Any content type containing "multipart", such as "multipart/form-data; boundary=x",
			// goes to upload, and the action parameter is then ignored.
			if(contentType != null && contentType.indexOf("multipart")!=-1) {
				doUpload(req,res);
			}
			else {
				String action = req.getParameter("action");
				if(action == null)
					throw new ServletException("参数错误：无效action");
				// An action that matches none of these names writes nothing and returns an empty
				// response.
				if(action.equals("getChildren"))
					getChildren(req,res);
				else if(action.equals("getFileXml"))
					getFileXml(req,res);
				else if(action.equals("getVersionHistory"))
					getVersionHistory(req,res);
				else if(action.equals("createFolder"))
					createFolder(req,res); 
				else if(action.equals("rename"))
					rename(req,res);
				else if(action.equals("remove"))
					remove(req,res);
				else if(action.equals("download"))
					doDownload(req,res);
				else if(action.equals("cancelCheckout"))
					doCancelCheckout(req,res);
				else if(action.equals("lock"))
					doLock(req,res);
			}
		}
		catch(ServletException e)
		{
			// Handler failures that arrive as ServletException are turned into an XML error result
			// with HTTP status left unchanged, so clients must check the state attribute.
			logger.error(e);
			res.setContentType("text/html;charset=utf-8");
			StringBuilder sb = new StringBuilder();
			sb.append("<result state=\"Error\" >").append(escapeXml(e.getMessage())).append("</result>");
			res.getWriter().write(sb.toString());
		}
		catch(Exception e)
		{
			// doUpload and doDownload rethrow plain Exception, so their failures arrive here and
			// go to the container as a ServletException instead of an XML error.
			logger.error(e);
			throw new ServletException(e.getMessage());
		}
	}
	
	/**
	 * 转义错误信息中的XML特殊字符。
	 */
	private static String escapeXml(String s) {
		// A null message stays null, and StringBuilder.append then writes the text "null".
		if(s == null)
			return null;
		// "&" is replaced first so the entities added afterwards are not escaped again: "<"
		// becomes "&lt;", not "&amp;lt;". Quotes are left alone because the text is used as
		// element content only.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * 判断相对路径对应的节点是否存在且位于指定根目录之内。
	 */
	private static boolean hasRelativeNode(Node base, String path) throws Exception {
		// The relative path may contain "..", so existence alone is not enough; the resolved
		// absolute path is compared with the base.
		if(!base.hasNode(path))
			return false;
		String basePath = base.getPath();
		String nodePath = base.getNode(path).getPath();
		if(nodePath.equals(basePath))
			return true;
		// The trailing "/" makes a sibling such as "/d/.shareX" fail against base "/d/.share", and
		// "../.user/bob" from "/d/.share" resolves to "/d/.user/bob" and fails the same way.
		return nodePath.startsWith(basePath.endsWith("/") ? basePath : basePath + "/");
	}
	
	/**
	 * 检查文件或目录名称是否为单一名称。
	 */
	private static void checkName(String name) throws ServletException {
		// Accepts only one path segment; backslashes pass this check. Callers test for null before
		// calling.
		if(name.indexOf('/') != -1 || name.equals(".") || name.equals(".."))
			throw new ServletException("名称无效:"+name);
	}
	
	private boolean isOwner(String lockOwner,String loginId) {
		if(lockOwner == null)
			return false;
		// Only the part before the first ":" is compared: owner "alice:123" matches loginId
		// "alice", and an owner with no colon is compared whole.
		String[] ss = lockOwner.split(":");
		if(ss[0].equals(loginId))
			return true;
		return false;
	}
	
	/**
	 * 获取当前用户的私有根目录节点或共享根目录节点。
	 */
	private Node getRootNode(Session session,boolean bPrivate) throws Exception
	{
		// Each missing level (domain folder, then .user/<login> or .share) is created with
		// folderModule.create on the way down, so the first request for a new user or domain
		// builds its tree.
		Node node = session.getRootNode();
		String domainId = Environment.instance().getDomain(LoginSession.currentDomainId().longValue()).getUid();
		Node rootNode = null;
		if(!node.hasNode(domainId))
			rootNode = folderModule.create(session, node, domainId);
		else
			rootNode = node.getNode(domainId);
		Node topNode = null;
		if(bPrivate) {
			// The private folder is named from _Login_LoginUID, while the handlers log in with
			// _Login_FullLoginID, so the two attributes must stay consistent for a user.
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_LoginUID");
			Node priNode = null;
			if(!rootNode.hasNode(".user")) {
				priNode = folderModule.create(session, rootNode, ".user");
			}
			else {
				priNode = rootNode.getNode(".user");
			}
			if(!priNode.hasNode(loginId)) {
				topNode = folderModule.create(session, priNode, loginId);
			}
			else {
				topNode = priNode.getNode(loginId);
			}
		}
		else {
			if(!rootNode.hasNode(".share")) {
				topNode = folderModule.create(session, rootNode, ".share");
			}
			else {
				topNode = rootNode.getNode(".share");
			}
		}
		return topNode;
	}
	
	/**
	 * Appends path directly after ".share", so it should start with "/": "/a.doc" gives "/<fixed
	 * id>/.share/a.doc".
	 */
	public static String getResourcePath(String path) {
		try {
			String rootId = "F56E8416-EFEA-41B7-AF1E-E4D24204939A";
			StringBuilder sb = new StringBuilder();
			sb.append("/").append(rootId).append("/").append(".share").append(path);
			return sb.toString();
		}catch(Exception e) {
			logger.error(e);
			return path;
		}
	}
	
	/**
	 * 获取指定目录下的子目录和文档。
	 * @param req
	 * @param res
	 */
	private void getChildren(HttpServletRequest req,HttpServletResponse res) throws ServletException
	{
		// The "root" value "user" selects the private tree; any other value selects the shared
		// tree.
		String pathname = req.getParameter("pathname");
		String root = req.getParameter("root");
		if(pathname == null || root == null)
			throw new ServletException("参数输入不完整");
		
		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;
		
		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			// Each request opens its own session under the user's id, and the finally block closes
			// it on success or failure.
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));

			Node rootNode = getRootNode(session, bPrivate);
			Node currentNode = null;
			// "/" means the root itself; any other value is resolved relative to the root.
			if(pathname.equals("/"))
				currentNode = rootNode;
			else {
				if(hasRelativeNode(rootNode, pathname))
					currentNode = rootNode.getNode(pathname);
				else
					throw new Exception("目录无法找到:"+pathname);
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<result state=\"OK\">");
			// The module's XML is inserted as-is inside the result element.
			sb.append(folderModule.getChildrenXmlString(currentNode));
			sb.append("</result>");
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write(sb.toString());

		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if(session != null)
				session.logout();
		}
	}
	
	/**
	 * 获取指定文件的版本历史记录。
	 */
	private void getVersionHistory(HttpServletRequest req,HttpServletResponse res) throws ServletException
	{
		// Follows the same lookup as getChildren but returns the version history XML of the
		// resolved node.
		String pathname = req.getParameter("pathname");
		String root = req.getParameter("root");
		if(pathname == null || root == null)
			throw new ServletException("参数输入不完整");
		
		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;
		
		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session, bPrivate);
			Node currentNode = null;
			if(pathname.equals("/"))
				currentNode = rootNode;
			else {
				if(hasRelativeNode(rootNode, pathname))
					currentNode = rootNode.getNode(pathname);
				else
					throw new Exception("文档无法找到:"+pathname);
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<result state=\"OK\">");
			sb.append(documentModule.getVersionHistoryXmlString(currentNode));
			sb.append("</result>");
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write(sb.toString());
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if(session != null)
				session.logout();
		}
	}
	
	/**
	 * 获取文档的属性信息。
	 * @param req
	 * @param res
	 */
	private void getFileXml(HttpServletRequest req,HttpServletResponse res) throws ServletException
	{
		String pathname = req.getParameter("pathname");
		String root = req.getParameter("root");
		if(pathname == null || root == null)
			throw new ServletException("参数输入不完整");
		
		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;
		
		long beginTime = System.currentTimeMillis();
		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session,bPrivate);
			Node currentNode = null;
			if(pathname.equals("/"))
				currentNode = rootNode;
			else {
				if(hasRelativeNode(rootNode, pathname))
					currentNode = rootNode.getNode(pathname);
				else
					throw new Exception("文档无法找到:"+pathname);
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<result state=\"OK\">");
			sb.append(documentModule.getXmlString(currentNode));
			sb.append("</result>");
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write(sb.toString());
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if(session != null)
				session.logout();
		}
		long endTime = System.currentTimeMillis();
		System.out.println("time span = "+(endTime - beginTime));
	}
	
	/**
	 * 创建目录。
	 * @param req
	 * @param res
	 */
	private void createFolder(HttpServletRequest req,HttpServletResponse res) throws ServletException
	{
		// parentFolder is relative to the chosen root; if it does not exist, it is built level by
		// level before the new folder is added.
		String parentFolder = req.getParameter("parentFolder");
		String root = req.getParameter("root");
		String folderName = req.getParameter("name");
		if(parentFolder == null || folderName == null || root == null)
			throw new ServletException("参数输入不完整");
		// Rejecting names with "/" or dot names keeps the new folder a direct child of the
		// resolved parent.
		checkName(folderName);

		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;
		
		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session, bPrivate);
			Node currentNode = null;
			if(parentFolder.equals("/"))
				currentNode = rootNode;
			else {
				if(hasRelativeNode(rootNode, parentFolder))
					currentNode = rootNode.getNode(parentFolder);
				else {
					currentNode = createFolder(session, rootNode, parentFolder);
				}
			}
			// JCR allows same-name siblings in some node types, so duplicates are refused here
			// explicitly.
			if(currentNode.hasNode(folderName))
				throw new Exception("同名文件夹已经存在。");
			Node node = folderModule.create(session, currentNode, folderName);
			// One save persists both any parent folders created by the createFolder helper and the
			// new folder.
			session.save();
			StringBuilder sb = new StringBuilder();
			sb.append("<result state=\"OK\">");
			sb.append(folderModule.getXmlString(node));
			sb.append("</result>");
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write(sb.toString());
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if(session != null)
				session.logout();
		}
	}
	
	/**
	 * 更改文件或目录名称。
	 * @param req
	 * @param res
	 * @throws ServletException
	 */
	private void rename(HttpServletRequest req,HttpServletResponse res) throws ServletException{
		String pathname = req.getParameter("pathname");
		String root = req.getParameter("root");
		String newName = req.getParameter("name");
		if(pathname == null || newName == null || root == null)
			throw new ServletException("参数输入不完整");
		// newName is placed after the parent path in the move target, so a "/" in it would move
		// the node elsewhere.
		checkName(newName);

		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;
		
		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session, bPrivate);
			Node currentNode = null;
			if(hasRelativeNode(rootNode, pathname))
				currentNode = rootNode.getNode(pathname);
			else
				throw new Exception("文件或目录无法找到:"+pathname);

			// For pathname "docs/a.txt" and name "b.txt", the target is the parent's path plus
			// "/b.txt"; an existing "b.txt" there stops the rename.
			if(currentNode.getParent().hasNode(newName))
				throw new Exception("同名文件或目录已经存在:"+newName);
			
			session.move(currentNode.getPath(), currentNode.getParent().getPath()+"/"+newName);
			session.save();
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write("<result state=\"OK\"></result>");
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if(session != null)
				session.logout();
		}
	}
	
	/**
	 * 移除目录或文件
	 * @param req
	 * @param res
	 * @throws ServletException
	 */
	private void remove(HttpServletRequest req,HttpServletResponse res) throws ServletException{
		
		String pathname = req.getParameter("pathname");
		String root = req.getParameter("root");
		if(pathname == null || root == null)
			throw new ServletException("参数输入不完整");

		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;

		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session, bPrivate);
			Node currentNode = null;
			if(hasRelativeNode(rootNode, pathname))
				currentNode = rootNode.getNode(pathname);
			else
				throw new Exception("文件或目录无法找到:"+pathname);
			// Removes the node with its whole subtree; nothing is persisted until the save below.
			currentNode.remove();
			session.save();
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write("<result state=\"OK\"></result>");
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if(session != null)
				session.logout();
		}
	}
	
	
	/**
	 * 锁定或解锁文件。
	 * @param req
	 * @param res
	 * @throws ServletException
	 */
	private void doLock(HttpServletRequest req,
			HttpServletResponse res) throws ServletException{

		String pathname = req.getParameter("pathname");
		String root = req.getParameter("root");
		// "true" locks, "false" unlocks, and a missing or other value changes nothing but still
		// returns the document XML.
		String isLock = req.getParameter("lock");
		if(pathname == null || root == null)
			throw new ServletException("参数输入不完整");

		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;
		
		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session, bPrivate);
			Node currentNode = null;
			if(hasRelativeNode(rootNode, pathname))
				currentNode = rootNode.getNode(pathname);
			else
				throw new Exception("文件或目录无法找到:"+pathname);
			
			if(isLock!=null && isLock.equals("true")) {
				// Locking an already locked node is skipped, so a repeated lock request succeeds
				// without error.
				if(!documentModule.isLocked(currentNode))
					documentModule.lock(currentNode);
			}
			else if(isLock!=null && isLock.equals("false")) {
				documentModule.unlock(currentNode);
			}
			session.save();
			
			StringBuilder sb = new StringBuilder();
			sb.append("<result state=\"OK\">");
			sb.append(documentModule.getXmlString(currentNode));
			sb.append("</result>");
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write(sb.toString());
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if(session != null)
				session.logout();
		}
	}
	
	
	/**
	 * 取消文件签出。
	 * @param req
	 * @param res
	 * @throws ServletException
	 */
	private void doCancelCheckout(HttpServletRequest req,
			HttpServletResponse res) throws ServletException{
		String pathname = req.getParameter("pathname");
		String root = req.getParameter("root");
		if(pathname == null || root == null)
			throw new ServletException("参数输入不完整");

		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;
		
		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session, bPrivate);
			Node currentNode = null;
			if(hasRelativeNode(rootNode, pathname))
				currentNode = rootNode.getNode(pathname);
			else
				throw new Exception("文件或目录无法找到:"+pathname);
			
			// A document that is not checked out is left unchanged and its XML is still returned.
			if(documentModule.isCheckedOut(session, currentNode)) {
				// The lock owner's prefix is compared with the full login id used for the session
				// login.
				if(isOwner(documentModule.getLockOwner(currentNode),loginId)) {
					documentModule.cancelCheckout(session, currentNode);
				}
				else {
					try {
						// Another user's checkout can be cancelled only with the Document.manage
						// permission; the NoPermissionException becomes a readable message.
						Service.checkPermission("Document.manage", false);
						documentModule.cancelCheckout(session, currentNode);
					}catch(NoPermissionException ex) {
						throw new ServletException("您无权取消签出由其他用户签出的文档。");
					}

				}
			}
			session.save();
			
			StringBuilder sb = new StringBuilder();
			sb.append("<result state=\"OK\">");
			sb.append(documentModule.getXmlString(currentNode));
			sb.append("</result>");
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write(sb.toString());
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if(session != null)
				session.logout();
		}
	}

	/**
	 * Walks the path from the given node, reusing each existing folder and creating each missing
	 * one; the rootNode parameter serves as the cursor.
	 */
	private Node createFolder(Session session,Node rootNode,String path) throws Exception{

		String[] ss = null;
		// Backslashes take precedence: "a\\b/c" splits only on "\\", giving "a" and "b/c".
		if(path.indexOf("\\")!=-1)
			ss = path.split("\\\\");
		else
			ss = path.split("/");

		Node node = rootNode;
		for(int i=0;i<ss.length;i++)
		{
			// Only ".." is refused; other segments are used as child names as they stand.
			if(ss[i].equals(".."))
				throw new Exception("目录无法找到:"+path);
			if(rootNode.hasNode(ss[i]))
			{
				node = rootNode.getNode(ss[i]);
				rootNode = node;
			}
			else
			{
				node = folderModule.create(session, rootNode, ss[i]);
				rootNode = node;
			}
		}
		return node;
	}
	
	/**
	 * 上传文件。
	 * @param req
	 * @param res
	 * @throws Exception 
	 */
	private void doUpload(HttpServletRequest req,
			HttpServletResponse res)  throws Exception {

		String fileName = null;
		String pathname = null;
		String root = null;
		String checkin = null;
		String comment = "";
		String keyword = "";
		File file = null;
		
		// Upload size is limited to 1024*1024*100 = 104857600 bytes, and text parameters are
		// decoded as UTF-8.
		MultipartParser parser = new MultipartParser(req, 1024*1024*100, false, false, "utf-8");
		Part part = null;
	    while ((part = parser.readNextPart()) != null) {
	    	// The file part's name is used unless a "fileName" parameter appears; the part that
	    	// comes later in the request wins.
	    	if(part.isFile()) {
		        FilePart filePart = (FilePart)part;
		        fileName = filePart.getFileName();
		        // The upload is spooled to a temporary file so its length is known before it is
		        // stored in the repository.
		        file = File.createTempFile("doc", "up");
		        FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
		        filePart.writeTo(fos);
		        fos.close();
	    	}
	    	else if(part.isParam()) {
	    		String name = ((ParamPart)part).getName();
	    		String value = ((ParamPart)part).getStringValue("utf-8");
	    		if(name.equals("fileName"))
	    			fileName = value;
	    		else if(name.equals("pathname"))
	    			pathname = value;
	    		else if(name.equals("root"))
	    			root = value;
	    		else if(name.equals("checkin"))
	    			checkin = value;
	    		else if(name.equals("comment"))
	    			comment = value;
	    		else if(name.equals("keywords"))
	    			keyword = value;
	    	}
	    }
	    // file is null when the request had no file part.
	    if(file == null || fileName == null || pathname == null || root == null)
	    	throw new Exception("文件上传参数无效。");
	    Session session = null;
	    try {
	    	// checkName runs inside the try, so its failure is rewrapped and deleted like any
	    	// other error.
	    	checkName(fileName);
	    	boolean bPrivate = false;
	    	if(root.equals("user"))
	    		bPrivate = true;
	    	
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session,bPrivate);
			Node currentNode = null;
			if(pathname.equals("/"))
				currentNode = rootNode;
			else {
				if(hasRelativeNode(rootNode, pathname))
					currentNode = rootNode.getNode(pathname);
				else {
					currentNode = createFolder(session, rootNode, pathname);
				}
			}
			Node node = null;
			// With checkin "true", pathname names the document itself rather than a folder, and
			// the caller must hold the checkout.
			if(checkin!=null&& checkin.equals("true")) {
				node = currentNode;
				if(!documentModule.isCheckedOut(session, node))
					throw new Exception("文档未签出。");
				if(!isOwner(documentModule.getLockOwner(node),loginId)){
					throw new ServletException("您无权签入由其他用户签出的文档。");
				}
				// New content is stored first so the checkin records it as the new version with
				// the given comment.
				documentModule.setContent(node, new FileInputStream(file), file.length());
				documentModule.checkin(session, node, comment);
			}
			else {
				// Without checkin, pathname names the target folder; an existing document with the
				// same name has its content replaced instead of a second one being created.
				if(currentNode.hasNode(fileName))
				{
					node = currentNode.getNode(fileName);
					documentModule.setContent(node, new FileInputStream(file), file.length());
				}
				else
				{
					// The type is guessed from the extension, e.g. "report.pdf" gives
					// "application/pdf" when the JDK table knows it, otherwise
					// "application/octet-stream".
					String mimeType = mimeTable.getContentTypeFor(fileName);
					if(mimeType == null)
						mimeType = "application/octet-stream";
					node = documentModule.create(session, 
							currentNode, 
							fileName, 
							keyword,
							mimeType, 
							new FileInputStream(file), 
							file.length(),
							comment);
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<result state=\"OK\">");
			sb.append(documentModule.getXmlString(node));
			sb.append("</result>");
			res.setContentType("text/html;charset=utf-8");
			res.getWriter().write(sb.toString());
		}
		catch(Exception e)
		{
			// Only the message survives this rethrow, so service handles upload errors through its
			// generic catch.
			throw new Exception(e.getMessage());
		}
		finally
		{
			if(session != null)
				session.logout();
			// file is non-null here because of the earlier check, so the temporary copy is removed
			// whether storing succeeded or not.
			if(file.exists())
				file.delete();
		}
	}
	
	/**
	 * 文档下载
	 */
	private void doDownload(HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		
		String pathname = req.getParameter("pathname");
		String root = req.getParameter("root");
		String doCheckout = req.getParameter("checkout");
		String versionId = req.getParameter("versionId");
		if(pathname == null || root == null)
			throw new Exception("参数输入不完整");

		boolean bPrivate = false;
		if(root.equals("user"))
			bPrivate = true;
		
		Session session = null;
		try {
			String loginId = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			session  = repository.login(new SimpleCredentials(loginId, "password".toCharArray()));
			Node rootNode = getRootNode(session, bPrivate);
			Node currentNode = null;
			if(hasRelativeNode(rootNode, pathname))
				currentNode = rootNode.getNode(pathname);
			else
				throw new Exception("文件或目录无法找到:"+pathname);
			
			// Folders and other node types are refused, because the content lookups below expect a
			// document.
			if(!currentNode.isNodeType("ime:document"))
				throw new Exception("类型错误");
			
			// Checkout happens before the content is read, so the response carries the content of
			// the now checked-out document.
			if(doCheckout!=null && doCheckout.equals("true")) {
				documentModule.checkout(session,currentNode);
			}
			
			InputStream is = null;
			// A blank or whitespace-only versionId is treated as absent and the current content is
			// sent.
			if(versionId != null && versionId.trim().length() > 0)
				is = documentModule.getContentByVersion(currentNode,versionId);
			else
				is = documentModule.getContent(currentNode);
			
			// The node name is written unquoted as the download file name.
			res.setHeader("Content-Disposition", "attachment; filename=" + currentNode.getName());
			//长度取自所下载的 jcr:data 属性本身；available() 只是可不阻塞读出的字节数，不是流的全长
			Node dataNode = currentNode.getNode(DocumentModule.IME_CONTENT);
			// The version is looked up in the history of the content child, not the document node,
			// so this length lookup and getContentByVersion must refer to the same version.
			if(versionId != null && versionId.trim().length() > 0)
				dataNode = dataNode.getVersionHistory().getVersion(versionId).getNode("jcr:frozenNode");
			res.addHeader("Content-Length", String.valueOf(dataNode.getProperty("jcr:data").getLength()));
			OutputStream os = res.getOutputStream();
			try {
				// Copies in 1 KB chunks until read returns -1, flushing after each chunk; a
				// zero-byte read simply loops again.
				byte[] buf = new byte[1024];
				int readBytes;
				while ((readBytes = is.read(buf)) >= 0) {
					os.write(buf, 0, readBytes);
					os.flush();
				}
			} 
			finally {
				// Both streams are closed even if the copy fails; the session is closed by the
				// outer finally.
				os.close();
				is.close();
			}
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
		finally
		{
			if(session != null)
				session.logout();
		}
	}
}
