/*
 * Holds one row of the cache list: icon, label, package name and cache size. The setters do no
 * checks, so a field never set stays null or 0.
 */
package com.teltetec.optimize.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed app that holds cache; the size is in bytes.
 */
public class AppCacheBean {

	private Drawable icon;
	private String name;
	/**
	 * In bytes; the cache screen shows 2000 as 2.00 kB.
	 */
	private long cachesize;
	private String packagename;

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCachesize() {
		return cachesize;
	}

	public void setCachesize(long cachesize) {
		this.cachesize = cachesize;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}
}
