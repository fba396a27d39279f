/*
 * Built by BarcodeParser.parseErrorItem only when the description is not empty.
 */
package barcode;

/**
 * 扫码请求的错误说明(QRError)
 */
public class BarErrorItem {
    public String description;
}
