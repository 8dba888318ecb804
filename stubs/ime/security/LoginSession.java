/*
 * Stand-in for the platform's sign-in session (ime.security.LoginSession), which can't be had here.
 * Holds the signed-in principal's attributes for the current thread; the host's sign-in sets them.
 */
package ime.security;

import java.util.HashMap;
import java.util.Map;

public class LoginSession {
	private static final ThreadLocal<Map<String, Object>> attributes = ThreadLocal.withInitial(HashMap::new);

	public static void setCurrentAttribute(String name, Object value) {
		attributes.get().put(name, value);
	}

	public static Object getCurrentAttribute(String name) {
		return attributes.get().get(name);
	}

	public static Long currentPrincipalId() {
		return (Long) getCurrentAttribute("_Login_PrincipalID");
	}
}
