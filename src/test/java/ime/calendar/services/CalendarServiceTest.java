/*
 * Exercises CalendarService's permission rules by signing in different principals through Db, then
 * calling the service as each of them. A refused call must throw a BusinessException whose code is
 * "Calendar.NoPermission". Most tests follow the same order: create calendars, set grants,
 * subscribe with saveCalendarMap, and read back the permission on the signed-in principal's own
 * map. Each service call acts as whoever signed in last, and mapPermission signs in as a side
 * effect, so the order of calls decides who acts.
 */
package ime.calendar.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apf.util.BusinessException;

import ime.calendar.entity.Calendar;
import ime.calendar.entity.CalendarMap;
import ime.security.entity.Principal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CalendarServiceTest {
	/**
	 * JUnit Jupiter builds a new test instance for each test by default, so each test persists
	 * three fresh principals with new ids.
	 */
	private final Principal alice = Db.principal("alice"), bob = Db.principal("bob"), carol = Db.principal("carol");

	private static void assertNoPermission(org.junit.jupiter.api.function.Executable call) {
		assertEquals("Calendar.NoPermission", assertThrows(BusinessException.class, call).getCode());
	}

	/**
	 * The map has no id, so it is created for the signed-in principal; a second call for the same
	 * calendar updates that map (see the later list-size checks).
	 */
	private static CalendarMap subscribe(Calendar c) throws Exception {
		CalendarMap m = new CalendarMap();
		m.setName("mine");
		return CalendarService.saveCalendarMap(c.getId(), m);
	}

	/** The permission of the signed-in principal's map of c, or null without one. */
	private static Integer mapPermission(Principal p, Calendar c) throws Exception {
		// The sign-in outlasts this call, so later service calls run as p.
		Db.signIn(p);
		for (CalendarMap m : CalendarService.getCalendarList())
			if (m.getCalendar().getId() == c.getId())
				return m.getPermission();
		return null;
	}

	/**
	 * Takes principal and power pairs, e.g. grants(bob, 1, carol, 2) gives two views; an odd count
	 * fails on principalAndPower[i + 1].
	 */
	private static List<CalendarPermissionView> grants(Object... principalAndPower) {
		List<CalendarPermissionView> views = new ArrayList<>();
		for (int i = 0; i < principalAndPower.length; i += 2) {
			CalendarPermissionView v = new CalendarPermissionView();
			v.setPrincipalId(((Principal) principalAndPower[i]).getId());
			v.setPower((Integer) principalAndPower[i + 1]);
			views.add(v);
		}
		return views;
	}

	@Test
	void createdCalendarIsOwnedAndListedWithFullPermission() throws Exception {
		Db.signIn(alice);
		Calendar c = Db.calendar("Work", false);
		assertEquals(alice.getId(), CalendarService.getCalendar(c.getId()).getOwner().getId());
		List<CalendarMap> list = CalendarService.getCalendarList();
		assertEquals(1, list.size());
		assertEquals("Work", list.get(0).getName());
		assertEquals(32, list.get(0).getPermission());
	}

	@Test
	void onlyOwnerModifiesAndSharingMovesReadOnlyMaps() throws Exception {
		Db.signIn(alice);
		Calendar c = Db.calendar("Team", true);
		CalendarService.setCalendarPermission(c.getId(), grants(carol, 1));
		Db.signIn(bob);
		subscribe(c);
		Db.signIn(carol);
		subscribe(c);

		Calendar change = new Calendar();
		change.setId(c.getId());
		change.setName("Renamed");
		change.setConfigXml("<config/>");
		Db.signIn(bob);
		assertNoPermission(() -> CalendarService.modifyCalendar(change));
		assertEquals("Team", CalendarService.getCalendar(c.getId()).getName());

		Db.signIn(alice);
		CalendarService.modifyCalendar(change);
		Calendar read = CalendarService.getCalendar(c.getId());
		assertEquals("Renamed", read.getName());
		assertEquals("<config/>", read.getConfigXml());
		// Alice's change leaves share unset, so bob's subscription loses its permission, while
		// carol keeps her granted 1.
		assertEquals(0, mapPermission(bob, c));
		assertEquals(1, mapPermission(carol, c));
		assertEquals(32, mapPermission(alice, c));

		// This still runs as alice, because mapPermission(alice, c) signed her in last; sharing
		// again lifts bob's map to 1.
		change.setShare(true);
		CalendarService.modifyCalendar(change);
		assertEquals(1, mapPermission(bob, c));
	}

	@Test
	void ownerRemovesCalendarWithMapsGrantsAndEvents() throws Exception {
		Db.signIn(alice);
		Calendar c = Db.calendar("Old", true);
		CalendarService.setCalendarPermission(c.getId(), grants(bob, 2));
		new CalendarEventService().createCalendarEvent(c.getId(), Db.event("gone", 0, 1000));
		Db.signIn(bob);
		subscribe(c);
		assertNoPermission(() -> CalendarService.removeCalendar(c.getId()));

		Db.signIn(alice);
		CalendarService.removeCalendar(c.getId());
		assertNull(CalendarService.getCalendar(c.getId()));
		assertTrue(CalendarService.getCalendarList().isEmpty());
		// Signs in bob, who no longer has a map for c, so this returns null.
		assertNull(mapPermission(bob, c));
		// The range from the epoch to Long.MAX_VALUE / 2 millis spans the event created at the
		// current time, so an empty result means it was removed.
		assertTrue(new CalendarEventService().getPrincipalCalendarEvents(alice.getId(), new java.util.Date(0), new java.util.Date(Long.MAX_VALUE / 2)).isEmpty());
	}

	@Test
	void subscribingTakesHighestPermissionAndUpdatesTheSameMap() throws Exception {
		Db.signIn(alice);
		Calendar closed = Db.calendar("Closed", false), shared = Db.calendar("Shared", true);
		Db.signIn(bob);
		// Closed calendar with no grant for bob is refused; the shared one gives 1.
		assertNoPermission(() -> subscribe(closed));
		assertEquals(1, subscribe(shared).getPermission());
		CalendarMap bobs = subscribe(shared);
		assertEquals(1, CalendarService.getCalendarList().size());
		// another user's map id is refused and the map stays bob's
		Db.signIn(carol);
		CalendarMap taken = new CalendarMap();
		taken.setId(bobs.getId());
		taken.setName("taken");
		// Carol reuses bob's map id; the save is refused, carol gets no map and bob's keeps the
		// name "mine".
		assertNoPermission(() -> CalendarService.saveCalendarMap(shared.getId(), taken));
		assertNull(mapPermission(carol, shared));
		Db.signIn(bob);
		assertEquals("mine", CalendarService.getCalendarList().get(0).getName());

		Db.signIn(alice);
		CalendarService.setCalendarPermission(shared.getId(), grants(bob, 4));
		Db.signIn(bob);
		// The grant of 4 outranks the 1 from sharing, and the same map is updated rather than a
		// second one added.
		assertEquals(4, subscribe(shared).getPermission());
		assertEquals(1, CalendarService.getCalendarList().size());
		CalendarService.removeCalendarMap(shared.getId());
		assertTrue(CalendarService.getCalendarList().isEmpty());
	}

	@Test
	void principalCalendarsAreTheGrantedAndSharedOnesOnce() throws Exception {
		Db.signIn(alice);
		// Bob should see A (shared and granted 2), B (shared only, 1) and C (closed but granted
		// 1), but not D, which is closed and has no grant.
		Calendar a = Db.calendar("A", true), b = Db.calendar("B", true), c = Db.calendar("C", false);
		Db.calendar("D", false);
		CalendarService.setCalendarPermission(a.getId(), grants(bob, 2));
		CalendarService.setCalendarPermission(c.getId(), grants(bob, 1));
		Db.signIn(bob);
		Map<String, Integer> seen = new TreeMap<>();
		for (CalendarMap m : CalendarService.getPrincipalCalendar(alice.getId()))
			assertNull(seen.put(m.getName(), m.getPermission()));
		assertEquals(Map.of("A", 2, "B", 1, "C", 1), seen);
	}

	@Test
	void ownerSetsGrantsAndGranteesMapsFollow() throws Exception {
		Db.signIn(alice);
		Calendar c = Db.calendar("Plans", false);
		CalendarService.setCalendarPermission(c.getId(), grants(bob, 1, carol, 2));
		Db.signIn(bob);
		subscribe(c);
		assertNoPermission(() -> CalendarService.getCalendarPermission(c.getId()));
		assertNoPermission(() -> CalendarService.setCalendarPermission(c.getId(), grants(bob, 8)));
		Db.signIn(carol);
		subscribe(c);

		Db.signIn(alice);
		// The new list replaces the old one: carol's grant is gone, so only bob's entry remains
		// and carol's map drops to 0.
		CalendarService.setCalendarPermission(c.getId(), grants(bob, 4));
		List<CalendarPermissionView> now = CalendarService.getCalendarPermission(c.getId());
		assertEquals(1, now.size());
		assertEquals(Arrays.asList(bob.getId(), "bob", 4),
				Arrays.asList(now.get(0).getPrincipalId(), now.get(0).getPrincipalName(), now.get(0).getPower()));
		assertEquals(4, mapPermission(bob, c));
		assertEquals(0, mapPermission(carol, c));
	}
}
