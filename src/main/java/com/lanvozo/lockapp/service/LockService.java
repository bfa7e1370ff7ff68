/*
 * Background service that keeps a list of locked packages, polls the front app about every 500 ms
 * and, when that app is locked, starts a lock screen chosen by the lock type setting. onCreate
 * loads the list, shows an ongoing notification, starts the polling thread and registers receivers
 * for the recheck broadcast and package changes; onDestroy unregisters them and stops the loop.
 * Clients bound through LocalBinder can change the list, request an app scan whose result is
 * posted to a listener, and mark a package unlocked. mAppUnlocked links unlockApp and checkLock:
 * while set, checks skip locking until that app leaves the front.
 */
package com.lanvozo.lockapp.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lanvozo.data.AppInformation;
import com.lanvozo.data.SettingData;
import com.lanvozo.lockapp.HackActivity;
import com.lanvozo.lockapp.LockPatternActivity;
import com.lanvozo.lockapp.MainActivity;
import com.lanvozo.lockapp.PassCodeActivity;
import com.lanvozo.lockapp.R;
import com.lanvozo.lockapp.listener.OnLoadAppInforListener;
import com.lanvozo.lockapp.listener.OnSettingChangeListtener;
import com.lanvozo.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LockService extends Service {
    /**
     * Notification id passed to ServiceNotification.showNotification.
     */
    protected static int SERVICE_NOTIFICATION = 1;
    /**
     * Extra key under which every lock activity receives the package it is guarding.
     */
    public static final String APP_LOCK_PACKAGE_NAME = "package_name";
    private static final String TAG = "LockService";
    private static final int REQ_ENTER_PATTERN = 2;
    /**
     * Action of the broadcast that ReCheckAlarmReceiver listens for; each one received runs
     * checkLock.
     */
    private static final String RECHECK_ALARM = "com.lanvozo.lockapp.service.RECHECK_ALARM";
    private OnLoadAppInforListener mOnLoadAppInforListener;
    String lastFrontAppPkg;
    /**
     * Package names that trigger the lock screen; loaded from storage in onCreate, then changed
     * through the synchronized add and remove methods and by each scan.
     */
    private ArrayList<String> mListLockPkg;
    private ServiceNotification mServiceNotification = null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Package the user just unlocked, or empty when none; while set, checkLock shows no lock
     * screen and instead waits for that app to leave the front, then clears it.
     */
    private String mAppUnlocked = "";
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the service;
     * scan results are posted back through it.
     */
    private Handler mHandler = new Handler();
    protected PendingIntent mPAlarmIntent;
    protected Intent mAlarmIntent = new Intent(RECHECK_ALARM);
    private BroadcastReceiver mAlarmReceiver = new ReCheckAlarmReceiver();
    private SettingData mSettingData;
    private OnSettingChangeListtener mOnSettingChangeListtener;
    /**
     * Volatile so the polling thread sees the write made in onDestroy.
     */
    private volatile boolean mStopped = false;


    /**
     * A result already posted is then dropped too, because the posted runnable reads the field
     * again before calling it.
     */
    public void unRegisOnLoaddAppInforListener() {
        this.mOnLoadAppInforListener = null;
    }

    /**
     * Stores the listener and scans on a new thread so the caller is not blocked by PackageManager
     * queries; a later call replaces the listener that a running scan will report to.
     */
    public void queryAppData(OnLoadAppInforListener listener) {
        this.mOnLoadAppInforListener = listener;
        Thread loadDataThread = new Thread() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                getListAppInfor(pm);
                super.run();
            }
        };
        loadDataThread.start();

    }

    /**
     * Builds one AppInformation per launchable package, marks those stored as locked and adds them
     * to mListLockPkg, sorts by AppInformation's natural order and posts both lists. Called from
     * the queryAppData thread and from the package change receiver.
     */
    private void getListAppInfor(PackageManager pm) {
        final ArrayList<AppInformation> listAppInfor = new ArrayList<AppInformation>();
        final ArrayList<String> listSelected = new ArrayList<>();
        // An ACTION_MAIN intent with no category matches every activity declaring MAIN, so one
        // package can appear several times in the result.
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // For each launchable application, get its name and lock state.
        for (ResolveInfo rInfo : list) {
            String pkg = rInfo.activityInfo.applicationInfo.packageName;
            // Keeps a package only if it has a launch intent, is not this app and is not listed
            // yet; e.g. a package with two MAIN activities yields one entry.
            if (pm.getLaunchIntentForPackage(pkg) != null && !pkg.equals(getPackageName()) && !checkContain(listAppInfor, pkg)) {
                String name = rInfo.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                boolean isLocked = false;
                if (Utilities.isLocked(pkg, this)) {
                    isLocked = true;
                    listSelected.add(pkg);
                    // Keeps the in-memory lock list in step with storage; addLockApp ignores a
                    // package already present.
                    this.addLockApp(pkg);
                }
                AppInformation appInfor = new AppInformation(rInfo.activityInfo.applicationInfo, isLocked, name);

                listAppInfor.add(appInfor);
            } else {
                Log.v(TAG, "package name check =" + pkg);
            }
        }
        if (listAppInfor.size() > 0) {
            Collections.sort(listAppInfor);
        }

        // Checked here to skip posting, and again inside the runnable because the listener may be
        // cleared before the post runs.
        if (mOnLoadAppInforListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnLoadAppInforListener != null) {
                        mOnLoadAppInforListener.onLoadSucessFully(listAppInfor, listSelected);
                    }
                }
            });

        }

    }

    /**
     * Linear search by packageName, so a scan of n packages costs up to about n²/2 comparisons.
     */
    public boolean checkContain(ArrayList<AppInformation> listAppInfor, String packageName) {
        for (AppInformation infor : listAppInfor) {
            if (infor.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the package only if a running process lists it first in pkgList and it is not this
     * app; otherwise mAppUnlocked keeps its value.
     */
    public synchronized void unlockApp(String packageName) {
        synchronized (mAppUnlocked) {
            Log.v(TAG, "start activity logacc "+ packageName+"  running "+ isProcessRunning(mAppUnlocked));
            if (isProcessRunning(packageName) && !packageName.equals(getPackageName())) {
                mAppUnlocked = packageName;//remember the unlocked app so it is not locked again while in front
            }
        }
    }

    /**
     * True when some running process has the name as its first pkgList entry; later entries of a
     * process are not compared.
     */
    public boolean isProcessRunning(String process) {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).pkgList[0].equals(process)) {
                return true;
            }

        }
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Unlike the single-package overload, adds every element, including ones already in the list.
     */
    public synchronized void addLockApp(ArrayList<String> listlockPkg) {
        mListLockPkg.addAll(listlockPkg);
    }

    public synchronized void addLockApp(String applock) {
        if (!mListLockPkg.contains(applock)) {
            mListLockPkg.add(applock);
        }
    }

    public synchronized void removeLockApp(String applock) {
        if (mListLockPkg.contains(applock)) {
            mListLockPkg.remove(applock);
        }
    }

    /**
     * Hands clients that bind in the same process a direct reference to the service.
     */
    public class LocalBinder extends Binder {
        public LockService getService() {
            return LockService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before startCheckLockAlarm, because the polling thread reads mListLockPkg on its
        // first round.
        mListLockPkg = Utilities.getListAppLocked(this);
        mServiceNotification = ServiceNotification.getInstance();
        updateServiceNotification();
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with those
        // of mAlarmIntent.
        mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver(mAlarmReceiver, new IntentFilter(RECHECK_ALARM));
        startCheckLockAlarm();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        registerReceiver(mPackageChangeReceiver, intentFilter);
        Log.v(TAG, "service oncreate");
    }

    private boolean appUnlockIsForground(String currentRuning) {
        return !mAppUnlocked.equals("") && isAppForground(getPackageName());
    }

    /**
     * On Lollipop and later takes the process name of the first entry from getRunningAppProcesses,
     * otherwise the package of the most recent task's top activity, and compares it with the given
     * name.
     */
    private boolean isAppForground(String packageName) {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        String currentPackageRunning;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            currentPackageRunning = activityManager.getRunningAppProcesses().get(0).processName;
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            currentPackageRunning = taskInfo.get(0).topActivity.getPackageName();
        }
        return currentPackageRunning.equals(packageName);
    }

    /**
     * Builds an ongoing notification that opens MainActivity; FLAG_NO_CLEAR and FLAG_ONGOING_EVENT
     * keep it from being removed by clear-all.
     */
    protected void updateServiceNotification() {
        Notification n = new Notification(R.drawable.ic_launcher, // the icon for the
                // status bar
                "LockApp", System.currentTimeMillis());
        n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // If MainActivity is already in its task, the activities above it are finished instead of
        // a new instance being stacked.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        n.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        n.setLatestEventInfo(this, "Applocker", "Applocker enable", n.contentIntent);

        mServiceNotification.showNotification(this, SERVICE_NOTIFICATION, n);
    }

    /**
     * Receivers registered with registerReceiver and no Handler run on the main thread, so
     * checkLock runs there too.
     */
    private class ReCheckAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent i) {
            checkLock();
        }
    }

    /**
     * Re-reads the settings on each call, so a lock type change applies at the next check.
     * PASS_CODE opens PassCodeActivity, FAKE_FORCE_CLOSE sends the user home and then opens
     * HackActivity, any other type opens LockPatternActivity in compare mode.
     */
    private void startLockActivity(String appPackage) {
        Log.v("debug", "startLockActivity ");
        mSettingData = SettingData.getInstance(this);
        if (!mSettingData.getLockType().equals(SettingData.LOCK_TYPE.PASS_CODE)) {
            Log.v("debug", "startLockActivity1 ");
            if (mSettingData.getLockType().equals(SettingData.LOCK_TYPE.FAKE_FORCE_CLOSE)) {
                Log.v("debug", "startLockActivity2 ");
                // Home is started first so the launcher is in front before HackActivity appears;
                // the 500 ms sleep blocks whichever thread called checkLock.
                gotoHome();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(this, HackActivity.class);
                // NEW_TASK is needed to start an activity from a service context; with CLEAR_TASK
                // the target task is emptied before the activity starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(APP_LOCK_PACKAGE_NAME, appPackage);
                // Same action extra as the PASS_CODE branch.
                intent.putExtra("pass_code_action", PassCodeActivity.PASS_CODE_ACTION_TYPE.UNLOCK_ACTION.toString());
                startActivity(intent);
            } else {
                Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this,
                        LockPatternActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(APP_LOCK_PACKAGE_NAME, appPackage);
                // The stored pattern goes with the intent so the activity compares the drawn
                // pattern against it.
                intent.putExtra(LockPatternActivity.EXTRA_PATTERN, Utilities.loadPatternFromSharePreferences(this));
                startActivity(intent);

            }
        } else {
            Log.v("debug", "startLockActivity3 ");
            Intent itent = new Intent(this, PassCodeActivity.class);
            itent.putExtra(APP_LOCK_PACKAGE_NAME, appPackage);
            itent.putExtra("pass_code_action", PassCodeActivity.PASS_CODE_ACTION_TYPE.UNLOCK_ACTION.toString());
            // This branch sets no CLEAR_TOP, unlike the other two.
            itent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            itent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            itent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(itent);

        }
    }

    /**
     * The loop runs until onDestroy, and an interrupt is only logged. Each round takes 500 ms plus
     * however long checkLock runs.
     */
    private void startCheckLockAlarm() {
        Thread notifyThread = new Thread() {
            public void run() {
                // mStopped is read only between rounds, so one more checkLock may run after
                // onDestroy.
                while (!mStopped) {
                    checkLock();
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        notifyThread.start();
    }

    BroadcastReceiver mPackageChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "application change");

            // On removal, but not the one an update sends, the package is dropped from both stored
            // and in-memory lock lists. The app list is reloaded for every package change.
            if ((intent.getAction().equals(Intent.ACTION_UNINSTALL_PACKAGE) || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                String packageNameRemove;
                Uri uri = intent.getData();
                if (uri != null) {
                    // For a package: URI the scheme-specific part is the bare package name, e.g.
                    // package:com.example.app gives com.example.app.
                    packageNameRemove = uri.getSchemeSpecificPart();
                } else {
                    packageNameRemove = null;
                }
                Utilities.removeAppLocker(packageNameRemove, LockService.this);
                removeLockApp(packageNameRemove);
            }
            PackageManager pm = getPackageManager();
            // Runs the scan on the receiver's thread; it also re-adds stored locked packages to
            // mListLockPkg and reaches the listener only if one is registered.
            getListAppInfor(pm);
        }
    };
    /**
     * Orders most recent first: last-used times 200 and 100 sort as 200, then 100; equal times
     * compare as 0.
     */
    static class RecentUseComparator implements Comparator<UsageStats> {

        @Override
        public int compare(UsageStats lhs, UsageStats rhs) {
            return (lhs.getLastTimeUsed() > rhs.getLastTimeUsed()) ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed()) ? 0 : 1;
        }
    }

    /**
     * Returns the most recently used package in the last second of usage stats, or an empty string
     * when the query returns null or nothing.
     */
    String getTopPackage() {
        long ts = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> usageStats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, ts-1000, ts);
        String topPackageName;
        if (usageStats == null)
            topPackageName = "";
        else if (usageStats.size() == 0)
            topPackageName = "";
        else {
            Collections.sort(usageStats, new RecentUseComparator());
            topPackageName = usageStats.get(0).getPackageName();
        }
        return topPackageName;
    }

    /**
     * Runs on both the polling thread and the broadcast receiver. While an app is unlocked, it
     * blocks while that app is in front, then clears the unlock. Otherwise it shows the lock
     * screen if the front package is locked.
     */
    private void checkLock() {
        synchronized (mAppUnlocked) {
            Log.v(TAG, " mAppUnlocked=" + mAppUnlocked);
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            String currentPackageRunning;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Same front-app test as isAppForground, inlined.
                currentPackageRunning = activityManager.getRunningAppProcesses().get(0).processName;
            } else {
                currentPackageRunning = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
            }
            Log.v("debug", "currentPackageRunning =" + currentPackageRunning);
            // Nothing is checked while this app is in front, so its own lock screen does not
            // retrigger locking and mAppUnlocked is kept.
            if (!currentPackageRunning.equals(getPackageName())) {
                if (!mAppUnlocked.equals("")) {
                    // wait until the unlocked app leaves the foreground, then lock it again
                    if (isAppForground(mAppUnlocked) && !isAppForground(getPackageName())) {
                        // Polls every 1000 ms until the unlocked package is no longer reported in
                        // front, holding up the calling thread the whole time.
                        while (isAppForground(mAppUnlocked)) {
                            try {
                                Log.v(TAG, "wait background");
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Cleared even when the unlocked app was not in front, so this round locks
                    // nothing; e.g. if a locked app is in front, the next round about 500 ms later
                    // shows the lock screen.
                    mAppUnlocked = "";
                } else {
                    Log.v("debug", "---------------startLockActivity " + currentPackageRunning + "-------" + mListLockPkg);
                    // Exact string match against the front process name.
                    if (mListLockPkg.contains(currentPackageRunning)) {
                        startLockActivity(currentPackageRunning);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "service onDestroy");
        // Receivers are unregistered before the flag is set; the polling thread may still finish
        // its current round.
        unregisterReceiver(mPackageChangeReceiver);
        unregisterReceiver(mAlarmReceiver);
        mStopped = true;
        super.onDestroy();

    }

    /**
     * Launches whichever activity handles the HOME category; NEW_TASK is needed when starting from
     * a service.
     */
    private void gotoHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);

    }

    /**
     * Only one listener is kept; a new registration replaces the old one.
     */
    public void regisOnSettingChangeListtener(OnSettingChangeListtener onSettingChangeListtener) {
        this.mOnSettingChangeListtener = onSettingChangeListtener;
    }

    /**
     * Calls the listener synchronously on the caller's thread, and does nothing when none is
     * registered.
     */
    public void notifySettingChange() {
        if (mOnSettingChangeListtener != null) {
            mOnSettingChangeListtener.onChange();
        }
    }
}
