/*
 * Receives a scan's sorted app list and locked package names, posted through LockService's
 * Handler.
 */
package com.lanvozo.lockapp.listener;

import com.lanvozo.data.AppInformation;

import java.util.ArrayList;

public interface OnLoadAppInforListener {
    public void onLoadSucessFully(ArrayList<AppInformation> listAppInfor, ArrayList<String> mListLockPkg);
}
