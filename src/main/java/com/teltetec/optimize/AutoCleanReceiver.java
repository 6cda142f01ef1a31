/*
 * Runs an automatic cache clean when the current minute matches the saved clean time and the saved
 * frequency's schedule. On each broadcast it builds the current time as "H:MM" and reads
 * "clean_time" and "clean_frequency" from the SettingActivity.SP_NAME preferences. When a branch
 * matches, it measures the total app cache, records it with CacheManagerUtil.autoSaveData, posts a
 * notification that opens CleanDataActivity, sets notify_flag and then clears every app cache.
 * Matching is exact string equality on hour and minute, so a clean only happens if the receiver
 * runs during that exact minute. The static notificationManager and notify_flag let
 * CleanDataActivity cancel the notification later.
 */
package com.teltetec.optimize;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Formatter;

import com.teltetec.optimize.utils.CacheManagerUtil;
import com.teltetec.optimize.utils.SystemOptimizeUtil;

import java.util.Calendar;

public class AutoCleanReceiver extends BroadcastReceiver
{
	
	/**
	 * Static so CleanDataActivity can cancel the notification; it is assigned on every onReceive
	 * and stays null until the receiver has run once.
	 */
	public  static NotificationManager notificationManager;
	private SharedPreferences sharedpreference;
	private Calendar calendar;
	private CacheManagerUtil cachemanagerUtil;
	private SystemOptimizeUtil systemoptimizeutil;
	private long currentTime;
	private String strsetTime;
	private String strcurrentTime;
	/**
	 * Only becomes true after notificationManager has been assigned, so a true value means the
	 * manager is usable.
	 */
	public static boolean notify_flag = false;//是否已经发出通知信息
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		// The manager and both utility objects are created fresh on each broadcast; only the
		// static fields outlive the call.
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		cachemanagerUtil = new CacheManagerUtil();
		systemoptimizeutil = new SystemOptimizeUtil();
		
		sharedpreference=context.getSharedPreferences(SettingActivity.SP_NAME,Context.MODE_PRIVATE);
		calendar = Calendar.getInstance();
		// One timestamp feeds both the time string and DAY_OF_YEAR, so both checks refer to the
		// same instant.
		currentTime = System.currentTimeMillis(); 
		calendar.setTimeInMillis(currentTime);
		
		// The hour is not padded, so 9:05 becomes "9:05", the same form as the "9:00" default below.
		if(calendar.get(Calendar.MINUTE) <10)//如果分钟小于10，前面添加一个0再赋值
			strcurrentTime = calendar.get(Calendar.HOUR_OF_DAY) + ":0" + calendar.get(Calendar.MINUTE);
		else
			strcurrentTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);//按 19:15的格式存储在strcurrentTime中
	    
		// The saved value must use the same unpadded-hour form as strcurrentTime, or the equality
		// checks below never match.
		strsetTime = sharedpreference.getString("clean_time","9:00");
		
	//针对在sharedpreference中保留的时间进行判断
		
		/********************每天两次清理代码**********************/
		if(sharedpreference.getString("clean_frequency", String.valueOf(2)).equals(String.valueOf(1)))
		{
			// Stays empty if the saved time has no colon, so only strsetTime itself can then
			// match.
			String set_Time = "";
			int length = strsetTime.length();
			//如下这个for循环把设置时间加减12小时，得到另一个清理时间点
			for(int i = 0 ; i < length;i++)
			{
				String str = strsetTime.substring(i, i+1);
				if(str.equals(":"))
				{
					int inttime = Integer.parseInt(strsetTime.substring(0, i));
					String strminute = strsetTime.substring(i+1,length);
					if(inttime < 12)
					{
						inttime = inttime + 12;
						set_Time = inttime + ":" + strminute;
					}
					else
					{
						inttime = inttime - 12;
						set_Time = inttime + ":" + strminute;
					}
				}
			}
			
			// Either the saved time or its 12-hour partner triggers a clean, giving two per day.
			if( strcurrentTime.equals(strsetTime) || strcurrentTime.equals(set_Time))
			{
				
				// Measured before cleaning so the saved record and the notification report the
				// amount about to be removed.
				long apptotalcachesize = cachemanagerUtil.gettotalcachesize(context);//得到每个app 的cache之和
				//存储需要清理的缓存数据
				CacheManagerUtil.autoSaveData(context, apptotalcachesize);
				// CleanDataActivity later cancels this notification using R.drawable.cache as the
				// id.
				systemoptimizeutil.showNotification(context, notificationManager, new Intent(context,CleanDataActivity.class), 
						context.getResources().getString(R.string.optimizenotify), context.getResources().getString(R.string.cachemanager),
						String.format(context.getResources().getString(R.string.autocleannotification),Formatter.formatFileSize(context, apptotalcachesize)), 
						R.drawable.cache, R.drawable.icon);
				notify_flag = true;
				// Runs last, after the size has been recorded and the user notified.
				cachemanagerUtil.cleanallappcache(context);
			}
		}
		
		/********************每天一次清理代码**********************/
		if(sharedpreference.getString("clean_frequency", String.valueOf(2)).equals(String.valueOf(2)))
		{
			if( strcurrentTime.equals(strsetTime))
			{
				
				long apptotalcachesize = cachemanagerUtil.gettotalcachesize(context);
				//存储需要清理的缓存数据
				CacheManagerUtil.autoSaveData(context, apptotalcachesize);
				
				systemoptimizeutil.showNotification(context, notificationManager, new Intent(context,CleanDataActivity.class), 
						context.getResources().getString(R.string.optimizenotify), context.getResources().getString(R.string.cachemanager),
						String.format(context.getResources().getString(R.string.autocleannotification),Formatter.formatFileSize(context, apptotalcachesize)), 
						R.drawable.cache, R.drawable.icon);
				
				notify_flag = true;
				
				cachemanagerUtil.cleanallappcache(context);
			}
		}
		
		/********************每两天一次清理代码**********************/
		if(sharedpreference.getString("clean_frequency", String.valueOf(2)).equals(String.valueOf(3)))
		{
			// DAY_OF_YEAR restarts at 1 each year; this branch cleans on even days, e.g. day 40
			// matches and day 41 does not.
			int date = calendar.get(Calendar.DAY_OF_YEAR); 
			if( date%2 == 0 && strcurrentTime.equals(strsetTime))
			{
				long apptotalcachesize = cachemanagerUtil.gettotalcachesize(context);
				//存储需要清理的缓存数据
				CacheManagerUtil.autoSaveData(context, apptotalcachesize);
				
				systemoptimizeutil.showNotification(context, notificationManager, new Intent(context,CleanDataActivity.class), 
						context.getResources().getString(R.string.optimizenotify), context.getResources().getString(R.string.cachemanager),
						String.format(context.getResources().getString(R.string.autocleannotification),Formatter.formatFileSize(context, apptotalcachesize)), 
						R.drawable.cache, R.drawable.icon);
				notify_flag = true;
				cachemanagerUtil.cleanallappcache(context);
			}
		}
		
		/********************每三天一次清理代码**********************/
		if(sharedpreference.getString("clean_frequency", String.valueOf(2)).equals(String.valueOf(4)))
		{
			int date = calendar.get(Calendar.DAY_OF_YEAR); 
			// Matches days 3, 6, 9 and so on; after day 363 of a 365-day year the next match is
			// day 3, five days later.
			if( date%3 == 0 && strcurrentTime.equals(strsetTime))
			{
				long apptotalcachesize = cachemanagerUtil.gettotalcachesize(context);
				//存储需要清理的缓存数据
				CacheManagerUtil.autoSaveData(context, apptotalcachesize);
				
				systemoptimizeutil.showNotification(context, notificationManager, new Intent(context,CleanDataActivity.class), 
						context.getResources().getString(R.string.optimizenotify), context.getResources().getString(R.string.cachemanager),
						String.format(context.getResources().getString(R.string.autocleannotification),Formatter.formatFileSize(context, apptotalcachesize)), 
						R.drawable.cache, R.drawable.icon);
				notify_flag = true;
				cachemanagerUtil.cleanallappcache(context);
			}
		}
		
		/********************每七天一次清理代码**********************/
		if(sharedpreference.getString("clean_frequency", String.valueOf(2)).equals(String.valueOf(5)))
		{
			int date = calendar.get(Calendar.DAY_OF_YEAR); 
			// Matches days 7, 14 and so on up to 364, when the saved time also matches.
			if( date%7 == 0 && strcurrentTime.equals(strsetTime))
			{
				long apptotalcachesize = cachemanagerUtil.gettotalcachesize(context);
				//存储需要清理的缓存数据
				CacheManagerUtil.autoSaveData(context, apptotalcachesize);
				
				systemoptimizeutil.showNotification(context, notificationManager, new Intent(context,CleanDataActivity.class), 
						context.getResources().getString(R.string.optimizenotify), context.getResources().getString(R.string.cachemanager),
						String.format(context.getResources().getString(R.string.autocleannotification),Formatter.formatFileSize(context, apptotalcachesize)), 
						R.drawable.cache, R.drawable.icon);
				notify_flag = true;
				cachemanagerUtil.cleanallappcache(context);
			}
		}
		
		
	}
	
}
