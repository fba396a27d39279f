/*
 * Plain holder of what a share carries. Callers fill it, and BaseShare and its subclasses read it
 * and rewrite parts of it; onEdit, for example, changes mSpeaker. Subclasses add images, links,
 * and book or note details.
 */
package com.torbedor.iReader.Platform.Share;

import java.util.ArrayList;
import java.util.List;

/**
 * What is shared: a text with its title, summary and content, where it is shared from (pos), its
 * kind (msgType) and the platform (mEnum). The edit step before sharing is skipped unless a
 * caller clears isHideEdit.
 */
public class MessageReq {

    public String mTitle;
    public String mSummary;
    public String mContent;
    public String mPos;
    public String mMsgType;
    public String mSpeaker;
    /**
     * Stays NONE until a platform is chosen; NoteShare treats NONE like NOTE and shows the share
     * card.
     */
    public ShareEnum mEnum = ShareEnum.NONE;
    /**
     * True by default, so BaseShare.hasEdit reports no edit step.
     */
    public boolean isHideEdit = true;
    public UIShareCard.ShareContentType mShareType;
    /**
     * Extra attributes (JSON strings) of the share, as the page or caller gave them.
     */
    public List<String> mAttract = new ArrayList<String>();

    public MessageReq() {
    }

    public MessageReq(String title, String summary, String content, String pos, String msgType) {
        mTitle = title;
        mSummary = summary;
        mContent = content;
        mPos = pos;
        mMsgType = msgType;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Appends without checks, so duplicates and nulls are kept, in call order.
     */
    public void add(String attract) {
        mAttract.add(attract);
    }
}
