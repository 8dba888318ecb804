/*
 * Checks alerts end to end. Events saved with alert JSON must deliver messages to their targets at
 * the right time, whether they were stored in the database before the part loads or created
 * through CalendarEventService afterwards. A log4j appender on MessageManager's logger catches
 * each delivery and keeps its rendered line in a shared list, which to() filters by target. Each
 * event gets its own target name so counts from different tests do not mix. The sleeps are sized
 * to alert times one to three seconds away.
 */
package ime.calendar.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ime.calendar.entity.Calendar;
import ime.calendar.entity.CalendarEvent;
import ime.calendar.event.PartHandler;
import ime.calendar.services.CalendarEventService;
import ime.calendar.services.Db;
import ime.message.MessageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlertTest {
	private static final long MINUTE = 60 * 1000;
	/** What the message server stand-in delivered, "to TARGET: XML" each. */
	private static final List<String> delivered = new ArrayList<>();
	private static final CalendarEventService service = new CalendarEventService();
	private static Calendar calendar;
	private static CalendarEvent loaded;

	/**
	 * prev_num with prev_unit sets how early the alert goes out. For example, an event starting
	 * MINUTE+2000 ahead with one minute prev alerts about two seconds on. Each target is a user:
	 * entry.
	 */
	static JSONObject alert(String target, int prevNum, String prevUnit) {
		return new JSONObject().put("enabled", true).put("prev_num", prevNum).put("prev_unit", prevUnit)
				.put("alert_mode", "popup").put("subject", "Reminder").put("body", "starts soon")
				.put("targets", new JSONArray().put("user:" + target));
	}

	static CalendarEvent event(String target, long startIn, JSONObject alert) {
		CalendarEvent e = Db.event(target, startIn, MINUTE);
		e.setAlert(alert.toString());
		return e;
	}

	/**
	 * Copies under the same lock the appender uses, since deliveries may arrive on other threads
	 * while a test reads. The prefix is stripped so callers get only the message XML.
	 */
	static List<String> to(String target) {
		List<String> found = new ArrayList<>();
		synchronized (delivered) {
			for (String m : delivered)
				if (m.startsWith("to " + target + ": "))
					found.add(m.substring(("to " + target + ": ").length()));
		}
		return found;
	}

	@BeforeAll
	static void load() throws Exception {
		// Added before the load, so messages for events already in the database are caught too.
		Logger.getLogger(MessageManager.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				synchronized (delivered) {
					delivered.add(event.getRenderedMessage());
				}
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		});
		// Two events are stored straight through Db before the part loads. Only the one left at
		// state 1 must be scheduled from the database.
		Db.signIn(Db.principal("alice"));
		calendar = Db.calendar("Work", false);
		loaded = event("loaded", MINUTE + 2000, alert("loaded", 1, "minute"));
		loaded.setCalendar(calendar);
		Db.persist(loaded);
		CalendarEvent inactive = event("inactive", MINUTE + 2000, alert("inactive", 1, "minute"));
		inactive.setCalendar(calendar);
		// State 2 marks it disabled, so the load must skip it.
		inactive.setState(2);
		Db.persist(inactive);
		// Loads the part with no parameters after both rows exist.
		new PartHandler().handleLoad(Map.of());
	}

	private static CalendarEvent create(String target, long startIn, JSONObject alert) throws Exception {
		return service.createCalendarEvent(calendar.getId(), event(target, startIn, alert));
	}

	/** An alert whose time has passed while its event has not started goes out at once. */
	private static JSONObject atOnce(String target) {
		// Five minutes early on an event one minute away puts the alert four minutes in the past.
		return alert(target, 5, "minute");
	}

	@Test
	void loadSchedulesActiveEventsFromTheDatabase() throws Exception {
		// 3.5 s covers the two seconds between now and the stored event's start minus its prev.
		Thread.sleep(3500);
		assertEquals(1, to("loaded").size());
		assertTrue(to("inactive").isEmpty());
	}

	@Test
	void eventWritesScheduleRescheduleAndCancel() throws Exception {
		create("created", MINUTE + 2000, alert("created", 1, "minute"));
		CalendarEvent moved = create("moved", 60 * MINUTE, alert("moved", 1, "minute"));
		moved.setStartTime(new Date(System.currentTimeMillis() + MINUTE + 2000));
		// Moved from an hour out to 62 s out, so only the new time can fire within the sleep. The
		// second argument is 0 here, where the service test passes a calendar id to move the
		// event.
		service.modifyCalendarEvent(moved, 0);
		service.removeCalendarEvent(create("removed", MINUTE + 2000, alert("removed", 1, "minute")).getId());
		service.disableCalendarEvent(create("disabled", MINUTE + 2000, alert("disabled", 1, "minute")).getId());
		long enabled = create("enabled", MINUTE + 2000, alert("enabled", 1, "minute")).getId();
		service.disableCalendarEvent(enabled);
		service.enableCalendarEvent(enabled);
		Thread.sleep(3500);
		for (String target : new String[] { "created", "moved", "enabled" })
			assertEquals(1, to(target).size(), target);
		assertTrue(to("removed").isEmpty());
		assertTrue(to("disabled").isEmpty());
	}

	@Test
	void dueAlertSendsCalendarAlertToEachTarget() throws Exception {
		JSONObject alert = atOnce("first");
		alert.getJSONArray("targets").put("group:second");
		long id = create("due", MINUTE, alert).getId();
		Thread.sleep(1500);
		// The group target and the user target must receive the same message XML.
		assertEquals(to("first"), to("second"));
		Element message = DocumentHelper.parseText(to("first").get(0)).getRootElement();
		assertEquals("CalendarAlert", message.attributeValue("type"));
		assertEquals("Reminder", message.elementText("subject"));
		Element calendarAlert = message.element("body").element("calendarAlert");
		// alertId carries the event id the service returned.
		assertEquals(String.valueOf(id), calendarAlert.attributeValue("alertId"));
		assertEquals("popup", calendarAlert.attributeValue("alertMode"));
		assertEquals("starts soon", calendarAlert.elementText("message"));
		assertTrue(message.element("body").element("icon") != null);
	}

	/** An interval unit other than minute, hour or day repeats every second. */
	private static JSONObject everySecond(String target) {
		return atOnce(target).put("interval_num", 1).put("interval_unit", "second");
	}

	@Test
	void alertsRepeatUntilCountOrEndTime() throws Exception {
		// start just after a second turns: the end time (whole seconds) is 3 s on, where a 4th repeat would just miss it
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3000));
		// endType 1 stops after alertNum sends, and endType 2 stops at alertEndTime.
		create("one", MINUTE, everySecond("one").put("endType", 1).put("alertNum", 1));
		create("count", MINUTE, everySecond("count").put("endType", 1).put("alertNum", 3));
		create("until", MINUTE, everySecond("until").put("endType", 2).put("alertEndTime", end));
		Thread.sleep(4500);
		// Sends come at about 0, 1 and 2 s. count stops at its third send and until stops at the
		// end time 3 s on, so both reach 3 within 4.5 s, while one stops at 1.
		assertEquals(List.of(1, 3, 3), List.of(to("one").size(), to("count").size(), to("until").size()));
	}

	@Test
	void settingsAreAddedAndRemovedFromSeveralThreads() throws Exception {
		// Negative ids keep these settings clear of persisted rows. One thread creates a disabled
		// setting while this thread removes another, and the test passes if this thread never
		// throws.
		CalendarEvent added = event("added", MINUTE, alert("added", 1, "minute").put("enabled", false));
		added.setId(-2);
		CalendarEvent other = event("other", MINUTE, alert("other", 1, "minute"));
		other.setId(-1);
		Thread adder = new Thread(() -> {
			for (int i = 0; i < 20000; i++)
				AlertManager.instance().createSetting(added);
		});
		adder.start();
		while (adder.isAlive())
			AlertManager.instance().removeSetting(other);
		AlertManager.instance().removeSetting(added);
	}

	@Test
	void prevUnitsOffsetTheAlertAndDisabledSendsNothing() throws Exception {
		// Each event starts 2 s past its prev offset of a minute, an hour or a day. None may fire
		// in the first second, and all must have fired by 3.5 s.
		create("minute", MINUTE + 2000, alert("minute", 1, "minute"));
		create("hour", 60 * MINUTE + 2000, alert("hour", 1, "hour"));
		create("day", 24 * 60 * MINUTE + 2000, alert("day", 1, "day"));
		// enabled false on an alert that would otherwise go out at once.
		create("off", MINUTE, atOnce("off").put("enabled", false));
		Thread.sleep(1000);
		assertTrue(to("minute").isEmpty() && to("hour").isEmpty() && to("day").isEmpty());
		Thread.sleep(2500);
		assertEquals(List.of(1, 1, 1), List.of(to("minute").size(), to("hour").size(), to("day").size()));
		assertTrue(to("off").isEmpty());
	}
}
