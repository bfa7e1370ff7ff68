/*
 * Extends the library pattern screen so it can both create a pattern and check one for a locked
 * app, with the app's name and icon in the action bar and a banner ad. It binds to LockService
 * when created. On a successful pattern, create mode saves the pattern, switches the lock type and
 * notifies the service. Compare mode tells the service to unlock the package from the
 * "package_name" extra. The ad view's pause, resume and destroy follow the activity lifecycle.
 */
package com.lanvozo.lockapp;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lanvozo.data.SettingData;
import com.lanvozo.lockapp.service.LockService;
import com.lanvozo.util.Utilities;

public class LockPatternActivity extends com.haibison.android.lockpattern.LockPatternActivity {

    private LockService mService;

    private void binService() {
        Intent serviceIntent = new Intent(this, LockService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    AdView adView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Title and icon both come from the package passed in the "package_name" extra.
    	String appName = Utilities.getAppName(this, getIntent().getStringExtra("package_name"));
    	getSupportActionBar().setTitle(appName);
    	Drawable image = Utilities.getAppInformation(getIntent().getStringExtra("package_name"), this).loadIcon(getPackageManager());
		getSupportActionBar().setIcon(image);
		binService();
		
		// The ad view has to come from the inflated layout after super.onCreate; onResume, onPause
		// and onDestroy all use this field.
		adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
    }
    

	@Override
    public void finishWithResultOk(char[] pattern) {

        // The intent action selects the mode. In create mode the new pattern is saved, the lock
        // type becomes LOCK_PATTERM, and the service, if bound, is told the settings changed.
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
        	Utilities.savePatternToSharedPreferences(this,pattern);
        	SettingData.getInstance(this).setLockType(SettingData.LOCK_TYPE.LOCK_PATTERM, this);
        	if(mService != null) {
        		mService.notifySettingChange();
        	}
        } else {
        	// Compare mode unlocks the package named in the launch intent.
        	mService.unlockApp(getIntent().getStringExtra("package_name"));
        }
        // The library call runs after the app's own handling, in both modes.
        super.finishWithResultOk(pattern);
    }
    
    @Override
    protected void onDestroy() {
    	// The ad view is destroyed before the superclass teardown, and the service is unbound
    	// after it.
    	adView.destroy();
        super.onDestroy();
        unbindService(mServiceConnection);
    }
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.v("debug", "onbackpress1");
		if ((keyCode == KeyEvent.KEYCODE_BACK )
				&& event.getAction() == KeyEvent.ACTION_DOWN ) {
			// Back in compare mode also opens home, so leaving the check does not reveal the
			// locked app. The superclass still handles the key afterward.
			if (!ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				gotoHome();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	private void gotoHome() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
	}
    @Override
    protected void onResume() {
    	super.onResume();
		adView.resume();
    }
    
    @Override
    protected void onPause() {
    	adView.pause();
    	super.onPause();
    }
}
