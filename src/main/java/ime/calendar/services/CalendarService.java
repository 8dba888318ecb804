/*
 * Manages calendars, each principal's CalendarMap entry for a calendar (display name, color and
 * effective permission) and explicit CalendarPermission grants, always acting for the principal
 * returned by LoginSession. Every public method except canWrite takes the current SessionContext,
 * begins, commits or rolls back only when isCreater reports true, logs and rethrows any exception,
 * and calls closeSession in finally. A map's permission number is kept in step with the grants and
 * the calendar's share flag: createCalendar, modifyCalendar, saveCalendarMap and
 * setCalendarPermission all write it. canWrite then reads only the stored map value, treating
 * anything above 1 as writable.
 */
package ime.calendar.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.calendar.entity.Calendar;
import ime.calendar.entity.CalendarMap;
import ime.calendar.entity.CalendarPermission;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class CalendarService {
	private static Logger logger = Logger.getLogger( CalendarService.class.getName() );

	/**
	 * The owner is the current principal, loaded with getReference so no select is needed. The
	 * calendar is persisted before its owner's map, so the map points at a managed entity. The map
	 * gets permission 32, the value getMaximalPermission returns for owners, which canWrite also
	 * accepts because it is above 1.
	 */
	public static Calendar createCalendar( Calendar c ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			Long ownerId = LoginSession.currentPrincipalId();
			Principal owner = entityManager.getReference( Principal.class, ownerId );
			
			EntityTransaction transaction = entityManager.getTransaction();
			try {
				// Transaction control stays with whoever created the session context; when this
				// call joined an existing context, the outer caller begins, commits and rolls
				// back, and the same test guards the commit and rollback below.
				if ( session.isCreater() ) transaction.begin();
				c.setOwner( owner );
				entityManager.persist( c );
				CalendarMap m = new CalendarMap();
				m.setCalendar( c );
				m.setColor( 0xff0000 );
				m.setName( c.getName() );
				m.setPrincipal( owner );
				m.setPermission( 32 );
				entityManager.persist( m );		
				if ( session.isCreater() ) transaction.commit();
			}
			catch ( Exception e ) {
				// After the rollback the exception goes to the outer catch, which logs it and
				// rethrows it, and closeSession still runs in finally.
				if ( session.isCreater() ) transaction.rollback();
				throw e;
			}
			
			return c;
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}
	}

	/**
	 * Only the owner may modify. Name and config XML are copied onto the managed calendar, map
	 * permissions are adjusted when the share flag flips, and the caller's mc object is returned
	 * rather than the managed c.
	 */
	public static Calendar modifyCalendar( Calendar mc ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			// getReference returns a proxy, so an unknown id only fails when getOwner first
			// touches its state (JPA raises EntityNotFoundException there).
			Calendar c = entityManager.getReference( Calendar.class, mc.getId() );
			if ( c.getOwner().getId() != LoginSession.currentPrincipalId() )
				throw new BusinessException( "Calendar.NoPermission", "您没有对该日历操作的权限。" );
			c.setConfigXml( mc.getConfigXml() );
			c.setName( mc.getName() );
			
			EntityTransaction transaction = entityManager.getTransaction();
			try {
				if ( session.isCreater() ) transaction.begin();
				// Both branches compare the stored flag c.isShare(), which still holds the old
				// value because setShare runs only after them.
				if ( c.isShare() && !mc.isShare() ) {
					// no longer shared: drop implicit read access, then restore explicitly granted read access
					Query q = entityManager.createQuery( "update CalendarMap set permission = :power where permission = :read and calendar.id = :calId" );
					q.setParameter( "read", 1 );
					q.setParameter( "power", 0 );
					q.setParameter( "calId", c.getId() );
					q.executeUpdate();
					q = entityManager.createQuery( "from CalendarPermission where calendar.id = :calId" );
					q.setParameter( "calId", mc.getId() );
					List l = q.getResultList();
					Iterator it = l.iterator();
					while ( it.hasNext() ) {
						CalendarPermission cp = ( CalendarPermission ) it.next();
						// Only grants of exactly 1 need restoring, because the bulk update above
						// touched only maps at 1. Example: user A with a power-1 grant and user B
						// with no grant both have maps at 1; after unsharing, A is back at 1 and B
						// is at 0.
						if ( cp.getPower() == 1 ) {
							q = entityManager.createQuery( "update CalendarMap set permission = :power where principal.id = :principalId and calendar.id = :calId" );
							q.setParameter( "power", 1 );
							q.setParameter( "principalId", cp.getPrincipal().getId() );
							q.setParameter( "calId", mc.getId() );
							q.executeUpdate();
						}
					}
				}
				else if ( !c.isShare() && mc.isShare() ) {
					// When a calendar becomes shared, every map at 0 is raised to 1, matching the
					// read default getMaximalPermission gives shared calendars. Maps already above
					// 0 are left as they are.
					Query q = entityManager.createQuery( "update CalendarMap set permission = :power where permission = :none and calendar.id = :calId" );
					q.setParameter( "none", 0 );
					q.setParameter( "power", 1 );
					q.setParameter( "calId", c.getId() );
					q.executeUpdate();
				}
				// This must stay after the two branches, since they rely on c.isShare() still
				// returning the old flag.
				c.setShare( mc.isShare() );
				entityManager.merge( c );				
				if ( session.isCreater() ) transaction.commit();
			}
			catch ( Exception e ) {
				if ( session.isCreater() ) transaction.rollback();
				throw e;
			}
			
			return mc;
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}
	}

	/**
	 * Owner only. Maps, grants and events for the calendar are removed with bulk deletes before
	 * the calendar itself, so no rows still reference it when it is removed.
	 */
	public static void removeCalendar( long calId ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			Calendar c = entityManager.getReference( Calendar.class, calId );
			if ( c.getOwner().getId() != LoginSession.currentPrincipalId() )
				throw new BusinessException( "Calendar.NoPermission", "您没有对该日历操作的权限。" );
			
			EntityTransaction transaction = entityManager.getTransaction();
			try {
				if ( session.isCreater() ) transaction.begin();
				Query q = entityManager.createQuery( "delete CalendarMap where calendar.id = :calId" );
				q.setParameter( "calId", calId );
				q.executeUpdate();
				q = entityManager.createQuery( "delete CalendarPermission where calendar.id = :calId" );
				q.setParameter( "calId", calId );
				q.executeUpdate();
				q = entityManager.createQuery( "delete CalendarEvent where calendar.id = :calId" );
				q.setParameter( "calId", calId );
				q.executeUpdate();
				entityManager.remove( c );
				if ( session.isCreater() ) transaction.commit();
			}
			catch ( Exception e ) {
				if ( session.isCreater() ) transaction.rollback();
				throw e;
			}
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}				
	}

	/**
	 * No ownership or permission check is made here; find returns null for an unknown id.
	 */
	public static Calendar getCalendar( long calendarId ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			Calendar c = entityManager.find( Calendar.class, calendarId );
			return c;
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}		
	}

	/**
	 * Returns the current principal's maps, each carrying its stored permission, which the other
	 * methods keep in step with grants and sharing.
	 */
	public static List< CalendarMap > getCalendarList() throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			Query q = entityManager.createQuery( "from CalendarMap m where m.principal.id = :ownerId" );
			q.setParameter( "ownerId", LoginSession.currentPrincipalId() );
			return q.getResultList();
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}
	}
		
	/**
	 * Owners get 32 without a query. Otherwise the highest power among the principal's grants for
	 * this calendar is used, starting from 0. Example: grants of 1 and 2 give 2, and no grants
	 * give 0.
	 */
	private static int getMaximalPermission( Calendar c, Principal p, EntityManager entityManager ) {
		if ( c.getOwner().getId() == p.getId() ) return 32;
		Query q = entityManager.createQuery( "from CalendarPermission where calendar.id = :calId and principal.id = :principalId" );
		q.setParameter( "calId", c.getId() );
		q.setParameter( "principalId", p.getId() );
		List result = q.getResultList();
		int power = 0;
		Iterator it = result.iterator();
		while ( it.hasNext() ) {
			CalendarPermission cp = ( CalendarPermission ) it.next();
			if ( cp.getPower() > power ) power = cp.getPower();
		}
		// a shared calendar grants read access to everyone without an explicit grant
		if ( power == 0 && c.isShare() ) power = 1;
		return power;
	}
	
	/**
	 * The caller's permission is always replaced by the computed one. Id 0 means a new map, which
	 * is refused when the power is 0. A non-zero id must belong to the current principal, although
	 * a map that find cannot locate is still merged.
	 */
	public static CalendarMap saveCalendarMap( long calendarId, CalendarMap map ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			Principal p = entityManager.getReference( Principal.class, LoginSession.currentPrincipalId() );
			Calendar c = entityManager.getReference( Calendar.class, calendarId );
			int power = getMaximalPermission( c, p, entityManager );
			map.setPermission( power );
			
			if ( map.getId() == 0 ) {
				if ( map.getPermission() == 0 )
					throw new BusinessException( "Calendar.NoPermission", "您没有对该日历操作的权限。" );
				Query query = entityManager.createQuery( "from CalendarMap where calendar.id = :calId and principal.id = :ownerId" );
				query.setParameter( "calId", calendarId );
				query.setParameter( "ownerId", LoginSession.currentPrincipalId());
				List l = query.getResultList();
				// This avoids a second map for the same principal and calendar. Example: the user
				// already has map 7 for calendar 3; posting a map with id 0 and a new color
				// updates map 7 and returns it.
				if ( l.size() > 0 ) {
					CalendarMap ref_map = ( CalendarMap ) l.get( 0 );
					ref_map.setName( map.getName() );
					ref_map.setColor( map.getColor() );
					ref_map.setPermission( map.getPermission() );
					map = ref_map;
				}
			}
			else {
				CalendarMap old = entityManager.find( CalendarMap.class, map.getId() );
				if ( old != null && old.getPrincipal().getId() != LoginSession.currentPrincipalId() )
					throw new BusinessException( "Calendar.NoPermission", "您没有对该日历操作的权限。" );
			}
			// Calendar and principal are always reset to the requested calendar and the current
			// principal, so a caller cannot attach the map to another user.
			map.setCalendar( c );
			map.setPrincipal( p );

			EntityTransaction transaction = entityManager.getTransaction();
			try {
				if ( session.isCreater() ) transaction.begin();
				// The id is still 0 only when no existing map was found above; otherwise the found
				// or caller-supplied map is merged.
				if ( map.getId() == 0 )
					entityManager.persist( map );
				else
					entityManager.merge( map );
				if ( session.isCreater() ) transaction.commit();
			}
			catch ( Exception e ) {
				if ( session.isCreater() ) transaction.rollback();
				throw e;
			}
			
			return map;
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}		
	}

	/**
	 * Deletes only the current principal's own map for the calendar and leaves the calendar, its
	 * grants and other users' maps untouched. When there is no map, zero rows are deleted and no
	 * error is raised.
	 */
	public static void removeCalendarMap( long calendarId ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();

			EntityTransaction transaction = entityManager.getTransaction();
			try {
				if ( session.isCreater() ) transaction.begin();				
				Query q = entityManager.createQuery( "delete CalendarMap where calendar.id = :calId and principal.id = :ownerId" );
				q.setParameter( "calId", calendarId );
				q.setParameter( "ownerId", LoginSession.currentPrincipalId() );
				q.executeUpdate();
				if ( session.isCreater() ) transaction.commit();
			}
			catch ( Exception e ) {
				if ( session.isCreater() ) transaction.rollback();
				throw e;
			}
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}		
	}

	/**
	 * Builds unsaved CalendarMap objects for calendars owned by ownerId that the current user can
	 * see. Explicit grants of at least 1 come first with their granted power; shared calendars not
	 * already listed follow at permission 1.
	 */
	public static List< CalendarMap > getPrincipalCalendar( long ownerId ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			List< CalendarMap > result = new ArrayList< CalendarMap >();
			
			Query q = entityManager.createQuery( "select p.calendar, p.power from CalendarPermission p where p.power >= :power and p.calendar.owner.id = :ownerId and p.principal.id = :userId" );
			q.setParameter( "ownerId", ownerId );
			q.setParameter( "userId", LoginSession.currentPrincipalId() );
			q.setParameter( "power", 1 );
			
			Map< Long, Calendar > calendarTable = new HashMap< Long, Calendar >();
			List l = q.getResultList();
			Iterator it = l.iterator();
			while ( it.hasNext() ) {
				Object[] cpv = ( Object[] ) it.next();
				Calendar c = ( Calendar ) cpv[ 0 ];
				CalendarMap map = new CalendarMap();
				map.setCalendar( c );
				map.setPermission( ( Integer ) cpv[ 1 ] );
				map.setName( c.getName() );
				result.add( map );
				calendarTable.put( c.getId(), c );
			}
			
			q = entityManager.createQuery( "from Calendar where owner.id = :ownerId and share = true" );
			q.setParameter( "ownerId", ownerId );
			l = q.getResultList();
			it = l.iterator();
			while ( it.hasNext() ) {
				Calendar c = ( Calendar ) it.next();				
				// calendarTable stops a granted calendar from appearing twice. Example: calendar 5
				// is shared and granted to this user at 2, so it appears once, with 2.
				if ( !calendarTable.containsKey( c.getId() ) ) {
					CalendarMap map = new CalendarMap();
					map.setCalendar( c );
					map.setPermission( 1 );
					map.setName( c.getName() );
					result.add( map );
				}
			}

			return result;
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}		
	}

	/**
	 * Owner only. Lists the explicit grants as views with principal id, name and power; read
	 * access that comes only from sharing is not included.
	 */
	public static List< CalendarPermissionView > getCalendarPermission( long calendarId ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			Calendar c = entityManager.getReference( Calendar.class, calendarId );
			if ( c.getOwner().getId() != LoginSession.currentPrincipalId() )
				throw new BusinessException( "Calendar.NoPermission", "您没有对该日历操作的权限。" );
			
			Query q = entityManager.createQuery( "select principal.id, principal.name, power from CalendarPermission where calendar.id = :calId" );
			q.setParameter( "calId", calendarId );
			List l = q.getResultList();
			Iterator it = l.iterator();
			List< CalendarPermissionView > result = new ArrayList< CalendarPermissionView >();
			while ( it.hasNext() ) {
				Object[] v = ( Object[] ) it.next();
				CalendarPermissionView cp = new CalendarPermissionView();
				cp.setPrincipalId( ( Long ) v[ 0 ] );
				cp.setPrincipalName( ( String ) v[ 1 ] );
				cp.setPower( ( Integer ) v[ 2 ] );
				result.add( cp );
			}
			return result;
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}				
	}

	/**
	 * The list is the complete desired set of grants. Existing grants are indexed by principal id
	 * in cpt, and each view updates or creates a grant along with that principal's map permission.
	 * Each matched view removes its entry from cpt, so whatever is left afterwards is deleted.
	 */
	public static void setCalendarPermission( long calendarId, List< CalendarPermissionView > permissions ) throws Exception {
		SessionContext session = null;	
		
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager entityManager = session.getEntityManager();
			Calendar c = entityManager.getReference( Calendar.class, calendarId );
			if ( c.getOwner().getId() != LoginSession.currentPrincipalId() )
				throw new BusinessException( "Calendar.NoPermission", "您没有对该日历操作的权限。" );
			
			Map< Long, CalendarPermission > cpt = new HashMap< Long, CalendarPermission >();			
			Query q = entityManager.createQuery( "from CalendarPermission where calendar.id = :calId" );
			q.setParameter( "calId", calendarId );
			List l = q.getResultList();
			Iterator it = l.iterator();
			while ( it.hasNext() ) {
				CalendarPermission cp = ( CalendarPermission ) it.next();
				cpt.put( cp.getPrincipal().getId(), cp );
			}

			EntityTransaction transaction = entityManager.getTransaction();
			try {
				if ( session.isCreater() ) transaction.begin();
				it = permissions.iterator();
				while ( it.hasNext() ) {
					CalendarPermissionView view = ( CalendarPermissionView ) it.next();
					CalendarPermission cp = cpt.get( view.getPrincipalId() );
					if ( cp != null ) {
						// Unchanged grants skip the writes but are still removed from cpt below,
						// so they are not deleted. Example: existing {A:1, B:2} and list [A:2,
						// C:1] update A to 2, create C, and delete B.
						if ( cp.getPower() != view.getPower() ) {
							q = entityManager.createQuery( "update CalendarMap set permission = :power where principal.id = :principalId and calendar.id = :calId" );
							q.setParameter( "power", view.getPower() );
							q.setParameter( "principalId", view.getPrincipalId() );
							q.setParameter( "calId", calendarId );
							q.executeUpdate();
							cp.setPower( view.getPower() );
							entityManager.merge( cp );
						}
						cpt.remove( view.getPrincipalId() );
					}
					else {
						// If the new grantee has no map for this calendar yet, this update affects
						// no rows; saveCalendarMap computes the permission when that map is later
						// saved.
						q = entityManager.createQuery( "update CalendarMap set permission = :power where principal.id = :principalId and calendar.id = :calId" );
						q.setParameter( "power", view.getPower() );
						q.setParameter( "principalId", view.getPrincipalId() );
						q.setParameter( "calId", calendarId );
						q.executeUpdate();
						cp = new CalendarPermission();
						cp.setCalendar( c );
						cp.setPrincipal( entityManager.getReference( Principal.class, view.getPrincipalId() ) );
						cp.setPower( view.getPower() );
						entityManager.persist( cp );
					}
				}
				
				// grants missing from the new list are removed; their maps fall back to the shared default
				Set< Long > principalIds = cpt.keySet();
				// Computed once from the current share flag: maps of removed grantees drop to 1 on
				// a shared calendar, otherwise to 0.
				int power = 0;
				if ( c.isShare() ) power = 1;
				it = principalIds.iterator();
				while ( it.hasNext() ) {
					Long pid = ( Long ) it.next();
					CalendarPermission cp = cpt.get( pid );
					q = entityManager.createQuery( "update CalendarMap set permission = :power where principal.id = :principalId and calendar.id = :calId" );
					q.setParameter( "power", power );
					q.setParameter( "principalId", cp.getPrincipal().getId() );
					q.setParameter( "calId", calendarId );
					q.executeUpdate();
					entityManager.remove( cp );
				}
				if ( session.isCreater() ) transaction.commit();
			}
			catch ( Exception e ) {
				if ( session.isCreater() ) transaction.rollback();
				throw e;
			}
		}
		catch ( Exception e ) {
			logger.error( e.getMessage(), e );
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession( session );
		}	
	}

	/**
	 * Uses the caller's EntityManager with no session or transaction handling of its own. With no
	 * map for the current principal it returns false. Permissions 0 and 1 are refused and the
	 * owner's 32 is accepted, and CalendarPermission is never consulted, so this relies on the
	 * maps being kept in step.
	 */
	public static boolean canWrite( Calendar c, EntityManager entityManager ) throws Exception {
		Query q = entityManager.createQuery( "from CalendarMap m where m.calendar.id = :calId and m.principal.id = :ownerId" );
		q.setParameter( "calId", c.getId() );
		q.setParameter( "ownerId", LoginSession.currentPrincipalId() );
		List l = q.getResultList();
		if ( l.size() == 0 ) return false;
		CalendarMap map = ( CalendarMap ) l.get( 0 );
		return ( map.getPermission() > 1 );
	}
}
