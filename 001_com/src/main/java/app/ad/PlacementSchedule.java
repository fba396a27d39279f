/*
 * Groups a placement's lifecycle date ranges, its daily time windows and a daytimes count. parse
 * drops entries that fail DateRange.parse or TimeWindow.parse. It returns null if either list ends
 * up empty, so a parsed schedule always has at least one range and one window.
 */
package app.ad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementSchedule {
	/**
	 * The lists start empty so the getters never return null.
	 */
	private PlacementSchedule() {
		lifecycles = new ArrayList<>();
		dailys = new ArrayList<>();
	}

	static final String KEY_LIFECYCLE = "lifecycle";
	static final String KEY_DAILY = "daily";
	static final String KEY_DAY_TIMES = "daytimes";

	private List<DateRange> lifecycles;
	private List<TimeWindow> dailys;
	private int dayTimes;

	static PlacementSchedule parse(JSONObject obj) {
		if (null == obj)
			return null;
		try {
			JSONArray lifeCyclesJson = obj.getJSONArray(KEY_LIFECYCLE);
			JSONArray dailysJson = obj.getJSONArray(KEY_DAILY);

			List<DateRange> lifeCycles = new ArrayList<>();
			for (int i = 0; i < lifeCyclesJson.length(); i++) {
				JSONObject lifeCyclesObj = lifeCyclesJson.getJSONObject(i);
				if (null != lifeCyclesObj) {
					DateRange d = DateRange.parse(lifeCyclesObj);
					if (null != d)
						lifeCycles.add(d);
				}
			}

			List<TimeWindow> dailys = new ArrayList<>();
			for (int i = 0; i < dailysJson.length(); i++) {
				JSONObject dailyObj = dailysJson.getJSONObject(i);
				if (null != dailyObj) {
					TimeWindow t = TimeWindow.parse(dailyObj);
					if (null != t)
						dailys.add(t);
				}
			}

			// Example: if all three lifecycle entries have a start after their end, lifeCycles
			// ends empty and the whole placement is rejected.
			if (lifeCycles.isEmpty() || dailys.isEmpty())
				return null;

			PlacementSchedule schedule = new PlacementSchedule();
			schedule.dailys = dailys;
			schedule.lifecycles = lifeCycles;
			// Read last, so a missing or non-integer daytimes discards the schedule through the
			// catch even when both lists were valid.
			schedule.dayTimes = obj.getInt(KEY_DAY_TIMES);

			return schedule;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<TimeWindow> getDailys() {
		return dailys;
	}

	public List<DateRange> getLifecycles() {
		return lifecycles;
	}

	public int getDayTimes() {
		return dayTimes;
	}
}
