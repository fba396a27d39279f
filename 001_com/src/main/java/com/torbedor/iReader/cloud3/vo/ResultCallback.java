/*
 * Reports either a list of results or an int code.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.ArrayList;

/**
 * 云同步任务的结果回调：成功时回调结果列表，否则回调结果码
 */
public interface ResultCallback {
    void onResultList(ArrayList result);

    void onResultCode(int code);
}
