/*
 * Gathers device, network, cell and locale details, converts units, formats and parses dates, and
 * builds query strings. The device id, MAC address, Android id and user agent are cached in static
 * fields once a non-empty value is obtained, so later calls skip the system services. An empty or
 * failed result is not kept and is fetched again next time. Cell data flows from getCellInfos into
 * CellInfo objects, which getCellInfoJson serialises into one JSON array string. File helpers
 * build paths under a directory from context.getDir or CacheDirs.getResDir.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
	protected static final String DATE_FORMAT = "yyyy-MM-dd";
	protected static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static String androidId = "";
	private static String userAgent = "";
	private static String deviceId = "";
	private static String macAddress = "";

	/**
	 * Adds 1.0f before truncating, so the result is the scaled value's integer part plus one. For
	 * example, 10dip at density 1.5 is 15.0, giving 16, and 10dip at density 1.33 is 13.3, giving
	 * 14.
	 */
	public static final int dipToPx(final Context context, final int dip) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, context.getResources().getDisplayMetrics()) + 1.0f);
	}

	/**
	 * Uses the same +1.0f truncation as the int overload, so callers get identical results for
	 * whole-number inputs.
	 */
	public static final int dipToPx(final Context context, final float dip) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, context.getResources().getDisplayMetrics()) + 1.0f);
	}

	public static final int dipToPx(final Resources r, final int dip) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, r.getDisplayMetrics()) + 1.0f);
	}

	public static int spToPx(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;

		// Rounds to the nearest pixel by adding 0.5f before truncating. For example, 13sp at
		// scaledDensity 1.5 is 19.5, which becomes 20.
		return (int) (spValue * fontScale + 0.5f);
	}

	public static boolean isEmulator() {
		// All three Build fields must match exactly; a different value in any one of them makes
		// this return false.
		return ("unknown".equals(Build.BOARD)
				&& "generic".equals(Build.DEVICE) && "generic"
					.equals(Build.BRAND));
	}

	public static String getDeviceId(Context ctx) {
		// A cached non-empty id short-circuits. A null or empty id from TelephonyManager leaves
		// the cache empty, so the service is queried again on the next call.
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}

		if (null != ctx) {
			try {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					deviceId = tm.getDeviceId();
				}
			} catch (Exception e) {
				// Any exception resets the cache to the empty string instead of propagating to the
				// caller.
				deviceId = "";
			}
		}

		return deviceId;
	}

	/**
	 * Not cached, unlike getDeviceId. Returns null when the context is null, the service is
	 * missing or the call throws.
	 */
	public static String getImsi(Context context) {
		if (context != null) {
			try {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					return tm.getSubscriberId();
				}
			} catch (Exception e) {
				// ignored
			}
		}
		return null;
	}

	public static String getMacAddress(Context ctx) {
		if (!TextUtils.isEmpty(macAddress)) {
			return macAddress;
		}

		// Marks "no address found". This value is never stored in the cache, so in that case the
		// method returns the previous cached value, which is empty on the first call.
		String address = "00-00-00-00-00-00";
		if (null != ctx) {
			WifiManager wifimanage = (WifiManager) ctx.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wifimanage.getConnectionInfo();
			if (null != wifiinfo) {
				String mac = wifiinfo.getMacAddress();
				if (!TextUtils.isEmpty(mac)) {
					address = mac;
				}
			}
		}

		if (null != address && !"00-00-00-00-00-00".equals(address)) {
			macAddress = address;
		}
		return macAddress;
	}

	public static String getAndroidId(Context ctx) {
		if (!TextUtils.isEmpty(androidId)) {
			return androidId;
		}

		// A null context returns empty without touching the cache, so a later call with a real
		// context still performs the lookup.
		if (ctx == null)
			return "";

		String id = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (!TextUtils.isEmpty(id)) {
			androidId = id;
		}
		return androidId;
	}

	/**
	 * Returns -1 when there is no context, no active network, or the lookup throws. Otherwise it
	 * returns a code chosen from the transport type and, for mobile, from the lower-cased APN
	 * name.
	 */
	public static int getNetworkType(Context context) {
		if (context == null) {
			return -1;
		}

		ConnectivityManager connectivityManager;
		NetworkInfo info;
		try {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivityManager.getActiveNetworkInfo();
			if (info == null)
				return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// 1 is the fallback code. An empty or unrecognised mobile APN also yields it.
		int iNetWorkType = 1;
		if (info.getState() == NetworkInfo.State.CONNECTED) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				// Wi-Fi returns 3 without reading any APN.
				iNetWorkType = 3;
				return iNetWorkType;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {

				final String apn = info.getExtraInfo();

				if (TextUtils.isEmpty(apn)) {
					iNetWorkType = 1;
					return iNetWorkType;
				}

				String apnLower = apn.toLowerCase();
				// Matches the lower-cased APN exactly. For example, "CMWAP" becomes "cmwap" and
				// yields 0, "3GNET" yields 5, and both "ctnet" and "#777" yield 10. Anything else
				// yields 1.
				iNetWorkType = apnLower.equals("cmwap") ? 0
						: apnLower.equals("cmnet") ? 1
								: apnLower.equals("3gwap") ? 4
										: apnLower.equals("3gnet") ? 5
												: apnLower.equals("uniwap") ? 2
														: apnLower
																.equals("uninet") ? 8
																: apnLower
																		.equals("ctwap") ? 9
																		: apnLower
																				.equals("ctnet")
																				|| apnLower
																						.equals("#777") ? 10
																				: 1;
			}
			// A connected active network that is neither Wi-Fi nor mobile reaches here and returns
			// the default 1.
			return iNetWorkType;
		}
		/* search all network inface */
		else {
			// Runs only when the active network is not connected. The first connected mobile
			// network ends the loop with a code from the same APN table. Connected networks of
			// other types are skipped, and if nothing qualifies the method falls through to -1.
			NetworkInfo networks[] = connectivityManager.getAllNetworkInfo();
			if (networks != null) {
				for (NetworkInfo net : networks) {
					if (net.getState() == NetworkInfo.State.CONNECTED) {
						if (net.getType() == ConnectivityManager.TYPE_MOBILE) {
							final String apn = info.getExtraInfo();

							if (TextUtils.isEmpty(apn)) {
								iNetWorkType = 1;
								return iNetWorkType;
							}

							String apnLower = apn.toLowerCase();
							iNetWorkType = apnLower.equals("cmwap") ? 0
									: apnLower.equals("cmnet") ? 1
											: apnLower.equals("3gwap") ? 4
													: apnLower.equals("3gnet") ? 5
															: apnLower
																	.equals("uniwap") ? 2
																	: apnLower
																			.equals("uninet") ? 8
																			: apnLower
																					.equals("ctwap") ? 9
																					: apnLower
																							.equals("ctnet")
																							|| apnLower
																									.equals("#777") ? 10
																							: 1;
							return iNetWorkType;
						}
					}
				}
			}
		}
		return -1;
	}

	public static String getModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * Returns null if anything throws, including when getCellInfos returns null and the size call
	 * fails. Returns "[]" when the network type matches neither branch in getCellInfos.
	 */
	public static String getCellInfoJson(Context context) {
		String json = null;
		try {
			JSONArray jsonArray = new JSONArray();
			 ArrayList<CellInfo> cells = getCellInfos(context);
			
			for (int i = 0; i < cells.size(); i++) {
				CellInfo cellInfo = cells.get(i);
				if (cellInfo != null) {
					JSONObject object = cellInfo.toJsonObject();
					if (object != null) {
						jsonArray.put(object);
					}
				}
			}
			json = jsonArray.toString();
		} catch (Exception e) {
		}
		return json;
	}

	/**
	 * Adds the serving cell first, then one entry per neighbouring cell that shares its MCC, MNC
	 * and lac. Returns null when the cell location is null, and an empty list for network types
	 * not listed below.
	 */
	private static ArrayList<CellInfo> getCellInfos(Context context)
			throws Exception {
		TelephonyManager phoneMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		ArrayList<CellInfo> CellID = new ArrayList<CellInfo>();

		CellInfo curCell = new CellInfo();

		int type = phoneMgr.getNetworkType();
		GsmCellLocation gsmCell;
		if (type == TelephonyManager.NETWORK_TYPE_EDGE
				|| type == TelephonyManager.NETWORK_TYPE_GPRS
				|| type == TelephonyManager.NETWORK_TYPE_HSDPA) {
			gsmCell = (GsmCellLocation) phoneMgr.getCellLocation();
			if (gsmCell == null) {
				CellID = null;
			} else {
				int nLac = gsmCell.getLac();
				// The MCC is the operator string's first three characters and the MNC the next
				// two. For example, "12345" gives MCC "123" and MNC "45". A shorter string throws,
				// and getCellInfoJson turns that into null.
				String strMCC = phoneMgr.getNetworkOperator().substring(0, 3);
				String strMNC = phoneMgr.getNetworkOperator().substring(3, 5);
				curCell.cellId = gsmCell.getCid();
				curCell.mcc = strMCC;
				curCell.mnc = strMNC;
				curCell.lac = nLac;

				CellID.add(curCell);
				List<NeighboringCellInfo> nearCell = phoneMgr
						.getNeighboringCellInfo();
				int nearCellListLen = nearCell.size();
				for (int i = 0; i < nearCellListLen; ++i) {
					CellInfo loNearCellInfo = new CellInfo();
					loNearCellInfo.cellId = nearCell.get(i).getCid();
					loNearCellInfo.mcc = strMCC;
					loNearCellInfo.mnc = strMNC;
					loNearCellInfo.lac = nLac;
					CellID.add(loNearCellInfo);
				}
			}
		} else if (type == TelephonyManager.NETWORK_TYPE_CDMA
				|| type == TelephonyManager.NETWORK_TYPE_1xRTT
				|| type == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| type == TelephonyManager.NETWORK_TYPE_EVDO_A) {
			CdmaCellLocation cdmaCell = (CdmaCellLocation) phoneMgr
					.getCellLocation();
			if (cdmaCell == null) {
				CellID = null;
			} else {
				// For CDMA, the network id fills lac, the system id becomes the MNC string and the
				// base station id becomes the cell id. The MCC still comes from the operator
				// string.
				int nLac = cdmaCell.getNetworkId();
				String strMCC = phoneMgr.getNetworkOperator().substring(0, 3);
				String strMNC = String.valueOf(cdmaCell.getSystemId());
				int cid = cdmaCell.getBaseStationId();
				curCell.cellId = cid;
				curCell.mcc = strMCC;
				curCell.mnc = strMNC;
				curCell.lac = nLac;

				CellID.add(curCell);
				List<NeighboringCellInfo> nearCell = phoneMgr
						.getNeighboringCellInfo();
				int nearCellListLen = nearCell.size();
				for (int i = 0; i < nearCellListLen; ++i) {
					CellInfo loNearCellInfo = new CellInfo();
					loNearCellInfo.cellId = nearCell.get(i).getCid();
					loNearCellInfo.mcc = strMCC;
					loNearCellInfo.mnc = strMNC;
					loNearCellInfo.lac = nLac;
					CellID.add(loNearCellInfo);
				}
			}
		}
		return CellID;
	}

	/**
	 * A WebView is built only while the cache is empty. A failure stores "", so the next call
	 * builds one again.
	 */
	public static String getUserAgent(Context context) {
		if (!TextUtils.isEmpty(userAgent)) {
			return userAgent;
		} else {
			try {
				WebView view = new WebView(context);
				WebSettings set = view.getSettings();
				userAgent = set.getUserAgentString();
			} catch (Exception e) {
				userAgent = "";
			}
			return userAgent;
		}
	}

	/**
	 * Returns the schedule file only if it already exists. getSchedulePath below returns the same
	 * path whether or not the file exists.
	 */
	public static File getScheduleFile(Context context) {
		if (context == null)
			return null;

		File dir = context.getDir("torbedor_ad", Context.MODE_PRIVATE);
		if (dir == null)
			return null;

		// If the path exists but is not a directory, it is deleted and getDir is called again so
		// the directory is recreated.
		if (!dir.isDirectory()) {
			dir.delete();
			dir = context.getDir("torbedor_ad", Context.MODE_PRIVATE);
		}

		File result = new File(dir, "schedule");
		return result.exists() ? result : null;
	}

	public static String getSchedulePath(Context context) {
		if (context == null)
			return null;

		File dir = context.getDir("torbedor_ad", Context.MODE_PRIVATE);
		if (dir == null)
			return null;

		if (!dir.isDirectory()) {
			dir.delete();
			dir = context.getDir("torbedor_ad", Context.MODE_PRIVATE);
		}

		File result = new File(dir, "schedule");
		return result.getAbsolutePath();
	}

	/**
	 * When getCachePath returns "", new File("") does not exist, so this returns null.
	 */
	public static File getCachedFile(String url, int contentType) {
		String fileStr = getCachePath(url, contentType);
		File file = new File(fileStr);
		if (file.exists()) {
			return file;
		}
		return null;
	}

	public static String getCachePath(String url, int contentType) {
		String ext;
		// contentType 0 gives ".jpeg", 2 gives ".gif", and every other value gives ".zip". The
		// file name is HashUtils.md5(url) followed by that extension.
		if (contentType == 0) {
			ext = ".jpeg";
		} else if (contentType == 2) {
			ext = ".gif";
		} else {
			ext = ".zip";
		}
		File dir = CacheDirs.getResDir();
		return dir == null ? "" : new File(dir, HashUtils.md5(url) + ext)
				.getAbsolutePath();
	}

	public static final String formatDate(Date date, String pattern) {
		// Builds a new formatter on each call, using the default locale. A null date throws here,
		// whereas the one-argument overload returns null.
		final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}

	public static final String formatDate(Date date) {
		return (date == null) ? null : formatDate(date, DATE_FORMAT);
	}

	/**
	 * Returns 0 when the string cannot be parsed. The hour is read as 0-23, so 12:30 is noon.
	 */
	public static long parseDate(String strDate) {
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		Date date = new Date();
		long timeInMillis = 0;
		try {
			// A null input also lands in the catch below and leaves 0.
			date = sdf.parse(strDate);
			timeInMillis = date.getTime();
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return timeInMillis;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Each instance holds its own four fields, and toJsonObject serialises that instance's
	 * values.
	 */
	public static class CellInfo {
		public int cellId;
		public String mcc;
		public String mnc;
		public int lac;

		final static String KEY_CID = "cid";
		final static String KEY_LAC = "lac";
		final static String KEY_MCC = "mcc";
		final static String KEY_MNC = "mnc";

		public String toJsonString() {
			JSONObject object = toJsonObject();
			if (object != null) {
				return object.toString();
			}
			return "";
		}

		/**
		 * Returns null only if a put throws JSONException. toJsonString then yields "".
		 */
		public JSONObject toJsonObject() {
			JSONObject cellObject = null;
			try {
				cellObject = new JSONObject();
				cellObject.put(KEY_CID, cellId);
				cellObject.put(KEY_LAC, lac);
				cellObject.put(KEY_MCC, mcc);
				cellObject.put(KEY_MNC, mnc);

			} catch (JSONException e) {
				cellObject = null;
			}
			return cellObject;
		}
	}

	/**
	 * Keys are sorted, so the output does not depend on map order. Empty keys and entries with
	 * empty values are dropped, and nothing is URL-encoded. For example, {b=2, a=1, c=""} gives
	 * "a=1&b=2".
	 */
	public static final String buildQueryString(Map<String, String> param) {
		StringBuilder sb = new StringBuilder();
		boolean once = false;
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> iterator = param.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			if (!TextUtils.isEmpty(key)) {
				keys.add(key);
			}
		}

		Collections.sort(keys);

		for (int i = 0, j = keys.size(); i < j; i++) {
			String k = keys.get(i);
			String v = param.get(k);
			if (!TextUtils.isEmpty(v)) {
				// The flag puts "&" before every kept pair except the first, so no leading or
				// trailing separator appears.
				if (!once) {
					once = true;
				} else {
					sb.append("&");
				}
				sb.append(k);
				sb.append("=");
				sb.append(v);
			}
		}
		return sb.toString();
	}

	/**
	 * Follows map iteration order, skips null keys or values, and URL-encodes only the values. For
	 * example, {q="a b"} gives "q=a+b".
	 */
	public static final String encodeParams(Map<String, String> params) {
		StringBuilder temp = new StringBuilder(10);
		temp.setLength(0);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (null != entry) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (key != null && value != null) {
					temp.append(entry.getKey() + "=" + urlEncode(entry.getValue())
							+ "&");
				}
			}
		}
		String result = temp.toString();
		// drop the trailing "&", if anything was appended
		return result.length() > 0 ? result.substring(0, result.length() - 1) : result;
	}

	/**
	 * Returns the input unchanged when encoding fails; a null input comes back as null.
	 */
	public static String urlEncode(String str) {
		try {
			str = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
		} catch (NullPointerException e) {
		}
		return str;
	}

	/**
	 * Hashes the bytes of the first signature. Only NameNotFoundException is caught, and it yields
	 * null.
	 */
	public static final String getAppSignature(Context ctx, String pkgname) {
		PackageManager packageManager = ctx.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(pkgname,
					PackageManager.GET_SIGNATURES);
			String sign = HashUtils.hashBytes(packInfo.signatures[0].toByteArray());
			return sign;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends the separator after every element except the last. For example, {1,2,3} with ','
	 * gives "1,2,3". A null or empty array gives "".
	 */
	public final static String join(int[] strs, char ch) {
		if (strs != null && strs.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < strs.length - 1; i++) {
				sb.append(String.valueOf(strs[i])).append(ch);
			}
			sb.append(String.valueOf(strs[strs.length - 1]));
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Same layout as the int overload; a null element appears as the text "null".
	 */
	public final static String join(String[] strs, char ch) {
		if (strs != null && strs.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < strs.length - 1; i++) {
				sb.append(strs[i]).append(ch);
			}
			sb.append(String.valueOf(strs[strs.length - 1]));
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Joins the language, an underscore and the lower-cased country. An en-US locale gives
	 * "en_us", and a locale with no country gives "en_".
	 */
	public static String getLocaleName(Context context) {
		Configuration conf = context.getResources().getConfiguration();
		Locale locale = conf.locale;

		StringBuffer buffer = new StringBuffer();
		buffer.append(locale.getLanguage());
		buffer.append("_");
		buffer.append(locale.getCountry().toLowerCase());
		return buffer.toString();
	}

	@SuppressLint("NewApi")
	public static void enableImmersiveMode(Activity context) {
		// Nothing changes unless hasNavigationBar returns true, so below KitKat the window is left
		// as it is.
		if (hasNavigationBar(context)) {
			int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
			newVis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			context.getWindow().getDecorView().setSystemUiVisibility(newVis);
		}
	}

	@SuppressLint("NewApi")
	public static boolean hasNavigationBar(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return false;
		}

		// Starts as true, so a null display or a failed reflective call both report a bar.
		boolean result = true;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display == null) {
			return result;
		}
		int display_heigh = display.getHeight();
		int display_width = display.getWidth();

		// a navigation bar is present when the real size exceeds the usable size
		try {
			Method mt = Display.class.getMethod("getRealSize", Point.class);
			Point point = new Point();
			mt.setAccessible(true);
			mt.invoke(display, point);
			int raw_height = point.y;
			int raw_width = point.x;

			// For example, a real size of 1080x1920 against a usable 1080x1794 keeps true; only
			// equal sizes set false.
			if (raw_height == display_heigh && raw_width == display_width) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
