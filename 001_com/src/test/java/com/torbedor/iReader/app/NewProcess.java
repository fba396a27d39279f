/*
 * Clears the static state that survives between tests in one JVM, by reflection, so that the next
 * test's code builds it again from its own Application. start() must run before the test touches
 * anything of the app, from an @Before method or at the top of the test, because a singleton
 * reached earlier would keep the previous test's object.
 */
package com.torbedor.iReader.app;

import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.IReaderDbHelper;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.manager.ShelfClassManager;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.ui.activity.NetWarnDialog;

import app.util.CacheDirs;
import cloud.AlreBexDb;
import cloud.dalvetec.AlreBexManager;
import cloud.dalvetec.CloudSyncManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs all tests of a run in one process: each test gets a new Application with empty
 * data, but the app's static singletons stay. start() drops those that hold the previous test's
 * account, database, preferences, shelf, cloud, ad schedule and storage state, its current screen,
 * its answered start prompt and the shelf items' sizes measured on the previous test's screen, as a
 * new process of the app would start without them.
 */
public final class NewProcess {

    private NewProcess() {
    }

    public static void start() {
        // Every class listed keeps its singleton in a static field named exactly instance.
        // ReflectionHelpers throws when the field is missing, so a class whose field is renamed or
        // moved makes start() fail rather than be skipped.
        Class<?>[] singletons = {DBAdapter.class, IReaderDbHelper.class, SPHelper.class, SPHelperTemp.class,
                BookshelfSyncManager.class, ManagerFileInternal.class, FreeLimitManager.class, ShelfClassManager.class, BookshelfItemManager.class,
                AlreBexDb.class, AlreBexManager.class, CloudSyncManager.class, AdManager.class};
        for (Class<?> c : singletons) {
            // Setting the field to null leaves none of the previous test's objects reachable
            // through it.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(CacheDirs.class, "mountState", -1);
        ReflectionHelpers.setStaticField(APP.class, "sInited", false);
        ReflectionHelpers.setStaticField(APP.class, "sCurrActivity", null);
        NetWarnDialog.netWarnDismissed = false;
        BookImageView.bottomY = -1;
        // Recomputed from 20 dp on the current Application, so that a margin measured at another
        // test's density, such as xxhdpi, is not carried over.
        BookImageView.TOP_MARGIN = Util.dipToPixelRounded(RuntimeEnvironment.getApplication(), 20);
        ReflectionHelpers.setStaticField(MainTabConfig.class, "selectedTab", MainTabConfig.TAB_NONE);
        // Account gets a new object from its constructor rather than null, so the next test never
        // reads it as null.
        ReflectionHelpers.setStaticField(Account.class, "instance", ReflectionHelpers.callConstructor(Account.class));
        // PriceRemindManager keeps its object in the nested class InstanceHolder, which is loaded
        // by its binary name PriceRemindManager$InstanceHolder; that class's instance field gets a
        // new manager.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(NewProcess.class.getClassLoader(),
                PriceRemindManager.class.getName() + "$InstanceHolder"), "instance",
                ReflectionHelpers.callConstructor(PriceRemindManager.class));
    }
}
