/*
 * Turns the gift JSON into a UserGift and decides whether a gift may be shown. Missing fields fall
 * back to an empty string, false or 0. The local image path is the image directory plus the MD5 of
 * the image URL. A gift is available only when the current user has not closed it and its image
 * file exists.
 */
package app.gift;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

public class GiftParser {

    public static UserGift parseGift(JSONObject root) {
        UserGift gift = new UserGift();

        gift.goUrl = root.optString("goUrl", "");
        gift.popEnabled = root.optBoolean("isPop", false);
        gift.loginRequired = root.optBoolean("isLogin", false);
        gift.time = root.optLong("time", 0);
        gift.imageUrl = root.optString("imgUrl", "");
        // The same image URL always maps to the same file name, so a saved image is found again on
        // a later parse.
        gift.imagePath = PATH.getImageSaveDir() + MD5.getMD5(String.valueOf(gift.imageUrl));

        return gift;
    }

    public static boolean isGiftAvailable(UserGift userGift, String userName) {
        return userGift != null && !isGiftClosed(userName) && FILE.isExist(userGift.imagePath);
    }

    private static boolean isGiftClosed(String userName) {
        // An empty name falls back to the account's current user, which is the same gift_close_
        // key the dialog writes.
        if (TextUtils.isEmpty(userName)) {
            userName = Account.getInstance().getUserName();
        }
        return SPHelper.getInstance().getBoolean(UserGift.closeKeyPrefix + userName, false);
    }

}
