package com.startapp.android.publish.adsCommon;

import android.app.Activity;

/**
 * Stand-in for the StartApp ad SDK, which no registry here serves: it has the calls MainActivity
 * makes and shows no ads.
 */
public class StartAppAd {

    public static void disableSplash() {
    }

    public static void enableAutoInterstitial() {
    }

    /**
     * Shows no ad here, unlike the SDK.
     */
    public static void onBackPressed(Activity activity) {
    }
}
