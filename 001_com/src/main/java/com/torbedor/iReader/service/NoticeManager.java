/*
 * Fetches notices from a server on a background thread, sorts them into three numbered lists in
 * the shared NotificationQueue, and later turns queued items into Android status-bar
 * notifications. A caller drives everything through executeNotice: it shows at most one item from
 * list 3, one update or personal notice from list 2 and one item from list 1, at most once an
 * hour. It then asks checkAndFetch whether a new request is due. A request is due once a day,
 * after a random time of day stored in SPHelperTemp, and only when nothing is left to show.
 * NoticeFetchTask writes the response into the queue, records the request date and new random
 * time, and may set a server-given delay that blocks fetching for a number of days.
 */
package com.torbedor.iReader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.thirdplatform.push.PushNotificationChannels;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {

    /**
     * Preference key for the date of the last accepted response, as returned by Util.getCurrDate.
     */
    private static final String REQ_DATE_KEY = "HTTP_REQ_DATE";
    /**
     * Preference key for the time of day, in milliseconds after midnight, after which the next
     * daily fetch may start.
     */
    private static final String REQ_DATE_RAND_KEY = "HTTP_REQ_DATE_RAND";

    /**
     * Pending fetch tasks; checkAndFetch adds one only when this is empty, so it holds at most one
     * task at a time.
     */
    private LinkedList<NoticeFetchTask> taskQueue = null;
    /**
     * Epoch millis of the last run that passed isInTimeWindow; -1 means none yet, so the first
     * check always passes.
     */
    private long lastCheckTime;

    /**
     * Must be set through setNotificationManager before a notification is shown; showNotification
     * catches the exception it would throw otherwise.
     */
    private NotificationManager notificationManager;
    
    private Context context;



    /**
     * One-shot thread that requests the notice list, waits for the reply and hands it to
     * handleResponse, which fills the NotificationQueue lists 1, 2 and 3.
     */
    class NoticeFetchTask extends Thread {

        /**
         * Starts a new thread, so a task can be executed only once; runNextTask removes it from
         * the queue before calling this.
         */
        public void execute() {
            this.start();
        }

        @Override
        public void run() {
            // The package name is appended as a query parameter; with no context it is sent empty,
            // as "&package=".
            String sURL = URL.URL_SERVICE_NOTICE;

            String packageName;
            if(context==null)
            	packageName = "";
            else
            	packageName = context.getPackageName();
            if (packageName != null) {
                sURL += "&package=" + packageName;
            } else {
                sURL += "&package=";
            }
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase absHttpChannel, int eventType, Object data) {
                    // Only event type 5 is acted on, with its data taken as the response body
                    // string; every other event is ignored.
                    switch (eventType) {
                        case 5:
                            handleResponse((String) data);
                            break;
                        default:
                            break;
                    }
                }
            });
            // getSync blocks this worker thread until the request ends, so the listener runs
            // before run returns.
            httpChannel.getSync(URL.appendURLParam(sURL));
        }

        /**
         * Replaces the queued notices with the server's reply. An empty or null reply changes
         * nothing but the task queue, so older items stay queued.
         */
        private void handleResponse(String result) {
            taskQueue.clear();
            if (result == null || result.equals("")) {
                return;
            }

            // Old items of all lists are dropped before parsing, so a reply fully replaces what
            // was queued.
            NotificationQueue.getInstance().clearAll();

            // A new random fetch time and today's date are stored before the status is checked, so
            // even a reply whose status is not ok counts as today's request until the else branch
            // below zeroes the date.
            SPHelperTemp.getInstance().setInt(REQ_DATE_RAND_KEY, randomFetchTime());
            SPHelperTemp.getInstance().setInt(REQ_DATE_KEY, Util.getCurrDate());

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                    jsonObject = jsonObject.getJSONObject("data");
                    // Reset first so that a reply without NextLoginTime lifts any delay set by an
                    // earlier reply.
                    NotificationQueue.getInstance().setDisableNext(0);

                    if (jsonObject.has("NextLoginTime")) {
                        NotificationQueue.getInstance().setDisableNext(jsonObject.getInt("NextLoginTime"));
                    }

                    if (jsonObject.has("SysAdvice")) {
                    	 JSONArray sysJsonArray = jsonObject.getJSONArray("SysAdvice");
                    	 parseSysAdvice(sysJsonArray);
                    }
                    if (jsonObject.has("Person")) {
                        JSONArray infoJsonArray = jsonObject.getJSONArray("Person");
                    	parsePersonNotices(infoJsonArray);
                    }
                    if (jsonObject.has("Operating")) {
                        JSONArray opJsonArray = jsonObject.getJSONArray("Operating");
                    	parseOperatingNotices(opJsonArray);
                    }
                    if (jsonObject.has("AppDown")) {
                        // optJSONArray yields null when the value is not an array, and
                        // parseAppAction treats null as an empty list.
                        JSONArray appDwnJsonArray = jsonObject.optJSONArray("AppDown");
                    	parseAppAction(appDwnJsonArray,"AppDown");
                    	
                    }
                    if (jsonObject.has("AppPage")) {
                        JSONArray appPageJsonArray = jsonObject.optJSONArray("AppPage");
                    	parseAppAction(appPageJsonArray,"AppPage");                 
                    }
                } else {
                    // A status other than ok zeroes the stored request date, undoing the date
                    // written above.
                    SPHelperTemp.getInstance().setInt(REQ_DATE_KEY, 0);
                }
            } catch (Exception e) {
            }
        }
        
        /**
         * Builds items for list 1 from app entries; the action string picks the layout and
         * anything other than AppDown or AppPage adds nothing. Items are added one by one, so
         * entries before a bad one stay queued when a missing key throws.
         */
        private void parseAppAction(JSONArray sysJsonArray, String action){
            int count;
           
            try {
                if(sysJsonArray == null) {
                    count = 0;
                }  else  {
                    count = sysJsonArray.length();
                }

                if(action.equalsIgnoreCase("AppDown")){
                    for (int i = 0;i< count; i++) {
                        // msg, fileName, actionUrl and packageName are required; getString throws
                        // when any is missing and the catch below ends the loop.
                        JSONObject tmp = (JSONObject) sysJsonArray.get(i);

                        String msg = tmp.getString("msg");
                        String fileName = tmp.getString("fileName");
                        String url = tmp.getString("actionUrl");
                        String packageName = tmp.getString("packageName");
                        String showName = tmp.optString("showName", "");
                        String appId = tmp.optString("id","");
                        String apkSize = tmp.optString("apkSize","");
                        String iconURL = tmp.optString("iconURL","");
                        String title = tmp.has("title")?tmp.getString("title"):"";
                        // The app fields are packed into a JSON string in mOther, and
                        // showNotification unpacks them into intent extras for action 7.
                        JSONObject temp = new JSONObject();
                        temp.put("PackageName",packageName);
                        temp.put("FileName",fileName);
                        temp.put("ShowName",showName);
                        temp.put("IconURL",iconURL);
                        temp.put("ApkSize",apkSize);
                        temp.put("Url",url);
                        temp.put("AppId",appId);
                        // Action 7 with the local SoftDown URL selects the download branch in
                        // showNotification.
                        NotificationItem item = new NotificationItem(title, msg, 7, "local://SoftDown");

                        item.mOther = temp.toString();
                        NotificationQueue.getInstance().addItem(1,item);
                    }
                }  else if(action.equalsIgnoreCase("AppPage")){
                    for (int i = 0;i< count; i++) {
                        JSONObject tmp = (JSONObject) sysJsonArray.get(i);

                        String msg = tmp.getString("msg");
                        String url = tmp.getString("actionUrl");
                        String title = tmp.has("title")?tmp.getString("title"):"";

                        JSONObject temp = new JSONObject();
                        temp.put("Url",url);

                        // Action 6 selects the branch in showNotification that passes only the Url
                        // extra.
                        NotificationItem item = new NotificationItem(title, msg, 6, "local://SoftPage");
                        item.mOther = temp.toString();

                        NotificationQueue.getInstance().addItem(1,item);
                    }
                }

            }catch (Exception ex){

            }
        }
        
        /**
         * Turns system advice entries into list 1 items. The list is stored only after the loop,
         * so one entry lacking msg, action, actionUrl, id or readFlg throws and drops all advice
         * in this reply.
         */
        private void parseSysAdvice(JSONArray sysJsonArray)
        {
           
            try {
            	int count;
                if(sysJsonArray == null) {
                    count = 0;
                }  else  {
                    count = sysJsonArray.length();
                }
 
	              
                LinkedList<NotificationItem> linkedSysList = new LinkedList<NotificationItem>();
                for (int i = 0;i< count; i++) {
                    JSONObject tmp = (JSONObject) sysJsonArray.get(i);
                    String msg = tmp.getString("msg");
                    String title = tmp.has("title")?tmp.getString("title"):"";
                    int action = tmp.getInt("action");
                    String actionURL = tmp.getString("actionUrl");
                    String NoticeID = tmp.getString("id");
                    String ReadFlg = tmp.getString("readFlg");
                    
                    NotificationItem item;
                    // Without a title the message moves into the title and the text stays empty,
                    // so the notification still has a visible heading.
                    if(title != null && !title.equals(""))
                    	item = new NotificationItem(title, msg, action, actionURL);
                    else
                    	item = new NotificationItem(msg, "", action, actionURL);
                    
                    linkedSysList.addLast(item);

                }

                if(linkedSysList.size() > 0 )
                    NotificationQueue.getInstance().putItems(1, linkedSysList);
                
                  
            } catch (Exception e) {
            }
        }
        
        /**
         * Turns personal entries into list 2 items, using the book name as the title. As with
         * advice, a missing key such as bookId or bookName throws and drops the whole list.
         */
        private void parsePersonNotices(JSONArray infoJsonArray)
        {
           
            try {
            	int count;
                if(infoJsonArray == null) {
                    count = 0;
                }  else  {
                    count = infoJsonArray.length();
                }
 
                LinkedList<NotificationItem> linkedPersonList = new LinkedList<NotificationItem>();
                for (int i = 0;i< count; i++) {
 
                    JSONObject tmp = (JSONObject) infoJsonArray.get(i);
                    String msg = tmp.getString("msg");
                    int action = tmp.getInt("action");
                    String actionURL = tmp.getString("actionUrl");
                    String NoticeID = tmp.getString("id");
                    String ReadFlg = tmp.getString("readFlg");
                    String BookID = tmp.getString("bookId");
                    String BookName = tmp.getString("bookName");
                    NotificationItem item = new NotificationItem(BookName, msg, action, actionURL);
                    linkedPersonList.addLast(item);
  
                }

                if(linkedPersonList.size() > 0 )
                {
                    NotificationQueue.getInstance().putItems(2, linkedPersonList);
                }
                  
            } catch (Exception e) {
            }
        }
        
        /**
         * Turns operating entries into list 3 items, with the same title fallback as
         * parseSysAdvice and the same all-or-nothing handling of a missing key.
         */
        private void parseOperatingNotices(JSONArray opJsonArray)
        {           
            try {
            	int count;
                if(opJsonArray == null) {
                    count = 0;
                }  else  {
                    count = opJsonArray.length();
                }
                LinkedList<NotificationItem> linkedOPList = new LinkedList<NotificationItem>();
                for (int i = 0;i< count; i++) {
                    JSONObject tmp = (JSONObject) opJsonArray.get(i);
                    String msg = tmp.getString("msg");
                    int action = tmp.getInt("action");
                    String actionURL = tmp.getString("actionUrl");
                    String NoticeID = tmp.getString("id");
                    String ReadFlg = tmp.getString("readFlg");
                    String title = tmp.has("title")?tmp.getString("title"):"";
                    NotificationItem item;
                    if(title != null && !title.equals(""))
                    	item = new NotificationItem(title, msg, action, actionURL);
                    else
                    	item = new NotificationItem(msg, "", action, actionURL);
                    
                    linkedOPList.addLast(item);
               
                }


                if(linkedOPList.size() > 0 )
                    NotificationQueue.getInstance().putItems(3, linkedOPList);
                
      
                	
            } catch (Exception e) {
            }
        }
    }

    /**
     * Time of day as milliseconds after midnight; for example 3:20 gives 10,800,000 + 1,200,000 =
     * 12,000,000.
     */
    private int toMillis(int hour, int minutes) {
        return ((hour * 60 * 60 * 1000) + (minutes * 60 * 1000));
    }

    /**
     * Picks a random time between 01:01:00 and 06:59:59 and returns it as milliseconds after
     * midnight, seconds dropped. Both bounds are parsed in the same default time zone, so getHours
     * and getMinutes give back a local hour from 1 to 6.
     */
    private int randomFetchTime() {
        int hour = 0;
        int minutes = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            Date begin = format.parse("01:01:00");
            Date end = format.parse("06:59:59");
            if(begin.getTime() >= end.getTime()) {
                throw new Exception(); 
            }
            long date = randomBetween(begin.getTime(), end.getTime());
            Date time=new Date(date);
            hour = time.getHours();
            minutes = time.getMinutes();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hour 0 here means the parse path failed, so a fallback picks hour 1 to 6 and minute 1 to
        // 58 directly.
        if(hour == 0) {
            Random mRandom = new Random();
            hour = 1 + mRandom.nextInt(6);
            minutes = 1 + mRandom.nextInt(58);
        }
        return toMillis(hour, minutes);
    }

    private static long randomBetween(long Begin,long End){  
	     // Math.random is in [0, 1), so the sum lies from Begin up to just below End; the check
	     // below retries when it lands on an endpoint.
	     long rtn=Begin+(long)(Math.random()*(End-Begin));  
	     //如果返回的是开始时间和结束时间，则递归调用本函数查找随机值  
	     if(rtn==Begin || rtn==End){  
	             return randomBetween(Begin,End);  
	     }  
	     return rtn;  
	}

    public NoticeManager(Context ctx) {
        this.context = ctx;
        taskQueue = new LinkedList<NoticeFetchTask>();
        resetLastCheckTime();
    }

    private void resetLastCheckTime() {
        lastCheckTime = -1;
    }

    /**
     * Takes the head task off the queue before starting it, so the same thread is never started
     * twice.
     */
    public synchronized void runNextTask() {
        if (!taskQueue.isEmpty()) {
            NoticeFetchTask task = taskQueue.poll();
            if (null != task) {
                task.execute();
            }
        }
    }

    /**
     * Shows queued notices, at most one per list, and then checks whether a new fetch is due.
     */
    public synchronized void executeNotice() {

        try {
            if (NotificationQueue.getInstance().hasAnyItems()) {
                LOG.I("LOG", "-------onExcuteNotice-----");
                // Passes at most once an hour, so each slot shows at most one notice per hour.
                if (isInTimeWindow()) {
                	NotificationItem item_op = NotificationQueue.getInstance().pollItem(3);
                	NotificationItem item_sy = NotificationQueue.getInstance().pollItem(1);
                	if (item_op != null && !item_op.equals("")) {
                    	// mID is the notification id and PendingIntent request code; the fixed ids
                    	// 3, 2 and 1 give each list its own slot, and a new notice replaces the
                    	// previous one in the same slot.
                    	item_op.mID = 3;
                    	showNotification(item_op);
                    	NotificationQueue.getInstance().removeItem(3, item_op);
                	}
                	// Shown between the operating and system items, so one call can post up to
                	// three notifications.
                	showUpdateNotice();	
                	
                	if (item_sy != null && !item_sy.equals("")) {
                    	item_sy.mID = 1;
                    	showNotification(item_sy);
                    	NotificationQueue.getInstance().removeItem(1, item_sy);
                	}
                    	
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // Runs even when showing failed, so fetching does not depend on the display step.
        checkAndFetch();
    }


    private void checkAndFetch() {
        // A new fetch is queued only when one is due, none is pending and every list is empty, so
        // unshown notices are never overwritten.
        if (isFetchDue() && taskQueue.isEmpty() && !NotificationQueue.getInstance().hasAnyItems()) {
            NoticeFetchTask task = new NoticeFetchTask();
            taskQueue.addFirst(task);
        }
        if (!taskQueue.isEmpty()) {
            runNextTask();
        }
    }

    public synchronized void setNotificationManager(NotificationManager nm) {
        notificationManager = nm;
    }

    /**
     * Decides whether the daily fetch may run now. Besides the delay check, it needs a stored
     * request date that is not today and a current time of day later than the stored random time.
     */
    private boolean isFetchDue() {
        boolean isDue = false;
        int reqDate = SPHelperTemp.getInstance().getInt(REQ_DATE_KEY, 0);
        // No fetch when a server-given delay is set and the delay plus the last request date lies after today
        if (NotificationQueue.getInstance().getDisableNext() != 0
                && NotificationQueue.getInstance().getDisableNext() + reqDate > Util.getCurrDate()) {
            return isDue;
        }
        Date loc = new Date();
        int hour = loc.getHours();
        int minutes = loc.getMinutes();

        boolean isToday = Util.isToday(reqDate);

        if (!isToday) {
            // Holds the current time of day in milliseconds after midnight, as toMillis gives it.
            int weekofYear = toMillis(hour, minutes);
            int reqRandTime = SPHelperTemp.getInstance().getInt(REQ_DATE_RAND_KEY, 0);
            // A stored time below 10 is taken as unset: the current time is stored instead and
            // this call reports not due, so the fetch happens on a later call that day.
            if(reqRandTime < 10) {
            	SPHelperTemp.getInstance().setInt(REQ_DATE_RAND_KEY, weekofYear);
            } else if (weekofYear > reqRandTime) {
                isDue = true;
            }
        }

        return isDue;
    }

    /**
     * Shows list 2 in slot 2. All update notices are merged into one notification; with none, one
     * other personal notice is shown alone.
     */
    private void showUpdateNotice() {
    	try{
        LinkedList<NotificationItem> list = NotificationQueue.getInstance().getItems(2);
        int count = 0;
        if(list != null){
            count = list.size();
        }
        LinkedList<NotificationItem> tmpList = new LinkedList<NotificationItem>();
        for(int i = 0;i< count; i++){
            NotificationItem tmp = list.get(i);
            // action 5: book update notice
            if(tmp.mAction == 5)
                tmpList.add(tmp);
        }
        // Example: three update items give a title with the count 3 filled into the string
        // resource, and their messages joined with spaces as the text.
        if(tmpList.size() >0 )
        {
			StringBuffer msgBuffer = new StringBuffer();
			for (int i = 0; i < tmpList.size(); i++) {
				NotificationItem t = tmpList.get(i);
				msgBuffer.append(t.mMsg+" ");
			}
            String temp = APP.getString(R.string.hava_update_book);
            temp = String.format(temp,Integer.valueOf(tmpList.size()));
            // Action 5 makes showNotification open WelcomeActivity with the local
            // CheckUpdateOnline URI.
            NotificationItem item = new NotificationItem(temp, msgBuffer.toString(), 5, "local://CheckUpdateOnline");
            item.mID = 2;
            showNotification(item);
            // Only the merged update items are removed; other personal notices remain in list 2
            // for later runs.
            NotificationQueue.getInstance().removeItems(2, tmpList);
        }else{
            NotificationItem ni = NotificationQueue.getInstance().pollItem(2);
            if (ni != null) {
                ni.mID = 2;
                showNotification(ni);
            }
        }
    	}catch (Exception e) {
		}
    	
    }
    
    /**
     * Posts one notification when push is enabled and the daily limit check passes. The item's
     * action picks the intent: an external view for 2, and WelcomeActivity with the action URL as
     * data for 1 and 3 to 7, plus extras for 1, 6 and 7.
     */
    private void showNotification(NotificationItem item) {
       
    	try {
            if(PushHelper.isPushEnabled()) {
            	if( PushHelper.checkDailyPushLimit()&& item != null) {
                    Intent intent = null;
                    Uri uri;
                    // An action outside 1 to 7 leaves the intent null.
                    switch (item.mAction) {
                    case 2:
                        // open the link in an external viewer
                        uri = Uri.parse(item.mActionURL);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        break;
                    case 1:
                        // NaviIndex 0 is the only extra added for action 1.
                        intent = new Intent(context, WelcomeActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("NaviIndex", 0);
                        intent.putExtras(bundle);
                        uri = Uri.parse(item.mActionURL);
                        intent.setData(uri);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        uri = Uri.parse(item.mActionURL);
                        intent = new Intent(context, WelcomeActivity.class);
                        intent.setData(uri);
                        break;
                    case 6:
                        uri = Uri.parse(item.mActionURL);
                        intent = new Intent(context, WelcomeActivity.class);
                        intent.setData(uri);
                        Bundle taskBundle = new Bundle();
                        try {
                            // A bad mOther JSON leaves the intent without extras but still posts
                            // the notification.
                            JSONObject object = new JSONObject(item.mOther);
                            String url = object.getString("Url");
                            taskBundle.putString("URL", url);
                            taskBundle.putInt("Action", 6);
                            intent.putExtras(taskBundle);
                        } catch (Exception e) {
                        }
                        break;

                    case 7:
                        uri = Uri.parse(item.mActionURL);
                        try {
                            intent = new Intent(context, WelcomeActivity.class);
                            Bundle tBundle = new Bundle();
                            intent.setData(uri);
                            // These keys match those written by parseAppAction; only Url is
                            // required, and the rest default to empty.
                            JSONObject object = new JSONObject(item.mOther);
                            tBundle.putString("URL",object.getString("Url"));


                            tBundle.putString("FileName",object.optString("FileName",""));
                            tBundle.putString("PackageName",object.optString("PackageName",""));
                            tBundle.putString("ShowName",object.optString("ShowName",""));
                            tBundle.putString("IconURL",object.optString("IconURL",""));
                            tBundle.putString("ApkSize",object.optString("ApkSize",""));
                            tBundle.putString("Id",object.optString("AppId",""));


                            tBundle.putInt("Action", 7);
                            intent.putExtras(tBundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LOG.E("noticeTest", "AccountService.ACTION_APP_DOWN Exception");
                        }
                        break;
                    default:
                        break;
                    }

                    // The request code is the notification id, and the extras of a reused
                    // PendingIntent are replaced with the current ones.
                    PendingIntent contentIntent = PendingIntent.getActivity(context,item.mID, intent,PendingIntent.FLAG_UPDATE_CURRENT);
                    int flags ;
                    // The defaults value 1 is Notification.DEFAULT_SOUND, so sound is used only
                    // when the push time is allowed; otherwise the notice posts silently.
                    if (!PushHelper.isPushTimeAllowed()) {
                        flags = 0;
                    }else {
                         flags = 1;
                    }
                    
                    Notification n = new NotificationCompat.Builder(context)
                            .setSmallIcon(Util.getNotificationIconId())
                            .setContentTitle(item.mTitle)
                            .setContentText(item.mMsg)
                            .setContentIntent(contentIntent)
                            .setTicker(item.mTitle)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setDefaults(flags)
                            .setChannelId(PushNotificationChannels.ensureChannel(1))
                            .build();

                    // The ticker, first set to the title, is replaced by the message when one
                    // exists.
                    if (!TextUtils.isEmpty(item.mMsg)) {
                        n.tickerText = item.mMsg;
                    }

                    // Cancelling first makes a notice in the same slot post again instead of only
                    // updating the old one.
                    notificationManager.cancel(item.mID);
                    notificationManager.notify(item.mID, n);
                }
            }
    	}catch (Exception e) {
    		e.printStackTrace();
    	}  
    }



    /**
     * getHours returns 0 to 23, which always falls inside 0 to 24, so the hourly throttle is what
     * limits calls. A passing call stores the current time, so a second call within 3,600,000 ms
     * fails.
     */
    private boolean isInTimeWindow() {
        boolean suitable = false;

        int startHour = 0;

        int endHour = 24;

        Date loc = new Date();
        int currHours = loc.getHours();

        if (currHours >= startHour && currHours <= endHour) {
            suitable = true;
        }

        // at most one run per hour
        if (suitable) {
            if (System.currentTimeMillis() - lastCheckTime >= 60 * 60 * 1000) {
                lastCheckTime = System.currentTimeMillis();
            } else {
                suitable = false;
            }
        }
        return suitable;
    }
}
