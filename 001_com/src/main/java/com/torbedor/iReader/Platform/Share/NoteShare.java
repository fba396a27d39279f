/*
 * Share flow for notes and comments. While no platform is chosen, share() hands the request to the
 * listener as status 8 so the share card can be shown. Once mEnum names a platform, share()
 * forwards the request to Share for that platform.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;

/**
 * A note or comment share: it is shown on the share card first (status 8); once the card has
 * chosen a platform, the share goes on to that platform.
 */
public class NoteShare extends BaseShare {

    public NoteShare(Context ctx, MessageReq req) {
        super(ctx, req);
    }

    @Override
    public void share() {
        // NONE counts the same as NOTE, so a request with no chosen platform always goes to the
        // card.
        if (mMessageReq.mEnum == ShareEnum.NOTE || mMessageReq.mEnum == ShareEnum.NONE) {
            showNoteEdit();
        } else if (mContext instanceof Activity) {
            Share.getInstance().onShare((Activity) mContext, mMessageReq.mEnum, mMessageReq, listener);
        }
    }
}
