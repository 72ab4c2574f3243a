// Stand-in for the MPAndroidChart library (not served by a registry): one slice value with its label.
package com.github.mikephil.charting.data;

public class PieEntry {
    float value;
    String label;

    public PieEntry(float value, String label) {
        this.value = value;
        this.label = label;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
