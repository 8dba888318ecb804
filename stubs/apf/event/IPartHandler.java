/*
 * Stand-in for the platform's apf.event.IPartHandler, which can't be had here:
 * the interface the host calls when it loads and unloads a part.
 */
package apf.event;

import java.util.Map;

public interface IPartHandler {
	void handleLoad(Map<String, String> params);

	void handleUnload();
}
