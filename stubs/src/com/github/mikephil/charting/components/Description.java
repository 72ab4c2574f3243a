// Stand-in for the MPAndroidChart library (not served by a registry): the chart description; no description is drawn.
package com.github.mikephil.charting.components;

public class Description {
    public void setEnabled(boolean enabled) {
    }
}
