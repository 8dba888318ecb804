package ime.calendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Counts its runs per class; the part creates it by class name, so each task kind has its own subclass. */
public class CountingHandler implements TrigerHandler {
	private static final Map<Class<?>, AtomicInteger> counts = new ConcurrentHashMap<>();

	public static class Once extends CountingHandler {}

	public static class Periodic extends CountingHandler {}

	public void handle() {
		count(getClass()).incrementAndGet();
	}

	public static AtomicInteger count(Class<?> kind) {
		return counts.computeIfAbsent(kind, k -> new AtomicInteger());
	}

	/** A "schedule.tasks" entry as the part's parameters hold it. */
	public static JSONObject task(String id, Class<?> handler, String mode, long inMillis) {
		return new JSONObject().put("uniqueId", id).put("handler", handler.getName()).put("trigerMode", mode)
				.put("trigerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + inMillis)));
	}
}
