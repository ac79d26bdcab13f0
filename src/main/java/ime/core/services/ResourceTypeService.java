/*
 * Reads and maintains ResourceType records, using a SessionContext from EntityManagerUtil that
 * each public method closes in its finally block. Reads return every type to a configuration
 * manager and leave out types marked HIDDEN for anyone else. Each write method checks a named
 * permission, then applies a uniqueness or emptiness rule, then changes the entity inside a
 * transaction. That transaction is begun and finished here only when the context reports it
 * created the session. After a successful write, the change is passed to Environment along with
 * the matching SystemAction.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.ResourceType;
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

public class ResourceTypeService {
	private static Logger logger = Logger.getLogger(ResourceTypeService.class.getName());

	public ResourceTypeService() {
	}

	/**
	 * Counts the same set that getResourceTypes returns: every row for a configuration manager,
	 * otherwise only rows whose systemPermission is not HIDDEN.
	 */
	public long getResourceTypeCount() throws Exception {
		SessionContext ctx = null;
		long count = 0;

		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			Query q = null;
	        if(LoginSession.isConfigManager()) {
	    		q = em.createQuery("select count(*) from ResourceType");
	        }
	        else {
	    		q = em.createQuery("select count(*) from ResourceType t where t.systemPermission != :sysperm");
	    		q.setParameter("sysperm", SystemPermission.HIDDEN);
	        }

			// The JPQL count query yields a Long, which is unboxed into the primitive result.
			count = (Long)q.getSingleResult();
		}
		catch(Exception ex) {
			// Errors are logged and rethrown unchanged, and the finally block still closes the
			// session.
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
		return count;
	}

	/**
	 * Uses the same visibility rule as getResourceTypeCount, so the list length matches that count
	 * for the same caller.
	 */
	@SuppressWarnings("unchecked")
	public List<ResourceType> getResourceTypes() throws Exception {
		SessionContext ctx = null;
		List<ResourceType> types = null;

		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			Query q = null;
	        if(LoginSession.isConfigManager()) {
	    		q = em.createQuery("from ResourceType");
	        }
	        else {
	        	q = em.createQuery("from ResourceType t where t.systemPermission != :sysperm");
	        	q.setParameter("sysperm", SystemPermission.HIDDEN);
	        }
			
			types = q.getResultList();
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
		return types;
	}

	public ResourceType createResourceType(ResourceType type) throws Exception {
		SessionContext ctx = null;
		ResourceType newType = null;

		try {
			ctx = EntityManagerUtil.currentContext();
			// The ResourceType.create permission is checked before the name lookup and before
			// anything is written.
			Service.checkPermission(ctx, "ResourceType.create", true, 1L);
			
			EntityManager em = ctx.getEntityManager();
			// Names must be unique across all types, hidden ones included, because
			// findResourceType applies no visibility filter.
			if(findResourceType(type.getName(), em) != null)
				throw new BusinessException("ResourceType.NameNotUnique", "系统中已经存在名为\"" + type.getName() + "\"的资源类型。");
			
			EntityTransaction tran = em.getTransaction();
			try {
				// The transaction is begun and committed only when this call created the session;
				// otherwise it is left to the code that opened it. The same pattern repeats in
				// every write below.
				if(ctx.isCreater()) tran.begin();
				type.setCreateTime(new Timestamp(System.currentTimeMillis()));
				type.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				em.persist(type);
				if(ctx.isCreater()) tran.commit();
			}
			catch(Exception ex) {
				if(ctx.isCreater()) tran.rollback();
				throw ex;
			}
			
			// The id set on the argument by persist is used to get a reference, which is both
			// handed to Environment and returned.
			newType = em.getReference(ResourceType.class, type.getId());
			Environment.instance().updateResourceType(newType, SystemAction.CREATE_ACTION);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
		return newType;
	}

	public ResourceType modifyResourceType(ResourceType type) throws Exception {
		SessionContext ctx = null;
		ResourceType mtype = null;

		try {
			ctx = EntityManagerUtil.currentContext();
			Service.checkPermission(ctx, "ResourceType.modify", true, 1L);

			EntityManager em = ctx.getEntityManager();
			
			ResourceType sameNameType = findResourceType(type.getName(), em);
			// A row with the same name is allowed only when it is the row being edited; renaming a
			// type to its own current name finds that same type and passes.
			if(sameNameType != null && sameNameType.getId() != type.getId())
				throw new BusinessException("ResourceType.NameNotUnique", "系统中已经存在名为\"" + type.getName() + "\"的资源类型。");
			
			// Only name and note are copied onto the loaded entity, after a row-level write check;
			// other fields of the argument are ignored.
			mtype = em.getReference(ResourceType.class, type.getId());
			Service.checkPermission(ctx, mtype, SystemAction.WRITE_ACTION);
			mtype.setName(type.getName());
			mtype.setNote(type.getNote());
			
			EntityTransaction tran = em.getTransaction();
			try {
				if(ctx.isCreater()) tran.begin();
				mtype.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				em.merge(mtype);
				if(ctx.isCreater()) tran.commit();
			}
			catch(Exception ex) {
				if(ctx.isCreater()) tran.rollback();
				throw ex;
			}
			
			Environment.instance().updateResourceType(mtype, SystemAction.WRITE_ACTION);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
		return mtype;
	}

	public void removeResourceType(long typeId) throws Exception {
		SessionContext ctx = null;

		try {
			ctx = EntityManagerUtil.currentContext();
			Service.checkPermission(ctx, "ResourceType.remove", true, 1L);

			EntityManager em = ctx.getEntityManager();
			
			ResourceType type = em.getReference(ResourceType.class, Long.valueOf(typeId));
	        Service.checkPermission(ctx, type, SystemAction.DELETE_ACTION);
	        
			// Deletion is refused while any Action, checked first, or any Resource still refers to
			// this type, and the message reports how many do.
			Query q = em.createQuery("select count(*) from Action a where a.resourceType = :restype");
			q.setParameter("restype", type);
			long count = (Long)q.getSingleResult();
			if(count > 0) {
				throw new BusinessException("ResourceType.TypeNotEmpty", "无法删除非空资源类型，尚存在" + count + "个活动。");
			}

			q = em.createQuery("select count(*) from Resource r where r.resourceType = :restype");
			q.setParameter("restype", type);
			count = (Long)q.getSingleResult();
			if(count > 0) {
				throw new BusinessException("ResourceType.TypeNotEmpty", "无法删除仍在使用的资源类型，正在被" + count + "个资源使用。");
			}

			EntityTransaction tran = em.getTransaction();
			try {
				if(ctx.isCreater()) tran.begin();
				em.remove(type);
				if(ctx.isCreater()) tran.commit();
			}
			catch(Exception ex) {
				if(ctx.isCreater()) tran.rollback();
				throw ex;
			}
			
			// Environment is told about the delete only after the transaction has completed, and
			// it receives the removed reference.
			Environment.instance().updateResourceType(type, SystemAction.DELETE_ACTION);
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	/**
	 * Returns the first row whose name matches exactly, or null when there is none; the caller's
	 * EntityManager is reused and no permission filter applies.
	 */
	private ResourceType findResourceType(String name, EntityManager em) {
		Query q = em.createQuery("from ResourceType r where r.name = :name");
		q.setParameter("name", name);
		@SuppressWarnings("unchecked")
		List<ResourceType> types = q.getResultList();
		if(types == null || types.size() == 0)
			return null;
		else
			return types.get(0);
	}
}
