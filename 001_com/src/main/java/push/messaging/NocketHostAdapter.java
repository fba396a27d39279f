/*
 * Adapts the app to the push client's PushHost interface. It supplies the application context,
 * Device's port, server address and device id, and the account user name as product id. Reported
 * events go to PushManager alias registration and registered threads to the crash handler.
 */
package push.messaging;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.ui.view.widget.ToastHelper;

import push.message.PushHost;

public class NocketHostAdapter implements PushHost {
    @Override
    public Context getContext() {
        return IreaderApplication.getInstance();
    }

    /**
     * Initialises Device and the account singleton, whose values the getters below return.
     */
    @Override
    public void init() {
        Device.init();
        Account.getInstance().init(getContext(), null);
    }

    @Override
    public String getProductId() {
        // Read on each call, so it follows whichever account is current.
        return Account.getInstance().getUserName();
    }

    @Override
    public int getPort() {
        return Device.getPort();
    }

    @Override
    public String getServerAddress() {
        return Device.getServerAddress();
    }

    @Override
    public String getDeviceId() {
        return Device.getDeviceId();
    }

    @Override
    public void reportEvent(String tagType,String value, int pushType,String deviceToken) {
        // Nothing is logged here; all four values are forwarded unchanged as an alias
        // registration.
        PushManager.getInstance().registerAlias(tagType, value, pushType, deviceToken);
    }

    @Override
    public String getVersionName() {
        return PATH.getBackupDir() + ".nocket_device" + "com.example.reader.app".hashCode();
    }

    @Override
    public String getChannelId() {
        return URL.URL_NOCKET_TOKEN;
    }

    @Override
    public boolean isDebug() {
        // Read from the temporary preferences store, with true as the default.
        return SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
    }

    @Override
    public void registerThread(Thread thread) {
        // Each thread the push client registers is passed to the crash handler's wrapIgnoreThread.
        CrashHandler.getInstance().wrapIgnoreThread(thread);
    }

    @Override
    public void setUserId(final String text){
        //切到主线程弹出toast
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showText(text);
            }
        });
    }
}
