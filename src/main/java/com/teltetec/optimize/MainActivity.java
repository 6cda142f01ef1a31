/*
 * Hosts the app's three-tab home screen, with each tab running its own activity inside the
 * TabHost: system optimize, process manager and cache manager. onCreate builds every tab indicator
 * from the same tab layout and registers this class as the tab-change listener. The listener
 * recolors the three stored title views so that only the selected one is blue. Two public static
 * fields are kept: the screen density, and a quit flag that onPause and onKeyDown share to require
 * two presses before exiting. The options menu leads to a store page, an external web page or the
 * settings screen.
 */
package com.teltetec.optimize;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.optimize.view.SystemOptimizeView;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener{
	
	private LinearLayout so_layout;
	private LinearLayout pm_layout;
	private LinearLayout cm_layout;
	
	private ImageView so_icon;
	private ImageView pm_icon;
	private ImageView cm_icon;
	
	private TextView so_title;
	private TextView pm_title;
	private TextView cm_title;
	
	public static float screendensity ;//屏幕密度
	
	public static Boolean quit_flag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// When SystemOptimizeView's flag says its notification is showing, that notification is
		// cancelled by the id R.drawable.process and the flag is cleared, so it is cancelled only
		// once.
		if (SystemOptimizeView.notify_Flag == true) {
			SystemOptimizeView.notificationManager.cancel(R.drawable.process);
			SystemOptimizeView.notify_Flag = false;
		}
		
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Public and static, so it can be read anywhere once this onCreate has run; density is
		// dpi/160, e.g. 1.5 on a 240 dpi screen.
		screendensity = dm.density;
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		TabHost tabHost = getTabHost();
		// The tabhost layout is inflated straight into the host's content frame (attach = true)
		// before any tab is added.
		LayoutInflater.from(this).inflate(R.layout.tabhost,
				tabHost.getTabContentView(), true);

		//系统优化
		so_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab, null);
		so_layout.setBackgroundResource(R.drawable.tab_bg);
		
		so_icon = (ImageView) so_layout.findViewById(R.id.tab_icon);
		so_title = (TextView) so_layout.findViewById(R.id.tab_title);
		
		so_icon.setBackgroundResource(R.drawable.btn_system);
		so_title.setText(R.string.systemoptimize);
		// Blue from the start because this tab is the one selected at launch; the other titles get
		// no color here.
		so_title.setTextColor(Color.parseColor("#07a3d6"));
		
		// The tag "main" is what setCurrentTabByTag and onTabChanged compare against; renaming a
		// tag means changing all three places.
		tabHost.addTab(tabHost
				.newTabSpec("main")
				.setIndicator(so_layout)
				.setContent(
						new Intent(this, SystemOptimizeActivity.class)));
		
		//进程管理
		pm_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab, null);
		pm_layout.setBackgroundResource(R.drawable.tab_bg);
		
		pm_icon = (ImageView) pm_layout.findViewById(R.id.tab_icon);
		pm_title = (TextView) pm_layout.findViewById(R.id.tab_title);
		
		pm_icon.setBackgroundResource(R.drawable.btn_process);
		pm_title.setText(R.string.processmanager);
		
		tabHost.addTab(tabHost
				.newTabSpec("process")
				.setIndicator(pm_layout)
				.setContent(
						new Intent(this, ProcessManagerActivity.class)));
		
		//缓存管理
		cm_layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab, null);
		cm_layout.setBackgroundResource(R.drawable.tab_bg);
		
		cm_icon = (ImageView) cm_layout.findViewById(R.id.tab_icon);
		cm_title = (TextView) cm_layout.findViewById(R.id.tab_title);
		
		cm_icon.setBackgroundResource(R.drawable.btn_cache);
		cm_title.setText(R.string.cachemanager);
		
		tabHost.addTab(tabHost
				.newTabSpec("cache")
				.setIndicator(cm_layout)
				.setContent(
						new Intent(this, CacheManagerActivity.class)));
		
		getTabHost().setCurrentTabByTag("main");
		// Registered last, so it reacts only to later tab changes and not to the setup above.
		tabHost.setOnTabChangedListener(this);
		
	}
	
	
	@Override
	public void onTabChanged(String tabId) {
	
		// Each branch gives the chosen tab's title the accent color and resets the other two to
		// white; an unknown tag changes nothing.
		if (tabId.equals("main")) {
			so_title.setTextColor(Color.parseColor("#07a3d6"));
			pm_title.setTextColor(Color.WHITE);
			cm_title.setTextColor(Color.WHITE);
		}
		if (tabId.equals("process")) {
			pm_title.setTextColor(Color.parseColor("#07a3d6"));
			so_title.setTextColor(Color.WHITE);
			cm_title.setTextColor(Color.WHITE);
		}
		if (tabId.equals("cache")) {
			cm_title.setTextColor(Color.parseColor("#07a3d6"));
			pm_title.setTextColor(Color.WHITE);
			so_title.setTextColor(Color.WHITE);
		}
		
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Tells the analytics agent that this screen resumed; it is paired with the call in
		// onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		quit_flag = true;
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
        getMenuInflater().inflate(R.menu.system_optimize_menu, menu);
        
        return super.onCreateOptionsMenu(menu);  
    }  
	
	@Override  
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	String url = null;
    	Uri u;
        switch (item.getItemId()) {
	        case R.id.score:
	        	try {
	        		// Opens this package's page through the market scheme; if no app handles it,
	        		// the exception is only logged and the menu closes normally.
	        		u = Uri.parse("market://details?id=" + getPackageName()); 
	        		intent = new Intent(Intent.ACTION_VIEW,u);
		            startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
		        break;
        		
        	case R.id.more:
        		try {
        			url = "http://apps.example";
        			u = Uri.parse(url); 
        			intent = new Intent();        
    	            intent.setAction(Intent.ACTION_VIEW);
    	            // NEW_TASK opens the viewer in its own task instead of on top of this one.
    	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	            intent.setData(u);
    	            startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
        		break;
        		
        	case R.id.set:
        		intent = new Intent(MainActivity.this, SettingActivity.class);
        		startActivity(intent);
        		break;

        	default:  
            	break;  
        }
        // Every branch ends here and returns the superclass result instead of returning true
        // itself.
        return super.onOptionsItemSelected(item);  
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The first back or home press only shows a toast and clears quit_flag; the next one
		// finishes. onPause sets quit_flag again, so each visit asks first.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			if (quit_flag) {
				quit_flag = false;
				Toast.makeText(MainActivity.this, R.string.touchagain, Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
		}
		
		// Returns false for every key, handled ones included, so the event is not reported as
		// consumed.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
