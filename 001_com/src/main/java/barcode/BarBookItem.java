/*
 * Public fields filled by BarcodeParser.parseBookItems; fileName falls back to the book name when
 * the data has none.
 */
package barcode;

import org.json.JSONObject;

/**
 * 扫码得到的一本书(QRDownload)
 */
public class BarBookItem {
    public int bookId;
    public String name;
    public String fileName;
    public String downloadUrl;
    public int bookType;
    /** 1:收费书,按feeData走订购 */
    public int feeFlag;
    public JSONObject feeData;
    public String resourceName;
    public int resourceId;
    public int resourceType;
    public int resourceVersion;
}
