/*
 * Presents a two-page font screen, one page of Chinese fonts and one of English fonts, where the
 * user can download, pick and apply fonts. setupContent checks the saved font choices against the
 * files on disk, and the first onResume creates the pager adapter.
 * FontPagerAdapter.instantiateItem builds each page lazily: buildFontItems merges the download
 * manager's entries with locally registered fonts, and a fresh server list request follows, whose
 * callback rebuilds that page. Row holders bind each entry, show its progress and apply a font
 * through applyFont, which writes through the shared configChanger and refreshes the lists.
 * updateProperty passes download progress to the matching visible row.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontConfig;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.FileListLoader;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.DownloadPathUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.base.GuidePopWindow;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.window.EpubSettingFontDilaog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ActivityAllFont extends ActivityPluginBase
{

	/**
	 * Inflated only when the auto-download banner is shown; its close button hides it again.
	 */
	private ViewStub wifiDownloadStub;
	private static final String defaultFontName = "系统默认";
	private static final String followChineseFontName = "跟随中文";   //英文默认
	/**
	 * Index of the selected pager page: 0 for the Chinese list, 1 for the English list. onResume
	 * uses it to decide which list to rebuild.
	 */
	private int currentTabPos;

	/**
	 * 绘画间隔
	 */
	private int itemPadding;
	private SlidingTabStrip tabStrip;
	/**
	 * Holds the latest list request. It is replaced on each startFontDownload, so the progress
	 * dialog's cancel reaches the most recent request.
	 */
	private FileListLoader fontDownloadTask;
	private ZYViewPager viewPager;
	private RelativeLayout rootLayout;
	private View headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setupContent()
	{
		// 10 dp in pixels, used for list dividers, list side padding (half on each side) and icon
		// margins.
		itemPadding = Util.dipToPixel(getApplicationContext(), 10);
		setContentView(R.layout.font_manager);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		headerView = findViewById(R.id.rl_header);
		headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

		// The banner appears only while this flag is set and at least one Chinese (type 1) or
		// English (type 7) auto-download entry has status 1. The flag is cleared once the banner
		// shows, so a later setupContent skips it unless the flag is set again.
		if (FileDownloadApkManager.fontAutoDownloading)
		{
			boolean showWifiDownloadToast = false;
			ArrayList<FileDownloadInfor> tFontList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
			int cnSize = tFontList == null ? 0 : tFontList.size();
			for (int i = 0; i < cnSize; i++)
			{
				FileDownloadInfor dInfo = tFontList.get(i);
				if (dInfo.mDownload_INFO.downloadStatus == 1)
				{
					showWifiDownloadToast = true;
				}
			}

			ArrayList<FileDownloadInfor> tFontEnglishList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
			int enSize = tFontEnglishList == null ? 0 : tFontEnglishList.size();
			for (int i = 0; i < enSize; i++)
			{
				FileDownloadInfor dInfo = tFontEnglishList.get(i);
				if (dInfo.mDownload_INFO.downloadStatus == 1)
				{
					showWifiDownloadToast = true;
				}
			}

			if (showWifiDownloadToast)
			{
				FileDownloadApkManager.fontAutoDownloading = false;
				wifiDownloadStub = (ViewStub) findViewById(R.id.font_wifi_auto_download_viewstub);
				wifiDownloadStub.inflate();
				ImageView colseBotton = (ImageView) findViewById(R.id.font_wifi_auto_download_colse_botton);
				colseBotton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						wifiDownloadStub.setVisibility(View.GONE);
					}
				});
			}
		}

		// configChanger must exist before checkFontFiles, which writes through it.
		configChanger = new ConfigChanger();
		checkFontFiles();
		tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_tab);
		viewPager = (ZYViewPager) findViewById(R.id.fm_view_pager);

		tabStrip.setDelegateTabClickListener(new SlidingTabStrip.TabClickListener()
		{

			@Override
			public void onTabClick(int position)
			{
				// Tab clicks and page swipes both update currentTabPos, so onResume rebuilds the
				// page the user last saw.
				currentTabPos = position;
				viewPager.setCurrentItem(position);
			}
		});

		tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				currentTabPos = position;
				// Page 0 is the Chinese list; any other page is the English one.
				if(position == 0)
				{
					BEvent.event("font.Chinese");
				}else 
				{
					BEvent.event("font.English");
				}
			}
		});

		// Cleared here. isFontInUse fills them when it finds the Chinese font in use, and
		// bindProgress reuses them for the follow-Chinese entry.
		cnFontPath = "";
		cnFontIconUrl = "";

		// The guide overlay is posted with a one-second delay and is skipped if the activity is
		// finishing by then; it is added over the whole root layout.
		if (!SPHelperTemp.getInstance().getBoolean("guide_epub_font", false))
		{
			getHandler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					if (isFinishing())
					{
						return;
					}
					GuidePopWindow mguidePopWindow = new GuidePopWindow(ActivityAllFont.this, isTransparentStatusBarAble());
					rootLayout.addView(mguidePopWindow.getView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					mguidePopWindow.show();
				}
			}, 1000);
		}
	}

	/*
	 * 字体目录不存在，或当前所选字体的文件不存在时，重置字体为默认
	 */
	private void checkFontFiles()
	{
		// Without a font directory, both saved choices are reset: Chinese to defaultFontName and
		// English to followChineseFontName.
		if (!FILE.isDirExist(PATH.getFontDir()))
		{
			this.configChanger.fontFamilyTo(defaultFontName, 0);
			this.configChanger.fontFamilyTo(followChineseFontName, 1);
		} else
		{
			// These maps are keyed by font name with the file path as value, the reverse of
			// getLocalFontMap. The Chinese choice is reset when its name is not registered or its
			// file no longer exists.
			ArrayMap<String, String> fontList = FontConfig.getInstance().getFonts(2);
			String setFontCN = getFontName(0);
			if (fontList == null || !fontList.containsKey(setFontCN))
			{
				this.configChanger.fontFamilyTo(defaultFontName, 0);
			} else
			{
				String fontPath = fontList.get(setFontCN);
				if (!FILE.isExist(fontPath))
				{
					this.configChanger.fontFamilyTo(defaultFontName, 0);
				}
			}
			// The same check runs for the English choice, which falls back to
			// followChineseFontName instead.
			fontList = FontConfig.getInstance().getFonts(1);
			String setFontEN = getFontName(1);
			if (fontList == null || !fontList.containsKey(setFontEN))
			{
				this.configChanger.fontFamilyTo(followChineseFontName, 1);
			} else
			{
				String fontPath = fontList.get(setFontEN);
				if (!FILE.isExist(fontPath))
				{
					this.configChanger.fontFamilyTo(followChineseFontName, 1);
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The first resume creates the two pages; the pager then builds them through
		// instantiateItem.
		if (pagerAdapter == null)
		{
			pagerAdapter = new FontPagerAdapter(2);
			viewPager.setAdapter(pagerAdapter);
			tabStrip.setViewPager(viewPager);
			currentTabPos = 0;
		} else
		{
			// Tab 0 maps to download type 1 and font type 0; tab 1 maps to download type 7 and
			// font type 1.
			int downloadType = currentTabPos == 0 ? 1 : 7;
			int fontType = currentTabPos == 0 ? 0 : 1;
			// On later resumes the list is rebuilt only in two cases. If the font directory is
			// gone, both choices reset and the current list is rebuilt. If the download directory
			// check for the current type fails, only that tab's choice resets. Otherwise the
			// existing rows stay.
			if (!FILE.isDirExist(PATH.getFontDir()))
			{
				resetFontTo(0);
				resetFontTo(1);
				refreshFontList(buildFontItems(fontType), fontType);
			} else if (!DownloadPathUtil.checkDownloadDir(downloadType))
			{
				resetFontTo(fontType);
				refreshFontList(buildFontItems(fontType), fontType);
			} 
		}
	}

	@Override
	public void onThemeChanged(boolean isDefaultChange)
	{
		super.onThemeChanged(isDefaultChange);
		// Re-applies the title bar background so the header follows the new theme.
		headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
	}

	@Override
	public void assembleToolbar()
	{
		setToolbarTitle(getString(R.string.title_font));
		mToolbar.inflateMenu(R.menu.menu_all_font);
	}

	@Override
	public boolean onToolMenuItemClick(MenuItem item)
	{
		// Any toolbar menu item opens the font settings dialog before the default handling runs.
		EpubSettingFontDilaog epubSettingFontDilaog = new EpubSettingFontDilaog(this);
		epubSettingFontDilaog.show();
		BEvent.event("jzFont");
		return super.onToolMenuItemClick(item);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	private String cnFontIconUrl;
	private String cnFontPath;

	// 获取正在使用的字体名称
	private String getFontName(int fontType)
	{
		// Reads the saved family from the read config, treating an empty value as defaultFontName.
		// For the English type, an empty value or one equal to the Chinese name reports
		// followChineseFontName. Example: with Chinese and English both set to A, getFontName(1)
		// returns followChineseFontName, not A.
		String fontName = "";
		if (fontType == 0)
		{
			fontName = ConfigMgr.getInstance().getReadConfig().mFontFamily;
			if (TextUtils.isEmpty(fontName))
			{
				fontName = defaultFontName;
			}
		} else
		{
			fontName = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
			if (TextUtils.isEmpty(fontName) || fontName.equals(getFontName(0)))
			{
				fontName = followChineseFontName;
			}
		}
		return fontName;
	}

	/**
	 * Puts one type back to its fallback: the Chinese font to defaultFontName, the English font to
	 * followChineseFontName.
	 */
	private void resetFontTo(int fontType)
	{
		if (fontType == 0)
		{
			this.configChanger.fontFamilyTo(defaultFontName, 0);
		} else
		{
			this.configChanger.fontFamilyTo(followChineseFontName, 1);
		}
	}

	/**
	 * Shows a cancellable progress dialog and asks FileListLoader for the server list of the
	 * page's download type (1 for tab 0, 7 otherwise). FontDownloadCallback rebuilds that page and
	 * hides the dialog.
	 */
	private void startFontDownload(int tabPos)
	{
		final int fontType = (tabPos == 0 ? 0 : 1);
		APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressCancelListener()
		{
			@Override
			public void onCancel(Object obj)
			{
				if (fontDownloadTask != null)
				{
					fontDownloadTask.cancel();
				}
			}
		}, null);

		fontDownloadTask = new FileListLoader(new FontDownloadCallback(fontType));
		int downloadType = (fontType == 0 ? 1 : 7);
		fontDownloadTask.requestList(downloadType);
	}

	/**
	 * 返回服务端，本地字体总列表(包括系统默认)
	 * 
	 * @param fontType
	 */
	private ArrayList<FileDownloadInfor> buildFontItems(int fontType)
	{
		// The result lists the default entry first, then kept manager entries, then local fonts
		// that no manager entry matched. Example: manager has X and Y, local fonts are X and Z,
		// and no path is under DOWNLOAD_ROOT_PATH; the result is [default, X with status 4, Y, Z
		// with status 4].
		final int downloadType = (fontType == 0 ? 1 : 7);

		// Recreating a missing font directory also resets both saved choices, since the files they
		// pointed to are gone.
		if (!FILE.isDirExist(PATH.getFontDir()))
		{
			FILE.createDir(PATH.getFontDir());
			this.configChanger.fontFamilyTo(defaultFontName, 0);
			this.configChanger.fontFamilyTo(followChineseFontName, 1);
		}

		// localFonts is keyed by file path, so a manager entry matches a local font by its target
		// path.
		ArrayList<FileDownloadInfor> propertys = FileDownloadManager.getInstance().getFilePropertys(downloadType);
		ArrayMap<String, String> localFonts = getLocalFontMap(fontType);
		ArrayList<FileDownloadInfor> mitems = new ArrayList<FileDownloadInfor>();
		ArrayList<FileDownloadInfor> mServerNone = new ArrayList<FileDownloadInfor>();
		int totalSize = propertys == null ? 0 : propertys.size();
		if (totalSize > 0)
		{
			for (int i = 0; i < totalSize; i++)
			{
				FileDownloadInfor property = propertys.get(i);

				// 首先确认服务端字体是否存在本地，存在的话标记
				if ((localFonts != null) && (!localFonts.isEmpty()) && localFonts.containsKey(property.mDownload_INFO.filePathName))
				{
					// Matched entries are marked status 4 and removed from localFonts, so the
					// later local pass does not add them twice.
					property.mDownload_INFO.downloadStatus = 4;
					localFonts.remove(property.mDownload_INFO.filePathName);
				}

				// 路径位于下载根目录下的任务移除，不加入列表
				if (property.mDownload_INFO == null || property.mDownload_INFO.filePathName == null || !property.mDownload_INFO.filePathName.startsWith(FileDownloadConfig.DOWNLOAD_ROOT_PATH))
				{
					// Entries with no path, or a path outside DOWNLOAD_ROOT_PATH, are kept.
					// Entries inside it are left out, and their task is removed from the manager.
					mServerNone.add(property);
				} else
				{
					FileDownloadManager.getInstance().removeTask(property.mDownload_INFO.filePathName);
				}
			}
		}

		// 加入服务端返回的字体
		if (!mServerNone.isEmpty())
		{
			mitems.addAll(mServerNone);
		}

		// 将本地字体添加到生成的数据源
		if ((localFonts != null) && (!localFonts.isEmpty()))
		{
			Iterator<Map.Entry<String, String>> localFontIterator = localFonts.entrySet().iterator();
			while (localFontIterator.hasNext())
			{
				Map.Entry<String, String> entry = localFontIterator.next();
				String fontName = entry.getValue();
				String filePath = entry.getKey();
				// Any local font registered under defaultFontName is skipped, because a default
				// entry is always inserted at index 0 below.
				if (!defaultFontName.equals(fontName))
				{
					// 4096 is the same value the row click handler compares mType against to apply
					// a font by its name without downloading.
					FileDownloadInfor tmp = new FileDownloadInfor(4096, filePath, "", "", "", "", 0, fontName, false);
					tmp.mDownload_INFO.downloadStatus = 4;
					mitems.add(tmp);
				}
			}
		}
		// 增加系统默认字体
		String name = fontType == 0 ? defaultFontName : followChineseFontName;
		// The default entry has an empty path, so resolveFontName compares it by show name. On the
		// English page its name is followChineseFontName.
		FileDownloadInfor defaultProperty = new FileDownloadInfor(4096, "", "", "", "", "", 0, name, false);
		defaultProperty.mDownload_INFO.downloadStatus = 4;
		mitems.add(0, defaultProperty);// 默认字体

		return mitems;
	}

	/**
	 * 返回本地字体总列表
	 * 
	 * @param fontType
	 */
	private ArrayMap<String, String> getLocalFontMap(int fontType)
	{
		// Flips FontConfig's name-to-path map into a new path-to-name map, so removals in
		// buildFontItems do not touch FontConfig. If two names share one path, the one iterated
		// last wins.
		ArrayMap<String, String> fonts = FontConfig.getInstance().getFonts(fontType);
		ArrayMap<String, String> localFontMap = new ArrayMap<String, String>();
		if ((fonts != null) && (!fonts.isEmpty()))
		{
			Iterator<Map.Entry<String, String>> localFontIterator = fonts.entrySet().iterator();
			while (localFontIterator.hasNext())
			{
				Map.Entry<String, String> entry = localFontIterator.next();
				String filePath = entry.getValue();
				String fontName = entry.getKey();
				localFontMap.put(filePath, fontName);
			}
		}

		return localFontMap;
	}

	private void refreshFontList(final ArrayList<FileDownloadInfor> items, final int fontType)
	{
		// Runs through runOnUiThread so the adapter update happens on the UI thread whoever calls.
		// If the page for fontType does not exist yet, the items are dropped.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				FontListAdapter adapter = pagerAdapter.getFontListAdapter(fontType);
				if (adapter != null)
				{
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void updateProperty(FileDownloadInfor property)
	{
		// Only types 1 and 7 belong to this screen. Only ListView children are scanned, which are
		// the rows now on screen; other rows pick up the new state when getView next binds them.
		if ((property != null) && ((property.mType == 1) || (property.mType == 7)))
		{
			int tabCount = pagerAdapter.getCount();
			for (int i = 0; i < tabCount; i++)
			{
				ListView v = pagerAdapter.getPageListView(i);
				if (v != null)
				{
					int count = v.getChildCount();
					for (int j = 0; j < count; j++)
					{
						View childView = v.getChildAt(j);
						Object holderObj = childView.getTag();
						if (holderObj != null && holderObj instanceof FontItemHolder)
						{
							FontItemHolder fontHolder = (FontItemHolder) holderObj;
							// Rows are matched by download path.
							if (fontHolder.fontInfo != null && fontHolder.fontInfo.mDownload_INFO.filePathName.equals(property.mDownload_INFO.filePathName))
							{
								fontHolder.refreshProgress();
								return; // only one item
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps one ListView per page and reuses it across destroyItem and instantiateItem, so each
	 * page's list and server request are created only once.
	 */
	class FontPagerAdapter extends PagerAdapter
	{
		private int pageCount;
		private ArrayList<ListView> pageViews;

		public FontPagerAdapter(int i)
		{
			super();
			this.pageCount = i;
			this.pageViews = new ArrayList<ListView>(i);
		}

		@Override
		public int getCount()
		{
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj)
		{
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Pages are created in index order up to the requested position, so asking for page 1
			// first also creates page 0. pagePos is the new page's index.
			while (position >= pageViews.size())
			{
				ListView listView = new ListView(ActivityAllFont.this);
				listView.setPadding(itemPadding / 2, 0, itemPadding / 2, 0);
				int pagePos = pageViews.size();
				pageViews.add(listView);

				listView.setDivider(new ColorDrawable(0));
				listView.setDividerHeight(itemPadding);
				listView.setVerticalScrollBarEnabled(false);
				listView.setHorizontalScrollBarEnabled(false);

				listView.setScrollingCacheEnabled(false);

				listView.setSelector(new ColorDrawable(0));
				listView.setFadingEdgeLength(0);
				listView.setScrollbarFadingEnabled(false);
				FontListAdapter listAdapter = new FontListAdapter(pagePos == 0 ? 0 : 1);
				listView.setAdapter(listAdapter);
				// The tag must be set before refreshFontList, since getFontListAdapter finds the
				// adapter through it.
				listView.setTag(listAdapter);
				ArrayList<FileDownloadInfor> fontLists = buildFontItems(pagePos);
				refreshFontList(fontLists, pagePos);
				// Each newly created page sends its own server list request.
				startFontDownload(pagePos);
			}

			ListView v = pageViews.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Only detaches the view; the ListView stays in pageViews for reuse.
			if (position < pageViews.size())
			{
				container.removeView(pageViews.get(position));
			}
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			String pageTitle = "";
			// Positions other than 0 and 1 get an empty title.
			switch (position)
			{
			case 0:
				pageTitle = getResources().getString(R.string.font_cn);
				break;
			case 1:
				pageTitle = getResources().getString(R.string.font_en);
				break;
			}
			return pageTitle;
		}

		
		public FontListAdapter getFontListAdapter(int type)
		{
			// Any type other than 0 maps to page 1. Returns null until that page exists.
			int position = type == 0 ? 0 : 1;
			return position < pageViews.size() ? (FontListAdapter) pageViews.get(position).getTag() : null;
		}

		
		public ListView getPageListView(int position)
		{
			return position < pageViews.size() ? pageViews.get(position) : null;
		}
	}

	/**
	 * Supplies one page's rows. fontType is passed to each holder, so in-use checks and icons
	 * follow the page.
	 */
	private class FontListAdapter extends BaseAdapter
	{

		private int fontType;
		private ArrayList<FileDownloadInfor> fontItems;

		private FontListAdapter(int type)
		{
			super();
			fontType = type;
		}

		private void setItems(ArrayList<FileDownloadInfor> lst)
		{
			fontItems = lst;
		}

		@Override
		public int getCount()
		{
			return fontItems == null ? 0 : fontItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return fontItems == null ? null : fontItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			FontItemHolder itemHolder = null;
			// A new row gets a fresh holder; a recycled row reuses the holder in its tag.
			// bindViews runs either way, so view lookups and click listeners are reattached on
			// every bind.
			if (convertView == null)
			{
				convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
				itemHolder = new FontItemHolder();
			} else
			{
				itemHolder = (FontItemHolder) convertView.getTag();
			}
			itemHolder.fontType = this.fontType;
			convertView.setTag(itemHolder);
			itemHolder.bindViews(convertView);
			itemHolder.bindItem(fontItems.get(position));
			return convertView;
		}
	}

	/**
	 * Holds one row's views and its bound entry. The click listener reads fontInfo at click time,
	 * so a recycled row acts on its current entry.
	 */
	private class FontItemHolder
	{

		int fontType;
		private ImageView iconView;
		private TextView nameView;
		private UIDownloadStatuTextView statusView;
		private TextView sizeView;
		private FileDownloadInfor fontInfo;

		private void bindViews(View v)
		{
			iconView = (ImageView) v.findViewById(R.id.download_item_Icon);
			nameView = (TextView) v.findViewById(R.id.download_item_Name);
			statusView = (UIDownloadStatuTextView) v.findViewById(R.id.tv_download_item_Status);
			sizeView = (TextView) v.findViewById(R.id.download_item_Size);
			// Icon size comes from the default typeface drawable, so every row's icon has the same
			// box whatever bitmap loads later.
			Bitmap bmp = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.typeface_default);
			iconView.getLayoutParams().width = bmp.getWidth();
			iconView.getLayoutParams().height = bmp.getHeight();
			statusView.setOnClickListener(clickListener);
			v.setOnClickListener(clickListener);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
			params.bottomMargin = itemPadding;
			params.topMargin = itemPadding;

			View detailLayout = v.findViewById(R.id.download_point_layout);
			// The detail area is hidden for font rows.
			detailLayout.setVisibility(View.GONE);
		}

		private void bindItem(FileDownloadInfor property)
		{
			// This local value is the progress passed to the status view, separate from the
			// entry's downloadStatus field. Status 4 with the file gone becomes -1 with progress
			// 0. Status 5 shows 100. Any other status becomes 4 with progress 1 if the file
			// exists; otherwise progress comes from the sizes when a temp file exists, else 0.
			float downloadStatus = 0;
			fontInfo = property;
			if (fontInfo != null)
			{
				sizeView.setVisibility(View.VISIBLE);
				if ((fontInfo.mType == 1) || (fontInfo.mType == 7))
				{
					String fontBasePath = fontInfo.mDownload_INFO.filePathName;
					boolean isFileExist = FILE.isExist(fontBasePath);
					switch (fontInfo.mDownload_INFO.downloadStatus)
					{
					case 4:
						if (!isFileExist)
						{
							downloadStatus = 0;
							fontInfo.mDownload_INFO.downloadStatus = -1;
						}
						break;
					case 5:
						downloadStatus = 100;
						break;
					default:
						if (isFileExist)
						{
							downloadStatus = 1;
							fontInfo.mDownload_INFO.downloadStatus = 4;
						} else
						{
							if (FILE.isExist(fontInfo.mDownload_INFO.mTmpFilePath))
							{
								downloadStatus = (float) DOWNLOAD_INFO.createDownloadProgress(fontInfo.mDownload_INFO.fileTotalSize, fontInfo.mDownload_INFO.fileCurrSize);
							} else
							{
								downloadStatus = 0;
							}
						}
						break;
					}
				}
				// Entries of other types reach here with progress 0.
				bindProgress(downloadStatus);
			}
		}

		private void bindProgress(double downloadStatus)
		{
			nameView.setText(fontInfo.mShowName);
			if (!TextUtils.isEmpty(fontInfo.mShowSize))
			{
				sizeView.setVisibility(View.VISIBLE);
				sizeView.setText(fontInfo.mShowSize);
			} else
			{
				sizeView.setVisibility(View.GONE);
			}
			// As a side effect, isFontInUse records the Chinese icon URL and path when the Chinese
			// font is in use.
			statusView.setDownload(fontInfo.mDownload_INFO.downloadStatus, downloadStatus, isFontInUse(fontInfo, fontType));
			int defaultIconID = 0;

			// On the Chinese page, the default and one specific font name get their own drawables,
			// and all others a generic one. On the English page, the follow-Chinese entry borrows
			// the current Chinese font's drawable when it is one of those two, and Noto Serif has
			// its own.
			if (fontType == 0)
			{
				if (defaultFontName.equals(fontInfo.mShowName))
				{
					defaultIconID = R.drawable.typeface_default;
				} else if ("方正悠黑".equals(fontInfo.mShowName))
				{
					defaultIconID = R.drawable.typeface_font_youhei;
				} else
				{
					defaultIconID = R.drawable.typeface_other_icon;
				}
			} else
			{
				// 英文默认项“跟随中文”使用当前中文字体的图标
				defaultIconID = R.drawable.typeface_default_en;
				if (followChineseFontName.equals(fontInfo.mShowName))
				{
					String fontCN = getFontName(0);
					if ("方正悠黑".equals(fontCN))
					{
						defaultIconID = R.drawable.typeface_font_youhei;
					} else if (defaultFontName.equals(fontCN))
					{
						defaultIconID = R.drawable.typeface_default;
					}
				} else if ("Noto Serif".equals(fontInfo.mShowName))
				{
					defaultIconID = R.drawable.typeface_font_notoserif;
				}
			}
			iconView.setBackgroundResource(defaultIconID);
			iconView.setImageResource(defaultIconID);

			// The follow-Chinese entry takes the in-use Chinese font's icon URL and path, so its
			// downloaded icon matches the Chinese choice.
			boolean blag = followChineseFontName.equals(fontInfo.mShowName);
			if (blag)
			{
				fontInfo.mIConURL = cnFontIconUrl;
			}

			final String iconPath = FileDownloadConfig.getDownloadFullIconPath(blag ? cnFontPath : fontInfo.getFilePath());
			// The tag records which icon path this row expects. Loads are asynchronous and rows
			// are recycled, so a response is applied only when its cache key equals both this
			// call's path and the row's current tag.
			iconView.setTag(iconPath);
			VolleyLoader.getInstance().get(fontInfo.mIConURL, iconPath, new ImageListener()
			{
				// On error, the drawable resource set above stays as the icon.
				@Override
				public void onErrorResponse(ErrorVolley error)
				{

				}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate)
				{

					String url = (String) iconView.getTag();
					if (!BitmapUtil.isInvalid(response.mBitmap))
					{
						if (response.mCacheKey.equals(iconPath) && url.equals(response.mCacheKey))
						{
							iconView.setImageBitmap(response.mBitmap);
							iconView.postInvalidate();
						}
					}
				}
			}
			);
		}

		private void refreshProgress()
		{
			// Progress is recomputed from the sizes. Status 5 forces 100, and status -1 moves to 1
			// once the computed progress is above 0.
			double downloadStatus = DOWNLOAD_INFO.createDownloadProgress(fontInfo.mDownload_INFO.fileTotalSize, fontInfo.mDownload_INFO.fileCurrSize);
			if (fontInfo.mDownload_INFO.downloadStatus == 5)
			{
				downloadStatus = 100;
			} else if (fontInfo.mDownload_INFO.downloadStatus == -1 && downloadStatus > 0)
			{
				fontInfo.mDownload_INFO.downloadStatus = 1;
			}
			statusView.setDownload(fontInfo.mDownload_INFO.downloadStatus, downloadStatus, isFontInUse(fontInfo, fontType));
		}

		private boolean isFontInUse(FileDownloadInfor fInfo, int fontType)
		{
			// Compares the entry's resolved name with the saved name for fontType; if either is
			// empty, the result is false. On the English page, the follow-Chinese entry matches
			// whenever getFontName(1) reports followChineseFontName.
			String setFontName = getFontName(fontType);
			String showFont = resolveFontName(fInfo);
			if (TextUtils.isEmpty(showFont) || TextUtils.isEmpty(setFontName))
			{
				return false;
			}
			boolean inUse = showFont.equals(setFontName);
			if (inUse && fontType == 0)
			{
				cnFontIconUrl = fInfo.mIConURL;
				cnFontPath = fInfo.getFilePath();
			}
			return inUse;
		}

		private String resolveFontName(FileDownloadInfor info)
		{
			// 系统默认的情况下
			if (TextUtils.isEmpty(info.mDownload_INFO.filePathName))
			{
				return info.mShowName;
			}
			// 本地字体的情况下
			else
			{
				// A path that FontConfig resolves to an empty name makes isFontInUse report the
				// entry as not in use.
				return FontConfig.getInstance().getFontName(info.mDownload_INFO.filePathName);
			}
		}

		/**
		 * Type 4096 applies the font by name. For other types, status 5 is ignored, and status 4
		 * applies the file unless it is already in use. Any other status logs an event for that
		 * status, then passes the path to the manager's changeStatus once the font directory
		 * exists.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (fontInfo != null)
				{
					if (fontInfo.mType == 4096)
					{
						applyFont(fontInfo.mShowName, fontType);

						ArrayMap<String, String> map = new ArrayMap<String, String>();
						map.put("val", fontInfo.mShowName);
						BEvent.event("use_font", map);
					} else
					{
						if (fontInfo.mDownload_INFO.downloadStatus != 5)
						{
							String filePath = fontInfo.mDownload_INFO.filePathName;
							if (fontInfo.mDownload_INFO.downloadStatus == 4)
							{
								if (isFontInUse(fontInfo, fontType))
								{
									ArrayMap<String, String> map = new ArrayMap<String, String>();
									map.put("val", fontInfo.mShowName);
									BEvent.event("font_in_use", map);
								} else
								{
									applyFontFile(filePath, fontType);

									ArrayMap<String, String> map = new ArrayMap<String, String>();
									map.put("val", fontInfo.mShowName);
									BEvent.event("use_font", map);
								}

							} else
							{
								if (fontInfo.mDownload_INFO.downloadStatus == 0)
								{
									BEvent.event("down_font", fontInfo.mShowName);
								} else if (fontInfo.mDownload_INFO.downloadStatus == 1)
								{
									BEvent.event("suspend_down_font", fontInfo.mShowName);
								} else
								{
									BEvent.event("continue_down_font", fontInfo.mShowName);
								}
								// Creation is attempted first and the directory checked again, so
								// a failed creation shows a toast instead of starting the
								// download.
								FILE.createDir(PATH.getFontDir());
								if (FILE.isDirExist(PATH.getFontDir()))
								{
									FileDownloadManager.getInstance().changeStatus(filePath);

								} else
								{
									APP.showToast(getString(R.string.create_folder_fail));
								}

							}
						}
					}
				}
			}
		};

		/**
		 * Reads the family name from the file and registers it under fontType before applying it.
		 * If the read throws or yields an empty name, defaultFontName is applied instead.
		 */
		private void applyFontFile(String filePath, int fontType)
		{
			String fontName = "";
			FontNameReader curFont = new FontNameReader();
			try
			{
				fontName = curFont.getFontName(filePath);
				FontConfig.getInstance().addFont(fontName, filePath, fontType);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(fontName))
			{
				fontName = defaultFontName;
			}
			applyFont(fontName, fontType);
		}
	}

	/**
	 * Parses the view's tag as a tab index and starts the list request for that tab. Non-numeric
	 * tags, and values that fail to decode, are ignored.
	 */
	private View.OnClickListener fontTypeClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Object tagObj = v.getTag();
			String tag = tagObj.toString();
			if ((tagObj != null) && (TextUtils.isDigitsOnly(tag)))
			{
				try
				{
					int index = Integer.decode(tag);
					startFontDownload(index);
				} catch (NumberFormatException e)
				{
				}
			}
		};
	};

	class FontDownloadCallback implements FileListLoader.FileListListener
	{

		private int fontType;

		private FontDownloadCallback(int type)
		{
			fontType = type;
		}

		@Override
		public void onResult(int status, ArrayList<FileDownloadInfor> aList)
		{
			// Status 0 only hides the dialog. Status 5 rebuilds this type's list from the manager,
			// sets KEY_FONT_LIST and hides the dialog. Other statuses leave both the dialog and
			// the list as they are.
			switch (status)
			{
			case 0:
				APP.hideProgressDialog();
				break;
			case 5:
				ArrayList<FileDownloadInfor> lst = buildFontItems(fontType);
				refreshFontList(lst, fontType);
				// 标记结果已刷新
				SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
				APP.hideProgressDialog();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Saves fontName for fontType and refreshes the affected lists; an empty name does nothing.
	 * configChanger is created here if it is missing.
	 */
	private void applyFont(String fontName, int fontType)
	{
		if (!TextUtils.isEmpty(fontName))
		{
			if (configChanger == null)
				configChanger = new ConfigChanger();

			// 跟随中文，需要赋值成中文正在使用的字体。
			if (fontType == 1)
			{
				// Choosing follow-Chinese on the English page stores the current Chinese name.
				// getFontName(1) then reports followChineseFontName again, because the two names
				// match.
				if (fontName.equals(followChineseFontName))
				{
					fontName = getFontName(0);
				}
			}
			// 英文设置为“跟随中文”时，更换中文字体前先同步更新英文字体
			if (fontType == 0 && followChineseFontName.equals(getFontName(1)))
			{
				// If English follows Chinese, English moves to the new Chinese name first so the
				// two stay equal. Example: both are A and the user picks B for Chinese; English
				// becomes B, then Chinese becomes B, and English still reports follow-Chinese.
				// Without this step English would stay A.
				configChanger.fontFamilyTo(fontName, 1);
			}

			BEvent.event("mu050102", fontName);

			configChanger.fontFamilyTo(fontName, fontType);
			FontListAdapter fontListAdapter = pagerAdapter.getFontListAdapter(fontType);
			if (fontListAdapter != null)
			{
				fontListAdapter.notifyDataSetChanged();
			}
			// A Chinese change also refreshes the English list, whose follow-Chinese row shows the
			// Chinese font's icon and in-use state.
			if (fontType == 0)
			{
				FontListAdapter fontListAdapter2 = pagerAdapter.getFontListAdapter(1);
				if (fontListAdapter2 != null)
				{
					fontListAdapter2.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Used by setupContent, checkFontFiles, resetFontTo, buildFontItems and applyFont; every font
	 * choice here is written through it.
	 */
	private ConfigChanger configChanger;
	/**
	 * Created on the first onResume. Pages and their list adapters are reached through it.
	 */
	private FontPagerAdapter pagerAdapter;
}
