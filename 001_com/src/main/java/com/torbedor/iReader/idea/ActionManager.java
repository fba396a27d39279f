/*
 * Names the action strings for in-process broadcasts and exposes one process-wide ActionObservable
 * through static methods, so senders and receivers meet without a Context. Receivers register with
 * an IntentFilter listing these actions, and each send is matched against those filters.
 */
package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;

public class ActionManager {
    /**
     * Receivers match by exact string through IntentFilter.hasAction, so a constant's value, not
     * its name, decides delivery.
     */
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    public static final String ACTION_SHOW_JS_PUSH_DIALOG = "ACTION_SHOW_JS_PUSH_DIALOG";
    public static final String ACTION_INIT_AD = "ACTION_INIT_AD";
    public static final String ACTION_WIFI_SERVER_EXIT = "ACTION_WIFI_SERVER_EXIT";
    public static final String ACTION_WIFI_CLIENT_EXIT = "ACTION_WIFI_CLIENT_EXIT";
    public static final String ACTION_WIFI_RECEIVE_FILE = "ACTION_WIFI_RECEIVE_FILE";
    public static final String ACTION_WIFI_RECEIVE_FILELIST = "ACTION_WIFI_RECEIVE_FILELIST";
    public static final String ACTION_WIFI_SENDING = "ACTION_WIFI_SENDING";
    public final static String ACTION_WIFI_SENDING_PROGRESS = "ACTION_WIFI_SENDING_PROGRESS";
    public final static String ACTION_WIFI_SENDING_STATUS = "ACTION_WIFI_SENDING_STATUS";
    public final static String ACTION_WIFI_SENDING_LAST_FAIL = "ACTION_WIFI_SENDING_LAST_FAIL";
    public final static String ACTION_WIFI_SENDING_DUMPEPUB = "ACTION_WIFI_SENDING_DUMPEPUB";
    public final static String ACTION_WIFI_SENDING_DATACHANGED = "ACTION_WIFI_SENDING_DATACHANGED";
    public static final String ACTION_BATCH_DOWNLOAD_ADD_BOOKSHELFT = "action_batch_download_add_bookshelf";
    public static final String ACTION_BATCH_DOWNLOAD_CHECK = "action_batch_download_check";
    public static final String ACTION_BATCH_DOWNLOAD_ASSET = "action_batch_download_query_asset";
    public static final String ACTION_DEL_IDEA = "action_delete_idea";
    public static final String ACTION_CARTOON_CHECK = "action_cartoon_check";
    public static final String ACTION_PLUGIN_INFO = "action_plugin_info";
    public static final String ACTION_PLUGIN_DOWNLOAD = "action_plugin_download";
    public static final String ACTION_PLUGIN_INSTALL = "action_plugin_install";

    /**
     * This instance is static and shared by every caller. It holds receivers only through weak
     * references, so a receiver kept alive by nothing else can be collected and stop receiving.
     */
    private static ActionObservable observable = new ActionObservable();

    /**
     * Throws IllegalArgumentException for a null receiver or filter, and IllegalStateException if
     * the same receiver is already registered.
     */
    public static void registerBroadcastReceiver(ActionObservable.ActionReceiver observer, IntentFilter filter) {
        observable.registerBroadcastReceiver(observer, filter);
    }

    public static void unregisterBroadcastReceiver(ActionObservable.ActionReceiver observer) {
        observable.unregisterBroadcastReceiver(observer);
    }

    public static void unregisterAll() {
        observable.unregisterAll();
    }

    /**
     * Delivers to matching receivers in descending filter priority and returns true if one calls
     * abortBroadcastImp, which stops delivery to the rest.
     */
    public static boolean sendOrderedBroadcast(Intent intent) {
        return observable.sendOrderedBroadcast(intent);
    }

    /**
     * Delivers to every matching live receiver in map order, passing a null Context.
     */
    public static void sendBroadcast(Intent intent) {
        observable.sendBroadcast(intent);
    }
}
