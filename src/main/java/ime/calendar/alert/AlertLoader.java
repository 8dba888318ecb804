/*
 * Runs on its own thread to read the state-1 events from AlertManager, turn each event's JSON
 * alert text into an EventAlert with a parsed AlertSetting, and pass the whole list to
 * AlertManager.loaderTrigers, which stores the entries and schedules them. An event whose parsing
 * throws is printed and skipped without stopping the others.
 */
package ime.calendar.alert;

import ime.calendar.entity.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Loads the alerts of all active calendar events
 */
public class AlertLoader extends Thread {
	@Override
	public void run() {
		List<EventAlert> eventAlerts = new ArrayList<EventAlert>();
		List<CalendarEvent> calendarEvents = AlertManager.instance().getCalendarEvents();
		if(calendarEvents==null || calendarEvents.isEmpty())
			return;
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(CalendarEvent calendarEvent:calendarEvents){
			if(calendarEvent==null || calendarEvent.getState()!=1 || calendarEvent.getAlert()==null 
				|| "null".equals(calendarEvent.getAlert()) || calendarEvent.getAlert().trim().length()==0) continue;
			try{
				EventAlert eventAlert = new EventAlert();
				eventAlert.calendarEvent = calendarEvent;
				
				JSONObject obj = new JSONObject(calendarEvent.getAlert());
				// The start time is written into the JSON as event_time, in the same pattern that
				// convertSettingCode parses, so the stored settingCode carries the time by itself.
				obj.put("event_time", format.format(calendarEvent.getStartTime()));
				eventAlert.settingCode = obj.toString();
				eventAlert.alertSetting = AlertManager.instance().convertSettingCode(eventAlert.settingCode,new AlertSetting(),calendarEvent);
				
				eventAlerts.add(eventAlert);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		AlertManager.instance().loaderTrigers(eventAlerts);
	}
}
