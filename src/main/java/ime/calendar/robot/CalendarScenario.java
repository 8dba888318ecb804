/*
 * Chat-robot scenario that shows the current operator's calendar events for today and the details
 * of one chosen event. enterListAction loads today's events through CalendarEventService and
 * numbers them from 1. It stores one Action per event in the session under ACTION_LIST, and
 * getReply later matches the typed number against those keys to pick the event. enter lets a
 * caller jump straight to the list, or to a detail by event id. That id is loaded through its own
 * entity manager context. The stored action list is shared session state: each non-empty list
 * rebuilds it and each detail empties it.
 */
package ime.calendar.robot;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.calendar.entity.CalendarEvent;
import ime.calendar.services.CalendarEventService;
import ime.message.robot.AbstractScenario;
import ime.message.robot.RobotEngine;
import ime.message.robot.ScenarioSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CalendarScenario extends AbstractScenario {
	private static Logger logger = Logger.getLogger(CalendarScenario.class
			.getName());
	/**
	 * Action codes, stored in Action.action to pick the branch in getReply and recorded in the
	 * session under ACTION_ID when a list or detail is shown.
	 */
	private final int LIST_ACTION = 0;
	private final int DETAIL_ACTION = 1;

	private final String ACTION_ID = "actionId";
	private final String ACTION_LIST = "actionList";
	/**
	 * One per thread, shared by all instances; renders start and end times as year-month-day
	 * hour:minute:second in the detail reply.
	 */
	private static ThreadLocal<SimpleDateFormat> dateFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss"));

	@Override
	public String getReply(ScenarioSession session, String text,
			RobotEngine.IMEntry entry) {
		// Empty input, or text that isMatch accepts, always restarts with today's list; anything
		// else must be one of the number keys stored by the last list.
		if (text.length() == 0 || isMatch(text))
			return this.enterListAction(session);
		// 检测输入是否是有效的命令
		Action ac = findAction(session, text);
		// Unknown text, or no stored list yet, yields null, so this scenario gives no reply.
		if (ac == null)
			return null;
		switch (ac.action) {
		case LIST_ACTION:
			return this.enterListAction(session);
		case DETAIL_ACTION:
			return this.enterDetailAction(session, ac.event, entry.maxlen);
		}
		return null;
	}

	@Override
	public String enter(ScenarioSession session, String name,
			Map<String, Object> args, RobotEngine.IMEntry entry) {
		if (name.equals("list")) {
			return this.enterListAction(session);
		}
		if (name.equals("detail")) {
			// eventId arrives as a string and is parsed as a long; a non-numeric id or a failed
			// lookup is logged and leaves e null, so the method ends with null.
			String id = (String) args.get("eventId");
			String head = (String) args.get("head");
			if (id != null) {
				CalendarEvent e = null;
				SessionContext sessionContext = null;
				try {
					sessionContext = EntityManagerUtil.currentContext();
					e = sessionContext.getEntityManager().find(
							CalendarEvent.class, Long.parseLong(id));
				} catch (Exception e1) {
					logger.error(e1.getMessage(), e1);
				} finally {
					EntityManagerUtil.closeSession(sessionContext);
				}
				if (e != null) {
					String reply = this.enterDetailAction(session, e, entry.maxlen);
					if (reply == null)
						return null;
					else
						return head != null ? head + reply : reply;
				}
			}
		}
		return null;
	}

	// 根据输入的字符串查询相应的行为
	private Action findAction(ScenarioSession session, String value) {
		@SuppressWarnings("unchecked")
		List<Action> actionList = (List<Action>) session
				.getAttribute(ACTION_LIST);
		if (actionList == null)
			return null;
		for (Action action : actionList) {
			if (value.equals(action.key))
				return action;
		}
		return null;
	}

	private String enterListAction(ScenarioSession session) {
		Map<String,Object>  principal = session.getParticipant();
		if(principal == null)
			return null;
		
		// The operator id must be a Long in the participant map; with no participant or no id
		// there is no reply.
		Long principalId = (Long)principal.get("operator_id");
		if(principalId == null)
			return null;
		session.setAttribute(ACTION_ID, LIST_ACTION);
		// The window is today from 00:00:00 to 23:59:59 in the default time zone, so the query
		// finds events still active at midnight or starting during the day.
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		List<CalendarEvent> list = null;
		try {
			CalendarEventService service = new CalendarEventService();
			list = service.getPrincipalCalendarEvents(principalId, start.getTime(), end.getTime());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		// Returns a fixed message before touching the session, so keys from an earlier list stay
		// usable.
		if(list.size() == 0)
			return "今天没有您的日程安排。";
		@SuppressWarnings("unchecked")
		List<Action> actionList = (List<Action>) session
				.getAttribute(ACTION_LIST);
		// Reusing the session's list keeps one object under ACTION_LIST; clearing drops keys from
		// an earlier list.
		if (actionList == null) {
			actionList = new ArrayList<Action>();
			session.setAttribute(ACTION_LIST, actionList);
		} else
			actionList.clear();
		StringBuilder builder = new StringBuilder();
		int index = 1;
		// Numbering starts at 1 and the same number becomes the Action key, so two events give
		// lines " 1 A" and " 2 B" with keys "1" and "2".
		for (CalendarEvent e : list) {
			builder.append(" ").append(index).append(" ").append(e.getSummary()).append("\n");
			Action action = new Action();
			action.action = DETAIL_ACTION;
			action.key = String.valueOf(index);
			action.event = e;
			actionList.add(action);
			index++;
		}
		builder.append(">[输入序号获取详情]");
		return builder.toString();
	}

	private String enterDetailAction(ScenarioSession session, CalendarEvent event, int maxLen) {
		session.setAttribute(ACTION_ID, DETAIL_ACTION);
		@SuppressWarnings("unchecked")
		List<Action> actionList = (List<Action>) session
				.getAttribute(ACTION_LIST);
		// The list is emptied after a detail, so a number typed next no longer matches until the
		// list is shown again.
		if (actionList == null) {
			actionList = new ArrayList<Action>();
			session.setAttribute(ACTION_LIST, actionList);
		} else
			actionList.clear();
		StringBuilder builder = new StringBuilder();
		builder.append("详细内容:\n").append("标题 : ").append(event.getSummary())
				.append("\n").append("说明 : ").append(event.getDescription())
				.append("\n").append("地点 : ").append(event.getLocation())
				.append("\n").append("开始时间 : ")
				.append(dateFormatter.get().format(event.getStartTime()))
				.append("\n").append("结束时间 : ")
				.append(dateFormatter.get().format(event.getEndTime()))
				.append("\n");
		return builder.toString();
	}

	/**
	 * Maps one typed key to an action code and, for details, the event to show.
	 */
	private class Action {
		public String key;
		public int action;
		public CalendarEvent event;
	}
}
