/*
 * Stand-in for the platform host, which can't be had here: it loads the calendar part with the
 * parameters of a properties file (first argument), and unloads it when Enter is pressed.
 */
package apf.event;

import ime.calendar.event.PartHandler;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PartHost {
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
			props.load(in);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String name : props.stringPropertyNames())
			params.put(name, props.getProperty(name));
		IPartHandler part = new PartHandler();
		part.handleLoad(params);
		System.out.println("Part loaded; press Enter to unload.");
		System.in.read();
		part.handleUnload();
		System.out.println("Part unloaded.");
	}
}
