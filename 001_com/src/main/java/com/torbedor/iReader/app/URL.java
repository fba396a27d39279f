/*
 * Defines every request address as a string fixed when the class is first initialized from
 * AppSettings.host, and builds the query part that goes on them. appendURLParam and
 * appendURLParamNoSign pick a separator from how the address ends. They then add the device
 * parameters, the account parameters and, when signing, a millisecond timestamp and the
 * percent-encoded account sign. toConversion sorts the query pairs so that two builds of the same
 * request compare equal. Each constant ends in '?', in a parameter name with '=', in a bare path,
 * or as a %s template, and that ending decides what a caller appends before the parameters.
 */
package com.torbedor.iReader.app;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Server addresses and request URL building. Every base below is built on AppSettings.host, the
 * one server setting (saved debug host, else system property "ireader.host", else
 * http://127.0.0.1:8480 on this machine); no address here names an outside host.
 */
public class URL {

    /**
     * Copied once at class initialization, and every constant below is concatenated from this
     * value at that moment, so they keep it for the life of the process even if the saved debug
     * host changes later.
     */
    public static final String URL_BASE_PHP = AppSettings.host;
    /**
     * Account calls use this prefix: all URL_ACCOUNT_ constants, URL_AUTO_REGISTER,
     * URL_UNBIND_PAGE and URL_USER_INFO, while URL_ONLINE_ACCOUNT stays on the plain base.
     */
    public static final String URL_UC_BASE = URL_BASE_PHP + "/uc";
    /**
     * This is the same string as URL_UC_BASE, so both names reach one address.
     */
    public static final String URL_UC_HTTPS_BASE = URL_UC_BASE;
    public static final String URL_BASE_CPS = URL_BASE_PHP + "/cps";
    public static final String URL_SHARE_BASE = URL_BASE_PHP + "/share";

    /**
     * Set by the reader before it hands over to the online page; WebFragment loads it once and
     * clears it.
     */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";

    /**
     * A constant ending in "?" gets no separator from getAppendURLParams, so it can go straight to
     * appendURLParam. A caller that adds its own pairs first ends them with a value, e.g.
     * BARCODE_URL + "c=1", which then gets "&" before the device part.
     */
    public static final String BARCODE_URL = URL_BASE_PHP + "/api/barcode?";
    public static final String BOOK_CHAP_DOWNLOAD_URL = URL_BASE_PHP + "/api/book_chap_download?";
    public static final String BOOK_CHAP_DOWNLOAD_URL_TMP = URL_BASE_PHP + "/api/book_chap_download_url_tmp?";
    public static final String EYES_PROTECT_INTRODUCTION_URL = URL_BASE_PHP + "/api/eyes_protect_introduction?";
    public static final String PUSH_CID_BIND_URL = URL_BASE_PHP + "/api/push_cid_bind";
    /**
     * Account addresses share the "/uc/api/" path on the same host; for example, this one is
     * <host>/uc/api/account_auth?.
     */
    public static final String URL_ACCOUNT_AUTH = URL_UC_BASE + "/api/account_auth?";
    public static final String URL_ACCOUNT_AUTHCODE_LOGIN = URL_UC_BASE + "/api/account_authcode_login?";
    public static final String URL_ACCOUNT_AUTHOPEN_CODE = URL_UC_BASE + "/api/account_authopen_code?";
    public static final String URL_ACCOUNT_AUTHOPEN_TOKEN = URL_UC_BASE + "/api/account_authopen_token?";
    public static final String URL_ACCOUNT_AUTH_CODE = URL_UC_BASE + "/api/account_auth_code?";
    public static final String URL_ACCOUNT_PASSWORD_REST = URL_UC_BASE + "/api/account_password_rest?";
    public static final String URL_ACCOUNT_PCODE_GET = URL_UC_BASE + "/api/account_pcode_get?";
    public static final String URL_ACCOUNT_PHONENUM_LOGIN = URL_UC_BASE + "/api/account_phonenum_login?";
    public static final String URL_ACCOUNT_PLATFORM_LOGIN = URL_UC_BASE + "/api/account_platform_login?";
    public static final String URL_ACCOUNT_PWD_CHANGE_PWD = URL_UC_BASE + "/api/account_pwd_change_pwd?";
    public static final String URL_ACCOUNT_PWD_CHANGE_SID = URL_UC_BASE + "/api/account_pwd_change_sid?";
    public static final String URL_ACCOUNT_PWD_LOGIN = URL_UC_BASE + "/api/account_pwd_login?";
    public static final String URL_ACCOUNT_QR_LOGIN = URL_UC_BASE + "/api/account_qr_login?";
    public static final String URL_ACCOUNT_REGIST = URL_UC_BASE + "/api/account_regist?";
    public static final String URL_ACCOUNT_SMS_LOGIN = URL_UC_BASE + "/api/account_sms_login?";
    public static final String URL_ACCOUNT_TASK_REPORT = URL_UC_BASE + "/api/account_task_report?";
    public static final String URL_ACCOUNT_USER_INFO = URL_UC_BASE + "/api/account_user_info?";
    public static final String URL_ACCOUNT_ZYEID = URL_UC_BASE + "/api/account_zyeid?";
    public static final String URL_APKREPORT_DOWNLOAD_INFO = URL_BASE_PHP + "/api/apkreport_download_info?";
    public static final String URL_AUTO_REGISTER = URL_UC_BASE + "/api/auto_register?";
    public static final String URL_AVATAR_FRAME = URL_BASE_PHP + "/api/avatar_frame?";
    public static final String URL_AVATAR_FRAME_INDEX = URL_BASE_PHP + "/api/avatar_frame_index?";
    public static final String URL_BACKUP = URL_BASE_PHP + "/api/backup?";
    public static final String URL_BEHAVIOR_UPLOAD = URL_BASE_PHP + "/api/behavior_upload?";
    public static final String URL_BKSHELF_RECOMMEND_STATE = URL_BASE_PHP + "/api/bkshelf_recommend_state?";
    public static final String URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/api/booklist_add_booklist_to_collect?";
    public static final String URL_BOOKLIST_CHANNEL = URL_BASE_PHP + "/api/booklist_channel?";
    public static final String URL_BOOKLIST_CHANNEL_MORE = URL_BASE_PHP + "/api/booklist_channel_more?";
    public static final String URL_BOOKLIST_COLLECT_LIST = URL_BASE_PHP + "/api/booklist_collect_list?";
    public static final String URL_BOOKLIST_DELETE_BOOK = URL_BASE_PHP + "/api/booklist_delete_book?";
    public static final String URL_BOOKLIST_DELETE_COLLECT = URL_BASE_PHP + "/api/booklist_delete_collect?";
    public static final String URL_BOOKLIST_DELETE_MY = URL_BASE_PHP + "/api/booklist_delete_my?";
    public static final String URL_BOOKLIST_DETAIL_PHP = URL_BASE_PHP + "/api/booklist_detail_php?";
    public static final String URL_BOOKLIST_DO_LIKE = URL_BASE_PHP + "/api/booklist_do_like?";
    /**
     * These three end in "isbn=", so the ISBN is concatenated first. appendURLParam then finds a
     * '?' and no trailing '?' or '&', and adds '&', giving isbn=<value>&<device part>.
     */
    public static final String URL_BOOKLIST_ISBN_BOOK0 = URL_BASE_PHP + "/api/booklist_isbn_book0?isbn=";
    public static final String URL_BOOKLIST_ISBN_BOOK1 = URL_BASE_PHP + "/api/booklist_isbn_book1?isbn=";
    public static final String URL_BOOKLIST_ISBN_BOOK2 = URL_BASE_PHP + "/api/booklist_isbn_book2?isbn=";
    /**
     * This ends in "id=", so append the id before the parameters, or the query carries "id=&" with
     * an empty id.
     */
    public static final String URL_BOOKLIST_MANY_BOOK_SHARE = URL_BASE_PHP + "/api/booklist_many_book_share?id=";
    public static final String URL_BOOKLIST_MY_LIST = URL_BASE_PHP + "/api/booklist_my_list?";
    public static final String URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/api/booklist_remove_booklist_to_collect?";
    public static final String URL_BOOKLIST_REPLENISH2_DETELE = URL_BASE_PHP + "/api/booklist_replenish2_detele?";
    public static final String URL_BOOKLIST_REPLENISH2_DOLIKE = URL_BASE_PHP + "/api/booklist_replenish2_dolike?";
    public static final String URL_BOOKLIST_REPLENISH2_MORE = URL_BASE_PHP + "/api/booklist_replenish2_more?";
    public static final String URL_BOOKLIST_REPLENISH_MORE = URL_BASE_PHP + "/api/booklist_replenish_more?";
    public static final String URL_BOOKLIST_SEARCH_TAG = URL_BASE_PHP + "/api/booklist_search_tag?";
    public static final String URL_BOOKLIST_SHARE = URL_BASE_PHP + "/api/booklist_share?id=";
    public static final String URL_BOOKLIST_TAG_MORE = URL_BASE_PHP + "/api/booklist_tag_more?";
    public static final String URL_BOOKLIST_UPDATE_INFO = URL_BASE_PHP + "/api/booklist_update_info?";
    public static final String URL_BOOKSHELF_DIGEST_LIST = URL_BASE_PHP + "/api/bookshelf_digest_list?";
    public static final String URL_BOOKSHELF_DIGEST_READTIME = URL_BASE_PHP + "/api/bookshelf_digest_readtime?";
    public static final String URL_BOOKSHELF_DOWNLOAD = URL_BASE_PHP + "/api/bookshelf_download?";
    /**
     * The bid= constants take the book id concatenated directly, in the same order: the id first,
     * then appendURLParam.
     */
    public static final String URL_BOOKSHELF_DOWNLOAD_BOOK = URL_BASE_PHP + "/api/bookshelf_download_book?bid=";
    public static final String URL_BOOKSHELF_SEND_BOOK = URL_BASE_PHP + "/api/bookshelf_send_book?";
    public static final String URL_BOOKSHELF_UPLOAD = URL_BASE_PHP + "/api/bookshelf_upload?";
    public static final String URL_BOOK_BBS = URL_BASE_PHP + "/api/book_bbs?bid=";
    public static final String URL_BOOK_DETAIL = URL_BASE_PHP + "/api/book_detail?";
    public static final String URL_BOOK_FREETIME = URL_BASE_PHP + "/api/book_freetime?";
    /**
     * URL_BOOK_ONLINE_DETAIL takes "bid=" while its numbered variants take "id="; either way the
     * value goes on before the parameters.
     */
    public static final String URL_BOOK_ONLINE_DETAIL = URL_BASE_PHP + "/api/book_online_detail?bid=";
    public static final String URL_BOOK_ONLINE_DETAIL0 = URL_BASE_PHP + "/api/book_online_detail0?id=";
    public static final String URL_BOOK_ONLINE_DETAIL1 = URL_BASE_PHP + "/api/book_online_detail1?id=";
    public static final String URL_BOOK_ONLINE_DETAIL2 = URL_BASE_PHP + "/api/book_online_detail2?id=";
    public static final String URL_BOOK_ONLINE_DETAIL3 = URL_BASE_PHP + "/api/book_online_detail3?id=";
    public static final String URL_BOOK_REPORT = URL_BASE_PHP + "/api/book_report?";
    public static final String URL_BOOK_REWARD = URL_BASE_PHP + "/api/book_reward?bid=";
    /**
     * With no '?' at all, getAppendURLParams starts its part with '?', as it does for URL_VERSION,
     * URL_CLIENT_PLUGIN and the two cloud book list constants.
     */
    public static final String URL_BUTTONINFO = URL_BASE_PHP + "/api/buttoninfo";
    public static final String URL_CALENDAR = URL_BASE_PHP + "/api/calendar?";
    public static final String URL_CARTOON_ASSET = URL_BASE_PHP + "/api/cartoon_asset?";
    public static final String URL_CARTOON_CHAPLIST_UPDATE = URL_BASE_PHP + "/api/cartoon_chaplist_update?";
    public static final String URL_CARTOON_DANMU = URL_BASE_PHP + "/api/cartoon_danmu?";
    public static final String URL_CARTOON_DANMU_COUNT = URL_BASE_PHP + "/api/cartoon_danmu_count?";
    public static final String URL_CARTOON_DANMU_PUBLISH = URL_BASE_PHP + "/api/cartoon_danmu_publish?";
    public static final String URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/api/change_update_notify?";
    public static final String URL_CHANNEL_NAV = URL_BASE_PHP + "/api/channel_nav?";
    public static final String URL_CHAPTER_UPDATE = URL_BASE_PHP + "/api/chapter_update?";
    public static final String URL_CHAP_ADVERTISE = URL_BASE_PHP + "/api/chap_advertise?";
    public static final String URL_CHAP_FEE = URL_BASE_PHP + "/api/chap_fee?bid=";
    public static final String URL_CHAP_GIFT = URL_BASE_PHP + "/api/chap_gift?";
    public static final String URL_CHAP_LIST_NEW = URL_BASE_PHP + "/api/chap_list_new?";
    /**
     * Unlike URL_CHAP_ADVERTISE, this has no trailing '?', so the appended part starts with '?'
     * itself, and pairs added here by hand need a '?' first.
     */
    public static final String URL_CHAP_PAGE_ADVERTISE = URL_BASE_PHP + "/api/chap_page_advertise";
    public static final String URL_CHAP_VOTE = URL_BASE_PHP + "/api/chap_vote?";
    public static final String URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/api/circle_recent_count?";
    public static final String URL_CLIENT_PLUGIN = URL_BASE_PHP + "/api/client_plugin";
    public static final String URL_CLOUDBOOKLIST = URL_BASE_PHP + "/api/cloudbooklist";
    public static final String URL_CLOUDBOOKLIST_ALL = URL_BASE_PHP + "/api/cloudbooklist_all";
    public static final String URL_CLOUD_DEL = URL_BASE_PHP + "/api/cloud_del?";
    public static final String URL_CLOUD_DELBOOK = URL_BASE_PHP + "/api/cloud_delbook?";
    public static final String URL_CLOUD_DELRESERVE = URL_BASE_PHP + "/api/cloud_delreserve?";
    public static final String URL_CLOUD_MY_NOTEBOOK = URL_BASE_PHP + "/api/cloud_my_notebook?";
    public static final String URL_CLOUD_NOTEBOOK = URL_BASE_PHP + "/api/cloud_notebook?";
    public static final String URL_CLOUD_NOTEBOOK_DEL = URL_BASE_PHP + "/api/cloud_notebook_del?";
    public static final String URL_CLOUD_RESERVE = URL_BASE_PHP + "/api/cloud_reserve?";
    public static final String URL_COMMENT_DETAIL = URL_BASE_PHP + "/api/comment_detail?";
    public static final String URL_COMMENT_DETAIL_REPLY = URL_BASE_PHP + "/api/comment_detail_reply?";
    public static final String URL_COMMENT_DO_DETELE = URL_BASE_PHP + "/api/comment_do_detele?";
    public static final String URL_COMMENT_DO_LIKE = URL_BASE_PHP + "/api/comment_do_like?";
    public static final String URL_COMMENT_LIST = URL_BASE_PHP + "/api/comment_list?";
    public static final String URL_COMMENT_SUBMIT_REPLY = URL_BASE_PHP + "/api/comment_submit_reply?";
    public static final String URL_COVER_DOWNLOAD = URL_BASE_PHP + "/api/cover_download?bid=";
    public static final String URL_CPS_BOOK_RECOMEND = URL_BASE_PHP + "/api/cps_book_recomend?";
    public static final String URL_CREATE_SUPPOSITIONAL_BOOKLIST = URL_BASE_PHP + "/api/create_suppositional_booklist?";
    public static final String URL_DRM_CHAP_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_chap_token_download?";
    public static final String URL_DRM_PACK_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_pack_token_download?";
    public static final String URL_DRM_TIMESTAMP = URL_BASE_PHP + "/api/drm_timestamp?";
    public static final String URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL_BASE_PHP + "/api/drm_token_cartoon_download?";
    public static final String URL_DRM_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_token_download?";
    public static final String URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/api/ebk3_key_download?bid=";
    public static final String URL_EDITOR_EMOT = URL_BASE_PHP + "/api/editor_emot?";
    /**
     * The four emot and image-upload constants end in a parameter name, so their id or list goes
     * right after them.
     */
    public static final String URL_EDITOR_EMOT_ASSET = URL_BASE_PHP + "/api/editor_emot_asset?packIds=";
    public static final String URL_EDITOR_EMOT_IMG = URL_BASE_PHP + "/api/editor_emot_img?emotId=";
    public static final String URL_EDITOR_EMOT_ORDER = URL_BASE_PHP + "/api/editor_emot_order?packId=";
    public static final String URL_EDITOR_IMG_UPLOAD = URL_BASE_PHP + "/api/editor_img_upload?circleId=";
    public static final String URL_EDITOR_REPLY = URL_BASE_PHP + "/api/editor_reply?";
    public static final String URL_EDITOR_TOPIC_AUTH = URL_BASE_PHP + "/api/editor_topic_auth?";
    public static final String URL_EPUB_HEADER_DOWNLOAD = URL_BASE_PHP + "/api/epub_header_download?bid=";
    public static final String URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_PHP + "/api/epub_pub_res_download?";
    public static final String URL_EPUB_ZIP_DOWNLOAD = URL_BASE_PHP + "/api/epub_zip_download?bid=";
    public static final String URL_EXIST_ASSET_BOOK = URL_BASE_PHP + "/api/exist_asset_book?";
    public static final String URL_EXP_DOWN = URL_BASE_PHP + "/api/exp_down?";
    public static final String URL_EXP_UPLOAD = URL_BASE_PHP + "/api/exp_upload?";
    public static final String URL_FILE_DOWNLOAD_LIST = URL_BASE_PHP + "/api/file_download_list?";
    public static final String URL_FIND_ERROR = URL_BASE_PHP + "/api/find_error?";
    /**
     * This is a bare path, so the parameter part brings its own '?'.
     */
    public static final String URL_GET_BOOK_CLASSFY_V5400 = URL_BASE_PHP + "/api/get_book_classfy_v5400";
    public static final String URL_GET_BOOK_INFO = URL_BASE_PHP + "/api/get_book_info?";
    public static final String URL_GET_CHAP_VOTE_COUNT = URL_BASE_PHP + "/api/get_chap_vote_count?";
    public static final String URL_GET_DOWN_ONE_BOOK_INFO = URL_BASE_PHP + "/api/get_down_one_book_info?bid=";
    public static final String URL_GET_MSG_NUM_NEW = URL_BASE_PHP + "/api/get_msg_num_new?";
    public static final String URL_GET_SEARCH_KEYS = URL_BASE_PHP + "/api/get_search_keys?";
    public static final String URL_GET_SELECTED_CLASSFY_V7800 = URL_BASE_PHP + "/api/get_selected_classfy_v7800?";
    public static final String URL_GET_UPDATE_NOTIFY = URL_BASE_PHP + "/api/get_update_notify?";
    public static final String URL_GLOBAL_DIALOG = URL_BASE_PHP + "/api/global_dialog?";
    public static final String URL_HEADER_DOWNLOAD = URL_BASE_PHP + "/api/header_download?bid=";
    public static final String URL_HELPER_CENTER = URL_BASE_PHP + "/api/helper_center?";
    public static final String URL_IDEA_LIST_PARAGRAPH_V720 = URL_BASE_PHP + "/api/idea_list_paragraph_v720?";
    public static final String URL_IDEA_LIST_PERCENT = URL_BASE_PHP + "/api/idea_list_percent?";
    /**
     * This is a format template, so fill the %s slots with String.format before appending
     * parameters. The sign is percent-encoded by Uri.encode, and its % escapes would be read as
     * format specifiers if the string were formatted afterwards. The template already has '?' and
     * pairs, so the appended part starts with '&'.
     */
    public static final String URL_IDEA_NOTE_LIST = URL_BASE_PHP + "/api/idea_note_list?bid=%s&cid=%s&groupId=%s";
    public static final String URL_IDEA_NUM_PARAGRAPH = URL_BASE_PHP + "/api/idea_num_paragraph?";
    public static final String URL_IDEA_NUM_PERCENT = URL_BASE_PHP + "/api/idea_num_percent?";
    /**
     * Four %s slots, filled in the order topicId, cycleId, bid, unique; the same rule as for
     * URL_IDEA_NOTE_LIST applies.
     */
    public static final String URL_IDEA_OTHER_DETAIL = URL_BASE_PHP + "/api/idea_other_detail?topicId=%s&cycleId=%s&bid=%s&unique=%s";
    /**
     * Two slots, bid then unique, formatted before the parameters are appended.
     */
    public static final String URL_IDEA_OWNER_DETAIL = URL_BASE_PHP + "/api/idea_owner_detail?bid=%s&unique=%s";
    public static final String URL_INIT_MSG_TASK = URL_BASE_PHP + "/api/init_msg_task?";
    public static final String URL_LOG_AGENT = URL_BASE_PHP + "/api/log_agent?";
    public static final String URL_MAGAZINE_BOOK_RECOMEND = URL_BASE_PHP + "/api/magazine_book_recomend?";
    public static final String URL_MARKET = URL_BASE_PHP + "/api/market?";
    public static final String URL_MORE_BOOK = URL_BASE_PHP + "/api/more_book?bid=";
    public static final String URL_MY_FEEDBACK = URL_BASE_PHP + "/api/my_feedback?";
    public static final String URL_MY_FINDBOOK = URL_BASE_PHP + "/api/my_findbook?";
    public static final String URL_NOCKET_TOKEN = URL_BASE_PHP + "/api/nocket_token?";
    public static final String URL_NOTIFY_PUSH_CLICK = URL_BASE_PHP + "/api/notify_push_click?";
    public static final String URL_ONLINE_ACCOUNT = URL_BASE_PHP + "/api/online_account?";
    public static final String URL_ONLINE_CATEGORY = URL_BASE_PHP + "/api/online_category?";
    public static final String URL_ONLINE_HOMEPAGE = URL_BASE_PHP + "/api/online_homepage?";
    /**
     * The user value is concatenated after "usr=" before the parameters are appended.
     */
    public static final String URL_ONLINE_SHOP_ENTRANCE = URL_BASE_PHP + "/api/online_shop_entrance?usr=";
    public static final String URL_ONLINE_SPECIAL_BOOK = URL_BASE_PHP + "/api/online_special_book?";
    public static final String URL_PACKORDER = URL_BASE_PHP + "/api/packorder?";
    public static final String URL_PAGE_INDEX = URL_BASE_PHP + "/api/page_index?";
    public static final String URL_PRAISE_IDEA = URL_BASE_PHP + "/api/praise_idea?";
    public static final String URL_READ_BOOK = URL_BASE_PHP + "/api/read_book?";
    public static final String URL_REALTIME_BEHAVIOR_UPLOAD = URL_BASE_PHP + "/api/realtime_behavior_upload?";
    public static final String URL_RESTORE = URL_BASE_PHP + "/api/restore?";
    public static final String URL_SATISFATION = URL_BASE_PHP + "/api/satisfation?";
    public static final String URL_SAVE_USER_CHANNEL_NAV = URL_BASE_PHP + "/api/save_user_channel_nav?";
    public static final String URL_SERVICE_NOTICE = URL_BASE_PHP + "/api/service_notice?";
    public static final String URL_SHARE_BOOK_INFO = URL_BASE_PHP + "/api/share_book_info";
    public static final String URL_SHARE_CLUB_DETAIL = URL_BASE_PHP + "/api/share_club_detail?id=";
    public static final String URL_SHARE_NOTE_CHECK = URL_BASE_PHP + "/api/share_note_check?";
    public static final String URL_SIGN_DATA = URL_BASE_PHP + "/api/sign_data?";
    public static final String URL_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/api/sign_jump_default?";
    public static final String URL_SYS_INIT = URL_BASE_PHP + "/api/sys_init?";
    /**
     * One %s for the task id: call String.format first, then appendURLParam, for the same reason
     * as with URL_IDEA_NOTE_LIST.
     */
    public static final String URL_TASK_REWARDED = URL_BASE_PHP + "/api/task_rewarded?taskId=%s";
    public static final String URL_THEME = URL_BASE_PHP + "/api/theme?";
    public static final String URL_UNBIND_PAGE = URL_UC_BASE + "/api/unbind_page?";
    /**
     * The info value goes directly after "info=" and is not encoded here, so a value that may hold
     * '&' or '=' has to be encoded by the caller.
     */
    public static final String URL_UNINSTALL_INFO_UPLOAD = URL_BASE_PHP + "/api/uninstall_info_upload?info=";
    public static final String URL_UPLOAD_BOOK_CLASSFY_V71000 = URL_BASE_PHP + "/api/upload_book_classfy_v71000?";
    public static final String URL_UPLOAD_EXPERIENCE_READ = URL_BASE_PHP + "/api/upload_experience_read?";
    public static final String URL_USER_GIFT = URL_BASE_PHP + "/api/user_gift?";
    public static final String URL_USER_INFO = URL_UC_BASE + "/api/user_info?";
    public static final String URL_UUID_YUNBA = URL_BASE_PHP + "/api/uuid_yunba?";
    public static final String URL_VERSION = URL_BASE_PHP + "/api/version";
    public static final String URL_VOICE_ALBUM_INFO = URL_BASE_PHP + "/api/voice_album_info?";
    public static final String URL_VOICE_ASSET = URL_BASE_PHP + "/api/voice_asset?";
    public static final String URL_VOICE_ASSET_LIST = URL_BASE_PHP + "/api/voice_asset_list?";
    public static final String URL_VOICE_BATCH_FEE = URL_BASE_PHP + "/api/voice_batch_fee?";
    public static final String URL_VOICE_CHAPTER_LIST = URL_BASE_PHP + "/api/voice_chapter_list?";
    public static final String URL_VOICE_COVER = URL_BASE_PHP + "/api/voice_cover?bid=";
    public static final String URL_WEIXIN_SHARE = URL_BASE_PHP + "/api/weixin_share?";
    public static final String URL_WONDERFUL_NOTES = URL_BASE_PHP + "/api/wonderful_notes?";

    /**
     * Publisher, category and authors of the books given as bookIds (comma separated).
     */
    public static final String URL_BOOK_EXTRA_INFO = URL_BASE_PHP + "/api/book_extra_info?bookIds=";

    public static String getUpdateURl() {
        // Built on each call, but from the same fixed base, and it ends with "?" like the
        // constants above.
        return URL_BASE_PHP + "/api/soft_update?";
    }

    /**
     * Appends the device and account parameters, without a sign.
     */
    public static String appendURLParamNoSign(String url) {
        if (url == null) {
            // A null address stays null instead of becoming a parameter string on its own;
            // getAppendURLParams itself would treat null as having no '?'.
            return null;
        }
        // The parameter part starts with its own separator, so plain concatenation is enough.
        return url + getAppendURLParams(url, false);
    }

    /**
     * Appends the device and account parameters, a timestamp and the account's sign over the user
     * name and timestamp.
     */
    public static String appendURLParam(String url) {
        if (url == null) {
            return null;
        }
        // This differs from the NoSign form only by the timestamp and sign pairs at the end.
        return url + getAppendURLParams(url, true);
    }

    /**
     * The parameter part that appendURLParam(NoSign) adds to url, starting with the separator that
     * url needs.
     */
    public static String getAppendURLParams(String url, boolean sign) {
        StringBuilder sb = new StringBuilder();
        // The separator follows how url ends: "h/api/version" gets '?', "h/api/x?" gets nothing,
        // and both "h/api/x?bid=5" and "h/api/x?bid=" get '&'.
        if (url == null || url.indexOf('?') < 0) {
            sb.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append('&');
        }
        // The order is fixed: the device part, then the account part, then the timestamp and sign.
        sb.append(DeviceInfor.getURL(APP.getAppContext()));
        sb.append('&').append(Account.getInstance().getAccountParams());
        if (sign) {
            // Read once and used both as the timestamp parameter and inside the signed text, so
            // the two always carry the same milliseconds.
            String timestamp = String.valueOf(System.currentTimeMillis());
            sb.append("&timestamp=").append(timestamp);
            // Only "usr=<user name>&timestamp=<t>" is signed, not the path or the other pairs, and
            // the sign is percent-encoded so reserved characters in it cannot split the query.
            sb.append("&sign=").append(Uri.encode(Account.getInstance().sign("usr=" + Account.getInstance().getUserName() + "&timestamp=" + timestamp)));
        }
        return sb.toString();
    }

    public static String replaceUrlParam(String url, String key, String value) {
        // Delegates to Util.replaceUrlParam with the same arguments.
        return Util.replaceUrlParam(url, key, value);
    }

    /**
     * Canonical form of a request URL: the query parameters sorted by name, so that the same request
     * built in another order converts to the same string.
     */
    public static String toConversion(String url) {
        // Null, empty or query-less addresses come back unchanged.
        if (TextUtils.isEmpty(url) || url.indexOf('?') < 0) {
            return url;
        }
        // Only the first '?' splits the address; a later '?' stays inside a parameter and is
        // sorted with it.
        int q = url.indexOf('?');
        List<String> params = new ArrayList<String>();
        // The query is split on '&' and empty pieces are dropped, so "h?b=2&&a=1&" keeps b=2 and
        // a=1.
        for (String param : url.substring(q + 1).split("&")) {
            if (!param.isEmpty()) {
                params.add(param);
            }
        }
        // Sorts whole "name=value" strings, so pairs with the same name are ordered by value. A
        // name with a character below '=' can also come before its own prefix: "a-b=1" sorts
        // before "a=1".
        Collections.sort(params);
        // Everything up to and including the first '?' is kept, so "h/api/x?b=2&a=1" gives
        // "h/api/x?a=1&b=2". Values are not decoded, so "a=%41" and "a=A" stay different.
        return url.substring(0, q + 1) + TextUtils.join("&", params);
    }
}
