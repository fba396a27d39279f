/*
 * Each report kind carries a numeric code, a name, a display value and a BaseReport class.
 * ReportSender keys its daily limit on the name, matches open-book handling on the code, and
 * instantiates the class.
 */
package com.torbedor.report.report;

import report.core.BaseReport;
import report.core.ErrorReport;
import report.openbook.OpenBookReport;

public enum ReportField {

    /**
     * 文件下载
     */
    DOWNLOAD_BOOK(1, "download_book", "下载书籍", ErrorReport.class),
    /**
     * 打开图书
     */
    OPEN_BOOK(2, "openBook", "打开图书", OpenBookReport.class),
     /**
     * 分享
     */
    SHARE(4, "share", "分享", ErrorReport.class);

	private final int mCode;
	private final String mName;
	private final String mValue;
	/**
	 * ReportSender creates this class reflectively, so it must expose a public (ReportField, Map)
	 * constructor.
	 */
	private final Class<? extends BaseReport> mCollector;
	private ReportField(int code, String name, String value, Class<? extends BaseReport> collector) {
		mCode = code;
		mName = name;
		mValue = value;
		mCollector = collector;
	}
	
	public int getCode(){
		return mCode;
	}
	
	public String getName(){
		return mName;
	}
	
	public String getValue(){
		return mValue;
	}

    public Class<? extends BaseReport> getCollector() {
        return mCollector;
    }
}
