/*
 * Shows a numeric keypad screen that serves three flows, chosen by the string extra under
 * PASS_CODE_ACTION: unlocking another app, setting up a first passcode, and changing the stored
 * one. The on-screen keys append digits to an EditText that ignores touch. In unlock mode a text
 * watcher compares every edit with the stored passcode and finishes on a match, while the OK
 * button drives the multi-step setup and change flows through mPassword and mNewPassword. The
 * activity binds to LockService in onCreate and calls unlockApp with the "package_name" extra once
 * the right code is given, then unbinds in onDestroy. A banner ad is loaded in init and paused,
 * resumed and destroyed alongside the activity.
 */
package com.lanvozo.lockapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanvozo.data.SettingData;
import com.lanvozo.lockapp.service.LockService;
import com.lanvozo.ui.view.TextViewPlus;
import com.lanvozo.util.ImageLoader;
import com.lanvozo.util.Utilities;

public class PassCodeActivity extends Activity {
	private final String TAG = "PassCodeActivity";
	/**
	 * Intent extra key whose value must be the exact name of one PASS_CODE_ACTION_TYPE constant,
	 * such as "UNLOCK_ACTION"; the same key carries the action back in every result intent.
	 */
	public static final String PASS_CODE_ACTION = "pass_code_action";

	public enum PASS_CODE_ACTION_TYPE {
		UNLOCK_ACTION, CHANGE_PASSWORD_ACTION, SETUP_PASSWORD_ACTION
	}

	/**
	 * Set once in init from the intent extra; the back, text watcher and OK handlers all branch on
	 * it.
	 */
	private PASS_CODE_ACTION_TYPE mActionType;

	private EditText mEdtPassCode;
	private ImageLoader mImageLoader;
	private Intent mIntent;
	private ImageButton mBtnBack;
	private ImageButton mBtnBackSpace;
	private TextViewPlus mTxvHint;
	private TextViewPlus mTxvTitle;

	private LockService mService;
	/**
	 * First-step value: the proposed passcode awaiting confirmation in setup, or the verified old
	 * passcode in change. Null and "" both mean the first step has not been passed, and the back
	 * button resets it to "".
	 */
	private String mPassword = null;
	/**
	 * Candidate new passcode in the change flow; null means the next OK press records it, non-null
	 * means the next press confirms it.
	 */
	private String mNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass_code_layout1);
		mImageLoader = ImageLoader.getInstance(this);
		// Binding completes asynchronously, so mService is only assigned once onServiceConnected
		// runs.
		binService();
		init();
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made by binService in onCreate.
		unbindService(mServiceConnection);
		adView.destroy();
		overridePendingTransition(R.anim.f_in_preview, R.anim.f_out_preview);
		super.onDestroy();
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onServiceConnected(ComponentName className, IBinder service) {
			LockService.LocalBinder binder = (LockService.LocalBinder) service;
			// Keeps the service instance handed out by LockService's LocalBinder, so unlockApp can
			// be called on it directly.
			mService = binder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	private void binService() {
		Intent serviceIntent = new Intent(this, LockService.class);
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void selectToEnd() {
		// Each key handler replaces the whole text with setText, so this puts the cursor back
		// after the last character.
		mEdtPassCode.setSelection(mEdtPassCode.getText().toString().length());
	}
	
	AdView adView;
	private TextViewPlus mTxvZezo;
	private TextViewPlus mTxvOne;
	private TextViewPlus mTxvTwo;
	private TextViewPlus mTxvThree;
	private TextViewPlus mTxvFour;
	private TextViewPlus mTxvFive;
	private TextViewPlus mTxvSix;
	private TextViewPlus mTxvSeven;
	private TextViewPlus mTxvEight;
	private TextViewPlus mTxvNine;
	private TextView mBtnOk;
	private ImageView mImvIcon;
	private LinearLayout mLnAds;

	@SuppressWarnings("deprecation")
	private void init() {
		mEdtPassCode = (EditText) findViewById(R.id.edt_passcode);
		mTxvTitle = (TextViewPlus) findViewById(R.id.txv_title);
		mLnAds = (LinearLayout) findViewById(R.id.ln_ads1);
		mBtnBack = (ImageButton) findViewById(R.id.bnt_back);
		
		AdSize testSize = AdSize.SMART_BANNER;
		// Only logs the smart banner height in pixels; the value is not used anywhere else.
		Log.v("PassCodeActivity", "size = "+testSize.getHeightInPixels(this));
		mIntent = getIntent();
		if (mIntent != null) {
			Log.v(TAG, "passcode action = " + mIntent.getStringExtra(PASS_CODE_ACTION));
			// valueOf accepts only an exact constant name and throws an exception for any other
			// string or for null.
			mActionType = PASS_CODE_ACTION_TYPE.valueOf(mIntent.getStringExtra(PASS_CODE_ACTION));
		}

		// The back arrow stays hidden on the first step and is shown only after an OK press moves
		// setup or change on to a later step.
		mBtnBack.setVisibility(View.GONE);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// Restores the setup flow's first step; setting mPassword to "" counts as unset,
				// so the next OK press records a new proposed code.
				if (mActionType == PASS_CODE_ACTION_TYPE.SETUP_PASSWORD_ACTION) {
					mTxvHint.setVisibility(View.VISIBLE);
					mTxvTitle.setVisibility(View.VISIBLE);
					mTxvHint.setText(getResources().getString(R.string.enter_password));
					mTxvTitle.setText(getResources().getString(R.string.setup_a_password));
					mBtnBack.setVisibility(View.GONE);
					mEdtPassCode.setText("");
					mPassword = "";
				}

				// Restores the old-password step; clearing mNewPassword as well keeps the
				// new-password step from being skipped on the way back through.
				if (mActionType == PASS_CODE_ACTION_TYPE.CHANGE_PASSWORD_ACTION) {
					mTxvHint.setVisibility(View.VISIBLE);
					mTxvTitle.setVisibility(View.VISIBLE);
					mTxvHint.setText(getResources().getString(R.string.enter_old_password));
					mTxvTitle.setText(getResources().getString(R.string.change_password));
					mBtnBack.setVisibility(View.GONE);
					mEdtPassCode.setText("");
					mPassword = "";
					mNewPassword = null;
				}
			}
		});

		mImvIcon = (ImageView) findViewById(R.id.imv_icon);

		mTxvHint = (TextViewPlus) findViewById(R.id.txv_hint);

		// In unlock mode the title is hidden, yet it is still filled with the locked app's name
		// looked up from the "package_name" extra.
		if (mActionType == PASS_CODE_ACTION_TYPE.UNLOCK_ACTION) {
			mTxvHint.setVisibility(View.VISIBLE);
			mTxvTitle.setVisibility(View.GONE);
			String appName = Utilities.getAppName(this,mIntent.getStringExtra("package_name"));
			mTxvTitle.setText(getResources().getString(R.string.unlock_app_name, appName));
		}

		if (mActionType == PASS_CODE_ACTION_TYPE.SETUP_PASSWORD_ACTION) {
			mTxvHint.setVisibility(View.VISIBLE);
			mTxvTitle.setVisibility(View.VISIBLE);
			mTxvHint.setText(getResources().getString(R.string.enter_password));
			mTxvTitle.setText(getResources().getString(R.string.setup_a_password));
		}

		if (mActionType == PASS_CODE_ACTION_TYPE.CHANGE_PASSWORD_ACTION) {
			mTxvHint.setVisibility(View.VISIBLE);
			mTxvTitle.setVisibility(View.VISIBLE);
			mTxvHint.setText(getResources().getString(R.string.enter_old_password));
			mTxvTitle.setText(getResources().getString(R.string.change_password));
		}

		// otl consumes every touch, so the field's own touch handling never runs and input arrives
		// only through the on-screen keys.
		mEdtPassCode.setOnTouchListener(otl);

		final Intent returnIntent = new Intent();
		returnIntent.putExtra(PASS_CODE_ACTION, mActionType.toString());
		// Stored passcode read once here; the watcher below compares against this value for the
		// life of the screen.
		final String passcode = SettingData.getInstance(this).getPassCode();

		mEdtPassCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Unlock needs no OK press: with a stored "1234", typing 1, 2, 3, 4 produces four
			// changes and the fourth matches, so the result is set and the activity finishes.
			// Other modes ignore text changes.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mActionType == PASS_CODE_ACTION_TYPE.UNLOCK_ACTION) {
					if (s.toString().equals(passcode)) {
						setResult(Activity.RESULT_OK, returnIntent);
						mService.unlockApp(mIntent.getStringExtra("package_name"));
						finish();
					}
				}
			}
		});

		if (mIntent != null) {
			if (mActionType == PASS_CODE_ACTION_TYPE.UNLOCK_ACTION) {
				mImvIcon.setVisibility(View.VISIBLE);
				// Loads the locked app's icon, using its package name as the key.
				mImageLoader.loadImage(mImvIcon, Utilities.getAppInformation(mIntent.getStringExtra("package_name"), this),
						mIntent.getStringExtra("package_name"));
			} else if (mActionType == PASS_CODE_ACTION_TYPE.SETUP_PASSWORD_ACTION) {
				mImvIcon.setImageResource(R.drawable.ic_launcher);
			} else {
				mImvIcon.setVisibility(View.GONE);
			}
		}

		// Each digit key appends its own label text, so the character entered is whatever the
		// layout shows on that key.
		mTxvZezo = (TextViewPlus) findViewById(R.id.txv_zezo);
		mTxvZezo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvZezo.getText().toString());
				selectToEnd();
			}
		});

		mTxvOne = (TextViewPlus) findViewById(R.id.txv_one);
		mTxvOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvOne.getText().toString());
				selectToEnd();
			}
		});
		mTxvTwo = (TextViewPlus) findViewById(R.id.txv_two);
		mTxvTwo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvTwo.getText().toString());
				selectToEnd();
			}
		});

		mTxvThree = (TextViewPlus) findViewById(R.id.txv_three);
		mTxvThree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvThree.getText().toString());
				selectToEnd();
			}
		});

		mTxvFour = (TextViewPlus) findViewById(R.id.txv_four);
		mTxvFour.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvFour.getText().toString());
				selectToEnd();
			}
		});

		mTxvFive = (TextViewPlus) findViewById(R.id.txv_five);
		mTxvFive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvFive.getText().toString());
				selectToEnd();
			}
		});

		mTxvSix = (TextViewPlus) findViewById(R.id.txv_six);
		mTxvSix.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvSix.getText().toString());
				selectToEnd();
			}
		});

		mTxvSeven = (TextViewPlus) findViewById(R.id.txv_seven);
		mTxvSeven.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvSeven.getText().toString());
				selectToEnd();
			}
		});

		mTxvEight = (TextViewPlus) findViewById(R.id.txv_eight);
		mTxvEight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvEight.getText().toString());
				selectToEnd();
			}
		});

		mTxvNine = (TextViewPlus) findViewById(R.id.txv_nine);
		mTxvNine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEdtPassCode.setText(mEdtPassCode.getText().toString() + mTxvNine.getText().toString());
				selectToEnd();
			}
		});

		mBtnBackSpace = (ImageButton) findViewById(R.id.btn_backspace);
		mBtnBackSpace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Drops only the last character and does nothing on an empty field; for example
				// "123" becomes "12".
				if (mEdtPassCode.getText().toString().length() != 0) {
					mEdtPassCode.setText(mEdtPassCode.getText().toString()
							.substring(0, mEdtPassCode.getText().toString().length() - 1));

					selectToEnd();
				}
			}
		});

		mBtnOk = (TextView) findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent returnIntent = new Intent();
				returnIntent.putExtra(PASS_CODE_ACTION, mActionType.toString());
				// Unlike the watcher, this reads the stored passcode fresh on every OK press.
				final String passcode = SettingData.getInstance(PassCodeActivity.this).getPassCode();

				if (mActionType == PASS_CODE_ACTION_TYPE.UNLOCK_ACTION) {
					// Unlocks on a match; a wrong entry shows the error hint and clears the field
					// so the user can retry.
					if (mEdtPassCode.getText().toString().equals(passcode)) {
						setResult(Activity.RESULT_OK, returnIntent);
						mService.unlockApp(mIntent.getStringExtra("package_name"));
						finish();
					} else {
						mTxvHint.setVisibility(View.VISIBLE);
						mTxvHint.setText(getResources().getString(R.string.password_incorrect));
						mEdtPassCode.setText("");
					}
				} else {
					Log.v(TAG, "pass set = " + (mPassword != null && !mPassword.equals("")));
					// enter password
					if ((mPassword == null || mPassword.equals(""))
							&& mActionType == PASS_CODE_ACTION_TYPE.SETUP_PASSWORD_ACTION) {
						// Setup step one keeps any entry as the proposed code; if the field is
						// empty, mPassword becomes "" and the next press is treated as step one
						// again.
						mPassword = mEdtPassCode.getText().toString();
						mTxvHint.setText(getResources().getString(R.string.confirm_your_password));
						mEdtPassCode.setText("");
						mBtnBack.setVisibility(View.VISIBLE);
						Log.v(TAG, "pass111 set = " + (mPassword != null && !mPassword.equals("")));
					}

					// confirm password
					else if ((mPassword != null && !mPassword.equals("")
							&& mActionType == PASS_CODE_ACTION_TYPE.SETUP_PASSWORD_ACTION)) {
						// Setup step two saves only when the entry equals the first one; a
						// mismatch clears the field but keeps mPassword, so the next press is
						// another confirmation attempt.
						if (mPassword.equals(mEdtPassCode.getText().toString())) {
							SettingData.getInstance(PassCodeActivity.this).setPassCode(mPassword,
									PassCodeActivity.this);
							setResult(Activity.RESULT_OK, returnIntent);
							finish();
							// finish only schedules closing, so this line still runs and clears
							// the pending value.
							mPassword = null;
						} else {
							mTxvHint.setText(getResources()
									.getString(R.string.confirm_new_password_incorrect));
							mEdtPassCode.setText("");
						}
					}

					// old password

					else if ((mPassword == null || mPassword.equals(""))
							&& mActionType == PASS_CODE_ACTION_TYPE.CHANGE_PASSWORD_ACTION) {
						// Change step one: the entry must equal the stored passcode, and is then
						// kept in mPassword to unlock the next steps.
						if (mEdtPassCode.getText().toString().equals(passcode)) {
							mPassword = mEdtPassCode.getText().toString();
							mTxvHint.setText(getResources().getString(R.string.enter_new_password));
							mEdtPassCode.setText("");
							mBtnBack.setVisibility(View.VISIBLE);
						} else {
							mTxvHint.setVisibility(View.VISIBLE);
							mTxvHint.setText(getResources().getString(R.string.password_incorrect));
							mEdtPassCode.setText("");
							// Resetting to "" keeps the flow on the old-password check for the
							// next press.
							mPassword = "";
						}
					}

					// new Password

					else if (mPassword != null && !mPassword.equals("")
							&& mActionType == PASS_CODE_ACTION_TYPE.CHANGE_PASSWORD_ACTION
							&& mNewPassword == null) {
						// Change step two accepts any entry, even an empty one: "" is non-null, so
						// the next press goes straight to confirmation.
						mNewPassword = mEdtPassCode.getText().toString();
						mTxvHint.setText(getResources().getString(R.string.confirm_new_password));
						mEdtPassCode.setText("");
						mBtnBack.setVisibility(View.VISIBLE);
					}

					// confirm new password

					else if (mPassword != null && !mPassword.equals("")
							&& mActionType == PASS_CODE_ACTION_TYPE.CHANGE_PASSWORD_ACTION && mNewPassword != null) {
						// Change step three saves only on a match; on success it also unlocks the
						// app from the "package_name" extra and shows a success toast.
						if (mNewPassword.equals(mEdtPassCode.getText().toString())) {
							SettingData.getInstance(PassCodeActivity.this).setPassCode(mNewPassword,
									PassCodeActivity.this);
							setResult(Activity.RESULT_OK, returnIntent);
							mService.unlockApp(mIntent.getStringExtra("package_name"));
							finish();
							Toast.makeText(mService, getResources()
										.getString(R.string.change_passcode_sucessfully), Toast.LENGTH_LONG)
									.show();
						} else {
							mTxvHint.setText(getResources()
									.getString(R.string.confirm_new_password_incorrect));
							// A mismatch keeps mNewPassword, so the next press is another
							// confirmation attempt against the same candidate.
							mEdtPassCode.setText("");
						}
					}
				}
			}
		});
		 adView = (AdView) this.findViewById(R.id.adView);
		  AdRequest adRequest = new AdRequest.Builder().build();
		  // Requests a banner with default targeting through the ad view declared in the layout.
		  adView.loadAd(adRequest);
	}

	

	View.OnTouchListener otl = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true; // the listener has consumed the event
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean on = false;
		// Back cancels the screen. Outside the change flow it also starts the home screen before
		// finishing, and it returns false even though the key was handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			if (mActionType != PASS_CODE_ACTION_TYPE.CHANGE_PASSWORD_ACTION) {
				gotoHome();
			}
			finish();
		} else {
			on = super.onKeyDown(keyCode, event);
		}
		return on;
	}

	private void gotoHome() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is set on the home intent, which launches the launcher in its own task.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
	}
	
	@Override
	  protected void onResume() {
	    super.onResume();
	    // Resumes the banner ad along with the activity.
	    adView.resume();
	  }

	  @Override
	  protected void onPause() {
	    // Pauses the ad before the activity itself pauses, mirroring onResume.
	    adView.pause();
	    super.onPause();
	  }
	 

	 
}
