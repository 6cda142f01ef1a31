/*
 * Checks the preference screen against the shared preferences file named by
 * SettingActivity.SP_NAME, and the boot broadcast that starts the auto-clean service. Tests write
 * values through stored() before building the activity. They act through click(), which performs a
 * preference click and drains the main looper, and through choose(), which also picks an item in
 * the newest dialog. Each step checks both what the preference shows (title, summary, enabled
 * state) and the value written back to the file.
 */
package com.teltetec.optimize;

import static com.teltetec.optimize.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Built inside the test after the stored values are written, since the screen reads them when
	 * it is created.
	 */
	private SettingActivity screen;

	private SharedPreferences stored() {
		return app().getSharedPreferences(SettingActivity.SP_NAME, Context.MODE_PRIVATE);
	}

	private Preference pref(String key) {
		return screen.findPreference(key);
	}

	private void click(String key) {
		pref(key).performClick(screen.getPreferenceScreen());
		// Idling the main looper lets posted work and dialog display finish before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void choose(String key, int item) {
		click(key);
		// Expects the click to have opened a list dialog; the item is a position in that list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowTheStoredValuesAndKeepThemInStep() {
		// Seeds every setting with a non-default value; frequency "5" must read "Once a week", and
		// time "7:05" is shown as stored.
		stored().edit().putBoolean("show_system_process", true).putString("choice_model", "happy")
				.putBoolean("auto_clean", false).putString("clean_frequency", "5").putString("clean_time", "7:05").commit();
		screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(((CheckBoxPreference) pref("show_system_process")).isChecked());
		assertEquals(app().getString(R.string.show_system_process_summary), pref("show_system_process").getSummary());
		assertEquals(app().getString(R.string.happy_model), pref("choice_model").getTitle());
		assertFalse(((CheckBoxPreference) pref("auto_clean")).isChecked());
		// With auto clean off, both the frequency and time preferences are disabled.
		assertFalse(pref("clean_frequency").isEnabled());
		assertFalse(pref("clean_time").isEnabled());
		assertEquals("Once a week", pref("clean_frequency").getSummary());
		assertEquals("7:05", pref("clean_time").getSummary());

		// The click flips the checkbox off: the title becomes the unshow text and false is
		// written.
		click("show_system_process");
		assertEquals(app().getString(R.string.unshow_system_process), pref("show_system_process").getTitle());
		assertFalse(stored().getBoolean("show_system_process", true));

		// Item 0 of the model list stores "normal" and shows the normal summary.
		choose("choice_model", 0);
		assertEquals(app().getString(R.string.normal_model_summery), pref("choice_model").getSummary());
		assertEquals("normal", stored().getString("choice_model", null));

		// Turning auto clean on enables the two dependent preferences and starts AutoCleanService;
		// turning it off at the end disables them and stops the service.
		click("auto_clean");
		assertTrue(pref("clean_frequency").isEnabled() && pref("clean_time").isEnabled());
		assertTrue(stored().getBoolean("auto_clean", false));
		assertEquals(AutoCleanService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// Item 0 of the frequency list stores "1" and shows "Twice a day".
		choose("clean_frequency", 0);
		assertEquals("Twice a day", pref("clean_frequency").getSummary());
		assertEquals("1", stored().getString("clean_frequency", null));

		click("clean_time");
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Sets 21:05 on the picker and presses the positive button directly, which writes "21:05"
		// to both the summary and the file.
		picker.updateTime(21, 5);
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("21:05", pref("clean_time").getSummary());
		assertEquals("21:05", stored().getString("clean_time", null));

		click("auto_clean");
		assertFalse(pref("clean_frequency").isEnabled() || pref("clean_time").isEnabled());
		assertEquals(AutoCleanService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheAutoCleanServiceOnlyWhenAutoCleanIsOn() {
		// No auto_clean value is stored yet and the service still starts on boot; once false is
		// written, a second boot starts nothing.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AutoCleanService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());

		stored().edit().putBoolean("auto_clean", false).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
