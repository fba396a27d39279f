/*
 * Shows a weekly reading-time figure whose digits are separate TextViews, each colored by the
 * current reader skin and set in the number font when that font loads. Construction inflates the
 * layout, tries to load the font, binds the views and applies the skin color, in that order.
 * setReadTimeText stores the value and draws it, and showReadTimeError swaps the figure for an
 * error message. onThemeChanged recomputes the color and redraws the stored value.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

public class ReadTimeLayout extends LinearLayout implements OnThemeChangedListener
{
    /**
     * Null when Number.ttf cannot be loaded; the digits then keep the default typeface.
     */
    private Typeface numberTypeface;
    private TextView weekView;
    private TextView minuteView;
    private LinearLayout timeContainer;
    /**
     * Color for the labels and digits, derived from the reader skin name in applySkinColor.
     */
    private int readTimeColor;
    /**
     * Last value passed to setReadTimeText, kept so a theme change can redraw it; it is 0 until
     * set.
     */
    private int readTime;
    public ReadTimeLayout(Context context)
    {
        super(context);
        initView(context);
    }

    public ReadTimeLayout(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public ReadTimeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context)
    {
        inflate(context, R.layout.bookshelf_readtime_layout, this);
        // A failed font load is swallowed so the view still builds.
        try
        {
            numberTypeface = Typeface.createFromAsset(context.getAssets(), "Number.ttf");
        } catch (Exception e)
        {
        }
        // Views must be bound before applySkinColor, because it sets text colors on them.
        bindViews();
        applySkinColor();
    }

    /**
     * Maps the current reader skin name to a time color; any name without its own case gets the
     * same color as the first case. Digits already drawn keep their old color until renderReadTime
     * runs again.
     */
    private void applySkinColor()
    {
        String currSkinName = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;
        switch (currSkinName)
        {
            case "经典白":
                readTimeColor = APP.getResources().getColor(R.color.time_color_jingdianbai);
                break;
            case "新春":
                readTimeColor = APP.getResources().getColor(R.color.time_color_xinchun );
                break;
            case "缤纷粉":
                readTimeColor = APP.getResources().getColor(R.color.time_color_binfencai);
                break;
            case "银灰":
                readTimeColor = APP.getResources().getColor(R.color.time_color_yinhui);
                break;
            case "鹅卵灰":
                readTimeColor = APP.getResources().getColor(R.color.time_color_eluanhui);
                break;
            case "艾绿":
                readTimeColor = APP.getResources().getColor(R.color.time_color_ailv);
                break;
            case "青蓝":
                readTimeColor = APP.getResources().getColor(R.color.time_color_qinglan);
                break;
            case "经典木纹":
                readTimeColor = APP.getResources().getColor(R.color.time_color_jingdianmuwen);
                break;
            case "原木简约":
                readTimeColor = APP.getResources().getColor(R.color.time_color_yuanmujianyue);
                break;
            default:
                readTimeColor = APP.getResources().getColor(R.color.time_color_jingdianbai);

        }
        weekView.setTextColor(readTimeColor);
        minuteView.setTextColor(readTimeColor);
    }

    private void bindViews()
    {
        weekView = (TextView) findViewById(R.id.read_time_week);
        minuteView = (TextView) findViewById(R.id.read_time_minute);

        timeContainer = (LinearLayout) findViewById(R.id.time_container);
    }

    public void setReadTimeText(int readTime)
    {
        this.readTime = readTime;
        renderReadTime(readTime);
    }

    /**
     * Rebuilds the digit row from scratch, taking digits least significant first. Each digit is
     * inserted at index childCount - i, which is 0 on every pass, so every new digit lands at the
     * front. For 123: 3 gives [3], then 2 gives [2,3], then 1 gives [1,2,3]. A value of 0 has
     * length 1 and shows a single 0.
     */
    private void renderReadTime(int readTime)
    {
        int len = String.valueOf(readTime).length();
        timeContainer.removeAllViews();
        // Restores the minute label that showReadTimeError may have hidden.
        minuteView.setVisibility(VISIBLE);
        weekView.setText(R.string.shelf_digest_readtime_week);
        for (int i = 0; i < len; i++)
        {
            int num = readTime % 10;
            readTime /= 10;
            TextView textView = new TextView(getContext());
            if(numberTypeface != null){
                textView.setTypeface(numberTypeface);
            }
            textView.setText(String.valueOf(num));
            textView.setTextColor(readTimeColor);
            textView.setTextSize(22);
            timeContainer.addView(textView, timeContainer.getChildCount() - i);
        }
    }

    /**
     * Clears the digits and hides the minute label; the stored readTime is left unchanged.
     */
    public void showReadTimeError()
    {
        weekView.setText(APP.getString(R.string.shelf_digest_readtime_error));
        timeContainer.removeAllViews();
        minuteView.setVisibility(GONE);
    }

    /**
     * The color must be recomputed and the digits redrawn, because each digit view copied the old
     * color when it was created.
     */
    @Override public void onThemeChanged(boolean changeAllTheme)
    {
        applySkinColor();
        renderReadTime(readTime);
    }
}
