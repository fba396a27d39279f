/*
 * Builds share messages for the reader's share flow and hands them to the Share singleton. The
 * parse methods read JSON or Bundle payloads from web pages, comments and notes. They fill
 * MessageReq subclasses, falling back to defaults for empty text, cover or URL. Some of them then
 * start the share at once on the current Activity, while others return the message for the caller
 * to send. Picture files live in the cache directory, named by the hash code of their image URL,
 * so downloads and message image paths agree on one location. The static cachedImagePath is the
 * only state kept between calls.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.Random;

import org.json.JSONObject;

public final class ShareUtil {
    /**
     * Written by getSubscribeShareData with the cache path of the picture it downloads, then read
     * back in the same call. Being static, it is shared by every caller.
     */
    private static String cachedImagePath = "";
    /**
     * Keys for the share post body. PSOT_BODY_ID is also the key parserOldShare stores the book id
     * under.
     */
    public static final String PSOT_BODY_SIGN = "sign";
    public static final String PSOT_BODY_MSGTYPE = "type";
    public static final String PSOT_BODY_WAY = "way";
    public static final String PSOT_BODY_TIMESTAMP = "timestamp";
    public static final String PSOT_BODY_USERNAME = "user_name";
    public static final String PSOT_BODY_OPENUID = "open_uid";
    public static final String PSOT_BODY_ID = "id";
    public static final String PSOT_BODY_POS = "pos";
    public static final String PSOT_BODY_ATTRACT = "attr";
    public static final String TYPE_QQZONE = "qq_zone";
    public static final String TYPE_QQ = "qq";
    public static final String TYPE_WX = "weixin";
    public static final String TYPE_WXP = "weixin_friend";
    public static final String TYPE_SINA = "sina";
    public static final String TYPE_OTHER = "other";

    /**
     * Keys read from share data passed in from web pages, and keys describing an available share
     * channel.
     */
    public static final String WEB_TITLE = "title";
    public static final String WEB_SUMMARY = "summary";
    public static final String WEB_URL = "url";
    public static final String WEB_PICURL = "picUrl";
    public static final String WEB_TYPE = "type";
    public static final String WEB_POS = "pos";
    public static final String WEB_ATTRACT = "attract";
    public static final String WEB_ID = "id";
    public static final String WEB_SHARE_TYPE = "shareType";
    public static final String WEB_ISEDIT = "isEdit";
    public static final String WEB_SPEAKER = "Speaker";
    public static final String SHARE_TYPE_NAME = "name";
    public static final String SHARE_TYPE_ICONURL = "iconUrl";
    public static final String SHARE_TYPE_TYPE = "type";
    public static final String SHARE_TYPE_SORT = "sort";

    public static final String defaultWebSpeaker() {
        return "NONE";
    }

    /**
     * Matches the defaultWebSpeaker value ignoring case, so "none" also counts. An empty or null
     * speaker returns false rather than counting as the default.
     */
    public static final boolean isDefaultWebSpeaker(final String mSpeaker) {
        if (StringUtil.isEmpty(mSpeaker)) {
            return false;
        } else if ("NONE".equalsIgnoreCase(mSpeaker)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null item gives "". Any mType other than 27 or 26 is treated as a plain book.
     */
    public static String getBookType(BookItem bookItem) {
        String mBookType = "";
        if (bookItem != null) {
            // 27: album, 26: voice
            if (bookItem.mType == 27) {
                mBookType = ShareUtil.getTypeAlbum();
            } else if (bookItem.mType == 26) {
                mBookType = ShareUtil.getTypeVoice();
            } else {
                mBookType = ShareUtil.getTypeBook();
            }
        }
        return mBookType;
    }

    public static String getTypeBook() {
        return "book";
    }

    public static String getTypeAlbum() {
        return "daka";
    }

    public static String getTypeVoice() {
        return "yousheng";
    }

    public static String getTypeNote() {
        return "note";
    }

    public static String getTypeExp() {
        return "readexp";
    }

    public static String getTypeImage() {
        return "image";
    }

    // ////////////pos//////////////////////

    public static String getPosShelf() {
        return "bookshelf";
    }

    public static String getPosExp() {
        return "exp";
    }

    public static String getPosReadinglast() {
        return "readinglast";
    }

    public static String getPosReading() {
        return "reading";
    }

    public static String getPosReadingMenu() {
        return "readingmenu";
    }

    public static String getPosCloudnote() {
        return "cloudnote";
    }

    public static String getPosBookViewMenu() {
        return "bookviewmenu";
    }

    public static String getPosBookViewDrawMenu() {
        return "drawmenu";
    }

    public static String getPosCartoonMenu() {
        return "cartoon";
    }

    public static final String getDefualtCoverStore() {
        return "http://img.bookapp.example/i/l/jpg/200266/0000000.jpg";
    }

    public static final String getDefaultShareURL() {
        return URL.URL_PAGE_INDEX;
    }

    /**
     * Each call decodes the notification cover drawable again and rewrites the same fixed cache
     * file. An invalid bitmap or any exception returns "" instead of a path.
     */
    public static final String getDefaultCoverPath() {
        String defaultCoverPath = "";
        try {
            Bitmap bmp = BitmapFactory.decodeResource(APP.getResources(),
                    R.drawable.notification_cover);
            if (!BitmapUtil.isInvalid(bmp)) {
                defaultCoverPath = PATH.getCacheDir()
                        + "share_DefaultBitmap";
                BitmapUtil.saveBitmap(bmp, defaultCoverPath);
            }
        } catch (Exception e) {
            defaultCoverPath = "";
        }
        return defaultCoverPath;
    }

    /**
     * nextInt(49) yields 0..48, and dividing by 10 maps that onto indexes 0..4. For example, 37 /
     * 10 = 3. The array therefore needs at least five entries. Index 4 covers only 40..48, so it
     * comes up slightly less often than the others.
     */
    public static final String getDefault() {
        final String[] s = APP.getResources().getStringArray(R.array.sinaShareSentence);
        Random rand = new Random();
        final int randomNumber = rand.nextInt(49) / 10;
        return s[randomNumber];
    }

    /**
     * Channel indexes 0 to 5 map to share type names. Any other index leaves the result "".
     */
    public static final String getShareType(int _type) {
        String _shareType = "";
        switch (_type) {
            case 0:
                _shareType = "weixin";
                break;
            case 1:
                _shareType = "friend";
                break;
            case 2:
                _shareType = "qq";
                break;
            case 3:
                _shareType = "qzone";
                break;
            case 4:
                _shareType = "weibo";
                break;
            case 5:
                _shareType = "more";
                break;
        }
        return _shareType;
    }

    /**
     * An empty type, a null object or a missing "Data" object returns without sharing. Any
     * exception, including a failed put, is swallowed by the catch below and ends the method
     * silently.
     */
    public static final void parserOldShare(String type, JSONObject jobj) {
        if (StringUtil.isEmpty(type)) {
            return;
        }
        if (jobj == null) {
            return;
        }
        JSONObject Data = jobj.optJSONObject("Data");
        if (Data == null) {
            return;
        }
        MessageReq mMsg = null;
        try {
            if (type.equalsIgnoreCase("weiboshare")) {
                String content = Data.optString("content", "");
                String contenturl = Data.optString("contenturl", "");
                String sharetype = Data.optString("sharetype", "");
                String subt_type = "";
                // Only sharetype "1" or "2" gives a sub type. Any other value stores an empty
                // sub_type.
                if (sharetype.equals("1"))
                    subt_type = "sign";
                else if (sharetype.equals("2"))
                    subt_type = "dashi";

                MessageReqLink mMsgLink = new MessageReqLink("书城分享", content, content, "bookshop",
                        "activity", contenturl, "");
                JSONObject mJson = new JSONObject();
                mJson.put("sub_type", subt_type);
                mMsgLink.add(mJson.toString());
                mMsg = mMsgLink;
            } else if (type.equalsIgnoreCase("weixinshare")) {
                // An empty or non-numeric bid makes Integer.valueOf throw, which skips the share
                // entirely through the catch below.
                int bid = Integer.valueOf(Data.optString("bid", ""));
                String bname = Data.optString("bookName", "");
                String bauthor = Data.optString("bookAuthor", "");
                String coverurl = Data.optString("bookPicUrl", "");
                String contenturl = Data.optString("bookUrl", "");
                MessageReqBook mMsgBook = new MessageReqBook(bname, bname, bname, "bookshop",
                        "book", contenturl, coverurl, "");
                mMsgBook.mBookName = bname;
                mMsgBook.mAuthor = bauthor;
                JSONObject mJson = new JSONObject();
                mJson.put(ShareUtil.PSOT_BODY_ID, bid);
                mJson.put("version", "3.3_ed");
                mMsgBook.add(mJson.toString());
                mMsg = mMsgBook;
            }
            // Starts the share on the current Activity. A type other than the two handled above
            // reaches this call with mMsg still null.
            Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.NONE, mMsg,
                    new ShareCallback());
        } catch (Exception e) {
        }
    }

    /**
     * Only the "url" field is used, and the action argument is ignored. The share is posted to the
     * current handler, so nothing happens when there is no handler. The Activity is read when the
     * runnable runs, not when it is posted.
     */
    public static void parserNewShare(String action, JSONObject obj) {
        final String url = obj.optString("url", "");
        if (APP.getCurrHandler() != null) {
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = APP.getCurrActivity();
                    if (activity != null)
                        Share.getInstance().shareBook(activity, url, String.valueOf(""), null);
                }
            });
        }
    }

    public static void parseCommentShare(JSONObject json) {
        String bookName = json.optString("book_name", "");
        String bookId = json.optString("book_id", "");
        String author = json.optString("author", "");
        String imgurl = json.optString("book_pic_url", "");
        String bookurl = json.optString("book_url", "");
        String shortDesc = json.optString("short_desc", "");
        String recommendDesc = json.optString("long_desc", "");
        String recommendContent = json.optString("content", "");
        json.optString("recommend_lan", "");
        int voteNum = json.optInt("vote_num", 0);
        // Falls back from "content" to "long_desc", and then to the default recommend string. The
        // message text is therefore never empty.
        if (TextUtils.isEmpty(recommendContent)) {
            recommendContent = recommendDesc;
        }
        if (TextUtils.isEmpty(recommendContent)) {
            recommendContent = APP.getString(R.string.share_recommend_default);
        }
        JSONObject attract = json.optJSONObject("attract");
        // A payload missing attract or attr leaves these values empty. The values read here do
        // not reach the share call.
        String type = attract != null ? attract.optString("type", "") : "";
        String pos = attract != null ? attract.optString("pos", "") : "";
        JSONObject attr = attract != null ? attract.optJSONObject("attr") : null;
        String actionUrl = attr != null ? attr.optString("action", "") : "";
        int hasCode = imgurl.hashCode();
        String imagePath = PATH.getCacheDir() + hasCode;
        shareBookCommentPic(bookName, bookId, recommendContent, author, bookurl, imgurl, voteNum);
    }

    /**
     * Returns early when there is no current Activity. The icon path follows the same cache naming
     * as getSubscribeShareData's downloads. For example, a picture URL whose hashCode is 12345
     * maps to the cache directory plus "12345". This method only records that path and starts no
     * download.
     */
    public static void shareBookCommentPic(String bookName, final String bookId, String recommendContent,
                                           String author, String bookurl, String imgurl, int voteNum) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        int hasCode = imgurl.hashCode();
        String imagePath = PATH.getCacheDir() + hasCode;
        if (TextUtils.isEmpty(recommendContent)) {
            recommendContent = APP.getResources().getString(R.string.share_recommend_default);
        }
        MessageReqNote mMsg = new MessageReqNote("书评分享", "", recommendContent,
                ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        // Marks the message as a comment card and leaves the edit area visible.
        mMsg.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_COMMENT;
        mMsg.isHideEdit = false;
        mMsg.mBookName = bookName;
        mMsg.mBookId = bookId;
        mMsg.mAuthor = author;
        mMsg.mBookUrl = bookurl;
        mMsg.mImageURL = imgurl;
        mMsg.mIconPath = imagePath;
        mMsg.mVoteNum = voteNum;
        Share.getInstance().onShare(activity, ShareEnum.NOTE, mMsg, new ShareStatus());
    }

    /**
     * Wraps the digest's card title, recommend text, picture and share URL into an image message.
     * The view argument is unused, and a null digest gives null.
     */
    public static MessageReq getDigstShareData(DigestData mDigstData, View view) {
        if (mDigstData != null) {
            return new MessageReqImage(mDigstData.mCardTitle,
                    mDigstData.mCardRecLag, "", "", "",
                    mDigstData.mPic, mDigstData.mShareUrl);
        }
        return null;
    }

    /**
     * Returns a link message built from the web share JSON, or null for null data or an empty
     * "url". The picture download is asynchronous, so the message is returned before the file may
     * exist. The listener only hides the progress dialog and reports failure. The download still
     * starts even when the url is empty and null is returned.
     */
    public static MessageReq getSubscribeShareData(JSONObject data) {
        if (data == null) {
            return null;
        }
        String title = data.optString("title");
        String summary = data.optString("summary", "");
        String url = data.optString("url", "");
        String pictureURL = data.optString("picUrl", "");
        String type = data.optString("type", "");
        String pos = data.optString("pos", "");
        JSONObject attrObj = data.optJSONObject("attr");
        if (!StringUtil.isEmpty(pictureURL)) {
            int hasCode = pictureURL.hashCode();
            final String path = PATH.getCacheDir() + hasCode;
            ShareUtil.cachedImagePath = path;
            HttpChannel mHttpChannel = new HttpChannel();
            mHttpChannel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase task, int hppEventType, Object param) {
                    switch (hppEventType) {
                        // data finished
                        case 7:
                            // Completion with no file at the path is also reported as a failure.
                            APP.hideProgressDialog();
                            if (!FILE.isExist(path)) {
                                APP.showToast(R.string.share_fail);
                            }
                            break;
                        // request failed
                        case 0:
                            APP.hideProgressDialog();
                            APP.showToast(R.string.share_fail);
                            break;
                    }

                }
            });
            mHttpChannel.downloadFile(pictureURL, path);
        }


        MessageReqLink mMsgInfo = new MessageReqLink(title, summary, summary, pos, type, url, pictureURL);
        if (StringUtil.isEmpty(url)) {
            // An empty url cannot be shared, so the message is discarded after this toast.
            PluginRely.showToast("分享数据错误");
            mMsgInfo = null;
        } else {
            // This takes the static cached path stored above for this call's picture. When
            // pictureURL is empty no download was started, and the image path is left "".
            mMsgInfo.mImageURL = StringUtil.isEmpty(pictureURL) ? "" : ShareUtil.cachedImagePath;
            // The raw "attr" object is attached as a JSON string for the share post.
            if (attrObj != null) {
                mMsgInfo.add(attrObj.toString());
            }
        }
        return mMsgInfo;
    }

    /**
     * Builds a note message from Bundle keys, or returns null for null args. When a view is given,
     * its bitmap is saved as a PNG and used as the image. The file name uses the message's
     * hashCode, so separate calls get separate files.
     */
    public static MessageReqNote getReqFromBundle(View view, Bundle args) {
        MessageReqNote mMsg = null;
        if (args != null) {
            mMsg = new MessageReqNote();
            mMsg.mTitle = args.getString("Title");
            mMsg.mBookName = args.getString("BookName");
            mMsg.mBookId = args.getString("BookId");
            mMsg.mChapterId = args.getString("ChapterId");
            mMsg.mSummary = args.getString("Idea");
            mMsg.mContent = args.getString("Digest");
            mMsg.mAuthor = args.getString("Author");
            mMsg.mBookUrl = args.getString("BookUrl");
            mMsg.mIconPath = args.getString("ImagePath");
            mMsg.mVoteNum = args.getInt("VoteNum");
            mMsg.mNoteType = args.getInt("IdeaType");
            // t starts as the raw "Idea" text, before the summary is converted below.
            String t = mMsg.mSummary;
            // 书摘类型任然取的本地ideaSummary可能为空, 直接用mContent
            mMsg.mSummary = ZyEditorHelper.fromHtmlOnlyHandleEmot(t);
            // Content ends up as the converted idea text whenever the idea is non-empty. Only an
            // empty idea keeps the "Digest" text as content.
            if (StringUtil.isEmpty(t)) {
                t = mMsg.mContent;
            }
            mMsg.mContent = ZyEditorHelper.fromHtmlOnlyHandleEmot(t);
            if (view != null) {
                final String path = PATH.getCacheDir() + "screen_" + mMsg.hashCode() + ".png";
                Bitmap bmp = BitmapUtil.getViewBitmap(view);
                BitmapUtil.saveBitmap(bmp, path);
                mMsg.mImageURL = path;
            }
            // Without a book URL, a share link is built. With bookId "123" it becomes the share
            // base plus /share/123?shareUsr=<user>&isCode=1&logCa=share_show&p2=<P2>. An empty id
            // or "0" leaves just the share base URL.
            if (TextUtils.isEmpty(mMsg.mBookUrl)) {
                StringBuilder sb = new StringBuilder(URL.URL_SHARE_BASE);
                if (!TextUtils.isEmpty(mMsg.mBookId) && !mMsg.mBookId.equals("0")) {
                    sb.append("/share/").append(mMsg.mBookId)
                            .append("?shareUsr=").append(Account.getInstance().getUserName())
                            .append("&isCode=1")
                            .append("&logCa=share_show")
                            .append("&p2=").append(Device.P2);
                }
                mMsg.mBookUrl = sb.toString();
            }
        }
        return mMsg;
    }

    /**
     * Sends a GET for the share book info with the caller's query string appended.
     * URL.appendURLParam adds its parameters to the full URL. The result reaches only the given
     * listener, as this method returns nothing.
     */
    public static void fetchShareBookInfo(String param, HttpEventListener listener) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.reset();
        httpChannel.setEventListener(listener);
        String bodyString = URL.appendURLParam(URL.URL_SHARE_BOOK_INFO + "?" + param);
        httpChannel.get2(bodyString);
    }
}
