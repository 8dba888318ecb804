/*
 * Stand-in for the platform's apf.util.SessionContext, which can't be had here.
 * One call's view of the thread's EntityManager; isCreater tells whether that call opened it.
 */
package apf.util;

import javax.persistence.EntityManager;

import org.hibernate.Session;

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

	public boolean isCreater() {
		return creater;
	}

	public Session getHibernateSession() {
		return entityManager.unwrap(Session.class);
	}
}
