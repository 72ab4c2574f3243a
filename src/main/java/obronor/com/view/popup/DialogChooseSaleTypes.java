/*
 * Shows a scrollable popup of eleven sale-program types at a point the caller gives, and reports
 * the tapped type back to the caller. Before building any views, the constructor reduces the row
 * height if the popup would run past the bottom of the screen. It then sizes a rounded frame to
 * four row heights and fills a dark scroll view with the rows. Each row forwards its tap to the
 * caller's MyEvents and closes the dialog, and an ACTION_UP on the backdrop closes it too. The
 * context must be an Activity, because the screen height is read through its window manager.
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
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.items.ItemView;

public class DialogChooseSaleTypes extends Dialog implements android.view.View.OnClickListener {
	public DialogChooseSaleTypes(final Context context, Point position, int w, int h, final MyEvents event){
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(8);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup lChild = (ViewGroup) findViewById(R.id.vScreen);
        // Returning true claims the whole touch stream that reaches the backdrop, so the ACTION_UP
        // arrives here and closes the dialog. Taps that a row consumes do not reach this listener.
        lChild.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_UP)
                {
                    dismiss();
                }return true;
            }
        });
        // Shrink the row height when the popup would run past the bottom of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This tests eight rows plus one pixel below the raw anchor. On overflow, the space below
        // the anchor is split into seven with integer division. For example, heightPixels=1280,
        // position.y=1000 and h=50 give 1401 > 1280, so h becomes 280/7 = 40. The check uses
        // position.y before the status bar is subtracted.
        if(h*8+1+position.y>metrics.heightPixels)
            h = (metrics.heightPixels-position.y)/7;

        // Moves the frame up by the status bar height; this is applied after the overflow check
        // above.
        double statusBarHeight = ZScreen.getStatusBarHeight(context);

        RoundedCornerLayout myframe = new RoundedCornerLayout(context);
        myframe.setLayoutParams(new ViewGroup.LayoutParams(-1,320));
        lChild.addView(myframe);
        // The frame is exactly w wide and h*4 tall, with no inner panel. With h=40 it is 160
        // pixels high, and content below that is reached by scrolling.
        this.setViewRect(myframe, position.x,position.y- (int) statusBarHeight,w,h*4);

        ScrollView mScrollView = new ScrollView(context);
        mScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The scroll view carries the dark background itself, and it is also the view animated
        // below.
        mScrollView.setBackgroundColor(Color.DKGRAY);
        myframe.addView(mScrollView);

        LinearLayout content = new LinearLayout(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setOrientation(LinearLayout.VERTICAL);
        mScrollView.addView(content);

        // Rows are numbered 0 through 10 in display order. Each listener forwards the tap only
        // when the caller gave an event, then closes the dialog.
        ItemView vi1 = new ItemView(0, content.getResources().getString(R.string.zapos_discount___on_bill));
        // Every row is built with the h that may have been reduced, so the rows shrink along with
        // the frame.
        ViewGroup v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(1, content.getResources().getString(R.string.zapos_increase___by_invoice));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(2, content.getResources().getString(R.string.zapos_discount_on_menu));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(3, content.getResources().getString(R.string.zapos_increase_prices_according_to_the_menu));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);


        vi1 = new ItemView(4, content.getResources().getString(R.string.zapos_gift_program));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(5, content.getResources().getString(R.string.zapos_earn_points_according_to_the__bill_value));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(6, content.getResources().getString(R.string.zapos_earn_points_by_product));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(7, content.getResources().getString(R.string.zapos_price_by_time_frame));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(8, content.getResources().getString(R.string.zapos_program_qrcode));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(9, content.getResources().getString(R.string.zapos_program_donggia));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        vi1 = new ItemView(10, content.getResources().getString(R.string.zapos_program_tichdiem_online));
        v1 = vi1.getView(context,w,h,5);
        vi1.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String event1) {
                if(event!=null) event.OnTap(sender,event1);
                dismiss();
            }
        });
        content.addView(v1);

        // The scroll view slides in from the top when it is first drawn.
        mScrollView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        // Fills the layout's ad container, which findViewById can only find after setContentView
        // has run.
        Until.addAdsView(context,(ViewGroup)findViewById(R.id.adViewArea));
	}
	/**
	 * Converts float pixel values by truncation into RelativeLayout parameters pinned to the
	 * parent's top, with left and top as margins. The rule and margins only apply when the parent
	 * is a RelativeLayout.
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
