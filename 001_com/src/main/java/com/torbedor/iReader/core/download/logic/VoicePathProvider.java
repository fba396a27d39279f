/*
 * Builds every on-disk path for voice albums from one root, StorageUtil.getStorageDir() plus
 * iReader/ting/. Audio, token and URL files go under files/<bookId>/, album, chapter and play
 * records go under info/, and downlist.info sits at the root. The root is recomputed on each call,
 * and the list methods scan those folders by file suffix.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音模块路径管理类
 * */
class VoicePathProvider implements AlbumPathProvider{

	public VoicePathProvider() {
	}
	@Override
	public String getBaseDir()
	{
		return StorageUtil.getStorageDir() + "iReader/ting/";
	}
	@Override
	public String getTokenPath(String bookId, int chapterId) {
		// For bookId "123" and chapter 5 the chapter files are files/123/5.token, 5.online2, 5.abk
		// and 5.abk.tmp under the root.
		return getBaseDir() + "files/" + bookId + "/" + chapterId + ".token";
	}
	@Override
	public String getOnlinePath(String bookId, int chapterId){
		return getBaseDir() + "files/" + bookId + "/" + chapterId + ".online2";
	}
	@Override
	public String getPlayTaskerInfoPath(int bookId) {
		return getBaseDir() + "info/" + bookId + "_playtasker.info";
	}
	@Override
	public String getPlayTaskerIndexPath(String bookId) {
		return getBaseDir() + "info/" + bookId + "_playtasker.i";
	}
	@Override
	public String getAbkPath(String bookId, int chapterId){
		return getBaseDir() + "files/" + bookId + "/" + chapterId + ".abk";
	}
	@Override
	public String getAbkTempPath(String bookId, int chapterId){
		return getBaseDir() + "files/" + bookId + "/" + chapterId + ".abk.tmp";
	}
	@Override
	public List<Integer> listChapterIds(String bookId) {
		List<Integer> ids = new ArrayList<Integer>();
		String bookDir = getBaseDir() + "files/" + bookId;
		File infoDir = new File(bookDir);
		if(infoDir.isDirectory()){
			for (File file : infoDir.listFiles()) {
				// 5.abk gives 5, while 5.abk.tmp does not end with .abk and is skipped. A name
				// that is not a number before the last dot makes Integer.parseInt throw, and a
				// missing folder gives an empty list.
				if(file.getName().endsWith(".abk")){
					String id = file.getName().substring(0, file.getName().lastIndexOf("."));
					ids.add(Integer.parseInt(id));
				}
			}
		}
		return ids;
	}
	@Override
	public String getFilesDir() {
		return getBaseDir() + "files/";
	}
	@Override
	public String getBkInfoPath(String bookId) {
		// _bk.a and _cp.a are the album and chapter records VoiceCacheStore writes; _book.info and
		// _chapters.info are the older ones it reads and replaces.
		return getBaseDir() + "info/" + bookId + "_bk.a";
	}
	@Override
	@Deprecated
	public String getBookInfoPath(int bookId) {
		return getBaseDir() + "info/" + bookId + "_book.info";
	}
	@Override
	public List<String> listBkInfoPaths() {
		List<String> paths = new ArrayList<String>();
		String albumInfoPath = getBaseDir() + "info/";
		File infoDir = new File(albumInfoPath);
		if(infoDir.isDirectory()){
			for (File file : infoDir.listFiles()) {
				//获取专辑信息信息
				if(file.getName().endsWith("_bk.a")){
					paths.add(file.getPath());
				}
			}
		}
		return paths;
	}
	@Override
	@Deprecated
	public List<String> listBookInfoPaths() {
		List<String> paths = new ArrayList<String>();
		String albumInfoPath = getBaseDir() + "info/";
		File infoDir = new File(albumInfoPath);
		if(infoDir.isDirectory()){
			for (File file : infoDir.listFiles()) {
				//获取专辑信息信息
				if(file.getName().endsWith("_book.info")){
					paths.add(file.getPath());
				}
			}
		}
		return paths;

	}
	@Override
	public String getCpInfoPath(String bookId) {
		return getBaseDir() + "info/" + bookId + "_cp.a";
	}
	@Override
	@Deprecated
	public String getChaptersInfoPath(int bookId) {
		return getBaseDir() + "info/" + bookId + "_chapters.info";
	}
	@Override
	@Deprecated
	public String getDownListPath() {
		return getBaseDir() + "downlist.info";
	}
	
}
