/*
 * Receives the status code of a share attempt and turns it into user feedback: a toast for success
 * or error codes, a platform picker for code 7, or an editable share card for code 8. The picker
 * and the card each start a further share through Share, mutating the same request object before
 * passing it on. The setters configure the fields before the instance is handed over as a
 * callback. shareType and shareFrom are read only for the success event.
 */
package com.torbedor.iReader.Platform.Share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

public class ShareStatus implements IShareStatus {
    protected int shareType;
    /**
     * Passed as the last argument of Share.onShare when the user picks a platform under code 7.
     */
    protected boolean wxFriendSpecial;
    /**
     * 是否隐藏编辑按钮，true隐藏 false 不隐藏
     */
    protected boolean bookShelfMoreBookHideEdit = true;
    /**
     * Sent with shareType in the event recorded on success.
     */
    protected String shareFrom;

    @Override
    public void onShareStatus(final MessageReq req, int stat, String msg) {
        // Codes not listed here, such as 3, 4 or 9, are ignored and give no feedback.
        switch (stat) {
            case 0:
                // When the request's target is ShareEnum.OTHER, success produces neither a toast
                // nor an event.
                if (req.mEnum != ShareEnum.OTHER) {//TODO 其它暂未处理；
                    APP.showToast("分享成功");
                    PageEventReporter.clickBookshelfItem("share_suc", shareType + "", shareFrom, "", "", "edit");
                }
                break;
            case 1:
                APP.showToast(APP.getString(R.string.share_shareto_repeat));
                break;
            case 2:
                // Codes 2, 6 and 10 show the text passed in msg unchanged.
                APP.showToast(msg);
                break;
            case 5:
                APP.showToast(APP.getString(R.string.weixin_share_file_max));
                break;
            case 6:
            case 10:
                APP.showToast(msg);
                break;
            case 7:
                // The picker opens only when a current activity exists; otherwise code 7 does
                // nothing.
                if (APP.getCurrActivity() != null) {
                    UIShare share = new UIShare(APP.getCurrActivity());
                    share.setUIListenerShare(new ShareTypeListener() {
                        @Override
                        public void onShareTypeSelected(ShareEnum sEnum) {
                            // 微博可独立设置是否隐藏按钮
                            if (sEnum == ShareEnum.WEIBO) {
                                // Only a false flag is copied onto the request, so with the
                                // default true a Weibo request keeps whatever isHideEdit it
                                // already had.
                                if (!bookShelfMoreBookHideEdit) {
                                    req.isHideEdit = bookShelfMoreBookHideEdit;
                                }
                            }

                            // The follow-up share reports to a new ShareStatus with default
                            // fields, not to this instance, so its flags and report values start
                            // over.
                            Share.getInstance().onShare(APP.getCurrActivity(), sEnum, req, new ShareStatus(), wxFriendSpecial);
                        }
                    });
                    share.show();
                }
                break;
            case 8:
                Bundle bundle = null;
                UIShareCard.ShareContentType type;
                // Note requests pass their own book, chapter, author, image and vote fields and
                // keep their own share type. Book requests pass only name and id, and any other
                // request passes only its title; both of these use SHARE_TYPE_IDEA.
                if (req instanceof MessageReqNote) {
                    bundle = UIShareCard.createArguments(req.mTitle, ((MessageReqNote) req).mBookName, ((MessageReqNote) req).mBookId, ((MessageReqNote) req).mChapterId, req.mSummary, req.mContent, ((MessageReqNote) req).mAuthor, ((MessageReqNote) req).mBookUrl, ((MessageReqNote) req).mImageURL, ((MessageReqNote) req).mIconPath, ((MessageReqNote) req).mVoteNum, ((MessageReqNote) req).mNoteType);
                    type = req.mShareType;
                } else if (req instanceof MessageReqBook) {
                    bundle = UIShareCard.createArguments(req.mTitle, ((MessageReqBook) req).mBookName, ((MessageReqBook) req).mBookId + "", "", "", "", "", "", "", "", 0, -1);
                    type = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                } else {
                    bundle = UIShareCard.createArguments(req.mTitle, "", "", "", "", "", "", "", "", "", 0, -1);
                    type = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                }
                UIShareCard uiShareCard = new UIShareCard(APP.getCurrActivity(), R.array.alert_btn_share, new ShareCardListener() {
                    @Override
                    public void onShareCardConfirmed(ShareEnum shareEnum, final String summary, String picturePath) {
                        req.mEnum = shareEnum;
                        // The card path always hides the editor, whatever
                        // bookShelfMoreBookHideEdit says.
                        req.isHideEdit = true;
                        // A non-blank picture returned from the card replaces the note's image
                        // URL.
                        if (req instanceof MessageReqNote && !StringUtil.isBlank(picturePath)) {
                            ((MessageReqNote) req).mImageURL = picturePath;
                        }

                        // The text falls back in this order: the summary typed in the card, then
                        // the request's summary, then its existing content. For example, an empty
                        // card summary and an empty mSummary leave the current mContent as the
                        // source.
                        String shareSummary;
                        if (!StringUtil.isEmpty(summary)) {
                            shareSummary = summary;
                        } else {
                            shareSummary = req.mSummary;
                        }

                        if (StringUtil.isEmpty(shareSummary)) {
                            shareSummary = req.mContent;
                        }

                        req.mContent = ZyEditorHelper.fromHtmlOnlyHandleEmot(shareSummary);

                        // The edited share is posted to the main looper, so it runs after this
                        // callback returns, and it reports back to this instance with its
                        // configured fields.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Share.getInstance().onEditedShare(APP.getCurrActivity(), req, ShareStatus.this);
                            }
                        });
                    }
                }, bundle, type);
                uiShareCard.show();

                break;
        }
    }

    public void setBookShelfMoreBookHideEdit(boolean bookShelfMoreBookHideEdit) {
        this.bookShelfMoreBookHideEdit = bookShelfMoreBookHideEdit;
    }

    public void setIsWxFriendSpecial(boolean isWxFriendSpecial) {
        this.wxFriendSpecial = isWxFriendSpecial;
    }
}
