/*
 * Exercises the optimize overview view, its low-memory notification, its timed refresh and the
 * one-key optimize flow. ShadowCpuMemoryUtil replaces CpuMemoryUtil.getmemorytotal, so each test
 * sets total RAM in kB and can count reads; host() resets the total before each test. draw()
 * renders the view onto a canvas that records every drawText string, so tests assert on the
 * figures shown. Free RAM, storage stats, installed apps, caches and protection come from Host and
 * Robolectric shadows.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.optimize.utils.CpuMemoryUtil;
import com.teltetec.optimize.view.SystemOptimizeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemOptimizeTest.ShadowCpuMemoryUtil.class)
public class SystemOptimizeTest {

	private static final long MB = 1024 * 1024;

	/** Total RAM as /proc/meminfo would give it, set by each test. */
	@Implements(CpuMemoryUtil.class)
	public static class ShadowCpuMemoryUtil {
		/**
		 * In kB, like the method it replaces; only host() resets it between tests.
		 */
		static long totalKb;
		/**
		 * Counts calls to show how many refreshes ran; only the test that measures it sets it back
		 * to zero.
		 */
		static int reads;

		@Implementation
		protected static long getmemorytotal() {
			reads++;
			return totalKb;
		}
	}

	@Before
	public void host() {
		// 1024 * 1024 kB is 1024 MB, drawn as "Total 1024.00MB".
		ShadowCpuMemoryUtil.totalKb = 1024 * 1024;
	}

	private Notification lowMemoryNotice() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is looked up under the id R.drawable.process; null means none is showing.
		return shadowOf(manager).getNotification(R.drawable.process);
	}

	private List<String> draw(SystemOptimizeView view) {
		final List<String> texts = new ArrayList<>();
		// Only drawText is overridden, so shapes still draw onto the 480x800 bitmap while text is
		// captured in call order.
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void overviewDrawsTheHostFigures() {
		// With the shadow's 4096-byte blocks, the data directory's 2048 and 512 blocks give "Total
		// 8.00MB" and "Free 2.00MB", and external storage with 250 of 1000 blocks free gives "Used
		// 75.00%".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2048, 512, 512);
		Host.availMem(300 * MB);
		SystemOptimizeActivity screen = Robolectric.buildActivity(SystemOptimizeActivity.class).setup().get();
		// The overview view is the first child of the optimize button's parent.
		SystemOptimizeView view = (SystemOptimizeView) ((ViewGroup) screen.findViewById(R.id.btn_optimize).getParent()).getChildAt(0);

		List<String> texts = draw(view);
		assertTrue(texts.toString(), texts.contains("Used 0.00%"));
		assertTrue(texts.toString(), texts.contains("Used 75.00%"));
		assertTrue(texts.toString(), texts.contains("Total 1024.00MB"));
		assertTrue(texts.toString(), texts.contains("Free 300.00MB"));
		assertTrue(texts.toString(), texts.contains("Total 8.00MB"));
		assertTrue(texts.toString(), texts.contains("Free 2.00MB"));
	}

	@Test
	public void lowMemoryNoticeFollowsFreeRamEveryThreeSecondsAndMainCancelsIt() throws Exception {
		// 150 MB free of 1024 MB is under the 20% limit of 204.8 MB, so creating the screen posts
		// the notice, which opens MainActivity.
		Host.availMem(150 * MB);
		SystemOptimizeActivity screen = Robolectric.buildActivity(SystemOptimizeActivity.class).setup().get();
		SystemOptimizeView view = (SystemOptimizeView) ((ViewGroup) screen.findViewById(R.id.btn_optimize).getParent()).getChildAt(0);
		Notification notice = lowMemoryNotice();
		assertNotNull(notice);
		assertEquals(app().getString(R.string.low_memory), shadowOf(notice).getContentText());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		// Idling 3 s at a time lets the refresh that a draw schedules re-read free RAM; at 300 MB
		// it cancels the notice.
		Host.availMem(300 * MB);
		draw(view);
		Host.waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			return lowMemoryNotice() == null;
		}, 5000);

		// Dropping to 100 MB brings the notice back; starting MainActivity then cancels it.
		Host.availMem(100 * MB);
		draw(view);
		Host.waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			return lowMemoryNotice() != null;
		}, 5000);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(lowMemoryNotice());
	}

	@Test
	public void drawsKeepOneRefreshPendingAndDetachingStopsIt() throws Exception {
		SystemOptimizeActivity screen = Robolectric.buildActivity(SystemOptimizeActivity.class).setup().get();
		SystemOptimizeView view = (SystemOptimizeView) ((ViewGroup) screen.findViewById(R.id.btn_optimize).getParent()).getChildAt(0);
		for (int i = 0; i < 3; i++) {
			draw(view);
		}
		// Lets background reads settle before the count is zeroed, so only reads caused by the 3 s
		// idle are counted.
		Thread.sleep(200);
		ShadowCpuMemoryUtil.reads = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three draws leave one pending refresh, not three, so exactly one read happens.
		assertEquals(1, ShadowCpuMemoryUtil.reads);
		// Once the view is detached from its parent, the refresh scheduled by this draw never
		// reads, so the count stays at 1.
		draw(view);
		((ViewGroup) view.getParent()).removeView(view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, ShadowCpuMemoryUtil.reads);
	}

	@Test
	public void noticeThresholdIsTwentyPercentFrom400MbAndTenPercentBelow() {
		// Each row gives total MB, free MB and whether a notice is expected. At 400 MB the limit
		// is 20%, 80 MB, so 79 triggers it. At 399 MB the limit is 10%, 39.9 MB, so 40 does not
		// trigger it and 39 does.
		long[][] cases = { { 400, 79, 1 }, { 399, 40, 0 }, { 399, 39, 1 } };
		for (long[] c : cases) {
			ShadowCpuMemoryUtil.totalKb = c[0] * 1024;
			Host.availMem(c[1] * MB);
			((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			// Constructing the view alone runs the memory check; notices are cancelled just
			// before, so each case sees only its own result.
			new SystemOptimizeView(app(), null);
			assertEquals(c[0] + " MB total, " + c[1] + " MB free", c[2] == 1, lowMemoryNotice() != null);
		}
	}

	@Test
	public void oneKeyOptimizeKillsUnprotectedProcessesCleansCacheAndCloses() throws Exception {
		// Alpha is unprotected with 3000 bytes of cache; Beta is protected and must survive.
		Host.install("com.example.alpha", "Alpha", false);
		Host.install("com.example.beta", "Beta", false);
		Host.protect("com.example.beta");
		Host.running("com.example.alpha", "com.example.beta");
		Host.cache("com.example.alpha", 3000);
		SystemOptimizeActivity screen = Robolectric.buildActivity(SystemOptimizeActivity.class).setup().get();
		// The button only starts OptimizeProgressActivity, so the test builds that activity itself
		// from the captured intent.
		screen.findViewById(R.id.btn_optimize).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(OptimizeProgressActivity.class.getName(), started.getComponent().getClassName());

		final OptimizeProgressActivity progress = Robolectric.buildActivity(OptimizeProgressActivity.class, started).setup().get();
		final TextView cache = progress.findViewById(R.id.showcache);
		// 3000 bytes of cache are reported as "3.00 kB".
		Host.waitFor(() -> "3.00 kB of cache cleaned".equals(cache.getText().toString()), 3000);
		assertEquals("com.example.alpha", shadowOf(Host.activityManager()).getBackgroundPackage());
		assertEquals("1 processes stopped, 0.00MB freed",
				((TextView) progress.findViewById(R.id.showprocess)).getText().toString());
		// Host.records() must hold exactly the one 3000 figure.
		assertEquals(List.of(3000L), Host.records());

		// The progress screen closes itself; up to 7000 ms is allowed.
		Host.waitFor(progress::isFinishing, 7000);
	}

	@Test
	public void optimizeWithNothingToDoSaysThereIsNoCache() throws Exception {
		// With this app protected and nothing set up to run or cache, there is nothing to kill or
		// clean.
		Host.protect(app().getPackageName());
		OptimizeProgressActivity progress = Robolectric.buildActivity(OptimizeProgressActivity.class).setup().get();
		final TextView cache = progress.findViewById(R.id.showcache);
		Host.waitFor(() -> app().getString(R.string.tv_nocache).equals(cache.getText().toString()), 3000);
		assertEquals("0 processes stopped, 0.00MB freed",
				((TextView) progress.findViewById(R.id.showprocess)).getText().toString());
		assertTrue(Host.records().isEmpty());
		// With nothing cleaned, the screen stays open, unlike the run that cleaned a cache.
		assertFalse(progress.isFinishing());
	}
}
