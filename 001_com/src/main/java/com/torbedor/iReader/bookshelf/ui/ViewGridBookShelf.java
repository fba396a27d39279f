/*
 * Draws bookshelf background layers behind each grid row and runs long-press drag-and-drop for
 * shelf items: reordering them, dropping a book into a folder, merging two books into a new
 * folder, and placing a book dragged out of a folder back on the shelf. A long press snapshots the
 * pressed item into a bitmap that is shown in a full-screen popup drag view. Move and up events
 * come back through the ShelfGrid listener fields into handleDragMove/handleDragUp for drags that
 * start on the shelf. Drags that start inside a folder enter through setFolderInfo and reach
 * onDragMove/onDragEnd instead. Each drop or swap writes orders and class names through DBAdapter,
 * calls notifyDataChanged, and starts animateReorder in a one-shot OnPreDrawListener, so the
 * animation runs against the new layout. The handlers share downPosition, bookItem, bookDragView,
 * popupWindow, shelfState, dragState, highlightPosition and the touch coordinates.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

/**
 * 书架GridView 书架条目监听事件监听 书架绘制，书架滑动
 */
public class ViewGridBookShelf extends AbsViewGridBookShelf
{
	/**
	 * Background layers filled by captureFirstItem; onDraw paints the layers only when all three
	 * are non-null and at least one child exists.
	 */
	private Drawable centerLayerDrawable;
	private Drawable dockLayerDrawable;
	private Drawable topBgDrawable;
	/** 绘制每行item的高度 */
	private int rowHeight = -1;
	/** 高亮的item 位置 */
	private int highlightPosition = -1;
	/** 拖动状态 */
	private int dragState = -1;
	/** 拖拽项位于目标条目之上 */
	private static final int STATE_IDLE = 0;
	/** 拖拽项位于目标条目之外 */
	private static final int STATE_ACTIVE = 1;
	/** 拖动缩放比例 */
	private float dragScale = 1f;
	/**
	 * Called by notifyDataChanged after each change to shelf order or folder membership, so the
	 * adapter can reload from the database.
	 */
	private ShelfGrid.NotifyListener notifyListener;
	/**
	 * Copied from the pressed item in startDrag. A folder can never be dropped onto another item,
	 * and swapWithBook looks up a folder's order by class name instead of by id.
	 */
	private boolean dragIsFolder;
	/**
	 * Set by tryDropIntoFolder so that a book dragged out of a folder is inserted on the shelf
	 * only once per drag; setFolderInfo clears it when a new drag begins.
	 */
	private boolean folderCreating = false;
	/**
	 * When the head view reports it is open, updateDragPosition shifts touchY by paddingTop.
	 */
	private ViewShelfHeadParent headParent;
	/**
	 * Also returned by getTopOffset, and used in the bottom threshold of autoScrollRunnable.
	 */
	private int paddingTop;// gridview的paddingtop
	/**
	 * While true, dispatchDraw skips updateShelfPosition and adjustSecondPosition; resetDragState
	 * sets it back to false at each long press.
	 */
	private boolean guideMode;
	/**
	 * Limits the timing log to the first onDraw call.
	 */
	private boolean hasDrawn;
	/**
	 * Private copy made with MotionEvent.obtain in onDragEnd while folderMode is set.
	 * folderDismissListener replays it, and resetDragState recycles it.
	 */
	private MotionEvent pendingEvent;// 文件夹消失后的拖拽操作
	/** 监听onDraw绘制完成事件 */
	private DrawCompleteListener drawCompleteListener;

	/**
	 * 拖拽过程中对文件夹消失的处理
	 */
	private ShelfGrid.FolderDismissListener folderDismissListener = new ShelfGrid.FolderDismissListener()
	{
		// Status 2 replays the up event that onDragEnd deferred while folderMode was set; other
		// statuses are ignored.
		@Override
		public void onStatusChanged(int status)
		{
			switch(status)
			{
				case 2:
					// 消失状态
					if(pendingEvent != null)
					{
						onDragEnd(pendingEvent);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Registered on the drag view by setFolderInfo: mode 1 forwards moves to onDragMove and mode 2
	 * forwards the release to onDragEnd, but only while the drag view is still shown.
	 */
	private ShelfGrid.DragToGridListener dragToGridListener = new ShelfGrid.DragToGridListener()
	{
		@Override
		public void onDragToGrid(int mode, MotionEvent ev, float lastDownY, long lastEventTime)
		{
			switch(mode)
			{
				case 1:
					if(bookDragView != null && bookDragView.isShown())
					{
						onDragMove(ev, lastDownY, lastEventTime);
					}
					break;
				case 2:
					if(bookDragView != null && bookDragView.isShown())
					{
						onDragEnd(ev);
					}
					break;
				default:
					break;
			}
		}
	};
	// -----------------------------一些数据操作的Listener监听---------------------------
	private ShelfGrid.DragAnimationListener dragAnimationListener = new ShelfGrid.DragAnimationListener()
	{
		// Status 1 blocks the scroll and swap checks while a drag-view animation runs. Status 2
		// unblocks them and dispatches on the tag given to animateTo: 10 from startDrag, 12 and 15
		// from animateBackToStart, 13 from restoreDragScale, 14 from enlargeDragView, and 31 from
		// animateDropToShelf.
		@Override
		public void onDragAnimation(int status, int tag, int dragToFolderOrder)
		{
			switch(status)
			{
				case 1:
					scrollEnabled = false;
					break;
				case 2:
					scrollEnabled = true;
					switch(tag)
					{
						case 10:
							// 拖拽起始动画结束
							bookDragView.isMoving = false;
							// Pickup finished: dragScale takes the 1.1 end scale that startDrag
							// requested, so later animateTo calls start from it; applyDragFilter
							// then notifies the long-click listener.
							dragScale = 1.1f;
							applyDragFilter();
							break;
						case 12:
							stopAutoScroll();
							bookDragView.isDropping = false;
							// 更新数据
							if(shelfState != null)
							{
								// startDrag and the swap methods hide a real position; -100
								// replaces it once the drag has ended.
								shelfState.setHiddenPosition(-100);
							}
							// Tag 12 means the drag view flew back to a visible original, so the
							// original is shown again and the popup is dismissed.
							showStartView();
							break;
						case 13:
							dragScale = 1.1f;
							break;
						case 14:
							dragScale = 1.0f;
							break;
						case 15:
							stopAutoScroll();
							bookDragView.isDropping = false;
							// 更新数据
							if(shelfState != null)
							{
								shelfState.setHiddenPosition(-100);
							}
							// Tag 15 means the original is off screen. The popup is dismissed in a
							// posted runnable, after this animation callback has returned.
							post(new Runnable()
							{
								@Override
								public void run()
								{
									dismissDragWindow();
								}
							});
							break;
						case 31:
							// 从文件夹内拖出一本书放到书架结束
							bookDragView.isDropping = false;
							// Tag 31: a book dragged out of a folder has landed on the shelf. Its
							// class becomes the fixed class string, and its shelf row is rewritten
							// with dragToFolderOrder, the order animateDropToShelf passed as the
							// last animateTo argument.
							long id = bookItem.addTime;
							bookItem.fileSuffix = "\u4e66\u67b6";
							DBAdapter.getInstance().updateBookClass(id, "\u4e66\u67b6");
							DBAdapter.getInstance().updateShelfItemAll(id, "\u4e66\u67b6", -1, dragToFolderOrder, 1);
							if(shelfState != null)
							{
								shelfState.setHiddenPosition(-100);
							}
							// Adds the book back to the item manager and, 250 ms later, recycles
							// the folder drag view.
							finishDragToFolder();
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 书架内拖拽的移动与抬起处理
	 */
	private ShelfGrid.DragOnBookShelfListener dragOnShelfListener = new ShelfGrid.DragOnBookShelfListener()
	{
		@Override
		public void onDragOnBookShelf(int mode, MotionEvent ev)
		{
			// Registered in startDrag, so this serves drags that began on the shelf: mode 1 is a
			// move and mode 2 is the finger lifting.
			switch(mode)
			{
				case 1:
					handleDragMove(ev);
					break;
				case 2:
					handleDragUp();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Set true by setFolderInfo and not cleared anywhere in this class. While it is true,
	 * onDragMove ignores moves and onDragEnd stores the event for later.
	 */
	public boolean folderMode;
	/** 利于上下边界处理 */
	protected int lastLocationY = -1;
	/** 拖拽到书架上下边缘时自动滚动 */
	private Runnable autoScrollRunnable = new Runnable()
	{
		// Reposts itself every 10 ms while the finger stays near an edge. It stops when neither
		// branch applies (clearing animating) or when stopAutoScroll removes it. The bottom branch
		// needs touchRawY below height minus paddingTop minus half a cover plus 20dp, and content
		// left to show below: either the last adapter item is not visible, or its bottom extends
		// past the visible area. Each tick scrolls sidePaddingPx and also clears any scale change
		// and highlight.
		public void run()
		{
			if(bookDragView != null
					&& bookDragView.isShown()
					&& touchRawY > (getHeight() - paddingTop - BookImageView.coverHeight / 2 + Util.dipToPixelRounded(
							getContext(), 20))
					&& ((getLastVisiblePosition() != getCount() - 1)
							|| (getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop()
									+ BookImageView.bottomY > getHeight() - paddingTop)))
			{
				// 拖到底部区域时向下滚动
				if(bookShelfFragment == null || !bookShelfFragment.isShelfHeadScrolling())
				{
					// Handlers treat animating as an auto-scroll in progress and skip target
					// detection while it is true.
					animating = true;
					int mScrollY = sidePaddingPx;
					smoothScrollBy(mScrollY, 10);
					postDelayed(this, 10);
					// 恢复拖动缩放
					restoreDragScale();
					// 重置高亮item
					resetHighlight();
				}
			}
			else if(bookDragView != null
					&& bookDragView.isShown()
					&& touchRawY < flingStartX
					&& (getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < getPaddingTop() + sidePaddingPx))
			{
				// 拖到顶部区域时向上滚动
				animating = true;
				// Top branch: the finger is above flingStartX (half a cover height, set in
				// updateShelfPosition) and the first row is not fully shown yet.
				int mScrollY = -sidePaddingPx;
				boolean needPost = true;
				// Near the top the remaining distance is used instead of a full step, and
				// reposting stops. Example: sidePaddingPx 30, getPaddingTop 0, first child top
				// -12; -12 > -30, so the list scrolls by -12 and the runnable ends.
				if(getFirstVisiblePosition() == 0 && getChildAt(0).getTop() < 0
						&& (getChildAt(0).getTop() - getPaddingTop()) > mScrollY)
				{
					// 只剩最后一段距离，滚动到顶后停止
					mScrollY = getChildAt(0).getTop() - getPaddingTop();
					needPost = false;
				}
				smoothScrollBy(mScrollY, 10);
				if(needPost)
				{
					postDelayed(this, 10);
				}
				// 恢复拖动缩放
				restoreDragScale();
				// 重置高亮item
				resetHighlight();
			}
			else
			{
				animating = false;
			}
		}
	};

	/**
	 * Every constructor finishes in initLayout, so padding, layers and listeners are set up the
	 * same way whichever constructor runs.
	 */
	public ViewGridBookShelf(Context context)
	{
		super(context);
		initLayout(context, null, 0);
	}

	public ViewGridBookShelf(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLayout(context, attrs, 0);
	}

	public ViewGridBookShelf(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLayout(context, attrs, defStyle);
	}

	private void initLayout(Context context, AttributeSet attrs, int defStyle)
	{
		// Computed before captureFirstItem and setPadding, because setPadding applies this value
		// as the top padding.
		paddingTop = getDefaultPaddingTop();
		captureFirstItem();
		setPadding(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), paddingTop,
				context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
				Util.dipToPixelRounded(context, 10));
		// Lets rows and the background layers draw into the top padding under the title area while
		// the grid scrolls.
		setClipToPadding(false);
		setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Forwards a click only when it lands on the item that received the down event and
				// that item is currently on screen.
				if(downPosition == position
						&& downPosition <= getLastVisiblePosition()
						&& downPosition >= getFirstVisiblePosition()
						&& shelfHelper != null)
				{
					shelfHelper.onItemClick(view, 0);
				}
			}
		});
		setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Clears state from any earlier drag first. The press is refused if the finger
				// moved or lifted over a different item than it went down on.
				resetDragState();
				if(touchMoved || downPosition != position)
				{
					return false;
				}
				if(downPosition <= getLastVisiblePosition() && downPosition >= getFirstVisiblePosition())
				{
					BookImageView startDragItemView = (BookImageView)getChildAt(downPosition -getFirstVisiblePosition());
					if (startDragItemView != null) {
						if (!startDragItemView.isFolder) {
							ShelfBook bookItem = startDragItemView.getBookHolder(0);
							// 类型为13的条目不可拖动
							if (bookItem != null && bookItem.bookType == 13) {
								return true;
							}
						}
						// The raw down Y is passed on, because startDrag animates the drag view in
						// window coordinates.
						startDrag(downX, downRawY);
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Fired at the end of every dispatchDraw, after the children have been drawn.
	 */
	interface DrawCompleteListener {
		void onDrawComplete();
	}

	public void setIdrawCompleteListener(DrawCompleteListener idrawCompleteListener) {
		this.drawCompleteListener = idrawCompleteListener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Position caches are refreshed before the children draw, so they are current for the drag
		// and background code in the same frame.
		updateShelfPosition();
		adjustSecondPosition();
		super.dispatchDraw(canvas);
		if (drawCompleteListener != null) {
			drawCompleteListener.onDrawComplete();
		}
	}

	/**
	 * Fills Util's second-position cache from child 1, only while position2[0] is still 0 and
	 * guide mode is off.
	 */
	private void adjustSecondPosition()
	{
		if(!guideMode)
		{
			if(Util.position2[0] == 0)
			{
				BookImageView bookShelfItemCover = (BookImageView)getChildAt(1);
				if(bookShelfItemCover != null)
				{
					Util.determinSecondPosition(bookShelfItemCover);
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// bottomY is a static value that onDraw uses as the row height; it is set to -1 before the
		// superclass handles the new size.
		BookImageView.bottomY = -1;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Logs timing only on the first onDraw.
		if(!hasDrawn)
		{
			hasDrawn = true;
			LOG.time("onDraw");
		}
		// 图层都已加载且至少有一行
		if(topBgDrawable != null && centerLayerDrawable != null && dockLayerDrawable != null && getChildCount() > 0)
		{
			// The layers are positioned from child 0's top, which moves with scrolling. Example:
			// first top 120, rowHeight 300, height 1000 and scrollY 0 give center layers at 120,
			// 420 and 720, and dock layers start at 420 minus BOTTOM_PADDING. Both loops need a
			// positive rowHeight to end.
			updateShelfPosition();
			// 绘制背景图
			int paddingTop = getChildAt(0).getTop();
			topBgDrawable.setBounds(0, 0, getWidth(), paddingTop);
			topBgDrawable.draw(canvas);
			rowHeight = BookImageView.bottomY;
			// 循环绘制中间层
			for(; paddingTop < getHeight() + getScrollY(); paddingTop += rowHeight)
			{
				drawCenterLayer(paddingTop, canvas);
			}
			// 绘制dock层
			paddingTop = getChildAt(0).getTop() + rowHeight - BookImageView.BOTTOM_PADDING;
			for(; paddingTop < getHeight() + getScrollY(); paddingTop += rowHeight)
			{
				drawDockLayer(paddingTop, canvas);
			}
		}
		super.onDraw(canvas);
	}

	/**
	 * Translating the canvas lets the drawable keep bounds starting at 0 while each copy lands at
	 * a different row top.
	 */
	private final void drawCenterLayer(int top, Canvas canvas)
	{
		if(centerLayerDrawable != null)
		{
			canvas.save();
			canvas.translate(0, top);
			centerLayerDrawable.setBounds(0, 0, getWidth(), rowHeight);
			centerLayerDrawable.draw(canvas);
			canvas.restore();
		}
	}

	private final void drawDockLayer(int top, Canvas canvas)
	{
		if(dockLayerDrawable != null)
		{
			canvas.save();
			canvas.translate(0, top);
			// Dock height comes from the theme plus one pixel.
			dockLayerDrawable.setBounds(0, 0, getWidth(), ThemeManager.getInstance().getDimensionPixelSize(
					R.dimen.shelf_dock_height) + 1);
			dockLayerDrawable.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Recomputes activePosition as the window y minus the status bar delta, and sets it to -1 when
	 * the view sits exactly at the status bar height. flingStartX is refreshed as the top
	 * auto-scroll threshold. Util's first-position cache is filled from child 0 while both of its
	 * entries are still 0.
	 */
	private void updateShelfPosition()
	{
		if(!guideMode)
		{
			// 利于上下边界处理
			if(activePosition == -1 || lastLocationY != activePosition)
			{
				lastLocationY = activePosition;
				int[] location = new int[2];
				getLocationInWindow(location);
				activePosition = location[1] - IMenu.getDetaStatusBar();
				if(location[1] == Util.getStatusBarHeight())
				{
					activePosition = -1;
				}
				flingStartX = BookImageView.coverHeight / 2;
			}
			if(Util.position1[0] == 0 && Util.position1[1] == 0)
			{
				Util.determinFirstPosition((BookImageView)getChildAt(0));
			}
		}
	}

	/**
	 * 根据当前主题加载书架的背景图层
	 */
	public void captureFirstItem()
	{
		// Only the default theme, or a theme whose is_wood flag is set, gets layers. Other themes
		// null all three so onDraw skips them. Any exception is swallowed and leaves the previous
		// drawables in place, and postInvalidate can be called from any thread.
		try
		{
			// 只有默认主题或木纹主题才绘制书架图层
			if(ThemeManager.getInstance().isDefaultTheme() || ThemeManager.getInstance().getBoolean(R.bool.is_wood))
			{
				centerLayerDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_layer_center);
				dockLayerDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_layer_dock);
				topBgDrawable = ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_top_bg);
			}
			else
			{
				centerLayerDrawable = null;
				dockLayerDrawable = null;
				topBgDrawable = null;
			}
			postInvalidate();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * While the shelf head is scrolling, every touch is consumed here and never reaches the grid
	 * or its drag logic.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(bookShelfFragment != null && bookShelfFragment.isShelfHeadScrolling())
		{
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 拖拽最开始的准备状态
	 * @param downX
	 * @param downY
	 */
	@SuppressLint("RtlHardcoded")
	private void startDrag(float downX, float downY)
	{
		BookImageView startDragItemView = (BookImageView)getChildAt(downPosition - getFirstVisiblePosition());
		if(startDragItemView != null)
		{
			// Clears any running animation and colour filter, and in Normal shelf mode marks the
			// item selected, before the drawing cache is captured, so the snapshot shows that
			// state.
			startDragItemView.clearAnimation();
			startDragItemView.setDrawableColorFilter(false);
			if(BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal)
			{
				startDragItemView.setmImageStatus(BookImageView.ImageStatus.Selected);
			}
			startDragItemView.setDrawingCacheEnabled(true);
			Bitmap dragBitmap = null;
			try
			{
				dragBitmap = Bitmap.createBitmap(startDragItemView.getDrawingCache());
				VolleyLoader.getInstance().addCache("drag_bitmap_cache", dragBitmap);
			}
			catch(Exception e)
			{
				return;
			}
			// destory the cache
			startDragItemView.destroyDrawingCache();
			bookItem = startDragItemView.getBookHolder(0);
			dragIsFolder = startDragItemView.isFolder;
			// The drag view comes from the container layout and is reset before reuse. inFolder
			// false marks a drag that started on the shelf.
			bookDragView = (BookDragView)container.findViewById(R.id.bookshelf_book_image);
			bookDragView.reset();
			bookDragView.inFolder = false;
			// create the window for animation
			popupWindow = new PopupWindow(container, -1, -1);
			Util.setPopupWindowLayoutType(popupWindow, 65536);
			bookDragView.isMoving = true;
			int[] location = new int[2];
			startDragItemView.getLocationInWindow(location);
			int viewX = location[0];
			int viewY = location[1] - IMenu.getDetaStatusBar();
			bookDragView.animateTo(viewX + BookImageView.viewCenterX,
					downX,
					viewY + BookImageView.folderCenterY,
					downY - IMenu.getDetaStatusBar(),
					dragScale,
					1.1f,
					200,
					10,
					-1);
			BitmapDrawable drawable = new BitmapDrawable(dragBitmap);
			// Bounds are centred horizontally, and extend baseOffsetY higher above centre than
			// below. Example: width 200, height 300, baseOffsetY 20 gives half sizes 100 and 140,
			// and bounds (-100, -160, 100, 140).
			int width = Math.round(startDragItemView.getWidth() / 2.0F);
			int height = Math.round((startDragItemView.getHeight() - BookImageView.baseOffsetY) / 2.0F);
			// set image drawable for drag view
			drawable.setBounds(new Rect(-width, -BookImageView.baseOffsetY - height, width, height));
			if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
			{
				drawable.setColorFilter(Util.getNightModeColorFilter());
			}
			bookDragView.setImageDrawable(drawable);
			bookDragView.setmIDragAnimationListener(dragAnimationListener);
			bookDragView.setmIDragOnBookShelfListener(dragOnShelfListener);
			// 拖拽镜像显示后隐藏书架上的原条目
			bookDragView.setmIBookDragViewVisibleListener(new ShelfGrid.DragViewVisibleListener()
			{
				@Override
				public void onStatusChanged(int status)
				{
					switch(status)
					{
						case 1:
							if(bookDragView != null)
							{
								bookDragView.setmIBookDragViewVisibleListener(null);
							}
							IreaderApplication.getInstance().getHandler().post(new Runnable()
							{
								@Override
								public void run()
								{
									// 找到downitem
									BookImageView v = (BookImageView)getChildAt(downPosition - getFirstVisiblePosition());
									if(v != null)
									{
										v.setVisibility(View.INVISIBLE);
									}
								}
							});
							break;
						default:
							break;
					}
				}
			});
			// When the drag view detaches, both references are dropped and the fragment switches
			// to Edit_Normal for the item that was dragged.
			bookDragView.setonViewStateChangeListener(new BookDragView.ViewStateChangeListener()
			{
				@Override
				public void onViewDetached()
				{
					if(bookDragView != null)
					{
						bookDragView.setmMode(0);
					}
					popupWindow = null;
					bookDragView = null;
					if(bookShelfFragment != null)
					{
						BookImageView v = (BookImageView)getChildAt(downPosition - getFirstVisiblePosition());
						bookShelfFragment.switchShelfMode(BookShelfFragment.ShelfMode.Edit_Normal, v, null);
					}
				}
			});
			// show the drag view
			try
			{
				// A failing showAtLocation is logged; the drag state set up above stays in place.
				popupWindow.showAtLocation(this, Gravity.TOP | Gravity.LEFT, 0, 0);
			}
			catch(Throwable localThrowable)
			{
				LOG.e(localThrowable);
			}
			shelfState = (ShelfGrid.ShelfAdapter)getAdapter();
			if(shelfState != null)
			{
				shelfState.setHiddenPosition(downPosition);
			}
		}
	}

	/**
	 * 拖拽移动处理
	 * @param ev
	 */
	private void handleDragMove(MotionEvent ev)
	{
		if(animating)
		{
			return;
		}
		Util.resetLastClickTime();
		postDelayed(autoScrollRunnable, 10);
		if(!animationIdle || !scrollEnabled)
		{
			return;
		}
		// findPositionOrLast returns -1 or the dragged item's own position when there is nothing
		// to act on; both clear the scale change and the highlight.
		int tempPosition = findPositionOrLast((int)touchX, (int)touchY);
		long time = ev.getEventTime();
		if(tempPosition == downPosition || tempPosition == -1)
		{
			// 重置高亮item
			dragState = -1;
			restoreDragScale();
			resetHighlight();
		}
		else
		{
			// lastDownX holds the previous move's target position here; a new target restarts the
			// dwell timer.
			if(tempPosition != lastDownX)
			{
				// 恢复拖动缩放
				restoreDragScale();
				// 重置高亮item
				resetHighlight();
				// 切换目标后重新计时
				lastTouchTime = time;
			}
			if(time - lastTouchTime > scrollDelay)
			{
				// Speed in pixels per second. Example: 30 px in 20 ms gives 1500, which exceeds
				// touchSlop * 3 for touchSlop 16 (48). Equal event times give float infinity,
				// which casts to Integer.MAX_VALUE and returns.
				int yVelocity = (int)(Math.abs(touchY - lastTouchY) * 1000f / (time - lastEventTime));
				if(yVelocity > touchSlop * 3)
				{
					return;
				}// 快速滑动时不处理
				BookImageView shelfItem = (BookImageView)getChildAt(tempPosition - getFirstVisiblePosition());
				if(shelfItem == null)
				{
					return;
				}
				// The inner cover area, inset by the item paddings and bookImageOffsetPx; the
				// finger has to be inside it to count as hovering on the item rather than between
				// items.
				Rect rect = new Rect(shelfItem.getLeft() + BookImageView.LEFT_PADDING + bookImageOffsetPx,
						shelfItem.getTop() + BookImageView.baseOffsetY + BookImageView.TOP_PADDING,
						shelfItem.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx,
						shelfItem.getBottom() - BookImageView.BOTTOM_PADDING);
				if(rect.contains((int)touchX, (int)touchY))
				{
					// lastTouchTime restarts whenever the state flips, so flingDelay is measured
					// from the moment the finger entered STATE_ACTIVE.
					if(dragState != STATE_IDLE)
					{
						lastTouchTime = time;
					}
					dragState = STATE_IDLE;
					// 文件夹不能拖进其他条目
					if(dragIsFolder)
					{
						cancelDrag();
						return;
					}
					// The target highlight is swapped when the finger moves to a different item,
					// then the drag view shrinks to 0.95 to show a drop-in is possible.
					BEvent.event("ps0603");
					if(highlightPosition != -1 && highlightPosition != tempPosition)
					{
						// 重置高亮item
						resetHighlight();
					}
					// 高亮itemview
					highlightBookView(shelfItem);
					// 拖动缩放处理
					enlargeDragView();
					highlightPosition = tempPosition;
				}
				else
				{
					if(dragState != STATE_ACTIVE)
					{
						lastTouchTime = time;
					}
					dragState = STATE_ACTIVE;
					// 恢复拖动缩放
					restoreDragScale();
					// 重置高亮item
					resetHighlight();
					// Swaps only after the finger has stayed beside the target for flingDelay.
					if(time - lastTouchTime > flingDelay)
					{
						// 行首行尾的边界情况不处理
						if(tempPosition > downPosition && tempPosition % getNumColumns() == 0
								&& touchX < shelfItem.getLeft() + BookImageView.LEFT_PADDING + bookImageOffsetPx)
						{
							return;
						}
						if(tempPosition < downPosition && (tempPosition + 1) % getNumColumns() == 0
								&& touchX > shelfItem.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx)
						{
							return;
						}
						// Moving forward with the finger in the left part of the target inserts
						// before it. Example: dragging from 2 onto the left half of 5 swaps into
						// 4; if that equals downPosition the drag is cancelled instead.
						if(tempPosition > downPosition
								&& touchX < shelfItem.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx
								&& touchY < shelfItem.getBottom())
						{
							tempPosition--;
						}
						if(tempPosition != downPosition)
						{
							swapWithBook(tempPosition);
						}
						else
						{
							cancelDrag();
						}
					}
				}
			}
		}
		// Remembered so the next move can tell whether the target changed.
		lastDownX = tempPosition;
	}

	/**
	 * 拖拽结束手指抬起处理
	 */
	private void handleDragUp()
	{
		// Mode 1 is set on the drag view before any of the release animations start.
		if(bookDragView != null)
		{
			bookDragView.setmMode(1);
			// Folders, and books not hovering on an item, fly back to where they started.
			if(dragIsFolder)
			{// 拖动的是文件夹，回到原位置
				animateBackToStart();
			}
			else
			{
				if(dragState != STATE_IDLE)
				{
					animateBackToStart();
				}
				else
				{
					// findPositionOrNone, unlike findPositionOrLast, gives -1 when the finger is
					// over no item, and that leads to animateBackAndReset.
					int tempPosition = findPositionOrNone((int)touchX, (int)touchY);
					if(tempPosition != downPosition && tempPosition != -1)
					{
						// 找到拖动的目标item,tempPosition为目标位置
						BookImageView startDragItemView = (BookImageView)getChildAt(tempPosition - getFirstVisiblePosition());
						if(startDragItemView != null)
						{
							bookDragView.isDropping = true;
							int[] location = new int[2];
							startDragItemView.getLocationInWindow(location);
							int viewX = location[0];
							int viewY = location[1] - IMenu.getDetaStatusBar();// 该itemview相对于屏幕顶部的y坐标
							// The drag view shrinks to coverRatio while flying to the target's
							// small cover centre, over 300 ms with tag 11.
							float viewRemoteX = BookImageView.smallCoverCenterX + viewX;
							float viewRemoteY = BookImageView.smallCenterYBackup + viewY;
							bookDragView.animateTo(touchX,
									viewRemoteX,
									getAdjustedTouchY(),
									viewRemoteY,
									dragScale,
									BookImageView.coverRatio,
									300,
									11,
									-1);
							// Dropping onto a folder: when its book-in animation reports status 2,
							// the dragged book's class becomes the folder name and its in-folder
							// order becomes one less than the folder's current first order (first
							// 5 gives 4), which puts it at the front.
							if(startDragItemView.isFolder)
							{
								// 拖进已有文件夹
								startDragItemView.setBookInFoldAnimArgs();
								startDragItemView.setBookCounts(startDragItemView.getBookCount());
								startDragItemView.drawInnerCovers = true;// 显示内封面
								startDragItemView.setmITransAnimationListener(new ShelfGrid.TransAnimationListener()
								{
									@Override
									public void onStatusChanged(int status)
									{
										switch(status)
										{
											case 2:
												ShelfBook bookholder = bookItem;
												if(bookholder != null)
												{
													long idd = bookholder.addTime;
													DBAdapter.getInstance().updateBookClass(idd, startDragItemView.getFolderName());
													// 放在文件夹内第一项之前
													int order = DBAdapter.getInstance().queryFirstInFolderOrder(startDragItemView.getFolderName());
													DBAdapter.getInstance().updateShelfItemAll(idd,
															startDragItemView.getFolderName(),
															order - 1,
															-1,
															3);
												}
												finishFolderAnim(startDragItemView);
												break;
											default:
												break;
										}
									}
								});
								startDragItemView.setReduceBgAnimArgs();
								// Cleared here so the item is never left in its highlighted state
								// after the drop.
								startDragItemView.hasSelectedState = false;// 拖拽松手这个地方一定是非高亮状态
								startDragItemView.showBackground = true;
								startDragItemView.startBookInFoldAnimation(300);
							}
							else
							{
								// 两本书合并成新文件夹
								startDragItemView.setSingleBookAnimArgs();
								startDragItemView.isSingleBookMode = true;// 以单个图标绘图
								startDragItemView.drawInnerCovers = true;// 显示内封面
								startDragItemView.setmITransAnimationListener(new ShelfGrid.TransAnimationListener()
								{
									@Override
									public void onStatusChanged(int status)
									{
										switch(status)
										{
											case 2:
												ShelfBook bookholder2 = bookItem;
												// This local holds the target's book and shadows the
												// bookItem field, which was captured just above as
												// bookholder2, the dragged book.
												ShelfBook bookItem = startDragItemView.getBookHolder(0);
												if(bookItem != null)
												{
													int order = DBAdapter.getInstance().queryShelfOrderById(
															bookItem.addTime);
													if(bookholder2 != null)
													{
														boolean isExist;
														String className = APP.getString(R.string.bksh_folder);
														int j = 1;
														// 找到第一个未被使用的文件夹名序号
														for(int i = 1; i < 100000; i++)
														{
															isExist = DBAdapter.getInstance().queryIfExisClassNameFolder(
																	className + i);
															if(!isExist)
															{
																j = i;
																break;
															}
														}
														className += j;
														// Both books get class and in-folder orders 1000000
														// and 1000001, and the new folder row takes the
														// target's shelf order, all in one transaction under
														// a lock on the DBAdapter instance.
														synchronized(DBAdapter.getInstance())
														{
															DBAdapter.getInstance().beginTransaction();
															DBAdapter.getInstance().updateBookClass(
																	bookholder2.addTime, className);
															DBAdapter.getInstance().updateBookClass(bookItem.addTime,
																	className);
															DBAdapter.getInstance().updateShelfItemAll(
																	bookholder2.addTime,
																	className,
																	1000000,
																	-1,
																	3);
															DBAdapter.getInstance().updateShelfItemAll(
																	bookItem.addTime,
																	className,
																	1000001,
																	-1,
																	3);
															// 更新文件夹与书架项对应关系
															DBAdapter.getInstance().insertShelfItemFolder(className,
																	order);
															DBAdapter.getInstance().setTransactionSuccessful();
															DBAdapter.getInstance().endTransaction();
														}
													}
													if(bookItem != null)
													{
														// The target book leaves the shelf list here;
														// finishFolderAnim removes the dragged book.
														BookshelfItemManager.getInstance().removeBookById(
																Long.valueOf(bookItem.addTime));
													}
													finishFolderAnim(startDragItemView);
													TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_2);
												}
												break;
											default:
												break;
										}
									}
								});
								startDragItemView.setReduceBgAnimArgs();
								startDragItemView.hasSelectedState = false;
								startDragItemView.showBackground = true;
								startDragItemView.startTransAnimation(300);
							}
						}
					}
					else
					{
						animateBackAndReset();
					}
				}
			}
		}
	}

	/**
	 * 从文件夹拖出的书放到书架的tempPosition位置，并更新对应的书架顺序
	 * @param tempPosition
	 * @return 是否进行了处理
	 */
	private boolean tryDropIntoFolder(final int tempPosition)
	{
		final int index_new = -1;
		if(downPosition == -1 && !folderCreating)
		{
			BookImageView data = (BookImageView)getChildAt(tempPosition - getFirstVisiblePosition());
			// order stays at the -1 sentinel when there is no child or holder at tempPosition, and
			// a query that returns -1 takes the same path: the book goes after the last order, and
			// never below 0.
			int order = index_new;
			if(data != null)
			{
				ShelfBook bookItem_des = data.getBookHolder(0);
				if(bookItem_des != null)
				{
					if(data.isFolder)
					{
						order = DBAdapter.getInstance().queryShelfOrderByClass(bookItem_des.fileSuffix);
						int lastOrder = DBAdapter.getInstance().queryLastOrder();
						DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(order, lastOrder);
					}
					else if(bookItem_des.bookType == 13)
					{
						order = DBAdapter.getInstance().queryLastOrder() + 1;
					}
					else
					{
						order = DBAdapter.getInstance().queryShelfOrderById(bookItem_des.addTime);
						int lastOrder = DBAdapter.getInstance().queryLastOrder();
						DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(order, lastOrder);
					}
				}
			}
			if(order == index_new)
			{
				order = Math.max(0, DBAdapter.getInstance().queryLastOrder() + 1);
			}
			long idd = bookItem.addTime;
			DBAdapter.getInstance().updateShelftype(idd, 1);
			DBAdapter.getInstance().updateShelfOrderById(idd, order);
			// 原文件夹已空时删除
			DBAdapter.getInstance().deleteFolderIfIsEmpty(bookItem.fileSuffix);
			shelfState = (ShelfGrid.ShelfAdapter)getAdapter();
			// The new slot is hidden so that only the drag view shows the book.
			shelfState.setHiddenPosition(tempPosition);
			notifyDataChanged();
			final ViewTreeObserver observer = getViewTreeObserver();
			folderCreating = true;
			// Once the layout includes the book, downPosition points to its slot, and the visible
			// items animate from the last visible position toward it, but only when the shelf has
			// more than one item.
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{
					observer.removeOnPreDrawListener(this);
					downPosition = tempPosition;
					int tmpPosition = getLastVisiblePosition();
					int tempCount = BookshelfSyncManager.getInstance().getShelfCount();
					if(tempCount > 1)
					{
						animateReorder(tmpPosition, downPosition);
					}
					return true;
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Entry point for a drag that starts inside an open folder. It adopts that folder's drag view
	 * and book, registers this grid's listeners on it, and sets folderMode.
	 */
	public void setFolderInfo(ShelfBook bookItem, BookDragView folder)
	{
		folderMode = true;
		bookDragView = folder;
		this.bookItem = bookItem;
		bookDragView.setmIDragAnimationListener(dragAnimationListener);
		bookDragView.setmIDragToGridShelfListener(dragToGridListener);
		folderCreating = false;
	}

	/**
	 * Move handling for a book dragged out of a folder. It follows handleDragMove, with these
	 * differences: the coordinates come from ev through updateDragPosition; the speed is measured
	 * against the lastDownY and lastEventTime the caller passes; and when the finger stays beside
	 * a target, the first step is tryDropIntoFolder, which puts the book on the shelf before any
	 * swap.
	 */
	public void onDragMove(MotionEvent ev, float lastDownY, long lastEventTime)
	{
		if(folderMode)
		{
			return;
		}
		postDelayed(autoScrollRunnable, 10);
		if(!animationIdle || !scrollEnabled)
		{
			return;
		}
		updateDragPosition(ev);
		if(animating)
		{ // 自动滚动中
			return;
		}
		long time = ev.getEventTime();
		int tempPosition = findPositionOrLast((int)touchX, (int)touchY);
		if(tempPosition == downPosition || tempPosition == -1)
		{
			dragState = -1;
			restoreDragScale();
			resetHighlight();
		}
		else
		{
			if(tempPosition != lastDownX)
			{
				// Restore scale when changing between items.
				restoreDragScale();
				resetHighlight();
				lastTouchTime = time;
			}
			if(time - lastTouchTime > scrollDelay)
			{
				// 快速拖拽处理
				int yVelocity = (int)(Math.abs(ev.getY() - lastDownY) * 1000f / (time - lastEventTime));
				if(yVelocity > touchSlop * 3)
				{
					lastDownX = tempPosition;
					lastTouchTime = time;
					return;
				}
				// Check highlight target item view.
				BookImageView shelfItem = (BookImageView)getChildAt(tempPosition - getFirstVisiblePosition());
				if(shelfItem == null)
				{
					return;
				}
				Rect rect = new Rect(shelfItem.getLeft() + BookImageView.LEFT_PADDING + bookImageOffsetPx,
						shelfItem.getTop() + BookImageView.baseOffsetY + BookImageView.TOP_PADDING,
						shelfItem.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx,
						shelfItem.getBottom() - BookImageView.BOTTOM_PADDING);
				if(rect.contains((int)touchX, (int)touchY))
				{ // 拖拽项在目标条目之上
					if(dragState != STATE_IDLE)
					{
						lastTouchTime = time;
					}
					dragState = STATE_IDLE;
					if(highlightPosition != -1 && highlightPosition != tempPosition)
					{
						resetHighlight();
					}
					highlightBookView(shelfItem);
					enlargeDragView();
					highlightPosition = tempPosition;
				}
				else
				{
					if(dragState != STATE_ACTIVE)
					{
						lastTouchTime = time;
					}
					dragState = STATE_ACTIVE;
					restoreDragScale();
					resetHighlight();
					if(time - lastTouchTime > flingDelay)
					{
						boolean flag;
						// Because && binds tighter than ||, the book is inserted after the target
						// when the shelf has items and either the target is the last adapter item
						// with the finger past its right edge, or the finger is below the target;
						// otherwise it is inserted at the target.
						if(BookshelfSyncManager.getInstance().getShelfCount() > 0
								&& (tempPosition >= getAdapter().getCount() - 1 && touchX > shelfItem.getRight()
										- BookImageView.RIGHT_PADDING || touchY > shelfItem.getBottom()))
						{
							flag = tryDropIntoFolder(tempPosition + 1);
						}
						else
						{
							flag = tryDropIntoFolder(tempPosition);
						}
						if(flag)
						{
							return;
						}
						// 行首行尾的边界情况不处理
						if((tempPosition > downPosition) && (tempPosition % getNumColumns() == 0)
								&& (tempPosition != getCount() - 2))
						{
							return;
						}
						if(tempPosition < downPosition && (tempPosition + 1) % getNumColumns() == 0
								&& touchX > shelfItem.getRight() - BookImageView.RIGHT_PADDING)
						{
							return;
						}
						if(tempPosition > downPosition
								&& touchX < shelfItem.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx
								&& touchY < shelfItem.getBottom())
						{
							tempPosition--;
						}
						if(tempPosition != downPosition)
						{
							// After tryDropIntoFolder has run, downPosition is the book's slot, so
							// later moves reorder by order value.
							swapWithBookByOrder(tempPosition);
						}
						else
						{
							restoreDragScale();
							resetHighlight();
						}
					}
				}
			}
		}
		lastDownX = tempPosition;
	}

	/**
	 * Handles the release for a book dragged out of a folder. While folderMode is set, it keeps a
	 * copy of the event and leaves. Otherwise it drops onto the shelf if the book was not
	 * hovering. If the book was hovering over another item, it joins that folder or merges with
	 * that book, the same as handleDragUp, except that the animation tag is -1 and finishBookAnim
	 * runs at the end.
	 */
	public void onDragEnd(MotionEvent ev)
	{
		if(bookDragView != null)
		{
			bookDragView.setmMode(1);
			if(folderMode)
			{
				// 等文件夹消失后再处理
				pendingEvent = MotionEvent.obtain(ev);
				return;
			}
			updateDragPosition(ev);
			// Not hovering: the book is placed on the shelf. Hovering over itself or nothing goes
			// through animateDropAndReset, which also clears the highlight.
			if(dragState != STATE_IDLE)
			{
				animateDropToShelf();
			}
			else
			{
				int tempPosition = findPositionOrNone((int)touchX, (int)touchY);
				if(tempPosition == downPosition || tempPosition == -1 || folderMode)
				{
					animateDropAndReset();
				}
				else
				{
					// Check filter target item view.
					BookImageView targetBookItem = (BookImageView)getChildAt(tempPosition - getFirstVisiblePosition());
					if(targetBookItem != null)
					{
						bookDragView.isDropping = true;
						int[] location = new int[2];
						targetBookItem.getLocationInWindow(location);
						int viewX = location[0];
						int viewY = location[1] - IMenu.getDetaStatusBar();
						float viewRemoteX = viewX + BookImageView.smallCoverCenterX;
						float viewRemoteY = viewY + BookImageView.smallCenterYBackup;
						bookDragView.animateTo(touchX,
								viewRemoteX,
								getAdjustedTouchY(),
								viewRemoteY,
								dragScale,
								BookImageView.coverRatio,
								300,
								-1,
								-1);
						if(targetBookItem.isFolder)
						{
							// Add a new book into a existing folder.
							targetBookItem.setBookInFoldAnimArgs();
							targetBookItem.setBookCounts(targetBookItem.getBookCount());
							// 内部绘制封面
							targetBookItem.drawInnerCovers = true;
							targetBookItem.setmITransAnimationListener(new ShelfGrid.TransAnimationListener()
							{
								@Override
								public void onStatusChanged(int status)
								{
									switch(status)
									{
										case 2:
											final ShelfBook bookItem2 = bookItem;
											if(bookItem2 != null)
											{
												// Puts the book at first order - 1 and then moves
												// every other book in the folder up by one. Example:
												// orders 0, 1, 2 give the new book -1 and the others
												// 1, 2, 3. The cursor is closed after the loop.
												synchronized(DBAdapter.getInstance())
												{
													long id = bookItem2.addTime;
													DBAdapter.getInstance().updateBookClass(id,
															targetBookItem.getFolderName());
													// 放在文件夹内第一项之前
													int order = DBAdapter.getInstance().queryFirstInFolderOrder(
															targetBookItem.getFolderName());
													DBAdapter.getInstance().updateShelfItemAll(
															id,
															targetBookItem.getFolderName(),
															order - 1,
															-1,
															3);
													// 文件夹里原来各项的顺序后移一位
													Cursor cur = DBAdapter.getInstance().queryShelfInFolderItemsByClass(
															targetBookItem.getFolderName());
													while(cur.moveToNext())
													{
														long bookid = cur.getInt(cur.getColumnIndex("shelfItemId"));
														if(bookid != bookItem2.addTime)
														{
															order = cur.getInt(cur
																	.getColumnIndex("shelfItemOrderInFolder"));
															DBAdapter.getInstance().updateShelfOrderInFolder(bookid,
																	order + 1);
														}
													}
													Util.close(cur);
												}
											}
											finishBookAnim(targetBookItem);
											break;
										default:
											break;
									}
								}
							});
							targetBookItem.setReduceBgAnimArgs();
							targetBookItem.hasSelectedState = false;// 拖拽松手这个地方一定是非高亮状态
							targetBookItem.showBackground = true;
							targetBookItem.startBookInFoldAnimation(300);
						}
						else
						{
							// Merge two book into a new folder.
							targetBookItem.setSingleBookAnimArgs();
							targetBookItem.isSingleBookMode = true;// 以单个图标绘图
							targetBookItem.drawInnerCovers = true;// 显示内封面
							targetBookItem.setmITransAnimationListener(new ShelfGrid.TransAnimationListener()
							{
								@Override
								public void onStatusChanged(int status)
								{
									switch(status)
									{
										case 2:
											final ShelfBook bookItem3 = bookItem;
											// bookItem3 is the dragged book and bookItem4 the
											// target book; the new folder takes bookItem4's shelf
											// order.
											final ShelfBook bookItem4 = targetBookItem.getBookHolder(0);
											if(bookItem4 != null)
											{
												int order = DBAdapter.getInstance().queryShelfOrderById(bookItem4.addTime);
												if(bookItem3 != null)
												{
													boolean isExist;
													String className = APP.getString(R.string.bksh_folder);
													int temp = 1;
													// 找到第一个未被使用的文件夹名序号
													for(int i = 1; i < 10000; i++)
													{
														isExist = DBAdapter.getInstance().queryIfExisClassNameFolder(
																className + i);
														if(!isExist)
														{
															temp = i;
															break;
														}
													}
													className += temp;
													synchronized(DBAdapter.getInstance())
													{
														DBAdapter.getInstance().beginTransaction();
														DBAdapter.getInstance().updateBookClass(bookItem3.addTime,
																className);
														DBAdapter.getInstance().updateBookClass(bookItem4.addTime,
																className);
														DBAdapter.getInstance().updateShelfItemAll(
																bookItem3.addTime,
																className,
																1000000,
																-1,
																3);
														DBAdapter.getInstance().updateShelfItemAll(
																bookItem4.addTime,
																className,
																1000001,
																-1,
																3);
														// 更新文件夹与书架项对应关系
														DBAdapter.getInstance().insertShelfItemFolder(className,
																order);
														DBAdapter.getInstance().setTransactionSuccessful();
														DBAdapter.getInstance().endTransaction();
													}
												}
												if(bookItem4 != null)
												{
													// The target book leaves the shelf list.
													// finishBookAnim, unlike finishFolderAnim, removes
													// nothing from the manager.
													BookshelfItemManager.getInstance().removeBookById(Long.valueOf(bookItem4.addTime));
												}
												finishBookAnim(targetBookItem);
											}
											break;
										default:
											break;
									}
								}
							});
							targetBookItem.setReduceBgAnimArgs();
							targetBookItem.hasSelectedState = false;
							targetBookItem.showBackground = true;
							targetBookItem.startTransAnimation(300);
						}
					}
				}
			}
		}
	}

	/**
	 * touchRawY is the y value offset by the status bar delta. touchY additionally adds paddingTop
	 * and subtracts the delta again while the head is open. Example: delta 50, paddingTop 300, y
	 * 400 gives touchY 650 when open and 450 when closed, and touchRawY 450 in both cases.
	 */
	private void updateDragPosition(MotionEvent ev)
	{
		touchX = ev.getX();
		if(headParent != null && headParent.isOpened())
		{
			touchY = ev.getY() + IMenu.getDetaStatusBar() + paddingTop - IMenu.getDetaStatusBar() * 2;
		}
		else
		{
			touchY = ev.getY() + IMenu.getDetaStatusBar();
		}
		touchRawY = ev.getY() + IMenu.getDetaStatusBar();
	}

	/**
	 * The active flag keeps the same animation from restarting on every move. Only an enlarged
	 * drag view animates in place back to 1.1, with tag 13.
	 */
	private void restoreDragScale()
	{
		if(bookDragView != null && bookDragView.active)
		{
			bookDragView.active = false;
			bookDragView.animateTo(touchX,
					touchX,
					getAdjustedTouchY(),
					getAdjustedTouchY(),
					dragScale,
					1.1f,
					200,
					13,
					-1);
		}
	}

	/**
	 * 返回当前拖拽的Y坐标
	 */
	private float getDragY()
	{
		return touchY;
	}

	/**
	 * Shrinks the drag view in place to 0.95 with tag 14, only if it is not already in that state.
	 */
	private void enlargeDragView()
	{
		if(bookDragView != null && !bookDragView.active)
		{
			bookDragView.active = true;
			bookDragView.animateTo(touchX,
					touchX,
					getAdjustedTouchY(),
					getAdjustedTouchY(),
					dragScale,
					0.95f,
					200,
					14,
					-1);
		}
	}

	/**
	 * hasSelectedState keeps repeated moves over the same item from restarting its 200 ms
	 * background animation.
	 */
	private void highlightBookView(BookImageView shelfItem)
	{
		if(shelfItem != null && !shelfItem.hasSelectedState)
		{
			shelfItem.hasSelectedState = true;
			shelfItem.showBackground = true;
			shelfItem.setEnlargeBgAnimArgs();
			shelfItem.startBgAnimation(200);
		}
	}

	/**
	 * Shrinks the background. When that animation ends, a book hides its background and drops the
	 * listener, while a folder keeps its background shown.
	 */
	private void unhighlightBookView(final BookImageView shelfItem)
	{
		if(shelfItem != null && shelfItem.hasSelectedState)
		{
			shelfItem.hasSelectedState = false;
			shelfItem.showBackground = true;
			shelfItem.setIBgAnimationListener(new ShelfGrid.BgAnimationListener()
			{
				@Override
				public void onStatusChanged(int status)
				{
					switch(status)
					{
						case 2:
							if(!shelfItem.isFolder)
							{
								shelfItem.showBackground = false;
								shelfItem.setIBgAnimationListener(null);
							}
							break;
						default:
							break;
					}
				}
			});
			shelfItem.setReduceBgAnimArgs();
			shelfItem.startBgAnimation(200);
		}
	}

	/**
	 * bookShelfFragment must be set before this is called; it registers the listener that replays
	 * a deferred release.
	 */
	public void setIGridFolderDismissListener()
	{
		bookShelfFragment.setFolderDismissListener(folderDismissListener);
	}

	/**
	 * 获取条目数量
	 * @return
	 */
	@Override
	public int getItemCount()
	{
		BookImageView child = ((BookImageView)getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()));
		if(child != null)
		{
			ShelfBook res = child.getBookHolder(0);
			if(res != null && 13 == res.bookType)
			{
				return getChildCount() - 1;
			}
		}
		return getChildCount();
	}

	/**
	 * 根据文件夹名称 获取文件夹View
	 * @param name
	 * @return
	 */
	public BookImageView findFolderView(String name)
	{
		int fristPostion = getFirstVisiblePosition();
		int lastPosition = getLastVisiblePosition();
		for(int i = 0; i < (lastPosition + 1 - fristPostion); i++)
		{
			BookImageView child = (BookImageView)getChildAt(i);
			if(child != null && child.isFolder)
			{
				if(child.getFolderName().equalsIgnoreCase(name))
				{
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * These setters fill fields that the base class declares and that the handlers here call.
	 */
	public void setmILongClickListener(ShelfGrid.LongClickListener mILongClickListener)
	{
		this.shelfSelector = mILongClickListener;
	}

	public void setiNotifyListener(ShelfGrid.NotifyListener iNotifyListener)
	{
		this.notifyListener = iNotifyListener;
	}

	public void setOnBookItemClickListener(ItemClickListener onBookOpenHandler)
	{
		this.shelfHelper = onBookOpenHandler;
	}

	/**
	 * Swap other item with item in special position.
	 */
	private void swapWithBook(final int tempPosition)
	{
		if(!scrollEnabled || !animationIdle)
		{
			return;
		}
		animationIdle = false;
		BEvent.event("mu0601");
		if(bookItem != null)
		{
			int dragOrder;
			if(dragIsFolder)
			{
				dragOrder = DBAdapter.getInstance().queryShelfOrderByClass(bookItem.fileSuffix);
			}
			else
			{
				dragOrder = DBAdapter.getInstance().queryShelfOrderById(bookItem.addTime);
			}
			BookImageView shelfItem = (BookImageView)getChildAt(tempPosition - getFirstVisiblePosition());
			if(shelfItem != null)
			{
				ShelfBook rawItem = shelfItem.getBookHolder(0);
				if(rawItem != null)
				{
					int bookOrder;
					if(shelfItem.isFolder)
					{
						// get temp's folder's first position order value
						bookOrder = DBAdapter.getInstance().queryShelfOrderByClass(rawItem.fileSuffix);
					}
					else
					{
						bookOrder = DBAdapter.getInstance().queryShelfOrderById(rawItem.addTime);
					}
					if(dragOrder < bookOrder)
					{
						DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(dragOrder, bookOrder);
					}
					else if(dragOrder > bookOrder)
					{
						// 位于前边的book的order增加1
						DBAdapter.getInstance().updateShelfOrderPlus1FromTo(bookOrder, dragOrder);
					}
					else
					{
						return;
					}// order相等则不处理
					// 更新对应drag的order值
					if(dragIsFolder)
					{
						DBAdapter.getInstance().updateShelfOrderByClass(bookItem.fileSuffix, bookOrder);
					}
					else
					{
						DBAdapter.getInstance().updateShelfOrderById(bookItem.addTime, bookOrder);
					}
					// The new slot is hidden and downPosition moves to it. scrollStartX keeps the
					// old slot, clamped into the visible range on the next pre-draw, so that
					// animateReorder only animates visible items.
					shelfState = (ShelfGrid.ShelfAdapter)getAdapter();
					shelfState.setHiddenPosition(tempPosition);
					notifyDataChanged();
					final ViewTreeObserver observer = getViewTreeObserver();
					scrollStartX = downPosition;
					downPosition = tempPosition;
					observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
					{
						@Override
						public boolean onPreDraw()
						{
							observer.removeOnPreDrawListener(this);
							if(scrollStartX > getLastVisiblePosition())
							{
								scrollStartX = getLastVisiblePosition();
							}
							else if(scrollStartX < getFirstVisiblePosition())
							{
								scrollStartX = getFirstVisiblePosition();
							}
							animateReorder(scrollStartX, tempPosition);
							return true;
						}
					});
				}
			}
		}
	}

	/**
	 * 交换两本书的顺序信息
	 * @param targetPos
	 */
	private void swapWithBookByOrder(final int targetPos)
	{
		if(!scrollEnabled || !animationIdle)
		{
			return;
		}
		animationIdle = false;
		ShelfBook dragBook = bookItem;
		if(dragBook != null)
		{
			int cloneOrder;
			cloneOrder = DBAdapter.getInstance().queryShelfOrderById(dragBook.addTime);
			BookImageView shelfItem = (BookImageView)getChildAt(targetPos - getFirstVisiblePosition());
			if(shelfItem != null)
			{
				ShelfBook rawItem = shelfItem.getBookHolder(0);
				if(rawItem != null)
				{
					int bookOrder;
					if(shelfItem.isFolder)
					{
						// get temp's folder's first position order value
						bookOrder = DBAdapter.getInstance().queryShelfOrderByClass(rawItem.fileSuffix);
					}
					else
					{
						bookOrder = DBAdapter.getInstance().queryShelfOrderById(rawItem.addTime);
					}
					if(cloneOrder < bookOrder)
					{
						DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(cloneOrder, bookOrder);
					}
					else if(cloneOrder > bookOrder)
					{
						DBAdapter.getInstance().updateShelfOrderPlus1FromTo(bookOrder, cloneOrder);
					}
					else
					{
						return;
					}// order相等则不处理
					// 更新对应drag的order值
					DBAdapter.getInstance().updateShelfOrderById(dragBook.addTime, bookOrder);
					shelfState = (ShelfGrid.ShelfAdapter)getAdapter();
					shelfState.setHiddenPosition(targetPos);
					notifyDataChanged();
					scrollStartX = downPosition;
					downPosition = targetPos;
					final ViewTreeObserver observer = getViewTreeObserver();
					observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
					{
						@Override
						public boolean onPreDraw()
						{
							observer.removeOnPreDrawListener(this);
							if(scrollStartX > getLastVisiblePosition())
							{
								scrollStartX = getLastVisiblePosition();
							}
							else if(scrollStartX < getFirstVisiblePosition())
							{
								scrollStartX = getFirstVisiblePosition();
							}
							// If the start position is still -1 after clamping, the animation runs
							// from targetPos to one before the last visible position.
							if(scrollStartX == -1)
							{
								animateReorder(targetPos, getLastVisiblePosition() - 1);
							}
							else
							{
								animateReorder(scrollStartX, targetPos);
							}
							return true;
						}
					});
				}
			}
		}
	}

	/**
	 * 通知书架数据已变化
	 */
	private void notifyDataChanged()
	{
		if(notifyListener != null)
		{
			notifyListener.onNotify();
		}
	}

	/**
	 * 关闭拖拽镜像所在的弹窗
	 */
	private void dismissDragWindow()
	{
		try
		{
			if(popupWindow != null && popupWindow.isShowing())
			{
				popupWindow.dismiss();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			popupWindow = null;
		}
	}

	/**
	 * 书架是否处于顶部
	 */
	public boolean isAtTop()
	{
		if(getCount() != 0)
		{
			final View firstAddButton = getChildAt(0);
			if(firstAddButton != null)
			{
				if(getFirstVisiblePosition() == 0 && firstAddButton.getTop() == getListPaddingTop())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}

	@Override
	public void smoothScrollToPosition(int position)
	{
		// Scrolls to the position with offset 0 and then calls the plain variant; any Throwable is
		// logged.
		try
		{
			super.smoothScrollToPositionFromTop(position, 0);
			super.smoothScrollToPosition(position);
		}
		catch(Throwable e)
		{
			LOG.e(e);
		}
	}

	/**
	 * Gives the base class the cover's vertical offset as the header offset.
	 */
	@Override
	protected int getHeaderOffset()
	{
		return BookImageView.baseOffsetY;
	}

	/**
	 * If the highlighted item has scrolled off screen, only the stored position is cleared.
	 */
	private void resetHighlight()
	{
		// Reset the visual effect when changing position.
		if(highlightPosition != -1)
		{
			BookImageView shelfItem = (BookImageView)getChildAt(highlightPosition - getFirstVisiblePosition());
			if(shelfItem != null)
			{
				unhighlightBookView(shelfItem);
			}
			highlightPosition = -1;
		}
	}

	/**
	 * Clearing lastDownX makes the next move treat its target as new and restart the dwell timer.
	 */
	private void cancelDrag()
	{
		lastDownX = -1;
		dragState = -1;
		// 回到正常缩放
		restoreDragScale();
		// 取消高亮
		resetHighlight();
	}

	/**
	 * Reset drag decision state.
	 */
	public void resetDragState()
	{
		guideMode = false;
		highlightPosition = -1;
		lastDownX = -1;
		dragState = -1;
		dragScale = 1.0f;
		lastTouchY = 0f;
		lastEventTime = 0;
		animationIdle = true;
		if (pendingEvent!=null){
			pendingEvent.recycle();
			pendingEvent = null;
		}
	}

	/**
	 * 拖入文件夹或新建文件夹的动画结束
	 */
	private void finishFolderAnim(final BookImageView bookShelfItemCover)
	{
		BEvent.event("newfile");
		IreaderApplication.getInstance().getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if(bookItem != null)
				{
					BookshelfItemManager.getInstance().removeBookById(Long.valueOf(bookItem.addTime));
				}
				bookShelfItemCover.isSingleBookMode = false;
				bookShelfItemCover.drawInnerCovers = false;
				if(shelfState != null)
				{
					shelfState.setHiddenPosition(-100);
				}
				notifyDataChanged();
				final ViewTreeObserver observer = getViewTreeObserver();
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						observer.removeOnPreDrawListener(this);
						// 移除拖拽镜像
						post(new Runnable()
						{
							@Override
							public void run()
							{
								dismissDragWindow();
							}
						});
						if(downPosition >= getFirstVisiblePosition() && downPosition <= getLastVisiblePosition())
						{
							int tmpPosition = getLastVisiblePosition();
							if(tmpPosition == getAdapter().getCount())
							{
								tmpPosition--;
							}
							tmpPosition++;
							animateReorder(downPosition, tmpPosition);
						}
						return true;
					}
				});
			}
		});
	}

	/**
	 * 从文件夹拖出的书放到书架结束
	 */
	private void finishDragToFolder()
	{
		if(bookItem != null)
		{
			BookshelfItemManager.getInstance().addFolder(bookItem);
		}
		notifyDataChanged();
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(bookDragView != null)
				{
					bookDragView.notifyRecycleFolder();
					bookDragView = null;
				}
			}
		}, 250);
	}

	/**
	 * 取消拖拽后，恢复显示原条目
	 */
	private void showStartView()
	{
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				dismissDragWindow();
			}
		}, 250);
		final BookImageView startDragItemView = (BookImageView)getChildAt(downPosition - getFirstVisiblePosition());
		if(startDragItemView != null)
		{
			startDragItemView.setmIStartViewVisibleListener(new ShelfGrid.StartViewVisibleListener()
			{
				@Override
				public void onStatusChanged(int status)
				{
					switch(status)
					{
						case 1:
							BookImageView startDragItemView = (BookImageView)getChildAt(downPosition
									- getFirstVisiblePosition());
							if(startDragItemView != null)
							{
								startDragItemView.setmIStartViewVisibleListener(null);
							}
							IreaderApplication.getInstance().getHandler().post(new Runnable()
							{
								@Override
								public void run()
								{
									dismissDragWindow();
								}
							});
							break;
						default:
							break;
					}
				}
			});
			startDragItemView.setVisibility(View.VISIBLE);
			startDragItemView.invalidate();
		}
	}

	/**
	 * 从文件夹拖出的书放入其他条目的动画结束
	 * @param bookShelfItemCover
	 */
	private void finishBookAnim(final BookImageView bookShelfItemCover)
	{
		BEvent.event("newfile");
		IreaderApplication.getInstance().getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				bookShelfItemCover.isSingleBookMode = false;
				bookShelfItemCover.drawInnerCovers = false;
				if(shelfState != null)
				{
					shelfState.setHiddenPosition(-100);
				}
				notifyDataChanged();
				final ViewTreeObserver observer = getViewTreeObserver();
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						observer.removeOnPreDrawListener(this);
						post(new Runnable()
						{
							@Override
							public void run()
							{
								if(bookDragView != null)
								{
									bookDragView.notifyRecycleFolder();
									bookDragView.isDropping = false;
									bookDragView = null;
								}
							}
						});
						if(downPosition >= getFirstVisiblePosition() && downPosition < getLastVisiblePosition())
						{
							int tmpPosition = getLastVisiblePosition();
							if(tmpPosition == getAdapter().getCount())
							{
								tmpPosition--;
							}
							animateReorder(downPosition, tmpPosition);
						}
						return true;
					}
				});
			}
		});
	}

	/**
	 * 拖拽镜像飞回原条目位置
	 */
	private void animateBackToStart()
	{
		if(bookDragView != null)
		{
			bookDragView.isDropping = true;
			if(downPosition > getLastVisiblePosition())
			{
				// 原条目在可见区域下方
				View v = getChildAt(downPosition % getNumColumns());
				if(v != null)
				{
					int[] location = new int[2];
					v.getLocationInWindow(location);
					bookDragView.animateTo(touchX,
							location[0] + BookImageView.viewCenterX,
							getAdjustedTouchY(),
							(int)(DeviceInfor.DisplayHeight() * 1.1),
							dragScale,
							1.0f,
							300,
							15,
							-1);
				}
			}
			else if(downPosition < getFirstVisiblePosition())
			{
				// 原条目在可见区域上方
				View v = getChildAt(downPosition % getNumColumns());
				if(v != null)
				{
					int[] location = new int[2];
					v.getLocationInWindow(location);
					bookDragView.animateTo(touchX,
							location[0] + BookImageView.viewCenterX,
							getAdjustedTouchY(),
							(int)(-DeviceInfor.DisplayHeight() * 0.1),
							dragScale,
							1.0f,
							300,
							15,
							-1);
				}
			}
			else
			{
				int[] location = new int[2];
				// 找到downitem
				BookImageView startDragItemView = (BookImageView)getChildAt(downPosition - getFirstVisiblePosition());
				if(startDragItemView != null)
				{
					startDragItemView.getLocationInWindow(location);
					bookDragView.animateTo(touchX,
							location[0] + BookImageView.viewCenterX,
							getAdjustedTouchY(),
							location[1] - IMenu.getDetaStatusBar() + BookImageView.folderCenterY,
							dragScale,
							1.0f,
							300,
							12,
							-1);
				}
			}
		}
	}

	/**
	 * 从文件夹拖出的书放到书架上处理
	 */
	private void animateDropToShelf()
	{
		if(bookDragView != null)
		{
			bookDragView.isDropping = true;
			if(downPosition == -1 || downPosition > getLastVisiblePosition() || downPosition < getFirstVisiblePosition())
			{
				// 放到可见区域的第一个位置
				int[] location = new int[2];
				BookImageView startDragItemView = (BookImageView)getChildAt(0);
				if(startDragItemView != null)
				{
					ShelfBook tmpBookItem = startDragItemView.getBookHolder(0);
					if(tmpBookItem != null)
					{
						int order;
						if(startDragItemView.isFolder)
						{
							order = DBAdapter.getInstance().queryShelfOrderByClass(tmpBookItem.fileSuffix);
						}
						else if(tmpBookItem.bookType == 13)
						{
							// A bookType 13 item at child 0 makes the book take order 1000000.
							order = 1000000;
						}
						else
						{
							order = DBAdapter.getInstance().queryShelfOrderById(tmpBookItem.addTime);
						}
						// 之后各项的order递增
						int lastOrder = DBAdapter.getInstance().queryLastOrder();
						DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(order, lastOrder);
						long idd = bookItem.addTime;
						synchronized(DBAdapter.getInstance())
						{
							DBAdapter.getInstance().beginTransaction();
							DBAdapter.getInstance().updateBookClass(idd, "\u4e66\u67b6");
							DBAdapter.getInstance().updateShelfItemAll(idd, "\u4e66\u67b6", -1, order, 1);
							DBAdapter.getInstance().setTransactionSuccessful();
							DBAdapter.getInstance().endTransaction();
						}
						shelfState = (ShelfGrid.ShelfAdapter)getAdapter();
						shelfState.setHiddenPosition(getFirstVisiblePosition());
						downPosition = getFirstVisiblePosition();
						notifyDataChanged();
						final ViewTreeObserver observer = getViewTreeObserver();
						observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
						{
							@Override
							public boolean onPreDraw()
							{
								observer.removeOnPreDrawListener(this);
								// Items animate from the last visible position down to the first,
								// opening the slot the book lands in.
								animateReorder(getLastVisiblePosition(), getFirstVisiblePosition());
								return true;
							}
						});
						location = new int[2];
						startDragItemView.getLocationInWindow(location);
						int viewX = location[0] + BookImageView.viewCenterX;
						int viewY = location[1] - IMenu.getDetaStatusBar() + BookImageView.folderCenterY;
						// The start y here is touchRawY rather than getAdjustedTouchY; the book
						// flies from 1.1 to 1.0 scale.
						bookDragView.animateTo(touchX,
								viewX,
								touchRawY,
								viewY,
								1.1f,
								1.0f,
								300,
								31,
								order);
					}
				}
			}
			else
			{
				int[] location = new int[2];
				// 找到downitem
				BookImageView startDragItemView = (BookImageView)getChildAt(downPosition - getFirstVisiblePosition());
				if(startDragItemView != null)
				{
					startDragItemView.getLocationInWindow(location);
					int order;
					if(startDragItemView.isFolder)
					{
						order = DBAdapter.getInstance().queryShelfOrderByClass(
								startDragItemView.getBookHolder(0).fileSuffix);
					}
					else
					{
						order = DBAdapter.getInstance().queryShelfOrderById(startDragItemView.getBookHolder(0).addTime);
					}
					int viewX = location[0] + BookImageView.viewCenterX;
					int viewY = location[1] - IMenu.getDetaStatusBar() + BookImageView.folderCenterY;
					bookDragView.animateTo(touchX,
							viewX,
							touchRawY,
							viewY,
							1.1f,
							1.0f,
							300,
							31,
							order);
				}
			}
		}
	}

	/**
	 * Removes any pending auto-scroll tick and clears animating, so target detection resumes.
	 */
	public void stopAutoScroll()
	{
		removeCallbacks(autoScrollRunnable);
		animating = false;
	}

	/**
	 * Clears the colour filter on the dragged item's single cover, then reports the long click to
	 * shelfSelector with index 0.
	 */
	private void applyDragFilter()
	{
		BookImageView startDragItemView = (BookImageView)getChildAt(downPosition - getFirstVisiblePosition());
		if(shelfSelector != null && startDragItemView != null)
		{
			BookCoverDrawable coverDrawable = startDragItemView.getSingleCover();
			if(coverDrawable != null)
			{
				coverDrawable.setColorFilter(null);
			}
			shelfSelector.onLongClick(startDragItemView, 0);
		}
	}

	/**
	 * The same as animateBackToStart, but also forgets the hover state and highlight.
	 */
	private void animateBackAndReset()
	{
		animateBackToStart();
		// 重置dragState
		dragState = -1;
		// 重置高亮item
		resetHighlight();
	}

	/**
	 * The same as animateDropToShelf, but also forgets the hover state and highlight.
	 */
	private void animateDropAndReset()
	{
		animateDropToShelf();
		// 重置dragState
		dragState = -1;
		// 重置高亮item
		resetHighlight();
	}

	public void setGuideMode(boolean guideMode)
	{
		this.guideMode = guideMode;
	}

	/**
	 * Gives the base class the current top padding as its top offset.
	 */
	@Override
	protected int getTopOffset()
	{
		return paddingTop;
	}

	/**
	 * 计算gridview（纵向）需要偏移的距离
	 * @return
	 */
	public int getDefaultPaddingTop()
	{
		return getResources().getDimensionPixelSize(R.dimen.sign_layout_height)
				+ getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
	}

	/**
	 * Keeps the left, right and bottom padding. The field is also read by getTopOffset,
	 * updateDragPosition and the auto-scroll bottom threshold.
	 */
	public void setPaddingTop(int paddingTop)
	{
		this.paddingTop = paddingTop;
		setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), getPaddingBottom());
	}

	public void setHeadParent(ViewShelfHeadParent viewShelfHeadParent)
	{
		headParent = viewShelfHeadParent;
	}
}
