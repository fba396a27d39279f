/*
 * Receives the app's own "nocket_notify" broadcast, decrypts its content into an InternItem and
 * dispatches it by body.type. Type 1 goes to PushManager2, type 2 may show an idea-task dialog in
 * the reader, and type 3 adds a book to the shelf for the named user. Adding a book first moves an
 * existing shelf entry to the front. Otherwise it requests book data over HTTP: audio albums are
 * stored through VoiceAlbumCache, and other books have the server's download command handed to the
 * download handler. Results update a pending list kept under "add_to_shelf_booklist" in
 * SPHelperTemp, which retryPendingBooks replays. register must have run before broadcasts from
 * sendNocketNotify reach onReceive.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.NamePair;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.IdeaTaskDilaog;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import app.voice.cache.VoiceAlbumCache;
import app.apkdownload.JsBridgeActions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NocketBroadcastReceiver extends BroadcastReceiver {
    /**
     * body.type value that routes the payload to addBookFromNotify, and only when body.userName
     * matches the logged-in account's user name.
     */
    public static final int REQUEST_TYPE_USER = 3;
    public static final String TAG = "NocketBroadcastReceiver";

    /**
     * Expects JSON with "book_id" and "book_type". An empty book_id does nothing. Only
     * JSONException is caught here, so a non-numeric book_id makes Integer.valueOf throw
     * NumberFormatException out to the caller. The HTTP work is asynchronous, and the pending list
     * changes only inside the listener callbacks.
     */
    public static void addBookFromNotify(final String data) {
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                final String bookId = json.optString("book_id");
                final String book_type = json.optString("book_type");
                if (!TextUtils.isEmpty(bookId)) {
                    HttpChannel httpChannel = new HttpChannel();
                    int intBookId = Integer.valueOf(bookId);
                    // "listen_book" books are looked up under book type 26, the same value stored
                    // as the album type below. If the book is already on the shelf, it is only
                    // moved to the front, and neither a request nor a pending-list update happens.
                    if ("listen_book".equals(book_type)) {
                        if (DBAdapter.getInstance().queryBookIDIsExist(intBookId, 26)) {
                            DBAdapter.getInstance().pushBookToFirstOrder(DBAdapter.getInstance().queryBookID(intBookId, 26).mID);
                            return;
                        }
                    } else if (DBAdapter.getInstance().queryBookIDIsExist(intBookId)) {
                        DBAdapter.getInstance().pushBookToFirstOrder(DBAdapter.getInstance().queryBookID(intBookId).mID);
                        return;
                    }
                    if ("listen_book".equals(book_type)) {
                        // The parameters are signed by BaseAccountLogin.signParams before being
                        // turned into the query string, so they must be complete at that point.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("", Account.getInstance().getUserName());
                        params.put("bookId", bookId);
                        BaseAccountLogin.signParams(params);

                        httpChannel.setEventListener(new HttpEventListener() {
                            public void onHttpEvent(HttpClientBase httpClientBase, int eventType,
                                    Object eventParam) {
                                // Event 5 carries the response text and event 0 signals an error;
                                // this listener ignores other events.
                                switch (eventType) {
                                    case 5:
                                        try {
                                            if (eventParam != null) {
                                                JSONObject jsonObject =
                                                        new JSONObject((String) eventParam);
                                                int code = jsonObject.getInt("code");
                                                // Only a response code of 0 is processed. Any other
                                                // code falls through to the break, leaving the
                                                // pending list unchanged.
                                                if (code == 0) {
                                                    JSONArray jsonArray = jsonObject.getJSONArray("body");
                                                    int length = jsonArray == null ? 0 : jsonArray.length();
                                                    int i;
                                                    // Acts on every body entry whose bookId matches, not
                                                    // just the first. A null entry ends the scan early.
                                                    for (i = 0; i < length; ++i) {
                                                        if (jsonArray.get(i) == null) break;
                                                        JSONObject item = new JSONObject(jsonArray.get(i).toString());
                                                        if (bookId.equals(item.optString("bookId"))) {
                                                            HashMap<String, String> map = new HashMap<String, String>();
                                                            map.put("type", String.valueOf(26));
                                                            map.put("albumId", bookId);
                                                            map.put("albumName", item.optString("bookName"));
                                                            map.put("author", item.optString("author"));
                                                            map.put("player", item.optString("player"));
                                                            // type was just put into the map as 26, so this
                                                            // switch always reaches addBookToShelf.
                                                            int type = Integer.parseInt(map.get("type"));
                                                            switch (type) {
                                                                case 26:
                                                                case 27: {
                                                                    VoiceAlbumCache.addBookToShelf(type, map);
                                                                    break;
                                                                }
                                                                default: {
                                                                    break;
                                                                }
                                                            }
                                                            // A successful add removes the matching
                                                            // bookId/book_type pair from the pending list.
                                                            updateShelfBookList(bookId, book_type, true,
                                                                    "BOOKTYPE_ALBUM" + " " + "BOOKTYPE_VOICE");
                                                        }
                                                    }
                                                }
                                            } else {
                                                // A null response counts as a failure, so the book
                                                // is queued in the pending list for a later retry.
                                                updateShelfBookList(bookId, book_type, false, "data isEmpty");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            updateShelfBookList(bookId, book_type, false, e.toString());
                                            return;
                                        }
                                        break;
                                    case 0:
                                        updateShelfBookList(bookId, book_type, false, " EVENT_ON_ERROR");
                                }
                            }
                        });
                        // The signed parameters are appended to the book-info URL, and
                        // "&bookType=26" is added after URL.appendURLParam has processed it.
                        httpChannel.get2(URL.appendURLParam(URL.URL_GET_BOOK_INFO + Util.getUrledParamStr(params, "")) + "&bookType=26");
                    } else {
                        httpChannel.setEventListener(new HttpEventListener() {
                            public void onHttpEvent(HttpClientBase httpClientBase, int eventType,
                                    Object eventParam) {
                                switch (eventType) {
                                    case 5:
                                        if (eventParam != null) {
                                            try {
                                                // getJSONObject throws if the response has no
                                                // "command" object. That exception is caught below,
                                                // where success is passed as true, so this path
                                                // removes the book from the pending list instead of
                                                // queuing it.
                                                JSONObject jsonObject
                                                        = new JSONObject((String) eventParam)
                                                        .getJSONObject("command");
                                                if (jsonObject != null) {
                                                    // The "jsonClientAddToBookshelfOnly" flag is set on
                                                    // the command before doDownloadSyncBook receives it
                                                    // with three false flags.
                                                    jsonObject.put("jsonClientAddToBookshelfOnly", true);
                                                }
                                                JsBridgeActions.defaultDownloadHandler.doDownloadSyncBook(jsonObject, false, false, false);
                                                updateShelfBookList(bookId, book_type, true, "download2");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                updateShelfBookList(bookId, book_type, true, e.toString());
                                            }
                                        }
                                        break;
                                    case 0:
                                        // A transport error queues the book for retry, just as in
                                        // the listen_book branch.
                                        updateShelfBookList(bookId, book_type, false, " EVENT_ON_ERROR");
                                        break;
                                }
                            }
                        });
                        // The bookId is appended directly to URL_BOOKSHELF_DOWNLOAD_BOOK before
                        // URL.appendURLParam processes the result.
                        httpChannel.get2(URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK + bookId));
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Keeps a JSON array of NamePair objects {first: bookId, second: bookType} under
     * "add_to_shelf_booklist". success removes matching entries, and failure appends the pair only
     * if it is not already present, so no duplicates build up. An empty bookId or bookType leaves
     * the list untouched. For example, a failure for ("12","book") on [] stores
     * [{"first":"12","second":"book"}], and a later success for the same pair empties it again.
     */
    private static void updateShelfBookList(String bookId, String bookType, boolean success, String error) {
        if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(bookType)) {

            String str = SPHelperTemp.getInstance().getString("add_to_shelf_booklist", "[]");
            try {
                JSONArray bookList = new JSONArray(str);
                if (success) {
                    if (bookList.length() > 0) {
                        for (int i = 0; i < bookList.length(); i++) {
                            NamePair book = JSON.parseObject(bookList.get(i).toString(), NamePair.class);
                            if (book != null && bookId.equals(book.first)
                                    && bookType.equals(book.second)) {
                                bookList.remove(i);
                            }
                        }
                    }
                } else {
                    boolean contain = false;
                    if (bookList.length() > 0) {
                        for (int i = 0; i < bookList.length(); i++) {
                            NamePair book = JSON.parseObject(bookList.get(i).toString(), NamePair.class);
                            if (book != null && bookId.equals(book.first)
                                    && bookType.equals(book.second)) {
                                contain = true;
                            }
                        }
                    }

                    if (!contain) {
                        NamePair book = new NamePair();
                        book.first = bookId;
                        book.second = bookType;
                        com.alibaba.fastjson.JSONObject json = (com.alibaba.fastjson.JSONObject) JSON.toJSON(book);
                        bookList.put(json);
                    }
                }
                // The whole array is written back on every call, including when nothing changed.
                SPHelperTemp.getInstance().setString("add_to_shelf_booklist", bookList.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // A stored value that is not a JSON array is replaced by an empty string rather
                // than being rebuilt.
                SPHelperTemp.getInstance().setString("add_to_shelf_booklist", "");
            }
        }
    }

    /**
     * Replays each stored pair as a fresh addBookFromNotify payload with book_id and book_type.
     * The list itself changes only later, in the HTTP callbacks those calls register.
     */
    public static void retryPendingBooks() {
        String str = SPHelperTemp.getInstance().getString("add_to_shelf_booklist", "[]");
        try {
            JSONArray bookList = new JSONArray(str);
            if (bookList.length() > 0) {
                for (int i = 0; i < bookList.length(); i++) {
                    NamePair book = JSON.parseObject(bookList.get(i).toString(), NamePair.class);
                    addBookFromNotify(new JSONObject().put("book_id", book.first)
                            .put("book_type", book.second).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SPHelperTemp.getInstance().setString("add_to_shelf_booklist", "");
        }
    }

    /**
     * Guards register so the receiver is registered at most once per process; register is
     * synchronized on the class.
     */
    private static boolean registered;

    /**
     * Registers the receiver of the nocket notifications (sendNocketNotify) with the application.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The action is the package name joined to "nocket_notify" with no separator.
        // sendNocketNotify and onReceive build the same string, so all three must stay in step.
        IntentFilter filter = new IntentFilter(APP.getPackageName() + "nocket_notify");
        // On API 33 and above, RECEIVER_NOT_EXPORTED limits delivery to this app. Below that,
        // senders must hold the app's NOCKET_NOTIFY permission, which sendNocketNotify also
        // requires of receivers.
        if (Build.VERSION.SDK_INT >= 33) {
            APP.getAppContext().registerReceiver(new NocketBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            APP.getAppContext().registerReceiver(new NocketBroadcastReceiver(), filter,
                    APP.getPackageName() + ".permission.NOCKET_NOTIFY", null);
        }
    }

    /**
     * content must be in the StringCodec-encoded, encrypted form, because onReceive always parses
     * it with isDec set to true.
     */
    public static void sendNocketNotify(String content) {
        Intent intent = new Intent(APP.getPackageName()
                + "nocket_notify");
        intent.putExtra("content", content);
        APP.getAppContext().sendBroadcast(intent, APP.getPackageName() + ".permission.NOCKET_NOTIFY");
    }

    /**
     * Shows the dialog only when the current activity is the TXT reader, the user is logged in and
     * "key_idea_task_never_tip" is not set; otherwise the payload is dropped. Tapping obtain
     * requests the reward for itask_id. It then shows toast_msg on code 0, the server's "msg" on
     * any other code (a missing code counts as -1), and a fixed failure string on an error event.
     */
    private void showIdeaTaskDialog(String data) {
        try {
            JSONObject jobj = new JSONObject(data);
            final String taskId = jobj.optString("itask_id");
            String dialogMsg = jobj.optString("desc");
            final String toastMsg = jobj.optString("toast_msg");
            if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT
                    && Account.getInstance().isLoggedIn()
                    && !SPHelperTemp.getInstance().getBoolean(
                    "key_idea_task_never_tip", false)) {
                IdeaTaskDilaog dilaog = new IdeaTaskDilaog(APP.getCurrActivity(), dialogMsg,
                        new IdeaTaskDilaog.IObtainListener() {
                            @Override
                            public void onObtain() {
                                HttpChannel httpChannel = new HttpChannel();
                                httpChannel.setEventListener(new HttpEventListener() {
                                    @Override
                                    public void onHttpEvent(HttpClientBase httpClient, int event, Object objValue) {
                                        switch (event) {
                                            case 5:
                                                String value = (String) objValue;
                                                try {
                                                    JSONObject jObject = new JSONObject(value);
                                                    int code = jObject.optInt("code", -1);
                                                    if (code == 0) {
                                                        APP.showToast(toastMsg);
                                                    } else {
                                                        APP.showToast(jObject.optString("msg"));
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case 0:
                                                APP.showToast(R.string.toast_idea_task_obtain_fail);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                httpChannel.get2(URL.appendURLParam(String.format(URL.URL_TASK_REWARDED, taskId)));
                            }
                        });
                dilaog.show();
                // After the dialog is shown, an exposure event describing it is reported through
                // BEvent.
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", "");
                map.put("cli_res_type", "expose");
                map.put("block_type", "window");
                map.put("block_name", "\u60f3\u6cd5\u4efb\u52a1\u5f39\u7a97");
                map.put("block_id", "");
                map.put("block_pos", "");
                BEvent.showEvent(map, true, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((APP.getPackageName()
                + "nocket_notify").equals(action)) {
            String content = intent.getStringExtra("content");
            InternItem internItem = InternItem.parse(content, true);
            if (internItem != null) {
                boolean isValid;
                // Example: with endTime 1,000,000, a currentTime of 1,299,999 is accepted and
                // 1,300,000 is rejected, because 300000 ms is added to endTime.
                long currentTime = Util.getServerTimeOrPhoneTime();
                // 结束时间后五分钟内仍视为有效
                if (currentTime < (internItem.endTime + 300000)) {
                    isValid = true;
                } else {
                    isValid = false;
                }
                // Payloads whose action is not ACTION_VALID, or whose type is not 1, 2 or 3, are
                // ignored.
                if (isValid && internItem.action == InternItem.ACTION_VALID) {
                    if (internItem.body.type == 1) {
                        PushManager2.getInstance().handlePushData(internItem.body.data);
                    } else if (internItem.body.type == 2) {
                        showIdeaTaskDialog(internItem.body.data);
                    } else if (internItem.body.type == REQUEST_TYPE_USER) {
                        // 若有指定接收用户
                        if (!TextUtils.isEmpty(internItem.body.userName) &&
                                internItem.body.userName.equals(Account.getInstance().getUserName())) {
                            addBookFromNotify(internItem.body.data);
                        }
                    }
                }
            }
        }
    }
}
