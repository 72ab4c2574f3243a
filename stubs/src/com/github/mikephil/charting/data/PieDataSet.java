// Stand-in for the MPAndroidChart library (not served by a registry): the slices and their colours; the line and spacing settings are not drawn.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    public enum ValuePosition { INSIDE_SLICE }

    List<PieEntry> entries;
    List<Integer> colors = new ArrayList<>();

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setSliceSpace(float space) {
    }

    public void setSelectionShift(float shift) {
    }

    public void setValueLinePart1OffsetPercentage(float p) {
    }

    public void setValueLinePart1Length(float l) {
    }

    public void setValueLinePart2Length(float l) {
    }

    public void setYValuePosition(ValuePosition p) {
    }
}
