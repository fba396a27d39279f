/*
 * Declares one callback that receives the View whose status changes.
 */
package com.torbedor.iReader.cloud3.vo;

import android.view.View;

public interface IAlreBexStatus {
    void onEventChangeStatus(View view);
}
