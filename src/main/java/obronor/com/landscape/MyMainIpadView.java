/*
 * Builds the landscape main screen: an inner holder inflates the layout into the host group and
 * looks up its buttons, tabs, labels and popup area, and the outer class wires those to child
 * screens. The constructor must run first, since it creates the holder, records the static
 * instance and hands the popup area to ZScreen. onReloadData builds the top tab bar on its first
 * call and on later calls reloads whichever child screen has focus; onKeyEnter forwards typed text
 * the same way. Child screens are created lazily on first use and then reused.
 */
package obronor.com.landscape;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.events.ScreenEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.view.systems.MyCompanyEditorView;
import obronor.com.view.systems.MySystemsView;
import obronor.com.zapos.bar.MyBarView;
import obronor.com.zapos.common.MyTopBarView;

public class MyMainIpadView extends BaseMainView {
    /**
     * Holder of the inflated views; set once in the constructor and read by every other method.
     */
    MyMainIpadNib view;
    /**
     * Holds the most recently constructed instance, and stays null until the constructor has run.
     */
    static MyMainIpadView intance;

    public static MyMainIpadView getIntance() {
        return intance;
    }

    public MyMainIpadView(final Activity context, ViewGroup mView) {
        super(context);
        isDialog = false;
        // The holder must exist before the listeners below are attached, since they read its
        // buttons and popup area.
        view = new MyMainIpadNib(context, mView);
        intance = this;
        view.bSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                settingShow();
            }
        });
        view.bCompanyInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The company editor is created once, inside this screen's popup area, and reused
                // on later taps; prev is cleared each time before it takes focus.
                if (pMyCompanyEditorView == null) {
                    pMyCompanyEditorView = new MyCompanyEditorView(context, MyLogin.getInstance().company, MyMainIpadView.this.view.vPopup);
                }
                pMyCompanyEditorView.prev = null;
                pMyCompanyEditorView.focus();
            }
        });
        ZScreen.getInstance().init(context, view.vPopup);
        ZScreen.getInstance().setEvent(new ScreenEvents(this) {
            public void OnEventFocus(BaseView sender) {
                super.OnEventFocus(sender);
            }

            public void OnEventLostFocus(BaseView sender) {
                super.OnEventLostFocus(sender);
            }
        });
    }

    public void onReloadData() {
        super.onReloadData();
        update();
        // A null top bar marks the first reload, so the tabs are built once here and later reloads
        // only refresh the focused child.
        if (mMyTopBarView == null) {
            mMyTopBarView = new MyTopBarView(context, new MyEvents() {
                public void OnTap(Object arg, String tag) {
                    super.OnTap(arg, tag);
                    // Tags must be numeric strings: "0" opens the point-of-sale screen and "1" the
                    // bar and kitchen screen, both inside the main area, while other numbers do
                    // nothing and a non-numeric tag throws from parseInt.
                    switch (Integer.parseInt(tag)) {
                        case 0:
                            if (mMyIpadMainPosView == null) {
                                mMyIpadMainPosView = new MyIpadMainPosView(context, MyMainIpadView.this.view.main);
                            }
                            mMyIpadMainPosView.setFocusExt(MyMainIpadView.this, false);
                            break;
                        case 1: //////// bar,kitchen
                            if (pMyBarView == null) {
                                pMyBarView = new MyBarView(context, MyMainIpadView.this.view.main);

                            }
                            pMyBarView.setFocusExt(MyMainIpadView.this, true);

                            break;
                    }
                }
            });
            view.tabOverview.setVisibility(View.GONE);
            mMyTopBarView.addPage(view.tabReception);
            mMyTopBarView.addPage(view.tabBarKitchen);

            // Role 3 loses the reception tab and starts on page 1, while every other role starts
            // on page 0; a company with typeid 3 or more also loses the bar and kitchen tab, so
            // role 3 in such a company sees neither.
            if (MyLogin.getInstance().user.role == 3) {
                view.tabReception.setVisibility(View.GONE);
                mMyTopBarView.setFocus(1);
            } else {
                mMyTopBarView.setFocus(0);
            }
            if (MyLogin.getInstance().company.typeid >= 3) {
                view.tabBarKitchen.setVisibility(View.GONE);
            }

        } else {
            // The point-of-sale screen is checked first, so if both children report focus only it
            // is reloaded.
            if (mMyIpadMainPosView != null && mMyIpadMainPosView.isFocus()) {
                mMyIpadMainPosView.onReloadData();
            } else if (pMyBarView != null && pMyBarView.isFocus())
                pMyBarView.onReloadData();
        }
    }

    public void onKeyEnter(String text) {
        super.onKeyEnter(text);
        // Only the point-of-sale screen receives typed text; the bar screen never does.
        if (mMyIpadMainPosView != null && mMyIpadMainPosView.isFocus()) {
            mMyIpadMainPosView.onKeyEnter(text);
        }
    }

    /**
     * Child screens, each null until first opened and then kept for reuse.
     */
    MyTopBarView mMyTopBarView;
    MyIpadMainPosView mMyIpadMainPosView;
    MyBarView pMyBarView;
    MySystemsView pMySystemsView;
    MyCompanyEditorView pMyCompanyEditorView;

    public void update() {
        view.lbCompanyName.setText(MyLogin.getInstance().company.getCompanyname());
        view.lbAddress.setText(MyLogin.getInstance().company.getAddress());
        view.lbUserName.setText(context.getResources().getString(R.string.zapos_login) + ": " + MyLogin.getInstance().user.email);
        // Comparing from the literal keeps a null version name on the licence-text branch; only
        // "PRO" shows the expiration date.
        if (!"PRO".equals(MyLogin.getInstance().company.versionname)) {
            view.lbLicenceValue.setText(context.getString(R.string.zapos_license));
        } else {
            view.lbLicenceValue.setText(context.getString(R.string.zapos_expiration_date) + ": " + MyLogin.getInstance().company.getExpirationdate());
        }
    }

    /**
     * Shows a status line in gray; the overload below takes the colour from the caller.
     */
    public void doWaiting(String text) {
        view.lbStatusText.setText(text);
        view.lbStatusText.setTextColor(Color.GRAY);
    }

    public void doWaiting(String text, int color) {
        view.lbStatusText.setText(text);
        view.lbStatusText.setTextColor(color);
    }

    public ViewGroup getPopup() {
        return view.vPopup;
    }

    public void settingShow() {
        if (pMySystemsView == null) {
            // Unlike the company editor, the settings screen is placed in the popup group that
            // ZScreen returns, and it is opened with no previous screen.
            pMySystemsView = new MySystemsView(context, ZScreen.getInstance().getPopup());

        }
        pMySystemsView.setFocusExt(null, false);
    }

    class MyMainIpadNib {
        public ViewGroup main;
        public ViewGroup bSetting,bCompanyInfo;
        public ViewGroup tabOverview, tabReception, tabBarKitchen;
        public TextView lbCompanyName, lbUserName, lbAddress;
        public TextView lbStatusText, lbLicenceValue, lbTitle;
        public ViewGroup vPopup;

        public MyMainIpadNib(Activity context, ViewGroup mView) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root drops the layout's own root parameters, which is why
            // full-size RelativeLayout parameters are set on it further down.
            MyMainIpadView.this.mView = (ViewGroup) vi.inflate(R.layout.zapos_landscape_layout_main_nib, null);
            main = (ViewGroup) MyMainIpadView.this.mView.findViewById(R.id.main);
            bSetting = (ViewGroup) MyMainIpadView.this.mView.findViewById(R.id.bSetting);
            bCompanyInfo = (ViewGroup) MyMainIpadView.this.mView.findViewById(R.id.bCompanyInfo);
            tabOverview = (ViewGroup) MyMainIpadView.this.mView.findViewById(R.id.tabOverview);
            tabReception = (ViewGroup) MyMainIpadView.this.mView.findViewById(R.id.tabReception);
            tabBarKitchen = (ViewGroup) MyMainIpadView.this.mView.findViewById(R.id.tabBarKitchen);
            lbCompanyName = (TextView) MyMainIpadView.this.mView.findViewById(R.id.lbCompanyName);
            lbUserName = (TextView) MyMainIpadView.this.mView.findViewById(R.id.lbUserName);
            lbAddress = (TextView) MyMainIpadView.this.mView.findViewById(R.id.lbAddress);
            lbStatusText = (TextView) MyMainIpadView.this.mView.findViewById(R.id.lbStatusText);
            lbLicenceValue = (TextView) MyMainIpadView.this.mView.findViewById(R.id.lbLicenceValue);
            lbTitle = (TextView) MyMainIpadView.this.mView.findViewById(R.id.lbTitle);
            vPopup = (ViewGroup) MyMainIpadView.this.mView.findViewById(R.id.vPopup);
            RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            MyMainIpadView.this.mView.setLayoutParams(layout_description);
            // A clickable root takes the touches it receives, so they do not reach views lying
            // under this screen.
            MyMainIpadView.this.mView.setClickable(true);
            // Here mView is the constructor parameter, the host group, which shadows the outer
            // field holding the inflated layout; the inflated layout becomes its child.
            mView.addView(MyMainIpadView.this.mView);
            ZScreen.applyScreenSize(MyMainIpadView.this.mView);
        }
    }

}
