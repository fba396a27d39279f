/*
 * File and string helpers for the platform layer, plus the one-letter JSON keys that
 * BehaviorLogItem.toJson writes. The helpers turn today's date into an integer, treat the text
 * "null" as empty, copy files over NIO channels, zip files while deleting the sources, and format
 * an MD5 digest as hex. No state is kept between calls.
 */
package com.torbedor.iReader.Platform;

import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil2 {
	

	public static final int VERSION = 5;
	
	public static final boolean ENABLED = true;

	public static final String KEY_URL = "url";
	public static final String KEY_MAX_BOOK = "maxBook";

	/**
	 * BehaviorLogItem.toJson uses all six of these as its JSON field names.
	 */
	public static final String KEY_SESSION = "s";
	public static final String KEY_SERIAL_NUMBER = "sn";
	public static final String KEY_APP = "a";
	public static final String KEY_PAGE = "p";
	public static final String KEY_DURATION = "d";
	public static final String KEY_USER = "u";

	public static int getTodayDate() {
		// 格式为 yyyyMMdd 的整数
		Date d = new Date();
		// yyyyMMdd has eight digits, so the value fits in an int, and two dates compare in
		// calendar order as plain numbers.
		return Integer.parseInt(DateFormat.format("yyyyMMdd", d).toString());
	}

	/**
	 * 判断字符串是否为空，null、空字符串及"null"字符串都认为是空字符串
	 */
	public static boolean isEmpty(String src) {
		// The "null" test ignores case, so "NULL" and "Null" also count as empty.
		return (((src == null) || src.equals("") || src.equalsIgnoreCase("null")));
	}
	
	public static void copyFile(File src, File dest) {
  	
		
		FileInputStream fi;
		try {
			fi = new FileInputStream(src);
			FileOutputStream fo = new FileOutputStream(dest);
			// A 512-byte buffer: flip switches it from filling to draining before the write, and
			// clear readies it for the next read.
			ByteBuffer buffer = ByteBuffer.allocate(512);
			FileChannel ch1 = fi.getChannel();
			FileChannel ch2 = fo.getChannel();
			while(ch1.read(buffer) != -1){
			    buffer.flip();
			    ch2.write(buffer);
			    buffer.clear();
			}
			ch1.close();
			ch2.close();
			fi.close();
			fo.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
  }
	

	public static void zipFiles(List<File> files, String outPutZipPath)	throws Exception {
		File outPutZipFile = new File(outPutZipPath);
		outPutZipFile.createNewFile();
		ZipOutputStream oos = new ZipOutputStream(new FileOutputStream(outPutZipFile));
		boolean hasFiles = false;
		int num = files == null ? 0 : files.size();
		for (int i = 0; i < num; i++) {
			File file = files.get(i);
			// Missing files are skipped. Each present file is stored under its bare name and
			// deleted once its entry is written, so two files with the same name in different
			// folders cannot both go in.
			if (file.exists()) {
				ZipEntry ze = new ZipEntry(file.getName());
				FileInputStream fis = new FileInputStream(file);
				oos.putNextEntry(ze);
				byte[] bytes = new byte[1024 * 4];
				int read;
				while ((read = fis.read(bytes)) != -1) {
					oos.write(bytes, 0, read);
				}
				hasFiles = true;
				oos.closeEntry();
				fis.close();
				file.delete();
			}
		}
		oos.finish();
		oos.close();
		// If no file was added, including for a null or empty list, the empty archive is removed
		// and a plain Exception signals it.
		if (!hasFiles) {
			outPutZipFile.delete();
			throw new Exception();
		}
	}
	
	public static File zipFile(File srcFile, String outPutZipPath) throws Exception{

		FileInputStream fis = null;
		ZipOutputStream oos = null;
		File outPutZipFile = null;
		boolean hasFiles = false;
		try {
			if (srcFile.exists()) {
				outPutZipFile = new File(outPutZipPath);
				outPutZipFile.createNewFile();
				oos = new ZipOutputStream(new FileOutputStream(outPutZipFile));
				ZipEntry ze = new ZipEntry(srcFile.getName());
				fis = new FileInputStream(srcFile);
				oos.putNextEntry(ze);
				byte[] bytes = new byte[1024 * 4];
				int read;
				while ((read = fis.read(bytes)) != -1) {
					oos.write(bytes, 0, read);
				}
				hasFiles = true;
			}
		} finally {
			if(fis != null)
				fis.close();
			if(srcFile != null)
				srcFile.delete();
			if(oos != null) {
				oos.closeEntry();
				oos.finish();
				oos.close();
			}
			if (!hasFiles) {
				if (outPutZipFile != null)
					outPutZipFile.delete();
				throw new Exception();
			}
		}
		return outPutZipFile;
	}
	
	/**
	 * MD5摘要，每个字节按十六进制输出（不补零）
	 * @param text 输入字符串
	 */
	public static final String md5(String text){
		if (text == null) return new String("");
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return new String("");
		}

		// getBytes uses the platform default charset, so non-ASCII text can hash differently where
		// the default charset differs.
		md5.update(text.getBytes());

		byte[] bytes = md5.digest();

		// Byte 5 becomes "5" and byte -16 becomes "f0", so the result runs from 16 to 32
		// characters.
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++)
			result.append(String.format("%x", bytes[i]));
		return result.toString();
	}
	


}
