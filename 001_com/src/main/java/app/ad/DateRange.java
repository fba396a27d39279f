/*
 * Represents an inclusive start-to-end time span parsed from two day strings, used as a placement
 * lifecycle. Both ends come from DeviceUtils.parseDate and are checked against
 * DeviceUtils.currentTimeMillis.
 */
package app.ad;

import org.json.JSONObject;

import app.util.DeviceUtils;

public class DateRange
{
    static final String KEY_START_DAY = "sday";
    static final String KEY_END_DAY = "eday";

    private long startTime;
    private long endTime;

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public boolean isInRange()
    {
        long now = DeviceUtils.currentTimeMillis();
        // Both ends are inclusive.
        return now >= startTime && now <= endTime;
    }

    static DateRange parse(JSONObject obj)
    {
        if (null == obj)
            return null;

        try
        {
            String start = obj.getString(KEY_START_DAY);
            String end = obj.getString(KEY_END_DAY);

            long startTime = DeviceUtils.parseDate(start);
            long endTime = DeviceUtils.parseDate(end);
            // A parseDate result of 0 is treated as failure. A range whose start is not strictly
            // before its end is rejected, so a range with the same start and end string is
            // dropped.
            if (0 == startTime || 0 == endTime || startTime >= endTime)
            {
                return null;
            }

            DateRange range = new DateRange();
            range.startTime = startTime;
            range.endTime = endTime;
            return range;
        }
        catch (Throwable e)
        {
            return null;
        }
    }
}
