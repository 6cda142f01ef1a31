/*
 * Walks the running processes from ActivityManager once and turns each kept one into a
 * ProcessBean. The label comes from PackageManager, the protected flag from table_pretect, memory
 * from /proc/<pid>/status and CPU from CpuMemoryUtil. It relies on
 * ImportantProcessUtil.initprocess having filled the skip list first. One database connection
 * serves the whole walk and is closed at its end.
 */
package com.teltetec.optimize.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltetec.optimize.bean.ProcessBean;
import com.teltetec.optimize.db.DataBaseHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the process list: the running processes less the important ones, and less system apps
 * unless the "show system process" setting is on.
 */
public class MakeDate {

	private Context context;
	private ActivityManager am;
	private PackageManager pm;
	/**
	 * Two fixed decimals, so a CPU value of 1.25 prints as "1.25".
	 */
	private DecimalFormat decimalformat = new DecimalFormat("0.00");

	public MakeDate(Context context) {
		this.context = context;
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		pm = context.getPackageManager();
	}

	public List<ProcessBean> getprocesslist() {
		List<ProcessBean> processlist = new ArrayList<ProcessBean>();
		// Read on each call, so a changed setting takes effect the next time the list is built.
		boolean showsystem = new PreferenceUtil(context).getshowsystem();
		CpuMemoryUtil cpumemoryUtil = new CpuMemoryUtil();
		DataBaseHelper dbHelper = new DataBaseHelper(context, DataBaseHelper.DB_NAME, null, DataBaseHelper.VERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
			if (ImportantProcessUtil.importantprocess.contains(info.processName)) {
				continue;
			}
			String applicationname = info.processName;
			try {
				// The process name is looked up as a package name, which works only where a
				// process bears its package's name; other processes land in the catch and keep the
				// raw name as label.
				ApplicationInfo appinfo = pm.getApplicationInfo(info.processName, 0);
				// System apps are dropped only when that lookup succeeds; a system process whose
				// name is not a package still shows.
				if (!showsystem && (appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					continue;
				}
				applicationname = appinfo.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Not a package: the process name stands for its label.
			}
			ProcessBean process = new ProcessBean();
			process.setProcessname(info.processName);
			process.setApplicationname(applicationname);
			Cursor cursor = db.rawQuery("select * from table_pretect where protect=?",
					new String[] { info.processName });
			// Any matching row marks the process protected; duplicate rows change nothing.
			process.setProtect(cursor.getCount() > 0);
			cursor.close();
			process.setIschecked(!process.getProtect());
			// VmRSS is given in KB, so the line "VmRSS:  20480 kB" gives 20480.
			process.setMemory(CpuMemoryUtil.readkb("/proc/" + info.pid + "/status", "VmRSS:"));
			// getProcessCpu returns hundredths of a percent, so 125 divided by 100f gives 1.25 and
			// the text "1.25%".
			process.setCpupercent(decimalformat.format(cpumemoryUtil.getProcessCpu(info.pid) / 100f) + "%");
			processlist.add(process);
		}
		dbHelper.close();
		return processlist;
	}
}
