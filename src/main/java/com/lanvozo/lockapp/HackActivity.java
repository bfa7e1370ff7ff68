/*
 * Serves as the gate shown when a locked app is opened: it reads the saved lock type and then
 * shows a passcode screen, a pattern screen, or a crash-style dialog. It binds to LockService at
 * start so that, once a screen returns RESULT_OK, it can tell the service to unlock the package
 * named in the "package_name" extra. A canceled screen sends the user to the home screen. Whatever
 * the result, the activity finishes after handling it.
 */
package com.lanvozo.lockapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lanvozo.data.SettingData;
import com.lanvozo.lockapp.service.LockService;
import com.lanvozo.util.Utilities;

public class HackActivity extends Activity {

    private static final String TAG = "HackActivity";
    private static final int REQ_ENTER_PASSCODE  = 1;
    private static final int REQ_ENTER_PATTERN   = 2;
    private Intent mIntent;
    private LockService mService;
    private SettingData mSettingData;
    
    private AlertDialog mCrashDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built up front for every lock type but is shown only for FAKE_FORCE_CLOSE.
        mCrashDialog = new AlertDialog.Builder(this).create();
        
        mCrashDialog.setMessage("The application Test (process.com.test) has stoped unexpectedly. please try again.");
        mCrashDialog.setCancelable(false);
        mIntent = getIntent();
        if (mIntent != null) {
            String packageName = mIntent.getStringExtra("package_name");
            // When a launch intent exists, the fixed message is replaced by the
            // R.string.fake_crash text, formatted with the locked app's name.
            mCrashDialog.setMessage(getResources().getString(R.string.fake_crash, Utilities.getAppName(this, packageName)));
        }
        mCrashDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Pressing the dialog button closes this gate and opens home, so the locked app is
              // not reached.
              finish();
              gotoHome();
            }
        });
        // The bind is asynchronous: mService stays null until onServiceConnected, and only the
        // result handler below uses it.
        binService();
        startLockActivity();
    }
    private void startLockActivity() {
        // getInstance reloads from preferences, so the lock type chosen is the latest saved one.
        mSettingData = SettingData.getInstance(this);
        if (mSettingData.getLockType().equals(SettingData.LOCK_TYPE.PASS_CODE)) {
            startLockPasscode();
        } else if (mSettingData.getLockType().equals(SettingData.LOCK_TYPE.FAKE_FORCE_CLOSE)) {
            startFakeForceClose();
        }else {
        	startLockPattern();
        }
    }
    
    private void binService() {
        Intent serviceIntent = new Intent(this, LockService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void startLockPattern() {
    	
    	Intent intent = new Intent(com.haibison.android.lockpattern.LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, com.haibison.android.lockpattern.LockPatternActivity.class);
    	// The saved pattern is passed in so the library screen compares what is drawn against it.
    	intent.putExtra(com.haibison.android.lockpattern.LockPatternActivity.EXTRA_PATTERN, Utilities.loadPatternFromSharePreferences(this));
    	startActivityForResult(intent, REQ_ENTER_PATTERN);
    }
    private void startLockPasscode() {
        Intent intent = new Intent(this, PassCodeActivity.class);
        // Passes the same "package_name" and "pass_code_action" extras through to the passcode
        // screen.
        intent.putExtra("package_name", getIntent().getStringExtra("package_name"));
        intent.putExtra("pass_code_action", getIntent().getStringExtra("pass_code_action"));
        startActivityForResult(intent, REQ_ENTER_PASSCODE);
    }
    private void startFakeForceClose() {
        mCrashDialog.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "hack0 "+requestCode +"--------2---------"+resultCode);
    	// Both request codes follow the same rule: RESULT_OK unlocks the package, RESULT_CANCELED
    	// goes home, and result codes 2 and 3 are only logged.
    	switch (requestCode) {
            case REQ_ENTER_PASSCODE:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                    	Log.v(TAG, "hack3");
                		gotoHome();
                        break;
                    case Activity.RESULT_OK:
        
                        if (mIntent != null) {
                        	// Unlocks the package named in this activity's own launch intent, not
                        	// in the returned data.
                        	mService.unlockApp(mIntent.getStringExtra("package_name"));
                            
                        }
                        Log.v(TAG, "hack 2");
                        break;
                    case 2:
                    	Log.v(TAG, "hack4");
                        break;
                   case 3:
                    	Log.v(TAG, "hack5");
                        break;
                	}
    			break;
    		case REQ_ENTER_PATTERN:
				switch (resultCode) {
    			case Activity.RESULT_OK:
    				Log.v(TAG, "hack");
    				if (mIntent != null) {
    					mService.unlockApp(mIntent.getStringExtra("package_name"));
    					Log.v(TAG, "hack 1 "+mIntent.getStringExtra("package_name"));
    				}
    					Log.v(TAG, "hack 2");
    				break;
    			case 2:
    				Log.v(TAG, "hack4");
    				break;
    			case Activity.RESULT_CANCELED:
    				Log.v(TAG, "hack3");
    				gotoHome();
    				break;
    			case 3:
    				Log.v(TAG, "hack5");
    				break;
    			}
    			break;
    		
    		}
        // Runs for every request and result code, so this activity never remains after a lock
        // screen returns.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
        // Matches the bind made in onCreate.
        unbindService(mServiceConnection);
       
        super.onDestroy();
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
    protected void onPause() {
        super.onPause();
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK launches the launcher in its own task, leaving the locked app behind.
     */
    private void gotoHome() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
	}
}
