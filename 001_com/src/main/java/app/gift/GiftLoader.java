/*
 * Fetches the gift description over HTTP, parses it, and then loads its image before reporting to
 * the listener. loadGift sends a GET to the gift URL with the common parameters appended. The
 * response text goes to parseResponse, which accepts only code "0", resets this user's close flag
 * when the gift is set to pop, and hands the gift to downloadImage. The image is requested through
 * VolleyLoader from a task posted to the current handler. The listener hears only about a non-null
 * bitmap; failures end with a stack trace or a log line.
 */
package app.gift;

import android.graphics.Bitmap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

public class GiftLoader {

    public static void loadGift(final GiftLoadListener listener) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int eventType, Object object) {
                switch (eventType) {
                    // response data received
                    case 5:
                        if (object != null) {
                            parseResponse(object, listener);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        String url = URL.URL_USER_GIFT;
        url = URL.appendURLParam(url);
        httpChannel.get2(url);
    }

    private static void parseResponse(Object object, GiftLoadListener listener) {
        try {
            JSONObject root = new JSONObject((String) object);
            // getString throws when code is missing, and the catch below absorbs that; any code
            // other than "0" drops the response with no callback.
            String code = root.getString("code");
            if ("0".equals(code)) {
                UserGift userGift = GiftParser.parseGift(root);
                // A gift marked to pop clears this user's earlier close, so isGiftAvailable can
                // pass again.
                if (userGift.popEnabled) {
                    SPHelper sph = SPHelper.getInstance();
                    String userName = Account.getInstance().getUserName();
                    sph.setBoolean(UserGift.closeKeyPrefix + userName, false);
                }
                downloadImage(userGift, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void downloadImage(final UserGift userGift, final GiftLoadListener listener) {
        // A missing gift or an empty image URL ends the flow with no callback.
        if (userGift == null || StringUtil.isEmpty(userGift.imageUrl)) return;
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                // imagePath is passed as the second argument, and GiftParser.isGiftAvailable later
                // requires a file at that path.
                VolleyLoader.getInstance().get(userGift.imageUrl, userGift.imagePath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The listener is called only when the response holds a bitmap; a response
                        // without one is dropped.
                        if (response.getBitmap() != null && listener != null) {
                            listener.onGiftImageLoaded(userGift, response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        LOG.e("user gift download error");
                    }
                }, Bitmap.Config.ARGB_8888);
            }
        });
    }

}
