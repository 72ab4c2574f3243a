// Stand-in for the MPAndroidChart library (not served by a registry): animation easing names.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInOutQuad }
}
