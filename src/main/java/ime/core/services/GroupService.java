/*
 * Keeps a tree of Group entities in the database through JPA: it lists the children of a group,
 * creates, renames, moves and deletes single groups or whole subtrees, and finds a group by name
 * under a parent. Each public method gets a SessionContext from EntityManagerUtil, checks
 * permissions through Service, and closes the session in a finally block. Writes run in a
 * transaction that the method begins and commits itself only when sctx.isCreater() is true;
 * removeGroupTree instead tests whether a transaction is already active. After a write,
 * Environment.instance().updateGroup is called with the matching SystemAction so its view of the
 * groups follows the database. Each parent's hasChildren flag is kept in step with creates, moves
 * and deletes.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.Reserved;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.entity.Group.MemberType;
import ime.core.entity.Resource;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.constant.SystemAction;
import ime.security.constant.SystemPermission;
import ime.security.entity.Principal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class GroupService {
    private static Logger logger = Logger.getLogger(GroupService.class.getName());

    /**
     * createGroup tests createPolicy with ==, not as a bit mask, so a combined value such as
     * 0x0003 behaves like POLICY_KEEP_NAME_UNIQUE: a same-named sibling then makes the create
     * fail.
     */
    public static int POLICY_KEEP_NAME_UNIQUE = 0x0001;
    public static int POLICY_SEARCH_NAME = 0x0002;
    /**
     * By default a name clash under the same parent makes createGroup throw
     * Group.GroupNameNotUnique.
     */
    private int createPolicy = POLICY_KEEP_NAME_UNIQUE;

    /**
     * Affects only later createGroup calls on this instance.
     */
    public void setCreatePolicy(int createPolicy) {
        this.createPolicy = createPolicy;
    }

    /**
     * Returns the direct children of parentId, ordered by id. The parent is read from the
     * Environment cache to check its domain, while the children come from a database query.
     */
    public List<Group> getChildren(long parentId) throws Exception {
        SessionContext sctx = null;
        try {
            sctx = EntityManagerUtil.currentContext();
            EntityManager em = sctx.getEntityManager();
            Group parent = Environment.instance().getGroup(parentId);            
            // Callers outside the parent's domain tree are refused before any query runs.
            if(!DomainService.isInSameDomainTree(parent.getDomain().getId(), LoginSession.currentDomainId()))
                throw new BusinessException("Domain.NotInSameDomainTree","您所在的域与操作对象不在同一域树中。");
            Query query = null;
            // Config managers see every child; other users do not see children whose
            // systemPermission is HIDDEN.
            if(LoginSession.isConfigManager()){
              query = em.createQuery("from Group g where g.parent.id = :parentId order by g.id");
            }else{
              query = em.createQuery("from Group g where g.systemPermission != :sysperm and g.parent.id = :parentId order by g.id");
              query.setParameter("sysperm",SystemPermission.HIDDEN);
            }
            query.setParameter("parentId",parentId);
            List groups = query.getResultList();
            // The unfiltered query of a config manager found no children, so a stale hasChildren
            // flag on the parent is cleared here; a filtered empty list may still hide children.
            if(groups.size() == 0 && parent.isHasChildren() && LoginSession.isConfigManager()){
                // A transaction is begun and committed here only if this call created the session;
                // otherwise the caller's transaction covers the change.
                javax.persistence.EntityTransaction tx = em.getTransaction();
                try{
                    if(sctx.isCreater()) tx.begin();
                    // The parent is loaded again as a reference from this EntityManager, rather
                    // than taken from the cache, so the entity manager tracks the flag change.
                    parent = em.getReference(Group.class,parentId);
                    parent.setHasChildren(false);
                    em.merge(parent);  
                    if(sctx.isCreater()) tx.commit();
                    // The cache is refreshed only after the flag is written.
                    Environment.instance().updateGroup(parent,SystemAction.WRITE_ACTION);                   
                }catch(Exception e){
                    if(sctx.isCreater()) tx.rollback();
                    throw e;
                }            
            }
            return groups;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(sctx);
        }

    }
    
    /**
     * Creates a child group under parentId. The caller needs the Group.create permission and write
     * access to the parent. Under POLICY_SEARCH_NAME an existing sibling with the same name is
     * updated from the supplied group instead; under any other policy createDomainGroup rejects
     * the duplicate.
     */
    public Group createGroup(long parentId, Group group) throws Exception {

        SessionContext sctx = null;
        try {
            sctx = EntityManagerUtil.currentContext();
            Service.checkPermission(sctx, "Group.create", true);
            EntityManager em = sctx.getEntityManager();
            // create domain group
            Group parentGroup = em.getReference(Group.class, parentId);
            Service.checkPermission(sctx, parentGroup, SystemAction.WRITE_ACTION);
            Group returnGroup = null;
            EntityTransaction tx = em.getTransaction();
            try{
                if(sctx.isCreater()) tx.begin();
                if (this.createPolicy == POLICY_SEARCH_NAME) {
                    Group exist_group = findGroup(parentGroup, group.getName(), em);
                    if (exist_group == null) {
                        returnGroup = createDomainGroup(em, parentGroup, parentGroup.getDomain(), group);
                    } else {
                        // return modify exist group;
                        group.setId(exist_group.getId());
                        // The incoming group now carries the existing sibling's id, so modifyGroup
                        // updates that row with its name, note, privateValue and memberType.
                        returnGroup = modifyGroup(group);
                    }
                } else {
                    returnGroup = createDomainGroup(em, parentGroup, parentGroup.getDomain(), group);
                }
                if(sctx.isCreater()) tx.commit();
            }catch(Exception e){
                if(sctx.isCreater()) tx.rollback();
                throw e;
            }
            return returnGroup;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * Persists a new group under parent with its own Resource, using the caller's EntityManager.
     * It does not begin or commit a transaction, so the caller must already have one open, as
     * createGroup does. For example, creating "Sales" under a parent whose hasChildren is false
     * sets that flag to true, and persists a Resource named "组权限:Sales" together with the group.
     */
    public Group createDomainGroup(EntityManager em, Group parent, Domain domain, Group group) throws Exception {
        try {
            Service.checkPermission(null, parent, SystemAction.WRITE_ACTION);
            if (parent == null) {
                throw new BusinessException("Group.NoSuchGroup","无法找到父对象。");
            }

            // The name is checked against every sibling, including hidden ones, because the
            // private findGroup does not filter on systemPermission.
            Group exist_group = findGroup(parent, group.getName(), em);

            if (exist_group != null)
                throw new BusinessException("Group.GroupNameNotUnique","父组中已经存在名为\"" + group.getName() + "\"的子组对象。");

            group.setParent(parent);
            Principal principal = em.getReference(Principal.class, LoginSession.currentPrincipalId());
            Resource groupResource = new Resource();
            groupResource.setName("组权限:" + group.getName());
            groupResource.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            groupResource.setCreateTime(new Timestamp(System.currentTimeMillis()));
            // The group's resource is filed under the reserved system group with the reserved
            // group resource type, and in the same domain as the group.
            groupResource.setGroup(Reserved.getSystemGroup(em));
            groupResource.setResourceType(Reserved.getGroupResourceType(em));
            groupResource.setDomain(domain);
            groupResource.setOwner(principal);
            // Menu groups are marked through the resource's private value; other member types
            // leave it unset.
            if (group.getMemberType() == MemberType.MENU)
                groupResource.setPrivateValue("menu group");
            group.setResource(groupResource);
            group.setCreateTime(new Timestamp(System.currentTimeMillis()));
            group.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            group.setDomain(domain);
            group.setOwner(principal);            
            group.setHasChildren(false);
            // The parent is merged only when its flag actually changes from false to true.
            if(!parent.isHasChildren()){
                parent.setHasChildren(true);
                parent = em.merge(parent);
            }
            // The resource is persisted before the group that refers to it through setResource.
            em.persist(groupResource);
            em.persist(group);
            logger.info("createDomainGroup : " + group.getId());
            // The cache learns of the new group here, inside the caller's transaction and before
            // that transaction commits.
            Environment.instance().updateGroup(group,SystemAction.CREATE_ACTION);   
            return group;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Moves a group under a new parent in the same domain. The group, its current parent and the
     * new parent must all be writable by the caller.
     */
    public void changeParent(long groupId, long newParentId) throws Exception{
      SessionContext sctx = null;
      try {
            sctx = EntityManagerUtil.currentContext();
            Service.checkPermission(sctx, "Group.modify", true);            
            EntityManager em = sctx.getEntityManager();
            EntityTransaction tx = em.getTransaction();
            try{
                if(sctx.isCreater()) tx.begin();
                Group group = em.getReference(Group.class, groupId);
                Group newParent = em.getReference(Group.class, newParentId);
                Service.checkPermission(sctx, group, SystemAction.WRITE_ACTION);
                Service.checkPermission(sctx, newParent, SystemAction.WRITE_ACTION);
                // The old parent loses a child, so it needs write permission too.
                Service.checkPermission(sctx, group.getParent(), SystemAction.WRITE_ACTION);
                if (newParent == null)
                    throw new BusinessException("Group.NoSuchGroup","无法找到父对象。");
                if (group == null)
                    throw new BusinessException("Group.NoSuchGroup","无法找到组对象。");
                if(group.getDomain().getId() != newParent.getDomain().getId())
                    throw new BusinessException("Group.DomainError","不能夸域移动对象。");
                // A group cannot move under itself or one of its descendants.
                for (Group p = newParent; p != null; p = p.getParent())
                    if (p.getId() == group.getId())
                        throw new BusinessException("Group.ParentError","不能将组移动到其自身或其下级组中。");
                // The group keeps its name, so that name must be free among the new siblings.
                Group exist_group = findGroup(newParent, group.getName(), em);
                if (exist_group != null)
                    throw new BusinessException("Group.GroupNameNotUnique","新的父组中已经存在名为\"" + group.getName() + "\"的子组对象。");
                
                // The count still includes the moving group, so a result of at most 1 means it was
                // the old parent's only child. For example, with 3 children the count is 3 and the
                // flag stays true; with 1 child the count is 1 and the flag becomes false.
                Query query = em.createQuery("select count(*) from Group g where g.parent = :parent");
                query.setParameter("parent", group.getParent());
                if (((Long) query.getSingleResult()).longValue() <= 1) {                    
                        group.getParent().setHasChildren(false);
                        em.merge(group.getParent());
                }
                group.setParent(newParent);
                // newParent is a managed reference, so setting the flag is saved with the
                // transaction without a separate merge.
                newParent.setHasChildren(true);
                em.merge(group);
                if(sctx.isCreater()) tx.commit();
                // The cache is refreshed after the commit, so a rejected move leaves it unchanged.
                Environment.instance().updateGroup(group,SystemAction.WRITE_ACTION);                  
            }catch(Exception e){
                if(sctx.isCreater()) tx.rollback();
                throw e;
            }
            
      }catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(sctx);
      }
    }
    /**
     * Updates the stored group whose id matches modifyGroup. Name, note and privateValue are
     * copied only when they are non-null, while memberType is always copied. Parent, domain and
     * owner are not changed here.
     */
    public Group modifyGroup(Group modifyGroup) throws Exception {
        SessionContext sctx = null;
        try {
            sctx = EntityManagerUtil.currentContext();
            Service.checkPermission(sctx, "Group.modify", true);
            EntityManager em = sctx.getEntityManager();
            Group group = em.find(Group.class, modifyGroup.getId());
            Service.checkPermission(sctx, group, SystemAction.WRITE_ACTION);
            // A new name must not clash with a sibling. The group itself may match, so saving
            // without a rename passes.
            Group exist_group = findGroup(group.getParent(), modifyGroup.getName(), em);
            if (exist_group != null && exist_group.getId() != modifyGroup.getId()){
                throw new BusinessException("Group.GroupNameNotUnique","父组中已经存在名为\"" + modifyGroup.getName() + "\"的子组对象。");
            }

            if (modifyGroup.getName() != null)
                group.setName(modifyGroup.getName());
            if (modifyGroup.getNote() != null)
                group.setNote(modifyGroup.getNote());
            if (modifyGroup.getPrivateValue() != null)
                group.setPrivateValue(modifyGroup.getPrivateValue());
            // memberType is copied even when the caller did not set it, so callers must supply the
            // current value to keep it.
            group.setMemberType(modifyGroup.getMemberType());
            EntityTransaction tx = em.getTransaction();
            try{
                if(sctx.isCreater()) tx.begin();
                // The field changes above are made on the managed entity before the transaction
                // begins; they are written when the merge commits.
                group.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                // Merge the updated group information
                group = em.merge(group);
                if(sctx.isCreater()) tx.commit();
            }catch(Exception e){
                if(sctx.isCreater()) tx.rollback();
                throw e;
            }
            // The cache is updated after the commit.
            Environment.instance().updateGroup(group,SystemAction.WRITE_ACTION);  
            return group;
        } catch (Exception ex) {
            // The group name is logged so that a failed update can be traced to its group.
            logger.error("组:" + modifyGroup.getName() + "更新错误");
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * Deletes one group only if it is empty. Child groups always block the delete. Depending on
     * memberType, roles, principals, resources or form attributes also block it. Dictionary
     * entries are deleted with the group instead.
     */
    public void removeGroup(long groupId) throws Exception {
        SessionContext sctx = null;
        try {
            sctx = EntityManagerUtil.currentContext();
            Service.checkPermission(sctx, "Group.remove", true);
            EntityManager em = sctx.getEntityManager();
            Group group = em.getReference(Group.class, new Long(groupId));
            // The member type decides which of the checks below apply; ALL applies all of them.
            int groupType = group.getMemberType();
            Service.checkPermission(sctx, group, SystemAction.DELETE_ACTION);

            // make sure the group holds no sub objects of the kinds its member type allows

            long group_count = 0;
            Query groupCountQuery = em.createQuery("select count(*) from Group g where g.parent = :parent");
            groupCountQuery.setParameter("parent", group);
            group_count = ((Long) groupCountQuery.getSingleResult()).longValue();
            if (group_count > 0) {
                throw new BusinessException("Group.GroupNotEmpty","无法删除非空组，尚存在" + group_count + "个子组。");
            }

            // Department groups hold roles and principals, so either one blocks the delete.
            if (groupType == MemberType.ALL || groupType == MemberType.DEPARTMENT) {
                // test role and principal count
                long role_count = 0;
                Query roleCountQuery = em.createQuery("select count(*) from Role r where r.group = :group");
                roleCountQuery.setParameter("group", group);
                role_count = ((Long) roleCountQuery.getSingleResult()).longValue();
                if (role_count > 0) {
                    throw new BusinessException("Group.GroupNotEmpty","无法删除非空组，尚存在" + role_count + "个角色。");
                }

                long principal_count = 0;
                Query principalCountQuery = em.createQuery("select count(*) from Principal p where p.group = :group");
                principalCountQuery.setParameter("group", group);
                principal_count = ((Long) principalCountQuery.getSingleResult()).longValue();
                if (principal_count > 0) {
                    throw new BusinessException("Group.GroupNotEmpty","无法删除非空组，尚存在" + principal_count + "个用户。");
                }
            }

            // Menu, operation and resource groups hold Resource rows. Unlike in removeGroupTree,
            // these block the delete here instead of being removed.
            if (groupType == MemberType.ALL || groupType == MemberType.MENU || groupType == MemberType.OPERATION || groupType == MemberType.RESOURCE) {
                // test resource count
                long resource_count = 0;
                Query resourceCountQuery = em.createQuery("select count(*) from Resource r where r.group = :group");
                resourceCountQuery.setParameter("group", group);
                resource_count = ((Long) resourceCountQuery.getSingleResult()).longValue();
                if (resource_count > 0) {
                    throw new BusinessException("Group.GroupNotEmpty","无法删除非空资源组，尚存在" + resource_count + "个资源。");
                }
            }


            if (groupType == MemberType.ALL || groupType == MemberType.FORM) {
                // test formattribute count
                long formAttribute_count = 0;
                // Form attributes point to their group through formDefinition.
                Query formAttributeCountQuery = em.createQuery("select count(*) from FormAttribute f where f.formDefinition = :group");
                formAttributeCountQuery.setParameter("group", group);
                formAttribute_count = ((Long) formAttributeCountQuery.getSingleResult()).longValue();
                if (formAttribute_count > 0) {
                    throw new BusinessException("Group.GroupNotEmpty","无法删除非空表单定义组，尚存在" + formAttribute_count + "个表单字段。");
                }
            }
           // remove
            EntityTransaction tx = em.getTransaction();
            try{
                if(sctx.isCreater()) tx.begin();
                // Dictionary entries belonging to the group are bulk-deleted inside the same
                // transaction, so a later failure rolls them back with the rest.
                if (groupType == MemberType.ALL || groupType == MemberType.DICTIONARY) {
                    Query q = em.createQuery("delete Dictionary where dictionaryType = :group");
                    q.setParameter("group", group);
                    q.executeUpdate();
                }

                groupCountQuery = em.createQuery("select count(*) from Group g where g.parent = :parent");
                groupCountQuery.setParameter("parent", group.getParent());
                // The group is still counted, so a result of at most 1 means it is its parent's
                // last child and the parent's flag is cleared.
                if (((Long) groupCountQuery.getSingleResult()).longValue() <= 1) {
                        group.getParent().setHasChildren(false);
                        em.merge(group.getParent());
                }
                em.remove(group);
                if(sctx.isCreater()) tx.commit();
            }catch(Exception e){
                if(sctx.isCreater()) tx.rollback();
                throw e;
            }
            // The cache drops the group only after the commit.
            Environment.instance().updateGroup(group,SystemAction.DELETE_ACTION);          
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * Deletes a group and its whole subtree, together with each group's resources and dictionary
     * entries. A role, principal or form attribute anywhere in the tree throws and stops the whole
     * delete.
     */
    public void removeGroupTree(long groupId) throws Exception {
        SessionContext sctx = null;
        try {
            sctx = EntityManagerUtil.currentContext();
            Service.checkPermission(sctx, "Group.removeTree", true);
            EntityManager em = sctx.getEntityManager();
            Group group = em.getReference(Group.class, new Long(groupId));
            Service.checkPermission(sctx, group, SystemAction.DELETE_ACTION);
            EntityTransaction tx = em.getTransaction();
            // begined records whether this call opened the transaction. Only then does it commit
            // or roll back; if a transaction was already active, the caller's transaction decides
            // the outcome.
            boolean begined = false;
            List<Group> deleted = new ArrayList<Group>();
            try {
                if (!tx.isActive()) {
                    tx.begin();
                    begined = true;
                }
                // If deleteTree throws partway through, the groups already removed are undone only
                // when this call owns the transaction.
                deleteTree(group, em, deleted);
                if (begined) {
                    tx.commit();
                }
                // The cache drops the deleted groups only once the deletion has gone through.
                for (Group g : deleted) {
                    Environment.instance().updateGroup(g, SystemAction.DELETE_ACTION);
                }
            } catch (Exception e) {
                if (begined) {
                    tx.rollback();
                }
                throw e;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * Deletes depth-first, children before parents, so by the time a group's own checks run its
     * subgroups are already gone. Each removed group is appended to deleted in that order, leaves
     * first and the root last.
     */
    private void deleteTree(Group group, EntityManager em, List<Group> deleted) throws Exception {
        int groupType = group.getMemberType();
        Query queryGroups = em.createQuery("from Group g where g.parent = :parent");
        queryGroups.setParameter("parent", group);
        List list = queryGroups.getResultList();
        Iterator it = list.iterator();
        while (it.hasNext()) { // delete sub group
            Group so_group = (Group) it.next();
            deleteTree(so_group, em, deleted);
        }

        // Roles and principals are not deleted; finding any one of them aborts the whole tree, and
        // the message names the group.
        if (groupType == MemberType.ALL || groupType == MemberType.DEPARTMENT) {
            // test role and principal count
            long role_count = 0;
            Query roleCountQuery = em.createQuery("select count(*) from Role r where r.group = :group");
            roleCountQuery.setParameter("group", group);
            role_count = ((Long) roleCountQuery.getSingleResult()).longValue();
            if (role_count > 0) {
                throw new BusinessException("Group.GroupNotEmpty","无法删除非空组" + group.getName() + "，尚存在" + role_count + "个角色。");
            }

            long principal_count = 0;
            Query principalCountQuery = em.createQuery("select count(*) from Principal p where p.group = :group");
            principalCountQuery.setParameter("group", group);
            principal_count = ((Long) principalCountQuery.getSingleResult()).longValue();
            if (principal_count > 0) {
                throw new BusinessException("Group.GroupNotEmpty","无法删除非空组" + group.getName() + "，尚存在" + principal_count + "个用户。");
            }
        }


        if (groupType == MemberType.ALL || groupType == MemberType.FORM) {
            // test formattribute count
            long formAttribute_count = 0;
            Query formAttributeCountQuery = em.createQuery("select count(*) from FormAttribute f where f.formDefinition = :group");
            formAttributeCountQuery.setParameter("group", group);
            formAttribute_count = ((Long) formAttributeCountQuery.getSingleResult()).longValue();
            if (formAttribute_count > 0) {
                throw new BusinessException("Group.GroupNotEmpty","无法删除非空表单定义组" + group.getName() + "，尚存在" + formAttribute_count + "个表单字段。");
            }
        }

        // Dictionary entries are bulk-deleted for ALL and DICTIONARY groups, as in removeGroup.
        if (groupType == MemberType.ALL || groupType == MemberType.DICTIONARY) {
            Query q = em.createQuery("delete Dictionary where dictionaryType = :group");
            q.setParameter("group", group);
            q.executeUpdate();
        }

        // Resources are removed for every member type. removeGroup, by contrast, refuses to delete
        // a group that still has resources.
        Query resourceDeleteQuery = em.createQuery("delete Resource r where r.group = :group");
        resourceDeleteQuery.setParameter("group", group);
        resourceDeleteQuery.executeUpdate();

        // The group being deleted is still counted, so at most 1 means it is the parent's last
        // remaining child; this also clears the flag on the tree root's parent.
        Query groupCountQuery = em.createQuery("select count(*) from Group g where g.parent = :parent");
        groupCountQuery.setParameter("parent", group.getParent());
        if (((Long) groupCountQuery.getSingleResult()).longValue() <= 1) {
                group.getParent().setHasChildren(false);
                em.merge(group.getParent());
        }
        em.remove(group);
        
        // Each deleted group is noted for removeGroupTree, which updates the cache afterwards.
        deleted.add(group);
    }

    /**
     * Finds the first group with this name directly under parent. Hidden groups are included and
     * no domain is checked, so the create, move and rename checks above also see hidden siblings.
     * Returns null when nothing matches.
     */
    private Group findGroup(Group parent, String groupName, EntityManager em) {
        Query query = em.createQuery("from Group g where g.parent.id = :parentId and g.name = :name");
        query.setParameter("parentId", parent.getId());
        query.setParameter("name", groupName);
        List _groups = query.getResultList();
        if (_groups == null || _groups.size() == 0)
            return null;
        else
            return (Group) _groups.get(0);
    }

    /**
     * Finds a child of parentId by name for the current user. As in getChildren, users who are not
     * config managers do not see HIDDEN groups. Returns the first match, or null when there is
     * none.
     */
    public Group findGroup(long parentId, String groupName) throws Exception {
        SessionContext sctx = null;
        try {
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();
            // The parent is looked up in the cache only for the domain check. If the cache has no
            // entry, the check is skipped and the query still runs by id.
            Group parent = Environment.instance().getGroup(parentId);
            // As in getChildren, the parent must be in the caller's domain tree.
            if(parent != null && !DomainService.isInSameDomainTree(parent.getDomain().getId(), LoginSession.currentDomainId()))
                throw new BusinessException("Domain.NotInSameDomainTree","您所在的域与操作对象不在同一域树中。");
            Query query = null;
            if(LoginSession.isConfigManager()){
                query = em.createQuery("from Group g where g.name = :name and g.parent.id = :parentId");
            }else{
              query = em.createQuery("from Group g where g.systemPermission != :sysperm and g.name = :name and g.parent.id = :parentId");
              query.setParameter("sysperm",SystemPermission.HIDDEN);
            }
            query.setParameter("parentId", parentId);
            query.setParameter("name", groupName);
            List _groups = query.getResultList();
            // Returns null when no group matches, or when the only match is hidden from this user.
            if (_groups.size() == 0) {
                return null;
            } else {
                return (Group) _groups.get(0);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(sctx);
        }
    }
}
