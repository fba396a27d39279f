/*
 * Shows a comic page bitmap that the view draws itself, with drag, pinch zoom, double-tap zoom and
 * fling, and draws a danmu overlay on top. onTouchEvent passes every event to
 * CartoonTouchDetector, which reports double taps back through onDoubleTap, and then turns finger
 * moves into ScrollAnimator.startScroll calls. fling and animateToScale start timed animations on
 * the same ScrollAnimator, and computeScroll advances it on each frame. onDraw calls
 * updateImageRects to turn the animator's pan and scale into imageRect, copies the visible part of
 * the bitmap, then calls drawDanmu. A scale of 0 means no scale has been set yet, and onDraw
 * replaces it with the scale that fits the bitmap to the view width. With gestures off, the view
 * shows the bitmap as a plain ImageView.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Px;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import danmuutil.DanmuUtil;

import app.danmu.view.DanmuController;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.ui.CartoonTouchDetector;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 手势缩放ImageView
 */
public class ZoomImageView extends ImageView implements DoubleTapListener {

    /*------------ 常量 ------------*/
    private static final float DOUBLE_TAP_SCALE = 1.5f;//双击放大倍数
    /*------------ 触摸模式 ------------*/
    private static final int MODE_NONE = 0;
    /**
     * touchState goes NONE to DOWN on the first finger, DOWN to DRAG once the finger leaves the
     * touchSlop square, to ZOOM on a second finger, back to DRAG when one of two fingers lifts,
     * and to NONE on up or cancel.
     */
    private static final int MODE_DOWN = 1;//一个手指Down状态
    private static final int MODE_UP = 2;
    private static final int MODE_DRAG = 3;//拖动状态
    private static final int MODE_ZOOM = 4;//缩放状态

    /*------------ 变量 ------------*/
    private int parentWidth;//父控件宽
    private int parentHeight;//父控件高
	/**
	 * Computed once from DanmuUtil as the base height plus six rows of line height and spacing;
	 * getContentHeight returns it and invalidateDanmu uses it as the height of the area it
	 * redraws.
	 */
	private int fallbackHeight = DanmuUtil.baseHeight + (DanmuUtil.lineHeight + DanmuUtil.lineSpacing) * 6;//宽度与父控件一致时使用的弹幕区域高度
	/**
	 * Zoom centre in view coordinates: the tap point after a double tap, or the midpoint of the
	 * two fingers after ACTION_POINTER_DOWN; pinch moves, animateToScale and fling's max-scale
	 * clamp all keep this point still on screen.
	 */
	private int pivotX; // 双击中心点X值
	private int pivotY; // 双击中心点Y值

	/**
	 * When false, setImageBitmap hands the bitmap to ImageView, onTouchEvent returns false, onDraw
	 * falls back to super.onDraw, and drawDanmu scales the danmu canvas to the view's size.
	 */
	private boolean gestureEnabled = true;//是否开启手势
	/**
	 * While false, each drag step is clamped so the image stays centred on an axis where it is
	 * smaller than the view, or has no gap at its edges on an axis where it is larger.
	 */
	private boolean boundsLocked = false;//为true时拖动不做边界校正
	/**
	 * Multiple of the fit-width scale: with a 720 px bitmap in a 1080 px view the fit scale is
	 * 1.5, so fling snaps back any scale above 4.5.
	 */
	private float maxScale = 3f;//最大缩放倍数

	private int touchState = MODE_NONE;
	/**
	 * Half the side of the square around downX/downY that a finger must leave before a press turns
	 * into a drag.
	 */
	private int touchSlop;
	/** 手指按下时X值 */
	private int downX;
	/** 手指按下时Y值 */
	private int downY;

	/** 双指缩放初始距离 */
	private float initialPinchDistance;
	/** 双指缩放初始比例 */
	private float initialPinchScale;

	/** 图片显示View的宽 */
	private int viewWidth;
	/** 图片显示View的高 */
	private int viewHeight;

	/**
	 * Obtained on every ACTION_DOWN; on up or cancel it is read for fling, recycled and set to
	 * null.
	 */
	private VelocityTracker velocityTracker;
	//手势探测工具
	private CartoonTouchDetector gestureDetector;
	
	/**
	 * Bitmap filtering smooths the image when it is drawn at a scale other than 1.
	 */
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Where the visible part of the bitmap lands in the view; its top is also used to lay out the
	 * danmu and to place the area invalidateDanmu redraws.
	 */
	private Rect dstRect = new Rect();
	/**
	 * Part of the bitmap to draw, in bitmap pixels after onDraw divides it by the current scale.
	 */
	private Rect srcRect = new Rect();

	/**
	 * Float version of imageRect, built the same way but without rounding each edge.
	 */
	protected RectF imageRectF = new RectF();
	/**
	 * Bitmap bounds in view coordinates at the current scale and pan; refreshed only by
	 * updateImageRects, so touch handling reads the value from the last draw, fling or scale
	 * animation.
	 */
	private Rect imageRect = new Rect();
	/**
	 * Fling distance is velocity times 0.2 times 0.8, so a 2000 px/s fling moves the image 320 px.
	 */
	private float flingFactor = 0.2f;
	private float flingFriction = 0.8f;
	private Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private Interpolator overshootInterpolator = new OvershootInterpolator();
	/**
	 * Holds the pan offset and scale that place the image; every move, pinch, fling and double tap
	 * goes through it.
	 */
	private ScrollAnimator scroller = new ScrollAnimator(decelerateInterpolator);

	private Bitmap bitmap;//图片
    /**
     * Cached only for a non-null bitmap, so clearing the bitmap keeps the old size.
     */
    private int bitmapWidth; // 图片宽
    private int bitmapHeight; // 图片高;
    
    /*------------ 弹幕 ------------*/
    private DanmuController danmuController; // 弹幕控制器
	private boolean danmuVisible = true;//是否有可见的弹幕
	private int danmuVisibility = View.VISIBLE;//弹幕显示状态
	private boolean danmuPaused;//弹幕是否暂停
	/**
	 * Set after the danmu has been laid out at dstRect, so later draws do not lay it out again
	 * just because dstRect.top moved; cleared on attach, detach, clearDanmu, reset and in the list
	 * layout case.
	 */
	private boolean needsDanmuRefresh;//弹幕刷新标志
	
	public ZoomImageView(Context context) {
		super(context);
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Gives the detector the platform touch slop, double-tap timeout and double-tap slop, and
	 * registers this view so the detector calls onDoubleTap.
	 */
	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureDetector = new CartoonTouchDetector(touchSlop, ViewConfiguration.getDoubleTapTimeout(), ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
		gestureDetector.setDoubleClickListener(this);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Setting the scale back to 0 makes the next onDraw fit the bitmap to the new view width.
		scroller.resetScroll();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * In gesture mode the bitmap is not given to ImageView; onDraw draws it. Resetting the
	 * animator clears the pan and sets the scale to 0, so each new bitmap starts at the fit-width
	 * scale, centred.
	 */
	@Override
	public void setImageBitmap(Bitmap bmp) {
		bitmap = bmp;
		if (bitmap != null) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}
		if (!gestureEnabled) {// 不允许手势时按普通ImageView显示
			super.setImageBitmap(bmp);
			return;
		}
		setBackgroundResource(R.color.cartoon_page_bg);
		scroller.resetScroll();
		invalidate();
	}

	/**
	 * Empty body, so calls from this view's reset() start no layout pass.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void requestLayout() {

	}

	/**
	 * Records the view size and derives the parent size from the grandparent's width, keeping the
	 * view's aspect ratio: a 540x800 view under a 1080 px wide grandparent gives parentHeight
	 * 1600.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		if(getWidth() != 0){
			viewWidth = getWidth();
			viewHeight = getHeight();
			if(getParent() != null && getParent().getParent() != null && viewWidth != 0){//获取ParentView大小
				parentWidth = ((View)getParent().getParent()).getWidth();
				parentHeight = parentWidth * viewHeight / viewWidth;
			}

			// Inside a CartoonListView the danmu fills the whole parent area; it is laid out again
			// only when its width or top differs.
			if(getParent() != null && getParent().getParent() instanceof CartoonListView){
				//父控件为CartoonListView时弹幕铺满父控件
				if(danmuController != null && (danmuController.getWidth() != parentWidth || danmuController.getTop() != 0)){
					danmuController.layout(0, 0, parentWidth, parentHeight);
				}
				needsDanmuRefresh = false;
			}
		}
	}

	@Override
	public void scrollBy(@Px int x, @Px int y) {
		super.scrollBy(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		gestureDetector.setViewSize(w, h);
	}

	/**
	 * The detector sees every event, even with no bitmap, and its result marks a double click;
	 * with no bitmap the method still returns true so the view keeps getting the rest of the event
	 * stream.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!gestureEnabled) { // 手势关闭时不处理触摸事件
			return false;
		}
		boolean doubleClick = gestureDetector.onTouchEvent(event);
		if (bitmap == null) {
			return true;
		}

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchState = MODE_DOWN;
			downX = (int) event.getX();
			downY = (int) event.getY();
			// A running animation is cut short only when the detector does not report a double
			// click, so an animation the double tap may have started keeps running.
			if (!doubleClick) {
				scroller.forceFinished();
			}

			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(event);
			// 图像超出View边界时禁止父控件拦截事件
			if (imageRect.left < 0 || imageRect.right > getWidth()
					|| imageRect.top < 0 || imageRect.bottom > getHeight()) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		// Velocity is measured in pixels per second (units of 1000 ms) and passed to fling, which
		// either brings the scale back into range or coasts and settles the edges.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchState = MODE_NONE;
			getParent().requestDisallowInterceptTouchEvent(false);
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				int maxSpeed = 1000;
				velocityTracker.computeCurrentVelocity(maxSpeed);
				float vx = velocityTracker.getXVelocity();
				float vy = velocityTracker.getYVelocity();
				fling(vx, vy);
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int x = (int) event.getX();
			int y = (int) event.getY();

			switch (touchState) {
			case MODE_DOWN:
				// The press becomes a drag only once the finger leaves the square of side 2 *
				// touchSlop around the down point; until then no pan is applied.
				if (x < downX - touchSlop || x > downX + touchSlop ||
				y < downY - touchSlop || y > downY + touchSlop) {
					touchState = MODE_DRAG;
				}
				break;
			case MODE_DRAG:
				int dx = x - downX;
				int dy = y - downY;

				// While an animation runs, moves are ignored and downX/downY stay put, so the next
				// accepted move includes all the distance covered meanwhile.
				if (scroller.isFinished()) {

					// When the image is already against the edge in the drag direction, or lies
					// fully inside the view, the parent may intercept again and false is returned
					// so the list can scroll.
					if (!canDragBeyond(dx, dy)) {
						// 无法继续拖动时交给父控件处理
						getParent().requestDisallowInterceptTouchEvent(false);
						return false;
					}

					// 大图滚动范围校正
					if (!boundsLocked) {
						// Example: viewHeight 800 and an image 600 tall centred at y 350 gives dy
						// = 50, which re-centres it whatever the finger did; for a taller image
						// with top -100, a dy of 150 is cut to 100 so the top stops at 0.
						if (imageRect.height() < viewHeight) {
							dy = (viewHeight / 2 - imageRect.centerY());
						} else {
							if (imageRect.top + dy > 0) {
								dy = -imageRect.top;
							}
							if (imageRect.bottom + dy < viewHeight) {
								dy = viewHeight - imageRect.bottom;
							}
						}
						if (imageRect.width() < viewWidth) {
							dx = (viewWidth / 2 - imageRect.centerX());
						} else {
							if (imageRect.left + dx > 0) {
								dx = -imageRect.left;
							}
							if (imageRect.right + dx < viewWidth) {
								dx = viewWidth - imageRect.right;
							}
						}
					}

					// Duration 0 applies the pan at once; moving the anchor to the current point
					// makes each move relative to the one before.
					scroller.startScroll(dx, dy, 0f, 0);
					downX = x;
					downY = y;
					if (velocityTracker != null) {
						velocityTracker.addMovement(event);
					}
					invalidate();
				}
				break;
			case MODE_ZOOM:
				// Scale follows the ratio of finger distance to the starting distance: a start
				// scale of 1.0 and fingers going from 200 px to 300 px apart gives 1.5. The image
				// centre moves by (scale / currScale - 1) times its offset from the pivot, so the
				// pivot stays still.
				if (event.getPointerCount() > 1) {
					int pointer1X = (int) event.getX(1);
					int pointer1Y = (int) event.getY(1);
					dx = pointer1X - x;
					dy = pointer1Y - y;

					float pinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
					float currScale = scroller.getCurrScale();
					float scale = initialPinchScale * pinchDistance / initialPinchDistance;
					float ourDx = (scale / currScale - 1.0f)	* ((float) imageRect.centerX() - (float) pivotX);
					float ourDy = (scale / currScale - 1.0f) * ((float) imageRect.centerY() - (float) pivotY);
					scroller.startScroll((int) ourDx, (int) ourDy, scale - currScale,	0);
					invalidate();
				}
				break;
			}
			break;
		// 有一个手指按下，准备进入多指操作
		case MotionEvent.ACTION_POINTER_DOWN:
			// Fingers at (100,200) and (300,200) give the pivot (200,200) and a starting distance
			// of 200, paired with the current scale as the base for later pinch moves.
			touchState = MODE_ZOOM;
			getParent().requestDisallowInterceptTouchEvent(true);
			downX = (int) event.getX();
			downY = (int) event.getY();
			x = (int) event.getX(1);
			y = (int) event.getY(1);
			// 中点
			pivotX = (downX + x) / 2;
			pivotY = (downY + y) / 2;
			// 起始缩放值
			int dx = x - downX;
			int dy = y - downY;
			initialPinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
			initialPinchScale = scroller.getCurrScale();
			break;
		// The finger that stays down becomes the new drag anchor: if pointer 0 lifts, pointer 1's
		// position is used. fling(0, 0) then snaps the scale back into range or settles the edges.
		case MotionEvent.ACTION_POINTER_UP:
			switch ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT
			) {
			case 0:
				downX = (int) event.getX(1);
				downY = (int) event.getY(1);
				break;
			case 1:
				downX = (int) event.getX();
				downY = (int) event.getY();
				break;
			default:
				break;
			}
			fling(0, 0);
			touchState = MODE_DRAG;
			break;
		}
		return true;
	}

    /**
     * 设置弹幕悬停/恢复
     */
	public void setDanmuPaused(boolean hover, boolean lightBox) {
		// Paused while either flag is set; the danmu is redrawn only when the combined state
		// changes.
		if (danmuPaused != (hover || lightBox)) {
			danmuPaused = hover || lightBox;
			invalidateDanmu();
		}
	}
	
	public void setDanmuVisibility(int visibility) {
		// Ignored until a controller is set, so a visibility passed before that is not stored.
		if (null != danmuController && danmuVisibility != visibility) {
			danmuVisibility = visibility;
			danmuController.setVisibility(visibility);
			invalidateDanmu();
		}
	}

	/**
	 * A redraw is requested even when the value did not change, unless the danmu is paused.
	 */
	public void setDanmuVisible(boolean visible) {
		if (danmuVisible != visible) {
			danmuVisible = visible;
		}
		if (!danmuPaused) {
			invalidateDanmu();
		}
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * 动画缩放到指定比例
	 * 
	 * @param toScale
	 */
	private void animateToScale(float toScale) {
		// Does nothing while another animation runs or there is no bitmap; updateImageRects first
		// refreshes imageRect for the pan maths below.
		if (!scroller.isFinished() || bitmap == null) {
			return;
		}
		updateImageRects();
        scroller.setInterpolator(decelerateInterpolator);

        int duration = 400;
        int deltaPanX = 0;
        int deltaPanY = 0;
        float deltaScale = 0;

		// Fit scale is view width over bitmap width: 1080 / 720 = 1.5, making the local maxScale
		// (the double-tap target, not the field) 2.25.
		float origalScale = (float) viewWidth / bitmapWidth;
        float maxScale = origalScale * DOUBLE_TAP_SCALE;
		float currScale = scroller.getCurrScale();

		// toScale is matched exactly against the two values onDoubleTap passes in. Any other value
		// leaves all deltas at zero, so nothing animates. Where the fit scale equals
		// DOUBLE_TAP_SCALE (a 720 px bitmap in a 1080 px view), the current scale tells them
		// apart: onDoubleTap asks for the fit scale only when the image is not at it.
		if (toScale == origalScale && currScale != origalScale) {
			deltaScale = origalScale - currScale;
			// Going back to the fit scale also moves the image centre back to the view centre.
			deltaPanX = viewWidth / 2 - imageRect.centerX();
			deltaPanY = viewHeight / 2 - imageRect.centerY();

        } else if(toScale == DOUBLE_TAP_SCALE) {
			deltaScale = maxScale - currScale;
			// Keeps the pivot still: at scale 1.5 going to 2.25, a pivot 100 px left of centre
			// gives -100 * (1 - 1.5) = 50, so the centre moves right by 50.
			deltaPanX = (int) ((float) (pivotX - imageRect.centerX())	* (1.0f - maxScale / currScale));
			deltaPanY = (int) ((float) (pivotY - imageRect.centerY())	* (1.0f - maxScale / currScale));
		}

		if (deltaPanX != 0 || deltaPanY != 0 || deltaScale != 0) {
			scroller.startScroll(deltaPanX, deltaPanY, deltaScale, duration);
			invalidate();
		}
	}

	/**
	 * 是否能继续拖动图片
	 * 
	 * @param dx
	 * @param dy
	 * @return true 可以拖动 ; false 不可以拖动
	 */
	private boolean canDragBeyond(int dx, int dy) {
		if (imageRect.left < 0 || imageRect.right > getWidth()
				|| imageRect.top < 0 || imageRect.bottom > getHeight()) {
			if (Math.abs(dx) * 2 >= Math.abs(dy)) { // 左右拖动
				if (dx > 0 && imageRect.left >= 0 || dx < 0 && imageRect.right <= viewWidth) {
					return false;
				}
			} else if (dy > 0) { // 向下拖动
				if (imageRect.top >= 0 && (dx > 0 && imageRect.left >= 0 || dx < 0	&& imageRect.right <= viewWidth)) {
					return false;
				}
			} else { // 向上拖动
				if (imageRect.bottom <= getHeight() && (dx > 0 && imageRect.left >= 0 	|| dx < 0 && imageRect.right <= viewWidth)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Three cases: below fit scale it animates back to fit and re-centres; above fit * maxScale it
	 * shrinks back about the pivot; otherwise it coasts by the velocity and then settles the
	 * edges.
	 */
	private void fling(float vx, float vy) {
		if (!scroller.isFinished() || bitmap == null) {
			return;
		}
		updateImageRects();
		scroller.setInterpolator(decelerateInterpolator);
		int duration = 400;
		float deltaScale = 0;
		int deltaPanX = 0;
		int deltaPanY = 0;
		float origalScale = (float) viewWidth / bitmapWidth;
		float maxScale = origalScale * this.maxScale;
		float currScale = scroller.getCurrScale();

		if (currScale < origalScale) {
			deltaScale = origalScale - currScale;
			deltaPanX = viewWidth / 2 - imageRect.centerX();
			deltaPanY = viewHeight / 2 - imageRect.centerY();

		} else if (currScale > maxScale) {
			deltaScale = maxScale - currScale;
			deltaPanX = (int) ((float) (pivotX - imageRect.centerX())
					* (1.0f - maxScale / currScale));
			deltaPanY = (int) ((float) (pivotY - imageRect.centerY())
					* (1.0f - maxScale / currScale));
		} else {
			deltaPanX = (int) (((int) vx) * flingFactor * flingFriction);
			deltaPanY = (int) (((int) vy) * flingFactor * flingFriction);
			// 计算惯性时间
			double velocity = Math.abs(deltaPanX * 0.001);
			float x = (float) Math.atan(velocity);
			duration = (int) ((x * 1400) / 3.1415925f);
			if (duration < 200) {
                duration = 200;
            }
            int endDuration = 400;
            // left
            if (imageRect.left > 0) {
                deltaPanX = -imageRect.left; // left edge
                duration = endDuration;
            } else if (imageRect.left <= 0
                    && imageRect.left + deltaPanX > 0) {
                deltaPanX = -imageRect.left;
                scroller.setInterpolator(overshootInterpolator);
                duration = endDuration;
            }

            // right
            else if (imageRect.right >= viewWidth
                    && imageRect.right + deltaPanX < viewWidth) {
                deltaPanX = viewWidth - imageRect.right;
                scroller.setInterpolator(overshootInterpolator);
                duration = endDuration;
            } else if (imageRect.right < viewWidth) {
                deltaPanX = viewWidth - imageRect.right; // right edge
                duration = endDuration;
            }

            // top
            if (imageRect.height() < viewHeight) {
                deltaPanY = viewHeight / 2 - imageRect.height() / 2
                        - imageRect.top;
                duration = endDuration;
            } else if (imageRect.top > 0) {
                deltaPanY = -imageRect.top; // top edge
                duration = endDuration;
            } else if (imageRect.top <= 0
                    && imageRect.top + deltaPanY > 0) {
                deltaPanY = -imageRect.top;
                scroller.setInterpolator(overshootInterpolator);
                duration = endDuration;
            }

            // bottom
            else if (imageRect.bottom >= viewHeight
                    && imageRect.bottom + deltaPanY < viewHeight) {
                deltaPanY = viewHeight - imageRect.bottom;
                scroller.setInterpolator(overshootInterpolator);
                duration = endDuration;
            } else if (imageRect.bottom < viewHeight) {
                deltaPanY = viewHeight - imageRect.bottom; // bottom edge
                duration = endDuration;
            }
		}

		if (deltaPanX != 0 || deltaPanY != 0 || deltaScale != 0) {
			scroller.startScroll(deltaPanX, deltaPanY, deltaScale, duration);
			invalidate();
		}
	}

	/**
	 * Scales the bitmap bounds, centres them in the view, then adds the pan. A 720x1280 bitmap at
	 * scale 1.5 in a 1080x1920 view gives (0,0,1080,1920), and a pan of -50 moves left to -50.
	 */
	private void updateImageRects() {
		imageRect.set(0, 0, bitmapWidth, bitmapHeight);
		scaleRect(imageRect, scroller.getCurrScale());
		imageRect.offset(viewWidth / 2 - imageRect.centerX(), viewHeight / 2 - imageRect.centerY());
		imageRect.offset(scroller.getCurrX(), scroller.getCurrY());
		imageRectF.set(0, 0, bitmapWidth, bitmapHeight);
		scaleRectF(imageRectF, scroller.getCurrScale());
		imageRectF.offset(viewWidth / 2 - imageRectF.centerX(),	viewHeight / 2 - imageRectF.centerY());
		imageRectF.offset(scroller.getCurrX(), scroller.getCurrY());
	}

	@Override
	public void computeScroll() {
		if (scroller.computeOffset()) {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!gestureEnabled || bitmap == null) {
			super.onDraw(canvas);
			drawDanmu(canvas);
			return;
		}
		if (bitmap != null) {

			// Nothing is drawn before the first layout, since the fit scale would divide by a
			// width of 0.
			if (viewWidth == 0 || viewHeight == 0) {
				return;
			}

			// 默认的缩放比例
			if (scroller.getCurrScale() == 0) {
				scroller.setCurrScale((float) viewWidth / bitmapWidth);
			}
			// 更新图片显示区域
			updateImageRects();

			// srcRect is first worked out in screen-scale pixels and then divided by the scale.
			// With left -200, right 1300, viewWidth 1080 and scale 1.5, src becomes 133..853 of
			// the bitmap and dst 0..1080.
			if (imageRect.left > 0) { // 左边留白
				srcRect.right = viewWidth - imageRect.left;
				srcRect.left = 0;
				dstRect.left = imageRect.left;
				dstRect.right = Math.min(viewWidth, imageRect.right);
			} else { // 左侧超出
				srcRect.right = -imageRect.left + Math.min(viewWidth, imageRect.right);
				srcRect.left = -imageRect.left;
				dstRect.left = 0;
				dstRect.right = Math.min(viewWidth, imageRect.right);
			}
			if (imageRect.top > 0) { // 顶部留白
				srcRect.top = 0;
				srcRect.bottom = Math.min(viewHeight - imageRect.top,imageRect.height());
				dstRect.top = imageRect.top;
				dstRect.bottom = Math.min(viewHeight, imageRect.bottom);
			} else { // 顶部超出
				srcRect.top = -imageRect.top;
				srcRect.bottom = -imageRect.top + Math.min(viewHeight, imageRect.bottom);
				dstRect.top = 0;
				dstRect.bottom = Math.min(viewHeight, imageRect.bottom);
			}
			scaleRect(srcRect, 1 / scroller.getCurrScale());

			canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
		}
		drawDanmu(canvas);

	}

	private void drawDanmu(Canvas canvas){
		if (null == danmuController || bitmap == null) {
			return;
		}
		// The controller is told about this view on every draw, before any layout.
		danmuController.setView(this);
		// 弹幕跟随场景移动
		if (danmuController != null && parentWidth != 0 && parentHeight != 0) {
			// 布局弹幕
			if(getParent() != null && getParent().getParent() instanceof CartoonListView){
				//父控件为CartoonListView时弹幕铺满父控件
				if(danmuController.getWidth() != parentWidth || danmuController.getTop() != 0){
					danmuController.layout(0, 0, parentWidth, parentHeight);
				}
				needsDanmuRefresh = false;
			}else if (danmuController.getWidth() != parentWidth
					|| ((danmuController.getTop() != dstRect.top) && !needsDanmuRefresh)) {
				if (dstRect.height() != 0) {
                    danmuController.layout(0, dstRect.top, parentWidth, dstRect.bottom);
					needsDanmuRefresh = true;// 弹幕按显示区域只布局一次
				} else {
                    // 无显示区域时按View高度布局弹幕
					danmuController.layout(0, 0, parentWidth, viewHeight);
				}
			}
		}
		// When the global danmu switch from the read config is off, the controller is paused and
		// nothing is drawn.
		if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {//弹幕总开关
			if (!danmuPaused && danmuVisible) {
				danmuController.reset();
			} else {
				danmuController.resume();
			}

			canvas.save();
			// Without gestures, the danmu is laid out at parent size, so the canvas is scaled by
			// view over parent size: a 540 px view under a 1080 px parent halves it.
			if (bitmapWidth > 0 && !gestureEnabled && parentWidth != 0 && parentHeight != 0) { // 非手势模式下按父控件比例缩放弹幕
				float scaleX = viewWidth * 1.0f / parentWidth;
				float scaleY = viewHeight * 1.0f / parentHeight;
				canvas.scale(scaleX, scaleY, 0, 0);
			}
			danmuController.draw(canvas);
			canvas.restore();
		}else {
			danmuController.pause();
		}
	}

	/**
	 * Setting the same instance again does nothing; a new controller is linked to this view and a
	 * redraw is requested.
	 */
	public void setDanmuController(DanmuController controller) {
		if(danmuController == controller){
			return;
		}
		danmuController = controller;
		danmuController.setView(this);
		this.invalidate();
	}
	

	/**
	 * Each edge is scaled and then has 0.5 added before truncation, which rounds non-negative
	 * values: 3 at scale 0.5 gives 2. Scale 1 returns early.
	 */
	public void scaleRect(Rect rect, float scale) {
		if (scale == 1) {
			return;
		}
		rect.left = (int) (rect.left * scale + 0.5f);
		rect.top = (int) (rect.top * scale + 0.5f);
		rect.right = (int) (rect.right * scale + 0.5f);
		rect.bottom = (int) (rect.bottom * scale + 0.5f);
	}

	public void scaleRectF(RectF rect, float scale) {
		if (scale == 1) {
			return;
		}
		rect.left = rect.left * scale;
		rect.top = rect.top * scale;
		rect.right = rect.right * scale;
		rect.bottom = rect.bottom * scale;
	}

	/**
	 * 设置手势是否有效
	 * 
	 * @param gustureEnable
	 *            true 手势有效 false 手势无效
	 */
	public void setGestureEnable(boolean gustureEnable) {
		gestureEnabled = gustureEnable;
	}

	/**
	 * 获取手势是否有效
	 * 
	 * @return true 手势有效 false 手势无效
	 */
	public boolean isGestureEnabled() {
		return gestureEnabled;
	}

	/**
	 * Toggles the zoom: away from the fit scale it animates back to fit; at the fit scale it zooms
	 * to 1.5 times fit about the tap point. It also does nothing unless
	 * CartoonHelper.isDoubleClickZoom() allows it.
	 */
	@Override
	public void onDoubleTap(int x, int y) {
		if (!gestureEnabled || bitmap == null) {
			return;
		}

		if (!CartoonHelper.isDoubleClickZoom()) {
			return;
		}

		pivotX = x;
		pivotY = y;

        float orgainScale = (float) viewWidth / bitmapWidth;
		if (scroller.getCurrScale() != orgainScale) {
			animateToScale(orgainScale);
		} else {
			animateToScale(DOUBLE_TAP_SCALE);
		}
	}

	/**
	 * 设置当前缩放比例
	 * 
	 * @param scale
	 */
	public void setScale(float scale) {
		scroller.setCurrScale(scale);
		invalidate();
	}
	
	/**
	 * Applies the offset at once; because duration is 0, any running animation stops where it is.
	 */
	public void panBy(int dx, int dy){
		scroller.startScroll(dx, dy, 0, 0);
		invalidate();
	}
	
	/**
	 * scroll 动画控制类
	 * */
	private class ScrollAnimator {
		// current states
		private boolean finished = true;
		private int currX;
		private int currY;
		private float currScale;
		// end
		private int duration;
		private long startTime;
		private int startX;
		private int startY;
		private float startScale;
		private float deltaX;
		private float deltaY;
		private float deltaScale;
		private float durationReciprocal;

		private Interpolator interpolator;

		public ScrollAnimator(Interpolator interpolator) {
			this.interpolator = interpolator;
		}

		/**
		 * Clears pan and scale but leaves the finished flag alone; scale 0 is the value onDraw
		 * treats as unset.
		 */
		public void resetScroll() {
			this.currX = 0;
			currY = 0;
			currScale = 0;
		}
		/**
		 * start scroll
		 * @param dx
		 * @param dy
		 * @param scale 有正负
		 * @param duration 为0时立即生效
		 * */
		public void startScroll(int dx, int dy, float scale, int duration) {
			// Adds the change at once and marks the animator finished, ending any running
			// animation at its current values.
			if (duration == 0) {
				finished = true;
				currX += dx;
				currY += dy;
				currScale += scale;
			} else {
				finished = false;
				this.duration = duration;
				startTime = AnimationUtils.currentAnimationTimeMillis();
				startX = currX;
				startY = currY;
				startScale = currScale;
				deltaX = dx;
				deltaY = dy;
				deltaScale = scale;
				durationReciprocal = 1.0f / this.duration;
			}
		}
		/**
		 * 计算动画当前位置
		 * @return 动画进行中返回true
		 * */
		public boolean computeOffset() {
			if (finished) {
				return false;
			}

			int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
			// The elapsed fraction goes through the interpolator, and an overshoot interpolator
			// can return more than 1 before the end. Once the duration has passed, the exact end
			// values are set and finished becomes true.
			if (timePassed < duration) {
				float sc = interpolator.getInterpolation(timePassed * durationReciprocal);
				currX = startX + Math.round(sc * deltaX);
				currY = startY + Math.round(sc * deltaY);
				currScale = startScale + (sc * deltaScale);
			} else {
				currX = (int) (startX + deltaX);
				currY = (int) (startY + deltaY);
				currScale = startScale + deltaScale;
				finished = true;
			}
			return true;
		}

		/**
		 * 是否结束动画
		 * @return true 结束
		 * */
		public final boolean isFinished() {
			return finished;
		}

		/**
		 * Stops where the animation is now, whereas finishNow jumps to the end values.
		 */
		public final void forceFinished() {
			finished = true;
		}

		public void finishNow() {
			currX = (int) (startX + deltaX);
			currY = (int) (startY + deltaY);
			currScale = startScale + deltaScale;
			finished = true;
		}

		public void setCurrX(int currPanX) {
			this.currX = currPanX;
		}

		public void setCurrY(int currPanY) {
			this.currY = currPanY;
		}

		public void setCurrScale(float currScale) {
			this.currScale = currScale;
		}

		public int getCurrX() {
			return currX;
		}

		public int getCurrY() {
			return currY;
		}

		public float getCurrScale() {
			return currScale;
		}

		public void setInterpolator(Interpolator interpolator) {
			this.interpolator = interpolator;
		}

	}
	
	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Clearing the flag makes the next draw lay out the danmu again.
		super.onAttachedToWindow();
		needsDanmuRefresh = false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		needsDanmuRefresh = false;
	}
	
	public boolean isDanmuVisible() {
		return danmuVisible;
	}
	
	/**
	 * Equals fallbackHeight when the view is as wide as the derived parent width, otherwise the
	 * measured height.
	 */
	public int getContentHeight() {
		return getMeasuredWidth() == parentWidth ? fallbackHeight : getMeasuredHeight();
	}

	/**
	 * Redraws only a band starting at dstRect.top, getContentHeight tall; from API 16 it is posted
	 * for the next animation frame.
	 */
	public void invalidateDanmu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			postInvalidateOnAnimation(0, dstRect.top, getWidth(), dstRect.top + getContentHeight());
		} else {
			invalidate(0, dstRect.top, getWidth(), dstRect.top + getContentHeight());
		}
	}

	/**
	 * Pauses the controller if there is one and lets the next draw lay out the danmu again.
	 */
	public void clearDanmu() {
		if (danmuController != null) {
			danmuController.pause();
		}
		needsDanmuRefresh = false;
	}

	/**
	 * 重置弹幕布局和暂停状态
	 * */
	public void reset(){
		needsDanmuRefresh = false;
		danmuPaused = false;
		requestLayout();
	}
}
