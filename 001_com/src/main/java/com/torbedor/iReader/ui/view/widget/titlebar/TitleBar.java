/*
 * Lays out a horizontal title bar: a navigation view at the left, a title that either follows it
 * or is centred, menu views stacked from the right, and any other children placed by their
 * horizontal gravity in the space left between. onMeasure adds up the widths of these views and
 * takes the tallest child plus padding for the height, while onLayout places them in the same
 * order and moves every child down by the status-bar height when immersive mode is on. Navigation,
 * left-aligned title and menu views are marked TYPE_MENU so that the gravity passes skip them.
 * Other children, including a centred title, are TYPE_CHILD. Padding and inset setters only change
 * fields and do not call requestLayout, so they take effect on the next layout pass.
 * setColorFilter and onThemeChanged recolour the whole bar.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import app.ui.statusbar.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

import resource.AppResources;

public class TitleBar extends ViewGroup implements OnThemeChangedListener {

    public static final int DEFAULT_NAV_PADDING_LEFT = 16;
    public static final int DEFAULT_NAV_PADDING_RIGHT = 21;
    public static final int DEFAULT_MAX_BUTTON_HEIGHT = 80;
    public static final int DEFAULT_TEXT_SIZE = 17;
    public static final int DEFAULT_CONTENTINSET = 13;
    public static final int DEFAULT_TITLE_COLOR = -14540254;

    /**
     * Minimum space kept at the left edge. onMeasure reserves at least this much even with no
     * navigation view, and onLayout starts gravity children no further left than this.
     */
    private int contentInsetLeft;
    private int contentInsetRight;
    /**
     * Height cap in pixels (80 dp) that measureChild passes to every child as heightConstraint.
     */
    private int maxButtonHeight;
    /**
     * Navigation padding fields are read only when a navigation view is created, so changing them
     * later leaves an existing view unchanged.
     */
    private int navPaddingLeft;
    private int navPaddingRight;
    private int navPaddingTop;
    private int navPaddingBottom;
    private View navigationView;
    private Drawable navigationIcon;
    private TextView titleView;
    private CharSequence title;
    /**
     * Applied only when setTitleInternal first creates the title view.
     */
    private int titlePadding;
    /**
     * Kept so that a title view created later picks up a colour set before any title existed.
     */
    public ColorStateList mTitleTextColor;
    /**
     * Views of attached Menu objects, in the order they were added. Layout places them from right
     * to left, so the first one added is the rightmost.
     */
    private final ArrayList<View> menus = new ArrayList<View>();
    private boolean collapsible;
    /**
     * True when the title was attached as a TYPE_CHILD with CENTER gravity. Measure and layout
     * then leave it to the gravity passes and skip the left-title path.
     */
    private boolean titleCentered;
    /**
     * Scratch list that onLayout refills for each gravity pass and clears at the end.
     */
    private final ArrayList<View> gravityViews = new ArrayList<View>();
    /**
     * Only its vertical bits are used, as the fallback in getVerticalGravity.
     */
    private int defaultGravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private boolean immersive;
    /**
     * 0 unless setImmersive(true). It is added above every child in layout and used as the height
     * of the cover strip in dispatchDraw.
     */
    private int statusBarHeight;
    private Paint statusBarPaint;
    private boolean drawStatusCover = true;

    public TitleBar(Context context) {
        super(context);
        init(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Shared by all constructors; attrs is not read here. Dimensions are converted from dp to
     * pixels once, at construction.
     */
    private void init(Context context, AttributeSet attrs) {
        mTitleTextColor = getResources().getColorStateList(R.color.color_common_text_primary);
        maxButtonHeight = Util.dipToPixel(context, DEFAULT_MAX_BUTTON_HEIGHT);
        contentInsetLeft = Util.dipToPixel(context, DEFAULT_CONTENTINSET);
        navPaddingLeft = Util.dipToPixel(context, DEFAULT_NAV_PADDING_LEFT);
        navPaddingRight = Util.dipToPixel(context, DEFAULT_NAV_PADDING_RIGHT);
        navPaddingTop = 0;
        navPaddingBottom = 0;
        titlePadding = 0;
        contentInsetRight = Util.dipToPixel(context, DEFAULT_CONTENTINSET);
        statusBarPaint = new Paint();
        // The same colour source is read again in onThemeChanged.
        statusBarPaint.setColor(StatusBarHelper.getStatusBarCoverColor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = statusBarHeight;
        int navWidth = 0;
        if (isChildVisible(navigationView)) {
            measureChild(navigationView, widthMeasureSpec, width, heightMeasureSpec, 0,
                    maxButtonHeight);
            navWidth += navigationView.getMeasuredWidth() + getHorizontalMargins(navigationView);
            height = Math.max(height, navigationView.getMeasuredHeight()
                    + getVerticalMargins(navigationView));
        }

        // Example: a 48 px navigation view and a 39 px inset reserve 48 px; with no navigation
        // view, 39 px is reserved.
        width += Math.max(contentInsetLeft, navWidth);

        // Measure menus
        int menuWidth = 0;
        if (!menus.isEmpty()) {
            for (View view : menus) {
                if (isChildVisible(view)) {
                    measureChild(view, widthMeasureSpec, width, heightMeasureSpec, 0,
                            maxButtonHeight);
                    menuWidth += view.getMeasuredWidth() + getHorizontalMargins(view);
                    height = Math.max(height, view.getMeasuredHeight() + getVerticalMargins(view));
                }
            }
        }
        // Same rule on the right: the menus' total width, but never less than contentInsetRight.
        width += Math.max(contentInsetRight, menuWidth);

        // A centred title is TYPE_CHILD and is measured in the loop below, as onLayout places it
        // with the gravity views.
        if (isChildVisible(titleView) && !titleCentered) {
            // The title is single-line with end ellipsis and default WRAP_CONTENT params, so it is
            // measured into whatever width remains after navigation and menus and truncates there.
            measureChild(titleView, widthMeasureSpec, width, heightMeasureSpec, 0, maxButtonHeight);
            final int titleWidth = titleView.getMeasuredWidth() + getHorizontalMargins(titleView);
            final int titleHeight = titleView.getMeasuredHeight() + getVerticalMargins(titleView);
            width += titleWidth;
            height = Math.max(height, titleHeight);
        }

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Navigation, left-title and menu views carry TYPE_MENU and were measured above. Only
            // TYPE_CHILD views are handled here: those inflated from XML, added directly with
            // addView, or the centred title.
            if (lp.viewType != LayoutParams.TYPE_CHILD) {
                continue;
            }

            if (!isChildVisible(child)) {
                continue;
            }

            measureChild(child, widthMeasureSpec, width, heightMeasureSpec, 0, maxButtonHeight);
            width += (child.getMeasuredWidth() + getHorizontalMargins(child));
            height = Math.max(height, child.getMeasuredHeight() + getVerticalMargins(child));
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        // resolveSize returns the exact size for EXACTLY, caps the content size for AT_MOST, and
        // uses the content size when UNSPECIFIED.
        final int measuredWidth = resolveSize(Math.max(width, getSuggestedMinimumWidth()),
                widthMeasureSpec);
        final int measuredHeight = resolveSize(Math.max(height, getSuggestedMinimumHeight()),
                heightMeasureSpec);

        // A collapsed bar reports zero height but keeps its resolved width.
        setMeasuredDimension(measuredWidth, isCollapsed() ? 0 : statusBarHeight + measuredHeight);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placement order matters. Navigation and title advance left, menus pull right inward, and
        // the gravity passes then fit into the gap between them. Each layoutFromLeft or
        // layoutFromRight returns the next free edge.
        final int width = getWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        int left = paddingLeft;
        int right = width - paddingRight;

        if (isChildVisible(navigationView)) {
            left = layoutFromLeft(navigationView, left, right, false);
        }

        if (isChildVisible(titleView) && !titleCentered) {
            // With no visible navigation view, isNavi is true, so the title starts at least
            // contentInsetLeft in. Example: paddingLeft 0, inset 39, leftMargin 0 gives a left
            // edge of 39.
            left = layoutFromLeft(titleView, left, right, !isChildVisible(navigationView));
        }

        if (!menus.isEmpty()) {
            boolean isFirstMenu = true;
            for (int i = 0; i < menus.size(); i++) {
                if (isChildVisible(menus.get(i))) {
                    if (isFirstMenu) {
                        isFirstMenu = false;
                        // Menu.resetMenuRightMargin is applied only to the first visible menu,
                        // which is the rightmost because menus are placed from right to left.
                        Menu.resetMenuRightMargin(menus.get(i));
                    }
                    right = layoutFromRight(menus.get(i), left, right, false);
                }
            }
        }

        // Example: width 1080, paddingRight 0 and contentInsetRight 39 cap right at 1041. left
        // becomes at least contentInsetLeft, measured from the bar's left edge.
        left = Math.max(left, contentInsetLeft);
        right = Math.min(right, width - paddingRight - contentInsetRight);
        // Children with no horizontal gravity fall back to LEFT in getHorizontalGravity, so they
        // join this pass.
        collectViewsByGravity(gravityViews, Gravity.LEFT);
        int gravLeft = gravityViews.size();
        for (int i = 0; i < gravLeft; i++) {
            left = layoutFromLeft(gravityViews.get(i), left, right, false);
        }

        collectViewsByGravity(gravityViews, Gravity.RIGHT);
        int gravRight = gravityViews.size();
        for (int i = 0; i < gravRight; i++) {
            right = layoutFromRight(gravityViews.get(i), left, right, false);
        }

        collectViewsByGravity(gravityViews, Gravity.CENTER_HORIZONTAL);
        int centerWidth = totalChildWidth(gravityViews);
        // Centres the whole group in the padded width. Example: width 1080, padding 0, group width
        // 300 gives startLeft 390 and endLeft 690. If left is 450, the group starts at 450.
        // Otherwise, if right is 600, it shifts left by 90 to start at 300. Only one of the two
        // shifts is applied.
        int startLeft = paddingLeft + (width - paddingLeft - paddingRight) / 2 - centerWidth / 2;
        int endLeft = startLeft + centerWidth;
        if (startLeft < left) {
            startLeft = left;
        } else if (endLeft > right) {
            startLeft -= endLeft - right;
        }

        int gravCenter = gravityViews.size();
        for (int i = 0; i < gravCenter; i++) {
            // Centre children are chained one after another from startLeft, in child index order.
            startLeft = layoutFromLeft(gravityViews.get(i), startLeft, right, false);
        }

        // Drops the view references so the scratch list holds nothing between passes.
        gravityViews.clear();
    }

    /**
     * Does not touch a title view that already exists; its padding was fixed at creation.
     */
    public void setTitlePadding(int padding) {
        this.titlePadding = padding;
    }

    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    public void setTitleCenter(int resId) {
        setTitleCenter(getContext().getText(resId));
    }

    public void setTitle(CharSequence title) {
        setTitleInternal(title, false);
    }

    public void setTitleCenter(CharSequence title) {
        setTitleInternal(title, true);
    }

    private void setTitleInternal(CharSequence title, boolean isCenter) {
        // An empty or null title removes the title view but keeps the instance; a later
        // non-empty title adds it back as a child, centred or not as that call asks.
        if (!TextUtils.isEmpty(title)) {
            if (titleView == null) {
                final Context context = getContext();
                titleView = new TextView(context);
                titleView.setSingleLine();
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setPadding(titlePadding, 0, titlePadding, 0);
                if (mTitleTextColor != null) {
                    titleView.setTextColor(mTitleTextColor);
                }
            }

            // A centred title becomes TYPE_CHILD with CENTER gravity and is placed by the
            // CENTER_HORIZONTAL pass. A left title goes through addChildView as TYPE_MENU.
            if (!isChildAttached(titleView)) {
                if (isCenter) {
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, Gravity.CENTER);
                    params.viewType = LayoutParams.TYPE_CHILD;
                    addView(titleView, params);
                } else {
                    addChildView(titleView);
                }
                // Placement is recorded only on attach. A title that is already attached keeps its
                // placement, so switching between left and centred takes effect only after an
                // empty title has detached it.
                titleCentered = isCenter;
            }
        } else {
            if (titleView != null && isChildAttached(titleView)) {
                removeView(titleView);
            }
        }

        if (titleView != null) {
            // Runs for empty text as well, so a detached title view also holds the cleared text.
            titleView.setText(title);
        }

        this.title = title;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setStatusBarColor(int color) {
        statusBarPaint.setColor(color);
    }

    /**
     * The size is taken in dp here, while the initial size is 17 sp.
     */
    public void setTitleSize(float size) {
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    public void setFakeBoldText(boolean fakeBoldText) {
        if (titleView != null) {
            titleView.getPaint().setFakeBoldText(fakeBoldText);
        }
    }

    /**
     * Stores the colour as a ColorStateList so that a title view created later uses it too.
     */
    public void setTitleColor(@ColorInt int color) {
        mTitleTextColor = ColorStateList.valueOf(color);
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    /**
     * Tints everything on the bar with one colour. The stored icon drawable gets SRC_ATOP, the
     * navigation view gets an image filter or text colour, then the title, then each menu view by
     * type. TextView is checked first, so a menu view that is both a TextView and an ITitlebarMenu
     * only gets its text colour set.
     */
    public void setColorFilter(@ColorInt int color) {
        if (navigationIcon != null) {
            // navigationIcon is set only by setNavigationIcon(int); the default icon is reached
            // through the ImageView filter below.
            navigationIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if (navigationView instanceof ImageView) {
            ((ImageView) navigationView).setColorFilter(color);
        }

        setTitleColor(color);
        if (navigationView instanceof ImageView) {
            ((ImageView) navigationView).setColorFilter(color);
        } else if (navigationView instanceof TextView) {
            ((TextView) navigationView).setTextColor(color);
        }
        setTitleColor(color);

        if (getMenu() != null && getMenu().size() > 0) {
            for (int i = 0; i < getMenu().size(); i++) {
                View view = getMenu().get(i);

                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(color);
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(color);
                } else if (view instanceof ITitlebarMenu) {
                    ((ITitlebarMenu) view).setColorFilter(color);
                }

            }
        }
    }

    public void setTitleColor(ColorStateList color) {
        mTitleTextColor = color;
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    /**
     * padding1 is the left padding and padding2 the right; they are used only for navigation views
     * created afterwards.
     */
    public void setNavHorizontalPadding(int padding1, int padding2) {
        navPaddingLeft = padding1;
        navPaddingRight = padding2;
    }

    public void setNavVerticalPadding(int padding1, int padding2) {
        navPaddingTop = padding1;
        navPaddingBottom = padding2;
    }

    public void setNavigationIconDefault() {
        // The default drawable is passed on without being stored in navigationIcon.
        setNavigationIconInternal(getContext().getResources().getDrawable(
                R.drawable.titlebar_navi_back_icon));
    }

    public void setNavigationIcon(int resId) {
        navigationIcon = getContext().getResources().getDrawable(resId);
        setNavigationIconInternal(navigationIcon);
    }

    private void setNavigationIconInternal(Drawable icon) {
        if (icon != null) {
            // A text navigation view set before by setNavigationText is replaced by an image one.
            if (!(navigationView instanceof ImageView)) {
                if (navigationView != null && isChildAttached(navigationView)) {
                    removeView(navigationView);
                }
                navigationView = new ImageView(getContext());
                LayoutParams lp = generateDefaultLayoutParams();
                // START carries no vertical bits, so getChildTop falls back to centring the view
                // vertically.
                lp.gravity = Gravity.START;
                navigationView.setLayoutParams(lp);
                navigationView.setPadding(navPaddingLeft, navPaddingTop, navPaddingRight,
                        navPaddingBottom);

                if (!isChildAttached(navigationView)) {
                    // Attached as TYPE_MENU so that only the dedicated navigation path in measure
                    // and layout places it.
                    addChildView(navigationView);
                }
            }
        } else {
            if (navigationView != null && isChildAttached(navigationView)) {
                removeView(navigationView);
            }
        }
        // The cast holds with an icon, which replaces a text navigation view above.
        if (navigationView != null) {
            ((ImageView) navigationView).setImageDrawable(icon);
        }
    }

    /**
     * textSize goes to TextView.setTextSize(float), which reads it in sp; textColor is a colour
     * int.
     */
    public void setNavigationText(Typeface face, String text, int textSize, int textColor) {
        // A text navigation view is kept and updated; an image one from setNavigationIcon is
        // replaced by a text one.
        if (!(navigationView instanceof TextView)) {
            if (navigationView != null && isChildAttached(navigationView)) {
                removeView(navigationView);
            }
            navigationView = new TextView(getContext());
            LayoutParams lp = generateDefaultLayoutParams();
            // Default params give START|CENTER_VERTICAL gravity and WRAP_CONTENT size.
            navigationView.setLayoutParams(lp);
            ((TextView) navigationView).setGravity(Gravity.CENTER);
            navigationView.setPadding(navPaddingLeft, navPaddingTop, navPaddingRight,
                    navPaddingBottom);

            if (!isChildAttached(navigationView)) {
                addChildView(navigationView);
            }
        }
        if (navigationView != null) {
            ((TextView) navigationView).setTypeface(face);
            ((TextView) navigationView).setText(text);
            ((TextView) navigationView).setTextColor(textColor);
            ((TextView) navigationView).setTextSize(textSize);
        }
    }

    public View getNavigation() {
        return navigationView;
    }

    public View getNavigationView() {
        return navigationView;
    }

    /**
     * Returns null when the navigation view is a TextView or absent; a detached ImageView still
     * yields its drawable.
     */
    public Drawable getNavigationIcon() {
        return navigationView != null && navigationView instanceof ImageView ? ((ImageView) navigationView)
                .getDrawable() : null;
    }

    /**
     * Does nothing before setNavigationIcon or setNavigationText has created a view. The listener
     * also stays on the old view when a later call replaces it, so set it after the navigation
     * view's type is final. A null listener also clears the background.
     */
    public void setNavigationOnClickListener(OnClickListener listener) {
        if (navigationView != null) {
            navigationView.setOnClickListener(listener);
            if (listener == null) {
                navigationView.setBackgroundResource(0);
            }
        }
    }

    /**
     * Unlike setTitleOnClickListener, a null listener leaves the background as it is.
     */
    public void setTitleOnClickListenerWithoutWaterWave(OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
            if (listener == null) {
                titleView.setBackgroundResource(0);
            }
        }
    }

    public boolean isHasShownMenus() {
        for (View view : menus) {
            // isChildVisible lets INVISIBLE views through; the extra check limits the result to
            // fully VISIBLE menus.
            if (isChildVisible(view) && view.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The context reference is given to the menu before attachMenu asks it for its view.
     */
    public void addMenu(Menu menu) {
        if (menu != null) {
            menu.setContextRef(getContext());
            attachMenu(menu);
        }
    }

    public void removeMenu(Menu menu) {
        if (menu != null) {
            // The menu view is dropped from the menu list and from this bar's children.
            if (menus.contains(menu.getMenuView())) {
                menus.remove(menu.getMenuView());
                removeView(menu.getMenuView());
            }
        }
        // Requests layout even when the menu was null or not attached.
        requestLayout();
    }

    public void setContentInsetLeft(int contentInsetLeft) {
        this.contentInsetLeft = contentInsetLeft;
    }

    public void setContentInsetRight(int contentInsetRight) {
        this.contentInsetRight = contentInsetRight;
    }

    /**
     * Reads the status-bar height at call time and does not request layout, so call it before the
     * bar is measured or follow it with requestLayout.
     */
    public void setImmersive(boolean enable) {
        immersive = enable;
        if (immersive) {
            statusBarHeight = Util.getStatusBarHeight();
        } else {
            statusBarHeight = 0;
        }
    }

    /**
     * Reuses the child's params when they are already TitleBar.LayoutParams; otherwise they are
     * converted. The instance is then marked with the given type.
     */
    private void addChildView(View child) {
        addChildViewWithType(child, LayoutParams.TYPE_MENU);
    }

    private void attachMenu(Menu menu) {
        attachMenuWithType(menu, LayoutParams.TYPE_MENU);
    }

    private void addChildViewWithType(View child, int viewType) {
        final ViewGroup.LayoutParams vlp = child.getLayoutParams();
        LayoutParams lp;
        if (vlp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(vlp)) {
            lp = generateLayoutParams(vlp);
        } else {
            lp = (LayoutParams) vlp;
        }
        lp.viewType = viewType;
        addView(child, lp);
    }

    private void attachMenuWithType(Menu menu, int viewType) {
        View child = menu.getMenuView();
        // A menu whose view is already attached is skipped, so adding it twice creates no
        // duplicate entry in menus.
        if (child != null && !isChildAttached(child)) {
            final ViewGroup.LayoutParams vlp = child.getLayoutParams();
            LayoutParams lp;
            if (vlp == null) {
                lp = generateDefaultLayoutParams();
            } else if (!checkLayoutParams(vlp)) {
                lp = generateLayoutParams(vlp);
            } else {
                lp = (LayoutParams) vlp;
            }
            lp.viewType = viewType;
            // Only non-zero menu margins override, so a zero keeps the margin already on the
            // view's params.
            if (menu.getLeftMargin() != 0) {
                lp.leftMargin = menu.getLeftMargin();
            }
            if (menu.getRightMargin() != 0) {
                lp.rightMargin = menu.getRightMargin();
            }
            if (menu.getTopMargin() != 0) {
                lp.topMargin = menu.getTopMargin();
            }
            if (menu.getBottomMargin() != 0) {
                lp.bottomMargin = menu.getBottomMargin();
            }
            addView(child, lp);
            menus.add(child);
        }
    }

    /**
     * Returns the live list; changes made through it bypass attachMenuWithType and removeView.
     */
    public ArrayList<View> getMenu() {
        return menus;
    }

    private boolean isChildAttached(View child) {
        return child != null && child.getParent() == this;
    }

    private boolean isChildVisible(View child) {
        return child != null && child.getParent() == this && child.getVisibility() != GONE;
    }

    /**
     * Heights are always forced to EXACTLY. Example: parent AT_MOST 200, cap 240 and WRAP_CONTENT
     * give an EXACTLY 200 spec. An UNSPECIFIED parent gives EXACTLY 240. Only an EXACTLY child
     * spec keeps its own size.
     */
    private void measureChild(View child, int parentWidthSpec, int widthUsed,
            int parentHeightSpec, int heightUsed, int heightConstraint) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthSpec = getChildMeasureSpec(
                parentWidthSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed,
                lp.width);
        final int childHeightSpec = getChildMeasureSpec(
                parentHeightSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed,
                lp.height);
        final int childHeightMode = MeasureSpec.getMode(childHeightSpec);

        int childHeight = childHeightSpec;
        if (childHeightMode != MeasureSpec.EXACTLY) {
            final int maxHeight = childHeightMode == MeasureSpec.UNSPECIFIED ? heightConstraint
                    : Math.min(MeasureSpec.getSize(childHeightSpec), heightConstraint);
            childHeight = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        }

        child.measure(childWidthSpec, childHeight);
    }

    /**
     * Clears the list first, then keeps visible TYPE_CHILD children whose masked horizontal
     * gravity matches, in child index order. START and END mask to LEFT and RIGHT.
     */
    private void collectViewsByGravity(List<View> views, int gravity) {
        final int childCount = getChildCount();

        views.clear();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.viewType == LayoutParams.TYPE_CHILD && isChildVisible(child)
                    && getHorizontalGravity(lp.gravity) == gravity) {
                views.add(child);
            }
        }
    }

    private int totalChildWidth(List<View> views) {
        int width = 0;

        final int count = views.size();
        for (int i = 0; i < count; i++) {
            final View v = views.get(i);
            final LayoutParams lp = (LayoutParams) v.getLayoutParams();
            final int l = lp.leftMargin;
            final int r = lp.rightMargin;
            // Negative margins count as zero, so they never shrink the centre group's width.
            final int leftMargin = Math.max(0, l);
            final int rightMargin = Math.max(0, r);
            width += leftMargin + v.getMeasuredWidth() + rightMargin;
        }
        return width;
    }

    /**
     * Example: left 0, leftMargin 10, width 100, right 1000 gives edges 10 and 110, and returns
     * 120 as the next left. If the child would reach past right, its right edge is cut to right
     * minus its rightMargin, but the return value still uses the full measured width.
     */
    private int layoutFromLeft(View child, int left, int right, boolean isNavi) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        final int l = isNavi ? left + Math.max(contentInsetLeft, lp.leftMargin) : left
                + lp.leftMargin;
        final int t = getChildTop(child);
        final int childWidth = child.getMeasuredWidth();
        final int r = l + childWidth >= right ? right - lp.rightMargin : l + childWidth;
        final int b = t + child.getMeasuredHeight();
        child.layout(l, statusBarHeight + t, r, b + statusBarHeight);
        return l + lp.rightMargin + childWidth;
    }

    /**
     * Mirror of layoutFromLeft. Example: right 1000, rightMargin 10, width 100 gives edges 890 and
     * 990, and returns 880 as the next right. The left edge is held at left plus leftMargin if the
     * child would cross it.
     */
    private int layoutFromRight(View child, int left, int right, boolean isNavi) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        final int r = isNavi ? right - Math.max(contentInsetRight, lp.rightMargin) : right
                - lp.rightMargin;
        final int t = getChildTop(child);
        final int childWidth = child.getMeasuredWidth();

        final int l = r - childWidth < left ? left + lp.leftMargin : r - childWidth;
        final int b = t + child.getMeasuredHeight();
        child.layout(l, statusBarHeight + t, r, b + statusBarHeight);
        return r - lp.leftMargin - childWidth;
    }

    /**
     * Returns a top offset within the area below the status bar; callers add statusBarHeight.
     * getHeight includes that strip, so the BOTTOM case subtracts it.
     */
    private int getChildTop(View child) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        final int childHeight = child.getMeasuredHeight();
        final int height = getHeight();
        int childTop;
        switch (getVerticalGravity(lp.gravity)) {
            case Gravity.TOP:
                childTop = getPaddingTop();
                break;

            case Gravity.BOTTOM:
                childTop = getHeight() - getPaddingBottom() - childHeight - lp.bottomMargin
                        - statusBarHeight;
                break;

            case Gravity.CENTER_VERTICAL:
            default:
                final int paddingTop = getPaddingTop();
                final int paddingBottom = getPaddingBottom();

                // Example: height 144 and child 100 give space 144 and spaceAbove 22. A topMargin
                // of 30 raises spaceAbove to 30. Otherwise spaceBelow is 22, and a bottomMargin of
                // 40 lowers spaceAbove by 18 to 4, never below 0.
                final int height2 = height - statusBarHeight;
                final int space = height2 - paddingTop - paddingBottom;
                int spaceAbove = (space - childHeight) / 2;
                if (spaceAbove < lp.topMargin) {
                    spaceAbove = lp.topMargin;
                } else {
                    final int spaceBelow = height2 - paddingBottom - childHeight - spaceAbove
                            - paddingTop;
                    if (spaceBelow < lp.bottomMargin) {
                        spaceAbove = Math.max(0, spaceAbove - (lp.bottomMargin - spaceBelow));
                    }
                }
                childTop = paddingTop + spaceAbove;
                break;
        }
        return childTop;
    }

    /**
     * Gravity with no vertical bits, such as 0 or START, resolves to defaultGravity's
     * CENTER_VERTICAL.
     */
    private int getVerticalGravity(int gravity) {
        final int vgrav = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (vgrav) {
            case Gravity.TOP:
            case Gravity.BOTTOM:
            case Gravity.CENTER_VERTICAL:
                return vgrav;

            default:
                return defaultGravity & Gravity.VERTICAL_GRAVITY_MASK;
        }
    }

    @SuppressLint("RtlHardcoded")
    private int getHorizontalGravity(int gravity) {
        final int hgrav = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (hgrav) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.CENTER_HORIZONTAL:
                return hgrav;
            default:
                return Gravity.LEFT;
        }
    }

    private int getHorizontalMargins(View v) {
        MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        return lp.leftMargin + lp.rightMargin;
    }

    private int getVerticalMargins(View v) {
        MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        return lp.topMargin + lp.bottomMargin;
    }

    /**
     * Uses measured sizes from the current pass, so it is called only after all children are
     * measured. A collapsible bar with no visible child that has a non-zero size measures to zero
     * height.
     */
    private boolean isCollapsed() {
        if (collapsible) {
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (isChildVisible(child) && child.getMeasuredWidth() > 0
                        && child.getMeasuredHeight() > 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }

    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected TitleBar.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams ? new LayoutParams((TitleBar.LayoutParams) p)
                : p instanceof MarginLayoutParams ? new LayoutParams(
                        (MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Params inflated from XML default to TYPE_CHILD, so those children are placed by their
        // gravity.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only TitleBar.LayoutParams pass, so addView converts any other params through
        // generateLayoutParams.
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    /**
     * Adds the placement type and a gravity to margin params. TYPE_CHILD views are measured in the
     * general loop and placed by gravity; TYPE_MENU views are handled by the navigation, title or
     * menu paths.
     */
    public static class LayoutParams extends MarginLayoutParams {

        static final int TYPE_CHILD = 0;

        static final int TYPE_MENU = 1;

        int viewType = TYPE_CHILD;

        public int gravity = 0;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            final TypedArray a = c.obtainStyledAttributes(attrs,
                    AppResources.ItemLineViewStyleable.LAYOUT_ATTRS);
            // Gravity is the first attribute of the styled array, 0 when absent.
            gravity = a.getInt(0, 0);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            // Gravity stays 0 here, so placement uses the fallbacks in getVerticalGravity and
            // getHorizontalGravity.
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);

            copyMarginsFalse(source);
        }

        public LayoutParams(int gravity) {
            // Height is MATCH_PARENT, which measureChild still turns into an EXACTLY spec within
            // maxButtonHeight.
            this(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity);
        }

        void copyMarginsFalse(MarginLayoutParams source) {
            leftMargin = source.leftMargin;
            topMargin = source.topMargin;
            rightMargin = source.rightMargin;
            bottomMargin = source.bottomMargin;
        }
    }

    @Override
    public void onThemeChanged(boolean isForceChange) {
        statusBarPaint.setColor(StatusBarHelper.getStatusBarCoverColor());
        setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_title_color));
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The cover is drawn after the children so it paints over anything in the status-bar
        // strip. It needs immersive mode, drawStatusCover, and StatusBarHelper's mode check.
        super.dispatchDraw(canvas);
        if (drawStatusCover && immersive
                && StatusBarHelper.isNoSupportOrNubiaMode()) {
            canvas.drawRect(0, 0, getRight(), statusBarHeight, statusBarPaint);
        }
    }

    /**
     * 是否绘制statusBar的蒙层
     * 
     * @param enable
     */
    public void enableDrawStatusCover(boolean enable) {
        drawStatusCover = enable;
        // Redraws so that dispatchDraw adds or drops the cover right away.
        invalidate();
    }

}
