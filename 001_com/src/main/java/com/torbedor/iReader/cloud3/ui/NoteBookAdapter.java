/*
 * Holds an in-memory list of NoteBook rows and builds each row in code from two text views, the
 * book name above the counts. Rows are appended with addNoteBooks and replaced or dropped with
 * updateNoteBook; neither method calls notifyDataSetChanged. Row clicks go to the listener set
 * through setOnClickListener.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * “我的笔记”列表：每本书一行，显示书名与书签、笔记数
 */
public class NoteBookAdapter extends BaseAdapter {

    public interface NoteBookClickListener {
        void onClick(NoteBook nb);
    }

    private Context context;
    private ArrayList<NoteBook> noteBooks = new ArrayList<NoteBook>();
    private NoteBookClickListener clickListener;

    public NoteBookAdapter(Context context) {
        this.context = context;
    }

    public void setOnClickListener(NoteBookClickListener listener) {
        this.clickListener = listener;
    }

    public void addNoteBooks(ArrayList<NoteBook> list) {
        // Appends without checking for duplicates; the list passed in must not be null.
        noteBooks.addAll(list);
    }

    /** 用编辑后的笔记本替换同一本书的那一行；笔记已全部删除时去掉这一行 */
    public void updateNoteBook(NoteBook nb) {
        // Matches rows on mUnique. Rows with a null mUnique never match, only the first match is
        // changed, and when nothing matches the list is left as it was.
        for (int i = 0; i < noteBooks.size(); i++) {
            if (noteBooks.get(i).mUnique != null && noteBooks.get(i).mUnique.equals(nb.mUnique)) {
                if (nb.mTotalNoteNum == 0) {
                    noteBooks.remove(i);
                } else {
                    noteBooks.set(i, nb);
                }
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return noteBooks.size();
    }

    @Override
    public Object getItem(int position) {
        return noteBooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused convertView has the layout built below: child 0 is the name and child 1 is the
        // counts.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = Util.dipToPixelRounded(context, 16);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            TextView name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setTextColor(Color.BLACK);
            row.addView(name);
            TextView count = new TextView(context);
            count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            count.setTextColor(Color.GRAY);
            row.addView(count);
        }
        final NoteBook nb = noteBooks.get(position);
        ((TextView) row.getChildAt(0)).setText(nb.mBookName);
        ((TextView) row.getChildAt(1)).setText("书签 " + nb.mMarknums + "  笔记 " + (nb.mNotenums + nb.mScaleNotenums));
        // The listener is bound again on every call so a recycled row reports its current book;
        // clicks are ignored while no listener is set.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(nb);
                }
            }
        });
        return row;
    }
}
