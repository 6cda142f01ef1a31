/*
 * Starts AutoCleanService on each broadcast unless the "auto_clean" preference is false; a missing
 * value defaults to true, so the service starts then as well.
 */
package com.teltetec.optimize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootCleanReceiver extends BroadcastReceiver
{

	private SharedPreferences sharedPreference;
	
	public BootCleanReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		sharedPreference = context.getSharedPreferences(SettingActivity.SP_NAME,Context.MODE_PRIVATE);
	
        if(sharedPreference.getBoolean("auto_clean", true))
		{
			Intent i = new Intent(context , AutoCleanService.class);
			context.startService(i);
		}
	}
}
