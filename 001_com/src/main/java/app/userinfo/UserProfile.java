/*
 * Holds the data for the user's "mine" page, either parsed from a server JSON response or left at
 * defaults. The no-argument constructor gives empty stats, default page URLs and loaded false. The
 * JSON constructor throws on a non-zero code or on any missing body section; otherwise it fills
 * the four parts and sets loaded to true. Reading totals combine server values with locally
 * tracked reading time.
 */
package app.userinfo;

import android.text.TextUtils;

import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.tools.Util;

import app.mine.MineUrls;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    /**
     * True only when the JSON constructor finished parsing, which lets callers tell parsed data
     * from defaults.
     */
    public final boolean loaded;
    public final UserStats profile;
    public final AccountInfo account;
    public final VipInfo vip;
    public final VoucherInfo voucher;

    /**
     * assign default value
     */
    public UserProfile() {
        loaded = false;
        profile =  new UserStats();
        account = new AccountInfo();
        vip =  new VipInfo();
        voucher =  new VoucherInfo();
    }

    public UserProfile(String json) throws JSONException, JSONCodeException {
        profile = new UserStats();
        account = new AccountInfo();
        vip =  new VipInfo();
        voucher =  new VoucherInfo();

        JSONObject rootObj = new JSONObject(json);
        int code = rootObj.getInt("code");
        if (code != 0){
            String msg = rootObj.getString("msg");
            throw new JSONCodeException(code, msg);
        }

        // getJSONObject throws JSONException when body or any of the four sections below is
        // missing, so a partial response produces no object at all.
        JSONObject bodyObj = rootObj.getJSONObject("body");

        JSONObject userInfoObj = bodyObj.getJSONObject("userInfo");
        profile.nick = userInfoObj.optString("nick");
        profile.avatar = userInfoObj.optString("avatar");
        profile.isVip = userInfoObj.optBoolean("isVip");
        profile.rank = userInfoObj.optString("rank");
        profile.readBookCount = userInfoObj.optInt("readBook");
        // Integer division by 60 truncates, so a local value of 150 gives 2.
        profile.todayReadMinutes = Util.getTodayReadingTime() / 60;
        // The server's readTime and the local total are added before dividing by 3600 and
        // truncating to whole hours, e.g. 5000 + 2500 = 7500 gives 2.
        profile.totalReadHours = (int) ((userInfoObj.optInt("readTime") + Util.getLocalAllReadingTime()) / 3600);
        profile.verified = userInfoObj.optBoolean("verification");

        JSONObject accountObj = bodyObj.getJSONObject("account");
        account.setUrl(accountObj.optString("url"));
        account.balance = accountObj.optInt("balance");
        account.voucher = accountObj.optInt("voucher");
        account.setRechargeUrl(accountObj.optString("rechargeUrl"));

        JSONObject vipObj = bodyObj.getJSONObject("vip");
        vip.expireTime = vipObj.optString("expireTime");
        vip.setUrl(vipObj.optString("url"));

        JSONObject voucherObj = bodyObj.getJSONObject("voucher");
        voucher.desc = voucherObj.optString("desc");
        voucher.setUrl(voucherObj.optString("url"));

        loaded = true;
    }

    /**
     * Each setter ignores null or empty values, so the default page URL from MineUrls stays until
     * the server supplies a non-empty one.
     */
    public class AccountInfo {
        /** 充值 */
        private String rechargeUrl = MineUrls.URL_RECHARGE;
        private String url = MineUrls.URL_ASSETS;
        /** 余额，点币 */
        public int balance;
        /** 代金券 */
        public int voucher;

        public void setRechargeUrl(String rechargeUrl) {
            if (!TextUtils.isEmpty(rechargeUrl)) {
                this.rechargeUrl = rechargeUrl;
            }
        }

        public String getRechargeUrl() {
            return rechargeUrl;
        }

        public void setUrl(String url) {
            if (!TextUtils.isEmpty(url)) {
                this.url = url;
            }
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Follows the same keep-the-default rule as AccountInfo, with the VIP page URL as the default.
     */
    public class VipInfo {
        public String expireTime;
        private String url = MineUrls.URL_VIP;

        public void setUrl(String url) {
            if (!TextUtils.isEmpty(url)) {
                this.url = url;
            }
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Follows the same keep-the-default rule, with the gift center URL as the default.
     */
    public class VoucherInfo {
        public String desc;
        private String url = MineUrls.URL_GIFT_CENTER;

        public void setUrl(String url) {
            if (!TextUtils.isEmpty(url)) {
                this.url = url;
            }
        }

        public String getUrl() {
            return url;
        }
    }
}
