package com.torbedor.iReader.fileDownload;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Describes one downloadable resource (type, URLs, display text, CRC, version) together with the
 * DOWNLOAD_INFO that tracks its save path and progress, and converts itself to and from JSON whose
 * "Base" part holds these properties and whose "Ext" part holds the FileInforExt data.
 */
public class FileDownloadInfor implements Serializable{
	
	private static final long serialVersionUID	= -4090033680016780124L;
	/** 当前下载的保存路径 **/
	public DOWNLOAD_INFO		mDownload_INFO;
	/** 关联客户端的版本号 **/
	public String				mApplyVer;
	/** 下载文件的文件名 **/
	public String				mFileName;
	/**
	 * Set to System.currentTimeMillis() when an instance is constructed; it is not written by
	 * toPropertyJson or toBaseStr and not copied by switchValue.
	 */
	public long					mStartDownloadTime;
	/** 下载的URL **/
	public String				mDownloadURL;
	/** 文件保存在客户端版本号 **/
	public double				mVersion;
	/** 文件类型 **/
	public int 				mType;
	/** 图标的下载URL **/
	public String				mIConURL;
	/** 文件的大小 **/
	public String				mShowSize;
	/** 文件的CRC校验值 **/
	public String				mCRC;
	/** 显示是否启用这个资源 **/
	public boolean				mShowStatus;
	/** 文件的简单介绍 **/
	public String				mIntroduce;
	/** 文件在界面中显示的名称 **/
	public String				mShowName;
	/** 是否范围更新 **/
	public boolean				isRange;	
	/** 文件扩展信息 **/
	public FileInforExt			mFileInforExt;
	/** 自动下载标示 **/
	public boolean 				mAutoDownload;
	
	public String 				mCategory;	
	
	public String 				mPreviewImg;

	/**
	 * Codes stored in mType and written under the "Type" key; toBaseProperty reads them back with
	 * getInt, so the stored value must stay an integer.
	 */
	public static final int		PROPERTY_TYPE_FONT			= 1;
	public static final int		PROPERTY_TYPE_SKIN			= 2;
	public static final int 	PROPERTY_TYPE_APK 			= 6;
	public static final int    	PROPERTY_TYPE_FONT_EN      = 7;
	public static final int 	PROPERTY_TYPE_PLUGIN_WEB 	= 8;
	public static final int		PROPERTY_TYPE_BOOKSHELF_BOOK= 9;
	public static final int 	PROPERTY_TYPE_COMP			= 17; 
	/** 未知文件类型 */
	public static final int PROPERTY_TYPE_OTHER = 0x1000;//4096
	
	/**
	 * Keys shared by toPropertyJson, toBaseStr and toBaseProperty; renaming one changes both what
	 * is written and what older saved JSON can still be read.
	 */
	public static final String	J_DOWNLOAD_FILETYPE			= "Type";
	public static final String	J_DOWNLOAD_DOWNLOADSTATUS	= "DownloadStatus";
	public static final String	J_DOWNLOAD_ICON_URL			= "IconUrl";
	public static final String	J_DOWNLOAD_SHOW_STATUS		= "ShowStatus";
	public static final String	J_DOWNLOAD_SHOWSIZE			= "ShowSize";
	public static final String	J_DOWNLOAD_APPLYVER			= "ApplyVersion";
	public static final String	J_DOWNLOAD_CRC				= "CRC";
	public static final String	J_DOWNLOAD_INTRO			= "Introduce";
	public static final String	J_DOWNLOAD_VER				= "Version";
	public static final String	J_DOWNLOAD_SHOWNAME			= "Name";
	public static final String	J_DOWNLOAD_ISRANGE			= "isRange";
	public static final String	J_DOWNLOAD_URL				= "Url";//文件下载路径
	public static final String	J_DOWNLOAD_FILENAME			= "FileName";//文件名
	public static final String	J_DOWNLOAD_FILESIZE			= "FileSize";
	public static final String	J_CATEGORY	= "Category";
	public static final String	J_PREVIEW_IMG	= "PreviewImg";
	public static final String	J_BASE						= "Base";
	public static final String	J_EXT						= "Ext";

	/**
	 * Gives an empty string instead of null when there is no DOWNLOAD_INFO; every constructor
	 * creates one, so this case only arises if the public field is later cleared.
	 */
	public String getFilePath() {
		return (mDownload_INFO == null) ? "" : mDownload_INFO.filePathName;
	}

	/**
	 * Short form that delegates with a total size of 0, empty apply version, CRC and introduction,
	 * no extension, and null category and preview image.
	 */
	public FileDownloadInfor(int type, String savePath, String downloadURL, String iconURL, String fileName, String size, double version, String name, boolean range) {
		this(type, savePath, 0, downloadURL, iconURL, fileName, size, "", "", "", version, name, range, null);
	}

	/**
	 * Main constructor that the other two reach; mShowStatus starts as true whatever the caller
	 * passes, and the DOWNLOAD_INFO is created from the resolved save path, download URL, total
	 * size and range flag.
	 */
	public FileDownloadInfor(int type, String savePath, int totalSize, String downloadURL, String iconURL, String fileName, String size, String applyVersion, String crc, String intro, double version,
			String name, boolean range, FileInforExt ext, String category, String previewImg) {

		mType = type;
		mDownloadURL = downloadURL;
		mIConURL = iconURL;
		mFileName = fileName;
		mShowSize = size;
		mApplyVer = applyVersion;
		mCRC = crc;
		mIntroduce = intro;
		mVersion = version;
		mShowName = name;
		isRange = range;
		mShowStatus = true;
		mFileInforExt = ext;

		mCategory = category;
		mPreviewImg = previewImg;
		
		// A null or empty save path is replaced by the default location for the file name, e.g.
		// savePath "" with fileName "a.ttf" becomes
		// FileDownloadConfig.getDownloadFullPath("a.ttf").
		if (savePath == null || savePath.equals("")) {
			savePath = FileDownloadConfig.getDownloadFullPath(fileName);
		}
		
		mDownload_INFO = new DOWNLOAD_INFO(savePath, downloadURL, totalSize, range, true);
		mStartDownloadTime = System.currentTimeMillis();
		
		
	}
	
	public FileDownloadInfor(int type, String savePath, int totalSize, String downloadURL, String iconURL, String fileName, String size, String applyVersion, String crc, String intro, double version,
			String name, boolean range, FileInforExt ext) {
		
		this(type, savePath, totalSize, downloadURL, iconURL, fileName, size, applyVersion, crc, intro, version, name, range, ext, null, null);
	}
	
	
	
	/**
	 * Copies the descriptive fields of the argument into this instance but keeps mType,
	 * mDownload_INFO and mStartDownloadTime, so the existing save path and download progress
	 * survive the update; a null argument leaves everything unchanged.
	 */
	public void switchValue(FileDownloadInfor dstDownloadInfor) {
		if (dstDownloadInfor != null) {
			this.mAutoDownload = dstDownloadInfor.mAutoDownload;
			this.isRange = dstDownloadInfor.isRange;
			this.mDownloadURL = dstDownloadInfor.mDownloadURL;
			this.mApplyVer = dstDownloadInfor.mApplyVer;
			this.mCRC = dstDownloadInfor.mCRC;
			this.mIConURL = dstDownloadInfor.mIConURL;
			this.mIntroduce = dstDownloadInfor.mIntroduce;
			this.mShowName = dstDownloadInfor.mShowName;
			this.mShowSize = dstDownloadInfor.mShowSize;
			this.mFileInforExt = dstDownloadInfor.mFileInforExt;
			this.mFileName = dstDownloadInfor.mFileName;
			this.mVersion = dstDownloadInfor.mVersion;
			this.mShowStatus = dstDownloadInfor.mShowStatus;
			this.mCategory = dstDownloadInfor.mCategory;
			this.mPreviewImg = dstDownloadInfor.mPreviewImg;
		}
	}
	
	/**
	 * Builds {"Base": toPropertyJson(), "Ext": ext JSON}, using an empty object when there is no
	 * extension; returns null when the property JSON is null or any put throws.
	 */
	protected JSONObject toJSONObject() {	
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			JSONObject json = toPropertyJson();
			if (json == null) {
				jsonObject = null;
			} else {
				jsonObject.put(J_BASE, json);
				if (this.mFileInforExt == null) {
					jsonObject.put(J_EXT, new JSONObject());
				} else {
					jsonObject.put(J_EXT, this.mFileInforExt.toJson());
				}
			}
		} catch (Exception e) {
			jsonObject = null;
		}
		return jsonObject;
	}

	/**
	 * Writes the same base keys as toBaseStr plus the download keys FileName, DownloadStatus,
	 * FileSize and Url; a null mDownload_INFO throws inside the try, so the result is null rather
	 * than a partial object.
	 */
	protected JSONObject toPropertyJson() {
		JSONObject propertyJson = null;
		try {
			propertyJson = new JSONObject();
			propertyJson.put(J_DOWNLOAD_FILETYPE, mType);
			propertyJson.put(J_DOWNLOAD_ICON_URL, mIConURL);
			// Stored as 1 or 0 because toBaseProperty treats only the integer 1 as true.
			propertyJson.put(J_DOWNLOAD_SHOW_STATUS, mShowStatus ? 1 : 0);
			propertyJson.put(J_DOWNLOAD_SHOWSIZE, mShowSize);
			propertyJson.put(J_DOWNLOAD_APPLYVER, mApplyVer);

			propertyJson.put(J_DOWNLOAD_CRC, mCRC);
			propertyJson.put(J_DOWNLOAD_INTRO, mIntroduce);
			// version
			propertyJson.put(J_DOWNLOAD_VER, mVersion);

			propertyJson.put(J_DOWNLOAD_SHOWNAME, mShowName);
			propertyJson.put(J_DOWNLOAD_ISRANGE, isRange);

			propertyJson.put(J_CATEGORY, mCategory);
			propertyJson.put(J_PREVIEW_IMG, mPreviewImg);
			
			/*Download Property*/
			propertyJson.put(J_DOWNLOAD_FILENAME, mFileName);
			propertyJson.put(J_DOWNLOAD_DOWNLOADSTATUS, mDownload_INFO.downloadStatus);
			propertyJson.put(J_DOWNLOAD_FILESIZE, mDownload_INFO.fileTotalSize);
			propertyJson.put(J_DOWNLOAD_URL, mDownloadURL);
		} catch (Exception e) {
			propertyJson = null;
		}
		return propertyJson;
	}
	
	/**
	 * Same base keys as toPropertyJson without the download keys, returned as text; any failure
	 * yields an empty string instead of null.
	 */
	protected String toBaseStr() {
		String strJson = "";
		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put(J_DOWNLOAD_FILETYPE, mType);
			jsonObject.put(J_DOWNLOAD_ICON_URL, mIConURL);
			jsonObject.put(J_DOWNLOAD_SHOW_STATUS, mShowStatus ? 1 : 0);
			jsonObject.put(J_DOWNLOAD_SHOWSIZE, mShowSize);
			jsonObject.put(J_DOWNLOAD_APPLYVER, mApplyVer);

			jsonObject.put(J_DOWNLOAD_CRC, mCRC);
			jsonObject.put(J_DOWNLOAD_INTRO, mIntroduce);
			// version
			jsonObject.put(J_DOWNLOAD_VER, mVersion);

			jsonObject.put(J_DOWNLOAD_SHOWNAME, mShowName);
			jsonObject.put(J_DOWNLOAD_ISRANGE, isRange);
			
			jsonObject.put(J_CATEGORY, mCategory);
			jsonObject.put(J_PREVIEW_IMG, mPreviewImg);

			strJson = jsonObject.toString();
		} catch (Exception e) {
		}
		return strJson;
	}

	/**
	 * Rebuilds an instance from base JSON: "Type" is required via getInt, so a missing or
	 * non-numeric value sends control to the catch and returns null, while every other key falls
	 * back to a default (show status 1, version 0, isRange true, category from the localized
	 * default string). Save path, file name and URL are passed empty, so the DOWNLOAD_INFO gets
	 * the path from getDownloadFullPath("") and total size 0.
	 */
	protected static FileDownloadInfor toBaseProperty(JSONObject json) {
		FileDownloadInfor infor = null;
		try {
			int fileType = json.getInt(J_DOWNLOAD_FILETYPE);
			String iconUrl = json.optString(J_DOWNLOAD_ICON_URL, "");
			int showStatus = json.optInt(J_DOWNLOAD_SHOW_STATUS, 1);
			String fileShowSize = json.optString(J_DOWNLOAD_SHOWSIZE, "");
			String applyVersion = json.optString(J_DOWNLOAD_APPLYVER, "");
			String crc = json.optString(J_DOWNLOAD_CRC, "");
			String intro = json.optString(J_DOWNLOAD_INTRO, "");
			double version = json.optDouble(J_DOWNLOAD_VER, 0);
			String name = json.optString(J_DOWNLOAD_SHOWNAME, "");
			boolean isRange = json.optBoolean(J_DOWNLOAD_ISRANGE, true);
			
			String category = json.optString(J_CATEGORY, APP.getString(R.string.theme_default_category));
			String previewImg = json.optString(J_PREVIEW_IMG, "");
			
			infor = new FileDownloadInfor(fileType, "", 0, "", iconUrl, "", fileShowSize, applyVersion, crc, intro, version, name, isRange, null, category, previewImg);

			// The stored DownloadStatus is never read here; the status is set to 0 after
			// construction regardless of the JSON.
			infor.mDownload_INFO.downloadStatus = 0;
			// Example: ShowStatus 1 or missing (default 1) gives true; 0 or 2 gives false.
			infor.mShowStatus = (showStatus == 1);
		} catch (Exception e) {
			infor = null;
		}
		return infor;
	}
	
	public boolean isCRC() {
		boolean needDown = true;
		String fullPath = FileDownloadConfig.getDownloadFullPath(mFileName);
		if (FILE.isExist(fullPath) && !TextUtils.isEmpty(mCRC) && !mCRC.equals("0")) {
		}
		return needDown;
	}
	
	/**
	 * Two instances are equal when the argument's mFileName is non-empty and matches this one's,
	 * e.g. both "a.zip" gives true; an argument with a null or empty file name is never equal, not
	 * even to itself, and all other fields are ignored.
	 */
	@Override
	public boolean equals(Object o){
		boolean result = false;
		if((o instanceof FileDownloadInfor)){
			FileDownloadInfor downloadInfor = (FileDownloadInfor)o;
			if(!TextUtils.isEmpty(downloadInfor.mFileName))//主要验证是否是相同的文件
			result = downloadInfor.mFileName.equals(this.mFileName);
		}		
		return result;
	}
}
