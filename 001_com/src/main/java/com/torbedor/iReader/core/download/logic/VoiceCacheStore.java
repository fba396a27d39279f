/*
 * Stores voice albums on disk through a VoicePathProvider. Downloaded audio sits in
 * files/<bookId>/<chapterId>.abk, and each chapter's token bean and URL sit beside it in .token
 * and .online2 files. Those files pass through Util.encrypt both when written and when read.
 * Existence checks and deletions work directly on these paths. clearAll converts the older
 * _book.info and _chapters.info records into _bk.a and _cp.a: scanLocalAlbums reads the old files
 * and rewrites chapter data as it goes, then clearAll writes each album record, deleting the old
 * file it replaces, and every such write is followed by a DiskCache trim.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import app.trends.ChapterXmlParser;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;
import com.torbedor.iReader.voice.entity.MediaDataResult;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.voice.util.DiskCache;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

class VoiceCacheStore implements AlbumFileManager {
	/**
	 * Size and count limits handed to every DiskCache built after an info file is written.
	 */
	private static final int CACHE_SIZE = 1000;
	private static final int CACHE_COUNT = 10;
	public static final String TAG = VoiceCacheStore.class.getSimpleName();
	private static Object LOCK = new Object();
	
	private AlbumPathProvider pathProvider = new VoicePathProvider();
	//缓存对象
	protected MediaDataResult mediaData;

	public VoiceCacheStore() {
	}
	@Override
	public boolean isChapterDownloaded(int bookId, int chapterId) throws Exception {
		// A chapter counts as downloaded only when its finished .abk file exists; a leftover
		// .abk.tmp does not count.
		return FILE.isExist(pathProvider.getAbkPath(String.valueOf(bookId), chapterId));
	}
	@Override
	public List<Integer> getMissingChapterIds(int bookId, List<Integer> ids) {
		// Collects the ids whose .abk file exists, in input order; a duplicated id stays
		// duplicated and an empty input gives an empty list.
		List<Integer> targetList = new ArrayList<Integer>();
		for (int chapterId : ids) {
			String path = pathProvider.getAbkPath(String.valueOf(bookId), chapterId);
			if (FILE.isExist(path)) {
				targetList.add(chapterId);
			}
		}
		return targetList;
	}
	@Override
	public void removeBook(String bookId) {
		// The album folder and play index are deleted before Integer.parseInt runs, so a
		// non-numeric bookId still loses its files before the parse throws.
		String filePath = pathProvider.getBaseDir() + "files/" + bookId;
		FILE.deleteDirectorySafe(new File(filePath));
		FILE.delete(pathProvider.getPlayTaskerIndexPath(bookId));
		if (!StringUtil.isEmpty(bookId)) {
			// 26 is the same type value that convertToAlbumInfos and saveChapterInfos write.
			VoicePlayManager.getInstance().clearPlaylistForBook(26, Integer.parseInt(bookId));
		}
	}
	@Override
	public void deleteChapter(String bookId, int chapterId) {
		String path1 = pathProvider.getAbkPath(bookId, chapterId);
		String path2 = pathProvider.getTokenPath(bookId, chapterId);
		// path3 matches what getAbkTempPath builds, so a partial download is removed together with
		// the finished file and the token.
		String path3 = path1 + ".tmp";
		FILE.delete(path1);
		FILE.delete(path2);
		FILE.delete(path3);
	}
	/**
	 * 读取章节的Asset（token和URL）
	 * */
	@Override
	public AlbumAssetBean getAsset(int bookId, int chapterId){
		String path = null;
		String urlPath = null;
		AlbumAssetBean bean = null;
		try {
			// Both paths are set before any read, so the fallback in the catch block can still
			// reach the token file when parsing fails.
			path = pathProvider.getTokenPath(String.valueOf(bookId), chapterId);
			urlPath = pathProvider.getOnlinePath(String.valueOf(bookId), chapterId);
			// The token file holds the whole bean as JSON, which addAsset writes through
			// Util.encrypt. It is accepted only when its album and audio ids match the request,
			// otherwise null is returned. mUrl is then taken from the separate .online2 file.
			bean = JsonUtil.fromJson(Util.encrypt(FILE.read(path)), AlbumAssetBean.class);
			if (bean != null && bean.mAlbumId == bookId && bean.mAudioId == chapterId) {
				bean.mUrl = Util.encrypt(FILE.read(urlPath));
			}else{
				bean = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			//兼容旧数据：按明文读取token
			if (!TextUtils.isEmpty(path) && FILE.isExist(path)) {
				// Any exception above, a parse failure included, lands here. If the token file
				// exists, its raw text becomes mToken of a new bean with the requested ids and
				// token type "3". The URL is read as plain text only when its file exists.
				try {
					bean = new AlbumAssetBean();
					bean.mToken = FILE.read(path);
					bean.mAlbumId = bookId;
					bean.mAudioId = chapterId;
					bean.mTokenType = "3";
					if (bean != null && bean.mAlbumId == bookId && bean.mAudioId == chapterId) {
						if (!TextUtils.isEmpty(urlPath) && FILE.isExist(urlPath)) {
							bean.mUrl = FILE.read(urlPath);
						}
					}else{
						bean = null;
					}
				} catch (Exception e2) {
					e.printStackTrace();
				}
			}
		}
		return bean;
	}
	/**
	 * 将bean的token和URL加密后保存到对应路径
	 * */
	@Override
	public void addAsset(AlbumAssetBean bean) {
		//做不空判断
		if (bean != null) {
			// The token file stores the bean JSON, mUrl included; the .online2 file is written
			// only for a non-blank URL, and an existing one is otherwise left untouched.
			String urlPath = pathProvider.getOnlinePath(String.valueOf(bean.mAlbumId), bean.mAudioId);
			String path = pathProvider.getTokenPath(String.valueOf(bean.mAlbumId), bean.mAudioId);
			FILE.createDir(urlPath);
			FILE.createDir(path);
			FILE.writeFile(Util.encrypt(JsonUtil.toJson(bean)).getBytes(), path);
			if (!StringUtil.isBlank(bean.mUrl)) {
				FILE.writeFile(Util.encrypt(bean.mUrl).getBytes(), urlPath);
			}
		}
	}
	@Override
	public void setListener(String bookId, BatchDownloaderManager.CompletionCallback listener) {
		// Runs on a new thread. When the album's _bk.a file exists and has text, its
		// VoiceAlbumInfo is re-saved with timeStamp set to now and the cache is trimmed. A JSON
		// error calls onStopped and returns; the other paths shown end in onFinished.
		final String infoPath = pathProvider.getBkInfoPath(bookId);
		final File file = new File(infoPath);
		Thread reanme = new Thread(new Runnable() {
			@Override
			public void run() {
				if(file.exists()){
					String data = FILE.read(infoPath);
					if(!TextUtils.isEmpty(data)){
						try {
							VoiceAlbumInfo info = PluginRely.jsonToObject(data, VoiceAlbumInfo.class);
							info.timeStamp = System.currentTimeMillis();
							String toJSON = JSON.toJSONString(info);
							File targetInfoFile = FILE.createDirWithFile(infoPath);
							FILE.writeFile(toJSON.getBytes(), infoPath);
							DiskCache cache = new DiskCache(targetInfoFile, ".a", CACHE_SIZE, CACHE_COUNT);
							cache.trimOldFiles();
						} catch (JSONCodeException | JSONException e) {
							e.printStackTrace();
							listener.onStopped();
							return;
						}
					}
				}
				listener.onFinished();
			}
		});
		reanme.start();
	}
	@Override
	public void clearAll() {
		// Any exception, such as a non-numeric folder or .abk name reaching Integer.parseInt,
		// stops the whole pass and is only logged; albums already rewritten stay rewritten.
		try {
			//首先查找出Files文件夹下所有的文件夹，异常的文件夹过滤掉
			List<MediaBookItem> albumItems = scanLocalAlbums();
			if (!albumItems.isEmpty()) {
				//只保存信息
				List<VoiceAlbumInfo> voiceAlbumInfos = convertToAlbumInfos(albumItems);
				for (VoiceAlbumInfo item : voiceAlbumInfos) {
					// Writing here deletes the old _book.info, so a later run finds nothing left
					// to migrate for this album.
					replaceInfoFile(pathProvider.getBookInfoPath(item.mVoiceAlbumId), pathProvider.getBkInfoPath(String.valueOf(item.mVoiceAlbumId)), JSON.toJSONString(item));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E(TAG, "数据迁移异常 " + e.getMessage());
		}

	}
	private List<VoiceAlbumInfo> convertToAlbumInfos(List<MediaBookItem> albumItems) {
		// Copies each MediaBookItem into one VoiceAlbumInfo: mPicUrl fills both picture fields,
		// the chapter count becomes a string and the album type is fixed to 26.
		List<VoiceAlbumInfo> infos = new ArrayList<VoiceAlbumInfo>();
		for (MediaBookItem cai : albumItems) {
			VoiceAlbumInfo info = new VoiceAlbumInfo();
			info.mVoiceAlbumId = cai.mBookId;
			info.mAlbumName = cai.mBookName;
			info.mTotalPrograms = String.valueOf(cai.mChapterCount);
			info.mAuthor = cai.mAuthor;
			info.mPicUrl = cai.mPicUrl;
			info.mPlayer = cai.mPlayer;
			info.mCoverPic = cai.mPicUrl;
			info.count = cai.count;
			info.storageSpace = cai.storageSpace;
			info.mAlbumType = String.valueOf(26);
			infos.add(info);
		}
		return infos;
	}
	private void saveChapterInfos(int bookId, String albumName, List<MediaChapterItem> items){
		//构建数据
		List<ChapterBean> infos = new ArrayList<ChapterBean>();
		// Each chapter becomes a ChapterBean with the album's id and name, type 26, isFree as 1 or
		// 0 and the size as a string. The list is then wrapped as programList inside a fixed code
		// 0 "success" envelope and written to _cp.a, replacing _chapters.info.
		for (MediaChapterItem mci : items) {
			ChapterBean info = new ChapterBean();
			info.mBookId = bookId;
			info.mChapterId = mci.mChapterId;
			info.mChapterName = mci.mChapterName;
			info.mBookName = albumName;
			info.mType = 26;
			info.mDuration = mci.getDuration();
			info.isFree  = mci.mIsFree ? 1 : 0;
			info.mSize = String.valueOf(mci.mSize);
			infos.add(info);
		}
		//json text
		String json = "{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":" + JSON.toJSONString(infos) + "}}}";
		//删除旧的文件，写入新的JSON内容
		replaceInfoFile(pathProvider.getChaptersInfoPath(bookId), pathProvider.getCpInfoPath(String.valueOf(bookId)), json);
		LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(infos));
	}
	@Deprecated
	private static void replaceInfoFile(String toDeletePath, String targetPath, String content){
		// The old file is removed before the new one is written. A DiskCache over the new file,
		// with suffix .a and the CACHE_SIZE and CACHE_COUNT limits, then has trimOldFiles called.
		FILE.deleteFileSafe(toDeletePath);
		File targetFile = FILE.createDirWithFile(targetPath);
		FILE.writeFile(content.getBytes(), targetPath);
		DiskCache cache = new DiskCache(targetFile, ".a", CACHE_SIZE, CACHE_COUNT);
		cache.trimOldFiles();
	}
	@Deprecated
	private List<MediaBookItem> scanLocalAlbums() throws Exception {
		//设置结果
		List<MediaBookItem> rltList = new ArrayList<MediaBookItem>();
		//构建专辑信息和对于本地缓存的音频信息
		String filesDir = pathProvider.getFilesDir();
		// A missing files folder gives an empty list.
		if (FILE.isDirExist(filesDir)) {
			File filesFolder = new File(filesDir);
			// LinkedHashMap keeps albums in folder-listing order. Each key is the folder name as
			// an int, and each value holds the chapter ids taken from its .abk names, so 12.abk
			// gives 12.
			Map<Integer, List<Integer>> filteredAlbumMap = new LinkedHashMap<Integer, List<Integer>>();
			//扫描专辑对应的文件夹,异常的文件夹需要过滤
			for (File albumFolder : filesFolder.listFiles()) {
				if (FILE.isDirExist(albumFolder.getAbsolutePath())) {
					List<Integer> resList = new ArrayList<Integer>();
					for (File resFile : albumFolder.listFiles()) {
						if (FILE.isExist(resFile.getAbsolutePath()) && !StringUtil.isEmpty(resFile.getName()) && resFile.getName().endsWith(".abk")) {
							resList.add(Integer.parseInt(resFile.getName().substring(0, resFile.getName().lastIndexOf("."))));
						}
					}
					if (!StringUtil.isEmpty(albumFolder.getName())) {
						filteredAlbumMap.put(Integer.parseInt(albumFolder.getName()), resList);
					}
				}
			}
			//构建bean
			if (!filteredAlbumMap.isEmpty()) {
				for (Map.Entry<Integer, List<Integer>> entry : filteredAlbumMap.entrySet()) {
					// An album is kept only if its old _book.info parses and its _chapters.info
					// yields a list; its chapter info is migrated at once. count is the number of
					// .abk files and storageSpace their summed lengths: 5.abk of 1000 bytes and
					// 7.abk of 2000 bytes give count 2 and 3000.
					MediaBookItem bookInfo = readAlbumItem(pathProvider.getBookInfoPath(entry.getKey()));
					if (bookInfo != null) {
						String chaptersInfoPath = pathProvider.getChaptersInfoPath(bookInfo.mBookId);
						List<MediaChapterItem> audioItems  = readChapterItems(chaptersInfoPath, bookInfo.mFreeChapterNum);
						if (audioItems != null) {
							//持久化目录数据
							saveChapterInfos(bookInfo.mBookId, bookInfo.mBookName, audioItems);
							//计算资源大小
							long storageSpace = 0;
							for (int abk : entry.getValue()) {
								String resourcePath = pathProvider.getAbkPath(String.valueOf(bookInfo.mBookId), abk);
								File res = new File(resourcePath);
								storageSpace += res.length();
							}
							bookInfo.count = entry.getValue().size();
							bookInfo.storageSpace = storageSpace ;
							rltList.add(bookInfo);
						}
					}
				}
			}
		}
		return rltList;
	}
	@Deprecated
	private MediaBookItem readAlbumItem(String path){
		// Returns null for a missing or empty file or for JSON that fails to parse, which makes
		// scanLocalAlbums skip the album.
		File file = new File(path);
		if(file.exists()){
			String data = FILE.read(path);
			if(!TextUtils.isEmpty(data)){
				try {
					return PluginRely.jsonToObject(data, MediaBookItem.class);
				} catch (JSONCodeException | JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	/**
	 * 读取并解析章节信息文件，解析失败时删除该文件
	 */
	@Deprecated
	private List<MediaChapterItem> readChapterItems(String path, int freeChapterNum) throws JSONCodeException, JSONException{
		// The album's free chapter count goes to the parser. A failed parse deletes the file and
		// returns null, so the album is skipped now and later scans find no file.
		if(FILE.isExist(path)){
			try {
				return ChapterXmlParser.parseChapters(FILE.read(path), freeChapterNum);
			} catch (Exception e) {
				e.printStackTrace();
				FILE.delete(path);
			}
		}
		return null;
	}

}
