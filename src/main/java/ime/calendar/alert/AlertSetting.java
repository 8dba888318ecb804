/*
 * Holds one alert's settings as filled by AlertManager.convertSettingCode. These cover when the
 * alert first fires relative to the event time, how often it repeats, what message is sent and to
 * whom, and when repeating ends. Fields start null except enabled, which starts false, so a
 * setting without an enabled key never gets a trigger.
 */
package ime.calendar.alert;

import java.util.Date;

import org.json.JSONArray;

/**
 * Calendar alert settings are placed in this entity class
 */
public class AlertSetting {
	/**
	 * removeSetting clears this on a live setting, and AlertTrigerHandler checks it before each
	 * send; this is how triggers already scheduled are silenced.
	 */
	private boolean enabled = false;
	private Date event_time;
	private Integer prev_num;
	private String prev_unit;
	private Integer interval_num;
	private String interval_unit;
	private String alert_mode;
	private String subject;
	private String body;
	/**
	 * Each entry is a string; AlertTrigerHandler sends to the text between the first and second
	 * colon.
	 */
	private	JSONArray targets;
	
	/**
	 * A value of 1 ends repeating after alertNum alerts and 2 ends it at alertEndTime; null means
	 * no repeat trigger is created.
	 */
	private Integer endType;  
	private Integer alertNum;
	private Date alertEndTime;
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public Date getEventTime() {
		return event_time;
	}
	public void setEventTime(Date eventTime) {
		this.event_time = eventTime;
	}
	public Integer getPrevNum() {
		return prev_num;
	}
	public void setPrevNum(Integer prevNum) {
		this.prev_num = prevNum;
	}
	public String getPrevUnit() {
		return prev_unit;
	}
	public void setPrevUnit(String prevUnit) {
		this.prev_unit = prevUnit;
	}
	public Integer getIntervalNum() {
		return interval_num;
	}
	public void setIntervalNum(Integer intervalNum) {
		this.interval_num = intervalNum;
	}
	public String getIntervalUnit() {
		return interval_unit;
	}
	public void setIntervalUnit(String intervalUnit) {
		this.interval_unit = intervalUnit;
	}
	public String getAlertMode() {
		return alert_mode;
	}
	public void setAlertMode(String alertMode) {
		this.alert_mode = alertMode;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public JSONArray getTargets() {
		return targets;
	}
	public void setTargets(JSONArray targets) {
		this.targets = targets;
	}
	public Integer getEndType() {
		return endType;
	}
	public void setEndType(Integer endType) {
		this.endType = endType;
	}
	public Integer getAlertNum() {
		return alertNum;
	}
	public void setAlertNum(Integer alertNum) {
		this.alertNum = alertNum;
	}
	public Date getAlertEndTime() {
		return alertEndTime;
	}
	public void setAlertEndTime(Date alertEndTime) {
		this.alertEndTime = alertEndTime;
	}
}
