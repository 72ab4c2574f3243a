// Stand-in for Google Mobile Ads (not served by a registry; no ad service in this build): there is nothing to start, so the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
