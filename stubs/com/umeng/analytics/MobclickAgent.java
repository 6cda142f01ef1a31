// Stand-in for the Umeng analytics SDK, an outside service this build cannot reach. It records and
// sends nothing; it only lets the activities' session calls run.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
