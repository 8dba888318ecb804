/*
 * Checks TimeTriger's next-time rules for weekday masks, expiry and early reminders, how the
 * Quartz path applies a reminder, and TrigerManager's ordering by next time. Each triger is built
 * directly through triger() with a CountingHandler and a time relative to now.
 */
package ime.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ime.calendar.quartz.QuartzImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.quartz.TriggerKey;

class TimeTrigerTest {
	private static TimeTriger triger(long id, int mode, Calendar time) {
		TimeTriger t = new TimeTriger();
		t.setUniqueId(id);
		t.setTrigerMode(mode);
		t.setTrigerTime(time);
		t.setHandler(new CountingHandler());
		return t;
	}

	private static Calendar inHours(int hours) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		return c;
	}

	@Test
	void perWeekTakesTheNextDayOfTheMask() {
		Calendar start = inHours(0);
		int today = start.get(Calendar.DAY_OF_WEEK) - 1;
		TimeTriger t = triger(1, TimeTriger.TrigerMode.PERWEEK, start);
		// Bit n stands for DAY_OF_WEEK n+1. On a Monday (index 1) the mask sets bits 6 and 4,
		// Saturday and Thursday. The nearer one, Thursday, is three days on at the same time of
		// day.
		t.setWeekDays((byte) ((1 << (today + 5) % 7) | (1 << (today + 3) % 7)));
		Calendar next = t.getNextTrigerTime();
		start.add(Calendar.DATE, 3);
		assertEquals(start.getTimeInMillis() / 1000, next.getTimeInMillis() / 1000);

		// No weekDays are set, so a PERWEEK triger has no day to fire on and yields null.
		TimeTriger none = triger(2, TimeTriger.TrigerMode.PERWEEK, start);
		assertNull(none.getNextTrigerTime());
	}

	@Test
	void expiredTrigerHasNoNextTime() {
		TimeTriger t = triger(1, TimeTriger.TrigerMode.PERDAY, inHours(1));
		t.setExpireTime(inHours(-1));
		assertNull(t.getNextTrigerTime());
	}

	@Test
	void reminderFiresEarlyOnTimerAndQuartz() throws Exception {
		Calendar at = inHours(2);
		TimeTriger t = triger(1, TimeTriger.TrigerMode.PERDAY, (Calendar) at.clone());
		// One hour early: a PERDAY triger two hours out must next fire one hour from now.
		t.setReminderMills(60 * 60 * 1000);
		assertEquals(at.getTimeInMillis() / 1000 - 3600, t.getNextTrigerTime().getTimeInMillis() / 1000);
		// a once triger whose early time has passed keeps the same time when asked again
		TimeTriger once = triger(2, TimeTriger.TrigerMode.ONCE, (Calendar) at.clone());
		once.setReminderMills(3 * 60 * 60 * 1000);
		once.getNextTrigerTime();
		// Two hours out minus three hours early is one hour ago. The second call still answers
		// that instant, and the stored trigerTime is not shifted.
		assertEquals(at.getTimeInMillis() - 3 * 3600 * 1000, once.getNextTrigerTime().getTimeInMillis());
		assertEquals(at, once.getTrigerTime());

		QuartzImpl.scheduleTasks(new JSONArray().put(CountingHandler.task("q1", CountingHandler.class, "PERDAY", 2 * 3600 * 1000)
				.put("reminderMills", "3600000")));
		Calendar fire = Calendar.getInstance();
		fire.setTime(QuartzImpl.getScheduler().getTrigger(new TriggerKey("q1")).getNextFireTime());
		// Fire hour plus one, wrapped at 24, must equal the event hour. At 23:30 the event is at
		// 01:30 and fires at 00:30, and (0+1)%24 is 1.
		assertEquals(at.get(Calendar.HOUR_OF_DAY), (fire.get(Calendar.HOUR_OF_DAY) + 1) % 24);
		assertEquals(at.get(Calendar.MINUTE), fire.get(Calendar.MINUTE));
		assertEquals(at.get(Calendar.SECOND), fire.get(Calendar.SECOND));
	}

	@Test
	void managerKeepsTrigersByNextTimeDropsNoneAndRemoves() {
		TrigerManager manager = TrigerManager.instance();
		TimeTriger expired = triger(13, TimeTriger.TrigerMode.ONCE, inHours(1));
		expired.setExpireTime(inHours(-1));
		manager.addTriger(triger(11, TimeTriger.TrigerMode.ONCE, inHours(3)));
		manager.addTriger(triger(12, TimeTriger.TrigerMode.ONCE, inHours(1)));
		manager.addTriger(expired);
		manager.addTriger(triger(14, TimeTriger.TrigerMode.ONCE, inHours(2)));
		// The assertion reads the manager's whole list, so it expects no other trigers in it. The
		// order follows next time (1 h, 2 h, 3 h), not insertion, and the expired 13 is not kept.
		assertEquals(List.of(12L, 14L, 11L), ids(manager));
		manager.removeTriger(14);
		assertEquals(List.of(12L, 11L), ids(manager));
	}

	private static List<Long> ids(TrigerManager manager) {
		List<Long> ids = new ArrayList<>();
		for (TimeTriger t : manager.getTrigers())
			ids.add(t.getUniqueId());
		return ids;
	}
}
