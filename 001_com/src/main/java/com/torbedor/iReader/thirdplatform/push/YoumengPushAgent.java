/*
 * Adapts the Umeng push SDK to the app's PushAgent base. startPush enables the SDK and registers
 * the device, and a successful registration hands over to PushManager.checkPushCid. registerCid
 * only marks the agent as registered. The flag is static and volatile, so every instance and
 * thread sees one value. stopPush disables the SDK and clears the flag, and a failed registration
 * clears it too.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

import com.torbedor.iReader.tools.LOG;
import com.umeng.message.IUmengRegisterCallback;

/**
 * The Umeng push: its messages go to UmengPushMessageHandler; once the device has its token, the
 * app's cid is bound to the account (registerCid / PushManager.registerAlias, pf 1).
 */
public class YoumengPushAgent extends PushAgent {

    private static final String TAG = "YoumengPushAgent";

    private static volatile boolean registered;

    @Override
    public void onApplicationCreate(Context context) {
        // The handler is set at application creation as well as in startPush, so it is in place
        // before startPush runs.
        com.umeng.message.PushAgent.getInstance(context).setMessageHandler(UmengPushMessageHandler.getInstance());
    }

    @Override
    public void startPush(final Context context) {
        com.umeng.message.PushAgent agent = com.umeng.message.PushAgent.getInstance(context);
        agent.setMessageHandler(UmengPushMessageHandler.getInstance());
        agent.enable();
        agent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                LOG.I(TAG, "register " + deviceToken);
                // The device token is only logged. The registered flag is not set here but when
                // registerCid is called.
                PushManager.getInstance().checkPushCid();
            }

            @Override
            public void onFailure(String code, String desc) {
                LOG.E(TAG, "register failed " + code + " " + desc);
                onYoumengResult(false);
            }
        });
    }

    @Override
    public void stopPush(Context context) {
        com.umeng.message.PushAgent.getInstance(context).disable();
        registered = false;
    }

    @Override
    public void registerCid(Context context, String cid) {
        // The cid itself is not used; any call counts as success.
        onYoumengResult(true);
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    public void onYoumengResult(boolean success) {
        registered = success;
    }

    @Override
    public String getAliasId() {
        // The alias id is the Umeng app key from PushHelper, the same for every user.
        return PushHelper.getUmengAppKey();
    }

    @Override
    public String getPushName() {
        return "youmeng";
    }

    @Override
    public int getPushType() {
        // Type 1 identifies this agent to the push layer.
        return 1;
    }
}
