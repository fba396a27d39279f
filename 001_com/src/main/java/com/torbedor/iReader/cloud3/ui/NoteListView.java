/*
 * A ListView that draws a sticky date header over its top edge after the rows are drawn.
 * dispatchDraw finds the topmost visible row tagged with a BookNoteAdapter.LabelHolder and reads
 * that row's height and position. It fills the header with the date of the note at the first
 * visible position, then draws the header at the list's top. The header is shifted upward while
 * the next label row pushes into it. Any exception during this pass is printed and the frame is
 * left without the header.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class NoteListView extends ListView {

    private View labelView;
    private TextView dateText;
    /**
     * Taken from the measured height of a visible label row; stays -1 until one is seen, and keeps
     * its last value on frames with no label row on screen.
     */
    private int labelHeight = -1;
    private LayoutInflater inflater = null;
    private BookNoteAdapter adapter;
    private int labelTop;
    /**
     * The note at the first visible position, whose date is shown in the header on each draw.
     */
    private LocalIdeaBean currentNote;
    private int left, right, top, bottom, offsetY;

    public NoteListView(Context context) {
        super(context);
        initLabel(context);
    }

    public NoteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabel(context);
    }

    public NoteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLabel(context);
    }

    /**
     * The header is inflated once, unattached, and its background drawable is tinted with the
     * theme color using SRC_ATOP, so the drawable's shape is kept and only its color changes.
     */
    @SuppressLint("InflateParams")
    private void initLabel(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        labelView = inflater.inflate(R.layout.cloud_note_book_list_item_label, null);
        dateText = (TextView) labelView.findViewById(R.id.cloudnoteDate);
        Drawable drawable = context.getResources().getDrawable(R.drawable.note_tittle);
        drawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        dateText.setBackgroundDrawable(drawable);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int itemCount = getChildCount();
        // The header is drawn only when at least two rows are on screen; with zero or one child,
        // only the rows themselves are drawn.
        if (itemCount > 1) {
            try {
                View mTempView = null;
                // The cast assumes a BookNoteAdapter; a cast or lookup failure lands in the catch
                // below, so that frame simply has no header.
                adapter = (BookNoteAdapter) getAdapter();
                int postion = getFirstVisiblePosition();
                currentNote = (LocalIdeaBean) adapter.getItem(postion);
                // 遍历Item,查找标记view.
                for (int i = 0; i < itemCount; i++) {
                    View child = getChildAt(i);
                    if (child.getTag() instanceof BookNoteAdapter.LabelHolder) {
                        mTempView = child;
                        labelHeight = child.getMeasuredHeight();
                        break;
                    }
                }

                left = getLeft() + getLeftPaddingOffset();
                top = getTop() + getTopPaddingOffset();
                right = getRight() - getRightPaddingOffset();
                bottom = top + labelHeight;
                offsetY = 0;
                labelTop = 0;

                if (mTempView != null) {
                    labelTop = mTempView.getTop();
                }
                // Push-up effect. Example: labelHeight 60 and the next label's top at 25 gives
                // offsetY -35, so the header's bottom lines up with the incoming label at y=25. A
                // top of 0, or of 60 and more, leaves offsetY 0.
                if (labelTop > 0 && labelTop < labelHeight) {
                    offsetY = labelTop - labelHeight;
                }
                if (currentNote != null) {
                    dateText.setText(Util.getyyyy_MM_dd(currentNote.style));
                }
                // At position 0 with the found label below the top edge, no overlay is drawn. With
                // that label exactly at top 0, the overlay is drawn over it.
                if (postion == 0 && labelTop > 0) {
                    return;
                }
                // 重绘标记view
                labelView.measure(right - left, labelHeight);
                labelView.layout(left, top, right, bottom);
                // save and restore confine the translate to the header, so later drawing on this
                // canvas is not shifted.
                canvas.save();
                canvas.translate(0, offsetY);
                labelView.draw(canvas);
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
