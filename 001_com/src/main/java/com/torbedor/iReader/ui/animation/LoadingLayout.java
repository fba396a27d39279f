/*
 * Builds a loading screen in code: a coloured book above a circle, a frame-animated image, and a
 * title and subtitle. startBookAnimation plays an AnimatorSet that moves the book and scales the
 * circle together. When that set ends, the shared listener raises loopCount, starts the frame
 * animation and plays the set again with the next colour and curve. This repeats until
 * cancelAnimation sets cancelled, so a caller must call startBookAnimation once to begin the loop.
 */
package com.torbedor.iReader.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class LoadingLayout extends RelativeLayout {
	private ImageView frameView;
	private TextView titleView, subtitleView;
	private ImageView circleView;
	private AnimationDrawable frameAnimation;
	private View bookView;
	private float[] bookTranslationValues;
	private float[] scaleValues;
	private AnimatorSet animatorSet;

	private static final int COLOR_ORANGE = 0;
	private static final int COLOR_YELLOW = 1;
	private static final int COLOR_GREEN = 2;
	private static final int COLOR_BLUE = 3;
	/**
	 * Once cancelAnimation sets this flag, nothing in this class clears it, so a cancelled layout
	 * never loops again.
	 */
	private boolean cancelled;
	/**
	 * loopCount % 4 picks the book colour, and a zero value picks the first-drop curve and the
	 * shorter duration.
	 */
	private int loopCount;// 动画执行次数
	private Animator.AnimatorListener animationListener;

	public LoadingLayout(Context context) {
		this(context, null);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
		initValues();
		initListener();
	}

	private void initListener() {
		animationListener = new LoopAnimationListener();
	}

	private class LoopAnimationListener extends AnimatorListenerAdapter {

		@Override
		public void onAnimationEnd(Animator animation) {
			// AnimatorSet.cancel also reports an end. This check, together with the flag being set
			// before cancel runs, keeps a cancel from starting another loop.
			if (!cancelled) {
				loopCount++;
				startFrameAnimation();
				startBookAnimation();
			}
		}

	}

	private void initViews(Context context) {
		// Converts 57 x 71 dp to pixels, rounded. At density 2, 57 x 2 + 0.5 = 114.5 truncates to
		// 114 px, and the height becomes 142 px.
		int viewWidthSize = (int) (57 * getResources().getDisplayMetrics().density + 0.5f);
		int viewHeightSize = (int) (71 * getResources().getDisplayMetrics().density + 0.5f);

		bookView = new View(context);
		LayoutParams layoutParams = new LayoutParams(viewWidthSize, viewHeightSize);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		bookView.setLayoutParams(layoutParams);
		bookView.setBackgroundResource(R.drawable.loading_book_orangle);
		// The ids give the other children's BELOW and ABOVE rules something to anchor to.
		bookView.setId(R.id.loading_book_id);

		circleView = new ImageView(context);
		LayoutParams cl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		cl.addRule(RelativeLayout.BELOW, R.id.loading_book_id);
		circleView.setLayoutParams(cl);
		circleView.setBackgroundResource(R.drawable.loading_bottom_circle);
		circleView.setId(R.id.loading_circle_id);

		frameView = new ImageView(context);
		// Stays hidden until startFrameAnimation first runs, which happens only after the first
		// loop ends.
		frameView.setVisibility(INVISIBLE);
		LayoutParams frameViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		frameViewParams.addRule(RelativeLayout.ABOVE, R.id.loading_circle_id);
		frameView.setLayoutParams(frameViewParams);
		frameView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.select_book_loading_frame));
		// The cast requires the frame drawable to be an AnimationDrawable. Any other drawable type
		// would throw here.
		frameAnimation = (AnimationDrawable) frameView.getBackground();

		titleView = new TextView(context);
		LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams1.addRule(RelativeLayout.BELOW, R.id.loading_book_id);
		titleView.setLayoutParams(layoutParams1);
		titleView.setText(APP.getString(R.string.app_name));
		titleView.setTextColor(context.getResources().getColor(R.color.font_black222));
		titleView.setTextSize(24);
		titleView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 24), 0, 0);
		titleView.setId(R.id.loading_title_id);

		subtitleView = new TextView(context);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams2.addRule(RelativeLayout.BELOW, R.id.loading_title_id);
		subtitleView.setLayoutParams(layoutParams2);
		subtitleView.setText("开启极致阅读时代");
		subtitleView.setTextSize(16);
		subtitleView.setTextColor(context.getResources().getColor(R.color.font_black222));
		subtitleView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 14), 0, 0);

		this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.addView(bookView);
		this.addView(circleView);
		this.addView(frameView);
		this.addView(titleView);
		this.addView(subtitleView);
	}

	private void initValues() {
		bookTranslationValues = new float[2];
		bookTranslationValues[0] = 0;
		// translationY runs from 0 to -70 dp, so the value equals the curve's output times -70 dp.
		// For example, the drop curve's start value of 0.150 places the book 10.5 dp up.
		bookTranslationValues[1] = -Util.dipToPixel(APP.getAppContext(), 70);

		scaleValues = new float[2];
		// The circle's scale is 0.2 + 0.8 x the curve's output, so an output of 1.0 gives full
		// size.
		scaleValues[0] = 0.2f;
		scaleValues[1] = 1.0f;

	}

	public void startBookAnimation() {
		// The colour cycles every four loops. For example, loopCount 5 gives 5 % 4 = 1, which is
		// yellow.
		switch (loopCount % 4) {
		case COLOR_ORANGE:
			bookView.setBackgroundResource(R.drawable.loading_book_orangle);
			break;
		case COLOR_YELLOW:
			bookView.setBackgroundResource(R.drawable.loading_book_yellow);
			break;
		case COLOR_GREEN:
			bookView.setBackgroundResource(R.drawable.loading_book_green);
			break;
		case COLOR_BLUE:
			bookView.setBackgroundResource(R.drawable.loading_book_blue);
			break;
		}
		// A new set is built on every loop. Both branches play the same three animators and differ
		// only in duration: 480 ms for the first drop and 640 ms for later bounces.
		animatorSet = new AnimatorSet();
		if (loopCount == 0) {
			animatorSet.setDuration(480);
			animatorSet.playTogether(createTranslateAnimator(bookView), createScaleXAnimator(), createScaleYAnimator());
		} else {
			animatorSet.setDuration(640);
			animatorSet.playTogether(createTranslateAnimator(bookView), createScaleXAnimator(), createScaleYAnimator());
		}
		animatorSet.start();
		// Each new set gets the same listener, so the end of this set triggers the next loop.
		animatorSet.addListener(animationListener);
	}

	private Animator createScaleYAnimator() {
		// Animating by property name makes ObjectAnimator set the circle's scaleY on each frame.
		ObjectAnimator animator = ObjectAnimator.ofFloat(circleView, "scaleY", scaleValues);
		animator.setInterpolator(new FrameScaleYInterpolator());
		return animator;
	}

	private Animator createScaleXAnimator() {
		ObjectAnimator animator = ObjectAnimator.ofFloat(circleView, "scaleX", scaleValues);
		animator.setInterpolator(new FrameScaleXInterpolator());
		return animator;
	}

	private Animator createTranslateAnimator(View toAnimView) {
		ObjectAnimator animator =
				ObjectAnimator.ofFloat(toAnimView, View.TRANSLATION_Y, bookTranslationValues);
		if (loopCount == 0) {
			animator.setInterpolator(new BookDropInterpolator());
		} else {
			animator.setInterpolator(new BookBounceInterpolator());
		}
		return animator;
	}

	public void cancelAnimation() {
		cancelled = true;
		if (animatorSet != null) {
			// Listeners are removed after cancel has run, which stops this set from reaching the
			// loop listener again.
			animatorSet.cancel();
			animatorSet.removeAllListeners();
		}
		if (frameAnimation != null) {
			frameAnimation.stop();
		}
	}

	private void startFrameAnimation() {
		// The isRunning check keeps later loops from restarting the frame animation, so it starts
		// only once and then keeps running.
		if (frameAnimation != null && !frameAnimation.isRunning()) {
			frameView.setVisibility(View.VISIBLE);
			frameAnimation.start();
		}
	}

}
