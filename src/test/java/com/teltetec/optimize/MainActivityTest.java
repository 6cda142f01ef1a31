/*
 * Launches MainActivity through the manifest's launcher intent and checks its three tabs, the
 * options menu and the double-back exit. Each tab's content intent is built into its own activity,
 * which proves the intent resolves to a screen that sets up and holds its key view. Tab title
 * colours are checked as the current tab changes: the current tab's title is #07a3d6 and the
 * others are white.
 */
package com.teltetec.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Robolectric reads the app's manifest and resources, so the launcher query in launch() sees the
 * real manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the app the way the launcher does: through the manifest's MAIN/LAUNCHER intent. */
	private MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.teltetec.optimize");
		List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication()
				.getPackageManager().queryIntentActivities(launcher, 0);
		// Exactly one launcher activity must match, and it must be MainActivity.
		assertEquals(1, found.size());
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
		// The component is set explicitly, so the built activity gets the same intent the launcher
		// would send.
		return Robolectric.buildActivity(MainActivity.class, launcher.setClassName(
				found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)).setup().get();
	}

	private ShadowTabSpec spec(ShadowTabHost tabs, String tag) {
		return shadowOf(tabs.getSpecByTag(tag));
	}

	private TextView title(ShadowTabHost tabs, String tag) {
		// Each indicator is a custom view holding tab_icon and tab_title, so the title is found by
		// id.
		return (TextView) spec(tabs, tag).getIndicatorAsView().findViewById(R.id.tab_title);
	}

	@Test
	public void tabsStartTheirActivitiesAndTheChosenTitleIsBlue() {
		MainActivity main = launch();
		TabHost tabHost = main.getTabHost();
		ShadowTabHost tabs = shadowOf(tabHost);
		// The four arrays line up by index: tag, activity, title string, and a view that screen's
		// layout must hold.
		String[] tags = { "main", "process", "cache" };
		Class<?>[] screens = { SystemOptimizeActivity.class, ProcessManagerActivity.class, CacheManagerActivity.class };
		int[] titles = { R.string.systemoptimize, R.string.processmanager, R.string.cachemanager };
		int[] views = { R.id.btn_optimize, R.id.listinfo, R.id.cache_list };
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			View indicator = spec(tabs, tags[i]).getIndicatorAsView();
			// The tab icon is set as a background, so that is what is checked.
			assertNotNull(indicator.findViewById(R.id.tab_icon).getBackground());
			assertEquals(main.getString(titles[i]), title(tabs, tags[i]).getText().toString());
			shown.append(title(tabs, tags[i]).getText()).append(i < 2 ? " | " : "");
			Intent content = spec(tabs, tags[i]).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
			// Building each screen from its content intent makes a broken layout or a missing view
			// fail here.
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], content).setup().get();
			assertNotNull(screen.findViewById(views[i]));
		}
		// Prints the titles so they can be read in the test log.
		System.out.println("MainActivity tabs: " + shown);

		// The main tab is the current one on launch.
		assertEquals(Color.parseColor("#07a3d6"), title(tabs, "main").getCurrentTextColor());
		assertEquals(Color.WHITE, title(tabs, "process").getCurrentTextColor());
		// Changing the current tab must repaint all three titles.
		tabHost.setCurrentTabByTag("cache");
		assertEquals(Color.parseColor("#07a3d6"), title(tabs, "cache").getCurrentTextColor());
		assertEquals(Color.WHITE, title(tabs, "main").getCurrentTextColor());
		assertEquals(Color.WHITE, title(tabs, "process").getCurrentTextColor());
		tabHost.setCurrentTabByTag("process");
		assertEquals(Color.parseColor("#07a3d6"), title(tabs, "process").getCurrentTextColor());
		assertEquals(Color.WHITE, title(tabs, "cache").getCurrentTextColor());
	}

	@Test
	public void optionsMenuRatesOpensTheWebLinkAndSettings() {
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.score);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate item opens the store page for this package.
		assertEquals(Uri.parse("market://details?id=com.teltetec.optimize"), rate.getData());

		shadowOf(main).clickMenuItem(R.id.more);
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		// Only the scheme is checked, so the link's address can change without breaking the test.
		assertEquals("http", more.getData().getScheme());

		shadowOf(main).clickMenuItem(R.id.set);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceQuits() {
		MainActivity main = launch();
		// quit_flag is static and outlives a single test, so it is reset before the first press.
		MainActivity.quit_flag = true;
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first press only shows the hint and keeps the activity.
		assertEquals(main.getString(R.string.touchagain), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second press finishes the activity.
		assertTrue(main.isFinishing());
	}
}
