/*
 * Lists installed apps that hold cache and clears all of them on request. Each onStart and each
 * refresh tap empties the list and runs AppCacheScanTask, which asks CacheManagerUtil for each
 * package's cache size, adds rows on the UI thread and reports every scanned label as progress;
 * its onPostExecute enables the buttons and shows the count and total. A one-key tap runs
 * AppCacheCleanTask, which measures the total, clears all caches, records the size with
 * autoSaveData, then empties the list and shows the elapsed time. cleancachetime links the two
 * tasks by hiding scan rows for five minutes after a clean. A long press opens the system details
 * screen for that app.
 */
package com.teltetec.optimize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.optimize.adapter.CacheAdapter;
import com.teltetec.optimize.bean.AppCacheBean;
import com.teltetec.optimize.utils.CacheManagerUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CacheManagerActivity extends Activity implements  View.OnClickListener,AdapterView.OnItemLongClickListener
{
		
	private ImageView iv_refresh,btn_cleandata;
	private TextView tv_nocache,tv_havecache;
	private Button btn_onekey;
	private ListView lv_cachelist;
	private List<AppCacheBean> cacheinfolist;
	/**
	 * 已安装应用的所有信息
	 */
	private List<ApplicationInfo> allAppList;
	private ApplicationInfo appinfo;
	private CacheManagerUtil cachemanagerUtil;
	private long appcachesize;
	private PackageManager packagemanager; 
	private AppCacheBean appCacheInfo;
	private CacheAdapter cacheAdapter;
	
	private LinearLayout adLayout;
	
	/**
	 * Holds the clean's start timestamp until AppCacheCleanTask finishes, then the elapsed
	 * milliseconds.
	 */
	private long takeTime = 100L;//保存清理所用的时间时长
    /**
     * Time of the last finished clean; 0 means no rows are hidden, because the current time minus
     * 0 always exceeds five minutes.
     */
    private long cleancachetime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SystemOptimizeActivity.quit_flag = true;
		MainActivity.quit_flag=true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cachemanager);
		addViews();
		addListeners();
		adLayout = (LinearLayout)findViewById(R.id.adlayout);
	}
	
	
	/**
	 * 初始化activity的view
	 */
	private void addViews()
	{
		tv_nocache = (TextView)findViewById(R.id.no_cache);
		tv_havecache = (TextView)findViewById(R.id.have_cache);
		iv_refresh = (ImageView)findViewById(R.id.re_fresh);
		// Refresh and one-key stay disabled until a scan's onPostExecute enables them, so neither
		// can start while a scan is running.
		iv_refresh.setEnabled(false);
		btn_onekey = (Button)findViewById(R.id.one_key);
		btn_onekey.setEnabled(false);
		btn_cleandata = (ImageView)findViewById(R.id.clean_data);
		lv_cachelist = (ListView)findViewById(R.id.cache_list);
		cacheinfolist = new ArrayList<AppCacheBean>();  
		// The adapter wraps cacheinfolist; it is only attached to the ListView in
		// AppCacheScanTask.onProgressUpdate.
		cacheAdapter = new CacheAdapter(this, cacheinfolist);
	    
	}
	
	/**
	 * 添加各种监听器
	 */
	private void addListeners()
	{
		iv_refresh.setOnClickListener(this);
		btn_onekey.setOnClickListener(this);
		btn_cleandata.setOnClickListener(this);
		lv_cachelist.setOnItemLongClickListener(this);
	}
	
	@Override
	protected void onStart()
	{
		packagemanager = getPackageManager();
		// Emptied before every scan because each scan re-adds every app that has cache, which
		// would otherwise duplicate rows.
		cacheinfolist.clear();//扫描之前把所有东西清空
		cacheAdapter.notifyDataSetChanged();
		AppCacheScanTask Cachetask = new AppCacheScanTask();
		// The Integer[][] argument is not read by doInBackground.
		Cachetask.execute(new Integer[][]{{0}});
		super.onStart();
	}


	@Override
	public void onClick(View v) 
	{
		if(v.getId()==R.id.re_fresh)//如果点击的为刷新button
		{
			cacheinfolist.clear();//扫描之前把所有东西清空
			cacheAdapter.notifyDataSetChanged();
			AppCacheScanTask Cachetask = new AppCacheScanTask();
			Cachetask.execute(new Integer[][]{{0}});
		}
		if(v.getId() == R.id.one_key)//如果点击button为一键清理
		{
			AppCacheCleanTask Cachecleantask = new AppCacheCleanTask();
			Cachecleantask.execute(new Integer[][]{{0}});
			// Recorded after execute returns but before onPostExecute can run on this UI thread,
			// so the elapsed time subtracts the right start.
			takeTime = System.currentTimeMillis();
		}
		if(v.getId() == R.id.clean_data)
		{
			startActivity(new Intent(CacheManagerActivity.this,CleanDataActivity.class));
		}
	}
	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) 
	{
		appCacheInfo = cacheAdapter.getItem(position);
		showInstalledAppDetails(this, appCacheInfo.getPackagename());
		// Returning false leaves the event unconsumed.
		return false;
	}
	
	
	/**
	 * 调用系统InstalledAppDetails界面显示已安装应用程序的详细信息
	 * @param context 上下文
	 * @param packageName 应用程序的包名
	 */
	private void showInstalledAppDetails(Context context, String packageName) 
	{  
	   Intent intent = new Intent();  
	   final int apiLevel = Build.VERSION.SDK_INT;  
	   // API 9 and above use the public settings action with a package: URI; older levels target
	   // the Settings app's details activity, passing the package under the extra key "pkg" on API
	   // 8 or "com.android.settings.ApplicationPkgName" below that.
	   if (apiLevel >= 9) {
	     // 2.3（ApiLevel 9）以上，使用SDK提供的接口    
	     Uri uri = Uri.fromParts("package", packageName, null);  
	     intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  
	     intent.setData(uri); 
	   } else {
		     // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
		     String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");  
		     intent.setAction(Intent.ACTION_VIEW);  
		     intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");  
		     intent.putExtra(appPkgName, packageName); 
		   }  
		     context.startActivity(intent);		
		}


	/**
	 * 扫描设备安装程序的异步任务
	 * 把扫描到的有缓存的程序存储到一个集合中交给CacheAdapter
	 *
	 */
	class AppCacheScanTask extends AsyncTask<Integer[],String,List<AppCacheBean>>
	{
		@Override
		protected List<AppCacheBean> doInBackground(Integer[]... params) 
		{
     		// Flag 0 requests every installed application without extra metadata.
     		allAppList = packagemanager.getInstalledApplications(0);
			for(int i = 0,n = allAppList.size();i < n;i++)
			{
					appinfo = allAppList.get(i);
					cachemanagerUtil = new CacheManagerUtil();
					// Only packages whose reported cache is above zero get a row.
					appcachesize = cachemanagerUtil.getcachesizebypkg(CacheManagerActivity.this,appinfo.packageName);//得到每个app 的cache大小
					if(appcachesize > 0)
					{
							appCacheInfo = new AppCacheBean();
							if(appinfo.loadIcon(packagemanager).equals(null))
							{
								appCacheInfo.setIcon(packagemanager.getDefaultActivityIcon());
							}
							else
							{
								appCacheInfo.setIcon(appinfo.loadIcon(packagemanager));
							}
	                        appCacheInfo.setName(appinfo.loadLabel(packagemanager).toString());
	                        appCacheInfo.setCachesize(appcachesize);
	                        // The row is shown only if more than 300000 ms have passed since
	                        // cleancachetime, e.g. a refresh two minutes after a clean adds
	                        // nothing, while onResume's reset to 0 lets later scans show
	                        // everything.
	                        appCacheInfo.setPackagename(appinfo.packageName);
	                        //如果本次扫描时间距离上次清理缓存的时间在5min后才会显示上次清理时间看过的程序
				            if(System.currentTimeMillis() - cleancachetime > 5*60*1000)
				            {
				            	// The list view is bound to this list, so rows are added on the UI thread.
				            	final AppCacheBean found = appCacheInfo;
				            	runOnUiThread(new Runnable() {
				            		public void run() {
				            			cacheinfolist.add(found);
				            			cacheAdapter.notifyDataSetChanged();
				            		}
				            	});
				            }
					}
					
					// Published for every app, with or without cache, so the status line names
					// each package as it is scanned.
					publishProgress(appinfo.loadLabel(packagemanager).toString());
			}
			return cacheinfolist;
			
		}

		@Override
		protected void onPostExecute(List<AppCacheBean> result) 
		{
			iv_refresh.setEnabled(true);
			btn_onekey.setEnabled(true);
			// An empty result disables one-key again and shows the no-cache texts instead of the
			// count.
			if(result.size()>0)
			{
				tv_nocache.setVisibility(View.GONE);
				tv_havecache.setVisibility(View.VISIBLE);
				String havecache = getResources().getString(R.string.tv_havecache);
				// The total comes from the adapter's rows rather than being summed here.
				String totalcachesize  = Formatter.formatFileSize(CacheManagerActivity.this,cacheAdapter.getTotalCacheSize());
				tv_havecache.setText(String.format(havecache, cacheAdapter.getCount(),totalcachesize));
			}
			else
			{
					btn_onekey.setEnabled(false);
					tv_havecache.setVisibility(View.VISIBLE);
					tv_havecache.setText(R.string.tv_nocache);
					tv_nocache.setVisibility(View.VISIBLE);
					tv_nocache.setText(Html.fromHtml(getResources().getString(R.string.goodhabit)));
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... values) 
		{
			tv_havecache.setVisibility(View.VISIBLE);
			String scanning = getResources().getString(R.string.scanning);
			tv_havecache.setText(scanning+values[0]);
			lv_cachelist.setVisibility(View.VISIBLE);
			// Rebinding on each update makes the list visible as soon as scanning reports its
			// first app.
			lv_cachelist.setAdapter(cacheAdapter);
			super.onProgressUpdate(values);
		}
		
	}
	
//*********************************************************************************//
//********************管理软件Cache清理的异步任务**********************************//
//*********************************************************************************//	
	class AppCacheCleanTask extends AsyncTask<Integer[],String,String>
	{
		private long cachesize = 0;
				
		@Override
		protected String doInBackground(Integer[]... params) 
		{	
			cachemanagerUtil = new CacheManagerUtil();
			// This loop only reports names as progress; the clearing itself is the single
			// cleanallappcache call below.
			for(int i=0;i<cacheinfolist.size();i++)
			{	
				    String appName = cacheinfolist.get(i).getName();
				    publishProgress(appName);
			}
			// Measured across all apps before clearing, so the saved and displayed amount is what
			// existed before the clean.
			cachesize = cachemanagerUtil.gettotalcachesize(CacheManagerActivity.this);
			String totalclearcache = getResources().getString(R.string.totalclearcache);
			cachemanagerUtil.cleanallappcache(CacheManagerActivity.this);
			//存储已清理的缓存数据
			CacheManagerUtil.autoSaveData(CacheManagerActivity.this, cachesize);
			// onPostExecute reloads the same resource and fills in the size itself.
			return totalclearcache;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			cacheinfolist.clear();//清空list中的元素
			cacheAdapter.notifyDataSetChanged();
			String clearend = getResources().getString(R.string.clearend);
			tv_havecache.setVisibility(View.VISIBLE);
			takeTime =  System.currentTimeMillis() - takeTime;
			// Short cleans are raised to 100 ms so the display is never below "0.1 s"; e.g. 40 ms
			// shows "0.1 s" and 2500 ms shows "2.5 s".
			if(takeTime < 100)
			{
				takeTime = 100;
			}
			tv_havecache.setText(clearend+takeTime/1000f+" s");
			tv_nocache.setVisibility(View.VISIBLE);
			String totalclearcache = getResources().getString(R.string.totalclearcache);
			String cleancachesize = Formatter.formatFileSize(CacheManagerActivity.this, cachesize);
			totalclearcache = String.format(totalclearcache,cleancachesize);
			tv_nocache.setText(totalclearcache);
		    // Starts the five-minute window in which later scans hide their rows.
		    cleancachetime = System.currentTimeMillis();
			
		}

		
		
		@Override
		protected void onProgressUpdate(String... values) 
		{
			tv_havecache.setVisibility(View.VISIBLE);
			String cleaning = getResources().getString(R.string.cleaning);
			tv_havecache.setText(cleaning+values[0]);
			super.onProgressUpdate(values);
		}
	
	}

	@Override
	protected void onPause() 
	{
		MainActivity.quit_flag = true;	
		super.onPause();
		MobclickAgent.onPause(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Resetting on every return to the activity lets scans list all cached apps again.
		cleancachetime = 0;
		MobclickAgent.onResume(this);
	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}


	
}
