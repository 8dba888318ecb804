/*
 * Checks that loading the part with schedule.useQuartz set runs its schedule.tasks on the Quartz
 * scheduler, and that unloading shuts that scheduler down. CountingHandler.task builds the tasks,
 * and runs are counted per handler subclass, so each assertion reads how often one kind ran after
 * a timed sleep. A second load after the unload checks that Quartz runs tasks again.
 */
package ime.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ime.calendar.event.PartHandler;
import ime.calendar.quartz.QuartzImpl;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

class QuartzPathTest {
	@Test
	void loadRunsTasksOnQuartzAndUnloadShutsItDown() throws Exception {
		// Two hours out with a one-second period, so it never fires during the test and only its
		// first fire time is checked.
		JSONObject later = CountingHandler.task("5", CountingHandler.class, "PERIODTIME", 2 * 3600 * 1000).put("intervalMills", "1000");
		JSONArray tasks = new JSONArray()
				.put(CountingHandler.task("1", CountingHandler.Once.class, "ONCE", 2000))
				.put(CountingHandler.task("2", CountingHandler.Periodic.class, "PERIODTIME", 0).put("intervalMills", "1000"))
				.put(CountingHandler.task("3", CountingHandler.Once.class, "HOURLY", 1000))
				.put(CountingHandler.task("4", CountingHandler.Once.class, "PERDAY", 1000).put("handler", "ime.calendar.NoSuchHandler"))
				.put(later);
		PartHandler part = new PartHandler();
		part.handleLoad(Map.of("schedule.tasks", tasks.toString(), "schedule.useQuartz", "true"));
		Scheduler scheduler = QuartzImpl.getScheduler();
		// a periodic task starts at its triger time
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(later.getString("trigerTime")),
				scheduler.getTrigger(new TriggerKey("5")).getNextFireTime());
		// 3.5 s covers task 1's two-second start. Task 2 starts at once with a one-second period,
		// so at least three periodic runs are expected. Once counts both task 1 and task 3, yet
		// only one run is expected.
		Thread.sleep(3500);
		assertEquals(1, CountingHandler.count(CountingHandler.Once.class).get());
		assertTrue(CountingHandler.count(CountingHandler.Periodic.class).get() >= 3);

		part.handleUnload();
		assertTrue(scheduler.isShutdown());
		// The count taken after shutdown must stay the same over two more seconds, which shows no
		// job is still running.
		int periodic = CountingHandler.count(CountingHandler.Periodic.class).get();
		Thread.sleep(2000);
		assertEquals(periodic, CountingHandler.count(CountingHandler.Periodic.class).get());

		// a later load runs its tasks on Quartz again
		tasks = new JSONArray().put(CountingHandler.task("2", CountingHandler.Periodic.class, "PERIODTIME", 0).put("intervalMills", "1000"));
		// Task id 2 is reused after the shutdown, and the count must grow, so the scheduler has to
		// run again.
		part.handleLoad(Map.of("schedule.tasks", tasks.toString(), "schedule.useQuartz", "true"));
		Thread.sleep(1500);
		part.handleUnload();
		assertTrue(CountingHandler.count(CountingHandler.Periodic.class).get() > periodic);
	}
}
