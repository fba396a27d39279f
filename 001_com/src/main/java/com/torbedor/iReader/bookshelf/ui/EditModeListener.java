/*
 * Callback pair fired when an edit mode starts and when it finishes.
 */
package com.torbedor.iReader.bookshelf.ui;

public interface EditModeListener {

    void onStart();

    void onFinish();

}
