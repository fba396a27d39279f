/*
 * Holds a global tint colour and background colour and applies them to views and drawables, and
 * also provides named theme colours and builders for rounded stroke backgrounds. Both colours
 * start as NO_COLOR (0). Every tint and background helper except tintTextWithAlpha does nothing
 * while its colour is 0, so callers set the colour first and resetColors switches theming off
 * again. Alpha scaling multiplies a colour's existing alpha instead of replacing it.
 */
package app.reader.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

public class ThemeColors {

    public static final int TEXT_GRAY_COLOR = 0xff8b572a;

    public static final int THEME_BG1_COLOR = 0xff3a3131;
    public static final int THEME_BG2_COLOR = 0xfff5f4f0;

    public static final int THEME_BG3_COLOR = 0xff022535;

    public static final int PAGER_COLOR = 0xffefd6c0;


    /**
     * Zero means unset, so a tint of fully transparent black cannot be told apart from having no
     * tint.
     */
    public static final int NO_COLOR = 0;

    public static final int ACCENT_COLOR_A = 0xffc9a482;

    public static final int ACCENT_COLOR_B = 0xff653c61;

    /**
     * Unlike the other colours this one is not fully opaque; its alpha byte is 0xf5.
     */
    public static final int YEJIAN_COLOR = 0xf5181922;

    public static final int HUYAN_COLOR = 0xffcce8cf;

    public static final int TEXT_GRAY_ALT_COLOR = 0xff8b572a;

    public static final int MUTED_COLOR = 0xffbababd;

    public static final int DARK_GRAY_COLOR = 0xff788593;

    /**
     * These are plain static fields read by every helper below, so a value set on one screen stays
     * in effect until it is changed or reset.
     */
    public static int tintColor = NO_COLOR;
    public static int backgroundColor = NO_COLOR;

    public static void resetColors() {
        tintColor = NO_COLOR;
        backgroundColor = NO_COLOR;
    }

    /**
     * String equality is tested on the literal, so a null key or an unrecognised key falls back to
     * the read_menu_bg resource colour.
     */
    public static int getThemeColor(String useTheme) {
        if ("theme_pager".equals(useTheme)) {
            return PAGER_COLOR;
        } else if ("theme_bg2".equals(useTheme)) {
            return THEME_BG2_COLOR;
        } else if ("theme_bg1".equals(useTheme)) {
            return THEME_BG1_COLOR;
        } else if ("theme_bg_huyan".equals(useTheme)) {
            return HUYAN_COLOR;
        } else if ("theme_bg_yejian7".equals(useTheme)) {
            return YEJIAN_COLOR;
        } else if ("theme_bg3".equals(useTheme)) {
            return THEME_BG3_COLOR;
        }
        return APP.getResources().getColor(R.color.read_menu_bg);
    }

    public static void tintImageView(ImageView imageView) {
        if (tintColor != 0 && imageView != null) {
            // The image view's drawable is tinted in place and the returned drawable is ignored.
            tintDrawable(imageView.getDrawable());
        }
    }

    public static Drawable tintDrawable(Drawable drawable) {
        if (tintColor != 0 && drawable != null) {
            // mutate gives this drawable its own state, so the SRC_IN filter does not recolour
            // other drawables loaded from the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    public static void tintDrawableWithAlpha(Drawable drawable, float alpha) {
        if (tintColor != 0 && drawable != null) {
            // The filter is set on the drawable as passed, without mutate, using SRC_ATOP with the
            // alpha-scaled tint.
            drawable.setColorFilter(applyAlpha(tintColor, alpha), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void tintTextView(TextView textView) {
        if (tintColor != 0 && textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    public static void tintTextWithAlpha(TextView textView, int defaultColor, float alpha) {
        // Unlike the other helpers this always sets a colour, falling back to defaultColor when no
        // tint is set; textView must not be null.
        if (tintColor == 0) {
            textView.setTextColor(applyAlpha(defaultColor, alpha));
        } else {
            textView.setTextColor(applyAlpha(tintColor, alpha));
        }
    }

    public static void setViewBackground(View view) {
        if (backgroundColor != 0 && view != null) {
            view.setBackgroundColor(backgroundColor);
        }
    }

    public static void setViewBackgroundWithAlpha(View view, float alpha) {
        if (backgroundColor != 0 && view != null) {
            view.setBackgroundColor(applyAlpha(backgroundColor, alpha));
        }
    }

    public static void setSelectedBackground(View view) {
        if (tintColor != 0 && view != null) {
            // The selected state gets an accent-text stroke at the selected stroke width. The
            // normal state gets a 2-pixel stroke in the tint at quarter alpha. Both use a
            // transparent fill and the dp_16 corner radius.
            view.setBackgroundDrawable(ThemeColors.createSelectorDrawable(NO_COLOR,
                    APP.getResources().getColor(R.color.color_common_text_accent),
                    applyAlpha(tintColor, 0.25f),
                    APP.getResources().getDimensionPixelSize(R.dimen.shape_selected_stroke_width),
                    2,
                    APP.getResources().getDimensionPixelSize(R.dimen.dp_16)));
        }
    }

    /**
     * The existing alpha is scaled and RGB is kept. For example, 0xff8b572a with 0.25 gives alpha
     * (int)(255 * 0.25) = 63, which is 0x3f8b572a.
     */
    public static int applyAlpha(int color, float alpha) {
        return Color.argb((int) ((float) Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void setStrokeBackground(View view, int normalStrokeColor) {
        if (tintColor != 0 && view != null) {
            // Uses a transparent fill with a 2-pixel stroke in the given colour. The colour is
            // taken from the argument, not from the tint, though the call only happens while a
            // tint is set.
            view.setBackgroundDrawable(ThemeColors.createStrokeDrawable(NO_COLOR,
                    normalStrokeColor,
                    2,
                    APP.getResources().getDimensionPixelSize(R.dimen.dp_16)));
        }
    }

    /**
     * 创建带描边的圆角背景
     *
     * @return 自定义背景样式
     */
    public static Drawable createStrokeDrawable(int solidColor,
                                                int normalStrokeColor,
                                                int normalStrokeWidth,
                                                float radius) {
        // 一般背景样式
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(solidColor); // 背景色
        // The stroke width is in pixels, and so is the radius; callers pass dimension pixel sizes
        // for it.
        normalDrawable.setStroke(normalStrokeWidth, normalStrokeColor);
        normalDrawable.setCornerRadius(radius);
        return normalDrawable;
    }

    /**
     * 封装 StateListDrawable 创建方法
     *
     * @return 自定义背景样式
     */
    public static Drawable createSelectorDrawable(int solidColor,
                                                  int selectedStrokeColor, int normalStrokeColor,
                                                  int selectedStrokeWidth, int normalStrokeWidth,
                                                  float radius) {
        // 选择状态背景样式
        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setColor(solidColor); // 背景色
        selectedDrawable.setStroke(selectedStrokeWidth, selectedStrokeColor);
        selectedDrawable.setCornerRadius(radius);

        // 一般背景样式
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(solidColor); // 背景色
        normalDrawable.setStroke(normalStrokeWidth, normalStrokeColor);
        normalDrawable.setCornerRadius(radius);

        // 使用 StateListDrawable 封装 selector 标签所表达的信息
        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable picks the first state set that matches, and the empty set matches
        // everything. The selected entry must therefore come first, or the selected look would
        // never show.
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateDrawable.addState(new int[]{}, normalDrawable);
        return stateDrawable;
    }
}
