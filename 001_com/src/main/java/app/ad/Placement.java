/*
 * Couples a numeric position id with an action, a schedule and a push decision, all required in
 * the JSON. Ad.findPlacement uses isWithinLifeCycle to gate on the current time, and sorting uses
 * the decision's order through compareTo. parse returns null unless both the schedule and the
 * decision parse.
 */
package app.ad;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import app.util.DeviceUtils;

public class Placement
        implements Comparable
{
	private Placement()
	{
	}

	static final String KEY_POS_ID = "pos_id";
	static final String KEY_ACTION = "action";
	static final String KEY_SCHEDULE = "schedul";
	static final String KEY_DECISION = "decision";

	private int posId;
	private AdAction action;
	private PlacementSchedule schedule;
	private PushDecision decision;

	/**
	 * Returned as decimal text, so string matches must use the plain number without leading zeros.
	 */
	public String getPosId()
	{
		return String.valueOf(posId);
	}

	public PushDecision getDecision()
	{
		return decision;
	}

	public AdAction getAction()
	{
		return action;
	}

	public PlacementSchedule getSchedule()
	{
		return schedule;
	}

	static Placement parse(JSONObject obj)
	{
		if (null == obj)
			return null;

		try
		{
			int posId = obj.getInt(KEY_POS_ID);
			JSONObject adActionJson = obj.getJSONObject(KEY_ACTION);
			JSONObject dailyJson = obj.getJSONObject(KEY_SCHEDULE);
			JSONObject pushJson = obj.getJSONObject(KEY_DECISION);

			PlacementSchedule s = PlacementSchedule.parse(dailyJson);
			PushDecision p = PushDecision.parse(pushJson);
			AdAction a = AdAction.parse(adActionJson);

			// The action is not checked here. AdAction.parse returns an object for any non-null
			// input, so an action is present whenever this succeeds.
			if (null == s || null == p)
				return null;

			Placement placement = new Placement();
			placement.posId = posId;
			placement.decision = p;
			placement.schedule = s;
			placement.action = a;
			return placement;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only when the decision exists, the current local time lies in a daily window, and at
	 * least one lifecycle range contains the current time. parse guarantees a schedule, so
	 * schedule is not null-checked here.
	 */
	public boolean isWithinLifeCycle()
	{
		if (null != decision)
		{
			if (isWithinDailyTime())
			{// 在有效期内

				boolean isInLifeCycle = false;
				List<DateRange> lifeCycles = schedule.getLifecycles();
				for (DateRange lifeCycle : lifeCycles)
				{
					if (null != lifeCycle && lifeCycle.isInRange())
					{
						isInLifeCycle = true;
						break;
					}
				}
				return isInLifeCycle;
			}
		}

		return false;
	}

	public boolean isWithinDailyTime()
	{
		List<TimeWindow> times = schedule.getDailys();
		if (times.size() == 0)
		{// 没有设置时间窗 默认有效
			return true;
		}

		// Built from DeviceUtils.currentTimeMillis, the same clock DateRange.isInRange uses.
		Date now = new Date(DeviceUtils.currentTimeMillis());
		for (TimeWindow t : times)
		{
			if (t.isInWindow(now))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isDecisionPushed()
	{
		return decision.isPushType();
	}

	/**
	 * equals is not overridden here, so only the same instance returns 0 at once. Otherwise the
	 * orders are subtracted, giving ascending order: orders 2 and 5 yield -3, so the first sorts
	 * ahead. Equal orders also give 0.
	 */
	public int compareWith(Placement p)
	{
		if (equals(p))
		{
			return 0;
		}
		return decision.getOrder() - p.decision.getOrder();
	}

	@Override
	public int compareTo(Object other)
	{
		return compareWith((Placement) other);
	}
}
