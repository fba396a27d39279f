/*
 * Builds a full-screen cover view that the caller adds to its own layout through getView. It stays
 * hidden until show makes it visible and records the "guide_epub_font" flag. A tap anywhere on it
 * hides it and detaches it from its parent, so calling show again on the same instance displays
 * nothing.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.Util;

/**
 * One-time guide laid over the font screen: a dimmed cover with a tip about the fonts of EPUB
 * books; a tap closes it, and once shown it is not shown again ("guide_epub_font").
 */
public class GuidePopWindow {

    private final FrameLayout view;

    public GuidePopWindow(Activity activity, boolean transparentStatusBar) {
        view = new FrameLayout(activity);
        view.setBackgroundColor(Color.parseColor("#8c000000"));
        view.setVisibility(View.GONE);
        // With a transparent status bar the cover starts under the status bar, so top padding
        // equal to the status bar height keeps the tip below it.
        if (transparentStatusBar) {
            view.setPadding(0, Util.getStatusBarHeight(), 0, 0);
        }
        TextView tip = new TextView(activity);
        tip.setBackgroundResource(R.drawable.guide_tip_bg);
        tip.setTextColor(Color.WHITE);
        tip.setText(R.string.font_cn);
        int pad = Util.dipToPixel(activity, 12);
        tip.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        view.addView(tip, lp);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public View getView() {
        return view;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
        // The flag is written when the guide is shown, not when it is tapped away, so it counts as
        // seen even if the screen closes first.
        SPHelperTemp.getInstance().setBoolean("guide_epub_font", true);
    }

    private void dismiss() {
        view.setVisibility(View.GONE);
        // Detaching frees the parent of the cover; a cover that was never added has no parent, and
        // the GONE above is then all that happens.
        if (view.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) view.getParent()).removeView(view);
        }
    }
}
