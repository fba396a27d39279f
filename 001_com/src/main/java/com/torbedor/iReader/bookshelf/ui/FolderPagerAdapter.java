/*
 * Pager adapter that turns a list of folder names into one grid page per folder. Each page's view
 * is inflated once per position and cached. When a page is needed again, the cached grid has its
 * drag state reset, then gets a fresh FolderBookAdapter built from the folder's books in
 * BookshelfSyncManager. Replacing the name list clears the cache, so later pages are rebuilt from
 * new views.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;

import java.util.ArrayList;

public class FolderPagerAdapter extends PagerAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<String> folderNames;
	/**
	 * Keyed by page position, not by folder name, so the cache must be cleared whenever the name
	 * list changes.
	 */
	private ArrayMap<Integer, ViewGridFolder> gridViewCache;
	
	public FolderPagerAdapter(Context context, ArrayList<String> folderNameList) {
		this.context = context;
		this.folderNames = folderNameList;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gridViewCache = new ArrayMap<Integer, ViewGridFolder>();
	}
	
	public void updateFolderNames(ArrayList<String> folderNameList) {
		this.folderNames = folderNameList;
		// Does not notify the pager; the caller still has to trigger a data-set change for the
		// pages to rebuild.
		gridViewCache.clear();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return folderNames == null ? 0 : folderNames.size();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * 
	 * 每当适配器调用方法notifyChange的时候会重新绘制所有的界面，如果不想重新绘制某个界面，需要重新方法getItemPosition
	 */
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and re-instantiate every page on each data-set
		// change, which is how a reused cached grid gets its data refreshed.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Pages have no title; an empty string is returned for every position.
		return "".toString();
	}


	/**
	 * 
	 * 
	 * 初始化Item 会创建大量 GridView 而 item 并不是每次初始化都要大量数据要替换
	 */
	@Override
	@SuppressLint("InflateParams")
	public Object instantiateItem(ViewGroup container, int position) {
		ViewGridFolder gridView ;
		// destroyItem only detaches the view from the container, so the cached instance is still
		// valid and can be added back here.
		if(gridViewCache.containsKey(position)){
			gridView = gridViewCache.get(position) ;
			//要实现 重新绘制 才会自动去刷新 数据
			gridView.resetDragState() ;
		}else{
			gridView = (ViewGridFolder) inflater.inflate(R.layout.grid_view_folder, null);
			gridViewCache.put(position, gridView);
		}
		
		// The view id is set to the page position.
		gridView.setId(position);
		// 数据分拆
		String folderName = folderNames.get(position);
		gridView.setmClassName(folderName);
		// A new adapter is built on every instantiation, so book data is re-read from the sync
		// manager even when the view is reused.
		FolderBookAdapter adapter = new FolderBookAdapter(APP.getAppContext(), BookshelfSyncManager.getInstance().getFolderBooks(folderName));
		gridView.setAdapter(adapter);

		container.addView(gridView);

		return gridView;
	}
	
	
}
