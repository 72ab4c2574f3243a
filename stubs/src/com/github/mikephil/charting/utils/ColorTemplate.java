// Stand-in for the MPAndroidChart library (not served by a registry): colour lists for the slices (this build's own colours).
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int[] VORDIPLOM_COLORS = {0xFFA5D6A7, 0xFFFFF59D, 0xFFFFCC80, 0xFF81D4FA, 0xFFF48FB1};
    public static final int[] JOYFUL_COLORS = {0xFFE91E63, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50, 0xFF00BCD4};
    public static final int[] COLORFUL_COLORS = {0xFFD32F2F, 0xFFF57C00, 0xFFFBC02D, 0xFF388E3C, 0xFF795548};
    public static final int[] LIBERTY_COLORS = {0xFFB2EBF2, 0xFF80CBC4, 0xFF4DB6AC, 0xFF26A69A, 0xFF00796B};
    public static final int[] PASTEL_COLORS = {0xFF5C6BC0, 0xFF9CCC65, 0xFFBCAAA4, 0xFFE57373, 0xFFAB47BC};

    // Android's holo_blue_light.
    public static int getHoloBlue() {
        return 0xFF33B5E5;
    }
}
