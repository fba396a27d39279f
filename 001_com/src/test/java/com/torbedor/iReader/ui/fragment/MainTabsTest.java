/*
 * Starts the bookshelf main activity before each test and drives it by clicks and touches. The
 * tests switch the four bottom tabs, open the shelf's add menu, route a page URL, and walk the
 * store tab's head to the scan page and the categories. Views are found by their shown text or
 * content description, or by class simple name, through a depth-first walk of the window's view
 * tree. tap clicks directly, while touch goes through Views.tap and then advances the main looper
 * by one second; both pause 600 ms first so one press is not ignored after another.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The main screen: its four tabs switch the page below them, and the shelf's add menu opens the
 * local import page; a page:// URL opens its page over the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private ActivityBookShelf activity;

    @Before
    public void startMainScreen() {
        // An installed app is signed; some start-up keys are made from the signature.
        Application app = RuntimeEnvironment.getApplication();
        // The signature is set on the package manager's own package info, so it is already in
        // place when the activity is built.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        idle();
    }

    @Test
    public void tabsSwitchThePage() {
        assertEquals(MainTabConfig.TAB_BOOKSHELF, MainTabConfig.selectedTab);
        // The shelf page is found by class name and kept, so later checks test whether this same
        // view is shown or hidden.
        View shelfPage = firstOf(activity.getWindow().getDecorView(), "ViewGridBookShelf");
        assertTrue(shelfPage.isShown());

        String[] names = {"书架", "书城", "发现", "我的"};
        // Tabs are tapped in order from the second; selectedTab must equal the label's index, so
        // the array order is the tab order.
        for (int i = 1; i < names.length; i++) {
            tap(tab(names[i]));
            idle();
            assertEquals(i, MainTabConfig.selectedTab);
            assertTrue(tab(names[i]).isSelected());
        }
        MainTabItemView mine = tab("我的");
        // Tapping the tab that is already selected leaves it selected.
        tap(mine);
        idle();
        assertEquals(MainTabConfig.TAB_MINE, MainTabConfig.selectedTab);
        assertTrue(mine.isSelected());
        assertFalse(tab("书架").isSelected());
        // The shelf page is hidden, not replaced: the same view shows again on the way back.
        assertFalse(shelfPage.isShown());
        assertTrue(firstWithText(activity.getWindow().getDecorView(), "夜间模式").isShown());

        tap(tab("书架"));
        idle();
        assertEquals(MainTabConfig.TAB_BOOKSHELF, MainTabConfig.selectedTab);
        assertTrue(shelfPage.isShown());
    }

    @Test
    public void shelfAddMenuOpensLocalImport() {
        View more = firstWithText(activity.getWindow().getDecorView(), "更多");
        assertNotNull(more);
        tap(more);
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());

        View items = menu.getWindow().getDecorView();
        assertTrue(firstWithText(items, "WiFi传书").isShown() && firstWithText(items, "云书架").isShown());
        tap(firstWithText(items, "导入本地书籍"));
        idle();
        // Picking an entry closes the menu and puts the import page on top of the cover fragments.
        assertFalse(menu.isShowing());
        assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof LocalBookFragment);
        // It opens on its scan list, under that page's title.
        assertTrue(firstWithText(activity.getWindow().getDecorView(), "智能扫描").isShown());
    }

    @Test
    public void pageUrlOpensItsPageOverTheTabs() {
        // openUrl returns true when it handles the URL; the page is on the cover stack once the
        // looper drains.
        assertTrue(UrlRouter.openUrl(activity, UrlRouter.buildPageUrl("PriceRemindFragment"), null));
        idle();
        assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof PriceRemindFragment);
    }

    /** 书城's head by finger: its scan icon opens the scan page, where the light row turns the light on and back closes it; 分类 opens the categories. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void storeHeadOpensTheScanPageAndTheCategories() {
        // The test's qualifiers fix the screen size and density, so touches sent through the
        // window land on laid-out views.
        touch(tab("书城"));
        touch(activity.findViewById(R.id.iv_search_scan));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        idle();
        // The light row's label switches to the close text once the light is on.
        touch(capture.findViewById(R.id.rlFlashLight));
        assertEquals(capture.getString(R.string.close), ((TextView) capture.findViewById(R.id.tvSwitch)).getText().toString());
        touch(capture.findViewById(R.id.llreturn));
        assertTrue(capture.isFinishing());

        touch(firstWithText(activity.getWindow().getDecorView(), "分类"));
        BaseFragment top = activity.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof WebFragment);
        // The categories open as a web page whose URL starts with the online category address.
        assertTrue(top.getArguments().getString(WebFragment.urlArg).startsWith(URL.URL_ONLINE_CATEGORY));
    }

    /** A finger on the middle of the view, through its window, later than the quick-click guard of the previous one. */
    private static void touch(View v) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Views.tap(v);
        // A full second of looper time runs, so delayed work from the touch completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private MainTabItemView tab(String name) {
        View text = firstWithText(activity.getWindow().getDecorView(), name);
        View v = text;
        // Climbs from the label to its tab item; a name that is not found, or not inside a tab
        // item, ends the climb with an exception.
        while (!(v instanceof MainTabItemView)) {
            v = (View) v.getParent();
        }
        return (MainTabItemView) v;
    }

    /** A tap, later than the quick-click guard of the previous one. */
    private static void tap(View view) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // performClick skips touch events and goes straight to the click handling.
        view.performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view showing the text, or labelled with it (an icon-only menu item). */
    private static View firstWithText(View v, String text) {
        // A content description matches on any kind of view; String.valueOf turns a missing
        // description into the text null.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // The search is depth-first with children in order, so the first match in layout order
            // wins.
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = firstWithText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View firstOf(View v, String simpleName) {
        // Matching by simple class name means the class need not be visible to the test.
        if (v.getClass().getSimpleName().equals(simpleName)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = firstOf(g.getChildAt(i), simpleName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
