/*
 * Shows a software-update dialog whose body lists the update notes and whose title reports the
 * current and new version. A caller stores the activity (weakly), notes and version, then either
 * shows at once through showDialog or, for a forced update, queues through tryShow of the
 * BaseWindow base, which consults canShow and getPriority. show inflates the layout, fills it
 * through fillDialogView and builds a dialog that only its two buttons can close. The buttons
 * start the update or close the dialog, then leave through dismiss for a normal dialog or finish
 * for a forced one, so the forceUpdate flag set before showing decides how the window exits.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import window.BaseWindow;

/** 更新对话框弹框 */
public class SoftUpdateDialog extends BaseWindow<BaseFragment> {

    private String description;
    private String version;
    /**
     * Held weakly so a pending dialog does not keep the activity alive; show does nothing if it
     * has been collected by then.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Non-null only between show and dismiss; isShowing and dismiss depend on this.
     */
    private ZYDialog dialog;
    /**
     * Chooses finish over dismiss in both click handlers and takes part in equals; once set to
     * true it is never reset, so a reused instance keeps exiting through finish.
     */
    private boolean forceUpdate = false;

    public SoftUpdateDialog(BaseFragment fragment) {
        super(fragment);
    }

    /**
     * 显示更新对话框
     * @param activity 弹出对话框时需要的activity
     * @param des 软件更新描述的JSONArray --> String
     * @param vserion 版本号
     */
    public void showDialog(Activity activity, String des, String vserion) {
        if(activity != null) {
            // Forced dialogs go through the window queue instead of showing at once; both buttons
            // then leave through finish() so the queue can advance.
            activityRef = new WeakReference<Activity>(activity);
            this.description = des;
            this.version = vserion;
            show();

        }
    }

    public void showForcedDialog(Activity activity, String des, String vserion){
        if(activity!=null) {
            activityRef = new WeakReference<Activity>(activity);
            this.description = des;
            this.version = vserion;
            this.forceUpdate = true;
            tryShow();
        }
    }

    /**
     * If des is not a JSON array, the parse error is only printed and the list gets no adapter,
     * but the title and both click handlers are still set up.
     */
    private void fillDialogView(View view, String des, String vserion) {
        ImageView ivClose = (ImageView) view.findViewById(R.id.dialog_public_top_bar_title_close);
        TextView versionTitle = (TextView) view.findViewById(R.id.soft_update_title_version);
        Button submitBtn = (Button) view.findViewById(R.id.soft_update_submit);
        ListView listView = (ListView) view.findViewById(R.id.soft_update_listViewId);

        // 设置描述listview
        try {
            JSONArray array = new JSONArray(des);
            DescriptionAdapter baseAdapter = new DescriptionAdapter(array);
            listView.setAdapter(baseAdapter);
            baseAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The format string receives the installed version name first and the new version second.
        versionTitle.setText(String.format(APP.getString(R.string.soft_update_des_title),
                ApkInstallUtil.getVersionName(APP.getAppContext()), vserion));
        submitBtn.setOnClickListener(submitListener);
        ivClose.setOnClickListener(closeListener);
    }

    /**
     * Keeps only array entries that can be read as strings and are not empty, so the list shows no
     * blank rows.
     */
    private static class DescriptionAdapter extends BaseAdapter {
        private ArrayList<String> items = null;

        /**
         * A null array yields an empty list rather than an error; an entry that fails getString is
         * skipped and the rest are still read.
         */
        private DescriptionAdapter(JSONArray array) {
            int size = 0;
            if (array != null) {
                size = array.length();
            }
            items = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                try {
                    String tmp = array.getString(i);
                    if (!StringUtil.isEmpty(tmp)) {
                        items.add(tmp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? "" : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String des = (String) getItem(position);
            TextView textView;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.soft_update_des_item, null);
                textView = (TextView) convertView.findViewById(R.id.soft_update_des);
            } else {
                textView = (TextView) convertView.getTag();
            }
            textView.setText(des);
            convertView.setTag(textView);
            return convertView;
        }
    }

    /** 点击开始更新的回调 */
    private OnClickListener submitListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The update is started before the dialog closes, using the clicked view's context
            // rather than the stored activity.
            Context context = v.getContext();
            SoftUpdateManager.handleUpdateClick(context);
            if (forceUpdate)
                finish();
            else
                dismiss();
        }
    };

    /** 关闭当前对话框的点击回调 */ 
    private OnClickListener closeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This checks the manager's force flag, not the forceUpdate field, so a dialog shown
            // through showDialog still exits the app when the manager reports a forced update.
            if (SoftUpdateManager.isForceUpdate()) {
                APP.onAppExit();
            }

            if (forceUpdate)
                finish();
            else
                dismiss();
        }
    };

    @Override
    public boolean canShow() {
        // Both conditions must hold: the dialog is not on screen already, and BookshelfSyncManager
        // accepts this window; the registration call only runs when the first test passes.
        return !isShowing() && BookshelfSyncManager.getInstance().registerUpdateWindow(this);
    }

    @Override
    public void show() {
        Activity activity = activityRef.get();
        if (activity != null) {
            View view = View.inflate(activity, R.layout.soft_update_des, null);
            fillDialogView(view, description, version);
            // Back press and outside touches are disabled, so the close icon and submit button are
            // the only ways out; the content takes two thirds of the screen height, e.g. 1280
            // pixels on a 1920-pixel-high display.
            dialog = ZYDialog.newDialog(activity).setTheme(R.style.DialogYesDimEnabled)
                    .setContent(view).setCanceledOnTouchOutside(false).setCancelable(false)
                    .setContentHeight(DeviceInfor.DisplayHeight() * 2 / 3).create();
            dialog.show();
        }
    }

    @Override
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cleared even when no dialog existed, so isShowing reports false afterwards.
        dialog = null;
    }

    @Override
    public int getPriority() {
        return 4;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void tryShow() {
        super.tryShow();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SoftUpdateDialog) {
            SoftUpdateDialog dialog = (SoftUpdateDialog) o;
            return (description != null ? description.equals(dialog.description)
                    : dialog.description == null)
                    && (version != null ? version.equals(dialog.version) : dialog.version == null)
                    && forceUpdate == dialog.forceUpdate;
        } else {
            return super.equals(o);
        }
    }
}
