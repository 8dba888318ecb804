/*
 * TimerTask that TrigerManager queues on its Timer. When it fires, it starts the trigger's handler
 * on a fresh thread, then reports back through taskExecuted so the next time can be queued. A task
 * with no trigger runs no handler and only makes the manager scan again.
 */
package ime.calendar;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TrigerTask extends TimerTask
{
    private static Logger logger = Logger.getLogger(TrigerTask.class);
    
    // 定时任务的触发器(在这里使用完毕返回给Manager重设定时任务)
    private TimeTriger timeTriger;
    
    public TimeTriger getTimeTriger()
    {
        return timeTriger;
    }
    
    public void setTimeTriger(TimeTriger timeTriger)
    {
        this.timeTriger = timeTriger;
    }
    
    public void run()
    {
        // 启动定时器线程
        if (timeTriger != null && timeTriger.getHandler() != null)
        {
            // taskExecuted below is called as soon as the thread starts, not when the handler
            // ends. It is also called when the trigger or its handler is null.
            try
            {
                
                // The handler gets its own thread, so a slow handler does not hold up the Timer
                // thread that runs every queued task.
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            timeTriger.getHandler().handle();
                        }
                        catch (Exception e)
                        {
                            logger.error("调度任务执行异常：" + e.getMessage(), e);
                        }
                    }
                }.start();
            }
            catch (Exception e)
            {
                logger.error("调度任务启动异常：" + e.getMessage(), e);
            }
        }
        
        // 执行结束后调用, 重设Timer线程
        TrigerManager.instance().taskExecuted(timeTriger);
    }
}
