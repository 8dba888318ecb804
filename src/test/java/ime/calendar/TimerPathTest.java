package ime.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ime.calendar.event.PartHandler;

import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class TimerPathTest {
	@Test
	void loadRunsTasksOnTimersSkipsBadOnesAndUnloadStopsThem() throws Exception {
		JSONArray tasks = new JSONArray()
				.put(CountingHandler.task("1", CountingHandler.Once.class, "ONCE", 2000))
				.put(CountingHandler.task("2", CountingHandler.Periodic.class, "PERIODTIME", 0).put("intervalMills", "1000"))
				.put(CountingHandler.task("3", CountingHandler.Once.class, "HOURLY", 1000))
				.put(CountingHandler.task("4", CountingHandler.Once.class, "PERIODTIME", 0).put("intervalMills", "1000").put("handler", "ime.calendar.NoSuchHandler"));
		PartHandler part = new PartHandler();
		part.handleLoad(Map.of("schedule.tasks", tasks.toString()));
		Thread.sleep(4500);
		part.handleUnload();
		Thread.sleep(300);
		int periodic = CountingHandler.count(CountingHandler.Periodic.class).get();
		assertEquals(1, CountingHandler.count(CountingHandler.Once.class).get());
		assertTrue(periodic >= 3, "periodic runs: " + periodic);
		Thread.sleep(2000);
		assertEquals(periodic, CountingHandler.count(CountingHandler.Periodic.class).get());
	}
}
