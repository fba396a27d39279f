/*
 * Gives layouts a second class name for FixedSizeImageView; its one constructor passes context and
 * attributes straight up and adds nothing.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The name layouts use for a {@link FixedSizeImageView}.
 */
public class FixedImageView extends FixedSizeImageView {

    public FixedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
