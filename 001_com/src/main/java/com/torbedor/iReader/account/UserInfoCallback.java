/*
 * Listener told on start, then given a network flag and a Bundle; the interface also declares six
 * string key constants.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;

public interface UserInfoCallback
{
    final static String KEY_ERRNO = "errno";
    final static String KEY_ERRMSG = "errmsg";
    final static String KEY_NICK = "nick";
    final static String KEY_AVATAR = "avatar";
    final static String KEY_SEX = "sex";
    final static String KEY_PHONE = "phone";

    void onStart();

    void onResult(boolean netConnected, Bundle userInfo);
}
