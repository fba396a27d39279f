/*
 * Fetches DRM tokens for a batch of chapters of one book in a single POST and writes one small
 * JSON file per chapter. start() skips the request and reports progress when the net type is -1.
 * Otherwise it posts signed form data, and the callback parses the body on event 5; it reports
 * finished only when the response code is 0 and the body was walked without an exception. Each
 * chapter file is written while holding the per-chapter lock from DrmTokenTask.getChapterLock, the
 * same lock DrmTokenTask.getDrmToken holds while reading that path.
 */
package app.syvetia;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class DrmPackTokenTask extends ReadOrderTask
{
	/**
	 * Keys of the per-chapter JSON file; DrmTokenTask reads the same names back ("token" in
	 * getDrmToken, "msgtype" and "vipCode" in loadDrmInfo).
	 */
	private final String tokenKey = "token";
	private final String msgTypeKey = "msgtype";
	private final String vipCodeKey = "vipCode";

	/**
	 * Form field names of the POST body.
	 */
	private final String bookIdKey = "bookId";
	private final String devIdKey = "devId";
	private final String userNameKey = "usrName";
	private final String chapterIdsKey = "chapterIds";
	private final String fidKey = "fid";

	protected int bookId;
	/**
	 * Used as given, both in the task key and as the chapterIds form field; this class never
	 * splits it.
	 */
	private String chapterIds;

	private HttpChannel2 httpRequest;
	

	public DrmPackTokenTask(int bookId, String chapterIds)
	{
		this.bookId = bookId;
		this.chapterIds = chapterIds;
	}

	@Override
	public String getTaskKey()
	{
		// Including the id list keeps two batches for the same book with different chapters under
		// different keys.
		return "DrmPackTokenTask_" + bookId + "_DRM_" + chapterIds;
	}

	@Override
	protected int getBookId()
	{
		return bookId;
	}

	@Override
	public void start()
	{
		super.start();
		//断网状态下，直接回调网络异常
		if (Device.getNetType() == -1) {
			notifyTaskProgress();
		} else {
			final Map<String, String> postData = buildPostData();
			httpRequest = new HttpChannel2(new HttpCallback() {
				@Override
				public void onHttpEvent(int eventID, Object data) {
					switch (eventID) {
						case 0: {
							// Logs the data, or an empty string when it is null, and reports
							// progress instead of finishing.
							LOG.E("DRM_PACK", (null == data) ? "" : (String) data);
							notifyTaskProgress();
							break;
						}
						case 5: {
							// Only a true parse result finishes the task; a nonzero code or a
							// parse exception leads to a progress notification.
							Boolean isOk = parseResponse((String) data);
							if (isOk) {
								notifyTaskFinished();
							} else {
								notifyTaskProgress();
							}
							break;
						}
						default:
							break;
					}
				}
			});

			httpRequest.post(URL.appendURLParamNoSign(URL.URL_DRM_PACK_TOKEN_DOWNLOAD), postData);
		}
	}

	/**
	 * fid is put after BaseAccountLogin.signParams runs, so it is not in the map while that call
	 * sees it; the device id is URL-encoded, the user name and chapterIds are not.
	 */
	private final Map<String, String> buildPostData()
	{
		ArrayMap<String, String> result = new ArrayMap<>();
		result.put(bookIdKey, String.valueOf(bookId));
		result.put(devIdKey, com.torbedor.iReader.tools.Util.urlEncode(DeviceInfor.getDeviceId()));
		result.put(chapterIdsKey, String.valueOf(chapterIds));
		result.put(userNameKey, Account.getInstance().getUserName());
		BaseAccountLogin.signParams(result);
		result.put(fidKey, String.valueOf(41));
		return result;
	}

	private boolean parseResponse(String json)
	{
		Boolean result = false;
		try
		{
			JSONObject root = new JSONObject(json);
			int code = root.optInt("code");
			if (0 == code)
			{
				JSONObject body = root.optJSONObject("body");
				Iterator<String> keys = body.keys();
				int chapterId;
				String token;
				int msgType;
				String vipCode;
				JSONObject jsonItem;
				// Creates the parent directory of chapter 0's next-path once, before the loop,
				// instead of once per chapter.
				ensureDrmDir();
				while (keys.hasNext())
				{
					String keyItem = keys.next();
					jsonItem = (JSONObject) body.opt(keyItem);
					// Takes the text after the last underscore: key "12_345" gives 345. A key with
					// no underscore gives lastIndexOf -1, so the whole key is parsed. A
					// non-numeric tail throws, which ends the loop with false; files already
					// written stay.
					chapterId = Integer.parseInt(keyItem.substring(keyItem.lastIndexOf("_") + 1, keyItem.length()));

					token = jsonItem.optString(tokenKey);
					// The server field is "type", but it is stored under "msgtype".
					msgType = jsonItem.optInt("type");
					vipCode = jsonItem.optString("vipCode");
					writeDrmFile(chapterId, token, msgType, vipCode);
				}
				// writeDrmFile catches its own exceptions, so a failed write is only logged and
				// does not change this result.
				result = true;
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			LOG.E("DRM_PACK", "parseDRMPackToken: " + ex.getMessage());
		}

		return result;
	}
	

	/**
	 * getChapterLock returns null when bookId <= 0 or chapterId < 0; in that case nothing is
	 * written.
	 */
	private void writeDrmFile(int chapterId, String token, int msgType, String vipCode)
	{
		try
		{
			JSONObject root = new JSONObject();
			root.putOpt(tokenKey, token);
			root.putOpt(msgTypeKey, msgType);
			root.putOpt(vipCodeKey, vipCode);

			String drmExpandPath = DrmPaths.getSerializedChapterNextPath(bookId, chapterId);
			Object lock = DrmTokenTask.getChapterLock(bookId, chapterId);
			if (lock != null)
			{
				synchronized (lock)
				{
					FILE.writeFile(root.toString().getBytes(), drmExpandPath);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			LOG.E("DRM_PACK", "writeDrmFile");
		}
	}

	private void ensureDrmDir(){
		String pathDrmExpand = DrmPaths.getSerializedChapterNextPath(bookId, 0);
		String dir = pathDrmExpand.substring(0, pathDrmExpand.lastIndexOf(File.separator));
		FILE.createDir(dir);
	}

}
