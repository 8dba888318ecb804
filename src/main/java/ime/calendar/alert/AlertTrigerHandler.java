/*
 * Runs when an alert trigger fires. If the setting is still enabled, it builds an XML
 * CalendarAlert message for each target and sends it through MessageManager. The first handler of
 * an alert also schedules a periodic repeat trigger. The repeat trigger's own handler has isCreate
 * set to false, so it only sends and never chains further triggers. Exceptions are printed and not
 * passed to the timer.
 */
package ime.calendar.alert;

import ime.calendar.TimeTriger;
import ime.calendar.TrigerHandler;
import ime.message.MessageManager;

import java.util.Calendar;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;

/**
 * Trigers are handling in this class.
 */
public class AlertTrigerHandler implements TrigerHandler{
	private EventAlert eventAlert = null;
	/**
	 * True for handlers built by AlertManager.loaderTriger; false for the repeat handler built in
	 * createTimeTriger.
	 */
	private boolean isCreate=true;
	
	public void setEventAlert(EventAlert eventAlert) {
		this.eventAlert = eventAlert;
	}
	
	public void setCreate(boolean isCreate) {
		this.isCreate = isCreate;
	}
	
	@Override
	public void handle() {
		try{
			if(!eventAlert.alertSetting.isEnabled()) return;
			
			setMessage();
			if(isCreate) createTimeTriger();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void setMessage()  throws Exception{
		AlertSetting alertSetting = eventAlert.alertSetting;
		
		JSONArray targets = alertSetting.getTargets();
		for(int i_targ=0;i_targ<targets.length();i_targ++){
			String target = targets.getString(i_targ);
			// A target without a colon throws here, which leaves setMessage, so the remaining
			// targets and the repeat scheduling are skipped.
			target = target.split(":")[1];
			
			Document doc = DocumentHelper.createDocument(); 

		    Element rootEle = doc.addElement("message");
		    rootEle.addAttribute("type", "CalendarAlert");
		    
		    rootEle.addElement("subject").setText(alertSetting.getSubject());
		    
		    Element bodyEle = rootEle.addElement("body");
		    
		    Element caEle = bodyEle.addElement("calendarAlert");
		    caEle.addAttribute("alertId", String.valueOf( eventAlert.calendarEvent.getId() ) );
		    caEle.addAttribute("alertMode", alertSetting.getAlertMode());
		    caEle.addElement("message").setText(alertSetting.getBody());
		    
		    bodyEle.addElement("icon");
		    
			// A failed send to one target is printed, and the loop goes on with the next target.
			try{
				MessageManager.getInstance().sendMessage(target, doc.asXML());
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * intervalNum, and alertNum for endType 1 or alertEndTime for endType 2, must be non-null,
	 * since they are unboxed or dereferenced here.
	 */
	private void createTimeTriger()  throws Exception{
		AlertSetting alertSetting = eventAlert.alertSetting;
		if(alertSetting.getEndType()==null) return;
		
		int interval_num = alertSetting.getIntervalNum();
		String interval_unit = alertSetting.getIntervalUnit();
		long mills = AlertManager.instance().getMillisecond(interval_num,interval_unit);
		// A zero or unknown interval falls back to 1000 ms.
		if(mills<=0) mills = 1000L;
		int sec_interval = 0;
		
		Calendar cal = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		
		//The next repeat is scheduled only while the current time is not past the expiry:
		//half an interval before the last counted alert, or one interval before the end time
		if(alertSetting.getEndType().intValue()==1){
			int alertNum = alertSetting.getAlertNum();
			// For example, alertNum 3 with a 10-minute interval sets the expiry to now + 2×10 − 5
			// = now + 15 minutes.
			now.setTimeInMillis(now.getTimeInMillis()+(alertNum-1)*mills-mills/2);
		}else if(alertSetting.getEndType().intValue()==2){
			// For example, an end time of 18:00 with a 30-minute interval gives an expiry of
			// 17:30.
			now.setTimeInMillis(alertSetting.getAlertEndTime().getTime()-mills);
		}
		sec_interval = (int)(mills/1000);
		// The first repeat comes one interval from now, truncated to whole seconds; for example,
		// 90,500 ms becomes 90 s.
		cal.add(Calendar.SECOND, sec_interval);
		
		//Create new triger
		TimeTriger timeTriger = new TimeTriger();
		timeTriger.setUniqueId(AlertManager.instance().random());
		timeTriger.setTrigerMode(TimeTriger.TrigerMode.PERIODTIME);
		
		AlertTrigerHandler alertTrigerHandler = new AlertTrigerHandler();
		alertTrigerHandler.setEventAlert(eventAlert);
		alertTrigerHandler.setCreate(false);
		timeTriger.setHandler(alertTrigerHandler);
		timeTriger.setTrigerTime(cal);
		timeTriger.setIntervalMills(mills);
		timeTriger.setExpireTime(now);
		timeTriger.setReminderMills(0L);
		AlertTrigerManager.instance().addTrigerTask(timeTriger);
	}
}
