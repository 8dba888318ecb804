/*
 * Checks CalendarEventService against the test database. It covers write access per calendar, the
 * create, modify, disable, enable and remove cycle, lookup by calendar ids or by owner, and which
 * events fall in a time window. Db.signIn switches the acting principal between alice and bob, so
 * each call runs as whoever signed in last. Times are relative to now, and stored times are
 * compared in whole seconds.
 */
package ime.calendar.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apf.util.BusinessException;

import ime.calendar.entity.Calendar;
import ime.calendar.entity.CalendarEvent;
import ime.calendar.entity.CalendarMap;
import ime.security.entity.Principal;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class CalendarEventServiceTest {
	private static final long HOUR = 3600 * 1000;
	private final CalendarEventService service = new CalendarEventService();
	private final Principal alice = Db.principal("alice"), bob = Db.principal("bob");

	private static Set<String> summaries(List<CalendarEvent> events) {
		Set<String> s = new TreeSet<>();
		for (CalendarEvent e : events)
			s.add(e.getSummary());
		return s;
	}

	private static Date in(long millis) {
		return new Date(System.currentTimeMillis() + millis);
	}

	@Test
	void writesNeedWriteAccess() throws Exception {
		Db.signIn(alice);
		Calendar c = Db.calendar("Team", true);
		Db.signIn(bob);
		// A bare CalendarMap links bob to alice's shared calendar, yet creating an event in it is
		// still refused.
		CalendarService.saveCalendarMap(c.getId(), new CalendarMap());
		BusinessException refused = assertThrows(BusinessException.class,
				() -> service.createCalendarEvent(c.getId(), Db.event("nope", 0, HOUR)));
		assertEquals("Calendar.NoPermission", refused.getCode());
		// The empty result also confirms that the refused create stored nothing.
		assertTrue(service.getCalendarEvents(List.of(c.getId()), in(-HOUR), in(HOUR)).isEmpty());

		Db.signIn(alice);
		CalendarEvent e = service.createCalendarEvent(c.getId(), Db.event("Standup", HOUR, HOUR));
		Db.signIn(bob);
		// Owned by alice, so bob may neither remove nor disable it.
		assertThrows(BusinessException.class, () -> service.removeCalendarEvent(e.getId()));
		assertThrows(BusinessException.class, () -> service.disableCalendarEvent(e.getId()));
	}

	@Test
	void createModifyMoveEnableDisableAndRemove() throws Exception {
		Db.signIn(alice);
		Calendar work = Db.calendar("Work", false), home = Db.calendar("Home", false);
		CalendarEvent e = service.createCalendarEvent(work.getId(), Db.event("Standup", HOUR, HOUR));
		assertTrue(e.getId() > 0);
		assertEquals(alice.getId(), e.getOwner().getId());

		CalendarEvent change = Db.event("Review", 2 * HOUR, HOUR);
		change.setId(e.getId());
		change.setLocation("Room 1");
		change.setDescription("weekly");
		// The second argument moves the event to home along with the new fields.
		service.modifyCalendarEvent(change, home.getId());
		CalendarEvent read = service.getCalendarEvent(e.getId());
		assertEquals("Review", read.getSummary());
		assertEquals("Room 1", read.getLocation());
		assertEquals("weekly", read.getDescription());
		// Compared in whole seconds, ignoring milliseconds.
		assertEquals(change.getStartTime().getTime() / 1000, read.getStartTime().getTime() / 1000);
		assertEquals(home.getId(), read.getCalendar().getId());

		// disable and enable return the state they set, 2 and 1.
		assertEquals(2, service.disableCalendarEvent(e.getId()));
		assertEquals(2, service.getCalendarEvent(e.getId()).getState());
		assertEquals(1, service.enableCalendarEvent(e.getId()));
		service.removeCalendarEvent(e.getId());
		// After removal the event is gone from home's window.
		assertTrue(service.getCalendarEvents(List.of(home.getId()), in(-HOUR), in(10 * HOUR)).isEmpty());
	}

	@Test
	void eventsByOneSeveralOrNoCalendarAndByOwner() throws Exception {
		Db.signIn(alice);
		Calendar a = Db.calendar("A", false), b = Db.calendar("B", true), c = Db.calendar("C", false);
		service.createCalendarEvent(a.getId(), Db.event("a1", HOUR, HOUR));
		service.createCalendarEvent(b.getId(), Db.event("b1", HOUR, HOUR));
		service.createCalendarEvent(c.getId(), Db.event("c1", HOUR, HOUR));
		Date start = in(0), end = in(5 * HOUR);
		assertEquals(Set.of("a1"), summaries(service.getCalendarEvents(List.of(a.getId()), start, end)));
		assertEquals(Set.of("a1", "b1"), summaries(service.getCalendarEvents(List.of(a.getId(), b.getId()), start, end)));
		// A null calendar list gives events from all three of alice's calendars.
		assertEquals(Set.of("a1", "b1", "c1"), summaries(service.getCalendarEvents(null, start, end)));
		assertEquals(Set.of("a1", "b1", "c1"), summaries(service.getPrincipalCalendarEvents(alice.getId(), start, end)));
		Db.signIn(bob);
		// An empty id list for bob returns no events.
		assertTrue(service.getCalendarEvents(List.of(), start, end).isEmpty());
	}

	private void add(Calendar c, String name, Date startTime, Date endTime, int repeatMode, Date expireTime) throws Exception {
		// The offsets given to Db.event are replaced by the exact times passed in.
		CalendarEvent e = Db.event(name, 0, 0);
		e.setStartTime(startTime);
		e.setEndTime(endTime);
		e.setRepeatMode(repeatMode);
		e.setExpireTime(expireTime);
		service.createCalendarEvent(c.getId(), e);
	}

	@Test
	void windowTakesEventsActiveAtStartOrStartingBeforeEnd() throws Exception {
		Db.signIn(alice);
		Calendar c = Db.calendar("Edges", false);
		// before is now, start is 10 h on, end is 20 h on, and justBefore is one second before
		// start.
		Date before = in(0), start = in(10 * HOUR), end = in(20 * HOUR), justBefore = new Date(start.getTime() - 1000);
		add(c, "startsAtStart", start, end, 1, null);
		add(c, "startsAtEnd", end, in(21 * HOUR), 1, null);
		add(c, "endsAtStart", before, start, 1, null);
		add(c, "endedBefore", before, justBefore, 1, null);
		add(c, "repeatsForever", before, in(HOUR), 3, null);
		add(c, "repeatExpired", before, in(HOUR), 3, justBefore);
		add(c, "expiresAtStart", before, in(HOUR), 3, start);
		// Kept: events that start at start, end exactly at start, repeat without expiry, or expire
		// exactly at start. Dropped: an event that starts exactly at end, and ones that ended or
		// expired a second before start. So the window counts its start as inside and its end as
		// outside.
		assertEquals(Set.of("startsAtStart", "endsAtStart", "repeatsForever", "expiresAtStart"),
				summaries(service.getCalendarEvents(List.of(c.getId()), start, end)));
	}
}
