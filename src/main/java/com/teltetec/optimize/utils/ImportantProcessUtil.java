/*
 * Keeps one shared static list of process names that MakeDate skips. initprocess must run before
 * the list is read. Each call clears the list and rebuilds it, so calling it again adds no
 * duplicates, and the launcher and input-method entries follow whatever the system reports at that
 * moment.
 */
package com.teltetec.optimize.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The processes that are never listed or killed: the system's own, the launcher and the current
 * input method.
 */
public class ImportantProcessUtil {

	public static List<String> importantprocess = new ArrayList<String>();

	public static void initprocess(Context context) {
		importantprocess.clear();
		importantprocess.add("system");
		importantprocess.add("com.android.phone");

		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
		// resolveActivity returns null when no home activity matches, and then no launcher entry
		// is added.
		if (launcher != null) {
			importantprocess.add(launcher.activityInfo.packageName);
		}

		String inputmethod = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		if (inputmethod != null) {
			// The setting holds a flattened component name in package/class form; only the package
			// part is kept, to compare against process names.
			importantprocess.add(ComponentName.unflattenFromString(inputmethod).getPackageName());
		}
	}
}
