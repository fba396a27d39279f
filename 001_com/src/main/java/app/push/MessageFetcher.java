/*
 * Fetches message counts over HTTP and reports them through MessageCallback. fetch stores the
 * callback and opens a channel with this object as its listener. The HTTP event then either
 * reports failure or carries the response text to handleResponse. handleResponse checks the code,
 * builds one MessageItem per section and stores the server's polling interval before calling
 * onSuccess. Each fetch replaces the stored callback, so a response that arrives after a newer
 * fetch reports to the newer callback.
 */
package app.push;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageFetcher implements HttpEventListener {

    private HttpChannel channel;
    private MessageCallback callback;

    public void fetch(String url, MessageCallback cb) {
        callback = cb;
        channel = new HttpChannel();
        channel.setEventListener(this);
        url = URL.appendURLParamNoSign(url);
        channel.get2(url);
    }

    @Override
    public void onHttpEvent(HttpClientBase client, int event, Object msg) {
        switch (event) {
            case 5:
                handleResponse((String) msg);
                break;
            case 0:
                callback.onError(new Exception("我的信息更新失败"));
                break;
        }
    }

    private void handleResponse(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            // A non-zero code becomes a JSONCodeException carrying the server's msg; if msg is
            // absent, getString throws and the catch reports that instead.
            int code = json.getInt("code");
            if (code != 0) {
                String msg = json.getString("msg");
                callback.onError(new JSONCodeException(code, msg));
            } else {
                JSONObject body = json.getJSONObject("body");
                // On success the list always holds three items in this order; a missing section
                // makes records null, and the resulting exception goes to onError instead of
                // onSuccess.
                String[] types = new String[]{"notice", "message", "community"};
                List<MessageItem> list = new ArrayList<>();
                for (String type : types) {
                    JSONObject records = body.optJSONObject(type);
                    int num = records.optInt("num");
                    long time = records.optLong("timestamp");
                    MessageItem item = new MessageItem(type, num, time);
                    list.add(item);
                }
                long interval = body.optLong("interval");
                // The interval is read as seconds and stored as milliseconds, e.g. 60 becomes
                // 60000; a missing interval stores 0.
                PushManager2.getInstance().setMessageInterval(interval * 1000);
                callback.onSuccess(list);
            }
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    public interface MessageCallback {
        void onSuccess(List<MessageItem> list);

        void onError(Exception e);
    }

    /**
     * A non-static inner class, so each item keeps a reference to the fetcher that created it.
     */
    public class MessageItem {
        public String type;
        public int num;
        public long time;

        public MessageItem(String t, int n, long i) {
            this.type = t;
            this.num = n;
            this.time = i;
        }
    }

}
