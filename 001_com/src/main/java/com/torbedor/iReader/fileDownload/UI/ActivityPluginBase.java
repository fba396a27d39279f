/*
 * Supplies the shared screen behaviour for download-list activities: it sets a default list
 * layout, reads the "downloads" names from the launching intent and routes status message 99999 to
 * the subclass's updateProperty. Long presses handled in subclasses call showItemMenu, which opens
 * either a delete menu or a cancel menu in a dialog. Picking the single option calls
 * deleteProperty or cancelProperty, which do nothing here and are overridden by subclasses.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileListLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.Map;

public abstract class ActivityPluginBase extends ActivityBase {
    protected String[] downloadNames;
    protected FileListLoader downloadAdapter;
    protected ListView pluginList;
    protected float density;
    private View skinFontView;

    /**
     * Closes the screen through finish, so the slide-out transition below is also applied.
     */
    protected View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityPluginBase.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupContent runs inside onCreate, so a subclass calling setContentView after
        // super.onCreate replaces this default layout.
        setupContent();
    }

    protected void setupContent() {
        setContentView(R.layout.plugin_list_manager);
        skinFontView = findViewById(R.id.themell_skin_and_font);
        density = DeviceInfor.displayDensity(getApplicationContext());
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null when the intent carries no "downloads" extra.
            downloadNames = intent.getStringArrayExtra("downloads");
        }
        initList();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages other than 99999 are handed to the parent handler; 99999 is consumed even when
        // its obj is null.
        boolean ret = true;
        switch (msg.what) {
            // download status update
            case 99999:
                if (msg.obj != null) {
                    FileDownloadInfor property = (FileDownloadInfor) msg.obj;
                    updateProperty(property);
                }
                break;
            default:
                ret = false;
        }
        return ret ? ret : super.handleMessage(msg);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.onThemeChanged(true);
    }

    /**
     * Subclasses that set their own layout must call this again so the lookup runs against that
     * layout.
     */
    protected void initList() {
        pluginList = (ListView) findViewById(R.id.plugin_main_list);
    }

    protected void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Called on the UI message path with the download whose status changed; subclasses decide
     * which row to refresh.
     */
    public abstract void updateProperty(FileDownloadInfor property);

    protected void showItemMenu(FileDownloadInfor property) {
        if (property != null) {
            // Status 4 gets the delete menu and every other status the cancel menu.
            switch (property.mDownload_INFO.downloadStatus) {
                case 4:
                    showDeleteMenu(property);
                    break;
                default:
                    showCancelMenu(property);
                    break;
            }
        }
    }

    private void showDeleteMenu(final FileDownloadInfor property) {
        Map<Integer, String> data = new ArrayMap<>();
        // Entry 5 is labelled by mType: 6 gets the delete-file text and 17 the uninstall text; any
        // other type leaves the menu with no entries.
        switch (property.mType) {
            case 6:
                data.put(5, APP.getString(R.string.market_delete_file));
                break;
            case 17:
                data.put(5, APP.getString(R.string.plugin_uninstall));
                break;
            default:
                break;
        }
        // The helper is kept in a shared field that the click listener reads at click time, so
        // opening another menu replaces it.
        mListDialogHelper = new ListDialogHelper(this, data);

        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                    int position, long id) {
                mListDialogHelper.updateView(position);
                // The clicked item's id is compared with the key 5 used above, so only that entry
                // reaches deleteProperty.
                switch ((int) id) {
                    case 5:
                        deleteProperty(property);
                        break;
                    default:
                        break;
                }
            }
        };
        mListDialogHelper.buildDialogSys(this, listener).show();
    }

    private void showCancelMenu(final FileDownloadInfor property) {
        Map<Integer, String> data = new ArrayMap<>();
        // Always has the single entry 6, and a click on it calls cancelProperty with the pressed
        // download.
        data.put(6, APP.getString(R.string.cancel_download));
        mListDialogHelper = new ListDialogHelper(this, data);

        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 6:
                        cancelProperty(property);
                        break;
                    default:
                        break;
                }
            }
        };

        mListDialogHelper.buildDialogSys(this, listener).show();
    }

    /**
     * Does nothing by default; a subclass overrides it to remove the file and its row.
     */
    protected void deleteProperty(FileDownloadInfor property) {

    }

    /**
     * Does nothing by default; a subclass overrides it to stop a download still in progress.
     */
    protected void cancelProperty(FileDownloadInfor property) {

    }

}
