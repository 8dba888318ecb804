/*
 * Starts the calendar's scheduling when the part loads and stops it when the part unloads.
 * handleLoad reads a JSON array of task definitions and sends it either to Quartz or, one
 * TimeTriger at a time built by createTimeTriger, to TrigerManager. Whichever path is taken, it
 * then starts Quartz, the TrigerManager service and the alert settings. handleUnload stops
 * TrigerManager, AlertTrigerManager and Quartz.
 */
package ime.calendar.event;

import apf.event.IPartHandler;

import ime.calendar.TimeTriger;
import ime.calendar.TrigerHandler;
import ime.calendar.TrigerManager;
import ime.calendar.alert.AlertManager;
import ime.calendar.alert.AlertTrigerManager;
import ime.calendar.quartz.QuartzImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PartHandler implements IPartHandler{
    private static Logger logger = Logger.getLogger(PartHandler.class);

    @Override
    public void handleLoad(Map<String, String> params) {
       
        // When this parameter is absent no tasks are registered, but the services below are still
        // started.
        String taskListJson = params.get("schedule.tasks");
        if(taskListJson != null) {
            try {
                JSONArray tasks = new JSONArray(taskListJson);
                // Only the exact string "true" picks Quartz; any other value, or none, uses
                // TrigerManager.
                if("true".equals(params.get("schedule.useQuartz"))) {
                    QuartzImpl.scheduleTasks(tasks);
                } else {
                    for (int i = 0; i < tasks.length(); i++) {
                        TimeTriger triger = createTimeTriger(tasks.getJSONObject(i));
                        // createTimeTriger returns null for any task it cannot build, so a bad
                        // entry is skipped and the loop goes on.
                        if(triger != null)
                            TrigerManager.instance().addTriger(triger);
                    }
                }
              
               
            } catch (Exception e) {
                // A malformed array, or an error the Quartz path lets through, ends registration
                // here at info level; the start calls below still run.
                logger.info(e);
            }
        }
        
        QuartzImpl.start();
        
        TrigerManager.instance().startService();
        
        AlertManager.instance().loadAlertSettings();
    }

    /**
     * Builds a TimeTriger from one task object. The "handler" class is loaded by name and created
     * with its no-argument constructor, so it must implement TrigerHandler, and "trigerMode" must
     * name one of six modes. Optional fields are copied only when present. Any exception, such as
     * a missing required key, an unknown class, or a bad date or number, is logged and yields
     * null, dropping the whole task.
     */
    @SuppressWarnings({ "rawtypes" })
    private TimeTriger createTimeTriger(JSONObject triger) {
        try {
            String obj = null;
            String handler = triger.getString("handler");
            // trigerTime and expireTime must match this pattern and are read in the default time
            // zone; a parse failure rejects the task.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Class clazz = Class.forName(handler);
            if (clazz == null) {
                logger.error("schedule-task: 无法找到日程处理类" + handler);
                return null;
            }
            TrigerHandler trigerHandler = (TrigerHandler) clazz.newInstance();
            TimeTriger timeTriger = new TimeTriger();
            timeTriger.setHandler(trigerHandler);
            if (triger.has("uniqueId")) {
                obj = triger.getString("uniqueId");
                if (obj != null) {
                    // The id is a JSON string but must parse as a long, or the task is rejected.
                    timeTriger.setUniqueId(Long.valueOf(obj));
                }
            }
            String trigerMode = triger.getString("trigerMode");
            if (trigerMode == null) {
                logger.info("日程安排必须设置trigerMode属性");
                return null;
            }else {
                
                if(trigerMode.equals("ONCE")) {
                    timeTriger.setTrigerMode(TimeTriger.TrigerMode.ONCE);
                } else if(trigerMode.equals("PERDAY")) {
                    timeTriger.setTrigerMode(TimeTriger.TrigerMode.PERDAY);
                } else if(trigerMode.equals("PERIODTIME")) {
                    timeTriger.setTrigerMode(TimeTriger.TrigerMode.PERIODTIME);
                } else if(trigerMode.equals("PERMONTH")) {
                    timeTriger.setTrigerMode(TimeTriger.TrigerMode.PERMONTH);
                } else  if(trigerMode.equals("PERWEEK")){
                    timeTriger.setTrigerMode(TimeTriger.TrigerMode.PERWEEK);
                } else if(trigerMode.equals("PERYEAR")) {
                    timeTriger.setTrigerMode(TimeTriger.TrigerMode.PERYEAR);
                } else {
                    logger.info("日程安排trigerMode属性格式错误。");
                    return null;
                }
                
            }
            
            if (triger.has("trigerTime")) {
                obj = triger.getString("trigerTime");
                if (obj != null) {
                    Calendar trigerTime = Calendar.getInstance();
                    trigerTime.setTime(dateFormat.parse(obj));
                    timeTriger.setTrigerTime(trigerTime);
                }
            }
            if (triger.has("expireTime")) {
                obj = triger.getString("expireTime");
                if (obj != null) {
                    Calendar expireTime = Calendar.getInstance();
                    expireTime.setTime(dateFormat.parse(obj));
                    timeTriger.setExpireTime(expireTime);
                } else {
                    timeTriger.setExpireTime(null);
                }
            }
            if (triger.has("weekDays")) {
                obj = triger.getString("weekDays");
                if (obj != null) {
                    // Kept as the raw byte, so the text must lie within -128..127; the Quartz path
                    // instead expands it into day numbers.
                    timeTriger.setWeekDays(Byte.parseByte(obj));
                }
            }
            if (triger.has("intervalMills")) {
                obj = triger.getString("intervalMills");
                if (obj != null) {
                    timeTriger.setIntervalMills(Long.parseLong(obj));
                }
            }
            if (triger.has("reminderMills")) {
                obj = triger.getString("reminderMills");
                if (obj != null) {
                    timeTriger.setReminderMills(Long.parseLong(obj));
                }
            }
           
            return timeTriger;
        } catch (Exception e) {

            logger.error(e);
            return null;
        }
    }

    @Override
    public void handleUnload() {
        
        TrigerManager.instance().stopService();
        
        AlertTrigerManager.instance().stopService();
        
        // Stopping Quartz shuts the scheduler down and drops it, so a later load creates a new
        // one.
        QuartzImpl.stop();
    }

}
