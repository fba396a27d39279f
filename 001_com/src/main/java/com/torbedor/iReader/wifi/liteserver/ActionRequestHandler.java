/*
 * Sends any request that carries a doAction query parameter to an action class found by that name,
 * and writes the action's result as JSON.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.net.Uri;

import com.torbedor.iReader.wifi.action.AbsAction;

/**
 * 传书客户端的请求：?doAction=动作名，动作名即 com.torbedor.iReader.wifi.action 下的类名
 */
public class ActionRequestHandler extends RequestHandler {

    @Override
    public boolean canHandle(String url) {
        return Uri.parse(url).getQueryParameter("doAction") != null;
    }

    @Override
    public void handle(String url, HttpContext context) throws Exception {
        String name = Uri.parse(url).getQueryParameter("doAction");
        // The class must exist in that package, extend AbsAction and have a public no-argument
        // constructor; otherwise the exception propagates out of handle.
        AbsAction action = (AbsAction) Class.forName(AbsAction.class.getPackage().getName() + "." + name).newInstance();
        writeAction(context, action.execute(url, context));
    }
}
