/*
 * Backs a settings screen. Its fields start from the current AppSettings, Device and URL values,
 * and the fragment edits them. saveConfig writes the chosen values into a dedicated
 * SharedPreferences file and clearConfig empties that file, and both then call AppSettings.reload.
 * onCreate fills urlTypeNames with labels for codes 1 to 3.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppSettings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;

public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {


    /**
     * saveConfig always writes this value, whatever it holds.
     */
    public int urlType = AppSettings.urlType;

    public int configure = AppSettings.configure;
    public String deviceId = Device.CHANNEL_ID;
    public String appVersion = Device.APP_UPDATE_VERSION;
    public String baseUrl = URL.URL_BASE_PHP;
    /**
     * -1 means unset; saveConfig writes the topic only when it holds another value.
     */
    public int topic = -1;

    public DgConfigPresenter(DgConfigFragment view) {
        super(view);
    }

    public SparseArray<String> urlTypeNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUrlTypeNames();
    }

    /**
     * Three entries keyed 1, 2 and 3 give the label for each urlType code.
     */
    private void initUrlTypeNames(){
        urlTypeNames = new SparseArray<>();
        urlTypeNames.put(1,"灰度");
        urlTypeNames.put(2,"仿真");
        urlTypeNames.put(3,"正式");
    }



    public void saveConfig(String configure, String deviceId, String appVersion, String baseUrl) {
        SharedPreferences sp =  IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP",APP.getPreferenceMode());
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("com.torbedor.iReader.UrlType", urlType);
        // The configure text is used only when urlType is 2, and when non-empty it must be an
        // integer, since Integer.parseInt throws NumberFormatException otherwise.
        if (urlType == 2) {
            if (!TextUtils.isEmpty(configure)) {
                this.configure = Integer.parseInt(configure);
                editor.putInt("com.torbedor.iReader.configure", this.configure);
            }
        }
        // Empty arguments are skipped, so an earlier stored value stays. For example, an empty
        // deviceId keeps the previous channel.
        if (!TextUtils.isEmpty(deviceId)) {
            editor.putString("com.torbedor.iReader.channel", deviceId);
        }
        if (!TextUtils.isEmpty(appVersion)) {
            editor.putString("com.torbedor.iReader.innerversion", appVersion);
        }
        if (!TextUtils.isEmpty(baseUrl)) {
            editor.putString("com.torbedor.iReader.custom_host", baseUrl);
        }
        if (topic != -1) {
            editor.putInt("com.torbedor.iReader.topic", topic);
        }

        // apply writes to disk in the background; reload follows right away.
        editor.apply();
        AppSettings.reload();
    }

    public void clearConfig(){
        SharedPreferences sp =  IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode());
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in this file, urlType included.
        editor.clear().apply();
        AppSettings.reload();
    }

}
