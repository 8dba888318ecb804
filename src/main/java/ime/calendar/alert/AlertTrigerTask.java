/*
 * Runs as a timer task that calls its trigger's handler when checkTime(600L) accepts the current
 * time, then always reports to AlertTrigerManager.taskFinished; a task without a trigger makes
 * that call reschedule.
 */
package ime.calendar.alert;

import ime.calendar.TimeTriger;

import java.util.TimerTask;

public class AlertTrigerTask extends TimerTask {
	
	private TimeTriger timeTriger;

	public TimeTriger getTimeTriger() {
		return timeTriger;
	}

	public void setTimeTriger(TimeTriger timeTriger) {
		this.timeTriger = timeTriger;
	}
	
	@Override
	public void run()
	{
		if(timeTriger!=null && timeTriger.getHandler()!=null && timeTriger.checkTime(600L)){ //check schedule time
			timeTriger.getHandler().handle();
		}
		AlertTrigerManager.instance().taskFinished(timeTriger);
	}
}
