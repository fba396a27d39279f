/*
 * ListView subclass that draws a floating group label over the top of the list and reacts to taps
 * on it. On every draw, dispatchDraw reads mTitle of the first visible FileIndexAdapter item,
 * sizes the label from the first visible title row, and pushes it up as that row approaches the
 * top. setListenerLabelCall installs a touch listener that passes events through
 * LabelGestureDetector, which records the touch coordinates, and then to TapListener. A tap inside
 * the label band fires labelCall only when sortType is 2, and sortType 3 turns the label off.
 */
package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.local.filelocal.FileLocalUtils;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.OverScrollListView;
import app.bookshelf.OnFinishListener;

public class FileIndexListView extends OverScrollListView {
    private LayoutInflater inflater = null;
    private View labelView = null;
    private TextView labelText = null;
    private View labelLine = null;
    private FileIndexItem currentItem;
    /**
     * Stays -1 until dispatchDraw finds a title row; while it is -1, no tap has e.getY() <
     * labelHeight, so the label tap is ignored.
     */
    private int labelHeight = -1;
    private int labelLeft;
    private int labelTop;
    private int labelRight;
    private int labelBottom;
    private int labelOffsetY;
    private int tempViewTop;
    /**
     * getSortName maps 1 to time and every other value, including the default 0, to name; 3
     * suppresses the label and 2 enables the label tap.
     */
    private int sortType;//排序方式,按时间或名字
    private ListAdapter listAdapter; //适配器
    private int downX;//触摸事件 x
    private int downY;//触摸事件 y
    private int rawDownY;//触摸事件 rawY
    private LabelGestureDetector gestureDetector;
    public OnFinishListener labelCall;

    private FileIndexAdapter indexAdapter;

    public FileIndexListView(Context context) {
        super(context);
        initView(context);
    }

    public FileIndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FileIndexListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    // 初始化View
    @SuppressLint("InflateParams")
    private void initView(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and never added to the hierarchy, so dispatchDraw must
        // measure, lay out and draw it by hand.
        labelView = inflater.inflate(R.layout.file_browser_label_layout_index, null);
        labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
        labelLine = labelView.findViewById(R.id.file_list_label_line);
        labelLine.setVisibility(View.INVISIBLE);
    }

    // 在列表顶部绘制悬浮的分组标签
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the label lands on top of them.
        super.dispatchDraw(canvas);

        if (sortType == 3 || getChildCount() <= 0) {
            return;
        }

        try {
            View mTempView = null;
            // The cast requires a FileIndexAdapter; any other adapter throws here and is caught
            // below, so no label is drawn.
            indexAdapter = (FileIndexAdapter) getAdapter();
            int firstVisiable = getFirstVisiblePosition();
            currentItem = indexAdapter.getItemAt(firstVisiable);
            int mChildCount = getChildCount();
            // Only the first child tagged as a title row counts. If none is visible, labelHeight
            // keeps its previous value and tempViewTop stays 0.
            for (int j = 0; j < mChildCount; j++) {
                View mView = getChildAt(j);
                Object mTag = mView.getTag();
                if (mTag instanceof FileIndexAdapter.TitleViewHolder) {
                    mTempView = mView;
                    labelHeight = mView.getMeasuredHeight();
                    break;
                }
            }

            labelLeft = getLeft() + getLeftPaddingOffset();
            labelTop = getTop() + getTopPaddingOffset();
            labelRight = getRight() - getRightPaddingOffset();
            labelBottom = labelTop + labelHeight;
            labelOffsetY = 0;
            tempViewTop = 0;
            if (mTempView != null) {
                tempViewTop = mTempView.getTop();
            }
            // Push-up effect: with labelHeight 60 and the next title row's top at 20, the offset
            // is -40, so the label is drawn 40px higher and its bottom meets that row.
            if (tempViewTop > 0 && tempViewTop < labelHeight) {
                labelOffsetY = tempViewTop - labelHeight;
            }

            if (currentItem != null) {
                char tempTitle = currentItem.mTitle;
                String title;
                // Codes 0x01 to 0x04 get a time-range name; any other char, such as a name
                // initial, is shown as is.
                if (tempTitle <= 0x04 && tempTitle >= 0x01) {
                    title = FileLocalUtils.getTimeRangeTitle(tempTitle);
                } else {
                    title = String.valueOf(tempTitle);
                }
                labelText.setText(title);
            }

            // No label is drawn while position 0 is visible and the title row found above starts
            // below the list's top edge.
            if (firstVisiable == 0 && tempViewTop > 0) {
                return;
            }
            labelView.measure(labelRight - labelLeft, labelHeight);
            labelView.layout(labelLeft, labelTop, labelRight, labelBottom);
            // save and restore keep the translation from affecting anything drawn later on this
            // canvas.
            canvas.save();
            canvas.translate(0, labelOffsetY);
            labelView.draw(canvas);
            canvas.restore();
        } catch (Exception e) {
            // Any failure skips the label for this frame only, and the next draw tries again.
            e.printStackTrace();
        }
    }

    public int getDownX() {
        return downX;
    }

    public int getRawDownY() {
        return rawDownY;
    }

    /**
     * Taps reach TapListener only after this call. It replaces any OnTouchListener set earlier,
     * and its return value decides whether the list still handles the event itself.
     */
    public void setListenerLabelCall(OnFinishListener listLabelCall) {
        labelCall = listLabelCall;
        gestureDetector = new LabelGestureDetector(new TapListener());
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public void setSortType(int type) {
        sortType = type;
    }

    // 获取排序规则
    public String getSortName() {
        String sortName;
        switch (sortType) {
            case 1:
                sortName = "按时间";
                break;
            case 2:
            default:
                sortName = "按名称";
                break;
        }
        return sortName;
    }

    public int getSortType() {
        return sortType;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Kept so getListAdapter returns the adapter exactly as it was passed in.
        listAdapter = adapter;
        super.setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    class LabelGestureDetector extends GestureDetector {
        public LabelGestureDetector(OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Updated on every event, not only on down, so getDownX and getRawDownY give the
            // coordinates of the most recent event.
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            rawDownY = (int) ev.getRawY();
            LOG.I("onTouchEvent", "onTouchEvent mDownY:" + downY + " mRawY:" + rawDownY);
            return super.onTouchEvent(ev);
        }
    }

    class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Adapter adapter = FileIndexListView.this.getAdapter();
            // Applies only to taps within the label band, with a listener set and a non-empty
            // adapter.
            if (e.getY() < labelHeight && labelCall != null && adapter != null && adapter.getCount() > 0) {
                // Under sort type 2, the callback runs and the tap is consumed; under other sorts,
                // the event is marked ACTION_CANCEL and falls through to the default handler.
                if (sortType == 2) {
                    labelCall.onFinished();
                    return true;
                }
                e.setAction(MotionEvent.ACTION_CANCEL);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
