/*
 * Shows that the guide over the font screen follows a stored flag. With GUIDE_EPUB_FONT_KEY
 * cleared, the first opening adds the guide as the root's last child, and a click removes it from
 * its parent. A second opening then has one child fewer.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.guide.GuideHelper;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The font screen's guide to the fonts of EPUB books is shown on the first visit only.
 */
@RunWith(RobolectricTestRunner.class)
public class FontGuideTest {

    @Test
    public void guideShownOnceThenNotAgain() {
        // Clearing the flag makes this a first visit, whatever earlier tests stored.
        SPHelperTemp.getInstance().setBoolean(GuideHelper.GUIDE_EPUB_FONT_KEY, false);

        ViewGroup first = open();
        int withGuide = first.getChildCount();
        View guide = first.getChildAt(withGuide - 1);
        assertTrue(guide.isShown());
        guide.performClick();
        assertNull(guide.getParent());

        // A new activity reads the stored state again; without the guide, its root has exactly one
        // child fewer than the first one had.
        assertEquals(withGuide - 1, open().getChildCount());
    }

    /** Opens the font screen and waits past the guide's delay; gives the screen's root. */
    private static ViewGroup open() {
        ActivityAllFont activity = Robolectric.buildActivity(ActivityAllFont.class).setup().get();
        // 1.5 s of looper time is past the guide's delay, so the guide has been added by the time
        // the root is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return (ViewGroup) activity.findViewById(R.id.rl_root);
    }
}
