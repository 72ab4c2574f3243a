/*
 * Hosts the point-of-sale area as a four-page pager with a footer of five tabs. Page 0 holds
 * either the table map or the order view, chosen by the company's typeid in onReloadData. Page 2
 * is shared by the orders report and the menu manager, and page 3 holds settings. Child views are
 * built on first demand and kept in fields; the report and menu views are built 100 ms after the
 * tap through a Handler. Barcode input reaches the order view only while it has focus, and an
 * order whose status becomes "OF", "DE" or "ME" is swapped for a new blank one.
 */
package obronor.com.zaposvn;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ViewPagerAdapter;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.MyViewPager;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.RoundedCornerLayout;
import obronor.com.view.systems.MySystemsView;
import obronor.com.zapos.pos.MyOrderView;
import obronor.com.zapos.pos.MyPosView;
import obronor.com.zapos.products.MyManagerMenusView;
import obronor.com.zapos.reports.MyReportOrdersView;

public class MyMainPosView extends BaseMainView {
    MyMainPosNib view;
    MyOrderView pMyOrderView = null;//cac mon goi
    MyPosView pMyPosMapView = null;//so do ban
    MyReportOrdersView pMyReportOrdersView = null; //bao cao thu ngan
    MyManagerMenusView pMyManagerMenusView = null;//quan ly menu
    MySystemsView pMySystemsView = null;

    public MyMainPosView(Activity context, ViewGroup screen) {
        super(context);
        isDialog = false;
        view = new MyMainPosNib(context, screen);
        view.vTapM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap to actived's onTapM, and does nothing while actived is null.
                if(actived!=null)
                actived.onTapM();
            }
        });
        view.vTap1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refocuses the table map if onReloadData built it; otherwise opens the order
                // view, which also lives on page 0.
                if (pMyPosMapView != null)
                    pMyPosMapView.setFocusExt(MyMainPosView.this, false);
                else open();
                view.mViewPager.setCurrentItem(0, false);
            }
        });
        view.vTap2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on page 2 after a 100 ms delay, while the pager switches at once. The
                // inner recheck lets only the first of several quick taps create the view. A
                // constructor failure is swallowed and leaves the field null, so the next tap
                // retries.
                if(pMyReportOrdersView==null)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(pMyReportOrdersView==null) {
                                    pMyReportOrdersView = new MyReportOrdersView(context, view.pages[2]);
                                    pMyReportOrdersView.setFocusExt(null, false);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }, 100);
                else pMyReportOrdersView.setFocusExt(null, false);
                view.mViewPager.setCurrentItem(2, false);
            }
        });
        view.vTap3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same delayed build as the reports tab, also into page 2, so both views share
                // that container and pager position 2.
                if(pMyManagerMenusView==null)
                    new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(pMyManagerMenusView==null) {
                                pMyManagerMenusView = new MyManagerMenusView(context, view.pages[2],null);
                                pMyManagerMenusView.setFocusExt(null, false);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, 100);
                else pMyManagerMenusView.setFocusExt(null, false);
                view.mViewPager.setCurrentItem(2, false);
            }
        });
        view.vTap4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapAppSetting();
            }
        });
        // Child views start null, so each is built on first demand by its tab, by onReloadData or
        // by open.
        pMyOrderView = null;//cac mon goi
        pMyPosMapView = null;//so do ban
        pMyReportOrdersView = null; //bao cao thu ngan
        pMyManagerMenusView = null;//quan ly menu
        pMySystemsView = null;
    }

    @Override
    public void onReloadData() {
        // Example: typeid 2 shows the table map on page 0, built once with no event listener;
        // typeid 3 or higher opens the order view and registers a data listener with MyOrders.
        if (MyLogin.getInstance().company.typeid < 3) {
            if (pMyPosMapView == null) {
                pMyPosMapView = new MyPosView(context, view.pages[0], null);
            }
            pMyPosMapView.setFocusExt(this, false);
        } else {
            open();
            // setEvent is called again on every reload in this branch. The listener acts only when
            // the changed object is a COrders that pMyOrderView.equals reports as matching; then a
            // status of "OF", "DE" or "ME" swaps in a new blank COrders. Any non-COrders object is
            // ignored. open() has just run, so pMyOrderView is non-null here.
            MyOrders.getInstance().setEvent(context, new MyEvents(this) {
                @Override
                public void OnDataChanged(Object obj) {
                    super.OnDataChanged(obj);
                    if (obj instanceof COrders)
                        if (pMyOrderView.equals((COrders) obj)) {
                            COrders orders = (COrders) obj;
                            if (orders != null)
                                if (orders.orderstatus.equals("OF") || orders.orderstatus.equals("DE") || orders.orderstatus.equals("ME")) {
                                    orders = new COrders(MyMainPosView.this.context);
                                    pMyOrderView.setOrder(orders);
                                }
                        }
                }
            });
        }
    }
    @Override
    public void onTapAppSetting() {
        super.onTapAppSetting();
        // Built synchronously on page 3 on first use and refocused on later taps; the base handler
        // runs first.
        if(pMySystemsView==null)
            pMySystemsView=new MySystemsView(context, view.pages[3]);
        pMySystemsView.setFocusExt(null,false);
        view.mViewPager.setCurrentItem(3, false);
    }

    @Override
    public void onKeyEnter(String barcode) {
        // Scanned barcodes are dropped unless the order view exists and currently reports focus.
        if (pMyOrderView != null)
            if (pMyOrderView.isFocus())
                pMyOrderView.onKeyEnter(barcode);
    }

    /**
     * Shows the order view on page 0 and creates it only once. It starts with a new blank COrders
     * and the open-orders list. Its callback replaces the current order with a new blank one
     * whenever a changed COrders reaches status "OF", "DE" or "ME". Every call, including repeat
     * ones, refocuses it, passing this to setFocusExt.
     */
    void open() {
        if (pMyOrderView == null) {
            pMyOrderView = new MyOrderView(context, view.pages[0], new MyEvents() {
                @Override
                public void OnDataChanged(Object obj) {
                    super.OnDataChanged(obj);
                    if (obj instanceof COrders) {
                        COrders orders = (COrders) obj;
                        if (orders != null)
                            if (orders.orderstatus.equals("OF") || orders.orderstatus.equals("DE") || orders.orderstatus.equals("ME")) {
                                orders = new COrders(MyMainPosView.this.context);
                                pMyOrderView.setOrder(orders);
                            }
                    }
                }
            });
            pMyOrderView.isDialog = false;
            COrders orders = new COrders(context);
            pMyOrderView.setOrder(orders);
            pMyOrderView.setOpenOrdesList();
        }
        pMyOrderView.setFocusExt(this, false);
    }

    /**
     * Builds the POS view tree. It inflates the layout into the outer mView, looks up the footer
     * tabs and the pager, and creates four empty rounded pages that the child views fill later.
     */
    class MyMainPosNib {
        public ViewGroup vFooter;
        public View vTapM, vTap1, vTap2, vTap3, vTap4;
        public MyViewPager mViewPager;
        /**
         * Four slots for pager positions 0 to 3; the handlers here switch to positions 0, 2 and 3.
         */
        public ViewGroup[] pages = new ViewGroup[4];
        ViewPagerAdapter mPagerAdapter;

        public MyMainPosNib(Activity context, ViewGroup screen) {
            MyMainPosView.this.mView = (ViewGroup) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.zapos_portrait_layout_main_pos_nib, null);
            vFooter = (ViewGroup) mView.findViewById(R.id.vFooter);
            vTapM = mView.findViewById(R.id.vTapM);
            vTap1 = mView.findViewById(R.id.vTap1);
            vTap2 = mView.findViewById(R.id.vTap2);
            vTap3 = mView.findViewById(R.id.vTap3);
            vTap4 = mView.findViewById(R.id.vTap4);
            mViewPager = (MyViewPager) mView.findViewById(R.id.mViewPager);
            RoundedCornerLayout page0 = new RoundedCornerLayout(context);
            page0.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[0] = page0;
            RoundedCornerLayout page1 = new RoundedCornerLayout(context);
            page0.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[1] = page1;
            RoundedCornerLayout page2 = new RoundedCornerLayout(context);
            page0.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[2] = page2;
            RoundedCornerLayout page3 = new RoundedCornerLayout(context);
            page0.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[3] = page3;
            mPagerAdapter = new ViewPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            // Starts on page 0, which stays empty until onReloadData or vTap1 builds its content.
            mViewPager.setCurrentItem(0, false);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            MyMainPosView.this.mView.setLayoutParams(layoutParams);
            // Clickable, so touches on empty parts of this screen are consumed here rather than
            // reaching views underneath in screen.
            MyMainPosView.this.mView.setClickable(true);
            screen.addView(MyMainPosView.this.mView);
            ZScreen.applyScreenSize(MyMainPosView.this.mView);
        }

    }

}
