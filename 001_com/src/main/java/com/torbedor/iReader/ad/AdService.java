/*
 * Started service that owns one AdScheduleManager. onCreate loads the tasks and runs a first
 * check. Each start command then either runs another check or updates one task's interval,
 * depending on the action AdLaunchHelper put in the intent. Binding is not supported.
 */
package com.torbedor.iReader.ad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AdService extends Service {

    private AdScheduleManager scheduler;

    @Override
    public void onCreate() {
        super.onCreate();
        scheduler = new AdScheduleManager();
        scheduler.load(getApplicationContext());
        scheduler.checkAndTrigger(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action runs a plain check; with START_STICKY, a restart after
        // the process is killed can deliver a null intent.
        if (intent == null || intent.getAction() == null) {
            // 没有指定action时，检查所有任务是否需要触发
            if (scheduler != null) {
                scheduler.checkAndTrigger(getApplicationContext());
            }
        } else {
            String action = intent.getAction();
            if (action != null && action.equals(AdLaunchHelper.ACTION_UPDATE_TASK_TIME)) { // 更新定时任务间隔
                if (scheduler != null) {
                    String name = intent.getStringExtra("name");
                    // When the extra is missing, the interval defaults to 2880 minutes, which
                    // passes updateInterval's 60-minute minimum.
                    int interval = intent.getIntExtra("interval", 2880);
                    // 更新任务的触发间隔
                    scheduler.updateInterval(getApplicationContext(), name, interval);
                }
            } else if (action != null && action.equals(AdLaunchHelper.ACTION_TASK_TRIGGER)) { // 立刻执行一次任务定时器检索
                if (scheduler != null) {
                    scheduler.checkAndTrigger(getApplicationContext());
                }
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // reloads the tasks and checks them again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any bind attempt throws, so clients can only start or stop the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
