/*
 * Shows the books inside one shelf folder as a grid and lets the user long-press a book to drag
 * it, either to reorder it inside the folder or to pull it out above the grid. A long click calls
 * startDrag, which copies the item into a bitmap shown by a BookDragView inside a full-screen
 * PopupWindow. The drag view then reports back through dragFolderListener (move or release) and
 * dragViewListener (animation start and end). Moves go through onDragMove and moveItem, which
 * rewrite the folder order in DBAdapter and animate the grid, while autoScrollRunnable scrolls
 * near the edges. downPosition, bookDragView, popupWindow and the scroll flags are inherited state
 * shared by all these steps.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class ViewGridFolder extends AbsViewGridBookShelf {
    /**
     * Folder key passed to every DBAdapter order update and to notifyListener.onFolderClick; set
     * through setmClassName.
     */
    private String className;

    /**
     * Receives the book and the drag view when the finger leaves the grid upward; if it is null,
     * such moves are handled as ordinary in-folder moves.
     */
    private ShelfGrid.DragToGridShelfListener dismissListener;

    /**
     * Told after each reorder in moveItem, with className.
     */
    private ShelfGrid.FolderItemClickListener notifyListener;

    /**
     * Handed to the drag view in onDragging so it can close the popup once the book leaves the
     * folder.
     */
    private ShelfGrid.RecycleFolderListener dismissCallback = new ShelfGrid.RecycleFolderListener() {
        @Override
        public void onRecycle() {
            dismissPopup();
        }
    };

    /**
     * Tracks drag-view animations: jobType 1 freezes reordering by clearing scrollEnabled, jobType
     * 2 re-enables it and finishes by order, whose values match those given to animateTo (21 from
     * startDrag, 22 and 23 from animateToPosition).
     */
    private ShelfGrid.DragAnimationListener dragViewListener = new ShelfGrid.DragAnimationListener() {
        @Override
        public void onDragAnimation(int jobType, int order, int mode) {
            switch (jobType) {
            case 1:
                scrollEnabled = false;
                break;
            case 2:
                scrollEnabled = true;
                switch (order) {
                // 21: the lift-off animation has ended, so the drag is live and the long-click
                // listener is told.
                case 21:
                    bookDragView.isDropping = false;
                    notifyLongClick();
                    break;
                // 22: the book landed on its visible slot; -100 clears the hidden slot, the
                // original item is shown again, and the popup closes 250 ms later.
                case 22:
                    stopAutoScroll();
                    shelfState = (ShelfGrid.ShelfAdapter) getAdapter();
                    if (shelfState != null)
                        shelfState.setHiddenPosition(-100);
                    BookImageFolderView imageView = (BookImageFolderView) getChildAt(downPosition - getFirstVisiblePosition());
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    dismissPopupDelayed();
                    break;
                // 23: the slot is off screen, so only the hidden slot is cleared and the popup
                // closed; there is no child to show again.
                case 23:
                    stopAutoScroll();
                    shelfState = (ShelfGrid.ShelfAdapter) getAdapter();
                    if (shelfState != null)
                        shelfState.setHiddenPosition(-100);
                    dismissPopupDelayed();
                    break;
                }
                break;
            }
        }
    };

    /**
     * Routes drag-view events: 1 is a finger move, 2 a release that flies the book back to its
     * slot.
     */
    private ShelfGrid.DragOnBookFolderListener dragFolderListener = new ShelfGrid.DragOnBookFolderListener() {
        @Override
        public void onDragOnBookFolder(int onBookFolder, MotionEvent event) {
            switch (onBookFolder) {
            case 1:
                onDragging(event);
                break;
            case 2:
                animateToPosition();
                break;
            }
        }
    };

    /**
     * Edge auto-scroll while dragging; it reschedules itself every 10 ms until the finger leaves
     * an edge zone or no content is left in that direction, then clears animating.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        public void run() {
            // Scroll down when the finger is within half a cover height of the bottom and either
            // the last item is not yet visible or its bottom, measured with cachedBottom, still
            // lies below the view.
            if (bookDragView != null && bookDragView.isShown() && touchY > getHeight() - BookImageView.coverHeight / 2
                    && (getLastVisiblePosition() != getCount() - 1 || (getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop() + BookImageFolderView.cachedBottom) > getHeight())) {
                animating = true;
                int mScrollY = AbsViewGridBookShelf.sidePaddingPx;
                smoothScrollBy(mScrollY, 10);
                postDelayed(autoScrollRunnable, 10);
            } else if (bookDragView != null && bookDragView.isShown() && touchY < flingStartX && (getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < 0)) {
                animating = true;
                int mScrollY = -AbsViewGridBookShelf.sidePaddingPx;
                // Shortens the last step so the first row stops at top 0: with a step of -30 and a
                // first child top of -12, it scrolls -12 instead of overshooting.
                if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() < getPaddingTop() && getChildAt(0).getTop() > mScrollY) {
                    mScrollY = getChildAt(0).getTop();
                }
                smoothScrollBy(mScrollY, 10);
                postDelayed(autoScrollRunnable, 10);
            } else {
                animating = false;
            }
        }
    };

    public ViewGridFolder(Context context) {
        super(context);
        init(context);
    }

    public ViewGridFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewGridFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Wires click, long click and padding; flingStartX is 25 dp and serves as the upper
     * auto-scroll zone.
     */
    private void init(Context context) {
        flingStartX = Util.dipToPixelRounded(APP.getAppContext(), 25);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only a click on the item under the original touch, and still on screen, is
                // forwarded, so a click after a reorder or scroll is dropped.
                if (downPosition != position
                        || downPosition > getLastVisiblePosition()
                        || downPosition < getFirstVisiblePosition()) {
                    return;
                }
                if (shelfHelper != null) {
                    shelfHelper.onItemClick(view, 1);
                }
            }
        });

        setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // A long press inside the quick-click guard is refused, so no drag starts.
                if (Util.inQuickClick()) {
                    return false;
                }
                // Clears leftover drag counters and flags before deciding, so a new drag never
                // inherits velocity or idle state from the last one.
                resetDragState();
                // A press that moved, or whose item differs from or scrolled out of the touched
                // one, does not start a drag.
                if (touchMoved
                        || downPosition != position
                        || downPosition > getLastVisiblePosition()
                        || downPosition < getFirstVisiblePosition()) {
                    return false;
                }
                startDrag(downX, downRawY);
                return true;
            }

        });
        setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
                context.getResources().getDimensionPixelSize(R.dimen.bookshelf_imageview_fold_paddingtop),
                context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
                0);
        setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_imageview_fold_vertical_spacing));
        // Children may draw into the padding, so the first row and the lifted item are not clipped
        // at the top padding.
        setClipToPadding(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // cachedBottom is static and shared with other grids; -1 drops a value taken at the old
        // size before the base class lays out again.
        BookImageFolderView.cachedBottom = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Refreshes the grid's window offset after every draw, because onDragging compares finger
        // positions against it.
        updateWindowOffset();
    }

    private void updateWindowOffset() {
        int[] location = new int[2];
        getLocationInWindow(location);
        // activePosition becomes the grid's top in window coordinates minus the status-bar delta,
        // the same frame used for the drag view's y.
        activePosition = location[1] - IMenu.getDetaStatusBar();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // While the shelf fragment's head is scrolling, touches are consumed without dispatch, so
        // the grid neither scrolls nor starts a drag.
        if (bookShelfFragment != null && bookShelfFragment.isShelfHeadScrolling())
            ret = true;
        else
            ret = super.dispatchTouchEvent(ev);

        return ret;
    }

    /**
     * Starts a drag for the item at downPosition, with x and y the finger's position at the press.
     * The drag view animates from the item's center to the finger, scaling 1 to 1.1 over 300 ms
     * with order 21, while the adapter hides the original slot.
     */
    @SuppressLint("RtlHardcoded")
    private void startDrag(float x, float y) {
        BookImageFolderView startDragItemView = (BookImageFolderView) getChildAt(downPosition - getFirstVisiblePosition());
        startDragItemView.clearAnimation();
        startDragItemView.setDrawableColorFilter(false);
        // Only in normal shelf mode is the item marked selected; other modes leave its status
        // unchanged.
        if (BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
            startDragItemView.setmImageStatus(BookImageView.ImageStatus.Selected);
        }
        // The dragged book is the item's first holder; moveItem and onDragging work on it.
        bookItem = startDragItemView.getBookHolder(0);

        startDragItemView.setDrawingCacheEnabled(true);
        Bitmap dragBitmap;
        try {
            // The cache is copied into its own bitmap, which is also stored in the VolleyLoader
            // cache; any exception here ends the drag before the popup exists.
            dragBitmap = Bitmap.createBitmap(startDragItemView.getDrawingCache());
            VolleyLoader.getInstance().addCache("drag_bitmap_cache_folder", dragBitmap);
        } catch (Exception e) {
            return;
        }
        startDragItemView.destroyDrawingCache();
        bookDragView = (BookDragView) container.findViewById(R.id.bookshelf_book_image);
        bookDragView.reset();
        bookDragView.inFolder = true;
        bookDragView.setmIDragOnBookFolderListener(dragFolderListener);
        // The popup fills the screen, so the drag view can follow the finger anywhere, not only
        // over the grid.
        popupWindow = new PopupWindow(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        Util.setPopupWindowLayoutType(popupWindow, 65536);
        bookDragView.setmIDragAnimationListener(dragViewListener);
        bookDragView.isDropping = true;

        // Animate into place
        int[] location = new int[2];
        startDragItemView.getLocationInWindow(location);
        int viewX = location[0];
        int viewY = location[1] - IMenu.getDetaStatusBar();
        // Y values are shifted by the status-bar delta so the popup's frame matches the window's.
        bookDragView.animateTo(viewX + BookImageView.viewCenterX, x,
                viewY + BookImageFolderView.cachedMidY, y
                        - IMenu.getDetaStatusBar(), 1.f, 1.1f, 300,
                21, -1);
        BitmapDrawable drawable = new BitmapDrawable(dragBitmap);
        // Bounds put the drawable's origin at the item's center x and cached mid y, matching the
        // center point passed to animateTo.
        drawable.setBounds(new Rect((-BookImageView.viewCenterX),
                (-BookImageFolderView.cachedMidY), BookImageView.viewCenterX, BookImageFolderView.cachedHeight));
        // In night mode the matrix scales red, green and blue to 0.4 and keeps alpha, dimming the
        // floating copy.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.set(new float[]{0.39999998f, 0, 0, 0, 0, 0, 0.39999998f, 0, 0, 0, 0, 0, 0.39999998f, 0, 0, 0, 0, 0, 1, 0});
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
            drawable.setColorFilter(colorFilter);
        }
        bookDragView.setImageDrawable(drawable);
        // The adapter gets downPosition as its hidden slot; orders 22 and 23 later reset it to
        // -100.
        shelfState = (ShelfGrid.ShelfAdapter) getAdapter();
        if (shelfState != null)
            shelfState.setHiddenPosition(downPosition);
        try {
            // Showing the popup can throw; the failure is only logged, and notifyDragStart then
            // does not run.
            popupWindow.showAtLocation(this, Gravity.LEFT | Gravity.TOP, 0, 0);
            notifyDragStart();
        } catch (Throwable e) {
            LOG.e(e);
        }
        bookDragView.setmIBookDragViewVisibleListener(new ShelfGrid.DragViewVisibleListener() {

            @Override
            public void onStatusChanged(int visible) {
                // On the first visible report the listener removes itself, then hides the original
                // item through the application handler, so the original disappears only once the
                // copy is showing.
                switch (visible) {
                case 1:
                    if (bookDragView != null && bookDragView.isShown()) {
                        bookDragView.setmIBookDragViewVisibleListener(null);
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                BookImageFolderView imageView = (BookImageFolderView) getChildAt(downPosition - getFirstVisiblePosition());
                                if (imageView != null) {
                                    imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                    break;
                }
            }
        });
        bookDragView.setonViewStateChangeListener(new BookDragView.ViewStateChangeListener() {

            @Override
            public void onViewDetached() {
                if (bookDragView != null) {
                    bookDragView.setmMode(0);
                }
                popupWindow = null;
                bookDragView = null;
                if (bookShelfFragment != null) {
                    BookImageFolderView bookView = (BookImageFolderView) getChildAt(downPosition - getFirstVisiblePosition());
                    bookShelfFragment.switchShelfMode(BookShelfFragment.ShelfMode.Edit_Normal, bookView, null);
                }
            }
        });
    }

    /**
     * Decides for each move whether the book is leaving the folder or moving inside it.
     */
    private void onDragging(MotionEvent ev) {
        LOG.I("onDraging", "onDraging getFirstVisiblePosition:" + getFirstVisiblePosition() + " ev.getY():" + ev.getY() + " mOffsetTop:" + activePosition + " getPaddingTop:" + getPaddingTop());
        // A finger above the grid's top minus its top padding counts as dragging out: the event is
        // logged, auto-scroll stops, and dismissListener takes the book; without a listener the
        // move falls through to onDragMove.
        if (ev.getY() < (activePosition - getPaddingTop())) {
            BEvent.event("ps0602");
            if (dismissListener != null) {
                animating = false;
                removeCallbacks(autoScrollRunnable);
                bookDragView.setmIRecyleFolderListener(dismissCallback);
                dismissListener.onDragToGridShelf(bookItem, bookDragView);
                return;
            }
        }
        onDragMove(ev);
    }

    /**
     * Flies the released book back to downPosition, scaling 1.1 to 1.0 over 300 ms from the finger
     * position.
     */
    private void animateToPosition() {
        if (bookDragView != null) {
            bookDragView.isMoving = true;
            bookDragView.setmMode(1);
            // Slot below the screen: x comes from the first-row child in the slot's column, and y
            // is 1.1 times the display height, so the book leaves at the bottom; order 23.
            if (downPosition > getLastVisiblePosition()) {
                View view = getChildAt(downPosition % getNumColumns());
                if (view != null) {
                    int[] movePos = new int[2];
                    view.getLocationInWindow(movePos);
                    bookDragView.animateTo(touchX, movePos[0] + BookImageView.viewCenterX, getAdjustedTouchY(),
                            (int) (DeviceInfor.DisplayHeight() * 1.1), 1.1f, 1.0f,
                            300, 23, -1);
                }
            } else if (downPosition < getFirstVisiblePosition()) {
                View view = getChildAt(downPosition % getNumColumns());
                if (view != null) {
                    int[] movePos = new int[2];
                    view.getLocationInWindow(movePos);
                    bookDragView.animateTo(touchX, movePos[0] + BookImageView.viewCenterX, getAdjustedTouchY(),
                            DeviceInfor.DisplayHeight() + Util.dipToPixelRounded(APP.getAppContext(), 65) + BookImageFolderView.cachedTopMargin, 1.1f, 1.0f,
                            300, 23, -1);
                }
            } else {
                // Visible slot: the book lands on the item's center in popup coordinates; order 22
                // then shows the item again.
                BookImageView view = (BookImageView) getChildAt(downPosition - getFirstVisiblePosition());
                if (view != null) {
                    int[] movePos = new int[2];
                    view.getLocationInWindow(movePos);
                    bookDragView.animateTo(touchX, movePos[0] + BookImageView.viewCenterX, getAdjustedTouchY(),
                            movePos[1] - IMenu.getDetaStatusBar() + BookImageFolderView.cachedMidY, 1.1f, 1.0f,
                            300, 22, -1);
                }
            }
        }
    }

    /**
     * Handles one drag move inside the folder. It runs only while reordering is enabled, no
     * reorder animation is running and no auto-scroll is active, and it first schedules an
     * auto-scroll check.
     */
    public void onDragMove(MotionEvent ev) {
        if (scrollEnabled && animationIdle && !animating) {
            // start a countdown to see if an automatic page scroll should be
            // initiated
            postDelayed(autoScrollRunnable, 10);

            long thisMoveTime = ev.getEventTime();

            // a move that is too fast does not swap items
            int velocity = (int) (Math.abs(touchY - lastTouchY) * 1000.0f / (thisMoveTime - lastEventTime));
            // Too fast: lastDownX is reset, so the dwell timer restarts once the finger slows
            // down.
            if (velocity > touchSlop * 3) {
                lastDownX = -1;
                return;
            } else {
                int newPos = findPositionOrLast((int) touchX,
                        (int) touchY);

                // Over its own slot, or over no slot, nothing moves.
                if (newPos == downPosition || newPos == -1) {
                    lastDownX = newPos;
                    return;
                }

                // The swap waits until the finger has stayed over the same target for scrollDelay
                // ms; a new target restarts that timer.
                if (newPos != lastDownX) {
                    lastTouchTime = thisMoveTime;
                }
                if (thisMoveTime - lastTouchTime > scrollDelay) {
                    BookImageFolderView bookView = (BookImageFolderView) getChildAt(newPos - getFirstVisiblePosition());
                    // drag to to most right or most left, not swap
                    if (newPos > downPosition && (newPos % getNumColumns()) == 0 && touchX < bookView.getLeft() + BookImageView.LEFT_PADDING + bookImageOffsetPx
                            || newPos < downPosition && (newPos + 1) % getNumColumns() == 0 && touchX > bookView.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx
                            ) {
                        return;
                    }
                    // slide gird when drag the item
                    if (newPos > downPosition && touchX < (bookView.getRight() - BookImageView.RIGHT_PADDING - bookImageOffsetPx)
                            && touchY < bookView.getBottom()) {
                        newPos = newPos - 1;
                    }
                    if (newPos != downPosition) {
                        moveItem(newPos);
                    }
                }
                lastDownX = newPos;
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public void setmClassName(String className) {
        this.className = className;
    }

    public void setmILongClickListener(ShelfGrid.LongClickListener l) {
        shelfSelector = l;
    }

    public void setIDismissFolderLitener(ShelfGrid.DragToGridShelfListener l) {
        dismissListener = l;
    }

    public void setOnBookItemClickListener(ItemClickListener l) {
        shelfHelper = l;
    }

    public void setiNotifyListener(ShelfGrid.FolderItemClickListener l) {
        notifyListener = l;
    }

    /**
     * Moves the dragged book to newPos in the database and animates the grid. animationIdle is
     * cleared first; in this file only resetDragState sets it back.
     */
    private void moveItem(int newPos) {
        if (!scrollEnabled || !animationIdle)
            return;
        animationIdle = false;
        int folderOrder = DBAdapter.getInstance().queryShelfOrderInFolderById(bookItem.addTime);
        BookImageFolderView bookView = (BookImageFolderView) getChildAt(newPos - getFirstVisiblePosition());
        if (bookView == null)
            return;
        ShelfBook bookItem2 = bookView.getBookHolder(0);
        if (bookItem2 == null)
            return;
        int order2 = DBAdapter.getInstance().queryShelfOrderInFolderById(bookItem2.addTime);

        // Orders between the two slots shift by one toward the old slot, then the dragged book
        // takes order2; moving from order 2 to 5 shifts the books between them down by one and
        // puts the book at 5. Equal orders leave nothing to do.
        if (folderOrder < order2) {
            DBAdapter.getInstance().updateShelfOrderInFolderSubtract1FromTo(folderOrder, order2, className);
        } else if (folderOrder > order2) {
            DBAdapter.getInstance().updateShelfOrderInFolderPlus1FromTo(order2, folderOrder, className);
        } else
            return;
        DBAdapter.getInstance().updateShelfOrderInFolderById(bookItem.addTime, order2);
        // The hidden slot follows the book to newPos, so the gap moves with it.
        shelfState = (ShelfGrid.ShelfAdapter) getAdapter();
        if (shelfState != null)
            shelfState.setHiddenPosition(newPos);


        if (notifyListener != null)
            notifyListener.onFolderClick(className);
        // scrollStartX keeps the old slot for the animation started before the next draw.
        scrollStartX = downPosition;
        downPosition = newPos;
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                // Clamps the start to the visible range: an old slot of 20 with 17 as last visible
                // animates from 17.
                if (scrollStartX > getLastVisiblePosition()) {
                    scrollStartX = getLastVisiblePosition();
                } else if (scrollStartX < getFirstVisiblePosition()) {
                    scrollStartX = getFirstVisiblePosition();
                }
                animateReorder(scrollStartX, newPos);

                return true;
            }
        });

    }

    /**
     * Counts laid-out children only, not the adapter's items.
     */
    @Override
    protected int getItemCount() {
        return this.getChildCount();
    }

    /**
     * Closes the popup if it is shown; popupWindow is nulled even if dismiss throws.
     */
    private void dismissPopup() {
        try {
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            popupWindow = null;
        }
    }

    /**
     * Returns the drag counters to their start values: no last target, no previous move, no
     * auto-scroll, and reordering allowed.
     */
    public void resetDragState() {
        lastDownX = -1;
        lastTouchY = 0;
        lastEventTime = 0;
        animating = false;
        animationIdle = true;
    }

    /**
     * Cancels pending auto-scroll steps; animating is cleared here because the runnable will not
     * run again to clear it.
     */
    public void stopAutoScroll() {
        removeCallbacks(autoScrollRunnable);
        animating = false;
    }

    private void dismissPopupDelayed() {
        postDelayed(new Runnable() {
            public void run() {
                dismissPopup();
            }
        }, 250);
    }

    /**
     * Tells shelfSelector of the long click with the item at downPosition once the lift-off
     * animation ends; skipped if either is null.
     */
    private void notifyLongClick() {
        BookImageFolderView startDragItemView = (BookImageFolderView) getChildAt(downPosition - getFirstVisiblePosition());
        if (shelfSelector != null && startDragItemView != null)
            shelfSelector.onLongClick(startDragItemView, 1);
    }

    /**
     * Called once the popup is shown; onLongClickEnd gets the same item and the same value 1 as
     * onLongClick.
     */
    private void notifyDragStart() {
        BookImageFolderView startDragItemView = (BookImageFolderView) getChildAt(downPosition - getFirstVisiblePosition());
        if (shelfSelector != null && startDragItemView != null)
            shelfSelector.onLongClickEnd(startDragItemView, 1);
    }

    /**
     * Grid items are offset by the folder item's cached top margin.
     */
    @Override
    protected int getHeaderOffset() {
        return BookImageFolderView.cachedTopMargin;
    }

}
