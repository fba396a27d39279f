/*
 * Sends a compressed JSON delete request for one cloud book or for a batch of them, and reports
 * the server's answer through the inherited listener. doTask picks the single or batch body
 * according to which constructor filled the task and builds it with the JSON helpers. It then
 * compresses the body with ZipUtil and posts it, and event 6 delivers the reply to
 * parseDeleteResponse.
 */
package cloud.dalvetec;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;

import java.util.ArrayList;

import org.json.JSONObject;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

class DeleteCloudTask extends CloudSyncTask {
	private int type;
	private String bookId;
	private ArrayList<String> uniqueChecks;
	private ArrayList<String> bookUniques;

	/**
	 * Single-book form: unique is the book id, and uniques become the uniquecheks array sent with
	 * it.
	 */
	protected DeleteCloudTask(int type, String unique,
			ArrayList<String> uniques, String usr, String rgt, String url) {
		super(null, usr, rgt, url);
		uniqueChecks = uniques;
		this.type = type;
		this.bookId = unique;
		this.bookUniques = null;
	}

	/**
	 * 构造使用,批量删除
	 */
	protected DeleteCloudTask(int type, ArrayList<String> bookUniques,
			String usr, String rgt, String url) {
		// The batch form leaves uniqueChecks null, so every item carries an empty uniquecheks
		// array.
		super(null, usr, rgt, url);
		this.type = type;
		this.bookUniques = bookUniques;
		this.bookId = "";
		this.uniqueChecks = null;
	}

	@Override
	protected void doTask() {
		int size = bookUniques == null ? 0 : bookUniques.size();
		String result = "";
		// Exactly one shape must be filled. A non-empty bookId with no list gives one item, and an
		// empty bookId with a non-empty list gives a batch. Any other mix leaves result empty, so
		// nothing is posted and no callback is made.
		if (!StringUtil.isEmpty(bookId) && size == 0) {
			result = buildSingleItem(bookId);
		} else if (StringUtil.isEmpty(bookId) && size != 0) {
			result = buildBookDeleteItems();
		}
		LOG.I("Cloud", "Delete:" + result);

		if (!StringUtil.isEmpty(result)) {
			try {
				byte[] buffer = result.getBytes("UTF-8");
				buffer = ZipUtil.compress(buffer);
				channel.setEventListener(new HttpEventListener() {

					@Override
					public void onHttpEvent(HttpClientBase client, int type,
							Object obj) {
						// Event 0 is passed to the listener as result code 0, event 6 carries the
						// reply bytes, and other events are ignored.
						switch (type) {
						case 0:
							if (listener != null) {
								listener.onResultCode(type);
							}
							break;
						case 6:
							parseDeleteResponse((byte[]) obj);
							break;
						}
					}
				});
				channel.postBytesWithoutEncoding(url, buffer);
			} catch (Exception e) {

			}
		}
	}

	private String wrapDeleteItems(String result) {
		return "{\"usr\":\"" + userName + "\",\"rgt\":\"" + right
				+ "\",\"delItems\":[" + result + "]}";
	}

	/**
	 * Example: type 1, unique "b7" and checks ["u1","u2"] give
	 * {"type":1,"bookid":"b7","uniquecheks":["u1","u2"]}.
	 */
	private String buildBookJson(String unique) {
		return "{\"type\":" + type + ",\"bookid\":\"" + unique
				+ "\",\"uniquecheks\":" + buildUniqueChecksArray() + "}";
	}

	/**
	 * 多本书批量删除，让所有删除项目包含在一个'delItems'数组中
	 */
	private String buildBookDeleteItems() {
		StringBuilder sb = new StringBuilder();
		int size = bookUniques == null ? 0 : bookUniques.size();
		for (int i = 0; i < size; i++) {
			String unique = bookUniques.get(i);
			sb.append(buildBookJson(unique));
			// Commas go only between items, so two uniques give item,item with no trailing comma.
			if (i < size - 1) {
				sb.append(',');
			}
		}
		return wrapDeleteItems(sb.toString());
	}

	/**
	 * 单本书删除
	 */
	private String buildSingleItem(String unique) {
		return wrapDeleteItems(buildBookJson(unique));
	}

	private String buildUniqueChecksArray() {
		StringBuilder sb = new StringBuilder();
		int size = uniqueChecks == null ? 0 : uniqueChecks.size();
		sb.append('[');
		for (int i = 0; i < size; i++) {
			sb.append("\"");
			sb.append(uniqueChecks.get(i));
			sb.append("\"");
			if (i < size - 1) {
				sb.append(',');
			}
		}
		sb.append(']');
		return sb.toString();
	}

	private void parseDeleteResponse(byte[] buffer) {
		try {
			String result = new String(buffer, "UTF-8");
			JSONObject obj = new JSONObject(result);
			String status = obj.optString("status", "");
			obj.optString("msg", "");

			// Status "0" is reported as a list callback with null. Any other status, including a
			// missing one, becomes result code 0.
			if (status.equals("0")) {
				if (listener != null) {
					listener.onResultList(null);
				}
			} else {
				if (listener != null) {
					listener.onResultCode(0);
				}
			}
		} catch (Exception e) {

		}
	}
}
