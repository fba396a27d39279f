/*
 * Builds WeChat open SDK API objects keyed by the app id that ThirdAuthorManager returns for the
 * weixin type, and checks the installed WeChat against feature thresholds. Each checker accepts a
 * null api and then creates an unregistered one. Only createRegisteredApi also registers the app
 * id, which openWeixin relies on before sending requests.
 */
package com.torbedor.iReader.thirdAuthor;

import android.content.Context;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxApiHelper {

    private static final int MIN_PAY_API_LEVEL = 0x21020001; // 所需的最低微信API版本


    public static final IWXAPI createApi(Context ctx) {
        return WXAPIFactory.createWXAPI(ctx, ThirdAuthorManager.getAppId(ctx, PayHelper.WEIXIN_TYPE));
    }

    public static final IWXAPI createRegisteredApi(Context ctx) {
        IWXAPI api = createApi(ctx);
        api.registerApp(ThirdAuthorManager.getAppId(ctx, PayHelper.WEIXIN_TYPE));
        return api;
    }

    public static final boolean isPaySupported(Context ctx, IWXAPI api) {
        if (api == null) {
            api = createApi(ctx);
        }
        // Payment counts as supported when the API level reported by the installed WeChat is at
        // least MIN_PAY_API_LEVEL.
        return api.getWXAppSupportAPI() >= MIN_PAY_API_LEVEL;
    }

    /**
     * A higher threshold than MIN_PAY_API_LEVEL, checked the same way by supportsPayV2.
     */
    private static final int MIN_PAY_API_LEVEL_V2 = 0x22000001;

    public static final boolean supportsPayV2(Context ctx, IWXAPI api) {
        if (api == null) {
            api = createApi(ctx);
        }
        return api.getWXAppSupportAPI() >= MIN_PAY_API_LEVEL_V2;
    }

    /**
     * WeChat is there and answers the open API at all.
     */
    public static final boolean isApiSupported(Context ctx, IWXAPI api) {
        if (api == null) {
            api = createApi(ctx);
        }
        // Any positive level counts as available; zero or less is read as no usable WeChat.
        return api.getWXAppSupportAPI() > 0;
    }

    public static final boolean isTimelineSupported(Context ctx, IWXAPI api) {
        if (api == null) {
            api = createApi(ctx);
        }
        return api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    public static final boolean isWxInstalled(Context ctx, IWXAPI api) {
        if (api == null) {
            api = createApi(ctx);
        }
        return api != null && api.isWXAppInstalled();
    }
}
