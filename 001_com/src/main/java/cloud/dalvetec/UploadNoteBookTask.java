/*
 * Uploads a single note for a book, sent as a bookbase summary, an empty bookmarks array and
 * either one highlight note or one percentage-based idea. The runtime type of the idea bean
 * chooses the note kind. doTask builds the book entry by hand and wraps it with the user name and
 * rights code under books. It then compresses the UTF-8 bytes and posts them. The HTTP listener
 * does nothing, so no result reaches the task listener.
 */
package cloud.dalvetec;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;

import org.json.JSONObject;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

public class UploadNoteBookTask extends BookNoteSyncTask {
	private NoteBook noteBook;
	private LocalIdeaBean ideaBean;
	private String deviceName2;

	public UploadNoteBookTask(NoteBook noteBook, LocalIdeaBean ideaBean,
			String url, String userName, String right, String deviceName) {
		super(null, url, userName, right, deviceName);
		this.ideaBean = ideaBean;
		this.noteBook = noteBook;
	}

	@Override
	protected void doTask() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');

		sb.append("\"");
		sb.append("bookbase");
		sb.append("\"");
		sb.append(":");
		sb.append(fetchRemoteVersions());
		sb.append(",");

		sb.append("\"");
		sb.append("bookmarks");
		sb.append("\"");
		sb.append(":");
		sb.append('[');
		sb.append(']');

		sb.append(",");
		// A BookHighLight goes under booknotes as the object built by collectDeletedUniques. A
		// PercentIdeaBean goes under bookScaleNotes as its own JSON object.
		if (ideaBean instanceof BookHighLight) {
			sb.append("\"");
			sb.append("booknotes");
			sb.append("\"");
			sb.append(":");
			sb.append('[');
			sb.append(collectDeletedUniques());
			sb.append(']');
			sb.append('}');
		} else if (ideaBean instanceof PercentIdeaBean) {
			PercentIdeaBean bean = (PercentIdeaBean) ideaBean;
			sb.append("\"");
			sb.append("bookScaleNotes");
			sb.append("\"");
			sb.append(":");
			sb.append('[');
			sb.append(bean.getJSONObject().toString());
			sb.append(']');
			sb.append('}');
		}

		try {
			String result = sb.toString();
			byte[] data = ("{\"usr\":\"" + userName + "\",\"rgt\":\"" + right
					+ "\",\"books\":[" + result + "]}").getBytes("UTF-8");
			data = ZipUtil.compress(data);
			channel.setEventListener(new HttpEventListener() {

				// Every event is ignored, so neither success nor failure of the upload is
				// reported.
				@Override
				public void onHttpEvent(HttpClientBase client, int type,
						Object obj) {

				}
			});
			channel.postBytesWithoutEncoding(url, data);
		} catch (Exception e) {
		}
	}

	/**
	 * 书籍基本信息JSON
	 */
	private String fetchRemoteVersions() {
		// JSONObject escapes the values. If a put throws, the fields added so far remain and the
		// method still returns the object text.
		JSONObject body = new JSONObject();
		try {
			body.put("name", noteBook.mBookName);
			body.put("type", noteBook.mBookType);
			body.put("readpostion", noteBook.mReadpostion);
			body.put("readpercent", noteBook.mReadpercent);
			body.put("bookid", noteBook.mUnique); // 书本的唯一标志
			body.put("updatetime", noteBook.mLastUpdateTime);
			body.put("marknum", noteBook.mMarknums);
			body.put("notenum", noteBook.mNotenums);
			body.put("noteScaleNum", noteBook.mScaleNotenums);
			body.put("deviceName", deviceName2);
		} catch (Exception e) {
		}
		return body.toString();
	}

	/**
	 * 高亮笔记JSON
	 */
	private String collectDeletedUniques() {
		// One timestamp feeds both style and marktime, so the two values are equal in each note
		// built here.
		long updateTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append('{');

		sb.append("\"");
		sb.append("uniquecheck");
		sb.append("\"");
		sb.append(":");
		sb.append("\"");
		// uniquecheck is derived from the book unique and the start and end positions through
		// AlreBexUtil.buildRangeUniqueKey.
		sb.append(AlreBexUtil.buildRangeUniqueKey(noteBook.mUnique,
				ideaBean.positionS, ideaBean.positionE));
		sb.append("\",");

		sb.append("\"");
		sb.append("style");
		sb.append("\"");
		sb.append(":");
		sb.append(updateTime);
		sb.append(",");

		// 颜色
		sb.append("\"");
		sb.append("color");
		sb.append("\"");
		sb.append(":");
		sb.append(((BookHighLight) ideaBean).color);
		sb.append(",");

		// 内容
		sb.append("\"");
		sb.append("summary");
		sb.append("\"");
		sb.append(":");
		sb.append("\"");
		// When StringUtil.isEmpty reports the summary empty, an empty string value is written
		// rather than null.
		if (StringUtil.isEmpty(ideaBean.summary)) {
			sb.append("");
		} else {
			// The summary and remark are escaped so quotes or newlines in them keep the JSON valid.
			sb.append(escapeJson(ideaBean.summary));
		}
		sb.append("\",");

		// 笔记
		if (ideaBean.remark != null) {
			sb.append("\"");
			sb.append("remark");
			sb.append("\"");
			sb.append(":");
			sb.append("\"");
			sb.append(escapeJson(ideaBean.remark));
			sb.append("\",");
		} else {
			// 无笔记时使用固定占位字符串
			sb.append("\"");
			sb.append("remark");
			sb.append("\"");
			sb.append(":");
			sb.append("\"");
			sb.append("1234@5678&0000");
			sb.append("\",");
		}

		// startPos
		sb.append("\"");
		sb.append("positionstart");
		sb.append("\"");
		sb.append(":");
		sb.append("\"");
		// Start and end positions are written as JSON strings, while positionstartl and
		// positionendl below are bare numbers.
		sb.append(ideaBean.positionS);
		sb.append("\",");

		// noteType
		sb.append("\"");
		sb.append("notesType");
		sb.append("\"");
		sb.append(":");
		sb.append("\"");
		// The casts to BookHighLight hold because doTask calls this method only in its
		// BookHighLight branch.
		sb.append(((BookHighLight) ideaBean).mIdea.noteType);
		sb.append("\",");

		// endPos
		sb.append("\"");
		sb.append("positionend");
		sb.append("\"");
		sb.append(":");
		sb.append("\"");
		sb.append(ideaBean.positionE);
		sb.append("\",");

		// startl
		sb.append("\"");
		sb.append("positionstartl");
		sb.append("\"");
		sb.append(":");
		sb.append(((BookHighLight) ideaBean).positionSL);
		sb.append(",");

		// endl
		sb.append("\"");
		sb.append("positionendl");
		sb.append("\"");
		sb.append(":");
		sb.append(((BookHighLight) ideaBean).positionEL);
		sb.append(",");

		sb.append("\"");
		sb.append("marktime");
		sb.append("\"");
		sb.append(":");
		sb.append(updateTime);

		sb.append('}');

		return sb.toString();
	}

	/**
	 * JSONObject.quote escapes the text and wraps it in double quotes, and the substring drops
	 * those two outer quotes because the caller adds its own. Example: a"b becomes "a\"b" from
	 * quote, then a\"b after trimming.
	 */
	private static String escapeJson(String s) {
		String quoted = JSONObject.quote(s);
		return quoted.substring(1, quoted.length() - 1);
	}

}
