/*
 * Shows a transparent dialog with a scrollable list of menu category views, anchored at a given
 * screen point, and passes a tap on any category to the caller's listener before closing. The
 * constructor loads a blank layout and adds a rounded container to its root view, placed by
 * setViewRect. Inside the container sits a ScrollView, which holds a vertical LinearLayout filled
 * with one item view per category from the MyMenus singleton. Releasing a touch on the backdrop
 * closes the dialog, and an ad view is added to the layout's ad area.
 */
package obronor.com.zapos.products.Dialogs;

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
import obronor.com.view.popup.RoundedCornerLayout;

public class DialogCatGroupContext extends Dialog implements View.OnClickListener{
	/**
	 * Listener supplied by the caller; it may be null, so each category tap checks it before
	 * forwarding.
	 */
	MyEvents pevent=null;
	public DialogCatGroupContext(Context context, Point point,int w,int h,MyEvents pevent) {
		super(context, android.R.style.TextAppearance_Theme);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.pevent=pevent;
        // A transparent window background leaves only the inflated layout visible, so the backdrop
        // around the list is see-through.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);  

        ViewGroup mRootView = (ViewGroup)findViewById(R.id.vScreen);
        // Tapping outside the list closes the dialog
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_UP:
                        dismiss();
                        break;
                }
                // Returning true takes every touch on the root, which is what lets the ACTION_UP
                // of the same gesture reach the dismiss call.
                return true;
            }});
        // The anchor's y is shifted up by the status bar height, so a point measured from the top
        // of the screen lands at the same spot inside the dialog's content.
        double h_top=ZScreen.getStatusBarHeight(context);
        RoundedCornerLayout vPic=new RoundedCornerLayout(context);
        // The 320 height here is temporary; setViewRect replaces these params just below.
        ViewGroup.LayoutParams lpPic = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320);
        vPic.setLayoutParams(lpPic);
        mRootView.addView(vPic);

        // Width is w plus 2 and height is five rows of dp40; for example, point (100, 300) with a
        // 24 px status bar gives left margin 100 and top margin 276.
        setViewRect(vPic,point.x,point.y-(int)h_top,w+2,5*context.getResources().getDimension(R.dimen.dp40));
        ScrollView svPic=new ScrollView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        svPic.setLayoutParams(lp);
        vPic.addView(svPic);
        
        LinearLayout vlines=new LinearLayout(context);
        ViewGroup.LayoutParams llines = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vlines.setLayoutParams(llines);
        vlines.setOrientation(LinearLayout.VERTICAL);
        svPic.addView(vlines);
        if(MyMenus.getInstance().groups!=null){
	        for(int i=0;i<MyMenus.getInstance().categories.size();i++){
				// Each category builds its own row view; the listener forwards the tap and then
				// dismisses, so one pick always closes the dialog.
				View itemv=MyMenus.getInstance().categories.get(i).getItemView(context, new MyEvents(){
	                @Override
	                public void OnTap(Object obj,String data) { 
	                	super.OnTap(obj,data);
	                		if(DialogCatGroupContext.this.pevent!=null)
	                			DialogCatGroupContext.this.pevent.OnTap(obj,data);
	                		DialogCatGroupContext.this.dismiss();
	                }});
				vlines.addView(itemv);
	        }
        }
        // The slide-in animation is attached to the scroll view only, so the backdrop appears
        // without motion.
        svPic.setAnimation(AnimationUtils.loadAnimation(context,R.anim.slide_in_top));
        Until.addAdsView(context, (ViewGroup)findViewById(R.id.adViewArea));
    }
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		dismiss();
	}
	/**
	 * Places mView as a rectangle pinned to the parent's top, with x and y as left and top
	 * margins; the floats are truncated toward zero, and the params take effect only when mView's
	 * parent is a RelativeLayout.
	 */
	public void setViewRect(View mView,float x,float y, float w, float h)
	{
	  int _top=(int)y;
	  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)w,(int) h);
	  layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	  layoutParams.leftMargin =(int)x;
	  layoutParams.topMargin=_top;
	  mView.setLayoutParams(layoutParams);
	} 
}
