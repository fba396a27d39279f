/*
 * Base class for the wifi-transfer HTTP actions: each subclass turns a request into an
 * ActionResponse, starting from code 0 and message "success", and posts UI-side work through a
 * main-looper Handler.
 */
package com.torbedor.iReader.wifi.action;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpContext;

public abstract class AbsAction {

    protected int code = 0;
    protected String message = "success";
    protected Handler handler = new Handler(Looper.getMainLooper());

    public abstract ActionResponse execute(String uri, HttpContext httpContext) throws Exception;
}
