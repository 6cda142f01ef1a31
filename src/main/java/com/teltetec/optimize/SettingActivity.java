/*
 * Builds a settings screen over the "TELTETEC" shared-preferences file and keeps its widgets in
 * step with the stored values. onCreate points the preference manager at that file before
 * inflating the XML, reads the current settings through PreferenceUtil to set checked states,
 * titles, summaries and enabled states, then registers the activity as listener. Change callbacks
 * update the display, and for auto clean also start or stop AutoCleanService; returning true lets
 * each preference save its own value. The clean time is not saved by the framework: a click opens
 * a time picker whose callback writes the "H:MM" string to the file itself.
 */
package com.teltetec.optimize;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.TimePicker;

import com.teltetec.optimize.utils.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * Settings screen whose preferences live in the "TELTETEC" file; the listeners keep titles,
 * summaries and the auto clean service in step with the stored values.
 */
public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Name of the preferences file used by the preference manager, the editor and the direct
	 * reads, so all three see the same values.
	 */
	public static final String SP_NAME = "TELTETEC";

	private CheckBoxPreference showsystemPreference, autocleanPreference;
	private ListPreference choicemodelPreference, cleanfrequencyPreference;
	private Preference cleantimePreference;
	private SharedPreferences.Editor editor;
	/**
	 * Working time for the picker; it starts at the current time and afterwards keeps the last
	 * time picked while this screen lives.
	 */
	private Calendar cleantimeCalendar;
	private SharedPreferences sharedpreferences;
	private PreferenceUtil preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before addPreferencesFromResource so the inflated preferences read and persist
		// their values in SP_NAME instead of the default file.
		getPreferenceManager().setSharedPreferencesName(SP_NAME);

		editor = this.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
				.edit();

		this.sharedpreferences = this.getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);

		addPreferencesFromResource(R.xml.preference_setting);

		// 查找preference
		showsystemPreference = (CheckBoxPreference) findPreference("show_system_process");
		choicemodelPreference = (ListPreference) findPreference("choice_model");
		autocleanPreference = (CheckBoxPreference) findPreference("auto_clean");
		cleanfrequencyPreference = (ListPreference) findPreference("clean_frequency");
		cleantimePreference = findPreference("clean_time");

		preference = new PreferenceUtil(this);

		// Title and summary swap with the checked state, mirroring the show_system_process branch
		// of onPreferenceChange.
		if (preference.getshowsystem()) {
			showsystemPreference.setChecked(true);
			showsystemPreference.setTitle(R.string.show_system_process);
			showsystemPreference.setSummary(R.string.show_system_process_summary);
		} else {
			showsystemPreference.setChecked(false);
			showsystemPreference.setTitle(R.string.unshow_system_process);
			showsystemPreference
					.setSummary(R.string.unshow_system_process_summary);

		}

		// Value index 0 and 1 assume the list's entry values are ordered normal, then happy; any
		// other stored model leaves the XML title, summary and value as they are.
		if (preference.getmodel().equals("normal")) {
			choicemodelPreference.setTitle(R.string.normal_model);
			choicemodelPreference.setSummary(R.string.normal_model_summery);
			choicemodelPreference.setValueIndex(0);
		} else if (preference.getmodel().equals("happy")) {
			choicemodelPreference.setTitle(R.string.happy_model);
			choicemodelPreference.setSummary(R.string.happy_model_summery);
			choicemodelPreference.setValueIndex(1);

		}

		// Frequency and time only matter while auto clean is on, so they are enabled and disabled
		// with it.
		if (preference.getautoclean()) {
			autocleanPreference.setChecked(true);
			cleanfrequencyPreference.setEnabled(true);
			cleantimePreference.setEnabled(true);
		} else {
			autocleanPreference.setChecked(false);
			cleanfrequencyPreference.setEnabled(false);
			cleantimePreference.setEnabled(false);
		}

		// The stored frequency is a 1-based number string, e.g. "3" selects entries[2] as the
		// summary. A non-numeric value throws NumberFormatException and one outside
		// 1..entries.length throws ArrayIndexOutOfBoundsException.
		String entryvalue = preference.getcleanfrequency();
		int i = Integer.parseInt(entryvalue);
		CharSequence frequencyarray[] = cleanfrequencyPreference.getEntries();
		cleanfrequencyPreference.setSummary(frequencyarray[i - 1]);

		cleantimeCalendar = Calendar.getInstance();
		// Same key the picker callback writes; until a time has been picked the summary shows the
		// default 9:00.
		String cleantime = sharedpreferences.getString("clean_time", "9:00");
		cleantimePreference.setSummary(cleantime);

		// 设置preference监听器
		showsystemPreference.setOnPreferenceChangeListener(this);
		choicemodelPreference.setOnPreferenceChangeListener(this);
		autocleanPreference.setOnPreferenceChangeListener(this);
		cleanfrequencyPreference.setOnPreferenceChangeListener(this);
		cleantimePreference.setOnPreferenceClickListener(this);

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The parameter shadows the PreferenceUtil field, so below, preference is the widget that
		// changed.
		String key = preference.getKey();

		if (key.equals("show_system_process")) {
			// The Boolean cast holds because only the checkbox preferences reach this branch.
			if ((Boolean) newValue == true) {
				showsystemPreference.setTitle(R.string.show_system_process);
				showsystemPreference
						.setSummary(R.string.show_system_process_summary);

			} else {
				showsystemPreference.setTitle(R.string.unshow_system_process);
				showsystemPreference
						.setSummary(R.string.unshow_system_process_summary);

			}

		} else if (key.equals("choice_model")) {
			if (newValue.equals("normal")) {
				preference.setTitle(R.string.normal_model);
				preference.setSummary(R.string.normal_model_summery);

			} else if (newValue.equals("happy")) {
				preference.setTitle(R.string.happy_model);
				preference.setSummary(R.string.happy_model_summery);

			}
		} else if (key.equals("auto_clean")) {
			// Turning auto clean on starts AutoCleanService and turning it off stops it, so the
			// service follows the checkbox; the frequency and time entries are enabled or disabled
			// as in onCreate.
			if ((Boolean) newValue == true) {
				autocleanPreference.setChecked(true);
				cleanfrequencyPreference.setEnabled(true);
				cleantimePreference.setEnabled(true);
				Intent intent = new Intent(SettingActivity.this,
						AutoCleanService.class);
				SettingActivity.this.startService(intent);

			} else {
				autocleanPreference.setChecked(false);
				cleanfrequencyPreference.setEnabled(false);
				cleantimePreference.setEnabled(false);
				SettingActivity.this.stopService(new Intent(
						SettingActivity.this, AutoCleanService.class));
			}

		}

		else if (key.equals("clean_frequency")) {
			// Same 1-based lookup as in onCreate, applied to the new value before it is stored.
			int i = Integer.parseInt((String) newValue);
			CharSequence frequencyarray[] = cleanfrequencyPreference
					.getEntries();
			cleanfrequencyPreference.setSummary(frequencyarray[i - 1]);

		}

		// Returning true accepts every change, letting the framework persist it to SP_NAME.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Only the time preference registers this listener; the dialog opens in 24-hour mode at
		// the time held in cleantimeCalendar.
		if (key.equals("clean_time")) {
			new TimePickerDialog(SettingActivity.this, timepicker,
					cleantimeCalendar.get(Calendar.HOUR_OF_DAY),
					cleantimeCalendar.get(Calendar.MINUTE), true).show();
		}
		return true;
	}

	TimePickerDialog.OnTimeSetListener timepicker = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			cleantimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cleantimeCalendar.set(Calendar.MINUTE, minute);
			String auto_clean_time;

			// Minutes are zero-padded but hours are not: 9 and 5 give "9:05", 14 and 30 give
			// "14:30", matching the "9:00" default.
			if (cleantimeCalendar.get(Calendar.MINUTE) < 10) {

				auto_clean_time = cleantimeCalendar.get(Calendar.HOUR_OF_DAY)
						+ ":0" + cleantimeCalendar.get(Calendar.MINUTE);
			} else {
				auto_clean_time = cleantimeCalendar.get(Calendar.HOUR_OF_DAY)
						+ ":" + cleantimeCalendar.get(Calendar.MINUTE);
			}
			cleantimePreference.setSummary(auto_clean_time);
			editor.putString("clean_time", auto_clean_time);
			// commit writes synchronously; the key is the one onCreate reads for the summary.
			editor.commit();
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call so the analytics library records when this screen is in
		// the foreground.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
