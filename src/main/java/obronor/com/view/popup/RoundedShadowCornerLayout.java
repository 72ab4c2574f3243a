/*
 * Draws a white rounded rectangle with a light grey drop shadow behind the layout's children,
 * inset from every edge by the corner radius so the shadow has room inside the view bounds; the
 * paint is prepared once in init and reused on every draw pass.
 */
package obronor.com.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import obronor.com.restaurant.R;

public class RoundedShadowCornerLayout extends RelativeLayout {

    private float   cornerRadius;
    Paint mShadow = new Paint();

    public RoundedShadowCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }
    public RoundedShadowCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedShadowCornerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setWillNotDraw(false);
        context.getResources().getDisplayMetrics();
        cornerRadius = context.getResources().getDimension(R.dimen.dp5);
        // Shadow layers on shapes are not drawn under hardware acceleration on older platform
        // versions, so this view renders in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mShadow.setShadowLayer(cornerRadius/2, 0, 2, Color.rgb(227,227,227));
        mShadow.setColor(Color.rgb(255,255,255));
    }

    @Override protected void dispatchDraw (Canvas canvas) {
        // With a 10px radius on a 200x100 canvas the card spans 10,10 to 190,90 and its corners
        // are rounded by about 3.3px.
        RectF r = new RectF(cornerRadius, cornerRadius, canvas.getWidth() - cornerRadius, canvas.getHeight() - cornerRadius);
        canvas.drawRoundRect(r, cornerRadius /3, cornerRadius/3, mShadow);
        super.dispatchDraw(canvas);
    }
    /**
     * Only the inset and corner rounding follow this value; the shadow blur set in init stays as
     * first computed.
     */
    public void setCornerRadius(int cornerRadius){
        this.cornerRadius = cornerRadius;
        invalidate();
    }


}
