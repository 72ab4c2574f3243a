/*
 * Shows a popup dialog listing wallets, with the same placement and shell as the task chooser. The
 * constructor only builds the empty scrolling list and registers an event with DataWallet. Rows
 * are added when DataWallet calls OnDataChanged. Tapping a wallet row passes the tap data to the
 * caller through OnSelectChanged and closes the dialog. When sdefault is not empty, one more row
 * is added that carries the summed totals of all wallets.
 */
package obronor.com.zapos.wallets;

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
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataWallet;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.RoundedCornerLayout;

public class DialogChooseWalletsView extends Dialog implements View.OnClickListener {

    MyEvents pevent = null;
    LinearLayout content = null;

    public DialogChooseWalletsView(final Context context, final String sdefault, Point point, final int width, final int height, MyEvents _event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        pevent = _event;
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        final ViewGroup group = (ViewGroup) this.findViewById(R.id.vScreen);
        // Tapping outside the list closes the dialog
        group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DialogChooseWalletsView.this.dismiss();
                    return true;
                }
                return true;
            }
        });

        // The status bar height is taken off point.y so the top margin matches the dialog content
        // area.
        double status = ZScreen.getStatusBarHeight(context);
        ViewGroup mView;
        RelativeLayout popup;
        ScrollView mainview;
        mView = new RoundedCornerLayout(context);
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        group.addView(mView);

        double dp45 = context.getResources().getDimension(R.dimen.dp45);
        // The popup height is six rows of this scaled value. The int cast happens before the
        // multiply, so a scaled 67.5 gives 67 * 6 = 402 px.
        dp45 = dp45 * ZScreen.zScale;

        setViewRect(mView, point.x, point.y - (int) status, width + 2, (int) dp45 * 6);
        popup = new RelativeLayout(context);
        popup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        mView.addView(popup);
        setViewRect(popup, 0, 0, width, (int) dp45 * 6);
        mainview = new ScrollView(context);
        mainview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popup.addView(mainview);

        content = new LinearLayout(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setOrientation(LinearLayout.VERTICAL);
        mainview.addView(content);

        // Rows are built only inside this callback. Until DataWallet fires OnDataChanged, the
        // dialog shows an empty list and the ad area.
        DataWallet.getInstance().setEvent(context, new MyEvents() {
            @Override
            public void OnDataChanged(Object data) {
                super.OnDataChanged(data);
                // Sums the totals of every listed wallet for the summary row, so wallets of 100
                // and 250.5 give 350.5.
                double totals = 0;
                for (int i = 0; i < DataWallet.getInstance().wallets.size(); i++) {
                    final CWallets item = DataWallet.getInstance().wallets.get(i);
                    ViewGroup view = item.getItemView(context, new MyEvents() {
                        @Override
                        public void OnTap(Object data, String stag) {
                            super.OnTap(data, stag);
                            if (pevent != null) {
                                pevent.OnSelectChanged(data);
                            }
                            DialogChooseWalletsView.this.dismiss();
                        }
                    });
                    ZScreen.applyScreenSize(view);
                    content.addView(view);
                    totals = totals + item.totals;
                }
                // Extra entry that sums up all wallets
                if (!sdefault.equals("")) {
                    // The summary row is a new CWallets that is not in DataWallet's list. It holds
                    // only the sdefault name and the summed totals, and its taps reach the caller
                    // the same way as real wallets.
                    final CWallets item = new CWallets(context);
                    item.setAccountname(sdefault);
                    item.totals = totals;
                    ViewGroup view = item.getItemView(context, new MyEvents() {
                        @Override
                        public void OnTap(Object data, String stag) {
                            super.OnTap(data, stag);
                            if (pevent != null) {
                                pevent.OnSelectChanged(data);
                            }
                            DialogChooseWalletsView.this.dismiss();
                        }
                    });
                    ZScreen.applyScreenSize(view);
                    content.addView(view);
                }
            }
        });

        popup.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));
        Until.addAdsView(context, (ViewGroup) this.findViewById(R.id.adViewArea));
    }


    /**
     * Sets a fixed-size RelativeLayout params object anchored to the parent top, with x and y as
     * the left and top margins. Float values are cut toward zero.
     */
    public void setViewRect(View view, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        view.setLayoutParams(params);
    }

    public void dismiss() {
        super.dismiss();
    }


    @Override
    public void onClick(View v) {
        dismiss();
    }

}
