/*
 * Hosts the system settings area: a top bar with general, printer and screen tabs above a main
 * container where the chosen tab's screen is shown. The inner nib class inflates the layout, sets
 * mView and finds the tab headers and main area before the top bar is wired. Tapping a tab parses
 * its key code and creates the matching screen on first use inside the main area, then reuses it.
 * An exit row, visible only when the login flags an iPad, calls setUnFocusExt.
 */
package obronor.com.view.systems;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.printer.MySettingPrinterView;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.common.MyTopBarView;
import obronor.com.zaposvn.LoginActivity;

public class MySystemsView extends BaseMainView {

    MyTopBarView mMyTopBarView;
    /**
     * Tab screens, each created on the first tap of its tab and reused afterwards.
     */
    MySystemToolsView pMySystemToolsView  = null;

    MySettingPrinterView mMySettingPrinterView = null;
    MyOptionsScreenView pMyOptionsScreenView = null;

    MySystemsNib view;
    public MySystemsView(final Activity context, ViewGroup screen) {
        super(context);
        captionText = context.getString(R.string.zapos_system).toUpperCase();
        isDialog=false;

        view = new MySystemsNib(context, screen);

        view.vExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        if(mMyTopBarView ==null) {
            mMyTopBarView = new MyTopBarView(context, new MyEvents() {
                @Override
                public void OnTap(Object obj, String keycode) {
                    super.OnTap(obj, keycode);
                    // A non-numeric key code makes parseInt throw NumberFormatException; any
                    // number other than 0, 1 or 2 is ignored by the switch.
                    int code = Integer.parseInt(keycode);
                    switch (code) {
                        case 0:
                            if (pMySystemToolsView == null)
                                pMySystemToolsView = new MySystemToolsView(context, MySystemsView.this.view.main);
                            pMySystemToolsView.setFocusExt(MySystemsView.this, false);
                            break;
                        case 1:
                            if (mMySettingPrinterView == null)
                                mMySettingPrinterView = new MySettingPrinterView(context, MySystemsView.this.view.main);
                            mMySettingPrinterView.setFocusExt(MySystemsView.this, false);
                            break;
                        case 2:
                            if(pMyOptionsScreenView == null)
                                pMyOptionsScreenView = new MyOptionsScreenView(context, MySystemsView.this.view.main);
                            pMyOptionsScreenView.setFocusExt(MySystemsView.this, false);
                            break;
                    }
                }
            });
            // Pages are added in the same order as the switch cases: general 0, printer 1, screen
            // 2.
            mMyTopBarView.addPage(view.tabGenaral);
            mMyTopBarView.addPage(view.tabPrinter);
            mMyTopBarView.addPage(view.tabScreen);
            // Selects the first tab, the general tools page, as the initial one.
            mMyTopBarView.setFocus(0);
        }
    }

    public ViewGroup getScreen(){
        // Returns the container given to the constructor, because the nib added mView to it as a
        // direct child.
        return (ViewGroup)mView.getParent();
    }

    class MySystemsNib{
        ViewGroup main;
        ViewGroup vExit;
        ViewGroup tabPrinter, tabScreen, tabGenaral;

        public MySystemsNib(Activity context, ViewGroup screen){
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup)inflater.inflate(R.layout.zapos_layout_systems_nib, null);
            // main is the area that hosts the tab screens created in the top bar handler.
            main = (ViewGroup)mView.findViewById(R.id.main);
            vExit = (ViewGroup)mView.findViewById(R.id.vExit);
            tabPrinter = (ViewGroup)mView.findViewById(R.id.tabPrinter);
            tabScreen = (ViewGroup)mView.findViewById(R.id.tabScreen);
            tabGenaral = (ViewGroup)mView.findViewById(R.id.tabGenaral);
            // The exit row is shown only when LoginActivity.isIpad is set, and hidden otherwise.
            vExit.setVisibility(LoginActivity.isIpad?View.VISIBLE:View.GONE);

            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lparam);
            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }
}
