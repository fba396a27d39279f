/*
 * Part of the stand-in for the app's server (see Main): the endpoints the app's jobs call, at the
 * paths of the app's URL class, each answering in the shape the app's own parser reads. Accounts
 * sign in with a phone code the server hands out (no outside check); a payload the app encrypts
 * for a key only its real server holds (passwords, third-party sign-in) is refused as unreadable;
 * payment, charging and DRM licences always answer unpaid; ads answer no ad.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Server.Reply;
import server.Server.Req;

/**
 * Answers the app's HTTP calls from one in-memory store. register() binds each path to a handler
 * on the Server and sets a 404 fallback, so no route answers until it has run. The handlers read
 * and change the Server's shared db map through Server.map and Server.list, which hand back the
 * part kept under a key such as users, lists, comments, notes or messages. Signed-in calls go
 * through session(), which checks the request's user name and token against that user's tokens
 * list; newToken keeps only the five newest, so a sixth sign-in drops the oldest token. New ids
 * come from Server.next(), and replies are Json.obj maps wrapped by Server.data, ok, err, json,
 * zjson or html.
 */
final class Api {

    private static final int NEED_LOGIN = 50000;
    private static final int NEED_PHONE = 50001;
    /** Not 30001, which the app shows as a wrong password: any other code shows the server's own message. */
    private static final int UNREADABLE = 30010;
    private static final int NO_BACKUP = 20711;
    private static final int PAGE = 10;

    private final Server s;
    private final Map<String, Object> db;
    private final SecureRandom random = new SecureRandom();

    Api(Server s) {
        this.s = s;
        this.db = s.db;
    }

    void register() {
        // accounts
        s.route("/uc/api/account_regist", this::deviceAccount);
        s.route("/uc/api/auto_register", this::autoRegister);
        s.route("/uc/api/account_pcode_get", this::sendCode);
        s.route("/uc/api/account_phonenum_login", this::phoneLogin);
        s.route("/uc/api/account_authcode_login", this::authCodeLogin);
        s.route("/uc/api/account_auth_code", r -> issueAuthCode(r, "auth_code"));
        s.route("/uc/api/account_authopen_code", r -> issueAuthCode(r, "authorization_code"));
        s.route("/uc/api/account_authopen_token", this::openToken);
        s.route("/uc/api/account_user_info", this::userInfo);
        s.route("/uc/api/account_zyeid", this::zyeid);
        s.route("/uc/api/account_qr_login", this::qrLogin);
        s.route("/uc/api/account_auth", this::auth);
        s.route("/uc/api/user_info", this::profilePage);
        for (String p : new String[]{"account_pwd_login", "account_password_rest", "account_pwd_change_sid",
                "account_pwd_change_pwd", "account_platform_login"}) {
            s.route("/uc/api/" + p, r -> Server.json(Json.obj("code", UNREADABLE, "msg",
                    "Password sign-in is not served here: sign in with a phone code")));
        }
        s.route("/uc/api/account_sms_login", r -> Server.json(Json.obj("code", UNREADABLE, "msg",
                "No SMS reaches this server; sign in with a phone code")));
        // book lists and comments
        String bl = "/uc/cmnt/booklist/client/";
        s.route(bl + "client_add_booklist", this::createList);
        s.route(bl + "client_add_books_v1", this::addBooks);
        s.route(bl + "client_my_list_v1", r -> myLists(r, "own"));
        s.route(bl + "client_get_favorite_v1", r -> myLists(r, "fav"));
        s.route(bl + "client_my_showbk_list_v1", r -> myLists(r, "own"));
        s.route("/api/booklist_my_list", r -> myLists(r, "own"));
        s.route("/api/booklist_collect_list", r -> myLists(r, "fav"));
        s.route("/api/booklist_delete_my", this::deleteList);
        s.route("/api/booklist_delete_collect", r -> collect(r, false));
        s.route("/api/booklist_add_booklist_to_collect", r -> collect(r, true));
        s.route("/api/booklist_remove_booklist_to_collect", r -> collect(r, false));
        s.route("/api/booklist_detail_php", this::listDetail);
        s.route("/api/booklist_do_like", this::likeList);
        s.route("/api/booklist_delete_book", this::deleteBook);
        s.route("/api/booklist_update_info", this::updateList);
        s.route("/api/booklist_replenish_more", this::additions);
        s.route("/api/booklist_replenish2_more", this::additions);
        s.route("/api/booklist_replenish2_dolike", this::likeAddition);
        s.route("/api/booklist_replenish2_detele", this::deleteAddition);
        s.route("/api/booklist_channel", this::channelClasses);
        s.route("/api/booklist_channel_more", this::channelMore);
        s.route("/api/booklist_tag_more", this::channelMore);
        s.route("/api/booklist_search_tag", this::searchTags);
        s.route("/api/create_suppositional_booklist", this::draftList);
        s.route("/api/booklist_share", this::listPage);
        s.route("/api/comment_list", this::commentList);
        s.route("/api/comment_detail", this::commentDetail);
        s.route("/api/comment_detail_reply", this::commentDetail);
        s.route("/api/comment_submit_reply", this::submitComment);
        s.route("/api/comment_do_like", this::likeComment);
        s.route("/api/comment_do_detele", this::deleteComment);
        s.route("/zybook3/u/p/api.php", this::search);
        s.route("/api/get_search_keys", this::searchKeys);
        // shelf backup, cloud books and notes
        s.route("/api/bookshelf_upload", this::shelfUpload);
        s.route("/api/bookshelf_download", this::shelfDownload);
        s.route("/api/bookshelf_backup_file", this::shelfFile);
        s.route("/api/version", this::noteVersions);
        s.route("/api/backup", this::noteBackup);
        s.route("/api/restore", this::noteRestore);
        s.route("/api/cloud_del", this::noteDelete);
        s.route("/api/cloud_my_notebook", this::noteBooks);
        s.route("/api/cloudbooklist", this::cloudBooks);
        s.route("/api/cloudbooklist_all", this::cloudBooks);
        s.route("/api/cloud_delbook", this::cloudDelete);
        s.route("/api/cloud_notebook", this::notebooks);
        s.route("/api/voice_asset_list", r -> kept(r, "voices", null));
        s.route("/api/cloud_reserve", r -> kept(r, "reserves", "bookList"));
        // books
        s.route("/api/bookshelf_download_book", this::bookCommand);
        s.route("/api/get_down_one_book_info", this::bookCommand);
        s.route("/api/book_file", this::bookFile);
        s.route("/api/cover_download", this::cover);
        s.route("/api/get_book_classfy_v5400", this::categoryBooks);
        // fonts, skins and plugins from the books folder's "files" folder
        s.route("/api/file_download_list", this::fileList);
        s.route("/api/theme", this::fileList);
        s.route("/api/served_file", this::servedFile);
        s.route("/api/soft_update", this::softUpdate);
        s.route("/api/barcode", this::isbnPage);
        s.route("/api/qr", this::qr);
        s.route("/api/chap_list_new", this::chapterList);
        s.route("/api/book_chap_download", r -> chapters(r, r.intParam("startChapID", 1), r.intParam("endChapID", 1)));
        s.route("/api/book_chap_download_url_tmp", r -> chapters(r, r.intParam("cid", 1), r.intParam("cid", 1)));
        s.route("/api/cartoon_chaplist_update", this::comicChapters);
        s.route("/api/cartoon_chap_head", this::comicHead);
        s.route("/api/cartoon_page", this::comicPage);
        s.route("/api/cartoon_chap_download", this::comicChapter);
        s.route("/api/book_extra_info", this::bookInfos);
        s.route("/api/chapter_update", this::chapterUpdates);
        s.route("/api/book_freetime", this::freeTimes);
        s.route("/api/share_book_info", this::shareInfo);
        s.route("/zyapi/bookstore/getBookDetail", this::prices);
        s.route("/zybk/api/book/detail", this::prices);
        s.route("/api/online_homepage", this::storeHome);
        s.route("/api/online_category", this::storeHome);
        s.route("/api/book_online_detail", this::storeBook);
        s.route("/api/book_detail", this::storeBook);
        for (int i = 0; i < 4; i++) {
            s.route("/api/book_online_detail" + i, this::storeBook);
        }
        // payment, charging, licences, ads
        s.route("/api/chap_fee", this::chapFee);
        s.route("/admin/price", this::adminPrice);
        s.route("/api/packorder", this::orderPage);
        s.route("ca:Recharge.Index", this::orderPage);
        s.route("/api/voice_batch_fee", r -> Server.err(40201, "not paid: this server takes no payment"));
        for (String p : new String[]{"drm_token_download", "drm_chap_token_download", "drm_pack_token_download",
                "drm_token_cartoon_download", "ebk3_key_download"}) {
            s.route("/api/" + p, r -> Server.err(40301, "no licence: this server issues no DRM keys"));
        }
        // no ad: the page ads' list (ApiResponse reads body as an array) is empty, the others' body an object
        s.route("/api/chap_page_advertise", r -> Server.json(Json.obj("code", 0, "msg", "no ad", "body", new ArrayList<Object>())));
        for (String p : new String[]{"/api/internal.do", "/api/chap_advertise"}) {
            s.route(p, r -> Server.json(Json.obj("code", 0, "msg", "no ad", "body", Json.obj("route", 0,
                    "data", new ArrayList<Object>(), "ad_list", new ArrayList<Object>(), "min_chapter", 0, "max_chapter", 0))));
        }
        // sign-in days, reading time
        s.route("/api/sign_data", this::signData);
        s.route("ca:Sign.Index", this::signToday);
        // 发现 and 我的
        s.route("ca:ClientApi_Discovery.Index", this::discovery);
        s.route("ca:User.Assets", this::assets);
        s.route("/zyapi/bookstore/user/mytab", this::myTab);
        s.route("/api/sign_jump_default", this::signToday);
        s.route("/api/calendar", this::calendar);
        s.route("/api/bookshelf_digest_list", this::digests);
        s.route("/api/bookshelf_digest_readtime", this::readTime);
        s.route("/api/upload_experience_read", this::uploadReadTime);
        s.route("/uc/api/account_task_report", this::taskReport);
        // messages, channels
        s.route("/zybk/api/message/groups", this::messageGroups);
        s.route("/zybk/api/message/listByGroup", this::messageList);
        s.route("/zybk/api/message/setRead", r -> messageUpdate(r, false, false));
        s.route("/zybk/api/message/setReadAll", r -> messageUpdate(r, false, true));
        s.route("/zybk/api/message/delete", r -> messageUpdate(r, true, false));
        s.route("ca:ClientApi_Message.DelBatch", r -> messageUpdate(r, true, false));
        s.route("ca:ClientApi_Message.DelAll", r -> messageUpdate(r, true, true));
        s.route("/zybk/api/message/hasNew", this::messageCounts);
        s.route("/api/get_msg_num_new", this::messageCounts);
        s.route("/zybk/api/message/init", r -> Server.data(String.valueOf(System.currentTimeMillis() / 1000)));
        s.route("/admin/message", this::adminMessage);
        s.route("/admin/sms", r -> Server.ok(Server.map(Server.map(db, "codes"), r.param("phone"))));
        // alarm tasks
        s.route("/api/init_msg_task", this::tasks);
        s.route("/admin/task", this::adminTask);
        s.route("/api/user_gift", this::gift);
        s.route("/admin/gift", this::adminGift);
        s.route("/api/cartoon_danmu_publish", this::publishDanmu);
        s.route("/api/cartoon_danmu", this::danmus);
        s.route("/api/cartoon_danmu_count", this::danmuCounts);
        s.route("/uc/api/avatar_upload", this::uploadAvatar);
        s.route("/uc/api/avatar", this::avatar);
        s.route("/api/channel_nav", this::channels);
        s.route("/api/save_user_channel_nav", this::saveChannels);
        // reports and uploads are stored
        for (String p : new String[]{"/api/behavior_upload", "/api/realtime_behavior_upload", "/api/log_agent",
                "/log_agent/rlog", "/log_agent/pflog", "/ad-agent/slog",
                "/api/uninstall_info_upload", "/api/apkreport_download_info", "/api/book_report", "/api/find_error",
                "/api/push_cid_bind", "/api/notify_push_click"}) {
            s.route(p, this::report);
        }
        // network diagnosis and HTTPDNS
        s.route("/network.html", r -> Server.text(200, "ok"));
        s.route("/network.txt", r -> Server.text(200, "ok"));
        s.route("/d", this::dns);
        s.fallback(r -> Server.err(404, "not served by this server: " + r.path));
    }

    // ---- accounts ----

    private Map<String, Object> users() {
        return Server.map(db, "users");
    }

    private Map<String, Object> user(String name) {
        return asMap(users().get(name));
    }

    /** The signed-in user of the request (name and session token of the app), or null. */
    private Map<String, Object> session(Req r) {
        String name = first(r.queryParam("usr"), r.param("user_name"), r.param("usr"));
        String token = first(r.queryParam("zysid"), r.param("session_id"));
        Map<String, Object> u = user(name);
        return u != null && !token.isEmpty() && Server.list(u, "tokens").contains(token) ? u : null;
    }

    private static String first(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    private static Reply needLogin() {
        return Server.err(NEED_LOGIN, "Please sign in first");
    }

    private Map<String, Object> newUser(String imei, String phone) {
        long n = s.next();
        Map<String, Object> u = Json.obj("name", "u" + n, "rgt", phone.isEmpty() ? "0" : "1", "nick", "Reader " + n,
                "avatar", "", "phone", phone, "zyeid", "zy" + n, "imei", imei, "tokens", new ArrayList<Object>(),
                "created", now());
        users().put("u" + n, u);
        return u;
    }

    private String newToken(Map<String, Object> u) {
        String token = hex(16);
        List<Object> tokens = Server.list(u, "tokens");
        tokens.add(token);
        while (tokens.size() > 5) {
            tokens.remove(0);
        }
        return token;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private Reply deviceAccount(Req r) {
        String imei = r.param("imei");
        for (Object o : users().values()) {
            Map<String, Object> u = asMap(o);
            if (!imei.isEmpty() && imei.equals(u.get("imei"))) {
                return Server.data(Json.obj("name", u.get("name"), "reg_type", u.get("rgt"), "nick", u.get("nick"),
                        "zyeid", u.get("zyeid"), "phone", u.get("phone")));
            }
        }
        return Server.err(40001, "No account for this device yet");
    }

    private Reply autoRegister(Req r) {
        Map<String, Object> u = newUser(r.param("imei"), "");
        String token = newToken(u);
        return Server.json(Json.obj("Status", "OK", "Data", Json.obj("UserName", u.get("name"), "Rgt", u.get("rgt"),
                "NickName", u.get("nick"), "UserToken", token, "zyeid", u.get("zyeid"),
                "userInfo", Json.obj("phone", ""))));
    }

    /** Makes a code for the phone; with no SMS here it is printed and kept for /admin/sms. */
    private Reply sendCode(Req r) {
        String phone = r.param("phone").trim();
        if (!phone.matches("\\+?[0-9]{5,15}")) {
            return Server.err(1, "Not a phone number");
        }
        Map<String, Object> codes = Server.map(db, "codes");
        Map<String, Object> c = Server.map(codes, phone);
        long now = System.currentTimeMillis();
        if (!today().equals(c.get("day"))) {
            c.put("day", today());
            c.put("sent", 0L);
        }
        if (Server.num(c, "sent") >= 10) {
            return Server.json(Json.obj("code", 2, "msg", "Too many codes today", "body", Json.obj("interval", 0, "remains", 0)));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        c.put("code", code);
        c.put("time", now);
        c.put("sent", Server.num(c, "sent") + 1);
        System.out.println("[sms] code for " + phone + ": " + code);
        return Server.json(Json.obj("code", 0, "msg", "", "body", Json.obj("interval", 60, "remains", 10 - Server.num(c, "sent"))));
    }

    /** Phone and code: the phone's account, else the current account gets the phone, else a new one. */
    private Reply phoneLogin(Req r) {
        String phone = r.param("phone").trim();
        Map<String, Object> c = Server.map(Server.map(db, "codes"), phone);
        if (c.get("code") == null || !c.get("code").equals(r.param("pcode").trim())
                || System.currentTimeMillis() - Server.num(c, "time") > 10 * 60 * 1000) {
            return Server.err(20002, "Wrong or expired code");
        }
        c.remove("code");
        Map<String, Object> u = null;
        boolean bound = false;
        for (Object o : users().values()) {
            Map<String, Object> x = asMap(o);
            if (phone.equals(x.get("phone"))) {
                u = x;
            }
        }
        if (u == null) {
            Map<String, Object> current = user(r.param("user_name"));
            if (current != null && Server.str(current, "phone").isEmpty() && !"0".equals(r.param("is_bindme"))) {
                u = current;
            } else {
                u = newUser(r.param("imei"), phone);
            }
            u.put("phone", phone);
            u.put("rgt", "1");
            bound = true;
        }
        String sid = hex(8);
        Server.map(db, "pcodeSids").put(sid, u.get("name"));
        return loginReply(u, newToken(u), Json.obj("pcode_sid", sid, "is_newly_bind", bound, "merged_flag", false));
    }

    private Reply loginReply(Map<String, Object> u, String token, Map<String, Object> extra) {
        Map<String, Object> body = Json.obj("name", u.get("name"), "reg_type", u.get("rgt"), "token", token,
                "nick", u.get("nick"), "avatar", u.get("avatar"), "zyeid", u.get("zyeid"), "phone", u.get("phone"));
        body.putAll(extra);
        return Server.json(Json.obj("code", 0, "msg", "", "body", body));
    }

    private Reply authCodeLogin(Req r) {
        Object name = Server.map(db, "authCodes").remove(r.param("auth_code"));
        Map<String, Object> u = name == null ? null : user(String.valueOf(name));
        if (u == null || !u.get("name").equals(r.param("user_name"))) {
            return Server.err(20003, "Unknown or used authorisation code");
        }
        return loginReply(u, newToken(u), Json.obj());
    }

    private Reply issueAuthCode(Req r, String key) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        String code = hex(8);
        Server.map(db, "authCodes").put(code, u.get("name"));
        return Server.data(Json.obj(key, code));
    }

    private Reply openToken(Req r) throws Exception {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        return Server.data(Json.obj("open_uid", md5(r.param("app_id") + "&" + u.get("name")), "access_token", newToken(u),
                "expires_in", 7200));
    }

    private Reply userInfo(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        return Server.data(Json.obj("name", u.get("name"), "nick", u.get("nick"), "avatar", u.get("avatar"),
                "phone", u.get("phone"), "reg_type", u.get("rgt"), "signDays", Server.list(Server.map(db, "signs"),
                        Server.str(u, "name")).size()));
    }

    private Reply zyeid(Req r) {
        Map<String, Object> u = user(r.param("user_name"));
        return u == null ? Server.err(40001, "No such account") : Server.data(Json.obj("zyeid", u.get("zyeid")));
    }

    private Reply qrLogin(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        Map<String, Object> qr = new LinkedHashMap<String, Object>(Server.decode(r.text()));
        qr.remove("sign");
        qr.remove("session_id");
        qr.put("time", now());
        Server.list(db, "qrLogins").add(qr);
        return Server.ok(Json.obj("user_name", u.get("name")));
    }

    /** The gate before posting: a session, then a bound phone. */
    private Reply auth(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        if (Server.str(u, "phone").isEmpty()) {
            return Server.err(NEED_PHONE, "Please bind a phone first");
        }
        return Server.ok(Json.obj("user_name", u.get("name")));
    }

    /** The profile page: shows the account, a posted form changes the nick name. */
    private Reply profilePage(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.html("Profile", "<p>Please sign in first.</p>");
        }
        String nick = r.param("nick").trim();
        String done = "";
        if ("POST".equals(r.method) && !nick.isEmpty()) {
            u.put("nick", nick.length() > 20 ? nick.substring(0, 20) : nick);
            done = "<p>Saved.</p>";
        }
        String upload = Json.write(Json.obj("Action", "upload", "Data", Json.obj("uploadUrl", base(r) + "/uc/api/avatar_upload")));
        return Server.html("Profile", done + (Server.str(u, "avatar").isEmpty() ? "" : "<img src=\"" + Server.esc(Server.str(u, "avatar"))
                + "\" width=\"80\">") + "<button onclick=\"TorbeDorJS.do_command(this.dataset.cmd)\" data-cmd=\"" + Server.esc(upload)
                + "\">Change avatar</button><p>Account: " + Server.esc(Server.str(u, "name")) + "<br>Phone: "
                + Server.esc(Server.str(u, "phone")) + "</p><form method=\"post\" action=\"?usr="
                + Server.esc(r.queryParam("usr")) + "&zysid=" + Server.esc(r.queryParam("zysid")) + "\">Nick name: <input name=\"nick\" value=\""
                + Server.esc(Server.str(u, "nick")) + "\"> <input type=\"submit\" value=\"Save\"></form>");
    }

    // ---- book lists ----

    private Map<String, Object> lists() {
        return Server.map(db, "lists");
    }

    private Map<String, Object> list(String id) {
        return asMap(lists().get(id));
    }

    private List<Object> bookEntries(String json) {
        List<Object> out = new ArrayList<Object>();
        Object parsed = Json.tryParse(json);
        if (parsed instanceof List) {
            for (Object o : (List<?>) parsed) {
                if (o instanceof Map && !Server.str(asMap(o), "id").isEmpty()) {
                    out.add(Json.obj("id", Server.str(asMap(o), "id"), "desc", Server.str(asMap(o), "desc"),
                            "likes", new ArrayList<Object>()));
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    private Reply createList(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        String name = r.param("name").trim();
        if (name.isEmpty()) {
            return Server.err(1, "A book list needs a name");
        }
        String id = String.valueOf(s.next());
        lists().put(id, Json.obj("id", id, "user", u.get("name"), "name", name, "description", r.param("description"),
                "type", r.intParam("type", 0), "is_public", "public", "can_add", "yes", "tags", new ArrayList<Object>(),
                "books", bookEntries(r.param("books")), "likes", new ArrayList<Object>(), "favs", Json.obj(),
                "additions", new ArrayList<Object>(), "create_time", now(), "update_time", now()));
        // times: the number of lists the books were split into (the app shows "split into N lists" above 1); one here
        return Server.ok(Json.obj("id", Long.parseLong(id), "times", 1));
    }

    private Reply addBooks(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("booklist_id"));
        if (u == null) {
            return needLogin();
        }
        if (l == null || !u.get("name").equals(l.get("user")) && !"yes".equals(l.get("can_add"))) {
            return Server.err(2, "No such book list of yours");
        }
        List<Object> books = Server.list(l, "books");
        for (Object b : bookEntries(r.param("books"))) {
            if (entry(l, Server.str(asMap(b), "id")) == null) {
                books.add(b);
            }
        }
        l.put("update_time", now());
        return Server.ok(Json.obj("id", Long.parseLong(Server.str(l, "id")), "times", books.size()));
    }

    private Map<String, Object> entry(Map<String, Object> l, String bookId) {
        for (Object b : Server.list(l, "books")) {
            if (bookId.equals(asMap(b).get("id"))) {
                return asMap(b);
            }
        }
        return null;
    }

    private Map<String, Object> item(Map<String, Object> l, String viewer, String bookId, String base) {
        Map<String, Object> owner = user(Server.str(l, "user"));
        List<Object> books = Server.list(l, "books");
        Object fav = Server.map(l, "favs").get(viewer);
        return Json.obj("id", l.get("id"), "name", l.get("name"), "description", l.get("description"),
                "type", String.valueOf(l.get("type")), "count", books.size(), "like", Server.list(l, "likes").size(),
                "fav_num", Server.map(l, "favs").size(), "comment_num", comments(Server.str(l, "id"), "").size(),
                "cover", books.isEmpty() ? "" : base + "/api/cover_download?bid=" + asMap(books.get(0)).get("id"),
                "create_time", l.get("create_time"), "update_time", l.get("update_time"), "favorite_time", fav == null ? "" : fav,
                "create_by", Server.str(owner, "nick"), "user_name", l.get("user"), "user_nick", Server.str(owner, "nick"),
                "user_level", 1, "avatar", Server.str(owner, "avatar"), "tags", Server.list(l, "tags"),
                "is_public", l.get("is_public"), "can_add", l.get("can_add"), "status", "normal",
                "is_contain", !bookId.isEmpty() && entry(l, bookId) != null);
    }

    private static String base(Req r) {
        return "http://" + r.header("Host");
    }

    private Reply myLists(Req r, String which) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Object o : lists().values()) {
            Map<String, Object> l = asMap(o);
            if ("own".equals(which) ? u.get("name").equals(l.get("user")) : Server.map(l, "favs").containsKey(u.get("name"))) {
                found.add(l);
            }
        }
        Collections.reverse(found);
        // start counts the lists from 1
        int start = Math.max(0, r.intParam("start", 1) - 1);
        List<Object> page = new ArrayList<Object>();
        for (int i = start; i < Math.min(found.size(), start + r.intParam("size", PAGE)); i++) {
            page.add(item(found.get(i), Server.str(u, "name"), r.queryParam("book_id"), base(r)));
        }
        return Server.data(Json.obj("total", found.size(), "book_lists", page));
    }

    private Reply deleteList(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("booklist_id"));
        if (u == null) {
            return needLogin();
        }
        if (l == null || !u.get("name").equals(l.get("user"))) {
            return Server.err(2, "No such book list of yours");
        }
        lists().remove(Server.str(l, "id"));
        Server.map(db, "comments").values().removeIf(c -> Server.str(l, "id").equals(asMap(c).get("list")));
        return Server.ok(Json.obj("id", l.get("id")));
    }

    private Reply collect(Req r, boolean add) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("booklist_id"));
        if (u == null) {
            return needLogin();
        }
        if (l == null) {
            return Server.err(2, "No such book list");
        }
        if (add) {
            Server.map(l, "favs").put(Server.str(u, "name"), now());
        } else {
            Server.map(l, "favs").remove(Server.str(u, "name"));
        }
        return Server.ok(Json.obj("fav_num", Server.map(l, "favs").size()));
    }

    private Map<String, Object> bookOf(Map<String, Object> e, String base) {
        String id = Server.str(e, "id");
        Books.Book b = s.books.get(parseLong(id));
        return Json.obj("id", id, "name", b == null ? "Book " + id : b.name, "author", "",
                "description", e.get("desc"), "cover", base + "/api/cover_download?bid=" + id,
                "like", Server.list(e, "likes").size(), "is_isbn", "0", "can_add_bookshelf", b == null ? "0" : "1");
    }

    private static long parseLong(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The list with its first books; with a page, that page of its books only. */
    private Reply listDetail(Req r) {
        Map<String, Object> l = list(r.param("booklist_id"));
        if (l == null) {
            return Server.err(2, "No such book list");
        }
        Map<String, Object> u = session(r);
        String viewer = u == null ? "" : Server.str(u, "name");
        if (!"public".equals(l.get("is_public")) && !viewer.equals(l.get("user"))) {
            return Server.err(3, "This book list is private");
        }
        List<Object> books = Server.list(l, "books");
        int size = r.intParam("size", PAGE);
        int page = Math.max(1, r.intParam("page", 1));
        List<Object> shown = new ArrayList<Object>();
        for (int i = (page - 1) * size; i < Math.min(books.size(), page * size); i++) {
            shown.add(bookOf(asMap(books.get(i)), base(r)));
        }
        if (!r.param("page").isEmpty()) {
            return Server.data(shown);
        }
        Map<String, Object> body = item(l, viewer, "", base(r));
        List<Object> adds = additionItems(l, base(r));
        body.put("total", adds.size());
        body.put("likable", Server.list(l, "likes").contains(viewer) ? "0" : "1");
        body.put("favorite_able", Server.map(l, "favs").containsKey(viewer) ? "0" : "1");
        body.put("books", shown);
        body.put("addition_books", Json.obj("total", adds.size(), "addition_books", adds));
        return Server.data(body);
    }

    private Reply likeList(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("booklist_id"));
        if (u == null) {
            return needLogin();
        }
        if (l == null) {
            return Server.err(2, "No such book list");
        }
        return like(Server.list(l, "likes"), u, Server.str(l, "user"), "liked your book list " + l.get("name"));
    }

    /** Adds the user to likes once, and tells the owner. */
    private Reply like(List<Object> likes, Map<String, Object> u, String owner, String what) {
        if (likes.contains(u.get("name"))) {
            return Server.err(4, "Already liked");
        }
        likes.add(u.get("name"));
        message(owner, "community", "like", u.get("nick") + " " + what, "");
        return Server.ok(Json.obj("like", likes.size()));
    }

    private Reply deleteBook(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("booklist_id"));
        if (u == null) {
            return needLogin();
        }
        if (l == null || !u.get("name").equals(l.get("user")) || entry(l, r.param("book_id")) == null) {
            return Server.err(2, "No such book in your book list");
        }
        Server.list(l, "books").remove(entry(l, r.param("book_id")));
        l.put("update_time", now());
        return Server.ok(Json.obj("count", Server.list(l, "books").size()));
    }

    private Reply updateList(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("booklist_id"));
        if (u == null) {
            return needLogin();
        }
        if (l == null || !u.get("name").equals(l.get("user"))) {
            return Server.err(2, "No such book list of yours");
        }
        for (String k : new String[]{"name", "description", "is_public", "can_add"}) {
            if (Server.decode(r.text()).containsKey(k)) {
                l.put(k, r.param(k));
            }
        }
        for (Object b : bookEntries(r.param("books"))) {
            Map<String, Object> old = entry(l, Server.str(asMap(b), "id"));
            if (old != null) {
                old.put("desc", asMap(b).get("desc"));
            } else {
                Server.list(l, "books").add(b);
            }
        }
        l.put("update_time", now());
        // An empty msg: the edit page's visibility and adding switches read only that as done.
        return Server.data(Json.obj("id", l.get("id")));
    }

    private List<Object> additionItems(Map<String, Object> l, String base) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : Server.list(l, "additions")) {
            Map<String, Object> a = asMap(o);
            Map<String, Object> adder = user(Server.str(a, "user"));
            Map<String, Object> c = asMap(Server.map(db, "comments").get(Server.str(a, "cmnt_id")));
            out.add(Json.obj("id", a.get("id"), "book_id", a.get("book_id"), "name", a.get("name"),
                    "author", a.get("author"), "nick_name", Server.str(adder, "nick"), "cmnt_id", a.get("cmnt_id"),
                    "like_num", Server.list(a, "likes").size(), "cover", base + "/api/cover_download?bid=" + a.get("book_id"),
                    "comment", c == null ? null : comment(c)));
        }
        return out;
    }

    /** The books added through comments, hot (most liked) and new. */
    private Reply additions(Req r) {
        Map<String, Object> l = list(r.param("booklist_id"));
        if (l == null) {
            return Server.err(2, "No such book list");
        }
        List<Object> items = additionItems(l, base(r));
        List<Object> hot = new ArrayList<Object>(items);
        hot.sort(Comparator.comparingLong(o -> -Server.num(asMap(o), "like_num")));
        List<Object> fresh = new ArrayList<Object>(items);
        Collections.reverse(fresh);
        int page = Math.max(1, r.intParam("page", 1));
        return Server.ok(Json.obj("hot", Json.obj("count", hot.size(), "list", page(hot, page)),
                "new", Json.obj("count", fresh.size(), "list", page(fresh, page))));
    }

    private static List<Object> page(List<Object> all, int page) {
        return new ArrayList<Object>(all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE)));
    }

    private Map<String, Object> addition(Map<String, Object> l, String id) {
        for (Object o : Server.list(l, "additions")) {
            if (id.equals(Server.str(asMap(o), "id")) || id.equals(Server.str(asMap(o), "book_id"))) {
                return asMap(o);
            }
        }
        return null;
    }

    private Reply likeAddition(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("booklist_id"));
        Map<String, Object> a = l == null ? null : addition(l, r.param("addition_id"));
        if (u == null) {
            return needLogin();
        }
        if (a == null) {
            return Server.err(2, "No such added book");
        }
        return like(Server.list(a, "likes"), u, Server.str(a, "user"), "liked the book you added: " + a.get("name"));
    }

    private Reply deleteAddition(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("bklist_id"));
        Map<String, Object> a = l == null ? null : addition(l, r.param("book_id"));
        if (u == null) {
            return needLogin();
        }
        if (a == null || !u.get("name").equals(a.get("user")) && !u.get("name").equals(l.get("user"))) {
            return Server.err(2, "No such added book of yours");
        }
        Server.list(l, "additions").remove(a);
        return Server.ok(Json.obj("id", a.get("id")));
    }

    /** Public lists of a class: "new" by time, "hot" by likes, else those tagged with it. */
    private List<Map<String, Object>> classLists(String cls) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : lists().values()) {
            Map<String, Object> l = asMap(o);
            if ("public".equals(l.get("is_public")) && !Server.list(l, "books").isEmpty()
                    && ("new".equals(cls) || "hot".equals(cls) || Server.list(l, "tags").contains(cls))) {
                out.add(l);
            }
        }
        Collections.reverse(out);
        if ("hot".equals(cls)) {
            out.sort(Comparator.comparingInt(l -> -Server.list(l, "likes").size()));
        }
        return out;
    }

    private Map<String, Object> classInfo(String cls, String name, int start, int size, Req r) {
        List<Map<String, Object>> all = classLists(cls);
        List<Object> shown = new ArrayList<Object>();
        for (int i = Math.max(0, start); i < Math.min(all.size(), start + size); i++) {
            shown.add(item(all.get(i), "", "", base(r)));
        }
        return Json.obj("id", cls, "class_name", name, "has_more", all.size() > start + size ? "1" : "0",
                "size", shown.size(), "booklist_info", Json.obj("total", all.size(), "book_lists", shown));
    }

    private Reply channelClasses(Req r) {
        return Server.data(new ArrayList<Object>(java.util.Arrays.asList(classInfo("new", "Newest", 0, 4, r),
                classInfo("hot", "Most liked", 0, 4, r))));
    }

    private Reply channelMore(Req r) {
        String cls = first(r.param("class_id"), r.param("tag"));
        return Server.data(classInfo(cls, cls, Math.max(0, r.intParam("start", 1) - 1), r.intParam("size", PAGE), r));
    }

    private Reply searchTags(Req r) {
        List<Object> tags = new ArrayList<Object>();
        for (Object o : lists().values()) {
            for (Object t : Server.list(asMap(o), "tags")) {
                if (!tags.contains(t)) {
                    tags.add(t);
                }
            }
        }
        return Server.data(new ArrayList<Object>(Collections.singletonList(Json.obj("name", "Tags", "values", tags))));
    }

    /** A private draft list of the shelf's books, to share. */
    private Reply draftList(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        List<Object> books = bookEntries(r.param("books"));
        if (books.isEmpty()) {
            return Server.err(1, "No books to put in a list");
        }
        String id = String.valueOf(s.next());
        String name = u.get("nick") + "'s shelf";
        lists().put(id, Json.obj("id", id, "user", u.get("name"), "name", name, "description", books.size() + " books",
                "type", 0, "is_public", "public", "can_add", "", "tags", new ArrayList<Object>(), "books", books,
                "likes", new ArrayList<Object>(), "favs", Json.obj(), "additions", new ArrayList<Object>(),
                "create_time", now(), "update_time", now()));
        return Server.ok(Json.obj("", id, "name", name, "desc", books.size() + " books",
                "cover", base(r) + "/api/cover_download?bid=" + asMap(books.get(0)).get("id")));
    }

    private Reply listPage(Req r) {
        String id = r.queryParam("id").replaceAll("[^0-9].*", "");
        // the detail page's share link carries the id twice
        if (list(id) == null && id.length() % 2 == 0 && id.substring(0, id.length() / 2).equals(id.substring(id.length() / 2))) {
            id = id.substring(0, id.length() / 2);
        }
        Map<String, Object> l = list(id);
        if (l == null || !"public".equals(l.get("is_public"))) {
            return Server.html("Book list", "<p>No such book list.</p>");
        }
        StringBuilder sb = new StringBuilder("<p>" + Server.esc(Server.str(l, "description")) + "</p><ul>");
        for (Object b : Server.list(l, "books")) {
            Map<String, Object> book = bookOf(asMap(b), base(r));
            sb.append("<li><a href=\"/api/book_online_detail?bid=").append(book.get("id")).append("\">")
                    .append(Server.esc(Server.str(book, "name"))).append("</a></li>");
        }
        return Server.html(Server.str(l, "name"), sb + "</ul>");
    }

    // ---- comments ----

    private List<Map<String, Object>> comments(String listId, String parent) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Server.map(db, "comments").values()) {
            Map<String, Object> c = asMap(o);
            if (listId.equals(c.get("list")) && parent.equals(c.get("parent"))) {
                out.add(c);
            }
        }
        return out;
    }

    private Map<String, Object> comment(Map<String, Object> c) {
        Map<String, Object> author = user(Server.str(c, "user"));
        Map<String, Object> parent = asMap(Server.map(db, "comments").get(Server.str(c, "parent")));
        List<Object> books = new ArrayList<Object>();
        for (Object b : Server.list(c, "books")) {
            books.add(Json.obj("book_id", asMap(b).get("book_id"), "book_name", asMap(b).get("name"),
                    "author", asMap(b).get("author"), "nick_name", Server.str(author, "nick"), "cmnt_id", c.get("id")));
        }
        int replies = comments(Server.str(c, "list"), Server.str(c, "id")).size();
        return Json.obj("id", c.get("id"), "user_name", c.get("user"), "user_nick", Server.str(author, "nick"),
                "avatar", Server.str(author, "avatar"), "avatarFrame", "", "time", c.get("time"), "content", c.get("content"),
                "reply", replies, "reply_all", replies, "agree", Server.list(c, "likes").size(),
                "parent", parent == null ? "" : Server.str(user(Server.str(parent, "user")), "nick"), "addition_books", books);
    }

    private Reply commentList(Req r) {
        List<Map<String, Object>> all = comments(r.param("booklist_id"), "");
        Collections.reverse(all);
        int p = Math.max(1, r.intParam("p", 1));
        List<Object> shown = new ArrayList<Object>();
        for (int i = (p - 1) * PAGE; i < Math.min(all.size(), p * PAGE); i++) {
            shown.add(comment(all.get(i)));
        }
        return Server.data(Json.obj("count", all.size(), "list", shown));
    }

    /** A comment (under the key "" the app reads) with a page of its replies and theirs. */
    private Reply commentDetail(Req r) {
        Map<String, Object> c = asMap(Server.map(db, "comments").get(r.param("cmnt_id")));
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("", c == null ? null : comment(c));
        List<Object> replies = new ArrayList<Object>();
        if (c != null) {
            List<Map<String, Object>> all = comments(Server.str(c, "list"), Server.str(c, "id"));
            int p = Math.max(1, r.intParam("p", 1));
            for (int i = (p - 1) * PAGE; i < Math.min(all.size(), p * PAGE); i++) {
                Map<String, Object> reply = comment(all.get(i));
                List<Object> nested = new ArrayList<Object>();
                for (Map<String, Object> n : comments(Server.str(c, "list"), Server.str(all.get(i), "id"))) {
                    nested.add(comment(n));
                }
                reply.put("reply_list", nested);
                replies.add(reply);
            }
            body.put("parent_info", new ArrayList<Object>(Collections.singletonList(comment(c))));
        }
        body.put("reply_list", replies);
        return Server.data(body);
    }

    private Reply submitComment(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> l = list(r.param("booklist_id"));
        if (u == null) {
            return needLogin();
        }
        if (l == null) {
            return Server.err(2, "No such book list");
        }
        String parent = r.param("parent");
        Map<String, Object> parentComment = asMap(Server.map(db, "comments").get(parent));
        if (!parent.isEmpty() && parentComment == null) {
            return Server.err(2, "No such comment");
        }
        Object parsed = Json.tryParse(r.param("book_info_list"));
        List<Object> books = new ArrayList<Object>();
        if (parsed instanceof List) {
            for (Object o : (List<?>) parsed) {
                Map<String, Object> b = asMap(o);
                books.add(Json.obj("book_id", Server.str(b, "book_id"), "name", Server.str(b, "book_name"),
                        "author", Server.str(b, "book_author")));
            }
        }
        if (r.param("content").trim().isEmpty() && books.isEmpty()) {
            return Server.err(1, "Say something or add a book");
        }
        String id = String.valueOf(s.next());
        Server.map(db, "comments").put(id, Json.obj("id", id, "list", l.get("id"), "user", u.get("name"),
                "content", r.param("content"), "parent", parent, "books", books, "likes", new ArrayList<Object>(), "time", now()));
        for (Object b : books) {
            Map<String, Object> a = new LinkedHashMap<String, Object>(asMap(b));
            a.put("id", String.valueOf(s.next()));
            a.put("cmnt_id", id);
            a.put("user", u.get("name"));
            a.put("likes", new ArrayList<Object>());
            Server.list(l, "additions").add(a);
        }
        String to = parentComment == null ? Server.str(l, "user") : Server.str(parentComment, "user");
        if (!to.equals(u.get("name"))) {
            message(to, "community", "comment", u.get("nick") + " commented on " + l.get("name"), r.param("content"));
        }
        return Server.ok(Json.obj("id", id));
    }

    private Reply likeComment(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> c = asMap(Server.map(db, "comments").get(r.param("cmnt_id")));
        if (u == null) {
            return needLogin();
        }
        if (c == null) {
            return Server.err(2, "No such comment");
        }
        return like(Server.list(c, "likes"), u, Server.str(c, "user"), "liked your comment");
    }

    private Reply deleteComment(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> c = asMap(Server.map(db, "comments").get(r.param("cmnt_id")));
        if (u == null) {
            return needLogin();
        }
        Map<String, Object> l = c == null ? null : list(Server.str(c, "list"));
        if (c == null || !u.get("name").equals(c.get("user")) && (l == null || !u.get("name").equals(l.get("user")))) {
            return Server.err(2, "No such comment of yours");
        }
        Server.map(db, "comments").remove(Server.str(c, "id"));
        if (l != null) {
            Server.list(l, "additions").removeIf(a -> c.get("id").equals(asMap(a).get("cmnt_id")));
        }
        return Server.ok(Json.obj("id", c.get("id")));
    }

    /** The store's search: books held here, or public book lists, by word; suggestions. */
    private Reply search(Req r) {
        String act = r.queryParam("Act");
        int size = Math.max(1, r.intParam("pageSize", PAGE));
        int cur = Math.max(1, r.intParam("currentPage", 1));
        List<Object> found = new ArrayList<Object>();
        if ("getSuggestionWithType".equals(act)) {
            for (Books.Book b : s.books.search(r.queryParam("word"))) {
                found.add(Json.obj("word", b.name, "type", 0));
            }
            return Server.data(Json.obj("suggestion", found.subList(0, Math.min(10, found.size()))));
        }
        String word = r.queryParam("keyWord").toLowerCase();
        if ("bkList".equals(r.queryParam("type"))) {
            for (Map<String, Object> l : classLists("new")) {
                if (Server.str(l, "name").toLowerCase().contains(word) || Server.str(l, "description").toLowerCase().contains(word)) {
                    found.add(item(l, "", "", base(r)));
                }
            }
        } else {
            for (Books.Book b : s.books.search(word)) {
                found.add(Json.obj("data_type", 0, "data_info", Json.obj("bookAuthor", "", "bookId", b.id,
                        "picUrl", base(r) + "/api/cover_download?bid=" + b.id, "bookDescription", Books.summary(b),
                        "fileName", b.fileName(), "displayBookName", b.name, "tag", b.category)));
            }
        }
        Map<String, Object> pageInfo = Json.obj("currentPage", cur, "totalPage", (found.size() + size - 1) / size,
                "totalRecord", found.size(), "pageSize", size);
        List<Object> shown = new ArrayList<Object>(found.subList(Math.min(found.size(), (cur - 1) * size), Math.min(found.size(), cur * size)));
        return Server.data(Json.obj("bkList".equals(r.queryParam("type")) ? "bkList" : "book", Json.obj("page", pageInfo, "datas", shown)));
    }

    /** The store's search hints: the names of the books held here (the first ten). */
    private Reply searchKeys(Req r) {
        List<Object> keys = new ArrayList<Object>();
        for (Books.Book b : s.books.all()) {
            if (keys.size() < 10) {
                keys.add(b.name);
            }
        }
        return Server.data(Json.obj("keywords", keys));
    }

    // ---- shelf backup ----

    private Reply shelfUpload(Req r) throws Exception {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        byte[] file = r.parts().get("file");
        if (file == null || file.length == 0) {
            return Server.err(1, "No backup file");
        }
        if (!md5(file).equalsIgnoreCase(r.param("fileSign"))) {
            return Server.err(2, "The backup file was damaged on the way");
        }
        Server.map(db, "shelf").put(Server.str(u, "name"), Json.obj("file", Base64.getEncoder().encodeToString(file),
                "time", now(), "key", hex(16)));
        return Server.ok(Json.obj("size", file.length));
    }

    private Reply shelfDownload(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        Map<String, Object> b = asMap(Server.map(db, "shelf").get(Server.str(u, "name")));
        if (b == null) {
            return Server.err(NO_BACKUP, "No shelf backup yet");
        }
        return Server.json(Json.obj("code", 0, "msg", "Your shelf backup of " + b.get("time"),
                "body", base(r) + "/api/bookshelf_backup_file?usr=" + u.get("name") + "&key=" + b.get("key")));
    }

    private Reply shelfFile(Req r) {
        Map<String, Object> b = asMap(Server.map(db, "shelf").get(r.queryParam("usr")));
        if (b == null || !r.queryParam("key").equals(b.get("key"))) {
            return Server.text(404, "no such backup");
        }
        return new Reply(200, "application/octet-stream", Base64.getDecoder().decode(Server.str(b, "file")));
    }

    // ---- cloud notes and cloud books ----

    private Map<String, Object> notes(Map<String, Object> u) {
        return Server.map(Server.map(db, "notes"), Server.str(u, "name"));
    }

    private static final String[] KINDS = {"bookmarks", "booknotes", "bookScaleNotes"};

    private Reply noteVersions(Req r) throws IOException {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.zjson(Json.obj("status", "50000", "msg", "Please sign in first"));
        }
        List<Object> res = new ArrayList<Object>();
        for (String id : r.queryParam("bookids").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            // A book the server has no notes of yet is listed with empty lists, so the app uploads it.
            Map<String, Object> book = notes(u).get(id) == null ? Json.obj() : asMap(notes(u).get(id));
            Map<String, Object> v = Json.obj("bookid", id);
            for (String kind : KINDS) {
                List<Object> vers = new ArrayList<Object>();
                for (Object o : Server.map(book, kind).values()) {
                    vers.add(Json.obj("uniquecheck", asMap(o).get("uniquecheck"), "marktime", asMap(o).get("marktime")));
                }
                v.put(kind + "VerList", vers);
            }
            res.add(v);
        }
        return Server.zjson(Json.obj("status", "0", "res", res));
    }

    /** Stores uploaded books' marks, notes and ideas by their unique keys and drops deleted ones. */
    private Reply noteBackup(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.json(Json.obj("status", "50000", "msg", "Please sign in first"));
        }
        Object body = r.zjson();
        if (!(body instanceof Map)) {
            return Server.json(Json.obj("status", "1", "msg", "Unreadable backup"));
        }
        int count = 0;
        for (Object o : Server.list(asMap(body), "books")) {
            Map<String, Object> in = asMap(o);
            Map<String, Object> base = Server.map(in, "bookbase");
            String id = Server.str(base, "bookid");
            if (id.isEmpty()) {
                continue;
            }
            Map<String, Object> book = Server.map(notes(u), id);
            Map<String, Object> kept = Server.map(book, "bookbase");
            kept.putAll(base);
            for (String kind : KINDS) {
                for (Object item : Server.list(in, kind)) {
                    String unique = Server.str(asMap(item), "uniquecheck");
                    if (!unique.isEmpty()) {
                        Server.map(book, kind).put(unique, item);
                        count++;
                    }
                }
            }
            for (Object del : Server.list(in, "delList")) {
                for (String kind : KINDS) {
                    Server.map(book, kind).remove(String.valueOf(del));
                }
            }
        }
        return Server.json(Json.obj("status", "0", "msg", "OK", "count", count));
    }

    private Reply noteRestore(Req r) throws IOException {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.zjson(Json.obj("status", "50000", "msg", "Please sign in first"));
        }
        Object body = r.zjson();
        Object versions = body instanceof Map ? asMap(body).get("versionList") : null;
        String id = "";
        if (versions instanceof List && !((List<?>) versions).isEmpty()) {
            id = Server.str(asMap(((List<?>) versions).get(0)), "bookid");
        } else if (versions instanceof Map) {
            id = Server.str(asMap(versions), "bookid");
        }
        Map<String, Object> book = asMap(notes(u).get(id));
        if (book == null) {
            return Server.zjson(Json.obj("status", "0", "res", Json.obj()));
        }
        Map<String, Object> res = Json.obj("bookbase", book.get("bookbase"));
        for (String kind : KINDS) {
            res.put(kind, new ArrayList<Object>(Server.map(book, kind).values()));
        }
        return Server.zjson(Json.obj("status", "0", "res", res));
    }

    private Reply noteDelete(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.json(Json.obj("status", "50000", "msg", "Please sign in first"));
        }
        Object body = r.zjson();
        int count = 0;
        for (Object o : body instanceof Map ? Server.list(asMap(body), "delItems") : new ArrayList<Object>()) {
            Map<String, Object> item = asMap(o);
            String id = Server.str(item, "bookid");
            List<Object> uniques = Server.list(item, "uniquecheks");
            if (uniques.isEmpty()) {
                count += notes(u).remove(id) == null ? 0 : 1;
            } else if (notes(u).get(id) != null) {
                for (Object unique : uniques) {
                    for (String kind : KINDS) {
                        count += Server.map(asMap(notes(u).get(id)), kind).remove(String.valueOf(unique)) == null ? 0 : 1;
                    }
                }
            }
        }
        return Server.json(Json.obj("status", "0", "msg", "OK", "count", count));
    }

    private Reply noteBooks(Req r) throws IOException {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.zjson(Json.obj("status", "50000", "msg", "Please sign in first"));
        }
        List<Object> res = new ArrayList<Object>();
        for (Object o : notes(u).values()) {
            Map<String, Object> book = asMap(o);
            Map<String, Object> base = new LinkedHashMap<String, Object>(Server.map(book, "bookbase"));
            base.put("marknum", Server.map(book, "bookmarks").size());
            base.put("notenum", Server.map(book, "booknotes").size());
            base.put("noteScaleNum", Server.map(book, "bookScaleNotes").size());
            res.add(base);
        }
        return Server.zjson(Json.obj("status", "0", "res", res));
    }

    /** The cloud shelf's notebooks: each book whose notes this user backed up, as the 笔记本 tab reads it. */
    private Reply notebooks(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        List<Object> list = new ArrayList<Object>();
        for (Object o : notes(u).values()) {
            Map<String, Object> base = Server.map(asMap(o), "bookbase");
            list.add(Json.obj("bookId", base.get("bookid"), "bookName", base.get("name"), "updateTime", Server.num(base, "updatetime")));
        }
        return Server.data(Json.obj("list", list, "count", list.size()));
    }

    /** What the server keeps of this user under key (voice assets, reserved books): the list as body, or under field. */
    private Reply kept(Req r, String key, String field) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        List<Object> list = Server.list(Server.map(db, key), Server.str(u, "name"));
        return Server.data(field == null ? list : Json.obj("tipMessage", "", field, list));
    }

    /** The books this user fetched from the store, newest first. */
    private Reply cloudBooks(Req r) throws IOException {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.zjson(Json.obj("status", "50000", "msg", "Please sign in first"));
        }
        List<Object> all = new ArrayList<Object>(Server.map(Server.map(db, "cloud"), Server.str(u, "name")).values());
        all.sort(Comparator.comparingLong(o -> -Server.num(asMap(o), "updateTime")));
        long since = parseLong(r.queryParam("updateTime"));
        if (r.path.endsWith("_all")) {
            all.removeIf(o -> Server.num(asMap(o), "updateTime") <= since);
            return Server.zjson(Json.obj("status", "0", "res", Json.obj("bookList", all)));
        }
        int pageIndex = Math.max(1, r.intParam("pageIndex", 1));
        return Server.zjson(Json.obj("status", "0", "res", Json.obj("totalPages", Math.max(1, (all.size() + 19) / 20),
                "total", all.size(), "bookList", all.subList(Math.min(all.size(), (pageIndex - 1) * 20), Math.min(all.size(), pageIndex * 20)))));
    }

    private Reply cloudDelete(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        int count = 0;
        for (String id : r.param("bookIds").split(",")) {
            count += Server.map(Server.map(db, "cloud"), Server.str(u, "name")).remove(id.trim()) == null ? 0 : 1;
        }
        return Server.ok(Json.obj("count", count));
    }

    // ---- books ----

    private Books.Book book(Req r) {
        return s.books.get(parseLong(first(r.queryParam("bid"), r.queryParam("id"), r.queryParam("bookId"), r.param("bid"))));
    }

    private Reply bookCommand(Req r) {
        Books.Book b = book(r);
        if (b == null) {
            return Server.err(2, "This server does not hold that book");
        }
        return Server.ok(Json.obj("command", Books.command(b, base(r))));
    }

    /** The book's file (from an offset when a range is asked); a signed-in user gets it on the cloud shelf. */
    private Reply bookFile(Req r) throws IOException {
        Books.Book b = book(r);
        if (b == null) {
            return Server.text(404, "no such book");
        }
        Map<String, Object> u = session(r);
        if (u != null) {
            Server.map(Server.map(db, "cloud"), Server.str(u, "name")).put(String.valueOf(b.id), Json.obj("bookId", b.id,
                    "bookName", b.name, "author", "", "type", 0, "updateTime", System.currentTimeMillis()));
        }
        byte[] data = Books.bytes(b);
        String range = r.header("Range");
        if (range.startsWith("bytes=") && range.indexOf('-') > 6) {
            int from = (int) Math.min(data.length, parseLong(range.substring(6, range.indexOf('-'))));
            return new Reply(206, "application/octet-stream", java.util.Arrays.copyOfRange(data, Math.max(0, from), data.length));
        }
        return new Reply(200, "application/octet-stream", data);
    }

    /** The book's cover: a picture of the book's name beside it in its folder, else a 404. */
    private Reply cover(Req r) throws IOException {
        Books.Book b = book(r);
        java.io.File f = b == null ? null : Books.cover(b);
        if (f == null) {
            return Server.text(404, "no cover of that book here");
        }
        return new Reply(200, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", Server.readAll(new java.io.FileInputStream(f)));
    }

    /** The first launch's books: categories=1,3 names the books folder's sub-folders in their order (1 = first). */
    private Reply categoryBooks(Req r) {
        List<String> cats = s.books.categories();
        List<Object> out = new ArrayList<Object>();
        for (String n : r.queryParam("categories").split(",")) {
            int i = (int) parseLong(n) - 1;
            for (Books.Book b : s.books.all()) {
                if (i >= 0 && i < cats.size() && cats.get(i).equals(b.category)) {
                    out.add(Json.obj("category_name", b.category, "bk_id", b.id, "bk_type", 0, "file_name", b.fileName(),
                            "bk_url", base(r) + "/api/book_file?bid=" + b.id, "is_epub_serial", 0));
                }
            }
        }
        return Server.data(Json.obj("categories", r.queryParam("categories"), "books", out));
    }

    private static final String[] FILE_TYPES = {"1", "fonts", "2", "skins", "7", "fonts_en"};

    /** The files of the type asked (the query's bare number: 1 fonts, 2 skins, 7 English fonts) in files/<folder>. */
    private Reply fileList(Req r) {
        List<Object> out = new ArrayList<Object>();
        for (int i = 0; i < FILE_TYPES.length; i += 2) {
            java.io.File[] files = new java.io.File(s.books.files(), FILE_TYPES[i + 1]).listFiles();
            if (!r.query.containsKey(FILE_TYPES[i]) || files == null) {
                continue;
            }
            java.util.Arrays.sort(files);
            for (java.io.File f : files) {
                String name = f.getName();
                if (f.isFile() && name.indexOf('.') > 0) {
                    out.add(Json.obj("Type", Integer.parseInt(FILE_TYPES[i]), "ShowName", name.substring(0, name.lastIndexOf('.')),
                            "FileName", name, "DownloadUrl", base(r) + "/api/served_file?path=" + FILE_TYPES[i + 1] + "/" + name,
                            "Size", (f.length() + 1023) / 1024 + "K", "ver", 1));
                }
            }
        }
        return Server.json(Json.obj("Result", out));
    }

    /**
     * The newest app package of files/app (named ireader_VERSION.apk, with its notes in ireader_VERSION.txt) when its
     * version is above the app's (p3); else "ok", which the app reads as up to date.
     */
    private Reply softUpdate(Req r) throws IOException {
        java.io.File[] files = new java.io.File(s.books.files(), "app").listFiles();
        java.io.File newest = null;
        long best = parseLong(r.queryParam("p3"));
        for (java.io.File f : files == null ? new java.io.File[0] : files) {
            long version = f.getName().matches("ireader_[0-9]+\\.apk") ? parseLong(f.getName().replaceAll("[^0-9]", "")) : -1;
            if (version > best) {
                best = version;
                newest = f;
            }
        }
        if (newest == null) {
            return Server.text(200, "ok");
        }
        java.io.File notes = new java.io.File(newest.getParentFile(), "ireader_" + best + ".txt");
        List<Object> info = new ArrayList<Object>();
        for (String line : notes.isFile() ? new String(Server.readAll(new java.io.FileInputStream(notes)), StandardCharsets.UTF_8)
                .split("\n") : new String[]{"Version " + best}) {
            if (!line.trim().isEmpty()) {
                info.add(line.trim());
            }
        }
        return Server.json(Json.obj("VesionId", String.valueOf(best), "FileName", newest.getName(), "UpdateUrl",
                base(r) + "/api/served_file?path=app/" + newest.getName(), "diffFileUrl", "", "Updateinfo", info,
                "Force", false, "IsWIFIAuth", false));
    }

    /** A file of the files folder (path = folder/name). */
    private Reply servedFile(Req r) throws IOException {
        String path = r.queryParam("path");
        java.io.File f = new java.io.File(s.books.files(), path);
        if (path.contains("..") || !f.isFile()) {
            return Server.text(404, "no such file");
        }
        return new Reply(200, "application/octet-stream", Server.readAll(new java.io.FileInputStream(f)));
    }

    private Reply chapterList(Req r) throws IOException {
        Books.Book b = book(r);
        if (b == null) {
            return Server.err(2, "This server does not hold that book");
        }
        List<Object> chaps = new ArrayList<Object>();
        List<String[]> all = Books.chapters(b);
        for (int i = 0; i < all.size(); i++) {
            chaps.add(Json.obj("id", i + 1, "name", all.get(i)[0]));
        }
        return Server.data(Json.obj("bookId", b.id, "bookName", b.name, "chapters", chaps));
    }

    /** The text of chapters from..to (counted from 1) of a TXT book. */
    private Reply chapters(Req r, int from, int to) throws IOException {
        Books.Book b = book(r);
        if (b == null || !"txt".equals(b.ext)) {
            return Server.text(404, "no chapters of that book here");
        }
        List<String[]> all = Books.chapters(b);
        if (from < 1 || from > all.size()) {
            return Server.text(404, "no such chapter");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= Math.min(to, all.size()); i++) {
            sb.append(all.get(i - 1)[1]);
        }
        return Server.text(200, sb.toString());
    }

    /** A comic's chapter list from chapter sid on (attr, freecp, chapters), as the comic reader keeps it. */
    private Reply comicChapters(Req r) throws IOException {
        Books.Book b = book(r);
        if (b == null || !"comic".equals(b.ext)) {
            return Server.text(404, "no such comic");
        }
        List<String[]> all = Books.chapters(b);
        List<Object> free = new ArrayList<Object>();
        List<Object> chaps = new ArrayList<Object>();
        for (int i = Math.max(1, r.intParam("sid", 1)); i <= all.size(); i++) {
            if (chapterFree(b, i)) {
                free.add(i);
            }
            chaps.add(Json.obj("id", i, "chapterName", all.get(i - 1)[0], "size", Books.comicChapter(b, i).length()));
        }
        return Server.json(Json.obj("attr", Json.obj("bookId", String.valueOf(b.id), "bookName", b.name, "totalcp", all.size(),
                "author", "", "cs", "N", "version", 1), "freecp", free, "chapters", chaps));
    }

    /**
     * A comic chapter's head: the header.json of its chapter file, with the comic's id here, each page's url (the
     * image's name in the file) as its address here and the chapter file's address as epubURL.
     */
    private Reply comicHead(Req r) throws IOException {
        Books.Book b = book(r);
        int cid = r.intParam("cid", 1);
        Map<String, Object> head = b == null || !chapterFree(b, cid) ? null : Books.comicHeader(b, cid);
        if (head == null) {
            return Server.text(404, "no such chapter");
        }
        String chapter = base(r) + "/api/cartoon_chap_download?bid=" + b.id + "&cid=" + cid;
        head.put("bookID", String.valueOf(b.id));
        head.put("chapID", cid);
        head.put("epubURL", chapter);
        for (Object page : head.get("pageList") instanceof List ? (List<?>) head.get("pageList") : new ArrayList<Object>()) {
            asMap(page).put("url", base(r) + "/api/cartoon_page?bid=" + b.id + "&cid=" + cid + "&name="
                    + java.net.URLEncoder.encode(Server.str(asMap(page), "url"), "UTF-8"));
        }
        return Server.json(head);
    }

    /** A page image (name) of a free chapter's file. */
    private Reply comicPage(Req r) throws IOException {
        Books.Book b = book(r);
        java.io.File f = b == null ? null : Books.comicChapter(b, r.intParam("cid", 1));
        if (f == null || !f.isFile() || !chapterFree(b, r.intParam("cid", 1))) {
            return Server.text(404, "no such chapter");
        }
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(f)) {
            java.util.zip.ZipEntry e = zip.getEntry(r.queryParam("name"));
            if (e == null || e.isDirectory()) {
                return Server.text(404, "no such page");
            }
            return new Reply(200, "application/octet-stream", Server.readAll(zip.getInputStream(e)));
        }
    }

    /** A free chapter's file of a comic. */
    private Reply comicChapter(Req r) throws IOException {
        Books.Book b = book(r);
        java.io.File f = b == null ? null : Books.comicChapter(b, r.intParam("cid", 1));
        if (f == null || !f.isFile() || !chapterFree(b, r.intParam("cid", 1))) {
            return Server.text(404, "no such chapter");
        }
        return new Reply(200, "application/octet-stream", Server.readAll(new java.io.FileInputStream(f)));
    }

    private Reply bookInfos(Req r) {
        List<Object> out = new ArrayList<Object>();
        StringBuilder lowered = new StringBuilder();
        for (String id : r.queryParam("bookIds").split(",")) {
            Books.Book b = s.books.get(parseLong(id));
            Map<String, Object> kept = b == null ? null : asMap(Server.map(db, "prices").get(String.valueOf(b.id)));
            if (kept != null && Server.num(kept, "price") < Server.num(kept, "was")) {
                lowered.append(lowered.length() == 0 ? "Price lowered: " : ", ").append(b.name);
            }
            if (b != null) {
                out.add(Books.info(b, base(r)));
            }
        }
        return Server.data(out);
    }

    /** The shelf books' chapter counts (bookIds=1,2) as the server's chapters of each book held here. */
    private Reply chapterUpdates(Req r) throws IOException {
        List<Object> out = new ArrayList<Object>();
        for (String id : r.param("bookIds").split(",")) {
            Books.Book b = s.books.get(parseLong(id));
            if (b != null) {
                out.add(Json.obj("bookId", b.id, "chapterCnt", Books.chapters(b).size()));
            }
        }
        return Server.data(Json.obj("reader", out, "ting", new ArrayList<Object>(), "readingGroup", new ArrayList<Object>()));
    }

    /** The free-limit times (bids=1,2) that /admin/price gave the books. */
    private Reply freeTimes(Req r) {
        List<Object> out = new ArrayList<Object>();
        long now = System.currentTimeMillis() / 1000;
        for (String id : r.param("bids").split(",")) {
            Map<String, Object> kept = asMap(Server.map(db, "prices").get(id.trim()));
            if (kept != null && Server.num(kept, "free_until") > 0) {
                out.add(Json.obj("bid", id.trim(), "is_free", Server.num(kept, "free_until") > now ? 1 : 0,
                        "discount_end_time", Server.num(kept, "free_until"), "is_vip_book", 0));
            }
        }
        return Server.data(Json.obj("userInfo", Json.obj("is_vip_user", 0), "list", out));
    }

    /** The share command of a book held here: its name, first words and store page. */
    private Reply shareInfo(Req r) {
        Books.Book b = book(r);
        if (b == null) {
            return Server.err(2, "This server does not hold that book");
        }
        return Server.data(Json.obj("Action", "share", "Data", Json.obj("title", b.name, "summary", Books.summary(b),
                "url", base(r) + "/api/book_online_detail?bid=" + b.id,
                "shareType", "other", "attract", Json.obj("type", first(r.queryParam("type"), "book"), "pos", r.queryParam("pos")))));
    }

    /** The shelf's price check: each book's kept price (in the app's price unit, feeUnit 10). */
    private Reply prices(Req r) {
        List<Object> out = new ArrayList<Object>();
        StringBuilder lowered = new StringBuilder();
        for (String id : r.queryParam("bookIds").split(",")) {
            Books.Book b = s.books.get(parseLong(id));
            Map<String, Object> kept = b == null ? null : asMap(Server.map(db, "prices").get(String.valueOf(b.id)));
            if (kept != null && Server.num(kept, "price") < Server.num(kept, "was")) {
                lowered.append(lowered.length() == 0 ? "Price lowered: " : ", ").append(b.name);
            }
            if (b != null) {
                out.add(Json.obj("bookId", b.id, "bookName", b.name, "bookType", 1, "pic", "", "isAsset", false,
                        "feeUnit", 10, "author", "", "buyStr", "", "readStr", "", "price", price(b),
                        "url", base(r) + "/api/book_online_detail?bid=" + b.id));
            }
        }
        return Server.data(Json.obj("msg", lowered.toString(), "bookLists", out));
    }

    private Reply storeHome(Req r) {
        String cat = r.queryParam("cat");
        StringBuilder sb = new StringBuilder("<p>");
        for (String c : s.books.categories()) {
            sb.append("<a href=\"/api/online_category?cat=").append(Server.esc(c)).append("\">").append(Server.esc(c)).append("</a> ");
        }
        sb.append("</p><ul>");
        for (Books.Book b : s.books.all()) {
            if (cat.isEmpty() || cat.equals(b.category)) {
                sb.append("<li><a href=\"/api/book_online_detail?bid=").append(b.id).append("\">").append(Server.esc(b.name))
                        .append("</a></li>");
            }
        }
        return Server.html(cat.isEmpty() ? "Books" : cat, sb + "</ul>");
    }

    private Reply storeBook(Req r) throws IOException {
        Books.Book b = book(r);
        if (b == null) {
            return Server.html("Book", "<p>This server does not hold that book.</p>");
        }
        return storeBook(b, r);
    }

    private Reply storeBook(Books.Book b, Req r) throws IOException {
        String command = Json.write(Books.command(b, base(r)));
        return Server.html(b.name, "<p>" + Server.esc(b.category) + " · " + b.ext.toUpperCase() + " · " + b.file.length() / 1024
                + " KB · " + Books.chapters(b).size() + " chapter(s)</p><p>" + Server.esc(Books.summary(b)) + "</p>"
                + "<button onclick=\"TorbeDorJS.do_command(this.dataset.cmd)\" data-cmd=\"" + Server.esc(command)
                + "\">Download (free)</button><p>QR code of this book: " + base(r) + "/api/qr?bid=" + b.id + "</p>");
    }

    /** The kept price of a book (set by /admin/price, else the number in name.price beside it; none = 0, free). */
    private long price(Books.Book b) {
        Map<String, Object> kept = asMap(Server.map(db, "prices").get(String.valueOf(b.id)));
        if (kept != null) {
            return Server.num(kept, "price");
        }
        try {
            return parseLong(new String(Server.readAll(new java.io.FileInputStream(new java.io.File(b.file.getParentFile(),
                    b.name + ".price"))), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Sets a book's price (bid, price; 0 = free), how many first chapters stay free (free, default 1) and the
     * end of a free-limit time (free_until, in s since 1970; none = no free limit).
     */
    private Reply adminPrice(Req r) {
        Books.Book b = book(r);
        if (b == null) {
            return Server.err(2, "This server does not hold that book");
        }
        Map<String, Object> kept = Json.obj("price", Math.max(0, r.intParam("price", 0)), "free", Math.max(0, r.intParam("free", 1)),
                "free_until", parseLong(first(r.param("free_until"), "0")), "was", price(b), "time", System.currentTimeMillis() / 1000);
        Server.map(db, "prices").put(String.valueOf(b.id), kept);
        return Server.ok(kept);
    }

    private boolean chapterFree(Books.Book b, int chapter) {
        Map<String, Object> kept = asMap(Server.map(db, "prices").get(String.valueOf(b.id)));
        return price(b) <= 0 || chapter <= (kept == null ? 1 : Server.num(kept, "free"));
    }

    /**
     * A chapter's fee (bid, cp counted from 1): a free one answers its download (a comic's: its chapter head), a
     * priced one the order page; a book not held here, or a comic's chapter past its last, is not found.
     */
    private Reply chapFee(Req r) {
        Books.Book b = book(r);
        int cp = r.intParam("cp", 1);
        if (b == null || "comic".equals(b.ext) && !Books.comicChapter(b, cp).isFile()) {
            return Server.text(404, "no such book");
        }
        if (!chapterFree(b, cp)) {
            return orderPage(r);
        }
        if ("comic".equals(b.ext)) {
            return Server.json(Json.obj("Action", "order", "Data", Json.obj("DownloadInfo", Json.obj("Type", 1,
                    "DownloadUrl", base(r) + "/api/cartoon_chap_head?bid=" + b.id + "&cid=" + cp, "Ebk3DownloadUrl", "",
                    "FileName", b.fileName(), "FileId", b.id, "FeeUnit", 1, "ChapterId", cp), "Charging", Json.obj("FeeType", "-1"),
                    "bookCatalog", Json.obj("type", 2))));
        }
        return Server.json(Json.obj("Action", "order", "Data", Json.obj("DownloadInfo", Json.obj("Type", 1,
                "DownloadUrl", base(r) + "/api/book_chap_download_url_tmp?bid=" + b.id + "&cid=" + cp, "Ebk3DownloadUrl", "",
                "FileName", b.id + ".ebk3", "FileId", b.id, "FeeUnit", 1), "Charging", Json.obj("FeeType", "-1"))));
    }

    /** The store page of the book whose ISBN (in name.isbn beside it) was scanned. */
    private Reply isbnPage(Req r) throws IOException {
        String isbn = r.queryParam("isbn").replaceAll("[^0-9Xx]", "");
        for (Books.Book b : s.books.all()) {
            if (!isbn.isEmpty() && isbn.equalsIgnoreCase(Books.isbn(b))) {
                return storeBook(b, r);
            }
        }
        return Server.html("ISBN " + isbn, "<p>This server holds no book with that ISBN.</p>");
    }

    /**
     * The answer to a scanned QR code of this server (/api/qr?bid= a book, ?list= a book list), in the Action the scan
     * page reads: QRDownload, QRLink or QRError.
     */
    private Reply qr(Req r) {
        Books.Book b = book(r);
        if (b != null) {
            return Server.json(Json.obj("Action", "QRDownload", "Data", Json.obj("Books", new ArrayList<Object>(
                    Collections.singletonList(Json.obj("BookId", b.id, "BookName", b.name, "FileName", b.fileName(),
                            "DownloadURL", base(r) + "/api/book_file?bid=" + b.id, "BookType", 0, "FeeFlag", 0))))));
        }
        Map<String, Object> l = list(r.queryParam("list"));
        if (l != null && "public".equals(l.get("is_public"))) {
            return Server.json(Json.obj("Action", "QRLink", "Data", Json.obj("Type", "inside",
                    "Url", base(r) + "/api/booklist_share?id=" + l.get("id"))));
        }
        return Server.json(Json.obj("Action", "QRError", "Data", Json.obj("Description", "This server holds no such book or book list")));
    }

    /** The order page of a charge: nothing is charged here, the order stays unpaid. */
    private Reply orderPage(Req r) {
        Books.Book b = book(r);
        return Server.html("Order", "<p>" + (b == null ? "" : Server.esc(b.name) + ": ")
                + "not paid. This server takes no payment and charges nothing.</p>");
    }

    // ---- 发现 and 我的 ----

    private static Map<String, Object> link(int id, String title, String url) {
        return Json.obj("id", id, "title", title, "url", url, "icon", "", "focus", Json.obj("id", 0, "isShow", false, "style", ""));
    }

    /** The entries of 发现 (one per category of the books folder, then sign-in) or, with type=2, of 我的. */
    private Reply discovery(Req r) throws IOException {
        String app = base(r) + "/zybook3/app/app.php?ca=";
        List<Object> out = new ArrayList<Object>();
        if ("2".equals(r.queryParam("type"))) {
            out.add(link(1, "My account", app + "User.Assets"));
        } else {
            List<String> cats = s.books.categories();
            for (int i = 0; i < cats.size(); i++) {
                out.add(link(i + 1, cats.get(i), base(r) + "/api/online_category?cat=" + java.net.URLEncoder.encode(cats.get(i), "UTF-8")));
            }
        }
        out.add(link(out.size() + 1, "Sign in", app + "Sign.Index"));
        return Server.data(out);
    }

    private long readMinutes(Map<String, Object> u) {
        long total = 0;
        for (Object v : readTimes(u).values()) {
            total += ((Number) v).longValue();
        }
        return total;
    }

    /** The 我的 tab's figures: the account, the books it fetched, the seconds read its task reports carried; no balance, as nothing is paid here. */
    private Reply myTab(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        String app = base(r) + "/zybook3/app/app.php?ca=";
        return Server.data(Json.obj("userInfo", Json.obj("nick", u.get("nick"), "avatar", u.get("avatar"), "isVip", false,
                "rank", "", "readBook", Server.map(Server.map(db, "cloud"), Server.str(u, "name")).size(),
                "readTime", Server.num(Server.map(db, "taskReadTime"), Server.str(u, "name")),
                "verification", !Server.str(u, "phone").isEmpty()),
                "account", Json.obj("balance", 0, "voucher", 0, "url", app + "User.Assets", "rechargeUrl", ""),
                "vip", Json.obj("expireTime", "", "url", ""), "voucher", Json.obj("desc", "", "url", "")));
    }

    private Reply assets(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.html("My account", "<p>Please sign in to your account first.</p>");
        }
        return Server.html("My account", "<p>" + Server.esc(Server.str(u, "nick")) + "</p><p>Balance: 0. Vouchers: 0. This server "
                + "takes no payment.</p><p>Books fetched: " + Server.map(Server.map(db, "cloud"), Server.str(u, "name")).size() + "</p>");
    }

    // ---- sign-in days, reading time ----

    private List<Object> signs(Map<String, Object> u) {
        return Server.list(Server.map(db, "signs"), Server.str(u, "name"));
    }

    private Reply signData(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        boolean signed = signs(u).contains(today());
        String url = base(r) + "/api/sign_jump_default";
        List<Object> tips = new ArrayList<Object>(Collections.singletonList(Json.obj("id", "days",
                "name", "Signed in on " + signs(u).size() + " day(s)", "url", url)));
        return Server.data(Json.obj("isSigned", signed ? 1 : 0, "cacheTime", 300, "currentTs", System.currentTimeMillis() / 1000,
                "button", new ArrayList<Object>(Collections.singletonList(Json.obj("icon", "", "text",
                        signed ? "Signed in" : "Sign in", "url", url))), "tip", Json.write(tips)));
    }

    private Reply signToday(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return Server.html("Sign in", "<p>Please sign in to your account first.</p>");
        }
        List<Object> days = signs(u);
        boolean fresh = !days.contains(today());
        if (fresh) {
            days.add(today());
        }
        int row = 0;
        for (long t = System.currentTimeMillis(); days.contains(day(t)); t -= 24L * 3600 * 1000) {
            row++;
        }
        return Server.html("Sign in", "<p>" + (fresh ? "Signed in for today." : "You already signed in today.")
                + "</p><p>Days signed in: " + days.size() + ", in a row: " + row + "</p>");
    }

    private Reply calendar(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        String date = r.queryParam("date").replaceAll("[^0-9]", "");
        if (date.length() != 8) {
            date = today();
        }
        List<Books.Book> all = s.books.all();
        Books.Book b = all.isEmpty() ? null : all.get((int) (parseLong(date) % all.size()));
        Map<String, Object> bean = Json.obj("type", "1", "image", "", "title", signs(u).contains(date) ? "Signed in" : "Not signed in",
                "desc", b == null ? "" : Books.summary(b), "day", date.substring(6), "yearMonth", date.substring(0, 4) + "." + date.substring(4, 6),
                "textColor", "#333333", "calendar", date, "book", b == null ? null : Json.obj("bookId", b.id, "bookName", b.name));
        return Server.json(Json.obj("code", 0, "msg", "", "body", Json.write(Json.obj("data", Json.write(bean)))));
    }

    /** A digest of each book held here, its first words. */
    private Reply digests(Req r) {
        List<Object> out = new ArrayList<Object>();
        for (Books.Book b : s.books.all()) {
            out.add(Json.obj("id", String.valueOf(b.id), "name", b.name, "type", 1, "shelfRecLag", Books.summary(b),
                    "pic", "", "startTime", "2000-01-01 00:00:00", "showTime", today(), "endTime", "2099-12-31 23:59:59",
                    "desc", b.category));
        }
        return Server.data(out);
    }

    private Map<String, Object> readTimes(Map<String, Object> u) {
        return Server.map(Server.map(db, "readtime"), Server.str(u, "name"));
    }

    /** The minutes read this week (from Monday) and in all, as the shelf's 本周阅读 strip reads them. */
    private Reply readTime(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        java.util.Calendar monday = java.util.Calendar.getInstance();
        monday.setFirstDayOfWeek(java.util.Calendar.MONDAY);
        monday.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
        String from = day(monday.getTimeInMillis());
        long week = 0;
        for (Map.Entry<String, Object> e : readTimes(u).entrySet()) {
            week += e.getKey().compareTo(from) >= 0 ? ((Number) e.getValue()).longValue() : 0;
        }
        return Server.data(Json.obj("activityId", "readtime", "jumpUrl", "", "readingTime", week, "totalTime", readMinutes(u)));
    }

    /** Adds the minutes of each book read since the last upload (the app counts one a minute) to today's reading time. */
    private Reply uploadReadTime(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        // The app url-encodes the JSON before the form encodes it again.
        Object parsed = Json.tryParse(r.param("data"));
        if (!(parsed instanceof Map)) {
            parsed = Json.tryParse(Server.decode("d=" + r.param("data")).get("d"));
        }
        if (!(parsed instanceof Map)) {
            return Server.err(1, "Unreadable reading record");
        }
        long minutes = 0;
        for (Object o : Server.list(asMap(parsed), "read_history")) {
            minutes += Math.max(0, Server.num(asMap(o), "read_time"));
        }
        readTimes(u).put(today(), Server.num(readTimes(u), today()) + minutes);
        return Server.ok(Json.obj("today", Server.num(readTimes(u), today())));
    }

    /** Keeps the reading-task report and adds the seconds it carries (each day's and the history's d1 times) to the user's reading time. */
    private Reply taskReport(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        Object sent = Json.tryParse(r.param("data"));
        long seconds = 0;
        for (Object item : sent instanceof List ? (List<?>) sent : new ArrayList<Object>()) {
            for (Object days : Server.map(asMap(item), "data").values()) {
                for (Object read : days instanceof Map ? Server.list(asMap(days), "d1") : new ArrayList<Object>()) {
                    seconds += Math.max(0, Server.num(asMap(read), "time"));
                }
            }
        }
        Map<String, Object> times = Server.map(db, "taskReadTime");
        times.put(Server.str(u, "name"), Server.num(times, Server.str(u, "name")) + seconds);
        return report(r);
    }

    // ---- messages, channels ----

    private List<Object> messages(String user) {
        return Server.list(Server.map(db, "messages"), user);
    }

    private void message(String user, String module, String group, String title, String content) {
        if (user == null || user.isEmpty()) {
            return;
        }
        messages(user).add(Json.obj("id", String.valueOf(s.next()), "module", module, "group", group, "title", title,
                "content", content, "time", System.currentTimeMillis() / 1000, "isRead", 0));
    }

    private Reply adminMessage(Req r) {
        if (r.param("title").isEmpty()) {
            return Server.err(1, "title is required");
        }
        List<String> to = new ArrayList<String>();
        if (r.param("user").isEmpty()) {
            to.addAll(users().keySet());
        } else if (user(r.param("user")) != null) {
            to.add(r.param("user"));
        }
        for (String u : to) {
            message(u, first(r.param("module"), "notice"), first(r.param("group"), "system"), r.param("title"), r.param("content"));
        }
        return Server.ok(Json.obj("users", to.size()));
    }

    private Reply messageGroups(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
        for (Object o : messages(Server.str(u, "name"))) {
            Map<String, Object> m = asMap(o);
            if (!r.queryParam("moduleType").isEmpty() && !r.queryParam("moduleType").equals(m.get("module"))) {
                continue;
            }
            Map<String, Object> g = Json.obj("group_name", m.get("group"), "group_type", m.get("group"), "icon", "",
                    "title", m.get("title"), "timestamp", "0");
            Map<String, Object> old = groups.get(Server.str(m, "group"));
            if (old != null && Server.num(m, "isRead") != 0) {
                continue;
            }
            if (Server.num(m, "isRead") == 0) {
                g.put("timestamp", String.valueOf(m.get("time")));
            }
            groups.put(Server.str(m, "group"), g);
        }
        return Server.data(new ArrayList<Object>(groups.values()));
    }

    private Reply messageList(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        List<Object> all = new ArrayList<Object>(messages(Server.str(u, "name")));
        Collections.reverse(all);
        long lastId = parseLong(r.queryParam("lastId"));
        List<Object> out = new ArrayList<Object>();
        for (Object o : all) {
            Map<String, Object> m = asMap(o);
            if (r.queryParam("groupType").equals(m.get("group")) && (lastId <= 0 || parseLong(Server.str(m, "id")) < lastId)
                    && out.size() < Math.max(1, r.intParam("size", 20))) {
                out.add(Json.obj("id", m.get("id"), "title", m.get("title"), "content", m.get("content"), "icon", "",
                        "url", "", "source", m.get("module"), "isRead", m.get("isRead"),
                        "publishTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Server.num(m, "time") * 1000)),
                        "type", m.get("group"), "style", "common"));
            }
        }
        return Server.data(Json.obj("data", out, "lastId", out.isEmpty() ? "" : asMap(out.get(out.size() - 1)).get("id")));
    }

    /** Marks read or deletes the messages named in msgIds, or all of a group (or of the user). */
    private Reply messageUpdate(Req r, boolean delete, boolean all) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        List<String> ids = java.util.Arrays.asList(r.param("msgIds").split(","));
        int count = 0;
        for (java.util.Iterator<Object> it = messages(Server.str(u, "name")).iterator(); it.hasNext(); ) {
            Map<String, Object> m = asMap(it.next());
            boolean hit = all ? r.param("groupType").isEmpty() || r.param("groupType").equals(m.get("group")) : ids.contains(Server.str(m, "id"));
            if (hit) {
                count++;
                if (delete) {
                    it.remove();
                } else {
                    m.put("isRead", 1);
                }
            }
        }
        return Server.ok(Json.obj("count", count));
    }

    private Reply messageCounts(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        Map<String, Object> body = Json.obj("interval", 60);
        for (String module : new String[]{"notice", "message", "community"}) {
            int num = 0;
            long time = 0;
            for (Object o : messages(Server.str(u, "name"))) {
                Map<String, Object> m = asMap(o);
                if (module.equals(m.get("module")) && Server.num(m, "isRead") == 0) {
                    num++;
                    time = Math.max(time, Server.num(m, "time"));
                }
            }
            body.put(module, Json.obj("num", num, "timestamp", time));
        }
        return Server.data(body);
    }

    /** The store's channels: every book, and one per category of the books folder. */
    private List<Object> channelList(Req r) {
        List<Object> out = new ArrayList<Object>();
        out.add(Json.obj("id", "all", "name", "All", "url", base(r) + "/api/online_homepage", "isEdit", false,
                "showNewIcon", false, "preferenceKey", 0, "isNative", false));
        for (String c : s.books.categories()) {
            out.add(Json.obj("id", "cat_" + c, "name", c, "url", base(r) + "/api/online_category?cat=" + c, "isEdit", true,
                    "showNewIcon", false, "preferenceKey", 0, "isNative", false));
        }
        return out;
    }

    private Reply channels(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> saved = u == null ? null : asMap(Server.map(db, "channels").get(Server.str(u, "name")));
        List<Object> all = channelList(r);
        List<Object> mine = new ArrayList<Object>();
        List<Object> more = new ArrayList<Object>(all);
        if (saved == null) {
            mine.addAll(all);
            more.clear();
        } else {
            for (Object id : Server.list(saved, "ids")) {
                for (Object c : all) {
                    if (id.equals(asMap(c).get("id"))) {
                        mine.add(c);
                        more.remove(c);
                    }
                }
            }
        }
        List<Object> ids = new ArrayList<Object>();
        for (Object c : mine) {
            ids.add(asMap(c).get("id"));
        }
        return Server.json(Json.obj("code", 0, "msg", "", "navList", Json.obj("channel_ids", ids), "body", Json.obj(
                "myChannel", Json.write(mine), "moreChannel", Json.write(more), "activity", "[]", "preferenceKey", "0",
                "timestamp", saved == null ? 0 : Server.num(saved, "timestamp"), "time", System.currentTimeMillis(),
                "lastSupportVersion", 0)));
    }

    private Reply saveChannels(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        Object ids = Json.tryParse(r.param("channel_list"));
        if (!(ids instanceof List)) {
            return Server.err(1, "No channel list");
        }
        long time = System.currentTimeMillis();
        Server.map(db, "channels").put(Server.str(u, "name"), Json.obj("ids", ids, "timestamp", time));
        return Server.ok(Json.obj("timestamp", time));
    }

    // ---- alarm tasks ----

    /** Keeps a task (task, interval in seconds, flag Y/N, route, data); each change gets a new version. */
    private Reply adminTask(Req r) {
        if (r.param("task").isEmpty()) {
            return Server.err(1, "task is required");
        }
        Map<String, Object> t = Json.obj("task", r.intParam("task", 0), "interval", r.intParam("interval", 0), "version", "v" + s.next(),
                "flag", first(r.param("flag"), "Y"), "route", r.intParam("route", 0), "data", r.param("data"));
        Server.map(db, "tasks").put(r.param("task"), t);
        return Server.ok(t);
    }

    /** The kept tasks, less those the app asked for (tasks=, versions=) with the version it holds. */
    private Reply tasks(Req r) {
        Map<String, String> asked = new LinkedHashMap<String, String>();
        String[] ids = r.param("tasks").split(",");
        String[] versions = r.param("versions").split(",");
        for (int i = 0; i < ids.length; i++) {
            asked.put(ids[i].trim(), i < versions.length ? versions[i].trim() : "0");
        }
        List<Object> out = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : Server.map(db, "tasks").entrySet()) {
            if (!Server.str(asMap(e.getValue()), "version").equals(asked.get(e.getKey()))) {
                out.add(e.getValue());
            }
        }
        return Server.json(Json.obj("data", out));
    }

    // ---- gifts, bullet comments, avatars ----

    /** Leaves a gift (img: a picture of the files folder, url: the page it opens) for a user, or for all without one. */
    private Reply adminGift(Req r) {
        if (!new java.io.File(s.books.files(), r.param("img")).isFile() || r.param("img").contains("..")) {
            return Server.err(1, "img must name a picture of the files folder");
        }
        List<String> to = new ArrayList<String>(r.param("user").isEmpty() ? users().keySet() : Collections.singletonList(r.param("user")));
        for (String u : to) {
            Server.map(db, "gifts").put(u, Json.obj("img", r.param("img"), "url", r.param("url"), "time", System.currentTimeMillis() / 1000));
        }
        return Server.ok(Json.obj("users", to.size()));
    }

    /** The user's gift, once: it pops up the first time it is fetched. */
    private Reply gift(Req r) {
        Map<String, Object> u = session(r);
        Map<String, Object> g = u == null ? null : asMap(Server.map(db, "gifts").get(Server.str(u, "name")));
        if (g == null) {
            return Server.json(Json.obj("code", "0", "isPop", false, "goUrl", "", "imgUrl", ""));
        }
        boolean pop = !Boolean.TRUE.equals(g.get("shown"));
        g.put("shown", true);
        return Server.json(Json.obj("code", "0", "isPop", pop, "isLogin", false, "time", g.get("time"), "goUrl", g.get("url"),
                "imgUrl", base(r) + "/api/served_file?path=" + g.get("img")));
    }

    private List<Object> danmuList(String book) {
        return Server.list(Server.map(db, "danmu"), book);
    }

    /** Keeps a bullet comment of a signed-in user on a comic page (bookId, chapterId, bookPage; content). */
    private Reply publishDanmu(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        String content = r.param("content").trim();
        if (content.isEmpty()) {
            return Server.err(1, "Say something first");
        }
        Map<String, Object> d = Json.obj("bulletId", String.valueOf(s.next()), "content", content, "bookId", r.queryParam("bookId"),
                "chapterId", r.queryParam("chapterId"), "bookPage", r.queryParam("bookPage"), "type", 0, "userNick", u.get("nick"),
                "avatar", u.get("avatar"), "arc", 0);
        danmuList(r.queryParam("bookId")).add(d);
        return Server.json(Json.obj("code", 0, "msg", "Success", "body", Json.obj("bulletData", d)));
    }

    /** The bullet comments of a page (bookId, chapterId, page). */
    private Reply danmus(Req r) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : danmuList(r.queryParam("bookId"))) {
            if (r.queryParam("chapterId").equals(asMap(o).get("chapterId")) && r.queryParam("page").equals(asMap(o).get("bookPage"))) {
                out.add(o);
            }
        }
        return Server.data(Json.obj("data", out));
    }

    /** The count of bullet comments of each page of each chapter of a book, from startChapterId on. */
    private Reply danmuCounts(Req r) {
        Map<String, Object> counts = new LinkedHashMap<String, Object>();
        for (Object o : danmuList(r.queryParam("bookId"))) {
            String chap = Server.str(asMap(o), "chapterId");
            if (parseLong(chap) >= parseLong(first(r.queryParam("startChapterId"), "0"))) {
                Map<String, Object> pages = Server.map(counts, chap);
                String page = Server.str(asMap(o), "bookPage");
                pages.put(page, Server.num(pages, page) + 1);
            }
        }
        return Server.data(Json.obj("chapter_counts", Json.write(counts)));
    }

    /** Keeps the picture uploaded as the form field upfile as the user's avatar. */
    private Reply uploadAvatar(Req r) {
        Map<String, Object> u = session(r);
        if (u == null) {
            return needLogin();
        }
        byte[] pic = r.parts().get("upfile");
        if (pic == null || pic.length == 0) {
            return Server.err(1, "No picture");
        }
        Server.map(db, "avatars").put(Server.str(u, "name"), Base64.getEncoder().encodeToString(pic));
        u.put("avatar", base(r) + "/uc/api/avatar?usr=" + u.get("name") + "&v=" + s.next());
        return Server.ok(Json.obj("avatar", u.get("avatar")));
    }

    private Reply avatar(Req r) {
        Object pic = Server.map(db, "avatars").get(r.queryParam("usr"));
        return pic == null ? Server.text(404, "no avatar") : new Reply(200, "image/jpeg", Base64.getDecoder().decode(String.valueOf(pic)));
    }

    // ---- reports, DNS ----

    /** Keeps what was sent (path, user, time, body) and answers with its number. */
    private Reply report(Req r) {
        List<Object> reports = Server.list(db, "reports");
        reports.add(Json.obj("path", r.path, "user", first(r.queryParam("usr"), r.param("user_name"), r.param("usr")), "time", now(),
                "query", r.query, "body", Base64.getEncoder().encodeToString(r.body)));
        return Server.ok(Json.obj("id", reports.size()));
    }

    /** HTTPDNS: the address this machine resolves the name to. */
    private Reply dns(Req r) {
        try {
            return Server.text(200, java.net.InetAddress.getByName(r.queryParam("dn")).getHostAddress());
        } catch (IOException e) {
            return Server.text(200, "");
        }
    }

    // ---- helpers ----

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String day(long t) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(t));
    }

    private static String today() {
        return day(System.currentTimeMillis());
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String md5(String s) throws Exception {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }
}
