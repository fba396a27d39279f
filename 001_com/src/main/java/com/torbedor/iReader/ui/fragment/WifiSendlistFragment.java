/*
 * Lists WiFi upload items in a RecyclerView, switching to an empty view when there are none, and
 * updates single rows in place as upload progress and status change. The presenter is created in
 * the constructor and supplies the data. showList builds the UploadListAdapter once and afterwards
 * only notifies it, while the two update methods look up the visible row tagged with the item
 * itself instead of rebinding. The toolbar's clear item logs a click, asks for confirmation and
 * then lets the presenter clear the list.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.UploadListAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.WifiSendListPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.List;

public class WifiSendlistFragment extends BaseFragment<WifiSendListPresenter> {
	private RecyclerView recyclerView;
	private EmptyView emptyView;
	private UploadListAdapter adapter;

	/**
	 * The presenter is set here, so it exists before any lifecycle callback runs.
	 */
	public WifiSendlistFragment(){
		setPresenter(new WifiSendListPresenter(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.wifi_sendlist, null);
		recyclerView = (RecyclerView) contentView.findViewById(R.id.wifi_send_recycle);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		emptyView = (EmptyView) contentView.findViewById(R.id.wifi_send_empty);
		emptyView.setText("暂无上传内容");
		return contentView;
	}

	@Override
	protected void initToolbar(View contentView) {
		super.initToolbar(contentView);
		mToolbar.setTitle("传输列表");
		mToolbar.inflateMenu(R.menu.menu_wifi_sendlist);
		MenuItem delMenu = mToolbar.getMenu().findItem(R.id.menu_wifisend_id);
		delMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("page_type", "upload_list");
				map.put("page_name", "上传列表");
				map.put("cli_res_type", "clear");
				BEvent.clickEvent(map, true, null);
				showClearDialog();
				return true;
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Only rows currently attached to the RecyclerView are touched; for an item that is not on
	 * screen this returns without doing anything. The text reads uploaded size over total size.
	 */
	public void updateUploadProgress(FileIndexItem item){
		View view = findItemView(item);
		if(view==null||view.findViewById(R.id.progress)==null){
			return;
		}
		String progress = String.format("%s/%s",Util.getFileSizeFormatStr(item.mUploadSize),Util.getFileSizeFormatStr(item.mTotalSize));
		TextView textView = (TextView) view.findViewById(R.id.progress);
		textView.setText(progress);
	}

	public void updateUploadStatus(FileIndexItem item){
		View view = findItemView(item);
		if(view!=null&&view.findViewById(R.id.status)!=null){
			UploadStatusView statusView = (UploadStatusView) view.findViewById(R.id.status);
			statusView.setState(item.mUploadStatus);
		}
		if(view!=null&&view.findViewById(R.id.progress)!=null){
			TextView pregrss = (TextView) view.findViewById(R.id.progress);
			// Status 5 shows the success text and 4 the failure text; any other value reads as
			// waiting.
			switch (item.mUploadStatus){
				case 5:
					pregrss.setText("传输成功");
					break;
				case 4:
					pregrss.setText("传输失败");
					break;
				default:
					pregrss.setText("等待传输");
					break;

			}

		}
	}

	/**
	 * The clear item is enabled only while the list is non-empty. After the first call the adapter
	 * keeps the list it was given, so later calls only notify it.
	 */
	public void showList(List<FileIndexItem> list){
		if(mToolbar.getMenu()!=null&&mToolbar.getMenu().findItem(R.id.menu_wifisend_id)!=null){
			MenuItem menuItem = mToolbar.getMenu().findItem(R.id.menu_wifisend_id);
			menuItem.setEnabled(list!=null&&list.size()>0);
		}
		if (list == null || list.size() == 0){
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			return;}
		emptyView.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
		if(adapter==null) {
			adapter = new UploadListAdapter(getActivity(), mPresenter);
			adapter.setItems(list);
			recyclerView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Matches by reference against the view tag, so the item must be the same object the adapter
	 * tagged the row with; returns null when no attached row matches or the list view does not
	 * exist yet.
	 */
	private View findItemView(FileIndexItem item){
		View result = null;
		if(recyclerView!=null){
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				View view = recyclerView.getChildAt(i);
				if(view.getTag() == item){
					result = view;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The dialog is shown only if the activity supplies a controller; footer event 11 asks the
	 * presenter to send the close broadcast, and other events are ignored.
	 */
	public void showConfirmDialog(String msg) {
		String confirm = getResources().getString(R.string.ask_tital);
		AlertDialogController alertDialog = ((ActivityBase) getActivity())
				.getAlertDialogController();
		if (alertDialog != null) {
			alertDialog.showDialog(getActivity(), msg, confirm,
					R.array.shelf_sync_tip, false);
			alertDialog
					.setListenerResult(new IDefaultFooterListener() {
						@Override
						public void onEvent(int what, Object message) {
							if(what == 11){
                                mPresenter.sendCloseBroadcast();
							}
						}
					});
		}
	}

	/**
	 * 显示清空传输页面的提示框
	 */
	private void showClearDialog() {
		// Only footer event 11 clears the list through the presenter; dismissing or choosing any
		// other button leaves it unchanged.
		String title = getResources().getString(R.string.wifi_client_upload_clear_title);
		String message = getResources().getString(R.string.wifi_client_upload_clear_content);
		APP.showDialog(title, message, R.array.alert_btn_d, new IDefaultFooterListener() {
			@Override
			public void onEvent(int what, Object msg) {
				if (what == 11) {
					// 清空传输页面
					mPresenter.clearSendList();
				}
			}
		}, null);
	}

}
