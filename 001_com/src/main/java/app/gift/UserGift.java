/*
 * Plain holder for one parsed gift, plus the preference key prefixes that other classes append a
 * user name to.
 */
package app.gift;

public class UserGift {

    public static final String requestTimeKey = "gift_request_time";
    public static final String closeKeyPrefix = "gift_close_";

    public String imagePath;

    public String goUrl;
    public boolean popEnabled;
    public boolean loginRequired;
    public long time;
    public String imageUrl;

    public String buildGiftUrl() {
        // The suffix begins with an ampersand, so it is appended after any query string goUrl
        // already carries.
        return goUrl + "&pk=get_gift";
    }

}
