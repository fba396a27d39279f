/*
 * Drives one share request through optional sign-in and editing to the subclass's share(). The
 * result is reported to the Share singleton and to the per-share IShareStatus, then onRelease
 * frees platform resources. Subclasses supply share() and call onShareSuccess or onShareFail when
 * the platform answers. They may also override isAuthorized, authorize, isShareable and onRelease.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.StringUtil;

/**
 * One share to one platform. Share runs share() directly when the request skips editing;
 * otherwise showEdit() first signs in to the platform when it needs that (authorize, whose
 * callback shows the edit), then the edit dialog, whose result is shared. The outcome goes to the
 * IShareStatus.
 */
public abstract class BaseShare implements IShareEdit {

    /**
     * May be any Context; the edit dialog needs an Activity, and without one sharing goes straight
     * on.
     */
    protected Context mContext;
    protected MessageReq mMessageReq;
    protected IShareStatus listener;

    public BaseShare(Context ctx, MessageReq req) {
        mContext = ctx;
        mMessageReq = req;
    }

    public abstract void share();

    public void setShareStatus(IShareStatus status) {
        listener = status;
    }

    /**
     * Platforms that need a sign-in override this and authorize.
     */
    public boolean isAuthorized() {
        // Defaults to true, so showEdit goes straight to the edit dialog.
        return true;
    }

    public void authorize() {
    }

    public boolean isShareable() {
        return true;
    }

    public boolean hasEdit() {
        // MessageReq sets isHideEdit to true by default, so this is false unless a caller clears
        // it.
        return !mMessageReq.isHideEdit;
    }

    public void showEdit() {
        if (!isAuthorized()) {
            authorize();
        } else {
            showEditView();
        }
    }

    public void showEditView() {
        // Without an Activity the dialog cannot be shown, so the request is shared unedited.
        if (!(mContext instanceof Activity)) {
            share();
            return;
        }
        String image = mMessageReq instanceof MessageReqImage ? ((MessageReqImage) mMessageReq).mImageURL : "";
        UIShareEdit edit = new UIShareEdit((Activity) mContext, R.array.alert_btn_share, this,
                UIShareEdit.initBundle(mMessageReq.mTitle, mMessageReq.mContent, mMessageReq.mSummary, image, "",
                        mMessageReq.mSpeaker, false));
        edit.show();
    }

    /**
     * A note is edited on the share card, which the status listener shows (8).
     */
    public void showNoteEdit() {
        if (listener != null) {
            listener.onShareStatus(mMessageReq, 8, "");
        }
    }

    @Override
    public void onEdit(String text, String picturePath) {
        // Empty text keeps the current speaker, and a picture path replaces the image only on
        // image requests; in every case the share then runs.
        if (!StringUtil.isEmpty(text)) {
            mMessageReq.mSpeaker = text;
        }
        if (!StringUtil.isEmpty(picturePath) && mMessageReq instanceof MessageReqImage) {
            ((MessageReqImage) mMessageReq).mImageURL = picturePath;
        }
        share();
    }

    public void onShareSuccess() {
        // Share's global status is set before the listener hears 0, and release runs last, so
        // subclasses free resources only after everyone has been told.
        Share.getInstance().setSharedStatus(Share.ShareResult.STATUS_SUCCESS);
        if (listener != null) {
            listener.onShareStatus(mMessageReq, 0, "");
        }
        release();
    }

    public void onShareFail(int status, String msg) {
        // The platform's own status and message are passed through unchanged, for example 2 with
        // the failure text from OtherShare.
        Share.getInstance().setSharedStatus(Share.ShareResult.STATUS_FAIL);
        if (listener != null) {
            listener.onShareStatus(mMessageReq, status, msg);
        }
        release();
    }

    /**
     * Subclasses override onRelease rather than release; both result handlers reach onRelease
     * through here.
     */
    protected void release() {
        onRelease();
    }

    public void onRelease() {
    }
}
