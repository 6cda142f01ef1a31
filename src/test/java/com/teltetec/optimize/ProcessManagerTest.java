/*
 * Drives the process manager screen under Robolectric against a host prepared in host(): three
 * installed apps, Beta protected, a running list that also holds "system" and this app, and a
 * fixed free-memory figure. Each test builds the activity with start(), then reads rows through
 * the adapter with names(), bean() and row(). It opens the long-press menu with longPress(), and
 * items() reads that menu's entries. The assertions cover row order and filtering, row widgets,
 * selection and killing, the menu actions and the system-app setting.
 */
package com.teltetec.optimize;

import static com.teltetec.optimize.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.optimize.bean.ProcessBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcessManagerTest {

	/**
	 * Bytes in a megabyte; 300 * MB is shown by the screen as "300.00MB".
	 */
	private static final long MB = 1024 * 1024;
	/**
	 * This app's own package, put into the running list so tests can check it is listed under the
	 * app name but never killed.
	 */
	private static final String OWN = "com.teltetec.optimize";
	/**
	 * One drawable given to both Alpha and Beta, so assertSame can tell the loaded icon apart from
	 * any default icon.
	 */
	private final Drawable alphaIcon = new ColorDrawable(0xff17cb86);

	/**
	 * Set by start(); null until a test calls it.
	 */
	private ProcessManagerActivity screen;
	private ListView list;

	@Before
	public void host() {
		// Alpha and Beta are passed false and Sys true; Sys shows up only when the system-process
		// setting is on.
		Host.install("com.example.alpha", "Alpha", false);
		Host.install("com.example.beta", "Beta", false);
		Host.install("com.example.sys", "Sys", true);
		shadowOf(app().getPackageManager()).setApplicationIcon("com.example.alpha", alphaIcon);
		shadowOf(app().getPackageManager()).setApplicationIcon("com.example.beta", alphaIcon);
		// Protected Beta shows the lock, starts unchecked and is skipped by the one-key kill.
		Host.protect("com.example.beta");
		// Rows follow this running order; "system" and Sys drop out of the default list, and this
		// app is listed under its app name.
		Host.running("system", "com.example.alpha", OWN, "com.example.sys", "com.example.beta");
		Host.availMem(300 * MB);
	}

	private void start() {
		// setup() runs create, start and resume, so the list is filled before any assertion.
		screen = Robolectric.buildActivity(ProcessManagerActivity.class).setup().get();
		list = screen.findViewById(R.id.listinfo);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		// Walks the adapter rather than the attached children, so rows off screen count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(bean(i).getApplicationname());
		}
		return names;
	}

	private ProcessBean bean(int position) {
		return (ProcessBean) list.getAdapter().getItem(position);
	}

	private View row(int position) {
		// Passing no recycled view builds a fresh row, so each call reflects the bean's current
		// state.
		return list.getAdapter().getView(position, null, list);
	}

	private AlertDialog longPress(int position) {
		// Calls the listener directly with the position as both position and id and no view, then
		// returns the newest dialog, which is an older one if no menu opened.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			items.add(item.toString());
		}
		return items;
	}

	/**
	 * Alpha is unprotected, so row 0 starts checked with no lock background; Beta at row 2 is
	 * protected, so it has a lock drawable and starts unchecked.
	 */
	@Test
	public void listShowsRunningAppsWithIconLockAndFreeMemoryAndRefreshes() throws Exception {
		start();
		assertEquals(List.of("Alpha", app().getString(R.string.app_name), "Beta"), names());
		assertEquals("300.00MB", ((TextView) screen.findViewById(R.id.memoryvalue)).getText().toString());

		View alpha = row(0);
		assertTrue(((TextView) alpha.findViewById(R.id.processinfo)).getText().toString().startsWith("CPU: "));
		assertNull(alpha.findViewById(R.id.protect).getBackground());
		assertNotNull(row(2).findViewById(R.id.protect).getBackground());
		assertTrue(((CheckBox) alpha.findViewById(R.id.check)).isChecked());
		assertFalse(((CheckBox) row(2).findViewById(R.id.check)).isChecked());
		// The icon loads off the UI thread into the row tagged with the process, then comes from the cache.
		list.layout(0, 0, 480, 800);
		// Laying out the list gives findViewWithTag attached children to search; the poll allows
		// up to 3000 ms before row(0) is checked against the cache.
		Host.waitFor(() -> {
			View shown = list.findViewWithTag("com.example.alpha");
			return shown != null && ((ImageView) shown).getDrawable() == alphaIcon;
		}, 3000);
		assertSame(alphaIcon, ((ImageView) row(0).findViewById(R.id.icon)).getDrawable());

		// After the host changes, a refresh click must rebuild both the list and the memory
		// figure: only Beta remains, and 200 * MB reads "200.00MB".
		Host.running("com.example.beta");
		Host.availMem(200 * MB);
		screen.findViewById(R.id.refersh).performClick();
		assertEquals(List.of("Beta"), names());
		assertEquals("200.00MB", ((TextView) screen.findViewById(R.id.memoryvalue)).getText().toString());
	}

	@Test
	public void rowsToggleSelectAllSetsThemAndOneKeyKillsTheCheckedUnprotectedOnes() {
		start();
		// Each item click flips the row's checked flag; Alpha starts checked, so one click clears
		// it and a second restores it.
		list.performItemClick(null, 0, 0);
		assertFalse(bean(0).getIschecked());
		list.performItemClick(null, 0, 0);
		assertTrue(bean(0).getIschecked());

		CheckBox selectall = screen.findViewById(R.id.selectall);
		// Checking select-all sets every row, protected Beta included.
		selectall.setChecked(true);
		for (int i = 0; i < 3; i++) {
			assertTrue(bean(i).getIschecked());
		}
		screen.findViewById(R.id.onekey).performClick();
		// Beta is protected, this app is never killed: Alpha is the last package killed.
		assertEquals("com.example.alpha", shadowOf(Host.activityManager()).getBackgroundPackage());
		assertEquals("2 processes stopped, 0.00MB freed", ShadowToast.getTextOfLatestToast());
		// After the kill, select-all is unchecked and the row flags are cleared.
		assertFalse(selectall.isChecked());
		assertFalse(bean(0).getIschecked());
	}

	@Test
	public void longPressOffersDetailsProtectionAndKill() {
		start();
		// Item 0 is Details, item 1 toggles protection and item 2 stops the process; the middle
		// label turns into Unprotect once the row is protected.
		assertEquals(List.of("Details", "Protect", "Stop process"), items(longPress(0)));
		shadowOf(longPress(0)).clickOnItem(1);
		assertTrue(bean(0).getProtect());

		AlertDialog menu = longPress(0);
		assertEquals(List.of("Details", "Unprotect", "Stop process"), items(menu));
		// Details opens the system app-details screen for the row's package through a package:
		// URI.
		shadowOf(menu).clickOnItem(0);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals(Uri.parse("package:com.example.alpha"), details.getData());

		shadowOf(longPress(0)).clickOnItem(1);
		assertFalse(bean(0).getProtect());

		// Stopping from the menu works even on a protected row: Beta at row 2 is killed and
		// counted as 1 process.
		shadowOf(longPress(2)).clickOnItem(2);
		assertEquals("com.example.beta", shadowOf(Host.activityManager()).getBackgroundPackage());
		assertEquals("1 processes stopped, 0.00MB freed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOnAProcessThatIsNoPackageShowsTheTip() {
		// The only running name carries a :remote suffix, so it matches no installed package.
		Host.running("com.example.alpha:remote");
		start();
		// The dialog is captured before the press so the check proves no new menu opened; the tip
		// toast shows instead.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		longPress(0);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app().getString(R.string.lookdetails_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void systemAppsShowOnlyWhenTheSettingIsOn() {
		// The setting is written before the activity starts, so Sys is listed in its running
		// position.
		app().getSharedPreferences(SettingActivity.SP_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("show_system_process", true).commit();
		start();
		assertEquals(List.of("Alpha", app().getString(R.string.app_name), "Sys", "Beta"), names());
	}

	@Test
	public void phoneLauncherAndInputMethodAreNeverListed() {
		// Alpha is registered as the home launcher and Beta as the default input method; with
		// com.android.phone also running, only this app is left.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.alpha";
		launcher.activityInfo.name = "Home";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.example.beta/.Keyboard");
		Host.running("com.android.phone", "com.example.alpha", "com.example.beta", OWN);
		start();
		assertEquals(List.of(app().getString(R.string.app_name)), names());
	}
}
