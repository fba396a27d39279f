/*
 * Shows the user's non-automatic downloads in an expandable list split into a "downloading" group
 * and a "downloaded" group, and reacts to taps and long presses on each row. loadDownloads fills
 * the GroupAdapter from FileDownloadManager, and refreshVisibility then expands non-empty groups
 * or shows the empty-state view. Status pushes from the base class reach updateProperty, which
 * refreshes the one visible row holding that file path. Rows whose status becomes 4 are moved into
 * the downloaded group through regroupProperty. A file path appears in at most one group because
 * adapter.addProperty always removes it first.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityDownload extends ActivityPluginBase {
    private ExpandableListView apkList;

    private GroupAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_list_apk_download_manager);
        // Runs after setContentView so the base class looks up its list view in this activity's
        // layout, not in the layout the base set up in its own onCreate.
        initList();
        apkList = (ExpandableListView) findViewById(R.id.apkList);
        adapter = new GroupAdapter();
        // The adapter must be attached before loadDownloads, because refreshVisibility expands
        // groups and notifies this adapter.
        apkList.setAdapter(adapter);
        loadDownloads();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads every visible row so status changes made while the activity was paused (for
        // example an install finishing) show on return.
        refreshAll();
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(getString(R.string.market_manage));
    }

    @Override
    public void updateProperty(FileDownloadInfor property) {
        // Walks only the child views currently on screen, so rows scrolled out of view are left
        // alone and get fresh data when getChildView rebinds them.
        int size = apkList.getChildCount();
        for (int i = 0; i < size; i++) {
            View view = apkList.getChildAt(i);
            Object object = view.getTag();
            // Group header views never get a tag, so this check skips them and leaves only
            // download rows carrying a DownloadItemHolder.
            if (object != null) {
                DownloadItemHolder holder = (DownloadItemHolder) object;
                // Rows are matched by the download's filePathName rather than by object identity;
                // the loop stops at the first match, so at most one row is refreshed per update.
                if (property != null && property.mDownload_INFO.filePathName.equals(holder.property.mDownload_INFO.filePathName)) {
                    holder.refreshStatus();
                    return;
                }
            }
        }
    }

    public void refreshAll() {
        int size = apkList.getChildCount();
        for (int i = 0; i < size; i++) {
            View view = apkList.getChildAt(i);
            Object object = view.getTag();
            if (object != null) {
                DownloadItemHolder holder = (DownloadItemHolder) object;
                holder.refreshStatus();
            }
        }
    }

    private void loadDownloads() {
        // Requests the list for type 6; a null result is treated like an empty list, so size
        // becomes 0 and only refreshVisibility runs.
        ArrayList<FileDownloadInfor> properties = FileDownloadManager.getInstance().getFileNoneAutoDownloadPropertys(6);
        int size = properties == null ? 0 : properties.size();
        for (int i = 0; i < size; i++) {
            FileDownloadInfor property = properties.get(i);
            // Status 4 sorts into the downloaded group; every other status, including unknown
            // ones, goes to the downloading group.
            if (property.mDownload_INFO.downloadStatus == 4) {
                adapter.addProperty(DownloadGroup.GROUP_DOWNLOADED, getString(R.string.download_text_downloaded), property);
            } else {
                adapter.addProperty(DownloadGroup.GROUP_DOWNLOADING, getString(R.string.download_text_downloading), property);
            }
        }
        // Called once after all rows are added, so group expansion and the empty-state view
        // reflect the full list.
        refreshVisibility();
    }

    // Moves the property into the group that matches its download status.
    private void regroupProperty(FileDownloadInfor property) {
        // adapter.addProperty first removes the same file path from whichever group holds it, so
        // this call moves the row rather than duplicating it.
        if (property != null) {
            if (property.mDownload_INFO.downloadStatus == 4) {
                adapter.addProperty(DownloadGroup.GROUP_DOWNLOADED, getString(R.string.download_text_downloaded), property);
                // Only a move into the downloaded group refreshes expansion and visibility here;
                // the other branch relies on the caller to notify the adapter.
                refreshVisibility();
            } else {
                adapter.addProperty(DownloadGroup.GROUP_DOWNLOADING, getString(R.string.download_text_downloading), property);
            }
        }
    }

    @Override
    protected void deleteProperty(FileDownloadInfor property) {
        if (property != null) {
            // Only type 6 entries are handled; any other mType leaves the list and the file
            // untouched.
            switch (property.mType) {
                case 6:
                    // The download is cancelled before its file is deleted and before the row
                    // leaves the adapter, so the manager stops writing before the file is removed.
                    FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
                    FILE.delete(property.getFilePath());
                    adapter.removeProperty(property);
                    refreshVisibility();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("app_name", property.mShowName);
                    map.put("pos", "下载管理/游戏中心");
                    BEvent.event("delete_file", map);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void cancelProperty(FileDownloadInfor property) {
        if (property != null) {
            // Only statuses 0 through 3 can be cancelled; status 4 and any other value are
            // ignored, so finished downloads must go through deleteProperty.
            switch (property.mDownload_INFO.downloadStatus) {
                case 0:
                case 1:
                case 2:
                case 3:
                    FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
                    adapter.removeProperty(property);
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("app_name", property.mShowName);
                    map.put("pos", "下载管理/游戏中心");
                    BEvent.event("cancel_down", map);
                    refreshVisibility();
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void finish() {
        Intent back_intent = new Intent();
        super.finish();
    }

    private void refreshVisibility() {
        // A missing group gives position -1, and getChildrenCount(-1) returns 0 through its caught
        // IndexOutOfBoundsException, so expandGroup is never called with -1.
        int edPos = adapter.findGroupPosition(DownloadGroup.GROUP_DOWNLOADED);
        int ingPos = adapter.findGroupPosition(DownloadGroup.GROUP_DOWNLOADING);
        int edChildSize = adapter.getChildrenCount(edPos);
        int ingChildSize = adapter.getChildrenCount(ingPos);
        if (ingChildSize != 0 && edChildSize != 0) {
            apkList.expandGroup(ingPos);
            apkList.expandGroup(edPos);
        } else if (ingChildSize != 0 && edChildSize == 0) {
            apkList.expandGroup(ingPos);
        } else if (ingChildSize == 0 && edChildSize != 0) {
            apkList.expandGroup(edPos);
        }
        // With both groups empty the list is hidden and the empty-state view shown; otherwise the
        // list is shown and notified so removed or moved rows disappear.
        if (edChildSize == 0 && ingChildSize == 0) {
            findViewById(R.id.download_task_is_none).setVisibility(View.VISIBLE);
            apkList.setVisibility(View.GONE);
        } else {
            findViewById(R.id.download_task_is_none).setVisibility(View.GONE);
            apkList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One header of the expandable list with its rows; groupId 1 (downloading) and 2 (downloaded)
     * also set the display order, since GroupAdapter sorts groups by id.
     */
    private class DownloadGroup {
        private static final int GROUP_DOWNLOADING = 1;

        private static final int GROUP_DOWNLOADED = 2;

        private int groupId;

        private String groupName;

        private ArrayList<FileDownloadInfor> properties;

        private DownloadGroup(String name, int groupId) {
            super();
            this.groupId = groupId;
            this.groupName = name;
            this.properties = new ArrayList<FileDownloadInfor>();
        }

        /**
         * Re-sorts the whole list after each add so rows stay ordered newest first by
         * mStartDownloadTime.
         */
        private void addProperty(FileDownloadInfor property) {
            properties.add(property);
            if (properties != null && properties.size() > 1) {
                final Comparator comparator = new Comparator() {

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareProperties((FileDownloadInfor) lhs, (FileDownloadInfor) rhs);
                    }

                    public int compareProperties(FileDownloadInfor lhs,
                            FileDownloadInfor rhs) {
                        // Orders descending by start time: with lhs at 100 and rhs at 200 the
                        // result is 1, so rhs comes first; equal times give -1.
                        return lhs.mStartDownloadTime < rhs.mStartDownloadTime ? 1 : -1;
                    }
                };
                Collections.sort(properties, comparator);
            }
        }

        /**
         * Removes only the first row whose filePathName equals the given one and reports whether a
         * row was removed, so the adapter can stop searching other groups.
         */
        private boolean removeProperty(FileDownloadInfor property) {
            int size = properties.size();
            int pos = -1;
            for (int i = 0; i < size; i++) {
                FileDownloadInfor tmp = properties.get(i);
                if (tmp.mDownload_INFO.filePathName.equals(property.mDownload_INFO.filePathName)) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                return properties.remove(pos) != null;
            }
            return false;
        }
    }

    /**
     * Per-row view holder stored as the row view's tag; it keeps the row's widgets and the
     * FileDownloadInfor currently shown so that the shared listeners act on whichever download the
     * recycled view now displays.
     */
    private class DownloadItemHolder {
        private UIDownloadStatuTextView statusView;

        private TextView nameView;

        private TextView sizeView;

        private ImageView icon;

        private FileDownloadInfor property;

        /**
         * Long press records an analytics event and opens the base class menu, which offers delete
         * for status 4 and cancel otherwise.
         */
        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("app_name", property.mShowName);
                map.put("pos", "下载管理/游戏中心");
                BEvent.event("press_app", map);
                showItemMenu(property);
                return true;
            }
        };

        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context ctx = ActivityDownload.this.getApplicationContext();
                // For status 4 the tap opens the app if it is installed or newer, else installs
                // the file if it is a valid APK, else restarts the download; any other status
                // passes the path to changeStatus.
                switch (property.mDownload_INFO.downloadStatus) {
                    case 4:
                        if (property.mFileInforExt != null) {
                            String packageName = property.mFileInforExt.getApkPackageName();
                            if (ApkInstallUtil.isInstalledOrNewer(ctx, packageName, property.mFileInforExt.getVersionCode())) {
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("app_name", property.mShowName);
                                map.put("pos", "下载管理/游戏中心");
                                BEvent.event("open_app", map);
                                ApkInstallUtil.launchApp(ctx, packageName);
                            } else {
                                if (ApkInstallUtil.isApkFileValid(getApplicationContext(), property.mDownload_INFO.filePathName)) {
                                    ArrayMap<String, String> map = new ArrayMap<>();
                                    map.put("app_name", property.mShowName);
                                    map.put("pos", "下载管理/游戏中心");
                                    BEvent.event("install_app", map);
                                    ApkInstallUtil.installApk(getApplicationContext(), property.mDownload_INFO.filePathName);
                                } else {
                                    // A broken or invalid APK is reset and downloaded again;
                                    // regroupProperty then places the row by whatever status the
                                    // reset leaves.
                                    property.mDownload_INFO.reset();
                                    FileDownloadManager.getInstance().start(property.mDownload_INFO.filePathName);
                                    regroupProperty(property);
                                    adapter.notifyDataSetChanged();
                                    APP.showToast(R.string.market_install_file_error);
                                }
                            }
                        }
                        break;
                    default: {
                        // The event name is chosen before changeStatus runs, so it reflects the
                        // status the user tapped on: 1 logs a suspend and anything else a
                        // continue.
                        String bid = property.mDownload_INFO.downloadStatus == 1 ? "suspend_down_app" : "continue_down_app";
                        FileDownloadManager.getInstance().changeStatus(property.mDownload_INFO.filePathName);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("app_name", property.mShowName);
                        map.put("pos", "下载管理/游戏中心");
                        BEvent.event(bid, map);
                        break;
                    }
                }
            }
        };

        /**
         * Runs on every bind, including recycled views, so it re-finds the widgets, resets the
         * icon to the default and reattaches the listeners and the status labels for codes 4, 6
         * and 10000 each time.
         */
        private void bindViews(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.download_item_Icon);
            nameView = (TextView) convertView.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView) convertView
                    .findViewById(R.id.tv_download_item_Status);
            sizeView = (TextView) convertView.findViewById(R.id.download_item_Size);
            icon.setBackgroundResource(R.drawable.download_defult_icon);
            icon.setImageResource(R.drawable.download_defult_icon);
            statusView.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(longClickListener);
            convertView.findViewById(R.id.download_point_layout).setVisibility(View.GONE);
            statusView.setStatusText(4,
                    getString(R.string.market_install));
            statusView.setStatusText(6,
                    getString(R.string.market_open));
            statusView.setStatusText(10000, getString(R.string.plugin_down));
        }

        /**
         * Fills the row from the download and starts an icon load keyed by the local icon path; an
         * icon load error leaves the default icon in place.
         */
        private void bind(final FileDownloadInfor property) {
            this.property = property;
            if (this.property != null) {
                sizeView.setVisibility(View.VISIBLE);
                String des = this.property.mShowSize;
                final String iconPath = FileDownloadConfig.getDownloadFullIconPath(this.property.mFileName);
                nameView.setText(this.property.mShowName);
                sizeView.setText(des);
                VolleyLoader.getInstance().get(property.mIConURL, iconPath, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // Rebuilds the path from the holder's current property rather than the
                        // captured one, so a late response for a row that was since recycled to
                        // another download does not set the wrong icon.
                        final String iconPath = FileDownloadConfig.getDownloadFullIconPath(ActivityDownload.DownloadItemHolder.this.property.mFileName);
                        if (!BitmapUtil.isInvalid(response.mBitmap) && response.mCacheKey.equals(iconPath)) {
                            icon.setImageBitmap(response.mBitmap);
                            icon.postInvalidate();
                        }
                    }
                });

                // A status-4 row whose package is already installed at this version or newer is
                // shown with status 6 instead; the stored status itself is not changed.
                double progress = DOWNLOAD_INFO.createDownloadProgress(this.property.mDownload_INFO.fileTotalSize, this.property.mDownload_INFO.fileCurrSize);
                int status = this.property.mDownload_INFO.downloadStatus;
                // A finished download whose app is already installed shows "open".
                if (status == 4) {
                    if (this.property.mFileInforExt != null) {
                        if (ApkInstallUtil.isInstalledOrNewer(ActivityDownload.this.getApplicationContext(), this.property.mFileInforExt.getApkPackageName(), this.property.mFileInforExt.getVersionCode())) {
                            status = 6;
                        }
                    }
                }
                statusView.setDownload(status, progress, false);
            }
        }

        /**
         * Passes the stored status straight to the view without the installed check that bind
         * applies, and moves the row to the downloaded group once the status reaches 4.
         */
        private void refreshStatus() {
            double progress = DOWNLOAD_INFO.createDownloadProgress(property.mDownload_INFO.fileTotalSize, property.mDownload_INFO.fileCurrSize);
            statusView.setDownload(property.mDownload_INFO.downloadStatus, progress, false);
            if (property.mDownload_INFO.downloadStatus == 4) {
                regroupProperty(property);
            }
        }
    }

    /**
     * Owns the groups list; groups exist only while they hold rows, because removeProperty drops
     * empty groups and addProperty creates a missing group on demand.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {
        private ArrayList<DownloadGroup> groups = null;

        private GroupAdapter() {
            super();
            this.groups = new ArrayList<DownloadGroup>();
        }

        /**
         * Returns the list index of the group with this id, or -1 when that group currently has no
         * rows and so does not exist.
         */
        private int findGroupPosition(int id) {
            int size = getGroupCount();
            for (int i = 0; i < size; i++) {
                DownloadGroup group = groups.get(i);
                if (id == group.groupId) {
                    return i;
                }
            }
            return -1;
        }

        private void addGroup(DownloadGroup group) {
            groups.add(group);
            // Sorts groups by ascending groupId after each add, so downloading (1) is listed above
            // downloaded (2) whichever was created first.
            final Comparator comparator = new Comparator() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareGroups((DownloadGroup) lhs, (DownloadGroup) rhs);
                }

                public int compareGroups(DownloadGroup lhs,
                        DownloadGroup rhs) {
                    return lhs.groupId > rhs.groupId ? 1 : -1;
                }
            };
            Collections.sort(groups, comparator);
        }

        private void removeGroup(int pos) {
            int size = getGroupCount();
            if (pos < size) {
                groups.remove(pos);
            }
        }

        /**
         * Stops after the first group that removed a matching row, then collects the positions of
         * groups left with no rows and removes them.
         */
        private void removeProperty(FileDownloadInfor property) {
            int size = getGroupCount();
            for (int i = 0; i < size; i++) {
                DownloadGroup group = (DownloadGroup) getGroup(i);
                boolean status = group.removeProperty(property);
                if (status) {
                    break;
                }
            }
            ArrayList<Integer> nullPosArray = new ArrayList<Integer>();
            for (int j = 0; j < size; j++) {
                int gSize = getChildrenCount(j);
                if (gSize == 0) {
                    nullPosArray.add(j);
                }
            }
            size = nullPosArray.size();
            for (int e = 0; e < size; e++) {
                int pos = nullPosArray.get(e);
                removeGroup(pos);
            }
        }

        /**
         * Removes any existing row for this path before adding, which keeps one row per file path
         * and lets a status change move the row between groups.
         */
        private void addProperty(int groupId, String groupName, FileDownloadInfor property) {
            removeProperty(property);// Remove first
            int size = getGroupCount();
            int groupPos = -1;
            for (int i = 0; i < size; i++) {
                DownloadGroup group = (DownloadGroup) getGroup(i);
                if (group.groupId == groupId) {
                    groupPos = i;
                    break;
                }
            }
            DownloadGroup group = null;
            if (groupPos == -1) {
                group = new DownloadGroup(groupName, groupId);
                addGroup(group);
            } else {
                group = (DownloadGroup) getGroup(groupPos);
            }
            group.addProperty(property);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        /**
         * Out-of-range positions, including -1 from findGroupPosition, give 0 instead of throwing.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                DownloadGroup group = groups.get(groupPosition);
                ArrayList<FileDownloadInfor> properties = group.properties;
                return properties == null ? 0 : properties.size();
            } catch (IndexOutOfBoundsException e) {
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns null for positions past the end; negative positions are not checked here.
            return groupPosition >= getGroupCount() ? null : groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Missing groups or rows give null, and getChildView then leaves the row unbound.
            try {
                DownloadGroup group = groups.get(groupPosition);
                ArrayList<FileDownloadInfor> properties = group.properties;
                FileDownloadInfor property = properties == null ? null
                        : properties.get(childPosition);
                return property;
            } catch (IndexOutOfBoundsException e) {
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, because rows move between groups
            // and are re-sorted.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            // Group headers are inflated without a tag, which is what lets updateProperty and
            // refreshAll tell them apart from download rows.
            convertView = null == convertView ? View.inflate(getApplicationContext(),
                    R.layout.plugin_download_apk_list_group, null) : convertView;
            TextView textView = (TextView) convertView.findViewById(R.id.apk_download_tv);
            DownloadGroup group = (DownloadGroup) getGroup(groupPosition);
            if (group != null) {
                textView.setText(group.groupName);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            // A recycled row view keeps its holder as its tag; a new view gets a new holder, and
            // the tag is set again in both cases.
            DownloadItemHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(),
                        R.layout.download_list_status_item_layout, null);
                holder = new DownloadItemHolder();
            } else {
                holder = (DownloadItemHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            // bindViews runs before bind because bind writes into the widgets that bindViews looks
            // up.
            holder.bindViews(convertView);
            Object child = getChild(groupPosition, childPosition);
            if (child != null) {
                holder.bind((FileDownloadInfor) child);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
