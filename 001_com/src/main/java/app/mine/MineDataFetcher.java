/*
 * Loads the data for the user's "my" tab. fetch first replays any cached response, then posts the
 * signed user name to the tab URL, and the HTTP callback parses the reply and reports it through
 * FetchCallback. Successful live responses are written to a cache file named from the hash code of
 * the converted request URL, so the next fetch can show them at once. The loading flag stops
 * overlapping fetches on one instance, and a static lock serialises the background cache writes
 * across all instances.
 */
package app.mine;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import app.userinfo.UserProfile;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MineDataFetcher implements HttpEventListener {
    private static final String TAG = "MineDataFetcher";
    /**
     * Static, so cache writes from every instance share one lock and the file is never written by
     * two of these threads at once.
     */
    private static Object LOCK = new Object();
    private HttpChannel channel;
    private FetchCallback callback;
    private boolean loading;

    public MineDataFetcher(FetchCallback callback) {
        this.callback = callback;
    }

    public void fetch() {
        if (loading) {
            return;
        }
        // Set before any work, so a second call returns early until event 0, event 5 or the
        // encoding error clears it.
        loading = true;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("usr", Account.getInstance().getUserName());
        // The header map holding the user name is passed to BaseAccountLogin.signParamsWithAccount
        // before it is URL-encoded into the POST body.
        BaseAccountLogin.signParamsWithAccount(headers);
        String param = Util.getUrledParamStr(headers);
        String url = MineUrls.URL_MY_TAB;
        channel = new HttpChannel();
        channel.setEventListener(this);
        byte[] data = null;
        try {
            // Cached data reaches onDataLoaded synchronously, on the caller's thread, before the
            // request is sent. The callback can therefore receive data twice: once from the cache
            // and once from the live response.
            loadCache();
            data = param.getBytes("UTF-8");
            channel.postBytes(URL.appendURLParamNoSign(url), data);
            LOG.D(TAG, "fetch param:" + param);
        } catch (UnsupportedEncodingException e) {
            loading = false;
            e.printStackTrace();
            callback.onError(e);
        }

    }


    public void loadCache() {
        String cache = getCachePath();
        String content = FILE.read(cache);
        if (!TextUtils.isEmpty(content)) {
            parseResponse(content, true);
        }
    }

    private String getCachePath() {
        // The same URL is used on every call, so the cache path stays the same from one fetch to
        // the next.
        return PATH.getCacheDir() + URL.toConversion(URL.appendURLParamNoSign(MineUrls.URL_MY_TAB)).hashCode();
    }


    @Override
    public void onHttpEvent(com.torbedor.net.HttpClientBase httpClientBase, int event, Object obj) {
        switch (event) {
            case 0:
                loading = false;
                callback.onError(new NetworkErrorException());
                break;
            case 5:
                loading = false;
                parseResponse((String) obj, false);
                break;
        }
    }

    private boolean parseResponse(String response, boolean isCache) {
        LOG.D(TAG, "parseResponse json  " + response);
        try {
            UserProfile mDataInfo = new UserProfile(response);
            callback.onDataLoaded(mDataInfo);
            // Only live responses are saved, and only after onDataLoaded has returned; replaying
            // the cache never rewrites the file.
            if (isCache == false) {
                saveCache(getCachePath(), response);
            }
            return true;
        } catch (JSONException | JSONCodeException e) {
            e.printStackTrace();
            // A cache file that fails to parse is dropped silently, and the live request reports
            // any error.
            if (isCache == false) {
                callback.onError(e);
            }
            return false;
        }
    }

    private void saveCache(final String path, final String content) {
        // Writes on a new thread, so parseResponse returns without waiting on disk I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    FILE.createDirWithFile(path);
                    FILE.writeFile(content.getBytes(), path);
                }
            }
        }).start();
    }


    /**
     * Live results arrive on whichever thread delivers the HTTP event, and cached results arrive
     * on the thread that called fetch.
     */
    public interface FetchCallback {
        void onDataLoaded(UserProfile dataInfo);

        void onError(Exception e);
    }

}
