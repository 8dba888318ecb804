/*
 * Test helpers that store entities, sign in and build events. persist commits one transaction and
 * closes the thread's entity manager only if its own call opened it. signIn stores the id
 * LoginSession.currentPrincipalId reads, so calendar needs a sign-in before it. event builds an
 * unsaved event starting relative to now.
 */
package ime.calendar.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.calendar.entity.CalendarEvent;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.util.Date;

import javax.persistence.EntityManager;

/** Test data: principals stored in the database, signing in, and events. */
public class Db {
	public static <T> T persist(T entity) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			EntityManager em = ctx.getEntityManager();
			em.getTransaction().begin();
			em.persist(entity);
			em.getTransaction().commit();
			return entity;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public static Principal principal(String name) {
		Principal p = new Principal();
		p.setName(name);
		return persist(p);
	}

	public static void signIn(Principal p) {
		LoginSession.setCurrentAttribute("_Login_PrincipalID", p.getId());
	}

	public static ime.calendar.entity.Calendar calendar(String name, boolean share) throws Exception {
		ime.calendar.entity.Calendar c = new ime.calendar.entity.Calendar();
		c.setName(name);
		c.setShare(share);
		return CalendarService.createCalendar(c);
	}

	public static CalendarEvent event(String summary, long startOffsetMillis, long lengthMillis) {
		CalendarEvent e = new CalendarEvent();
		e.setSummary(summary);
		e.setStartTime(new Date(System.currentTimeMillis() + startOffsetMillis));
		// The end is derived from the start, e.g. offset 0 and length 1000 give a one-second event
		// beginning now.
		e.setEndTime(new Date(e.getStartTime().getTime() + lengthMillis));
		return e;
	}
}
