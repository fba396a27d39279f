/*
 * Parses one splash entry from JSON, decides whether it has expired, and fetches its image into a
 * file under the skin directory named after the URL. init fills the fields and then calls load.
 * load either deletes stale files or, when the image is neither on disk nor held in SplashCache,
 * registers itself there and starts download. download appends into a .tmp file and keeps an int
 * in SPHelperTemp under the URL's MD5. The HTTP listener renames or discards the temp file,
 * retries up to RETRY_COUNT times, and releases the cache entry.
 */
package com.torbedor.iReader.Platform.Splash;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.RangeInfo;

import java.io.Serializable;

import org.json.JSONObject;

public class SplashInfor implements Serializable {

	private static final long serialVersionUID = -7735804057137253410L;

	public long mEndTime, mShowTime;
	private long mStartTime;
	private HttpChannel mChannel;
	private String mSplashUrl;
	public String mFilePath;
	private String mFileTmp;
	public boolean isExpired;
	private int mRetry;
	public String mAction,mActionData;
	public int mId;
	protected String mUnique;
	private final static int RETRY_COUNT = 3;

	protected SplashInfor() {}

	/**
	 * Empty input returns false with isExpired left true and skips load. A parse failure still
	 * reaches load with whatever fields were already set. The result is true only when start time,
	 * end time and URL are all set.
	 */
	protected boolean init(String data) {
		boolean ret = false;
		isExpired = true;
		JSONObject obj;
		if (StringUtil.isEmpty(data)) {
			return ret;
		}
		try {
			obj = new JSONObject(data);
			mSplashUrl = obj.optString("splashurl","");
			mStartTime = obj.optLong("starttime",0);
			mEndTime = obj.optLong("endtime",0);
			mShowTime = obj.optLong("showtime",0);
			String action = obj.optString("action","");
			String actionData = obj.optString("data","");
			long curDate = DATE.currDateLong();
			// A missing start or end time counts as expired, so such entries are cleaned up in
			// load rather than downloaded.
			isExpired = (curDate > mEndTime) || mStartTime == 0 || mEndTime == 0;
			//处理 action
			if(!StringUtil.isEmpty(action) && !StringUtil.isEmpty(actionData)){
				mAction = action;
				mActionData = actionData;
				LOG.I("LOG","Splash Data Action:"+mAction+"ActionData:"+mActionData);
			}
			// 标识唯一闪页
			mUnique = MD5.getMD5(mSplashUrl);
			mFilePath = PATH.getSkinDir() + mUnique;
		} catch (Exception e) {
			e.printStackTrace();
		}
		ret = (mStartTime > 0) && (mEndTime > 0) && !StringUtil.isEmpty(mSplashUrl);
		load();
		return ret;
	}

	private void load() {
		mFileTmp = mFilePath + ".tmp";
		if (isExpired || StringUtil.isEmpty(mSplashUrl)) {
			FILE.delete(mFilePath);
			FILE.delete(mFileTmp);
			SPHelperTemp.getInstance().setInt(mUnique, 0);
		} else if (!SplashCache.contains(mFilePath) && !FILE.isExist(mFilePath)) {
			SplashCache.addIfAbsent(mFilePath, this);
			download();
		}
	}

	private void download() {
		if (mChannel != null) {
			mChannel.cancel();
			mChannel = null;
		}
		// A stored value of 0 means no offset has been recorded, so any leftover partial file is
		// dropped and the append starts fresh.
		if (SPHelperTemp.getInstance().getInt(mUnique, 0) == 0) {
			FILE.delete(mFileTmp);
		}
		if (FILE.isExist(mFilePath)) return;
		mChannel = new HttpChannel();
		mChannel.setEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpClientBase httpClientBase, int what, Object obj) {
				// On event 7 the temp file is promoted only if its size equals the stored int.
				// Otherwise both are reset so the next attempt starts over. In every case the path
				// leaves SplashCache.
				if (what == 7) {
					if (FILE.isExist(mFileTmp)) {
						int size = (int) FILE.getSize(mFileTmp);
						if (size != SPHelperTemp.getInstance().getInt(mUnique, 0)) {
							FILE.delete(mFileTmp);
							SPHelperTemp.getInstance().setInt(mUnique, 0);
						} else {
							FILE.rename(mFileTmp, mFilePath);
						}
					}
					SplashCache.remove(mFilePath);
				} else if (what == 0) {
					if (mRetry < RETRY_COUNT) {
						mRetry++;
						download();
					} else {
						SplashCache.remove(mFilePath);
					}
				} else if (what == 4) {
					if (SPHelperTemp.getInstance().getInt(mUnique, 0) == 0) {
						RangeInfo rangeInfo = (RangeInfo) obj;
						SPHelperTemp.getInstance().setInt(mUnique, rangeInfo.start);
					}
				}
			}
		});
		mChannel.downloadFileAppend(mSplashUrl, mFileTmp);
	}
}
