/*
 * Abstract bookshelf grid that decides where each touch goes, maps touch points to book positions,
 * animates books sliding between cells, and runs swipe-to-select over an adapter that must
 * implement ShelfSelectionCallback. dispatchTouchEvent sees each event first and may consume
 * horizontal swipes to check books one by one; any event it passes on reaches onTouchEvent.
 * onTouchEvent sends the event to bookDragView while that view is shown, and to the grid
 * otherwise. Touch fields such as downX, enterSelectMode and touchMoved are shared by both paths.
 * Subclasses supply the item count and the header offset that the position lookups use.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import animation.AnimationHelper;

import java.util.LinkedList;

/**
 * Grid base whose subclasses supply getItemCount and getHeaderOffset; setAdapter must be given a
 * ShelfSelectionCallback before drag selection can run.
 */
public abstract class AbsViewGridBookShelf extends GridView {

	private static final int DEFAULT_ANIM_DURATION = 250;

	// 动画长短
	protected static final int ANIM_DURATION_MEDIUM = 200;
	protected static final int ANIM_DURATION_LONG = 300;

	// 书架对象的位置集合中指示未发现位置。
	protected static final int NO_POSITION_A = -1;
	/**
	 * Both markers are -1, the same value the position lookups return when no book is hit.
	 */
	protected static final int NO_POSITION_B = -1;

	// 边框的缩放大小系数
	protected static final float SCALE_ENLARGED = 1.1f;
	protected static final float SCALE_SHRUNK = 0.95f;
	protected static final float SCALE_NORMAL = 1.0f;

	// 当前触摸方向
	protected static final int DIRECTION_VERTICAL = 1;
	protected static final int DIRECTION_HORIZONTAL = 2;

	//拖动后的书籍view
	protected BookDragView bookDragView;

	protected static int scrollDelay = 150;
	protected static int flingDelay = 150;

	/**
	 * Computed once when the class loads, so the application context must already exist by then.
	 */
	protected static final int sidePaddingPx = Util.dipToPixelRounded(APP.getAppContext(), 15);

	//判断所在列时书籍右侧的额外偏移
	protected static final int bookImageOffsetPx = Util.dipToPixel(IreaderApplication.getInstance(), 25);

	protected int lastDownX = -1;
	//列的数量
	private int numColumns = -1;

	//动画是否在进行中
	protected boolean animating;
	//上次触摸事件的时间
	protected long lastTouchTime = 0;

	//当前弹出框
	protected PopupWindow popupWindow;

	// ****************************************
	// ********** touch event **************
	// ****************************************
	//当前活动的位置
	protected int activePosition = -1;
	// 触摸坐标
	protected float touchX, touchY, touchRawY, downX, downY, downRawY, lastTouchY = 0;
	// 按下的位置
	protected int downPosition, scrollStartX, scrollStartY, flingStartX;
	//触摸移动的阈值
	protected int touchSlop;
	/**
	 * Updated only while bookDragView is shown, together with lastTouchY.
	 */
	protected long lastEventTime = 0;
	//窗口在屏幕上的坐标
	protected int[] locationOnScreen = new int[2];

	// 动画是否结束标志
	protected boolean animationIdle = true;
	// 是否允许拖动
	protected boolean scrollEnabled = true;

	// ****************************************
	// ************* 书架全局参数 **************
	// ****************************************

	protected BookShelfFragment bookShelfFragment;
	protected ShelfBook bookItem;
	// 		【状态】
	/** 书架处于编辑状态 */
	protected boolean inEditMode;

	protected ShelfGrid.ShelfAdapter shelfState;
	//【点击】		
	protected ItemClickListener shelfHelper;
	//【长按】		
	protected ShelfGrid.LongClickListener shelfSelector;
	//【拖动】			
	protected FrameLayout container;
	// 是否允许滑动选择
	public boolean selectionEnabled;
	// 是否已进入选择模式
	public boolean enterSelectMode;
	// 滑动经过的书籍是否设为选中
	public boolean toBeSelected;
	// 是否已移动超过触摸阈值
	public boolean touchMoved;

	/**
	 * Raised only for the length of onFocusChanged so that requestLayout calls made during a focus
	 * change are dropped.
	 */
	boolean layoutSuppressed = false;
	/**
	 * Band at the top of the window in which getItemPositionAt ignores touches while select mode
	 * is on.
	 */
	private int editBarHeight;
	/**
	 * Set by captureFirstItem; animateReorder animates it in place of a child that is not on
	 * screen.
	 */
	private View firstView;

	// ****************************************
	// ************** Drag SELECTION 拖动选择**********
	// ****************************************
	//	选择回调适配器
	private ShelfSelectionCallback dragSelectAdapter;
	/**
	 * First selectable position hit by the current swipe, or -1 until one is found.
	 */
	private int selectionStartIndex;
	private boolean dragSelectActive;
	/**
	 * All three are reset to -1 on each ACTION_DOWN and in startDragSelect; minReached and
	 * maxReached give selectRange the outer bounds of the range it unchecks.
	 */
	private int minReached, maxReached, lastDraggedIndex = -1;
	/**
	 * 0 until the finger passes the touch slop; after that it holds DIRECTION_HORIZONTAL or
	 * DIRECTION_VERTICAL for the rest of the gesture.
	 */
	private int dragDirection;

	// ****************************************
	// ************** 构造方法 **************
	// ****************************************

	public AbsViewGridBookShelf(Context context) {
		// Each constructor ends in init, so the slop, drag container and edit bar height are ready
		// whichever inflation path runs.
		super(context);
		init(context);
	}

	public AbsViewGridBookShelf(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AbsViewGridBookShelf(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// ****************************************
	// ************** 方法初始化 **************
	// ****************************************
	/***
	 * 初始化设计到的数据
	 */
	@SuppressLint("InflateParams")
	private void init(Context context) {
		// Compared in squared form in dispatchTouchEvent to decide when a press has turned into a
		// move.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// 创建转换容器
		container = new FrameLayout(context);
		FrameLayout.LayoutParams containerLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		container.setLayoutParams(containerLP);
		// Views inside the drag container cannot take focus away from the grid.
		container.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		// 绘制
		BookDragView drawView = new BookDragView(context);
		// The id lets other code find the drag image inside the container.
		drawView.setId(R.id.bookshelf_book_image);
		drawView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams imageLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		container.addView(drawView, imageLP);

		// If the activity draws under a transparent status bar, the status bar height is added so
		// the excluded band still reaches the real bottom of the edit bar.
		editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
		if (null != APP.getCurrActivity() && APP.getCurrActivity() instanceof ActivityBase) {
			if (((ActivityBase) APP.getCurrActivity()).isTransparentStatusBarAble()) {
				editBarHeight += Util.getStatusBarHeight();
			}
		}
	}

	/***
	 * 重写测量过程
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/***
	 * 界面焦点变化
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// The flag is cleared again after super returns, even if requestLayout was never called.
		layoutSuppressed = true;
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		layoutSuppressed = false;
	}

	/***
	 * 请求界面布局
	 */
	@Override
	public void requestLayout() {
		// A skipped request also clears the flag, so only the first layout request made during a
		// focus change is dropped.
		if (!layoutSuppressed) {
			super.requestLayout();
		}
		layoutSuppressed = false;
	}

	/***
	 * 获取列数
	 */
	@Override
	public int getNumColumns() {
		return super.getNumColumns();
	}

	// ****************************************
	// ******** 触摸事件 *********
	// ****************************************

	/***
	 * 当屏幕被触摸时调用
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//拖动书籍时事件交给拖动视图处理并返回true，否则交给父类处理
		if (bookDragView != null && bookDragView.isShown()) {
			// Raw Y is kept because the drag view works in window coordinates, not in grid
			// coordinates.
			touchX = ev.getX();
			touchY = ev.getY();
			touchRawY = ev.getRawY();
			// In the lower pane of split screen, raw Y is shifted by the window's top on screen.
			if (APP.isInMultiWindowBottom) {
				touchRawY = toWindowY(touchRawY);
			}

			switch (ev.getAction()) {
				//up(抬起)
				//cancel(撤掉)
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					// The event is rewritten so its Y becomes raw Y minus the status bar offset
					// before bookDragView handles it; the grid itself never sees these events.
					ev.setLocation(touchX, getAdjustedTouchY());
					bookDragView.handleTouch(ev);
					break;
				//move(移动)
				case MotionEvent.ACTION_MOVE:
					ev.setLocation(touchX, getAdjustedTouchY());
					bookDragView.handleTouch(ev);
					break;
				// A new press is ignored while a book is being dragged.
				case MotionEvent.ACTION_DOWN:
					break;
			}
			//记录本次触摸的Y位置和事件时间
			lastTouchY = touchY;
			lastEventTime = ev.getEventTime();

		} else {

			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					//记录按下时的X轴位置和屏幕的Y轴位置
					downX = (int) ev.getX();
					downRawY = (int) ev.getRawY();
					//分屏处于下方时转换为窗口内的Y位置
					if (APP.isInMultiWindowBottom) {
						downRawY = toWindowY(downRawY);
					}
					//按下位置对应的书籍位置
					downPosition = getItemPositionAt((int) ev.getX(), (int) ev.getY(), (int) ev.getRawY());
					break;
			}
			// In select mode, moves are consumed so the grid does not scroll, and the release
			// returns false so no item click fires.
			if (enterSelectMode) {  //已进入选择模式时，抬起返回false，移动返回true
				switch (ev.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						return false;
					case MotionEvent.ACTION_MOVE:
						return true;
					case MotionEvent.ACTION_DOWN:
						break;
				}
			}
			return super.onTouchEvent(ev);
		}

		// Consumes every event while dragging, so the grid neither scrolls nor clicks.
		return true;
	}

	/***
	 * 将屏幕原始Y坐标转换为窗口内的Y坐标
	 */
	protected float toWindowY(float rawY) {
		((Activity) getContext()).getWindow().getDecorView().getLocationOnScreen(locationOnScreen);
		// Subtracts the decor view's top on screen; for example, a decor top of 1200 and a raw Y
		// of 1500 give 300. The context must be an Activity.
		return rawY - locationOnScreen[1];
	}

	/***
	 * 减去状态栏偏移后的Y
	 */
	protected float getAdjustedTouchY() {
		return touchRawY - IMenu.getDetaStatusBar();
	}

	// ****************************************
	// ********** 预留接口拖动用的 位置重新定位 **********
	// ****************************************	

	@TargetApi(11)
	protected void animateReorder(int oldPosition, int newPosition) {
		// Stored in the field because captureFirstItem reads numColumns.
		numColumns = getNumColumns();
		final boolean isForward = newPosition > oldPosition;
		Rect r = new Rect();
		// The set's end restores animationIdle so that a later move can start a new animation.
		AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animationIdle = true;
				super.onAnimationEnd(animation);
			}
		};

		AnimatorSet anSet = new AnimatorSet();
		anSet.setInterpolator(new AccelerateDecelerateInterpolator());
		anSet.addListener(listener);
		LinkedList<Animator> localLinkedList = new LinkedList<Animator>();
		View view = null;
		// Moving forward, each book from oldPosition up to newPosition-1 slides one cell toward
		// its new slot. The Rect carries start offsets in left and top and zero ends in right and
		// bottom, passed as left, right, top, bottom.
		if (isForward) {
			for (int pos = oldPosition; pos < newPosition; pos++) {
				view = getChildAt(pos - getFirstVisiblePosition());
				// A position that has scrolled off screen has no child view.
				if (null == view) {
					// Off-screen positions reuse the rectangle and view recorded by
					// captureFirstItem.
					captureFirstItem();
					r.set(firstItemRect);
				} else {
					// Last column of a row: with 3 columns, position 2 gives (2+1)%3==0, so the
					// start offset is two widths left and one row down; other positions start one
					// width to the right.
					if ((pos + 1) % numColumns == 0) {
						r.set(-view.getWidth() * (numColumns - 1), view.getHeight(), 0, 0);
					} else {
						r.set(view.getWidth(), 0, 0, 0);
					}
				}
				view = null == view ? firstView : view;
				localLinkedList
						.add(AnimationHelper.playTranslateSet(view, r.left, r.right, r.top, r.bottom, false));
			}
		} else {
			for (int pos = oldPosition; pos > newPosition; pos--) {
				// Moving backward, only visible children animate; positions off screen are
				// skipped.
				view = getChildAt(pos - getFirstVisiblePosition());

				if (view == null) {
					continue;
				}

				// First column: the book starts numColumns-1 widths right and one row up; other
				// positions start one width to the left.
				if ((pos + numColumns) % numColumns == 0) {
					r.set(view.getWidth() * (numColumns - 1), -view.getHeight(), 0, 0);
				} else {
					r.set(-view.getWidth(), 0, 0, 0);
				}
				localLinkedList
						.add(AnimationHelper.playTranslateSet(view, r.left, r.right, r.top, r.bottom, false));
			}
		}
		// All translations run at once over ANIM_DURATION_LONG with one ease curve.
		anSet.playTogether(localLinkedList);
		anSet.setDuration(ANIM_DURATION_LONG).start();
	}

	/**
	 * 根据touch事件提供的位点，查找对应Item元素,此处针对书架拖动（使BookImageView更加容易接受滑动事件）
	 * 在书架上能找到就返回位置，找不到就返回-1
	 * @param x
	 * @param y
	 * @return
	 */
	private int findPositionAt(int x, int y) {
		// Rows are found by stepping through child indexes numColumns at a time, up to the
		// subclass's item count rather than getChildCount.
		final int childCount = getItemCount();
		final int firstVisPos = getFirstVisiblePosition();
		int selectedRow = -1, selectedColumn = -1;
		//找到Y所在的行
		for (int rowIndex = 0, columnIndex = 0; columnIndex < childCount; columnIndex += getNumColumns(), rowIndex++) {
			View drawableItemView = getChildAt(columnIndex);
			if (null == drawableItemView) {
				continue;
			}
			// A row is hit between its top (moved down by the header offset and
			// BookImageView.TOP_PADDING) and its bottom, so the top padding of the cell does not
			// count as a hit.
			if (y <= drawableItemView.getBottom()
					&& y >= drawableItemView.getTop() + getHeaderOffset() + BookImageView.TOP_PADDING) {
				selectedRow = rowIndex;
				break;
			}
		}
		//满足选中条件
		if (selectedRow != -1) {

			//除去占位图所占的列数
			int FILL_COLUMN_NUM = getNumColumns();
			//通过总的Item数
			if (childCount - getNumColumns() * selectedRow < getNumColumns()) {
				// Only a partial last row takes this branch: 7 items in 3 columns give row 2 with
				// 7-6=1<3 items, so FILL_COLUMN_NUM is 7%3=1 and column 0 is picked directly.
				FILL_COLUMN_NUM = childCount % getNumColumns();
			}

			//只排列了一列，则第一个即为选中
			if (FILL_COLUMN_NUM == 1) {
				selectedColumn = 0;
			} else {
				View mItem = null;
				//循环判断X滑动的位置
				for (int columnIndex = 0; columnIndex < FILL_COLUMN_NUM; columnIndex++) {
					//当前在某一列中
					mItem = getChildAt(getNumColumns() * selectedRow + columnIndex);
					if (null == mItem) {
						//跳过,没找到,继续查询下一个Item
						continue;
					}
					//判断是否为最后一列
					if (columnIndex == FILL_COLUMN_NUM - 1) {
						//最后一个
						View tempChild = getChildAt(getNumColumns() * selectedRow + FILL_COLUMN_NUM - 2);
						// Last column: any x at or past the previous column's boundary. Together
						// with the first and middle cases, every x in a full row maps to some
						// column, so gaps between books still count.
						if (x >= tempChild.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx) {
							selectedColumn = columnIndex;
							break;
						}
					} else if (columnIndex == 0) {
						//先判断第一个
						if (x <= mItem.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx) {
							selectedColumn = columnIndex;
							break;
						}
					} else {
						//中间的，逐个判断
						if ((x <= mItem.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx)
								&& (x > getChildAt(getNumColumns() * selectedRow + columnIndex - 1).getRight()
										- BookImageView.RIGHT_PADDING - bookImageOffsetPx)) {
							selectedColumn = columnIndex;
							break;
						}
					}
				}
			}
		}
		// The row-relative index is shifted by the first visible position to give the adapter
		// position.
		return selectedRow != -1 && selectedColumn != -1 ? firstVisPos + getNumColumns() * selectedRow
				+ selectedColumn : -1;
	}

	/**
	 * 根据传递过来的位点信息，寻找对应的Item位置，若没有则返回-1表示没找到
	 * @param touchX
	 * @param touchY
	 * @return
	 */
	protected int findPositionOrNone(int touchX, int touchY) {
		// A touch below the bottom of the child at the last item index means no book, so -1 is
		// returned.
		int lastBookIndex = getItemCount() - 1;

		View lastVisibleChild = getChildAt(lastBookIndex);
		//最后一个View的大小
		if (lastBookIndex >= 0) {
			int bottom = lastVisibleChild.getBottom();
			if (touchY > bottom) {
				return NO_POSITION_A;
			}
		}
		return findPositionAt(touchX, touchY);
	}

	/**
	 * 根据传递过来的位点信息，寻找对应的Item位置，若没有则返回最后一个,其中touchX和touchY都是相对ShelfGridView的坐标。
	 * @param touchX
	 * @param touchY
	 * @return
	 */
	protected int findPositionOrLast(int touchX, int touchY) {
		final int childCount = getItemCount();
		//若触摸点在最后一个Item下方，则返回最后一个位置
		if (childCount > 0) {
			// A drop below the last book is treated as a drop on the last position, for example
			// position 11 when the first visible position is 0 and there are 12 items.
			int bottom = getChildAt(childCount - 1).getBottom();
			if (touchY > bottom) {
				return getFirstVisiblePosition() + childCount - 1;
			}
		}
		return findPositionAt(touchX, touchY);
	}

	//根据传递过来的位点信息，寻找对应的Item位置，若没有则返回-1表示没找到
	protected int getItemPositionAt(int x, int y, int windowY) {
		int selectedRow = -1;
		int selectedColumn = -1;
		//多选模式下，判断编辑栏的互斥
		if (this instanceof ViewGridBookShelf) {
			//选择模式且wY小于等于编辑栏
			if (enterSelectMode && windowY <= editBarHeight) {
				return -1;
			}
		}

		// Touches in the grid's top or bottom padding never hit a book.
		if (y < getPaddingTop() || y > ((getBottom() - getPaddingBottom()))) {
			return -1;
		}

		final int childCount = getChildCount();
		for (int rowIndex = 0, columnIndex = 0; columnIndex < childCount; columnIndex += getNumColumns(), rowIndex++) {
			View drawableItemView = getChildAt(columnIndex);
			//判断事件发生在哪个Item中
			if (y <= drawableItemView.getBottom() - BookImageView.BOTTOM_PADDING
					&& y >= drawableItemView.getTop() + getHeaderOffset() + BookImageView.TOP_PADDING) { // 点到书籍了
				//记录所在行
				selectedRow = rowIndex;
				break;
			}

		}
		if (selectedRow != -1) {
			//除去占位图所占的列数
			int FILL_COLUMN_NUM = getNumColumns();
			//通过总的Item数
			if (childCount - getNumColumns() * selectedRow < getNumColumns()) {
				// Same partial-last-row rule as in findPositionAt, but counted over getChildCount.
				FILL_COLUMN_NUM = childCount % getNumColumns();
			}
			//循环判断X滑动的位置
			for (int columnIndex = 0; columnIndex < FILL_COLUMN_NUM; columnIndex++) {
				//当前在某一列中
				View mItem = getChildAt(getNumColumns() * selectedRow + columnIndex);
				// A column is hit only inside its book image: right of the left padding and at or
				// left of the right padding.
				if (x <= mItem.getRight() - BookImageView.RIGHT_PADDING
						&& x > (mItem.getLeft() + BookImageView.LEFT_PADDING)) {
					selectedColumn = columnIndex;
					break;
				}
			}
		}
		return selectedRow != -1 && selectedColumn != -1 ? getFirstVisiblePosition() + getNumColumns() * selectedRow
				+ selectedColumn : NO_POSITION_A;
	}

	/**
	 * 恢复动画<p>
	 * 将从oldPosition到newPosition的Item平移
	 * @param oldPosition 原始位置
	 * @param newPosition 要恢复到得位置
	 */
	protected void animateRestore(final int oldPosition, int newPosition) {
		numColumns = getNumColumns();
		Rect r = new Rect();
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationIdle = true;
			}
		};

		int offsetTop = getTopOffset();
		// Walks from oldPosition down to newPosition. Here the Rect carries ends in right and
		// bottom with zero starts, so each book moves away from its cell by one cell width plus
		// Util.distance.
		for (int pos = oldPosition; pos >= newPosition; pos--) {
			View view = getChildAt(pos - getFirstVisiblePosition());

			if (view == null) {
				continue;
			}

			// Last column of a row: the book travels back numColumns-1 widths and down one row,
			// plus getTopOffset.
			if ((pos + 1 + numColumns) % numColumns == 0) {
				r.set(0, 0, (-view.getWidth() - Util.distance) * (numColumns - 1), view.getHeight() + offsetTop);
			} else {
				r.set(0, 0, view.getWidth() + Util.distance, 0);
			}
			// The listener is attached only to the last two iterations (newPosition+1 and
			// newPosition), so animationIdle is set when the last book finishes.
			AnimationHelper.startTranslate(view, r.left, r.right, r.top, r.bottom, DEFAULT_ANIM_DURATION, true,
					pos > newPosition + 1 ? null : listener);
		}
	}


	//得到偏移
	protected int getTopOffset() {
		// Default of 0; a subclass can override it to add extra vertical travel when
		// animateRestore moves a book down a row.
		return 0;
	}

	//Item的数量
	protected abstract int getItemCount();

	//Item顶部的偏移
	protected abstract int getHeaderOffset();

	//第一个Item矩形的位置集合
	private Rect firstItemRect = new Rect();

	//捕获到一个Item
	private void captureFirstItem() {
		View view = getChildAt(0);
		firstItemRect = new Rect(-view.getWidth() * (numColumns - 1), view.getHeight(), 0, 0);
		firstView = view;
	}
	//设置书架片段
	public void setBookShelfFragment(BookShelfFragment fragment) {
		bookShelfFragment = fragment;
	}
	//获得书架片段
	public BookShelfFragment getBookShelfFragment() {
		return bookShelfFragment;
	}

	/**
	 * 设置适配器，适配器须实现 {@link ShelfSelectionCallback}
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		//判断适配器满足数据需求
		if (!(adapter instanceof ShelfSelectionCallback)) {
			// Checked before super.setAdapter, so the grid never holds an adapter that drag
			// selection cannot call.
			throw new IllegalArgumentException("Adapter must be implement IDragSelectAdapter.");
		}
		dragSelectAdapter = (ShelfSelectionCallback) adapter;
		super.setAdapter(adapter);
	}

	/**
	 * from is the start index, to is the current index, and min and max are the outer bounds
	 * reached so far. From 5 to 2 with min 1 and max 7: 2 to 5 are checked, 1 is unchecked, and 6
	 * to 7 are unchecked.
	 */
	private void selectRange(int from, int to, int min, int max) {
		LOG.I("", "selectRange from:" + from + " to:" + to + " min:" + min + " max:" + max);
		// Back at the start point, everything in min..max except from is unchecked; a min of -1
		// makes the loop begin below 0.
		if (from == to) {
			// Selection is back to the start point. 选择回返回到开始点
			for (int i = min; i <= max; i++) {
				if (i != from) {
					dragSelectAdapter.setChecked(i, false);
				}
			}
		} else if (to < from) {
			// User is selecting upwards.正在选择上
			for (int i = to; i <= from; i++) {
				dragSelectAdapter.setChecked(i, true);
			}
			if (min > -1 && min < to) {
				for (int i = min; i < to; i++) {
					if (i != from) {
						dragSelectAdapter.setChecked(i, false);
					}
				}
			}
			if (max > -1) {
				for (int i = from + 1; i <= max; i++) {
					dragSelectAdapter.setChecked(i, false);
				}
			}
		} else {
			// User is selecting downwards
			for (int i = from; i <= to; i++) {
				dragSelectAdapter.setChecked(i, true);
			}
			if (max > -1 && max > to) {
				for (int i = to + 1; i <= max; i++) {
					if (i != from) {
						dragSelectAdapter.setChecked(i, false);
					}
				}
			}
			if (min > -1) {
				for (int i = min; i < from; i++) {
					dragSelectAdapter.setChecked(i, false);
				}
			}
		}
	}

	/**
	 * Only msg reaches the log; args do not enter the text.
	 */
	private void logDebug(String msg, Object... args) {
		LOG.I(AbsViewGridBookShelf.class.getSimpleName(), msg);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// With no adapter or no selected items, every event skips drag-selection handling.
		if (dragSelectAdapter == null) {
			logDebug("No IDragSelectAdapter has been set.");
			return super.dispatchTouchEvent(e);
		} else if (dragSelectAdapter.getSelectedCount() == 0) {
			logDebug("Adapter reported 0 item count.");
			return super.dispatchTouchEvent(e);
		}

		// While inactive, the select-mode flags are cleared on every event, so onTouchEvent stops
		// consuming moves.
		if (!dragSelectActive) {
			enterSelectMode = false;
			touchMoved = false;
			logDebug("Drag selection is not active.");
		} else {
			int x = (int) e.getX();
			int y = (int) e.getY();
			int rawY = (int) e.getRawY();
			switch (e.getAction()) {
				// A new press clears all swipe state before any move is judged.
				case MotionEvent.ACTION_DOWN:
					touchMoved = false;
					enterSelectMode = false;
					downX = (int) e.getX();
					downY = (int) e.getY();
					minReached = -1;
					maxReached = -1;
					lastDraggedIndex = -1;
					selectionStartIndex = -1;
					dragDirection = 0;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:
					dragDirection = 0;
					// A release that ends a swipe in Edit_Normal select mode is reported and
					// consumed, so the grid registers no click.
					if (touchMoved) {
						if (BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
								&& enterSelectMode) {
							PageEventReporter.clickBookshelfItem("fast_book", "", "", "", "", "edit");
							return true;
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					float diffToInitialX = x - downX;
					float diffToInitialY = y - downY;
					// Compares squared distances to avoid a square root: with a slop of 8 the
					// limit is 64, so dx 6 and dy 5 (61) still count as a press.
					boolean mHasLeftInitialSelection = (diffToInitialX)
							* (diffToInitialX) + (diffToInitialY) * (diffToInitialY) >= touchSlop * touchSlop;
					if (dragDirection == 0) {
						//手势如果滑动过，记录的下滑动的方向
						if (mHasLeftInitialSelection) {
							dragDirection = Math.abs(x - downX) > Math.abs(y - downY) ? DIRECTION_HORIZONTAL
									: DIRECTION_VERTICAL;
						}
					}
					if (mHasLeftInitialSelection) {
						touchMoved = true;
					}
					logDebug("before lastDraggedIndex:" + lastDraggedIndex + " mEnterSelectMode:" + enterSelectMode
							+ " mToBeSelected:" + toBeSelected + " mBookDragView:" + bookDragView + " minReached:"
							+ minReached + " maxReached:" + maxReached + " getShelfMode:"
							+ BookshelfItemManager.getInstance().getShelfMode());
					// Selection runs only for horizontal swipes, and never while a book is being
					// dragged.
					if (dragDirection == DIRECTION_HORIZONTAL && touchMoved && bookDragView == null) {
						if (selectionEnabled
								|| BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal) {
							int itemPosition = getItemPositionAt(x, y, rawY);
							if (selectionStartIndex == -1 && itemPosition != -1) {
								if (dragSelectAdapter.isSelectable(itemPosition)) {
									selectionStartIndex = itemPosition;
									// The swipe applies the opposite of the first book's checked
									// state, so swiping from an unchecked book checks the others
									// and swiping from a checked one unchecks them.
									toBeSelected = !dragSelectAdapter.isChecked(itemPosition);
								}

							}
							if (itemPosition != -1 && lastDraggedIndex != itemPosition) {
								// Before select mode has started, a move that is mainly vertical
								// at this moment is left to the grid so it can scroll.
								if (!enterSelectMode && Math.abs(x - downX) <= Math.abs(y - downY)) {
									//未进入选择模式且以纵向移动为主，不处理
								} else {
									lastDraggedIndex = itemPosition;
									dragSelectAdapter.setChecked(itemPosition, toBeSelected);
									enterSelectMode = true;
									// Each newly reached book is set once, and the move is
									// consumed so neither the grid nor onTouchEvent sees it.
									return true;
								}
							}

							logDebug("after lastDraggedIndex:" + lastDraggedIndex + " itemPosition:" + itemPosition
									+ " minReached:" + minReached + " maxReached:" + maxReached);
							logDebug("Drag selection is active");
						}
					}
					break;
			}
		}

		return super.dispatchTouchEvent(e);
	}

	/**
	 * Only flips the flag and always returns true; the logged index is not updated here.
	 */
	public boolean setDragSelectActive(boolean active) {
		dragSelectActive = active;
		logDebug("Drag selection initialized, starting at index %d.", selectionStartIndex);
		return true;
	}

	public boolean startDragSelect(boolean active, int position) {
		// Refuses to activate a second time while a selection is already active.
		if (active && dragSelectActive) {
			logDebug("Drag selection is already active.");
			return false;
		}

		lastDraggedIndex = -1;
		minReached = -1;
		maxReached = -1;
		// An unselectable start position turns drag selection off and leaves nothing checked.
		if (!dragSelectAdapter.isSelectable(position)) {
			dragSelectActive = false;
			selectionStartIndex = -1;
			lastDraggedIndex = -1;
			logDebug("Index %d is not selectable.", position);
			return false;
		}
		// The start book is checked and recorded as both start and last index, so the first move
		// does not set it again.
		dragSelectAdapter.setChecked(position, true);
		dragSelectActive = active;
		selectionStartIndex = position;
		lastDraggedIndex = position;
		logDebug("Drag selection initialized, starting at index %d.", position);
		return true;
	}

	public void setEditMode(boolean editMode)
	{
		// Only stores the flag; nothing in this class changes behaviour from it.
		inEditMode = editMode;
	}
}
