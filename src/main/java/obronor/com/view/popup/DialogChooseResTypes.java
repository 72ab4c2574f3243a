/*
 * Shows a floating menu of six fixed business-type rows at a given screen point and reports the
 * picked row to a MyEvents listener. The constructor stacks six ItemView rows, with ids 0 to 5,
 * inside nested RelativeLayouts on a transparent full-screen backdrop, placing each with
 * setViewRect. Lifting a touch on the backdrop dismisses the dialog. Tapping a row calls
 * OnSelectChanged with that row's object and then dismisses.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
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

public class DialogChooseResTypes extends Dialog implements View.OnClickListener {

    /**
     * point is the top-left corner in screen coordinates, width0 the menu width and height0 the
     * height of one row, so the menu is six rows tall.
     */
    public DialogChooseResTypes(Context context, Point point, int width0, int height0, final MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        int statusHeight = 0;
        ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
        // The backdrop consumes every touch it receives and closes the dialog when the finger
        // lifts.
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == event.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        statusHeight = ZScreen.getStatusBarHeight(context);
        RoundedCornerLayout cornerLayout = new RoundedCornerLayout(context);
        cornerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vScreen.addView(cornerLayout);



        // The status bar height is subtracted because the content sits below it. The outer box is
        // 2 pixels wider and 1 pixel taller than the rows, e.g. width0 200 and height0 50 give 202
        // x 301.
        setViewRect(cornerLayout, point.x, point.y-statusHeight, width0+2, height0*6+1);

        RelativeLayout vBox1 = new RelativeLayout(context);
        vBox1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        cornerLayout.addView(vBox1);
        setViewRect(vBox1, 0, 0, width0, height0*6);

        RelativeLayout vBox6 = new RelativeLayout(context);
        vBox6.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vBox1.addView(vBox6);
        // Inset by one pixel on each side horizontally, width0 - 2, with the six rows placed
        // inside it.
        setViewRect(vBox6, 1, 1, width0-2, height0*6);

        // The ids 0 to 5 follow the top-to-bottom order, and row i sits at y = height0 * i, e.g.
        // 0, 50, ..., 250 for height0 50.
        ItemView itemView1 = new ItemView(0, vBox6.getResources().getString(R.string.zapos_coffee___milk_tea));
        ViewGroup vi1 = itemView1.getViewResType(context, width0, height0);
        setViewRect(vi1, 0, 0, width0, height0);
        // Each row forwards the object its ItemView passes to OnTap into OnSelectChanged, ignoring
        // the id string, and then closes the dialog even when no listener was given.
        itemView1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String id) {
                if (event != null) {
                    event.OnSelectChanged(obj);
                }
                DialogChooseResTypes.this.dismiss();
            }
        });
        vBox6.addView(vi1);

        ItemView itemView2 = new ItemView(1, vBox6.getResources().getString(R.string.zapos_karaoke__billiards__));
        ViewGroup vi2 = itemView2.getViewResType(context, width0, height0);
        setViewRect(vi2, 0, height0, width0, height0);
        itemView2.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String id) {
                if (event != null) {
                    event.OnSelectChanged(obj);
                }
                DialogChooseResTypes.this.dismiss();
            }
        });
        vBox6.addView(vi2);


        ItemView itemView3 = new ItemView(2, vBox6.getResources().getString(R.string.zapos_restaurants__eateries));
        ViewGroup vi3 = itemView3.getViewResType(context, width0, height0);
        setViewRect(vi3, 0, height0*2, width0, height0);
        itemView3.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String id) {
                if (event != null) {
                    event.OnSelectChanged(obj);
                }
                DialogChooseResTypes.this.dismiss();
            }
        });
        vBox6.addView(vi3);

        ItemView itemView4 = new ItemView(3, vBox6.getResources().getString(R.string.zapos_mini_supermarket__fashion_shop));
        ViewGroup vi4 = itemView4.getViewResType(context, width0, height0);
        setViewRect(vi4, 0, height0*3, width0, height0);
        itemView4.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String id) {
                if (event != null) {
                    event.OnSelectChanged(obj);
                }
                DialogChooseResTypes.this.dismiss();
            }
        });
        vBox6.addView(vi4);

        ItemView itemView5 = new ItemView(4, vBox6.getResources().getString(R.string.zapos_food__groceries));
        ViewGroup vi5 = itemView5.getViewResType(context, width0, height0);
        setViewRect(vi5, 0, height0*4, width0, height0);
        itemView5.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String id) {
                if (event != null) {
                    event.OnSelectChanged(obj);
                }
                DialogChooseResTypes.this.dismiss();
            }
        });
        vBox6.addView(vi5);

        ItemView itemView6 = new ItemView(5, vBox6.getResources().getString(R.string.zapos_other_jobs));
        ViewGroup vi6 = itemView6.getViewResType(context, width0, height0);
        setViewRect(vi6, 0, height0*5, width0, height0);
        itemView6.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String id) {
                if (event != null) {
                    event.OnSelectChanged(obj);
                }
                DialogChooseResTypes.this.dismiss();
            }
        });
        vBox6.addView(vi6);

        // The slide_in_top animation is attached to the outer content box, so all six rows slide
        // in together.
        vBox1.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
    }

    /**
     * Same margin-based placement as in DialogChoosePrinter: the parent must be a RelativeLayout,
     * and fractional values are truncated to whole pixels.
     */
    public void setViewRect(View v, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int) width, (int) height);
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.leftMargin = (int) x;
        layout.topMargin = (int) y;
        v.setLayoutParams(layout);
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
