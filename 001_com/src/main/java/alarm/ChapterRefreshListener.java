/*
 * Alarm listener that moves the chapter-update check onto the thread pool, so the alarm callback
 * returns at once; it clears the subscription-status request flag before checking updates.
 */
package alarm;

import com.torbedor.iReader.read.chap.ChapterUpdateChecker;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;

/**
 * 定时检测章节列表更新
 *
 */
public class ChapterRefreshListener implements AlarmLooper.OnAlarmLoopListener {

    @Override
    public void onAlarm() {
        ThreadPoolHelper.execute(new Runnable() {

            @Override
            public void run() {
                //去掉当前的订阅状态请求
                ChapterUpdateChecker.getInstance().setCanRequestListenUpdate(false);
                //轮询所有的收藏,检测更新
                ChapterUpdateChecker.getInstance().checkUpdate();
            }
        });
    }
}
