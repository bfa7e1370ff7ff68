/*
 * Shows the lock settings screen: it binds to LockService, and once connected it finds every view,
 * attaches its listeners and copies the stored SettingData choices onto the radio buttons and
 * checkbox. The three lock-type radio buttons (pass code, pattern, fake force close) act as one
 * group: each one's listener unchecks the other two, updates its option table and saves its lock
 * type. Because each setting is saved from inside a listener, loadSetting only checks buttons and
 * lets the listeners do the writing. The fragment registers itself with the service as the
 * setting-change listener so onChange can reload the screen, and onDestroy removes that
 * registration and unbinds.
 */
package com.lanvozo.lockapp;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.lanvozo.data.SettingData;
import com.lanvozo.lockapp.listener.OnSettingChangeListtener;
import com.lanvozo.lockapp.service.LockService;
import com.lanvozo.ui.view.TextViewPlus;
import com.lanvozo.util.Utilities;

public class SettingFragment extends Fragment implements OnSettingChangeListtener {

	private static final String TAG = "SettingFragment";
	
	private TextViewPlus mTxvPattern;
	
	private RelativeLayout mRlLockPatternSetting;
	private LinearLayout mLlExitSetting;
	private LinearLayout mLlHomeSetting;
	private RelativeLayout mRlFakeForceClose;
	private RadioButton mRbFakeForceClose;
	private RelativeLayout mRlPassCodeSetting;
	private RelativeLayout mRlSetting;
	private TableRow mTrChangePassWord;
	private LinearLayout mLnRateForUS;
	private RadioButton mRbPassCodeSetting;
	private TableLayout mTbLockPatternSetting;
	private TableLayout mTbSetting;
	private TableLayout mTbPassCode;
	private RadioButton mRbHomeSetting;
	private RadioButton mRbLockPatternSetting;
	private RadioButton mRbExitSetting;
	private RadioButton mRbTimeSetting;
	private RelativeLayout mRlRequirePassword;
	private CheckBox mChbRequirePassword;
	/**
	 * Stays null until onServiceConnected runs, which is why onCreateView and onDestroy test it
	 * before use.
	 */
	private LockService mService;
	private SettingData mSettingData;
	private TextViewPlus mTxvHidePhotos;
	static final int REQ_CREATE_PATTERN = 2;
	/**
	 * Only REQ_CREATE_PATTERN is used below, and it goes through the hosting activity's
	 * startActivityForResult, so the result reaches the activity rather than this fragment.
	 */
	static final int REQ_CHANGE_PATTERN = 3;
    /**
     * Set in onCreateView before any call to init, which looks up every view through it.
     */
    View mContentView;
    
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LockService.LocalBinder binder = (LockService.LocalBinder) service;
			Log.v(TAG, "service connected");
			mService = binder.getService();
			init();
			// init runs before registration so that an onChange call, which goes to loadSetting,
			// finds the radio buttons already assigned.
			mService.regisOnSettingChangeListtener(SettingFragment.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        mContentView = inflater.inflate(R.layout.setting_layout, container,
                false);
		Intent intent = new Intent(getActivity(), LockService.class);
		// With BIND_AUTO_CREATE the service is created if needed, but onServiceConnected is
		// delivered later on the main thread, after this method returns. This means mSettingData,
		// set just below, is ready when init runs.
		getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		mTxvPattern = (TextViewPlus) mContentView
				.findViewById(R.id.txv_pattern);
		mSettingData = SettingData.getInstance(getActivity());
		// A view made again for a fragment that stays bound gets no new connection callback.
		if (mService != null) {
			init();
		}
		return mContentView;
	}

	// Views are wired up once the lock service is bound.
	private void init() {
		mRlRequirePassword = (RelativeLayout) mContentView
				.findViewById(R.id.rl_require_password);

		mRlSetting = (RelativeLayout)  mContentView
				.findViewById(R.id.rl_time_setting);
		// The time row is not functional and only shows the not-supported toast.
		mRlSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), getResources().getString(R.string.function_not_support), Toast.LENGTH_LONG).show();
			}
		});;
		mLlExitSetting = (LinearLayout)  mContentView.findViewById(R.id.ll_exit_setting);
		mLnRateForUS = (LinearLayout) mContentView.findViewById(R.id.ll_rate_for_us);
		
		mTxvHidePhotos = (TextViewPlus)  mContentView.findViewById(R.id.txv_lock_photos);
		mTxvHidePhotos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.lanvozo.lockphotos")));
				getActivity().overridePendingTransition(R.anim.f_in_next,
						R.anim.f_out_next);
			}
		});
		
		mLnRateForUS.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=com.lanvozo.lockapp")));
						getActivity().overridePendingTransition(R.anim.f_in_next,
								R.anim.f_out_next);
					}
				});

		mLlExitSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), getResources().getString(R.string.function_not_support), Toast.LENGTH_LONG).show();
			}
		});
		mLlHomeSetting = (LinearLayout)  mContentView
				.findViewById(R.id.ll_home_setting);
		// A row click only checks the radio button, and that button's listener saves the HOME
		// setting.
		mLlHomeSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRbHomeSetting.setChecked(true);
			}
		});;
		mRlFakeForceClose = (RelativeLayout) mContentView
				.findViewById(R.id.rl_fake_force_close);
		// mRbFakeForceClose is assigned a few lines below, but this listener only reads it when a
		// click happens, which comes after init finishes.
		mRlFakeForceClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRbFakeForceClose.setChecked(true);
			}
		});
		
		mRbFakeForceClose = (RadioButton) mContentView
				.findViewById(R.id.rb_fake_force_close);
		mRbFakeForceClose
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only the checked state acts here, because being unchecked by another
						// lock type needs no work. Fake force close has no options, so both option
						// tables are hidden.
						if (isChecked) {
							mRbLockPatternSetting.setChecked(false);
							mRbPassCodeSetting.setChecked(false);
							mTbPassCode.setVisibility(View.GONE);
							mTbLockPatternSetting.setVisibility(View.GONE);
							mSettingData.setLockType(SettingData.LOCK_TYPE.FAKE_FORCE_CLOSE,
									getActivity());
						}
					}
				});

		mRbPassCodeSetting = (RadioButton) mContentView
				.findViewById(R.id.rb_passcode);
		mRlPassCodeSetting = (RelativeLayout)  mContentView.findViewById(R.id.rl_passcode);
		mTbPassCode = (TableLayout) mContentView.findViewById(R.id.tl_pass_code_setting);
		mTrChangePassWord = (TableRow) mContentView.findViewById(R.id.tr_change_passcode);
		mTrChangePassWord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), PassCodeActivity.class);
				// The action travels as the enum constant's name string under the
				// "pass_code_action" key.
				i.putExtra("pass_code_action", PassCodeActivity.PASS_CODE_ACTION_TYPE.CHANGE_PASSWORD_ACTION.toString());
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.f_in_next,
						R.anim.f_out_next);
			}
		});
		mRlPassCodeSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the table and then checks the radio button. If the button was unchecked,
				// its listener runs and forces the table VISIBLE. If it was already checked,
				// setChecked(true) fires no change, so the toggle decides whether the table is
				// shown or hidden.
				if(mTbPassCode.getVisibility() == View.VISIBLE){
					mTbPassCode.setVisibility(View.GONE);
				}else {
					mTbPassCode.setVisibility(View.VISIBLE);
				}
				mRbPassCodeSetting.setChecked(true);
			}
		});
		mRbPassCodeSetting
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mRbLockPatternSetting.setChecked(false);
							mRbFakeForceClose.setChecked(false);
							mTbPassCode.setVisibility(View.VISIBLE);
							mSettingData.setLockType(SettingData.LOCK_TYPE.PASS_CODE,
									getActivity());
						} else {
							// Hides this table when another lock type's listener unchecks this
							// button.
							mTbPassCode.setVisibility(View.GONE);
						}
					}
				});
		mRlLockPatternSetting = (RelativeLayout) mContentView
				.findViewById(R.id.rl_lock_patten_setting);
		mRbLockPatternSetting = (RadioButton) mContentView
				.findViewById(R.id.rb_lock_pattern);
		mChbRequirePassword = (CheckBox) mContentView
				.findViewById(R.id.chb_require_password);
		mChbRequirePassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Saves on every change, including changes made by loadSetting.
						mSettingData.setRequirePassword(isChecked, getActivity());
					}
				});
		mTbSetting = (TableLayout) mContentView.findViewById(R.id.tl_time_setting);
		mRbExitSetting = (RadioButton) mContentView
				.findViewById(R.id.rb_exit_setting);
		mRbHomeSetting = (RadioButton) mContentView
				.findViewById(R.id.rb_home_setting);
		mRbTimeSetting = (RadioButton) mContentView
				.findViewById(R.id.rb_time_setting);
		mTbLockPatternSetting = (TableLayout) mContentView
				.findViewById(R.id.tl_lock_pattern_setting);
		// Starts pattern creation with the saved pattern attached, using plain startActivity, so
		// no result comes back here.
		mTbLockPatternSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
						null, getActivity(), LockPatternActivity.class);
				intent.putExtra(LockPatternActivity.EXTRA_PATTERN, Utilities
						.loadPatternFromSharePreferences(getActivity()));
				intent.putExtra("package_name", getActivity().getPackageName());
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.f_in_next,
						R.anim.f_out_next);
			}
		});
		mRlLockPatternSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When no pattern has been saved yet, the user is sent to create one first, and
				// the radio button is not checked on this path. When a pattern exists, this works
				// like the pass-code row: the table toggles and the button is checked.
				if (Utilities.loadPatternFromSharePreferences(getActivity()) == null) {
					Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
							null, getActivity(), LockPatternActivity.class);
					intent.putExtra("package_name", getActivity().getPackageName());
					getActivity().startActivityForResult(intent,
							REQ_CREATE_PATTERN);
					getActivity().overridePendingTransition(R.anim.f_in_next,
							R.anim.f_out_next);
				} else {
					if(mTbLockPatternSetting.getVisibility() == View.VISIBLE){
						mTbLockPatternSetting.setVisibility(View.GONE);
					}else {
						mTbLockPatternSetting.setVisibility(View.VISIBLE);
					}
					mRbLockPatternSetting.setChecked(true);
				}
			}
		});
		mRbLockPatternSetting
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mRbPassCodeSetting.setChecked(false);
							mRbFakeForceClose.setChecked(false);
							mTbLockPatternSetting.setVisibility(View.VISIBLE);
							mSettingData.setLockType(
									SettingData.LOCK_TYPE.LOCK_PATTERM, getActivity());
						} else {
							mTbLockPatternSetting.setVisibility(View.GONE);
						}
					}
				});
		// These two buttons are disabled, so their listeners run only on programmatic changes. For
		// example, loadSetting checking the exit button, or the home listener unchecking a checked
		// one, shows the not-supported toast.
		mRbExitSetting.setEnabled(false);
		mRbExitSetting
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Toast.makeText(getActivity(), getResources().getString(R.string.function_not_support), Toast.LENGTH_LONG).show();
				}
			});
		
		mRbTimeSetting.setEnabled(false);
		mRbTimeSetting
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Toast.makeText(getActivity(), getResources().getString(R.string.function_not_support), Toast.LENGTH_LONG).show();
					}
				});
		mRbHomeSetting
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							// Saves HOME first and then clears the two other setting buttons.
							mSettingData.setLockSetting(SettingData.LOCK_SETTING_TYPE.HOME, getActivity());
							mRbTimeSetting.setChecked(false);
							mRbExitSetting.setChecked(false);
						}
					}
				});
		mRlRequirePassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mChbRequirePassword.setChecked(!mChbRequirePassword.isChecked());
			}
		});
		// Runs last so that every listener is already attached when loadSetting checks the
		// buttons, keeping the tables and saved data in line with the checked state.
		loadSetting();
	}
	
	public void loadSetting(){
		// When no lock type has been stored, PASS_CODE is chosen and saved.
		if(mSettingData.getLockType() == null)
			mSettingData.setLockType(SettingData.LOCK_TYPE.PASS_CODE, getActivity());
			
		if(mSettingData.getLockType() == SettingData.LOCK_TYPE.PASS_CODE){
			mRbPassCodeSetting.setChecked(true);
		}else if(mSettingData.getLockType() == SettingData.LOCK_TYPE.LOCK_PATTERM){
			mRbLockPatternSetting.setChecked(true);
		}else{
			mRbFakeForceClose.setChecked(true);
		}
		
		if(mSettingData.getLockSetting() == SettingData.LOCK_SETTING_TYPE.TIME){
			mRbTimeSetting.setChecked(true);
		}else if(mSettingData.getLockSetting() == SettingData.LOCK_SETTING_TYPE.HOME){
			mRbHomeSetting.setChecked(true);
		}else{
			mRbExitSetting.setChecked(true);
		}
		if (mSettingData.getRequirePassword()) {
			mChbRequirePassword.setChecked(true);
		} else {
			mChbRequirePassword.setChecked(false);
		}
	}

	@Override
	public void onDestroy() {
		// Removes the listener so the service stops calling onChange into a destroyed fragment,
		// and the unbind matches the bind made in onCreateView.
		if (mService != null) {
			mService.regisOnSettingChangeListtener(null);
		}
		getActivity().unbindService(mServiceConnection);
		super.onDestroy();
	}


	@Override
	public void onChange() {
		// Called by LockService when settings change, so the screen reloads them.
		loadSetting();
	}

}
