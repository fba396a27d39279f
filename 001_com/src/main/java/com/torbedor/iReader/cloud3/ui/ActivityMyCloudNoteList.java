/*
 * Shows the user's cloud notebooks in a list. It loads them through CloudSyncManager after an 800
 * ms delay, behind a cancellable progress dialog. onCreate inflates the layout and calls
 * loadNoteBooks, which builds the adapter and schedules loadRunnable. The fetch callback hands the
 * list to showNoteBooks, which shows either the list or the empty view. Tapping a notebook opens a
 * notebook page for result with request code 5, and a returned result code 5 updates that notebook
 * and restores the saved scroll position.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import cloud.dalvetec.CloudSyncManager;
import cloud.dalvetec.CloudSyncTask;

public class ActivityMyCloudNoteList extends ActivityBase {
	private ListView noteBookList;
	private NoteBookAdapter noteBookAdapter;
	private LinearLayout emptyView;
	private View rootView;
	private View topShadowView;
	/**
	 * Assigned only when loadRunnable runs; the progress dialog's cancel listener cancels it and
	 * sets it back to null.
	 */
	private CloudSyncTask loadTask;
	/**
	 * Captured in openNoteBook before leaving, so onActivityResult can scroll the list back to the
	 * same row.
	 */
	private int firstVisiblePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = View.inflate(this, R.layout.cloud_my_note_book, null);
		setContentView(rootView);

		noteBookList = (ListView) rootView.findViewById(R.id.cloudNoteBookList);
		emptyView = (LinearLayout) rootView.findViewById(R.id.mynoteNull);
		topShadowView = rootView.findViewById(R.id.top_shadow_view);
		topShadowView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
		topShadowView.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
		APP.setPauseOnScrollListener(noteBookList);
		loadNoteBooks();

		BEvent.event("uc01");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 5 with data carries a NoteBook. If the adapter has no entries after the
		// update, showNoteBooks(null) switches to the empty view.
		if (resultCode == 5 && data != null) {
			NoteBook nb = (NoteBook) data.getSerializableExtra("NoteBook");
			noteBookAdapter.updateNoteBook(nb);
			noteBookAdapter.notifyDataSetChanged();
			noteBookList.setSelection(firstVisiblePosition);
			if (noteBookAdapter.getCount() == 0)
				showNoteBooks(null);
		}
	}

	/**
	 * 加载我的笔记列表
	 */
	private void loadNoteBooks() {
		APP.showProgressDialog(getString(R.string.cloud_load_my_notebook), new APP.ProgressCancelListener() {
			@Override
			public void onCancel(Object obj) {
				if (loadTask != null) {
					loadTask.cancel();
					loadTask = null;
				}
			}
		}, null);
		
		// The adapter must exist before the delayed fetch calls back, because showNoteBooks adds
		// entries to it.
		noteBookAdapter = new NoteBookAdapter(getApplicationContext());
		noteBookList.setAdapter(noteBookAdapter);
		noteBookAdapter.setOnClickListener(new NoteBookAdapter.NoteBookClickListener() {
			@Override
			public void onClick(NoteBook nb) {
				openNoteBook(nb);
			}
		});

		getHandler().postDelayed(loadRunnable, 800);
		onThemeChanged(true);
	}

	private void openNoteBook(NoteBook nb) {
		firstVisiblePosition = noteBookList.getFirstVisiblePosition();
		Bundle bl = new Bundle();
		bl.putSerializable("NoteBook", nb);
		// Opens the page with request code 5; the caller's scroll position has already been saved.
		UrlRouter.openUrlForResultNewActivity(this, UrlRouter.buildPageUrl("BookNoteListFragment"), bl, 5, false);
		Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);					
	}
	
	private void showNoteBooks(final ArrayList<NoteBook> list) {
		getHandler().post(new Runnable() {
			public void run() {
				// A null list and an empty list both count as size 0, so either case hides the
				// list and shows emptyView.
				int size = list == null ? 0 : list.size();
				if (size == 0) {
					noteBookList.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
					noteBookList.setVisibility(View.VISIBLE);
					// Entries are added to whatever the adapter already holds.
					noteBookAdapter.addNoteBooks(list);
					noteBookAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			loadTask = CloudSyncManager.getInstance().fetchNotebooks(new ResultCallback() {
				@Override
				public void onResultList(ArrayList list) {
					showNoteBooks(list);					
					// Message 4 is sent after both success and failure, so the handler gets it
					// whatever the fetch outcome.
					getHandler().sendEmptyMessage(4);
				}

				@Override
				public void onResultCode(int code) {
					// On failure the list is left unchanged and only a network-error toast is
					// shown.
					APP.showToast(R.string.tip_net_error);
					getHandler().sendEmptyMessage(4);
				}
			});
		}
	};

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.high_line_note);
	}
}
