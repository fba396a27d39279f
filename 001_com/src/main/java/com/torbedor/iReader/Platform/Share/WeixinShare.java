/*
 * Sends a share request through the WeChat SDK: to the timeline for WEIXIN_FRIEND, and to a chat
 * session otherwise. share first rejects the request, through onShareFail, when there is no
 * network, WeChat is missing or its API is too old. Otherwise fillRequest builds the message
 * according to the request's subtype. Each fill method returns false when it cannot build the
 * message, and only a filled request is sent. A timeline share first resets the shared Share
 * status.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Bitmap;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.thirdAuthor.WxApiHelper;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

public class WeixinShare extends BaseShare {
	/**
	 * This is the side in pixels of the square thumbnail, and the aspect ratio is not kept, so a
	 * 300x200 image becomes 106x106.
	 */
	private static final int thumbSize = 106;

	public WeixinShare(Context ctx, MessageReq mr) {
		super(ctx, mr);
	}

	@Override
	public void share() {
		// -1: no network available
		if (Device.getNetType() == -1) {
			onShareFail(6, mContext.getString(R.string.share_fail));
			return;
		}
		IWXAPI trxapi = WxApiHelper.createRegisteredApi(mContext);

		boolean isTimeLineSupported = WxApiHelper.isTimelineSupported(mContext, trxapi);

		boolean isTransportSupported = WxApiHelper.isApiSupported(mContext, trxapi);

		if (!WxApiHelper.isWxInstalled(mContext, trxapi)) {
			onShareFail(6, mContext.getString(R.string.WXAppInstalled_noSpace));
		} else if (!isTransportSupported) {
			onShareFail(6, mContext.getString(R.string.WXAppInstalled_api_low_friend_fail));
		} else if (((isTransportSupported && mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND) && !isTimeLineSupported)) {
			onShareFail(6, mContext.getString(R.string.WXAppInstalled_api_low_friend_fail));
		} else {
			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			// When filling fails nothing is sent; among the fill paths, only an oversized book
			// file reports a failure.
			boolean result = fillRequest(req);
			if (result) {
				if (mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
					beforeTimelineShare();
				}
				trxapi.sendReq(req);
			}
		}

	}

	@Override
	public boolean isShareable() {
		return true;
	}

	private boolean fillRequest(SendMessageToWX.Req req) {
		WXMediaMessage rmm = new WXMediaMessage();
		req.message = rmm;
		req.scene = (mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND?SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
		rmm.title = mMessageReq.mTitle;
		rmm.description = (mMessageReq.mContent);
		// The first matching subtype picks the fill method, and any other request falls back to
		// plain text, which replaces the description with the summary.
		boolean result = false;
		if (mMessageReq instanceof MessageReqBook) {
			result = fillBookMessage(req, rmm);
		} else if (mMessageReq instanceof MessageReqLink) {
			result = fillLinkMessage(req, rmm);
		} else if (mMessageReq instanceof MessageReqNote) {
			result = fillRemoteImageMessage(req, rmm);
		} else if (mMessageReq instanceof MessageReqImage) {
			result = fillImageMessage(req, rmm);
		} else {
			WXTextObject textObj = new WXTextObject();
			textObj.text = mMessageReq.mContent;
			req.transaction = buildTransaction("text");
			rmm.description = mMessageReq.mSummary;
			rmm.mediaObject = textObj;
			result = true;
		}
		return result;
	}

	private boolean fillBookMessage(SendMessageToWX.Req req, WXMediaMessage rmm) {
		boolean result = false;
		try {
			MessageReqBook msgBook = (MessageReqBook) mMessageReq;
			Bitmap icon = msgBook.getImage();
			// An invalid cover falls back to the default cover; if that is null, the scaling below
			// throws and the method returns false.
			if (BitmapUtil.isInvalid(icon)) {
				icon = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
			}
			icon =  Bitmap.createScaledBitmap(icon, thumbSize, thumbSize, true);
			// Example: a book with a file and an empty link, shared as WEIXIN_FRIEND, gets the
			// default URL, so the file branch below is skipped and a webpage is sent.
			if (msgBook.hasFile() && StringUtil.isEmpty(msgBook.mLinkURL) && (mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND)) {
				msgBook.mLinkURL = ShareUtil.getDefaultShareURL();
			}
			if (msgBook.hasFile() && StringUtil.isEmpty(msgBook.mLinkURL) && (mMessageReq.mEnum == ShareEnum.WEIXIN)) {
				long size = FILE.getSize(msgBook.mFilePath);
				// Files over 10,485,760 bytes (10 * 1024 * 1024) are refused with code 5, and
				// nothing is sent.
				if (size > (10 * 1024L * 1024L)) {
					onShareFail(5, "");
					return result;
				}
				WXAppExtendObject appdata = new WXAppExtendObject();
				req.transaction = buildTransaction("appdata");
				appdata.filePath = msgBook.mFilePath;
				appdata.extInfo = FILE.getName(msgBook.mFilePath);
				rmm.setThumbImage(icon);
				rmm.mediaObject = appdata;
			} else {
				// Every other case is sent as a webpage with the compressed thumbnail, and the
				// thumbnail bitmap is recycled once its bytes are taken.
				WXWebpageObject wxwbo = new WXWebpageObject();
				wxwbo.webpageUrl = msgBook.mLinkURL;
				req.transaction = buildTransaction("webpage");
				rmm.thumbData = BitmapUtil.toByteArray(icon, true);
				icon.recycle();
				rmm.mediaObject = wxwbo;
				rmm.title = mMessageReq.mTitle;
			}
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	public boolean fillImageMessage(SendMessageToWX.Req req, WXMediaMessage rmm) {
		boolean result = true;
		try {
			WXImageObject wximo = new WXImageObject();
			MessageReqImage msgImage = (MessageReqImage) mMessageReq;
			Bitmap icon = msgImage.getImage();
			if (BitmapUtil.isInvalid(icon)) {
				icon = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
			}
			// A remote image puts the full-size bitmap into the image object, and this must happen
			// before icon is replaced by its thumbnail.
			if (!msgImage.isLocal()) {
				wximo = new WXImageObject(icon);
			}
			icon =  Bitmap.createScaledBitmap(icon, thumbSize, thumbSize, true);
			
			// A local image gets an image path; a remote one is sent with the bitmap's image data.
			if (msgImage.isLocal() ) {
				wximo.setImagePath(msgImage.mImageURL);
			} 
			rmm.thumbData = BitmapUtil.toByteArray(icon, true);
			req.transaction = buildTransaction("img");
			BitmapUtil.recycle(icon);
			rmm.mediaObject = wximo;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public boolean fillLinkMessage(SendMessageToWX.Req req, WXMediaMessage rmm) {
		boolean result = true;
		try {
			MessageReqLink msgLink = (MessageReqLink) mMessageReq;
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = msgLink.mLinkURL;
			req.transaction = buildTransaction("webpage");
			Bitmap icon = msgLink.getImage();
			// The thumbnail is optional: with an invalid image, the webpage goes out without one.
			if (!BitmapUtil.isInvalid(icon)) {
				icon =  Bitmap.createScaledBitmap(icon, thumbSize, thumbSize, true);
				rmm.thumbData = BitmapUtil.toByteArray(icon, true);
			}
			BitmapUtil.recycle(icon);
			rmm.mediaObject = webpage;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public boolean fillRemoteImageMessage(SendMessageToWX.Req req, WXMediaMessage rmm) {
		boolean result = true;
		try {
			WXImageObject wximo = new WXImageObject();
			MessageReqImage msgImage = (MessageReqImage) mMessageReq;
			Bitmap icon = msgImage.getImage();
			if (BitmapUtil.isInvalid(icon)) {
				icon = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
			}
			icon =  Bitmap.createScaledBitmap(icon, thumbSize, thumbSize, true);
			// Unlike fillImageMessage, this always passes the image by the path in mImageURL,
			// whether or not it is local.
			wximo.setImagePath(msgImage.mImageURL);
			rmm.thumbData = BitmapUtil.toByteArray(icon, true);
			req.transaction = buildTransaction("img");
			BitmapUtil.recycle(icon);
			rmm.mediaObject = wximo;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * A timeline share reports no result of its own: the share counts as pending until WeChat
	 * answers (Share.onShareWxSuccess).
	 */
	private void beforeTimelineShare() {
		Share.getInstance().setSharedStatus(Share.SHARE_STATUS_INIT);
	}

	private String buildTransaction(final String type) {
		// An id is the type followed by the current time in milliseconds, or only the time when
		// the type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public void onRelease() {
		
	}


}
