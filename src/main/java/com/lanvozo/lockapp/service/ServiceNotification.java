/*
 * Lazily created singleton that posts a notification under an id the caller gives, through the
 * system NotificationManager; posting again with the same id replaces the earlier notification.
 */
package com.lanvozo.lockapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

/**
 * Posts the lock service's notification.
 */
public class ServiceNotification {
    private static final String TAG = "ServiceNotification";
    private static ServiceNotification sInstance;

    public static ServiceNotification getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceNotification();
        }
        return sInstance;
    }

    public void showNotification(Context context, int id, Notification notification) {
        Log.v(TAG, "show notification " + id);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ServiceTest reads the service's notification back by id 1, so that id is the key for
        // later lookups and replacements.
        manager.notify(id, notification);
    }
}
