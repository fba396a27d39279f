/*
 * Shows a grid of reader themes the user can preview and download. onCreate builds the grid and
 * fills it at once from locally known themes, with a built-in default entry at position 0. It then
 * requests the remote list through FileListLoader behind a cancelable progress dialog, and
 * downloadCallback rebuilds the list and posts it to the UI thread. Tapping an item opens
 * ThemeDetailFragment, and updateProperty forwards download progress to that fragment while it is
 * open. If the configured reader skin matches no listed theme, the theme is reset and the default
 * title is saved as the skin.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FileListLoader;
import com.torbedor.iReader.fileDownload.ThemeAdapter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.ThemeLoadListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivitySkin extends ActivityPluginBase {
    public static final String SKIN_POS_KEY = "skin_pos";

    /**
     * Working list that buildThemeList clears and refills on every call; the adapter gets a
     * separate copy, not this list.
     */
    private ArrayList<FileDownloadInfor> themes = new ArrayList<FileDownloadInfor>();
    private ThemeAdapter adapter;
    private RecyclerView recyclerView;
    private ThemeDetailFragment themeDetailFragment;
    /**
     * Kept in a field so the progress dialog's cancel listener can stop the request in flight.
     */
    private FileListLoader fileListLoader;
    /**
     * Title of the built-in theme. It is used as that entry's show name and as the skin name saved
     * after falling back to it.
     */
    private final String defaultTitle = APP.getString(R.string.theme_default_title);
    private final String previewUrl1 = "http://img.example/theme/preview1.jpg";
    private final String previewUrl2 = "http://img.example/theme/preview2.jpg";
    private final String previewUrl3 = "http://img.example/theme/preview3.jpg";

    /**
     * Minimum mApplyVer a local theme needs to be listed. It is compared as a BigDecimal, which
     * accepts this exponent form.
     */
    private final String lowLimitVersion = "1.6000003E7";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_theme_list);
        initViews();
        // Local themes are shown synchronously first so the grid is not empty while the remote
        // list loads; isUi is true because onCreate runs on the UI thread.
        showThemes(true, buildThemeList(getValidThemes()));
        startDownload();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_list);
        adapter = new ThemeAdapter(this);
        // Three columns on tablets, two otherwise.
        GridLayoutManager lm = new GridLayoutManager(this, DeviceInfor.isTabletDevice() ? 3 : 2, GridLayoutManager.VERTICAL, false);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.theme_title));
    }

    /**
     * Returns the manager's type-2 entries whose mApplyVer compares at least equal to
     * lowLimitVersion. A version string equal to lowLimitVersion gives compareTo 0 and is kept.
     * Null entries and null versions are skipped. When the manager has nothing it returns null
     * rather than an empty list, which buildThemeList accepts. A version BigDecimal cannot parse
     * throws NumberFormatException, which is not caught here.
     */
    private ArrayList<FileDownloadInfor> getValidThemes() {
        ArrayList<FileDownloadInfor> mThemes = FileDownloadManager.getInstance().getFilePropertys(2);
        ArrayList<FileDownloadInfor> result = null;
        if (mThemes != null && mThemes.size() != 0) {
            result = new ArrayList<>();
            BigDecimal lowVersion = new BigDecimal(lowLimitVersion);
            for (int i = 0; i < mThemes.size(); i++) {
                if (mThemes.get(i) == null || mThemes.get(i).mApplyVer == null) continue;
                BigDecimal currVersion = new BigDecimal(mThemes.get(i).mApplyVer);
                if (currVersion.compareTo(lowVersion) >= 0) {
                    result.add(mThemes.get(i));
                }
            }
        }

        return result;
    }

    /**
     * Receives download progress for a theme. Only an open detail fragment is refreshed, and the
     * call does nothing when none is open.
     */
    @Override public void updateProperty(final FileDownloadInfor property) {
        if (themeDetailFragment != null) {
            themeDetailFragment.refreshDownloadInfo(property);
        }
    }

    private void startDownload() {
        // Cancelling the dialog cancels the loader so its callback is not left pending.
        APP.showProgressDialog(getString(R.string.dealing_tip),
                new APP.ProgressCancelListener() {
                    @Override public void onCancel(Object p) {
                        if (fileListLoader != null) {
                            fileListLoader.cancel();
                        }
                    }
                }, null);
        fileListLoader = new FileListLoader(downloadCallback);
        // Type 2 matches the local query in getValidThemes. Results arrive in downloadCallback.
        fileListLoader.requestList(URL.URL_THEME, 2);
    }

    /**
     * Rebuilds themes as the default entry followed by list, and replaces empty categories with
     * the "other" category text. It returns a fresh copy for the adapter. Because the default
     * entry's show name is defaultTitle, a skin set to that title always counts as present. Any
     * other stored skin name that no entry carries triggers the theme reset below.
     */
    private ArrayList<FileDownloadInfor> buildThemeList(ArrayList<FileDownloadInfor> list) {
        themes.clear();
        // Index 0 is the built-in theme; parsePreviewImages returns its fixed preview URLs only
        // for position 0.
        themes.add(0,
                new FileDownloadInfor(2, null, 2304, null, null,
                        defaultTitle, "", "1.0", null, null, 0.0, defaultTitle, false, null,
                        APP.getString(R.string.theme_default_category), null));
        if (list != null && list.size() > 0) {
            themes.addAll(list);
        }
        boolean themeIsValite = false;
        ArrayList<FileDownloadInfor> mTmpList = new ArrayList<FileDownloadInfor>();
        for (int i = 0, size = themes.size(); i < size; i++) {
            FileDownloadInfor item = themes.get(i);
            if (TextUtils.isEmpty(item.mCategory)) {
                item.mCategory = APP.getString(R.string.theme_other_category);
            }
            mTmpList.add(item);
            if (!TextUtils.isEmpty(item.mShowName) && item.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                themeIsValite = true;
            }
        }
        if (!themeIsValite) {
            // Posted to the UI thread because this method is also reached from the loader callback
            // with isUi false. On success, themeChangeListener saves defaultTitle as the skin.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    ThemeManager.getInstance().setThemeMode(0, null, themeChangeListener);
                }
            });
        }
        return mTmpList;
    }

    /**
     * isUi tells whether the caller is already on the UI thread; otherwise the adapter update is
     * posted there.
     */
    private void showThemes(boolean isUi, final ArrayList<FileDownloadInfor> list) {
        if (isUi) {
            updateAdapter(list);
        } else {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    updateAdapter(list);
                }
            });
        }
    }

    private void updateAdapter(ArrayList<FileDownloadInfor> list) {
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns a theme's preview field, a JSON array of strings, into a list of URLs. Empty input
     * gives the three fixed URLs at position 0 and null at any other position. JSON that fails to
     * parse is logged and leaves an empty list.
     */
    private ArrayList<String> parsePreviewImages(String result, int position) {
        ArrayList<String> previewImg = null;
        if (TextUtils.isEmpty(result)) {
            if (position == 0) {
                previewImg = new ArrayList<>();
                previewImg.add(previewUrl1);
                previewImg.add(previewUrl2);
                previewImg.add(previewUrl3);
            }
        } else {
            previewImg = new ArrayList<>();
            try {
                JSONArray previewArrary = new JSONArray(result);
                int count = previewArrary == null ? 0 : previewArrary.length();
                for (int index = 0; index < count; index++) {
                    previewImg.add(previewArrary.optString(index));
                }
            } catch (JSONException e) {
                LOG.e("previewImg json exception");
            }
        }

        return previewImg;
    }

    /**
     * One code refreshes the grid and the other shows a network-error toast. Unlisted codes set
     * ret false and are handed to the base class.
     */
    @Override public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case 910035:
                adapter.notifyDataSetChanged();
                break;
            case 910036:
                APP.showToast(R.string.download_net_error_tips);
                break;
            default:
                ret = false;
                break;
        }

        return ret || super.handleMessage(msg);
    }

    /**
     * Detail pages are refused in multi-window mode. Otherwise the bundle carries title, url (the
     * preview list, possibly null) and filePath (only when download info exists). The fragment is
     * kept in themeDetailFragment so updateProperty and onCustomMultiWindowChanged can reach it,
     * and a click event is then reported.
     */
    private ThemeAdapter.OnItemClickListener itemClickListener = new ThemeAdapter.OnItemClickListener() {
        @Override public void onItemClick(View v, int position, FileDownloadInfor fileDownloadInfor) {
            if (APP.isInMultiWindowMode) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                return;
            }
            Bundle bundle = new Bundle();
            ArrayList<String> previewImg = parsePreviewImages(fileDownloadInfor.mPreviewImg, position);
            bundle.putString("title", fileDownloadInfor.mShowName);
            bundle.putStringArrayList("url", previewImg);
            if (fileDownloadInfor.mDownload_INFO != null) {
                bundle.putString("filePath", fileDownloadInfor.mDownload_INFO.filePathName);
            }
            themeDetailFragment = ThemeDetailFragment.newInstance(bundle);
            getCoverFragmentManager().startFragment(themeDetailFragment);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "theme_setting");
            map.put("page_name", "\u4e3b\u9898\u8bbe\u7f6e");
            map.put("cli_res_type", "theme");
            map.put("cli_res_name", fileDownloadInfor.mShowName);
            BEvent.clickEvent(map, true, null);
        }
    };

    /**
     * Only success acts: once the fallback theme from buildThemeList has loaded, defaultTitle is
     * stored as the current reader skin.
     */
    private ThemeLoadListener themeChangeListener = new ThemeLoadListener() {
        @Override public void onLoadStart() {
        }

        @Override public void onLoadSuccess() {
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(defaultTitle);
        }

        @Override public void onLoadFailed() {
        }
    };

    /**
     * Status 0 shows a network error and closes the dialog. Status 5 shows the remote list merged
     * after the default entry. Other statuses change nothing, so the dialog stays open until one
     * of these arrives or the user cancels.
     */
    private FileListLoader.FileListListener downloadCallback = new FileListLoader.FileListListener() {
        @Override public void onResult(int status, ArrayList<FileDownloadInfor> list) {
            switch (status) {
                case 0:
                    APP.showToast(R.string.tip_net_error);
                    APP.hideProgressDialog();
                    break;
                case 5:
                    APP.showToast(R.string.theme_list_over);
                    // isUi is false, so the adapter update is posted to the UI thread.
                    showThemes(false, buildThemeList(list));
                    APP.hideProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Entering multi-window mode closes an open detail page, matching the check in
     * itemClickListener. The reference is cleared so updateProperty stops forwarding to it.
     */
    @Override public void onCustomMultiWindowChanged(boolean inMultiWindowMode) {
        super.onCustomMultiWindowChanged(inMultiWindowMode);
        if (inMultiWindowMode && themeDetailFragment != null) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            getCoverFragmentManager().finishFragmentWithAnimation(themeDetailFragment);
            themeDetailFragment = null;
        }
    }
}
