/*
 * Sink for info and error messages, each with a tag.
 */
package com.torbedor.net;

// Logging hook for the network layer.
public interface HttpLogger {
    public void info(String tag, String msg);
    public void error(String tag, String msg);
}
