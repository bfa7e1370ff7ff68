/*
 * Shows a splash screen, makes sure LockService is started and bound, and after a fixed delay
 * routes the user. With no pass code stored it opens pass-code setup. If a password is required it
 * opens the pattern or pass-code unlock screen, and otherwise it opens MainActivity. The setup and
 * unlock screens report back through onActivityResult: RESULT_OK opens MainActivity, and in every
 * case the splash finishes. onDestroy cancels the delayed start and unbinds.
 */
package com.lanvozo.lockapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.lanvozo.data.SettingData;
import com.lanvozo.lockapp.service.LockService;
import com.lanvozo.util.Utilities;

public class SplashActivity extends Activity{

	private LockService mService;
	private static final int SETUP_PASSWORD_REQUEST_CODE = 1;
	private static final int UNLOCK_REQUEST_CODE = 2;
	/**
	 * Delay in milliseconds before start runs.
	 */
	private static final int TIME_SPLASH = 3000;
	private Handler mHandler;
	private SettingData mSettingData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		overridePendingTransition(R.anim.f_in_next, R.anim.f_out_next);
		Intent i = new Intent(this, LockService.class);
		// Starting the service, not just binding it, keeps it running after this activity unbinds.
		// The running check avoids a second start request.
		if (!isMyServiceRunning()) {
			startService(i);
		}

		bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
		mSettingData = SettingData.getInstance(this);
		mHandler = new Handler();
		mHandler.postDelayed(mStartRunable, TIME_SPLASH);
	}
	
	Runnable mStartRunable = new Runnable() {
		
		@Override
		public void run() {
			start();
		}
	};
	
	public void start(){
		// A null or empty pass code marks a first run, which needs setup before anything else.
		if (mSettingData.getPassCode() == null || mSettingData.getPassCode().equals("")) {
			Intent setPasswdIntent = new Intent(this, PassCodeActivity.class);
			setPasswdIntent.putExtra("pass_code_action", PassCodeActivity.PASS_CODE_ACTION_TYPE.SETUP_PASSWORD_ACTION.toString());
			startActivityForResult(setPasswdIntent, SETUP_PASSWORD_REQUEST_CODE);
		}else if(mSettingData.getRequirePassword()){
			// Every lock type other than LOCK_PATTERM uses the pass-code unlock screen, including
			// fake force close and null.
			if (mSettingData.getLockType() != SettingData.LOCK_TYPE.LOCK_PATTERM) {
				Intent passCodeIntent = new Intent(this, PassCodeActivity.class);
				passCodeIntent.putExtra("pass_code_action", PassCodeActivity.PASS_CODE_ACTION_TYPE.UNLOCK_ACTION.toString());
				passCodeIntent.putExtra("package_name", getPackageName());
				startActivityForResult(passCodeIntent, UNLOCK_REQUEST_CODE);
				overridePendingTransition(R.anim.f_in_next, R.anim.f_out_next);
			}else{
				Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
						null,this, LockPatternActivity.class);
				intent.putExtra(LockPatternActivity.EXTRA_PATTERN, Utilities
						.loadPatternFromSharePreferences(this));
				intent.putExtra("package_name", getPackageName());
				startActivityForResult(intent, UNLOCK_REQUEST_CODE);
				overridePendingTransition(R.anim.f_in_next, R.anim.f_out_next);
			}
		}else {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
			overridePendingTransition(R.anim.f_in_next, R.anim.f_out_next);
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LockService.LocalBinder binder = (LockService.LocalBinder) service;

			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes are handled the same way: success opens MainActivity, and any other
		// result, such as the user backing out, just closes the splash.
		if (requestCode == SETUP_PASSWORD_REQUEST_CODE) {
			if (resultCode == RESULT_OK) { // setup password
															// success
				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				finish();
			} else {
				finish();
			}
		}
		if (requestCode == UNLOCK_REQUEST_CODE) {
			if (resultCode == RESULT_OK) { // unlock success
				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				finish();
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// Removes the pending start so it cannot launch a screen after the user leaves during the
		// 3-second delay.
		mHandler.removeCallbacks(mStartRunable);
		unbindService(mServiceConnection);
		overridePendingTransition(R.anim.f_in_preview, R.anim.f_out_preview);
		super.onDestroy();
	}
	
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// A service counts as running when its class name matches LockService's.
			if (LockService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
