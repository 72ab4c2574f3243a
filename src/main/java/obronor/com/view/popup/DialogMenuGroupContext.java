/*
 * Shows a dialog that lists each menu group held by the MyMenus singleton as a scrollable vertical
 * column inside a rounded panel, plus an ad area. Tapping an item forwards its value and key to
 * the caller's event and then closes the dialog. A touch released on the backdrop closes it with
 * no callback. The panel is placed by absolute margins and moved up by the status bar height.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

public class DialogMenuGroupContext extends Dialog implements android.view.View.OnClickListener {
    /**
     * Kept in a field so the per-item listeners can reach the caller's callback. When it is null,
     * a tap only closes the dialog.
     */
    MyEvents pevent=null;
    public DialogMenuGroupContext(final Context context,  Point center, int DW, int DH, MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        pevent=event;

        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.vScreen);
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    dismiss();

                }
                return true;
            }
        }); //Prevent the touch event
        // Subtracted from center.y before it is used as the top margin; e.g. y 300 with a 24-pixel
        // bar gives 276.
        double h=ZScreen.getStatusBarHeight(context);
        RoundedCornerLayout myView = new RoundedCornerLayout(context);
        // setViewRect below replaces these params with RelativeLayout ones, giving width DW + 2
        // and height five times DH, e.g. DH 60 gives 300.
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                320);
        myView.setLayoutParams(layoutParams2);
        viewGroup.addView(myView);
        this.setViewRect(myView,center.x,center.y-(int)h,DW+2, DH*5);


        ScrollView scroll=new ScrollView(context);
        ViewGroup.LayoutParams lp1=new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scroll.setLayoutParams(lp1);

        myView.addView(scroll);
        LinearLayout vbuttons=new LinearLayout(context);
        ViewGroup.LayoutParams lpls=new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vbuttons.setLayoutParams(lpls);
        vbuttons.setOrientation(LinearLayout.VERTICAL);

        scroll.addView(vbuttons);

        // A null group list leaves the column empty. Each group builds its own item view with a
        // listener that forwards to pevent.
        if(MyMenus.getInstance().groups!=null) {
            for (int i = 0; i < MyMenus.getInstance().groups.size(); i++) {
                View itemView = MyMenus.getInstance().groups.get(i).getItemView(context, new MyEvents() {
                    @Override
                    public void OnTap(Object value, String Key) {
                        super.OnTap(value, Key);
                        if (pevent != null) {
                            pevent.OnTap(value, Key);

                        }
                        // Dismissal comes after forwarding, so the caller handles the tap before
                        // the dialog closes.
                        dismiss();
                    }
                });
                vbuttons.addView(itemView);
            }
        }
        scroll.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        ViewGroup advs=(( ViewGroup)findViewById(R.id.adViewArea));
        // The ad container is found in the content layout set above.
        Until.addAdsView(context, advs);

    }

    @Override
    public void dismiss()
    {

        super.dismiss();
    }

    @Override
    public void onClick(View v) {
    dismiss();
    }
    /**
     * Same positioning as in the date-time dialog: x and y are left and top margins, and all four
     * values are truncated to int.
     */
    public void setViewRect(View v,float x, float y, float w,float h){
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams((int) w, (int)h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.leftMargin=(int)x;
        lp.topMargin=(int)y;
        v.setLayoutParams(lp);
    }
}
