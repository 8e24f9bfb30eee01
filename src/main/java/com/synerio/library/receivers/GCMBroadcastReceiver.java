package com.synerio.library.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.synerio.library.services.GCMIntentService;

/**
 * A broadcast receiver to handle intents from GCM.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("CANDELA", getClass().getName() + ".onReceive");

		Log.d("CANDELA", "Received notification: " + intent.getExtras());

		Log.d("CANDELA", "data: " + intent + ", " + (intent != null ? intent.getExtras() : "no data"));
		if (intent != null && intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				// Each extra is logged with its value and runtime class to show how the push
				// payload was typed.
				Object data = intent.getExtras().get(key);
				Log.d("CANDELA", String.format("%s %s (%s)", key, data != null? data.toString() : "", data != null? data.getClass().getName() : "null"));
			}
		}

		// Explicitly specify that GCMIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GCMIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// RESULT_OK marks the broadcast as handled for the sender of an ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
