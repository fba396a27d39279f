/*
 * Carries the result of a fee query for a book and its chapters, and converts it to and from an
 * Android Bundle under fixed string keys that toBundle and fromBundle must keep in agreement.
 */
package app.drasalia;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * 计费访问返回实体类
 */
public class AssetInfo {

    public int bookId;

    public int quality;

    public ArrayList<Integer> chapterIds;

    public String mediaUrl;

    public String token;

    public String type;

    public Exception error;

    public boolean isBuy;

    public boolean isDownload;

    public boolean isCacheAsset;

    public int status;

    public String vipCode;

    public int drmStatus;
    public int pauseDelay;

    /**
     * Returns null for a null input. The value under mChapterId comes from getChapterId, so a null
     * or empty list stores -1; quality, vipCode, drmStatus and pauseDelay are not written.
     */
    public static Bundle toBundle(AssetInfo mAssetInfo){
        Bundle bundle = null;
        if(mAssetInfo == null){
            return bundle;
        }
        bundle = new Bundle();
        bundle.putInt("mBookId", mAssetInfo.bookId);
        bundle.putIntegerArrayList("mChapterIds", mAssetInfo.chapterIds);
        bundle.putInt("mChapterId", mAssetInfo.getChapterId());
        bundle.putString("mMediaUrl", mAssetInfo.mediaUrl);
        bundle.putString("mToken", mAssetInfo.token);
        bundle.putString("mType", mAssetInfo.type);
        bundle.putSerializable("mError", mAssetInfo.error);
        bundle.putBoolean("mIsDownload", mAssetInfo.isDownload);
        bundle.putBoolean("mIsBuy", mAssetInfo.isBuy);
        bundle.putBoolean("mIsCacheAsset", mAssetInfo.isCacheAsset);
        bundle.putInt("mStatus", mAssetInfo.status);
        return bundle;
    }

    /**
     * Returns null for a null bundle. Only bookId, chapterIds, mediaUrl, token, error, isDownload
     * and isBuy are restored, and type, status and isCacheAsset keep their defaults. mChapterId is
     * not read because getChapterId derives it from the list.
     */
    public static AssetInfo fromBundle(Bundle bundle){
        AssetInfo mAssetInfo = null;
        if(bundle == null){
            return mAssetInfo;
        }
        mAssetInfo = new AssetInfo();
        mAssetInfo.bookId = bundle.getInt("mBookId");
        mAssetInfo.chapterIds = bundle.getIntegerArrayList("mChapterIds");
        mAssetInfo.mediaUrl = bundle.getString("mMediaUrl");
        mAssetInfo.token = bundle.getString("mToken");
        if(bundle.getSerializable("mError") != null) {
            mAssetInfo.error = (Exception) bundle.getSerializable("mError");
        }
        mAssetInfo.isDownload = bundle.getBoolean("mIsDownload");
        mAssetInfo.isBuy = bundle.getBoolean("mIsBuy");
        return mAssetInfo;
    }

    /**
     * Uses the first list entry as the single chapter id, so [7, 8] gives 7; a null or empty list
     * gives -1.
     */
    public int getChapterId() {
        if (chapterIds != null && chapterIds.size() > 0) {
            return chapterIds.get(0);
        }
        return -1;
    }
}
