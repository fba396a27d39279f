/*
 * Shows four share-style icons in a row with a selection frame drawn over the chosen one; the user
 * picks a style by tapping, or code picks it through the select methods. onLayout sizes each icon
 * as a square of the content height. It spreads the icons so the first starts at the left padding
 * and the last ends at the right padding. Touch handling remembers the icon under the finger at
 * press time and selects it only if the finger is released inside that same icon. selectedTabIndex
 * is the shared state: onDraw re-derives the frame's bounds from it on every pass, so after the
 * next invalidate the frame follows any index change.
 */
package com.torbedor.iReader.Platform.Share;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class ShareTabView extends View {
    /**
     * Exactly four icons in tab order; their indexes 0 to 3 are the tab positions passed to the
     * listener.
     */
    private List<Drawable> tabDrawables;
    /**
     * Frame drawn over the selected icon; its bounds are always copied from that icon.
     */
    private Drawable selectedDrawable;
    /**
     * Icon under the finger at ACTION_DOWN, or null; cleared when a gesture ends with ACTION_UP or
     * ACTION_CANCEL.
     */
    private Drawable pressedDrawable;
    private Paint paint;
    private TabClickListener tabClickListener;
    private int selectedTabIndex;
    /**
     * Read only in init and never re-read, so the icons keep the filter chosen at construction.
     */
    private boolean nightMode;

    private static final int TAB_INDEX_0 = 0;
    private static final int TAB_INDEX_1 = 1;
    private static final int TAB_INDEX_2 = 2;
    private static final int TAB_INDEX_3 = 3;

    private int unusedTabIndex;

    public ShareTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ShareTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

        tabDrawables = new ArrayList<>();
        Drawable drawable1 = getResources().getDrawable(R.drawable.icon_share_style1);
        Drawable drawable2 = getResources().getDrawable(R.drawable.icon_share_style2);
        Drawable drawable3 = getResources().getDrawable(R.drawable.icon_share_style3);
        Drawable drawable4 = getResources().getDrawable(R.drawable.icon_share_style4);
        tabDrawables.add(drawable1);
        tabDrawables.add(drawable2);
        tabDrawables.add(drawable3);
        tabDrawables.add(drawable4);

        selectedDrawable = getResources().getDrawable(R.drawable.icon_share_style_selected);

        // This is the only place the icons get their filter; passing null removes any filter
        // already on a drawable.
        ColorMatrixColorFilter cf = Util.getNightModeColorFilter();
        for (int i = 0; i < tabDrawables.size(); i++) {
            Drawable drawable = tabDrawables.get(i);
            if (nightMode) {
                drawable.setColorFilter(cf);
            } else {
                drawable.setColorFilter(null);
            }
        }

        paint = new Paint();
        paint.setColor(Color.parseColor("#99000000"));

        selectedTabIndex = TAB_INDEX_0;
    }

    public ShareTabView(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShareTabView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Content area inside the padding; each icon's side equals its full height.
        final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        int tabCount = tabDrawables.size();
        final int itemHeight = height;
        final int tabTop = getPaddingTop();
        final int tabBottom = tabTop + itemHeight;
        int gap = getPaddingLeft();
        // The free width is shared equally by the three gaps; for example, a width of 420 and a
        // height of 60 give (420 - 4 * 60) / 3 = 60. The icons then start at 0, 120, 240 and 360
        // past the left padding, and the last one ends at 420.
        float spaceGap = (width - tabDrawables.size() * itemHeight) * 1f / (tabDrawables.size() - 1);

        for (int i = 0; i < tabCount; i++) {
            Drawable drawable = tabDrawables.get(i);
            int tabLeft = (int) (getPaddingLeft() + i * (itemHeight + spaceGap));
            int tabRight = tabLeft + itemHeight;
            drawable.setBounds(tabLeft, tabTop, tabRight, tabBottom);
            // -- 更新选中箭头位置
            if (selectedTabIndex == i) {
                selectedDrawable.setBounds(drawable.getBounds());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Also reapplies the night filter to the frame. It runs before any icon is drawn, so the
        // frame's bounds are current for this pass.
        updateSelectedFrame(selectedTabIndex);
        for (int i = 0; i < tabDrawables.size(); i++) {
            Drawable drawable = tabDrawables.get(i);
            drawable.draw(canvas);
            if (i == selectedTabIndex) {
                // Drawn right after the selected icon so the frame sits on top of it.
                selectedDrawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set by UP and CANCEL so the pressed icon is forgotten once the gesture ends.
        boolean cancel = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressTab(event);
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // The pressed state follows whether the finger is still inside the icon it
                // pressed; a press that started in a gap stays unpressed.
                if (pressedDrawable != null) {
                    Rect rect = pressedDrawable.getBounds();
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        setPressed(true);
                    } else {
                        setPressed(false);
                    }
                } else {
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // releaseTab must run before pressedDrawable is cleared below, because it needs
                // the pressed icon.
                releaseTab(event);
                cancel = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel = true;
                setPressed(false);
                break;
            default:
                break;
        }
        if (pressedDrawable != null) {
            // Asks the pressed icon to redraw after each event, before a finished gesture clears
            // it.
            pressedDrawable.invalidateSelf();
        }
        if (cancel) {
            pressedDrawable = null;
        }
        // Always consumes the event, so after ACTION_DOWN this view keeps receiving the rest of
        // the gesture.
        return true;
    }

    private void pressTab(MotionEvent event) {
        if (tabDrawables == null || tabDrawables.size() == 0) {
            return;
        }
        Rect rect = null;
        // Takes the first icon whose bounds contain the touch. A touch in a gap leaves
        // pressedDrawable unchanged, which is null once an earlier gesture has ended.
        for (int i = 0; i < tabDrawables.size(); i++) {
            Drawable drawable = tabDrawables.get(i);
            rect = drawable.getBounds();
            if (rect.contains((int) event.getX(), (int) event.getY())) {
                pressedDrawable = drawable;
                break;
            }
        }
    }

    private void releaseTab(MotionEvent event) {
        if (pressedDrawable == null) {
            return;
        }
        Rect rect = pressedDrawable.getBounds();
        // A release outside the pressed icon selects nothing, even when it lands on another icon.
        if (rect.contains((int) event.getX(), (int) event.getY())) {
            // With no listener set, a tap leaves the selection unchanged.
            if (tabClickListener != null) {

                int position = tabDrawables.indexOf(pressedDrawable);
                // Tapping the tab that is already selected neither notifies the listener nor
                // redraws.
                if (selectedTabIndex != position) {
                    selectedTabIndex = position;
                    // The listener is told before the frame moves and the view invalidates.
                    tabClickListener.onTabSelected(selectedTabIndex);

                    if (selectedTabIndex < tabDrawables.size()) {
                        Drawable selectedDrawable2 = tabDrawables.get(selectedTabIndex);
                        Rect bound = selectedDrawable2.getBounds();
                        selectedDrawable.setBounds(bound);
                    }
                    invalidate();

                }
            }
        }
    }

    public void setOnTabClickListener(TabClickListener clickListener) {
        tabClickListener = clickListener;
    }

    /**
     * Receives the new tab index, 0 to 3, from taps, selectNext and selectPrevious; selectTab does
     * not call it.
     */
    public static interface TabClickListener {
        void onTabSelected(int position);
    }


    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claims the four icons as belonging to this view for the framework's ownership check; the
        // frame drawable goes to the default check.
        if (tabDrawables.size() > 0) {
            for (Drawable drawable : tabDrawables) {
                if (drawable == who) {
                    return true;
                }
            }
        }
        return super.verifyDrawable(who);
    }


    public void selectNext() {
        selectedTabIndex++;
        // Wraps from the fourth tab back to the first: 3 becomes 4 and then 0.
        if (selectedTabIndex > TAB_INDEX_3) {
            selectedTabIndex = TAB_INDEX_0;
        }
        if (selectedTabIndex < tabDrawables.size()) {
            Drawable selectedDrawable2 = tabDrawables.get(selectedTabIndex);
            Rect bound = selectedDrawable2.getBounds();
            selectedDrawable.setBounds(bound);
        }

        // Unlike a tap, this notifies the listener on every call, even though the index always
        // changes here.
        if (tabClickListener != null) {
            tabClickListener.onTabSelected(selectedTabIndex);
        }

        invalidate();

    }

    public void selectPrevious() {
        selectedTabIndex--;
        if (selectedTabIndex < 0) {
            // Wraps from the first tab to the fourth: 0 becomes -1 and then 3.
            selectedTabIndex = TAB_INDEX_3;
        }
        if (selectedTabIndex < tabDrawables.size()) {
            Drawable selectedDrawable2 = tabDrawables.get(selectedTabIndex);
            Rect bound = selectedDrawable2.getBounds();
            selectedDrawable.setBounds(bound);
        }
        if (tabClickListener != null) {
            tabClickListener.onTabSelected(selectedTabIndex);
        }
        invalidate();

    }

    /**
     * @param position 选中哪一个
     */
    public void selectTab(int position) {
        // Reduces the position modulo 4, so 5 selects tab 1; the listener is not notified.
        selectedTabIndex = position % 4;
        if (selectedTabIndex < tabDrawables.size()) {
            Drawable selectedDrawable2 = tabDrawables.get(selectedTabIndex);
            Rect bound = selectedDrawable2.getBounds();
            selectedDrawable.setBounds(bound);
        }
        invalidate();

    }

    private void updateSelectedFrame(int position) {

        // Uses the same modulo as selectTab to pick the icon whose bounds the frame takes.
        Drawable nextDrawable = tabDrawables.get(position % 4);
        Rect nextBounds = nextDrawable.getBounds();
        selectedDrawable.setBounds(nextBounds);

        ColorMatrixColorFilter cf = Util.getNightModeColorFilter();
        // The frame's filter follows the nightMode value read in init, the same as the icons.
        if (nightMode) {
            selectedDrawable.setColorFilter(cf);
        } else {
            selectedDrawable.setColorFilter(null);
        }
    }
}
