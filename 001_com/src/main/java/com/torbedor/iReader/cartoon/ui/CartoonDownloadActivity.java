/*
 * Base activity that routes cartoon download messages. A cancel request goes straight to the
 * download manager. Finished and retry results first update the manager and then reach the
 * subclass through handleDownloadResult. The other three result codes go only to the subclass, and
 * any other message falls through to ActivityBase.
 */
package com.torbedor.iReader.cartoon.ui;

import android.os.Message;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;

abstract class CartoonDownloadActivity extends ActivityBase {
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 204:
			// msg.obj must be a String and arg1 is passed on unchanged as the paint argument.
			CartoonDownloadManager.getInstance().cancelPaint((String) msg.obj, msg.arg1);
			return true;
		case 910003: {
			CartoonDownloadResult result = (CartoonDownloadResult) msg.obj;
			CartoonDownloadManager.getInstance().finishPaint(result);
			handleDownloadResult(result);
			return true;
		}
		case 910004: {
			CartoonDownloadResult result = (CartoonDownloadResult) msg.obj;
			CartoonDownloadManager.getInstance().retryPaint(result);
			handleDownloadResult(result);
			return true;
		}
		case 910005:
		case 910006:
		case 910007: {
			handleDownloadResult((CartoonDownloadResult) msg.obj);
			return true;
		}
		}
		return super.handleMessage(msg);
	}

	/**
	 * Called on the handler's thread after the manager has been updated for finished and retry
	 * codes.
	 */
	protected abstract void handleDownloadResult(CartoonDownloadResult result);
}
