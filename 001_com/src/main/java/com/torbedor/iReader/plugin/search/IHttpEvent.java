/*
 * Receives the outcome of an HTTP request: its data on success, or a code and message on failure.
 */
package com.torbedor.iReader.plugin.search;

/**
 * A plug-in's callback for PluginRely.startHttpGet: the text answer, or an error code and message.
 */
public interface IHttpEvent {

    void onHttpEventSuccess(Object data);

    void onHttpEventError(int code, String msg);
}
