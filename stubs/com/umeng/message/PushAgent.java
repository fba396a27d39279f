// Stand-in for the Umeng push SDK's PushAgent (not served by any registry). There is no Umeng
// server here: register() gives this device a token of its own (kept in the app's preferences),
// enable()/disable() switch delivery, and deliver() hands a message to the handler the app set,
// as the SDK does when a message arrives.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private UmengMessageHandler messageHandler;
    private boolean enabled = true;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void register(IUmengRegisterCallback callback) {
        SharedPreferences sp = context.getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE);
        String token = sp.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_token", token).apply();
        }
        // The callback runs before register returns and never gets onFailure; the Umeng SDK
        // registers over the network and answers later, with either result.
        if (callback != null) {
            callback.onSuccess(token);
        }
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean deliver(UMessage message) {
        if (!enabled || messageHandler == null) {
            return false;
        }
        messageHandler.dealWithCustomMessage(context, message);
        return true;
    }
}
