package ime.calendar.alert;

import ime.calendar.TimeTriger;

import java.util.Calendar;
import java.util.Stack;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * Handle TimeTrigers of all calendar alerts
 */
public class AlertTrigerManager {
	
	
	private static Logger logger = Logger.getLogger(AlertTrigerManager.class);
	private static AlertTrigerManager manager = null;
	private Stack<TimeTriger> trigers = new Stack<TimeTriger>();
	private Timer timer = null;
	public static long SCHEDULE_INTERVAL=30*60*1000;
	private Calendar nextScheduleTime;
	
	
	/**
	 * Get the singleton instance
	 */
	public static AlertTrigerManager instance(){
		if(manager == null){
			manager = new AlertTrigerManager();
		}
		return manager;
	}
	
	private AlertTrigerManager(){
	}
	
	/**
	 * Add a triger to the trigers sequence
	 * @param triger
	 */
	public void addTriger(TimeTriger triger){
		addTriger(triger,false);
	}
	
	/**
	 * Do add a triger to the trigers sequence
	 * @param triger
	 * @param checkExpireTime
	 */
	public void addTriger(TimeTriger triger,boolean checkExpireTime){
		
		if(triger.getHandler() == null){
			return;
		}
		Calendar nextTrigerTime = triger.getNextTrigerTime();
		if(checkExpireTime && (nextTrigerTime==null || nextTrigerTime.getTimeInMillis()<System.currentTimeMillis()))
			return;
		int index = findAfterTrigerIndex(triger);
		if(index!=-1){
			trigers.add( index,triger);
		}
	}
	
	/**
	 * Remove a triger by its identifier
	 * @param uniqueId
	 */
	public void removeTriger(long uniqueId){
		TimeTriger triger = findWithId(uniqueId);
		if(triger!=null){
			trigers.remove(triger);
		}
	}
	
	/**
	 * Find a triger by its identifier
	 * @param uniqueId
	 */
	private TimeTriger findWithId(long uniqueId){
		for(TimeTriger triger:trigers){
			if(triger.getUniqueId() == uniqueId) return triger;
		}
		return null;
	}
	
	/**
	 * Return the index for adding a TimeTriger to an end or middle of all trigers. 
	 * It depends on the next triger times
	 * @param triger
	 */
	private int findAfterTrigerIndex(TimeTriger triger){
		Calendar mainTime = triger.getNextTrigerTime();
		if(mainTime == null) return -1;
		for(int i=0;i<trigers.size();i++){
			TimeTriger temp = trigers.elementAt(i);
			Calendar tempTime = temp.getNextTrigerTime();
			if(tempTime != null && tempTime.after(mainTime)){
				return i;
			}
		}
		return trigers.size();
	}
	
	/**
	 * Starts the time service
	 */
	public void startService(){
		//Start the schedule
		schedule(SCHEDULE_INTERVAL);
	}
	/**
	 * Stop the time service
	 */
	public void stopService(){
		if(timer == null) return;
		timer.cancel();
		timer = null;
		trigers.clear();
	}
	/**
	 * Request the rescheduling of all trigers
	 */
	public void rescheduleNow(){
		schedule(SCHEDULE_INTERVAL);
	}
	/**
	 * 
	 * @param intervalMills Next schedule interval
	 */
	private void schedule(long intervalMills){
		logger.info("--提醒开始任务调度--");
		if(timer == null) timer = new Timer();
		int i=0;
		for(i=0;i<trigers.size();i++){
			TimeTriger triger = trigers.elementAt(i);
			Calendar nextTrigerTime = triger.getNextTrigerTime();
			if(nextTrigerTime==null) continue;
			//在调动间隔之后执行
			if((nextTrigerTime.getTimeInMillis()-System.currentTimeMillis())>= intervalMills)
				break;
			AlertTrigerTask task = new AlertTrigerTask();
			task.setTimeTriger(triger);
			timer.schedule(task, nextTrigerTime.getTime());
		}
		//clean up the schedules
		for(int j=i-1;j>=0;j--){
			trigers.remove(j);
		}
		AlertTrigerTask task = new AlertTrigerTask();
		timer.schedule(task, intervalMills);
		nextScheduleTime = Calendar.getInstance();
		nextScheduleTime.add(Calendar.MILLISECOND, (int)intervalMills);
	}
	public void addTrigerTask(TimeTriger triger){
		if(triger!=null){
			Calendar nextTrigerTime = triger.getNextTrigerTime();
			if(nextTrigerTime!=null){
				if(nextTrigerTime.before(nextScheduleTime)){
					AlertTrigerTask task = new AlertTrigerTask();
					task.setTimeTriger(triger);
					timer.schedule(task, nextTrigerTime.getTime());
				}else{
					addTriger(triger);
				}			
			}
		}
	}
	
	/**
	 * Notify the time triger a timer task has been finished
	 * @param triger
	 */
	void taskFinished(TimeTriger triger){
		if(triger == null){
			rescheduleNow();
		}
		else if(triger.getTrigerMode() != TimeTriger.TrigerMode.ONCE){ //非单次运行的提醒重新调度下次运行
			//在本次调度时间之后的任务放到任务序列中
			Calendar nextTrigerTime = triger.getNextTrigerTime();
			if(nextTrigerTime!=null){
				if(nextTrigerTime.before(nextScheduleTime)){
					AlertTrigerTask task = new AlertTrigerTask();
					task.setTimeTriger(triger);
					timer.schedule(task, nextTrigerTime.getTime());
				}
				else{
					addTriger(triger);
				}
			}
		}
	}
}
