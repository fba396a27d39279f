/*
 * Represents a daily clock window parsed from two "HH:MM" strings and tests whether a given time
 * falls inside it. The comparison is done in minutes since midnight.
 */
package app.ad;

import java.util.Date;

import org.json.JSONObject;

class TimeWindow
{
    /**
     * A string that does not split into exactly two parts leaves that end at 00:00. Non-numeric
     * parts throw NumberFormatException, which parse catches to return null.
     */
    private TimeWindow(String start, String end)
    {
        String[] s = start.split(":");
        if (null != s && s.length == 2)
        {
            startHour = Integer.parseInt(s[0]);
            startMinute = Integer.parseInt(s[1]);
        }
        s = end.split(":");
        if (null != s && s.length == 2)
        {
            endHour = Integer.parseInt(s[0]);
            endMinute = Integer.parseInt(s[1]);
        }
    }

    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;

    static final String KEY_START_TIME = "stime";
    static final String KEY_END_TIME = "etime";

    static TimeWindow parse(JSONObject obj)
    {
        if (null != obj)
        {
            try
            {
                String start = obj.getString(KEY_START_TIME);
                String end = obj.getString(KEY_END_TIME);
                return new TimeWindow(start, end);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isInWindow(Date when)
    {
        int timeHour = when.getHours();
        int timeMinute = when.getMinutes();
        // Example: the window 09:30-18:00 covers minutes 570 to 1080, and 12:15 is 735, so it is
        // inside. Both ends are inclusive and seconds are ignored, so 18:00:59 still matches.
        // getHours uses the device's default time zone.
        int time = timeHour * 60 + timeMinute;
        int start = startHour * 60 + startMinute;
        int end = endHour * 60 + endMinute;
        return start <= time && end >= time;
    }
}
