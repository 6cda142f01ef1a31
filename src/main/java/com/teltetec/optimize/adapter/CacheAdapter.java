/*
 * Feeds a list view with one row per AppCacheBean, showing its icon, its name and its cache size
 * as readable text, and can add up the sizes of all entries. The adapter keeps the caller's list
 * rather than a copy of its own, so counts, rows and totals come from that list's contents at the
 * time of each call.
 */
package com.teltetec.optimize.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.optimize.R;
import com.teltetec.optimize.bean.AppCacheBean;

import java.util.List;

public class CacheAdapter extends BaseAdapter {

	private List<AppCacheBean> cacheinfolist;
	/**
	 * Last item bound in getView; it serves only as a scratch variable during binding.
	 */
	private AppCacheBean cacheinfo;

	private LayoutInflater layoutinflater;

	private Context con;

	public CacheAdapter(Context context, List<AppCacheBean> cacheinfolist) {
		con = context;
		this.cacheinfolist = cacheinfolist;
		this.layoutinflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return cacheinfolist.size();
	}

	/**
	 * 获取所有缓存总大小
	 */
	public long getTotalCacheSize() {
		// Adds getCachesize over every entry in a long accumulator; an empty list gives 0.
		long cachesize = 0L;
		int count = cacheinfolist.size();
		for (int i = 0; i < count; i++) {
			AppCacheBean infos = cacheinfolist.get(i);
			cachesize += infos.getCachesize();
		}
		return cachesize;
	}

	@Override
	public AppCacheBean getItem(int position) {
		return cacheinfolist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// New rows are inflated and their three views cached in a ViewHolder tag; recycled rows
		// take the holder from the tag, skipping findViewById on each bind.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutinflater.inflate(R.layout.cachemanager_item,
					null);
			viewHolder.app_icon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			viewHolder.app_name = (TextView) convertView
					.findViewById(R.id.app_name);
			viewHolder.app_cache_size = (TextView) convertView
					.findViewById(R.id.app_cache_size);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		cacheinfo = getItem(position);
		viewHolder.app_icon.setImageDrawable(cacheinfo.getIcon());
		viewHolder.app_name.setText(cacheinfo.getName());
		// The cache_size resource is used as a format string, filled with the size that
		// Formatter.formatFileSize turns into a readable unit for the context's locale.
		String cachestring = con.getResources().getString(R.string.cache_size);
		viewHolder.app_cache_size.setText(String.format(
				cachestring,
				Formatter.formatFileSize(con, cacheinfo.getCachesize())));

		return convertView;
	}

	public final class ViewHolder {
		ImageView app_icon;
		TextView app_name;
		TextView app_cache_size;

	}

}
