/*
 * Static helpers for a local-file browser. They check whether a path can be read, derive parent
 * and relative paths, list readable storage volumes, sort modification times into day, week, month
 * or older groups, and format dates. Time grouping takes two steps: getDayBoundaries computes the
 * three cutoffs once, and getTimeRange compares each timestamp against that array. The resulting
 * code then feeds getTimeRangeTitle, which returns a localized header. Most methods catch
 * exceptions, print the trace and return a default value instead of throwing.
 */
package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileLocalUtils {
	
	/**
	 * Group codes returned by getTimeRange, ordered from newest (1) to oldest (4).
	 */
	public static final char TIME_RANGE_DAY = 1;
	public static final char TIME_RANGE_WEEK = 2;
	public static final char TIME_RANGE_MONTH = 3;
	public static final char TIME_RANGE_AFTER_MONTH = 4;
	
	/**
	 * 判断一个目录是否可以访问
	 * 若目录可以访问则返回true，否则返回false
	 */
	public static boolean isAccessiblePath(final String filePath){
		try{
			// The filesystem root is rejected explicitly, so "/" counts as not accessible even
			// when it is readable.
			if(TextUtils.isEmpty(filePath) || filePath.equals("/")){
				return false;
			}
			File currFile = new File(filePath);
			if(!currFile.exists() || !currFile.canRead() ){
				return false;
			}
		}catch(Exception e){
		    e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * 获取一个目录的上一级目录
	 */
	public static String[] getParentPaths(String[] paths){
		if(paths == null || paths.length == 0){
			return null;
		}
		String[] parentPaths = null;
		try{
			parentPaths = new String[paths.length];
			for(int i=0; i<paths.length; i++){
				// Each result is absolute. If a path has no parent, getParentFile returns null and
				// the caught exception ends the loop, so that slot and every later slot stay null.
				File file = new File(paths[i]);//根据rootPath获得一个文件
				String fatherPaths = file.getParentFile().getAbsolutePath();//获得其父级目录
				parentPaths[i] = fatherPaths; 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return parentPaths;
	}
	
	/**
	 * 返回的内容：
	 * 传入根目录和文件路径，返回文件路径中位于根目录上一级目录之后的部分，并以/结尾
	 * 出错时返回原文件路径
	 * 
	 * @param rootPath：根目录
	 * @param filePath：文件路径
	 */
	public static String getRelativePath(String rootPath, String filePath){
		String retPath = "";
		if(TextUtils.isEmpty(rootPath) || TextUtils.isEmpty(filePath)){
			return retPath;
		}
		try{
			File file = new File(rootPath);
			String fatherPaths = file.getParentFile().getAbsolutePath();
			// Cuts off the root's parent prefix by length, which keeps the root's own name. For
			// example, rootPath "/a/b" and filePath "/a/b/c" give parent "/a", then "/b/c", then
			// "/b/c/". If filePath is shorter than the prefix, substring throws and the original
			// filePath is returned.
			retPath = filePath.substring(fatherPaths.length());//获得相对目录
			if(!retPath.endsWith("/")){
				retPath += "/";
			}
		}catch(Throwable e){
			e.printStackTrace();
	        return filePath;
        }
		return retPath;
	}
	
	/**
	 * Set to true by the first call to getTimeRange.
	 */
	public static boolean rangeInitialized = false;
	
	/**
	 * 返回所有可读的sd卡路径，返回值为null则表示没有可用的sd卡目录
	 */
	public static String[] getReadableStoragePaths(){
		String[] retPaths = null;
		boolean isNormalGet = false;
		String[] paths = null;
    	try {
    		StorageManager mStorageManager = (StorageManager)APP.getAppContext().getSystemService(Context.STORAGE_SERVICE);
    		// getVolumePaths is looked up by reflection on the StorageManager instance. Any
    		// failure to look it up or invoke it leaves isNormalGet false.
    		Method mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");  
    		paths = (String[])mMethodGetPaths.invoke(mStorageManager);  
    		isNormalGet = true;
    	} catch (IllegalArgumentException e) {  
    		e.printStackTrace();  
    	} catch (IllegalAccessException e) {  
    		e.printStackTrace();  
    	} catch (InvocationTargetException e) {  
    		e.printStackTrace();  
    	} catch (NoSuchMethodException e) {  
    		e.printStackTrace();  
    	} catch (Exception e){
    		e.printStackTrace();  
    	} finally {
    		// Falls back to the single path from StorageUtil.getSdcardPath when reflection failed
    		// or returned no volumes.
    		if(!isNormalGet || paths == null || paths.length == 0){
    			paths = new String[1];
    			paths[0] = StorageUtil.getSdcardPath();
        	}
    		//测试每一个目录是否能读取
    		ArrayList<String> list = new ArrayList<String>();
    		for(int i=0; i<paths.length; i++){
    			LOG.E("pathTest", "paths:"+paths[i]);
    			File file = new File(paths[i]);
    			// Only volumes the process can read are kept, in the same order as the volume
    			// list.
    			if(file!=null && file.canRead()){
    				list.add(paths[i]);
    			}
    		}
    		if(list.size() == 0){//若没获取到任何可读的路径，则返回null值
    			return retPaths;
    		}
    		retPaths = new String[list.size()];
    		for(int i=0; i<list.size(); i++){
    			retPaths[i] = list.get(i);
    		}
    	}
		return retPaths;
	}

	/*
	 * 获取今天00:00:00的的时间 7天前零时的时间 30天前零时的时间
	 */
	public static long[] getDayBoundaries(){
		long[] retVals = new long[3];
		Time localTime = new Time();
		localTime.setToNow();
		localTime.hour = 0;
		localTime.minute = 0;
		localTime.second = 0;
		
		// Midnight today in local time; toMillis(false) uses the Time's own DST field.
		long curTime = localTime.toMillis(false);
		long weekTime = 7 * 24 * 3600 * 1000L;
		// The trailing L makes the last multiply a long one, because 30 days in milliseconds
		// (2,592,000,000) would overflow an int.
		long monthTime = 30 * 24 * 3600 * 1000L;
		
		retVals[0] =  curTime;
		retVals[1] = curTime - weekTime;
		retVals[2] = curTime - monthTime;
		return retVals;
	}
	
	/*
	 * 判断文件的修改时间是在哪个范畴里面
	 */
	public static char getTimeRange(long[] boundary, long longTime){
		char timeRange = FileLocalUtils.TIME_RANGE_AFTER_MONTH;
		try{
			if(!rangeInitialized){
				rangeInitialized = true;
			}
		// boundary must be the array from getDayBoundaries. With T as today's midnight, a time 10
		// days before T fails the week check (T-7d) and passes the month check (T-30d), giving
		// TIME_RANGE_MONTH. Anything at or after T is TIME_RANGE_DAY, and anything older than 30
		// days keeps TIME_RANGE_AFTER_MONTH.
		if(longTime < boundary[0]){
			if(longTime >= boundary[1]){
				timeRange = FileLocalUtils.TIME_RANGE_WEEK;
			}else if(longTime >= boundary[2]){
				timeRange = FileLocalUtils.TIME_RANGE_MONTH;
			}
		}
		else{
			timeRange = FileLocalUtils.TIME_RANGE_DAY;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return timeRange;
	}
	
	/*
	 * 获取分时的标题名称
	 */
	public static String getTimeRangeTitle(char timeRange){
		// Any value outside the four codes keeps this default, the day title.
		String retTitle = APP.getString(R.string.between_day);
		switch(timeRange){
		case TIME_RANGE_DAY:
			retTitle = APP.getString(R.string.between_day);
			break;
		case TIME_RANGE_WEEK:
			retTitle = APP.getString(R.string.between_week);
			break;
		case TIME_RANGE_MONTH:
			retTitle = APP.getString(R.string.between_month);
			break;
		case TIME_RANGE_AFTER_MONTH:
			retTitle = APP.getString(R.string.after_month);
			break;
		}
		return retTitle;
	}
	
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 标准化时间格式
	 */
	public static String formatDate(long create_time){
		String retDate = "";
		try{
			// The long is boxed and formatted with the shared yyyy-MM-dd pattern. On failure an
			// empty string is returned.
			retDate = DATE_FORMAT.format(create_time);
		}catch(Exception e){
			e.printStackTrace();
		}
		return retDate;
	
	}
}
