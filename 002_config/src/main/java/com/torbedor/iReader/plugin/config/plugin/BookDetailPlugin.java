/*
 * Maps book detail, user space and comment editor web URLs onto pages of the book detail plugin.
 * match returns type 1, 2 or 3 and, for type 3, records in a field which editor entrance matched.
 * getEntryName, getExtra and getBundle then act on that type. getBundle reads the recorded
 * entrance, so it relies on match having run first for the same URL.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;

import org.json.JSONObject;

/**
 * 书籍插件
 *
 */
public class BookDetailPlugin extends Plugin {
    private static final String PLUGIN_BOOKDETAIL = "pluginwebdiff_bookdetail";

    // 评论入口标志
    private static final String KEY_ENTRANCE_FROM = "supportEntrance";
    private static final String KEY_INPUT_MAX_COUNT = "maxCount";
    private static final String KEY_FROM_TYPE = "fromType";
    private static final String LUNCH_NEW_ACTIVITY = "newActivity";
    private static final int ENTRANCE_BANLI_COMMENT = 7;
    private static final int ENTRANCE_BOOK_COMMENT = 8;
    private static final int ENTRANCE_COMMENT_AUTHOR_TALK = 98;

    private static final int FROM_TYPE_PERSONAL = 3;

    /**
     * Entrance code from the last editor check in match, or -1 when none was found. The single
     * registered instance shares it across all calls.
     */
    private int mCurEntranceEditor = -1;

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        int result = 0;

        if (foundBookDetail(url, uri)) {
            result = 1;
        } else if (foundPersonal(url, uri)) {
            result = 2;
        } else if (PluginConfig.getVersionCode() >= 740 && (mCurEntranceEditor = foundEditor(url)) != -1) {
            result = 3;
        }

        return result;
    }

    @Override
    public String getName() {
        return PLUGIN_BOOKDETAIL;
    }

    @Override
    protected String getExtra(String url, Uri uri, int type) {
        JSONObject extra;
        switch (type) {
            case 2: {
                extra = new JSONObject();
                try {
                    String userName = uri.getQueryParameter("un");
                    extra.put("userName", userName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The type 2 extra is a JSON object such as {"userName":"abc"}, built from the un
                // query value.
                return extra.toString();
            }
            default: {
                return null;
            }
        }
    }

    @Override
    protected String getEntryName(String url, Uri uri, int type) {
        String name;
        switch (type) {
            case 1:
                name = "BookDetailFragment";
                break;
            case 2:
               name = "PersonalFragment";
                break;
            case 3: {
                name = "BookCommentFragmentNew";
            }
                break;
            default:
                name = null;
                break;
        }

        return name;
    }

    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int type) {
        // A missing bundle is replaced with a new one, so the type 3 values can always be stored
        // and returned.
        if (null == bundle) {
            bundle = new Bundle();
        }
        switch (type) {
            case 3: {
                bundle.putInt(KEY_ENTRANCE_FROM, mCurEntranceEditor);
                //书评编辑的时候 charge fromType
                if (isBookComment()) {
                    bundle.putInt(KEY_FROM_TYPE, FROM_TYPE_PERSONAL);
                }
                // The limit depends on the entrance. A Book_Comments.Comments URL gives entrance
                // 8, fromType 3 and maxCount 500. SelfPub.AddComment gives 2000, and author talk
                // gives 150.
                int maxCount;
                if (isBanliComment()) {
                    maxCount = 2000;
                } else if (isBookComment()) {
                    maxCount = 500;
                } else {
                    maxCount = 150;
                }
                bundle.putInt(KEY_INPUT_MAX_COUNT, maxCount);
                bundle.putBoolean(LUNCH_NEW_ACTIVITY, true);
            }
            break;
            default: {
            }
        }
        return bundle;
    }

    private boolean isBookComment() {
        return mCurEntranceEditor == ENTRANCE_BOOK_COMMENT;
    }

    private boolean isBanliComment() {
        return mCurEntranceEditor == ENTRANCE_BANLI_COMMENT;
    }

    private boolean foundBookDetail(String url, Uri uri) {
        boolean result = false;

        if (url.contains("book.php") && url.contains("key=17B")) {
            result = true;
        }

        if (result) {
            String key = uri.getQueryParameter("key");
            // The book id is whatever follows the first 17B in the key value, e.g. key=17B12345
            // gives 12345. An empty id or the text NULL rejects the match.
            String bookId = key.substring(key.indexOf("17B") + 3);
            if (TextUtils.isEmpty(bookId) || "NULL".equalsIgnoreCase(bookId)) {
                result = false;
            }
        }

        return result;
    }

    private boolean foundPersonal(String url, Uri uri) {
        String userName = uri.getQueryParameter("un");
        // Matches only on host versions from 630 up to, but not including, 720, and only with a
        // non-empty un value.
        return url.contains("ca=User_Space.Index") && !TextUtils.isEmpty(userName)
                && PluginConfig.getVersionCode() >= 630 && PluginConfig.getVersionCode() < 720;
    }

    private int foundEditor(String url) {
        // The markers are checked in this order, so a URL containing several of them gets the
        // first one's entrance.
        if (url.contains("ca=SelfPub.AddComment")) {
            return ENTRANCE_BANLI_COMMENT;
        }
        if (url.contains("ca=Book_Comments.Comments")) {
            return ENTRANCE_BOOK_COMMENT;
        }
        if (url.contains("hybrid/author/addtalk?")) {
            return ENTRANCE_COMMENT_AUTHOR_TALK;
        }
        return -1;
    }
}
