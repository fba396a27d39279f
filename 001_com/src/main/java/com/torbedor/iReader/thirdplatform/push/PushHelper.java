/*
 * Turns incoming push payloads into PushItem objects, routes them by action, and keeps the small
 * pieces of push state the app persists. handlePushMessage is the entry point: it decrypts and
 * parses the payload through parsePushItem, records a "push" event carrying the device id from
 * loadYunbaCid, then either stores refresh data or hands the item to PushManager. Topic lists, the
 * unsubscribed list and the daily counter are kept as JSON or "date-count" strings in SPHelper or
 * SPHelperTemp. The device id lives both in SPHelper and in a backup file under
 * PATH.getBackupDir(): saveYunbaCid writes both, and loadYunbaCid refills the file from
 * preferences when the file yields nothing. The rest are stateless JSON, metadata and time
 * helpers.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper
{
	public static final String CID_KEY = "PUSH_CID_KEY";
	public static final String USER_KEY = "PUSH_USER_KEY";
	public static final String P2_KEY = "PUSH_P2";
	public static final String P3_KEY = "PUSH_P3";
	public static final String TIME_REQ_KEY = "PUSH_TIME_REQ";
	public static final String SILENT_TIME_KEY = "PUSH_SILENT_TIME"; // 免打扰时间段key
	
	/**
	 * action为7的推送，其数据保存在此key下
	 */
	public static final String REFRESH_PULL_KEY = "push_refresh_pull";
	public static final String REFRESH_VALUE = "refresh";

	public static final String NUM_MAX_DAY_KEY = "push_num_max_day"; // 每天最多：key
	public static final int MAX_DAILY_PUSH = 8; // 每天最多：values
	
	public static final int ACTION_TYPE_1 = 1;
	public static final int ACTION_TYPE_3 = 3;
	/**
	 * handlePushMessage compares this as the string "7" against PushItem.mPushAction; matching
	 * payloads are stored rather than handed to PushManager.
	 */
	public static final int ACTION_REFRESH_PULL = 7;
	public static final int ACTION_TYPE_8 = 8;
	
	public static final String YUNBA_CID_KEY = "PUSH_YUNBA_CID_KEY";
	public static final String YUNBA_USER_KEY = "PUSH_YUNBA_USER_KEY";
	public static final String YUNBA_P2_KEY = "PUSH_YUNBA_P2";
	public static final String YUNBA_P3_KEY = "PUSH_YUNBA_P3";
	
	public static final String YUNBA_CID_PREF = "yunba_cid";
	
	public static final String YUNBA_GET_CID_ACTION = "io.yunba.android.GETCID";
	
	public static final String PUSH_REMOVE_ACTION = "com.torbedor.iReader.push.remove";

	public static final int NO_VALUE = -1000;
	public static final String BU_REMOVE_PF_KEY = "PUSH_BU_REMOVE_PF";
	public static final String BU_NUM_PF_KEY = "PUSH_BU_NUM_PF";
	
	public static final int DEFAULT_FLAG = 1;

	public static final String APP_NAME = "iReader";
	/**
	 * Created on the first formatTime call and reused by every later call.
	 */
	static private SimpleDateFormat hourMinuteFormat;

	/**
	 * Reads the UMENG_APPKEY entry from this package's manifest meta-data. It returns null when
	 * the entry, the meta-data bundle or the package info is missing, or when any lookup throws,
	 * because every exception is only printed. PushProcessUtil.getMetaDataValue does the same
	 * lookup for an arbitrary key.
	 */
	public static String getUmengAppKey()
	{
		String mAppkey = null;
		String mPkgName = APP.getAppContext().getPackageName();
		try
		{
			ApplicationInfo mAppInfo = APP.getAppContext().getPackageManager()
					.getApplicationInfo(mPkgName, PackageManager.GET_META_DATA);
			if (mAppInfo != null && mAppInfo.metaData != null)
			{
				mAppkey = mAppInfo.metaData.getString("UMENG_APPKEY");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return mAppkey;
	}

	/**
	 * 解析推送消息
	 * @param isDec 是否需要解密
	 */
	public static PushItem parsePushItem(final String info, final String rawJson, boolean isDec)
	{
		// Returns null for empty info, or when decoding, decryption or parsing throws. With isDec
		// true, info is Base64-decoded, decrypted with Util.desDecrypt and read as a JSON string;
		// otherwise info is parsed as JSON directly. Missing text fields become "", so mPushAction
		// is never null on a returned item.
		PushItem mPushItem = null;
		if (!TextUtils.isEmpty(info))
		{
			try
			{
				JSONObject mJSPush;
				if (isDec){
					byte[] bufDec = Util.desDecrypt(BASE64.decode(info), "YOUR_KEY");
					// The decrypted bytes are decoded with the platform default charset, which is
					// UTF-8 on Android.
					String result = new String(bufDec);
					LOG.E("dalongTest", "解密后数据:" + result);
					mJSPush = new JSONObject(result);
				}else{
					LOG.E("dalongTest", "原始的数据:" + info);
					mJSPush = new JSONObject(info);
				}
				mPushItem = new PushItem();
				mPushItem.mPushID = mJSPush.optString("id", "");
				mPushItem.mPushTitle = mJSPush.optString("title", "");
				mPushItem.mPushContent = mJSPush.optString("msg", "");
				mPushItem.mPushIconURL = mJSPush.optString("url", "");
				mPushItem.mPushAction = mJSPush.optString("action", "");
				mPushItem.mPushInvaidTime = mJSPush.optString("time", "");
				String mPushNet = mJSPush.optString("show", "3");
				String mPushStyleType = mJSPush.optString("type", "");
				if(TextUtils.isEmpty(mPushStyleType))
				{
				}
				// "show" defaults to "3". A non-numeric value such as "abc" makes Integer.valueOf
				// throw NumberFormatException, and the whole item is discarded as null.
				mPushItem.mPushNet = Integer.valueOf(mPushNet);
				JSONObject mJSStyle = mJSPush.optJSONObject("style");
				JSONObject mJSData = mJSPush.optJSONObject("data");
				// setStyle receives the type string even when it is empty, together with a style
				// object that may be null.
				mPushItem.setStyle(mPushStyleType, mJSStyle);
				if (mJSData != null)
				{
					// The data object is kept re-serialized as a string; handlePushMessage saves
					// this string as-is for action 7.
					mPushItem.mPushData = mJSData.toString();
				}
				if (rawJson != null)
				{
					mPushItem.mPushExtralStr = rawJson;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				mPushItem = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mPushItem = null;
			}
		}
		return mPushItem;
	}

	/**
	 * Returns the "url" field of a JSON message body, or "" when the body is empty, is not a JSON
	 * object, or lacks the field.
	 */
	public static String getLinkUrl(String msgBody)
	{
		String linkOutSide = "";
		if (!TextUtils.isEmpty(msgBody))
		{
			try
			{
				JSONObject mJSPush = new JSONObject(msgBody);
				linkOutSide = mJSPush.optString("url", "");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return linkOutSide;
	}

	/**
	 * Same extraction as getLinkUrl: "" for empty or unparsable bodies and for a missing "url"
	 * field.
	 */
	public static String getPushUrl(String aMessageBody)
	{
		String url = "";
		if (!TextUtils.isEmpty(aMessageBody))
		{
			try
			{
				JSONObject mJSPush = new JSONObject(aMessageBody);
				url = mJSPush.optString("url", "");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				url = "";
			}
			catch (Exception e)
			{
			}
		}
		return url;
	}
	/**
	 * Formats epoch milliseconds as a 24-hour "HH:mm" string in the device's default time zone, so
	 * 0 gives "00:00" only when that zone is UTC. Returns "" if formatting throws.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatTime(final long millSeconds)
	{
		String time = "";
		try
		{
			if (hourMinuteFormat == null)
			{
				hourMinuteFormat = new SimpleDateFormat("HH:mm");
			}
			time = hourMinuteFormat.format(millSeconds);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * True only when body parses as a JSON object whose "status" field, read as a string, equals
	 * "0". A numeric 0 also matches because optString converts it to "0". Empty bodies, unparsable
	 * bodies and any other status give false.
	 */
	public static boolean isStatusOk(final String body)
	{
		boolean result = false;
		if (TextUtils.isEmpty(body))
		{
			return result;
		}
		try
		{
			JSONObject mJSPush = new JSONObject(body);
			String mStatus = mJSPush.optString("status", "");
			if (!TextUtils.isEmpty(mStatus))
			{
				if (mStatus.equalsIgnoreCase("0"))
				{
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Values are appended without URL encoding, so aid and cid must already be query-safe. For
	 * example, aid "a", cid "c" and pf 2 give PUSH_CID_BIND_URL followed by "?aid=a&cid=c&pf=2".
	 */
	public static String buildCidBindUrl(String aid, String cid, int pf)
	{
		return URL.PUSH_CID_BIND_URL + "?aid=" + aid + "&cid=" + cid + "&pf=" + pf;
	}

	/**
	 * Reads the {"data":[{"key":…,"yunvalue":…}]} string that saveYunbaTopics writes under
	 * "yunba_Subinfo". Nothing stored, a missing or empty array, or invalid JSON all give an empty
	 * list, and array entries that are not objects are skipped.
	 */
	public static ArrayList<PushYunbaTopic> loadYunbaTopics()
	{
		ArrayList<PushYunbaTopic> pushYunbaTopics = new ArrayList<PushYunbaTopic>();
		String topics = SPHelper.getInstance().getString("yunba_Subinfo", "");
		if (!TextUtils.isEmpty(topics))
		{
			try
			{
				JSONObject tmpJsonObject = new JSONObject(topics);
				JSONArray originArray = tmpJsonObject.optJSONArray("data");
				if ((originArray == null) || (originArray.length() == 0))
				{
					return pushYunbaTopics;
				}

				JSONObject jsonData = null;
				for (int i = 0; i < originArray.length(); i++)
				{
					jsonData = originArray.optJSONObject(i);
					if (jsonData != null)
					{
						PushYunbaTopic pushYunbaTopic = new PushYunbaTopic();
						pushYunbaTopic.topicKey = jsonData.optString("key", "");
						pushYunbaTopic.topicValue = jsonData.optString("yunvalue", "");
						pushYunbaTopics.add(pushYunbaTopic);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return pushYunbaTopics;
	}
	
	/**
	 * Writes the inverse of loadYunbaTopics. A null or empty list returns without touching the
	 * stored value, so an earlier topic list stays in place; a failure while building the JSON
	 * also leaves it unchanged.
	 */
	public static void saveYunbaTopics(ArrayList<PushYunbaTopic> pushYunbaTopics)
	{
		if ((pushYunbaTopics == null) || (pushYunbaTopics.size() == 0))
		{
			return;
		}

		JSONObject jsonDataObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		Iterator<PushYunbaTopic> it = pushYunbaTopics.iterator();
		JSONObject jsonObject;
		int i = 0;
		try
		{
			while (it.hasNext())
			{
				PushYunbaTopic pushYunbaTopic = it.next();
				jsonObject = new JSONObject();
				jsonObject.put("key", pushYunbaTopic.topicKey);
				jsonObject.put("yunvalue", pushYunbaTopic.topicValue);
				jsonArray.put(i, jsonObject);
				i++;
			}
			jsonDataObject.put("data", jsonArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			jsonDataObject = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			jsonDataObject = null;
		}
		if (jsonDataObject != null)
		{
			if (!TextUtils.isEmpty(jsonDataObject.toString()))
			{
				SPHelper.getInstance().setString("yunba_Subinfo", jsonDataObject.toString());
			}
		}
	}
	
	/**
	 * Six placeholder topics, keyed t1 to t6, with empty values; createYunbaTopic supplies the
	 * real value for each of these keys.
	 */
	public static ArrayList<PushYunbaTopic> getDefaultYunbaTopics()
	{
		ArrayList<PushYunbaTopic> pushYunbaTopics = new ArrayList<PushYunbaTopic>();

		PushYunbaTopic pushYunbaTopic1 = new PushYunbaTopic();
		pushYunbaTopic1.topicKey = "t1";
		pushYunbaTopic1.topicValue = "";
		pushYunbaTopics.add(pushYunbaTopic1);

		PushYunbaTopic pushYunbaTopic2 = new PushYunbaTopic();
		pushYunbaTopic2.topicKey = "t2";
		pushYunbaTopic2.topicValue = "";
		pushYunbaTopics.add(pushYunbaTopic2);

		PushYunbaTopic pushYunbaTopic3 = new PushYunbaTopic();
		pushYunbaTopic3.topicKey = "t3";
		pushYunbaTopic3.topicValue = "";
		pushYunbaTopics.add(pushYunbaTopic3);

		PushYunbaTopic pushYunbaTopic4 = new PushYunbaTopic();
		pushYunbaTopic4.topicKey = "t4";
		pushYunbaTopic4.topicValue = "";
		pushYunbaTopics.add(pushYunbaTopic4);

		PushYunbaTopic pushYunbaTopic5 = new PushYunbaTopic();
		pushYunbaTopic5.topicKey = "t5";
		pushYunbaTopic5.topicValue = "";
		pushYunbaTopics.add(pushYunbaTopic5);

		PushYunbaTopic pushYunbaTopic6 = new PushYunbaTopic();
		pushYunbaTopic6.topicKey = "t6";
		pushYunbaTopic6.topicValue = "";
		pushYunbaTopics.add(pushYunbaTopic6);

		return pushYunbaTopics;
	}
	
	/**
	 * Maps a key from t1 to t6 to a topic. Its value is either fixed ("ireader", "android") or
	 * taken from the channel id, the update version, the account user name or the manifest app
	 * key. Any other key, including null, yields null, and t6 carries a null value when
	 * getUmengAppKey finds no key.
	 */
	public static PushYunbaTopic createYunbaTopic(String key)
	{
		PushYunbaTopic pushYunbaTopic = null;
		String username;
		String yunbaappkey;
		if ("t1".equals(key))
		{
			pushYunbaTopic = new PushYunbaTopic();
			pushYunbaTopic.topicKey = key;
			pushYunbaTopic.topicValue = "ireader";
		}
		else if ("t2".equals(key))
		{
			pushYunbaTopic = new PushYunbaTopic();
			pushYunbaTopic.topicKey = key;
			pushYunbaTopic.topicValue = "android";
		}
		else if ("t3".equals(key))
		{
			pushYunbaTopic = new PushYunbaTopic();
			pushYunbaTopic.topicKey = key;
			pushYunbaTopic.topicValue = Device.CHANNEL_ID;
		}
		else if ("t4".equals(key))
		{
			pushYunbaTopic = new PushYunbaTopic();
			pushYunbaTopic.topicKey = key;
			pushYunbaTopic.topicValue = Device.APP_UPDATE_VERSION;
		}
		else if ("t5".equals(key))
		{
			pushYunbaTopic = new PushYunbaTopic();
			pushYunbaTopic.topicKey = key;
			username = Account.getInstance().getUserName();
			pushYunbaTopic.topicValue = username;
		}
		else if ("t6".equals(key))
		{
			pushYunbaTopic = new PushYunbaTopic();
			pushYunbaTopic.topicKey = key;
			yunbaappkey = getUmengAppKey();
			pushYunbaTopic.topicValue = yunbaappkey;
		}
		return pushYunbaTopic;
	}
	
	/**
	 * Reads the list saved by saveUnsubscribedTopics under "yunba_unSubinfo", keeping only
	 * non-empty "value" strings. Empty storage, a missing array or invalid JSON give an empty
	 * list.
	 */
	public static ArrayList<String> loadUnsubscribedTopics()
	{
		ArrayList<String> list = new ArrayList<String>();
		String topics = SPHelper.getInstance().getString("yunba_unSubinfo", "");
		if (!TextUtils.isEmpty(topics))
		{
			try
			{
				JSONObject tmpJsonObject = new JSONObject(topics);
				JSONArray originArray = tmpJsonObject.optJSONArray("data");
				if ((originArray == null) || (originArray.length() == 0))
				{
					return list;
				}

				JSONObject jsonData;
				for (int i = 0; i < originArray.length(); i++)
				{
					jsonData = originArray.optJSONObject(i);
					if (jsonData != null)
					{
						String value = jsonData.optString("value", "");
						if (!TextUtils.isEmpty(value))
						{
							list.add(value);
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Unlike saveYunbaTopics, a null or empty list clears the stored value to "", which
	 * loadUnsubscribedTopics reads back as an empty list.
	 */
	public static void saveUnsubscribedTopics(ArrayList<String> list)
	{
		if ((list == null) || (list.size() == 0))
		{
			SPHelper.getInstance().setString("yunba_unSubinfo", "");
			return;
		}

		JSONObject jsonDataObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		Iterator<String> it = list.iterator();
		JSONObject jsonObject;
		int i = 0;
		try
		{
			while (it.hasNext())
			{
				String listtmp = it.next();
				jsonObject = new JSONObject();
				jsonObject.put("value", listtmp);
				jsonArray.put(i, jsonObject);
				i++;
			}
			jsonDataObject.put("data", jsonArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			jsonDataObject = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			jsonDataObject = null;
		}
		if (jsonDataObject != null)
		{
			LOG.E("dalongTest", "jsonDataObject.toString():" + jsonDataObject.toString());
			SPHelper.getInstance().setString("yunba_unSubinfo", jsonDataObject.toString());
		}
	}
	
	/**
	 * Both checks and consumes: each true result also advances the "date-count" string stored
	 * under NUM_MAX_DAY_KEY in SPHelperTemp. With MAX_DAILY_PUSH at 8, the first call on a new
	 * date stores date-1 and returns true. Later calls raise the count from 1 to 8 and return
	 * true. Once the stored count is 8, calls return false without writing until the date changes,
	 * giving 8 true results per date. A stored value that does not split into two numbers throws
	 * inside the try, and the method returns true without rewriting it.
	 */
	public static boolean checkDailyPushLimit()
	{
		boolean result = true;
		try
		{
			String dateNumS = SPHelperTemp.getInstance().getString(PushHelper.NUM_MAX_DAY_KEY, "");
			int currentDate = Util.getCurrDate();
			if (TextUtils.isEmpty(dateNumS))
			{
				String tmp = currentDate + "-" + 1;
				SPHelperTemp.getInstance().setString(PushHelper.NUM_MAX_DAY_KEY, tmp);
			}
			else
			{
				String[] dateNum = dateNumS.split("-");
				int date = Integer.valueOf(dateNum[0]);
				int num = Integer.valueOf(dateNum[1]);
				if (currentDate == date)
				{
					if (num < PushHelper.MAX_DAILY_PUSH)
					{
						num++;
						String tmp = currentDate + "-" + num;
						SPHelperTemp.getInstance().setString(PushHelper.NUM_MAX_DAY_KEY, tmp);
					}
					else
					{
						result = false;
					}
				}
				else
				{
					String tmp = currentDate + "-" + 1;
					SPHelperTemp.getInstance().setString(PushHelper.NUM_MAX_DAY_KEY, tmp);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the device's local hour. Hours 22 and 23, and 0 through 7, return false, so pushes are
	 * allowed from 08:00 up to 21:59.
	 */
	public static boolean isPushTimeAllowed()
	{
		boolean result = true;
		try
		{
			int saveHH = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			// 22点之后不能推送
			if (saveHH >= 22 && saveHH <= 24)
			{
				result = false;
			}

			// 凌晨00：00到08：00不能推送
			if (saveHH >= 0 && saveHH < 8)
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = true;
		}

		
		return result;
	}

	/**
	 * Reads mEnablePush from ConfigMgr's general config at each call instead of caching it here.
	 */
	public static boolean isPushEnabled()
	{
		return ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
	}
	
	/**
	 * The backup file wins when it has content; all of its lines are concatenated without
	 * separators. If the file is missing, unreadable or empty, the SPHelper copy is returned and
	 * written back to the file. writeCidBackupFile ignores an empty value, so an id cleared in
	 * both places stays "".
	 */
	public static String loadYunbaCid()
	{
		String cid = "";
		String fileName = ".yunba_device_id";
		String path = PATH.getBackupDir() + fileName;
		File file = new File(path);
		if (file.exists())
		{
			FileReader fr = null;
			BufferedReader buffreader = null;
			try
			{
				fr = new FileReader(file);
				buffreader = new BufferedReader(fr);
				String line = null;
				while ((line = buffreader.readLine()) != null)
				{
					cid += line;
				}
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				FILE.close(fr);
				FILE.close(buffreader);
			}
		}
		if (TextUtils.isEmpty(cid))
		{
			cid = SPHelper.getInstance().getString(YUNBA_CID_KEY, "");
			writeCidBackupFile(cid);
		}
		return cid;
	}

	/**
	 * Empty ids are ignored. Otherwise both copies are updated, so loadYunbaCid finds the same id
	 * from either source.
	 */
	public static void saveYunbaCid(String cid)
	{
		if (!TextUtils.isEmpty(cid))
		{
			SPHelper.getInstance().setString(YUNBA_CID_KEY, cid);
			writeCidBackupFile(cid);
		}
	}

	/**
	 * FileWriter replaces any previous file content with this id. An IO error is only printed,
	 * leaving the preference copy as the record.
	 */
	private static void writeCidBackupFile(String cid)
	{
		if (!TextUtils.isEmpty(cid))
		{
			String fileName = ".yunba_device_id";
			String path = PATH.getBackupDir() + fileName;
			File file = new File(path);
			BufferedWriter buffwriter = null;
			try
			{
				buffwriter = new BufferedWriter(new FileWriter(file));
				buffwriter.write(cid);
				buffwriter.flush();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			finally
			{
				if (buffwriter != null)
				{
					try
					{
						buffwriter.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Removes both copies. Clearing only one would let loadYunbaCid bring the id back from the
	 * other.
	 */
	public static void clearYunbaCid()
	{
		String fileName = ".yunba_device_id";
		String path = PATH.getBackupDir() + fileName;
		File file = new File(path);
		if (file.exists())
		{
			FILE.delete(path);
		}
		SPHelper.getInstance().setString(YUNBA_CID_KEY, "");
	}

	/**
	 * Payloads arriving here are always treated as encrypted (isDec true), and a null parse result
	 * is dropped silently. Every parsed item first records a "push" analytics event with the push
	 * id and the device id.
	 */
	public static void handlePushMessage(String pushMessage, String extralStr)
	{
		PushItem mPushItem = PushHelper.parsePushItem(pushMessage, extralStr, true);
		Context mConText = APP.getAppContext();
		if (mPushItem != null)
		{
			try
			{
				String cid = PushHelper.loadYunbaCid();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pushid", mPushItem.mPushID);
				map.put("type", "anis");
				map.put("deviceId", cid);
				BEvent.event("push", map);
				// The action string picks the handler: "7" stores mPushData under REFRESH_PULL_KEY
				// and hands nothing to PushManager. "2", "8" and "9" go to dedicated PushManager
				// handlers, and every other value, including "", falls through to showPush.
				if (mPushItem.mPushAction.equals(String.valueOf(PushHelper.ACTION_REFRESH_PULL)))
				{
					SPHelperTemp.getInstance().setString(REFRESH_PULL_KEY, mPushItem.mPushData);
				}
				else if (mPushItem.mPushAction.equals(String.valueOf(2)))
				{
					PushManager.getInstance().handleSimplePush(mConText, mPushItem);
				}
				else if (mPushItem.mPushAction.equals(String.valueOf(PushHelper.ACTION_TYPE_8)))
				{
					PushManager.getInstance().handleTypedPush(mConText, mPushItem);
				}
				else if (mPushItem.mPushAction.equals(String.valueOf(9)))
				{
					PushManager.getInstance().handleDataPush(mConText, mPushItem);
				}
				else
				{
					PushManager.getInstance().showPush(mConText, mPushItem);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
