/*
 * Constants for the ad module. The int and String code arrays here are what setupAdManager hands
 * to AdManager as its supported platforms, ad types and positions. The schedule action is the
 * broadcast on which DaemonReceiver asks AdManager to request a new ad schedule.
 */
package com.torbedor.iReader.ad;

public class AdConfig {

    public static final int  STATE_ZERO = 0;
    public static final int  STATE_ONE = 1;
    public static final int TYPE_CODE_SIX = 6;
    public static final int TYPE_CODE_TWENTY_NINE = 29;
    public static final int[] STATES = {STATE_ZERO,STATE_ONE};
    public static final int[] TYPE_CODES ={TYPE_CODE_SIX,TYPE_CODE_TWENTY_NINE};
    public static final String TYPE_CODE_SIX_STR = "6";
    public static final String[] TYPE_CODES_STR = {TYPE_CODE_SIX_STR};
    public static final String TYPE_CODE_FOUR = "4";



    //  定时器广播Action
    public static final String ACTION_SCHEDULE_UPDATE = "com.torbedor.ad.schedule.update";

    public static final int DEFAULT_INTERVAL_MINUTES = 60;

}
