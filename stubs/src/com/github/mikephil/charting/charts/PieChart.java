// Stand-in for the MPAndroidChart library (not served by a registry): a pie chart view that draws the slices it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends View {
    Description description = new Description();
    Legend legend = new Legend();
    PieData data;
    boolean usePercentValues, drawHole = true;
    int holeColor = Color.WHITE;
    float holeRadius = 50f, rotationAngle = 270f;
    float offLeft, offTop, offRight, offBottom;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offLeft = left;
        offTop = top;
        offRight = right;
        offBottom = bottom;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    // Percent of the pie's radius.
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    // Where the first slice starts, in degrees clockwise from 3 o'clock.
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /**
     * Ignored, because this view handles no touches and never spins after a drag, whereas the
     * library's chart decelerates a dragged pie by this coefficient.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /**
     * The library draws a translucent ring around the hole, but this stub draws none, so the three
     * transparent-circle setters have no effect.
     */
    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /**
     * Only redraws at once, while the library grows the slices over the given milliseconds with
     * the easing.
     */
    public void animateY(int millis, Easing.EasingOption easing) {
        invalidate();
    }

    /**
     * Ignored here, whereas the library highlights the given slices, or clears all highlights when
     * passed null.
     */
    public void highlightValues(Highlight[] highlights) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        List<PieEntry> entries = data.getDataSet().getEntries();
        List<Integer> colors = data.getDataSet().getColors();
        float total = 0;
        for (PieEntry e : entries) total += e.getValue();
        float dp = getResources().getDisplayMetrics().density;
        float w = getWidth() - (offLeft + offRight) * dp, h = getHeight() - (offTop + offBottom) * dp;
        float r = Math.min(w, h) / 2, cx = offLeft * dp + w / 2, cy = offTop * dp + h / 2;
        if (total <= 0 || r <= 0) return;
        RectF box = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / total * 360;
            paint.setColor(colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()));
            canvas.drawArc(box, angle, sweep, true, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, r * holeRadius / 100, paint);
        }
        // Each value is written in the middle of its slice (of the ring when there is a hole).
        float textR = drawHole ? r * (1 + holeRadius / 100) / 2 : r * 0.6f;
        paint.setColor(data.getValueTextColor());
        paint.setTextSize(data.getValueTextSize() * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        angle = rotationAngle;
        for (PieEntry e : entries) {
            float sweep = e.getValue() / total * 360;
            double mid = Math.toRadians(angle + sweep / 2);
            float x = cx + (float) Math.cos(mid) * textR, y = cy + (float) Math.sin(mid) * textR;
            float v = usePercentValues ? e.getValue() / total * 100 : e.getValue();
            canvas.drawText(data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(v) : String.valueOf(v), x, y, paint);
            if (e.getLabel() != null && e.getLabel().length() > 0) canvas.drawText(e.getLabel(), x, y + paint.getTextSize(), paint);
            angle += sweep;
        }
    }
}
