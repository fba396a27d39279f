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
        SPHelperTemp.getInstance().setBoolean(GuideHelper.GUIDE_EPUB_FONT_KEY, false);

        ViewGroup root = open();
        View guide = root.getChildAt(root.getChildCount() - 1);
        assertTrue(guide.isShown());
        assertTrue(root.getChildCount() > laidOutChildren);
        guide.performClick();
        assertNull(guide.getParent());

        ViewGroup again = open();
        assertEquals(laidOutChildren, again.getChildCount());
    }

    private int laidOutChildren;

    /** Opens the font screen and waits past the guide's delay. */
    private ViewGroup open() {
        ActivityAllFont activity = Robolectric.buildActivity(ActivityAllFont.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rl_root);
        if (laidOutChildren == 0) {
            laidOutChildren = root.getChildCount();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return root;
    }
}
