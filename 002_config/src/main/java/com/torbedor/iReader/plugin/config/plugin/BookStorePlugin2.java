/*
 * Routes chapter-tail and gift-ranking links to native screens of the second bookstore plugin.
 * match turns the URI path, or failing an exact path match the URL text and query, into a TYPE_
 * code, with 0 meaning no match; this only happens on host version codes from 730. getEntryName
 * and getExtra both map that code to the same short fragment name, returning null for any other
 * code. autoDownload returns true for this plugin.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;

public class BookStorePlugin2 extends Plugin {
    public static final String PLUGIN_GROUP = "pluginwebdiff_bookstore2";
    /**
     * Codes returned by match and switched on by getEntryName and getExtra; 0, returned for no
     * match, has no constant.
     */
    public static final int TYPE_CHAPTER_TAIL = 1;  //章节末尾
    public static final int TYPE_GIFT_RANK = 2;  //礼物排行榜
    public static final int TYPE_SEND_GIFT = 3;
    public static final int TYPE_SEND_GIFT_DIALOG = 4;
    public static final int TYPE_GIFT_RANK_FOR_SUBSCRIBE = 5;
    public static final int TYPE_GIFT_RANK_USER = 6;
    public static final int TYPE_GIFT_RANK_BOOK = 7;

    /**
     * Short fragment names returned as both entry name and extra.
     */
    public static final String CHAPTER_TAIL_FRAGMENT = "ChapterTailFragment";
    public static final String GIFT_RANK_FRAGMENT = "GiftRankFragment";

    public static final String GIFT_RANK_FRAGMENT_FOR_SUBSCRIBE ="SendGiftRankFragment";
    public static final String GIFT_SUMMAY_RANK_FRAGMENT = "SummaryRankFragment";
    public static final String SEND_GIFT_FRAGMENT = "SendGiftFragment";
    public static final String SEND_GIFT_DIALOG_FRAGMENT = "SendGiftDialogFragment";
    /**
     * Full class paths compared exactly against the URI path once its first character is dropped.
     */
    public static final String FULL_PATH_CHAPTER_TAIL_FRAGMENT = "com.torbedor.bookstore.ui.fragment.ChapterTailFragment";
    public static final String FULL_PATH_CHAPTER_TAIL_FRAGMENT2 = "com.torbedor.bookstore2.ui.fragment.ChapterTailFragment";
    public static final String FULL_PATH_GIFT_RANK_FRAGMENT = "com.torbedor.bookstore.ui.fragment.GiftRankFragment";
    public static final String FULL_PATH_GIFT_RANK_FRAGMENT2 = "com.torbedor.bookstore2.ui.fragment.GiftRankFragment";

    public static final String FULL_PATH_SEND_GIFT_FRAGMENT = "com.torbedor.bookstore2.ui.fragment.SendGiftFragment";
    public static final String FULL_PATH_SEND_GIFT_DIALOG_FRAGMENT = "com.torbedor.bookstore2.ui.fragment.SendGiftDialogFragment";
    public static final String FULL_PATH_GIFT_RANK_FRAGMENT_FOR_SUBSCRIBE ="com.torbedor.bookstore2.ui.fragment.GiftRankFragment";

    @Override
    public String getName() {
        return PLUGIN_GROUP;
    }

    @Override
    public boolean autoDownload() {
        return true;
    }

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        int entryIntent = 0;
        // On hosts below 730 every URI returns 0.
        if (com.torbedor.iReader.plugin.config.PluginConfig.getVersionCode() >= 730) {
            String path = uri.getPath();
            // Drops the first character, for example turning
            // "/com.torbedor.bookstore2.ui.fragment.SendGiftFragment" into the full path that
            // yields TYPE_SEND_GIFT.
            if(path!=null&&path.length()>0){
                //去掉前面的分隔符
                path =  path.substring(1,path.length());
            }
            // The chapter tail also matches on its short name anywhere in the path; every other
            // type needs an exact full path.
            if (path.contains(CHAPTER_TAIL_FRAGMENT)||path.equals(FULL_PATH_CHAPTER_TAIL_FRAGMENT)||path.equals(FULL_PATH_CHAPTER_TAIL_FRAGMENT2)) {//章节末尾
                entryIntent = TYPE_CHAPTER_TAIL;
            } else if(path.equals(FULL_PATH_GIFT_RANK_FRAGMENT)||path.equals(FULL_PATH_GIFT_RANK_FRAGMENT2)) {//礼物榜单
                entryIntent = TYPE_GIFT_RANK;
            }else if (path.equals(FULL_PATH_SEND_GIFT_FRAGMENT)) {
                entryIntent = TYPE_SEND_GIFT;
            } else if (path.equals(FULL_PATH_SEND_GIFT_DIALOG_FRAGMENT)) {
                entryIntent = TYPE_SEND_GIFT_DIALOG;
            } else if (path.equals(FULL_PATH_GIFT_RANK_FRAGMENT_FOR_SUBSCRIBE)) {
                entryIntent = TYPE_GIFT_RANK_FOR_SUBSCRIBE;
            }else {
                // With no path match, the URL text decides. Gift rank pages are tried first, then
                // total-rank pages on hosts from 750 whose giftRankId is user or book. A URL
                // carrying the fake send-gift-rank parameter is kept out of the total-rank route.
                if (!TextUtils.isEmpty(url)) {
                    if(foundGiftRank(url, uri)) {
                        entryIntent = TYPE_GIFT_RANK;
                    } else if (PluginConfig.getVersionCode() >= 750
                            && url.contains("client=giftTotalRank")
                            && !url.contains("&android_fake_param_send_gift_rank=true")) {
                        String rankId = uri.getQueryParameter("giftRankId");
                        if (!TextUtils.isEmpty(rankId)) {
                            // Any other giftRankId value leaves the code at 0.
                            if (rankId.equals("user")) {
                                entryIntent = TYPE_GIFT_RANK_USER;
                            } else if (rankId.equals("book")) {
                                entryIntent = TYPE_GIFT_RANK_BOOK;
                            }
                        }
                    }
                }
            }
        }
        return entryIntent;
    }

    /**
     * True for subscribe gift-rank URLs, or for chapter-tail URLs whose act is giftRank. For
     * example, .../zybk/detail/chapterTail?act=giftRank gives true, while act=catalog gives false.
     */
    private boolean foundGiftRank(String u, Uri uri) {
        boolean found = false;
        boolean subscribeFount = u.contains("zybk/subscribe/giftRank");

        boolean chapterTailFount = u.contains("/zybk/detail/chapterTail");
        if(chapterTailFount) {
            String act = uri.getQueryParameter("act");
            if(!TextUtils.isEmpty(act) && act.equals("giftRank")) {
                found = true;
            }
        }

        if(subscribeFount) {
            found = true;
        }
        return found;
    }

    /**
     * User and book total ranks share one summary fragment, and a code with no case leaves key
     * null.
     */
    @Override
    protected String getEntryName(String url, Uri uri, int intent) {
        String key = null;

        switch (intent) {
            case TYPE_CHAPTER_TAIL:
                key = CHAPTER_TAIL_FRAGMENT;
                break;

            case TYPE_GIFT_RANK:
                key = GIFT_RANK_FRAGMENT;
                break;

            case TYPE_GIFT_RANK_USER:
            case TYPE_GIFT_RANK_BOOK:
                key = GIFT_SUMMAY_RANK_FRAGMENT;
                break;

            case TYPE_GIFT_RANK_FOR_SUBSCRIBE:
                key = GIFT_RANK_FRAGMENT_FOR_SUBSCRIBE;
                break;
            case TYPE_SEND_GIFT:
                key = SEND_GIFT_FRAGMENT;
                break;

            case TYPE_SEND_GIFT_DIALOG:
                key = SEND_GIFT_DIALOG_FRAGMENT;
                break;

                default:
        }
        return key;
    }

    /**
     * Returns the same name getEntryName gives for each code, so the extra carries only the
     * fragment name, or null for an unknown code.
     */
    @Override
    protected String getExtra(String url, Uri uri, int intent) {

        String extra = null;
        switch (intent) {
            case TYPE_CHAPTER_TAIL:
                extra = CHAPTER_TAIL_FRAGMENT;
                break;

            case TYPE_GIFT_RANK:
                extra = GIFT_RANK_FRAGMENT;
                break;

            case TYPE_GIFT_RANK_USER:
            case TYPE_GIFT_RANK_BOOK:
                extra = GIFT_SUMMAY_RANK_FRAGMENT;
                break;

            case TYPE_GIFT_RANK_FOR_SUBSCRIBE:
                extra =  GIFT_RANK_FRAGMENT_FOR_SUBSCRIBE;
                break;

            case TYPE_SEND_GIFT:
                extra = SEND_GIFT_FRAGMENT;
                break;

            case TYPE_SEND_GIFT_DIALOG:
                extra = SEND_GIFT_DIALOG_FRAGMENT;
                break;

                default:
        }
        return extra;
    }
}
