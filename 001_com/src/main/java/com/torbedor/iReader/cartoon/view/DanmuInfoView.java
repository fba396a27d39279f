/*
 * Draws a small round button with two modes. In number mode it paints a centred icon glyph and,
 * near the top right, a clamped count over one background drawable. In the other mode it shows
 * only a different background drawable. setNumberMode picks the mode and background, setCount
 * formats the count, and onDraw recomputes both text positions from the current size on every
 * draw.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 漫画弹幕开关view
 */
public class DanmuInfoView extends View {
    private Paint countPaint,iconPaint;
    private String countText;
    private String iconText;
    private int countY;
    private int iconY;
    private boolean showNumber;
    /**
     * One dp in pixels, computed once at class load from the application context, so that context
     * must already exist then.
     */
    private static final int offset = Util.dipToPixel(APP.getAppContext(), 1);

    public DanmuInfoView(Context context) {
        this(context,null);
    }

    public DanmuInfoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DanmuInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        countPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setTextAlign(Paint.Align.CENTER);

        countPaint.setTextSize(Util.dipToPixel(context,9));
        iconPaint.setTextSize(Util.dipToPixel(context,13));

        countPaint.setColor(Color.WHITE);
        iconPaint.setColor(Color.WHITE);

        countPaint.setShadowLayer(1,1.5f,1.5f, Color.parseColor("#D39B9B9B"));

        iconText = "弹";

        // Starts in number mode, which also assigns the matching background drawable.
        setNumberMode(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(showNumber){
            // With top negative, bottom plus top is twice the offset of the glyph centre from the
            // baseline, so subtracting half of it from half the height puts the glyph's centre on
            // the view's vertical centre.
            float iconPaintHeight = iconPaint.getFontMetrics().bottom+iconPaint.getFontMetrics().top;
            iconY = (int) (getHeight()/2-iconPaintHeight/2);
            // This is the full line height, so the count's baseline sits one dp plus one line
            // below the top edge, horizontally centred at two thirds of the width.
            float countPaintHeight = countPaint.getFontMetrics().bottom - countPaint.getFontMetrics().top;
            countY = offset+(int) countPaintHeight;
            if(!TextUtils.isEmpty(countText)){
                canvas.drawText(countText,(getWidth()*2)/3,countY,countPaint);
            }

            if(!TextUtils.isEmpty(iconText)){
                canvas.drawText(iconText,getWidth()/2,iconY,iconPaint);
            }
        }
    }

    /**
     * Zero or negative counts give an empty string, which onDraw skips; 150 gives "99+" and 42
     * gives "42". The text is kept in either mode, but a redraw is only needed in number mode
     * because only that mode draws it.
     */
    public void setCount(int count){
        if(count <= 0){
            countText = "";
        }else if(count > 99){
            countText = "99+";
        }else {
            countText = String.valueOf(count);
        }
        if(showNumber){
            invalidate();
        }
    }

    public void setNumberMode(boolean mode){
        showNumber = mode;
        if (showNumber){
            setBackgroundResource(R.drawable.icon_danmu_bg);
        }else {
            setBackgroundResource(R.drawable.icon_publish_danmu);
        }
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // While pressed, the text and background are dimmed slightly to alpha 240; release
        // restores full alpha 255.
        countPaint.setAlpha(pressed?240:255);
        iconPaint.setAlpha(pressed?240:255);
        if(getBackground()!=null)
            getBackground().setAlpha(pressed?240:255);
    }
}
