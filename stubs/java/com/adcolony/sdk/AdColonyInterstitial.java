/*
 * Stand-in for the AdColony ad SDK: a filled ad that, shown, opens and closes at once.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {

    private final AdColonyInterstitialListener mListener;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        mListener = listener;
    }

    public boolean show() {
        mListener.onOpened(this);
        mListener.onClosed(this);
        return true;
    }
}
