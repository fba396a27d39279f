/*
 * Starts a fresh process and app data, then checks through ConfigMgr the order of the theme keys
 * and that the read config's theme, style and layout come from the defaults. NewProcess.start,
 * APP.initAPPData and ConfigMgr.getInstance run in that order, and the assertions depend on it.
 */
package com.torbedor.iReader.read.Config;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * First start: the built-in reading themes are copied from the assets into the preferences folder,
 * the reader lists them by weight after the user's own (自定义), and the default theme, style and layout are
 * read from them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadThemesTest {

    @Test
    public void builtInThemesAreInstalledAndUsed() {
        NewProcess.start();
        APP.initAPPData();

        ConfigMgr mgr = ConfigMgr.getInstance();
        // The key set is copied into an ArrayList because assertEquals compares a List with a
        // List, and a map's key set is never equal to a List even when its order matches.
        assertEquals(Arrays.asList("theme_user", "theme_pager", "theme_bg2", "theme_bg_huyan", "theme_bg1", "theme_bg3"),
                new ArrayList<String>(mgr.getThemes().keySet()));
        Config_Read read = mgr.getReadConfig();
        assertEquals(0xffefd6c0, read.mRead_Theme.bgColor);
        assertEquals(Config_Read.mDefaultStyleFile, read.mUseStyle);
        assertEquals(Config_Read.mDefaultLayoutFile, read.mUseLayout);
    }
}
