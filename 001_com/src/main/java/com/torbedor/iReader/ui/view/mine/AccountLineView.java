/*
 * Builds one horizontal row in code: a fixed title on the left, a description that fills the
 * remaining width and is right-aligned, and a clickable text on the right. setAttr fills the
 * description, the button text and its click handler. onThemeChanged recolours the three texts
 * from ThemeManager, and the constructor calls it once so the row starts in the current theme's
 * colours.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * The account row of the "mine" tab: its title, the balance text, and a button (recharge).
 */
public class AccountLineView extends LinearLayout implements OnThemeChangedListener {

    private final TextView titleView;
    private final TextView descView;
    private final TextView buttonView;

    public AccountLineView(Context context) {
        this(context, null);
    }

    public AccountLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Minimum height of 56 dp and side padding of 20 dp, both converted to pixels for this
        // screen.
        setMinimumHeight(Util.dipToPixel(context, 56));
        int pad = Util.dipToPixel(context, 20);
        setPadding(pad, 0, pad, 0);
        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setText("我的账户");
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        descView = new TextView(context);
        descView.setTextSize(13);
        descView.setGravity(Gravity.END);
        // Width 0 with weight 1 makes the description take all space left after the title and
        // button, which pushes the button to the right edge.
        LayoutParams descLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        // Half the side padding, 10 dp, separates the description from the button.
        descLp.rightMargin = pad / 2;
        addView(descView, descLp);
        buttonView = new TextView(context);
        buttonView.setTextSize(13);
        addView(buttonView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        onThemeChanged(true);
    }

    public void setAttr(String desc, String buttonText, OnClickListener buttonListener) {
        descView.setText(desc);
        buttonView.setText(buttonText);
        buttonView.setOnClickListener(buttonListener);
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        titleView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_primary));
        descView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_tertiary));
        buttonView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_color));
    }
}
