/*
 * Hosts the overview area as a five-page pager with a footer of five tabs: vTapM shows page 4,
 * vTap1 page 0, vTap2 page 1, vTap3 page 2 and vTap4 page 3. Each page's content view is built on
 * first demand and kept in a field, and later taps only refocus it. The report pages and the event
 * manager are built 100 ms after the tap through a Handler, while the pager switches at once, so
 * such a page can show empty for a moment. The overview on page 4 is built by onReloadData, and
 * its callback can open either report page with a chosen time.
 */
package obronor.com.zaposvn;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import obronor.com.DBAsync.Base.ViewPagerAdapter;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.MyViewPager;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.RoundedCornerLayout;
import obronor.com.view.popup.TimeText;
import obronor.com.view.systems.MyEventsManagerView;
import obronor.com.view.systems.MySystemsView;
import obronor.com.zapos.overview.MyOverView;
import obronor.com.zapos.reports.MyReportOrdersView;
import obronor.com.zapos.reports.MyReportStatisticView;

public class MyMainOverView extends BaseMainView {
    /**
     * Set by the constructor, so getIntance returns the most recently built instance, and null
     * until one exists.
     */
    static MyMainOverView intance;

    public static MyMainOverView getIntance() {
        return intance;
    }
    MyMainOverNib view;
    MyOverView pMyResOverView = null;
    MyEventsManagerView pMyEventsManagerView=null;
    MyReportOrdersView mMyReportOrdersView=null;
    MyReportStatisticView mMyReportStatisticView=null;
    MySystemsView pMySystemsView = null;

    public MyMainOverView(final Activity context, ViewGroup screen) {
        super(context);
        intance = this;
        isDialog = false;
        // The nib inflates the layout and assigns mView, so it must run before the listeners
        // below, which read its tab views and pages.
        view = new MyMainOverNib(context, screen);
        view.vTapM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only refocuses the overview if onReloadData has already built it; this tap never
                // creates it.
                if (pMyResOverView != null) pMyResOverView.setFocusExt(null, false);
                view.mViewPager.setCurrentItem(4, false);
            }
        });
        view.vTap1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapPageReports(null);
                view.mViewPager.setCurrentItem(0, false);
            }
        });
        view.vTap2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapPageStatictis(null);
                view.mViewPager.setCurrentItem(1, false);
            }
        });
        view.vTap3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on page 2 after a 100 ms delay; the pager switch below happens at once,
                // without waiting for the build.
                if(pMyEventsManagerView==null)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Rechecked inside the runnable because several taps within the
                                // delay each post their own runnable, and only the first one to
                                // run may create the view. If the constructor throws, the
                                // exception is swallowed and the field stays null, so the next tap
                                // schedules another attempt.
                                if(pMyEventsManagerView==null) {
                                    pMyEventsManagerView = new MyEventsManagerView(context, view.pages[2],false);
                                    pMyEventsManagerView.setFocusExt(null, false);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }, 100);
                else pMyEventsManagerView.setFocusExt(null, false);
                view.mViewPager.setCurrentItem(2, false);
            }
        });
        view.vTap4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapAppSetting();
            }
        });
    }

    @Override
    public void onReloadData() {
        // Stops without building or showing anything when showWarringLocked returns true for the
        // "OVERVIEW" key.
        if (showWarringLocked("OVERVIEW"))
            return;
        if (pMyResOverView == null) {
            // Built once, on page 4. The callback expects obj to be a TimeText or null, and
            // keycode to be non-null. It sends "REPORTS_ORDERS" to the orders report and
            // "REPORTS_MENUS" to the statistics report, each with that time; any other keycode
            // does nothing.
            pMyResOverView = new MyOverView(context, view.pages[4], new MyEvents() {
                @Override
                public void OnTap(Object obj, String keycode) {
                    TimeText time = (TimeText) obj;
                    if (keycode.equals("REPORTS_ORDERS")) {
                        onTapPageReports(time);
                    }
                    if (keycode.equals("REPORTS_MENUS")) {
                        onTapPageStatictis(time);
                    }
                }
            });
        }
        // Runs on every reload, so the overview is refocused and shown even when it already
        // existed.
        pMyResOverView.setFocusExt(null, false);
        view.mViewPager.setCurrentItem(4, false);
    }

    @Override
    public void onTapAppSetting() {
        super.onTapAppSetting();
        // Built synchronously on page 3 the first time, unlike the report pages, which wait 100
        // ms.
        if(pMySystemsView==null)
            pMySystemsView=new MySystemsView(context, view.pages[3]);
        pMySystemsView.setFocusExt(null,false);
        view.mViewPager.setCurrentItem(3, false);
    }
    /**
     * Shows the orders report on page 0. On the first call the report is created 100 ms later and
     * the time is applied after creation. A null time, as the footer tab passes, leaves the
     * report's current time untouched. Example: the overview's "REPORTS_ORDERS" tap passes its
     * TimeText, which is applied at once if the report exists, or after the delayed build if it
     * does not.
     */
    public void onTapPageReports(TimeText time){
        if (mMyReportOrdersView == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mMyReportOrdersView == null){
                            mMyReportOrdersView = new MyReportOrdersView(context, view.pages[0]);
                            mMyReportOrdersView.setFocusExt(null, false);
                            if(time!=null)
                                mMyReportOrdersView.setpTime(time);;
                        }
                    } catch (Exception ex) {
                    }
                }
            }, 100);
        } else {
            mMyReportOrdersView.setFocusExt(null, false);
            if(time!=null)
                mMyReportOrdersView.setpTime(time);;
        }
        view.mViewPager.setCurrentItem(0, false);
    }
    /**
     * Same flow as onTapPageReports, but for the statistics report on page 1. A time given before
     * the first build is held by the runnable and applied once the view exists.
     */
    public void onTapPageStatictis(TimeText time){
        if (mMyReportStatisticView == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mMyReportStatisticView == null) {
                            mMyReportStatisticView = new MyReportStatisticView(context, view.pages[1]);
                            mMyReportStatisticView.setFocusExt(null, false);
                            if(time!=null)
                                mMyReportStatisticView.setpTime(time);;
                        }
                    } catch (Exception ex) {
                    }
                }
            }, 100);
        } else {
            mMyReportStatisticView.setFocusExt(null, false);
            if(time!=null)
                mMyReportStatisticView.setpTime(time);;
        }
        view.mViewPager.setCurrentItem(1, false);
    }
    /**
     * Builds the overview's view tree. It inflates the layout into the outer mView, looks up the
     * footer tabs and the pager, and creates five empty rounded pages that the child views fill
     * later.
     */
    class MyMainOverNib {
        public ViewGroup vFooter;
        public View vTapM, vTap1, vTap2, vTap3, vTap4;
        public MyViewPager mViewPager;
        /**
         * The index is the pager position; the five slots match positions 0 to 4 used by the tab
         * handlers.
         */
        public ViewGroup[] pages = new ViewGroup[5];
        ViewPagerAdapter mPagerAdapter;

        public MyMainOverNib(Activity context, ViewGroup screen) {
            MyMainOverView.this.mView = (ViewGroup) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.zapos_portrait_layout_main_over_nib, null);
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
            RoundedCornerLayout page4 = new RoundedCornerLayout(context);
            page0.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[4] = page4;
            mPagerAdapter = new ViewPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            // Starts on page 0, the orders report, which stays empty until vTap1 or a report
            // request builds it.
            mViewPager.setCurrentItem(0, false);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            MyMainOverView.this.mView.setLayoutParams(layoutParams);
            // Clickable, so touches on empty parts of this screen are consumed here instead of
            // reaching views underneath in screen.
            MyMainOverView.this.mView.setClickable(true);
            // Attached to the caller's container with match-parent params, so this screen fills
            // it.
            screen.addView(MyMainOverView.this.mView);
            ZScreen.applyScreenSize(MyMainOverView.this.mView);
        }

    }

}
