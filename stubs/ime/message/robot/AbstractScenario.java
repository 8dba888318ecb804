/*
 * Stand-in for the platform robot engine's scenario base (ime.message.robot.AbstractScenario),
 * which can't be had here. The engine gives each scenario its keywords.
 */
package ime.message.robot;

import java.util.Map;

public abstract class AbstractScenario {
	private String[] keywords = new String[0];

	public void setKeywords(String... keywords) {
		this.keywords = keywords;
	}

	public boolean isMatch(String text) {
		for (String keyword : keywords)
			if (keyword.equalsIgnoreCase(text.trim()))
				return true;
		return false;
	}

	public abstract String getReply(ScenarioSession session, String text, RobotEngine.IMEntry entry);

	public abstract String enter(ScenarioSession session, String name, Map<String, Object> args,
			RobotEngine.IMEntry entry);
}
