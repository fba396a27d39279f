/*
 * TextView that tints its text while pressed. It sets a colour filter on its text paint in
 * setPressed, using the filter that initColorFilter builds at construction. dispatchTouchEvent
 * switches the pressed state on plain down and up events, after the superclass has handled the
 * event.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewSelector extends TextView {
    private ColorMatrixColorFilter pressedFilter = null;
    
    public TextViewSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColorFilter();
    }

    public TextViewSelector(Context context) {
        super(context);
        initColorFilter();
    }


    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if(pressed){
            // The filter goes on the text paint, so it affects what is drawn with that paint, not
            // background drawables.
            this.getPaint().setColorFilter(pressedFilter);
        }else {
            // 清除滤镜
            this.getPaint().setColorFilter(null);
        }
        
        // Changing the paint does not redraw the view by itself, so the view is invalidated to
        // show the tint at once.
        this.invalidate();
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * 
     * <p>
     * Description:初始化颜色滤镜
     * 
     */
    private final void initColorFilter() {
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] { 0.8f, 0, 0, 0, 0.7f, 0, 0.8f, 0, 0, 0.7f, 0, 0, 0.8f, 0, 0.7f,
                        0, 0, 0, 1, 0 });
        pressedFilter = new ColorMatrixColorFilter(cm);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = super.dispatchTouchEvent(event);
        int action = event.getAction();
        // Only unmasked DOWN and UP actions change the pressed state here; other actions are left
        // to the superclass.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                this.setPressed(false);
                break;
            default:
                break;
        }
        return result;
    }
}
