/*
 * Stand-in for the platform's chat-robot engine (ime.message.robot.RobotEngine), which can't be
 * had here; only the entry it hands to scenarios.
 */
package ime.message.robot;

public class RobotEngine {
	/** The chat entry a message came from; maxlen is the longest reply it takes. */
	public static class IMEntry {
		public int maxlen;
	}
}
