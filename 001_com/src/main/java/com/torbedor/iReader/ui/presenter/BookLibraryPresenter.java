/*
 * Keeps the library fragment's channel list in step with the account and with app messages.
 * Between onCreate and onDestroy it listens for account changes. A switch away from a non-empty
 * account clears and reloads the channels and flags a reload. The next onResume consumes that flag
 * by pushing the "channel_my" list and the selected index to the view.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;

import java.util.ArrayList;

public class BookLibraryPresenter extends FragmentPresenter<BookLibraryFragment> implements IAccountChangeCallback {
	private boolean needReload;
	private boolean loaded;

	public BookLibraryPresenter(BookLibraryFragment view) {
		super(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Account.getInstance().addAccountChangeCallback(this);
	}

	@Override
	public boolean onBeforeAccountChange(String oldUin, String newUin) {
		return false;
	}

	@Override
	public boolean onAfterAccountChange(String oldUin, String newUin) {
		// An empty oldUin, as on a first sign-in, skips the reset; only a switch from an existing
		// account forces the channels to reload.
		if (!TextUtils.isEmpty(oldUin)) {
			ChannelManager.getInstance().clearChannels();
			// 强制重新load频道信息
			ChannelManager.getInstance().loadChannels(null);
			needReload = true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		//使用needReload变量标记是否需要reload
		if (needReload || !loaded) {
			getView().updateChannels((ArrayList) ChannelManager.getInstance().getChannelMap()
							.get("channel_my"),
					ChannelManager.getInstance().getSelectedIndex(), true);

			needReload = false;
			loaded = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Account.getInstance().removeAccountChangeCallback(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;

		switch (msg.what) {
		case 910041:
			if (isViewAttached()) {
				getView().updateChannels((ArrayList) ChannelManager.getInstance().getChannelMap()
								.get("channel_my"),
						ChannelManager.getInstance().getSelectedIndex(), true);
			}
			break;
		case 910030:
			if (isViewAttached()) {
				getView().refreshCurrentChannel();
			}
			break;
		default:
			handled = false;
		}

		// Message codes not matched above fall through to the base presenter's handler.
		if (!handled) {
			handled = super.handleMessage(msg);
		}
		return handled;
	}
}
