/*
 * Builds the bookshelf detail popup: a looping pager over every shelf book, plus two buttons for
 * changing the cover and showing the file location. The constructor copies the shelf list from
 * BookshelfItemManager, fills in priceLimit per fileSuffix, sorts the list, inflates the layout,
 * wires the adapter and listeners, and jumps to the most recently added book. Each page selection
 * folds the raw pager position back to a list index with modulo, updates the page counter and
 * calls refreshBook. refreshBook loads the matching BookItem into currentBook and currentBookDir
 * and enables or dims the location button. Both button clicks read that shared state and then ask
 * the dismiss listener to close the popup.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ActivityUpdateCover;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class BookDetailGallery {
    /**
     * 外层容器
     */
    private ViewGroup contentView;
    /**
     * 底部两个控制数据相关的点击
     */
    private View changeCoverView, locationView;

    /**
     * Used to start activities, and cast to ActivityBookShelf for the location button; clicks do
     * nothing while it is null.
     */
    private Context context;
    /**
     * 书架上所有书本数据集合
     */
    private ArrayList<ShelfBook> bookHolders;
    /**
     * 当前ViewPager标记分页位置的文本
     */
    private final static String DEFAULT_PAGE_TEXT = "1";
    /**
     * Set through setDismissListener and called after an accepted button click, and through
     * defaultDismissListener when the adapter asks to dismiss.
     */
    private BookDetailPagerAdapter.DismissListener dismissListener;
    /**
     * 当前封面所对应的书本对象
     */
    private BookItem currentBook;
    /**
     * 定位icon
     */
    private ImageView locationIcon;
    /**
     * 定位文案
     */
    private TextView locationText;

    private ZYViewPager viewPager;
    /**
     * 当前书籍目录
     */
    private String currentBookDir;

    /**
     * 是否已统计过查看更多详情事件
     */
    private boolean hasReportedMoreDetail;

    /**
     * 添加点击的事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // PluginRely.inQuickClick filters out rapid repeated taps before any state is read.
            if (PluginRely.inQuickClick() || context == null) {
                return;
            }
            // currentBook can still be null if the last lookup failed, so the lookup is retried
            // for the book under the current page, folded modulo the list size.
            if (currentBook == null) {
                refreshBook(viewPager.getCurrentItem() % bookHolders.size());
            }
            if (currentBook == null) {
                return;
            }
            if (v == changeCoverView) {
                PageEventReporter.clickBookshelfItem("change_cover", "" + currentBook.mBookID, currentBook.mName, "window", "详情弹窗", "edit");
                Intent intent = new Intent(context, ActivityUpdateCover.class);
                // ActivityUpdateCover receives the book's file path under the BookPath key.
                intent.putExtra("BookPath", currentBook.mFile);
                context.startActivity(intent);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            } else if (v == locationView) {
                // currentBookDir is empty when refreshBook found no parent directory, or after a
                // previous tap cleared it; then nothing opens, but the popup still dismisses
                // below.
                if (!TextUtils.isEmpty(currentBookDir)) {
                    PageEventReporter.clickBookshelfItem("check_place", "" + currentBook.mBookID, currentBook.mName, "window", "详情弹窗", "edit");

                    Bundle bundle = new Bundle();
                    // Passes tab index 1, the containing directory and the book's file name to
                    // LocalBookFragment.
                    bundle.putInt("tab", 1);
                    bundle.putString("Path", currentBookDir);
                    bundle.putString("BookName", FILE.getName(currentBook.mFile));
                    // Requires the context to be an ActivityBookShelf; any other context throws
                    // ClassCastException here.
                    ActivityBookShelf activityBookShelf = (ActivityBookShelf) context;
                    activityBookShelf.getCoverFragmentManager().startFragment(new LocalBookFragment(), bundle);
                    // Cleared so that a repeated tap does nothing until refreshBook runs again.
                    currentBookDir = null;
                }
            }
            // Reached after either button, whether or not its action ran, so every accepted click
            // closes the popup.
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    };

    /**
     * Forwards the adapter's dismiss requests to the listener given through setDismissListener, so
     * that listener must be set before the adapter fires.
     */
    private BookDetailPagerAdapter.DismissListener defaultDismissListener = new BookDetailPagerAdapter.DismissListener() {
        @Override
        public void onDismiss() {
            dismissListener.onDismiss();
        }
    };

    public BookDetailGallery(Context mContext) {
        this.context = mContext;
        init(mContext);
    }

    public void setDismissListener(BookDetailPagerAdapter.DismissListener dialogDismiss) {
        this.dismissListener = dialogDismiss;
    }

    private void init(Context mContext) {
        // Shared with the page listener: slot 0 holds the 1-based current page and slot 1 the
        // total count drawn by PagerTextView.
        final String[] text = new String[2];
        text[0] = DEFAULT_PAGE_TEXT;

        /**
         * 初始化数据
         */
        LinkedList<ShelfBook> linkList = BookshelfItemManager.getInstance().getBookHolderList();
        // Copies the manager's list, so the sort below does not reorder the manager's LinkedList.
        bookHolders = new ArrayList<ShelfBook>();
        bookHolders.addAll(linkList);
        ArrayMap<String, Long> tempMap = new ArrayMap<>();
        for (ShelfBook holderItem : bookHolders) {
            // 按类别查询并缓存，同一类别只查询一次
            if (holderItem != null && (holderItem.priceLimit == -1 || holderItem.priceLimit == (long) 100000000)) {
                if (!tempMap.containsKey(holderItem.fileSuffix)) {
                    holderItem.priceLimit = DBAdapter.getInstance().queryShelfOrderByClass(holderItem.fileSuffix);
                    tempMap.put(holderItem.fileSuffix, holderItem.priceLimit);
                } else {
                    holderItem.priceLimit = tempMap.get(holderItem.fileSuffix);
                }
            }
        }
        // Runs after the priceLimit refill, so any comparison on that field sees the queried
        // values.
        Collections.sort(bookHolders, new BookItemComparator());

        /**
         * 初始控件显示
         */
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.book_detail_gallary_view, null);
        viewPager = (ZYViewPager) contentView.findViewById(R.id.book_detail_view_pager);
        final PagerTextView textView = (PagerTextView) contentView.findViewById(R.id.pagerTextView);
        changeCoverView = contentView.findViewById(R.id.change_cover);
        locationView = contentView.findViewById(R.id.location_sdcard);
        locationIcon = (ImageView) contentView.findViewById(R.id.location_sdcard_icon);
        locationText = (TextView) contentView.findViewById(R.id.location_sdcard_text);
        viewPager.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        textView.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));

        this.contentView = contentView;
        // Index in the sorted list of the last added book, or the last index; the page listener
        // uses it for the one-time report.
        final int currentPosition = findCurrentPosition(bookHolders);
        /**
         * 翻页监听
         */
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Raw positions are folded back into the list: with 5 books, position 1073741822
                // gives index 2 and the counter shows 3.
                int _index = position % bookHolders.size();
                text[0] = (_index + 1) + "";
                textView.setPagerText(text);
                textView.postInvalidate();
                // Reports check_more_detail at most once per gallery, on the first selection whose
                // raw position differs from currentPosition.
                if (position != currentPosition && !hasReportedMoreDetail) {
                    //翻整个页面，打点一次
                    BEvent.event("check_more_detail");
                    hasReportedMoreDetail = true;
                }
                refreshBook(_index);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        /**
         * 创建数据适配器
         */
        BookDetailPagerAdapter bookDetailPagerAdapter = new BookDetailPagerAdapter(mContext, bookHolders);
        bookDetailPagerAdapter.setDismissListener(defaultDismissListener);
        viewPager.setAdapter(bookDetailPagerAdapter);
        /**
         * 设置两个控制数据的点击事件
         */
        changeCoverView.setOnClickListener(this.clickListener);
        locationView.setOnClickListener(this.clickListener);

        // Sets the initial counter: with 5 books and currentPosition 2 it reads 3 of 5.
        text[0] = (currentPosition + 1) + "";
        text[1] = "" + bookHolders.size();
        textView.setPagerText(text);

        if (bookHolders.size() > 0) {
            /**
             *  从循环ViewPager的中间位置开始，并对准当前书本
             */
            viewPager.setCurrentItem((1073741823 - currentPosition) / bookHolders.size() * bookHolders.size() + currentPosition);
        } else {
            viewPager.setCurrentItem(currentPosition);
        }
        // Loads the starting book directly, so the buttons reflect it before any page is selected.
        refreshBook(currentPosition);
    }

    /**
     * Positions beyond the list are ignored. The book is looked up by the entry's addTime, and the
     * parent directory of its file becomes currentBookDir.
     */
    private void refreshBook(int position) {
        if (bookHolders != null && bookHolders.size() > position) {
            ShelfBook holder = bookHolders.get(position);
            if (holder != null) {
                currentBook = DBAdapter.getInstance().queryBook(holder.addTime);
                if (currentBook == null || currentBook == null) {
                    return;
                }
                File file = new File(currentBook.mFile);
                currentBookDir = file.getParent();
                // The location button is disabled and dimmed to 35 percent when there is no
                // directory, the cartoon is downloaded, or mType is 26 or 27; otherwise it is
                // enabled at full opacity.
                if (TextUtils.isEmpty(currentBookDir) || CartoonUtil.isBookDownloaded(currentBook) || (currentBook != null && currentBook.mType == 26) || currentBook.mType == 27) {
                    locationView.setEnabled(false);
                    locationIcon.setAlpha(0.35f);
                    locationText.setAlpha(0.35f);
                } else {
                    locationView.setEnabled(true);
                    locationIcon.setAlpha(1.0f);
                    locationText.setAlpha(1.0f);
                }
            }
        }
    }

    public ViewGroup getContentView() {
        if (contentView != null) {
            return contentView;
        }
        return null;
    }

    /**
     * Looks for the entry whose addTime equals the manager's last added id. If the id is -1 or not
     * found, it falls back to the last index (4 for 5 books), and it returns 0 for a null list.
     */
    private int findCurrentPosition(ArrayList<ShelfBook> datas) {
        long id = BookshelfItemManager.getInstance().getLastAddedId();
        int pos;
        if (datas == null) {
            pos = 0;
        } else {
            if (id != -1) {
                int length = datas.size();
                for (int index = 0; index < length; index++) {
                    ShelfBook iItemHolder = datas.get(index);
                    if (iItemHolder.addTime == id) {
                        pos = index;
                        return pos;
                    }
                }
            }
            pos = datas.size() - 1;
        }
        return pos;
    }
}
