/*
 * Runs each time a Quartz trigger fires: it takes the TrigerHandler that QuartzImpl stored under
 * "handler" in the job's data map and calls its handle method. Start and end are logged with the
 * job's name, which is the task's unique id, and one shared timestamp.
 */
package ime.calendar.quartz;

import ime.calendar.TrigerHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzJob implements Job{
    private static Logger logger = Logger.getLogger(QuartzJob.class);
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日  HH 时 mm 分 ss 秒");
    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException {
        String jobName = context.getJobDetail().getKey().getName();
        String jobRunTime = dateFormat.format(Calendar.getInstance().getTime());
        logger.info("任务 : " + jobName + " 在  " + jobRunTime + " 开始执行");
        TrigerHandler handler = (TrigerHandler) context.getJobDetail().getJobDataMap().get("handler");
        handler.handle();
        logger.info("任务 : " + jobName + " 在  " + jobRunTime + " 执行结束");
    }

}
