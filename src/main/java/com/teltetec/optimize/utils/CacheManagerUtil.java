package com.teltetec.optimize.utils;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.teltetec.optimize.db.DataBaseHelper;

import java.lang.reflect.Method;

/**
 * App cache sizes as the system reports them, the system's cache clean, and the clean records.
 */
public class CacheManagerUtil {

	/**
	 * The app's cache in bytes, 0 where the system reports none.
	 */
	public long getcachesizebypkg(Context context, String pkg) {
		StorageStatsManager storagestats = (StorageStatsManager) context
				.getSystemService(Context.STORAGE_STATS_SERVICE);
		try {
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(pkg, 0);
			StorageStats stats = storagestats.queryStatsForPackage(appinfo.storageUuid, pkg,
					Process.myUserHandle());
			return stats.getCacheBytes();
		} catch (Exception e) {
			// Unknown package, storage not readable, or no usage access granted.
			return 0;
		}
	}

	/**
	 * The cache of all installed apps together, in bytes.
	 */
	public long gettotalcachesize(Context context) {
		long total = 0;
		for (ApplicationInfo appinfo : context.getPackageManager().getInstalledApplications(0)) {
			total += getcachesizebypkg(context, appinfo.packageName);
		}
		return total;
	}

	/**
	 * Asks the system to clear every app's cache, without waiting for its answer.
	 */
	public void cleanallappcache(Context context) {
		PackageManager packagemanager = context.getPackageManager();
		try {
			Method method = packagemanager.getClass().getMethod("freeStorageAndNotify", long.class,
					Class.forName("android.content.pm.IPackageDataObserver"));
			method.invoke(packagemanager, Long.MAX_VALUE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves one clean record of size bytes, dated now.
	 */
	public static void autoSaveData(Context context, long size) {
		DataBaseHelper dbHelper = new DataBaseHelper(context, DataBaseHelper.DB_NAME, null, DataBaseHelper.VERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("cleansize", size);
		values.put("cleandate", System.currentTimeMillis());
		db.insert(dbHelper.TB_CLEANDATA, null, values);
		dbHelper.close();
	}
}
