/*
 * Keeps a process-wide list of EventAlert records and turns each enabled one into a TimeTriger
 * handed to AlertTrigerManager. loadAlertSettings starts the trigger service and then an
 * AlertLoader thread. That thread reads active events back through getCalendarEvents and feeds
 * them to loaderTrigers. createSetting, updateSetting and removeSetting keep the list in step with
 * changes to single events. The singleton is created lazily without locking, and changes to the
 * list go through synchronized methods.
 */
package ime.calendar.alert;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.calendar.TimeTriger;
import ime.calendar.entity.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONObject;

/**
 * Manages whole calendar alerts
 */
public class AlertManager {
	private static AlertManager _instance;
	/**
	 * Filled by setEventAlerts, createSetting and updateSetting; removeSetting matches entries
	 * here by event id.
	 */
	private List<EventAlert> eventAlerts = new ArrayList<EventAlert>();
	
	private AlertManager(){
	}
	
	public static AlertManager instance(){
		if(_instance==null) _instance = new AlertManager();
		return _instance;
	}
	
	/**
	 * startService must run first, because it creates the timer and the nextScheduleTime that
	 * addTrigerTask uses when the loader thread begins adding triggers.
	 */
	public void loadAlertSettings(){
		AlertTrigerManager.instance().startService();
		(new AlertLoader()).start();
	}
	
	/**
	 * Null or empty input is ignored; entries are appended, so passing the same list twice stores
	 * duplicates.
	 */
	public synchronized void setEventAlerts(List<EventAlert> eventAlerts){
		if(eventAlerts==null || eventAlerts.isEmpty()) return;
		this.eventAlerts.addAll(eventAlerts);
	}
	//------implements-routines---------//
	public synchronized void createSetting(CalendarEvent calendarEvent){
		// If parsing throws, nothing is added; if scheduling throws after the add, the entry stays
		// in the list unscheduled.
		try{
			EventAlert eventAlert = new EventAlert();
			eventAlert.calendarEvent = calendarEvent;
			
			// The raw alert JSON is stored without an added event_time, so the time comes from the
			// event's start time inside convertSettingCode.
			eventAlert.settingCode = calendarEvent.getAlert();
			eventAlert.alertSetting = this.convertSettingCode(eventAlert.settingCode,new AlertSetting(),calendarEvent);
			
			eventAlerts.add(eventAlert);
			
			loaderTriger(eventAlert);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public synchronized void updateSetting(CalendarEvent calendarEvent){
		try{
			// Removing first disables the old setting object, so handlers that still hold the old
			// EventAlert see isEnabled false and stop sending.
			removeSetting(calendarEvent);
			
			EventAlert eventAlert = new EventAlert();
			eventAlert.calendarEvent = calendarEvent;
			
			eventAlert.settingCode = calendarEvent.getAlert();
			eventAlert.alertSetting = this.convertSettingCode(eventAlert.settingCode,new AlertSetting(),calendarEvent);
			eventAlerts.add(eventAlert);
			
			loaderTriger(eventAlert);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public synchronized void removeSetting(CalendarEvent calendarEvent){
		Iterator<EventAlert> it = eventAlerts.iterator();
		while(it.hasNext()){
			EventAlert eventAlert = it.next();
			// Every entry whose event id matches is disabled and then removed through the
			// iterator, so the list can shrink during the loop.
			if(eventAlert.calendarEvent.getId()==calendarEvent.getId()){
				eventAlert.alertSetting.setEnabled(false);
				it.remove();
			}
		}
	}
	
	/**
	 * Builds a number from the first nine digits of a shuffle of 0-9, so no digit repeats. A
	 * shuffle starting 3,0,7 gives a value beginning 307. If the first digit is 0, parseLong drops
	 * it and the value has eight digits.
	 */
	public long random() {  
	    StringBuilder str = new StringBuilder();//定义变长字符串   
	    Random random = new Random();  
	    //随机生产随机数字串   
	    int[] ss = new int[]{0,1,2,3,4,5,6,7,8,9};
	    // Each pass swaps a random slot among the first i with slot i-1, fixing that position; the
	    // loop stops at i=2 because the last slot left needs no swap.
	    for(int i = 10;i>1;i--){
	        int index = random.nextInt(i);
	        int temp = ss[index];
	        ss[index] = ss[i-1];
	        ss[i-1] = temp;
	    }
	    str.setLength(0);
	    for(int i=0;i<9;i++)
	        str.append(ss[i]);
	    long result = Long.parseLong(str.toString());
	    return result;
	} 
	
	/**
	 * Copies each non-null JSON key onto the given setting; absent keys keep its current values,
	 * so a fresh AlertSetting leaves them null or, for enabled, false. JSON and date parse errors
	 * propagate to the caller.
	 */
	public AlertSetting convertSettingCode(String settingCode,AlertSetting alertSetting,CalendarEvent calendarEvent) throws Exception{
		JSONObject obj = new JSONObject(settingCode);
		
		if(!obj.isNull("enabled")) alertSetting.setEnabled(obj.optBoolean("enabled"));
		if(!obj.isNull("prev_num")) alertSetting.setPrevNum(obj.optInt("prev_num"));
		if(!obj.isNull("prev_unit")) alertSetting.setPrevUnit(obj.optString("prev_unit"));
		if(!obj.isNull("interval_num")) alertSetting.setIntervalNum(obj.optInt("interval_num"));
		if(!obj.isNull("interval_unit")) alertSetting.setIntervalUnit(obj.optString("interval_unit"));
		if(!obj.isNull("alert_mode")) alertSetting.setAlertMode(obj.optString("alert_mode"));
		if(!obj.isNull("subject")) alertSetting.setSubject(obj.optString("subject"));
		if(!obj.isNull("body")) alertSetting.setBody(obj.optString("body"));
		if(!obj.isNull("targets")) alertSetting.setTargets(obj.optJSONArray("targets"));
		if(!obj.isNull("endType")){
			alertSetting.setEndType(obj.optInt("endType"));
			// alertNum is read only for endType 1 and alertEndTime only for endType 2, the latter
			// in yyyy-MM-dd HH:mm:ss form.
			if(alertSetting.getEndType().intValue()==1 && !obj.isNull("alertNum")){
				alertSetting.setAlertNum(obj.optInt("alertNum"));
			}else if(alertSetting.getEndType().intValue()==2 && !obj.isNull("alertEndTime")){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				alertSetting.setAlertEndTime(format.parse(obj.optString("alertEndTime")));
			}
		}
		
		// The event's own start time wins; the JSON event_time is used only when there is no event
		// or no start time.
		if(calendarEvent!=null && calendarEvent.getStartTime()!=null){
			alertSetting.setEventTime(calendarEvent.getStartTime());
		}else if(!obj.isNull("event_time")){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			alertSetting.setEventTime(format.parse(obj.getString("event_time")));
		}
		
		return alertSetting;
	}
	
	/**
	 * The entries are stored before scheduling so that removeSetting can find them; a failure on
	 * one alert is printed and the loop goes on.
	 */
	public void loaderTrigers(List<EventAlert> eventAlerts){
		if(eventAlerts==null || eventAlerts.isEmpty()) return;
		
		this.setEventAlerts(eventAlerts);
		for(EventAlert eventAlert:eventAlerts){
			try{
				loaderTriger(eventAlert);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Disabled settings get no trigger; the trigger takes the event's repeat mode and an
	 * AlertTrigerHandler bound to this EventAlert.
	 */
	private void loaderTriger(EventAlert eventAlert) throws Exception{
		AlertSetting alertSetting = eventAlert.alertSetting;
		CalendarEvent calendarEvent = eventAlert.calendarEvent;
		if(!alertSetting.isEnabled()) return;
		
		TimeTriger timeTriger = new TimeTriger();
		timeTriger.setUniqueId(AlertManager.instance().random());
		timeTriger.setTrigerMode(calendarEvent.getRepeatMode());
		
		AlertTrigerHandler alertTrigerHandler = new AlertTrigerHandler();
		alertTrigerHandler.setEventAlert(eventAlert);
		timeTriger.setHandler(alertTrigerHandler);
		
		// The first firing is the event time minus prev_num units. For example, an event at 10:00
		// with prev_num 15 and unit minute fires at 09:45. An unknown unit leaves the firing at
		// the event time.
		if(alertSetting.getEventTime()!=null){
			//Current alert
			Calendar cal = Calendar.getInstance();
			cal.setTime(alertSetting.getEventTime());
			String prev_unit = alertSetting.getPrevUnit();
			if("minute".equals(prev_unit))
				cal.add(Calendar.MINUTE, -alertSetting.getPrevNum().intValue()); 
			else if("hour".equals(prev_unit))
				cal.add(Calendar.HOUR_OF_DAY, -alertSetting.getPrevNum().intValue()); 
			else if("day".equals(prev_unit))
				cal.add(Calendar.DATE, -alertSetting.getPrevNum().intValue()); 
			
			// If the reminder time has passed but the event has not started, the firing moves to
			// 600 ms from now; the same 600 is the checkTime tolerance in AlertTrigerTask. For
			// example, at 09:50 the alert for a 10:00 event still fires.
			if(cal.getTimeInMillis()<Calendar.getInstance().getTimeInMillis() && 
					Calendar.getInstance().getTimeInMillis()<alertSetting.getEventTime().getTime()){
				cal.setTime(new Date());
				cal.add(Calendar.MILLISECOND, 600);
			}
			
			timeTriger.setTrigerTime(cal);
		}
		
		if(calendarEvent.getExpireTime()!=null){
			Calendar cal = Calendar.getInstance();
			cal.setTime(calendarEvent.getExpireTime());
			timeTriger.setExpireTime(cal);
		}
		
		// A weekDays value of zero is treated as unset.
		if(calendarEvent.getWeekDays()!=0)
			timeTriger.setWeekDays(calendarEvent.getWeekDays());
		
		timeTriger.setReminderMills(0L);
		AlertTrigerManager.instance().addTrigerTask(timeTriger);
	}
	
	/**
	 * Returns the state-1 events, or null when there are none or the query fails; the session is
	 * closed in every case, so callers must handle null.
	 */
	@SuppressWarnings("unchecked")
	public List<CalendarEvent> getCalendarEvents() {
		SessionContext ctx = null;
		StringBuilder jpql = new StringBuilder();
		try{
			ctx = EntityManagerUtil.currentContext();
			Session session = ctx.getHibernateSession();
			
			jpql.append("from CalendarEvent a where a.state=:state");
			Query q = session.createQuery(jpql.toString());
			q.setParameter("state",1);
			List<CalendarEvent> results = q.list();
			
			if(!results.isEmpty()) return results;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			EntityManagerUtil.closeSession(ctx);
		}
		return null;
	}
	
	/**
	 * Converts an interval to milliseconds in long arithmetic; for example, 2 hour gives
	 * 7,200,000. An unknown unit gives 0.
	 */
	public long getMillisecond(long interval_num,String interval_unit){
		long result = 0L;
		if("minute".equals(interval_unit))
			result = interval_num * 60 * 1000;
		else if("hour".equals(interval_unit))
			result = interval_num * 60 * 60 * 1000;
		else if("day".equals(interval_unit))
			result = interval_num * 24 * 60 * 60 * 1000;
		return result;
	}
}
