/*
 * Acts as a voice album downloader by handing its work to other components. File and path handling
 * come from VoiceDownloadManager for the current downloadType, chapter detail requests go to
 * DrasaLiaHelper, shelf and album data go to VoiceAlbumCache, and the chapter id list is fetched
 * over HTTP. The downloadType, albumId and handler fields it uses are inherited from
 * AlbumDownloader. Results of background work are posted to a handler before the callbacks run.
 */
package com.torbedor.iReader.core.download.logic;

import app.callback.ActionCallback;
import app.drasalia.AssetInfo;
import app.drasalia.DrasaLiaHelper;
import app.voice.cache.VoiceAlbumCache;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceDownloadTask extends AlbumDownloader {

	public VoiceDownloadTask(int type, int bookId) {
		super(type, bookId);
	}
	
	@Override
	public AlbumFileManager getFileManager() {
		return VoiceDownloadManager.getInstance().getFileManager(downloadType);
	}

	@Override
	public AlbumPathProvider getPathProvider() {
		return VoiceDownloadManager.getInstance().getPathProvider(downloadType);
	}

	@Override
	public void loadAlbumDetail(final boolean isBatch, final int chapterId, String fromPage, int action, final ActionCallback<AssetInfo> callback) {
		// A single chapter is sent as a one-element list through the same path as a batch.
		ArrayList<Integer> ids = new ArrayList<Integer>(1);
		ids.add(chapterId);
		loadChaptersDetail(isBatch, ids, fromPage, action, callback);
	}

	@Override
	public void loadChaptersDetail(final boolean isBatch, ArrayList<Integer> chapterId, String fromPage, int action, final ActionCallback<AssetInfo> callback) {
		DrasaLiaHelper.getInstance().enqueueRequest(downloadType, albumId, chapterId, fromPage, action, isBatch, 0, callback);
	}
	
	@Override
	public void addTask(int bookId, String bookName, int type, String author) {
		HashMap<String, String> option = new HashMap<String, String>();
		option.put("albumId", String.valueOf(bookId));
		option.put("albumName", bookName);
		option.put("player", author);
		VoiceAlbumCache.addBookToShelf(type, option);
	}
	@Override
	public boolean isDownloaded(int bookId, int type) {
		return VoiceAlbumCache.isBookInShelf(bookId,type);
	}
	@Override
	public void loadChapterIds(final ActionCallback<List<Integer>> callback) {
		// Appends the request type and album to the asset URL, so downloadType 26 and albumId 100
		// add "&reqType=26&id=100"; the request uses NET_ONLY.
		StringBuilder param = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_ASSET));
		param.append("&reqType=").append(downloadType);
		param.append("&id=").append(albumId);
		HttpChannel httpChannel = new HttpChannel();
		
		httpChannel.setEventListener(new HttpEventListener() {
			
			@Override
			public void onHttpEvent(HttpClientBase absHttpChannel, int what, Object object) {
				switch (what) {
				// 5: response received
				case 5:
					try {
						// A parse exception and a null result both end in onActionFailed(null),
						// while success hands back assetList; every outcome is posted through
						// handler.
						final AssetsAudio assetsAudio = JsonUtil.fromJson((String)object, AssetsAudio.class);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (assetsAudio != null) {
									callback.onActionSuccess(assetsAudio.assetList);
								} else {
									callback.onActionFailed(null);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onActionFailed(null);
							}
						});
					}
					break;
				// 0: request failed
				case 0:
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onActionFailed(null);
						}
					});
					break;
				default:
					break;
				}
			}
		});
		httpChannel.requestWithCache(param.toString(), HttpChannel.CacheMode.NET_ONLY.ordinal(), 1);
	}
	@Override
	public void loadBookInfo(int chapterId, final PluginRely.OnLoadBookInfoListener callback) {
		VoiceAlbumCache.loadAlbumInfo(downloadType, albumId, chapterId, callback);
	}
	@Override
	public void loadChapterList(int cacheMode, final PluginRely.OnChapterLoadListener callback) {
		VoiceAlbumCache.loadChapterList(downloadType, albumId, -1, 0, callback, cacheMode);
	}
	
	@Override
	public void loadChapter(final int cacheMode, final int pageCount,
			final String raw, final PluginRely.OnChapterLoadListener callback) {
		// An empty raw string fails at once on the calling thread; otherwise parsing and download
		// checks run on a new thread.
		if (StringUtil.isEmpty(raw)) {
			callback.onError(null);
			return ;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<ChapterBean> parsed = null;
				try {
					parsed = JSON.parseArray(raw, ChapterBean.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final List<ChapterBean> list = parsed;
				// Each chapter is stamped with this task's type and album id before
				// BatchDownloaderManager is asked about it, since the lookup reads those fields;
				// downloaded chapters get FINISH.
				if (list != null) {
					for (ChapterBean bean : list) {
						bean.mType = downloadType;
						bean.mBookId = albumId;
						boolean finished = BatchDownloaderManager.instance().isDownloaded(bean.mBookId, bean.mChapterId, bean.mType);
						if (finished) {
							bean.mStatus = DownloadStatus.FINISH;
						}
					}
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							callback.onFinish(albumId, downloadType, raw, list);
						}
					});
				}else{
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							callback.onError(null);
						}
					});
				}
				// Runs after the result is posted, whether parsing worked or not, asking
				// VoiceAlbumCache for pageCount chapters with CACHE_ELSE_NET and no listener.
				VoiceAlbumCache.loadChapterList(downloadType, albumId, pageCount, 0, null,HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType());
			}
		});
		thread.start();
	}

	@Override
	public void onStart() {
		// onStart reports this album to DrasaLiaHelper with chapter id -1, and onStop clears that
		// resume state.
		DrasaLiaHelper.getInstance().onPlayerResume(albumId, -1, downloadType, false);
	}

	@Override
	public void onStop() {
		DrasaLiaHelper.getInstance().clearResumeState();
	}
}
