/*
 * Bottom info bar for the cartoon reader, showing chapter text, a clock, the network type and a
 * BatteryView, all inflated from a layout into this bar. The owner pushes every update. The clock
 * is set once at creation and changes only when updateTime is called, and the battery changes only
 * through updateBattery.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;

public class CartoonInfoView extends LinearLayout {

    private TextView  chapterText;
    private TextView  timeText;
    private TextView  networkText;
    private BatteryView  batteryView;

    public CartoonInfoView(Context context) {
        super(context);
        initView(context);
    }

    public CartoonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    private void initView(Context context) {

        setBackgroundColor(getResources().getColor(R.color.cartoon_bottom_info_bg));

        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.cartoon_bottom_info_layout, this);

        chapterText = (TextView) findViewById(R.id.cartoon_bottom_info_chapter_tv);
        chapterText.setIncludeFontPadding(false);
        timeText = (TextView) findViewById(R.id.cartoon_bottom_info_time_tv);
        networkText = (TextView) findViewById(R.id.cartoon_bottom_info_network_tv);
        batteryView = (BatteryView)findViewById(R.id.cartoon_bottom_info_battery);

        timeText.setText(DATE.getDateHM());

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is forced to 16 dp whatever the children request, while the width from the normal
        // measure is kept.
        setMeasuredDimension(getMeasuredWidth(), Util.dipToPixelRounded(getContext(), 16));

    }



    public void setChapterInfo(String info) {
        chapterText.setText(info);
    }

    public void setNetworkText(String netType) {
        // The network label becomes visible on its first update and stays visible afterwards.
        if (networkText.getVisibility() != View.VISIBLE) {
            networkText.setVisibility(View.VISIBLE);
        }
        networkText.setText(netType);
    }

    public void updateTime() {
        if (timeText != null) {
            timeText.setText(DATE.getDateHM());
        }
    }

    public void updateBattery(int level, int scale) {
        // Converts the raw level to a percentage, for example 45 of 50 gives 90. The cast
        // truncates, so 2 of 3 gives 66.
        int batteryLevel = (int) ((float) level * 100 / (float) scale);
        if (batteryView != null) {
            batteryView.setValue(batteryLevel);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }



}
