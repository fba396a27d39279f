/*
 * Holds shared timing and size values for the voice guide. The dp sizes are converted to pixels
 * once, when the class is first initialised, using the application context. VOICE_INSET and
 * VOICE_SIZE are plain unconverted numbers.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class VoiceGuideConstants {
    public static final long ANIM_DURATION = 400;

    public static final int SPEAKER_WIDTH_PX = Util.dipToPixelRounded(APP.getAppContext(), 14);
    public static final int SPEAKER_HEIGHT_PX = Util.dipToPixelRounded(APP.getAppContext(), 9);
    /**
     * Gaps between the cells of the channel grids.
     */
    public static final int HORIZONTAL_SPACING = Util.dipToPixelRounded(APP.getAppContext(), 10);
    public static final int VERTICAL_SPACING = Util.dipToPixelRounded(APP.getAppContext(), 10);
    public static final int VOICE_INSET = 2;
    public static final int VOICE_SIZE = 4;
}
