/*
 * Builds a side panel that lists handwritten note pages in a ListView, under a title on a plain
 * colour background. Callers supply colours and the book name, then build inflates the layout and
 * wires the list. setData and setSelectedChapter feed the shared adapter; whichever of these or
 * build runs first creates it, so data can arrive before build. Tapping a row makes it the
 * selected page, redraws the list and forwards the page and position to ListenerItemClick. onOpen
 * scrolls to the selected page.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.DisplayUtil;

import app.rennelio.NotebookChapAdapter;

import java.util.List;

public class WindowUINotebookChapList extends AbsGestureWindow {

    /**
     * 窗口宽度比例
     */
    private static final float PORTRAIT_WIDTH_RATIO = 0.8875f;
    /**
     * Used when the resolved width exceeds the height; otherwise the portrait ratio is used.
     */
    private static final float LANDSCAPE_WIDTH_RATIO = 0.618f;

    private ListView listView;
    private NotebookChapAdapter adapter;
    /**
     * The same list is passed to the adapter, so row positions index it directly.
     */
    private List<NotePage> notes;


    private ListenerItemClick itemClickListener;

    private NotePage selectedPage;

    public int mBGColor, mFontColor;

    private ViewGroup listGroup;
    private TextView titleView;
    private String bookName;

    public LinearLayout mBottomLayout;

    /**
     * Zero or negative values make build fall back to the display metrics.
     */
    private int windowWidth;
    private int windowHeight;

    /**
     * windowWidth、windowHeight大于0时代替getResources().getDisplayMetrics()的宽高
     */
    public WindowUINotebookChapList(Context context, int windowWidth, int windowHeight) {
        super(context);
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }

    public WindowUINotebookChapList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowUINotebookChapList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int id) {
        super.build(id);
        disableFocus();
        enableAnimation();
        ViewGroup group = (ViewGroup) mInflater.inflate(R.layout
                .pop_read_chap_list_notebook, null);
        // Left padding only, taken from the first safe-inset value.
        group.setPadding(DisplayUtil.getSafeInsets()[0], 0, 0, 0);
        listGroup = (ViewGroup) group.findViewById(R.id.chap_list_group);
        titleView = (TextView) group.findViewById(R.id.chap_list_title);
        listView = (ListView) group.findViewById(R.id.list_id);
        mBottomLayout = (LinearLayout) group.findViewById(R.id.exportNotes);
        if (DisplayUtil.hasNotch()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            params.topMargin += DisplayUtil.notchHeight;
        }
        titleView.setText(bookName);
        titleView.setTextColor(mFontColor);

        // Reuses an adapter already made by setData or setSelectedChapter, so the pages and
        // selection given earlier are kept.
        if (adapter == null) {
            adapter = new NotebookChapAdapter();
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // notes must be the list handed to setData; row positions index it directly.
                NotePage selected = notes.get(position);
                setSelectedChapter(selected);
                // Redraws the rows so the new selection is shown.
                adapter.notifyDataSetChanged();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(selected, position);
                }

            }
        });

        applyBackgroundColor();


        int windowWdith = windowWidth > 0 ? windowWidth : getResources().getDisplayMetrics().widthPixels;
        int windowHeight = this.windowHeight > 0 ? this.windowHeight : getResources().getDisplayMetrics().heightPixels;
        final float widthRatio = windowWdith > windowHeight ? LANDSCAPE_WIDTH_RATIO : PORTRAIT_WIDTH_RATIO;
        final int windowWdithLp = (int) (windowWdith * widthRatio);

        // The width is a fraction of the screen width; a height of -1 is MATCH_PARENT.
        addRoot(group, new LinearLayout.LayoutParams(windowWdithLp, -1));
    }

    @Override
    public void onOpen() {
        super.onOpen();
        // Scrolls so the selected page's row is at the top whenever the panel opens.
        listView.setSelection(getSelectedPosition());
    }

    /**
     * Matches on mPageNum, not on object identity, and returns the first match. For example, pages
     * numbered 3, 7, 9 with page 7 selected give 1. With no selection, no list or no match it
     * returns 0.
     */
    private int getSelectedPosition() {
        if (selectedPage == null || notes == null) {
            return 0;
        }
        for (int i = 0; i < notes.size(); i++) {
            NotePage page = notes.get(i);
            if (page.mPageNum == selectedPage.mPageNum) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Works before build too, because the adapter is created here if needed.
     */
    public void setData(List<NotePage> list) {
        this.notes = list;
        if (adapter == null) {
            adapter = new NotebookChapAdapter();
        }
        adapter.setPages(this.notes);
    }

    /**
     * Only records the selection; callers must call notifyDataSetChanged to redraw it.
     */
    public void setSelectedChapter(NotePage notePage) {
        this.selectedPage = notePage;
        if (adapter == null) {
            adapter = new NotebookChapAdapter();
        }
        adapter.setSelectedPage(notePage);
    }

    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be called before build, which applies these colours.
     */
    public void initColor(int bgColor, int fontColor) {
        mBGColor = bgColor;
        mFontColor = fontColor;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setListenerItemClick(ListenerItemClick listenerItemClick) {
        itemClickListener = listenerItemClick;
    }

    public interface ListenerItemClick {
        void onItemClick(NotePage notePage, int position);
    }

    @Override
    protected boolean contains(float x, float y) {
        // Every touch coordinate counts as inside this window.
        return true;
    }

    private void applyBackgroundColor() {
        try {
            listGroup.setBackgroundColor(mBGColor);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
