// Stand-in for the taobao accs SDK's ChannelService (not served by any registry): the SDK's
// connection service; there is no accs server here, so it has no work and stops at once.
package com.taobao.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChannelService extends Service {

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
