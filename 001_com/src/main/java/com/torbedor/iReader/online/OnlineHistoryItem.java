/*
 * A plain holder whose only state is the public info string.
 */
package com.torbedor.iReader.online;

/**
 * One entry of the online browsing history (table history).
 */
public class OnlineHistoryItem {
    public String info;
}
