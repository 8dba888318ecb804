/*
 * Checks CalendarScenario's replies to a robot session. It covers a numbered list of the
 * operator's events for today, and the details of one event chosen by list number or by event id.
 * Events A and B belong to alice and C to bob, each today from hour:00 to hour:30. A session
 * carries the operator in its participant map under operator_id. The expected texts are rebuilt
 * field by field with the scenario's fixed labels.
 */
package ime.calendar.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ime.calendar.entity.CalendarEvent;
import ime.calendar.services.CalendarEventService;
import ime.calendar.services.Db;
import ime.message.robot.RobotEngine;
import ime.message.robot.ScenarioSession;
import ime.security.entity.Principal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalendarScenarioTest {
	private static final RobotEngine.IMEntry entry = new RobotEngine.IMEntry();
	private static Principal alice, bob, nobody;
	private static long eventB, eventC;
	/**
	 * One scenario object is shared by both threads in the concurrent test, which is why that test
	 * checks the times do not mix.
	 */
	private final CalendarScenario scenario = new CalendarScenario();

	/** An event of the signed-in principal today, from hour:00 to hour:30. */
	private static CalendarEvent today(long calendarId, String summary, int hour) throws Exception {
		Calendar start = Calendar.getInstance();
		// Hours 1 to 3 keep every event within today. Milliseconds are left as they are, and the
		// whole-second format hides them.
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		CalendarEvent e = Db.event(summary, 0, 0);
		e.setStartTime(start.getTime());
		start.add(Calendar.MINUTE, 30);
		e.setEndTime(start.getTime());
		e.setDescription(summary + " notes");
		e.setLocation("Room " + summary);
		return new CalendarEventService().createCalendarEvent(calendarId, e);
	}

	@BeforeAll
	static void events() throws Exception {
		alice = Db.principal("alice");
		bob = Db.principal("bob");
		nobody = Db.principal("nobody");
		Db.signIn(alice);
		// nobody has no calendar at all, which gives the empty-day reply below.
		long cal = Db.calendar("Work", false).getId();
		today(cal, "A", 1);
		eventB = today(cal, "B", 2).getId();
		Db.signIn(bob);
		eventC = today(Db.calendar("Home", false).getId(), "C", 3).getId();
	}

	private static ScenarioSession session(Principal operator) {
		ScenarioSession session = new ScenarioSession();
		Map<String, Object> participant = new HashMap<>();
		// Without this key the scenario gives no reply, as the last test checks.
		participant.put("operator_id", operator.getId());
		session.setParticipant(participant);
		return session;
	}

	/**
	 * Rebuilds the exact detail text for an event made by today(), with today's date and
	 * zero-padded hours. For example, hour 2 gives 02:00:00 to 02:30:00.
	 */
	private static String details(String summary, int hour) {
		String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		return "详细内容:\n标题 : " + summary + "\n说明 : " + summary + " notes\n地点 : Room " + summary
				+ "\n开始时间 : " + day + String.format(" %02d:00:00", hour)
				+ "\n结束时间 : " + day + String.format(" %02d:30:00", hour) + "\n";
	}

	@Test
	void emptyOrMatchingTextListsTodaysEvents() {
		scenario.setKeywords("日程");
		// Numbers are padded to width 2, and A comes before B.
		String list = " 1 A\n 2 B\n>[输入序号获取详情]";
		assertEquals(list, scenario.getReply(session(alice), "", entry));
		assertEquals(list, scenario.getReply(session(alice), "日程", entry));
		assertEquals("今天没有您的日程安排。", scenario.getReply(session(nobody), "", entry));
	}

	@Test
	void listedNumberGivesDetailsOnce() {
		ScenarioSession session = session(alice);
		scenario.getReply(session, "", entry);
		// Text that is not a listed number gets null, and the list still answers the next input.
		assertNull(scenario.getReply(session, "hello", entry));
		assertEquals(details("B", 2), scenario.getReply(session, "2", entry));
		// After one detail reply the numbers are used up, so a second number gets null.
		assertNull(scenario.getReply(session, "1", entry));
	}

	@Test
	void enterListsOrShowsDetailById() {
		ScenarioSession session = session(alice);
		assertEquals(" 1 A\n 2 B\n>[输入序号获取详情]", scenario.enter(session, "list", Map.of(), entry));
		assertEquals("Head\n" + details("B", 2),
				scenario.enter(session, "detail", Map.of("eventId", String.valueOf(eventB), "head", "Head\n"), entry));
		// An id with no event and a non-numeric id both give null rather than an exception.
		assertNull(scenario.enter(session, "detail", Map.of("eventId", "999999"), entry));
		assertNull(scenario.enter(session, "detail", Map.of("eventId", "B"), entry));
	}

	@Test
	void detailsAskedFromTwoThreadsAtOnceKeepTheirTimes() throws Exception {
		List<String> replies = Collections.synchronizedList(new ArrayList<>());
		Thread other = new Thread(() -> askDetails(bob, eventC, replies));
		other.start();
		askDetails(alice, eventB, replies);
		other.join();
		// Every reply must be one of the two exact detail texts. An exception text, or one event's
		// title with the other's times, would make the sum fall short of the size.
		assertEquals(Collections.frequency(replies, details("B", 2)) + Collections.frequency(replies, details("C", 3)), replies.size());
	}

	private void askDetails(Principal operator, long eventId, List<String> replies) {
		for (int i = 0; i < 500; i++) {
			try {
				replies.add(scenario.enter(session(operator), "detail", Map.of("eventId", String.valueOf(eventId)), entry));
			} catch (RuntimeException e) {
				replies.add(e.toString());
			}
		}
	}

	@Test
	void noOperatorGivesNoReplyAndANewListRenumbers() {
		ScenarioSession session = new ScenarioSession();
		assertNull(scenario.getReply(session, "", entry));
		session.setParticipant(new HashMap<>());
		assertNull(scenario.getReply(session, "", entry));

		session = session(alice);
		scenario.getReply(session, "", entry);
		// Switching the operator mid-session and listing again renumbers: bob's only event C is
		// now 1, and 2 is out of range.
		session.getParticipant().put("operator_id", bob.getId());
		assertEquals(" 1 C\n>[输入序号获取详情]", scenario.getReply(session, "", entry));
		assertNull(scenario.getReply(session, "2", entry));
		assertEquals(details("C", 3), scenario.getReply(session, "1", entry));
	}
}
