/*
 * Draws a sliding on/off switch from three drawables held in a SwitchButtonConfiguration: an off
 * track, an on track that fades in as the thumb moves right, and a thumb on top. Layout code
 * derives three rectangles from the measured size and padding. After that, only the thumb
 * rectangle moves, either under a finger drag or under SlideAnimator frames delivered through
 * AnimationCallback. The checked flag is kept in this class rather than in CompoundButton, and
 * after a slide it is taken from where the thumb stopped relative to centerLeft. The on and thumb
 * drawables come from ThemeManager and are reloaded when the theme changes.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

import resource.AppResources;

public class SwitchButton extends CompoundButton implements OnThemeChangedListener {
    /**
     * Holds the drawables and the sizes and margins used by measuring and layout; it stays null
     * until initConfig runs, which is why drawableStateChanged checks it.
     */
    private SwitchButtonConfiguration config;
    /**
     * Padded content area that the thumb is clamped into; it is null while the view has no size.
     */
    private Rect trackRect;
    /**
     * Bounds for the on and off drawables, inset horizontally by the thumb margins and centred
     * vertically on the off drawable's intrinsic height.
     */
    private Rect drawRect;
    /**
     * Current thumb position; after layout, only its left and right edges change.
     */
    private Rect thumbRect;
    private SlideAnimator animator;
    private float downX;
    private float downY;
    private float lastX;
    /**
     * Thumb left edge at the middle of its travel; a thumb that comes to rest to the right of this
     * counts as checked, and otherwise as unchecked.
     */
    private float centerLeft;
    private int touchSlop;
    /**
     * A press that lasts at least this long counts as a drag rather than a tap.
     */
    private int tapTimeout;
    /**
     * Own checked state, returned by the overridden isChecked.
     */
    private boolean checked;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private AnimationCallback animCallback = new AnimationCallback();
    /**
     * True from animation start to animation end; touches and new slides are ignored during that
     * time.
     */
    private boolean animating = false;
    private boolean isSmallScreen;

    @SuppressLint({"NewApi"})
    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The configuration must exist before applyThemeDrawables, which writes into it.
        this.initConfig();
        // Index 0 of this attribute set can supply the off drawable from XML.
        TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.switchButtonAttrs);
        this.applyThemeDrawables(ta);
        ta.recycle();
        this.setLayerType(1, null);

        // A screen exactly 240 pixels wide counts as small, and measureHeight then leaves out the
        // vertical thumb margins.
        this.isSmallScreen = this.getResources().getDisplayMetrics().widthPixels == 240;
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context) {
        this(context, (AttributeSet) null);
    }

    private void initConfig() {
        config = SwitchButtonConfiguration.getDefault(this.getContext());
        touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        // Example: a pressed-state duration of 64 ms and a tap timeout of 100 ms would give a
        // limit of 164 ms.
        tapTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        // One callback object receives every animation event for this view.
        animator = SlideAnimator.create().setListener(animCallback);
    }

    /**
     * Only the off drawable can come from XML; the on and thumb drawables always come from the
     * current theme.
     */
    private void applyThemeDrawables(TypedArray ta) {
        if (this.config != null) {
            this.config.setOffDrawable(this.getDrawableOrDefault(ta, 0, R.drawable.switch_off_bg));
            this.config.setOnDrawable(ThemeManager.getInstance().getDrawable(R.drawable.switch_on_bg_new));
            this.config.setThumbDrawable(ThemeManager.getInstance().getDrawable(R.drawable.md_thumb));
        }

    }

    private Drawable getDrawableOrDefault(TypedArray ta, int attrId, int defaultId) {
        Drawable tempDrawable = ta.getDrawable(attrId);
        if (tempDrawable == null) {
            tempDrawable = ThemeManager.getInstance().getDrawable(defaultId);
        }

        return tempDrawable;
    }

    /**
     * Uses the drawable at attribute index 2 when present. Otherwise it builds a state list that
     * shows the on thumb while pressed and enabled, and the off thumb in every other state,
     * because the empty state set matches anything. The pressed entry is added first because a
     * state list picks the first entry that matches.
     */
    private Drawable createThumbDrawable(TypedArray ta) {
        Drawable tempDrawable = ta.getDrawable(2);
        if (tempDrawable == null) {
            StateListDrawable drawable = new StateListDrawable();
            Drawable pressedDrawable = this.getResources().getDrawable(R.drawable.switch_on_thumb);
            Drawable normalDrawable = this.getResources().getDrawable(R.drawable.switch_off_thumb);
            drawable.addState(View.PRESSED_ENABLED_STATE_SET, pressedDrawable);
            drawable.addState(new int[0], normalDrawable);
            tempDrawable = drawable;
        }

        return tempDrawable;
    }

    public SwitchButtonConfiguration getConfiguration() {
        return this.config;
    }

    /**
     * Copies only the off drawable from conf; the on and thumb drawables are reloaded from the
     * theme. updateLayout runs at once with the current measured size, while requestLayout asks
     * for a fresh measure. Re-applying the current checked state slides the thumb to the matching
     * end without notifying the listener, because the flag does not change.
     */
    public void setConfiguration(SwitchButtonConfiguration conf) {
        if (this.config == null) {
            this.config = SwitchButtonConfiguration.getDefault(this.getContext());
        }

        this.config.setOffDrawable(conf.getOffDrawableWithFix());
        this.config.setOnDrawable(ThemeManager.getInstance().getDrawable(R.drawable.switch_on_bg_new));
        this.config.setThumbDrawable(ThemeManager.getInstance().getDrawable(R.drawable.md_thumb));
        this.requestLayout();
        this.updateLayout();
        this.setChecked(this.checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes only from the configuration and the padding, limited by the spec mode;
        // super.onMeasure is not called.
        this.setMeasuredDimension(this.measureWidth(widthMeasureSpec), this.measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.updateLayout();
    }

    /**
     * Order matters here: updateThumbRect reads trackRect, so the track is computed first, and
     * applyBounds then hands the finished rectangles to the drawables.
     */
    private void updateLayout() {
        this.updateDrawRect();
        this.updateTrackRect();
        this.updateThumbRect();
        this.applyBounds();
        ViewGroup tempGroup = (ViewGroup) this.getParent();
        if (tempGroup != null) {
            // Lets the parent draw children, including this view, beyond their own bounds.
            tempGroup.setClipChildren(false);
        }

    }

    private void updateTrackRect() {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        if (width > 0 && height > 0) {
            if (this.trackRect == null) {
                this.trackRect = new Rect();
            }

            int leftEdge = this.getPaddingLeft();
            int rightEdge = width - this.getPaddingRight();
            int topEdge = this.getPaddingTop();
            int bottomEdge = height - this.getPaddingBottom();
            this.trackRect.set(leftEdge, topEdge, rightEdge, bottomEdge);
            // Example: a track from 10 to 110 with a thumb width of 40 gives 10 + (100 - 40) / 2 =
            // 40.
            this.centerLeft = (float) (this.trackRect.left + (this.trackRect.right - this.trackRect.left - this.config.getThumbWidth()) / 2);
        } else {
            // With zero size the rectangle is dropped, and later null checks in applyBounds and
            // computeThumbAlpha depend on that.
            this.trackRect = null;
        }

    }

    private void updateDrawRect() {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        if (width > 0 && height > 0) {
            if (this.drawRect == null) {
                this.drawRect = new Rect();
            }

            int leftEdge = this.getPaddingLeft() + this.config.getThumbMarginLeft();
            int rightEdge = width - this.getPaddingRight() - this.config.getThumbMarginRight();
            // Example: a height of 40 and an intrinsic height of 20 give a top of 10 and a bottom
            // of 30.
            int topEdge = (height - this.config.getOffDrawable().getIntrinsicHeight()) / 2;
            int bottomEdge = (height + this.config.getOffDrawable().getIntrinsicHeight()) / 2;
            this.drawRect.set(leftEdge, topEdge, rightEdge, bottomEdge);
        } else {
            this.drawRect = null;
        }

    }

    private void updateThumbRect() {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        if (width > 0 && height > 0) {
            if (this.thumbRect == null) {
                this.thumbRect = new Rect();
            }

            // When checked, the thumb sits flush right, and otherwise flush left. trackRect is
            // non-null here because it was just set from the same size.
            int leftEdge = this.checked ? this.trackRect.right - this.config.getThumbWidth() : this.trackRect.left;
            int rightEdge = leftEdge + this.config.getThumbWidth();
            int topEdge = this.trackRect.top;
            int bottomEdge = topEdge + this.config.getThumbHeight();
            this.thumbRect.set(leftEdge, topEdge, rightEdge, bottomEdge);
            if (this.config != null) {
                // applyBounds, which updateLayout calls next, replaces these bounds with drawRect.
                this.config.getOnDrawable().setBounds(leftEdge, topEdge, rightEdge, bottomEdge);
            }
        } else {
            this.thumbRect = null;
        }

    }

    /**
     * Skips any rectangle that is still null because the view has no size yet.
     */
    private void applyBounds() {
        if (this.drawRect != null) {
            this.config.getOnDrawable().setBounds(this.drawRect);
            this.config.getOffDrawable().setBounds(this.drawRect);
        }

        if (this.thumbRect != null) {
            this.config.getThumbDrawable().setBounds(this.thumbRect);
        }

    }

    private int measureWidth(int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        // Example: a button width of 50, padding of 4 and 4, and thumb margins of 2 and 2 give 62.
        int adujstedWidth = this.config.getButtonWidth() + this.getPaddingLeft() + this.getPaddingRight();
        int innerMarginWidth = this.config.getThumbMarginLeft() + this.config.getThumbMarginRight();
        if (innerMarginWidth > 0) {
            adujstedWidth += innerMarginWidth;
        }

        // Continuing the example: EXACTLY 48 gives 62, AT_MOST 48 gives 48, and UNSPECIFIED gives
        // 62.
        int measuredWidth;
        // The exact size is still raised to fit the content.
        if (specMode == View.MeasureSpec.EXACTLY) {
            measuredWidth = Math.max(specSize, adujstedWidth);
        } else {
            measuredWidth = adujstedWidth;
            // The content width is capped at the limit.
            if (specMode == View.MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(specSize, adujstedWidth);
            }
        }

        return measuredWidth;
    }

    private int measureHeight(int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        int adjustedHeight = this.config.getButtonHeight() + this.getPaddingTop() + this.getPaddingBottom();
        int innerMarginHeight = this.config.getThumbMarginTop() + this.config.getThumbMarginBottom();
        // On a small screen the vertical thumb margins are not added to the height.
        if (innerMarginHeight > 0 && !this.isSmallScreen) {
            adjustedHeight += innerMarginHeight;
        }

        int measuredHeight;
        // Same rules as measureWidth: an exact size grows to fit, AT_MOST caps the size, and
        // UNSPECIFIED takes the content height.
        if (specMode == View.MeasureSpec.EXACTLY) {
            measuredHeight = Math.max(specSize, adjustedHeight);
        } else {
            measuredHeight = adjustedHeight;
            if (specMode == View.MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(specSize, adjustedHeight);
            }
        }

        return measuredHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing order matters: the off track goes at the back, the on track over it with an
        // alpha that follows the thumb, and the thumb last.
        this.config.getOffDrawable().draw(canvas);
        this.config.getOnDrawable().setAlpha(this.computeThumbAlpha());
        this.config.getOnDrawable().draw(canvas);
        this.config.getThumbDrawable().draw(canvas);
    }

    /**
     * Maps the thumb's travel to an alpha from 0 to 255, where offset is how far the thumb can
     * move. Example: a track from 10 to 110 with a thumb width of 40 gives an offset of 60, and a
     * thumb left edge of 40 gives 30 * 255 / 60 = 127. With no track or no room to move, the alpha
     * stays at 255.
     */
    private int computeThumbAlpha() {
        int alpha = 255;
        int offset;
        if (this.trackRect != null && this.trackRect.right != this.trackRect.left) {
            offset = this.trackRect.right - this.config.getThumbWidth() - this.trackRect.left;
            if (offset > 0) {
                alpha = (this.thumbRect.left - this.trackRect.left) * 255 / offset;
            }
        }

        if (alpha >= 255) {
            alpha = 255;
        }

        return alpha;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false while animating or disabled, so the event is not consumed.
        if (!this.animating && this.isEnabled()) {
            boolean handled = true;
            int action = event.getAction();
            // The deltas are measured from the last down point and are read only on up and cancel.
            float deltaX = event.getX() - this.downX;
            float deltaY = event.getY() - this.downY;
            boolean lastCheckStatus = this.checked;
            switch (action) {
                // Action 0 is a down: the parent is asked not to take over the gesture, and the
                // down point is stored both as the origin and as the last x for incremental moves.
                case 0:
                    this.disallowParentIntercept();
                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.lastX = this.downX;
                    this.setPressed(true);
                    break;
                // Up (1) or cancel (3): a shift of at least touchSlop in x or y, or a press of at
                // least tapTimeout, is a drag, and the thumb slides to the end it is nearest.
                // Anything else is a tap: CompoundButton.performClick calls toggle, which slides
                // to the opposite state.
                case 1:
                case 3:
                    this.setPressed(false);
                    boolean nextCheckStatus = this.isNextChecked();
                    float eventDuring = (float) (event.getEventTime() - event.getDownTime());
                    if (deltaX >= (float) this.touchSlop || deltaY >= (float) this.touchSlop || eventDuring >= (float) this.tapTimeout) {
                        this.slideToChecked(nextCheckStatus);
                        break;
                    }

                    this.performClick();
                    break;
                // Move (2): the thumb follows the change in x since the previous event, clamped to
                // the track by moveThumbBy.
                case 2:
                    float curX = event.getX();
                    float offset = curX - this.lastX;
                    this.moveThumbBy((int) offset);
                    this.lastX = curX;
                    handled = true;
                    break;
                default:
                    handled = true;
            }

            // Redraws after each handled event so the thumb and the alpha show the new position.
            this.invalidate();
            return handled;
        } else {
            return false;
        }
    }

    /**
     * Decides from the thumb position, not from the current flag; a thumb exactly at centerLeft
     * counts as unchecked.
     */
    private boolean isNextChecked() {
        return (float) this.thumbRect.left > this.centerLeft;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Keeps a scrolling parent from intercepting the touch stream once a press starts.
     */
    private void disallowParentIntercept() {
        ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

    }

    /**
     * When laid out, starts a slide to the requested end and then sets the flag at once, with
     * animated doubling as the notify flag. The animation end later commits the flag from the
     * thumb position, which sends no second notification if the flag already matches. Before
     * layout only the flag changes, and updateThumbRect later places the thumb from it.
     */
    public void setChecked(boolean checked, boolean animated) {
        if (this.thumbRect != null) {
            this.slideToChecked(checked);
        }

        this.setCheckedInternal(checked, animated);
    }

    /**
     * Jumps the thumb straight to the target end, then sets the flag without notifying the
     * listener.
     */
    public void setCheckedImmediately(boolean checked) {
        if (this.thumbRect != null) {
            int from = this.thumbRect.left;
            int to2 = checked ? this.trackRect.right - this.config.getThumbWidth() : this.trackRect.left;
            int delta = to2 - from;
            this.moveThumbBy(delta);
        }

        this.setCheckedInternal(checked, false);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Passes false, so this path never notifies the listener directly.
        this.setChecked(checked, false);
    }

    @Override
    public void toggle() {
        this.toggle(true);
    }

    /**
     * The animated path changes the flag only when the slide ends; the other path sets it at once.
     */
    public void toggle(boolean animated) {
        if (animated) {
            this.slideToChecked(!this.checked);
        } else {
            this.setChecked(!this.checked);
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.config != null) {
            this.syncDrawableState(this.config.getThumbDrawable());
            this.syncDrawableState(this.config.getOnDrawable());
            this.syncDrawableState(this.config.getOffDrawable());
        }

    }

    private void syncDrawableState(Drawable drawable) {
        if (drawable != null) {
            int[] myDrawableState = this.getDrawableState();
            drawable.setState(myDrawableState);
            this.invalidate();
        }

    }

    /**
     * The listener is kept in this class, not in CompoundButton, so it is called only from
     * setCheckedInternal.
     */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // A null listener clears the current one.
        if (onCheckedChangeListener == null) {
            this.checkedChangeListener = null;
        } else {
            this.checkedChangeListener = onCheckedChangeListener;
        }
    }

    /**
     * Used at animation end so a finished slide that changes the state reports it to the listener.
     */
    private void setCheckedAndNotify(boolean checked) {
        this.setCheckedInternal(checked, true);
    }

    /**
     * Does nothing when the flag already equals checked, so repeated calls give at most one
     * notification.
     */
    private void setCheckedInternal(boolean checked, boolean notify) {
        if (this.checked != checked) {
            this.checked = checked;
            this.refreshDrawableState();
            if (this.checkedChangeListener != null && notify) {
                this.checkedChangeListener.onCheckedChanged(this, this.checked);
            }
        }

    }

    /**
     * Ignored while a slide runs. Otherwise it computes the target thumb left edge, flush right
     * for checked and flush left for unchecked, and restarts the animator from the current left
     * edge. The flag is set later, in AnimationCallback.onAnimationEnd.
     */
    public void slideToChecked(boolean checked) {
        if (!this.animating) {
            int from = this.thumbRect.left;
            int to = checked ? this.trackRect.right - this.config.getThumbWidth() : this.trackRect.left;
            this.animator.cancel();
            this.animator.start(from, to);
        }
    }

    /**
     * Shifts the thumb by byX and clamps it inside the track while keeping its width. Example: a
     * track from 10 to 110, a thumb width of 40 and a thumb at 60..100 moved by 20 gives 80..120,
     * which is clamped to 70..110.
     */
    private void moveThumbBy(int byX) {
        int left = this.thumbRect.left + byX;
        int right = this.thumbRect.right + byX;
        if (left < this.trackRect.left) {
            left = this.trackRect.left;
            right = left + this.config.getThumbWidth();
        }

        if (right > this.trackRect.right) {
            right = this.trackRect.right;
            left = right - this.config.getThumbWidth();
        }

        this.setThumbBounds(left, right);
    }

    /**
     * Top and bottom stay as updateThumbRect set them, and the thumb drawable bounds are kept
     * equal to thumbRect.
     */
    private void setThumbBounds(int left, int right) {
        this.thumbRect.set(left, this.thumbRect.top, right, this.thumbRect.bottom);
        this.config.getThumbDrawable().setBounds(this.thumbRect);
    }

    @Override
    public void onThemeChanged(boolean isChanged) {
        if (this.config != null) {
            this.config.setOnDrawable(ThemeManager.getInstance().getDrawable(R.drawable.switch_on_bg_new));
            this.config.setThumbDrawable(ThemeManager.getInstance().getDrawable(R.drawable.md_thumb));
            this.applyBounds();
            this.syncDrawableState(this.config.getOnDrawable());
            this.syncDrawableState(this.config.getThumbDrawable());
        }

    }

    /**
     * Passes SlideAnimator events to the view: it marks the slide as running, moves the thumb on
     * each frame, and at the end commits the checked flag from where the thumb stopped.
     */
    class AnimationCallback implements SlideAnimator.SlideListener {

        @Override
        public boolean isThumbInTrack() {
            // True only while the thumb lies strictly between the two track ends.
            return SwitchButton.this.thumbRect.right < SwitchButton.this.trackRect.right && SwitchButton.this.thumbRect.left > SwitchButton.this.trackRect.left;
        }

        @Override
        public void onAnimationStart() {
            SwitchButton.this.animating = true;
        }

        @Override
        public void onAnimationFrame(int frame) {
            // Each frame value is applied as a shift through moveThumbBy, so it stays clamped to
            // the track; postInvalidate can request the redraw from any thread.
            SwitchButton.this.moveThumbBy(frame);
            SwitchButton.this.postInvalidate();
        }

        @Override
        public void onAnimationEnd() {
            // The final state comes from the thumb position, so a slide that ends right of centre
            // leaves the switch checked.
            SwitchButton.this.setCheckedAndNotify(SwitchButton.this.isNextChecked());
            SwitchButton.this.animating = false;
        }
    }
}
