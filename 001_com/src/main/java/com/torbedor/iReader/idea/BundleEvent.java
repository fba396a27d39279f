/*
 * Wraps a replaceable Bundle together with a handled flag that markHandled sets and nothing in
 * this class clears.
 */
package com.torbedor.iReader.idea;

import android.os.Bundle;

/**
 * bundle事件封装成对象。
 */
public class BundleEvent {
    private Bundle bundle; // 原始事件
    private boolean handled;

    public BundleEvent(Bundle bd) {
        this.bundle = bd;
    }

    public boolean isHandled() {
        return handled;
    }

    public void markHandled() {
        handled = true;
    }

    public void setBundle(Bundle bd) {
        this.bundle = bd;
    }

    public Bundle getBundle() {
        return this.bundle;
    }
}
