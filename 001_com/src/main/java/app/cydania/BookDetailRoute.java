/*
 * Routes book-detail and user-space URLs to one plugin. match returns 1 for a book.php URL
 * containing "key=17B", 2 for a user-space URL with a non-empty "un" parameter once the SDK
 * version is at least 630, and 0 otherwise. buildPluginInfo turns that code into a four-part
 * record that names the page and its extra data.
 */
package app.cydania;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.dync.UrlPluginParser;

import org.json.JSONObject;

public class BookDetailRoute extends PluginRoute {

    public static final String PLUGIN_ID = "pluginwebdiff_bookdetail";

    @Override
    public int match(String url, Uri uri) {
        if (isBookDetailUrl(url, uri)) {
            return 1;
        }
        if (isPersonalUrl(url, uri)){
            return 2;
        }
        return 0;
    }

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    @Override
    public String[] buildPluginInfo(String url, Uri uri, int resultCode) {
        String[] info = null;
        switch (resultCode) {
            case 1:
                String rawBookId = uri.getQueryParameter("key");
                // The book id is whatever follows the first "17B" in the key, so key "17B12345"
                // gives "12345".
                String bookId = rawBookId.substring(rawBookId.indexOf("17B") + 3);
                // An empty id, or the literal "NULL" in any letter case, means no route.
                if (TextUtils.isEmpty(bookId) || "NULL".equalsIgnoreCase(bookId)) {
                    return null;
                }
                info = new String[]{PLUGIN_ID, getPluginVersion(), "BookDetailFragment", ""};
                break;
            case 2:
                JSONObject jsonObject = new JSONObject();
                try {
                    String userName =  uri.getQueryParameter("un");
                    jsonObject.put("userName", userName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The extra carries the user name as JSON, so un=reader1 becomes
                // {"userName":"reader1"}.
                info = new String[]{PLUGIN_ID, getPluginVersion(), "PersonalFragment",  jsonObject.toString()};
                break;
        }
        return info;
    }

    private boolean isBookDetailUrl(String url, Uri uri) {
        return url.contains("book.php") && url.contains("key=17B");
    }
    private boolean isPersonalUrl(String url, Uri uri) {
        String userName = uri.getQueryParameter("un");
        return url.contains("ca=User_Space.Index") && !TextUtils.isEmpty(userName) && UrlPluginParser.getSdkVersion() >= 630;
    }
}
