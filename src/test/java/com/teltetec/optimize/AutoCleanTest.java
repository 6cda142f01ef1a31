/*
 * Drives AutoCleanReceiver with minute ticks at chosen clock times and checks when it cleans,
 * through the clean-record table and the posted notification. One test runs the full path through
 * AutoCleanService, which registers the receiver, and shows that ticks stop counting once the
 * service is destroyed. The other test calls onReceive directly for each frequency setting. Before
 * each test one app is installed holding 4000 bytes of cache, so each clean saves a record of
 * 4000.
 */
package com.teltetec.optimize;

import static com.teltetec.optimize.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

/** AutoCleanReceiver reads the time through System.currentTimeMillis, which here follows the host's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teltetec.optimize.AutoCleanReceiver")
public class AutoCleanTest {

	@Before
	public void host() throws Exception {
		Host.install("com.example.alpha", "Alpha", false);
		Host.cache("com.example.alpha", 4000);
	}

	/** Moves the clock to the given minute of January 2027; day of January is day of the year. */
	private static void now(int day, int hour, int minute) {
		Calendar time = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the clock sits exactly on the minute.
		time.clear();
		time.set(2027, Calendar.JANUARY, day, hour, minute);
		// Fails at once if the clock refuses to move, since every later check would then run at
		// the wrong time.
		assertTrue(SystemClock.setCurrentTimeMillis(time.getTimeInMillis()));
	}

	private static void tick() {
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// The broadcast is delivered through the main looper; idling it runs the receiver before
		// the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Notification cleanNotice() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The clean notice is looked up under the id R.drawable.cache.
		return shadowOf(manager).getNotification(R.drawable.cache);
	}

	@Test
	public void whileTheServiceRunsTheTickAtTheCleanTimeSavesNotifiesAndCleans() {
		ServiceController<AutoCleanService> service = Robolectric.buildService(AutoCleanService.class).create();
		// With no clean_time stored, the clean fires at 9:00, so 8:59 must leave no record and no
		// notice.
		now(1, 8, 59);
		tick();
		assertTrue(Host.records().isEmpty());
		assertNull(cleanNotice());

		now(1, 9, 0);
		tick();
		assertEquals(List.of(4000L), Host.records());
		Notification notice = cleanNotice();
		assertNotNull(notice);
		assertEquals("Auto clean removed 4.00 kB of cache", shadowOf(notice).getContentText());
		assertEquals(CleanDataActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		// Opening the records screen must remove the notice.
		Robolectric.buildActivity(CleanDataActivity.class).setup();
		assertNull(cleanNotice());

		// Destroying the service unregisters the receiver, so the next day's 9:00 tick adds no
		// record.
		service.destroy();
		now(2, 9, 0);
		tick();
		assertEquals(1, Host.records().size());
	}

	private boolean cleansAt(String frequency, String cleantime, int day, int hour, int minute) {
		// commit() writes at once, so the receiver reads these values on this very call.
		app().getSharedPreferences(SettingActivity.SP_NAME, Context.MODE_PRIVATE).edit()
				.putString("clean_frequency", frequency).putString("clean_time", cleantime).commit();
		now(day, hour, minute);
		int before = Host.records().size();
		// Called directly, without the service, so only the time rule is tested.
		new AutoCleanReceiver().onReceive(app(), new Intent(Intent.ACTION_TIME_TICK));
		return Host.records().size() > before;
	}

	@Test
	public void frequencyDecidesOnWhichTicksTheCleanRuns() {
		// Twice a day: the set time and the time 12 hours away, either way round.
		assertTrue(cleansAt("1", "21:30", 1, 9, 30));
		// 9:05 and 21:05 are twelve hours apart, so both clean; a minute later does not.
		assertTrue(cleansAt("1", "9:05", 1, 21, 5));
		assertFalse(cleansAt("1", "9:05", 1, 21, 6));
		// Every 2, 3 and 7 days: days of the year divisible by 2, 3 and 7.
		assertTrue(cleansAt("3", "9:00", 14, 9, 0));
		// With frequency 3, day 14 is even and cleans, while day 15 is odd and does not.
		assertFalse(cleansAt("3", "9:00", 15, 9, 0));
		assertTrue(cleansAt("4", "9:00", 18, 9, 0));
		// With frequency 4, day 18 divides by 3 and cleans, while day 20 leaves 2 and does not.
		assertFalse(cleansAt("4", "9:00", 20, 9, 0));
		assertTrue(cleansAt("5", "9:00", 21, 9, 0));
		// With frequency 5, day 21 is 3 × 7 and cleans, while day 22 does not.
		assertFalse(cleansAt("5", "9:00", 22, 9, 0));
	}
}
