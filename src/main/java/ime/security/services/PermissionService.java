/*
 * Reads and edits Permission rows, each tying a role, a resource and an action to an access level:
 * GRANT "Y", DENY "N" or REVOKE "-". Read methods turn query rows into PermissionView objects. The
 * bulk setters setAllResourcePermission and setAllPermissions normalise their map keys, then call
 * setPermissions, appendRole or removeRole once per role or per resource. Each writing method
 * begins and commits only when context.isCreater() is true, and rolls back on failure only in that
 * case. The single-resource writers then pass the new list, or null for removal, to
 * PermissionProxy.updatePermission.
 */
package ime.security.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Action;
import ime.core.entity.Resource;
import ime.core.utils.NumberUtil;
import ime.security.LoginSession;
import ime.security.PermissionProxy;
import ime.security.PermissionView;
import ime.security.Service;
import ime.security.constant.AccessLevel;
import ime.security.entity.Permission;
import ime.security.entity.Role;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * 用户访问权限管理服务
 *
 */
public class PermissionService {
	private static Logger logger = Logger.getLogger(PermissionService.class.getName());

	/**
	 * 获取指定资源下角色的操作授权情况
	 * @param resourceId
	 * @return Map<Long,List>  key:角色ID，Value：对该资源的授权列表
	 * @throws Exception
	 */
	public Map<Long,List<PermissionView>> getAllResourcePermission(long resourceId) throws Exception{
		// Keyed by role id. Each value is that role's full action list for the resource.
		Map<Long,List<PermissionView>>result = new HashMap<Long, List<PermissionView>>();
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			// Only roles with at least one Permission row on the resource are listed, so roles
			// never assigned here are absent from the map.
			List<Role> lst = this.getAssignedRoles(resourceId);
			for(Role r:lst){
				// Each list also contains REVOKE entries for the resource type's actions that the
				// role has no row for.
				List<PermissionView> ps = this.getPermissions(r.getId(), resourceId);
				result.put(r.getId(), ps);
			}
			return result;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}

	/**
	 * 设置指定resourceId对所有权限
	 * @param resourceId
	 * @param permissions  key:RoleId value：权限列表
	 * @throws Exception
	 */
	public void setAllResourcePermission(long resourceId, Map<Long,List<PermissionView>>permissions) throws Exception {
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager manager = context.getEntityManager();
			// The check runs before the transaction begins and before any row is touched.
			Service.checkPermission(context, "Permission.set",true);
			EntityTransaction tran = manager.getTransaction();
			try {
				if (context.isCreater()) {
					tran.begin();
				}				
				// A reference, whose state may be fetched lazily, used for the bulk delete and the
				// proxy update.
				Resource resource = manager.getReference(Resource.class, resourceId);
				// AMF 传来的键是字符串（DWR 按泛型给出 Long）
				Map<Long, List<PermissionView>> byRole = new HashMap<Long, List<PermissionView>>();
				// Rebuilds the map with long keys whether they arrived as Strings or Longs: "7"
				// and 7L both become role 7.
				for (Map.Entry<?, List<PermissionView>> e : permissions.entrySet()) byRole.put(NumberUtil.toLong(String.valueOf(e.getKey())), e.getValue());
				permissions = byRole;
				// Roles that hold rows on this resource, read before any change is made.
				List<Role> lstRoles = this.getAssignedRoles(resourceId);
				Map<Long,Role>roleMap = new HashMap<Long, Role>();
				for(Role r:lstRoles){
					roleMap.put(r.getId(),r);
					//如果新设置的授权方式中未包含该role，则表示将该角色的授权方式撤销
					if(!permissions.containsKey(r.getId())){
						// A role that holds rows now but is missing from the new map loses all its
						// rows on this resource. The proxy is updated with null for it.
						removeRole(manager,resource,r);
						PermissionProxy.instance().updatePermission(resource, r, null);
					}
				}
				// Roles already assigned are diffed by setPermissions, and new ones go through
				// appendRole, which only inserts. Example: if roles {1,2} are assigned and the new
				// map has {2,3}, role 1 is removed above, role 2 is diffed and role 3 is appended.
				for(Map.Entry<Long,List<PermissionView>> map : permissions.entrySet()){
					if(roleMap.containsKey(map.getKey())){
						this.setPermissions(resourceId,map.getKey(),map.getValue());
					}else{
						this.appendRole(resourceId, map.getKey(), map.getValue());
					}
				}
				if (context.isCreater()) {
					tran.commit();
				}
			} catch (Exception e) {
				if (context.isCreater()) {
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
	 * 获取指定角色或当前登录用户对指定画面下资源的访问权限的汇总
	 * @param roleId RoleID 如果该参数大于０，则获取指定角色对权限汇总，否则获取当前登录用户对权限汇总
	 * @param groupId 指定画面ID
	 * @return
	 * @throws Exception
	 */
	public List<PermissionView> getResourcePermissions(long roleId,long groupId) throws Exception{
		SessionContext context = null; 
		try{
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			Query query;
			// A positive roleId reads that role's rows. Zero or a negative value reads the rows of
			// every role held by the logged-in principal.
			if(roleId > 0){
				query = entityManager.createQuery("select p.resource.id,p.action.id,p.access from Permission p where p.role.id = :roleId and p.resource.group.id = :groupId");
				query.setParameter("roleId", roleId);
				query.setParameter("groupId", groupId);
			}else{
				// Rows are not merged across roles, so a resource and action pair held through two
				// roles appears twice, possibly with different access levels.
				query = entityManager.createQuery("select p.resource.id,p.action.id,p.access from Permission p,Principal pr where p.role in elements(pr.roles) and p.resource.group.id = :groupId and pr.id = :principalId");
				query.setParameter("groupId", groupId);
				query.setParameter("principalId", LoginSession.currentPrincipalId());
			}
			// Each row is an Object[] of {resource id, action id, access}. The action name is left
			// unset in these views.
			List<PermissionView> result = new ArrayList<PermissionView>();
			for (Object objects: query.getResultList()){
				PermissionView pv = new PermissionView();
				pv.setResourceId((Long)((Object[])objects)[0]);
				pv.setActionId((Long)((Object[])objects)[1]);
				pv.setAccessLevel((String)((Object[])objects)[2]);
				result.add(pv);
			}
			return result;
		}catch(Exception ex){
			logger.error(ex.getMessage(),ex);
			throw ex;
		}finally {
			EntityManagerUtil.closeSession(context);
		}
	}
	
	/**
	 * 获取指定角色或当前登录用户对parentId下的子画面资源的访问权限的汇总
	 * @param roleId RoleID 如果该参数大于０，则获取指定角色对权限汇总，否则获取当前登录用户对权限汇总
	 * @param parentId
	 * @return
	 * @throws Exception
	 */
	public List<PermissionView> getGroupPermissions(long roleId,long parentId) throws Exception{
		SessionContext context = null; 
		try{
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			Query query;
			if(roleId > 0){
				// Joins on each group's own resource for groups whose parent is parentId, so only
				// direct children are covered, not deeper descendants.
				query = entityManager.createQuery("select p.resource.id,p.action.id,p.access from Permission p, Group g where p.role.id = :roleId and p.resource = g.resource and g.parent.id = :parentId");
				query.setParameter("roleId", roleId);
				query.setParameter("parentId", parentId);
			}else{
				query = entityManager.createQuery("select p.resource.id,p.action.id,p.access from Permission p, Group g, Principal pr where p.role in elements(pr.roles) and p.resource = g.resource and g.parent.id = :parentId and pr.id = :principalId");
				query.setParameter("principalId", LoginSession.currentPrincipalId());
				query.setParameter("parentId", parentId);
			}
			List<PermissionView> result = new ArrayList<PermissionView>();
			for (Object objects: query.getResultList()){
				PermissionView pv = new PermissionView();
				pv.setResourceId((Long)((Object[])objects)[0]);
				pv.setActionId((Long)((Object[])objects)[1]);
				pv.setAccessLevel((String)((Object[])objects)[2]);
				result.add(pv);
			}
			return result;
		}catch(Exception ex){
			logger.error(ex.getMessage(),ex);
			throw ex;
		}finally {
			EntityManagerUtil.closeSession(context);
		}
	}
	
	/**
	 * 获取指定资源的授权角色
	 * @param resourceId
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<Role> getAssignedRoles(long resourceId) throws Exception{
		SessionContext context = null;
		try{
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			Resource resource = entityManager.getReference(Resource.class, resourceId);
			// distinct is needed because a role has one Permission row per action and would
			// otherwise repeat.
			Query query = entityManager.createQuery("select distinct r from Role r, Permission p where r = p.role and p.resource = :resource");
			query.setParameter("resource", resource);
			return query.getResultList();
		} catch(Exception ex){
			logger.error(ex.getMessage(),ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}
	
	/**
	 * 获取指定资源下指定角色对所有操作的权限(含操作名称，未授权的操作以撤销方式列出)
	 * @param roleId
	 * @param resourceID
	 * @return List<PermissionView>
	 * @throws Exception
	 */
	public List<PermissionView> getPermissions(long roleId,long resourceID) throws Exception{
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			Resource resource = entityManager.getReference(Resource.class, resourceID);
			// Existing rows of this role on the resource, with their actions joined.
			List<Permission> lstPermission = getPermissions(entityManager,entityManager.getReference(Role.class, roleId),resource);
			if(lstPermission == null){
				return null;
			}
			List<PermissionView> result = new ArrayList<PermissionView>();
			// Records which actions already have a row, so the loop below adds only the missing
			// ones.
			List<Long > actionIds = new ArrayList<Long>();
			for(Permission p:lstPermission){
				PermissionView pv = new PermissionView();
				pv.setResourceId(resourceID);
				pv.setActionId(p.getAction().getId());
				pv.setActionName(p.getAction().getName());
				pv.setAccessLevel(p.getAccess());
				result.add(pv);
				actionIds.add(p.getAction().getId());
			}
			// Action ids come from the resource type held in Environment, not from the database.
			// Example: if the type has actions {10,11,12} and the only row is 10=Y, the result is
			// 10 Y, 11 -, 12 -.
			for(Action a:Environment.instance().getResourceType(resource.getResourceTypeId()).getActions()){
				if(!actionIds.contains(a.getId())){
					PermissionView pv = new PermissionView();
					pv.setResourceId(resourceID);
					pv.setActionId(a.getId());
					pv.setActionName(a.getName());
					pv.setAccessLevel(AccessLevel.REVOKE);
					result.add(pv);
				}
			}
			return result;
		}catch(Exception ex){
			logger.error(ex.getMessage(),ex);
			throw ex;
		}finally{
			EntityManagerUtil.closeSession(context);
		}
	}

	/**
	 * 设置指定角色对所有资源的权限
	 * @param roleId
	 * @param permissions Map<key:resourceId,value:权限列表>
	 * @throws Exception 
	 */
	public void setAllPermissions(long roleId,Map<Long,List<PermissionView>>permissions) throws Exception{
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager manager = context.getEntityManager();
			// The same check also runs inside each setPermissions call below.
			Service.checkPermission(context, "Permission.set",true);
			EntityTransaction tran = manager.getTransaction();
			try {
				if (context.isCreater()) {
					tran.begin();
				}
				// Each key is a resource id, normalised to a long like the keys in
				// setAllResourcePermission. It is passed first, then this method's roleId.
				for(Map.Entry<?,List<PermissionView>> map : permissions.entrySet()){ // AMF 传来的键是字符串
					this.setPermissions(NumberUtil.toLong(String.valueOf(map.getKey())),roleId,map.getValue());
				}
				if (context.isCreater()) {
					tran.commit();
				}
			} catch (Exception e) {
				if (context.isCreater()) {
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
	 * 设置指定角色对特定资源的访问权限
	 * @param resourceId 资源ID
	 * @param roleId 角色ID
	 * @param permissionViews
	 * @throws Exception
	 */
	public void setPermissions(long resourceId,long roleId,List<PermissionView> permissionViews) throws Exception{
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager manager = context.getEntityManager();
			Resource r = manager.getReference(Resource.class, resourceId);
			Role role = manager.getReference(Role.class, roleId);
			Service.checkPermission(context, "Permission.set",true);
			// Current rows are read before the transaction begins. They drive the choice between
			// insert, diff and delete below.
			List<Permission> lstPermission = getPermissions(manager,role,r);
			EntityTransaction tran = manager.getTransaction();
			try {
				if (context.isCreater()) {
					tran.begin();
				}
				//如果为空则删除打该role的所有授权信息
				if(permissionViews == null || permissionViews.size() == 0){
					// A null or empty list deletes every row of this role on the resource.
					removeRole(manager,r,role);
				}else{
					//若以前未授权，接以下角色设置对结果直接插入
					if(lstPermission == null || lstPermission.size() == 0){
						// With no earlier rows there is nothing to compare, so each view is
						// inserted directly.
						appendRole(manager,r,role,permissionViews);
					}else{ //若以前已经存着授权，则进行比较后描入
						//将以前已授权的内容转存Hashtable
						Hashtable<Long, Permission> aps = new Hashtable<Long, Permission>();
						// Old rows are indexed by action id. Entries still left here after the
						// loop are rows the new list no longer mentions.
						for(Permission p : lstPermission){
							aps.put(p.getAction().getId(), p);
						}
						Permission ap;
						String newAccess;
						for(PermissionView pv : permissionViews){
							newAccess = pv.getAccessLevel();
							// Each access level must be "Y", "N" or "-". Any other value throws
							// BusinessException, and the merges already made in this call are
							// rolled back only if this call owns the transaction. A null level
							// fails on equals.
							if(newAccess.equals(AccessLevel.DENY) || newAccess.equals(AccessLevel.GRANT) || newAccess.equals(AccessLevel.REVOKE)){
								// A known action is updated in place and removed from the index.
								// An unknown action gets a new Permission whose Action is built
								// from the id alone.
								ap = aps.get(pv.getActionId());
								if(ap == null){
									ap = new Permission();
									ap.setResource(r);
									ap.setRole(role);
									ap.setAction(new Action(pv.getActionId()));
									ap.setAccess(newAccess);
								}else{
									//和原数据不同，则进行设置
									if(!newAccess.equals(ap.getAccess())){
										ap.setAccess(newAccess);
									}
									aps.remove(pv.getActionId());
								}
								// merge covers both the updated row and the new one. REVOKE is
								// stored as a row with "-", not as a deletion.
								manager.merge(ap);
							}else{
								throw new BusinessException("Permission.ErrorAccessLevel", "不合法的存取操作");
							} 
						}
						//其余在Hashtable中的授权已不在新的设置中，予以删除
						for(Enumeration <Permission>en = aps.elements();en.hasMoreElements();){
							// Deletes the rows left over. Example: old {10,11} and new {10,12}
							// updates 10, inserts 12 and deletes 11.
							manager.remove(en.nextElement());
						}
					}
				}
				if (context.isCreater()) {
					tran.commit();
				}
			} catch (Exception e) {
				if (context.isCreater()) {
					tran.rollback();
				}
				throw e;
			}
			//刷新最新的授权信息
			PermissionProxy.instance().updatePermission(r, role,permissionViews);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}
	
	/**
	 * 在指定角色对某一特定资源的授权，此前无任何角色的授权信息
	 * @param resourceId 资源ID
	 * @param roleId 角色ID
	 * @param permissionViews
	 * @throws Exception
	 */
	public void appendRole(long resourceId,long roleId,List<PermissionView> permissionViews) throws Exception{
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager manager = context.getEntityManager();
			Resource r = manager.getReference(Resource.class, resourceId);
			Role role = manager.getReference(Role.class, roleId);
			Service.checkPermission(context, "Permission.set");
			EntityTransaction tran = manager.getTransaction();
			try {
				if (context.isCreater()) {
					tran.begin();
				}
				// Only inserts rows, so existing rows for this role stay in place. Roles that
				// already hold rows are handled by setPermissions.
				this.appendRole(manager,r,role,permissionViews);
				if (context.isCreater()) {
					tran.commit();
				}
			} catch (Exception e) {
				if (context.isCreater()) {
					tran.rollback();
				}
				throw e;
			}
			//刷新最新的授权信息
			PermissionProxy.instance().updatePermission(r, role,permissionViews);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
	}
	
	/**
	 * 删除指定角色对某个资源的授权
	 * @param resourceId
	 * @param roleId
	 * @throws Exception
	 */
	public void removeRole(long resourceId,long roleId) throws Exception{
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager manager = context.getEntityManager();
			Resource r = manager.getReference(Resource.class, resourceId);
			Role role = manager.getReference(Role.class, roleId);
			Service.checkPermission(context, "Permission.set", true);
			EntityTransaction tran = manager.getTransaction();
			try {
				if (context.isCreater()) {
					tran.begin();
				}
				// Bulk delete of every row of this role on the resource, with the proxy then
				// updated with null.
				this.removeRole(manager,r,role);
				if (context.isCreater()) {
					tran.commit();
				}
			} catch (Exception e) {
				if (context.isCreater()) {
					tran.rollback();
				}
				throw e;
			}
			//刷新最新的授权信息
			PermissionProxy.instance().updatePermission(r, role,null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(context);
		}		
	}
	
	/**
	 * 对新选中的角色，保存更新的授权信息
	 * @param manager
	 * @param r
	 * @param role
	 * @param permissionViews
	 * @throws Exception
	 */
	private void appendRole(EntityManager manager,Resource r,Role role,List<PermissionView> permissionViews) throws Exception{
		Action action;
		Permission p = null;
		String newAccess;
		// Each view becomes a new, id-less Permission. Merging it inserts a new row, so calling
		// this twice for the same role duplicates rows.
		for(PermissionView pv : permissionViews){
			newAccess = pv.getAccessLevel();
			// Applies the same "Y", "N" or "-" rule as setPermissions before the Action reference
			// is taken.
			if(newAccess.equals(AccessLevel.DENY) || newAccess.equals(AccessLevel.GRANT) || newAccess.equals(AccessLevel.REVOKE)){
				action = manager.getReference(Action.class, pv.getActionId());
			}else{
				throw new BusinessException("Permission.ErrorAccessLevel", "不合法的存取操作");
			}
			if(action == null){
				throw new BusinessException("Permission.NoAction", "无法找到匹配的操作行为");
			}
			p = new Permission();
			p.setResource(r);
			p.setRole(role);
			p.setAction(action);
			p.setAccess(newAccess);
			manager.merge(p);
		}
	}
	/**
	 * 清除指定角色对某一资源的授权信息
	 * @param manager
	 * @param r
	 * @param role
	 * @throws Exception
	 */
	private void removeRole(EntityManager manager,Resource r,Role role) throws Exception{
		// A JPQL bulk delete runs directly in the database. Permission entities already loaded in
		// this manager are not updated by it.
		Query query = manager.createQuery("delete from Permission p where p.role = :role and p.resource = :resource");
		query.setParameter("resource", r);
		query.setParameter("role", role);
		query.executeUpdate();
	}
	
	/**
	 * 获取指定角色在指定资源上的授权信息
	 * @param manager
	 * @param role
	 * @param r
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<Permission> getPermissions(EntityManager manager,Role role,Resource r) throws Exception{
		// The inner join with Action drops rows whose action does not match. Only the Permission
		// half of each pair is kept, and the result is an empty list, never null, when nothing
		// matches.
		Query query = manager.createQuery("select p, a from Permission p, Action a where p.action = a and  p.role = :role and p.resource = :resource");
		query.setParameter("resource", r);
		query.setParameter("role", role);
		List<?> result = query.getResultList();
		List<Permission> myResult = new ArrayList<Permission>();
		for(Object objects: result){
			myResult.add((Permission)((Object[])objects)[0]);
		}
		return myResult;
	}
	
	/**
	 * 获取服务对访问权限
	 * @param services
	 * @return
	 * @throws Exception
	 */
	public Map<String,String> getServicePermission(List<String>services) throws Exception{
		Map<String,String> result = new HashMap<String,String>();
		for(String s: services){
			// Maps each service name to "true" or "false" from Service.hasPermission. Duplicate
			// names collapse into one entry.
			result.put(s, (Boolean.valueOf(Service.hasPermission(s))).toString());
		}
		return result;
	}

}
