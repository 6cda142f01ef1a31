package com.teltetec.optimize;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps AutoCleanReceiver registered for the minute tick while it runs; the tick is only delivered
 * to receivers registered in code.
 */
public class AutoCleanService extends Service {

	private AutoCleanReceiver autocleanReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		autocleanReceiver = new AutoCleanReceiver();
		registerReceiver(autocleanReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(autocleanReceiver);
		super.onDestroy();
	}
}
