/*
 * Callback that receives a view together with a boolean checked state.
 */
package com.torbedor.iReader.View.box.listener;

import android.view.View;

public interface ListenerCheck {
    public void onCheck(View view, boolean isCheck);

}
