/*
 * Restores a book's notes, ideas and bookmarks from the cloud by posting a version summary of the
 * local copy and merging the reply. doTask loads the local read state, hashes each list, records
 * the state in bookVersions and calls sendRequest. The reply arrives at parseResponse, which hands
 * bookVersions and the layout core to BookCloudMerger and reports the merged item. Subclasses
 * override doTask and reuse sendRequest and parseResponse.
 */
package cloud.dalvetec;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.cloud3.vo.BookReadState;
import com.torbedor.iReader.cloud3.vo.VersionCheckRequest;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

class RestoreBookTask extends CloudSyncTask {
	/**
	 * Maps a book key to its loaded local state. doTask fills it and the merger in parseResponse
	 * reads it, so doTask must run before a reply is parsed.
	 */
	protected LinkedHashMap<String, BookReadState> bookVersions;
	public long bookId;
	private LayoutCore layoutCore;

	/**
	 * Used by subclasses: bookId stays 0 and layoutCore stays null.
	 */
	protected RestoreBookTask(String url, String userName, String right) {
		super(null, userName, right, url);
	}

	protected RestoreBookTask(LayoutCore layoutCore, long bookId, String url,
			String userName, String right) {
		super(null, userName, right, url);
		this.bookId = bookId;
		this.layoutCore = layoutCore;
	}

	@Override
	protected void doTask() {
		// 容纳笔记本列表
		bookVersions = new LinkedHashMap<String, BookReadState>();
		try {
			// 用户版本信息类
			VersionCheckRequest versionBean = new VersionCheckRequest();
			versionBean.userName = userName;
			versionBean.rightsCode = right;
			// 阅读心情
			BookReadState cv = new BookReadState(bookId);
			// If the local book fails to load, no version info is attached and bookVersions stays
			// empty, but the request is still sent.
			if (cv.loadBook()) {
				// 阅读心情vo
				VersionCheckRequest.BookVersionInfo noteVersion = new VersionCheckRequest.BookVersionInfo();
				noteVersion.bookId = String.valueOf(cv.bookKey);
				noteVersion.notesVerList = cv.getHighLightList();
				noteVersion.scaleNotesVerList = cv.getIdeaList();
				noteVersion.bookmarksVerList = cv.getBookMarks();

				// Each hash is the MD5 of that list's JSON array text, so the hash sent follows
				// the exact local list content.
				noteVersion.notesMd5 = MD5.getMD5(noteVersion.toJsonArray(
						noteVersion.notesVerList).toString());
				noteVersion.scaleNotesMd5 = MD5.getMD5(noteVersion
						.toJsonArray(noteVersion.scaleNotesVerList).toString());
				noteVersion.bookmarksMd5 = MD5.getMD5(noteVersion
						.toJsonArray(noteVersion.bookmarksVerList).toString());
				versionBean.versionList = noteVersion;
				bookVersions.put(cv.bookKey, cv);
			}
			// 获取笔记
			String result = versionBean.getJSONObject().toString();
			LOG.I("Cloud", "Restore:"+result);
			
			sendRequest(result);
		} catch (Exception e) {
		}
	}

	/**
	 * An empty body is not sent. Otherwise the UTF-8 bytes are compressed with ZipUtil and posted,
	 * and any exception on the way is swallowed with no callback.
	 */
	protected void sendRequest(String result) {
		if (!StringUtil.isEmpty(result)) {
			try {
				byte[] buffer = result.getBytes("UTF-8");
				buffer = ZipUtil.compress(buffer);
				channel.setEventListener(new HttpEventListener() {

					@Override
					public void onHttpEvent(HttpClientBase client, int type,
							Object obj) {
						switch (type) {
						case 0:
							if (listener != null) {
								listener.onResultCode(type);
							}
							break;
						// Events 5 and 6 both pass their payload to parseResponse, which casts it
						// to a byte array.
						case 5:
						case 6:
							parseResponse(obj);
							break;
						}
					}

				});
				channel.postBytesWithoutEncoding(url, buffer);
			} catch (Exception e) {

			}
		}
	}

	protected void notifyEvent(int type) {
		if (listener != null) {
			listener.onResultCode(type);
		}
	}

	protected void parseResponse(Object data) {
		// Parsing goes ahead only while this is the latest started task. Otherwise the
		// response is dropped with no callback.
		if (isCancelled()) {
			return;
		}
		data = ZipUtil.decompress((byte[]) data);
		try {
			String result = new String((byte[]) data, "UTF-8");
			JSONObject object = new JSONObject(result);
			String status = object.optString("status", "");
			if (status.equals("0")) {
				// 云笔记
				ArrayList<BookNoteData> items = new ArrayList<BookNoteData>();
				JSONObject obj = object.optJSONObject("res");
				// A fromType of "ebk" is passed to the merger as true, and any other or missing
				// value gives false.
				boolean isFromEBKData = "ebk".equals(object.optString("fromType"));
				// A success reply must also carry res with a bookbase object to be merged.
				// Otherwise it is reported like a failure, as result code 0.
				if (obj != null&&obj.optJSONObject("bookbase")!=null) {
					BookCloudMerger rsp = new BookCloudMerger();
					rsp.applyCloudData(bookVersions, obj, isFromEBKData, layoutCore);

					// The listener gets a one-item list holding the merged entry.
					items.add(rsp.alreBex);
					if (listener != null) {
						listener.onResultList(items);
					}
				} else {
					notifyEvent(0);
				}
			} else {
				notifyEvent(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
