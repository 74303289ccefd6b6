/*
 * The counter is static, is only ever incremented and is shared by all callers.
 */
package com.appyet.stub;

import android.app.Activity;

/**
 * Stand-in for the ad service: shows no ad, only counts the times the app asks for one.
 */
public final class Ads {
    public static int shown;

    private Ads() {
    }

    public static void maybeShowAd(Activity activity) {
        shown++;
    }
}
