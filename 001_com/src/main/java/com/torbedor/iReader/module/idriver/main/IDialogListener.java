/*
 * Single cancel callback for a dialog, carrying an untyped object.
 */
package com.torbedor.iReader.module.idriver.main;

public interface IDialogListener {
    public void onCancel(Object obj);
}
