/*
 * Every helper works on the current Robolectric application, so its effects last for one test
 * only. A package must be installed before cache() is called for it, since cache() reads the
 * package's storageUuid. The database helpers open a DataBaseHelper on each call and close it
 * afterwards, so tests read and write the same tables the app uses.
 */
package com.teltetec.optimize;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.teltetec.optimize.db.DataBaseHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sets up the host's packages, processes, memory and cache for the tests, and waits for the app's threads. */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void install(String pkg, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		// cache() keys its entry by this value, and getcachesizebypkg queries with the same value.
		info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	static void running(String... names) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			// Each name gets pid 900000 plus its position, so the pids are distinct and follow the
			// order given.
			processes.add(new ActivityManager.RunningAppProcessInfo(names[i], 900000 + i, null));
		}
		shadowOf(activityManager()).setProcesses(processes);
	}

	static void availMem(long bytes) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Only availMem is set; the other MemoryInfo fields stay 0.
		memory.availMem = bytes;
		shadowOf(activityManager()).setMemoryInfo(memory);
	}

	static ActivityManager activityManager() {
		return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
	}

	static void cache(String pkg, long bytes) throws Exception {
		StorageStats stats = new StorageStats();
		stats.cacheBytes = bytes;
		// The entry is keyed by volume, package and current user, the same three values that
		// getcachesizebypkg passes to queryStatsForPackage.
		shadowOf((StorageStatsManager) app().getSystemService(Context.STORAGE_STATS_SERVICE)).addStorageStats(
				app().getPackageManager().getApplicationInfo(pkg, 0).storageUuid, pkg, Process.myUserHandle(), stats);
	}

	static DataBaseHelper db() {
		return new DataBaseHelper(app(), DataBaseHelper.DB_NAME, null, DataBaseHelper.VERSION);
	}

	static void protect(String pkg) {
		DataBaseHelper helper = db();
		ContentValues values = new ContentValues();
		values.put("protect", pkg);
		// A row in table_pretect marks this name as protected for MakeDate.
		helper.getWritableDatabase().insert("table_pretect", null, values);
		helper.close();
	}

	/** The saved clean records' sizes, oldest first. */
	static List<Long> records() {
		DataBaseHelper helper = db();
		List<Long> sizes = new ArrayList<>();
		// _id grows with each insert, so ordering by it gives insertion order.
		Cursor cursor = helper.getWritableDatabase().rawQuery("select cleansize from table_cleandata order by _id", null);
		while (cursor.moveToNext()) {
			sizes.add(cursor.getLong(0));
		}
		cursor.close();
		helper.close();
		return sizes;
	}

	/** Runs the main looper until done holds, while the app's own threads work. */
	static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		// The deadline uses nanoTime, which SystemClock.setCurrentTimeMillis in AutoCleanTest
		// doesn't move.
		long end = System.nanoTime() + millis * 1000000;
		while (true) {
			// Idling first runs any messages the app's threads have posted, so done sees their
			// results.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > end) {
				// fail throws, so the loop ends here.
				fail("timed out");
			}
			// The pause gives the app's threads time to work before the next check.
			Thread.sleep(20);
		}
	}
}
