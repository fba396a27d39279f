/*
 * Adds nothing of its own: both constructors pass straight to ImageView_EX_TH, so all behaviour
 * comes from that class.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Skin-aware image of the reader menus: the themed ImageView under the name their layouts use.
 */
public class ImageView_TH extends ImageView_EX_TH {

    public ImageView_TH(Context context) {
        super(context);
    }

    public ImageView_TH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
