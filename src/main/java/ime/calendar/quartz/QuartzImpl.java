/*
 * Turns JSON task definitions into Quartz jobs and triggers on one shared, lazily created
 * scheduler. scheduleTasks passes each task to scheduleTask, which creates the task's handler and
 * stores it in the job's data map under "handler" for QuartzJob to call. It builds a cron
 * expression or, for PERIODTIME, a fixed-interval schedule, and registers job and trigger
 * together. start and stop wrap the scheduler's start and shutdown; stop drops the reference so
 * the next getScheduler call builds a new one.
 */
package ime.calendar.quartz;

import ime.calendar.TrigerHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzImpl {
    private static Logger logger = Logger.getLogger(QuartzImpl.class);
    /**
     * Shared by every static method; null until first requested and again after stop.
     */
    private static Scheduler scheduler;
    /**
     * Creates the scheduler on first use from StdSchedulerFactory's default configuration.
     */
    public static Scheduler getScheduler() throws SchedulerException {
        if (scheduler == null) {
            SchedulerFactory sf = new StdSchedulerFactory();
            scheduler = sf.getScheduler();
        }
        return scheduler;
    }
    
    public static void start() {
        try {
            getScheduler().start();
        } catch (SchedulerException e) {
            logger.error(e);
        }
    }
    
    public static void stop() {
        try {
            // A failed shutdown is ignored and leaves the reference in place.
            getScheduler().shutdown();
            scheduler = null;
        } catch (SchedulerException e) {
        }
    }
    
    /**
     * A task that fails inside scheduleTask is logged and skipped, but an element that is not a
     * JSON object throws here and stops the loop.
     */
    public static void scheduleTasks(JSONArray tasks) throws Exception {
        for (int i = 0; i < tasks.length(); i++) {
            scheduleTask(tasks.getJSONObject(i));
        }
    }
    
    @SuppressWarnings("rawtypes")
    private static void scheduleTask(JSONObject triger){
        try {
            String handler = triger.getString("handler");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Class clazz = Class.forName(handler);
            if (clazz == null) {
                logger.error("schedule-task: 无法找到日程处理类" + handler);
                return;
            }
            // One handler instance is created per task and shared by every firing of its job.
            TrigerHandler trigerHandler = (TrigerHandler) clazz.newInstance();
            // Without "uniqueId", a random number from 0 to 9999 names both the job and its
            // trigger; a name already scheduled makes scheduleJob throw, which is logged below.
            String uniqueId = String.valueOf((long) (Math.random() * 10000));
            if(triger.has("uniqueId")) {
                uniqueId = triger.getString("uniqueId");
            }
          
            JobDataMap jdm = new JobDataMap();
            jdm.put("handler", trigerHandler);
            String trigerMode = triger.getString("trigerMode");
            if (trigerMode == null) {
                logger.info("日程安排必须设置trigerMode属性");
                return;
            }
            
            Calendar trigerTime = null;
            if (triger.has("trigerTime")) {
                String time = triger.getString("trigerTime");
                if (time != null) {
                    trigerTime = Calendar.getInstance();
                    trigerTime.setTime(dateFormat.parse(time));
                }
            }
            Calendar expireTime = null;
            if (triger.has("expireTime")) {
                String time = triger.getString("expireTime");
                if (time != null) {
                    expireTime = Calendar.getInstance();
                    expireTime.setTime(dateFormat.parse(time));
                } 
            }
            String weekDays = null;
            if (triger.has("weekDays")) {
                String weekDaysStr = triger.getString("weekDays");
                if (weekDaysStr != null) {
                    StringBuilder weekDayBuilder = new StringBuilder();
                    byte days = Byte.parseByte(weekDaysStr);
                    // Bit i maps to Quartz day-of-week i+1, where 1 is Sunday. For example "5" is
                    // binary 101, bits 0 and 2, giving "1,3", and "127" gives "1,2,3,4,5,6,7". A
                    // mask with none of these bits leaves weekDays null, which PERWEEK rejects.
                    for(int i = 0;i < 7;i ++) {
                        if((days&(1<<i)) != 0) {
                            if(weekDayBuilder.length() > 0) weekDayBuilder.append(",");
                            weekDayBuilder.append(i+1);
                        }
                    }
                    if(weekDayBuilder.length() > 0) {
                        weekDays = weekDayBuilder.toString();
                    }
                   
                }
            }
            long intervalMills = 0;
            if (triger.has("intervalMills")) {
                String intervalStr = triger.getString("intervalMills");
                if (intervalStr != null) {
                    intervalMills = Long.parseLong(intervalStr);
                }
            }
            if (triger.has("reminderMills")) {
                String dayMills = triger.getString("reminderMills");
                if (dayMills != null && trigerTime != null) {
                    long mills = Long.parseLong(dayMills);
                    // Makes the job fire early: reminderMills is cut to whole seconds and
                    // subtracted from trigerTime, so 300000 moves it back 300 seconds. It applies
                    // only when trigerTime is present.
                    trigerTime.add(Calendar.SECOND, (int) -(mills / 1000));
                }
            }
            JobDetail jobDetail = JobBuilder.newJob(QuartzJob.class)
                    .withIdentity(uniqueId)
                    .usingJobData(jdm)
                    .build();
            TriggerBuilder tb = null;
            
            // Cron fields run in Quartz order: second, minute, hour, day of month, month, day of
            // week, optional year. Day of month and day of week cannot both be set, hence "?".
            // Each cron mode reads trigerTime, so a missing one throws there and the task is
            // logged and dropped.
            StringBuilder sb = new StringBuilder();
            if(trigerMode.equals("ONCE")) {
                // All fields including the year are fixed, so this fires once. Calendar months
                // count from 0, hence the +1. A time already past gives no fire time, so
                // scheduleJob throws.
                sb.append(trigerTime.get(Calendar.SECOND)).append(" ")
                .append(trigerTime.get(Calendar.MINUTE)).append(" ")
                .append(trigerTime.get(Calendar.HOUR_OF_DAY)).append(" ")
                .append(trigerTime.get(Calendar.DAY_OF_MONTH)).append(" ")
                .append(trigerTime.get(Calendar.MONTH) + 1).append(" ")
                .append("? ").append(trigerTime.get(Calendar.YEAR));
            } else if(trigerMode.equals("PERDAY")) {
                // Daily at trigerTime's time of day, e.g. 08:30:15 gives "15 30 8 * * ? * ".
                sb.append(trigerTime.get(Calendar.SECOND)).append(" ")
                .append(trigerTime.get(Calendar.MINUTE)).append(" ")
                .append(trigerTime.get(Calendar.HOUR_OF_DAY)).append(" ")
                .append("* ").append("* ").append("? ").append("* ");
                
            } else if(trigerMode.equals("PERIODTIME")) {
                if(intervalMills == 0) {//间隔为0
                    logger.error("日程安排未指定intervalMills");
                    return;
                }
                
                // Repeats every intervalMills forever, starting at trigerTime when given and
                // otherwise at once; setting tb here skips the cron step below.
                tb = TriggerBuilder.newTrigger()
                .withIdentity(uniqueId)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(intervalMills).repeatForever());
                if(trigerTime != null) tb.startAt(trigerTime.getTime());
                
               
            } else if(trigerMode.equals("PERMONTH")) {
                // Monthly on trigerTime's day of month, at its time of day.
                sb.append(trigerTime.get(Calendar.SECOND)).append(" ")
                .append(trigerTime.get(Calendar.MINUTE)).append(" ")
                .append(trigerTime.get(Calendar.HOUR_OF_DAY)).append(" ")
                .append(trigerTime.get(Calendar.DAY_OF_MONTH)).append(" ").append("* ").append("? ").append("* ");
                
            }else if(trigerMode.equals("PERWEEK")){
                if(weekDays == null) {
                    logger.error("日程安排未指定weekDays");
                    return;
                }
                // Weekly on the mask's days at trigerTime's time of day, e.g. "15 30 8 ? * 1,3 *
                // ".
                sb.append(trigerTime.get(Calendar.SECOND)).append(" ")
                .append(trigerTime.get(Calendar.MINUTE)).append(" ")
                .append(trigerTime.get(Calendar.HOUR_OF_DAY)).append(" ")
                .append("? ").append("* ").append(weekDays).append(" * ");
                
            }else if(trigerMode.equals("PERYEAR")) {
                // Yearly on trigerTime's day and month.
                sb.append(trigerTime.get(Calendar.SECOND)).append(" ")
                .append(trigerTime.get(Calendar.MINUTE)).append(" ")
                .append(trigerTime.get(Calendar.HOUR_OF_DAY)).append(" ")
                .append(trigerTime.get(Calendar.DAY_OF_MONTH)).append(" ").append(trigerTime.get(Calendar.MONTH) + 1).append(" ").append("? ").append("* ");
            } else {
                logger.info("日程安排trigerMode属性格式错误。");
                return;
            }
            if(tb == null && sb.length() > 0) {//构建任务
                tb = TriggerBuilder.newTrigger().withIdentity(uniqueId).withSchedule(CronScheduleBuilder.cronSchedule(sb.toString()));
            }
            
           
            if(expireTime != null) {
                // After expireTime the trigger fires no more.
                tb.endAt(expireTime.getTime());
            }
            Trigger trigger = tb.build();
            getScheduler().scheduleJob(jobDetail, trigger);
            
            sb.setLength(0);
            // Logs the first fire time Quartz computed, in the task date pattern.
            sb.append("时间任务：").append(uniqueId).append("已添加，下次触发时间：").append(dateFormat.format(trigger.getNextFireTime()));
            logger.info(sb.toString());
          
           
        } catch (Exception e) {

            logger.error(e);
           
        }
    }
}
