package com.torbedor.iReader.ui.extension.view;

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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.tools.Util;

public class PinchImageView extends NightShadowImageView
{
	/**
	 * Bit flags combined by getBoundFlag and getMoveBoundFlag; each marks a side where the scaled
	 * image edge has moved inside the padded content box, leaving a gap on that side.
	 */
	private final static int BOUND_LEFT = 0x00000001;
	private final static int BOUND_RIGHT = 0x00000002;
	private final static int BOUND_TOP = 0x00000008;
	private final static int BOUND_BOTTOM = 0x00000010;
	
	/**
	 * STATE_SINGLE is set on a down, STATE_VERTICAL once a one-finger vertical drag starts at fit
	 * scale, and STATE_ZOOM when a second finger lands far enough away; the default branch of
	 * onTouchEvent returns the state to STATE_IDLE.
	 */
	private final static int STATE_IDLE 	= 0x0000;
	private final static int STATE_SINGLE 	= 0x0001;
	private final static int STATE_VERTICAL = 0x0002;
	private final static int STATE_ZOOM		= 0x0003;
	
	/**
	 * A multiple of mStartingScale rather than an absolute scale; releasing a pinch clamps the
	 * target scale to mMaxScale * mStartingScale.
	 */
	float mMaxScale = 4f;				//最大的放大倍率
	
	private BitmapDrawable mBitmapDrawable;
	private Rect mImageRect;
	private int mViewHeight;
	private int mViewWidth;
	
	private NinePatch mBgNinePatch;	
	/**
	 * Starts at -1, so the first setupCanvas call sees a different orientation and forces the
	 * canvas values to be computed.
	 */
	private int mOrientation = -1;
	
	private boolean mNeedAnimOnShow = true;			// 显示时是否动画
	private boolean mHasOpenAnim = true;
	private int mTouchState = 0;
	/**
	 * One instance is shared by the show, fix and dismiss animations; every user calls resetDate
	 * and setAnimationType and then fills the mAnim* endpoints before startAnimation.
	 */
	ImageViewInBookAnimation mBookAnim = new ImageViewInBookAnimation();
	
	//坐标系的原点移到图片的中心上
	private int mHalfImageWidth; // 图片宽度的一半
	private int mHalfImageHeight; // 图片高度的一半
	private float mCenterX; // 显示区域中心的X坐标
	private float mCenterY; // 显示区域中心的Y坐标
	/**
	 * Buffer filled by getLocationInWindow before each edge check, so its contents are only valid
	 * right after that call.
	 */
	private int[] mLocation = new int[2];
	/**
	 * mLastPoint is the finger position of the last applied move, so each move adds only the
	 * change since then; mDownPoint is where the current gesture began.
	 */
	private PointF mLastPoint = new PointF();
	private PointF mDownPoint = new PointF();
	/**
	 * Finger positions from the previous pinch event, kept to work out the rotation and midpoint
	 * change on the next one.
	 */
	private PointF mFirstFingerPoint = new PointF();
	private PointF mSecondFingerPoint = new PointF();
	/**
	 * 平移变换
	 */
	private boolean mShowInCenter = false;
	
	/**
	 * 双指缩放开始时的缩放系数
	 */
	private float mBaseScale = 1.0f;
	/**
	 * Boxed so setupCanvas can test them against null; they hold the image-centre translation used
	 * before the show animation and as the end point of every dismiss.
	 */
	private Float mStartX = 0.0f;
	private Float mStartY = 0.0f;
	/**
	 * 实际加载图片本身时最佳 缩放系数
	 */
	public float mStartingScale = -1f;
	/**
	 * Shared endpoints read by both animations' applyTransformation on every frame; they must be
	 * written before startAnimation, and OffSetAnimation only reads the X and Y pairs.
	 */
	private float mAnimFromX = 0, mAnimToX = 0, mAnimFromY = 0, mAnimToY = 0, mAnimFromScale = 0, mAnimToScale = 0;
	/**
	 * Because the drawable's bounds are centred on the origin, these are the view coordinates of
	 * the image centre.
	 */
	private float mTranslateX = 0f, mTranslateY = 0f; // 平移变换的位置
	private float mRotation = 0; // 旋转变换的角度
	public float mScaleAdjust = 1.0f; // 缩放变换的缩放系数
	
	private ColorFilter mColorFilter; // 颜色过滤
	private PaintFlagsDrawFilter mDrawFilter; // 画笔特性
	private onImageViewStateChangeListener mStateListener = null;
	private Paint mBgPaint;
	private Rect mBgRect;
	private boolean mCanvasReady = false;
	/**
	 * mAlpha is applied to the image itself; mMaxAlpha caps the black background's alpha and drops
	 * toward 0 during a vertical drag.
	 */
	private int mAlpha = 255;
	private int mMaxAlpha = 255;//背景的最大alpha
	/**
	 * The scale at the start position and the end scale of a dismiss; set by setInitalScale or,
	 * after a show callback, from mImageRect's width over the image width.
	 */
	private float mInitScale = 1.0f;
	/**
	 * Factor applied to move deltas while panning past the top or bottom edge, so the image trails
	 * the finger at half speed.
	 */
	private float mBoundDamping = 0.5f;
	/**
	 * Keeps repeated layout passes from restarting the show animation; only a relayout without a
	 * show animation clears it.
	 */
	private boolean mLayoutAnimRunning = false;
	private boolean mLongPressPossible = false;

	/**
	 * Set when a show, or the first fix, animation ends with a listener attached; the next
	 * setupCanvas then recomputes mInitScale from mImageRect and clears it.
	 */
	private boolean mPendingShowCallback = false;
	private boolean mHasStartPosition = false;
	private boolean mFirstFixEnabled = true; //是否进行订正位置
	/**
	 * Set when the first fix animation ends; the next setupCanvas turns mFixWidth/mFixHeight back
	 * into mFixScale so a relayout keeps the size the image had then.
	 */
	private boolean mPendingFix = false;
	private float mFixScale = 1.0f; //订正后的缩放值
	private int mFixWidth = 0, mFixHeight = 0;
	/**
	 * Vertical-drag moves are applied only while the event time is before this value; an event
	 * past it applies no move but opens a new 500 ms window.
	 */
	private long mDragThrottleTime;
	private VelocityTracker mVelocityTracker; // 手势速度追踪的类
	/**
	 * Fling travel is velocity * 0.2 * 0.8, i.e. 0.16 s of motion: 2000 px/s gives 320 px.
	 */
	private float mVelocityFactor = 0.2f;
	private float mFlingFactor = 0.8f;
	private float mStartDistance;
	private Interpolator mDecelerateInterpolator = new DecelerateInterpolator();
	private Interpolator mOvershootInterpolator = new OvershootInterpolator();

	/**
	 * Translation-only animation used by fling; fling sets its interpolator and duration before
	 * each start.
	 */
	private OffSetAnimation mOffsetAnim = new OffSetAnimation();
	/**
	 * Counts quick taps; the tap runnables reset it to 0 when they run.
	 */
	private int mTapCount = 0;
	private long mDoubleTapInterval = 200; //两次点击的间隔时间
	/**
	 * Animates back to the centre at fit scale. Each quick tap while zoomed above fit scale posts
	 * it after mDoubleTapInterval; a second tap inside that interval cancels the delayed post and
	 * runs it at once.
	 */
	private Runnable mSingleTapRunnable = new Runnable() { //单指双击 恢复原位

		public void run() {
			mTapCount = 0;
			mBookAnim.resetDate();
			mBookAnim.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
			mAnimFromX = mTranslateX;
			mAnimToX = mCenterX;
			mAnimFromY = mTranslateY;
			mAnimToY = mCenterY;
			mAnimFromScale = mScaleAdjust;
			mAnimToScale = mStartingScale;
			startAnimation(mBookAnim);
		}
	};

	/**
	 * Reads only the X and Y endpoints, so the scale and rotation are left as they are while it
	 * runs.
	 */
	public class OffSetAnimation extends Animation {

		public OffSetAnimation() {
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// interpolatedTime comes from the interpolator fling chose, so an overshoot
			// interpolator can push past the target before settling on it.
			mTranslateX = mAnimFromX + (mAnimToX - mAnimFromX) * interpolatedTime;
			mTranslateY = mAnimFromY + (mAnimToY - mAnimFromY) * interpolatedTime;
			redraw();
		}
	}

	/**
	 * Dismiss animation toward the start position and initial scale; it runs at once after a
	 * vertical drag and after mDoubleTapInterval after a single still tap.
	 */
	private Runnable mDoubleTapRunnable = new Runnable() { //关闭图片，回到起始位置

		@Override
		public void run() {
			mTapCount = 0;
			mBookAnim.resetDate();
			mBookAnim.setAnimationType(ImageViewInBookAnimation.GONE_TYPE);
			mAnimFromX = mTranslateX;
			mAnimToX = mStartX;
			mAnimFromY = mTranslateY;
			mAnimToY = mStartY;
			mAnimFromScale = mScaleAdjust;
			mAnimToScale = mInitScale;
			startAnimation(mBookAnim);
		}
	};
	
	public PinchImageView(Context context) 
	{	
		super(context);
		initView();
	}

	public PinchImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView();
	}
	
	/**
	 * Sets the canvas up when the view changed or was never set up. While mNeedAnimOnShow is true
	 * the first pass starts the show animation and later passes return before the scale check
	 * below; without mHasOpenAnim the type stays SHOW_TYPE from resetDate but setAnimationType is
	 * not called, so the duration is not reset.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		boolean relayout = changed || !mCanvasReady;
		if (relayout) 
		{
			setupCanvas(mViewWidth, mViewHeight, getResources().getConfiguration().orientation);
		}
		// Every layout pass restores the full background alpha that a vertical drag may have
		// faded.
		mMaxAlpha = 255;
		if (mNeedAnimOnShow) 
		{
			if (mLayoutAnimRunning)
				return;
			mLayoutAnimRunning = true;
			mBookAnim.resetDate();
			mAnimFromX = mStartX;
			mAnimToX = mCenterX;
			mAnimFromY = mStartY;
			mAnimToY = mCenterY;
			mAnimFromScale = mInitScale;
			mAnimToScale = mStartingScale;
			if(mHasOpenAnim)
			{
				mBookAnim.setAnimationType(ImageViewInBookAnimation.SHOW_TYPE);
			}
			startAnimation(mBookAnim);
		} 
		else if (relayout) 
		{
			// Without a show animation a pass that sets the canvas up places the image at the start
			// position and scale, unless a fix is pending, in which case it keeps its position and
			// uses the stored fix scale. Other passes keep the user's pan and zoom.
			if (!mPendingFix) 
			{
				mTranslateX = mStartX;
				mTranslateY = mStartY;
				mScaleAdjust = mInitScale;
				mBaseScale = mScaleAdjust;
			} 
			else 
			{
				mScaleAdjust = mFixScale;
				mBaseScale = mScaleAdjust;
			}
			mPendingFix = false;
			mRotation = 0;
			mLayoutAnimRunning = false;
		}
		// When the start and fit scales are equal, the initial scale is lowered by 0.01 so they
		// differ; setInitalScale also sets the current and pinch base scales to that value.
		if (mInitScale == mStartingScale) 
		{
			setInitalScale(mInitScale - 0.01f);
		}
	}

	/**
	 * Takes the spec sizes as given, except that a wrap_content height follows the image's aspect
	 * ratio: a 1000x500 image at width 720 gives height 360.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
		mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (mBitmapDrawable != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			mViewHeight = Math.round(((float) getImageHeight() / getImageWidth()) * mViewWidth);
		}
		setMeasuredDimension(mViewWidth, mViewHeight);
	}

	/**
	 * Runs its body only when a bitmap is set and the canvas is not ready; an orientation change
	 * clears readiness first. It sets the half sizes, the fit scale from the size inside the
	 * padding, the initial and fix scales when their flags are pending, the centre, the first
	 * translation and the drawable bounds.
	 */
	protected void setupCanvas(int displayWidth, int displayHeight, int orientation) {

		if (mOrientation != orientation) {
			mCanvasReady = false;
			mOrientation = orientation;
		}
		if (mBitmapDrawable != null && !mCanvasReady) {
			final int imageWidth = getImageWidth();
			final int imageHeight = getImageHeight();
			mHalfImageWidth = Math.round(((float) imageWidth) / 2.0f);
			mHalfImageHeight = Math.round(((float) imageHeight) / 2.0f);
			final int pictrueWidth = displayWidth - (getPaddingLeft() + getPaddingRight());
			final int pictrueHeight = displayHeight - (getPaddingTop() + getPaddingBottom());
			computeCropScale(imageWidth, imageHeight, pictrueWidth, pictrueHeight);
			if (mStartingScale <= 0.0f) {
				computeStartingScale(imageWidth, imageHeight, pictrueWidth, pictrueHeight);
			}
			
			// Without a show animation the image is drawn at fit scale right away, unless a fix is
			// pending.
			if (!mNeedAnimOnShow && !mPendingFix) {
				mScaleAdjust = mStartingScale;
			}
			if (mPendingShowCallback) {
				if (!mPendingFix) {
					mScaleAdjust = mStartingScale;
				}
				// Needs setImageViewRect to have been called: a 300 px wide rect over a 1200 px
				// wide image gives an initial scale of 0.25.
				mInitScale = ((float) mImageRect.width()) / ((float) imageWidth);
				mPendingShowCallback = false;
			}
			if (mPendingFix) {
				computeFixScale(imageWidth, imageHeight, mFixWidth, mFixHeight);
			}

			// Half the content size; the left and top padding are not added to these centres.
			mCenterX = pictrueWidth / 2.0f;
			mCenterY = pictrueHeight / 2.0f;
			// The start position becomes the translation only on the first setup;
			// mHasStartPosition is set with Y, so later setups such as after a rotation keep the
			// current translation.
			if (mStartX != null && !mHasStartPosition) 
			{
				mTranslateX = mStartX;
			}
			if (mStartY != null && !mHasStartPosition) 
			{
				mTranslateY = mStartY;
				mHasStartPosition = true;
			}
			// Centring the bounds on the origin lets onDraw's translate place the image centre and
			// makes rotate and scale act about that centre.
			mBitmapDrawable.setBounds(-mHalfImageWidth, -mHalfImageHeight, mHalfImageWidth, mHalfImageHeight);
			mCanvasReady = true;
		}
	}

	/**
	 * dismiss动画，终点在mStartX,mStartY位置，与mCenterX,mCentY并不一致。
	 */
	public void dismiss() 
	{
		// Ends at mInitScale; when it finishes, the GONE_TYPE branch of the animation listener
		// posts onImageViewDismiss.
		mBookAnim.resetDate();
		mBookAnim.setAnimationType(ImageViewInBookAnimation.GONE_TYPE);
		mAnimFromX = mTranslateX;
		mAnimToX = mStartX;
		mAnimFromY = mTranslateY;
		mAnimToY = mStartY;
		mAnimFromScale = mScaleAdjust;
		mAnimToScale = mInitScale;
		startAnimation(mBookAnim);
	}
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * Also sets the current and pinch base scales, so the image is drawn at the new scale at once
	 * and the next pinch starts from it.
	 */
	public void setInitalScale(float initalScale) {
		mInitScale = initalScale;
		mScaleAdjust = mInitScale;
		mBaseScale = mScaleAdjust;
	}

	public float getCenterX() {
		return mCenterX;
	}

	public float getCenterY() {
		return mCenterY;
	}

	/**
	 * Gives the same result as computeStartingScale, setting mStartingScale to the fit scale.
	 */
	protected void computeCropScale(final int imageWidth, final int imageHeight, final int canvasWidth, final int canvasHeight) {
		computeStartingScale(imageWidth, imageHeight, canvasWidth, canvasHeight);
	}

	/**
	 * Image 1200x800 in a 600x600 area: min(600/800, 600/1200) = min(0.75, 0.5) = 0.5, so the
	 * wider side fits.
	 */
	protected void computeStartingScale(final int imageWidth, final int imageHeight, final int canvasWidth, final int canvasHeight) {
		// Determine the scale which fits the whole image inside the canvas
		mStartingScale = Math.min(((float) canvasHeight) / ((float) imageHeight), ((float) canvasWidth) / ((float) imageWidth));
	}

	/**
	 * With the recorded fixed size as the canvas, this recovers the scale the first fix ended at:
	 * an 800x400 record of a 1000x500 image gives 0.8.
	 */
	protected void computeFixScale(final int imageWidth, final int imageHeight, final int canvasWidth, final int canvasHeight) {
		mFixScale = Math.min(((float) canvasHeight) / ((float) imageHeight), ((float) canvasWidth) / ((float) imageWidth));
	}

	public float getInitalScale() {
		return mInitScale;
	}

	/**
	 * Uses the bitmap's width, falls back to the drawable's intrinsic width when that is missing
	 * or 0, and returns 0 with no drawable.
	 */
	public int getImageWidth() 
	{
		int tempWidth = 0;
		if (mBitmapDrawable != null) 
		{
			if (mBitmapDrawable instanceof BitmapDrawable)
			{
				Bitmap localBitmap = mBitmapDrawable.getBitmap();
				tempWidth = localBitmap == null ? 0 : localBitmap.getWidth();
			}
			if (tempWidth <= 0)
			{
				tempWidth = mBitmapDrawable.getIntrinsicWidth();
			}
		}
		return tempWidth;
	}

	/**
	 * Stored as well as applied, so initImage can apply it to a drawable set later.
	 */
	public void setAlpha(int alpha)
	{
		mAlpha = alpha;
		if (mBitmapDrawable != null)
		{
			mBitmapDrawable.setAlpha(mAlpha);
		}
	}

	/**
	 * Applies the stored alpha, bitmap filtering and color filter to the current drawable; when
	 * the canvas is not ready it requests layout so onLayout reaches setupCanvas.
	 */
	protected void initImage() 
	{
		if (mBitmapDrawable != null) 
		{
			mBitmapDrawable.setAlpha(mAlpha);
			mBitmapDrawable.setFilterBitmap(true);
			if (mColorFilter != null) 
			{
				mBitmapDrawable.setColorFilter(mColorFilter);
			}
		}
		if (!mCanvasReady) 
		{
			requestLayout();
			redraw();
		}
	}
	
	/**
	 * View coordinates of the image centre where the show animation starts and every dismiss ends;
	 * set them before the first layout.
	 */
	public void setStartingPosition(float startX, float startY) 
	{
		mStartX = startX;
		mStartY = startY;
	}

	/**
	 * Read when a pending show callback recomputes mInitScale and when onDraw draws the
	 * nine-patch, so it must be set before either happens.
	 */
	public void setImageViewRect(Rect rect)
	{
		mImageRect = rect;
	}
	
	/**
	 * Builds the nine-patch from the bitmap's own chunk; null removes the background patch.
	 */
	public void setImageViewBgNinePath(Bitmap bitmapBg)
	{
		if (bitmapBg != null)
			mBgNinePatch = new NinePatch(bitmapBg, bitmapBg.getNinePatchChunk(), null);
		else {
			mBgNinePatch = null;
		}
	}
	
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		// Forces setupCanvas to recompute everything on the next layout after reattaching.
		mCanvasReady = false;
		super.onDetachedFromWindow();
	}

	public void redraw() 
	{
		// postInvalidate schedules the redraw from any thread, including animation callbacks.
		postInvalidate();
	}

	/**
	 * True once the current gesture has panned, dragged or pinched; reset on each down.
	 */
	public boolean showInCenterOnHandler() 
	{
		return mShowInCenter;
	}

	/**
	 * The first block tracks whether the gesture is a quick tap; the switch then does the panning,
	 * vertical drag-to-close, pinch and release handling. Release picks one of: dismiss, zoom to
	 * twice fit scale, snap edges back, fling, or clamp the pinch scale.
	 */
	public boolean onTouchEvent(MotionEvent event) 
	{
		final int action = (event.getAction() & MotionEvent.ACTION_MASK);
		int ptCount = event.getPointerCount();

		// A down opens a 500 ms tap window; a move more than 10 dp from mDownPoint, or any other
		// action, closes it.
		if (action == MotionEvent.ACTION_DOWN) {
			mLongPressPossible = true;
			postDelayed(new Runnable() {
				public void run() {
					mLongPressPossible = false;
				}
			}, 500);
		} else if (action == MotionEvent.ACTION_UP && mLongPressPossible) {
			mLongPressPossible = false;
			// A quick tap while zoomed above fit scale schedules the return to fit and returns
			// here, so the switch's up handling is skipped for that tap.
			if (mScaleAdjust > mStartingScale) { // 当前比例大于初始比例时，才支持回退这里的双击操作。
				mTapCount++;
				postDelayed(mSingleTapRunnable, mDoubleTapInterval);
				if (mTapCount >= 2) {
					removeCallbacks(mSingleTapRunnable);
					post(mSingleTapRunnable);
				}
				return true;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (getPointDistance(mDownPoint, new PointF(event.getX(), event.getY())) > Util.dipToPixel(getContext(), 10)) {
				mLongPressPossible = false;
			}
		} else {
			mLongPressPossible = false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// A new tracker for each gesture; fling recycles it and sets the field to null.
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			// Away from fit scale the parent may not intercept, so pans reach this view instead of
			// a scrolling parent.
			if (mScaleAdjust != mStartingScale) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}

			mDownPoint.set(event.getX(), event.getY());
			mLastPoint.set(event.getX(), event.getY());
			mShowInCenter = false;
			mTouchState = STATE_SINGLE;
			break;
		}
		case MotionEvent.ACTION_MOVE:

			if (mTouchState == STATE_SINGLE) {
				// Zoomed in: one finger pans the image, with damping or hand-off at the edges.
				if (getScale() > mStartingScale) {
					//缩放移动
					float boudX = 1.0f;
					float boudY = 1.0f;
					if (mVelocityTracker != null) {
						mVelocityTracker.addMovement(event);
					}
					mShowInCenter = true;
					int boundFlag = getMoveBoundFlag(event);
					// A gap at the top or bottom while moving further that way halves the
					// movement.
					if ((boundFlag & BOUND_BOTTOM) == BOUND_BOTTOM || (boundFlag & BOUND_TOP) == BOUND_TOP) {
						boudY = mBoundDamping;
					}
					// Moving further past a side edge rewrites this event as an up and feeds it
					// back through onTouchEvent, so the pan ends through the release logic, and
					// false is returned.
					if ((boundFlag & BOUND_RIGHT) == BOUND_RIGHT || (boundFlag & BOUND_LEFT) == BOUND_LEFT) {
						boudX = mBoundDamping;
						event.setAction(MotionEvent.ACTION_UP);
						this.onTouchEvent(event);
						return false;
					}
					// When the scaled image is taller than the content area both axes move, each
					// scaled by the vertical damping; otherwise only X moves and mLastPoint.y is
					// kept.
					if (getImageHeight() * mScaleAdjust > mViewHeight - getPaddingBottom() - getPaddingTop()) {
						moveBy((event.getX() - mLastPoint.x) * boudY, (event.getY() - mLastPoint.y) * boudY);
						mLastPoint.set(event.getX(), event.getY());
					} else {
						moveBy((event.getX() - mLastPoint.x) * boudX, 0);
						mLastPoint.set(event.getX(), mLastPoint.y);
					}
					redraw();	
					return true;
				} else if (getScale() == mStartingScale
						&& Math.abs(((event.getX() - mLastPoint.x) * 3.0f)) < Math.abs(((event.getY() - mLastPoint.y)))) {
					//缩放过小 移动关闭区域
					mShowInCenter = true;
					// At exactly fit scale, a move whose vertical change is more than three times
					// its horizontal change starts a vertical drag that moves only Y.
					moveBy(0, (event.getY() - mLastPoint.y));
					mLastPoint.set(mLastPoint.x, event.getY());
					// The background fades with distance from the centre: in a 900 px view, 150 px
					// gives percent 0.5 and alpha 127, and 300 px or more gives 0.
					float percent = Math.abs(((mTranslateY - mCenterY) * 3.0f) / mViewHeight);					
					if (percent >= 1) {
						setMaxAlpha(0);
					} else {
						setMaxAlpha((int) ((1 - percent) * 255));
					}
					mTouchState = STATE_VERTICAL;
					redraw();
					return true;
				}
			} else if (mTouchState == STATE_VERTICAL) {
				// Moves land in 500 ms windows; the event that opens each window applies no
				// movement.
				if (event.getEventTime() < mDragThrottleTime) {
					mShowInCenter = true;
					moveBy(0, (event.getY() - mLastPoint.y));
					mLastPoint.set(mLastPoint.x, event.getY());
					float percent = Math.abs(((mTranslateY - mCenterY) * 3.0f) / mViewHeight);
					if (percent >= 1) {
						setMaxAlpha(0);
					} else {
						setMaxAlpha((int) ((1 - percent) * 255));
					}
					redraw();
					return true;
				} else {
					mDragThrottleTime = event.getEventTime() + 500;
				}
			} else if (mTouchState == STATE_ZOOM || ptCount == 2) { 
				//双指缩放
				float newDist = getFingerDistance(event);
				// Scale follows the change in finger spacing: start spacing 200, now 300, base 1.0
				// gives 1.5. No limit is applied here; release clamps it.
				mShowInCenter = true;
				mScaleAdjust = newDist / mStartDistance * mBaseScale;
				//极值处理				
				if (event.getY(0) - event.getY(1) != 0 && mFirstFingerPoint.y - mSecondFingerPoint.y != 0) {
					double degrees = getDegrees(mFirstFingerPoint.x, mFirstFingerPoint.y, mSecondFingerPoint.x, mSecondFingerPoint.y, event.getX(0),
							event.getY(0), event.getX(1), event.getY(1));
					rotationBy((float) degrees);
				}
				PointF lastMid = new PointF();
				lastMid.set((mFirstFingerPoint.x + mSecondFingerPoint.x) / 2, (mFirstFingerPoint.y + mSecondFingerPoint.y) / 2);
				PointF nowMid = new PointF();
				getMidPoint(nowMid, event);
				// The image centre is placed at the current finger midpoint, so the image follows
				// the fingers.
				moveTo(nowMid.x, nowMid.y);
				redraw();
				// Stored so the next move measures rotation against this event.
				mFirstFingerPoint.set(event.getX(0), event.getY(0));
				mSecondFingerPoint.set(event.getX(1), event.getY(1));
				return true;
			}
			break;
		// Captures the spacing and scale the pinch ratio starts from; zoom starts only if the
		// fingers are more than 10 px apart, which also restores the background and jumps the
		// image centre to the midpoint.
		case MotionEvent.ACTION_POINTER_DOWN: {
			getParent().requestDisallowInterceptTouchEvent(true);
			mStartDistance = getFingerDistance(event);
			mFirstFingerPoint.set(event.getX(0), event.getY(0));
			mSecondFingerPoint.set(event.getX(1), event.getY(1));
			mBaseScale = mScaleAdjust;
			if (mStartDistance > 10f) {
				setMaxAlpha(255);
				mTouchState = STATE_ZOOM;
				mTranslateX = (event.getX(0) + event.getX(1)) / 2;
				mTranslateY = (event.getY(0) + event.getY(1)) / 2;
				redraw();
				return true;
			}
			break;
		}
		default: {
			// A one-finger cancel flings using the tracked velocity.
			if (ptCount == 1 && (action == MotionEvent.ACTION_CANCEL)) {
				fling(event);
			}
			if (ptCount == 1 && (action == MotionEvent.ACTION_UP)) {
				// Lifting after a vertical drag closes the image at once.
				if (mTouchState == STATE_VERTICAL) {//垂直拖动后抬起，关闭图片
					post(mDoubleTapRunnable);
				} else if (mTouchState == STATE_SINGLE && !mShowInCenter) {//单指未移动
					// A still tap: the first schedules a dismiss after mDoubleTapInterval; a
					// second within it cancels that and animates to the centre at twice fit scale.
					postDelayed(mDoubleTapRunnable, mDoubleTapInterval);
					mTapCount++;
					if (mTapCount >= 2) {
						mTapCount = 0;
						removeCallbacks(mDoubleTapRunnable);
						mBookAnim.resetDate();
						mBookAnim.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
						mAnimFromX = mTranslateX;
						mAnimToX = mCenterX;
						mAnimFromY = mTranslateY;
						mAnimToY = mCenterY;						
						mAnimFromScale = mScaleAdjust;//扩大两倍动画
						mAnimToScale = mStartingScale * 2.0f;
						startAnimation(mBookAnim);
					}
				} else if (mTouchState == STATE_SINGLE && mShowInCenter) { //缩放回弹
					// After a zoomed pan, works out how far to move so that each gapped edge meets
					// the padded content edge, using window coordinates from getLocationInWindow.
					float deltX = 0;
					float deltY = 0;
					int boundFlag = getBoundFlag();
					final float bmpWidth = mScaleAdjust * getImageWidth();
					final float bmpHeight = mScaleAdjust * getImageHeight();
					getLocationInWindow(mLocation);
					// Top is checked after bottom, so when both sides show a gap the top
					// correction wins; the same holds for right over left.
					if ((boundFlag & BOUND_BOTTOM) == BOUND_BOTTOM) { //下移位置
						deltY = (mLocation[1] + mViewHeight - getPaddingBottom() - (mTranslateY + bmpHeight / 2));
					}
					if ((boundFlag & BOUND_TOP) == BOUND_TOP) { //上移位置
						deltY = mLocation[1] + getPaddingTop() - (mTranslateY - bmpHeight / 2);
					}
					if ((boundFlag & BOUND_LEFT) == BOUND_LEFT) {
						deltX = mLocation[0] + getPaddingLeft() - (mTranslateX - bmpWidth / 2);
					}
					if ((boundFlag & BOUND_RIGHT) == BOUND_RIGHT) {
						deltX = mLocation[0] + mViewWidth - getPaddingRight() - (mTranslateX + bmpWidth / 2);
					}
					// When the scaled image is no taller than the content area, no vertical
					// correction is made.
					if (bmpHeight <= mViewHeight - getPaddingTop() - getPaddingBottom()) {
						deltY = 0;
					}
					// With no gap to close, the pan ends with a fling instead of a snap.
					if (deltX == 0 && deltY == 0) {
						fling(event);
					} else {
						mBookAnim.resetDate();
						mBookAnim.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
						// Start and end rotation are both the current angle, so the snap keeps the
						// rotation.
						mBookAnim.setStartRotation(mRotation);
						mBookAnim.setEndRotation(mRotation);
						mAnimFromX = mTranslateX;
						mAnimToX = mTranslateX + deltX;
						mAnimFromY = mTranslateY;
						mAnimToY = mTranslateY + deltY;
						mAnimFromScale = mScaleAdjust;
						mAnimToScale = mScaleAdjust;
						startAnimation(mBookAnim);
					}
				}
			}
			//缩放回弹
			if (mTouchState == STATE_ZOOM) {
				// r = scale / fit scale. 0.7 to 1 snaps to the centre at fit scale, below 0.7
				// dismisses, above 1 centres and clamps at mMaxScale: fit 0.5 with scale 0.3 gives
				// 0.6 and dismisses; scale 2.5 gives 5 and is clamped to 2.0.
				if (mScaleAdjust / mStartingScale >= 0.7f && mScaleAdjust / mStartingScale <= 1) {
					mBookAnim.resetDate();
					mBookAnim.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
					mBookAnim.setStartRotation(mRotation);
					mAnimFromX = mTranslateX;
					mAnimToX = mCenterX;
					mAnimFromY = mTranslateY;
					mAnimToY = mCenterY;
					mAnimFromScale = mScaleAdjust;
					mAnimToScale = mStartingScale;
					startAnimation(mBookAnim);
				} else if (mScaleAdjust / mStartingScale < 0.7) {
					mBookAnim.resetDate();
					mBookAnim.setAnimationType(ImageViewInBookAnimation.GONE_TYPE);
					mBookAnim.setStartRotation(mRotation);
					mAnimFromX = mTranslateX;
					mAnimToX = mStartX;
					mAnimFromY = mTranslateY;
					mAnimToY = mStartY;
					mAnimFromScale = mScaleAdjust;
					mAnimToScale = mInitScale;
					startAnimation(mBookAnim);
				} else if (mScaleAdjust / mStartingScale > 1) {
					mBookAnim.resetDate();
					mBookAnim.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
					mBookAnim.setStartRotation(mRotation);
					mAnimFromX = mTranslateX;
					mAnimToX = mCenterX;
					mAnimFromY = mTranslateY;
					mAnimToY = mCenterY;
					mAnimFromScale = mScaleAdjust;
					if (mScaleAdjust / mStartingScale > mMaxScale) 
					{
						mAnimToScale = mMaxScale * mStartingScale;
					} else 
					{
						mAnimToScale = mScaleAdjust;
					}
					startAnimation(mBookAnim);
				}
			}

			// Lets the parent intercept again once the gesture ends.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || (action == 4)) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}

			// Every event reaching the default branch ends the gesture state, including a second
			// finger lifting.
			mTouchState = STATE_IDLE;
			if (Math.abs(event.getX() - mDownPoint.x) > 10.0f || Math.abs(event.getY() - mDownPoint.y) > 10.0f || mShowInCenter) 
			{
				return true;
			}
		}
		}
		return true;
	}

	/**
	 * Works only with a live tracker, which it recycles, so a second call in the same gesture does
	 * nothing. It turns the velocity into a travel and duration, then replaces them with an edge
	 * correction of 400 ms when the image would leave a gap, using an overshoot bounce when the
	 * fling itself would cross an edge.
	 */
	private void fling(MotionEvent event) {

		if (mVelocityTracker != null) {
			final float bmpWidth = mScaleAdjust * getImageWidth();
			final float bmpHeight = mScaleAdjust * getImageHeight();
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			mOffsetAnim.setInterpolator(mDecelerateInterpolator);
			float velocityX = mVelocityTracker.getXVelocity();
			float velocityY = mVelocityTracker.getYVelocity();
			// Velocity is in px/s from computeCurrentVelocity(1000), truncated to int before
			// scaling.
			int dx = (int) ((int) velocityX * mVelocityFactor * mFlingFactor);
			int dy = (int) ((int) velocityY * mVelocityFactor * mFlingFactor);
			// Duration grows with horizontal travel: dx 2000 gives atan(2) = 1.107 rad, about 493
			// ms; dx 320 gives about 138 ms, raised to the 200 ms floor. It stays below 700 ms.
			float f = (float) Math.atan(Math.abs((dx * 0.001)));
			int st = (int) (f * 1400f / 3.1415925f);
			if (st < 200) {
				st = 200;
			}
			int left = (int) (mTranslateX - bmpWidth / 2);
			int right = (int) (mTranslateX + bmpWidth / 2);

			int overshootTime = 400;
			// These edge checks use view-relative bounds 0 to getWidth(), unlike getBoundFlag's
			// window coordinates.
			if (left > 0) {
				dx = -left;
				st = overshootTime;
			} else if (left <= 0 && (left + dx > 0)) {
				dx = -left;
				mOffsetAnim.setInterpolator(mOvershootInterpolator);
				st = overshootTime;
			} else if (right >= getWidth() && (right + dx < getWidth())) {
				dx = getWidth() - right;
				mOffsetAnim.setInterpolator(mOvershootInterpolator);
				st = overshootTime;
			} else if (right < getWidth()) {
				dx = getWidth() - right;
				st = overshootTime;
			}

			int top = (int) (mTranslateY - bmpHeight / 2);
			int bottom = (int) (mTranslateY + bmpHeight / 2);
			// An image shorter than the view is centred vertically: dy moves its top to (height -
			// bmpHeight) / 2.
			if (bmpHeight < getHeight()) {
				dy = (int) (getHeight() / 2 - bmpHeight / 2 - top);
				st = overshootTime;
			} else if (top > 0) {
				dy = -top;
				st = overshootTime;
			} else if (top <= 0 && (top + dy > 0)) {
				dy = -top;
				mOffsetAnim.setInterpolator(mOvershootInterpolator);
				st = overshootTime;
			} else if (bottom >= getHeight() && (bottom + dy < getHeight())) {
				dy = getHeight() - bottom;
				mOffsetAnim.setInterpolator(mOvershootInterpolator);
				st = overshootTime;
			} else if (bottom < getHeight()) {
				dy = getHeight() - bottom;
				st = overshootTime;
			}

			mOffsetAnim.setDuration(st);
			mAnimFromX = mTranslateX;
			mAnimToX = mTranslateX + dx;
			mAnimFromY = mTranslateY;
			mAnimToY = mTranslateY + dy;
			startAnimation(mOffsetAnim);
			// Recycling here leaves the field null until the next down obtains a new tracker.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * 获得旋转的角度
	 */
	public double getDegrees(double firstX1, double firstY1, double firstX2, double firstY2, double secondX1, double secondY1, double secondX2,
			double secondY2) {
		// The angle between the old and new finger vectors comes from acos of their dot product
		// over the product of their lengths, clamped to [-1, 1] first. (1,0) to (1,1) gives cos
		// 0.707, 45 degrees, and d/b = 1 > c/a = 0 keeps it positive. If either pair has zero
		// length the division yields NaN, which is returned.
		double degress = 0.0;
		/**
		 * 获得旋转角度
		 */
		double a = firstX2 - firstX1;
		double b = secondX2 - secondX1;
		double c = firstY2 - firstY1;
		double d = secondY2 - secondY1;

		double ss = (a * a + c * c) * (b * b + d * d);

		double ttanValue = (a * b + c * d) / Math.sqrt(ss);

		degress = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, ttanValue))));

		if (d / b <= c / a) {
			degress = -degress;
		}

		return degress;
	}

	/**
	 * Sets a flag for each side where the scaled image edge lies inside the padded content box,
	 * comparing the image edges with the view's window position.
	 */
	private int getBoundFlag() {
		int boundFlag = 0;
		final float bmpWidth = mScaleAdjust * getImageWidth();
		final float bmpHeight = mScaleAdjust * getImageHeight();
		getLocationInWindow(mLocation);
		if (mTranslateY - bmpHeight / 2 > mLocation[1] + getPaddingTop()) {
			boundFlag |= BOUND_TOP;
		}
		if (mTranslateY + bmpHeight / 2 < mLocation[1] + mViewHeight - getPaddingBottom()) {
			boundFlag |= BOUND_BOTTOM;
		}
		if (mTranslateX - bmpWidth / 2 > mLocation[0] + getPaddingLeft()) {
			boundFlag |= BOUND_LEFT;
		}
		if (mTranslateX + bmpWidth / 2 < mLocation[0] + mViewWidth - getPaddingRight()) {
			boundFlag |= BOUND_RIGHT;
		}
		return boundFlag;
	}

	/**
	 * Same test as getBoundFlag, but a side counts only while the current move widens that gap,
	 * for example a top gap with the finger moving down.
	 */
	private int getMoveBoundFlag(MotionEvent event) {
		int boundFlag = 0;
		final float bmpWidth = mScaleAdjust * getImageWidth();
		final float bmpHeight = mScaleAdjust * getImageHeight();
		getLocationInWindow(mLocation);
		if (mTranslateY - bmpHeight / 2 > mLocation[1] + getPaddingTop() && event.getY() - mLastPoint.y > 0) {
			boundFlag |= BOUND_TOP;
		}
		if (mTranslateY + bmpHeight / 2 < mLocation[1] + mViewHeight - getPaddingBottom() && event.getY() - mLastPoint.y < 0) {
			boundFlag |= BOUND_BOTTOM;
		}
		if (mTranslateX - bmpWidth / 2 > mLocation[0] + getPaddingLeft() && event.getX() - mLastPoint.x > 0) {
			boundFlag |= BOUND_LEFT;
		}
		if (mTranslateX + bmpWidth / 2 < mLocation[0] + mViewWidth - getPaddingRight() && event.getX() - mLastPoint.x < 0) {
			boundFlag |= BOUND_RIGHT;
		}
		return boundFlag;
	}

	public float getScale() 
	{
		return mScaleAdjust;
	}

	/**
	 * True only when the drawable's bitmap exists and has been recycled; onDraw draws nothing in
	 * that case.
	 */
	protected boolean isRecycled() 
	{
		if (mBitmapDrawable == null)
			return false;
		if (mBitmapDrawable instanceof BitmapDrawable) 
		{
			Bitmap bmp = (mBitmapDrawable.getBitmap());
			if (bmp != null)
				return bmp.isRecycled();
		}
		return false;
	}

	public Drawable getDrawable() 
	{
		return mBitmapDrawable;
	}

	/**
	 * 获得绘制图像的旋转变换角度
	 */
	public float getDrawableRotation() 
	{
		return mRotation;
	}

	/**
	 * 平移图像，当前位置逐步偏移
	 */
	public void moveBy(float changX, float changY) 
	{
		mTranslateX += changX;
		mTranslateY += changY;
	}
	
	public void moveTo(float xPosition, float yPosition) 
	{
		mTranslateX = xPosition;
		mTranslateY = yPosition;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Allocate the reusable Rect used during onDraw()
		mBgRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}
	
	/**
	 * 累加图像的旋转变换角度
	 */
	public void rotationBy(float rotation) 
	{
		mRotation += rotation;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mBitmapDrawable == null || isRecycled())
			return;
		// Both scales are rounded to 4 decimals so small float drift after an animation still
		// counts as fit scale; the share callbacks fire on every draw.
		final float curr_scaleAdjust = Math.round(mStartingScale*10000)/10000f;
		final float scaleAdjust = Math.round(mScaleAdjust*10000)/10000f;
		if (curr_scaleAdjust == scaleAdjust) 
		{
			if (mStateListener != null) 
			{
				mStateListener.onShareShow();
			}
		} else 
		{
			if (mStateListener != null) 
			{
				mStateListener.onShareHide();
			}
		}
		// Background alpha: at or above fit scale it is mMaxAlpha, at or below the initial scale
		// 0, linear between. Initial 0.25, fit 0.5, scale 0.375 gives 0.5 * 255 = 127.
		if (Build.VERSION.SDK_INT >= 14)
		{
			int alp;
			if (mScaleAdjust >= mStartingScale) //以最大缩放倍数与最小缩放倍数计算alpha	
			{
				alp = mMaxAlpha;
			} else if (mScaleAdjust <= mInitScale)
			{
				alp = 0;
			} else
			{
				alp = (int) (Math.abs(
						(mScaleAdjust - mInitScale) / (mStartingScale- mInitScale)) * mMaxAlpha);
			}
			if (alp > mMaxAlpha)
			{
				alp = mMaxAlpha;
			}
			mBgPaint.setAlpha(alp);
		}
		
		// The nine-patch is drawn into mImageRect before the black rectangle, and any error from
		// that draw is swallowed.
		if (mBgNinePatch != null)
		{
			try {
				mBgNinePatch.draw(canvas, mImageRect);
			} catch (java.lang.Throwable e)
			{
				
			}
			
		}
		canvas.drawRect(mBgRect, mBgPaint); 
		canvas.save();
		canvas.setDrawFilter(mDrawFilter);
		// Translate, then rotate, then scale, so the centred drawable is rotated and scaled about
		// its own centre at the translation point.
		canvas.translate(mTranslateX, mTranslateY);
		if (mRotation != 0)
		{
			canvas.rotate(mRotation); // Rotate the image about its center
		}
		if (mScaleAdjust != 1.f) 
		{
			canvas.scale(mScaleAdjust, mScaleAdjust);
		}
		mBitmapDrawable.draw(canvas);
		canvas.restore();
	}
	
	public void setMaxAlpha(int alpha)
	{
		mMaxAlpha  = alpha;
	}
	
	public void setisNeedAnimationOnShow(boolean isNeedAnimationOnShow) 
	{
		mNeedAnimOnShow = isNeedAnimationOnShow;
	}
	
	public void setisHasOpenAnim(boolean isHasOpenAnim)
	{
		mHasOpenAnim = isHasOpenAnim;
	}
	
	/**
	 * With one pointer it returns mStartDistance, so the pinch ratio becomes 1 and the scale
	 * equals the base scale.
	 */
	private float getFingerDistance(MotionEvent event) 
	{
		float tmpDistance;
		if (event.getPointerCount() > 1) 
		{
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			tmpDistance = (float) Math.sqrt(x * x + y * y);
		}
		else
		{
			tmpDistance = mStartDistance;
		}
		return tmpDistance;
	}
	
	private float getPointDistance(PointF point1, PointF point2) 
	{
		float tmpDistance = 0;
		float x = point1.x - point2.x;
		float y = point1.y - point2.y;
		tmpDistance = (float) Math.sqrt(x * x + y * y);
		return tmpDistance;
	}
	
	/**
	 * Reads pointers 0 and 1, so the event must have two pointers.
	 */
	private void getMidPoint(PointF point, MotionEvent event) 
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * A null bitmap keeps the previous drawable but still marks the canvas not ready, so the next
	 * layout recomputes it.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) 
	{
		if (bitmap != null) 
		{
			mBitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		}
		mCanvasReady = false;
		initImage();
	}
	
	@Override
	public void setImageResource(int resId) 
	{
		// If decoding returns null, setImageBitmap keeps the current drawable.
		Bitmap locBitmap = BitmapFactory.decodeResource(getResources(), resId);
		setImageBitmap(locBitmap);
	}
	
	/**
	 * Black background paint and a draw filter adding anti-aliasing and bitmap filtering;
	 * initImage then requests layout because the canvas is not ready.
	 */
	private void initView() 
	{
		mBgPaint = new Paint();
		mBgPaint.setColor(Color.BLACK);
		mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		this.initImage();
	}

	public int getImageHeight() 
	{
		int tempHeight = 0;
		if (mBitmapDrawable != null) 
		{
			if (mBitmapDrawable instanceof BitmapDrawable) 
			{
				Bitmap localBitmap = mBitmapDrawable.getBitmap();
				tempHeight = localBitmap == null ? 0 : localBitmap.getHeight();
			}
			if (tempHeight <= 0) 
			{
				tempHeight = mBitmapDrawable.getIntrinsicHeight();
			}
		}
		return tempHeight;
	}
	
	/**
	 * Jumps straight to the centre at fit scale with full background, without animating.
	 */
	public void reset() 
	{
		mTranslateX = mCenterX;
		mTranslateY = mCenterY;
		mScaleAdjust = mStartingScale;
		mMaxAlpha = 255;
		redraw();
	}

	public void setonImageViewStateChangeListener(onImageViewStateChangeListener listener) 
	{

		this.mStateListener = listener;
	}	

	/**
	 * While true, the next fix animation's end records the fix size and then sets this to false.
	 */
	public void setIsFirstFix(boolean frist) 
	{
		mFirstFixEnabled = frist;
	}
	
	/**
	 * Animates translation, scale and rotation between the shared endpoints; its end listener
	 * dispatches on the animation type to notify the listener or record the first fix.
	 */
	public class ImageViewInBookAnimation extends Animation 
	{
		public static final int SHOW_TYPE = 1;
		public static final long SHOW_TYPE_DURATION_MILLIS = 300L;
		public static final int FIX_TYPE = 2;
		public static final long FIX_TYPE_DURATION_MILLIS = 300L;
		public static final int GONE_TYPE = 3;
		public static final long GONE_TYPE_DURATION_MILLIS = 300L;
		private int mAnimationType = SHOW_TYPE;
		private float mFromRotation = 0;
		private float mToRotation = 0;

		public ImageViewInBookAnimation() 
		{
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) 
		{
			super.initialize(width, height, parentWidth, parentHeight);
			// Runs on each start, reinstalling a linear interpolator and the listener and taking
			// the start rotation from the current angle; the end rotation stays 0 after resetDate
			// unless setEndRotation is called, so most animations turn the image back upright.
			this.setInterpolator(new LinearInterpolator());
			mFromRotation = mRotation;
			this.setAnimationListener(new AnimationListener() 
			{			
				@Override
				public void onAnimationStart(Animation animation) 
				{				
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) 
				{				
				}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					// Cleared first so the view is no longer animating when the callbacks run.
					clearAnimation();
					if (mAnimationType == GONE_TYPE) 
					{
						if (mStateListener != null) 
						{
							// Posted, so the listener runs on a later message after the end of the
							// animation.
							post(new Runnable() 
							{
								@Override
								public void run() 
								{
									mStateListener.onImageViewDismiss();
								}
							});
						}
					} else if (mAnimationType == SHOW_TYPE)
					{
						if (mStateListener != null) 
						{
							mPendingShowCallback = true;
							post(new Runnable() 
							{
								@Override
								public void run() 
								{
									mStateListener.onImageViewShow();
								}
							});
						}
					}
					else if (mAnimationType == FIX_TYPE) 
					{
						// On the first fix end the displayed size is recorded and mPendingFix set,
						// so the next setupCanvas turns it back into mFixScale; a scale of 0.8 on
						// a 1000x500 image records 800x400.
						if (mFirstFixEnabled) 
						{
							mPendingFix = true;
							final int width = getImageWidth();
							final int height = getImageHeight();
							mFixWidth = (int) (mScaleAdjust * width);
							mFixHeight = (int) (mScaleAdjust * height);
							setIsFirstFix(false);
							if (mStateListener != null) 
							{
								mPendingShowCallback = true;
								post(new Runnable() 
								{
									@Override
									public void run() 
									{
										mStateListener.onImageViewShow();
									}
								});
							}
						}
					}
				}
			});
		}

		public void setStartRotation(float rotation) 
		{
			mFromRotation = rotation;
		}

		public void setEndRotation(float rotation) 
		{
			mToRotation = rotation;
		}

		/**
		 * All three types last 300 ms; an unknown type gets the GONE duration.
		 */
		public void setAnimationType(int type) 
		{
			mAnimationType = type;
			long duration = 0;
			switch (mAnimationType) 
			{
				case SHOW_TYPE:
					duration = SHOW_TYPE_DURATION_MILLIS;
					break;
				case FIX_TYPE:
					duration = FIX_TYPE_DURATION_MILLIS;
					break;
				case GONE_TYPE:
					duration = GONE_TYPE_DURATION_MILLIS;
					break;
				default:
					duration = GONE_TYPE_DURATION_MILLIS;
					break;
			}			
			setDuration(duration);
		}

		/**
		 * Zeroes both rotation endpoints and resets the type to SHOW_TYPE; callers then set the
		 * type they need.
		 */
		public void resetDate() 
		{
			mFromRotation = 0;
			mToRotation = 0;
			mAnimationType = SHOW_TYPE;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			mTranslateX = mAnimFromX + (mAnimToX - mAnimFromX) * interpolatedTime;
			mTranslateY = mAnimFromY + (mAnimToY - mAnimFromY) * interpolatedTime;
			mScaleAdjust = mAnimFromScale + (mAnimToScale - mAnimFromScale) * interpolatedTime;			
			// Rotation runs from mFromRotation at time 0 to mToRotation at time 1.
			mRotation = (mToRotation + (mFromRotation - mToRotation) * (1.0f - interpolatedTime));
			redraw();
		}
	}
	
	/**
	 * onShareShow and onShareHide come from every onDraw depending on whether the image is at fit
	 * scale; onImageViewShow follows a show or first fix animation, and onImageViewDismiss follows
	 * a dismiss animation.
	 */
	public interface onImageViewStateChangeListener 
	{
		void onShareShow();
		void onShareHide();
		void onImageViewShow();
		void onImageViewDismiss();
	}
}
