/*
 * Static helpers that keep a list of locked package names and an unlock pattern as strings in one
 * private SharedPreferences file, plus package manager lookups for app labels. The locked list is
 * stored as one string joined with '-'. getListAppLocked splits it, isLocked and removeAppLocker
 * read through it, and removeAppLocker writes the whole list back with saveListAppLocked. A
 * missing key reads as an empty string, which the callers treat as no list or no pattern.
 */
package com.lanvozo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanvozo.data.AppInformation;

import java.util.ArrayList;
import java.util.List;

public class Utilities {

	private static final String PRE_NAME =		"cfgprefrence";
	private static final String APP_LOCKED_KEY =	"app_locked";
	private static final String PATTERN_KEY =	"pattern";

	public static boolean saveStringToSharedPreferences(String save, Context context, String key) {

		boolean saved = false;
		SharedPreferences mPrefrence = context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefrenceEdit = mPrefrence.edit();

		if (mPrefrenceEdit != null) {
			mPrefrenceEdit.putString(key, save);
			// commit writes synchronously and reports success, and that result is what this method
			// returns.
			saved = mPrefrenceEdit.commit();			
		}

		return saved;
	}

	public static String getStringFromSharedPreferences(String key, Context context) {
		SharedPreferences mPrefrence = context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);

		if (mPrefrence == null) {
			return "";
		}

		// An absent key yields "" rather than null.
		return mPrefrence.getString(key, "");
	}

	public static ArrayList<String> getListAppLocked(Context context) {
		String saveString = getStringFromSharedPreferences(APP_LOCKED_KEY, context);
		ArrayList<String> listResult = new ArrayList<String>();
		if (saveString != null && !saveString.equals("")) {
			// Without a dash the whole string is one entry. For example, "a-b" gives [a, b] and
			// "a" gives [a].
			if (saveString.contains("-")) {
				String[] listElement = saveString.split("-");
				for (String element : listElement) {
					// Skips empty pieces, such as the one between the dashes in "a--b".
					if (element == null || element.equals("")) {
						continue;
					}

					listResult.add(element);
				}
			} else {
				listResult.add(saveString);
			}			
		}
		return listResult;
	}
	
	public static void savePatternToSharedPreferences(Context context, char[] pattern) {
		String strPattern = String.valueOf(pattern);
		Log.v("debug", "pattern saved");
		saveStringToSharedPreferences(strPattern, context, PATTERN_KEY);		
	}
	
	public static char[] loadPatternFromSharePreferences(Context context) {
		String strPattern = getStringFromSharedPreferences(PATTERN_KEY, context);
		Log.v("debug", "pattern loaded");
		char[] result = null;
		// An empty stored string counts as no pattern, so saving an empty array reads back as
		// null.
		if (strPattern == null || strPattern.equals("")) {
			result = null;
		} else {
			result = strPattern.toCharArray();
		}
		return result;
	}

	public static void saveListAppLocked(Context context, List<String> applockeds) {
		String strListApp = "";

		for (String applocked : applockeds) {
			// The first name is stored without a prefix and later ones with a dash. For example,
			// [a, b] becomes "a-b", and an empty list stores "".
			if (strListApp.equals("")) {
				strListApp = applocked;
			} else {
				strListApp += "-" + applocked;
			}
		}

		saveStringToSharedPreferences(strListApp, context, APP_LOCKED_KEY);
	}

	public static boolean isLocked(String appPackageName, Context context) {
		ArrayList<String> listApplocked = getListAppLocked(context);

		for (String packageName : listApplocked) {
			if (packageName.equals(appPackageName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * remove package name from locked list
	 */
	public static void removeAppLocker(String appPackageName, Context context) {
		ArrayList<String> listApplocked = getListAppLocked(context);
		// remove(Object) drops only the first matching entry. The list is saved back even when
		// nothing was removed.
		if (listApplocked.contains(appPackageName)) {
			listApplocked.remove(appPackageName);
		}

		saveListAppLocked(context, listApplocked);
	}

	/**
	 * Returns the label of the given package, or "(unknown)" if it is not installed.
	 */
	public static String getAppName(Context context, String packageName) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Uses the label when the package is found and falls back to "(unknown)" otherwise,
		// converting either to a String.
		return (ai != null ? pm.getApplicationLabel(ai) : "(unknown)").toString();
	}

	public static AppInformation getAppInformation(String packageName, Context context) {
		ApplicationInfo applicationInfo = null;
		AppInformation information = null;
		try {
			applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			// If the package is not installed, the exception is logged and null is returned, so
			// callers must handle a null result.
			String name = applicationInfo.loadLabel(context.getPackageManager()).toString();
			information = new AppInformation(applicationInfo, true, name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return information;
	}
}
