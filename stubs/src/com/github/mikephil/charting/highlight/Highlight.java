// Stand-in for the MPAndroidChart library (not served by a registry): a highlighted value (only passed as null).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
