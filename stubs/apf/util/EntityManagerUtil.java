/*
 * Stand-in for the platform's apf.util.EntityManagerUtil, which can't be had here.
 * Keeps the current thread's context over a real JPA EntityManager of the "calendar"
 * persistence unit: the first call opens it, nested calls share it.
 */
package apf.util;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class EntityManagerUtil {
	private static EntityManagerFactory factory;
	private static final ThreadLocal<EntityManager> current = new ThreadLocal<EntityManager>();

	private static synchronized EntityManagerFactory factory() {
		if (factory == null)
			factory = Persistence.createEntityManagerFactory("calendar");
		return factory;
	}

	public static SessionContext currentContext() {
		EntityManager em = current.get();
		if (em != null && em.isOpen())
			return new SessionContext(em, false);
		em = factory().createEntityManager();
		current.set(em);
		return new SessionContext(em, true);
	}

	public static void closeSession(SessionContext ctx) {
		if (ctx == null || !ctx.isCreater())
			return;
		current.remove();
		ctx.getEntityManager().close();
	}
}
