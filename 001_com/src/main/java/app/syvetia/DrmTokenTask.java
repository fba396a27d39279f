/*
 * Obtains a DRM token for one chapter of a serialized book or for a whole book, and stores it in a
 * JSON next-file. The DownloadInfo constructor first downloads the chapter file with an
 * EpubDownloadTask when it is missing, and that task's completion triggers requestToken, or
 * finishes directly when skipDrm is set. requestToken reuses an existing chapter next-file unless
 * cacheChecked is set. Otherwise it posts signed parameters that echo the msgtype and vipCode read
 * back from the previous file. Observers receive a DrmResultInfo on every progress notification.
 * Static per-chapter locks order the file writes and reads with DrmPackTokenTask and getDrmToken.
 */
package app.syvetia;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.io.File;
import java.util.Map;

import task.TaskObservable;
import task.TaskObserver;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DrmTokenTask extends ReadOrderTask
{
	/**
	 * msgTypeKey and vipCodeKey name fields in the stored file; typeKey and vipCodeFieldKey name
	 * fields in the server response and the form.
	 */
	private final String msgTypeKey = "msgtype";
	private final String vipCodeKey = "vipCode";
	/**
	 * Static because the static getDrmToken also reads it.
	 */
	private final static String tokenKey = "token";
	private final String typeKey = "type";
	private final String vipCodeFieldKey = "vipCode";

	private final String bookIdKey = "bookId";
	private final String devIdKey = "devId";
	private final String userNameKey = "usrName";
	private final String chapterIdKey = "chapterId";
	private final String fidKey = "fid";

	protected int bookId;
	/**
	 * The value -9527 marks a whole-book request; see isChapterRequest.
	 */
	private int chapterId;

	/** 服务端返回码 */
	private int resultCode;
	/** 错误信息 */
	private String errorMessage;
	private HttpChannel2 httpRequest;

	/**
	 * Holds one lock object per "bookId_chapterId" key and is shared by every task and by
	 * DrmPackTokenTask. Entries are created on demand and removed only by clearLocks.
	 */
	private static ArrayMap<String, Object> drmLocks = new ArrayMap<String, Object>();

	/** 是否检查drm缓存 */
	private boolean cacheChecked;
	/**序列化书籍章节**/
	private EpubDownloadTask epubDownloadTask;

	/** 设备需要请求token标记：不需要或者需要 */
	private boolean tokenExpired;
	/** 下载章节的路径 **/
	private String chapFilePath;
	/** 是否跳过drm请求 **/
	private boolean skipDrm;

	/** 当前章节的msgType标识 */
	private int msgType;
	/** 当前章节的vipCode标识 */
	protected String vipCode;

	/** 服务端返回的status **/
	protected int status2;

	public DrmTokenTask(DownloadInfo downloadInfo)
	{
		this.bookId = downloadInfo.bookId;
		this.chapterId = downloadInfo.chapterId;
		// When this path already exists, no EpubDownloadTask is made and start() goes straight to
		// skipDrm or requestToken.
		chapFilePath = PATH.getSerializedEpubChapPathName(bookId, chapterId);
		this.skipDrm = downloadInfo.skipDrm;
		//本地不存在章节文件时才下载
		if (!FILE.isExist(chapFilePath))
		{
			//下载章节 - 本地存在章节文件无需重复下载
			epubDownloadTask = new EpubDownloadTask(bookId, downloadInfo.downloadUrl, chapFilePath, true, "epub");

			// A finished download leads to the token request, or straight to finish when skipDrm
			// is set; an unfinished update fails this task with the download's message.
			epubDownloadTask.addObserver(new TaskObserver()
			{
				@Override
				public void onUpdate(TaskObservable taskId, boolean taskFinish, Object message)
				{
					if (taskFinish)
					{
						//请求drm
						if (!downloadInfo.skipDrm)
						{
							requestToken();
						}
						else
						{
							DrmTokenTask.this.notifyTaskFinished();
						}

					}
					else
					{
						//epub下载失败
						DrmTokenTask.this.fail(message);
					}

				}
			});
		}

	}

	/**
	 * Sets cacheChecked to true, so requestToken always posts even when a chapter next-file
	 * already exists.
	 */
	public DrmTokenTask(int bookId, int chapterId, boolean isTokenExpire)
	{
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.tokenExpired = isTokenExpire;
		this.cacheChecked = true;
		BaseAccountLogin.checkAccountState();
	}

	@Override
	public String getTaskKey()
	{
		return "DrmTokenTask_" + bookId + "_" + chapterId;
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
		if (Device.getNetType() == -1)
		{
			fail("HTTP.NET_TYPE_INVALID");
		}
		else
		{
			// Order matters: a pending chapter download runs first and requests the token from its
			// observer; the token is requested here only when no download was needed.
			if (epubDownloadTask != null)
			{
				//下载未脱壳的章节
				epubDownloadTask.start();
			}
			else if (skipDrm)
			{
				notifyTaskFinished();
			}
			else
			{
				requestToken();
			}
		}

	}

	/**
	 * The cache check applies only to chapter requests from the DownloadInfo constructor, where
	 * cacheChecked is false.
	 */
	private void requestToken()
	{
		//检查drm缓存
		if (isChapterRequest() && !cacheChecked && FILE.isExist(DrmPaths.getSerializedChapterNextPath(bookId, chapterId)))
		{
			notifyTaskFinished();
			return;
		}

		// Chapter and whole-book tokens use different endpoints; buildRequestParams and
		// parseResponse switch on the same test.
		final String requestUrl = isChapterRequest()?URL.URL_DRM_CHAP_TOKEN_DOWNLOAD:URL.URL_DRM_TOKEN_DOWNLOAD;
		final Map<String, String> postData = buildRequestParams();
		httpRequest = new HttpChannel2(new HttpCallback()
		{
			@Override
			public void onHttpEvent(int eventID, Object data)
			{
				switch (eventID)
				{
				case 0:
					LOG.E("DRM", (null == data) ? "" : (String) data);
					// The same sentinel as the whole-book chapter id is recorded as the result
					// code, with the data as the error message, for the DrmResultInfo sent by
					// notifyTaskProgress.
					resultCode = -9527;
					errorMessage = (null == data) ? null : (String) data;
					notifyTaskProgress();
					break;
				case 5:
					//检查drm缓存
					if (isChapterRequest() && !cacheChecked && FILE.isExist(DrmPaths.getSerializedChapterNextPath(bookId, chapterId)))
					{
						notifyTaskFinished();
						break;
					}

					Boolean isOk = parseResponse((String) data);
					if (isOk)
					{
						notifyTaskFinished();
					}
					else
					{
						notifyTaskProgress();
					}
					break;
				default:
					break;
				}
			}
		});
		httpRequest.post(URL.appendURLParamNoSign(requestUrl), postData);
	}

	/**
	 * Sends false plus a DrmResultInfo built from the latest resultCode, errorMessage, msgType and
	 * status2, so callers can tell the reason for failure.
	 */
	@Override
	protected void notifyTaskProgress()
	{
		setChanged();
		notifyObservers(false, new DrmResultInfo(resultCode, errorMessage, bookId, chapterId, msgType, status2));
	}

	/**
	 * loadDrmInfo runs after signParams, so type, fid and vipCode are added after signing. vipCode
	 * is sent only when it is non-empty.
	 */
	private final Map<String, String> buildRequestParams()
	{
		ArrayMap<String, String> result = new ArrayMap<String, String>();
		result.put(bookIdKey, String.valueOf(bookId));
		if (isChapterRequest())
		{
			result.put(chapterIdKey, String.valueOf(chapterId));
		}
		result.put(devIdKey, com.torbedor.iReader.tools.Util.urlEncode(DeviceInfor.getDeviceId()));
		result.put(userNameKey, Account.getInstance().getUserName());
		BaseAccountLogin.signParams(result);
		loadDrmInfo();
		result.put(typeKey, String.valueOf(msgType));
		result.put(fidKey, String.valueOf(41));
		if (!StringUtil.isEmpty(vipCode))
		{
			result.put(vipCodeKey, vipCode);
		}
		return result;
	}

	private boolean isChapterRequest()
	{
		return -9527 != chapterId;
	}

	/**
	 * Stores the server code in resultCode before branching. It returns true only when code is 0,
	 * a non-empty token is found and writeDrmFile succeeds; every false path sets errorMessage.
	 */
	private boolean parseResponse(String json)
	{
		try
		{
			JSONObject root = new JSONObject(json);
			int code = root.optInt("code");
			resultCode = code;
			if (0 == code)
			{
				JSONObject body = root.optJSONObject("body");
				String token = "";
				int msgType = 0;
				String vipCode = "";
				if (isChapterRequest())
				{
					if (body.keys() != null && body.keys().hasNext())
					{
						// A chapter response is an object keyed per chapter; only the first entry
						// is read.
						String keyItem = (String) body.keys().next();
						JSONObject jsonItem = (JSONObject) body.opt(keyItem);
						token = jsonItem.optString(tokenKey);
						msgType = jsonItem.optInt(typeKey);
						vipCode = jsonItem.optString(vipCodeFieldKey);
					}
				}
				else
				{
					// In the whole-book shape the token sits in body, while type and vipCode are
					// read from the top level.
					token = body.optString(tokenKey);
					msgType = root.optInt(typeKey);
					vipCode = root.optString(vipCodeFieldKey);
				}
				if (StringUtil.isEmpty(token))
				{
					errorMessage = "on parseDRMTokenType:: STR.isEmptyNull(token)=true";
					return false;
				}
				boolean success = writeDrmFile(token, msgType, vipCode);
				if (!success)
				{
					// Appends the errorMessage that writeDrmFile just set, together with a write
					// test result and the token.
					errorMessage = "on parseDRMTokenType:: writeDrmFile fail ; " + com.torbedor.iReader.tools.Util.testWriteFile() + " ; token=" + token + " ; mErrorMessage=" + errorMessage;
				}
				return success;
			}
			else
			{
				status2 = root.optInt("status");
				errorMessage = root.optString("msg");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			errorMessage = "on parseDRMTokenType catch::" + ex.getMessage() + " ; json=" + json;
			// Limits the message to 1000 characters, since it embeds the raw JSON.
			if (errorMessage.length() > 1000)
			{
				errorMessage = errorMessage.substring(0, 1000);
			}
		}
		return false;
	}

	/**
	 * Returns null for bookId <= 0 or chapterId < 0, which includes the whole-book id -9527. Book
	 * 12, chapter 0 gives key "12_0" and the same object on every call until clearLocks.
	 */
	public static Object getChapterLock(int bookId, int chapterId)
	{
		Object lock = null;
		if (bookId > 0 && chapterId >= 0)
		{
			String key = bookId + "_" + chapterId;
			synchronized (drmLocks)
			{
				lock = drmLocks.get(key);
				if (lock == null)
				{
					lock = new Object();
					drmLocks.put(key, lock);
				}
			}
		}
		return lock;
	}

	/** 清除所有章节锁 */
	public static void clearLocks()
	{
		// After clearing, the next getChapterLock for a key creates a new object unrelated to any
		// lock a thread may still hold.
		synchronized (drmLocks)
		{
			drmLocks.clear();
		}
	}

	/**
	 * For a chapter it creates the parent directory and writes the JSON under the chapter lock;
	 * success means writeFileReturnError returned an empty string. For a whole book it writes the
	 * JSON next-file without checking the result, then writes the Base64-decoded token to the book
	 * path, and only that second write decides success.
	 */
	private boolean writeDrmFile(String token, int msgType, String vipCode)
	{
		try
		{
			boolean isSerializedEpub = isChapterRequest();
			String drmPath = "";
			if (!isSerializedEpub)
			{
				drmPath = DrmPaths.getBookPath(bookId);
			}
			String writeFileRet = "";
			JSONObject root = new JSONObject();
			root.putOpt(tokenKey, token);
			root.putOpt(msgTypeKey, msgType);
			root.putOpt(vipCodeKey, vipCode);

			String drmExpandPath = "";
			if (isSerializedEpub)
			{
				drmExpandPath = DrmPaths.getSerializedChapterNextPath(bookId, chapterId);
			}
			else
			{
				drmExpandPath = DrmPaths.getBookNextPath(bookId);
			}
			if (isSerializedEpub)
			{
				createParentDir(drmExpandPath);
				Object lock = getChapterLock(bookId, chapterId);
				if (lock != null)
				{
					synchronized (lock)
					{
						writeFileRet = FILE.writeFileReturnError(root.toString().getBytes(), drmExpandPath);
					}
				}
			}
			else
			{
				FILE.writeFile(root.toString().getBytes(), drmExpandPath);
				writeFileRet = FILE.writeFileReturnError(BASE64.decode(token), drmPath);
			}

			if (StringUtil.isEmpty(writeFileRet))
			{
				return true;
			}
			else
			{
				errorMessage = "writeFileReturnError=" + writeFileRet;
			}
		}
		catch (Exception e)
		{
			if (e != null)
			{
				CrashHandler.throwCustomCrash(e);
				e.printStackTrace();
			}
			LOG.E("DRM", "writeDrmFile");
			errorMessage = "writeDrmFile=" + e.getMessage();
		}
		return false;
	}

	/**
	 * For "a/b/c" this creates "a/b"; a path without a separator makes substring throw, and
	 * writeDrmFile's catch handles that.
	 */
	private void createParentDir(String path)
	{
		String dir = path.substring(0, path.lastIndexOf(File.separator));
		FILE.createDir(dir);
	}

	/**
	 * msgType is reset to 0 first, so a missing or unparsable file sends type 0. A parse failure
	 * only logs.
	 */
	private void loadDrmInfo()
	{
		msgType = 0;
		String path = "";
		if (isChapterRequest())
		{
			path = DrmPaths.getSerializedChapterNextPath(bookId, chapterId);
		}
		else
		{
			path = DrmPaths.getBookNextPath(bookId);
		}
		if (FILE.isExist(path))
		{
			String drm = FILE.read(path);
			try
			{
				JSONObject root = (JSONObject) new JSONTokener(drm).nextValue();
				msgType = root.optInt(msgTypeKey);
				vipCode = root.optString(vipCodeKey);
			}
			catch (Exception e)
			{
				LOG.E("DRM", "getDrmMsgTypeAndVipCode");
			}
		}
	}

	/**
	 * Reads a chapter token while holding the chapter lock. It first decodes the Base64 "token"
	 * from the JSON next-file, and falls back to the raw bytes of the serialized chapter file when
	 * that gives nothing. It returns null when there is no lock or no file yields bytes. A
	 * non-null tempSb collects a diagnostic trace.
	 */
	public static  byte[] getDrmToken(int bookId, int chapterId, StringBuilder tempSb)
	{
		if (tempSb != null)
		{
			tempSb.append("getDrmToken");
			tempSb.append(",time=");
			tempSb.append(com.torbedor.iReader.tools.Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
			tempSb.append(",bookId=");
			tempSb.append(bookId);
			tempSb.append(",chapterId=");
			tempSb.append(chapterId);
		}
		Object lock = getChapterLock(bookId, chapterId);
		byte[] byteToken =  null;
		if (lock != null)
		{
			synchronized (lock)
			{
				String path = DrmPaths.getSerializedChapterNextPath(bookId, chapterId);
				if (FILE.isExist(path))
				{
					String token = null;
					String drm = FILE.read(path);
					try
					{
						JSONObject root = (JSONObject) new JSONTokener(drm).nextValue();
						token = root.optString(tokenKey);
						if (tempSb != null)
						{
							tempSb.append(",drmExpandToken=");
							tempSb.append(token);
						}
						if (!StringUtil.isEmpty(token))
						{
							byteToken = BASE64.decode(token);
						}
					}
					catch (Exception e)
					{
						if (tempSb != null)
						{
							tempSb.append(",Exception=");
							tempSb.append(e.getMessage());
							tempSb.append(", drm=");
							// Caps the logged file content at 2000 characters.
							if (drm.length() > 2000)
							{
								drm = drm.substring(0, 2000);
							}
							tempSb.append(drm);
						}
					}
				}
				if (byteToken == null)
				{
					if (tempSb != null)
					{
						tempSb.append(",byteToken == null");
					}
					path = DrmPaths.getSerializedChapterPath(bookId, chapterId);
					if (FILE.isExist(path))
					{
						byteToken = FILE.readToByte(path);
						if (tempSb != null)
						{
							tempSb.append(",drmToken=");
							tempSb.append(BASE64.encode(byteToken));
						}
					}
				}
			}
		}
		return byteToken;
	}

	@Override
	public void finish()
	{
		super.finish();

		if (epubDownloadTask != null)
		{
			epubDownloadTask.finish();
		}

		// Reports the cancel with result code -1 and a cancel message, then drops the channel so a
		// second finish() does not notify again.
		if ((null != httpRequest))
		{

			httpRequest.cancel();
			resultCode = -1;
			errorMessage = "取消网络请求";
			notifyTaskProgress();
			httpRequest = null;
		}
	}

	@Override
	public void pause()
	{
		// Only the chapter download is paused; a running token request continues.
		super.pause();

		if (epubDownloadTask != null)
		{
			epubDownloadTask.pause();
		}
	}

	@Override
	public void resume()
	{
		super.resume();

		if (epubDownloadTask != null)
		{
			epubDownloadTask.resume();
		}
	}
}
