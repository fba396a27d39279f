/*
 * Keeps per-day show counts keyed by ad id, position id and a formatted day string, and stores
 * them as a JSON file with short keys. load reads the file into a fresh instance, recordShow and
 * getShowCount work on the in-memory list, and save writes the whole list back. Changes are
 * therefore lost unless save is called after recordShow. Day matching always goes through
 * DeviceUtils.formatDate, so two times count as the same day exactly when they format to the same
 * string.
 */
package app.ad;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DeviceUtils;
import app.util.FileUtils;

public class AdHistory
{
    static final String KEY_RECORDS = "r";
    static final String KEY_ID = "id";
    static final String KEY_POS = "pos";
    static final String KEY_TIMES = "times";
    static final String KEY_DAY = "day";

    private AdHistory()
    {

    }

    /**
     * One counter for an ad, position and day; times starts at 1 when recordShow creates it.
     */
    static class HistoryRecord
    {
        public String adId;
        public String position;
        public String day;
        public int times;

        public HistoryRecord(String adId, String position, String day, int times)
        {
            this.adId = adId;
            this.day = day;
            this.times = times;
            this.position = position;
        }
    }

    private List<HistoryRecord> records = new ArrayList<>();

    /**
     * A missing, empty or unparsable file gives an empty history rather than an error.
     */
    public static AdHistory load(String file)
    {
        AdHistory history = new AdHistory();

        if (FileUtils.isExistingFile(file))
        {
            String jsonContent = FileUtils.readFileToString(file);
            if (!TextUtils.isEmpty(jsonContent))
            {
                try
                {
                    JSONObject root = new JSONObject(jsonContent);
                    JSONArray recordArray = root.optJSONArray(KEY_RECORDS);
                    if (null != recordArray && recordArray.length() > 0)
                    {
                        for (int i = 0; i < recordArray.length(); i++)
                        {
                            JSONObject recordObj = recordArray.getJSONObject(i);
                            if (null != recordObj)
                            {
                                String day = recordObj.optString(KEY_DAY);
                                String pos = recordObj.optString(KEY_POS);
                                String id = recordObj.optString(KEY_ID);
                                // getInt throws when times is absent or not numeric. The catch
                                // then ends loading, but the records already added stay in the
                                // list.
                                int times = recordObj.getInt(KEY_TIMES);
                                // Entries lacking a day, position or id are dropped.
                                if (!TextUtils.isEmpty(day) && !TextUtils.isEmpty(pos) && !TextUtils.isEmpty(id))
                                {
                                    history.records.add(new HistoryRecord(id, pos, day, times));
                                }
                            }
                        }
                    }
                }
                catch (Throwable e)
                {
                }
            }
        }
        return history;
    }

    /**
     * Entries that fail to serialize are skipped. Any other failure, including one while writing,
     * is swallowed and not reported to the caller.
     */
    public void save(String file)
    {
        try
        {
            JSONObject root = new JSONObject();
            JSONArray records = new JSONArray();
            for (HistoryRecord record : this.records)
            {
                if (null != record)
                {
                    try
                    {
                        JSONObject item = new JSONObject();
                        item.put(KEY_ID, record.adId);
                        item.put(KEY_POS, record.position);
                        item.put(KEY_DAY, record.day);
                        item.put(KEY_TIMES, record.times);
                        records.put(item);
                    }
                    catch (JSONException e)
                    {
                        continue;
                    }
                }
            }

            root.put(KEY_RECORDS, records);
            // The JSON text is encoded as UTF-8 bytes before being handed to FileUtils.
            byte[] json_bytes = root.toString().getBytes("utf-8");
            FileUtils.writeBytesToFile(json_bytes, file);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * time is a millisecond timestamp turned into a Date. It returns 0 for a zero time or an empty
     * id, and also when that day has no record.
     */
    public int getShowCount(long time, String adId, String posId)
    {
        if (time == 0 || TextUtils.isEmpty(adId) || TextUtils.isEmpty(posId))
            return 0;

        Date day = new Date(time);

        HistoryRecord record = findRecord(day, adId, posId);
        return null != record ? record.times : 0;
    }

    /**
     * Creates a record with count 1 on the first show of a day, then increments it on later shows.
     * With an empty id findRecord never matches, so each call appends a new record; load drops
     * such records later.
     */
    public void recordShow(Date day, String adId, String posId)
    {

        HistoryRecord record = findRecord(day, adId, posId);
        if (null == record)
        {
            String dayStr = DeviceUtils.formatDate(day);
            records.add(new HistoryRecord(adId, posId, dayStr, 1));
        }
        else
        {
            record.times++;
        }
    }

    /**
     * Linear search that returns the first record whose id, position and formatted day all match.
     */
    private HistoryRecord findRecord(Date day, String adId, String posId)
    {
        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(posId))
            return null;

        String dayStr = DeviceUtils.formatDate(day);
        for (int i = 0; i < records.size(); i++)
        {
            HistoryRecord record = records.get(i);
            if (null != record && adId.equals(record.adId) && posId.equals(record.position) && dayStr.equals(record.day))
            {
                return record;
            }
        }

        return null;
    }

}
