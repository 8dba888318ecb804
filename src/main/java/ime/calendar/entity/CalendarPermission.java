/*
 * Maps one grant row through JPA: a Calendar, the Principal the grant applies to, and an int
 * power. Both references are many-to-one, so a calendar can carry many grants. The accessors copy
 * values without checks.
 */
package ime.calendar.entity;

import ime.security.entity.Principal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An explicit grant of a power on a calendar to a principal.
 */
@Entity
public class CalendarPermission {
	@Id
	@GeneratedValue( strategy = GenerationType.IDENTITY )
	private long id;
	@ManyToOne
	private Calendar calendar;
	@ManyToOne
	private Principal principal;
	/**
	 * Plain int with no range enforced here.
	 */
	private int power;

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
	public Principal getPrincipal() {
		return principal;
	}
	public void setPrincipal( Principal principal ) {
		this.principal = principal;
	}
	public int getPower() {
		return power;
	}
	public void setPower( int power ) {
		this.power = power;
	}
}
