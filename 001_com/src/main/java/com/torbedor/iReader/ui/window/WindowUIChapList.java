/*
 * Builds the reader's slide-in side panel: a title, a tab strip, a ViewPager over caller-supplied
 * views and a bottom action bar whose content depends on the selected tab. Callers must call
 * initShowInfor, setBookName, intTab and setPagers before build, because build reads those fields.
 * The tab strip and the pager drive each other. The last tab is kept in a static field, so the
 * next panel opens on it. On tab 2, for book types 9, 10 and 24, a download progress listener is
 * registered. Its callbacks are posted to the UI thread to update the bottom bar text and to
 * forward the chapter index to InvalidateChapCacheProgress.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.syvetia.ChapPackDownloadTask;
import app.syvetia.FeeDispatcher;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.View.box.ZYTabView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.ebk3.BulkDownloadListener;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.ebk3.ChapterDownloadProgress;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.DisplayUtil;

import app.rennelio.ChapSelectListener;

import app.reader.util.ReadNoteEventTracker;

import java.util.List;

public class WindowUIChapList extends AbsGestureWindow {

    /**
     * 目录的位置
     */
    public static int CHAPTER_INDEX = 2;
    /**
     * 上一次的tab
     */
    public static int gTabIndex = CHAPTER_INDEX;

    /**
     * 书签tab上一次显示第一个item的index
     */
    public static int gMarkLastIndex = 0;

    /**
     * 书签tab上一次显示第一个item的top值
     */
    public static int gMarkLastOffset = 0;

    /**
     * 批注tab上一次显示第一个item的index
     */
    public static int gNotesLastIndex = 0;

    /**
     * 批注tab上一次显示第一个item的top值
     */
    public static int gNotesLastOffset = 0;

    /**
     * 窗口宽度比例
     */
    private static final float PORTRAIT_WIDTH_RATIO = 0.8875f;
    /**
     * Chosen in build when the width exceeds the height. For example, a 1920x1080 window gives a
     * panel of (int)(1920 * 0.618) = 1186 px, while a 1080x1920 window uses 0.8875 and gives 958
     * px.
     */
    private static final float LANDSCAPE_WIDTH_RATIO = 0.618f;

    /**
     * Only the four-argument constructor sets this. refreshBottomLayout,
     * invalidateChapDownloadProgress and onPageSelected all read it.
     */
    private BaseBook book = null;

    private ZYTabView tabView;

    private IreaderViewPager viewPager;
    /**
     * Null until build runs, so notifyDataSetChanged called earlier only refreshes the bottom bar.
     */
    private PagerAdapter pagerAdapter;

    /**
     * Pager positions index this list directly, so entry 0, 1 or 2 is the page for tab 0, 1 or 2
     * as handled in refreshBottomLayout.
     */
    private List<View> pagers;

    /**
     * Supplied through initShowInfor. build colours the title and derives the divider colour from
     * mFontColor, so these must be set first.
     */
    public int mBGColor, mFontColor;

    // 主题背景图片路径
    public String mBGPath;

    private ViewGroup listGroup;
    private TextView titleView;
    /**
     * Before display this is run through core.convertStrFanJian when the read config's mLanguage
     * flag is set.
     */
    private String bookName;

    /**
     * Stored by intTab and handed unchanged to ZYTabView.buildTab in build.
     */
    private int[] tabs;

    /**
     * Assigned only in build. Child 0 is the divider and child 1 is the label. Its tag holds the
     * action code read by the click listener.
     */
    public LinearLayout mBottomLayout;
    private ChapSelectListener bottomClickListener;
    private InvalidateChapCacheProgress progressListener;

    /**
     * Tracks the selected pager index. refreshBottomLayout and progress callbacks key off it. build
     * sets it from the restored page, and onPageSelected updates it on later page changes.
     */
    private int currentTab = 0;

    /**
     * Zero or negative values make build fall back to the display metrics.
     */
    private int windowWidth;
    private int windowHeight;

    /**
     * width、height大于0时代替getResources().getDisplayMetrics()的宽高
     */
    public WindowUIChapList(Context context, BaseBook book, int width, int height) {
        super(context);
        this.book = book;
        windowWidth = width;
        windowHeight = height;
    }

    public WindowUIChapList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowUIChapList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int id) {
        super.build(id);
        disableFocus();
        enableAnimation();
        // Inflated without a parent; the layout params are supplied afterwards by addRoot.
        ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.pop_read_chap_list2, null);
        // Left padding only, taken from the first safe-inset value.
        group.setPadding(DisplayUtil.getSafeInsets()[0], 0, 0, 0);
        listGroup = (ViewGroup) group.findViewById(R.id.chap_list_group);
        titleView = (TextView) group.findViewById(R.id.chap_list_title);
        // On notched screens the title's top margin grows by the notch height, which pushes the
        // title below the cutout.
        if (DisplayUtil.hasNotch()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            params.topMargin += DisplayUtil.notchHeight;
        }

        if (ConfigMgr.getInstance().getReadConfig().mLanguage)
            bookName = core.convertStrFanJian(bookName, 1);

        titleView.setText(bookName);
        titleView.setTextColor(mFontColor);
        viewPager = (IreaderViewPager) group.findViewById(R.id.chapViewPager);
        mBottomLayout = (LinearLayout) group.findViewById(R.id.exportNotes);

        // The adapter must be attached before setCurrentItem, otherwise the pager has no items to
        // select.
        pagerAdapter = new CPPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(gTabIndex);
        // currentTab is read back from the pager, so it holds whatever index the pager accepted
        // for gTabIndex rather than gTabIndex itself.
        currentTab = viewPager.getCurrentItem();

        tabView = (ZYTabView) group.findViewById(R.id.aliquot_ex);
        tabView.setTabTextSize(16);
        tabView.setUnSelectedTabColor(mFontColor);

        tabView.buildTab(tabs);

        // The unsigned shift takes the top byte as 0 to 255 without sign extension. That alpha is
        // cut to 10%. For example, a font colour of 0xFF333333 gives alpha 25 (0x19) and a divider
        // colour of 0x19333333.
        int alpha1 = mFontColor >>> 24;
        alpha1 = (int) (alpha1 * 0.1f);

        int xianColor = (alpha1 << 24) + (mFontColor & 0xFFFFFF);

        tabView.setDivColor(xianColor);

        group.findViewById(R.id.chap_list_div).setBackgroundColor(xianColor);
        tabView.setIndexSelected(gTabIndex);

        // A tab click only moves the pager; onPageSelected then updates the tab highlight and the
        // bottom bar.
        tabView.setOnTabClickedListener(new ZYTabView.OnHeadTabClickedListener() {
            @Override
            public void onTabClicked(int position, View v) {
                viewPager.setCurrentItem(position);
            }
        });

        loadBackground();

        // The listener is registered after the initial setCurrentItem. That first selection
        // therefore never reaches onPageSelected, and no tab-show event is sent for it.
        viewPager.setOnPageChangeListener(pageChangeListener);

        int windowWdith = windowWidth > 0 ? windowWidth : getResources().getDisplayMetrics().widthPixels;
        int windowHeight = this.windowHeight > 0 ? this.windowHeight : getResources().getDisplayMetrics().heightPixels;
        // The orientation is judged from the resolved width and height, not from the device
        // configuration.
        final float widthRatio = windowWdith > windowHeight ? LANDSCAPE_WIDTH_RATIO : PORTRAIT_WIDTH_RATIO;
        final int windowWdithLp = (int) (windowWdith * widthRatio);

        // A height of -1 is MATCH_PARENT, so the panel spans the full height.
        addRoot(group, new LinearLayout.LayoutParams(windowWdithLp, -1));

        // Registers the progress listener whatever the current tab is. refreshBottomLayout
        // registers it again if it shows the chapter-tab button.
        invalidateChapDownloadProgress();
        refreshBottomLayout();
    }

    public void intTab(int[] texts) {
        this.tabs = texts;
    }

    /**
     * mBottomLayout is assigned in build, so this must be called after build.
     */
    public void setOnBottomClickListener(ChapSelectListener listener,
                                         InvalidateChapCacheProgress progressListener) {
        bottomClickListener = listener;
        this.progressListener = progressListener;
        mBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomClickListener != null) {
                    // The tag is set by refreshBottomLayout: 2 on tab 1 and 0 on tab 2.
                    int item = (Integer) v.getTag();
                    // Tag 0 is mapped to 1 and tag 2 stays 2; any other value is passed on
                    // unchanged. onSelected therefore gets 1 from the chapter-tab button and 2
                    // from the tab-1 button.
                    switch (item) {
                        case 0:
                            item = 1;
                            break;
                        case 2:
                            item = 2;
                            break;
                    }

                    bottomClickListener.onSelected(item);
                }
            }
        });
    }

    public void setPagers(List<View> pagers) {
        this.pagers = pagers;
    }

    /**
     * Serves the views from pagers as they are rather than creating pages. Each page object is the
     * view itself.
     */
    class CPPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // With no pagers set the pager shows no pages.
            return pagers == null ? 0 : pagers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pagers.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "".toString();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A null entry is returned without being added. A view still attached elsewhere is
            // detached first, because ViewGroup.addView throws IllegalStateException for a child
            // that already has a parent.
            View contents = pagers.get(position);
            if (contents == null) {
                return contents;
            } else if (contents.getParent() != null) {
                ((ViewGroup) contents.getParent()).removeView(contents);
                container.addView(contents);
            } else {
                container.addView(contents);
            }
            return contents;
        }
    }

    /**
     * Rebuilds the pages and the bottom bar, because the bottom bar's content depends on the book
     * data behind each tab.
     */
    public void notifyDataSetChanged() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        refreshBottomLayout();
    }

    public void initShowInfor(int bgColor, int fontColor, String mBGPath) {
        mBGColor = bgColor;
        mFontColor = fontColor;
        this.mBGPath = mBGPath;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    /**
     * Keeps the tab strip, currentTab, the static gTabIndex and the bottom bar in step with the
     * pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // Moves the tab indicator by the fractional scroll offset, so it tracks the drag
            // continuously.
            tabView.updateSelectDive(position, positionOffset);
        }

        @Override
        public void onPageSelected(int index) {
            // Stored statically so the next panel built opens on this tab.
            gTabIndex = index;
            tabView.setIndexSelected(index);
            currentTab = index;
            refreshBottomLayout();

            // Reports which tab was shown, together with the book id.
            ReadNoteEventTracker.sendTabShowEvent(String.valueOf(book.getBookItem().mBookID), index);

        }
    };

    /**
     * An empty path gives a plain colour background. Otherwise the image from VolleyLoader becomes
     * the background, and if no bitmap comes back nothing is applied.
     */
    private void loadBackground() {
        try {
            if (TextUtils.isEmpty(mBGPath)) {
                listGroup.setBackgroundColor(mBGColor);
            } else {
                Bitmap bgBitmap_thumb = VolleyLoader.getInstance().get(APP.getAppContext(), mBGPath);

                if (bgBitmap_thumb != null) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    Bitmap bgBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bgBitmap);
                    Drawable mBgDrawable = new BitmapDrawable(bgBitmap_thumb);
                    // Images narrower than 400 px are tiled in both directions; wider ones are
                    // drawn without tiling.
                    if (bgBitmap_thumb.getWidth() < 400)
                        ((BitmapDrawable) mBgDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    mBgDrawable.setBounds(new Rect(0, 0, dm.widthPixels, dm.heightPixels));
                    mBgDrawable.draw(canvas);
                    listGroup.setBackgroundDrawable(mBgDrawable);
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including an OutOfMemoryError from allocating a screen-sized bitmap,
            // is only logged, and the panel keeps its inflated background.
            e.printStackTrace();
        }
    }

    /**
     * Fills the bottom bar for currentTab. Tab 0 hides it. Tab 1 shows export unless the book type
     * is 3 or 4. Tab 2 shows the ordered-download button for types 9, 10 and 24 when
     * getChapters(true) is non-null.
     */
    private void refreshBottomLayout() {
        if (mBottomLayout != null) {
            TextView tView = (TextView) mBottomLayout.getChildAt(1);
            View divView = mBottomLayout.getChildAt(0);
            int alpha = mFontColor >>> 24;
            alpha = (int) (alpha * 0.1f);
            int xianColor = (alpha << 24) + (mFontColor & 0xFFFFFF);
            divView.setBackgroundColor(xianColor);
            // This accent colour is the default. Both visible cases replace it with the theme font
            // colour passed through Util.getNightColor.
            tView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            BookItem item = book.getBookItem();
            Drawable img = null;
            int color = 0;
            switch (currentTab) {
                case 0:
                    mBottomLayout.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                    // Tag 2 is what the click listener forwards as action 2.
                    mBottomLayout.setTag(2);
                    if (book != null && (item.mType == 3 || item.mType == 4))
                        mBottomLayout.setVisibility(View.INVISIBLE);
                    else
                        mBottomLayout.setVisibility(View.VISIBLE);
                    tView.setText(R.string.cloud_my_notebook_edit_daochu);
                    img = getContext().getResources().getDrawable(R.drawable.export_note);
                    color = Util.getNightColor(getResources().getColor(R.color.theme_color_font));
                    img.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    tView.setTextColor(color);
                    img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                    tView.setCompoundDrawables(img, null, null, null);
                    break;

                case 2:
                    mBottomLayout.setVisibility(View.INVISIBLE);
                    // Tag 0 is set even when the bar stays hidden; the click listener turns it
                    // into action 1.
                    mBottomLayout.setTag(0);
                    if (book != null && (item.mType == 9 || item.mType == 10 || item.mType == 24) && book.getChapters(true) != null) {
                        mBottomLayout.setVisibility(View.VISIBLE);
                        tView.setText(R.string.chap_download_ordered);
                        img = getContext().getResources().getDrawable(R.drawable.chap_download_ordered);
                        color = Util.getNightColor(getResources().getColor(
                                R.color.theme_color_font));
                        img.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        tView.setTextColor(color);
                        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                        tView.setCompoundDrawables(img, null, null, null);
                        // Registers the listener again so progress for this book reaches the bar
                        // that was just shown.
                        invalidateChapDownloadProgress();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes download progress into updateChapDownloadProgress. Types 9 and 10 use
     * PackDownloadManager; type 24 uses FeeDispatcher, keyed by the book id as a string. Other
     * types register nothing. Types 9 and 10 also log a "bulk_download" event on every call.
     */
    public void invalidateChapDownloadProgress() {
        if (book == null) {
            return;
        }
        BookItem item = book.getBookItem();
        if (item.mType == 9
                || item.mType == 10) {
            BEvent.event("bulk_download");
            PackDownloadManager.getInstance().setProgressListener(new BulkDownloadListener() {
                @Override
                public void onEventProgress(ChapterDownloadProgress event, boolean isEnd) {
                    // maxChapId, startChapId and currentChapId map to max, pn and curIndex.
                    updateChapDownloadProgress(isEnd, event.maxChapId, event.startChapId, event.currentChapId);
                }
            });
        } else if (item.mType == 24) {
            FeeDispatcher.getInstance().attachChapPackListener(item.mBookID + "",
                    new ChapPackDownloadTask.ProgressListener() {
                        @Override
                        public void onEventProgress(ChapPackDownloadTask.Progress event, boolean isEnd) {
                            // currentIndex - 1 converts "next to fetch" into "last finished" so both
                            // sources pass the same meaning to curIndex.
                            updateChapDownloadProgress(isEnd, event.endIndex, event.startIndex, event.currentIndex - 1);
                        }
                    });
        }
    }

    /**
     * Can be called from the download side, so the work is posted to the current activity's UI
     * thread. If no activity is current, the update is dropped.
     */
    public void updateChapDownloadProgress(final boolean end, final int max, final int pn, final int curIndex) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        APP.getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only tab 2 reacts. On other tabs the toast, the label update and the
                // progressListener call are all skipped.
                if (currentTab != 2) {
                    return;
                }
                if (end) {
                    APP.showToast(R.string.chap_download_success);
                    // Once finished, refreshBottomLayout restores the button's normal label in
                    // place of the percentage.
                    refreshBottomLayout();
                } else {
                    mBottomLayout.setVisibility(View.VISIBLE);
                    TextView tView = (TextView) mBottomLayout.getChildAt(1);
                    tView.setText(String.format(APP.getString(R.string.chap_download_progress), formatProgress(max, pn, curIndex)));
                }
                // Receives curIndex both while progressing and on completion.
                if (progressListener != null) {
                    progressListener.onProgress(curIndex);
                }
            }
        });
    }

    /**
     * Progress is measured from pn. For example, max 120, pn 20 and curIndex 70 give count 100 and
     * showValue 50, passed to StringUtil.formatPercent as (100, 50) with "%" appended.
     */
    private String formatProgress(int max, int pn, int curIndex) {
        int count = max - pn;
        int showValue = curIndex - pn;
        return StringUtil.formatPercent(count, showValue) + "%";
    }

    /**
     * 需要刷新缓存的回调
     */
    public interface InvalidateChapCacheProgress {
        /**
         * Receives the curIndex of each progress update that reaches tab 2.
         */
        void onProgress(int curIndex);
    }

    @Override
    protected boolean contains(float x, float y) {
        // Every touch coordinate counts as inside this window.
        return true;
    }
}
