/*
 * Reports a dismissed notification to the data service. It logs every extra with its type, copies
 * title, msg and promo_id into a string map, initialises ClientUtils with the context and passes
 * the map to DataService.notificationDismissed.
 */
package com.synerio.library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synerio.library.data.services.DataService;
import com.synerio.library.utils.ClientUtils;

import java.util.HashMap;
import java.util.Map;

public class NotificationDismissReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("CANDELA", getClass().getName() + ".onReceive");
		Log.d("CANDELA", "Received notification: " + intent.getExtras());

		Log.d("CANDELA", "data: " + intent + ", " + (intent != null ? intent.getExtras() : "no data"));
		if (intent != null && intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				Object data = intent.getExtras().get(key);
				// Each extra is logged as key, value and class name, with an empty value and
				// "null" standing in when the value is null.
				Log.d("CANDELA", String.format("%s %s (%s)", key, data != null? data.toString() : "", data != null? data.getClass().getName() : "null"));
			}
		}

		Map<String, String> msgData = new HashMap<>();
		// Missing extras, or no extras at all, become empty strings, so the map never holds null
		// values.
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
		msgData.put("title", extras.getString("title", ""));
		msgData.put("msg", extras.getString("msg", ""));
		msgData.put("promo_id", extras.getString("promo_id", ""));

		// ClientUtils is initialised before the DataService singleton is fetched and called.
		ClientUtils.init(context);
		DataService.getInstance().notificationDismissed(msgData);
	}
}
