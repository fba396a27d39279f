/*
 * Thin facade for settings screens. Most setters pass a flag or mode to a ConfigChanger created
 * per instance, and the cartoon options go to static CartoonHelper calls. Two URL setters store
 * values in a SharedPreferences file named by SETTING_PREFS_NAME, but only after a scheme check.
 */
package com.torbedor.iReader.setting.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

public class SettingHelper {
	public static final String ACCOUNT_SAFETY_URL_KEY = "AccountSafetyUrl";
	public static final String AUTO_BUY_URL_KEY = "AutoBuyUrl";
	/**
	 * Created in the constructor and used by every reader-setting setter; subclasses can reach it
	 * as well.
	 */
	protected ConfigChanger configChanger; // 阅读设置配置
	public static final String SETTING_PREFS_NAME = "SettingHepler";
	/**
	 * Opened once per instance with the app's preference mode; only the two URL setters write to
	 * it.
	 */
	private SharedPreferences prefs;
	
	public SettingHelper() {
		prefs = APP.getAppContext().getSharedPreferences(SETTING_PREFS_NAME, APP.getPreferenceMode());
		configChanger = new ConfigChanger();
	}

	public void setReadProgressStyle(int mode) {
		configChanger.restReadProgStyleTo(mode);
	}
	
	public void setImmersiveEnabled(boolean enabled) {
		configChanger.enableShowImmersive(enabled);
	}
	
	public void setSysBarEnabled(boolean enabled) {
		configChanger.enableShowSysBar(enabled);
	}
	
	public void setTopInfoBarEnabled(boolean enabled) {
		configChanger.enableShowTopInfoBar(enabled);
	}
	
	public void setBottomInfoBarEnabled(boolean enabled) {
		configChanger.enableShowBottomInfoBar(enabled);
	}
	
	public void setBatteryNumberEnabled(boolean enabled) {
		configChanger.enableShowBatteryNumber(enabled);
	}
	
	public void setVolumeKeyEnabled(boolean enabled) {
		configChanger.enableVolumeKey(enabled);
	}
	
	public void setFullScreenNextPageEnabled(boolean enabled) {
		configChanger.enableFullScreenNextPage(enabled);
	}
	
	public void setAnimationDisabled(boolean disabled) {
		configChanger.disableAnimation(disabled);
	}
	
	public void setGlobalRealBookEnabled(boolean enabled) {
		configChanger.enableGlobalRealBook(enabled);
	}
	
	public void setTwoPageEnabled(boolean enabled) {
		configChanger.enableTwoPage(enabled);
	}
	
	public void setMindTime(int mindTime) {
		configChanger.restMindTimeTo(mindTime);
	}
	
	public void setCustomLightUpTime(int mode) {
		configChanger.customLightUpTimeTo(mode);
	}

    public void setCloudEnabled(boolean bool) {
        configChanger.enableCloud(bool);
    }
    
    /**
     * Options One, Two and Three forward to double-click zoom, sensor enable and network prompt
     * respectively.
     */
    public void setCartoonOptionOne (boolean enabled){
    	CartoonHelper.setDoubleClickZoom(enabled);
    }
    
    public void setCartoonOptionTwo (boolean enabled){
    	CartoonHelper.setSensorEnable(enabled);
    }
    
    public void setCartoonOptionThree (boolean enabled){
    	CartoonHelper.setNetworkPrompt(enabled);
    }

	public void setAccountSafetyUrl(String url) {
		if (TextUtils.isEmpty(url) || !url.startsWith("http://") && !url.startsWith("https://")) {
			return;
		}
		Util.setSetting(prefs, ACCOUNT_SAFETY_URL_KEY, url);
	}

	public void setAutoBuyUrl(String url) {
		// Same scheme check as setAccountSafetyUrl, stored under AUTO_BUY_URL_KEY.
		if (TextUtils.isEmpty(url) || !url.startsWith("http://") && !url.startsWith("https://")) {
			return;
		}
		Util.setSetting(prefs, AUTO_BUY_URL_KEY, url);
	}
	
	public String getDefaultSettingValue() {
		return "";
	}
}
