// Stand-in for Google Mobile Ads (not served by a registry; no ad service in this build): an ad error.
package com.google.android.gms.ads;

public class AdError {
}
