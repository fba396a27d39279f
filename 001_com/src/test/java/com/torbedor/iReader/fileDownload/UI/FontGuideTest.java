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
    public void guideShownOnceThenNotAgain() throws Exception {
        SPHelperTemp.getInstance().setBoolean(GuideHelper.GUIDE_EPUB_FONT_KEY, false);

        ViewGroup root = open();
        assertEquals(screenChildren + 1, root.getChildCount());
        View guide = root.getChildAt(screenChildren);
        assertTrue(guide.isShown());
        guide.performClick();
        assertNull(guide.getParent());

        assertEquals(screenChildren, open().getChildCount());
    }

    /** The children of the screen's root before the guide's delay. */
    private int screenChildren;

    /** Opens the font screen and waits past the guide's delay. */
    private ViewGroup open() throws Exception {
        ActivityAllFont activity = Robolectric.buildActivity(ActivityAllFont.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rl_root);
        screenChildren = root.getChildCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        java.lang.reflect.Field rf = ActivityAllFont.class.getDeclaredField("rootLayout"); rf.setAccessible(true); ViewGroup rl = (ViewGroup) rf.get(activity); System.out.println("DBG same=" + (rl == root) + " rl=" + rl.getChildCount() + " p=" + rl.getParent() + " n=" + root.getChildCount() + " before=" + screenChildren + " sp=" + SPHelperTemp.getInstance().getBoolean(GuideHelper.GUIDE_EPUB_FONT_KEY, false) + " fin=" + activity.isFinishing());
        return root;
    }
}
