/*
 * Stores one compressed JSON file per task id in the backup directory. Each name joins a store key
 * (MD5 of the APK signature), the current user name with the device id, and the task id.
 * readTaskContent and writeTaskContent handle the zip and UTF-8 conversion. getData,
 * refreshPreTime and updateData read the JSON, change one field and write the whole record back.
 * deleteStaleFiles removes files that carry the store key but another user key, and returns the
 * current user's files.
 */
package com.torbedor.iReader.Platform.msg.channel;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class TaskFileStore {

	private static TaskFileStore instance;

	/**
	 * Computed once in the static block from the app's signature, so every path within a process
	 * shares this prefix.
	 */
	private static final  String storeKey; 

	private TaskFileStore(){

	}

	public static TaskFileStore getInstance(){
		if(instance == null){
			synchronized (TaskFileStore.class) {
				if(instance == null){
					instance = new TaskFileStore();
				}
			}
		}
		return instance;
	}

	static {
		storeKey = computeStoreKey();
	}

	public String getTaskPath(String taskId){
		// The path is backupDir + storeKey + userName + "&" + deviceId + "_" + taskId. For user
		// "u" and task 6 that is <storeKey>u&<deviceId>_6. The user part is read on each call, so
		// paths follow account changes.
		return PATH.getBackupDir() + storeKey + getUserKey() + "_"  + taskId;
	}
	
	/**
	 * The filter accepts only the current user's files. It collects names that have the store key
	 * but another user key, and those files are deleted after listing. Returns null when the
	 * directory is missing or listFiles fails.
	 */
	public synchronized List<File> deleteStaleFiles(){
		File f = new File(PATH.getBackupDir());
		String tmp = getUserKey();
		final ArrayList<File> arrayList = new ArrayList<>();
		if(f.exists()){
			File[] taskfiles = f.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if(!StringUtil.isBlank(filename)){
						if(filename.startsWith(storeKey)){
							if(filename.startsWith(storeKey+tmp)){
								return true;
							}else{
								File temp = new File(dir.getAbsolutePath() + File.separator + filename);
								arrayList.add(temp);
							}
						}
					}
					return false;
				}
			});
			int length = arrayList.size();
			for(int i = 0 ; i< length;i++){
				File temp = arrayList.get(i);
				if(temp.exists()){
					temp.delete();
				}
			}
			arrayList.clear();
			if(taskfiles != null){
				return Arrays.asList(taskfiles);
			}
		}
		return null;
	}
	
	/**
	 * Returns the data field, or "" when the file is missing, empty, unreadable or not valid JSON.
	 */
	public String getData(String taskId){
		String content = readTaskContent(taskId);
		String data = "";
		if(!StringUtil.isBlank(content)){
			try {
				JSONObject obj = new JSONObject(content);
				data = obj.optString(ChannelSession.KEY_DATA,"");
			} catch (Exception e) {}
		}
		return data;
	}
	
	/**
	 * Rewrites the record with preTime set to now. Task, version, interval, flag and data must all
	 * be present; otherwise a get call throws and the file is left unchanged.
	 */
	public void refreshPreTime(String taskId){
		String content = readTaskContent(taskId);
		if(!StringUtil.isBlank(content)){
			try {
				JSONObject old = new JSONObject(content);
				int taskerId = old.getInt(ChannelSession.KEY_TASK);
				String version = old.getString(ChannelSession.KEY_VERSION);
				long interval = old.getLong(ChannelSession.KEY_INTERVAL);
				String enable = old.getString(ChannelSession.KEY_FLAG);
				String tmp = old.getString(ChannelSession.KEY_DATA);

				JSONObject json = new JSONObject();
				json.put(ChannelSession.KEY_TASK,taskerId);
				json.put(ChannelSession.KEY_INTERVAL,interval);
				json.put(ChannelSession.KEY_VERSION,version);
				json.put(ChannelSession.KEY_PRE_TIME,System.currentTimeMillis());
				json.put(ChannelSession.KEY_FLAG,enable);
				json.put(ChannelSession.KEY_DATA,tmp);
				writeTaskContent(taskId,json.toString());
			} catch (Exception e) {}
		}

	}
	
	/**
	 * Replaces data with msg and keeps the other fields, filling a missing preTime with the
	 * current time. Task, version, interval and flag are required, as in refreshPreTime.
	 */
	public void updateData(String taskId,String msg){
		String content = readTaskContent(taskId);
		if(!StringUtil.isBlank(content)){
			try {
				JSONObject old = new JSONObject(content);
				int taskerId = old.getInt(ChannelSession.KEY_TASK);
				String version = old.getString(ChannelSession.KEY_VERSION);
				long interval = old.getLong(ChannelSession.KEY_INTERVAL);
				long preTime = old.optLong(ChannelSession.KEY_PRE_TIME, System.currentTimeMillis());
				String enable = old.getString(ChannelSession.KEY_FLAG);

				JSONObject json = new JSONObject();
				json.put(ChannelSession.KEY_TASK,taskerId);
				json.put(ChannelSession.KEY_INTERVAL,interval);
				json.put(ChannelSession.KEY_VERSION,version);
				json.put(ChannelSession.KEY_PRE_TIME,preTime);
				json.put(ChannelSession.KEY_FLAG,enable);
				json.put(ChannelSession.KEY_DATA,msg);
				writeTaskContent(taskId,json.toString());
			} catch (Exception e) {}
		}

	}

	/**
	 * Reads the whole file in 4096-byte chunks, decompresses it and decodes UTF-8. A missing or
	 * empty file gives "". Any failure, such as bytes that do not decompress, deletes the file and
	 * returns "", so the next read starts clean.
	 */
	public synchronized String readTaskContent(String taskId) {
		String result = "";
		String path = getTaskPath(taskId);
		BufferedInputStream bips = null;
		ByteArrayOutputStream baos = null;
		File file = new File(path);
		try {
			if (file.exists()) {
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				bips = bis;
				byte[] bbuf = new byte[4096];
				int hasRead = 0;
				baos = new ByteArrayOutputStream();
				while ((hasRead = bips.read(bbuf, 0, 4096)) > 0) {
					baos.write(bbuf, 0,hasRead);
				}
				if (baos.size()> 0) {
					byte[] ret = ZipUtil.decompress(baos.toByteArray());
					result = new String(ret, "UTF-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file.exists()){
				file.delete();
			}
			result = "";
		} finally {
			FILE.close(bips);
			FILE.close(baos);
		}
		return result;
	}

	/**
	 * Blank content is ignored and any existing file stays. Compression runs before the old file
	 * is deleted, so a compression failure keeps it. A failure after the delete removes the
	 * partial file.
	 */
	public synchronized void writeTaskContent(String taskId, String content) {
		if(StringUtil.isBlank(content)){return;}
		String path = getTaskPath(taskId);
		BufferedOutputStream bops = null;
		File file = new File(path);
		try {
			byte[] ret = content.getBytes("UTF-8");
			byte[] compressed = ZipUtil.compress(ret);
			if (file.exists()){
				file.delete();
			}
			if (file.createNewFile()) {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				bops = bos;
				bops.write(compressed);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file.exists()){
				file.delete();
			}
		} finally {
			FILE.close(bops);
		}

	}
	
	/**
	 * A blank user name becomes an empty string, so the key is then just "&" followed by the
	 * device id.
	 */
	private static final String getUserKey(){
		String userName = Account.getInstance().getUserName();
		if(StringUtil.isBlank(userName)){
			userName = "";
		}
		return userName + "&" + Device.deviceId;
	}


	private static final String computeStoreKey(){
		return MD5.getMD5(ApkInstallUtil.getApkSignature(APP.getAppContext()));
	}

	/**
	 * Returns true when the file is already absent; otherwise returns the result of delete.
	 */
	public boolean deleteTask(String taskId){
		String path = TaskFileStore.getInstance().getTaskPath(taskId);
		File file = new File(path);
		return file.exists() ? file.delete() : true;
	}
}
