/*
 * Shows the main tab's layout and opens OptimizeProgressActivity each time the optimize button is
 * tapped. Every resume and pause is also reported to MobclickAgent, so the analytics session
 * covers only the time the screen is in front.
 */
package com.teltetec.optimize;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * The "main" tab: the system overview drawn by SystemOptimizeView and the one-key optimize button.
 */
public class SystemOptimizeActivity extends Activity {

	public static Boolean quit_flag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemoptimize);
		findViewById(R.id.btn_optimize).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SystemOptimizeActivity.this, OptimizeProgressActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause, so each visible stretch of the screen counts as one
		// session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
