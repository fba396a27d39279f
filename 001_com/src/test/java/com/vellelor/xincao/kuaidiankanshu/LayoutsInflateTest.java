/*
 * Inflates every layout in R.layout under Robolectric into a throwaway parent, then fails with one
 * message that lists each layout whose inflation threw, along with its root cause.
 */
package com.vellelor.xincao.kuaidiankanshu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefConfig;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PreferenceStyle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    /** Every layout inflates: each view class it names exists and builds from its attributes. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Set before inflating so that attributes a layout takes from the theme resolve against
        // AppTheme.
        activity.setTheme(R.style.AppTheme);
        // SelectCategoryPresenter sets these up before its fragment inflates the category layout.
        PrefConfig.initLayoutMetrics();
        PreferenceStyle.init();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<String>();
        for (Field f : R.layout.class.getFields()) {
            try {
                // The parent and attach flag of true are needed for <merge> roots, which cannot
                // inflate without both.
                inflater.inflate(f.getInt(null), new FrameLayout(activity), true);
            } catch (Throwable t) {
                // Inflation wraps a view's failure in outer exceptions, so the innermost cause
                // names the real error.
                while (t.getCause() != null) {
                    t = t.getCause();
                }
                failed.add(f.getName() + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
