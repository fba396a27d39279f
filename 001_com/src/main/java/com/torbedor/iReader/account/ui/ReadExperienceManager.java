/*
 * Singleton that records reading sessions in a local table, keeps a day's running read time in
 * preferences, and uploads the stored records as signed JSON. Shared state is pendingReadTime, the
 * uploading flag and a buffer of sessions saved during an upload; the synchronized methods guard
 * it with the manager's lock. saveReadRecord stores a session and, once pending time reaches the
 * threshold, schedules uploadReadExperience after a random delay. That method builds the payload
 * from every stored row on a pool thread and posts it. The HTTP callback ends in onUploadFinished,
 * which on success empties the table and re-inserts only the buffered sessions.
 */
package com.torbedor.iReader.account.ui;

import android.database.Cursor;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateUtils;

import logupload.TopicNames;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.ExperienceReadDao;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel2;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadExperienceManager {

    /**
     * Stored value has the form "<millis of last write>,<summed read time>".
     */
    private static final String TODAY_READ_TIME_KEY = "today_read_time_tag";

    /**
     * Created when the class loads, so the table is first queried the first time any member of
     * this class is used.
     */
    private static ReadExperienceManager INSTANCE = new ReadExperienceManager();

    /**
     * Read time stored locally and not yet confirmed uploaded; it is compared against
     * MIN_READ_TIME_TO_UPLOAD.
     */
    private int pendingReadTime;

    private final static int MIN_READ_TIME_TO_UPLOAD = 10;

    /**
     * Volatile so the unlocked reads in isUploading see writes made on the upload and callback
     * threads.
     */
    private volatile boolean uploading;

    /**
     * Sessions that arrive while a request is in flight. They are inserted into the table too, and
     * are re-inserted after a successful upload empties it, so they are not lost.
     */
    private final List<ReadTask> recordsSavedWhileUploading = new ArrayList<>();

    private int readTimeSavedWhileUploading;

    public static ReadExperienceManager getInstance() {
        return INSTANCE;
    }

    private ReadExperienceManager() {
        loadPendingReadTime();
    }

    /**
     * Public so callers can resync the in-memory total with the table's sum.
     */
    public void loadPendingReadTime() {
        pendingReadTime = ExperienceReadDao.getInstance().getTotalReadTime();
    }

    public void saveReadRecord(String bookName, String bookPath, int bookId, int readTime) {
        Date date = new Date(DATE.getFixedTimeStamp());
        ReadTask task = new ReadTask(date, bookName, bookPath);
        task.setBookId(String.valueOf(bookId));
        task.setReadTime(readTime);

        // Updates the day's total before, and outside, the lock that guards the table and
        // counters.
        saveTodayReadTime(readTime);
        synchronized (this) {
            ExperienceReadDao.getInstance().recordReadTime(task);
            pendingReadTime += readTime;
            // Only buffered while an upload is running; at other times the table row alone is
            // enough.
            if (uploading) {
                recordsSavedWhileUploading.add(task);
                readTimeSavedWhileUploading += readTime;
            }
        }
        // Checked without the lock, so two quick calls can both schedule a run; the check inside
        // the worker stops the second.
        if (!isUploading()&&pendingReadTime>=MIN_READ_TIME_TO_UPLOAD) {
            // A Handler built with no arguments binds to the calling thread's Looper, so this
            // method must be called from a thread that has one, such as the main thread.
            Handler handler = new Handler();
            // The delay is a whole number of seconds from 0 to 59; nextInt(60) = 12 posts the
            // upload 12000 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadReadExperience();
                }
            },new Random().nextInt(60)*1000);
        }
    }

    /**
     * 累计当天的阅读时长
     */
    public void saveTodayReadTime(int readTime) {
        // Starts from this session alone, which is also the result when nothing is stored or the
        // stored day has passed.
        int sumTime = readTime;
        // Splitting and parsing assume the value was written by this method in the "millis,sum"
        // form.
        String todayTimeStr = SPHelper.getInstance().getString(TODAY_READ_TIME_KEY, null);
        if (!TextUtils.isEmpty(todayTimeStr)) {
            String[] todayTimeStrs = todayTimeStr.split(",");
            long timeMillis = Long.parseLong(todayTimeStrs[0]);
            long currMillis = System.currentTimeMillis();
            Date nowDate = new Date();
            Date cacheDate = new Date(timeMillis);
            // 同一天才累加时间
            if (Math.abs(timeMillis - currMillis) < DateUtils.DAY_IN_MILLIS && nowDate.getDate() == cacheDate.getDate()) {
                // Both tests must pass. A value saved at 23:50 on the 5th and read at 00:10 on the
                // 6th is within 24 hours but on a different day, so the sum restarts. The same day
                // number a month later fails the 24-hour test.
                sumTime = Integer.parseInt(todayTimeStrs[1]) + readTime;
            }
        }

        // Always stamps the current time, so the next call compares against this write.
        SPHelper.getInstance().setString(TODAY_READ_TIME_KEY,System.currentTimeMillis()+","+sumTime);
    }

    /**
     * Uses the same same-day test as saveTodayReadTime and returns the stored sum as text.
     */
    public String getTodayReadTime() {
        String todayTimeStr = SPHelper.getInstance().getString(TODAY_READ_TIME_KEY, null);
        if (!TextUtils.isEmpty(todayTimeStr)) {
            String[] todayTimeStrs = todayTimeStr.split(",");
            long timeMillis = Long.parseLong(todayTimeStrs[0]);
            long currMillis = System.currentTimeMillis();
            Date nowDate = new Date();
            Date cacheDate = new Date(timeMillis);
            // 同一天才返回缓存的时间
            if (Math.abs(timeMillis - currMillis) < DateUtils.DAY_IN_MILLIS && nowDate.getDate() == cacheDate.getDate()) {
                return todayTimeStrs[1];
            }
        }

        // No value, or a value from an earlier day, reads as "0".
        return "0";
    }

    public void uploadReadExperience(){
            // Quick check on the caller's thread so no task is queued while an upload is already
            // running.
            if (!isUploading()){
                ThreadPoolHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (this){
                                // Checked again on the worker thread because the flag may have
                                // changed since the caller's check.
                                if (isUploading()){
                                    return;
                                }
                                uploading=true;
                            }
                            // Runs with uploading already true, so sessions saved from here on are
                            // buffered.
                            Map<String,String> postdata=buildUploadData();
                            HttpChannel2 mChannel = new HttpChannel2(new HttpCallback() {
                                @Override
                                public void onHttpEvent(int event,Object data) {
                                    // Event 0 ends the upload as failed, and event 5 lets
                                    // TaskUploadData.isUploadSuccess judge the response text.
                                    // Other events leave the upload open.
                                    switch (event){
                                        case 0:
                                            onUploadFinished(false);
                                            break;
                                        case 5:
                                            onUploadFinished(TaskUploadData.isUploadSuccess((String) data));
                                            break;
                                    }
                                }
                            });

                            mChannel.post(URL.appendURLParamNoSign(URL.URL_UPLOAD_EXPERIENCE_READ),postdata);

                        }catch ( JSONException e) {
                            // Each caught failure resets the state through the same path as a
                            // failed response, so a later upload can start.
                            onUploadFinished(false);
                            e.printStackTrace();
                        }catch (IllegalArgumentException e) {
                            onUploadFinished(false);
                            e.printStackTrace();
                        }catch (IndexOutOfBoundsException e) {
                            onUploadFinished(false);
                            e.printStackTrace();
                        }
                    }
                });
        }
    }

    /**
     * Holds the manager's lock so no session is inserted between clearing the buffer and reading
     * the table.
     */
    private synchronized Map<String,String> buildUploadData() throws JSONException {
        // Sessions buffered before this point are already in the table and are sent in this
        // request, so keeping them would insert them twice after success.
        recordsSavedWhileUploading.clear();
        readTimeSavedWhileUploading = 0;
        ArrayMap<String,String> postData=new ArrayMap<>();
        JSONObject    readHistoryJson  = new JSONObject();
        JSONArray     dataArray  = new JSONArray();
        Cursor mCursor = null;
        try {
            mCursor=ExperienceReadDao.getInstance().queryAll();
            // An exception while reading rows is caught below, so the rows gathered so far are
            // still sent.
            while(mCursor.moveToNext()) {
                JSONObject jo = new JSONObject();

                String mBookId = mCursor.getString(mCursor
                        .getColumnIndex("bookid"));
                String mBookPath=mCursor.getString(mCursor.getColumnIndex("bookpath"));
                String mBookReadTime=mCursor.getString(mCursor.getColumnIndex("readtime"));
                jo.put("book_id", mBookId);
                // The "book_name" field carries the bookpath column.
                jo.put("book_name", mBookPath);
                jo.put("read_time", mBookReadTime);
                dataArray.put(jo);
            }
        } catch (Exception e) {
       } finally {
            Util.close(mCursor);
        }
        // Payload shape: {"read_history":[{"book_id":…,"book_name":…,"read_time":…}, …]}.
        readHistoryJson.put("read_history",dataArray);
        postData.put("data", Util.urlEncode(readHistoryJson.toString()));
        // The signature is a hash of the exact URL-encoded string sent as "data"; changing one
        // without the other breaks the pair.
        postData.put("sign", Security.hash(Util.urlEncode(readHistoryJson.toString())));
        postData.put("topic", TopicNames.USER_EXPERIENCE_TOPIC);
        postData.put("sign_type","RSA");
        return postData;
    }

    private boolean isUploading(){
        return uploading;
    }

    /**
     * Records are cleared only on success, so failed ones go out with the next upload. The pending
     * count restarts at 0 on failure, and on success at the time of records saved while uploading,
     * so more units are needed before the next automatic upload.
     */
    private synchronized void onUploadFinished(boolean bySuccess){
        if (bySuccess){
            // Clears every uploaded row, then restores only the sessions that arrived during the
            // request.
            ExperienceReadDao.getInstance().clearTable();
            for (ReadTask task : recordsSavedWhileUploading) {
                ExperienceReadDao.getInstance().recordReadTime(task);
            }
        }
        pendingReadTime = bySuccess ? readTimeSavedWhileUploading : 0;
        recordsSavedWhileUploading.clear();
        readTimeSavedWhileUploading = 0;
        // Cleared last, under the lock, so no new upload starts before the counters are reset.
        uploading=false;
    }
}
