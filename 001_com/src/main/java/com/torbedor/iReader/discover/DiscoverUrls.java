/*
 * Holds the fixed addresses for discover entries. Every one except SHOP_DETAIL_URL is
 * URL.URL_BASE_PHP followed by an app.php query with a "ca" action, so all of those follow any
 * change to that base.
 */
package com.torbedor.iReader.discover;

import com.torbedor.iReader.app.URL;

public class DiscoverUrls {
	/**
	 * Absolute address, so it does not follow URL.URL_BASE_PHP.
	 */
	public static final String SHOP_DETAIL_URL = "http://shop.example/shop/detail?productId=92974&id=92974";

	public static final String DISCOVERY_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_Discovery.Index";

	public static final String CIRCLE_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=FDA";

	public static final String FREE_TODAY_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_free&title=今日免费";

	public static final String TASK_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Task.Index";

	public static final String ACTIVITY_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_comActivity&title=活动";
	public static final String XZZS_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=XZZS";
	//签到地址 
	public final static String SIGN_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Index";
}
