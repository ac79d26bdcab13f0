/*
 * Creates, lists, renames, moves and deletes Role entities, and looks them up by group, name, path
 * or uid. Each public method takes its SessionContext from EntityManagerUtil and checks
 * permissions through Service. On failure it logs the exception and rethrows it, and it always
 * closes the session in a finally block. List and count queries are limited to the current login
 * domain, and roles marked SystemPermission.HIDDEN are filtered out unless
 * LoginSession.isConfigManager() is true. Writes begin, commit and roll back the transaction only
 * when sctx.isCreater() is true; otherwise these methods leave the transaction state untouched.
 */
package ime.security.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.constant.SystemAction;
import ime.security.constant.SystemPermission;
import ime.security.entity.Principal;
import ime.security.entity.Role;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class RoleService
{
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(RoleService.class.getName()) ;

	public RoleService()
	{
	}
	
	/**
	 * Checks the "Role.list" permission, then returns every role of the current login domain.
	 * Config managers also see HIDDEN roles; everyone else gets the list without them.
	 */
	public List<Role> getAllRoles() throws Exception
	{
        SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        Service.checkPermission(sctx, "Role.list", true);
	        EntityManager em = sctx.getEntityManager();

	        Query qry;
            // The two queries differ only in the HIDDEN filter, so only the second query binds the
            // "sysperm" parameter.
            if(LoginSession.isConfigManager()) {
                qry = em.createQuery("from Role r where r.domain.id = :domainId");
            } else {
                qry = em.createQuery("from Role r where r.systemPermission != :sysperm and r.domain.id = :domainId");
                qry.setParameter("sysperm", SystemPermission.HIDDEN) ;
            }
	        qry.setParameter("domainId", LoginSession.currentDomainId()) ;

	        return qry.getResultList();
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        // Runs even when currentContext() threw, so sctx may still be null when closeSession
	        // is called.
	        EntityManagerUtil.closeSession(sctx);
	    }
	}
	
	/**
	 * Applies the same filter as getAllRoles but returns a count. For example, a domain with 5
	 * roles, 1 of them HIDDEN, gives 5 for a config manager and 4 for anyone else.
	 */
	public long getRoleCount() throws Exception
	{
        SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        EntityManager em = sctx.getEntityManager();

	        Query qry;
            if(LoginSession.isConfigManager()) {
                qry = em.createQuery("select count(*) from Role r where r.domain.id = :domainId");
            } else {
                qry = em.createQuery("select count(*) from Role r where r.systemPermission != :sysperm and r.domain.id = :domainId");
                qry.setParameter("sysperm", SystemPermission.HIDDEN) ;
            }
            qry.setParameter("domainId", LoginSession.currentDomainId()) ;

            return ((Long)qry.getSingleResult()).longValue() ;
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        EntityManagerUtil.closeSession(sctx);
	    }
	}
	
	/**
	 * Lists the roles of one group. The "Role.list" permission is checked against the group's own
	 * domain rather than the login domain.
	 */
	public List<Role> getGroupRoles(long groupId) throws Exception
	{
	    SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        EntityManager em = sctx.getEntityManager();
	        // getReference returns a lazy reference, so an unknown groupId only fails when
	        // group.getDomain() touches its state on the next line.
	        Group group = em.getReference(Group.class, new Long(groupId));
	        Service.checkPermission(sctx, "Role.list", true, group.getDomain().getId());

	        Query qry;
	        if(LoginSession.isConfigManager()) {
	            qry = em.createQuery("from Role r where r.group = :group");
	        } else {
	            qry = em.createQuery("from Role r where r.group = :group and r.systemPermission != :sysperm");
	            qry.setParameter("sysperm", SystemPermission.HIDDEN) ;
	        }
	        qry.setParameter("group", group) ;
	        return qry.getResultList();
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        EntityManagerUtil.closeSession(sctx);
	    }
	}

	/**
	 * Validates the new role against the target group, fills in uid, group, domain and timestamps,
	 * then persists it and returns the same instance.
	 */
	public Role createRole(Role role, long groupId) throws Exception
	{
        SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        EntityManager em = sctx.getEntityManager();
	        Group group = em.getReference(Group.class, new Long(groupId));
	        Service.checkPermission(sctx, "Role.create", true, group.getDomain().getId());
	        EntityTransaction tx = em.getTransaction();
	        try {
	            if(sctx.isCreater()) tx.begin();

	            // The group write check runs inside the transaction, so a refusal here goes
	            // through the rollback below.
	            Service.checkPermission(sctx, group, SystemAction.WRITE_ACTION);
	            if(!group.isValidMember(role)) {
	                throw new BusinessException("Role.GroupNotMatch", "无法将角色加入到组：组类型不符。");
	            }
	            // Role names must be unique within a group; findRole returns the first role with
	            // exactly this name in the group.
	            if(findRole(group, role.getName(), em) != null) {
	                throw new BusinessException("Role.RoleNameNotUnique", "所属组中已经存在名为\"" + role.getName() + "\"的角色对象。");
	            }

	            // A caller-supplied uid is kept; a null or empty one is replaced with a random
	            // UUID string.
	            if(role.getUid() == null || "".equals((role.getUid()))) {
	                role.setUid(UUID.randomUUID().toString());
	            }
	            role.setGroup(group);
	            // The domain is copied from the group so that the domain-scoped queries in
	            // getAllRoles and getRoleCount find the new role.
	            role.setDomain(group.getDomain()) ;
	            role.setCreateTime(new Timestamp(System.currentTimeMillis()));
	            role.setUpdateTime(new Timestamp(System.currentTimeMillis()));
	            em.persist(role) ;

	            if(sctx.isCreater()) tx.commit();

	            return role ;
	        } catch(Exception ex) {
	            // Rolls back only the transaction this call began, then rethrows so the outer
	            // catch logs the exception.
	            if(sctx.isCreater()) tx.rollback();
	            throw ex ;
	        }
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        EntityManagerUtil.closeSession(sctx);
	    }
	}

	/**
	 * Only the name and note are copied from the incoming role; every other field comes from the
	 * stored role loaded by id.
	 */
	public Role modifyRole(Role role) throws Exception
	{
        SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        EntityManager em = sctx.getEntityManager();
	        Role oRole = em.getReference(Role.class, new Long(role.getId()));
	        Service.checkPermission(sctx, "Role.modify", true, oRole.getDomain().getId());
	        Service.checkPermission(sctx, oRole, SystemAction.WRITE_ACTION);
            // Roles whose system permission does not allow writing cannot be changed here, even by
            // a user who holds "Role.modify".
            if(!SystemPermission.canWrite(oRole.getSystemPermission())) {
                throw new BusinessException("Role.NoPermission", "无权修改系统角色。");
            }
	        Role r = findRole(oRole.getGroup(), role.getName(), em);
	        // The role being renamed may keep its own name. For example, renaming role 7 to
	        // "Admin" succeeds if role 7 is the one already named "Admin", but fails if role 9 is.
	        if(r != null && r.getId() != role.getId()) {
                throw new BusinessException("Role.RoleNameNotUnique", "所属组中已经存在名为\"" + role.getName() + "\"的角色对象。");
            }
	        oRole.setName(role.getName());
	        oRole.setNote(role.getNote());

	        EntityTransaction tx = em.getTransaction();
	        try
	        {
	            if(sctx.isCreater()) tx.begin();
	            
	            oRole.setUpdateTime(new Timestamp(System.currentTimeMillis()));
	            em.merge(oRole);
	            
	            if(sctx.isCreater()) tx.commit();
	            
	            return oRole ;
	        } catch(Exception ex) {
	            if(sctx.isCreater()) tx.rollback();
	            throw ex ;
	        }
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        EntityManagerUtil.closeSession(sctx);
	    }
	}

	/**
	 * Moves a role to another group. It needs write permission on the target group, on the role
	 * itself and on the role's current group.
	 */
	public void changeGroup(long roleId, long tarGroupId) throws Exception
	{
	    SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        EntityManager em = sctx.getEntityManager();
	        Group targetGroup = em.getReference(Group.class, new Long(tarGroupId));
	        Role role = em.getReference(Role.class, new Long(roleId));
	        Service.checkPermission(sctx, "Role.modify", true, role.getDomain().getId());
	        EntityTransaction tx = em.getTransaction();
	        try
	        {
	            if(sctx.isCreater()) tx.begin();

                Service.checkPermission(sctx, targetGroup, SystemAction.WRITE_ACTION);
                Service.checkPermission(sctx, role, SystemAction.WRITE_ACTION);
                Service.checkPermission(sctx, role.getGroup(), SystemAction.WRITE_ACTION);

	            // Moves between domains are rejected before any change is made.
	            if(role.getDomain().getId() != targetGroup.getDomain().getId()) {
	                throw new BusinessException("Role.DomainError", "不能夸域移动对象。");
	            }
	            if(!SystemPermission.canWrite(role.getSystemPermission())) {
	                throw new BusinessException("Role.NoPermission", "无权修改系统角色。");
	            }
	            if(!targetGroup.isValidMember(role)) {
	                throw new BusinessException("Role.GroupNotMatch", "无法将角色加入到组：组类型不符。");
	            }
	            // The name check runs against the target group. A move into the role's current
	            // group therefore finds the role itself and is rejected.
	            if(findRole(targetGroup, role.getName(), em) != null) {
	                throw new BusinessException("Role.RoleNameNotUnique", "所属组中已经存在名为\"" + role.getName() + "\"的角色对象。");
	            }

	            role.setGroup(targetGroup);
	            em.merge(role);
	            
	            if(sctx.isCreater()) tx.commit();
	        } catch(Exception ex) {
	            if(sctx.isCreater()) tx.rollback();
	            throw ex ;
	        }
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        EntityManagerUtil.closeSession(sctx);
	    }
	}

	/**
	 * Deletes a role only when no principals hold it, clearing the Node and PagePermission rows
	 * that point to it first.
	 */
	public void removeRole(long roleId) throws Exception
	{
	    SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        EntityManager em = sctx.getEntityManager();
	        Role role = em.getReference(Role.class, new Long(roleId));
	        Service.checkPermission(sctx, "Role.remove", true, role.getDomain().getId());

	        Set<Principal> principals = role.getPrincipals() ;
	        // Principal names are joined with commas, for example "A,B", and prefixed with the
	        // message. This plain Exception is thrown before any transaction begins.
	        if(principals != null && !principals.isEmpty()) {
	            StringBuilder sb = new StringBuilder() ;
	            Iterator<Principal> it = principals.iterator() ;
	            while(it.hasNext()) {
	                if(sb.length() > 0) sb.append(",") ;
	                sb.append(it.next().getName()) ;
	            }
	            sb.insert(0, "无法删除角色，还有以下用户正在使用:") ;
	            throw new Exception(sb.toString()) ;
	        }

	        EntityTransaction tx = em.getTransaction();
	        try {
	            if(sctx.isCreater()) tx.begin();

	            Service.checkPermission(sctx, role, SystemAction.DELETE_ACTION);

	            // These bulk deletes run before em.remove so that no Node or PagePermission row
	            // still refers to the role when it is removed.
	            Query qry = em.createQuery("delete from Node n where n.role.id = :roleId") ;
	            qry.setParameter("roleId", roleId) ;
	            qry.executeUpdate() ;

	            qry = em.createQuery("delete from PagePermission p where p.role.id = :roleId") ;
	            qry.setParameter("roleId", roleId) ;
	            qry.executeUpdate() ;

	            em.remove(role);
	            if(sctx.isCreater()) tx.commit();
	        } catch(Exception ex) {
	            if(sctx.isCreater()) tx.rollback();
	            throw ex ;
	        }
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        EntityManagerUtil.closeSession(sctx);
	    }
	}

	/**
	 * Counts the principals holding the role, leaving out HIDDEN principals. No permission check
	 * or domain filter is applied.
	 */
	public long getPrincipalCount(long roleId) throws Exception
	{
        SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        EntityManager em = sctx.getEntityManager();
	        Query q = em.createQuery("select distinct count(p) from Principal p, Role r where p.systemPermission != :sysperm and p in elements(r.principals) and r.id = :roleId");
	        q.setParameter("sysperm", SystemPermission.HIDDEN) ;
	        q.setParameter("roleId", roleId) ;
	        return ((Long)q.getSingleResult()).longValue() ;
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        EntityManagerUtil.closeSession(sctx);
	    }
	}

	/**
	 * Returns one page of the same principals that getPrincipalCount counts.
	 */
	public List<Principal> getPrincipals(long roleId, int firstResult, int maxResults) throws Exception
	{
        SessionContext sctx = null ;
	    try {
	        sctx = EntityManagerUtil.currentContext();
	        EntityManager em = sctx.getEntityManager();
	        Query q = em.createQuery("select p from Principal p, Role r where p.systemPermission != :sysperm and p in elements(r.principals) and r.id = :roleId");
	        q.setParameter("sysperm", SystemPermission.HIDDEN) ;
	        q.setFirstResult(firstResult) ;
	        // firstResult is always applied as an offset; a maxResults of zero or below means no
	        // row limit.
	        if(maxResults > 0) q.setMaxResults(maxResults) ;
	        q.setParameter("roleId", roleId) ;
	        return (List<Principal>)q.getResultList();
	    } catch(Exception ex) {
	        logger.error(ex.getMessage(), ex) ;
	        throw ex ;
	    } finally {
	        EntityManagerUtil.closeSession(sctx);
	    }
	}

	/**
	 * Exact-name lookup within one group by group id. It returns the first match, or null when
	 * none exists.
	 */
	private static Role findRole(Group parent, String name, EntityManager em)
	{
		Query qry = em.createQuery("from Role r where r.group.id = :groupId and r.name = :name");
		qry.setParameter("groupId", parent.getId()) ;
		qry.setParameter("name", name) ;
		List rl = qry.getResultList();
		if(rl == null || rl.size() == 0) return null ;
		return (Role)rl.get(0) ;
	}

	/**
	 * Returns true only when the count query finds exactly one role that is the given role and
	 * contains the principal.
	 */
	public boolean isMember(Principal p, Role role, EntityManager em) throws Exception
	{
		Query qry = em.createQuery("select count(*) from Role r where :principal in elements(r.principals) and r = :role");
		qry.setParameter("principal", p) ;
		qry.setParameter("role", role) ;
        if(((Long)qry.getSingleResult()).longValue() == 1) return true ;
        return false ;
	}

	/**
	 * 根据组织机构路径查找角色，路径的最后一段为角色名，其余各段为组名。
	 */
	public static Role findRole(String path, EntityManager em) throws Exception
	{
		// The walk starts at the main group of the current login domain. For "A/B/R", it finds
		// group A under the main group, then B under A, then role R in B.
		Domain d = Environment.instance().getDomain(LoginSession.currentDomainId()) ;
		Group group = Environment.instance().getGroup(d.getMainGroup().getId()) ;
		group.findFromName("%DepartmentRoot%") ;
		String pc[] = path.split("/");
		// Every segment except the last is a group name. A single-segment path such as "R"
		// therefore looks up R directly in the main group.
		for(int n=0; n < pc.length - 1; n++) {
			group = group.findFromName(pc[n]);
			// A missing group anywhere on the path ends the lookup with null rather than an
			// exception.
			if(group == null) return null;
		}
		return findRole(group, pc[pc.length - 1], em);
	}
	
	/**
	 * Returns the first role whose uid matches, or null when none does. It does not check
	 * permissions or filter by domain.
	 */
	public static Role findRoleFromUid(String uid, EntityManager em)
	{
        Query q = em.createQuery("from Role where uid = :uid");
        q.setParameter("uid", uid);
        List<Role> list = q.getResultList();
        if(list.size() == 0) return null;
        return list.get(0) ;
	}
}
