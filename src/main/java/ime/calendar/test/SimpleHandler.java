/*
 * Counts and prints each call with the whole seconds elapsed since construction, then holds the
 * calling thread for one second.
 */
package ime.calendar.test;

import ime.calendar.TrigerHandler;

public class SimpleHandler implements TrigerHandler {
	private int count = 0;
	private String name;
	private long startTime = System.currentTimeMillis();
	
	public SimpleHandler() {
		name = "SimpleHandler";
	}
	
	public SimpleHandler(String n) {
		name = n;
	}
	
	public void handle() {
		count ++;
		// Integer division truncates the elapsed milliseconds to whole seconds.
		System.out.println(name + count + " time triged. " + (System.currentTimeMillis() - startTime)/ 1000);
		
		try {
			Thread.sleep(1000);
		}catch(Exception e) {}
	}

}
