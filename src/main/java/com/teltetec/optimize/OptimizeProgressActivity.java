/*
 * Runs a one-shot optimize pass: it kills the checked, unprotected processes and clears app caches
 * while showing progress, then closes itself. onStart collects the kill list and the total cache
 * size, records available memory, and schedules two tasks. One repeats every 100 ms; the other
 * fires once at 5000 ms and finishes the activity. The repeating task runs on the timer thread
 * through three stages (killing, cache cleaning, reporting) and posts codes 1, 2 and 3 to a
 * handler that updates the views on the main thread. Counters and names pass between the two
 * threads through plain fields.
 */
package com.teltetec.optimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltetec.optimize.bean.ProcessBean;
import com.teltetec.optimize.utils.CacheManagerUtil;
import com.teltetec.optimize.utils.ImportantProcessUtil;
import com.teltetec.optimize.utils.MakeDate;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OptimizeProgressActivity extends Activity {
	
	private TextView tv_process;
	private TextView tv_cache;
	private ProgressBar processBar;
	private ProgressBar cacheBar;
	private ImageView iv_cache;
	private PackageManager packagemanager;
	private List<ApplicationInfo> allAppList;
	private ActivityManager activityManager;
	private ProcessManagerActivity processManager;
	private ApplicationInfo appinfo;
	private DecimalFormat decimalformat = new DecimalFormat("0.00");
	private List<ProcessBean> processlist = new ArrayList<ProcessBean>();
	private List<ProcessBean> killlist = new ArrayList<ProcessBean>();
	private static ActivityManager.MemoryInfo memory;
	private CacheManagerUtil cachemanagerUtil;
	private int appCacheCount;
	private long appCacheSize;
	private List<String> cacheAppNamelist;
	private Timer timer;
	private String processName;
	private String appName;
	private long beforeMem;
	private long afterMem;
	private Timer finishTimer;
	private int killnum;

	/**
	 * Fires once, 5 seconds after onStart, and ends the screen whatever stage the repeating task
	 * has reached.
	 */
	private TimerTask finishTimerTask = new TimerTask() {
		
		@Override
		public void run() {
			finishTimer.cancel();	
			OptimizeProgressActivity.this.finish();
		}
	};

	private TimerTask optimizeTimerTask = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			
			// Re-read on each tick: once the cache stage has emptied the list, it reads 0, which
			// steers the next tick to stage 3.
			appCacheCount = cacheAppNamelist.size();//获得软件占用缓存的个数

			// Stage 1 kills every queued process in a single tick, leaving processName as the last
			// one killed. It then clears the list so the next tick moves on.
			if (killlist.size() != 0) {
	
				for (ProcessBean p : killlist) {	
					// killnum is the count the handler later reports as processes stopped.
					killnum++;
					processName = p.getApplicationname();
					processManager.killwithoutrefresh(p.getProcessname(), activityManager);
				}

				message.what = 1;
				handler.sendMessage(message);
				killlist.clear();
				
			} else if (killlist.size() == 0 && appCacheCount != 0) {
				// Only the last label in the list survives in appName, which code 2 displays. The
				// list is then emptied so this stage runs only once.
				if (appCacheCount != 0) {
					for (String packagename : cacheAppNamelist) {
						appName = packagename;
					}
					cacheAppNamelist.clear();
				}
				// The total measured in onStart is saved before cleaning starts.
				CacheManagerUtil.autoSaveData(OptimizeProgressActivity.this, appCacheSize);
				cachemanagerUtil.cleanallappcache(OptimizeProgressActivity.this);
				message.what = 2;
				handler.sendMessage(message);
			} else if (killlist.size() == 0 && appCacheCount == 0) {
				// Stage 3: nothing is left to kill or clean, so only the final summary is
				// requested.
				message.what = 3;
				handler.sendMessage(message);
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.optimizeprogress);

		tv_process = (TextView) findViewById(R.id.showprocess);
		iv_cache = (ImageView) findViewById(R.id.cacheicon);
		iv_cache.setVisibility(View.GONE);
		tv_cache = (TextView) findViewById(R.id.showcache);
		tv_cache.setVisibility(View.GONE);
		processBar = (ProgressBar) findViewById(R.id.processBar);
		cacheBar = (ProgressBar) findViewById(R.id.cacheBar);
		cacheBar.setVisibility(View.GONE);

		// Runs in onCreate, before onStart reads each process's protect flag.
		ImportantProcessUtil.initprocess(this);// 初始化永不杀死进程名单

		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		processManager = new ProcessManagerActivity();
	}

	@Override
	protected void onStart() {
		
		processlist = (new MakeDate(this)).getprocesslist(); 
		for (ProcessBean process : processlist) {
			// Only processes that are both checked and not protected are queued for killing.
			if (process.getIschecked() == true && process.getProtect() == false) {
				killlist.add(process);
			}
		}

		memory = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memory);

		// Free memory before any kill; this is the baseline the handler subtracts from.
		beforeMem = memory.availMem;

		packagemanager = getPackageManager();
		cachemanagerUtil = new CacheManagerUtil();
		allAppList = packagemanager.getInstalledApplications(0);
		cacheAppNamelist = new ArrayList<String>();
		appCacheSize = 0;
		// Sums cache sizes over every installed app and records the label of each app with a
		// non-zero cache. For example, caches of 2 MB, 0 and 3 MB give a 5 MB total and two
		// labels.
		for (int i = 0; i < allAppList.size(); i++) {
			appinfo = allAppList.get(i);
			long appcachesize = cachemanagerUtil.getcachesizebypkg(this, appinfo.packageName);
			if (appcachesize > 0) {
				cacheAppNamelist.add(appinfo.loadLabel(packagemanager)
						.toString());
			}
			appCacheSize += appcachesize;
		}
		// The null checks stop a second onStart, e.g. after returning to the screen, from
		// scheduling the tasks again; a TimerTask can be scheduled only once.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(optimizeTimerTask, 0, 100);// 间隔100ms刷新一次
		}
		if (finishTimer == null) {
			finishTimer = new Timer();
			finishTimer.schedule(finishTimerTask, 5000);
		}
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Created on the main thread as a field initializer, so messages from the timer thread are
	 * handled there, where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:			
				String process = getResources().getString(R.string.stopprocess) + ": " + processName;
				tv_process.setText(process);
				break;
				
			case 2:
				
				memory = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memory);
				afterMem = memory.availMem;
				
				double d;
				
				if (killnum > 0) {
					// Memory freed in MB, e.g. 52428800 more available bytes gives 50.00. It is 0
					// when nothing was killed.
					d = (afterMem - beforeMem) / (1024.0 * 1024.0);
				} else {
					d = 0;
				}
				
				String str_processkill = String.format(getResources().getString(R.string.sum_kill), killnum + "", decimalformat.format(d) + "MB");
				tv_process.setText(str_processkill);
				processBar.setVisibility(View.GONE);
				cacheBar.setVisibility(View.VISIBLE);
				iv_cache.setVisibility(View.VISIBLE);
				tv_cache.setVisibility(View.VISIBLE);
				tv_cache.setText(getResources().getString(R.string.cleaning) + appName);
				// Shows a fixed share rather than a running total: with 4 apps cached it is 100 /
				// 5 = 20.
				cacheBar.setProgress(100 / (appCacheCount + 1));
				break;
				
			case 3:
				
				memory = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memory);
				afterMem = memory.availMem;
				double e;
				
				// A drop in free memory is shown as 0.00 MB instead of a negative amount.
				if (((afterMem - beforeMem) / (1024.0 * 1024.0)) > 0) {
					e = (afterMem - beforeMem) / (1024.0 * 1024.0);
				} else {
					e = 0;
				}

				String str_processkill_m = String.format(getResources().getString(R.string.sum_kill), killnum + "", decimalformat.format(e) + "MB");
				tv_process.setText(str_processkill_m);
				
				String str_cacheclean = "";
				// Formatter turns the byte total into a readable size, e.g. 5242880 bytes as about
				// 5 MB. With no cache at all, a fixed message is shown instead.
				if (appCacheSize > 0) {
					str_cacheclean = String.format(getResources().getString(R.string.totalclearcache),
							Formatter.formatFileSize(OptimizeProgressActivity.this, appCacheSize));
				} else {
					str_cacheclean = getResources().getString(R.string.tv_nocache);
				}
				
				processBar.setVisibility(View.GONE);
				iv_cache.setVisibility(View.VISIBLE);
				tv_cache.setVisibility(View.VISIBLE);
				tv_cache.setText(str_cacheclean);
				cacheBar.setVisibility(View.GONE);
				// Stops the ticks that would keep posting 3; finishTimer still closes the screen.
				timer.cancel();
				break;
				
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

}
