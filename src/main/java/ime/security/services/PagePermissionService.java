/*
 * Stores and reads per-screen control permissions as one text string per role and group, kept in
 * PagePermission rows. The readers either return a marker list for administrators or query the
 * rows of the roles that contain the current principal. setRolePermissions creates, updates or
 * deletes the single row for a group and role depending on whether the new text is empty, and
 * setAllPermissions applies it for one role across many groups. Every method obtains the current
 * SessionContext and passes it to closeSession in finally. The writers begin and commit a
 * transaction only when context.isCreater() is true.
 */
package ime.security.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Group;
import ime.core.utils.NumberUtil;
import ime.security.LoginSession;
import ime.security.entity.PagePermission;
import ime.security.entity.Principal;
import ime.security.entity.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * 页面控件访问权限管理服务
 */
public class PagePermissionService {
	private static Logger logger = Logger.getLogger(PagePermissionService.class.getName());

	/**
	 * 获取用户对指定页面的控件权限信息
	 *@param gid
	 * @return List<String>
	 */
	@SuppressWarnings("unchecked")
	public List<String> getPermissions(long gid) throws Exception {
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			// Administrators skip the query and get a one-element list holding the marker "$all
			// permissions$" in place of the per-role strings.
			if (LoginSession.isAdministrator()) {
				List<String>ps = new ArrayList<String>();
				ps.add("$all permissions$");
				return ps;
			}
			// getReference supplies a Principal to bind as a query parameter without necessarily
			// loading it first.
			Principal p = entityManager.getReference(Principal.class, LoginSession.currentPrincipalId());
			// Matches rows whose role lists the principal, limited to the given group. A principal
			// in two roles that both have rows for the group gets two strings, one per role, and
			// they are not merged.
			Query query = entityManager.createQuery("select p.permissions from PagePermission p where :principal in elements(p.role.principals) and p.group.id = :groupId");
			query.setParameter("principal", p);
			query.setParameter("groupId", gid);
			return query.getResultList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}
	
	/**
	 * 获取用户所有页面的控件权限信息
	 *@return List<PagePermission>
	 */
	@SuppressWarnings("unchecked")
	public List getAllPermissions() throws Exception{
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			// This branch puts a String in the list, while the query below returns PagePermission
			// entities. The raw List return type lets both through.
			if (LoginSession.isAdministrator()) {
				List<String>ps = new ArrayList<String>();
				ps.add("$all permissions$");
				return ps;
			}
			Principal p = entityManager.getReference(Principal.class, LoginSession.currentPrincipalId());
			// Same role-membership test as getPermissions but across all groups, returning whole
			// entities rather than just the text.
			Query query = entityManager.createQuery("from PagePermission p where :principal in elements(p.role.principals)");
			query.setParameter("principal", p);
			return query.getResultList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}
	
	/**
	 * 根据角色获取指定画面的权限
	 * @param gid
	 * @param roleId
	 * @return
	 * @throws Exception
	 */
	public String getRolePermissions(long gid, long roleId) throws Exception {
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			Query query = entityManager.createQuery("select p.permissions from PagePermission p where p.role.id = :roleId and p.group.id = :groupId");
			query.setParameter("roleId", roleId);
			query.setParameter("groupId", gid);
			List l = query.getResultList();
			// If several rows match, only the first returned is used. When no row exists, the
			// empty string is returned, which is the same value setRolePermissions treats as a
			// request to delete.
			if(l.size() <= 0){
				return "";
			}else{
				return (String)l.get(0);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}
	
	/**
	 * 设置角色在各个画面的控件访问权限
	 *@param rid
	 *@param groupPermissions
	 */
	public void setAllPermissions(long rid, Map<Long, String> groupPermissions) throws Exception {
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityTransaction tran = context.getEntityManager().getTransaction();
			try {
				// Begins only if this call created the context; otherwise the creator of the
				// context owns begin and commit.
				if (context.isCreater()) {
					tran.begin();
				}
				// Keys may arrive as Strings or Longs. String.valueOf followed by
				// NumberUtil.toLong gives a long either way: key "15" or 15L both mean group 15.
				for(Map.Entry<?, String> entry : groupPermissions.entrySet()){ // AMF 传来的键是字符串
					// setRolePermissions takes the group id first and the role id second, the
					// reverse of this method's own parameter order.
					this.setRolePermissions(NumberUtil.toLong(String.valueOf(entry.getKey())), rid, entry.getValue());
				}
				if (context.isCreater()) {
					tran.commit();
				}
			} catch (Exception e) {
				if (context.isCreater()){
					tran.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}

	/**
	 * 设置角色的页面控件访问权限
	 * @param roleId
	 */
	public void setRolePermissions(long gid, long roleId, String permissions) throws Exception{
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			// The existing row is looked up before the transaction begins. If several rows match,
			// only the first is used below.
			Query query = entityManager.createQuery("from PagePermission p where p.role.id = :roleId and p.group.id = :groupId");
			query.setParameter("roleId", roleId);
			query.setParameter("groupId", gid);
			PagePermission pp = null;
			List l = query.getResultList();
			if(l.size() > 0){
				pp = (PagePermission)l.get(0);
			}
			EntityTransaction tran = entityManager.getTransaction();
			try {
				if (context.isCreater()) {
					tran.begin();
				}
				// There are four cases. No row with non-empty text inserts a new row built from
				// Group and Role references. An existing row with non-empty text is overwritten
				// and merged. Empty text deletes an existing row, and empty text with no row does
				// nothing. permissions must not be null, since length() is called on it.
				if(pp == null && permissions.length() > 0){
					pp = new PagePermission();
					pp.setGroup(entityManager.getReference(Group.class, gid));
					pp.setRole(entityManager.getReference(Role.class, roleId));
					pp.setPermissions(permissions);
					entityManager.persist(pp);
				}else if(permissions.length() > 0){
					pp.setPermissions(permissions);
					entityManager.merge(pp);
				}else if(pp != null){
					entityManager.remove(pp);
				}
				if (context.isCreater()) {
					tran.commit();
				}
			} catch (Exception e) {
				if (context.isCreater()){
					tran.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}
}
