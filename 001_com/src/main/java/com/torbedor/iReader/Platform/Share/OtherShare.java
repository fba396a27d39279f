/*
 * Builds a single ACTION_SEND intent from the request and opens the system chooser. Content takes
 * priority over the summary for the text, and any link is appended after it. A picture on this
 * device switches the type to image and is attached.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;

/**
 * Share through the system's share chooser: the text, the link and, for a local picture, the
 * picture.
 */
public class OtherShare extends BaseShare {

    public OtherShare(Context ctx, MessageReq req) {
        super(ctx, req);
    }

    @Override
    public void share() {
        StringBuilder text = new StringBuilder();
        // Content is used unless it is empty, in which case the summary is used through
        // StringUtil.safeString; content "" and summary "Hi" give "Hi".
        text.append(StringUtil.isEmpty(mMessageReq.mContent) ? StringUtil.safeString(mMessageReq.mSummary) : mMessageReq.mContent);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (mMessageReq instanceof MessageReqImage) {
            MessageReqImage image = (MessageReqImage) mMessageReq;
            if (!StringUtil.isEmpty(image.mLinkURL)) {
                // The link follows a space, so "Hi" and link L give "Hi L".
                text.append(' ').append(image.mLinkURL);
            }
            if (image.isLocal()) {
                // Remote images are not attached; only a file that isLocal finds is sent as a
                // stream.
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image.mImageURL)));
            }
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, mMessageReq.mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            Intent chooser = Intent.createChooser(intent, mMessageReq.mTitle);
            // NEW_TASK lets a context that is not an Activity start the chooser.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
            // Success here means the chooser opened; whether the user finished sharing is not
            // known at this point.
            onShareSuccess();
        } catch (Exception e) {
            // Any failure to start the chooser reports status 2 with the share_fail text.
            onShareFail(2, mContext.getString(R.string.share_fail));
        }
    }
}
