/*
 * Shows a popup of staff roles at a point the caller gives, and reports the tapped role back to
 * the caller. The constructor builds the whole view tree in code inside the blank dialog layout: a
 * rounded frame, a dark panel, a scroll view and a vertical list of rows. Each row passes its tap
 * on to the caller's MyEvents and then closes the dialog. Lifting a finger on the backdrop also
 * closes it. setViewRect places each child by pixel size and margins.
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
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.items.ItemView;

public class DialogChooseRoles extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Keeps the vertical row list as a field so it can still be reached after construction.
	 */
	LinearLayout content = null;
	public DialogChooseRoles(final Context context, Point position, int w, int h, final MyEvents event){
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(8);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup lChild = (ViewGroup) findViewById(R.id.vScreen);
        // An ACTION_UP on the backdrop closes the dialog. Returning true claims every touch stream
        // that reaches this view, so the matching UP is delivered here after the DOWN. Touches
        // that a row consumes never reach this listener.
        lChild.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_UP)
                {
                    dismiss();
                }return true;
            }
        });
        // This height is subtracted from position.y before it becomes the frame's top margin, so
        // the frame sits that many pixels above the raw point.
        double statusBarHeight = ZScreen.getStatusBarHeight(context);

        RoundedCornerLayout myframe = new RoundedCornerLayout(context);
        // This placeholder size is replaced by setViewRect once the frame has been added.
        myframe.setLayoutParams(new ViewGroup.LayoutParams(-1,320));
        lChild.addView(myframe);
        // The frame is two pixels wider than the panel inside it and h+1 pixels taller. With w=300
        // and h=40 the frame is 302 by 241 pixels and the panel is 300 by 200.
        this.setViewRect(myframe, position.x,position.y- (int) statusBarHeight,w+2,h*6+1);


        RelativeLayout main = new RelativeLayout(context);
        main.setLayoutParams(new ViewGroup.LayoutParams(-1,320));
        main.setBackgroundColor(Color.DKGRAY);
        myframe.addView(main);
        this.setViewRect(main,0,0,w,h*5);

        ScrollView mScrollView = new ScrollView(context);
        mScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.addView(mScrollView);

        content = new LinearLayout(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setOrientation(LinearLayout.VERTICAL);
        mScrollView.addView(content);

        // Each row gets a distinct number: 0 through 6 for the roles and -1 for the disable-login
        // row. Its listener forwards the tap only when the caller gave an event, then dismisses,
        // so one tap both reports and closes.
        ItemView vi1 = new ItemView(0, content.getResources().getString(R.string.zapos_administrator));
        ViewGroup v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(1, content.getResources().getString(R.string.zapos_manager));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(2, content.getResources().getString(R.string.zapos_cashier));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(3, content.getResources().getString(R.string.zapos_bartender));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(4, content.getResources().getString(R.string.zapos_waiter));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(5, content.getResources().getString(R.string.zapos_accountant));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        // This label is a literal in the source rather than a string resource, so it stays the
        // same in every locale.
        vi1 = new ItemView(6, "Ng\u01b0\u01a1\u0300i nh\u00e2\u0323n ha\u0300ng");
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(-1, content.getResources().getString(R.string.zapos_disable_login));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);


        // The panel, not the frame, slides in from the top when it is first drawn.
        main.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        // Fills the layout's ad container. This relies on setContentView having run, because
        // findViewById searches that layout.
        Until.addAdsView(context,(ViewGroup)findViewById(R.id.adViewArea));
	}
	/**
	 * Gives v RelativeLayout parameters of the given pixel size, pinned to the parent's top and
	 * offset by the left and top margins. Float arguments are truncated, so 12.7 becomes 12. The
	 * rule and margins only take effect when v's parent is a RelativeLayout.
	 */
	public void setViewRect(View v, float left,float top, float width, float height){
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)width,(int)height);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.leftMargin = (int)left;
        param.topMargin = (int)top;
        v.setLayoutParams(param);
    }
	@Override
	public void dismiss(){
		super.dismiss();
	}
	
	/**
	 * Closes the dialog for any view that has this dialog as its click listener.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}

}
