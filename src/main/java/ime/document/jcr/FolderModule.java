/*
 * Performs folder operations in the same JCR tree. It builds folder XML elements and lists a
 * folder's children, handing documents to DocumentModule for their elements. It also creates
 * subfolders that inherit four access lists, and renames, moves and deletes folders. Folder lock
 * state comes from JCR's own lock, and PrincipalService looks up the owner's display name.
 */
package ime.document.jcr;

import ime.core.utils.StringUtil;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.text.SimpleDateFormat;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

public class FolderModule {

	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Builds the same "fullLoginId:loginName" string as DocumentModule.getCurrentUser.
	 */
	private String getCurrentUser(){
		StringBuilder buf = new StringBuilder();
		buf.append( (String)LoginSession.getCurrentAttribute("_Login_FullLoginID") )
			.append(":").append( LoginSession.currentLoginName() );
		return buf.toString();
	}
	
	/**
	 * 返回目录文本信息
	 */
	public String getXmlString( Node node ) throws Exception{
		StringBuilder buf = new StringBuilder();
		
		buf.append("<folder ");
		buf.append("name=\"").append(StringUtil.escapeXml(node.getName())).append("\" ");
		buf.append("isBranch=\"true\" ");
		buf.append("author=\"").append( StringUtil.escapeXml(node.getProperty("ime:author").getString()) ).append("\" ");
		buf.append("created=\"").append(dateformat.format(node.getProperty("jcr:created").getDate().getTime())).append("\" ");
		buf.append("uuid=\"").append(node.getUUID()).append("\" ");

		// When a principal is found for the lock owner, lockOwner becomes "owner:name"; otherwise
		// it is the owner alone.
		if( node.isLocked() ){
			buf.append( "locked=\"true\" ");
			String lockOwner = node.getLock().getLockOwner();

			PrincipalService principalService = new PrincipalService();
			Principal principal = principalService.getPrincipal(lockOwner);
			if(principal!=null){
				buf.append("lockOwner=\"").append( StringUtil.escapeXml(lockOwner) ).append(":").append( StringUtil.escapeXml(principal.getName()) ).append("\" ");
			}else{
				buf.append("lockOwner=\"").append( StringUtil.escapeXml(lockOwner) ).append("\" ");
			}
		}
		buf.append(" />");
		return buf.toString();
	}
	
	/**
	 * 返回子目录及文档的文本信息
	 */
	public String getChildrenXmlString( Node rootFolder ) throws Exception{
		StringBuilder buf = new StringBuilder();
		DocumentModule module = new DocumentModule();
		
		NodeIterator iterator = rootFolder.getNodes();
		while(iterator.hasNext()){
			Node node = iterator.nextNode();
			if( node.isNodeType(DocumentModule.IME_FOLDER) ){
				buf.append( getXmlString(node) );
			}else if( node.isNodeType(DocumentModule.IME_DOCUMENT) ){
				buf.append( module.getXmlString(node) );
			}
		}
		return buf.toString();
	}
	
	/**
	 * When the parent is not an ime:folder, such as the repository root, the subfolder gets empty
	 * access lists. Nothing is saved here, so the caller must save the session.
	 */
	public Node create(Session session, Node folder, String name) throws Exception{
		Node subFolder = folder.addNode( name, DocumentModule.IME_FOLDER );
		subFolder.setProperty("ime:author", getCurrentUser());
		subFolder.setProperty("ime:name", name);
		
		String authUsersRead = "" ;
		String authUsersWrite = "";
		String authRolesRead = "";
		String authRolesWrite = "";
		if(folder.isNodeType(DocumentModule.IME_FOLDER)){
			authUsersRead = folder.getProperty("ime:authUsersRead").getString();
			authUsersWrite = folder.getProperty("ime:authUsersWrite").getString();
			authRolesRead = folder.getProperty("ime:authRolesRead").getString();
			authRolesWrite = folder.getProperty("ime:authRolesWrite").getString();
		}
		subFolder.setProperty("ime:authUsersRead", authUsersRead);
		subFolder.setProperty("ime:authUsersWrite", authUsersWrite);
		subFolder.setProperty("ime:authRolesRead", authRolesRead);
		subFolder.setProperty("ime:authRolesWrite", authRolesWrite);
		return subFolder;
	}
	/**
	 * Works like DocumentModule.rename: a move within the parent, then ime:name is set on the node
	 * at its new path.
	 */
	public void rename(Session session, Node currentNode, String name) throws Exception {
		Node folder = currentNode.getParent();
		String oname = currentNode.getName();
		if(name==null || name.equals("") || name.equals(oname) ){
			return ;
		}
		String path = new StringBuilder(folder.getPath()).append("/").append(name).toString();
		session.move(currentNode.getPath(), path ); //移动目录
		session.getRootNode().getNode(path.substring(1)).setProperty("ime:name", name);
		
		session.save();
	}
	/**
	 * Both checks run before anything is removed, so a lock on the folder or anywhere below it
	 * leaves the tree untouched.
	 */
	public void delete(Session session, Node node) throws Exception{
		if(node.isLocked()) throw new Exception("不能删除已上锁的文件夹。");
		
		if( this.hasLockedNodes(node) ) throw new Exception("不能删除存在已上锁文档的文件夹。");
		
		node.remove();
		session.getRootNode().save();
	}
	
	public void move(Session session, String src, String des) throws Exception{
		session.move(src, des);
		session.save();
	}
	/**
	 * Document children count by their JCR lock state. The |= operator still evaluates every
	 * child, so the whole subtree is walked, and a child of any other type makes the scan throw.
	 */
	private boolean hasLockedNodes(Node currentNode) throws Exception{
		boolean locked = false;
		NodeIterator iterator = currentNode.getNodes();
		while(iterator.hasNext()){
			Node sub = iterator.nextNode();
			if( sub.isNodeType(DocumentModule.IME_DOCUMENT) ){
				//如果是文件，判断是否锁定
				locked |= sub.isLocked();
			}else if( sub.isNodeType(DocumentModule.IME_FOLDER) ){
				//如果是目录，递归处理
				locked |= this.hasLockedNodes(sub);
			}else{
				throw new Exception("Unknown node type");
			}
		}
		return locked;
	}
}
