/*
 * An installed-application record that adds a display name and a selected flag. Lists of these
 * sort by the first character of the name.
 */
package com.lanvozo.data;

import android.content.pm.ApplicationInfo;

public class AppInformation extends ApplicationInfo implements Comparable<AppInformation>  {
    
	private boolean mIsSelected;
	private String mName;
	
	public boolean isIsSelected() {
		return mIsSelected;
	}
	
	public String getName() {
		return mName;
	}

	/**
	 * Copies the fields of the given ApplicationInfo through the superclass copy constructor.
	 */
	public AppInformation(ApplicationInfo infor,boolean isSelected, String apname) {
		super(infor);
		this.mIsSelected = isSelected;
		this.mName = apname;
	}
	
	public void setIsSelected(boolean isSelected) {
		this.mIsSelected = isSelected;
	}
	
	/**
	 * Compares only the first char code, and the order is case-sensitive: Camera vs Chrome gives
	 * 0, and Camera vs Maps gives -1. Empty names sort after non-empty ones: "" vs Maps gives 1.
	 */
	@Override
	public int compareTo(AppInformation val) {
		String anotherName = val.getName();
		if (anotherName.length() == 0 && mName.length() > 0) {
			return -1;
		}
		if (anotherName.length() == 0 && mName.length() == 0) {
			return 0;
		}
		if (anotherName.length() > 0 && mName.length() == 0) {
			return 1;
		}
		if (anotherName.charAt(0) < mName.charAt(0)) {
			return 1;
		} else if (anotherName.charAt(0) > mName.charAt(0)) {
			return -1;
		} else {
			return 0;
		}
	}
	

}
