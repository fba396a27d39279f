/*
 * Stand-in for the payeco plugin's PayecoPluginPayCallBack: how a payeco payment reports back.
 */
package com.payeco.android.plugin;

public interface PayecoPluginPayCallBack {
    void callBack(String result, String errCode, String errMsg);
}
