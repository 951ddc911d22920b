package com.startapp.android.publish.adsCommon;

import android.content.Context;

/**
 * Stand-in for the StartApp ad SDK, which no registry here serves: it has the call MainActivity
 * makes and shows no ads.
 */
public class StartAppSDK {

    /**
     * Ignores its arguments and starts no SDK.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
