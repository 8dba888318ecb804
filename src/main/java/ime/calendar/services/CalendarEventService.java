/*
 * Reads and writes CalendarEvent rows through JPA for the current login. Every method takes the
 * current SessionContext from EntityManagerUtil, closes it in finally, and logs and rethrows any
 * failure. Writes first check CalendarService.canWrite on the event's calendar. They begin and
 * commit a transaction only when isCreater reports that this call opened the context; otherwise
 * the transaction is left to the outer caller. Each write keeps AlertManager's setting for the
 * event in step after persist, merge or remove. The range queries share one time-window condition,
 * filtered either by calendar or by owner.
 */
package ime.calendar.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.calendar.alert.AlertManager;
import ime.calendar.entity.Calendar;
import ime.calendar.entity.CalendarEvent;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class CalendarEventService {
	private static Logger logger = Logger.getLogger(CalendarEventService.class
			.getName());

	/**
	 * Null or empty ids fall back to the current login principal's own events.
	 */
	public List<CalendarEvent> getCalendarEvents(List<Long> calendarIds,
			Date start, Date end) throws Exception {
		if (calendarIds == null || calendarIds.size() == 0)
			return getPrincipalCalendarEvents(LoginSession.currentPrincipalId(),
					start, end);
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Query query;
			// One id is bound with equality and several with an in-list bound to the id list;
			// the date condition is the same in both.
			if (calendarIds.size() == 1) {
				// An event matches if it started at or before start and is still active at start,
				// or if it starts within [start, end). Still active means expireTime is at or
				// after start, or repeatMode > 1 with no expireTime, or repeatMode 1 with endTime
				// at or after start. With today's window, a repeatMode 1 event from 22:00
				// yesterday to 01:00 today matches the first branch; one starting at 09:00 today
				// matches the second.
				query = em
						.createQuery("from CalendarEvent a"
								+ " where ((a.startTime <=:start and "
								+ "((a.expireTime >= :start) or(a.repeatMode>1 and a.expireTime is null) "
								+ "or(a.repeatMode=1 and a.endTime>= :start)))  or "
								+ "(a.startTime >=:start and a.startTime<:end)) and a.calendar.id = :calId");
				query.setParameter("calId", calendarIds.get(0));
				query.setParameter("start", start);
				query.setParameter("end", end);
			} else {
				query = em
						.createQuery("from CalendarEvent a"
								+ " where ((a.startTime <=:start and "
								+ "((a.expireTime >= :start) or(a.repeatMode>1 and a.expireTime is null) "
								+ "or(a.repeatMode=1 and a.endTime>= :start)))  or "
								+ "(a.startTime >=:start and a.startTime<:end)) and a.calendar.id in :ids");
				query.setParameter("ids", calendarIds);
				query.setParameter("start", start);
				query.setParameter("end", end);
			}
			return query.getResultList();
		} catch (Exception e) {
			// Failures are logged here and rethrown unchanged, so callers still see the original
			// exception.
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Uses the same window as getCalendarEvents but filters by owner id instead of calendar; the
	 * robot scenario calls this with today's bounds.
	 */
	public List<CalendarEvent> getPrincipalCalendarEvents(long principal,
			Date start, Date end) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Query query;
			query = em
					.createQuery("from CalendarEvent a"
							+ " where a.owner.id = :ownerId and ((a.startTime <=:start and "
							+ "((a.expireTime >= :start) or(a.repeatMode>1 and a.expireTime is null) "
							+ "or(a.repeatMode=1 and a.endTime>= :start)))  or "
							+ "(a.startTime >=:start and a.startTime<:end))");
			query.setParameter("ownerId", principal);
			query.setParameter("start", start);
			query.setParameter("end", end);
			return query.getResultList();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Loads the event with find, so its state can be read after the context is closed; a missing
	 * id gives null.
	 */
	public CalendarEvent getCalendarEvent(long eventId) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			return em.find(CalendarEvent.class, eventId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	public CalendarEvent createCalendarEvent(long calendarId, CalendarEvent event)
			throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			// The creator is read from the login attribute, but the event's owner is set to the
			// calendar's owner; the current principal is recorded only as modifier.
			Long principalId = (Long) LoginSession
					.getCurrentAttribute("_Login_PrincipalID");
			Principal modifier = em.getReference(Principal.class, principalId);
			Calendar cal = em.getReference(Calendar.class, calendarId);
			// Permission is checked before any transaction starts, so a refusal writes nothing.
			if (!CalendarService.canWrite(cal, em))
				throw new BusinessException("Calendar.NoPermission",
						"您没有对该日历操作的权限。");
			boolean created = false;
			EntityTransaction trans = em.getTransaction();
			try {
				// Only the call that created this context owns the transaction; otherwise the
				// persist joins whatever work the outer caller has open and is committed there.
				if (sessionContext.isCreater()) {
					created = true;
					trans.begin();
				}
				event.setCalendar(cal);
				event.setOwner(cal.getOwner());
				event.setModifier(modifier);
				em.persist(event);
				if (created) {
					trans.commit();
				}
				// After persist the generated id is set; the event is fetched again by that id,
				// and the alert setting is created only after the write and any commit.
				CalendarEvent entity = em.getReference(CalendarEvent.class,
						event.getId());
				AlertManager.instance().createSetting(entity);
				return entity;
			} catch (Exception e) {
				if (created) {
					trans.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	public CalendarEvent modifyCalendarEvent(CalendarEvent e, long calendarId)
			throws Exception {
		SessionContext sessionContext = null;
		try {
			sessionContext = EntityManagerUtil.currentContext();
			EntityManager em = sessionContext.getEntityManager();
			Principal modifier = em.getReference(Principal.class,
					LoginSession.currentPrincipalId());
			// Fields of the passed-in e are copied onto the event loaded by e's id, so e itself is
			// never merged; only the listed fields change, and owner and calendar stay unless
			// moved below.
			CalendarEvent event = em.getReference(CalendarEvent.class, e.getId());
			if (!CalendarService.canWrite(event.getCalendar(), em))
				throw new BusinessException("Calendar.NoPermission",
						"您没有对日历\"" + event.getCalendar().getName()
								+ "\"操作的权限。");
			// A positive calendarId that differs from the current one moves the event and needs
			// write access to both calendars; 0, a negative id or the same id keeps the calendar.
			if(calendarId >0 && calendarId != event.getCalendar().getId())
			{
				Calendar cal = em.getReference(Calendar.class, calendarId);
				if (!CalendarService.canWrite(cal, em))
					throw new BusinessException("Calendar.NoPermission",
							"您没有对日历\"" + cal.getName()
									+ "\"操作的权限。");
				event.setCalendar(cal);
			}
			boolean created = false;
			EntityTransaction trans = em.getTransaction();
			try {
				if (sessionContext.isCreater()) {
					created = true;
					trans.begin();
				}
				event.setAllDay(e.isAllDay());
				event.setEndTime(e.getEndTime());
				event.setRepeatMode(e.getRepeatMode());
				event.setExpireTime(e.getExpireTime());
				event.setSummary(e.getSummary());
				event.setDescription(e.getDescription());
				event.setLocation(e.getLocation());
				event.setReminderSeconds(e.getReminderSeconds());
				event.setStartTime(e.getStartTime());
				event.setWeekDays(e.getWeekDays());
				event.setModifier(modifier);
				event.setAlert(e.getAlert());
				em.merge(event);
				if (created) {
					trans.commit();
				}
				// The alert setting is refreshed after the commit, so it sees the new times and
				// reminder.
				AlertManager.instance().updateSetting(event);
				return event;
			} catch (Exception e1) {
				if (created) {
					trans.rollback();
				}
				throw e1;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sessionContext);
		}
	}

	public void removeCalendarEvent(long id) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			CalendarEvent event = em.getReference(CalendarEvent.class, id);
			if (!CalendarService.canWrite(event.getCalendar(), em))
				throw new BusinessException("Calendar.NoPermission",
						"您没有对该日历操作的权限。");
			boolean created = false;
			EntityTransaction trans = em.getTransaction();
			try {
				if (session.isCreater()) {
					created = true;
					trans.begin();
				}
				em.remove(event);
				if (created) {
					trans.commit();
				}
				// The alert setting is removed only after the row has been deleted and, when owned
				// here, committed.
				AlertManager.instance().removeSetting(event);
			} catch (Exception e) {
				if (created) {
					trans.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	public int enableCalendarEvent(long id) throws Exception
	{
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			CalendarEvent event = em.getReference(CalendarEvent.class, id);
			if (!CalendarService.canWrite(event.getCalendar(), em))
				throw new BusinessException("Calendar.NoPermission",
						"您没有对该日历操作的权限。");
			boolean created = false;
			EntityTransaction trans = em.getTransaction();
			try {
				if (session.isCreater()) {
					created = true;
					trans.begin();
				}
				// State 1 is set and the alert setting refreshed inside the transaction, before
				// commit; the returned value is the state read back from the event.
				event.setState(1);
				em.merge(event);
				AlertManager.instance().updateSetting(event);
				if (created) {
					trans.commit();
				}
				return event.getState();
			} catch (Exception e) {
				if (created) 
					trans.rollback();				
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	public int disableCalendarEvent(long id) throws Exception
	{
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			CalendarEvent event = em.getReference(CalendarEvent.class, id);
			if (!CalendarService.canWrite(event.getCalendar(), em))
				throw new BusinessException("Calendar.NoPermission",
						"您没有对该日历操作的权限。");
			boolean created = false;
			EntityTransaction trans = em.getTransaction();
			try {
				if (session.isCreater()) {
					created = true;
					trans.begin();
				}
				// Disabling sets state 2 and removes the alert setting before commit, mirroring
				// enableCalendarEvent; the caller gets 2 back.
				event.setState(2);
				em.merge(event);
				AlertManager.instance().removeSetting(event);
				if (created) {
					trans.commit();
				}
				return event.getState();
			} catch (Exception e) {
				if (created) 
					trans.rollback();				
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

}
