/*
 * Receives broadcasts and only writes a verbose log entry, without using the context or intent.
 */
package com.lanvozo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ApplicationBroadcastService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("ApplicationBroadcastService", "receiver");
	}

}
