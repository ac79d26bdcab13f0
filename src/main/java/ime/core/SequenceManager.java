package ime.core;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.SequenceType;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * 序列类型缓存，按名称查找。All SequenceType rows are loaded when the manager is first used, so
 * a type created before a restart is found again.
 */
public class SequenceManager {
	private static Logger logger = Logger.getLogger(SequenceManager.class);
	private static SequenceManager instance = null;
	private Hashtable<String, SequenceType> types = new Hashtable<String, SequenceType>();

	private SequenceManager() {
	}

	public static synchronized SequenceManager getInstance() {
		if (instance == null) {
			instance = new SequenceManager();
			instance.load();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	private void load() {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			Query q = ctx.getEntityManager().createQuery("from SequenceType");
			for (SequenceType type : (List<SequenceType>) q.getResultList()) {
				types.put(type.getName(), type);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public SequenceType getSequenceType(String name) {
		return types.get(name);
	}

	/**
	 * Caches the type under its (possibly new) name; an entry for the same id under an old name
	 * is dropped.
	 */
	public synchronized void setSequenceType(SequenceType type) {
		removeSequenceType(type.getId());
		types.put(type.getName(), type);
	}

	public synchronized void removeSequenceType(long id) {
		Iterator<SequenceType> itr = types.values().iterator();
		while (itr.hasNext()) {
			if (itr.next().getId() == id)
				itr.remove();
		}
	}
}
