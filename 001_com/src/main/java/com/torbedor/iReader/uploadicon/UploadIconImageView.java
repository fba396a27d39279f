/*
 * A zoomable image view draws one bitmap at a centre point (imageX, imageY) and a scale. The user
 * can drag it and pinch it, and on release it animates back inside a border rectangle, to a fit
 * scale, or to a starting position and initial scale. A new image clears layoutDone and requests a
 * layout. onMeasure then records the size, and onLayout calls updateLayout, which derives fitScale
 * and the border centre from borderRect. Touch handling writes the transform fields directly,
 * TransformAnimation interpolates them between the shared anim fields, and onDraw reads them on
 * every frame. setBorderRect has to be called before any layout pass that has a drawable, because
 * updateBorder and computeScaleFromDrawable read borderRect.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * The transform is held in plain fields rather than a Matrix, and touch handling,
 * TransformAnimation and onDraw all read and write them on the UI thread.
 */
@SuppressLint("NewApi")
public class UploadIconImageView extends ImageView {

	/**
	 * Caps the scale that a pinch release settles to at fitScale times this ratio; e.g. with
	 * fitScale 0.5 the largest resting scale is 2.0.
	 */
	float maxScaleRatio = 4;// 最大放大倍数

	/**
	 * When true, onLayout animates from the starting position and initScale to the border centre
	 * and fitScale instead of placing the image at once.
	 */
	private boolean needAnimationOnShow = false;// 在第一次打开，或遇到超出屏幕边缘时，是否需要回弹到指定位置。

	// 触摸操作状态
	private int touchMode = 0;// 当前触摸模式，拖动为1，缩放为3
	/**
	 * The single instance is reused: each caller runs resetState, then setAnimationType, then sets
	 * the six anim fields before startAnimation.
	 */
	TransformAnimation animation = new TransformAnimation();

	// 用于判断方位
	private static final int FLAG_LEFT = 0x01;
	private static final int FLAG_RIGHT = 0x02;
	/**
	 * 0x04 << 1 is 0x08 and 0x04 << 2 is 0x10, so the four flags are separate bits and one result
	 * can carry several sides at once.
	 */
	private static final int FLAG_TOP = 0x04 << 1;
	private static final int FLAG_BOTTOM = 0x04 << 2;
	/**
	 * Filled in place by getLocationInWindow before each bound check.
	 */
	private int[] locationInWindow = new int[2]; // 计算坐标使用的全局变量

	// 用于计算触点移动距离（操作复用）
	private PointF lastPoint = new PointF();
	/**
	 * Compared with later move points to cancel a pending tap once the finger travels more than 10
	 * dp.
	 */
	private PointF downPoint = new PointF();// 按下时的触点
	// 用于触点缩放行为
	private float pointerDistance;// 多点触控缩放过程中记录两点距离用于计算
	/**
	 * The two pointer positions from the previous pinch move, used as the reference for the
	 * incremental rotation angle.
	 */
	private PointF pinchPoint1 = new PointF();
	private PointF pinchPoint2 = new PointF();
	// 单指下拉时用于控制事件的时间
	private long lastEventTime;

	/**
	 * Set only when a drag or pinch actually changes the image; a single-finger release uses it to
	 * choose between restoring and snapping back inside the border.
	 */
	private boolean moved = false;// View发生了移动
	/**
	 * Scale at the moment the second pointer went down; the pinch scale is this value times the
	 * current distance over the starting distance.
	 */
	private float baseScale = 1;// 用于实现触点缩放的相对位移
	/**
	 * Set by setStartingPosition; this is where the first layout places the image and where
	 * restore animations return it.
	 */
	private Float startX = 0f;
	private Float startY = 0f;
	/**
	 * -1 until updateLayout computes it from borderRect; most thresholds for dragging, pinching
	 * and the backdrop are relative to it.
	 */
	private float fitScale = -1;// 适合边界的默认显示缩放尺寸

	/************* 动画起止位置数据 ***************/
	private float animFromX = 0;
	private float animToX = 0;
	private float animFromY = 0;
	private float animToY = 0;
	private float animFromScale = 0;
	private float animToScale = 0;

	/************** 当前图片的位置信息 ***************/
	private float imageX = 0; // 图片位置
	/**
	 * imageX/imageY mark where the bitmap centre is drawn, because the drawable bounds are centred
	 * on the origin and onDraw translates to this point.
	 */
	private float imageY = 0; // 图片位置
	/**
	 * Accumulated in degrees by rotateBy during a pinch and interpolated by TransformAnimation.
	 */
	private float rotation = 0; // 图片旋转角度
	private float scale = 1.0f; // 图片现实缩放尺寸

	/**************** View的属性 **********************/
	private int viewWidth;
	/**
	 * Raw sizes taken from the measure specs in onMeasure; the layout and the bound checks use
	 * these values instead of the layout edges.
	 */
	private int viewHeight;

	/**************** 画布内边界的四个边距 **********************/
	private float borderTop;
	/**
	 * Copies of borderRect made by updateBorder; the release snap-back aligns the image edges to
	 * them.
	 */
	private float borderLeft;
	private float borderRight;
	private float borderBottom;

	/**************** 图片界限矩阵 ************************/
	private Rect borderRect;

	/**
	 * Kept so that applyImageSettings reapplies it to each new drawable; it is separate from
	 * maxAlpha, which fades only the black backdrop.
	 */
	private int alpha = 255;// 透明度
	private BitmapDrawable drawable;// Image的resource
	private float centerX;// 边界矩形中心点x
	private float centerY;// 边界矩形中心点y
	private ColorFilter colorFilter;
	private Paint paint;// Paint对象
	private PaintFlagsDrawFilter drawFilter;// 过滤器,过滤锯齿
	/**
	 * Rebuilt in onSizeChanged to cover the whole view; onDraw fills it with the black paint as a
	 * backdrop.
	 */
	private Rect measuredRect;
	private StateChangeListener stateListener = null;// 状态变化监听
	/**
	 * Cleared by a new image, a detach or an orientation change; updateLayout does its work only
	 * while this is false.
	 */
	private boolean layoutDone = false;// 重新布局标记
	/**
	 * Keeps later layout passes from restarting the show animation; it is cleared only when a
	 * relayout takes the non-animated branch.
	 */
	private boolean animating = false;
	/**
	 * True for 500 ms after ACTION_DOWN unless movement or another action clears it; an ACTION_UP
	 * while it is true is treated as a tap.
	 */
	private boolean pendingClick = false;// 发生了点击事件

	/**
	 * Scale used at the starting position; a refit sets it to imageViewRect width over bitmap
	 * width.
	 */
	private float initScale = 1; // 缩放的初始大小
	private int maxAlpha = 255;// 最大透明度
	/**
	 * Multiplier for drag deltas when a vertical edge of the image already shows a gap and the
	 * finger pulls further that way.
	 */
	private float boundScale = 0.5f;// 超出边界时拖动的比例
	/**
	 * Set when the show or first zoom-fit animation ends and a listener exists; the next layout
	 * pass recomputes initScale.
	 */
	private boolean refitPending = false;// 是否需要重新计算初始缩放
	private int orientation = -1;// 屏幕方向

	/**
	 * Painted behind everything with the nine-patch and used as the width reference for initScale,
	 * so it needs to be set before either of these runs.
	 */
	private Rect imageViewRect;
	/**
	 * Rounded halves of the bitmap size, used as drawable bounds; e.g. a width of 301 gives 151.
	 */
	private int halfWidth;// 图片的一半的宽
	private int halfHeight;// 图片的一半的高

	private NinePatch bgNinePatch;
	/**
	 * After the first layout puts the image at the starting position, later layouts centre it on
	 * the border instead.
	 */
	private boolean startPositionApplied = false; // true:显示到初始位置后，不在重写居中显示
	private boolean firstFix = true;
	/**
	 * Set when the first zoom-fit animation ends; the next relayout restores scale from fixScale
	 * and then clears it.
	 */
	private boolean fixPending = false;

	/**************** 重新计算初始化位置信息 *******************/
	private float fixScale = 1;// 缩放信息
	/**
	 * Bitmap size times scale at the end of the first zoom-fit, truncated to int; computeFixScale
	 * turns these back into fixScale.
	 */
	private int fixedWidth = 0;// 图片在初始位置时候的宽度
	private int fixedHeight = 0;// 图片在初始位置时候的高度

	public UploadIconImageView(Context context) {
		super(context);
		// init runs applyImageSettings with no drawable yet, which only requests a layout, because
		// layoutDone starts out false.
		init();
	}

	public UploadIconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The layout is recomputed on a size change, or after a new bitmap, detach or orientation
		// change clears layoutDone. Only such a pass places the image; other passes keep the
		// user's pan and zoom.
		super.onLayout(changed, left, top, right, bottom);

		// updateLayout receives the sizes recorded by onMeasure, not the left/right/top/bottom of
		// this pass.
		boolean relayout = changed || !layoutDone;
		if (relayout) {
			updateLayout(viewWidth, viewHeight, this.getResources()
					.getConfiguration().orientation);
		}
		maxAlpha = 255;
		// The animating guard means the show animation starts once; later passes with
		// needAnimationOnShow still set do nothing here.
		if (needAnimationOnShow) {
			if (!animating) {
				animating = true;

				animation.resetState();
				// 位置
				animFromX = startX;
				animToX = centerX;
				animFromY = startY;
				animToY = centerY;
				// 缩放
				animFromScale = initScale;
				animToScale = fitScale;
				// 类型
				animation.setAnimationType(TransformAnimation.TYPE_INIT);

				this.startAnimation(animation);
			}
		} else if (relayout) {

			// Without a pending fix the image snaps to the starting position and initScale. With
			// one, only the scale is restored to fixScale, and the position stays as it is.
			if (!fixPending) {
				imageX = startX;
				imageY = startY;
				scale = initScale;
				baseScale = scale;
			} else {
				scale = fixScale;
				baseScale = scale;
			}
			// Cleared here so that only one layout pass uses fixScale.
			fixPending = false;
			rotation = 0;
			animating = false;
		}
	}

	/**
	 * Animates back to the starting position and initScale; because the type is RESTORE, the end
	 * callback reports onReset to the listener.
	 */
	public void resetWithAnimation() {
		animation.resetState();
		animation.setAnimationType(TransformAnimation.TYPE_RESTORE);

		animFromX = imageX;
		animToX = startX;
		animFromY = imageY;
		animToY = startY;
		animFromScale = scale;
		animToScale = initScale;

		this.startAnimation(animation);
	}

	/**
	 * Every programmatic move goes through this animation: applyTransformation writes the outer
	 * view's imageX, imageY, scale and rotation directly and then invalidates, so the
	 * Transformation argument is not used. type only selects the end callback, since all three
	 * durations are 300 ms.
	 */
	public class TransformAnimation extends Animation {

		public static final int TYPE_INIT = 1;
		public static final long DURATION_INIT = 300;

		public static final int TYPE_ZOOM_FIT = 2;
		public static final long DURATION_ZOOM_FIT = 300;

		public static final int TYPE_RESTORE = 3;
		public static final long DURATION_RESTORE = 300;

		private int type = TYPE_INIT;
		private float startRotation = 0;
		private float endRotation = 0;

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setInterpolator(new LinearInterpolator());
			// Takes the current rotation when the view initialises the animation, overriding any
			// earlier setStartRotation. endRotation stays 0 after resetState unless setEndRotation
			// is called, so such animations turn the image back to 0 degrees.
			startRotation = rotation;

			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Clears the view's reference to the animation before the per-type callbacks
					// run.
					UploadIconImageView.this.clearAnimation();
					if (type == TYPE_RESTORE) {
						if (stateListener != null) {
							stateListener.onReset();
						}
					} else if (type == TYPE_INIT) {
						if (stateListener != null) {
							// refitPending is set only when a listener exists, so without one the
							// later refit of initScale never happens.
							refitPending = true;
							stateListener.onShown();
						}
					} else if (type == TYPE_ZOOM_FIT) {
						// Only the first zoom-fit end records the size; e.g. a 400×300 bitmap at
						// scale 1.5 stores 600×450. A boundary snap-back counts as a zoom-fit too.
						if (firstFix) {
							fixPending = true;
							int bimapWidth = getBitmapWidth();
							int bitmapHeight = getBitmapHeight();

							UploadIconImageView.this.fixedWidth = (int) (bimapWidth * scale);
							UploadIconImageView.this.fixedHeight = (int) (bitmapHeight * scale);
							setIsFirstFix(false);
							if (stateListener != null) {
								refitPending = true;
								stateListener.onShown();
							}
						}
					}
				}
			});
		}

		public void setStartRotation(float rotation) {
			this.startRotation = rotation;
		}

		public void setEndRotation(float rotation) {
			this.endRotation = rotation;
		}

		/**
		 * Every type currently maps to 300 ms, and unknown types fall back to the init duration.
		 */
		public void setAnimationType(int type) {
			this.type = type;
			long durationMillis = DURATION_INIT;
			switch (this.type) {
			case TYPE_INIT:
				durationMillis = DURATION_INIT;
				break;
			case TYPE_ZOOM_FIT:
				durationMillis = DURATION_ZOOM_FIT;
				break;
			case TYPE_RESTORE:
				durationMillis = DURATION_RESTORE;
				break;
			default:
				durationMillis = DURATION_INIT;
				break;
			}
			setDuration(durationMillis);
		}

		/**
		 * Zeroes both rotations and returns the type to INIT; callers set the real type
		 * afterwards.
		 */
		public void resetState() {
			this.startRotation = 0;
			this.endRotation = 0;
			this.type = TYPE_INIT;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {

			// Linear interpolation between the endpoints; e.g. from 100 to 300 at time 0.25 gives
			// 150.
			imageX = animFromX + (animToX - animFromX) * interpolatedTime;
			imageY = animFromY + (animToY - animFromY) * interpolatedTime;

			scale = animFromScale + (animToScale - animFromScale)
					* interpolatedTime;
			// Gives startRotation at time 0 and endRotation at time 1; e.g. 40 to 0 at time 0.5
			// gives 20.
			rotation = endRotation + (startRotation - endRotation)
					* (1 - interpolatedTime);

			refresh();
		}
	}

	/**
	 * 假如布局文件设置了高度是自适应的
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are used whatever the measure mode is.
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);

		// With a wrap_content height, the height follows the bitmap's aspect ratio; e.g. an
		// 800×600 bitmap in a 400 px width gives 300.
		if (drawable != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			viewHeight = Math.round(getBitmapHeight()
					/ (float) getBitmapWidth() * viewWidth);
		}
		// 设置控件的宽高
		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * 图片布局函数
	 * 
	 * @param displayWidth
	 *            显示宽度
	 * @param displayHeight
	 *            显示高度
	 * @param orientation
	 *            屏幕方向
	 */
	protected void updateLayout(int displayWidth, int displayHeight,
			int orientation) {
		// A changed orientation forces a full recompute, even if the image was already placed.
		if (this.orientation != orientation) {
			this.layoutDone = false;
			this.orientation = orientation;
		}

		if (drawable != null && !layoutDone) {
			// 资源文件的宽高 不会影响手机的方向
			int bimapWidth = getBitmapWidth();
			int bitmapHeight = getBitmapHeight();
			halfWidth = Math.round((float) bimapWidth / 2);
			halfHeight = Math.round((float) bitmapHeight / 2);

			// The usable area excludes padding, but computeScaleFromDrawable then replaces the
			// resulting fitScale with one based on borderRect.
			int pictrueWidth = displayWidth
					- (getPaddingLeft() + getPaddingRight());
			int pictrueHeight = displayHeight
					- (getPaddingTop() + getPaddingBottom());

			// < -----------------------------计算---------------------------->

			computeScaleInfo(bimapWidth, bitmapHeight, pictrueWidth,
					pictrueHeight);
			if (fitScale <= 0) {
				computeFitScale(bimapWidth, bitmapHeight, pictrueWidth,
						pictrueHeight);
			}

			// The scale snaps to fitScale unless the show animation will move it there or a
			// pending fix will set it.
			if (!needAnimationOnShow && !fixPending) {
				this.scale = fitScale;
			}

			if (refitPending) {
				if (!fixPending) {
					this.scale = fitScale;
				}
				// e.g. an imageViewRect 120 wide over a 600 px bitmap gives an initScale of 0.2.
				this.initScale = (float) imageViewRect.width() / bimapWidth;
				refitPending = false;
			}

			if (fixPending) {
				computeFixScale(bimapWidth, bitmapHeight, fixedWidth,
						fixedHeight);
			}
			updateBorder();

			// The starting position wins only on the first layout; startPositionApplied is set
			// together with the Y coordinate.
			imageX = centerX;
			if (startX != null && !startPositionApplied) {
				imageX = startX;
			}
			imageY = centerY;
			if (startY != null && !startPositionApplied) {
				imageY = startY;
				startPositionApplied = true;
			}

			// Centring the bounds on the origin makes translate(imageX, imageY) in onDraw place
			// the bitmap centre there, with scaling done around that centre.
			drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
			layoutDone = true;
		}
	}

	private void updateBorder() {
		borderTop = borderRect.top;
		borderLeft = borderRect.left;
		borderRight = borderRect.right;
		borderBottom = borderRect.bottom;

		// exactCenterX keeps fractions; e.g. a left of 0 and a right of 101 give 50.5.
		float centerX = borderRect.exactCenterX();
		this.centerX = centerX;
		float centerY = borderRect.exactCenterY();
		this.centerY = centerY;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	public void setInitalScale(float scale) {
		this.initScale = scale;
		this.scale = initScale;
		// baseScale also moves, so a pinch that starts next is scaled from this value.
		baseScale = this.scale;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	protected void computeScaleInfo(int width, int height, int pictrueWidth,
			int pictrueHeight) {
		computeFitScale(width, height, pictrueWidth, pictrueHeight);
	}

	/**
	 * 图片默认显示值计算函数
	 * 
	 * @param width
	 *            资源宽度
	 * @param height
	 *            资源高度
	 * @param pictrueWidth
	 *            显示宽度
	 * @param pictrueHeight
	 *            显示高度
	 * 
	 */
	protected void computeFitScale(int width, int height, int pictrueWidth,
			int pictrueHeight) {
		// 宽高相等的Bitmap或者按比例缩放的Bitmap 用下面的计算
		fitScale = Math.min((float) pictrueHeight / (float) height,
				(float) pictrueWidth / (float) width);
		// The min-ratio result is replaced straight away, so fitScale ends up based on borderRect,
		// not on the padded view area; e.g. a 1000×800 area and a 500×500 bitmap would give 1.6
		// before being replaced.
		computeScaleFromDrawable();
	}

	protected void computeFixScale(int width, int height, int pictrueWidth,
			int pictrueHeight) {
		// Fits the recorded fixed size; e.g. 600×450 over a 400×300 bitmap gives min(1.5, 1.5) =
		// 1.5, the scale recorded earlier up to int truncation.
		fixScale = Math.min((float) pictrueHeight / (float) height,
				(float) pictrueWidth / (float) width);
	}

	protected void computeScaleFromDrawable() {
		float boderHeight = borderRect.height();
		float boderWidth = borderRect.width();
		float bitmapWidth = this.getDrawable().getIntrinsicWidth();
		float bitmapHeight = this.getDrawable().getIntrinsicHeight();
		// Landscape or square bitmaps fill the border height and portrait bitmaps fill the border
		// width; e.g. an 800×600 bitmap in a border 300 high gives 0.5, and the width may extend
		// past the border.
		if (bitmapWidth >= bitmapHeight) {
			fitScale = boderHeight / bitmapHeight;
		} else {
			fitScale = boderWidth / bitmapWidth;
		}
	}

	public float getInitScale() {
		return initScale;
	}

	public int getBitmapWidth() {
		// Returns 0 when there is no drawable, and several callers divide by these sizes.
		return drawable != null ? drawable.getIntrinsicWidth() : 0;
	}

	public int getBitmapHeight() {
		return drawable != null ? drawable.getIntrinsicHeight() : 0;
	}

	@Override
	public void setAlpha(int alpha) {
		// The value is stored as well, so applyImageSettings can reapply it to later drawables.
		this.alpha = alpha;
		if (drawable != null) {
			drawable.setAlpha(this.alpha);
		}
	}

	protected void applyImageSettings() {
		if (drawable != null) {
			drawable.setAlpha(alpha);
			drawable.setFilterBitmap(true);
			if (this.colorFilter != null) {
				drawable.setColorFilter(this.colorFilter);
			}
		}

		// A pending layout triggers requestLayout, so onLayout calls updateLayout to place the new
		// image.
		if (!layoutDone) {
			requestLayout();
			refresh();
		}
	}

	public void setStartingPosition(float x, float y) {
		this.startX = x;
		this.startY = y;
	}

	public void setImageViewRect(Rect rect) {
		this.imageViewRect = rect;
	}

	public void setImageViewBgNinePath(Bitmap bitmapBg) {
		if (bitmapBg != null) {
			// A null bitmap leaves any earlier background in place.
			bgNinePatch = new NinePatch(bitmapBg, bitmapBg.getNinePatchChunk(),
					null);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the flag makes the next attach and layout recompute the placement.
		layoutDone = false;
		super.onDetachedFromWindow();
	}

	public void refresh() {
		// postInvalidate can be called from any thread; the animation calls it on every frame.
		this.postInvalidate();
	}

	public boolean isMoved() {
		return moved;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking removes the pointer index, so secondary pointer actions compare equal to their
		// plain constants.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int ptCount = event.getPointerCount();// 取获触摸点的数量
		// This first block only tracks taps: down and then up within 500 ms, with no more than 10
		// dp of travel.
		if (action == MotionEvent.ACTION_DOWN) {
			pendingClick = true;
			this.postDelayed(new Runnable() {

				@Override
				public void run() {
					pendingClick = false;
				}
			}, 500);
		} else if (action == MotionEvent.ACTION_UP) {
			if (pendingClick) {
				pendingClick = false;
				// A tap while zoomed past fitScale animates to the centre at fitScale and returns
				// early, which skips the release handling further down.
				if (scale > fitScale)// 检测是否超过适合大小
				{
					animation.resetState();
					animation.setAnimationType(TransformAnimation.TYPE_ZOOM_FIT);

					animFromX = imageX;
					animToX = centerX;
					animFromY = imageY;
					animToY = centerY;

					animFromScale = scale;
					animToScale = fitScale;

					this.startAnimation(animation);
					return true;
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// 检测用户移动的距离是否足够大，以取消点击操作
			if (distanceBetween(this.downPoint, new PointF(event.getX(),
					event.getY())) > dipToPx(getContext(), 10)) {
				// dipToPx adds 1 before truncating; e.g. at density 2.0, 10 dp becomes 21 px.
				pendingClick = false;
			}
		} else {
			// Any other action, such as a second finger going down, cancels the tap.
			pendingClick = false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:// ACTION_DOWN [触点1按下]
			this.downPoint.set(event.getX(), event.getY());
			this.lastPoint.set(event.getX(), event.getY());
			this.moved = false;
			this.touchMode = 1;// 单点拖动

			break;
		case MotionEvent.ACTION_POINTER_DOWN:// ACTION_POINTER_DOWN [触点2/3/4按下]
			// Uses pointers 0 and 1 only; a pinch starts only when they are more than 10 px apart,
			// and baseScale is captured here.
			this.pointerDistance = getPointerDistance(event);// 计算两点间距离
			this.pinchPoint1.set(event.getX(0), event.getY(0));// 触点1位置
			this.pinchPoint2.set(event.getX(1), event.getY(1));// 触点2位置
			this.baseScale = scale;
			if (pointerDistance > 10) {
				this.touchMode = 3;// 多点触控
				refresh();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) // SINGLE TOUCH DRAG 单点拖动
			{
				// Below fitScale a single finger does not move the image at all.
				if (this.getScale() >= fitScale) {
					moved = true;
					float boundScale = 1;
					// 水平方向的比例，当前未参与计算
					float boundScaleX = 1;
					// Only a top or bottom flag slows the drag, and then on both axes; e.g. a 20
					// px finger move shifts the image 10 px.
					int flag = getBoundFlagForMove(event);
					// 触点1移动后，此View在X轴及Y轴上的坐标位置
					if ((flag & FLAG_BOTTOM) == FLAG_BOTTOM
							|| (flag & FLAG_TOP) == FLAG_TOP) {

						boundScale = this.boundScale;
					}
					if ((flag & FLAG_RIGHT) == FLAG_RIGHT
							|| (flag & FLAG_LEFT) == FLAG_LEFT) {
						boundScaleX = this.boundScale;
					}

					// bitmap高度 超过 视图区域 高度
					if (getBitmapHeight() * scale> this.viewHeight - this.getPaddingBottom()
							- this.getPaddingTop()) {
						this.moveBy((event.getX() - this.lastPoint.x)
								* boundScale, (event.getY() - this.lastPoint.y)
								* boundScale);
						// lastPoint is updated after every move, so each delta covers only the
						// last step.
						lastPoint.set(event.getX(), event.getY());
					} else {
						this.moveBy((event.getX() - this.lastPoint.x)
								* boundScale, (event.getY() - this.lastPoint.y)
								* boundScale);
						lastPoint.set(event.getX(), event.getY());
					}
					refresh();
				}
			}

			else if (this.touchMode == 2)// 手指迁移
			{
				if (event.getEventTime() < lastEventTime) {
					moved = true;
					moveBy(0, event.getY() - this.lastPoint.y);
					this.lastPoint.set(lastPoint.x, event.getY());
					float delt = Math.abs(imageY - this.centerY) * 3.f
							/ this.viewHeight;
					if (delt >= 1) {
						setMaxAlpha(0);
					} else {
						setMaxAlpha((int) (255 * (1 - delt)));
					}
					refresh();
				} else {
					lastEventTime = event.getEventTime() + 300;
				}
			}// end
			else if (this.touchMode == 3|| ptCount == 2)// MULTIPOINT TOUCH SCALE
			{
				float pointerDistance = getPointerDistance(event);// 计算两点间距离
				moved = true;
				// e.g. a baseScale of 1 with a starting distance of 200 px and a current distance
				// of 300 px gives a scale of 1.5; the reference distance stays the one from
				// pointer-down.
				float scale = (pointerDistance / this.pointerDistance)
						* this.baseScale;

				this.scale = scale;
				float newY0 = event.getY(0) - event.getY(1);
				float oldY0 = pinchPoint1.y - pinchPoint2.y;
				// An angle is computed only when both the old and the new vertical separations are
				// non-zero, and it is added to rotation on each move.
				if (newY0 != 0 && oldY0 != 0) {
					double angle = computeAngle(pinchPoint1.x, pinchPoint1.y,
							pinchPoint2.x, pinchPoint2.y, event.getX(0),
							event.getY(0), event.getX(1), event.getY(1));
					rotateBy((float) angle);
				}

				PointF newPoint1 = new PointF();
				newPoint1.set((pinchPoint1.x + pinchPoint2.x) / 2,
						(pinchPoint1.y + pinchPoint2.y) / 2);

				PointF newPoint2 = new PointF();
				midPoint(newPoint2, event);

				refresh();
				// The pinch points move forward, so the next angle is measured from this step, not
				// from pointer-down.
				this.pinchPoint1.set(event.getX(0), event.getY(0));
				this.pinchPoint2.set(event.getX(1), event.getY(1));
			}
			break;// ACTION_MOVE
		// Every other action ends a gesture. The release logic runs only for the last finger's
		// ACTION_UP, the pinch settle runs for any such action while touchMode is 3, and touchMode
		// is then reset.
		default:
			// 当只有一只手指离开屏幕
			if (ptCount == 1 && action == (MotionEvent.ACTION_UP)) {
				// A single-finger release with no movement restores the starting position and
				// initScale; a tap while zoomed past fitScale already returned above.
				if (touchMode == 2 || (touchMode == 1 && !moved)) {
					// 恢复到默认状态
					animation.resetState();
					animation
							.setAnimationType(TransformAnimation.TYPE_RESTORE);

					animFromX = imageX;
					animToX = startX;
					animFromY = imageY;
					animToY = startY;

					animFromScale = scale;
					animToScale = initScale;

					this.startAnimation(animation);
				} else if (touchMode == 1 && moved) {
					// 判断是否超过边界
					int flag = getBoundFlag();
					float deltaX = 0;
					float deltaY = 0;
					// 当前缩放后的图片宽高
					float bmpWidth = scale * getBitmapWidth();
					float bmpHeight = scale * getBitmapHeight();
					this.getLocationInWindow(locationInWindow);
					// 判断是否超过边界
					if ((flag & FLAG_BOTTOM) == FLAG_BOTTOM) {
						deltaY = borderBottom - this.getPaddingBottom()
								- (imageY + bmpHeight / 2);
					}
					if ((flag & FLAG_TOP) == FLAG_TOP) {
						deltaY = this.getPaddingTop() + borderTop
								- (imageY - bmpHeight / 2);
					}
					if ((flag & FLAG_LEFT) == FLAG_LEFT) {
						deltaX = locationInWindow[0] + this.getPaddingLeft()
								+ borderLeft - (imageX - bmpWidth / 2);
					}
					if ((flag & FLAG_RIGHT) == FLAG_RIGHT) {
						deltaX = locationInWindow[0] + this.viewWidth
								- this.getPaddingRight()
								- (imageX + bmpWidth / 2)
								- (this.viewWidth - borderRight);
					}
					if (deltaX != 0 || deltaY != 0) {

						animation.resetState();
						animation
								.setAnimationType(TransformAnimation.TYPE_ZOOM_FIT);
						// Start and end rotation are both set to the current angle, so the
						// snap-back keeps the rotation.
						animation.setStartRotation(rotation);
						animation.setEndRotation(rotation);

						animFromX = imageX;
						animToX = imageX + deltaX;
						animFromY = imageY;
						animToY = imageY + deltaY;

						animFromScale = scale;
						animToScale = scale;

						this.startAnimation(animation);
					}
				}
			}

			// Settles by the ratio of scale to fitScale: from 0.7 to 1 it returns to the centre at
			// fitScale, below 0.7 it restores the start, and above 1 it centres and caps at
			// maxScaleRatio. e.g. with fitScale 0.5, a scale of 2.5 is a ratio of 5, so it
			// animates to 2.0.
			if (touchMode == 3) {
				// 此处用来实现超出边框，从视图中心点，返回到边框内
				if (scale / fitScale >= 0.7f && scale / fitScale <= 1) {

					animation.resetState();
					animation
							.setAnimationType(TransformAnimation.TYPE_ZOOM_FIT);
					animation.setStartRotation(rotation);

					animFromX = imageX;
					animToX = centerX;

					animFromY = imageY;
					animToY = centerY;

					animFromScale = scale;
					animToScale = fitScale;

					this.startAnimation(animation);
				} else if (scale / fitScale < 0.7) {
					// 到初始位置
					animation.resetState();
					animation
							.setAnimationType(TransformAnimation.TYPE_RESTORE);
					animation.setStartRotation(rotation);

					animFromX = imageX;
					animToX = startX;

					animFromY = imageY;
					animToY = startY;

					animFromScale = scale;
					animToScale = initScale;

					this.startAnimation(animation);
				} else if (scale / fitScale > 1) {
					// 控制外延长度
					animation.resetState();
					animation
							.setAnimationType(TransformAnimation.TYPE_ZOOM_FIT);
					animation.setStartRotation(rotation);

					animFromX = imageX;
					animToX = centerX;

					animFromY = imageY;
					animToY = centerY;

					animFromScale = scale;

					if (scale / fitScale > maxScaleRatio) {
						animToScale = fitScale * maxScaleRatio;
					} else {
						animToScale = scale;
					}

					this.startAnimation(animation);
				}
			}// end for pinching
			this.touchMode = 0;
			if (!(Math.abs(event.getX() - downPoint.x) > 10)
					&& !(Math.abs(event.getY() - downPoint.y) > 10) && !moved) {
			}
			break;// default
		}// switch
		// Every event is consumed, so no parent or click listener receives it.
		return true;
	}// onTouchEvent()

	/**** 计算旋转角度 ****/
	public double computeAngle(double x1, double y1, double x2, double y2,
			double x3, double y3, double x4, double y4) {
		// The angle between the old and new pointer vectors comes from the dot product, clamped so
		// rounding cannot push acos past ±1. The sign comes from the slopes; e.g. an old vector of
		// (100, 0) and a new one of (100, 100) give +45.
		double a = x2 - x1;
		double b = x4 - x3;
		double c = y2 - y1;
		double d = y4 - y3;
		double cosb = (a * b + c * d)
				/ Math.sqrt((a * a + c * c) * (b * b + d * d));
		double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosb))));
		if (d / b <= c / a) {
			angle = -angle;
		}
		return angle;
	}

	/**** 判断是否超出边界 ****/
	private int getBoundFlag() {
		// Used on release: a bit is set when that image edge sits inside the border and leaves a
		// gap; e.g. borderTop 0, imageY 300 and a height of 400 put the top edge at 100, so
		// FLAG_TOP is set.
		int flag = 0;
		// 当前缩放后的图片宽高
		float bmpWidth = scale * getBitmapWidth();
		float bmpHeight = scale * getBitmapHeight();

		this.getLocationInWindow(locationInWindow);
		// 判断是否超过边界
		if (imageY - bmpHeight / 2 > this.getPaddingTop() + borderTop) {
			flag |= FLAG_TOP;
		}
		if (imageY + bmpHeight / 2 < locationInWindow[1] + borderBottom
				- this.getPaddingBottom()) {
			flag |= FLAG_BOTTOM;
		}
		if (imageX - bmpWidth / 2 > locationInWindow[0] + this.getPaddingLeft()
				+ borderLeft) {
			flag |= FLAG_LEFT;
		}
		if (imageX + bmpWidth / 2 < locationInWindow[0] + this.viewWidth
				- this.getPaddingRight()
				- (this.viewWidth - this.borderRight)) {
			flag |= FLAG_RIGHT;
		}
		// 判断结束
		return flag;
	}

	/**** 判断是否超出边界 根据手指的偏移值判断 ****/
	private int getBoundFlagForMove(MotionEvent event) {
		// Like getBoundFlag, but a side counts only while the finger is moving further in that
		// direction, so a drag back toward the border is not slowed.
		int flag = 0;
		// 当前缩放后的图片宽高
		float bmpWidth = scale * getBitmapWidth();
		float bmpHeight = scale * getBitmapHeight();
		this.getLocationInWindow(locationInWindow);
		// 判断是否超过边界
		if (imageY - bmpHeight / 2 > locationInWindow[1] + this.getPaddingTop()
				&& event.getY() - this.lastPoint.y > 0) {
			flag |= FLAG_TOP;
		}
		if (imageY + bmpHeight / 2 < locationInWindow[1] + this.viewHeight
				- this.getPaddingBottom()
				&& event.getY() - this.lastPoint.y < 0) {
			flag |= FLAG_BOTTOM;
		}
		if (imageX - bmpWidth / 2 > locationInWindow[0] + this.getPaddingLeft()
				&& event.getX() - this.lastPoint.x > 0) {
			flag |= FLAG_LEFT;
		}
		if (imageX + bmpWidth / 2 < locationInWindow[0] + this.viewWidth
				- this.getPaddingRight() && event.getX() - this.lastPoint.x < 0) {
			flag |= FLAG_RIGHT;
		}
		// 判断结束
		return flag;
	}

	public float getScale() {
		return scale;
	}

	protected boolean isBitmapRecycled() {
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				// onDraw checks this and skips drawing, because drawing a recycled bitmap throws.
				Bitmap localBitmap = drawable.getBitmap();
				if (localBitmap != null) {
					return localBitmap.isRecycled();
				}
			}
		}
		return false;
	}

	@Override
	public Drawable getDrawable() {
		// Returns the field held here; the image setters in this class do not pass the image on to
		// ImageView.
		return drawable;
	}

	public float getImageRotation() {
		return rotation;
	}

	/**
	 * 平移操作
	 * 
	 * @param changX
	 *            x轴的偏移
	 * @param changY
	 *            y轴的偏移
	 */
	public void moveBy(float changX, float changY) {
		// No bounds are checked here; the release handling in onTouchEvent pulls the image back.
		imageX += changX;
		imageY += changY;
	}

	/**
	 * 设置图片的位置
	 * 
	 * @param xPosition
	 *            x轴的位置
	 * @param yPosition
	 *            y轴的位置
	 */
	public void setImagePosition(float xPosition, float yPosition) {
		imageX = xPosition;
		imageY = yPosition;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The backdrop rectangle tracks the measured size.
		measuredRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * 累加图片旋转角度
	 * 
	 * @param rotation
	 *            旋转角度
	 */
	public void rotateBy(float rotation) {
		this.rotation += rotation;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable != null && !isBitmapRecycled()) {
			// Both scales are rounded to four decimals before comparing, so 0.49999 and 0.5 count
			// as fitted; a listener callback fires on every frame drawn.
			float startScale = (float) Math.round(this.fitScale * 10000) / 10000;
			float scaleAdjust = (float) Math
					.round(this.scale * 10000)
					/ 10000;
		
			if (startScale == scaleAdjust) {
				if (stateListener != null) {
					stateListener.onFitted();
				}
			} else {
				if (stateListener != null) {
					stateListener.onZoomed();
				}
			}

			// The backdrop alpha ramps from 0 at initScale to maxAlpha at fitScale; e.g. with
			// initScale 0.2, fitScale 0.5 and a scale of 0.35, it is 127.
			if (Build.VERSION.SDK_INT >= 14) {

				int alp = 0;
				if (scale >= this.fitScale) {
					alp = this.maxAlpha;
				} else if (scale <= this.initScale) {
					alp = 0;
				} else {
					alp = (int) (Math
							.abs((scale - this.initScale)
									/ (this.fitScale - this.initScale)) * this.maxAlpha);
				}

				if (alp > this.maxAlpha) {
					alp = this.maxAlpha;
				}
				this.paint.setAlpha(alp);
			}
			// Drawing order is the nine-patch, then the black backdrop over it, then the bitmap.
			if (this.bgNinePatch != null) {
				this.bgNinePatch.draw(canvas, this.imageViewRect);
			}
			canvas.drawRect(measuredRect, paint);
			canvas.save();
			canvas.setDrawFilter(this.drawFilter);
			canvas.translate(imageX, imageY);
			if (rotation != 0) {
			}
			if (scale != 1) {
				canvas.scale(scale, scale);
			}
			drawable.draw(canvas);
			canvas.restore();
		}
	}

	public void setMaxAlpha(int maxAlpha) {
		// A lowered value dims the backdrop until onLayout or reset sets it back to 255.
		this.maxAlpha = maxAlpha;
	}

	public void setisNeedAnimationOnShow(boolean isNeedAnimationOnShow) {
		// Read by onLayout, so it needs to be set before the first layout pass to take effect.
		this.needAnimationOnShow = isNeedAnimationOnShow;
	}

	/**
	 * 触点距离计算方法
	 */
	private float getPointerDistance(MotionEvent event) {
		// Needs at least two pointers, and any third finger is ignored.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 点与点之间的距离计算
	 * 
	 * @param point1
	 *            点1
	 * @param point2
	 *            点2
	 * @return 计算结果
	 */
	private float distanceBetween(PointF point1, PointF point2) {
		float x = point1.x - point2.x;
		float y = point1.y - point2.y;
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF result, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		result.set(x / 2, y / 2);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// A null bitmap keeps the previous drawable, but the layout is still reset.
			this.drawable = new BitmapDrawable(getResources(), bitmap);
		}
		this.layoutDone = false;
		applyImageSettings();
	}

	@Override
	public void setImageResource(int resId) {
		// decodeResource returns null for resources it cannot decode, which then leaves the
		// current image in place.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		setImageBitmap(bitmap);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Only a BitmapDrawable is accepted. Any other Drawable throws a ClassCastException. This
		// path resets the layout.
		this.drawable = (BitmapDrawable) drawable;
		this.layoutDone = false;
		applyImageSettings();
	}

	private void init() {
		paint = new Paint();
		paint.setColor(Color.BLACK);
		// Adds anti-aliasing and bitmap filtering to the canvas before the bitmap is drawn.
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);
		applyImageSettings();
	}

	public void reset() {
		// Jumps straight to the centre at fitScale, with no animation and no listener callback.
		imageX = centerX;
		imageY = centerY;
		this.scale = fitScale;
		maxAlpha = 255;
		refresh();
	}

	/**
	 * 设置状态监听
	 * 
	 * @param listener
	 */
	public void setonImageViewStateChangeListener(StateChangeListener listener) {
		this.stateListener = listener;
	}

	public void setIsFirstFix(boolean frist) {
		// Setting this back to true lets the next zoom-fit end record the fixed size again.
		this.firstFix = frist;
	}

	public static final int dipToPx(Context c, int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				c.getResources().getDisplayMetrics()) + 1.0F);
	}

	/******** 设置画布坐标的接口 *********/

	public void setBorderRect(Rect rect) {
		// The rectangle is kept by reference, and updateLayout reads it on the next layout pass
		// that has a drawable.
		this.borderRect = rect;
	}

	/**
	 * onShown follows the show animation or the first zoom-fit, onReset follows a restore, and
	 * onFitted or onZoomed is called on every draw.
	 */
	public interface StateChangeListener {
		public void onShown();

		public void onReset();

		public void onFitted();
		
		public void onZoomed();
	}

	public Bitmap getBitmapSnapshot() {
		if (drawable == null) {
			return null;
		} else {
			// The drawing cache covers the whole view, including the backdrop and the nine-patch,
			// and it stays enabled afterwards.
			setDrawingCacheEnabled(true);
			return this.getDrawingCache();
		}
	}
	
}
