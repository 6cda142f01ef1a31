/*
 * Checks the cache screen and the clean-records screen end to end: the scan, the empty state,
 * one-key clean, the long-press details link, and listing and deleting records. Cache sizes come
 * from StorageStatsManager entries set through Host. The cache screen does its work on its own
 * threads, so each check waits through Host.waitFor, which idles the main looper until the
 * expected text appears. Records are written straight into table_cleandata and read back through
 * Host.records.
 */
package com.teltetec.optimize;

import static com.teltetec.optimize.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.StorageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.optimize.bean.AppCacheBean;
import com.teltetec.optimize.db.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/**
 * Robolectric gives each test a fresh application, so packages, cache entries and records from one
 * test don't reach the next.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	/**
	 * Set by scan() or by the test itself before text() reads from it.
	 */
	private CacheManagerActivity screen;

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Beta gets no cache entry, so only Alpha and Gamma count: 2000 + 1000 bytes gives 3.00 kB
	 * over 2 apps.
	 */
	private void scan() throws Exception {
		Host.install("com.example.alpha", "Alpha", false);
		Host.install("com.example.beta", "Beta", false);
		Host.install("com.example.gamma", "Gamma", false);
		Host.cache("com.example.alpha", 2000);
		Host.cache("com.example.gamma", 1000);
		screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
		// The summary text is the sign that the background scan has finished and posted its
		// result.
		Host.waitFor(() -> text(R.id.have_cache).equals("2 apps hold 3.00 kB of cache"), 5000);
	}

	@Test
	public void scanListsTheAppsHoldingCacheAndRefreshRescans() throws Exception {
		scan();
		ListView list = screen.findViewById(R.id.cache_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alpha", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
		assertEquals("Cache: 2.00 kB", ((TextView) row.findViewById(R.id.app_cache_size)).getText().toString());
		// One-key clean is enabled only once the scan has found cache.
		assertTrue(screen.findViewById(R.id.one_key).isEnabled());

		// Clearing every entry makes Alpha and Gamma report 0; with Beta at 5000, a rescan must
		// list Beta alone.
		shadowOf((StorageStatsManager) app().getSystemService(Context.STORAGE_STATS_SERVICE)).clearStorageStats();
		Host.cache("com.example.beta", 5000);
		screen.findViewById(R.id.re_fresh).performClick();
		// Half a second into the rescan, the ListView's own row count must still equal its
		// adapter's; a mismatch means the rows changed without the list being told.
		Thread.sleep(500);
		assertEquals("rows the list was told of", list.getAdapter().getCount(), list.getCount());
		Host.waitFor(() -> text(R.id.have_cache).equals("1 apps hold 5.00 kB of cache"), 5000);
		// The single row left must be Beta.
		assertEquals("Beta", ((AppCacheBean) list.getAdapter().getItem(0)).getName());
	}

	@Test
	public void withNoCacheItSaysSoAndKeepsOneKeyCleanDisabled() throws Exception {
		// No package is installed here, so the scan finds no cache at all.
		screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
		Host.waitFor(() -> screen.findViewById(R.id.no_cache).getVisibility() == View.VISIBLE, 5000);
		assertEquals(app().getString(R.string.tv_nocache), text(R.id.have_cache));
		assertEquals(app().getString(R.string.goodhabit), text(R.id.no_cache));
		// With nothing to clean, the button stays disabled.
		assertFalse(screen.findViewById(R.id.one_key).isEnabled());
	}

	@Test
	public void oneKeyCleanShowsTimeAndTotalAndSavesARecord() throws Exception {
		scan();
		ListView list = screen.findViewById(R.id.cache_list);
		screen.findViewById(R.id.one_key).performClick();
		// The same row-count check as the rescan, this time while the clean runs.
		Thread.sleep(500);
		assertEquals("rows the list was told of", list.getAdapter().getCount(), list.getCount());
		// The cleaned total is the 3000 bytes the scan found, shown as 3.00 kB.
		Host.waitFor(() -> text(R.id.no_cache).equals("3.00 kB of cache cleaned"), 5000);
		// The time text is checked by pattern only, since its value depends on the run.
		assertTrue(text(R.id.have_cache), text(R.id.have_cache).matches("Done in \\d+\\.\\d+ s"));
		// One clean saves one record holding the scanned total.
		assertEquals(List.of(3000L), Host.records());
		// The list is emptied once the clean is done.
		assertEquals(0, list.getCount());
	}

	@Test
	public void longPressOpensTheAppDetails() throws Exception {
		scan();
		ListView list = screen.findViewById(R.id.cache_list);
		// Position 1 is Gamma, the second row after Alpha, so the details intent must name Gamma's
		// package.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals(Uri.parse("package:com.example.gamma"), details.getData());
	}

	/**
	 * month is 1-based here and turned into Calendar's 0-based field. The calendar isn't cleared,
	 * so seconds and milliseconds keep the current time's values, which the minute-level display
	 * doesn't show.
	 */
	private static void record(long size, int year, int month, int day, int hour, int minute) {
		Calendar date = Calendar.getInstance();
		date.set(year, month - 1, day, hour, minute);
		DataBaseHelper helper = Host.db();
		ContentValues values = new ContentValues();
		values.put("cleansize", size);
		values.put("cleandate", date.getTimeInMillis());
		// cleandate is stored in epoch milliseconds, the same as CacheManagerUtil.autoSaveData
		// writes it.
		helper.getWritableDatabase().insert("table_cleandata", null, values);
		helper.close();
	}

	@Test
	public void cleanRecordsListNewestFirstAndDeleteAllOnlyOnYes() {
		record(1000, 2026, 3, 5, 9, 7);
		record(2000, 2026, 12, 1, 14, 30);
		// The March record is inserted first, yet the list must put the December one on top.
		ActivityController<CleanDataActivity> controller = Robolectric.buildActivity(CleanDataActivity.class).setup();
		CleanDataActivity records = controller.get();
		ListView list = records.findViewById(R.id.lv_cleanData);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("1. Cleaned 2.00 kB", ((TextView) first.findViewById(R.id.tv_cleansize)).getText().toString());
		assertEquals("2026/12/1 14:30", ((TextView) first.findViewById(R.id.tv_cleandata)).getText().toString());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("2. Cleaned 1.00 kB", ((TextView) second.findViewById(R.id.tv_cleansize)).getText().toString());
		// Months and days show without padding and minutes with it, as in 2026/3/5 9:07.
		assertEquals("2026/3/5 9:07", ((TextView) second.findViewById(R.id.tv_cleandata)).getText().toString());

		View button = records.findViewById(R.id.btn_cleanData);
		button.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.suretoclean), shadowOf(confirm).getMessage().toString());
		// No must leave both records in the table and both rows in the list.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Host.records().size());
		assertEquals(2, list.getAdapter().getCount());

		button.performClick();
		// Yes deletes every record, empties the list, disables the button and shows a toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.records().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(button.isEnabled());
		assertEquals(app().getString(R.string.datacleaned), ShadowToast.getTextOfLatestToast());

		record(4000, 2026, 12, 2, 8, 0);
		// A record added while the screen is away must show after a restart, so the list reloads
		// on the way back and the button is enabled again.
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getCount());
		assertTrue(button.isEnabled());
	}

	@Test
	public void withNoRecordsTheDeleteButtonIsDisabled() {
		// An empty table leaves nothing to delete.
		CleanDataActivity records = Robolectric.buildActivity(CleanDataActivity.class).setup().get();
		assertFalse(records.findViewById(R.id.btn_cleanData).isEnabled());
	}
}
