/*
 * Shows the eye-protection settings screen and keeps its switch and three seek bars in step with
 * the shared read config from ConfigMgr. onCreate inflates the preference XML, looks up each
 * preference, attaches this fragment as every listener and then loads the saved values into the
 * controls. Seek-bar events update the value label and write the new value back to the config, and
 * they restart ScreenFilterService while protection is on. The switch and the reset item also go
 * through the config, and every refresh re-reads it rather than caching values here.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.tools.Util;

public class FragmentSettingProtectEye extends AbsFragmentSetting implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, PreferenceSeekBar.OnSeekChangeListener {
	private Preference howPreference;
	private PreferenceSwitch protectEyesSwitch;
	
	private PreferenceSeekBar colorSeekBar;
	private PreferenceSeekBar alphaSeekBar;
	private PreferenceSeekBar brightnessSeekBar;
	
	private PreferenceRightIcon defaultPreference;
	long timestamp;
	/**
	 * Set when a seek-bar drag tries to turn protection on through Util; the next stage 3 event
	 * re-reads the switch from config and clears the flag.
	 */
	private boolean pendingRevert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_protecteyes);
		// Must run before bindListeners, which calls methods on the fields this fills in.
		initPreferences();
		bindListeners();
		refreshPreferences();
	}

	private void initPreferences() {
		howPreference = findPreference(getString(R.string.setting_key_protect_eyes_how));
		protectEyesSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_protect_eyes_switch));
		colorSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_color));
		alphaSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_alpha));
		brightnessSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_screenbrightness));
		defaultPreference = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_protect_default));
		defaultPreference.setBindListener(new PreferenceRightIcon.OnBindListener() {
			@Override
			public void onBind() {
				// Runs on each bind, so the accent title colour is reapplied whenever the row view
				// is rebuilt.
				defaultPreference.setTitleColor(getResources().getColor(R.color.colorAccent));
			}
		});
	}
	
	private void refreshPreferences() {
		refreshSwitch();
		setupColorSeekBar();
		setupAlphaSeekBar();
		setupBrightnessSeekBar();
	}
	
	private void refreshSwitch() {
		boolean isProtectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
		// Guarded because findPreference returns null when the key is not in the inflated XML.
		if (protectEyesSwitch != null) {
			protectEyesSwitch.setChecked(isProtectEyes);
		}
	}

	private void setupColorSeekBar() {
		colorSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_color));
		// Colour range is 1000 to 3500 and is shown with a "k" suffix, so a progress of 2700 reads
		// "2700k".
		colorSeekBar.setMaxValue(3500);
		colorSeekBar.setMinValue(1000);
		int protectEyesColor = ConfigMgr.getInstance().getReadConfig().mProtectEyesColor;
		colorSeekBar.setProgress(protectEyesColor);
	}
	
	private void setupAlphaSeekBar() {
		alphaSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_alpha));
		// Intensity runs from 1 to 100 and is shown as a percentage, so 40 reads "40%".
		alphaSeekBar.setMaxValue(100);
		alphaSeekBar.setMinValue(1);
		int protectEyesIntensity = ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity;
		alphaSeekBar.setProgress(protectEyesIntensity);
	}
	
	private void setupBrightnessSeekBar() {
		brightnessSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_screenBrightness));
		// Dim level runs from 0 to 80 percent.
		brightnessSeekBar.setMaxValue(80);
		brightnessSeekBar.setMinValue(0);
		int protectEyesDim = ConfigMgr.getInstance().getReadConfig().mProtectEyesDim;
		brightnessSeekBar.setProgress(protectEyesDim);
	}

	protected void bindListeners() {
		howPreference.setOnPreferenceClickListener(this);
		protectEyesSwitch.setOnPreferenceChangeListener(this);
		defaultPreference.setOnPreferenceClickListener(this);
		
		colorSeekBar.setListener(this);
		alphaSeekBar.setListener(this);
		brightnessSeekBar.setListener(this);
	}
	
	@Override
	public void onSeekEvent(Preference p, int stage, int progress, boolean changeByUser) {
		// Each bar handles stages the same way: stage 0 only refreshes its label, and stage 2
		// refreshes the label and stores the value. The value is stored when the user moved the
		// bar or when protection is already on, so a programmatic setProgress with protection off
		// leaves the config untouched.
		if (p == colorSeekBar) {
			if (stage == 2) {
				colorSeekBar.setValueText(progress + "k");
				if (changeByUser || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
					ConfigMgr.getInstance().getReadConfig().changeProtectEyesColor(progress);
				}
			} else if (stage == 0) {
				colorSeekBar.setValueText(progress + "k");
			}
		} else if (p == alphaSeekBar) {
			if (stage == 2) {
				alphaSeekBar.setValueText(progress + "%");
				if (changeByUser || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
					ConfigMgr.getInstance().getReadConfig().changeProtectEyesIntensity(progress);
				}
			} else if (stage == 0) {
				alphaSeekBar.setValueText(progress + "%");
			}
		} else if (p == brightnessSeekBar) {
			if (stage == 2) {
				brightnessSeekBar.setValueText(progress + "%");
				if (changeByUser || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
					ConfigMgr.getInstance().getReadConfig().changeProtectEyesDim(progress);
				}
			} else if (stage == 0) {
				brightnessSeekBar.setValueText(progress + "%");
			}
		}
		
		// After a stage 2 change, the filter service is restarted while protection is on so that
		// the new colour, intensity or dim is applied. When protection is off and the user dragged
		// a bar, Util is asked to turn protection on, and both callbacks uncheck the switch.
		if (stage == 2) {
			if(ConfigMgr.getInstance().getReadConfig().mProtectEyes && stage != 0){
				if(!ConfigMgr.getInstance().getReadConfig().mProtectEyes){
					ConfigMgr.getInstance().getReadConfig().changeProtectEyes(true);
				}
				ScreenFilterService.startFilterService(APP.getAppContext());
			} else if (changeByUser && stage != 0) {
				Util.changeProtectEyesMIUILocal(protectEyesSwitch, true, new Runnable() {
					@Override
					public void run() {
						protectEyesSwitch.setChecked(false);
					}
				}, new Runnable() {

					@Override
					public void run() {
						protectEyesSwitch.setChecked(false);
					}
					
				});
				pendingRevert = true;
			}
		}
		
		// Resyncs the switch with the config once the drag sequence reaches stage 3, undoing any
		// checked state that Util left showing.
		if (stage == 3 && pendingRevert) {
			refreshSwitch();
			pendingRevert = false;
		}
	}
	
	@Override
	public void onTouchChanged(boolean isTouched) {
		((ActivityBase)getActivity()).setGuestureEnable(!isTouched);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return handleClick(preference);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean rtn = false;
		// Only SwitchPreference instances are handled; any other preference returns false, which
		// makes the framework reject the new value.
		if (preference instanceof SwitchPreference) {
			rtn = handleSwitchChange(preference, newValue);
		}
		return rtn;
	}

	@Override
	public void setPresenter(Object presenter) {

	}

	protected boolean handleSwitchChange(Preference preference, Object newValue) {
		Boolean isChecked = (Boolean) newValue;
		boolean ret = true;
		if (protectEyesSwitch == preference) {
			// The result of Util decides whether the framework commits the new checked state, and
			// both failure callbacks force the switch back off.
			ret = Util.changeProtectEyesMIUILocal(protectEyesSwitch, isChecked, new Runnable() {

				@Override
				public void run() {
					protectEyesSwitch.setChecked(false);
				}
			}, new Runnable() {

				@Override
				public void run() {
					protectEyesSwitch.setChecked(false);
				}
				
			});
			
			// Reads the config after the Util call, so the content description matches the state
			// Util actually left.
			if(ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
				Util.setContentDesc(protectEyesSwitch, "eye_protect/on");
			} else {
				Util.setContentDesc(protectEyesSwitch, "eye_protect/off");
			}
		}
		return ret;
	}

	protected boolean handleClick(Preference preference) {
		if (howPreference == preference) {
			// Opens the introduction page and does not change any setting.
			WebNavigator.openWebPage(getActivity(), URL.EYES_PROTECT_INTRODUCTION_URL, false);
		} else if (defaultPreference == preference) {
			// Restores the default protection values in the config first, then copies them into
			// the three bars so that the labels match the stored values.
			ConfigMgr.getInstance().getReadConfig().recoveryProtectEyesSetting();
			int protectEyesColor = ConfigMgr.getInstance().getReadConfig().mProtectEyesColor;
			int protectEyesIntensity = ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity;
			int protectEyesDim = ConfigMgr.getInstance().getReadConfig().mProtectEyesDim;
			
			colorSeekBar.setProgress(protectEyesColor);
			alphaSeekBar.setProgress(protectEyesIntensity);
			brightnessSeekBar.setProgress(protectEyesDim);
			if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
				ScreenFilterService.startFilterService(getActivity());
			}
			ConfigMgr.getInstance().getReadConfig().changeProtectEyesPop(true);
		}
		// Always reports the click as handled, including for preferences that match neither
		// branch.
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-reads the config into the switch and all three bars after any activity returns a
		// result.
		refreshPreferences();
	}
}
