/*
 * Adds state code 5, used for chapters that need payment, to the codes inherited from PlayerState.
 */
package com.torbedor.iReader.voice.media;

public class FeeState extends PlayerState
{
    public static final int STATE_FEE_TASKER = 5;// 扣费章节状态
}
