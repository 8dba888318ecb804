/*
 * Maps one calendar row through JPA and ties it many-to-one to the Principal that owns it. The
 * accessors only copy values in and out and check nothing.
 */
package ime.calendar.entity;

import ime.security.entity.Principal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * A calendar owned by one principal; shared calendars are readable by everyone.
 */
@Entity
public class Calendar {
	/**
	 * The database assigns this identity, so it stays 0, the default of a primitive long, until
	 * the entity is persisted.
	 */
	@Id
	@GeneratedValue( strategy = GenerationType.IDENTITY )
	private long id;
	private String name;
	/**
	 * Mapped as a large object, so the XML is not cut to the default string column length.
	 */
	@Lob
	private String configXml;
	private boolean share;
	@ManyToOne
	private Principal owner;

	public long getId() {
		return id;
	}
	public void setId( long id ) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName( String name ) {
		this.name = name;
	}
	public String getConfigXml() {
		return configXml;
	}
	public void setConfigXml( String configXml ) {
		this.configXml = configXml;
	}
	public boolean isShare() {
		return share;
	}
	public void setShare( boolean share ) {
		this.share = share;
	}
	public Principal getOwner() {
		return owner;
	}
	public void setOwner( Principal owner ) {
		this.owner = owner;
	}
}
