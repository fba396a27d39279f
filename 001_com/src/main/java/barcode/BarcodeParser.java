/*
 * Static helpers in two groups: format and content checks classify what the scanner decoded
 * (product code, QR code, web, app server or Wi-Fi transfer address), and the parse methods turn
 * the JSON data of a scan request's answer into BarBookItem, BarLinkItem or BarErrorItem. Both
 * address checks go through isWebUrl first, so content that is not HTTP or HTTPS is never taken
 * for a server address.
 */
package barcode;

import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.torbedor.iReader.app.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import wifi.transfer.WifiServerManager;

/**
 * 扫码内容的判断和扫码请求结果的解析
 */
public class BarcodeParser {

    /** 一维商品码(ISBN为EAN-13) */
    public static boolean isProductCode(BarcodeFormat format) {
        return format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8
                || format == BarcodeFormat.UPC_A || format == BarcodeFormat.UPC_E;
    }

    public static boolean isQrCode(BarcodeFormat format) {
        return format == BarcodeFormat.QR_CODE;
    }

    /** 指向本应用服务器的地址 */
    public static boolean isIReaderProtocol(String content) {
        // Also rejects null and empty content before any Uri parsing.
        if (!isWebUrl(content)) {
            return false;
        }
        String host = Uri.parse(content).getHost();
        // Only the hosts are compared, without case, so another scheme, port or path on the same
        // host still matches.
        return host != null && host.equalsIgnoreCase(Uri.parse(URL.URL_BASE_PHP).getHost());
    }

    /** 局域网传书服务的地址(WifiServerManager.SERVER_PORT) */
    public static boolean isWifiServerUrl(String content) {
        // Only the port is compared, so any host on that port counts; a URL without a port gives
        // -1 and fails.
        return isWebUrl(content) && Uri.parse(content).getPort() == WifiServerManager.SERVER_PORT;
    }

    public static boolean isWebUrl(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        String lower = content.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Data: {"Books":[{"BookId","BookName","FileName","DownloadURL","BookType","FeeFlag","FeeData",
     * "ResourceName","ResourceId","ResourceType","ResourceVersion"}]}
     */
    public static ArrayList<BarBookItem> parseBookItems(JSONObject data) {
        JSONArray books = data.optJSONArray("Books");
        if (books == null) {
            // Null means the Books array is missing, while an array with no usable entries gives
            // an empty list.
            return null;
        }
        ArrayList<BarBookItem> list = new ArrayList<BarBookItem>();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (book == null) {
                continue;
            }
            BarBookItem item = new BarBookItem();
            item.bookId = book.optInt("BookId");
            item.name = book.optString("BookName");
            // Missing keys read as empty text or 0, except FileName, which falls back to the
            // parsed BookName.
            item.fileName = book.optString("FileName", item.name);
            item.downloadUrl = book.optString("DownloadURL");
            item.bookType = book.optInt("BookType");
            item.feeFlag = book.optInt("FeeFlag");
            // Null when FeeData is missing or not an object.
            item.feeData = book.optJSONObject("FeeData");
            item.resourceName = book.optString("ResourceName");
            item.resourceId = book.optInt("ResourceId");
            item.resourceType = book.optInt("ResourceType");
            item.resourceVersion = book.optInt("ResourceVersion");
            list.add(item);
        }
        return list;
    }

    /** Data: {"Type":"inside"|"outside","Url"} */
    public static BarLinkItem parseLinkItem(JSONObject data) {
        BarLinkItem item = new BarLinkItem();
        item.type = data.optString("Type");
        item.url = data.optString("Url");
        // A link without a Url is rejected as null; Type is kept as given, empty when absent.
        return TextUtils.isEmpty(item.url) ? null : item;
    }

    /** Data: {"Description"} */
    public static BarErrorItem parseErrorItem(JSONObject data) {
        String description = data.optString("Description");
        // A missing or empty description gives null rather than an empty item.
        if (TextUtils.isEmpty(description)) {
            return null;
        }
        BarErrorItem item = new BarErrorItem();
        item.description = description;
        return item;
    }
}
