package com.torbedor.iReader.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabsProbe {
    @Test
    public void probe() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("3082010a0282010100")};
        ActivityBookShelf a = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE fragments: " + a.getSupportFragmentManager().getFragments());
        System.out.println("PROBE cover top: " + a.getCoverFragmentManager().getTopFragment());
        dump(a.getWindow().getDecorView(), "");
    }
    static void dump(android.view.View v, String ind) {
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + t);
        if (v instanceof android.view.ViewGroup && ind.length() < 40) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + "  ");
        }
    }
}
