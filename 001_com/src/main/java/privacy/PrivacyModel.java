/*
 * Fetches and changes a user's privacy settings over HTTP and pushes the author-notice state back
 * to the presenter's view. Both requests send the user name and sign parameters, appended to a
 * fixed PHP endpoint. Both listeners parse the reply on the callback thread, then hop to the UI
 * thread to show the value or an error toast. authorNotice is the state shared between the parsers
 * and the UI updates: it holds "1" or "0" after a query, and whatever string the server returns
 * after an update.
 */
package privacy;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import presenter.PrivacyPresenter;
import com.torbedor.iReader.tools.Util;

public class PrivacyModel {
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;
    public static final int KIND_THIRD = 3;
    public static final int KIND_FOURTH = 4;


    /**
     * Both URLs end in '?' so the encoded parameter string can be appended directly.
     */
    private final String queryUrl = PluginRely.URL_BASE_PHP + "/zyuc/api/homepage/home/privacy?";
    private final String updateUrl = PluginRely.URL_BASE_PHP + "/zyuc/api/homepage/home/setprivacy?";

    private PrivacyPresenter presenter;

    private String authorNotice = "0"; //0 关闭，1打开

    public PrivacyModel(PrivacyPresenter presenter) {
        this.presenter = presenter;
    }

    public void loadPrivacy() {

        Map<String, String> keyMap = new HashMap<String, String>();
        keyMap.put("", PluginRely.getUserName());
        // Runs before URL encoding, so the signature entries also become query parameters.
        PluginRely.addSignParam(keyMap);

        String query_url = PluginRely.appendURLParam(queryUrl + Util.getUrledParamStr(keyMap, ""));
        // Only event types 0 and 5 are handled; any other type is ignored and the view is left
        // untouched.
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int type, Object data, Object... obj) {
                switch (type) {
                    case 0: // network error

                        // The view is checked before posting and again inside the runnable, since
                        // the fragment can detach between the network callback and the UI thread
                        // running the task.
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                    }
                                }
                            });
                        }

                        break;
                    case 5: // response received
                        // Parsing runs on the callback thread and writes authorNotice before the
                        // UI runnable reads it.
                        final boolean isSuccess = parseQueryResponse(data);

                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        if (isSuccess) {
                                            presenter.getView().showAuthorNotice(authorNotice);
                                        } else {
                                            PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                        }
                                    }
                                }
                            });
                        }

                        break;
                    default:
                        break;
                }
            }//onHttpEvent
        };//IPluginHttpListener

        PluginRely.getUrlString(true, query_url, listener, null);
    }

    /**
     * The view counts as attached only when the presenter still has a fragment and that fragment
     * is bound to an activity, which the getResources calls below rely on.
     */
    private boolean isViewAttached() {
        return presenter.getView() != null && presenter.getView().getActivity() != null;
    }


    /**
     * Sends one privacy switch change: kinds selects which setting (the KIND constants run 1 to
     * 4), and status is passed through as given. On success the view shows the author notice taken
     * from the reply, so the displayed value follows the server rather than the requested status.
     */
    public void updatePrivacy(int kinds, final String status) {
        Map<String, String> keyMap = new HashMap<String, String>();
        keyMap.put("", PluginRely.getUserName());
        PluginRely.addSignParam(keyMap);
        keyMap.put("kinds", kinds + "");// 第几种隐私
        keyMap.put("status", status);

        String query_url = PluginRely.appendURLParam(updateUrl + Util.getUrledParamStr(keyMap, ""));
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int type, Object data, Object... obj) {
                switch (type) {
                    case 0: // network error
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                    }
                                }
                            });
                        }
                        break;
                    case 5: // response received
                        // Success here depends on the reply's code field, not only on the presence
                        // of a body as in the query parser.
                        final boolean isSuccess = parseUpdateResponse(data);
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        if (isSuccess) {
                                            presenter.getView().showAuthorNotice(authorNotice);
                                        } else {
                                            PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                        }
                                    }
                                }
                            });
                        }

                        break;
                    default:
                        break;
                }//switch
            }//onHttpEvent
        };//IPluginHttpListener

        PluginRely.getUrlString(true, query_url, listener, null);
    }

    /**
     * Treats a reply as successful whenever it is a non-empty JSON string containing a 'body'
     * object, whatever its code field. For example, {"body":{"author_notice":"close"}} gives
     * success with authorNotice "0", and {"body":{"author_notice":"open"}} gives "1". A reply with
     * no body, such as {"code":1}, returns false and leaves authorNotice unchanged.
     */
    private boolean parseQueryResponse(Object data) {

        boolean success = false;

        if (data != null && (data instanceof String) && !TextUtils.isEmpty((String) data)) {

            try {

                JSONObject object = new JSONObject((String) data);
                JSONObject resultBody = object.optJSONObject("body");

                if (resultBody != null) {
                    success = true;
                    String str = resultBody.optString("author_notice");
                    if (StringUtil.isEmpty(str)) {
                        authorNotice = "1";
                    } else if (str.equals("open")) {
                        authorNotice = "1";
                    } else {
                        authorNotice = "0";
                    }
                }

            } catch (JSONException e) {
                // Malformed JSON is logged and reported as failure, so the UI shows the no-network
                // toast.
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Success requires code 0, and optInt yields 0 for a missing code, so a reply without one also
     * counts as success. For example, {"code":0,"body":{"author_notice":"open"}} returns true and
     * stores "open" verbatim. {"code":0} returns true and keeps the previous value, while
     * {"code":2} returns false.
     */
    private boolean parseUpdateResponse(Object data) {

        boolean success = false;
        if (data != null && (data instanceof String) && !TextUtils.isEmpty((String) data)) {

            try {
                JSONObject object = new JSONObject((String) data);
                int code = object.optInt("code");
                JSONObject resultBody = object.optJSONObject("body");

                if (code == 0) {
                    if (resultBody != null) {
                        authorNotice = resultBody.optString("author_notice");
                    }
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return success;
    }


}
