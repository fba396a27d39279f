/*
 * Configures AudioNotificationServiceBase for subscription audio: notification id 1, intent
 * actions for showing, updating and clearing the notification, the media play and exit actions,
 * and SubscribeDetailActivity as the activity class. Unlike VoiceService, it supplies no
 * stop-foreground or refresh action and returns null for both.
 */
package com.torbedor.iReader.service;

import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;

public class SubscribeService extends AudioNotificationServiceBase {
    
    /**
     * Returned by getCurrentId. It differs from VoiceService's id of 2.
     */
    public static final int notificationType = 1;
    
    public static final String showNotificationAction  = "com.torbedor.ireader.subscribe.shownotification";
    public static final String updateNotificationAction   = "com.torbedor.ireader.subscribe.updatenotification";
    public static final String clearNotificationAction  = "com.torbedor.ireader.subscribe.clearnotification";
    
    @Override
    public int getCurrentId() {
        return notificationType;
    }

    @Override
    public String getActionStart() {
        return showNotificationAction;
    }

    /**
     * Null here, whereas VoiceService returns its own stop-foreground action.
     */
    @Override
    public String getActionStopForeground() {
        return null;
    }

    @Override
    public String getActionRefresh() {
        return null;
    }

    @Override
    public String getActionUpdateStatus() {
        return updateNotificationAction;
    }

    @Override
    public String getActionStop() {
        return clearNotificationAction;
    }

    @Override
    public Class getActivityClass() {
        return SubscribeDetailActivity.class;
    }

    @Override
    public String getActionPauseToggle() {
        return "com.torbedor.iReader.subscribe.media.play";
    }

    @Override
    public String getActionClose() {
        return "com.torbedor.iReader.subscribe.media.exit";
    }

}
