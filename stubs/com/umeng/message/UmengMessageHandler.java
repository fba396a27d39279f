// Stand-in for the Umeng push SDK's UmengMessageHandler (not served by any registry): receives the
// messages that PushAgent hands to it.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }
}
