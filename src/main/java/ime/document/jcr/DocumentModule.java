/*
 * Performs document operations in a JCR repository. Each ime:document node has an ime:content
 * child that holds the data and is versioned through checkout and checkin. Locking is mainly the
 * ime:lockOwner property, which stores "loginId:loginName" of the locking user; isLocked also
 * accepts the node's JCR lock. checkout, cancelCheckout and checkin each wrap lock changes and
 * version steps in one XA transaction through Transaction. Listings are returned as XML element
 * strings.
 */
package ime.document.jcr;

import ime.core.utils.StringUtil;
import ime.security.LoginSession;
import ime.security.NoPermissionException;
import ime.security.Service;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.jackrabbit.api.XASession;

public class DocumentModule{

	/**
	 * SimpleDateFormat keeps internal state, so one instance of this class should not format dates
	 * from several threads at once.
	 */
	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static final String IME_DOCUMENT = "ime:document";
	public static final String IME_FOLDER = "ime:folder";
	public static final String IME_EXTENSION = "ime:extension";
	public static final String IME_CONTENT = "ime:content";
	public static final String IME_CONTENT_TYPE = "ime:resource";

	/**
	 * An empty owner string falls through to the JCR lock state, which is why unlock clears the
	 * owner by setting "".
	 */
	public boolean isLocked(Node node) throws Exception{
		//存在IME锁定者时视为已上锁
		String imeOwner = getLockOwner(node);
		if(imeOwner.length()>0) return true;
		
		return node.isLocked();
	}
	/**
	 * Returns "" rather than null when there is no owner, so callers test the length.
	 */
	public String getLockOwner(Node node) throws Exception{
		if( !node.hasProperty("ime:lockOwner") )	return "";
		
		Property op = node.getProperty("ime:lockOwner");
		if( op ==null )	return "";
		
		return op.getString();		
	}

	/**
	 * Sets only the property; saving is left to the caller, as checkout does. A second lock by the
	 * same login id is a no-op, and any other owner causes an exception naming that owner.
	 */
	public void lock(Node pNode) throws Exception{	//加锁
		if( !isLocked(pNode) ){
			pNode.setProperty("ime:lockOwner", DocumentModule.getCurrentUser() );
			return ;
		}
		String imeOwner = getLockOwner(pNode);
		String userid = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
		if( isOwner( imeOwner, userid) ){
			return ;	//已被当前用户锁定
		}
		throw new Exception( "该文档已被" + imeOwner + "锁定。" );
	}

	/**
	 * Compares only the text before the first colon, the login id, so "u1:Alice" matches user id
	 * "u1" even if the login name changed.
	 */
	private boolean isOwner(String imeOwner, String userid){
		if(imeOwner==null) return false;
		String[] owner = imeOwner.split(":");
		if( owner[0].equals(userid)  ){
			return true;
		}
		return false;
	}
	/**
	 * An owner who is not the caller can be cleared only with the Document.manage permission;
	 * otherwise the lock stays and an exception names the owner. This does nothing if the node is
	 * not locked, and nothing is saved here.
	 */
	public void unlock(Node pNode) throws Exception {

		if( isLocked(pNode) ){
			String imeOwner = getLockOwner(pNode);
			String userid = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
			if( isOwner(imeOwner, userid) ){
				pNode.setProperty("ime:lockOwner", "" );	//自己的锁
			}else{
				try{
					Service.checkPermission("Document.manage", false);
					pNode.setProperty("ime:lockOwner", "" );	//不是自己的锁，检查是否有解除锁定权限
				}catch(NoPermissionException e){
					throw new Exception( "该文档已被" + imeOwner + "锁定。" );
				}
			}
		}
	}

	/**
	 * Writes "fullLoginId:loginName", the layout that isOwner splits on the colon.
	 */
	public static String getCurrentUser(){
		StringBuilder buf = new StringBuilder();
		buf.append( (String)LoginSession.getCurrentAttribute("_Login_FullLoginID") )
			.append(":").append( LoginSession.currentLoginName() );
		return buf.toString();
	}
	
	/**
	 * 返回文档文本信息
	 */
	public String getXmlString( Node node ) throws Exception{
		// The node and its content child must carry ime:author, ime:keywords, ime:size and the jcr
		// date properties, or getProperty throws.
		StringBuilder buf = new StringBuilder();
		
		buf.append("<file ");
		buf.append("name=\"").append(StringUtil.escapeXml(node.getName())).append("\" ");
		buf.append("author=\"").append( StringUtil.escapeXml(node.getProperty("ime:author").getString()) ).append("\" ");
		buf.append("created=\"").append(dateformat.format(node.getProperty("jcr:created").getDate().getTime())).append("\" ");
		buf.append("keywords=\"").append( StringUtil.escapeXml(node.getProperty("ime:keywords").getString()) ).append("\" ");
		buf.append("uuid=\"").append(node.getUUID()).append("\" ");

		Node cNode = node.getNode( DocumentModule.IME_CONTENT );
		if( isLocked(node) ){
			buf.append("locked=\"true\" ");
			String lockOwner = getLockOwner(node);
			buf.append("lockOwner=\"").append( StringUtil.escapeXml(lockOwner) ).append("\" ");
		}
		// checkedout reflects the content node's version state, which is separate from the lock.
		if( cNode.isCheckedOut() ){
			buf.append("checkedout=\"true\" ");
		}
		buf.append("mimeType=\"").append( cNode.getProperty("jcr:mimeType").getString() ).append("\" ");
		buf.append("lastModified=\"")
			.append( dateformat.format(cNode.getProperty("jcr:lastModified").getDate().getTime()) )
			.append("\" ");
		buf.append("size=\"").append( cNode.getProperty("ime:size").getString() ).append("\" ");
		
		buf.append(" />");
		return buf.toString();
	}
	/**
	 * Emits one version element per version, skipping jcr:rootVersion. Each element reads its
	 * author, size and comment from that version's frozen copy. The base version, the one the
	 * content currently derives from, is marked actual.
	 */
	public String getVersionHistoryXmlString( Node node ) throws Exception{
		StringBuilder buf = new StringBuilder();
		
		Node cNode = node.getNode( DocumentModule.IME_CONTENT );
        VersionHistory versionHistory = cNode.getVersionHistory();
        String baseVersionName = cNode.getBaseVersion().getName();
        
        VersionIterator versionIterator = versionHistory.getAllVersions();
        while(versionIterator.hasNext()){
        	Version fileVersion = versionIterator.nextVersion();
        	String versionName = fileVersion.getName();
        	if(!versionName.equals("jcr:rootVersion")){
        		Node nodeVersion = fileVersion.getNode("jcr:frozenNode");
            	buf.append("<version ");
            	buf.append("name=\"").append( versionName ).append("\" ");
            	buf.append("author=\"").append( StringUtil.escapeXml(nodeVersion.getProperty("ime:author").getString()) ).append("\" ");
            	buf.append("size=\"").append( nodeVersion.getProperty("ime:size").getString() ).append("\" ");
            	buf.append("versionComment=\"").append( StringUtil.escapeXml(nodeVersion.getProperty("ime:versionComment").getString()) ).append("\" ");
            	buf.append("created=\"").append(dateformat.format(fileVersion.getCreated().getTime())).append("\" ");
            	if( versionName.equals(baseVersionName) ){
            		buf.append("actual=\"true\" ");
            	}
            	buf.append(" />");
        	}
        }
		
		return buf.toString();
	}
	
	/**
	 * The folder must hold the four access-list properties; the new document copies them. The
	 * session is saved before checkin because JCR refuses to check in a node with unsaved changes.
	 * As a result the first real version holds the initial data, and the content is left checked
	 * in.
	 */
	public Node create(Session session, Node folder, String fileName, String keywords, String mimeType, InputStream content, long contentLength, String versionComment) throws Exception{
		Node fileNode = folder.addNode( fileName, DocumentModule.IME_DOCUMENT );
		fileNode.setProperty("ime:keywords", keywords );			//文档属性
		fileNode.setProperty("ime:author", getCurrentUser());
		fileNode.setProperty("ime:name", fileName);
		fileNode.setProperty("ime:uid", UUID.randomUUID().toString() );
		


		String authUsersRead = folder.getProperty("ime:authUsersRead").getString();
		String authUsersWrite = folder.getProperty("ime:authUsersWrite").getString();
		String authRolesRead = folder.getProperty("ime:authRolesRead").getString();
		String authRolesWrite = folder.getProperty("ime:authRolesWrite").getString();
		
		fileNode.setProperty("ime:authUsersRead", authUsersRead);
		fileNode.setProperty("ime:authUsersWrite", authUsersWrite);
		fileNode.setProperty("ime:authRolesRead", authRolesRead);
		fileNode.setProperty("ime:authRolesWrite", authRolesWrite);
		
		Node fileContentNode = fileNode.addNode( DocumentModule.IME_CONTENT, DocumentModule.IME_CONTENT_TYPE );	//文档内容
		fileContentNode.setProperty("ime:size", contentLength);
		fileContentNode.setProperty("ime:author", getCurrentUser());
		fileContentNode.setProperty("ime:versionComment", versionComment );
		
		fileContentNode.setProperty("jcr:mimeType", mimeType);
		// Only text types get an explicit UTF-8 encoding.
		if(mimeType.startsWith("text/")){
			fileContentNode.setProperty("jcr:encoding", "UTF-8");
		}
		
		fileContentNode.setProperty("jcr:data", content);
		fileContentNode.setProperty("jcr:lastModified", Calendar.getInstance());
		session.save();
		fileContentNode.checkin();
		return fileNode;
	}
	/**
	 * Renames by moving the node within its parent; an empty or unchanged name is a no-op. The
	 * node is fetched again at its new path from the root, with the leading slash dropped because
	 * getNode takes a relative path.
	 */
	public void rename(Session session, Node fileNode, String name) throws Exception {
		Node folder = fileNode.getParent();
		String oname = fileNode.getName();
		if(name==null || name.equals("") || name.equals(oname) ){
			return ;
		}
		String path = new StringBuilder(folder.getPath()).append("/").append(name).toString();
		session.move(fileNode.getPath(), path ); //移动节点
		session.getRootNode().getNode(path.substring(1)).setProperty("ime:name", name);
		
		session.save();
	}
	public void move(Session session, String src, String des) throws Exception{
		session.move(src, des);
		session.save();
	}

	/**
	 * The content node must be checked out, since JCR rejects changes to a checked-in versionable
	 * node. The stream is closed here, and only the content node is saved.
	 */
	public void setContent(Node node, InputStream content, long contentLength) throws Exception{
		Node contentNode = node.getNode( DocumentModule.IME_CONTENT );
		contentNode.setProperty("ime:size", contentLength);
		contentNode.setProperty("jcr:data", content);
		contentNode.setProperty("jcr:lastModified", Calendar.getInstance());
		content.close();
		contentNode.save();
	}
	
	public InputStream getContent(Node node) throws Exception{
		Node contentNode = node.getNode( DocumentModule.IME_CONTENT );
		return contentNode.getProperty("jcr:data").getStream();
	}
	/**
	 * versionName is a name as listed in getVersionHistoryXmlString, such as one not equal to
	 * jcr:rootVersion.
	 */
	public InputStream getContentByVersion(Node node, String versionName) throws Exception{
		Node contentNode = node.getNode( DocumentModule.IME_CONTENT );
	    VersionHistory history = contentNode.getVersionHistory();
	    Version version = history.getVersion(versionName);
        Node frozen = version.getNode("jcr:frozenNode");
        return frozen.getProperty("jcr:data").getStream();
	}

	/**
	 * Refuses any locked document, whether by ime:lockOwner or by JCR lock; saving through the
	 * root persists the removal.
	 */
	public void delete(Session session, Node node) throws Exception{
		if(this.isLocked(node)) throw new Exception("不能删除已上锁的文档。");
		node.remove();
		session.getRootNode().save();
	}
	
	//检出
	public void checkout(Session session, Node node) throws Exception{
		Transaction trans = null;
		try{
			trans = new Transaction((XASession)session);
			trans.start();
			
			Node contentNode = node.getNode( DocumentModule.IME_CONTENT );
			lock(node);
			node.save();
			contentNode.checkout();
			
			trans.end();
			trans.commit();
		}catch(Exception e){
			trans.rollback();
			throw e;
		}
	}
	//取消检出
	public void cancelCheckout(Session session, Node node) throws Exception{
		Transaction trans = null;
		try{
			trans = new Transaction((XASession)session);
			trans.start();
			Node contentNode = node.getNode( DocumentModule.IME_CONTENT );
			contentNode.restore(contentNode.getBaseVersion(), true);
			unlock(node);
			trans.end();
			trans.commit();
		}catch(Exception e){
			trans.rollback();
			throw e;
		}
	}
	public boolean isCheckedOut(Session session, Node node) throws Exception{
		Node contentNode = node.getNode( DocumentModule.IME_CONTENT );
		return contentNode.isCheckedOut();
	}
	
	/**
	 * The author and comment are saved before checkin so the new version's frozen copy captures
	 * them. The lock is released only after checkin succeeds.
	 */
	public void checkin(Session session, Node node, String comment) throws Exception{
		Transaction trans = null;
		try{
			trans = new Transaction((XASession)session);
			trans.start();
			Node contentNode = node.getNode( DocumentModule.IME_CONTENT );
			
			contentNode.setProperty("ime:author", getCurrentUser() );
			contentNode.setProperty("ime:versionComment", comment);
			contentNode.save();

			contentNode.checkin();
			unlock(node);
			node.save();
			trans.end();
			trans.commit();
		}catch(Exception e){
			trans.rollback();
			throw e;
		}
	}
}
