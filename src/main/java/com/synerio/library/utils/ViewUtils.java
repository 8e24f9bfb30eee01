package com.synerio.library.utils;

import android.content.Context;

/**
 * Screen unit conversions, using the display density read at init.
 */
public class ViewUtils {

    /**
     * Stays 1 until init runs, so earlier calls return dp unchanged.
     */
    private static float mDensity = 1f;

    public static void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(int dp) {
        // Rounded to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5 px.
        return Math.round(dp * mDensity);
    }
}
