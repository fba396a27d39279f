/*
 * Routes a request to open a shelf item by its content type. Types 26 and 27 open a plugin player
 * page. Other types open a locally stored book or, if none is stored, fetch a command from the
 * server. openBook is the entry point and checks Device.getNetType before it calls openClubPlayer
 * or openBookFromUrl. openBookFromUrl works asynchronously: its HTTP listener either reports a
 * failed download through DownloadCommandHandler or hands one server command to the plugin
 * JavaScript bridge.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookReaderNavigator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import app.apkdownload.DownloadCommandHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookOpenHelper {
    public static void openBook(int bookId, int contentType, String downUrl) {
        // Types 26 and 27 skip the database lookup and always need the network; a net type of -1
        // only shows a toast and opens nothing.
        if (26 == contentType || 27 == contentType) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
            } else {
                openClubPlayer(bookId, contentType);
            }
        } else {
            // The lookup matches id and content type together, so the same id stored under another
            // type counts as missing and falls through to the network path.
            BookItem book = DBAdapter.getInstance().queryBookID(bookId, contentType);
            if (book != null) {
                BookReaderNavigator.openBookAtPosition(book);
            } else {
                // 联网
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.tip_net_error);
                } else {
                    openBookFromUrl(downUrl, bookId);
                }
            }
        }
    }

    public static void openBookFromUrl(String url, final int bookId) {
        HttpChannel ch = new HttpChannel();
        ch.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase sc, int event, Object data) {
                switch (event) {
                    // Event 0 reports a failed download for this bookId, with no retry.
                    case 0:
                        DownloadCommandHandler.sendDownloadResult(bookId, false);
                        break;
                    // Event 5 carries the response body as a String; null data, or a code other
                    // than "0", ends here without reporting any result.
                    case 5: {
                        if (data != null) {
                            try {
                                String resp = (String) data;
                                JSONObject jb = new JSONObject(resp);
                                String code = jb.optString("code");
                                if ("0".equals(code)) {
                                    JSONArray array = jb.getJSONArray("body");
                                    if (array != null) {
                                        // Only the first entry with a non-empty cmd is run; for
                                        // body [{cmd:""},{cmd:"a"},{cmd:"b"}] just "a" runs. An
                                        // entry without cmd makes getString throw, which ends the
                                        // loop in the catch below.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject d = (JSONObject) array.get(i);
                                            String cmd = d.getString("cmd");
                                            if (!TextUtils.isEmpty(cmd)) {
                                                PluginRely.invokeJavascriptActionDoCommend(cmd);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Malformed JSON, a missing body array or a non-object entry all
                                // end up here and are reported as a failed download.
                                DownloadCommandHandler.sendDownloadResult(bookId, false);
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
        // Query parameters are appended to the URL without a signature before the GET is sent.
        ch.get2(URL.appendURLParamNoSign(url));
    }

    public static void openClubPlayer(int albumId, int contentType) {
        try {
            String url = UrlRouter.buildPluginUrl("pluginwebdiff_bookstore");
            // The fragment name is appended to the plugin base URL, and albumId and reqType travel
            // in the bundle.
            url += "/ClubPlayerFragment";
            Bundle bundle = new Bundle();
            bundle.putInt("albumId", albumId);
            bundle.putInt("reqType", contentType);
            Activity activity = APP.getCurrActivity();
            // With no current activity the page is not opened, and the caller gets no signal.
            if (activity != null) {
                UrlRouter.openUrl(activity, url, bundle);
            }
        } catch (Exception e) {
            // Any exception from building or opening the URL is only printed.
            e.printStackTrace();
        }
    }
}
