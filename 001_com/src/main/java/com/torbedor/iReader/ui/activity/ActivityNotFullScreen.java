/*
 * Shapes the window as a bottom sheet before placing the page: full width, two thirds of the
 * display tall, anchored at the bottom. A vertical column holding an optional title and a weighted
 * FrameLayout is added inside the frame from ActivityContainer. That inner frame is then passed to
 * the base showFragment as the fragment's container.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;

/**
 * Like ActivityContainer, but the page takes the lower two thirds of the screen, under the title
 * given in BUNDLE_KEY_NOT_FULLSCREEN_TITLE.
 */
public class ActivityNotFullScreen extends ActivityContainer {

    @Override
    protected void showFragment(FrameLayout content) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Multiplying before dividing keeps integer maths exact enough: a 1920 px display gives a
        // 1280 px window.
        lp.height = getResources().getDisplayMetrics().heightPixels * 2 / 3;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        // The attributes are set back so the edited values take effect on the window.
        getWindow().setAttributes(lp);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(getResources().getColor(R.color.color_common_window_background));
        Bundle args = getIntent().getExtras();
        String title = args == null ? null : args.getString(UrlRouter.NOT_FULLSCREEN_TITLE_KEY);
        // With a missing or empty title there is no title row, and the page gets the whole column.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextSize(16);
            titleView.setGravity(Gravity.CENTER);
            // 12 dp is converted to pixels so the padding scales with screen density.
            int pad = Util.dipToPixel(this, 12);
            titleView.setPadding(pad, pad, pad, pad);
            column.addView(titleView);
        }
        FrameLayout container = new FrameLayout(this);
        // Height 0 with weight 1 makes the container fill whatever height the title leaves.
        column.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(column);
        // The base method still finishes the activity when routing fails, even after the window
        // was resized.
        super.showFragment(container);
    }
}
