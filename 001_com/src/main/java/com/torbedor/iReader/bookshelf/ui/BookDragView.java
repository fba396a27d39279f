/*
 * Floating copy of a book cover that follows the finger while a book is dragged on the shelf or
 * inside a folder, and animates to its drop position. The owner feeds events through handleTouch;
 * moves and lifts go to one of three ShelfGrid listeners chosen by inFolder and toGridShelf, with
 * code 1 for a move and 2 for a lift. DragAnimation interpolates the same translate and scale
 * fields that onDraw applies, and reports its start and end as codes 1 and 2. reset returns every
 * flag and offset to its initial value before reuse.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class BookDragView extends ImageView {
	
	public static final int MODE_NORMAL = 0;
	public static final int MODE_LOCKED = 1;
	
	public interface ViewStateChangeListener {
		void onViewDetached();
	}
	
	private ShelfGrid.DragViewVisibleListener 		visibleListener;
	private ShelfGrid.RecycleFolderListener		recycleFolderListener;
	private ShelfGrid.DragToGridListener 			dragToGridShelfListener;
	private ShelfGrid.DragAnimationListener		dragAnimationListener;
	private ShelfGrid.DragOnBookShelfListener		dragOnBookShelfListener;
	private ShelfGrid.DragOnBookFolderListener		dragOnBookFolderListener;
	private ViewStateChangeListener			viewStateListener;
	
	// up/down flag of touch
	private boolean touchMoved = true;
	/**
	 * Only this drawable is painted: setImageDrawable stores it here instead of passing it to
	 * ImageView, so one must be set before the first onDraw.
	 */
	private Drawable drawable;
	
	// last touch event's y position
	private float lastY = 0;
	// last touch event's event time
	private long lastEventTime = 0;
	
	//用于变现拖动的View
	private float translateX;
	private float translateY;
	
	//触摸模式
	public int mode = MODE_NORMAL;
	
	//拖动动画
	private DragAnimation dragAnimation;
	/**
	 * Start and end of the current DragAnimation, written by setAnimParams; translation uses them
	 * only while isMoving or isDropping.
	 */
	private float animStartX;
	private float animStartY;
	private float animEndX;
	private float animEndY;
	public boolean isMoving;
	public boolean isDropping;
	
	/**
	 * Scale applied in onDraw; the animation drives it from animStartScale to animEndScale.
	 */
	private float scale = 1;
	private float animStartScale = 1;
	private float animEndScale = 1;
	public boolean active = false;
	
	public boolean toGridShelf;
	public boolean inFolder;

	public BookDragView(Context context) {
		super(context);
		initView(context);
	}

	public BookDragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public BookDragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		dragAnimation = new DragAnimation();
	}
	
	/**
	 * Paints the stored drawable shifted by the finger or animation offset, scaled only when scale
	 * differs from 1, then reports status 1 to the visibility listener on every frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(translateX, translateY);
		
		if (scale != 1) {
			canvas.scale(scale, scale);
		}
		drawable.draw(canvas);
		canvas.restore();
		
		if (visibleListener != null) {
			visibleListener.onStatusChanged(1);
		}
	}
	
	/**
	 * Parameters are stored before starting because the animation reads them on each frame;
	 * animType and animOrder are handed back unchanged to the animation listener.
	 */
	public void animateTo(float startX, float endX, float startY, float endY, float startScale, float endScale, long duration, int animType, int animOrder) {
		//set anim params
		dragAnimation.setAnimParams(startX, endX, startY, endY, startScale, endScale, animType, animOrder);
		dragAnimation.setDuration(duration);
		this.startAnimation(dragAnimation);
	}
	
	/**
	 * Locked mode ignores all events. A move goes to onDragMove, a down does nothing, and any
	 * other action, such as up or cancel, ends the drag through onDragUp. lastY and lastEventTime
	 * are recorded after dispatch, so onDragToGrid receives the previous event's y and time
	 * alongside the current event. Always returns true.
	 */
	public boolean handleTouch(MotionEvent ev) {
		if (mode != MODE_LOCKED) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				touchMoved = true;
				onDragMove(ev);
				break;
			case MotionEvent.ACTION_DOWN:
				break;
			default:
				touchMoved = false;
				onDragUp(ev);
				break;
		}
		
		lastY = ev.getY();
		lastEventTime = ev.getEventTime();
		}
		
		return true;
	}
	
	/**
	 * Catches events that reach the view directly after handleTouch saw a lift: while touchMoved
	 * is false, each such event is handled as another lift. Every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!touchMoved && mode != MODE_LOCKED) {
			onDragUp(ev);
		}
		return true;
	}
	
	public void setmIBookDragViewVisibleListener(ShelfGrid.DragViewVisibleListener mBookDragViewVisibleListener) {
		this.visibleListener = mBookDragViewVisibleListener;
	}
	
	public void setmIRecyleFolderListener(ShelfGrid.RecycleFolderListener mIRecyleFolderListener) {
		this.recycleFolderListener = mIRecyleFolderListener;
	}
	
	public void setmIDragToGridShelfListener(ShelfGrid.DragToGridListener mIDragToGridShelfListener) {
		this.dragToGridShelfListener = mIDragToGridShelfListener;
	}
	
	public void setmIDragAnimationListener(ShelfGrid.DragAnimationListener mIDragAnimationListener) {
		this.dragAnimationListener = mIDragAnimationListener;
	}
	
	public void setmIDragOnBookShelfListener(ShelfGrid.DragOnBookShelfListener mIDragOnBookShelfListener) {
		this.dragOnBookShelfListener = mIDragOnBookShelfListener;
	}
	
	public void setonViewStateChangeListener(ViewStateChangeListener onViewStateChangeListener) {
		this.viewStateListener = onViewStateChangeListener;
	}
	
	public void setmIDragOnBookFolderListener(ShelfGrid.DragOnBookFolderListener mIDragOnBookFolderListener) {
		this.dragOnBookFolderListener = mIDragOnBookFolderListener;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		this.drawable = drawable; 
	}
	
	public void setmMode(int mMode) {
		this.mode = mMode;
	}
	
	/**
	 * Fractions are dropped before the offset is stored: a touch at x 120.7 moves the drawable to
	 * 120. postInvalidate allows the call from any thread.
	 */
	private void updatePosition(MotionEvent ev) {
		translateX = (int)ev.getX();
		translateY = (int)ev.getY();
		postInvalidate();
	}
	
	public void notifyRecycleFolder() {
		if (recycleFolderListener != null) {
			recycleFolderListener.onRecycle();
		}
	}
	
	/**
	 * Position is updated first so listeners see the drop where the finger left; the listener is
	 * chosen exactly as in onDragMove, but the grid listener gets -1 for last y and time.
	 */
	private void onDragUp(MotionEvent ev) {
		//上抬时更新下位置
		updatePosition(ev);
		
		//上抬时通知切换dragView状态
		if (inFolder) {
			if (toGridShelf) {
				if (dragToGridShelfListener != null) {
					dragToGridShelfListener.onDragToGrid(2, ev, -1, -1);
				}
			} else {
				if (dragOnBookFolderListener != null) {
					dragOnBookFolderListener.onDragOnBookFolder(2, ev);
				}				
			}
		} else {
			if (dragOnBookShelfListener != null) {
				dragOnBookShelfListener.onDragOnBookShelf(2, ev);
			}
		}
	}
	
	/**
	 * Listeners are notified before the offset changes, so during the call translateX and
	 * translateY still hold the previous position.
	 */
	private void onDragMove(MotionEvent ev) {
		//通知DragListener
		if (inFolder) {
			if (toGridShelf) {
				if (dragToGridShelfListener != null) {
					dragToGridShelfListener.onDragToGrid(1, ev, lastY, lastEventTime);
				}
			} else {
				if (dragOnBookFolderListener != null) {
					dragOnBookFolderListener.onDragOnBookFolder(1, ev);
				}
			}
		} else {
			if (dragOnBookShelfListener != null) {
				dragOnBookShelfListener.onDragOnBookShelf(1, ev);
			}
		}
		
		//移动DragView
		updatePosition(ev);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (viewStateListener != null) viewStateListener.onViewDetached();
	}
	
	/**
	 * Restores construction-time values, including touchMoved true and MODE_NORMAL, so the next
	 * drag starts unlocked and a stray event in onTouchEvent is not handled as a lift.
	 */
	public void reset() {
		lastY = 0;
		lastEventTime = 0;
		mode = MODE_NORMAL;
		active = false;
		isMoving = false;
		isDropping = false;
		toGridShelf = false;
		inFolder = false;
		touchMoved = true;
		
		translateX = 0;
		translateY = 0;
		animStartX = 0;
		animStartY = 0;
		animEndX = 0;
		animEndY = 0;
		scale = 1;
		animStartScale = 1;
		animEndScale = 1;
	}
	
	private class DragAnimation extends Animation {
		private int animType;
		private int animOrder;
		
		public DragAnimation() {
			
		}
		
		public void setAnimParams(float startX, float endX, float startY, float endY, float startScale, float endScale, int animType, int animOrder) {
			this.animType = animType;
			this.animOrder = animOrder;
			
			animStartX = startX;
			animEndX = endX;
			animStartY = startY;
			animEndY = endY;
			
			animStartScale = startScale;
			animEndScale = endScale;
		}
		
		/**
		 * initialize runs before each run of the animation, so the interpolator and listener are
		 * set again every time; start and end are reported with this animation's type and order.
		 */
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			//set interpolator
			setInterpolator(new AccelerateInterpolator());
			
			//set animation listener
			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (dragAnimationListener != null) {
						dragAnimationListener.onDragAnimation(1, DragAnimation.this.animType, DragAnimation.this.animOrder);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (dragAnimationListener != null) {
						dragAnimationListener.onDragAnimation(2, DragAnimation.this.animType, DragAnimation.this.animOrder);
					}
				}
			});
		}
		
		/**
		 * With AccelerateInterpolator the fraction grows as the square of elapsed time: moving
		 * from x 0 to 100, halfway through gives 0.25 and x 25. Scale is interpolated even when
		 * translation is frozen.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			//compute translate
			if (isMoving || isDropping) {
				translateX = animStartX + (animEndX - animStartX) * interpolatedTime;
				translateY = animStartY + (animEndY - animStartY) * interpolatedTime;
			}
			
			//compute scale
			scale = animStartScale + (animEndScale - animStartScale) * interpolatedTime;
			postInvalidate();
		}
	}
}
