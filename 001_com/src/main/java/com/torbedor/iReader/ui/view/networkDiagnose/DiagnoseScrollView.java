/*
 * A ScrollView that refuses touch scrolling while the ShaderRotateView handed to it reports that
 * it is running. Both the intercept handler and the touch handler check isDiagnosing, so during
 * that time neither a drag over children nor a drag on the view itself scrolls. With no radar set,
 * it scrolls normally.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scroll view of the diagnosis results: it does not scroll while the radar handed to it still
 * turns, that is while the checks are running and the rows change.
 */
public class DiagnoseScrollView extends ScrollView {
    private ShaderRotateView shaderRotateView;

    public DiagnoseScrollView(Context context) {
        super(context);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShaderRotateView(ShaderRotateView view) {
        shaderRotateView = view;
    }

    private boolean isDiagnosing() {
        return shaderRotateView != null && shaderRotateView.isRunning();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets children still receive the touch while the scroll view does not
        // take over the drag.
        return !isDiagnosing() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isDiagnosing() && super.onTouchEvent(ev);
    }
}
