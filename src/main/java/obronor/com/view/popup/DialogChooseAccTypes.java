/*
 * Pops up a panel of six fixed account-type rows at a caller-given anchor point. Rows shrink when
 * needed so the panel ends above the bottom of the screen. A static reference keeps only the
 * newest dialog open: building a new one dismisses the previous one if it is still showing.
 * Tapping a row passes the tap to the caller's listener and then closes the dialog. Releasing a
 * touch on the backdrop also closes it. An ads view is placed in the layout's ad area.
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

public class DialogChooseAccTypes extends Dialog implements
        android.view.View.OnClickListener {


    /**
     * Gives a view an explicit size and places it through its left and top margins. The int casts
     * truncate the float arguments toward zero, so 10.9 becomes 10.
     */
    public void setViewRect(View view, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        view.setLayoutParams(params);
    }


    /**
     * Points at the most recently constructed dialog. It keeps that reference even after the
     * dialog is dismissed.
     */
    static DialogChooseAccTypes active = null;


    public DialogChooseAccTypes(Context _context, Point beginPoint,
                                int width, int itemheight, final MyEvents event) {
        super(_context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // A ColorDrawable of color 0 is fully transparent, so only the panel drawn below is
        // visible over the screen.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        if (active != null && active.isShowing()) {
            active.dismiss();
        }
        active = this;

        ViewGroup vMain = (ViewGroup) this.findViewById(R.id.vScreen);
        vMain.setOnTouchListener(new View.OnTouchListener() {
            // The listener returns true for every event, so the backdrop consumes the whole
            // gesture. Only ACTION_UP dismisses the dialog.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        // The panel height is six rows of itemheight.
        int totalheight = (itemheight) * 6;
        DisplayMetrics dm = new DisplayMetrics();
        // The context must be an Activity, or this cast throws ClassCastException before any view
        // is built.
        Activity activ = (Activity) _context;
        activ.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Shrink the rows so the list fits between the anchor point and the screen bottom
        if (totalheight + 1 + beginPoint.y > dm.heightPixels) {
            // Integer division: with heightPixels 1920 and beginPoint.y 1500, itemheight becomes
            // 70 and totalheight becomes 420.
            itemheight = (dm.heightPixels - beginPoint.y) / 6;
            // totalheight is recomputed from the truncated row height so that six rows fill it
            // exactly. It can fall up to 5 px short of the space available.
            totalheight = itemheight * 6;
        }

        // The anchor's y is reduced by this height before it is used as a top margin.
        double h = ZScreen.getStatusBarHeight(_context);

        RoundedCornerLayout vInfo = new RoundedCornerLayout(_context);
        // The 320 height here is only temporary. setViewRect replaces these params right after the
        // view is added, as it also does for vTitle and vFormTitle.
        vInfo.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 320));
        vMain.addView(vInfo);
        // The outer panel is 2 px wider and 1 px taller than vTitle, which leaves room for the 1
        // px inset of the form below.
        setViewRect(vInfo, beginPoint.x, beginPoint.y - (int) h, width + 2, 1 + totalheight);

        RelativeLayout vTitle = new RelativeLayout(_context);
        vTitle.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 320));
        vTitle.setBackgroundColor(Color.DKGRAY);
        vInfo.addView(vTitle);
        setViewRect(vTitle, 0, 0, width, totalheight);



        RelativeLayout vFormTitle = new RelativeLayout(_context);
        vFormTitle.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 320));
        vTitle.addView(vFormTitle);
        // The form is inset 1 px from the left, top and right of vTitle, so vTitle's dark gray
        // background shows as a thin frame on those sides.
        setViewRect(vFormTitle, 1, 1, width - 2, totalheight);

        // y steps down one itemheight per row. With itemheight 70 the rows start at 0, 70, 140,
        // 210, 280 and 350, and the last one ends at 420 = totalheight.
        int x = 0, y = 0;
        ItemView item = new ItemView(0, vFormTitle.getResources().getString(R.string.zapos_bank_payment_account));
        ViewGroup vItemLayout = item.getView(_context, width, itemheight);
        setViewRect(vItemLayout, x, y, width, itemheight);
        y += itemheight;
        // Each row uses the same pattern: forward the tap to the caller's listener, if there is
        // one, then dismiss.
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String keycode) {
                if (event != null) event.OnTap(sender, keycode);
                dismiss();
            }
        });
        vFormTitle.addView(vItemLayout);

        item = new ItemView(1, vFormTitle.getResources().getString(R.string.zapos_cash_payment_account));
        vItemLayout = item.getView(_context, width, itemheight);
        setViewRect(vItemLayout, x, y, width, itemheight);
        y += itemheight;
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String keycode) {
                if (event != null) event.OnTap(sender, keycode);
                dismiss();
            }
        });
        vFormTitle.addView(vItemLayout);


        item = new ItemView(2, vFormTitle.getResources().getString(R.string.zapos_customer_debit_account));
        vItemLayout = item.getView(_context, width, itemheight);
        setViewRect(vItemLayout, x, y, width, itemheight);
        y += itemheight;
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String keycode) {
                if (event != null) event.OnTap(sender, keycode);
                dismiss();
            }
        });
        vFormTitle.addView(vItemLayout);


        // Row ids run 0, 1, 2, 4, 5, 6; no row here uses id 3.
        item = new ItemView(4, vFormTitle.getResources().getString(R.string.zapos_saving_account));
        vItemLayout = item.getView(_context, width, itemheight);
        setViewRect(vItemLayout, x, y, width, itemheight);
        y += itemheight;
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String keycode) {
                if (event != null) event.OnTap(sender, keycode);
                dismiss();
            }
        });
        vFormTitle.addView(vItemLayout);


        item = new ItemView(5, vFormTitle.getResources().getString(R.string.zapos_provider_debit_account));
        vItemLayout = item.getView(_context, width, itemheight);
        setViewRect(vItemLayout, x, y, width, itemheight);
        y += itemheight;
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String keycode) {
                if (event != null) event.OnTap(sender, keycode);
                dismiss();
            }
        });
        vFormTitle.addView(vItemLayout);


        item = new ItemView(6, vFormTitle.getResources().getString(R.string.zapos_other_accounts));
        vItemLayout = item.getView(_context, width, itemheight);
        // The last row does not advance y because no row follows it.
        setViewRect(vItemLayout, x, y, width, itemheight);
        item.setEvent(new MyEvents() {
            @Override
            public void OnTap(Object sender, String keycode) {
                if (event != null) event.OnTap(sender, keycode);
                dismiss();
            }
        });
        vFormTitle.addView(vItemLayout);
        Animation animation = AnimationUtils.loadAnimation(_context, R.anim.slide_in_top);
        // The slide-in animation is attached to vTitle, so it plays when the panel is first drawn.
        vTitle.setAnimation(animation);
        ViewGroup vAds = (ViewGroup) this.findViewById(R.id.adViewArea);
        Until.addAdsView(_context, vAds);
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
