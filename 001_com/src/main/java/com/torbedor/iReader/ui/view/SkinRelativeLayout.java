/*
 * A RelativeLayout that, when offered a height equal to the full display height, measures itself
 * against that height minus Util.getMZSmartBarHeight() in EXACTLY mode; any other offered height
 * is passed through unchanged.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class SkinRelativeLayout extends RelativeLayout{

    public SkinRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public SkinRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SkinRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // The test is exact equality on the size alone, so a height even one pixel off is passed
        // through; on a match, the incoming mode is replaced by EXACTLY.
        if(heightSpecSize == DeviceInfor.DisplayHeight()){
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSpecSize - Util.getMZSmartBarHeight(), MeasureSpec.EXACTLY));
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


}
