/*
 * Requests the user's cloud notebook list and hands it to the listener. doTask registers the HTTP
 * listener before calling getIdentity on the channel. On event 6 the reply is decompressed, parsed
 * into NoteBook objects, filtered and sorted, while event 0 is passed on as a result code.
 */
package cloud.dalvetec;

import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.tools.ZipUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

/**
 * @see 获取笔记本列表
 */
class FetchNoteBooksTask extends RestoreBookTask {

	public FetchNoteBooksTask(String url, String userName, String right) {
		super(url, userName, right);
	}

	@Override
	protected void doTask() {
		channel.setEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpClientBase client, int type, Object obj) {
				switch (type) {
				case 0:
					notifyEvent(type);
					break;
				case 6:
					parseNoteBooks((byte[]) obj);
					break;
				}
			}
		});

		channel.getIdentity(url);
	}

	@Override
	protected void notifyEvent(int type) {
		if (listener != null) {
			listener.onResultCode(type);
		}
	}

	private void parseNoteBooks(byte[] data) {
		try {
			data = ZipUtil.decompress(data);
			String result = new String(data, "UTF-8");
			JSONObject obj = new JSONObject(result);
			// When the status is not "0" nothing is reported, so the listener gets no callback for
			// this reply.
			if (obj.optString("status", "").equals("0")) {
				JSONObject res = null;
				JSONArray array = obj.optJSONArray("res");
				int size = array == null ? 0 : array.length();
				NoteBook nb = null;
				ArrayList<NoteBook> arrayList = new ArrayList<NoteBook>();
				for (int i = 0; i < size; i++) {
					res = array.getJSONObject(i);
					nb = new NoteBook();
					nb.parser(res);
					// Notebooks whose total note count is zero are dropped from the list.
					if (nb.mTotalNoteNum != 0)
						arrayList.add(nb);
				}

				// A list of zero or one entries is passed on unsorted, and longer ones are ordered
				// by the note update time comparator. An empty list is still delivered.
				if (arrayList.size() > 1)
					Collections.sort(arrayList,
							AlreBexUtil.noteUpdateTimeComparator());

				if (listener != null) {
					listener.onResultList(arrayList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
