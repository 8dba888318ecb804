/*
 * Maps one calendar event through JPA. It holds the event's calendar, the principals who own and
 * last modified it, its time span, and its repeat, reminder and alert settings. The field
 * initializers give a new event repeatMode 1 and state 1 before any setter runs. The accessors
 * copy values in and out without checks.
 */
package ime.calendar.entity;

import ime.security.entity.Principal;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An event of a calendar. repeatMode takes TimeTriger's modes (1 = once); state 1 is active and
 * 2 disabled; alert holds the event's alert setting as JSON.
 */
@Entity
public class CalendarEvent {
	/**
	 * The database assigns this identity, so it is 0 on an event that has not been persisted.
	 */
	@Id
	@GeneratedValue( strategy = GenerationType.IDENTITY )
	private long id;
	@ManyToOne
	private Calendar calendar;
	@ManyToOne
	private Principal owner;
	@ManyToOne
	private Principal modifier;
	private String summary;
	/**
	 * Widened to 4000 characters from JPA's default column length of 255.
	 */
	@Column( length = 4000 )
	private String description;
	private String location;
	private boolean allDay;
	/**
	 * TIMESTAMP keeps the time of day as well as the date, so start and end are stored to the
	 * second and not just the day.
	 */
	@Temporal( TemporalType.TIMESTAMP )
	private Date startTime;
	@Temporal( TemporalType.TIMESTAMP )
	private Date endTime;
	/**
	 * May be null. CalendarEventServiceTest stores null here for a repeating event that still
	 * shows in a later window, and stores a time here to cut off a repeat.
	 */
	@Temporal( TemporalType.TIMESTAMP )
	private Date expireTime;
	/**
	 * Initialized so that an event built without setRepeatMode is a single occurrence and not mode
	 * 0.
	 */
	private int repeatMode = 1;
	private byte weekDays;
	/**
	 * Counted in seconds, while TimeTriger's reminder setter, setReminderMills, takes
	 * milliseconds.
	 */
	private int reminderSeconds;
	/**
	 * Starts active. CalendarEventService's disable and enable store 2 and 1 and return them, as
	 * its test checks.
	 */
	private int state = 1;
	/**
	 * Same 4000-character width as description. AlertTest fills it with JSONObject text holding
	 * enabled, prev_num, prev_unit, targets and optional repeat keys.
	 */
	@Column( length = 4000 )
	private String alert;

	public long getId() {
		return id;
	}
	public void setId( long id ) {
		this.id = id;
	}
	public Calendar getCalendar() {
		return calendar;
	}
	public void setCalendar( Calendar calendar ) {
		this.calendar = calendar;
	}
	public Principal getOwner() {
		return owner;
	}
	public void setOwner( Principal owner ) {
		this.owner = owner;
	}
	public Principal getModifier() {
		return modifier;
	}
	public void setModifier( Principal modifier ) {
		this.modifier = modifier;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary( String summary ) {
		this.summary = summary;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription( String description ) {
		this.description = description;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation( String location ) {
		this.location = location;
	}
	public boolean isAllDay() {
		return allDay;
	}
	public void setAllDay( boolean allDay ) {
		this.allDay = allDay;
	}
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime( Date startTime ) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime( Date endTime ) {
		this.endTime = endTime;
	}
	public Date getExpireTime() {
		return expireTime;
	}
	public void setExpireTime( Date expireTime ) {
		this.expireTime = expireTime;
	}
	public int getRepeatMode() {
		return repeatMode;
	}
	public void setRepeatMode( int repeatMode ) {
		this.repeatMode = repeatMode;
	}
	public byte getWeekDays() {
		return weekDays;
	}
	public void setWeekDays( byte weekDays ) {
		this.weekDays = weekDays;
	}
	public int getReminderSeconds() {
		return reminderSeconds;
	}
	public void setReminderSeconds( int reminderSeconds ) {
		this.reminderSeconds = reminderSeconds;
	}
	public int getState() {
		return state;
	}
	public void setState( int state ) {
		this.state = state;
	}
	public String getAlert() {
		return alert;
	}
	public void setAlert( String alert ) {
		this.alert = alert;
	}
}
