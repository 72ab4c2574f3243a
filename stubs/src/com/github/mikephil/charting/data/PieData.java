// Stand-in for the MPAndroidChart library (not served by a registry): the data a pie chart draws, with the value text style.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

public class PieData {
    PieDataSet dataSet;
    PercentFormatter formatter;
    float textSize = 10f;
    int textColor = 0xFF000000;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public PercentFormatter getValueFormatter() {
        return formatter;
    }

    public void setValueFormatter(PercentFormatter formatter) {
        this.formatter = formatter;
    }

    public float getValueTextSize() {
        return textSize;
    }

    public void setValueTextSize(float size) {
        textSize = size;
    }

    public int getValueTextColor() {
        return textColor;
    }

    public void setValueTextColor(int color) {
        textColor = color;
    }
}
