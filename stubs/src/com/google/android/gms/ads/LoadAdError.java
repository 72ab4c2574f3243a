// Stand-in for Google Mobile Ads (not served by a registry; no ad service in this build): the error every ad load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
