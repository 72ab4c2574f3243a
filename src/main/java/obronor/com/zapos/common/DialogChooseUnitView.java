/*
 * Shows a unit picker as a dialog: a white list panel inside a rounded container is placed at a
 * screen point, slides in from the top, and passes the tapped entry to the MyEvents listener
 * before closing. The constructor builds the view tree in code over the
 * zapos_dialog_blank_ads_bottom layout and sizes each panel with setViewRect. Rows come from a
 * MyAdapterUnits instance, and the click handler takes the chosen object through that adapter's
 * getItem.
 */
package obronor.com.zapos.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.RoundedCornerLayout;

public class DialogChooseUnitView extends Dialog implements
        View.OnClickListener {
    MyEvents pevent = null;
    LinearLayout                content = null;
    MyAdapterUnits				mMyAdapterUnits = null;

    /**
     * pt is the anchor's top-left on screen and nWidth is the list width in pixels. When event is
     * null, a tap on a row only closes the dialog.
     */
    public DialogChooseUnitView(final Context context, Point pt, final int nWidth, final int nHeight, MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        pevent = event;
        // A colour of 0 makes the window background transparent around the panel.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
        // Touches the list does not take reach vScreen, so a tap outside the panel dismisses on
        // finger-up. Returning true consumes the down event, which the ACTION_UP needs in order to
        // arrive.
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_UP ){
                    dismiss();
                }
                return  true;
            }
        });
        int left = pt.x;
        int top = pt.y;
        double hStatusBar = ZScreen.getStatusBarHeight(context);
        // The anchor's y is moved up by the status bar height, so y = 300 with a 72 px bar gives a
        // top margin of 228.
        top = top - (int) hStatusBar;

        RoundedCornerLayout shapeScreen = new RoundedCornerLayout(context);
        // These placeholder params only let addView accept the view, and setViewRect replaces them
        // straight after.
        ViewGroup.LayoutParams margin = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 320);
        shapeScreen.setLayoutParams(margin);
        vScreen.addView(shapeScreen);
        // The container is 2 px wider than the list and six dp45 units tall.
        this.setViewRect(shapeScreen, left, top, nWidth + 2, context.getResources().getDimension(R.dimen.dp45)*6);

        RelativeLayout root = new RelativeLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 320);
        root.setLayoutParams(params);
        root.setBackgroundColor(Color.WHITE);
        shapeScreen.addView(root);
        this.setViewRect(root, 0, 0, nWidth, context.getResources().getDimension(R.dimen.dp45)*6);

        ListView lv = new ListView(context);
        lv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(lv);
        mMyAdapterUnits = new MyAdapterUnits(context);
        lv.setAdapter(mMyAdapterUnits);

        Animation animation1 = AnimationUtils.loadAnimation(context,
                R.anim.slide_in_top);
        // The animation starts on the panel's first draw, so the slide plays when the dialog
        // appears.
        root.setAnimation(animation1);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                // The adapter's item at the clicked position reaches the listener before the
                // dialog closes.
                if(pevent!=null)pevent.OnSelectChanged(mMyAdapterUnits.getItem(position));
                dismiss();
            }
        });

        Until.addAdsView(context,(ViewGroup) findViewById(R.id.adViewArea));
    }

    /**
     * Sizes v in pixels and offsets it x from its parent's left and y from its top, truncating the
     * floats, so 12.9 becomes 12.
     */
    public void setViewRect(View v, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) width, (int) height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        v.setLayoutParams(params);
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }
}
