/*
 * Parses a JSON charging response for a cartoon chapter into public fields, read from the "Data"
 * object and its "Charging", "DownloadInfo" and "bookCatalog" children. Fields the parse doesn't
 * reach keep Java defaults, except isBatch, which starts true.
 */
package com.torbedor.iReader.cartoon;

import android.text.TextUtils;

import org.json.JSONObject;

public class CartoonFeeInfo {
	/**
	 * Stays true unless the response carries "IsBatch".
	 */
	public boolean isBatch = true;

	public int feeType;
	public String discountInfo;
	public double price;

	public String orderUrl;
	public int bookType;
	public long bookId;
	public String bookName;
	public int chapterId;
	public int feeUnit;
	public String chapterName;

	public CartoonFeeInfo(String data) {
		parseData(data);
	}
	
	private void parseData(String data) {
		// Null or empty input leaves every field at its default.
		if(TextUtils.isEmpty(data)) {
            return;
        }
		try {
			JSONObject jsonData = new JSONObject(data).getJSONObject("Data");
			JSONObject feeJSON = jsonData.getJSONObject("Charging");
			JSONObject downloadJSON = jsonData.getJSONObject("DownloadInfo");
			JSONObject bookCatalogJSON = jsonData.getJSONObject("bookCatalog");
			
			feeType = feeJSON.getInt("FeeType");
			discountInfo = feeJSON.getString("DiscountInfo");
			price = feeJSON.getDouble("Price");
			orderUrl = feeJSON.getString("OrderUrl");
			
			bookType = bookCatalogJSON.getInt("bookType");
			bookId = bookCatalogJSON.getLong("bookId");
			
			bookName = downloadJSON.getString("BookName");
			chapterId = downloadJSON.getInt("ChapterId");
			feeUnit = downloadJSON.getInt("FeeUnit");
			// Checks the raw text, so "ChapterName" anywhere in the response triggers the lookup;
			// if DownloadInfo lacks it, getString throws.
			if(data.contains("ChapterName")) {
                chapterName = downloadJSON.getString("ChapterName");
            }
			if(data.contains("IsBatch")) {
                isBatch = jsonData.getBoolean("IsBatch");
            }
 		} catch (Exception e) {
 			// A missing key or wrong type stops parsing there: earlier fields stay set, later ones
 			// keep defaults.
 			e.printStackTrace();
		}		
	}
}
