/*
 * Maps one principal's link to a calendar through JPA. It carries that principal's own display
 * name, an int color and an int permission, apart from the calendar's own name. The two references
 * are many-to-one, so one Calendar can appear in several principals' lists. The accessors do no
 * checks.
 */
package ime.calendar.entity;

import ime.security.entity.Principal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A principal's subscription to a calendar, with its own name, color and the permission it holds.
 */
@Entity
public class CalendarMap {
	@Id
	@GeneratedValue( strategy = GenerationType.IDENTITY )
	private long id;
	@ManyToOne
	private Calendar calendar;
	@ManyToOne
	private Principal principal;
	private String name;
	/**
	 * Held as a plain int. This class does not fix how a color is packed into it.
	 */
	private int color;
	private int permission;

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
	public String getName() {
		return name;
	}
	public void setName( String name ) {
		this.name = name;
	}
	public int getColor() {
		return color;
	}
	public void setColor( int color ) {
		this.color = color;
	}
	public int getPermission() {
		return permission;
	}
	public void setPermission( int permission ) {
		this.permission = permission;
	}
}
