/*
 * Starts LockService for every broadcast it receives, whatever the intent's action; if the service
 * already runs, this only delivers another start request.
 */
package com.lanvozo.lockapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent service = new Intent(context, LockService.class);
        context.startService(service);
    }
}
