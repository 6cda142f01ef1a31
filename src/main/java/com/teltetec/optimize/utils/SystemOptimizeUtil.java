package com.teltetec.optimize.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import com.teltetec.optimize.R;

/**
 * Storage figures for the system overview, and the notifications the app posts.
 */
public class SystemOptimizeUtil {

	/**
	 * {total, available} bytes of the external storage, 0s when none is mounted.
	 */
	public long[] getSDCardMemory() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return new long[2];
		}
		return getmemory(Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * {total, available} bytes of the data partition.
	 */
	public long[] getRomMemory() {
		return getmemory(Environment.getDataDirectory().getPath());
	}

	private long[] getmemory(String path) {
		StatFs statfs = new StatFs(path);
		return new long[] { statfs.getTotalBytes(), statfs.getAvailableBytes() };
	}

	/**
	 * Posts a notification under id that opens intent when tapped.
	 */
	public void showNotification(Context context, NotificationManager notificationManager, Intent intent,
			String ticker, String title, String text, int id, int icon) {
		String channel = context.getPackageName();
		notificationManager.createNotificationChannel(
				new NotificationChannel(channel, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, channel)
				.setSmallIcon(icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE))
				.build();
		notificationManager.notify(id, notification);
	}
}
