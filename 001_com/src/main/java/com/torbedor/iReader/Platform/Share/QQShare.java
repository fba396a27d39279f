/*
 * Shares a message request to QQ or QQ Zone through the Tencent SDK, and logs the user in first
 * when needed. The login result arrives in loginListener, which either opens the edit view or
 * calls share(). share() hands book, note and image requests to their own builders and handles
 * links inline. Each path builds a Bundle of title, summary, target URL and image and passes it to
 * shareToQQ, shareToQzone or publishToQzone, and the SDK answers through uiListener once the host
 * activity forwards results to onActivityResult. isAuthorized() also records the device type flag
 * that the book, note and image builders read, so it has to run before share().
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.PlatformLoginManager;
import com.torbedor.iReader.account.ResultCallback;
import com.torbedor.iReader.account.ThirdAuthorHandler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;

public class QQShare extends BaseShare {

	/**
	 * Set on each isAuthorized() call, true when Device.getDeviceType returns 2 or 4. shareBook,
	 * shareImage and shareNote read it to change how local content is handled, and it stays false
	 * if share() runs before any isAuthorized() call.
	 */
	private boolean isSpecialDevice = false;

	private Tencent tencent;

	public QQShare(Context ctx, MessageReq req) {
		super(ctx, req);

		// The SDK instance is keyed by the app id that ThirdAuthorManager holds for "qq". Every
		// share call uses it, and onActivityResult checks it.
		tencent = Tencent.createInstance(ThirdAuthorManager.getAppId(APP.getAppContext(), "qq"), ctx);
	}

	/**
	 * Receives the SDK outcome for all three share calls. A cancel only recycles the Share
	 * singleton and reports neither success nor failure. Completion reports success, and an error
	 * reports failure with the SDK message, or an empty string when the error object is null.
	 */
	private IUiListener uiListener = new IUiListener() {

		@Override
		public void onCancel() {
			Share.getInstance().recycle();
		}

		@Override
		public void onComplete(Object response) {
			onShareSuccess();
		}

		@Override
		public void onError(UiError error) {
			onShareFail(2, error != null ? error.errorMessage : "");
		}
	};


	private ResultCallback loginListener = new ResultCallback() {

		@Override
		public void onStart() {

		}

		@Override
		public void onResult(boolean isUpdate, int msgResultId) {

			// Goes on when the account is authorized or the login reports an update. An update
			// without authorization ends as a share failure, while neither case only shows a toast
			// and reports nothing to the share flow.
			if (isAuthorized() || isUpdate) {
				if (isAuthorized()) {
					// With the edit view hidden the share goes out at once; otherwise the user
					// edits the text first.
					if (!mMessageReq.isHideEdit) {
						showEditView();
					} else {
						share();
					}
				} else {
					onShareFail(2, mContext.getString(R.string.authorize_failure));
				}
			} else {
				APP.showToast(R.string.authorize_failure);
			}
		}

		@Override
		public void onError() {

		}

	};

	@Override
	public void authorize() {
		// Wires the login result and the account-change check into a login handler for the "qq"
		// platform. The outcome comes back later to loginListener.
		PlatformLoginManager bundler = new PlatformLoginManager();
		bundler.setCallback(loginListener);
		bundler.setAccountChangeCallback(accountChangeCallback);
		ThirdAuthorHandler callbackBundler = new ThirdAuthorHandler(bundler);
		callbackBundler.login(mContext, "qq");
	}

	@Override
	public boolean isAuthorized() {
		// Side effect: refreshes isSpecialDevice from the device type before answering, and the
		// share builders depend on that flag.
		int type = Device.getDeviceType(mContext);
		isSpecialDevice = (type == 2 || type == 4);

		return ThirdAuthorManager.isAuthorized(mContext,"qq");
	}

	@Override
	public void share() {
		String url = "";
		String image = "";
		// Book, note and image requests are delegated and return early. Only link requests, or any
		// other request type with an empty url and image, reach the generic bundle below.
		if (mMessageReq instanceof MessageReqBook) {
			MessageReqBook book = (MessageReqBook) mMessageReq;
			url = book.mLinkURL;
			image = book.mImageURL;
			shareBook(book);
			return;
		} else if (mMessageReq instanceof MessageReqLink) {
			MessageReqLink link = (MessageReqLink) mMessageReq;
			url = link.mLinkURL;
			image = link.mImageURL;
		} else if (mMessageReq instanceof MessageReqNote) {
			MessageReqNote note = (MessageReqNote) mMessageReq;
			url = note.mBookUrl;
			image = note.mImageURL;
			shareNote(note);
			return;
		} else if (mMessageReq instanceof MessageReqImage) {
			MessageReqImage reqImage = (MessageReqImage) mMessageReq;
			image = reqImage.mImageURL;
			shareImage(reqImage);
			return;
		}

		Bundle params = new Bundle();
		params.putString("appName",
				mContext.getString(R.string.app_name));
		// The summary falls back to the full content when it is empty.
		params.putString("summary", StringUtil.isEmpty(mMessageReq.mSummary) ? mMessageReq.mContent
				: mMessageReq.mSummary);
		params.putString("title", mMessageReq.mTitle);
		// Only QQ Zone gets the default URL here; the QQ branch applies its own default when it
		// sets targetUrl.
		if (mMessageReq.mEnum == ShareEnum.QQ_ZONE && StringUtil.isEmptyNull(url)) {
			url = ShareUtil.getDefaultShareURL();
		}

		if (mMessageReq.mEnum == ShareEnum.QQ_ZONE) {

			// QQ Zone takes a list of image URLs, and an empty image leaves the list empty rather
			// than holding a blank entry.
			ArrayList<String> images = new ArrayList<String>();
			if (!StringUtil.isEmpty(image)) {
				images.add(image);
			}

			params.putStringArrayList("imageUrl", images);
			params.putString("targetUrl", url);
			params.putInt("req_type", 1);
			tencent.shareToQzone((Activity)mContext, params, uiListener);
		} else {
			if (!StringUtil.isEmpty(image)) {
				if (image.toLowerCase().startsWith("http://")) {
					params.putString("imageUrl", image);
				} else {
					if (FILE.isExist(image)) {
						params.putString("imageUrl", image);
					}
				}
			}

			params.putString("targetUrl", StringUtil.isEmpty(url) ? 
					ShareUtil.getDefaultShareURL() : url);
			params.putInt("req_type", 1);
			params.putInt("cflag", 2);
			tencent.shareToQQ((Activity)mContext, params, uiListener);
		}
	}

	private void shareBook(MessageReqBook book) {
		// On special devices a local book's image is replaced by the store default cover when its
		// id is 0. Otherwise it becomes the cover download URL with the id appended, e.g. id 123
		// gives URL_COVER_DOWNLOAD + "123". This changes the request object itself.
		if (isSpecialDevice && book.isLocal()) {
			if (book.mBookId == 0) {
				book.mImageURL = ShareUtil.getDefualtCoverStore();
			} else if (book.mBookId != 0) {
				book.mImageURL = URL.URL_COVER_DOWNLOAD + book.mBookId;

			}
		}

		Bundle params = new Bundle();
		params.putString("appName",
				mContext.getString(R.string.app_name));
		params.putString("summary", StringUtil.isEmpty(mMessageReq.mSummary) ? mMessageReq.mContent
				: mMessageReq.mSummary);
		params.putString("title", mMessageReq.mTitle);

		String url = StringUtil.isEmpty(book.mLinkURL) ? ShareUtil.getDefaultShareURL()
				: book.mLinkURL;

		// Appends this object's hash code under the parameter "uique", joined with "&", so each
		// share instance yields a different target URL.
		int unique = hashCode();
		url += "&uique=" + unique;


		if (mMessageReq.mEnum == ShareEnum.QQ_ZONE) {

			// Books without an image fall back to the default cover path.
			if (!book.hasImage()) {
				book.mImageURL = ShareUtil.getDefaultCoverPath();
			}

			// For local books the image is taken from VolleyLoader and saved in the cache dir
			// under the MD5 of its URL, so one URL always maps to one file. The request's image
			// URL is then pointed at that saved file.
			if (book.isLocal()) {

				String tmpPath = PATH.getCacheDir() + MD5.getMD5(book.mImageURL);
				Bitmap bitmap = VolleyLoader.getInstance().get(book.mImageURL, 0, 0);

				BitmapUtil.saveBitmap(bitmap, tmpPath);
				BitmapUtil.recycle(bitmap);

				book.mImageURL = tmpPath;
			}

			ArrayList<String> images = new ArrayList<String>();
			if (!StringUtil.isEmpty(book.mImageURL)) {
				images.add(book.mImageURL);
			}

			params.putStringArrayList("imageUrl", images);
			params.putString("targetUrl", url);
			params.putInt("req_type", 1);
			tencent.shareToQzone((Activity)mContext, params, uiListener);
		} else {
			if (!book.hasImage()) {
				book.mImageURL = ShareUtil.getDefaultCoverPath();
			}

			params.putString("imageUrl", book.mImageURL);
			params.putString("targetUrl", url);
			params.putInt("req_type", 1);
			params.putInt("cflag", 2);
			tencent.shareToQQ((Activity)mContext, params, uiListener);
		}
	}

	private void shareImage(MessageReqImage reqImage) {

		// On special devices local images are not shared and fail at once.
		if (isSpecialDevice && reqImage.isLocal()) {
			onShareFail(2, mContext.getString(R.string.share_qq_wap_fail));
		} else {

			Bundle params = new Bundle();
			params.putString("appName",
					mContext.getString(R.string.app_name));
			params.putString("summary", StringUtil.isEmpty(mMessageReq.mSummary) ? mMessageReq.mContent
					: mMessageReq.mSummary);
			params.putString("title", mMessageReq.mTitle);

			// The link URL falls back to the default when it is empty or null.
			String url = reqImage.mLinkURL;
			if (StringUtil.isEmptyNull(url)) {
				url = ShareUtil.getDefaultShareURL();
			}

			if (mMessageReq.mEnum == ShareEnum.QQ_ZONE) {

				ArrayList<String> images = new ArrayList<String>();
				if (!StringUtil.isEmpty(reqImage.mImageURL)) {
					images.add(reqImage.mImageURL);
				}

				// QQ Zone image shares use publishToQzone, with the link URL placed under
				// imageLocalUrl next to the image list.
				params.putInt("req_type", 3);
				params.putStringArrayList("imageUrl", images);
				params.putString("imageLocalUrl", url);

				Bundle extParams = new Bundle();
				extParams.putString("hulian_extra_scene", "");
				extParams.putString("hulian_call_back", "");
				params.putBundle("", extParams);
				tencent.publishToQzone((Activity)mContext, params, uiListener);
			} else {

				// For QQ, a local image goes under imageLocalUrl and a network image under
				// imageUrl. When it is neither, no image or req_type is set and the call still
				// goes ahead.
				if (reqImage.isLocal()) {
					params.putString("imageLocalUrl", reqImage.mImageURL);
					params.putInt("req_type", 5);
				} else if (reqImage.isNet()) {
					params.putString("imageUrl", reqImage.mImageURL);
					params.putInt("req_type", 5);
				}
				tencent.shareToQQ((Activity)mContext, params, uiListener);
			}
		}
	}

	private void shareNote(MessageReqNote note) {
		// Follows shareImage: local notes fail on special devices and QQ Zone publishes with an
		// image list. For QQ the note image is always sent as a local path, wherever it lives.
		if (isSpecialDevice && note.isLocal()) {
			onShareFail(2, mContext.getString(R.string.share_qq_wap_fail));
		} else {
			Bundle params = new Bundle();
			params.putString("appName",
					mContext.getString(R.string.app_name));
			params.putString("summary", StringUtil.isEmpty(mMessageReq.mSummary) ? mMessageReq.mContent
					: mMessageReq.mSummary);
			params.putString("title", mMessageReq.mTitle);

			String url = note.mBookUrl;
			if (StringUtil.isEmptyNull(url)) {
				url = ShareUtil.getDefaultShareURL();
			}

			if (mMessageReq.mEnum == ShareEnum.QQ_ZONE) {

				ArrayList<String> images = new ArrayList<String>();
				if (!StringUtil.isEmpty(note.mImageURL)) {
					images.add(note.mImageURL);

				}

				params.putInt("req_type", 3);
				params.putStringArrayList("imageUrl", images);
				params.putString("imageLocalUrl", url);

				Bundle extParams = new Bundle();
				extParams.putString("hulian_extra_scene", "");
				extParams.putString("hulian_call_back", "");
				params.putBundle("", extParams);
				tencent.publishToQzone((Activity)mContext, params, uiListener);
			} else {

				params.putString("imageLocalUrl", note.mImageURL);
				params.putInt("req_type", 5);

				tencent.shareToQQ((Activity)mContext, params, uiListener);
			}
		}
	}

	/**
	 * The host activity must call this from its own onActivityResult so the SDK can deliver the
	 * share result to uiListener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (tencent != null) {
			Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
		}
	}

	public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

		@Override
		public boolean onBeforeAccountChange(String oldMail, String newMail) {

			// Allows the change only when there was no previous account or it is the same one. Old
			// "" to new "x" and old "x" to new "x" return true; old "x" to new "y" returns false.
			if (StringUtil.isEmptyNull(oldMail)
					|| (!StringUtil.isEmptyNull(oldMail) && oldMail.equals(newMail))) {
				return true;
			}
			return false;
		}

		@Override
		public boolean onAfterAccountChange(String oldMail, String newMail) {

			return true;
		}
	};
}
