// Stand-in for the Umeng push SDK's UmengMessageIntentReceiverService (not served by any registry): the SDK's background
// service; here it has no work and stops at once.
package com.umeng.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UmengMessageIntentReceiverService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
