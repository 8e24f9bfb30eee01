/*
 * Stand-in for the AdColony ad SDK (not served by any registry here): no ad network, no video.
 * configure() with a non-empty app id makes its zones fillable; a request for a configured zone is
 * filled, any other is not, both answered on the main thread as the SDK does.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {

    private static final Set<String> sZones = new HashSet<>();

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        if (TextUtils.isEmpty(appId)) return false;
        sZones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sZones.contains(zoneId)) {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone());
                }
            }
        });
        return true;
    }
}
