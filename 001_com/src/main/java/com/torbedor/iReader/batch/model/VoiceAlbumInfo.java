/*
 * Album record parsed by fastjson, with JSON keys mapped onto fields through JSONField, that fills
 * the DownloadData contract for whole albums. The album id serves as the book id and the chapter
 * id is always 0. Albums sort newest first by timeStamp.
 */
package com.torbedor.iReader.batch.model;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.tools.StringUtil;

public class VoiceAlbumInfo extends DownloadData<VoiceAlbumInfo> implements Comparable<VoiceAlbumInfo> {
    @JSONField(name = "speakerName")
    public String mPlayer;
    @JSONField(name = "author")
    public String mAuthor;
    public String mAlbumType;
    public int count;
    @JSONField(name = "id")
    public int mVoiceAlbumId;
    @JSONField(name = "issues")
    public String mTotalPrograms;
    @JSONField(name = "buyInfo")
    public String mBuyInfo;
    public long storageSpace;
    @JSONField(name = "name")
    public String mAlbumName;
    @JSONField(name = "programName")
    public String mProgramName;
    @JSONField(name = "speakerDesc")
    public String mSpeakerDesc;
    @JSONField(name = "cover")
    public String mPicUrl;
    @JSONField(name = "coverSquare")
    public String mCoverPic;
    public long timeStamp;

    public String getAlbumSpeakerDesc() {
        // Falls back from the speaker description to the author, and then to an empty string.
        return !StringUtil.isBlank(mSpeakerDesc) ? mSpeakerDesc : (!StringUtil.isEmpty(mAuthor) ? mAuthor : "");
    }

    /**
     * Builds the author and performer line with Chinese labels. Author A and player B give both
     * labelled parts separated by two spaces, either one alone gives its single label, and neither
     * gives an empty string.
     */
    public String getTingAuthor() {
        String tingAuthor;
        if ((!StringUtil.isBlank(mAuthor)) && (!StringUtil.isEmpty(mPlayer))) {
            tingAuthor = "作者：" + mAuthor + "  演播：" + mPlayer;
        } else if (!StringUtil.isEmpty(mAuthor)) {
            tingAuthor = "作者：" + mAuthor;
        } else if (!StringUtil.isEmpty(mPlayer)) {
            tingAuthor = "演播：" + mPlayer;
        } else {
            tingAuthor = "";
        }
        return tingAuthor;
    }

    /**
     * Sorts in descending order: if this album has timeStamp 5 and o has 10, the result is 1, so
     * the newer o sorts first.
     */
    @Override
    public int compareTo(@NonNull VoiceAlbumInfo o) {
        if (o.timeStamp > timeStamp) {
            return 1;
        } else if (o.timeStamp == timeStamp) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int getChapterId() {
        return 0;
    }

    @Override
    public String getChapterName() {
        return mProgramName;
    }

    @Override
    public String getBookId() {
        return String.valueOf(mVoiceAlbumId);
    }

    @Override
    public String getBookName() {
        return mAlbumName;
    }

    /**
     * An empty type maps to 0; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public int getType() {
        return StringUtil.isEmpty(mAlbumType) ? 0 : Integer.parseInt(mAlbumType);
    }

    @Override
    public boolean checkEquals(VoiceAlbumInfo albumInfo) {
        return albumInfo != null && albumInfo.mVoiceAlbumId == mVoiceAlbumId;
    }

    /**
     * Matches on the album id alone; chapterId is ignored, so any chapter id of the album matches.
     */
    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        return (!StringUtil.isEmpty(bookId)) && (bookId.equals(String.valueOf(mVoiceAlbumId)));
    }
}
