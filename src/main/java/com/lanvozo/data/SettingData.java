/*
 * Keeps the lock settings as a single shared object, backed by string values saved through
 * Utilities. Each setter writes the value to preferences first and then to its field. Every
 * getInstance call reloads all fields from preferences, so a reader always starts from what was
 * last saved, and the enum settings fall back to defaults when nothing is stored.
 */
package com.lanvozo.data;

import android.content.Context;

import com.lanvozo.util.Utilities;

public class SettingData {

	private static final String TAG = "SettingData";
    
	/**
	 * Created lazily on first getInstance and shared by every caller.
	 */
	private static SettingData sInstance;
	
	private static final String PASS_CODE_SAVE_KEY  = "pass_code_key";
	
	private static final String TIME_SETTING_SAVE_KEY  = "time_setting";
	
	private static final String LOCK_SETTING_SAVE_KEY  = "lock_setting_key";
	
	private static final String LOCK_TYPE_SAVE_KEY  = "lock_Type";
	
	private static final String PATTERN_CODE_SAVE_KEY   = "pattern_code";
	
	public static final String  LOCK_TYPE_PASS_CODE  = "lock_Type_pass_code";
	
	public static final String LOCK_TYPE_PATTERM   = "lock_Type_pattern";
	
	private static final String IS_REQUIRE_PASSWORD_SAVE_KEY   = "is_require_password";
	
	public static enum LOCK_SETTING_TYPE {TIME, HOME,CLOSE_APP};
	
	private LOCK_SETTING_TYPE mLockSetting;
	
	public static enum LOCK_TYPE {PASS_CODE, LOCK_PATTERM, FAKE_FORCE_CLOSE};
	
	private LOCK_TYPE mLockType;
	
	private String mPassCode;
	
	private String mTimeSetting;
	
	private char[] mPatternCode;
	
	/**
	 * Stays true unless loadSetting finds the stored string "false".
	 */
	private boolean mIsRequirePassword = true; 

	/**
	 * Reloads every call, not just on creation, so values saved through another path are picked up
	 * the next time any caller asks.
	 */
	public static SettingData getInstance(Context context){
		if (sInstance == null) {
			sInstance = new SettingData();
		} 
		sInstance.loadSetting(context);
		return sInstance;
	}

    public char[] getPatternCode() {
		return mPatternCode;
	}
	
	/**
	 * String.valueOf(char[]) stores the characters themselves, which loadSetting turns back into
	 * an array with toCharArray.
	 */
	public void setPatternCode(char[] mPatternCode, Context context) {
		Utilities.saveStringToSharedPreferences(String.valueOf(mPatternCode), context, PATTERN_CODE_SAVE_KEY);
		this.mPatternCode = mPatternCode;
	}
	
	public LOCK_SETTING_TYPE getLockSetting() {
		return mLockSetting;
	}
	
	public void setLockSetting(LOCK_SETTING_TYPE mLockSetting, Context context) {
		// The enum constant's name is saved, so loadSetting can rebuild it with valueOf.
		Utilities.saveStringToSharedPreferences(mLockSetting.toString(), context, LOCK_SETTING_SAVE_KEY);
		this.mLockSetting = mLockSetting;
	}
	
	
	public LOCK_TYPE getLockType() {
		return mLockType;
	}
	
	public void setLockType(LOCK_TYPE mLockType, Context context) {
		Utilities.saveStringToSharedPreferences(mLockType.toString(), context, LOCK_TYPE_SAVE_KEY);
		this.mLockType = mLockType;
	}
	
	public  void loadSetting(Context context) {
		mPassCode =  Utilities.getStringFromSharedPreferences(PASS_CODE_SAVE_KEY, context);
		mTimeSetting =  Utilities.getStringFromSharedPreferences(TIME_SETTING_SAVE_KEY, context);
		mPatternCode =  Utilities.getStringFromSharedPreferences(PATTERN_CODE_SAVE_KEY, context).toCharArray();
		String locksetting = Utilities.getStringFromSharedPreferences(LOCK_SETTING_SAVE_KEY, context);
		String  isRequirePassword = Utilities.getStringFromSharedPreferences(IS_REQUIRE_PASSWORD_SAVE_KEY, context);
		// Only the exact string "false" turns the requirement off. A missing, empty or any other
		// stored value means the password is required.
		if(isRequirePassword == null || isRequirePassword.equals("")
				|| !isRequirePassword.equals(String.valueOf(false))) {
			mIsRequirePassword = true;
		} else {
			mIsRequirePassword = false;
		}
		// With nothing stored, the lock setting defaults to HOME. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		if (locksetting == null || locksetting.equals("")) {
			mLockSetting = LOCK_SETTING_TYPE.HOME;
		} else {
			mLockSetting =  LOCK_SETTING_TYPE.valueOf(locksetting);
		}
		String lockType=Utilities.getStringFromSharedPreferences(LOCK_TYPE_SAVE_KEY, context);
		// With nothing stored, the lock type defaults to PASS_CODE.
		if (lockType == null || lockType.equals("")) {
			mLockType = LOCK_TYPE.PASS_CODE;
		} else {
			mLockType =  LOCK_TYPE.valueOf(lockType);
		}
	}
	public void setRequirePassword(boolean check, Context context) {
		Utilities.saveStringToSharedPreferences(String.valueOf(check), context, IS_REQUIRE_PASSWORD_SAVE_KEY);
		mIsRequirePassword = check ;
	}
	
	public String getTimeSetting() {
		return mTimeSetting;
	}
	
	public boolean getRequirePassword() {
		return mIsRequirePassword;
	}
	
	public void setTimeSetting(String timeSetting, Context context) {
		Utilities.saveStringToSharedPreferences(timeSetting, context, TIME_SETTING_SAVE_KEY);
		this.mTimeSetting = timeSetting;
	}
	
	public String getPassCode() {
		return mPassCode;
	}
	
	public void setPassCode(String passCode, Context context) {
		Utilities.saveStringToSharedPreferences(passCode, context, PASS_CODE_SAVE_KEY);
		this.mPassCode = passCode;
	}
	
}
