/*
 * Manages Resource entities within their groups: paged and counted listing, create, move between
 * groups, partial update, delete and unique lookup by type name. Queries hide resources whose
 * systemPermission is HIDDEN unless the login is a configuration manager. Writes check a module
 * permission in the resource's domain plus object-level permissions, and they run in a transaction
 * only when this call created the SessionContext. After each write the change is pushed into
 * Environment so that its cached view stays in step.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Group;
import ime.core.entity.Resource;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.constant.SystemAction;
import ime.security.constant.SystemPermission;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * <p>Description: 资源管理</p>
 */

public class ResourceService {
    private static Logger logger =
            Logger.getLogger(ResourceService.class.getName());

    /**
     *
     * 获取指定组的资源数
     *
     * @param groupId 组
     * @param resourceTypeId 资源类别
     *
     * @return  指定组的资源数
     *
     * @throws Exception 获取资源不成功
     */
    public long getResourceCount(long groupId, long resourceTypeId) throws Exception{
        // Counts resources in a group, with the same filters as getResources.
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            StringBuilder sb = new StringBuilder();
            sb.append("select count(*) from Resource r where r.group = :group");
            // Callers who are not configuration managers never see HIDDEN resources in the count.
            if (! LoginSession.isConfigManager()){
                sb.append(" and r.systemPermission != :sysperm");
            }
            // A resourceTypeId of zero or less means every type is counted.
            if (resourceTypeId > 0){
                sb.append(" and r.resourceType.id = :resTypeId");
            }

            Query query = em.createQuery(sb.toString());

            // Each parameter is bound only when its clause was appended above; the two conditions
            // must stay in step, or the query fails on a missing or unknown parameter.
            if (resourceTypeId > 0){
                query.setParameter("resTypeId", resourceTypeId);
            }

            if (! LoginSession.isConfigManager()){
                query.setParameter("sysperm", SystemPermission.HIDDEN);
            }
            // A new Group carrying only the id is enough for the equality comparison on r.group.
            query.setParameter("group", new Group(groupId));

            return ( (Long) query.getSingleResult()).longValue();
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * 获取指定组的资源列表
     *
     * @param groupId 组
     * @param resourceTypeId 资源类别
     * @param firstIndex 起始位置
     * @param pageSize 页面大小
     *
     * @return 指定组的资源列表
     *
     * @throws Exception 指定信息有误，获取资源不成功
     */
    public List<Resource> getResources(long groupId, long resourceTypeId, int firstIndex,
        int pageSize) throws Exception {
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            // A lazy reference is used, so a missing group is not detected at this point.
            Group group = em.getReference(Group.class, groupId);

            StringBuilder sb = new StringBuilder();
            sb.append("from Resource r where r.group = :group");
            if (! LoginSession.isConfigManager()){
                sb.append(" and r.systemPermission != :sysperm");
            }
            if (resourceTypeId > 0){
                sb.append(" and r.resourceType.id = :resTypeId");
            }

            Query query = em.createQuery(sb.toString());
            if (resourceTypeId > 0){
                query.setParameter("resTypeId", resourceTypeId);
            }
            if (! LoginSession.isConfigManager()){
                query.setParameter("sysperm", SystemPermission.HIDDEN);
            }
            query.setParameter("group", group);

            // Paging values are passed straight to JPA, which rejects negative values.
            query.setFirstResult(firstIndex);
            query.setMaxResults(pageSize);

            return query.getResultList();
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }


    /**
     * 创建资源对象
     *
     * @param resource 资源对象
     * @param containedBy 指定组ID
     *
     * @return 创建好的资源
     *
     * @throws Exception 指定信息有误，创建资源不成功
     */
    public Resource createResource(Resource resource, long containedBy) throws Exception {
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            // The group's domain is read through the reference, so a nonexistent group id fails
            // here, before any permission check.
            Group group = em.getReference(Group.class, containedBy);

            Service.checkPermission(sctx, "Resource.create", true,group.getDomain().getId());

            // The group must accept this resource as a member, otherwise Resource.GroupNotMatch is
            // thrown and nothing is written.
            if ( ! group.isValidMember(resource) ){
                throw new BusinessException("Resource.GroupNotMatch","无法将资源加入到组：组类型不符。");
            }

            Service.checkPermission(sctx, group, SystemAction.WRITE_ACTION);


            EntityTransaction tran = em.getTransaction();

            try{
                if (sctx.isCreater()) tran.begin();
                resource.setGroup(group);
                resource.setCreateTime(new Timestamp(System.currentTimeMillis()));
                resource.setUpdateTime(new Timestamp(System.currentTimeMillis()));

                // The resource always takes the domain of its group, whatever the caller set.
                resource.setDomain(group.getDomain());

                em.persist(resource);

                if (sctx.isCreater()) tran.commit();

                // Environment is updated after the commit but inside the try, so a failure here
                // also runs the rollback branch.
                Environment.instance().updateResource(resource, SystemAction.CREATE_ACTION);

            }catch(Exception ex){
                if (sctx.isCreater()) tran.rollback();
                throw ex;
            }

            return resource;
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }


    /**
     * 修改资源组
     *
     * @param resId 资源ID
     * @param newGroupId 新组ID
     *
     * @throws Exception 指定信息有误，无法修改
     */
    public void changeGroup(long resId, long newGroupId) throws Exception {
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            Group group = em.getReference(Group.class, newGroupId);

            Resource resr = em.find(Resource.class, resId);
            // The old group is captured before it is reassigned, so Environment can move the
            // resource from the old group id to newGroupId.
            Group oldGroup = resr.getGroup();

            // Checks, in order: modify rights in the resource's domain, group type fit, write
            // access on the target group, write access on the resource, and write access on its
            // current group. Any failure stops the move before the transaction begins.
            Service.checkPermission(sctx, "Resource.modify", true,resr.getDomain().getId());

            if ( ! group.isValidMember(resr) ){
                throw new BusinessException("Resource.GroupNotMatch","无法将资源加入到组：组类型不符。");
            }

            Service.checkPermission(sctx, group, SystemAction.WRITE_ACTION);
            //对源进行权限判断
            Service.checkPermission(sctx, resr, SystemAction.WRITE_ACTION, "");
            Service.checkPermission(sctx, resr.getGroup(), SystemAction.WRITE_ACTION);

            // Moves are allowed only within one domain and fail with Resource.DomainError
            // otherwise.
            if (resr.getDomain().getId() != group.getDomain().getId()){
                throw new BusinessException("Resource.DomainError","不能夸域移动对象。");
            }

            EntityTransaction tran = em.getTransaction();

            try{
                if (sctx.isCreater()) tran.begin();

                resr.setGroup(group);
                em.merge(resr);

                if (sctx.isCreater()) tran.commit();

            }catch(Exception ex){
                if (sctx.isCreater()) tran.rollback();
                throw ex;
            }

            Environment.instance().updateResourceGroup(resr, oldGroup.getId(), newGroupId);

        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * 修改资源信息
     *
     * @param resource 资源对象
     *
     * @return 修改好的资源
     *
     * @throws Exception 指定信息有误，无法修改
     */
    public Resource modifyResource(Resource resource) throws Exception {
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            // find returns null for an unknown id, and the next line then fails when it reads the
            // domain.
            Resource resr = em.find(Resource.class, resource.getId());

            Service.checkPermission(sctx, "Resource.modify", true, resr.getDomain().getId());

            Service.checkPermission(sctx, resr, SystemAction.WRITE_ACTION, "");

            // Only non-null fields are copied, so a null leaves the stored value unchanged. For
            // example, a request with only name "A" renames the resource and keeps its note,
            // private value and type.
            if (resource.getName() != null)
                resr.setName(resource.getName());

            if (resource.getNote() != null)
                resr.setNote(resource.getNote());

            if (resource.getPrivateValue() != null)
                resr.setPrivateValue(resource.getPrivateValue());

            if (resource.getResourceType() != null)
                resr.setResourceType(resource.getResourceType());

            EntityTransaction tran = em.getTransaction();

            try{
                if (sctx.isCreater()) tran.begin();

                resr.setUpdateTime(new Timestamp(System.currentTimeMillis()));

                em.merge(resr);

                if (sctx.isCreater()) tran.commit();

            }catch(Exception ex){
                if (sctx.isCreater()) tran.rollback();
                throw ex;
            }

            Environment.instance().updateResource(resr, SystemAction.WRITE_ACTION);

            return resr;

        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }


    /**
     * 删除指定资源
     *
     * @param resourceId 资源ID
     *
     * @throws Exception 指定信息有误，无法删除
     */
    public void removeResource(long resourceId) throws Exception {
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            Resource resr = em.getReference(Resource.class, resourceId);

            Service.checkPermission(sctx, "Resource.remove", true, resr.getDomain().getId());

            Service.checkPermission(sctx, resr, SystemAction.DELETE_ACTION, "");

            EntityTransaction tran = em.getTransaction();

            try{
                if (sctx.isCreater()) tran.begin();

                //对用户，对组，对菜单，对服务具体的项
                Query query = em.createQuery("delete from Permission where resource.id = :resourceId");
                query.setParameter("resourceId", resourceId);
                query.executeUpdate();

                query = em.createQuery(
                    "delete from SoftwareServiceDetail where operation.id=:resourceId or menu.id=:resourceId1 or menuGroupResource.id=:resourceId2");
                query.setParameter("resourceId", resourceId);
                query.setParameter("resourceId1", resourceId);
                query.setParameter("resourceId2", resourceId);
                query.executeUpdate();

                em.remove(resr);

                if (sctx.isCreater()) tran.commit();

            }catch(Exception ex){
                if (sctx.isCreater()) tran.rollback();
                throw ex;
            }

            // The reference passed to Environment is the one already removed from the database.
            Environment.instance().updateResource(resr, SystemAction.DELETE_ACTION);

        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     *
     * 查找具有指定类别和资源名称的资源。要求唯一。
     *
     * @param typeName 类别
     * @param resName 资源名称
     *
     * @return 资源对象
     *
     * @throws Exception 获取资源不成功
     */
    public Resource findResource(String typeName, String resName) throws Exception {
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            //必须是唯一的
            Query query = em.createQuery("from Resource r where r.resourceType.name = :typeName and r.name = :name");

            query.setParameter("typeName", typeName);
            query.setParameter("name", resName);

            List list = query.getResultList();
            // No match gives null, and more than one match raises Resource.NotQnique instead of
            // picking one.
            if (list == null || list.isEmpty()) return null;
            if (list.size() > 1){
                throw new BusinessException("Resource.NotQnique","根据条件查找的资源对象不唯一");
            }

            return (Resource) list.get(0);
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }
}
