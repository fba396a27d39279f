/*
 * Emoticon panel that stacks three children: an error/loading layout, a blank placeholder, and the
 * main content, which holds a ViewPager of emoticon pages with a CirclePageIndicator, the pack bar
 * and a delete button. showLoading and refreshContent choose which child is visible and build the
 * adapters from ZyEditorHelper.getLstEmot for the current entrance on first use. Selecting a page
 * highlights its pack in the bar, and tapping a pack jumps the pager to that pack's first page.
 * EmotPackManager reaches this view through a static soft reference to its EmotPackListener, which
 * is set on init and attach and cleared on detach. Holding the delete button repeats deletion
 * through a runnable that reposts itself.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.iReader.ui.view.widget.editor.EmotPackManager;
import com.torbedor.iReader.ui.view.widget.editor.EmotPackManager.EmotPackListener;
import com.torbedor.iReader.ui.view.widget.editor.PublisherEventHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotPackAdapter.PackClickListener;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * 表情面板
 */
public class ZyEditorEmotView extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private Context 					mContext;
	private View						mErrorLayout;		// 加载
	private View 						mErrorView;			// 错误页面
	private MaterialProgressBar 		mProgressBar;		// 加载进度条
	private View 						mPlaceholder;		// 占位布局
	private View 						mContentView;		// 主体
	private ViewPager 					mViewPager;
	private CirclePageIndicator			mIndicator;
	private View						mDelView;			// 删除
	private View						mPackShadow;
	private RecyclerView				mPackList;			// 分类条
	private int 						mEntrance;			// 入口
	private List<EmotPackInfo> 			mLstEmot;			// 数据
	private boolean 					mNeedReset;			// 是否需要重新setAdapter
	private ZyEditorEmotPageAdapter 	mPageAdapter;
	private ZyEditorEmotPackAdapter 	mPackAdapter;
	private PackClickListener			mPackClickListener;	// 表情包选择监听
	private EmotPackListener 			mDataListener;		// 数据拉取监听
	private String						mBookId;			// 书籍ID
	private String						mBookName;			// 书籍名
	/**
	 * Each run deletes one emoticon and reposts itself 100 ms later. The loop ends only when
	 * onInterceptTouchEvent removes the callback on up, cancel or outside.
	 */
	private Runnable					mDelRunnable = new Runnable() {
								            @Override
											public void run() {
								                deleteEmot();
								                postDelayed(mDelRunnable, 100L);
								            }
								        };			// 长按连续删除执行体
	
	public ZyEditorEmotView(Context context) {
		super(context);
		init(context);
	}

	public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@TargetApi(21)
	public ZyEditorEmotView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		// Starting true makes the first showLoading or refreshContent call build the adapters.
		mNeedReset = true;

		setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));

		mErrorLayout = LayoutInflater.from(mContext).inflate(R.layout.zyeditor_emot_error_layout, null);
		mErrorLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mErrorView = mErrorLayout.findViewById(R.id.error_layout);
		mProgressBar = (MaterialProgressBar)mErrorLayout.findViewById(R.id.loading_progress);
	
		mPlaceholder = new View(mContext);
		mPlaceholder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mContentView = LayoutInflater.from(mContext).inflate(R.layout.zyeditor_emot_layout, null);
		mContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mViewPager = (ViewPager)mContentView.findViewById(R.id.zyeditor_emot_viewpager);	
		mIndicator = (CirclePageIndicator)mContentView.findViewById(R.id.zyeditor_emot_indicator);
		mPackList = (RecyclerView)mContentView.findViewById(R.id.zyeditor_emot_pack_lst);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
		mPackList.setLayoutManager(linearLayoutManager);
		mDelView = mContentView.findViewById(R.id.zyeditor_emot_del);
		mPackShadow = mContentView.findViewById(R.id.zyeditor_pack_shadow);
		
		// The add order sets the stacking, so the content layout draws above the placeholder and
		// the error layout.
		mErrorLayout.setVisibility(GONE);
		addView(mErrorLayout);
		mPlaceholder.setVisibility(View.VISIBLE);
		addView(mPlaceholder);
		mContentView.setVisibility(GONE);
		addView(mContentView);	

		// The manager holds only a soft reference, and this view keeps the strong one in
		// mDataListener, so the listener lives as long as the view does.
		EmotPackManager.listenerRef = new SoftReference<>(getDataListener());
		
		mErrorView.setOnClickListener(this);
		mIndicator.setOnPageChangeListener(this);
		mDelView.setOnClickListener(this);

		// This is the default entrance. setEntrance or setBookInfo must be called before the
		// adapters are built to change which list is loaded.
		mEntrance = ZyEditorHelper.ENTRANCE_DANMU;
	}

	/** 载入数据 */
	public void setupAdapters() {
		mLstEmot = ZyEditorHelper.getLstEmot(mEntrance);
		// Both flags come from walking up to a ZyEditorView ancestor, so they are false when this
		// view is not yet attached under one.
		mPageAdapter = new ZyEditorEmotPageAdapter(mContext, mLstEmot, isFullScreenLandscape(), isInMultiWindow() && ZyEditorHelper.isLandscape());
		mViewPager.setAdapter(mPageAdapter);
		mIndicator.setViewPager(mViewPager);
		// The indicator gets per-pack page counts so it can show dots within each pack.
		mIndicator.setDisplaySubs(mPageAdapter.getPackPageCounts());

		mPackAdapter = new ZyEditorEmotPackAdapter(mContext, mLstEmot);
		mPackAdapter.setOnPackClickListener(getPackClickListener());
		mPackList.setAdapter(mPackAdapter);

		mIndicator.setPadding(0, 0, 0, EmotLayoutMetrics.getIndicatorSize());

		// Posted so the bar has been laid out before widths are read. The shadow shows when the
		// first cell's width times the pack count exceeds the bar width, e.g. 180px × 8 = 1440 >
		// 1080. This assumes every cell is as wide as the first.
		post(new Runnable() {
            @Override
            public void run() {
                int recyclerWidth = mPackList.getWidth();
                LinearLayoutManager lm = (LinearLayoutManager)mPackList.getLayoutManager();
                // 分类条内容超出宽度时显示阴影
                if (lm.getChildCount() > 0) {
                    boolean dispShadow = (lm.getChildAt(0).getWidth() * mLstEmot.size() > recyclerWidth);
                    mPackShadow.setVisibility(dispShadow ? View.VISIBLE : View.GONE);
                }
            }
        });
	}
	
	public void setEntrance(int entrance) {
		mEntrance = entrance;
	}
	
	public void setBookInfo(String bookId, String bookName, int entrace) {
		mBookId = bookId;
		mBookName = bookName;
		mEntrance = entrace;
	}
	
	/**
	 * The loading state is recognized only by the placeholder being visible.
	 */
	public boolean isLoadingVisible() {
		return mPlaceholder != null && mPlaceholder.getVisibility() == View.VISIBLE;
	}
	
	public void showLoading() {
		mErrorLayout.setVisibility(View.INVISIBLE);
		mContentView.setVisibility(View.INVISIBLE);
		mPlaceholder.setVisibility(View.VISIBLE);
		// Adapters are built here only while mNeedReset is still true, i.e. on the first call
		// after init.
		if(mNeedReset){
			setupAdapters();
			mNeedReset = false;
		}
	}
	
	public void refreshContent() {
		// 数据为空时重新获取一次
		if (mLstEmot == null || mLstEmot.size() == 0) {
			mLstEmot = ZyEditorHelper.getLstEmot(mEntrance);
		}
		if(mLstEmot.size() > 0) {
			if (mErrorLayout.getVisibility() != GONE) {
				mProgressBar.stopProgressAnim();
				mErrorLayout.setVisibility(View.GONE);
			}
			mPlaceholder.setVisibility(View.INVISIBLE);
			mContentView.setVisibility(View.VISIBLE);
			// Rebuilds when no adapter exists yet or the page adapter has no pages, even if
			// adapters were set up earlier.
			if(mNeedReset || mPageAdapter == null || mPageAdapter.getCount() == 0) {// 需要重新setAdapter
				setupAdapters();
				mNeedReset = false;
			}
		} else {
			mPlaceholder.setVisibility(View.INVISIBLE);
			mContentView.setVisibility(View.INVISIBLE);
			mErrorLayout.setVisibility(View.VISIBLE);		
			// While the manager is still updating, the spinner shows instead of the retry view.
			// Otherwise the retry view shows and the spinner stops.
			if(EmotPackManager.updating) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.startProgressAnim();
				mErrorView.setVisibility(View.INVISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				mProgressBar.stopProgressAnim();
				mErrorView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The indicator sees every touch first, before the switch and before children get it.
        mIndicator.onTouchDown(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
            // Host gestures are turned off while a finger is down so that swipes reach the pager,
            // and turned back on at up, cancel or outside.
            PluginRely.enableGesture(false);
			// A press on the delete button starts repeated deletion after 500 ms. A quick tap is
			// still handled by onClick.
			if (isTouchInside(ev, mDelView)) {
                postDelayed(mDelRunnable, 500L);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			removeCallbacks(mDelRunnable);
			PluginRely.enableGesture(true);
			break;
		}
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                PluginRely.enableGesture(true);
                break;
        }
        return super.onTouchEvent(event);
    }
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EmotPackManager.listenerRef = new SoftReference<>(getDataListener());
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clears the static reference only if it still points at this view's listener, so a
		// listener registered by another panel is kept.
		if (EmotPackManager.listenerRef != null && EmotPackManager.listenerRef.get() == mDataListener) {
			EmotPackManager.listenerRef = null;
		}
		super.onDetachedFromWindow();
	}
	
	private PackClickListener getPackClickListener() {
		if(mPackClickListener == null) {
			mPackClickListener = new PackClickListener(){
				@Override
				public void onPackClick(View view, int position) {
					// Moving the indicator also moves the pager, which calls onPageSelected. The
					// adapter's onClick has already selected this pack, so selectPack returns
					// false there and the pack is reported only once.
					mIndicator.setCurrentItem(mPageAdapter.getFirstPageIndex(position));
	                reportPackSelected(position);
				}
			};
		}
		return mPackClickListener;
	}
	
	private EmotPackListener getDataListener() {
		if(mDataListener == null) {
			mDataListener = new EmotPackListener() {

				@Override
				public void onPackOwned(int id) {
					if(mPackAdapter != null) {
						mPackAdapter.markPackOwned(id);
					}
					if(mPageAdapter != null) {
						mPageAdapter.refreshBuyPrompts();
					}
				}

				@Override
				public void onPacksLoaded(List<EmotPackInfo> packs) {
					if (mPackAdapter != null) {
						mPackAdapter.updatePackOwnership(packs);
					}
					if (mPageAdapter != null) {
						mPageAdapter.refreshBuyPrompts();
					}
				}

				@Override
				public void onPacksChanged(boolean packChanged) {
					// A changed pack set rebuilds both adapters. If the error layout is showing,
					// refreshContent either swaps to the content or, when nothing changed, stops
					// the spinner and brings back the retry view.
					if (packChanged) {
					    setupAdapters();
					}

					if (mErrorLayout.getVisibility() == View.VISIBLE) {
						if (packChanged) {
							refreshContent();
						} else {
							mProgressBar.stopProgressAnim();
							mProgressBar.setVisibility(View.INVISIBLE);
							mErrorView.setVisibility(View.VISIBLE);
						}
					}
				}
			};
		}
		return mDataListener;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.error_layout:
			// The quick-click guard keeps repeated taps from starting several refreshes.
			if(!Util.inQuickClick()) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.startProgressAnim();
				mErrorView.setVisibility(View.INVISIBLE);
				EmotPackManager.refreshPacks();
			}
			break;
		case R.id.zyeditor_emot_del:
			deleteEmot();
			break;
		}
	}

	private void deleteEmot() {
		ZyEditorView editorView = findEditorView();
		if (editorView != null) {
			editorView.delEmot();
		}
	}
	
	// 是否在多窗口模式
    private boolean isInMultiWindow() {
		boolean ret = false;
		ZyEditorView editorView = findEditorView();
		if (editorView != null) {
			ret = editorView.isInMultiWindowMode();
		}
		return ret;
    }
	
	// 是否在多窗口模式或全屏横屏
	private boolean isFullScreenLandscape() {
		boolean ret = isInMultiWindow();
		if(!ret) {
			ZyEditorView editorView = findEditorView();
			if(editorView != null) {
				ret = editorView.isModeFullScreen() && ZyEditorHelper.isLandscape();
			}
		}
		return ret;
	}
	
	/**
	 * Walks up the parent chain to the nearest ZyEditorView. Returns null when detached or when no
	 * such ancestor exists.
	 */
	private ZyEditorView findEditorView() {
		 ZyEditorView editorView = null;
		 ViewParent parent = getParent();
		 while(parent != null) {
			 if(parent instanceof ZyEditorView) {
				 editorView = (ZyEditorView)parent;
				 break;
			 }
			 parent = parent.getParent();
		 }
		 return editorView;
	}
	
	/**
	 * Compares the event's raw coordinates with the view's window location using strict bounds, so
	 * a touch exactly on an edge counts as outside. A null event gives false.
	 */
	private boolean isTouchInside(MotionEvent ev, View view) {
		boolean isInner = false;
		if (ev != null) {
			int[] location = new int[2];
			view.getLocationInWindow(location);
			int left = location[0];
			int right = left + view.getWidth();
			int top = location[1];
			int bottom = top + view.getHeight();
			if (ev.getRawX() > left && ev.getRawX() < right && ev.getRawY() > top
					&& ev.getRawY() < bottom) {
				isInner = true;
			}
		}
		return isInner;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Maps the page to the index of the pack it belongs to.
		int selectIndex = mPageAdapter.getPackIndex(position);
		boolean showPackChanged = mPackAdapter.selectPack(selectIndex);
		if (showPackChanged) {
			reportPackSelected(selectIndex);
			LinearLayoutManager lm = (LinearLayoutManager)mPackList.getLayoutManager();
			// Scrolls when the selected pack is at or beyond the first or last visible position.
			// For example, with visible range 2..6, selecting 6 scrolls and selecting 4 does not.
			if (selectIndex <= lm.findFirstVisibleItemPosition() || selectIndex >= lm.findLastVisibleItemPosition()) {
				mPackList.scrollToPosition(selectIndex);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

    private void reportPackSelected(int selectIndex) {
	    // The size check skips reporting for an index past the list's end. Reporting also needs a
	    // ZyEditorView ancestor for isIdeaInBook.
	    if (mPackAdapter != null && mPackAdapter.getPacks() != null && mPackAdapter.getPacks().size() > selectIndex) {
            ZyEditorView editorView = findEditorView();
            if (editorView != null) {
                EmotPackInfo pack = mPackAdapter.getPacks().get(selectIndex);
                PublisherEventHelper.trackStickerPackClick(mEntrance, editorView.isIdeaInBook(), pack);
            }
        }
    }
}
