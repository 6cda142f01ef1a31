/*
 * Shows a numbered history of clean runs, one row per CleanDataBean with the amount cleaned and
 * its date text. Rows are recycled through a ViewHolder, and the label layout depends on the
 * device language read once when the adapter is built.
 */
package com.teltetec.optimize.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetec.optimize.R;
import com.teltetec.optimize.bean.CleanDataBean;

import java.util.List;

public class CleanDataAdapter extends BaseAdapter {

	private List<CleanDataBean> cleandatalist;

	private Context context;
	private LayoutInflater layoutinflater;
	private String language;

	public CleanDataAdapter(Context context, List<CleanDataBean> cleandatalist) {
		// Read only here, so a language change while the adapter exists shows only in a newly
		// built adapter.
		language = context.getResources().getConfiguration().locale
				.getLanguage();
		this.cleandatalist = cleandatalist;
		this.context = context;
		this.layoutinflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return cleandatalist.size();
	}

	@Override
	public Object getItem(int position) {
		return cleandatalist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutinflater
					.inflate(R.layout.clean_data_items, null);
			viewHolder.tv_cleansize = (TextView) convertView
					.findViewById(R.id.tv_cleansize);
			viewHolder.tv_cleandata = (TextView) convertView
					.findViewById(R.id.tv_cleandata);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		CleanDataBean data = cleandatalist.get(position);

		// English puts a space between the label and the size; other languages join them directly.
		// Position 0 starts with "1. ", so numbering is 1-based.
		if (language.equals("en")) {

			viewHolder.tv_cleansize.setText((position + 1)
					+ ". "
					+ context.getResources().getString(R.string.totalclean)
					+ " " + data.getCleansize());
		} else {

			viewHolder.tv_cleansize.setText((position + 1)
					+ ". "
					+ context.getResources().getString(R.string.totalclean)
					+ data.getCleansize());
		}

		// The date is shown as the bean returns it, with no formatting here.
		viewHolder.tv_cleandata.setText(data.getCleandate());

		return convertView;
	}

	public final class ViewHolder {
		TextView tv_cleansize;
		TextView tv_cleandata;

	}

}
