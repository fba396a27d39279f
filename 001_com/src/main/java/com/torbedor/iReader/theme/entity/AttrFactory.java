/*
 * Decides which attribute names can be themed and turns a supported name with a resource id into a
 * SkinAttr. It records that resource's type name, which later chooses between color and drawable
 * handling.
 */
package com.torbedor.iReader.theme.entity;

import android.content.Context;

/**
 * Builds the SkinAttr for a themeable attribute name.
 */
public class AttrFactory {

    /**
     * Colors, backgrounds, images and the control tint are always themeable; sizes and top and
     * bottom padding only for views that enable dynamic dimensions.
     */
    public static boolean isSupportedAttr(String attrName, boolean isDyncDimen) {
        if ("textColor".equals(attrName) || "background".equals(attrName) || "src".equals(attrName)
                || "colorControlActivated".equals(attrName)) {
            return true;
        }
        // Example: "paddingTop" with isDyncDimen false gives false, and "textColor" gives true
        // either way.
        return isDyncDimen && ("layout_width".equals(attrName) || "layout_height".equals(attrName)
                || "paddingTop".equals(attrName) || "paddingBottom".equals(attrName));
    }

    /**
     * Null for an unknown attribute. Throws Resources.NotFoundException for an unknown id.
     */
    public static SkinAttr get(Context context, String attrName, int id) {
        // Passing true here always accepts the dimension attributes. The two dync attributes are
        // accepted only by this method, never by isSupportedAttr.
        if (!isSupportedAttr(attrName, true) && !"dyncVisible".equals(attrName) && !"dyncBackground".equals(attrName)) {
            return null;
        }
        SkinAttr attr = new SkinAttr();
        attr.attrName = attrName;
        attr.attrValueRefId = id;
        // For a color resource id this is "color", which makes isColor true later.
        attr.attrValueTypeName = context.getResources().getResourceTypeName(id);
        return attr;
    }
}
