/*
 * Stores the content of a one-time dialog in the app-private "push" directory and shows it once,
 * on the bookshelf or book store screen. saveDialogInfo writes the title, content and link as
 * JSON. showDialog checks canShowDialog, reads that JSON back, shows a dialog whose footer opens
 * the link, and then creates an empty flag file. The flag file's existence is the only record that
 * the dialog was shown, so once it exists canShowDialog returns false until the file is removed.
 */
package app.push;

import android.content.Context;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BreakPayDialog {

    /**
     * Keys of the JSON object in the dialog-info file; saveDialogInfo writes these names and
     * showDialog reads the same ones.
     */
    public static final String TITLE_KEY = "JSON_KEY_DIALOG_TITLE";// 弹窗标题
    public static final String CONTENT_KEY = "JSON_KEY_DIALOG_CONTENT";// 弹窗内容
    public static final String URL_KEY = "JSON_KEY_DIALOG_URL";// 弹窗链接

    /**
     * 检查断付通知弹窗是否显示过
     */
    public static boolean isNotificationShown() {
        return FILE.isExist(notificationFlagPath());
    }

    /**
     * 标记断付通知弹窗已经展示过
     */
    public static void markNotificationShown() {
        // Does nothing when the flag file already exists; a createNewFile failure is only printed,
        // which leaves the dialog eligible to show again.
        if (!isNotificationShown()) {
            File flag = new File(notificationFlagPath());
            if (!flag.exists()) {
                try {
                    flag.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Content and link are required; the title may be empty, in which case showDialog falls back
     * to a string resource.
     */
    public static void saveDialogInfo(String content, String url, String title) {
        if (StringUtil.isEmpty(content) || StringUtil.isEmpty(url))
            return;
        JSONObject info = new JSONObject();
        try {
            info.put(TITLE_KEY, title);
            info.put(CONTENT_KEY, content);
            info.put(URL_KEY, url);
            // The JSON is written to a side file and then renamed onto the real path, so the info
            // file is replaced in one rename step instead of being written in place.
            String tmpPath = dialogInfoPath() + "_tmp";
            FILE.writeFile(info.toString().getBytes(), tmpPath);
            FILE.rename(tmpPath, dialogInfoPath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONObject readDialogInfo() {
        // Returns null when the text read is empty or is not valid JSON; showDialog treats null as
        // nothing to show.
        String json = FILE.read(dialogInfoPath());
        JSONObject data = null;
        if (!StringUtil.isEmpty(json)) {
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public static void showDialog(String fragmentName) {
        if (BreakPayDialog.canShowDialog(fragmentName)) {
            JSONObject data = BreakPayDialog.readDialogInfo();
            if (data != null) {
                String title = data.optString(TITLE_KEY);
                final String content = data.optString(CONTENT_KEY);
                final String url = data.optString(URL_KEY);
                // optString yields "" for a missing key, so a record without content or link shows
                // nothing and leaves the flag unset.
                if (!"".equals(content) && !"".equals(url)) {
                    String def = APP.getString(R.string.breakpay_dialog_title);
                    if (!TextUtils.isEmpty(title)) {
                        def = title;
                    }
                    IDefaultFooterListener listener = new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object message) {
                            // Only footer event 11 opens the link, and only while there is a
                            // current activity to open it from.
                            if (which == 11 && APP.getCurrActivity() != null) {
                                UrlRouter.openUrl(APP.getCurrActivity(), url, null);
                            }
                        }
                    };
                    APP.showDialog_custom(def, content, R.array.break_pay, listener, false, null);
                    // The flag is set as soon as the dialog is requested, not after the user acts
                    // on it, so a dismissed dialog still counts as shown.
                    BreakPayDialog.markNotificationShown();
                }
            }
        }
    }

    public static boolean canShowDialog(String fragmentName) {
        boolean isShow = BreakPayDialog.isNotificationShown();
        // Only the bookshelf fragment, matched by its simple class name, and the name
        // "BookStoreFragment" qualify; any other name, or null, blocks the dialog.
        boolean isfragmentHasData = fragmentName != null && (BookShelfFragment.class.getSimpleName().equals(fragmentName) || "BookStoreFragment".equals(fragmentName));
        return !isShow && isfragmentHasData;
    }

    private static String notificationFlagPath() {
        return pushDirPath() + "push_breakpay_show_notification";
    }

    private static String dialogInfoPath() {
        return pushDirPath() + "push_breakpay_dialog_info";
    }

    private static String pushDirPath() {
        // Both file paths sit under the private "push" directory; the trailing separator lets
        // callers append a bare file name.
        return APP.getAppContext().getDir("push", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
    }

}
