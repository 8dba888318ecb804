/*
 * Runs the ime.calendar.test.Test demo with System.out captured and one newline as standard input.
 * It then checks the demo's printed weekly next time and its once triger firing.
 */
package ime.calendar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TestDemoTest {
	@Test
	void demoPrintsWeeklyNextTimeThenOnceFires() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		// Supplies a single line for the demo to read.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		try {
			ime.calendar.test.Test.main(new String[0]);
			Thread.sleep(6500);
		} finally {
			// Restored in finally, so a failing demo does not leave later tests writing into the
			// buffer.
			System.setOut(console);
		}
		String printed = out.toString();
		// Saturdays at 08:01:01, one hour early
		assertTrue(printed.startsWith("Sat ") && printed.contains(" 07:01:01 "), printed);
		assertTrue(printed.contains("once1 time triged."), printed);
	}
}
