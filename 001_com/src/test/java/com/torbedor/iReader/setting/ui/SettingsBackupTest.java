/*
 * Runs the local backup and restore rows of the backup settings screen end to end against the
 * app's database and config. The test changes a book row and two settings, asks for a restore
 * while no backup exists, backs up, undoes the changes and restores. It then checks both the
 * running config and a fresh load. choose drives the row's menu by item id, waitForToast polls the
 * main looper for a given toast text, and lastToast reads the text from either a custom toast view
 * or a plain toast.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_General;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import com.vellelor.iReader.start.AppStart;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The backup screen of the settings: the book database and settings are backed up to the backup
 * folder and restored from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    @Test
    public void localBackupIsRestored() throws Exception {
        // These start-up steps run before the book path, the database and the settings screen are
        // used.
        AppStart.phoneStorage();
        NewProcess.start();
        APP.initAPPOnWelcome();
        BookItem book = new BookItem(PATH.getBookDir() + "kept.txt");
        book.mName = "kept";
        book.mType = 1;
        long id = DBAdapter.getInstance().insertBook(book);
        Activity activity = Robolectric.buildActivity(ActivitySettingBackup.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);

        ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
        Config_Read read = ConfigMgr.getInstance().getReadConfig();
        read.changeFontSizeTo(60, read.buildRenderConfig());
        // The size is read back rather than assumed to be 60, so the later check compares against
        // whatever the config stored.
        float fontSize = read.mFontSize;
        // Restore before any backup: there is none to restore.
        choose(fragment, 3);
        waitForToast(R.string.confirm_curr_backUp_exsit);
        // The toast text is also compared with a literal string, so the resource and the shown
        // message must agree.
        assertEquals("未找到备份", lastToast());
        choose(fragment, 2);
        waitForToast(R.string.backup_data_succ);
        // A non-empty database file in the backup folder shows that the backup wrote data, not
        // just an empty file.
        assertTrue(new File(PATH.getBackupDir() + "iReader.db").length() > 0);

        // Each change is undone after the backup, so only a working restore can bring back the
        // book, night mode and the first font size.
        DBAdapter.getInstance().deleteBook(id);
        ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
        read.changeFontSizeTo(30, read.buildRenderConfig());
        assertNull(DBAdapter.getInstance().queryBook(book.mFile));
        choose(fragment, 3);
        Thread.sleep(300);
        // Restore asks for confirmation; the pause lets the dialog appear, and button1 is its
        // positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitForToast(R.string.restore_data_succ);
        assertNotNull(DBAdapter.getInstance().queryBook(book.mFile));
        shadowOf(Looper.getMainLooper()).idle();
        // The running app reads the restored settings, and so does a new start's load.
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertEquals(fontSize, ConfigMgr.getInstance().getReadConfig().mFontSize, 0.001f);
        // load reads the stored settings rather than the in-memory instance, so this checks what a
        // new start would see.
        assertTrue(Config_General.load().mEnableNight);
        assertEquals(fontSize, Config_Read.load().mFontSize, 0.001f);
    }

    /** Taps the local backup row, then the entry of its menu (2 backup, 3 restore). */
    private static void choose(PreferenceFragment fragment, int entry) throws Exception {
        Thread.sleep(300);
        Preference row = fragment.findPreference(fragment.getString(R.string.setting_key_local_backup_restore));
        // The row's click listener is called directly instead of tapping the list; the 300 ms
        // pause spaces this call from the previous one.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are picked by item id, not by position, so entry 2 or 3 must be the id the
            // menu gives that action.
            if (menu.getAdapter().getItemId(i) == entry) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(int text) throws Exception {
        String expected = APP.getString(text);
        // Polls up to 100 times at 50 ms, about five seconds, idling the looper each round; the
        // final assertEquals reports the last text seen if the expected one never came.
        for (int i = 0; i < 100 && !expected.equals(lastToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, lastToast());
    }

    /** The app's toasts show their text in a view of their own. */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView) {
            return ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString();
        }
        // String.valueOf keeps a null text from throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
