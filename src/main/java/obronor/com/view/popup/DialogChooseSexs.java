/*
 * Shows a popup that places a three-row choice list (male, female, other) at a given screen point,
 * over a full-screen touch area and above an ad area filled by Until.addAdsView. The constructor
 * fits the row height to the screen and nests a rounded container, a dark-gray layer and an inner
 * layer. It then stacks three ItemView rows. A tap on a row goes to the caller's MyEvents and
 * closes the dialog. setViewRect positions every piece by margins from its parent's top-left.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.items.ItemView;

public class DialogChooseSexs extends Dialog implements View.OnClickListener {

	/**
	 * context must be an Activity, because it is cast to read the display metrics; height is the
	 * height of one row, not of the whole list.
	 */
	public DialogChooseSexs(Context context, Point point, int width, int height, final MyEvents event) {
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);

        ViewGroup vLayout = (ViewGroup) findViewById(R.id.vScreen);
        // Returning true consumes every touch on the backdrop, and lifting a finger there closes
        // the dialog.
        vLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Shrinks the rows so all three fit below point.y: with a 1920-pixel screen, point.y 1700
        // and height 100, 1700+300+1 exceeds 1920, so height becomes 220/3 = 73.
        if ( (point.y + height*3 + 1) > dm.heightPixels ) {
        	height = (dm.heightPixels - point.y) / 3;
        }
        double statusBarHeightDP = ZScreen.getStatusBarHeight(context);

        RoundedCornerLayout lMain = new RoundedCornerLayout(context);
        lMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vLayout.addView(lMain);
        setViewRect(lMain, point.x, point.y-(int)statusBarHeightDP, width+2, (height*3)+1);
        
        RelativeLayout lBorder = new RelativeLayout(context);
        lBorder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        lBorder.setBackgroundColor(Color.DKGRAY);
        lMain.addView(lBorder);
        setViewRect(lBorder, 0, 0, width, (height*3)+1);

        RelativeLayout lView = new RelativeLayout(context);
        lView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        lBorder.addView(lView);
        // The inner layer is inset 1 pixel from the left and top and is 2 pixels narrower, so the
        // dark-gray layer shows through as a thin frame around the rows.
        setViewRect(lView, 1, 1, width-2, (height*3));

        ItemView item;
        ViewGroup vLayoutItem;

        // Rows differ only in the first ItemView argument (0, 1, -1), their label and their top
        // offset; each tap is forwarded only when event is non-null, and the dialog is dismissed
        // either way.
        item = new ItemView(0, context.getString(R.string.zapos_male));
        vLayoutItem = item.getView(context, width, height);
        setViewRect(vLayoutItem, 0, 0, width, height);
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String params) {
                if (event != null) event.OnTap(obj, params);
                DialogChooseSexs.this.dismiss();
            }
        });
        lView.addView(vLayoutItem);

        item = new ItemView(1, context.getString(R.string.zapos_female));
        vLayoutItem = item.getView(context, width, height);
        setViewRect(vLayoutItem, 0, height, width, height);
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String params) {
                if (event != null) event.OnTap(obj, params);
                DialogChooseSexs.this.dismiss();
            }
        });
        lView.addView(vLayoutItem);

        item = new ItemView(-1, context.getString(R.string.zapos_other));
        vLayoutItem = item.getView(context, width, height);
        setViewRect(vLayoutItem, 0, height * 2, width, height);
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object obj, String params) {
                if (event != null) event.OnTap(obj, params);
                DialogChooseSexs.this.dismiss();
            }
        });
        lView.addView(vLayoutItem);

        final Animation animSlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
        lBorder.setAnimation(animSlideInTop);

        Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
	}
	
    /**
     * Replaces the MATCH_PARENT by 320 params set before addView with RelativeLayout params of the
     * given size, offset x from the left and y from the top; the int casts truncate fractions.
     */
    public void setViewRect(View vObject, float x, float y, float width, float height) {
    	RelativeLayout.LayoutParams rllParam = new RelativeLayout.LayoutParams((int) width, (int) height);
    	rllParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	rllParam.leftMargin = (int) x;
    	rllParam.topMargin = (int) y;
    	vObject.setLayoutParams(rllParam);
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
