/*
 * Keeps one shared list of triggers sorted by next firing time and feeds them into a single
 * java.util.Timer in windows of SCHEDULE_INTERVAL. schedule moves every trigger due within the
 * window onto the Timer and drops it from the list. It then queues an empty TrigerTask at the
 * window's end, and that task's firing runs the next scan. When a trigger's task fires,
 * taskExecuted sends its following time straight to the Timer if it falls before nextScheduleTime,
 * or back into the sorted list otherwise. addTrigerTask routes a new trigger the same way.
 */
package ime.calendar;

import java.util.Calendar;
import java.util.Stack;
import java.util.Timer;

import org.apache.log4j.Logger;

public class TrigerManager
{
    private static Logger logger = Logger.getLogger(TrigerManager.class);
    
    private static TrigerManager manager = null;
    
    private static boolean debug = true;
    
    /**
     * Used as a list, not a stack: addTriger keeps it ascending by next firing time. It holds only
     * triggers not yet handed to the Timer.
     */
    private Stack<TimeTriger> trigers = new Stack<TimeTriger>();
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes. It is not final and is read each time a scan
     * starts.
     */
    public static long SCHEDULE_INTERVAL = 30 * 60 * 1000;
    private Timer timer = null;
    private Calendar nextScheduleTime;
    
    public static TrigerManager instance()
    {
        if (manager == null)
            manager = new TrigerManager();
        return manager;
    }
    
    private TrigerManager()
    {
    }
    
    public void addTriger(TimeTriger triger)
    {
        addTriger(triger, false);
    }
    
    /**
     * 添加触发器
     * 
     * @param triger
     */
    public void addTriger(TimeTriger triger, boolean discardAtPastTime)
    {
        if (triger.getHandler() == null)
            return;
        Calendar nextTrigTime = triger.getNextTrigerTime();
        // With discardAtPastTime false, a past time is kept and sorts ahead of all later times.
        // schedule then hands it to the Timer, which runs a past-dated task at once.
        if (discardAtPastTime && (nextTrigTime == null || nextTrigTime.getTimeInMillis() < System.currentTimeMillis()))
            return;
        // A trigger with no next time gets -1 and is not stored at all, whatever discardAtPastTime
        // says.
        int index = findAfterTrigerIndex(triger);
        if (index != -1)
            trigers.add(index, triger);
    }
    
    public Stack<TimeTriger> getTrigers()
    {
        return this.trigers;
    }
    
    /**
     * 删除触发器
     * 
     * @param uniqueId
     */
    public void removeTriger(long uniqueId)
    {
        // Only the pending list is searched, so a trigger already handed to the Timer is not
        // stopped here. With duplicate ids, only the first is removed.
        TimeTriger triger = findWithId(uniqueId);
        if (triger != null)
            trigers.remove(triger);
    }
    
    /**
     * 查找触发器
     * 
     * @param uniqueId
     */
    private TimeTriger findWithId(long uniqueId)
    {
        for (TimeTriger triger : trigers)
        {
            if (triger.getUniqueId() == uniqueId)
                return triger;
        }
        return null;
    }
    
    /**
     * 查找插入触发器位置
     * 
     * @param triger
     */
    private int findAfterTrigerIndex(TimeTriger triger)
    {
        Calendar nextTrigTime = triger.getNextTrigerTime();
        if (nextTrigTime == null)
            return -1;
        for (int i = 0; i < trigers.size(); ++i)
        {
            TimeTriger trigerTemp = trigers.elementAt(i);
            Calendar nextTrigTime2 = trigerTemp.getNextTrigerTime();
            // 跳过没有下次触发时间的触发器
            if (nextTrigTime2 == null)
                continue;
            if (nextTrigTime2.after(nextTrigTime))
            {
                return i;
            }
        }
        return trigers.size();
    }
    
    /**
     * 开始任务调度
     */
    public void startService()
    {
        schedule(SCHEDULE_INTERVAL);
    }
    
    /**
     * 停止任务调度
     */
    public void stopService()
    {
        if (timer == null)
        {
            return;
        }
        // Cancelling discards every queued task, including the next scan, and the list is emptied,
        // so a restart needs the triggers added again.
        timer.cancel();
        timer = null;
        trigers.clear();
    }
    
    public void rescheduleNow()
    {
        schedule(SCHEDULE_INTERVAL);
    }
    
    /**
     * 任务调度
     */
    private void schedule(long scheduleInterval)
    {
        logger.info("TIME_TRIGER: 开始任务调度");
        if (timer == null)
            timer = new Timer();
        int i = 0;
        for (i = 0; i < trigers.size(); i++)
        {
            TimeTriger triger = trigers.elementAt(i);
            Calendar nextTrigTime = triger.getNextTrigerTime();
            if (nextTrigTime == null)
            {
                if (debug)
                {
                    logger.info("TIME_TRIGER: schedule(), NextTrigerTime is null, ID = " + triger.getUniqueId());
                }
                continue;
            }
            // Example with a 30-minute window: triggers due in 10, 25 and 40 minutes. The first
            // two are queued on the Timer, and since the list is sorted the loop stops at the
            // third with i = 2. A past time gives a negative difference and is queued too.
            if (nextTrigTime.getTimeInMillis() - System.currentTimeMillis() < scheduleInterval)
            {
                TrigerTask task = new TrigerTask();
                task.setTimeTriger(triger);
                timer.schedule(task, nextTrigTime.getTime());
                if (debug)
                {
                    logger.info("TIME_TRIGER: schedule(), Timer scheduled, ID = " + triger.getUniqueId());
                }
                continue;
            }
            break;
        }
        // Removes indices i-1 down to 0, covering queued triggers and those without a next time;
        // going downwards keeps the lower indices valid.
        for (int j = i - 1; j >= 0; --j)
        {
            if (debug)
            {
                logger.info("TIME_TRIGER: schedule(), Timer removed, ID = " + trigers.get(j).getUniqueId());
            }
            trigers.remove(j);
        }
        // A task with no trigger skips the handler and calls taskExecuted(null), which runs
        // rescheduleNow, so scans repeat every interval.
        TrigerTask task = new TrigerTask();
        timer.schedule(task, scheduleInterval);
        nextScheduleTime = Calendar.getInstance();
        nextScheduleTime.add(Calendar.MILLISECOND, (int)scheduleInterval);
    }
    
    /**
     * 添加新建Timer
     * 
     * @param triger TimeTriger
     */
    public void addTrigerTask(TimeTriger triger)
    {
        if (triger != null)
        {
            Calendar nextTrigerTime = triger.getNextTrigerTime();
            if (nextTrigerTime != null)
            {
                // Before the first scan nextScheduleTime is null, Calendar.before returns false,
                // and the trigger goes to the list.
                if (nextTrigerTime.before(nextScheduleTime))
                {
                    TrigerTask task = new TrigerTask();
                    task.setTimeTriger(triger);
                    timer.schedule(task, nextTrigerTime.getTime());
                }
                else
                {
                    addTriger(triger);
                }
            }
        }
    }
    
    /**
     * Called by TrigerTask.run after a task fires; a null trigger marks the end-of-window task.
     */
    void taskExecuted(TimeTriger triger)
    {
        if (debug)
        {
            if (triger != null)
            {
                logger.info("TIME_TRIGER: taskExecuted(), Task executed, ID = " + triger.getUniqueId());
            }
            else
            {
                logger.info("TIME_TRIGER: taskExecuted(), Task executed, ID = null");
            }
        }
        
        if (triger == null)
        {
            rescheduleNow();
        }
        else
        {
            if (triger.getTrigerMode() == TimeTriger.TrigerMode.ONCE)
            {
                // 执行完成一次性触发任务，直接结束，不再调度
                if (debug)
                {
                    logger.info("TIME_TRIGER: taskExecuted(), Task executed, do nothing, ID = " + triger.getUniqueId());
                }
                return;
            }
            
            // The time that just fired is no longer after now, so this computes a new time rather
            // than returning the cached one.
            Calendar nextTrigerTime = triger.getNextTrigerTime();
            if (nextTrigerTime != null)
            {
                if (nextTrigerTime.before(nextScheduleTime))
                {
                    // 添加新的Timer任务到原Timer中
                    TrigerTask task = new TrigerTask();
                    task.setTimeTriger(triger);
                    timer.schedule(task, nextTrigerTime.getTime());
                    if (debug)
                    {
                        logger.info("TIME_TRIGER: taskExecuted(), NextTrigerTime schedule, ID = " + triger.getUniqueId()
                                + " timer = " + nextTrigerTime.getTime());
                    }
                }
                else
                {
                    addTriger(triger);
                    if (debug)
                    {
                        logger.info("TIME_TRIGER: taskExecuted(), NextTrigerTime addTriger, ID = "
                                + triger.getUniqueId() + " timer = " + nextTrigerTime.getTime());
                    }
                }
            }
            else
            {
                if (debug)
                {
                    logger.info("TIME_TRIGER: taskExecuted(), NextTrigerTime is null, ID = " + triger.getUniqueId());
                }
            }
        }
    }
}
