/*
 * Holds a plugin's metadata, parsed from the JSON text of its plugin.meta file and written back
 * out as JSON by toString. The string constructor fills the plain string fields, the package-name
 * list, the file list and an entry-point map, keeping the defaults for anything absent.
 * getEnterClassName then resolves an entry key to a class name, falling back to mainClass. String
 * fields start as empty strings rather than null, so callers such as the version check can split
 * them without a null check.
 */
package com.torbedor.iReader.hotfix;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件中有一个plugin.meta格式的文件，存放相应的元数据信息
 *
 * 插件配置文件信息对象类  实现序列化接口
 * 
 */
public class Plug_Manifest implements Serializable
{
    /**
     * 内部类 记录文件名和md5值
     */
    public static class PluginFile
    {
        public String fileName = "";	/**	文件名*/
        public String fileMD5 = "";	/**md5值*/
    }
    public final static String PLUG_NAME = "name";						// 插件名称（可能有多个）
    public final static String PLUG_CFG_NAME = "cfgName";        		// 插件配置文件名称（用于存储插件配置信息）
    public final static String PLUG_MIN_VERSION = "minVersion";
    public final static String PLUG_MAX_VERSION = "maxVersion";
    public final static String PLUG_MAINCLASS = "mainClass";
    public final static String PLUG_VERSION = "version";                // 当前插件版本号
    public final static String PLUG_FILE_LIST = "fileList";             // 插件文件列表
    public final static String PLUG_FILE_NAME = "fileName";             // 文件名
    public final static String PLUG_FILE_MD5 = "fileMD5";              // 文件MD5
    public final static String PLUG_OTHER_INFO = "otherInfo";
    public final static String PLUG_PACKAGE_NAMES = "packageNames";    //在插件安装到外部存储卡的时候，packagenames支持暴露给指定的包
    public final static String PLUG_ENTER_LIST = "enterlist";       //在插件提供多进入模块时，使用的名称和它对应的主类

    public String name = "";
    public String cfgName = "";
    public String minVersion = "";
    public String maxVersion = "";
    public String version = "";
    public String mainClass = "";
    public String otherInfo = "";
    public ArrayList<String> packageNames = new ArrayList<String>(); //在插件安装到外部存储卡的时候，packagenames支持暴露给指定的包

    public ArrayList<PluginFile> fileList = new ArrayList<PluginFile>();
    public static final String PLUG_DEPENDENCIES = "dependencies";
    public HashMap<String,Double> mDependencies = null;     //依赖关系

    /**
     * Maps an entry key to its main class; it stays null when the JSON has no entry list in any of
     * the three accepted forms.
     */
    public ArrayMap<String,String> mEnterList;

    public Plug_Manifest(){

    }

    /**
     * 根据meta文件内容构造相应的JSONObject对象
     * @param jsonStr
     */
    public Plug_Manifest(String jsonStr)
    {
        try
        {
            // A JSONException here or in any strict get call below jumps to the outer catch,
            // leaving every field not yet assigned at its default.
            JSONObject object = new JSONObject(jsonStr);

            name = object.optString(PLUG_NAME);
            cfgName = object.optString(PLUG_CFG_NAME);
            minVersion = object.optString(PLUG_MIN_VERSION);
            maxVersion = object.optString(PLUG_MAX_VERSION);
            version = object.optString(PLUG_VERSION);
            mainClass = object.optString(PLUG_MAINCLASS);
            otherInfo = object.optString(PLUG_OTHER_INFO);

            JSONArray packageNameArray = object.optJSONArray(PLUG_PACKAGE_NAMES);
            if(packageNameArray != null){
                int packageCount = packageNameArray.length();

                for (int i = 0; i < packageCount; i++)
                {
                    String pack = packageNameArray.optString(i);
                    // Empty strings are skipped, so packageNames holds only non-empty names.
                    if(!TextUtils.isEmpty(pack)) {
                        packageNames.add(pack);
                    }
                }
            }

            JSONArray array = object.optJSONArray(PLUG_FILE_LIST);
            if (array != null)
            {
                int fileCount = array.length();

                for (int i = 0; i < fileCount; i++)
                {
                    PluginFile fileItem = new PluginFile();
                    // getJSONObject throws if an element is not an object, which ends the whole
                    // parse in the outer catch; fileName and fileMD5 default to empty strings when
                    // missing.
                    JSONObject objItem = array.getJSONObject(i);

                    if ( objItem != null )
                    {
                        fileItem.fileName = array.getJSONObject(i).optString(PLUG_FILE_NAME, "");
                        fileItem.fileMD5 = array.getJSONObject(i).optString(PLUG_FILE_MD5, "");
                        fileList.add(fileItem);
                    }
                }
            }

            /*
            插件多入口
             */

            try {
                // First accepted form: an object whose keys are entry names and values class
                // names, such as {"read":"a.B"}. Any failure here is swallowed so the array forms
                // below can still be tried.
                JSONObject objItem = object.optJSONObject(PLUG_ENTER_LIST);
                if ( objItem != null ) {
                    mEnterList = new ArrayMap<String , String>();
                    Iterator<String> it = objItem.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        mEnterList.put(key, objItem.optString(key));
                    }
                }
            } catch (Exception e) {

            }


            // Second form, tried only when the first produced nothing: an array of
            // {"key":..,"value":..} objects under the same key. A missing key or value throws and
            // ends parsing, keeping the entries already put.
            if(mEnterList == null || mEnterList.size() == 0) {
                JSONArray arrayItem = object.optJSONArray(PLUG_ENTER_LIST);
                if ( arrayItem != null ) {
                    int count = arrayItem.length();
                    mEnterList = new ArrayMap<String , String>();
                    for (int i = 0; i < count; i++)
                    {
                        JSONObject objItem = arrayItem.getJSONObject(i);
                        String k = objItem.getString("key");
                        String v = objItem.getString("value");
                        mEnterList.put(k, v);
                    }
                }
            }

            // Third form: the same key/value array, but stored under the name "mEnterList".
            if(mEnterList == null || mEnterList.size() == 0) {
                JSONArray arrayItem = object.optJSONArray("mEnterList");
                if ( arrayItem != null ) {
                    int count = arrayItem.length();
                    mEnterList = new ArrayMap<String , String>();
                    for (int i = 0; i < count; i++)
                    {
                        JSONObject objItem = arrayItem.getJSONObject(i);
                        String k = objItem.getString("key");
                        String v = objItem.getString("value");
                        mEnterList.put(k, v);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * With a non-empty key and a parsed entry map, the map's value is returned even when it is
     * null for an unknown key; only an empty key or a missing map falls back to mainClass.
     */
    public String getEnterClassName(String key){
        if(!TextUtils.isEmpty(key)){
            if(mEnterList != null){
                return mEnterList.get(key);
            }
        }
        return mainClass;
    }

    @Override
    public String toString()
    {
        // Empty string fields are still written, while packageNames, fileList and the entry map
        // are written only when non-empty.
        JSONObject mainfestJson = new JSONObject();

        try
        {
            mainfestJson.put(PLUG_NAME, name);
            mainfestJson.put(PLUG_CFG_NAME, cfgName);
            mainfestJson.put(PLUG_MIN_VERSION, minVersion);
            mainfestJson.put(PLUG_MAX_VERSION, maxVersion);
            mainfestJson.put(PLUG_VERSION, version);
            mainfestJson.put(PLUG_MAINCLASS, mainClass);
            mainfestJson.put(PLUG_OTHER_INFO, otherInfo);

            if(packageNames != null && packageNames.size() > 0){
                JSONArray packageArray = new JSONArray();
                for(String pack : packageNames){
                    packageArray.put(pack);
                }

                mainfestJson.put(PLUG_PACKAGE_NAMES, packageArray);
            }

            if(fileList != null && fileList.size() > 0){
                JSONArray pluginArray = new JSONArray();
                for(PluginFile item : fileList){
                    JSONObject pluginItem = new JSONObject();
                    pluginItem.put(PLUG_FILE_NAME, item.fileName);
                    pluginItem.put(PLUG_FILE_MD5, item.fileMD5);
                    pluginArray.put(pluginItem);
                }

                mainfestJson.put(PLUG_FILE_LIST, pluginArray);
            }

            if(mEnterList != null && mEnterList.size() > 0) {
                JSONObject objItem = new JSONObject();
                Set<String> keys = mEnterList.keySet();
                for(String key : keys) {
                    objItem.put(key, mEnterList.get(key));
                }
                // The entry map is always emitted in the object form, which the first branch of
                // the JSON constructor reads back.
                mainfestJson.put(PLUG_ENTER_LIST, objItem);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mainfestJson.toString();
    }

    public ArrayList<String> getPackageNames() {
        return packageNames;
    }

    /**
     * Parses the version text as a double: "3.5" gives 3.5, while an empty or unparsable value
     * such as "3.5.1" gives 0.0 because the exception is swallowed.
     */
    public Double getVersion() {
        Double version = 0d;
        try {
            if (!TextUtils.isEmpty(this.version)) {
                version = Double.valueOf(this.version);
            }
        } catch (Throwable e) {
        }
        return version;
    }
}
