/*
 * Stand-in for the platform robot engine's ScenarioSession, which can't be had here:
 * a conversation's attributes and the participant the engine talks to.
 */
package ime.message.robot;

import java.util.HashMap;
import java.util.Map;

public class ScenarioSession {
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private Map<String, Object> participant;

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Map<String, Object> getParticipant() {
		return participant;
	}

	public void setParticipant(Map<String, Object> participant) {
		this.participant = participant;
	}
}
