/*
 * Asks the cloud for the notes of one book identified only by its unique id, without reading any
 * local state. It reuses the parent's sendRequest and parseResponse, so the reply goes through the
 * same merge path with an empty bookVersions map.
 */
package cloud.dalvetec;

import com.torbedor.iReader.tools.StringUtil;

import java.util.LinkedHashMap;

import com.torbedor.iReader.cloud3.vo.BookReadState;
import com.torbedor.iReader.cloud3.vo.VersionCheckRequest;

/**
 * @see 获取云笔记本版本
 */
public class NoteVersionTask extends RestoreBookTask {
	private String bookUnique;

	protected NoteVersionTask(String bookUnique, String url, String userName,
			String right) {
		super(url, userName, right);
		this.bookUnique = bookUnique;
	}

	@Override
	protected void doTask() {
		// An empty id sends nothing and triggers no callback.
		if (!StringUtil.isEmpty(bookUnique)) {
			// 容纳笔记本列表
			bookVersions = new LinkedHashMap<String, BookReadState>();
			try {
				// 用户版本信息类
				VersionCheckRequest versionBean = new VersionCheckRequest();
				versionBean.userName = userName;
				versionBean.rightsCode = right;
				// 阅读心情vo
				VersionCheckRequest.BookVersionInfo noteVersion = new VersionCheckRequest.BookVersionInfo();
				noteVersion.bookId = bookUnique;
				// 三项版本均使用固定MD5
				noteVersion.notesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
				noteVersion.scaleNotesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
				noteVersion.bookmarksMd5 = "670b14728ad9902aecba32e22fa4f6bd";
				versionBean.versionList = noteVersion;
				// 获取笔记
				sendRequest(versionBean.getJSONObject().toString());
			} catch (Exception e) {
			}
		}
	}

}
