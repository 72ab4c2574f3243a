// Stand-in for Google Mobile Ads (not served by a registry; no ad service in this build): the start-up listener.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
