/*
 * Passes its content view to the shared popup base and adds only a guideType field that callers
 * set and read.
 */
package com.torbedor.iReader.guide;

import android.view.View;

/**
 * A guide shown over the screen, with the translucent background of every guide.
 */
public class GuidePopup extends GuidePopupBase {

    /** Which guide is shown (GuideManager.getGuideType reports it while showing). */
    public int guideType;

    public GuidePopup(View contentView) {
        super(contentView);
    }
}
