/*
 * Shares a request's text by opening the system SMS composer; no login is needed, so isAuthorized
 * always reports true and authorize does nothing.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.torbedor.iReader.tools.StringUtil;

import java.util.List;

public class SmsShare extends BaseShare {

	public SmsShare(Context ctx, MessageReq req) {
		super(ctx, req);
	}

	@Override
	public void authorize() {

	}

	@Override
	public boolean isAuthorized() {

		return true;
	}

	@Override
	public void share() {
		// The body is the content, or the summary when the content is empty or null. Success is
		// reported as soon as the composer starts, and any exception, such as no app handling
		// smsto:, reports failure.
		try {
			String content = mMessageReq.mContent;
			if (StringUtil.isEmptyNull(content)) {
				content = mMessageReq.mSummary;
			}
			Uri smsToUri = Uri.parse("smsto:");
			Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			mIntent.putExtra("sms_body", StringUtil.isEmpty(content) ? "" : content);
			mContext.startActivity(mIntent);
			onShareSuccess();

		} catch (Exception e) {
			onShareFail(2, "");
		}
	}

	/**
	 * Looks for a plain-text send handler whose package name, activity name or task affinity
	 * contains "mms".
	 */
	private boolean hasSmsApp() {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(it, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				ActivityInfo activityInfo = info.activityInfo;
				if (activityInfo.packageName.contains("mms") || activityInfo.name.contains("mms")
						|| (activityInfo.taskAffinity != null && activityInfo.taskAffinity.contains("mms"))) {
					return true;
				}
			}
		}
		return false;
	}
}
