/*
 * Hosts the printer settings container, which has two tabs inside view.main. Tab 0 creates the
 * bill-printer screen (MyPrintersView) and tab 1 the bar-printer screen (MyPrintersBarView), each
 * only on its first tap, and then focuses it without animation. Save forwards to whichever child
 * matches the top bar's current index. The exit button is hidden unless setDialog is called.
 */
package obronor.com.tools.printer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.common.MyTopBarView;

public class MySettingPrinterView extends BaseMainView {



    public MySettingPrinterView(Activity context, ViewGroup screen) {
        super(context);

        this.captionText = "Ca\u0300i \u0111\u0103\u0323t ma\u0301y in".toUpperCase();

        this.view = new MySettingPrinterNib(context, screen);

        if (this.mMyTopBarView == null) {
            this.mMyTopBarView = new MyTopBarView(context, new MyEvents() {
                @Override
                public void OnTap(Object sender, String txt) {
                    super.OnTap(sender, txt);

                    // The tap text is parsed as the tab index; indexes other than 0 and 1 are
                    // ignored.
                    int k = Integer.parseInt(txt);
                    switch (k) {
                        case 0:
                            // A child screen is built once and reused on later taps, so its state
                            // persists across tab switches.
                            if (mMyPrintersView == null)
                                mMyPrintersView = new MyPrintersView(context, MySettingPrinterView.this.view.main);
                            mMyPrintersView.setFocusExt(null, false);
                            break;
                        case 1:
                            if (mMyPrintersBarView == null)
                                mMyPrintersBarView = new MyPrintersBarView(context, MySettingPrinterView.this.view.main);
                            mMyPrintersBarView.setFocusExt(null, false);
                            break;
                    }
                }

            });
            this.mMyTopBarView.addPage(this.view.tabPrintBill);
            this.mMyTopBarView.addPage(this.view.tabPrintBar);

            this.mMyTopBarView.setFocus(0);

        }

        this.view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each index calls save only on its own child. If that child has not been created
                // yet, the tap does nothing.
                if (MySettingPrinterView.this.mMyTopBarView.getIndex() == 0) {
                    if (mMyPrintersView != null)
                        mMyPrintersView.save();
                }
                if (MySettingPrinterView.this.mMyTopBarView.getIndex() == 1) {
                    if (mMyPrintersBarView != null)
                        mMyPrintersBarView.save();
                }

            }
        });
        this.view.bExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySettingPrinterView.this.setUnFocusExt();

            }
        });
        // Exit starts hidden; setDialog makes it visible for dialog use.
        this.view.bExit.setVisibility(View.GONE);
    }

    MyPrintersView mMyPrintersView;
    MyPrintersBarView mMyPrintersBarView;


    /**
     * Static instance returned by getIntance; shown code only reads it.
     */
    static MySettingPrinterView intance;

    public void setDialog() {
        this.view.bExit.setVisibility(View.VISIBLE);
    }

    //region=====*Layout*=====

    class MySettingPrinterNib {

        ViewGroup main;
        ViewGroup bExit;
        ViewGroup bSave;
        ViewGroup tabPrintBill;
        ViewGroup tabPrintBar;




        public MySettingPrinterNib(Activity context, ViewGroup screen) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) mInflater.inflate(R.layout.zapos_layout_setting_printer_nib, null);

            this.main = mView.findViewById(R.id.main);
            this.bExit = mView.findViewById(R.id.bExit);
            this.bSave = mView.findViewById(R.id.bSave);
            this.tabPrintBill = mView.findViewById(R.id.tabPrintBill);
            this.tabPrintBar = mView.findViewById(R.id.tabPrintBar);

            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            mView.setLayoutParams(lparams);

            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);

        }
    }

    // endregion
    MySettingPrinterNib view;

    MyTopBarView mMyTopBarView;

    public static MySettingPrinterView getIntance() {

        return intance;
    }
}
