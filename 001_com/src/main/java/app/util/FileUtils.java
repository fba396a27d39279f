/*
 * File helpers that report failure through return values (false, 0 or null) rather than
 * exceptions. They cover existence and length checks, deletion, whole-file UTF-8 reads,
 * overwriting writes and moves, and closeQuietly releases streams after a read.
 */
package app.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
	
	/**
	 * Only IOException is swallowed and printed; runtime exceptions from close still propagate.
	 */
	public static final void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
	
	public static boolean deleteFile(String filePathName) {
		boolean deleteSuccess = false;
		if(!TextUtils.isEmpty(filePathName)){
			File file = new File(filePathName);
			if(file.isFile() && file.exists()){
				deleteSuccess = file.delete();
			}
		}
		return deleteSuccess;
	}
	
	public static boolean isExistingFile(String filePathName){
		boolean isExistingFile = false;
		if(!TextUtils.isEmpty(filePathName)){
			File file = new File(filePathName);
			isExistingFile = !file.isDirectory() && file.exists();
		}
		return isExistingFile;
	}

	/**
	 * Returns 0 for an empty path, a missing file or a directory, so 0 does not tell those apart
	 * from an empty file.
	 */
	public static long getFileLength(String filePathName){
		long lengh = 0;
		if(!TextUtils.isEmpty(filePathName)){
			File file = new File(filePathName);
			if(file.isFile()){
				lengh = file.length();
			}
		}
		return lengh;
	}
	
	public static String readFileToString(String filePathName){
		String result = null;
		if(!TextUtils.isEmpty(filePathName)){
			File file = new File(filePathName);
			result = readFileToString(file);
		}
		return result;
	}
	
	/**
	 * inputFile must be non-null. Returns null for a missing file, a zero-byte file, or any read
	 * or decode failure. Otherwise the bytes are collected in 4096-byte chunks and decoded as
	 * UTF-8.
	 */
	public static String readFileToString(File inputFile){
		String result = null;
		if(inputFile.isFile() && inputFile.exists()){
			ByteArrayOutputStream baos = null;
			BufferedInputStream bis = null;
			try {
				baos = new ByteArrayOutputStream();
				bis = new BufferedInputStream(new FileInputStream(inputFile));
				byte[] buffer = new byte[4096];
				int size = 0;
				while ((size = bis.read(buffer, 0, 4096)) > 0) {
					baos.write(buffer, 0, size);
				}
				if(baos.size() > 0){
					result = new String(baos.toByteArray(), "UTF-8");
				}
			} catch (Exception e) {
				result = null;
			} finally {
				closeQuietly(bis);
				closeQuietly(baos);
			}
		}
		return result;
	}
	
	/**
	 * Returns false instead of throwing for any failure, including a null path or a missing parent
	 * directory, since the stream cannot be opened then.
	 */
	public static boolean writeBytesToFile(byte[] byteArray, String filePathName) {
		OutputStream os = null;
		boolean isSuccess = false;
		try {
			File file = new File(filePathName);
			// Opening the FileOutputStream below creates or truncates the file either way, so this
			// delete or create only prepares it.
			if (file.exists()) {
				file.delete();
			} else {
				file.createNewFile();
			}
			os = new BufferedOutputStream(
					new FileOutputStream(filePathName));
			os.write(byteArray);
			os.flush();
			isSuccess = true;
		} catch (Exception e) {
			isSuccess = false;
		}  finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	public static boolean renameFile(String fromFilePathName, String toFilePathName) {
		boolean isSuccess = false;
		if(!TextUtils.isEmpty(fromFilePathName) && !TextUtils.isEmpty(toFilePathName)){
			// An existing regular file at the destination is removed and missing parent
			// directories are created before the rename result is returned.
			deleteFile(toFilePathName);
			File fromFile = new File(fromFilePathName);
			File toFile = new File(toFilePathName);
	    	File toFileDir = toFile.getParentFile();
	    	if(!toFileDir.exists()){
	    		toFileDir.mkdirs();
	    	}
			isSuccess = fromFile.renameTo(toFile);
		}
		return isSuccess;
	}

}
