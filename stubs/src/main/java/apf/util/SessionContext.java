// Stand-in for the missing outside framework: only what this project calls.
package apf.util;

import javax.persistence.EntityManager;

import org.hibernate.Session;

/**
 * One use of the EntityManager bound to the current thread. Only the context that opened it
 * (isCreater) begins/commits transactions and closes it.
 */
public class SessionContext {

	private final EntityManager entityManager;
	private final boolean creater;

	SessionContext(EntityManager entityManager, boolean creater) {
		this.entityManager = entityManager;
		this.creater = creater;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	/** The Hibernate session under the same EntityManager, so both share one transaction. */
	public Session getHibernateSession() {
		return (Session) entityManager.getDelegate();
	}

	public boolean isCreater() {
		return creater;
	}
}
