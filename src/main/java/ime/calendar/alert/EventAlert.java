package ime.calendar.alert;

import ime.calendar.entity.CalendarEvent;

/**
 * Binds a calendar event to its alert setting
 */
public class EventAlert {
	public CalendarEvent calendarEvent;
	public String settingCode;
	public AlertSetting alertSetting;
}
