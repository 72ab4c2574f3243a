/*
 * Shows a small popup of three fixed price-mode rows under a given screen point and forwards the
 * tapped row to the caller's MyEvents. The dialog has a transparent window, and a touch released
 * on the background closes it. The row height is reduced when three rows would run past the bottom
 * of the screen. The rows are ItemView instances with ids 0, 1 and -1, stacked in a clipping
 * layout inside a dark-gray panel. Each row's tap handler calls the caller's OnTap with ItemView's
 * arguments and then closes the dialog. The context must be an Activity, since the screen size is
 * read through it.
 */
package obronor.com.view.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.items.ItemView;

public class DialogChoosePriceMode extends Dialog implements View.OnClickListener {

    public DialogChoosePriceMode(Context context, Point localPoint, int width,
                                 int height, final MyEvents event) {

        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        // Layout with the ad area at the bottom
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup rlayout = (ViewGroup) this.findViewById(R.id.vScreen);
        // Tapping outside the list closes the dialog
        rlayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The background consumes the whole gesture and closes the dialog only when the
                // touch is released.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogChoosePriceMode.this.dismiss();
                }
                return true;
            }

        });


        // Shrink the rows so that all three fit below the anchor point
        DisplayMetrics dm = new DisplayMetrics();
        // Throws ClassCastException if the dialog is created with a context that is not an
        // Activity.
        Activity activity=(Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The +1 matches the extra pixel of the outer container. Example: screen height 1920,
        // anchor y 1500 and height 150 give 1500+450+1 = 1951 > 1920, so the height becomes
        // (1920-1500)/3 = 140.
        if(localPoint.y+3*height+1> dm.heightPixels){
            height=(dm.heightPixels-localPoint.y)/3;
        }

        double h_status_bar = ZScreen.getStatusBarHeight(context);
        RoundedCornerLayout radcornerLayout = new RoundedCornerLayout(context);
        radcornerLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 320));
        rlayout.addView(radcornerLayout);

        // The outer container is 2 px wider than the rows and one pixel taller than three rows,
        // e.g. height 140 gives 421.
        this.setViewRect(radcornerLayout, (float) localPoint.x,
                (float) localPoint.y - (int) h_status_bar,
                (float) (width + 2), 3 * height+1);

        RelativeLayout lRLayout = new RelativeLayout(context);
        lRLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                320));
        // The clip layout below is inset by 1 px from the left and top and is 2 px narrower, so
        // this dark panel shows as a 1-pixel edge around the rows.
        lRLayout.setBackgroundColor(Color.DKGRAY);
        radcornerLayout.addView(lRLayout);
        this.setViewRect(lRLayout, 0.0f,0.0f, (float) (width), 3 * height);

        RelativeLayout lClpLayout = new RelativeLayout(context);
        lClpLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                320));
        lRLayout.addView(lClpLayout);
        this.setViewRect(lClpLayout, 1.0f,1.0f, (float) (width-2),
                3 * height);

        // The first constructor argument tells the rows apart: 0 for the fixed price, 1 for hourly
        // and -1 for other.
        ItemView itemView = new ItemView(0,context.getString(R.string.zapos_fixed));
        ViewGroup view = itemView.getView(context, width, height);
        // Each row is width by height and placed at y = row index times height, so the three rows
        // fill exactly 3 * height.
        this.setViewRect(view, 0, 0, (float) (width), (float) (height));
        // The event parameter is final so these anonymous handlers can capture it; each forwards
        // the tap when it is not null and then closes the dialog.
        itemView.setEvent(new MyEvents() {

            @Override
            public void OnTap(Object obj, String keycode) {
                if (event != null) {
                    event.OnTap(obj, keycode);
                }
                DialogChoosePriceMode.this.dismiss();
            }
        });
        lClpLayout.addView(view);

        // The second row sits one row height below the first.
        itemView = new ItemView(1, context.getString(R.string.zapos_hourly__60_minutes));
        view = itemView.getView(context, width, height);
        this.setViewRect(view, 0, height, (float) (width), (float) (height));
        itemView.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String keycode) {
                if (event != null) {
                    event.OnTap(obj, keycode);
                }
                DialogChoosePriceMode.this.dismiss();
            }
        });
        lClpLayout.addView(view);

        // The third row, id -1, sits two row heights down, at the bottom of the clip layout.
        itemView = new ItemView(-1, context.getString(R.string.zapos_other));
        view = itemView.getView(context, width, height);
        this.setViewRect(view, 0, 2 * height, (float) (width), (float) (height));
        itemView.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String keycode) {
                if (event != null) {
                    event.OnTap(obj, keycode);
                }
                DialogChoosePriceMode.this.dismiss();
            }
        });
        lClpLayout.addView(view);

        // Only the dark panel slides in from the top; the outer container is not animated.
        lRLayout.setAnimation(AnimationUtils.loadAnimation(context,
                R.anim.slide_in_top));
        // Fills the layout's bottom ad area, as the other popups in this package do.
        Until.addAdsView(context, (ViewGroup) this
                .findViewById(R.id.adViewArea));

    }

    /**
     * Sizes v with the width and height truncated to int and offsets it from its parent's top-left
     * by x and y as margins; the parent must be a RelativeLayout.
     */
    public void setViewRect(View v, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
                (int) (width), (int) (height));
        lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lparam.leftMargin = (int) x;
        lparam.topMargin = (int) y;
        v.setLayoutParams(lparam);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

}
