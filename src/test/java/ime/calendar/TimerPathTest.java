/*
 * Checks the part's default timer path. Loading schedule.tasks without useQuartz runs them on
 * java.util.Timer threads and skips a task whose handler class is missing. Unloading must leave no
 * Timer thread and no further runs. A second load then checks that the tasks and an
 * AlertTrigerManager triger each run again, once apiece.
 */
package ime.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ime.calendar.alert.AlertTrigerManager;
import ime.calendar.event.PartHandler;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class TimerPathTest {
	@Test
	void loadRunsTasksOnTimersSkipsBadOnesAndUnloadStopsThem() throws Exception {
		// reschedule every 1.5 s, so unloading must also end the timers of earlier schedules
		TrigerManager.SCHEDULE_INTERVAL = 1500;
		JSONArray tasks = new JSONArray()
				.put(CountingHandler.task("1", CountingHandler.Once.class, "ONCE", 2000))
				.put(CountingHandler.task("2", CountingHandler.Periodic.class, "PERIODTIME", 0).put("intervalMills", "1000"))
				.put(CountingHandler.task("3", CountingHandler.Once.class, "HOURLY", 1000))
				.put(CountingHandler.task("4", CountingHandler.Once.class, "PERIODTIME", 0).put("intervalMills", "1000").put("handler", "ime.calendar.NoSuchHandler"))
				.put(CountingHandler.task("5", CountingHandler.Once.class, "PERDAY", 3600 * 1000));
		PartHandler part = new PartHandler();
		part.handleLoad(Map.of("schedule.tasks", tasks.toString()));
		Thread.sleep(4500);
		part.handleUnload();
		Thread.sleep(300);
		int periodic = CountingHandler.count(CountingHandler.Periodic.class).get();
		assertEquals(1, CountingHandler.count(CountingHandler.Once.class).get());
		assertTrue(periodic >= 3, "periodic runs: " + periodic);
		// java.util.Timer names its threads Timer-N by default, so finding none means every
		// timer's thread has ended.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
		Thread.sleep(2000);
		assertEquals(periodic, CountingHandler.count(CountingHandler.Periodic.class).get());

		// a later load runs the tasks and the alert trigers again, each once
		part.handleLoad(Map.of("schedule.tasks", tasks.toString()));
		// Task 5 is an hour out and is still queued. Exactly one copy shows the reload did not add
		// it twice.
		assertEquals(1, TrigerManager.instance().getTrigers().stream().filter(t -> t.getUniqueId() == 5).count());
		TimeTriger alert = new TimeTriger();
		alert.setTrigerMode(TimeTriger.TrigerMode.ONCE);
		alert.setTrigerTime(Calendar.getInstance());
		alert.getTrigerTime().add(Calendar.MILLISECOND, 500);
		alert.setHandler(new CountingHandler());
		// Fires half a second on. CountingHandler's own class count is kept apart from Once and
		// Periodic, so the 1 below counts this alert alone.
		AlertTrigerManager.instance().addTrigerTask(alert);
		Thread.sleep(1500);
		part.handleUnload();
		assertTrue(CountingHandler.count(CountingHandler.Periodic.class).get() > periodic);
		assertEquals(1, CountingHandler.count(CountingHandler.class).get());
	}
}
