/*
 * A plain fastjson model of the gift endpoint reply. Each field is bound by its @JSONField key, so
 * renaming a Java field is harmless but changing a key breaks parsing. The body holds the giftBox
 * settings and the receivedGift list. GiftItem keys are snake_case, while most others are
 * camelCase.
 */
package galvono;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class GiftResponse {

    @JSONField(name = "code")
    public int code;
    @JSONField(name = "msg")
    public String message;
    @JSONField(name = "body")
    public GiftBody body;

    public static class GiftBody {

        @JSONField(name = "giftBox")
        public GiftBox giftBox;

        @JSONField(name = "receivedGift")
        public List<GiftItem> receivedGift;
    }

    public static class GiftBox {
        @JSONField(name = "giftSwitch")
        public int giftSwitch;
        @JSONField(name = "sendGiftTitle")
        public String sendGiftTitle;
        @JSONField(name = "authorInfo")
        public List<AuthorInfo> authorInfo;
        @JSONField(name = "authorRankTag")
        public AuthorRank authorRankTag;
    }

    public static class GiftItem {
        @JSONField(name = "gift_id")
        public int giftId;
        @JSONField(name = "user_name")
        public String userName;
        @JSONField(name = "user_nick")
        public String userNick;
        /**
         * Values 1 to 3 pick the low, middle or high price background in GalvoNoUtil.
         */
        @JSONField(name = "comment_style")
        public int commentStyle;
        @JSONField(name = "default_comment")
        public String defaultComment;
        @JSONField(name = "gift_name")
        public String giftName;
        @JSONField(name = "image")
        public String image;
        @JSONField(name = "arc")
        public int arc;
    }

    public static class AuthorInfo {
        @JSONField(name = "authorIcon")
        public String authorIcon;
        @JSONField(name = "authorId")
        public String authorId;
        @JSONField(name = "author_name")
        public String authorName;
        @JSONField(name = "authorUrl")
        public String authorUrl;
    }

    public static class AuthorRank {

        @JSONField(name = "rank")
        public int rank;
        @JSONField(name = "title")
        public String title;
        @JSONField(name = "style")
        public String style;
        @JSONField(name = "url")
        public String url;
    }

}
