/*
 * Has only the Context constructor, so it can be created from code but not inflated from XML.
 */
package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The ad area of the welcome screen, holding the ad container above the slogan strip.
 */
public class AdViewGroup extends RelativeLayout {

    public AdViewGroup(Context context) {
        super(context);
    }
}
