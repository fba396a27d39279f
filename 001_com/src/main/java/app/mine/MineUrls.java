/*
 * Holds the "my" tab endpoint and the user-section page URLs, each built by appending a fixed path
 * to URL.URL_BASE_PHP, plus one tag string.
 */
package app.mine;

import com.torbedor.iReader.app.URL;

public class MineUrls {
    public static final String RED_POINT_TAG = "me_red_point";
    /**
     * MineDataFetcher also derives its cache file name from this URL, so changing it leaves
     * earlier cached data unread.
     */
    public static final String URL_MY_TAB = URL.URL_BASE_PHP + "/zyapi/bookstore/user/mytab";// 我的Tab内容
    public static final String URL_ASSETS = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Assets";//我的账户
    public static final String URL_GIFT_CENTER = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_GiftCenter.Index";//我的礼物
    public static final String URL_VIP = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Vip.Index";//我的VIP
    public static final String URL_RECHARGE = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Recharge.Index";//充值中心
    public static final String URL_PREFERENCE = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Personality.Prefer";//我的喜好
    public static final String URL_POINTS_TO_GRADING = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_Grading.PointsToGrading";//我的等级
}
