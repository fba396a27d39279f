/*
 * Shows a theme's preview images in a horizontal snapping gallery and drives one download/apply
 * button for that theme. onCreateView reads the title, image URLs and file path from the
 * arguments, looks up the download record for that path, binds the button, then fills the gallery
 * with cached images or placeholders that are swapped out as downloads arrive. A click either
 * applies the skin or hands the record to FileDownloadManager. refreshDownloadInfo feeds later
 * progress into the button, which applies the skin by itself once the status reaches 4. applySkin
 * sets isApplying, and themeListener clears it after the theme manager reports back.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.ThemeLoadListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ThemeDetailPresenter;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;
import com.torbedor.iReader.ui.view.themeDetail.GallerySnapHelper;
import com.torbedor.iReader.ui.view.themeDetail.PlaceholderDrawable;
import com.torbedor.iReader.ui.view.themeDetail.ThemeGalleryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeDetailFragment extends BaseFragment<ThemeDetailPresenter> {
	
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_FILE_PATH = "filePath";
	
	private String title = "";
	private ArrayList<String> urls;
	private String filePath;
	private ThemeGalleryAdapter adapter;
	private GalleryRecyclerView galleryView;
	private DownloadButtonHolder downloadHolder;
	private GallerySnapHelper galleryHelper = null;
	/**
	 * Backing list shared with the adapter; loadCovers fills it in URL order and image callbacks
	 * replace entries by index, so its positions must match urls.
	 */
	private ArrayList<Drawable> drawables ;
	/** 下载信息*/
	private FileDownloadInfor downloadInfo;
	/** 当前选中的皮肤名*/
	private String skinName;
	/**
	 * One instance is shared by every gallery slot that has no image yet, built once per fragment.
	 */
	private Drawable placeholder = new PlaceholderDrawable(
			Color.parseColor("#F2F2F2"),
			BitmapFactory.decodeResource(APP.getResources(), R.drawable.logo));
	
	/**
	 * 皮肤是否正在应用
	 **/
	private volatile boolean isApplying = false;
	
	/**
	 * The bundle is expected to carry KEY_TITLE, KEY_URL as a string ArrayList and KEY_FILE_PATH,
	 * which onCreateView reads.
	 */
	public static ThemeDetailFragment newInstance(Bundle bundle){
		ThemeDetailFragment fragment = createWithPresenter();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Pairs each new fragment with its own ThemeDetailPresenter, so every instance from
	 * newInstance already has a presenter when its arguments are set.
	 */
	public static ThemeDetailFragment createWithPresenter(){
		ThemeDetailFragment fragment = new ThemeDetailFragment();
		ThemeDetailPresenter presenter = new ThemeDetailPresenter(fragment);
		fragment.setPresenter(presenter);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		Bundle arguments = getArguments();
		// Without arguments the title stays empty, urls stays null so three placeholders are
		// shown, and a null filePath is still passed to getProperty.
		if(arguments != null){
			title = arguments.getString(KEY_TITLE);
			urls = arguments.getStringArrayList(KEY_URL);
			filePath = arguments.getString(KEY_FILE_PATH);
		}
		
		View view = inflater.inflate(R.layout.layout_theme_detail, container, false);
		galleryView = (GalleryRecyclerView) view.findViewById(R.id.recyclerView);
		downloadHolder = new DownloadButtonHolder();
		downloadHolder.bindView(view);
		// If no record is found, bindInfo substitutes a default-theme record, so downloadInfo is
		// non-null once bindInfo returns.
		downloadInfo = FileDownloadManager.getInstance().getProperty(filePath);
		downloadHolder.bindInfo(downloadInfo);
		initViews();
		return view;
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(title);
		mToolbar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
		mToolbar.onThemeChanged(true);
	}

	@Override
	public void onNavigationClick(View v) {
		getCoverFragmentManager().finishFragmentWithAnimation(this);
	}

	/**
	 * The adapter holds the same list that loadCovers fills, so notifying it is enough to redraw;
	 * the snap helper starts on position 0.
	 */
	private void initViews() {
		drawables = new ArrayList<>();
		adapter = new ThemeGalleryAdapter(getActivity(), drawables);
		galleryView.setAdapter(adapter);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		galleryView.setLayoutManager(linearLayoutManager);
		galleryView.setAdapter(adapter);

		galleryHelper = new GallerySnapHelper();
		galleryHelper.setSelectedPosition(0);
		galleryHelper.attachToRecyclerView(galleryView);

		loadCovers();
	}

	/**
	 * 加载封面图
	 */
	private void loadCovers() {

		// With two URLs where only the first is cached, drawables becomes [bitmap, placeholder]
		// and a request starts for the second; with no URLs three placeholders are shown instead.
		int len = urls == null ? 0 : urls.size();
		//没有图片地址时使用占位drawable
		if (len == 0) {
			for (int i = 0; i < 3; i++) {
				drawables.add(placeholder);
			}
		}
		for (int i = 0; i < len; i++) {
			// This cache key is both the path handed to the loader and the key onResponse checks
			// before replacing a slot.
			final String filePath = FileDownloadConfig
					.getDownloadFullIconPathHashCode(String.valueOf(urls.get(i)));
			Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(filePath);
			if (!BitmapUtils.isInvalid(cachedBitmap)) {
				// The list starts empty and is filled in order, so adding at i appends and keeps
				// index i aligned with urls.
				drawables.add(i, new BitmapDrawable(cachedBitmap));
			} else {
				drawables.add(i, placeholder);
				// The index is captured so the callback replaces the same slot; a failed request
				// leaves the placeholder in place.
				final int index = i;
				VolleyLoader.getInstance().get(urls.get(i), filePath, new ImageListener() {
					@Override
					public void onErrorResponse(ErrorVolley error) {

					}

					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						// The key comparison stops a response for a different cache key from
						// overwriting this slot.
						if (!BitmapUtil.isInvalid(response.mBitmap)
								&& response.mCacheKey.equals(filePath)) {
							drawables.set(index, new BitmapDrawable(response.getBitmap()));
							adapter.notifyDataSetChanged();
						}
					}
				}, 0, 0, Bitmap.Config.ARGB_8888);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	//刷新下载信息
	public void refreshDownloadInfo(FileDownloadInfor info){
		// Updates for other files, matched by filePathName, are ignored; only the download state
		// object is copied over and the rest of the record stays.
		if(downloadInfo == null||!downloadInfo.mDownload_INFO.filePathName.equals(info.mDownload_INFO.filePathName)){
			return ;
		}
		downloadInfo.mDownload_INFO = info.mDownload_INFO;
		downloadHolder.refreshButton();
	}
	
	/**
	 * isApplying is raised first so refreshButton will not start another application. The theme
	 * switches only when the name is non-empty and differs from the current reader skin: the
	 * default-title name uses mode 0 with no path, any other name uses mode 4 with the given skin
	 * file. A selection event and a feature task are then recorded.
	 */
	public void applySkin(String skinName, String path){
		isApplying = true;
		this.skinName = skinName;
		if (!TextUtils.isEmpty(skinName) && !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(skinName)) {
			if(skinName.equals(APP.getString(R.string.theme_default_title))){
				ThemeManager.getInstance().setThemeMode(0, null,themeListener);
			}else {
				ThemeManager.getInstance().setThemeMode(4, path,themeListener);
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("val", skinName);
			BEvent.event("skin_select", map);
			TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_17);
		}
	}
	
	private class DownloadButtonHolder{
		
		private UIDownloadRoundTextView downloadButton;
		
		private void bindView(View view){
			downloadButton = (UIDownloadRoundTextView) view.findViewById(R.id.tv_download_item_Status);
			downloadButton.setOnClickListener(clickListener);
		}
		
		/**
		 * When there is no record, a default-theme record is built and treated as finished, with
		 * status 4, progress 1 and empty progress text.
		 */
		private void bindInfo(FileDownloadInfor info){
			double progressPec = 0;
			String progress = "";
			if(downloadInfo == null){
				downloadInfo = new FileDownloadInfor(2, null,
						2304, null, null,
						APP.getString(R.string.theme_default_title),
						"",
						"1.0", null, null, 0.0, APP.getString(R.string.theme_default_title),
						false, null,
						APP.getString(R.string.theme_default_category), null);
				downloadInfo.mDownload_INFO.downloadStatus = 4;
				progressPec = 1;
			}else {
				progressPec = downloadInfo.mDownload_INFO.getDownloadProgress();
				progress = DOWNLOAD_INFO.createProgressText(downloadInfo.mDownload_INFO.fileTotalSize, downloadInfo.mDownload_INFO.fileCurrSize);
			}
			
			// A finished skin that is neither the default nor the current one, but whose unpacked
			// zy.skin file is missing, is shown with status 10000 instead.
			if(!TextUtils.isEmpty(downloadInfo.mShowName) && !downloadInfo.mShowName.equals(ITheme.DEFAULT_SKIN_NAME) &&
					!downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && 
					downloadInfo.mDownload_INFO.downloadStatus == 4 && 
					!FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin")){
				downloadInfo.mDownload_INFO.downloadStatus = 10000;
			}
			
			updateButton(downloadInfo.mShowName, progressPec, progress, downloadInfo.mDownload_INFO.downloadStatus);
		}
		
		private void updateButton(String skinName, double progressPec, String progress, int status){
			
			// The last argument marks the button as current when this skin is the reader's active
			// skin.
			downloadButton.setDownload(status, progressPec, progress, skinName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));
		}
		
		private void refreshButton(){
			double progressPec = DOWNLOAD_INFO.createDownloadProgress(downloadInfo.mDownload_INFO.fileTotalSize,
					downloadInfo.mDownload_INFO.fileCurrSize);
			String progress = DOWNLOAD_INFO.createProgressText(downloadInfo.mDownload_INFO.fileTotalSize, downloadInfo.mDownload_INFO.fileCurrSize);
			// For status 4 the button is redrawn only while a skin is being applied, so the
			// refresh from onLoadSuccess shows the result.
			if (downloadInfo.mDownload_INFO.downloadStatus != 4 || isApplying) {
				// Unlike updateButton, the current flag here also requires the unpacked zy.skin
				// file to exist.
				downloadButton.setDownload(downloadInfo.mDownload_INFO.downloadStatus, progressPec,
						progress,
						downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
								&& FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin"));
			}
			//界面处于显示，并且没有正在应用的状态下，自动应用皮肤
			if(downloadInfo.mDownload_INFO.downloadStatus == 4 && isShowing() && ! isApplying){
				// The no-argument Handler posts to the calling thread's looper; the 100 ms delay
				// lets this refresh finish first, and run reads downloadInfo again when it fires.
				Handler handler = new Handler() ;
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						applySkin(downloadInfo.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin");
					}
				}, 100L);
			}
		}
		
		/**
		 * Clicking the active skin does nothing. Otherwise a finished download is applied if it is
		 * the default theme or its zy.skin exists, and any other state goes to changeStatus for
		 * that file.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(downloadInfo.mShowName) || 
						!downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){
					if (downloadInfo.mDownload_INFO.downloadStatus == 4
							&& (downloadInfo.mShowName.equals(APP.getString(R.string.theme_default_title))
									|| FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin"))) {
						applySkin(downloadInfo.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) +
								File.separator + "zy.skin");
					}else{
						FileDownloadManager.getInstance().changeStatus(downloadInfo.mDownload_INFO.filePathName);
					}
				}
			}
		};
	}
	
	/**
	 * Receives the outcome of the theme switch started by applySkin; both result callbacks clear
	 * isApplying, and onLoadStart does nothing.
	 */
	private ThemeLoadListener themeListener = new ThemeLoadListener() {
		
		@Override
		public void onLoadSuccess() {
			// The config takes the name applySkin stored only after the load succeeds;
			// refreshButton runs while isApplying is still true, so status 4 is redrawn and not
			// applied again.
			ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);
			downloadHolder.refreshButton();
			Message message = Message.obtain();
			message.what = 910035;
			APP.sendMessage(message);
			isApplying = false;
		}
		
		@Override
		public void onLoadStart() {
			
		}
		
		@Override
		public void onLoadFailed() {
			
			String theme = FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin";
			// The record is reset, redrawn and the toast shown only if the unpacked skin file is
			// deleted; if the delete fails the button is left as it was.
			if(FILE.delete(theme)){
				downloadInfo.mDownload_INFO.reset();
				downloadHolder.refreshButton();
				APP.showToast(APP.getString(R.string.theme_apply_fail));
			}
			isApplying = false;
		}
	};

}
