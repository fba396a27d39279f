/*
 * Built by BarcodeParser.parseLinkItem, which returns null instead when the url is empty.
 */
package barcode;

/**
 * 扫码得到的链接(QRLink): type为"inside"时在应用内打开,否则交给浏览器
 */
public class BarLinkItem {
    public String type;
    public String url;
}
