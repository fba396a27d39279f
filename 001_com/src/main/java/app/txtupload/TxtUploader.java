/*
 * init must run first, since upload does nothing while the URL is empty. upload collects the
 * distinct names of type-1 shelf books not yet recorded for the current user, splits them into
 * batches and hands each to send, which posts one JSON message and records its names only when the
 * channel reports event type 5.
 */
package app.txtupload;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地txt书名上传：书架上本用户还未上传过的txt书名，按每条消息 messageSize 本分批发往配置的地址，
 * 发送成功的记入 txtupload 表，之后不再上传
 */
public class TxtUploader {

    private static final TxtUploader INSTANCE = new TxtUploader();

    private String uploadUrl;

    private int messageSize;

    public static TxtUploader getInstance() {
        return INSTANCE;
    }

    public synchronized void init(String url, int msgSize) {
        uploadUrl = url;
        messageSize = msgSize;
    }

    public synchronized void upload() {
        if (TextUtils.isEmpty(uploadUrl)) {
            return;
        }
        final String userName = Account.getInstance().getUserName();
        List<String> names = new ArrayList<String>();
        for (BookItem item : DBAdapter.getInstance().queryALLBook()) {
            // Duplicate names within one pass are dropped by names.contains, a linear check per
            // book.
            if (item.mType == 1 && !TextUtils.isEmpty(item.mName) && !names.contains(item.mName)
                    && !DBAdapter.getInstance().haveUploaded(userName, item.mName)) {
                names.add(item.mName);
            }
        }
        // messageSize 不大于0时一条消息全部发送
        int batch = messageSize > 0 ? messageSize : Math.max(names.size(), 1);
        // Seven names with messageSize 3 go out as batches of 3, 3 and 1; with no names nothing is
        // sent.
        for (int start = 0; start < names.size(); start += batch) {
            send(userName, names.subList(start, Math.min(start + batch, names.size())));
        }
    }

    private void send(final String userName, List<String> batchNames) {
        // Copied because subList is only a view of names, and the listener keeps this copy to
        // record the names later.
        final ArrayList<String> sent = new ArrayList<String>(batchNames);
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", userName);
            body.put("books", new JSONArray(sent));
            HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int eventType, Object data) {
                    // Names are recorded only on event type 5; any other event leaves them to be
                    // sent again on the next upload.
                    if (eventType == 5) {
                        for (String name : sent) {
                            DBAdapter.getInstance().insertTxtUploadTable(userName, name);
                        }
                    }
                }
            });
            channel.postBytes(uploadUrl, body.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // Failures building or posting the message are only logged.
            LOG.E("TxtUploader", "upload failed: " + e.getMessage());
        }
    }
}
