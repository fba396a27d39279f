package resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import com.vellelor.xincao.kuaidiankanshu.R;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppResourcesTest {

    /** obtainStyledAttributes walks a table in id order; an unsorted table loses attributes. */
    @Test
    public void everyTableListsItsAttributesInIdOrder() throws Exception {
        for (Field f : AppResources.ItemLineViewStyleable.class.getFields()) {
            int[] ids = (int[]) f.get(null);
            for (int i = 1; i < ids.length; i++) {
                assertTrue(f.getName() + " index " + i, ids[i - 1] < ids[i]);
            }
        }
    }

    /** The preference views read title at index 0, divider at 3 and group type at 4. */
    @Test
    public void preferenceAttributesComeBackAtTheIndexesTheViewsRead() {
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.prefTitle, "阅读")
                .addAttribute(R.attr.prefLineShown, "true")
                .addAttribute(R.attr.prefGroupType, "1")
                .build();
        TypedArray a = RuntimeEnvironment.getApplication()
                .obtainStyledAttributes(set, AppResources.ItemLineViewStyleable.attrs);
        assertEquals("阅读", a.getString(0));
        assertFalse(a.hasValue(1));
        assertTrue(a.getBoolean(3, false));
        assertEquals(1, a.getInt(4, 0));
        a.recycle();
    }

    /** SlidingCenterTabStrip reads up to index 18 (the indicator animation type). */
    @Test
    public void tabStripTableReachesTheIndicationType() {
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.stripIndicationType, "2")
                .build();
        TypedArray a = RuntimeEnvironment.getApplication()
                .obtainStyledAttributes(set, AppResources.ItemLineViewStyleable.slidingTabStrip);
        assertEquals(2, a.getInt(18, 0));
        a.recycle();
    }
}
