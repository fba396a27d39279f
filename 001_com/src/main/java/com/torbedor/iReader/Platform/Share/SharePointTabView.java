/*
 * Draws a horizontal row of four identical dot drawables, centred across the view's width, with a
 * highlight drawable painted over the dot at the selected index. onLayout places the dots and
 * aligns the highlight with the selected dot. The select methods move the highlight by copying the
 * target dot's bounds, then invalidate. A selection made before the first layout copies empty
 * bounds, and the next onLayout re-places the highlight from the stored index.
 */
package com.torbedor.iReader.Platform.Share;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class SharePointTabView extends View {
    private List<Drawable> pointDrawables;
    private int pointSize;
    private int pointSpacing;
    /**
     * Number of dots laid out in onLayout; it is set from pointCount and must not exceed the four
     * entries in pointDrawables, or the layout loop reads past the list.
     */
    private int pointCountValue;
    /**
     * Index of the highlighted dot; selectNext and selectPrevious keep it within 0 to 3.
     */
    private int selectedIndex;

    private Drawable highlightDrawable;
    private Drawable placeholderDrawable;

    public static final int pointCount = 4;  // 显示的点数量;

    public SharePointTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SharePointTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        pointCountValue = pointCount;
        selectedIndex = 0;
        pointSize = Util.dipToPixel(getContext(), 4);
        pointSpacing = Util.dipToPixel(getContext(), 6);

        highlightDrawable = getResources().getDrawable(R.drawable.shape_tab_view_point_high);
        // Four separate drawable instances are loaded, one per dot, so each one holds its own
        // bounds.
        pointDrawables = new ArrayList<Drawable>();
        Drawable drawable1 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawable2 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawable3 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawable4 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        pointDrawables.add(drawable1);
        pointDrawables.add(drawable2);
        pointDrawables.add(drawable3);
        pointDrawables.add(drawable4);
    }

    public SharePointTabView(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SharePointTabView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Left edge of the first dot, chosen so the dots and the gaps between them are centred;
        // with a 100 px width, 8 px dots and 12 px gaps it is (100 - 32 - 36) / 2 = 16, which puts
        // the dots at 16, 36, 56 and 76.
        int tabMargin = (getWidth() - pointSize * pointCountValue - pointSpacing * (pointCountValue - 1)) / 2;
        for (int i = 0; i < pointCountValue; i++) {
            Drawable drawable = pointDrawables.get(i);
            // Each dot spans from the top of the view down to pointSize pixels; only the
            // horizontal position changes from dot to dot.
            drawable.setBounds(tabMargin, 0, tabMargin + pointSize, pointSize);
            tabMargin += pointSize + pointSpacing;

            if (selectedIndex == i) {
                // Re-aligning here lets a selection made before layout land on the right dot.
                highlightDrawable.setBounds(drawable.getBounds());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < pointDrawables.size(); i++) {
            Drawable drawable = pointDrawables.get(i);
            drawable.draw(canvas);
        }
        // Drawn last so it covers the selected dot.
        highlightDrawable.draw(canvas);
    }


    @Override
    protected boolean verifyDrawable(Drawable who) {

        // Claims the dot drawables as belonging to this view for the framework's ownership check;
        // any other drawable goes to the default check.
        if (pointDrawables.size() > 0) {
            for (Drawable drawable : pointDrawables) {
                if (drawable == who) {
                    return true;
                }
            }
        }
        return super.verifyDrawable(who);
    }


    public void selectNext() {
        selectedIndex++;
        // Wraps from the last dot back to the first: index 3 becomes 4 and then 0.
        if (selectedIndex >= pointCount) {
            selectedIndex = 0;
        }

        if (selectedIndex < pointDrawables.size()) {
            // The highlight takes the dot's exact bounds; the size check above keeps the list
            // lookup in range.
            Drawable highlightDrawable2 = pointDrawables.get(selectedIndex);
            Rect bound = highlightDrawable2.getBounds();
            highlightDrawable.setBounds(bound);
        }
        invalidate();
    }

    public void selectPrevious() {
        selectedIndex--;
        if (selectedIndex < 0) {
            // Wraps from the first dot to the last: 0 becomes -1 and then 3.
            selectedIndex = pointCount - 1;
        }

        if (selectedIndex < pointDrawables.size()) {
            Drawable highlightDrawable2 = pointDrawables.get(selectedIndex);
            Rect bound = highlightDrawable2.getBounds();
            highlightDrawable.setBounds(bound);
        }
        invalidate();
    }

    /**
     * @param index 选中第几个
     */
    public void selectPoint(int index) {
        // The index is stored without wrapping; an index at or past the list size leaves the
        // highlight where it was but is still remembered.
        selectedIndex = index;
        if (selectedIndex < pointDrawables.size()) {
            Drawable highlightDrawable2 = pointDrawables.get(selectedIndex);
            Rect bound = highlightDrawable2.getBounds();
            highlightDrawable.setBounds(bound);
        }
        invalidate();
    }

}
