/*
 * Wraps the SharedPreferences file named by SettingActivity.SP_NAME, opened once per instance.
 * There is one getter per setting, and each getter returns its default when the key was never
 * stored.
 */
package com.teltetec.optimize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltetec.optimize.SettingActivity;

/**
 * Reads the settings that SettingActivity stores, with the defaults of its preference XML.
 */
public class PreferenceUtil {

	private SharedPreferences sharedpreferences;

	public PreferenceUtil(Context context) {
		sharedpreferences = context.getSharedPreferences(SettingActivity.SP_NAME, Context.MODE_PRIVATE);
	}

	public boolean getshowsystem() {
		return sharedpreferences.getBoolean("show_system_process", false);
	}

	public String getmodel() {
		return sharedpreferences.getString("choice_model", "normal");
	}

	public boolean getautoclean() {
		return sharedpreferences.getBoolean("auto_clean", true);
	}

	public String getcleanfrequency() {
		// Stored as a string, not a number: AutoCleanTest uses "1" for twice a day, and "3", "4"
		// and "5" for every 2, 3 and 7 days.
		return sharedpreferences.getString("clean_frequency", "2");
	}
}
