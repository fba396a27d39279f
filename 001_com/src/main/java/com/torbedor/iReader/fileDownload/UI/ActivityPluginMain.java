/*
 * Shows a list of downloadable plugins taken from a slide row and keeps each row's download,
 * install and update state in step with FileDownloadManager. onCreate adds a spacer header and
 * then loads the row: from the intent extra, or else from SlideManager. For every path in the
 * inherited downloadNames, it reconciles the manager's record with the files on disk and restarts
 * downloads that need it. Each list row is a DownloadItemHolder that works out a status code from
 * the manager record, the plugin's install state and plugin versions stored in SPHelperTemp. The
 * holder's clicks go through checkNetworkThenDownload, which may ask before downloading. The
 * static netAlertFlags map lets later requests for a plugin skip that prompt while the class stays
 * loaded.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.Slide.SlideRow;
import com.torbedor.iReader.Slide.SlideRowChildren;
import com.torbedor.iReader.Slide.SlideLine;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.DictEnginePlugin;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.point.RedPoint;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.util.ArrayList;

/**
 * pluginList, downloadNames, getHandler(), density and showItemMenu come from ActivityPluginBase;
 * this class supplies the plugin-specific responses to property updates, deletes and cancels.
 */
public class ActivityPluginMain extends ActivityPluginBase {

    /**
     * Stays null when no slide row is found, which is why onResume checks it before refreshing.
     */
    private PluginListAdapter adapter;
    /**
     * Created lazily in checkNetworkThenDownload and keyed by plugin file name; a true value means
     * the user already agreed to download that plugin, so the network prompt is skipped. Being
     * static, the map is shared by every instance of this activity.
     */
    private static ArrayMap<String, Boolean> netAlertFlags;
    /**
     * SPHelperTemp float keys for the last plugin version the user acknowledged; resolveStatus
     * compares these values with the row's version to decide whether to show a red point.
     */
    public static final String pdfVersionKey = "pdf_new_plug_version";
    public static final String dict2VersionKey = "dict2_plug_version";
    public static final String ttsVersionKey = "tts_plug_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The spacer header is added before loadSlideRows posts setAdapter, because older ListView
        // versions only accept header views before an adapter is set.
        super.onCreate(savedInstanceState);
        addHeaderSpacer();
        loadSlideRows();
    }

    /**
     * Adds an empty 8dp-high header view above the list; -1 is MATCH_PARENT for the width.
     */
    private void addHeaderSpacer() {
        Context context = getApplicationContext();
        Util.dipToPixelRounded(context, 15);
        View buttomView = new View(getApplicationContext());
        buttomView.setLayoutParams(new AbsListView.LayoutParams(-1, Util.dipToPixel(context, 8)));
        pluginList.addHeaderView(buttomView);
    }

    /**
     * Fills the adapter from a slide row and then walks downloadNames, matching each path to a row
     * child by comparing it with FileDownloadConfig.getDownloadFullPath(child name).
     */
    private void loadSlideRows() {
        SlideRow slideRow = null;
        Intent intent = getIntent();
        // The extra key is spelled "SliedeRow" and must match the sender exactly; without the
        // extra, the row is looked up in SlideManager.
        if (intent != null && intent.hasExtra("SliedeRow")) {
            slideRow = (SlideRow) intent.getSerializableExtra("SliedeRow");
        } else {
            slideRow = SlideManager.getInstance().findPluginRow();
        }
        if (slideRow != null) {
            adapter = new PluginListAdapter();
            // The children are handed to the adapter at once, so the loop below can read
            // adapter.children in the same call, even though the list view only gets the adapter
            // later in the posted runnable.
            adapter.setChildren(slideRow.mArrayList);
            // setAdapter is posted to the handler, so the list shows its rows only after onCreate
            // returns.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    pluginList.setAdapter(adapter);
                }
            });
        } else
            return;

        // downloadNames may be null, and then the loop runs zero times.
        int updateFileSize = downloadNames == null ? 0 : downloadNames.length;
        for (int i = 0; i < updateFileSize; i++) {
            String downloadFilePath = downloadNames[i];
            int adpterCount = adapter.getCount();
            SlideRowChildren children = null;
            // children is reset to null on every mismatch, so after the loop it is non-null only
            // when some row's download path equals downloadFilePath.
            for (int j = 0; j < adpterCount; j++) {
                children = adapter.children.get(j);
                String propertyPath = FileDownloadConfig.getDownloadFullPath(children.mName);
                if (propertyPath.equals(downloadFilePath)) {
                    break;
                } else {
                    children = null;
                }
            }
            // A path with no matching row returns from the whole method, so any names after it in
            // downloadNames are not examined.
            if (children == null) {
                return;
            }

            FileDownloadInfor property = FileDownloadManager.getInstance()
                    .getProperty(downloadFilePath);
            // No manager record: an old-version zip may be moved to the current path first; then
            // the plugin is registered as status 4 if its file exists, or a fresh download is
            // started.
            if (property == null) {
                try {
                    // The plugin id is the last path segment; for example "a/b/plugin_tts" gives
                    // "plugin_tts", which is used to find the old-version zip.
                    String pluginid = downloadFilePath.substring(downloadFilePath.lastIndexOf(File.separator) + 1);
                    if (!FILE.isExist(downloadFilePath) && FILE.isExist(PluginUtil.getOldVersionZipPath(pluginid))) {
                        FILE.rename(PluginUtil.getOldVersionZipPath(pluginid), downloadFilePath);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // After the possible rename, an existing file is recorded with status 4 both on
                // the record and in the manager's add call.
                if (FILE.isExist(FileDownloadConfig.getDownloadFullPath(children.mName))) {
                    property = createDownloadInfo(children);
                    property.mDownload_INFO.downloadStatus = 4;
                    FileDownloadManager.getInstance().add(property, 4);
                } else {
                    //文件不存在，开始下载
                    property = createDownloadInfo(children);
                    // Storing dict2's current version here makes plugVersion equal the row version
                    // in resolveStatus, so no red point appears for a download the user did not
                    // start.
                    if ("plugin_dict2".equals(property.mFileName)) {
                        SPHelperTemp.getInstance().seFloat(ActivityPluginMain.dict2VersionKey, (float) property.mVersion);
                    }
                    boolean startOrChangeStatus = true;
                    // With no holder, startOrChangeDownload takes its first branch and simply
                    // starts the download; -1 means no version is saved.
                    checkNetworkThenDownload(property, startOrChangeStatus, -1f, null);
                }
            } else {
                AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
                // An existing record is restarted when its status is 0, or when it is 4 and the
                // plugin reports an update against PluginUtil's newest version; otherwise it is
                // left as it is.
                if (property.mDownload_INFO.downloadStatus == 0 || (property.mDownload_INFO.downloadStatus == 4 && plugin != null && plugin.hasUpdate(PluginUtil.getPluginNewestVersion(property.mFileName)))) {
                    //停止下载
                    FileDownloadManager.getInstance().cancel(downloadFilePath, true);
                    property = createDownloadInfo(children);
                    if ("plugin_dict2".equals(property.mFileName)) {
                        SPHelperTemp.getInstance().seFloat(ActivityPluginMain.dict2VersionKey, (float) property.mVersion);
                    }
                    boolean startOrChangeStatus = true;
                    checkNetworkThenDownload(property, startOrChangeStatus, -1f, null);
                }
            }
        }
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(APP.getString(R.string.title_skin_plugin));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a dict engine that loads but has no plugin.meta in its
        // directory is initialised again before the rows are redrawn.
        DictEnginePlugin tempPlugin = (DictEnginePlugin) PluginFactory.createPlugin("plugin_dict2");
        if (tempPlugin != null && tempPlugin.loadDictEngine() != null && !FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")) {
            //如果当前版的字典引擎还没有解压过词库，则需要进行数据初始化(可能是因为基础包更新了，导致引擎会被覆盖，词库数据需要重新解压)
            tempPlugin.initDictEngine();
        }
        // Rebinding every visible row recomputes the statuses, which may have changed while the
        // activity was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Only delegates to the superclass.
        super.onAttachedToWindow();
    }

    /**
     * Parses the row version as a double, builds a type 17 record for the plugin's download path,
     * and returns what the manager's add hands back. That may be a record the manager already held
     * rather than the new object. Any exception, such as mVersion "abc" failing to parse, or a
     * null from add, makes the method return null.
     */
    private FileDownloadInfor createDownloadInfo(SlideRowChildren children) {
        try {
            double version = Double.parseDouble(children.mVersion);
            String downloadPath = FileDownloadConfig.getDownloadFullPath(children.mName);
            FileDownloadInfor property = new FileDownloadInfor(17,
                    downloadPath, 0, children.mURL, children.mIconURL, children.mName, "",
                    children.mApplyVersion, children.mCRC, "", version, children.mShowName, true,
                    null);
            property.mCRC = children.mCRC;
            FileDownload filedownload = FileDownloadManager.getInstance().add(property);
            if (filedownload != null) {
                return filedownload.mFileProperty;
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void updateProperty(FileDownloadInfor property) {
        // Records of a type other than 17 are ignored; a null property passes this check.
        if (property != null && property.mType != 17)
            return;

        // Only views currently attached to the list are scanned, so rows scrolled off screen are
        // refreshed later when getView binds them.
        int count = pluginList.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = pluginList.getChildAt(i);
            Object obj = v.getTag();
            // The spacer header has no tag and is skipped here.
            if (obj == null)
                continue;

            DownloadItemHolder ti = (DownloadItemHolder) obj;
            if (ti.children == null)
                continue;

            // The first visible row whose stored path matches the record's filePathName is
            // refreshed, and the scan stops.
            if (ti.fullPath.equals(property.mDownload_INFO.filePathName)) {
                ti.refresh();
                return;
            }
        }
    }

    @Override
    protected void deleteProperty(FileDownloadInfor property) {
        // Only type 17 records at status 4 lead to an uninstall and an "unload_plugin" event;
        // every other type or status is ignored.
        switch (property.mType) {
            case 17:
                switch (property.mDownload_INFO.downloadStatus) {
                    case 4:
                        AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
                        PluginInstallManager.getInstance().uninstallWithToast(plugin, property);
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("pluginID", property.mShowName);
                        BEvent.event("unload_plugin", map);
                        break;
                }
                break;

            //默认类型
            default:
                break;
        }

    }

    @Override
    protected void cancelProperty(FileDownloadInfor property) {
        // A null property is ignored; statuses 0 to 3 take the branch below, and any other status
        // does nothing.
        if (property == null)
            return;

        switch (property.mDownload_INFO.downloadStatus) {
            case 0:
            case 1:
            case 2:
            case 3:
                AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
                // If an installed plugin has an update, its download is cancelled and the record
                // is put back at status 4, so the row goes back to the installed state. An
                // installed plugin with no update is left untouched, and an uninstalled one has
                // its download cancelled with true.
                if (plugin.isInstall(0, false)) {
                    if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(property.mFileName))) {
                        FileDownloadManager.getInstance().cancel(property.getFilePath());
                        property.mDownload_INFO.downloadStatus = 4;
                        FileDownloadManager.getInstance().add(property);
                    }

                } else {
                    FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
                }

                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("pluginID", property.mShowName);
                BEvent.event("down_plugin_undo", map);
                // Uses adapter without a null check; rows need the adapter, so the cancel must
                // come from an item that is already shown.
                adapter.notifyDataSetChanged();
                break;

            //默认类型
            default:
                break;
        }
    }

    /**
     * Scans each line's rows in order and returns the first row whose isPlugin() is true; a null
     * array or null lines count as empty, and null is returned when nothing matches.
     */
    public SlideRow findPluginRow(ArrayList<SlideLine> array) {
        int size = array == null ? 0 : array.size();
        for (int j = 0; j < size; j++) {
            SlideLine temp = array.get(j);
            int count = temp == null ? 0 : temp.rows.size();
            for (int i = 0; i < count; i++) {
                SlideRow t = temp.rows.get(i);
                if (t.isPlugin()) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Three cases: with no holder, the download just starts; with startDownload true, it starts
     * and may save a version; with startDownload false, the manager's changeStatus is called on
     * the holder's path.
     */
    private void startOrChangeDownload(FileDownloadInfor property, boolean startDownload, double newVersion, DownloadItemHolder dHolder) {
        if (dHolder == null) {
            FileDownloadManager.getInstance().start(property.getFilePath());
        } else if (startDownload) {
            FileDownloadManager.getInstance().start(property.getFilePath());
            // Callers pass a positive newVersion only from a click that updates an installed
            // plugin or first downloads dict2; saving it makes plugVersion catch up with the row
            // version, so the red point is cleared and stays off.
            if (newVersion > 0f) {
                dHolder.saveVersion(property.mFileName, newVersion);
                adapter.notifyDataSetChanged();
                dHolder.pointLayout.setPoint(0);
            } else if (dHolder.children != null) {
                BEvent.event("down_plugin", dHolder.children.mShowName);
            }
        } else {
            // The event name depends on the status before changeStatus runs: 1 logs
            // "suspend_down_plugin", 0 logs "down_plugin", and any other value logs
            // "continue_down_plugin".
            if (property.mDownload_INFO.downloadStatus == 1) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("pluginID", property.mShowName);
                BEvent.event("suspend_down_plugin", map);
            } else if (property.mDownload_INFO.downloadStatus == 0) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("pluginID", property.mShowName);
                BEvent.event("down_plugin", map);
            } else {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("pluginID", property.mShowName);
                BEvent.event("continue_down_plugin", map);
            }
            FileDownloadManager.getInstance().changeStatus(dHolder.fullPath);
        }
    }

    /**
     * 检查网络状态，通过网络区分是否弹窗
     *
     * @param property
     * @param startDownload true 开始下载，false切换下载状态
     */
    private void checkNetworkThenDownload(final FileDownloadInfor property, final boolean startDownload, final double newVersion, final DownloadItemHolder dHolder) {
        // A null property does nothing, with no toast.
        if (property != null) {
            final int netType = DeviceInfor.getNetType(APP.getAppContext());
            // A net type of -1 only shows the network error toast; no download starts.
            if (-1 == netType) {
                APP.showToast(APP.getString(R.string.tip_net_error));
            } else {
                // No prompt is needed when the record's status is 1 or the net type is 3; in every
                // other case the remembered flag decides.
                boolean requestDownload = property.mDownload_INFO.downloadStatus == 1
                        || netType == 3;
                //非wifi且未在下载时，本次启动期间已选择不再提醒的插件直接下载
                if (!requestDownload) {
                    if (netAlertFlags == null)
                        netAlertFlags = new ArrayMap<String, Boolean>();
                    // containsKey is checked first, so get never returns a null Boolean that would
                    // fail to unbox.
                    requestDownload = netAlertFlags.containsKey(property.mFileName)
                            && netAlertFlags.get(property.mFileName);
                }

                if (requestDownload) {
                    startOrChangeDownload(property, startDownload, newVersion, dHolder);
                } else {
                    String msg = APP.getString(R.string.voice_network_not_wifi);
                    // The dialog callback runs later, so the download starts only after the user
                    // answers, and property, startDownload, newVersion and dHolder are captured as
                    // final.
                    APP.showDialog_custom(APP.getString(R.string.download_tip), msg, R.array.alert_voice_btn_d, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object obj) {
                            /*弹窗的回调，点击取消则不下载*/
                            switch (which) {
                                // Button 1 closes the dialog without downloading.
                                case 1:
                                    break;
                                default:
                                    // This case has no break: it stores the flag for this plugin
                                    // and then falls into case 11, so the download starts and
                                    // later requests skip the prompt. Case 11 starts the download
                                    // without storing the flag.
                                    netAlertFlags.put(property.mFileName, true);
                                case 11:
                                    startOrChangeDownload(property, startDownload, newVersion, dHolder);
                                    break;
                            }
                        }
                    }, true, null);
                }
            }
        }
    }

    private class PluginListAdapter extends BaseAdapter {

        /**
         * Holds the slide row's own list, as the assignment in setChildren does not copy it, and
         * loadSlideRows reads the same list directly.
         */
        private ArrayList<SlideRowChildren> children;

        private void setChildren(ArrayList<SlideRowChildren> slideRowChildrens) {
            children = slideRowChildrens;
        }

        @Override
        public int getCount() {
            // A missing list counts as zero rows.
            return children == null ? 0 : children.size();
        }

        @Override
        public Object getItem(int position) {
            return children == null ? null : children.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadItemHolder dHolder = null;
            if (convertView == null) {
                // A new row view gets its holder stored as the tag, and updateProperty later reads
                // that tag; a recycled view reuses its holder and is rebound below.
                convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                dHolder = new DownloadItemHolder();
                dHolder.bindViews(convertView);
                convertView.setTag(dHolder);
            } else {
                dHolder = (DownloadItemHolder) convertView.getTag();
            }
            dHolder.bind((SlideRowChildren) getItem(position));
            //控制底部的分割线
            if (position == children.size() - 1) {
                convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * One per row view; it keeps the last bound child and its download path. The click and
     * long-click listeners are fields of the holder, so they read whichever child the row is bound
     * to when the click happens.
     */
    private class DownloadItemHolder {
        private ImageView icon;
        private TextView nameText;
        private UIDownloadStatuTextView statusText;
        private UIPointFrameLayout pointLayout;
        private String fullPath;
        private SlideRowChildren children;

        private void bindViews(View v) {
            icon = (ImageView) v.findViewById(R.id.download_item_Icon);
            nameText = (TextView) v.findViewById(R.id.download_item_Name);
            statusText = (UIDownloadStatuTextView) v
                    .findViewById(R.id.tv_download_item_Status);
            pointLayout = (UIPointFrameLayout) v.findViewById(R.id.download_point_layout);
            statusText.setOnClickListener(clickListener);
            v.setOnClickListener(clickListener);
            v.setOnLongClickListener(longClickListener);
        }

        private void bind(SlideRowChildren children) {
            //children有可能为空，如果为空，就用上次的children
            if (children != null) {
                this.children = children;
                fullPath = FileDownloadConfig.getDownloadFullPath(this.children.mName);
            }
            int iconRes;
            //--指定图片
            if (this.children.mName.equalsIgnoreCase("pluginwebdiff_pdf")) {
                iconRes = R.drawable.module_pdf;
            } else if (this.children.mName.equalsIgnoreCase("plugin_tts")) {
                iconRes = R.drawable.module_tts;
            } else if (this.children.mName.equalsIgnoreCase("plugin_dict2")) {
                iconRes = R.drawable.module_dict;
            } else if (this.children.mName.equalsIgnoreCase("plugin_office")) {
                iconRes = R.drawable.module_office;
            } else {
                iconRes = R.drawable.module_lack;
            }
            // The bitmap is cleared because the view may be recycled; otherwise the previous row's
            // network icon would cover the new background.
            icon.setImageBitmap(null);
            icon.setBackgroundResource(iconRes);

            nameText.setText(this.children.mShowName);

            // The remote icon is requested on every bind, and the callback may arrive after the
            // row has been rebound to another child.
            VolleyLoader.getInstance().get(this.children.mIconURL, FileDownloadConfig.getDownloadFullIconByUrlPath(this.children.mIconURL),
                    new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                        }

                        @Override
                        public void onResponse(ImageContainer imageContainer, boolean immediate) {
                            // Invalid bitmaps are dropped and the built-in background stays
                            // visible; load errors are ignored.
                            if (BitmapUtil.isInvalid(imageContainer.mBitmap))
                                return;

                            // The cache key is compared with the icon path of the holder's current
                            // child, so a late response for a child that is no longer bound is
                            // discarded.
                            if (imageContainer.mCacheKey.equals(FileDownloadConfig.getDownloadFullIconByUrlPath(DownloadItemHolder.this.children.mIconURL))) {
                                imageContainer.mBitmap.setDensity((int) (ActivityPluginMain.this.density * 240.0f));
                                icon.setImageBitmap(imageContainer.mBitmap);
                                icon.postInvalidate();
                            }
                        }
                    });
            // The manager's record for this path is taken as it is now, and may be null.
            FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(fullPath);
            updateStatus(property);
        }

        private void refresh() {
            // Called from updateProperty to show a record change without rebinding the icon or
            // name.
            FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(fullPath);
            updateStatus(property);
        }

        private void updateStatus(FileDownloadInfor property) {
            // The red point is cleared first; only the dict2 branch and resolveStatus set it
            // again.
            pointLayout.setPoint(0);
            double percent = 0.0d;
            int status = 0;
            // With no manager record, an old-version zip is first moved to the current path; then,
            // if the plugin is present, a status 4 record is created so the section below has
            // something to show.
            if (property == null) {
                if (!FILE.isExist(fullPath) && FILE.isExist(PluginUtil.getOldVersionZipPath(children.mName))) {
                    FILE.rename(PluginUtil.getOldVersionZipPath(children.mName), fullPath);
                }
                AbsPlugin plugin = PluginFactory.createPlugin(children.mName);
                // dict2 is special while the old plugin_dict is installed (its plugin.meta exists
                // and isInstall is true) or its download file exists: the row shows status 7, and
                // the red point flag depends on whether a dict2 version was ever saved.
                if (plugin != null && "plugin_dict2".equals(children.mName)) {
                    AbsPlugin tempPlugin = PluginFactory.createPlugin("plugin_dict");
                    if ((FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && tempPlugin.isInstall(0.0f, false)) ||
                            FILE.isExist(FileDownloadConfig.getDownloadFullPath("plugin_dict"))) {
                        //如果存在旧词典按钮，需要点一下才可以变为可更新
                        float plugVersion = SPHelperTemp.getInstance().getFloat(dict2VersionKey, 0);
                        RedPoint info = new RedPoint();
                        // Float.compare with 0f is an exact test: only the default 0 from
                        // getFloat, meaning no dict2 version was stored, gives flag 0.
                        if (Float.compare(plugVersion, 0f) == 0) {
                            info.flag = 0;
                        } else {
                            info.flag = -1;
                        }
                        pointLayout.setPoint(info);
                        //状态7为自定义的词典更新状态
                        status = 7;
                    } else if (plugin.isInstall(0, false) && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") || FILE.isExist(fullPath) && FILE.getSize(fullPath) > 1024) {
                        property = createDownloadInfo(children);
                        property.mDownload_INFO.downloadStatus = 4;
                        FileDownloadManager.getInstance().add(property, 4);
                    }
                } else if ((plugin != null && plugin.isInstall(0, false)) || FILE.isExist(fullPath)) {
                    property = createDownloadInfo(children);
                    property.mDownload_INFO.downloadStatus = 4;
                    FileDownloadManager.getInstance().add(property, 4);
                }
            }
            if (property != null) {
                // The percent comes from the record's total and current sizes; with no record,
                // percent stays 0.
                percent = DOWNLOAD_INFO.createDownloadProgress(
                        property.mDownload_INFO.fileTotalSize, property.mDownload_INFO.fileCurrSize);
                status = property.mDownload_INFO.downloadStatus;
                switch (property.mDownload_INFO.downloadStatus) {
                    case 4:
                    case 5:
                        // Statuses 4 and 5 are mapped by resolveStatus, which may also start an
                        // install or reset the record.
                        status = resolveStatus(property);
                        break;
                }

                AbsPlugin plugin = PluginFactory.createPlugin(children.mName);
                // For type 4 plugins, being installed overrides any computed status with 6.
                if (plugin != null && plugin.getType() == 4) {
                    if (plugin.isInstall(0, false))
                        status = 6;
                }
            }
            statusText.setDownload(status, percent, false);
        }

        /**
         * Returns 7 when an update is available (5 while an install is running), 6 when the plugin
         * is installed, 4 or 5 when only the file is present, and 0 when the file is gone, the
         * record fails isCRC, or no plugin can be created. A missing or unparsable row version
         * becomes -1.
         */
        private int resolveStatus(FileDownloadInfor property) {
            int status = 5;
            double version = -1;
            try {
                if (!TextUtils.isEmpty(children.mVersion))
                    version = Double.parseDouble(children.mVersion);
            } catch (NumberFormatException e) {
            }

            if (property != null && property.isCRC()) {
                AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
                if (plugin != null) {
                    if (plugin.hasUpdate(version)) {
                        // The record is marked 4 before any other check, so an update offer always
                        // starts from status 4.
                        ensureDownloading(property);

                        if (PluginInstallManager.getInstance().isInstalling(plugin)) {
                            return status;
                        }

                        // Plugins without a stored key keep plugVersion 0, so any positive row
                        // version shows the red point.
                        float plugVersion = 0;
                        if (property.mFileName.equalsIgnoreCase("pluginwebdiff_pdf")) {
                            plugVersion = SPHelperTemp.getInstance().getFloat(pdfVersionKey, 0);

                        } else if (property.mFileName.equalsIgnoreCase("plugin_dict2")) {
                            plugVersion = SPHelperTemp.getInstance().getFloat(dict2VersionKey, 0);

                        } else if (property.mFileName.equalsIgnoreCase("plugin_tts")) {
                            plugVersion = SPHelperTemp.getInstance().getFloat(ttsVersionKey, 0);
                        }
                        RedPoint info = new RedPoint();
                        // Compared as floats: a stored 1.0 and a row version "1.2" give 1.0 < 1.2,
                        // so flag 0 is shown and, for the pdf plugin, SlideManager is told an
                        // update is needed; once 1.2 is saved, flag -1 is used.
                        if (plugVersion < (float) version) {
                            info.flag = 0;
                            pointLayout.setPoint(info);
                            if ("pluginwebdiff_pdf".equalsIgnoreCase(children.mName))
                                SlideManager.getInstance().setPdfNeedUpdate(true);
                        } else {
                            info.flag = -1;
                            pointLayout.setPoint(info);
                        }

                        return 7;
                    } else {
                        // Without an update, the pdf plugin's update flag in SlideManager is
                        // cleared again.
                        if ("pluginwebdiff_pdf".equalsIgnoreCase(children.mName))
                            SlideManager.getInstance().setPdfNeedUpdate(false);
                    }

                    if (plugin.isInstall(0, false)) {
                        ensureDownloading(property);
                        return 6;
                    } else {
                        if (FILE.isExist(FileDownloadConfig.getDownloadFullPath(property.mFileName))) {
                            // The file is present but not installed: type 4 plugins wait at status
                            // 4 for a click, and the others are installed now and shown as 5.
                            if (plugin.getType() == 4) {
                                status = 4;
                            } else {
                                PluginInstallManager.getInstance().install(plugin, property);
                                status = 5;
                            }
                        } else {
                            //文件不存在，重置下载信息
                            property.mDownload_INFO.reset();
                            updateStatus(property);
                            status = 0;
                        }
                        return status;
                    }
                }
            }
            return 0;
        }

        /**
         * Changes nothing if the record is already at status 4; otherwise it sets 4 and registers
         * the record with the manager again.
         */
        private void ensureDownloading(FileDownloadInfor property) {
            if (property == null)
                return;

            if (property.mDownload_INFO.downloadStatus == 4)
                return;

            property.mDownload_INFO.downloadStatus = 4;
            FileDownloadManager.getInstance().add(property);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Version gate: for example, a client version 100 against a required 120 shows the
                // upgrade toast, saves the row version to hide the red point, and returns. An
                // empty mApplyVersion leaves the requirement at 0; an unparsable one throws inside
                // the try and the click carries on.
                int clientVersion = Integer.parseInt(Device.APP_UPDATE_VERSION);//客户端版本号
                int requirVersion = 0;//插件要求的最低客户端版本号
                try {
                    if (!TextUtils.isEmpty(children.mApplyVersion))
                        requirVersion = Integer.parseInt(children.mApplyVersion);
                    if (clientVersion < requirVersion) {//如果客户端版本号小于插件要求的客户端最低版本号，说明此时需要强制软件自升级
                        APP.showToast(R.string.plugin_update_software);
                        SoftUpdateManager.checkUpdate();//检查软件升级
                        //隐藏小红点
                        pointLayout.setPoint(0);

                        double version = Double.parseDouble(children.mVersion);
                        saveVersion(children.mName, version);
                        return;
                    }
                } catch (Exception e) {

                }

                FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(fullPath);

                // Statuses 0 and the default case both toggle the existing download with
                // startDownload false, after checking the network and creating the plugin
                // directory; status 5 ignores the click.
                if (property != null) {
                    switch (property.mDownload_INFO.downloadStatus) {
                        case 0:
                            if (-1 == DeviceInfor.getNetType(APP.getAppContext())) {
                                APP.showToast(APP.getString(R.string.tip_net_error));
                            } else if (ensurePluginDir(property.mFileName)) {
                                boolean startOrChangeStatus = false;
                                checkNetworkThenDownload(property, startOrChangeStatus, -1f, ActivityPluginMain.DownloadItemHolder.this);
                            } else {
                                APP.showToast(R.string.create_folder_fail);
                            }
                            break;

                        case 4:
                            AbsPlugin plugin = PluginFactory.createPlugin(property.mFileName);
                            if (plugin != null) {
                                // An installed plugin is only acted on when an update exists: the
                                // old download is cancelled with true, a new record is marked 7,
                                // and the download starts with the row version so that version is
                                // saved.
                                if (plugin.isInstall(0, false)) {
                                    double version = -1;
                                    try {
                                        if (!TextUtils.isEmpty(children.mVersion))
                                            version = Double.parseDouble(children.mVersion);
                                    } catch (NumberFormatException e) {
                                    }
                                    if (plugin.hasUpdate(version)) {
                                        FileDownloadManager.getInstance().cancel(fullPath, true);
                                        property = createDownloadInfo(children);
                                        property.mDownload_INFO.downloadStatus = 7;

                                        boolean startOrChangeStatus = true;
                                        checkNetworkThenDownload(property, startOrChangeStatus, version, ActivityPluginMain.DownloadItemHolder.this);
                                    }

                                } else {
                                    // Downloaded but not installed: only type 4 plugins are
                                    // installed on click, because resolveStatus already installs
                                    // the other types.
                                    if (plugin.getType() == 4) {
                                        PluginInstallManager.getInstance().install(plugin, property);
                                    }
                                }
                            } else {
                                APP.showToast(APP.getString(R.string.install_fail_and_update));
                            }
                            break;
                        case 5:
                            break;
                        default:
                            if (-1 == DeviceInfor.getNetType(APP.getAppContext())) {
                                APP.showToast(APP.getString(R.string.tip_net_error));
                            } else if (ensurePluginDir(property.mFileName)) {
                                boolean startOrChangeStatus = false;
                                checkNetworkThenDownload(property, startOrChangeStatus, -1f, ActivityPluginMain.DownloadItemHolder.this);
                            } else {
                                APP.showToast(R.string.create_folder_fail);
                            }
                            break;
                    }
                } else {
                    // With no record, a new one is created and started; only dict2 passes its row
                    // version, so its red point version is saved when the download starts.
                    if (-1 == DeviceInfor.getNetType(APP.getAppContext())) {
                        APP.showToast(APP.getString(R.string.tip_net_error));
                    } else {
                        property = createDownloadInfo(children);
                        if (ensurePluginDir(property.mFileName)) {
                            boolean startOrChangeStatus = true;
                            if ("plugin_dict2".equals(children.mName)) {
                                double version = Double.parseDouble(children.mVersion);
                                checkNetworkThenDownload(property, startOrChangeStatus, version, ActivityPluginMain.DownloadItemHolder.this);
                            } else {
                                checkNetworkThenDownload(property, startOrChangeStatus, -1f, ActivityPluginMain.DownloadItemHolder.this);
                            }
                        } else {
                            APP.showToast(R.string.create_folder_fail);
                        }
                    }
                }

            }
        };

        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Both paths return true, which consumes the long press, so the row's click
                // listener does not run as well.
                FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(fullPath);
                if (property != null) {
                    AbsPlugin plugin = PluginFactory.createPlugin(children.mName);
                    // Type 4 plugins that are not installed and are at status 0 or 4 get no menu;
                    // installed ones have their record forced to 4 before the menu check.
                    if (plugin != null && plugin.getType() == 4) {//这块逻辑比较难懂
                        //注意这里不能把asset类型的下载完成也删除，真机安装过程中asset类型的插件也是从这里进行安装的
                        if ((!plugin.isInstall(0, false)
                                && (property.mDownload_INFO.downloadStatus == 4
                                || property.mDownload_INFO.downloadStatus == 0)))
                            return true;
                        else if (plugin.isInstall(0, false)) {
                            property.mDownload_INFO.downloadStatus = 4;
                        }
                    }
                    // Records at status 5 never open the menu; every other status opens it and
                    // logs "press_plugin".
                    if (property.mDownload_INFO.downloadStatus != 5) {
                        showItemMenu(property);
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("pluginID", property.mShowName);
                        BEvent.event("press_plugin", map);
                    }

                }
                return true;
            }
        };

        /**
         * Only the pdf, dict2 and tts names have keys; any other name saves nothing. The double is
         * stored as a float, so a value such as 2.05 is kept with float precision.
         */
        private void saveVersion(String pluginName, double version) {
            if ("pluginwebdiff_pdf".equalsIgnoreCase(pluginName)) {
                SPHelperTemp.getInstance().seFloat(pdfVersionKey, (float) version);
            } else if ("plugin_dict2".equalsIgnoreCase(pluginName)) {
                SPHelperTemp.getInstance().seFloat(dict2VersionKey, (float) version);
            } else if ("plugin_tts".equalsIgnoreCase(pluginName)) {
                SPHelperTemp.getInstance().seFloat(ttsVersionKey, (float) version);
            }
        }

        /**
         * 确保插件的文件夹是存在的
         */
        private boolean ensurePluginDir(String pluginId) {
            // An empty id returns false; otherwise createDir's result is not used, and existence
            // is checked again, so a directory that already existed also returns true.
            if (TextUtils.isEmpty(pluginId))
                return false;
            String rootDir = PluginUtil.getPlugDir(pluginId);
            FILE.createDir(rootDir);
            return FILE.isDirExist(rootDir);
        }
    }

}
