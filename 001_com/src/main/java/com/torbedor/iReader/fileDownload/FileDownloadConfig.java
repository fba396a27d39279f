/*
 * Static path helpers for downloads, skins, fonts and icon caches, plus the sequence counter that
 * FileDownload uses to order tasks. The root paths are read from PATH once, when the class loads.
 * Every helper except getDownloadFullPathFix returns an empty string for null or empty input.
 * getDownloadFullPathFix concatenates its argument as given, without any check.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDownloadConfig {

	/**
	 * Starts at 0, so the first task created receives 1.
	 */
	public static final AtomicInteger SequenceGenerator = new AtomicInteger();

	//默认文件下载根路径
	public static final String DOWNLOAD_ROOT_PATH = PATH.getMarketDir();

	//默认icon路径
	public static final String DOWNLOAD_ROOT_ICON_PATH = PATH.getCacheDir();

	//数据库路径
	public static final String DOWNLOAD_DB_PATH = PATH.getMarketDir() + "DB_FileDownload_1119.db";

	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

	/**
	 * 获取下载文件或目录的全路径
	 */
	public static final String getDownloadFullPath(String fileName) {

		String path;

		if (null != fileName && !fileName.equals("")) {
			try {
				// This one name maps to the plugin zip path after its directory is created. If
				// that throws, the method falls through to the normal root-path rule.
				if (fileName.equalsIgnoreCase("pluginwebdiff_pdf")) {
					FILE.createDir(PluginUtil.getPlugDir("pluginwebdiff_pdf"));
					path = PluginUtil.getZipPath("pluginwebdiff_pdf");
					return path;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			boolean isApk = FILE.isApk(fileName);
			path = DOWNLOAD_ROOT_PATH + Util.getLegalFileName(fileName);


			// Example: if Util.getLegalFileName keeps "a.apk", the path becomes root + "a.apki".
			// The endsWith check keeps a path already ending in "apki" from gaining a second "i".
			if (isApk && !path.endsWith("apki")) {
				path += "i";
			}
		} else {
			path = "";
		}

		return path;
	}

	public static final String getDownloadFullPathFix(String fileName) {
		return DOWNLOAD_ROOT_PATH + fileName;
	}

	/**
	 * 获取皮肤解压目标路径
	 */
	public static final String getSkinUnzipDstPath(String showName) {
		String path;
		if (null != showName && !showName.equals("")) {
			path = PATH.getSkinDir() + showName;
		} else {
			path = "";
		}
		return path;
	}

	/**
	 * 自定义字体存放路径
	 */
	public static final String getFontUnzipDstPath(String fontName) {
		String path;
		if (null != fontName && !fontName.equals("")) {
			String fontDestDir = PATH.getFontDir();
			path = fontDestDir + fontName + ".ttf";
		} else {
			path = "";
		}
		return path;
	}

	/**
	 * 获取图标缓存路径（按MD5命名）
	 */
	public static final String getDownloadFullIconPath(String iconUrlPath) {

		String path;

		if (null != iconUrlPath && !iconUrlPath.equals("")) {
			// Naming by MD5 of the URL gives the same cache file for the same icon address.
			path = DOWNLOAD_ROOT_ICON_PATH + MD5.getMD5(iconUrlPath);
		} else {
			path = "";
		}

		return path;
	}

	/**
	 * 获取图标缓存路径（按hashCode命名）
	 */
	public static final String getDownloadFullIconPathHashCode(String iconUrlPath) {

		String path;

		if (null != iconUrlPath && !iconUrlPath.equals("")) {
			// String.hashCode can be negative, so the file name may begin with "-", and two
			// different URLs can share one name.
			path = DOWNLOAD_ROOT_ICON_PATH + iconUrlPath.hashCode();
		} else {
			path = "";
		}

		return path;
	}

	/**
	 * 获取图标缓存路径（按地址hashCode命名）
	 */
	public static final String getDownloadFullIconByUrlPath(String iconUrlPath) {

		String path;

		if (null != iconUrlPath && !iconUrlPath.equals("")) {
			// Builds exactly the same path as getDownloadFullIconPathHashCode for the same input.
			path = DOWNLOAD_ROOT_ICON_PATH + (iconUrlPath.hashCode());
		} else {
			path = "";
		}

		return path;
	}

}
