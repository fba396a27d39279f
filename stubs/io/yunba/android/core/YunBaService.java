// Stand-in for the Yunba push SDK's YunBaService (not served by any registry): the SDK's
// connection service; there is no Yunba server here, so it has no work and stops at once.
package io.yunba.android.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class YunBaService extends Service {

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
