/*
 * Holds one view attribute, its resource id and the resource type, and applies it to a view by
 * reading the resource from ThemeManager. Text color, background, image source, button tint, size,
 * top and bottom padding, visibility and a string color are handled. An attribute that does not
 * fit the view's type is ignored. Missing resources or bad values are printed and swallowed.
 */
package com.torbedor.iReader.theme.entity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * One themeable attribute of a view: the attribute name and the host resource it refers to.
 * Applying it reads the resource through the ThemeManager, so the current skin wins over the host.
 */
public class SkinAttr {

    public String attrName;
    public int attrValueRefId;
    /**
     * Resource type of the reference ("color", "drawable", "dimen", ...).
     */
    public String attrValueTypeName;
    /**
     * Stored with the attribute, but apply does not read it.
     */
    public int themeMode;

    public boolean isColor() {
        return "color".equals(attrValueTypeName);
    }

    public boolean isDimen() {
        // These are the same four names as AttrFactory's dynamic-dimension list. Both lists must
        // change together.
        return "layout_width".equals(attrName) || "layout_height".equals(attrName)
                || "paddingTop".equals(attrName) || "paddingBottom".equals(attrName);
    }

    public void apply(View view) {
        ThemeManager mgr = ThemeManager.getInstance();
        try {
            if ("textColor".equals(attrName)) {
                // A textColor on a view that is not a TextView is skipped silently, and src and
                // the tint follow the same rule.
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(mgr.getColorStateList(attrValueRefId));
                }
            } else if ("background".equals(attrName)) {
                // A color resource becomes a plain background color. Any other type is loaded as a
                // drawable.
                if (isColor()) {
                    view.setBackgroundColor(mgr.getColor(attrValueRefId));
                } else {
                    view.setBackgroundDrawable(mgr.getDrawable(attrValueRefId));
                }
            } else if ("src".equals(attrName)) {
                if (view instanceof ImageView) {
                    if (isColor()) {
                        ((ImageView) view).setImageDrawable(new android.graphics.drawable.ColorDrawable(mgr.getColor(attrValueRefId)));
                    } else {
                        ((ImageView) view).setImageDrawable(mgr.getDrawable(attrValueRefId));
                    }
                }
            } else if ("colorControlActivated".equals(attrName)) {
                if (view instanceof CompoundButton) {
                    ColorStateList tint = mgr.getColorStateList(attrValueRefId);
                    ((CompoundButton) view).setButtonTintList(tint);
                }
            } else if ("layout_width".equals(attrName) || "layout_height".equals(attrName)) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    // getDimensionPixelSize rounds the dimension to whole pixels.
                    int size = mgr.getDimensionPixelSize(attrValueRefId);
                    if ("layout_width".equals(attrName)) {
                        lp.width = size;
                    } else {
                        lp.height = size;
                    }
                    // Setting the changed params again makes the view lay itself out anew.
                    view.setLayoutParams(lp);
                }
            } else if ("paddingTop".equals(attrName)) {
                // Only the top padding is replaced. The other three keep their current values.
                view.setPadding(view.getPaddingLeft(), mgr.getDimensionPixelSize(attrValueRefId), view.getPaddingRight(), view.getPaddingBottom());
            } else if ("paddingBottom".equals(attrName)) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), mgr.getDimensionPixelSize(attrValueRefId));
            } else if ("dyncVisible".equals(attrName)) {
                int visible = mgr.getInteger(attrValueRefId);
                // An integer outside View.VISIBLE, INVISIBLE and GONE is ignored, so the
                // visibility stays unchanged.
                if (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE) {
                    view.setVisibility(visible);
                }
            } else if ("dyncBackground".equals(attrName)) {
                // The string resource is parsed as a color such as "#FF0000". A bad string throws
                // IllegalArgumentException, which is caught below.
                view.setBackgroundColor(Color.parseColor(mgr.getString(attrValueRefId)));
            }
        } catch (Resources.NotFoundException e) {
            // Both failures are printed and swallowed. The view keeps its old value, and
            // SkinItem's loop goes on with the item's other attributes.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
