/*
 * Takes the keyboard's place on screen: showSoftKeyboard hides the real input method and, when a
 * keyboard height is known, sizes this panel to it and shows it; hideSoftKeyboard removes it. The
 * height comes from ZyEditorHelper and is kept between calls, and multi-window mode keeps the
 * panel hidden.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * A panel as tall as the soft keyboard, shown in the keyboard's place while the keyboard is away
 * (e.g. while another panel is chosen), so the layout above it does not jump.
 */
public class ViewSoftKeyboard extends FrameLayout {

    private EditText mEditText;
    private int mKeyboardHeight;
    private boolean mMultiWindow;

    public ViewSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden, taking no room until showSoftKeyboard.
        setVisibility(GONE);
    }

    public void setEditText(EditText editText) {
        mEditText = editText;
    }

    /** Reads the keyboard height last measured by the editor. */
    public void refreshKeyboardHeight() {
        int height = ZyEditorHelper.getKeyboardHeight();
        // A height of 0 or less is ignored, so the last good measurement stays in use.
        if (height > 0) {
            mKeyboardHeight = height;
        }
    }

    /** In a split window the keyboard does not push the window: no space is kept. */
    public void onMultiWindowChanged(boolean multiWindow) {
        mMultiWindow = multiWindow;
        if (multiWindow) {
            setVisibility(GONE);
        }
    }

    /** Hides the input method and keeps its height with this panel. */
    public void showSoftKeyboard() {
        if (mEditText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without an edit text no input method is hidden, but the panel is still sized and
            // shown.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        refreshKeyboardHeight();
        // With no known height or in a split window the panel's visibility is left unchanged.
        if (mMultiWindow || mKeyboardHeight <= 0) {
            return;
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Layout params are replaced only when the height differs, avoiding a needless layout
        // pass; without params the panel is shown at its current size.
        if (lp != null && lp.height != mKeyboardHeight) {
            lp.height = mKeyboardHeight;
            setLayoutParams(lp);
        }
        setVisibility(View.VISIBLE);
    }

    /** Gives the space back (the input method or nothing takes it). */
    public void hideSoftKeyboard() {
        setVisibility(GONE);
    }
}
