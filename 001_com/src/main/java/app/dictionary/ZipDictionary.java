/*
 * Serves a dictionary packed in a zip archive. The constructor opens the archive and reads the
 * header, the index words, their 4-byte offsets and optional redirect words and offsets into the
 * Dictionary fields. loadWordIndex and loadWordIndexAlt fill blockOffsets, blockText and
 * blockWords from one of two entry sets, which DictionaryBase then searches. run extracts the
 * archive into its base directory, and hands that directory to DictionaryBuilder when extraction
 * fails.
 */
package app.dictionary;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.util.ByteArrays;

public final class ZipDictionary extends Dictionary implements Runnable{
	private File dictFile;
	private ZipFile zipFile;
	private String dictPath;
	/**
	 * The base path is the file name minus its last four characters plus a separator, so
	 * "dict/en.zip" gives "dict/en/". Loading starts at once and its status code is dropped,
	 * leaving the loaded flag to show the outcome.
	 */
	public ZipDictionary(String filename){
		// 去掉4个字符的扩展名作为目录
		super(filename.substring(0,filename.length()-4)+File.separator);
		this.dictPath=filename;
		dictFile=new File(dictPath);
		loadDictionary();
		
	}
	/**
	 * 解压Zip文件
	 * @param zipFileName
	 * @param outputDirectory
	 * @return
	 */
	private  static boolean unzip(String zipFileName, String outputDirectory) { 
		// Returns true only after every entry has been read without error. Entries resolving
		// outside outputDirectory, folder entries and files that already exist are skipped. Names
		// are appended straight to outputDirectory, so it needs a trailing separator. A missing
		// archive returns false, and any exception also deletes the archive and returns false.
		boolean f = false;
		File zipFile = new File(zipFileName);
		if(zipFile.exists()){
			try {
				FileInputStream fis = new FileInputStream(zipFileName);
				ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis));
				ZipEntry entry = null;
				Log.v("zip", "start:UnZipFile="+zipFileName); 
				while ((entry = zin.getNextEntry()) != null) { 
					byte[] buf = new byte[4096];
					String fileName = entry.getName();
					File theFile = new File(outputDirectory + fileName);
					if(!isInsideDirectory(theFile, outputDirectory)){
						continue;
					}
					// Folder entries are skipped; each file's folder is made below.
					if(entry.isDirectory()){
						continue;
					}
					if(!theFile.exists()){
						File fold = theFile.getParentFile();
						if(!fold.exists()){
							fold.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(theFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos,4096);
						int len;
						while((len = zin.read(buf,0,4096)) != -1){
							bos.write(buf,0,len);
						}
						bos.flush();
						bos.close();
					}
					
				}
				zin.close();
				f = true;
				Log.v("zip", "end:UnZipFile="+zipFileName); 
			} catch (Exception e) { 
				e.printStackTrace();
				Log.v("zip", "Error:UnZipFile"); 
				zipFile.delete();
			} 
		}
		return f;
	} 
	private static boolean isInsideDirectory(File file, String directory) throws java.io.IOException {
		// The separator is appended so a sibling such as "dict/en2/x" does not count as inside
		// "dict/en".
		String base = new File(directory).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	/**
	 * 读取字典内部文件为byte数组
	 * @param path
	 * @return
	 */
	private byte[] readEntryBytes(String path) {
		byte[] words = null;
		try{	
			if (dictFile != null && dictFile.exists()) {
				// Entry names are relative: the base-path prefix is cut from path, so path must
				// start with getBasePath(). A zero or unknown size returns null, and any exception
				// is swallowed and also yields null.
				ZipEntry entry = zipFile.getEntry(path.substring(getBasePath().length()));
				
				InputStream in = zipFile.getInputStream(entry); 
				int size = (int) entry.getSize();
				if (size > 0) { 
					Log.d("zip"," 1 path="+path);
					words = new byte[size]; 
					// Reads repeat until size bytes have arrived or the stream ends.
					int off = 0, n;
					while (off < size && (n = in.read(words, off, size - off)) != -1) {
						off += n;
					}
					in.close(); 
				} 
			} 
		} catch (Exception e) {
    	}  
		return words;
	}
	/**
	 * 读取字典内部文件为String
	 * @param path
	 * @return
	 */
	private String readEntryText(String path) {
		byte[] words = null;
		try{	
			Log.d("zip","path="+path);
			if (dictFile != null && dictFile.exists()) {
				ZipEntry entry = zipFile.getEntry(path.substring(getBasePath().length()));
				InputStream in = zipFile.getInputStream(entry); 
				int size = (int) entry.getSize();
				if (size > 0) { 
					Log.d("zip"," 1 path="+path);
					words = new byte[size]; 
					int off = 0, n;
					while (off < size && (n = in.read(words, off, size - off)) != -1) {
						off += n;
					}
					in.close(); 
					Log.d("zip"," end path="+path);
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
					BufferedOutputStream bufferOut = new BufferedOutputStream(baos);    
					bufferOut.write(words);    
					bufferOut.flush();      
					// The bytes are decoded with Java's "unicode" charset, an alias of UTF-16: a
					// leading byte-order mark sets the byte order, otherwise big-endian is used.
					return baos.toString("unicode");
				}
			}	
		} catch (Exception e) {
    	}  
		return null;
	}
	/**
	 * 读取字典内部文件为char数组
	 * @param path
	 * @return
	 */
	private char[] readEntryChars(String path) {
		byte[] words = null;
		try{
			if (dictFile != null && dictFile.exists()) {
				Log.d("zip","path="+path);
				ZipEntry entry = zipFile.getEntry(path.substring(getBasePath().length()));	
				InputStream in = zipFile.getInputStream(entry); 
				int size = (int) entry.getSize();
				if (size > 0) { 
					Log.d("zip"," 1 path="+path);
					words = new byte[size]; 
					int off = 0, n;
					while (off < size && (n = in.read(words, off, size - off)) != -1) {
						off += n;
					}
					in.close(); 
					Log.d("zip"," end path="+path);
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
					BufferedOutputStream bufferOut = new BufferedOutputStream(baos);    
					bufferOut.write(words);    
					bufferOut.flush();      
					return baos.toString("unicode").toCharArray();
				} 
			} 
		} catch (Exception e) {
    	}  	
		return null;
	}
	/**
	 * 处理字典文件
	 * @return 1成功，-1文件不存在，-2内容不全，0打开失败
	 */
	private int loadDictionary(){
		// Returns 1 on success, even without the optional redirect entries. It returns -1 if the
		// file is absent and 0 if the archive cannot be opened (deleting the file) or anything
		// else throws. It returns -2, deleting the file, when the header, index words or index
		// offsets are missing.
		int retVal=1;
		try{
			if(!dictFile.exists()){
				setLoaded(false);
				retVal= -1;
			}else{	
				try {
					 zipFile = new ZipFile(dictFile); 
				} catch (ZipException e) { 
					dictFile.delete();
					setLoaded(false);
					Log.v("dictload", "加载词库失败,删除词库");
					return 0;
				}
				byte[] fa=readEntryBytes(getHeaderPath());
				String sa=readEntryText(getIndexWordsPath());
				byte[] fb=readEntryBytes(getIndexOffsetsPath());
				Log.v("dictload", "ZipDicInfo:Init zipFilePath="+dictPath);
				if (fa!=null&&sa!=null&&fb!=null) {
					loadBlock(ByteArrays.toIntInRange(fa, fa.length,0,2));
					// Offsets take 4 bytes each, so 12 bytes give 3 offsets; bytes past a multiple
					// of 4 are ignored.
					indexOffsets = new int[fb.length / 4];
					for (int k = 0; k < fb.length / 4; k++) {
						indexOffsets[k] = ByteArrays.toInt(fb, k << 2, 4);
					}
					indexWords = sa.split(",");
					setLoaded(true);  
					// Redirect data is optional: without redirect words or offsets the dictionary
					// still counts as loaded, but redirects are marked unavailable.
					String rep=readEntryText(getRedirectWordsPath());
					if (rep == null) {
						setRedirectLoaded(false); 
						return retVal;
					}
					setRedirectLoaded(true);
						redirectWords = rep.split(",");
					 byte[] ic=readEntryBytes(getRedirectOffsetsPath());
					if (ic == null) {
						setRedirectLoaded(false); 
						return retVal;
					}
					setRedirectLoaded(true); 
					redirectOffsets = new int[ic.length / 4];
					for (int k = 0; k < ic.length / 4; k++) {
						redirectOffsets[k] = ByteArrays.toInt(ic, k << 2, 4);
					}

				} else {
					setLoaded(false);
					if (dictFile.exists()) {
						dictFile.delete(); 
					}

					retVal= -2; 
				} 
			} 
		}catch (Exception e) { 
			e.printStackTrace();
			setLoaded(false); 
			return 0;
		}	
		return retVal; 
	}
	/**	
	 * 加载块的偏移、内容和词条
	 * @param reserve 小于0时不加载
	 * @return 0成功，-6失败
	 */
	@Override
	public int loadWordIndex(int reserve) {
		// reserve is checked only for sign: any value of 0 or more loads the same three entries,
		// and each of them is required.
		if (reserve < 0) {
			setBlockLoaded(false); 
			return -6;
			 
		} else {
			
			byte[] fc=readEntryBytes(getBlockOffsetsPath());
			if (fc != null) { 
					// Block offsets take 2 bytes each, so 6 bytes give 3 offsets and an odd last
					// byte is ignored.
					blockOffsets = new Integer[fc.length >> 1];
					for (int k = 0; k < (fc.length >> 1); k++) {
						blockOffsets[k] = ByteArrays.toInt(fc, (k << 1), 2);
					}

				blockText = readEntryChars( getBlockTextPath());
				if (blockText == null) {
					setBlockLoaded(false); 
					return -6;
				}
				String mc = readEntryText(
						getBlockWordsPath());
				if (mc == null) {
					setBlockLoaded(false); 
					return -6;
				}
				blockWords = mc.split(",");
				setBlockLoaded(true); 
				return 0;
			} else {
				setBlockLoaded(false); 
				return -6;

			}
		}

	}
    /**	
	 * 从另一组文件加载块的偏移、内容和词条
	 * @param reserve 小于0时不加载
	 * @return 0成功，-6失败
	 */
	@Override
	protected int loadWordIndexAlt(int reserve) {
		// This works like loadWordIndex but reads the alternate set of block entries.
		if (reserve < 0) {
			setBlockLoaded(false); 
			return -6;
			 
		} else {
			byte[] fc=readEntryBytes(getAltBlockOffsetsPath());
			if (fc != null) { 
					blockOffsets = new Integer[fc.length >> 1];
					for (int k = 0; k < (fc.length >> 1); k++) {
						blockOffsets[k] = ByteArrays.toInt(fc, (k << 1), 2);
					}
				  blockText = readEntryChars(getAltBlockTextPath());
				if (blockText == null) {
					setBlockLoaded(false); 
					return -6;
				}
				String mc = readEntryText(getAltBlockWordsPath());
				if (mc == null) {
					setBlockLoaded(false); 
					return -6;
				}
				blockWords = mc.split(",");
				setBlockLoaded(true); 
			} else {
				setBlockLoaded(false); 
				return -6;

			} 
		}
		return 0;
	}
	@Override
	public void run() {
		try{
			// If unzip fails, including when the archive is missing, the archive is deleted and
			// the base directory (the path minus its last four characters) goes to
			// DictionaryBuilder.
			String favRD=dictPath;
			if(!unzip(favRD,getBasePath())){
				dictFile.delete();
				String fn=dictFile.getAbsolutePath();
				favRD=fn.substring(0,fn.length()-4);
				(new DictionaryBuilder(new File(favRD))).build(); 
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		 
	}
}
