/*
 * Chooses a login type code from the current network and SIM state, starts AuthActivity with the
 * login parameters as extras, and masks phone numbers for display.
 */
package cm.pass.sdk.utils;

import android.content.Context;
import android.content.Intent;

import cm.pass.sdk.activity.AuthActivity;

public class LoginUtil {
    private static int networkType;
    
    public static String getTestTag() {
        return "umc_auth_test";
    }
    
    
    /**
     * Maps NetworkUtil codes to login type codes: 3 (unknown) gives "-1", 0 or 1 gives "3", and 2
     * gives "4" with a ready SIM of a listed operator or "5" without one. The network code is also
     * kept in the static networkType field, which all calls share.
     */
    public static String getLoginType(Context context) {
        String type = "";
        networkType = NetworkUtil.getNetworkType(context);
        Logger.logInfo("networkType", String.valueOf(networkType));
        if (networkType == 3) {
            type = "-1";
            Logger.logInfo("LoginType", "无网络");
        } else if ((networkType == 1) || (networkType == 0)) {
            type = "3";
            Logger.logInfo("LoginType", "wap接入");
        } else {
            // 有可用的sim卡时走数据短信，否则走UP方式
            if (NetworkUtil.hasValidSim(context)) {
                type = "4";
                Logger.logInfo("LoginType", "数据短信");
            } else {
                type = "5";
                Logger.logInfo("LoginType", "UP方式");
            }

        }
        return type;
    }
    
    public static void startAuthActivity(Context context, String loginType, String appId, String appKey, String accessToken, String uniqueid,
            String account, String passId) {
        // Each argument becomes a string extra under its own parameter name.
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra("loginType", loginType);
        
        intent.putExtra("appId", appId);
        intent.putExtra("appKey", appKey);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("uniqueid", uniqueid);
        intent.putExtra("account", account);
        intent.putExtra("passId", passId);
        
        context.startActivity(intent);
    }
    
    /**
     * 替换电话号码中间四位为XXXX
     * @param mobile 电话
     * @return 脱敏后电话号码
     */
    public static String maskPhoneNumber(String mobile) {
        // Keeps the first three characters and everything from the eighth on: "12345678901"
        // becomes "123XXXX8901". Strings shorter than 7 characters throw
        // StringIndexOutOfBoundsException.
        return mobile.substring(0, 3) + "XXXX" + mobile.substring(7) ;
    }
}
