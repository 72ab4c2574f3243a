// Stand-in for the MPAndroidChart library (not served by a registry): writes a value as a percentage.
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
    public String getFormattedValue(float value) {
        return String.format("%.1f %%", value);
    }
}
