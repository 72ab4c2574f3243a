/*
 * Clips the children's drawing to a rounded rectangle the size of this view, using the dp5
 * dimension as the corner radius. The path is rebuilt on every draw so it follows size changes.
 * The canvas is saved before the clip and restored after it, so the clip does not affect later
 * drawing.
 */
package obronor.com.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import obronor.com.restaurant.R;

public class RoundedCornerLayout extends RelativeLayout {

    private float cornerRadius;
    private Path path = new Path();

    public RoundedCornerLayout(Context context) {
        super(context);
        cornerRadius = context.getResources().getDimension(R.dimen.dp5);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadius = context.getResources().getDimension(R.dimen.dp5);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        path.reset();
        path.addRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, Path.Direction.CW);
        int count = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
