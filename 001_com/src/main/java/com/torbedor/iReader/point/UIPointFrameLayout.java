package com.torbedor.iReader.point;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import resource.AppResources;

/**
 * 带有小红点功能的frame
 */
public class UIPointFrameLayout extends FrameLayout {

    // 右上角小圈子
    private ImageView pointImage;
    // 数字
    private TextView countText;
    //是否需要染色
    private boolean tintEnabled;

    //带有红点的容器
    private FrameLayout pointContainer;

    //红点状态
    private int pointState;
    //消息数量
    private int pointNum;
    private String moreText;
    //红点大小
    private int pointSizePx;
    //是否只是要显示圆点
    private boolean canJustShowPoint;


    public UIPointFrameLayout(Context context) {
        this(context, null);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Reads only the first attribute of the styleable (tint flag); a failure leaves tintEnabled
     * false and the rest of setup still runs.
     */
    private void initView(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.uiPointAttrs);
            tintEnabled = a.getBoolean(0, false);
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Inflates into this view itself, so the three lookups below must follow the inflate or
        // they return null.
        LayoutInflater.from(context).inflate(R.layout.point_frame_layout, this, true);
        pointContainer = (FrameLayout) findViewById(R.id.point_fl);
        pointImage = (ImageView) findViewById(R.id.point_iv);
        countText = (TextView) findViewById(R.id.point_tv);
        // -1 means no point: every layout path hides the whole view when the state is -1.
        pointState = -1;
        pointNum = 0;
        moreText = "...";
        // Point diameter for the slide layouts, 8dp converted to pixels.
        pointSizePx =  Util.dipToPixelRounded(context,8);
        // 染色
        if (tintEnabled) {
            pointImage.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * 加载并且显示红点
     */
    public void setPoint(RedPoint redPoint) {
        // A null RedPoint clears the point; only flag 1 shows its real count, any other active
        // flag counts as 1.
        pointState = redPoint == null ? -1 : redPoint.flag;
        pointNum = redPoint == null ? 0 : redPoint.isFlagOne() ? redPoint.count : 1;
        refreshPoint();
    }

    /**
     * 加载并且显示红点
     */
    public void setSlidePoint(RedPoint redPoint) {
        pointState = redPoint == null ? -1 : redPoint.flag;
        pointNum = redPoint == null ? 0 : redPoint.isFlagOne() ? redPoint.count : 1;
        layoutSlidePoint();
    }

    /**
     * 加载并且显示红点,水平
     */
    public void setSlidePointHor(RedPoint redPoint) {
        pointState = redPoint == null ? -1 : redPoint.flag;
        pointNum = redPoint == null ? 0 : redPoint.isFlagOne() ? redPoint.count : 1;
        layoutSlidePointHor();
    }

    private void layoutSlidePoint() {
        pointImage.setPadding(0, 0, 0, 0);
        LayoutParams lpImg = (LayoutParams) pointImage.getLayoutParams();
        lpImg.width = pointSizePx;
        lpImg.height = lpImg.width;
        pointImage.setLayoutParams(lpImg);

        pointContainer.setPadding(0, 0, 0, 0);

        LayoutParams lpCount = (LayoutParams) countText.getLayoutParams();
        // Count text sits one and a half dots to the right, e.g. 8px dot gives a 12px margin.
        lpCount.leftMargin = (int) (pointSizePx * 1.5);

        if (pointState != -1) {
            setVisibility(VISIBLE);
            countText.setText("");
            countText.setLayoutParams(lpCount);
            pointImage.setImageResource(R.drawable.redpoint_one);
        } else {
            setVisibility(GONE);
        }
    }

    private void layoutSlidePointHor() {
        pointImage.setPadding(0, 0, 0, 0);
        if (pointState != -1) {
            setVisibility(VISIBLE);
            pointImage.setImageResource(R.drawable.redpoint_one);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * 设置消息的数量
     */
    public void setPoint(int pointNums) {
        pointNum = pointNums;
        pointState = pointNum == 0 ? -1 : 1;
        refreshPoint();
    }

    public void setPoint(String str) {
        RedPoint point = RedPointManager.getInstance().getPoint(str);
        setPoint(point);
    }

    public void setMoreShowing(String str) {
        moreText = str;
    }

    public void refreshPoint() {
        pointImage.setPadding(0, 0, 0, 0);
        //没有数量并且允许只显示圆点时，只显示圆点
        if ((pointNum > 0 || !canJustShowPoint)) {
            //显示数量的点
            showJustPoint(false);

            if (pointState != -1) {
                setVisibility(VISIBLE);

                // State 0 or a zero count shows a bare dot with no number.
                if (pointState == 0 || pointNum == 0) {
                    if (!TextUtils.isEmpty(countText.getText())) {
                        countText.setText("");
                    }
                    pointImage.setImageResource(R.drawable.redpoint_one);
                } else {
                    String msgCount = String.valueOf(pointNum);
                    // One digit uses the small badge; 10 to 99 the wide badge; above 99 the text
                    // becomes moreText, "..." unless changed.
                    if (pointNum < 10) {
                        pointImage.setImageResource(R.drawable.redpoint_num);
                    } else if (pointNum > 99) {
                        msgCount = moreText;
                        pointImage.setImageResource(R.drawable.redpoint_two);
                    } else {
                        pointImage.setImageResource(R.drawable.redpoint_two);

                    }
                    countText.setText(msgCount);

                }
            } else {
                setVisibility(GONE);
            }
        } else {
            //显示同一种点
            showJustPoint(true);
        }


    }

    /**
     * 显示一个小点 justShowPoint为真
     */
    private void showJustPoint(boolean justShowPoint) {
        if (justShowPoint) {
            View redPointView = new View(getContext());
            redPointView.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.slidingtab_shape_red_point));
            FrameLayout.LayoutParams layoutParams = new LayoutParams(APP.getResources().getDimensionPixelSize(R.dimen.dp_8), APP.getResources().getDimensionPixelSize(R.dimen.dp_8));
            pointContainer.addView(redPointView, layoutParams);
            pointImage.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        } else {
            // The inflated layout holds two children, so more than two means dots were added; all
            // are hidden, including the image and text, which are then shown again below.
            if (pointContainer.getChildCount() > 2) {
                for (int i = 0; i < pointContainer.getChildCount(); i++) {
                    pointContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
            pointImage.setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
        }
    }

    //加载只是小红点
    public void setCanJustShowPoint(boolean which) {
        canJustShowPoint = which;
    }

    public void setTextSize(int size) {
        countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setPointFrameLayoutPadding(int left, int top, int right, int bottom) {
        pointContainer.setPadding(left, top, right, bottom);
    }
}
