package com.teltetec.optimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads app icons by package name off the UI thread and keeps each one once loaded.
 */
public class AsyncImageLoader {

	private Map<String, Drawable> imageCache = new ConcurrentHashMap<String, Drawable>();
	private PackageManager packagemanager;

	public AsyncImageLoader(Context context) {
		packagemanager = context.getPackageManager();
	}

	/**
	 * Returns the icon already loaded for the package; else returns null and hands the icon to the
	 * callback on the UI thread once it is loaded.
	 */
	public Drawable loadDrawable(final String packageName, final ImageCallback imageCallback) {
		Drawable drawable = imageCache.get(packageName);
		if (drawable != null) {
			return drawable;
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, packageName);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable icon;
				try {
					icon = packagemanager.getApplicationIcon(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					// A process that is not a package keeps the default icon.
					icon = packagemanager.getDefaultActivityIcon();
				}
				imageCache.put(packageName, icon);
				handler.sendMessage(handler.obtainMessage(0, icon));
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
