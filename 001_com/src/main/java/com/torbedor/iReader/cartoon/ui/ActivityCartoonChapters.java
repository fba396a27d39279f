/*
 * Shows one cartoon's chapter list and its bookmarks as two pages of a ViewPager, linked to a
 * SlidingTabStrip. onCreate reads the intent extras, builds both pages in initViews, wires pager
 * and tabs in bindViews, shows the loading view and starts a PaintListThread. The thread's
 * listener posts the result as a message, and handleMessage passes it to showChapters, which fills
 * the chapter adapter in the stored sort order and scrolls to the chapter being read. Bookmarks
 * are read from DBAdapter while the pages are built, and the long-press menu deletes one or all of
 * them both in the database and through CloudSyncManager.
 */
package com.torbedor.iReader.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorEventHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.PaintListListener;
import com.torbedor.iReader.cartoon.PaintListThread;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import cloud.dalvetec.AlreBexUtil;
import cloud.dalvetec.CloudSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityCartoonChapters extends CartoonDownloadActivity {
    private View header;
    private FrameLayout downloadIcon;
    private UIPointFrameLayout downloadPoint;
    private ListView chapterList;
    private ListView bookmarkList;
    private ChapterPagerAdapter pagerAdapter;
    private SlidingTabStrip tabStrip;
    private ZYViewPager viewPager;
    private CartoonChapterAdapter chapterAdapter;
    private CartoonBookmarkAdapter bookmarkAdapter;
    /**
     * Cartoon id from the intent. Several calls turn it into an int with Integer.parseInt, so a
     * null or non-numeric value throws NumberFormatException.
     */
    private String cartoonId;
    /**
     * Paint id of the chapter being read. Bundle.getInt gives 0 when the extra is absent.
     */
    private int readingChapterId;
    private View loadingView;
    private FrameLayout chapterContainer;
    private FrameLayout bookmarkContainer;
    /**
     * The two pager pages, in tab order: index 0 is the chapter container and index 1 is the
     * bookmark container.
     */
    private ArrayList<View> pages;
    /**
     * Bookmarks last read from the database. This list is replaced after a single delete and
     * cleared after a clear-all, and its current value is handed back to the bookmark adapter.
     */
    private List<BookMark> bookMarks;
    /**
     * Index of the selected pager page, updated in onPageSelected. handleDownloadResult only
     * rebinds chapter rows while this is 0.
     */
    private int currentTab;
    private int margin;
    private String bookName;
    private int spare;
	/**
	 * Callback from the PaintListThread. It does not touch views: it forwards the parsed paints as
	 * a message for handleMessage. For events 2 and 4 it also calls PaintHeadCache.restore for
	 * this cartoon first, and all other event codes are ignored.
	 */
	private PaintListListener downloadListener = new PaintListListener() {
	
		@Override
		public void onListEvent(int event, ParserPaints paints, String fail) {
			switch (event) {
			case 1:
				APP.sendMessage(910010, paints);
				break;
			case 2:
				PaintHeadCache.getInstance().restore(cartoonId);
				APP.sendMessage(910009, paints);
				break;
			case 4:
				PaintHeadCache.getInstance().restore(cartoonId);
				APP.sendMessage(910008, paints);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch (msg.what) {
		case 910008:
		case 910009:{
			ParserPaints paints = (ParserPaints) msg.obj;
			showChapters(paints);
			break;
		}
	    case 910010:
	    	break;
		default:
			ret = false;
			break;
		}
		return ret || super.handleMessage(msg);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. The extras must be read before initViews, because initViews
        // parses cartoonId to query bookmarks and passes readingChapterId to the chapter adapter.
        // The loading view must exist before showLoading runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoon_chapter_layout);
        header = findViewById(R.id.ll_header);
        header.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_cartoon_chapter_tab);
        viewPager = (ZYViewPager) findViewById(R.id.cart_down_view_pager);
        margin = Util.dipToPixelRounded(getApplicationContext(), 15);
        readIntentExtras(getIntent());
        initViews();
        bindViews();
        showLoading();
        // The chapter list loads asynchronously. Its result comes back through downloadListener
        // and handleMessage, which then hide the loading view.
        PaintListThread mCartoonPaintList = new PaintListThread(new PaintListThread.ListRequest(true, false, cartoonId));
		mCartoonPaintList.setListener(downloadListener);
		mCartoonPaintList.start();
    }
    
    @Override
    public void onThemeChanged(boolean redraw) {
        super.onThemeChanged(redraw);
        // Reapplies the title bar background so the header follows the new theme.
        header.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    private void bindViews() {
        // The adapter already holds both pages from initViews, so the tab strip can read titles
        // and a count of two when it attaches.
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.TabClickListener() {
            @Override
            public void onTabClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Remembers the selected page so that download updates are only applied while the
                // chapter page is showing.
                currentTab = position;
                switchTab(currentTab);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntentExtras(intent);
        chapterAdapter.setCurrentChapterId(readingChapterId);
        chapterAdapter.notifyDataSetChanged();
        chapterList.setSelectionFromTop(readingChapterId, chapterList.getMeasuredHeight() / 3);
    }

    private void readIntentExtras(Intent intent) {
        // Fields are only overwritten when extras exist, so an intent without extras keeps the
        // previous values.
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle != null) {
            cartoonId = bundle.getString("cartoonId");
            bookName = bundle.getString("bookName");
            readingChapterId = bundle.getInt("readingChapterId");
        }
    }

    @Override
    protected void handleDownloadResult(CartoonDownloadResult downloadResult) {
        if (downloadResult != null) {
            if (currentTab == 0) {
                int j = chapterList.getChildCount();
                for (int i = 0; i < j; i++) {
                    View child = chapterList.getChildAt(i);
                    CartoonPaint paint = (CartoonPaint) child.getTag(R.id.tag_key);
                    if (downloadResult.mPaintId == paint.mPaintId && paint.mCartoonId.equals(downloadResult.mCartoonId)) {
                        chapterAdapter.bindItemView(child, paint, downloadResult.mDOWNLOAD_INFO);
                        break;
                    }
                }
            }
        }
        if (downloadPoint != null) {
            downloadPoint.setPoint(CartoonDownloadManager.getInstance().getUnfinishedCount(cartoonId));
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes all rows and the badge on return, since downloads may have changed while the
        // activity was hidden.
        chapterAdapter.notifyDataSetChanged();
        if (downloadPoint != null) {
            downloadPoint.setPoint(CartoonDownloadManager.getInstance().getUnfinishedCount(cartoonId));
        }
    };
    
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(Util.getClearBookName(bookName));
		boolean sort = CartoonHelper.isReverseOrder(cartoonId);
		String sortStr;
		if(sort){
			sortStr = APP.getString(R.string.cartoon_chapter_sort);
		}else{
			sortStr = APP.getString(R.string.cartoon_chapter_sort_r);
		}
        mToolbar.inflateMenu(R.menu.menu_cartoon_chap);
        MenuItem item = mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id);
        item.setTitle(sortStr);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Does nothing until chapters are loaded. Otherwise it flips the persisted flag, swaps the
        // label to match the new value and reverses the adapter's list in place. For example,
        // chapters 1..50 become 50..1 and the stored flag goes from false to true. The click is
        // always reported as handled.
        List<CartoonPaint> paints = chapterAdapter == null ? null : chapterAdapter.getPaints();
        if(paints != null && paints.size() > 0){
        	boolean sort = CartoonHelper.isReverseOrder(cartoonId);
            CartoonHelper.setReverseOrder(cartoonId, !sort);

			if(sort){
				item.setTitle(R.string.cartoon_chapter_sort_r);
			}else{
				item.setTitle(R.string.cartoon_chapter_sort);
			}
			BehaviorEventHelper.clickBlock("read_note", "阅读页目录想法", cartoonId,"order", "正倒序", "catalog", "目录",null);
            if (paints != null && paints.size() > 0) {
                // Reverses the list the adapter already holds, then hands it back through
                // setPaints so the adapter refreshes.
                Collections.reverse(chapterAdapter.getPaints());
                chapterAdapter.setPaints(chapterAdapter.getPaints());
            }
        }
        return true;
    }

    @SuppressLint({ "InflateParams", "RtlHardcoded" })
	private void initViews() {
        pagerAdapter = new ChapterPagerAdapter();
        pages = new ArrayList<View>();
        chapterContainer = new FrameLayout(getApplicationContext());
        chapterList = new ListView(getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated without a parent. It is added last to chapterContainer so that it draws over
        // the list and the icon.
        loadingView = inflater.inflate(R.layout.loading_anim_layout, null);
        chapterList.setCacheColorHint(0);
        chapterList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        chapterList.setCacheColorHint(0);
        chapterList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        chapterList.setVerticalScrollBarEnabled(false);
        chapterList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
        chapterList.setDividerHeight(1);
        chapterList.setVerticalScrollBarEnabled(false);
        chapterList.setHorizontalScrollBarEnabled(false);
        chapterList.setScrollingCacheEnabled(false);
        chapterList.setFadingEdgeLength(0);
        chapterList.setScrollbarFadingEnabled(false);
        chapterList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The clicked position indexes the adapter's current order, which may be reversed. The
        // selected chapter is opened at page 1 and this screen closes.
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CartoonPaint paint = chapterAdapter.getPaint(position);
                CartoonUtil.openCartoonPage(Integer.parseInt(paint.mCartoonId), paint.mPaintId, 1);
                FeeManager.getInstance().setPayInfo("CLI_chapter_click", "chapList");
                finish();
                
            }
        });
        // Created with the reading chapter id from the extras. The paints arrive later through
        // setPaints in showChapters.
        chapterAdapter = new CartoonChapterAdapter(getApplicationContext(), readingChapterId);
        chapterList.setAdapter(chapterAdapter);
        downloadIcon = (FrameLayout) View.inflate(getApplicationContext(), R.layout.cartoon_chapter_download_icon, null);
        downloadPoint = (UIPointFrameLayout) downloadIcon.findViewById(R.id.point_down_num);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the download icon to the bottom-right corner of the chapter page.
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        downloadIcon.setLayoutParams(params);
        downloadIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the download selection screen for this cartoon and logs the click.
                CartoonUtil.showSelectionsFragment(cartoonId, "", 0);
                BEvent.event("dwnMenu_click");
            }
        });
        // Kept hidden until showChapters has a non-empty chapter list.
        downloadIcon.setVisibility(View.GONE);
        chapterContainer.addView(chapterList);
        chapterContainer.addView(downloadIcon);
        chapterContainer.addView(loadingView);
        pages.add(chapterContainer);

        // Bookmarks are read in the database call on this thread. A missing book row gives a null
        // list, which leads to the empty placeholder below.
        BookItem item = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        bookMarks = item==null?null: DBAdapter.getInstance().queryBookMarksA(item.mID);
        bookmarkContainer = new FrameLayout(getApplicationContext());
        if (bookMarks != null && bookMarks.size() > 0) {
            bookmarkList = new ListView(getApplicationContext());
            bookmarkList.setCacheColorHint(0);
            bookmarkList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            bookmarkList.setVerticalScrollBarEnabled(false);
            bookmarkList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
            bookmarkList.setDividerHeight(1);
            bookmarkList.setVerticalScrollBarEnabled(false);
            bookmarkList.setHorizontalScrollBarEnabled(false);
            bookmarkList.setScrollingCacheEnabled(false);
            bookmarkList.setFadingEdgeLength(0);
            bookmarkList.setScrollbarFadingEnabled(false);
            bookmarkList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The bookmark comes from the row's tag rather than from the position. Rows
                    // without a tag are ignored.
                    BookMark bookMark = (BookMark) view.getTag(R.id.tag_key);
                    if (bookMark != null) {
                        // The bookmark's stored position string is parsed into an int array, and
                        // its first two entries are passed to openCartoonPage.
                        int[] positions = CartoonUtil.parseOpenPosition(bookMark.mPositon);
                        CartoonUtil.openCartoonPage(Integer.parseInt(cartoonId), positions[0], positions[1]);
                        finish();
                    }
                }
            });

            bookmarkList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Long press opens the delete/clear menu, and it always consumes the event so
                    // no click follows.
                    BookMark bookMark = (BookMark) view.getTag(R.id.tag_key);
                    if (bookMark != null) {
                        showBookmarkMenu(bookMark);
                    }
                    return true;
                }
            });
            bookmarkAdapter = new CartoonBookmarkAdapter(getApplicationContext(), cartoonId);
            bookmarkList.setAdapter(bookmarkAdapter);
            bookmarkAdapter.setBookmarks(bookMarks);
            bookmarkContainer.addView(bookmarkList);
        } else {
            showEmptyBookmarks();
        }
        // The bookmark page is added even when empty, so the pager always has two pages.
        pages.add(bookmarkContainer);
        pagerAdapter.setViews(pages);
    }

	/**
	 * Runs after the list thread reports. It hides the spinner, uses the parsed cartoon name as
	 * the title when there is one, and applies the stored reverse order before handing the list to
	 * the adapter. A null or empty list shows the retry error instead.
	 */
	private void showChapters(ParserPaints paints) {
		hideLoading();
		if(paints != null && paints.mCartoonName != null){
			mToolbar.setTitle(Util.getClearBookName(paints.mCartoonName));
		}
		List<CartoonPaint> list = paints == null ? null : paints.getPaints();
		if(list != null && list.size() > 0){
			boolean sort = CartoonHelper.isReverseOrder(cartoonId);
            if (sort) {
                Collections.reverse(list);
            }
			
			chapterAdapter.setPaints(list);
			// Finds the index of the reading chapter in the possibly reversed list and falls back
			// to 0 when no paint matches. For example, with 40 chapters reversed and reading id 38
			// at position 2, the list scrolls so row 2 sits one third of the list height from the
			// top.
			int position = 0;
			int size = list.size();
			for(int i = 0; i < size; ++i){

				if(readingChapterId == list.get(i).mPaintId){
					position = i;
					break;
				}
			}
			if(position < 0){
				position = 0;
			}
	        chapterList.setSelectionFromTop(position, chapterList.getMeasuredHeight() / 3);
	        downloadIcon.setVisibility(View.VISIBLE);
	        // The badge shows how many downloads for this cartoon are still unfinished.
	        downloadPoint.setPoint(CartoonDownloadManager.getInstance().getUnfinishedCount(cartoonId));
		}else{
			showLoadError();
		}

		
	}
	
	/**
	 * Shared loading overlay: it shows the progress bar and hides the error container.
	 */
	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
		loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.GONE);
		loadingView.findViewById(R.id.material_progressbar).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	private void showLoadError() {
		// Switches the overlay from spinner to error state. Unlike hideLoading, it keeps the
		// overlay visible so the retry text can be tapped.
		loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
		loadingView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        ImageView imageView = (ImageView) loadingView.findViewById(R.id.loading_anim_image);
        TextView textView = (TextView) (loadingView.findViewById(R.id.loading_anim_txt));
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.cartoon_chapter_error_prompt);

        String text = getResources().getString(R.string.cartoon_chapter_load_error);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#e8554d"));
        // the part after the first comma is highlighted as the retry hint
        int spare = text.indexOf(',');
        // When the text has no comma, indexOf returns -1, so the span starts at 0 and the whole
        // text is colored.
        builder.setSpan(span, spare+1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        textView.setVisibility(View.VISIBLE);
        // Tapping the message retries the load with a new PaintListThread that uses the same
        // listener, so the result goes through handleMessage again.
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
		        showLoading();
		        PaintListThread mCartoonPaintList = new PaintListThread(new PaintListThread.ListRequest(true, false, cartoonId));
				mCartoonPaintList.setListener(downloadListener);
				mCartoonPaintList.start();
            }
        });
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces whatever the bookmark container holds with a freshly inflated placeholder. Removing
     * the old views first keeps repeated calls from stacking placeholders.
     */
    private void showEmptyBookmarks() {
        ViewGroup emptyView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading_anim_layout, null);
        emptyView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        emptyView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        ImageView ivEmpty = (ImageView) emptyView.findViewById(R.id.loading_anim_image);
        TextView tv = (TextView) emptyView.findViewById(R.id.loading_anim_txt);
        ivEmpty.setImageResource(R.drawable.bookmarks_empty_icon);
        tv.setText(R.string.tip_book_no_mark);

        bookmarkContainer.removeAllViews();
        bookmarkContainer.addView(emptyView);
    }
	
    public void showBookmarkMenu(final BookMark bookMark) {

        if (bookMark != null) {
            // LinkedHashMap keeps insertion order, so "delete" is listed above "clear". The switch
            // below matches the item id against these keys, 1 and 2.
            Map<Integer, String> data = new LinkedHashMap<Integer, String>();
            data.put(1, APP.getResources().getString(R.string.mark_delete));
            data.put(2, APP.getResources().getString(R.string.mark_clear));
            mListDialogHelper = new ListDialogHelper(this, data);
            OnZYItemClickListener listener = new OnZYItemClickListener() {
                @Override
                public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
                    mListDialogHelper.updateView(position);
                    switch ((int) id) {
                    case 1:
                        // The cloud entry is removed first, because its key is built from the
                        // bookmark's position, and then the database row is deleted. The list is
                        // read again from the database rather than edited in memory.
                        removeBookmarkUnique(cartoonId, bookMark);
                        DBAdapter.getInstance().deleteBookMark(bookMark.mID);
                        BookItem item = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
                        bookMarks = DBAdapter.getInstance().queryBookMarksA(item.mID);
                        if (bookMarks == null || bookMarks.size() < 1) {
                            showEmptyBookmarks();
                        }
                        bookmarkAdapter.setBookmarks(bookMarks);
                        break;
                    case 2:
                        confirmClearBookmarks(APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                    default:
                        break;
                    }
                }
            };
            mListDialogHelper.buildDialogSys(this, listener).show();
        }
    }
    
    /**
     * Asks for confirmation before clearing. Only the footer event 11 goes ahead, and all other
     * choices leave the bookmarks as they are.
     */
    private void confirmClearBookmarks(String prompt) {
        APP.showDialog_custom(APP.getString(R.string.mark_clear), prompt, R.array.alert_btn_d, 
                new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                if (which == 11) {
                    // The returned id is the book's database id, or 0 when cartoonId is empty or
                    // the book is not found. The in-memory list is only cleared if the database
                    // delete reports success.
                    long id = clearBookmarkUniques(cartoonId);
                    if (DBAdapter.getInstance().deleteBookMarkByBookId(id)) {
                        bookMarks.clear();
                        showEmptyBookmarks();
                    }
                    bookmarkAdapter.setBookmarks(bookMarks);
                }
            }
        }, true, null);
    }

    /**
     * Tab 0 shows and enables the sort menu item. Any other tab disables and hides it, because
     * sorting only applies to the chapter list. Each branch reports its own behavior event.
     */
    public void switchTab(int tabIndex) {
        MenuItem item = mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id);
        if (tabIndex == 0) {
            item.setVisible(true);
            item.setEnabled(true);
            float toX = 0.0f;
            float toY = 0.0f;
            TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, toY, Animation.RELATIVE_TO_SELF, toY);
            ta.setDuration(300);
            ta.setFillAfter(true);
            
			BehaviorEventHelper.clickBlock("read_note", 
					"阅读页目录想法", cartoonId, "catalog", "目录", "catalog", "目录",null);
        } else {
            float toX = 0.0f;
            float toY = 0.0f;
            TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, toY, Animation.RELATIVE_TO_SELF, toY);
            ta.setDuration(300);
            ta.setFillAfter(true);
            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hides the item again once the animation ends.
                    item.setVisible(false);
                }
            });

            item.setEnabled(false);
            item.setVisible(false);
            BEvent.event("bookmark_view");
        }
    }
    
    /**
     * Deletes one bookmark's cloud sync entry. The key comes from the book id and the bookmark
     * position, and the call is skipped when the book id is empty.
     */
    private void removeBookmarkUnique(String bookId, BookMark mark) {
        String unique = bookId;

        if (!StringUtil.isEmpty(unique)) {
            String uni = AlreBexUtil.resolveEpubSerial(unique, mark.mPositon);
            ArrayList<String> uniques = new ArrayList<String>();
            uniques.add(uni);

            CloudSyncManager.getInstance().deleteUniques(1, unique, uniques);
        }
    }
    /**
     * Collects the cloud keys for every bookmark of the book and asks CloudSyncManager to delete
     * them together. It returns the book's database id for the local delete, or 0 when there is
     * nothing to look up.
     */
    private long clearBookmarkUniques(String bookId) {
        long uniqueID = 0;
        String unique = bookId;

        if (!StringUtil.isEmpty(unique)) {
            BookItem item = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
            if(item != null) {
                ArrayList<String> uniques = new ArrayList<String>();
                ArrayList<BookMark> items = DBAdapter.getInstance().queryBookMarksA(item.mID);
                int size = items == null ? 0 : items.size();
                for (int i = 0; i < size; i++) {
                    BookMark mark = items.get(i);
                    String uni = AlreBexUtil.resolveEpubSerial(unique, mark.mPositon);
                    uniques.add(uni);
                }
                CloudSyncManager.getInstance().deleteBookUniques(unique, 1, uniques);
                uniqueID = item.mID;
            }
        }
        return uniqueID;
    }
    /**
     * Pager adapter over a fixed list of prebuilt views. Each view is reused rather than inflated
     * per position, and the view itself serves as the page key.
     */
    class ChapterPagerAdapter extends PagerAdapter {

        private List<View> views;

        public ChapterPagerAdapter() {
        }

        public void setViews(List<View> viewList) {
            this.views = viewList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return views == null ? 0 : views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bounds check guards against a position beyond the current view list.
            if (position < views.size()) {
                container.removeView(views.get(position));
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
            case 0:
                title = getResources().getString(R.string.read_chap);
                break;
            case 1:
                title = getResources().getString(R.string.read_mark);
                break;
            }
            return title;
        }

    }

}
