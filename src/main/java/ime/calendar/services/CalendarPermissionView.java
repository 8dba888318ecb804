package ime.calendar.services;

/**
 * One grant on a calendar as CalendarService hands it out and takes it back.
 */
public class CalendarPermissionView {
	private Long principalId;
	private String principalName;
	private int power;

	public Long getPrincipalId() {
		return principalId;
	}
	public void setPrincipalId( Long principalId ) {
		this.principalId = principalId;
	}
	public String getPrincipalName() {
		return principalName;
	}
	public void setPrincipalName( String principalName ) {
		this.principalName = principalName;
	}
	public int getPower() {
		return power;
	}
	public void setPower( int power ) {
		this.power = power;
	}
}
