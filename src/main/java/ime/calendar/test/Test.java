/*
 * Prints the next weekly fire time of a standalone trigger. It then registers two triggers with
 * the shared manager: a one-shot trigger five seconds ahead and one that repeats every fifteen
 * seconds. Finally it starts the manager's service and keeps the process alive until console input
 * arrives.
 */
package ime.calendar.test;

import ime.calendar.TimeTriger;
import ime.calendar.TrigerManager;

import java.util.Calendar;

public class Test {

	public static void main(String[] args) {
		Calendar cal = Calendar.getInstance();
		
		TimeTriger triger = new TimeTriger();
		triger.setTrigerMode(TimeTriger.TrigerMode.PERWEEK);
		// The standalone trigger is only queried for its next time, never added to the manager.
		triger.setWeekDays((byte) 0x40);
		triger.setReminderMills(60*60*1000); // 1小时
		
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 1);
		triger.setTrigerTime(cal);
		
		Calendar nextTime = triger.getNextTrigerTime();
		System.out.print(nextTime.getTime());
		
		
		addOnce();
		addPeriodTime();
		
		TrigerManager.instance().startService();
		
		try{
			// Blocks until a byte arrives on standard input.
			System.in.read();
		}catch(Exception e) {}
	}
	
	public static void addOnce() {
		Calendar calendar = Calendar.getInstance();
		TimeTriger once = new TimeTriger();
		
		once.setTrigerMode(TimeTriger.TrigerMode.ONCE);
		once.setHandler(new SimpleHandler("once"));
		once.setUniqueId(0);
		calendar.add(Calendar.SECOND, 5);
		once.setTrigerTime(calendar);
		
		TrigerManager.instance().addTriger(once);
		
	}
	
	public static void addPeriodTime() {
		Calendar calendar = Calendar.getInstance();
		TimeTriger periodTime = new TimeTriger();
		
		periodTime.setTrigerMode(TimeTriger.TrigerMode.PERIODTIME);
		periodTime.setHandler(new SimpleHandler("PeriodTime"));
		periodTime.setUniqueId(0);
		periodTime.setTrigerTime(calendar);
		// The first firing is now, then every 15000 milliseconds.
		periodTime.setIntervalMills(15*1000);
		
		TrigerManager.instance().addTriger(periodTime);
		
	}
	
		
}
