/*
 * Stand-in for the platform's message server (ime.message.MessageManager), which can't be had
 * here: it delivers each message by logging it with its target.
 */
package ime.message;

import org.apache.log4j.Logger;

public class MessageManager {
	private static final Logger logger = Logger.getLogger(MessageManager.class);
	private static final MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void sendMessage(String target, String xml) {
		logger.info("to " + target + ": " + xml);
	}
}
