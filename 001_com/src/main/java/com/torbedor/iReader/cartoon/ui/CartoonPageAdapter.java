/*
 * Supplies the cartoon page list to an AdapterView and implements CartoonPageList so the reader
 * can edit that list in place. A head placeholder with index Integer.MIN_VALUE and a tail
 * placeholder with index Integer.MAX_VALUE bracket the list. prependPages and appendPages insert
 * inside them, and the remove methods drop them. getView binds each entry to a reused
 * CartoonPageView. Placeholders become full-screen loading views for the neighbouring chapter,
 * while real pages get their own size, a preload request and their danmu controller. resetPages
 * must run before pages are added, since prepend and append ignore an empty list.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonReader;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class CartoonPageAdapter extends BaseAdapter implements CartoonPageList {

    private Context context;
    /**
     * Source of page preloading; getView asks it to preload every real page it binds.
     */
    private CartoonReader cartoonReader;
    private CartoonPageView.ReloadListener reloadListener;
    /**
     * Tells each page view whether its loading progress bar may show. It reaches only views
     * created after it is set.
     */
    private Observable loadingAnimObservable;
    /**
     * Ordered pages currently shown, placeholders included. This may be a list handed in through
     * setPages.
     */
    private List<CartoonPaintHead.Page> pages;
    private CartoonPaintHead.Page headPlaceholder;
    private CartoonPaintHead.Page tailPlaceholder;


    public void setLoadingAnimObservable(Observable observable) {
        loadingAnimObservable = observable;
    }


    public CartoonPageAdapter(Context ctx, CartoonReader reader, CartoonPageView.ReloadListener listener) {
        context = ctx;
        cartoonReader = reader;
        reloadListener = listener;
        pages = new ArrayList<>();

        // The extreme index values mark the placeholders, and every method here recognises them by
        // index alone, so no real page may use these values.
        headPlaceholder = new CartoonPaintHead.Page(null);
        headPlaceholder.index = Integer.MIN_VALUE;
        tailPlaceholder = new CartoonPaintHead.Page(null);
        tailPlaceholder.index = Integer.MAX_VALUE;

    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CartoonPageView item;
        if (convertView == null) {
            item = new CartoonPageView(context);
            item.setReloadListener(reloadListener);
            item.setGestureEnable(false);

            if (loadingAnimObservable != null) {
                // Registered only when a view is created, so a recycled view is not added a second
                // time.
                loadingAnimObservable.addObserver(item);
            }

        } else {
            item = (CartoonPageView) convertView;
        }

        CartoonPaintHead.Page page = pages.get(position);

        // Existing params are reused, but width and height are overwritten on every bind, so a
        // recycled view never keeps the previous page's size.
        ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            item.setLayoutParams(layoutParams);
        }
        item.setTag(R.id.tag_key, page);

        if (page.index == Integer.MIN_VALUE) {
            // The head placeholder stands for the chapter before the first loaded one. For
            // example, with chapter 5 first the view gets chapter 4; with no real pages
            // getFirstChapterId is -1 and the view gets -2.
            item.setChapterId(getFirstChapterId() - 1);
            layoutParams.width = DeviceInfor.DisplayWidth(context);
            layoutParams.height = DeviceInfor.DisplayHeight(context);
        } else if (page.index == Integer.MAX_VALUE) {
            // Likewise the tail stands for the chapter after the last loaded one, for example 6
            // when chapter 5 is last.
            item.setChapterId(getLastChapterId() + 1);
            layoutParams.width = DeviceInfor.DisplayWidth(context);
            layoutParams.height = DeviceInfor.DisplayHeight(context);
        } else {

            layoutParams.width = page.width;
            layoutParams.height = page.height;

            boolean showPadding = false;
            // A chapter's first page that is not at the top of the list gets 8 dp of extra height.
            // showPage adds the matching 8 dp top padding to the image.
            if (page.index == 1 && position != 0) {
                layoutParams.height += Util.dipToPixelRounded(context, 8);
                showPadding = true;
            }
            item.showPage(page, showPadding);

            cartoonReader.preloadPage(page, 11);

            ZoomImageView zoomImageView = (ZoomImageView) item.getImageView();
            zoomImageView.setDanmuController(page.getOrCreateDanmu());
            // Requests the page's danmu with the current on/off reading setting, after the
            // controller has been attached to the image view.
            page.getDanmu(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
        }

        return item;
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getCount() ? pages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void resetPages() {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        // Leaves exactly the two placeholders, which is the state prependPages and appendPages
        // need.
        pages.clear();
        pages.add(headPlaceholder);
        pages.add(tailPlaceholder);
    }

    @Override
    public void removeHeadIfSentinel() {
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.Page head = pages.get(0);
            if (head.index == Integer.MIN_VALUE) {
                pages.remove(0);
            }
        }
    }

    @Override
    public void removeTailIfSentinel() {
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.Page tail = pages.get(pages.size() - 1);
            if (tail.index == Integer.MAX_VALUE) {
                pages.remove(pages.size() - 1);
            }
        }
    }

    @Override
    public void prependPages(List<CartoonPaintHead.Page> chapterPage) {
        if (chapterPage != null && pages != null && pages.size() > 0) {
            CartoonPaintHead.Page head = pages.get(0);
            if (head.index == Integer.MIN_VALUE) {
                // Inserts after the head placeholder so that it stays at position 0.
                pages.addAll(1, chapterPage);
            } else {
                pages.addAll(0, chapterPage);
            }
        }
    }

    @Override
    public void appendPages(List<CartoonPaintHead.Page> chapterPage) {
        if (chapterPage != null && pages != null && pages.size() > 0) {
            CartoonPaintHead.Page tail = pages.get(pages.size() - 1);
            if (tail.index == Integer.MAX_VALUE) {
                // Inserts before the tail placeholder so that it stays last.
                pages.addAll(pages.size() - 1, chapterPage);
            } else {
                pages.addAll(chapterPage);
            }
        }
    }

    @Override
    public void clearPages() {
        // Also removes the placeholders. After this, prepend and append do nothing until
        // resetPages runs.
        if (pages != null && pages.size() > 0) {
            pages.clear();
        }
    }

    @Override
    public int getPageCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public int getFirstChapterId() {
        int result = -1;
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.Page head = pages.get(0);
            // Skips the head placeholder. The result is -1 when the list is empty, holds only
            // placeholders, or the chosen page has no head.
            if (head.index == Integer.MIN_VALUE && pages.size() > 1) {
                head = pages.get(1);
            }
            if (head.index != Integer.MIN_VALUE && head.index != Integer.MAX_VALUE && head.head != null) {
                result = head.head.mChapID;
            }
        }
        return result;
    }

    @Override
    public int getLastChapterId() {
        int result = -1;
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.Page tail = pages.get(pages.size() - 1);
            // Mirrors getFirstChapterId from the other end: it skips the tail placeholder and
            // returns -1 when no real page with a head is found.
            if (tail.index == Integer.MAX_VALUE && pages.size() > 1) {
                tail = pages.get(pages.size() - 2);
            }
            if (tail.index != Integer.MIN_VALUE && tail.index != Integer.MAX_VALUE && tail.head != null) {
                result = tail.head.mChapID;
            }
        }
        return result;
    }

    @Override
    public int findPagePosition(int chapterId, int pageIndex) {
        int result = -1;
        if (pages != null && pages.size() > 0) {
            // Linear scan that returns the first position whose page index and chapter ID both
            // match, or -1.
            for (int i = 0, j = pages.size(); i < j; i++) {
                CartoonPaintHead.Page page = pages.get(i);
                if (page.index == pageIndex && page.head != null && page.head.mChapID == chapterId) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public CartoonPaintHead.Page getPage(int position) {
        int count = getPageCount();
        return position >= 0 && position < count ? pages.get(position) : null;
    }

    @Override
    public void setPages(List<CartoonPaintHead.Page> pages) {
        if (pages != null) {
            // Keeps the caller's list itself, not a copy, so later edits here change that list. A
            // null argument is ignored and the old list stays.
            this.pages = pages;
        }
    }

    @Override
    public List<CartoonPaintHead.Page> getPages() {
        return pages;
    }
}
