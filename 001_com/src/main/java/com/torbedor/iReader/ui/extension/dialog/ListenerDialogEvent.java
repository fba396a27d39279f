/*
 * Declares one dialog callback and two integer event codes, default and cancel.
 */
package com.torbedor.iReader.ui.extension.dialog;

public interface ListenerDialogEvent {
    public static final int EVENT_DEFAULT = 1;
    public static final int EVENT_CANCEL = 2;


    public void onEvent(int clickID, Object clickView, Object tag, int which);
}
