/*
 * Builds a four-page tabbed screen inside the given container. An inflated layout holds footer
 * taps and a view pager with four rounded pages, and each page's content view is created only the
 * first time it is needed. The order page (index 0) is built by open(), which onReloadData and the
 * first tap call. The customer and report pages are built 100 ms after their first tap, and the
 * systems page is built by onTapAppSetting. When an order reaches status "OF", "DE" or "ME", the
 * order view is reset to a fresh order, and key and menu input reaches it only while it has focus.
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
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.MyViewPager;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.view.popup.RoundedCornerLayout;
import obronor.com.view.systems.MySystemsView;
import obronor.com.zapos.customers.MyManagerCustomersView;
import obronor.com.zapos.pos.MyOrderView;
import obronor.com.zapos.reports.MyReportOrdersView;

public class MyMainCustomersView extends BaseMainView {
    MyOrderView pMyOrderView = null;
    MyManagerCustomersView pMyContactsView = null;
    MyReportOrdersView pMyReportOrdersView = null;
    
    MySystemsView pMySystemsView = null ;

    /**
     * Holds the tab views and the four pages; each content view is attached to pages[i], where i
     * matches the pager position the tabs select.
     */
    MyMainCustomersNib view;

    public MyMainCustomersView(final Activity context, ViewGroup screen) {
        super(context, false);

        view = new MyMainCustomersNib(context,screen);

        view.vTapM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the menu tap to whichever BaseView is stored in actived, and does nothing
                // when none is set.
                if(actived!=null) actived.onTapM();
            }
        });

        view.vTap1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // vTapFocus records the last chosen tab; onKeyEnter forwards keys only while it is
                // vTap1.
                view.vTapFocus = view.vTap1  ;
                open() ;
                view.mViewPager.setCurrentItem(0,false);
            }
        });
        view.vTap2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.vTapFocus = view.vTap2  ;
                // On the first tap the page switch happens at once, but the contacts view is built
                // 100 ms later by a Handler on the current thread's looper. The null check is
                // repeated inside the runnable so that two quick taps, each posting a runnable,
                // still build one view. A creation exception is swallowed and leaves the field
                // null, so the next tap tries again.
                if(pMyContactsView==null){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(pMyContactsView==null){
                                    pMyContactsView = new MyManagerCustomersView(context,view.pages[1]);
                                    pMyContactsView.setFocusExt(null,false);
                                }
                            } catch (Exception e){};
                        }
                    }, 100);
                }else{
                    pMyContactsView.setFocusExt(null,false);
                }
                view.mViewPager.setCurrentItem(1,false);
            }
        });
        view.vTap3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.vTapFocus = view.vTap3  ;
                // Same deferred, once-only creation as the customers tab, targeting pages[2].
                if(pMyReportOrdersView==null){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(pMyReportOrdersView==null){
                                    pMyReportOrdersView = new MyReportOrdersView(context,view.pages[2]);
                                    pMyReportOrdersView.setFocusExt(null,false);
                                }
                            } catch (Exception e){};
                        }
                    }, 100);
                }else{
                    pMyReportOrdersView.setFocusExt(null,false);
                }
                view.mViewPager.setCurrentItem(2,false);
            }
        });
        view.vTap4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.vTapFocus = view.vTap4  ;
                // Delegates to onTapAppSetting, which builds the systems view on page 3 once and
                // shows it.
                onTapAppSetting() ;
            }
        });
    }

    @Override
    public void onReloadData() {
        // When showWarringLocked reports the "KHACHHANG" section as locked, the method returns
        // before registering the listener or opening the order page.
        if(showWarringLocked("KHACHHANG"))return;
        
        // The MyOrders singleton's listener resets the order view only when the changed COrders
        // has the same orderid as the order currently shown. For example, order 42 turning "OF"
        // while order 42 is displayed gives the view a new empty COrders; the same change to order
        // 43 is ignored.
        MyOrders.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object data) {
                super.OnDataChanged(data);
                if(data instanceof COrders){
                    COrders order = (COrders)data;
                    if(pMyOrderView!=null && pMyOrderView.getOrder().orderid==order.orderid){
                        if(order!=null&&(order.orderstatus.equals("OF") || order.orderstatus.equals("DE") || order.orderstatus.equals("ME"))){
                            COrders newOrder = new COrders(context);
                            pMyOrderView.setOrder(newOrder);
                        }
                    }
                }
            }
        });
        // Builds the order page on the first reload only; later reloads keep the existing view and
        // its order.
        if(pMyOrderView==null) open() ;
    }

    @Override
    public void onTapAppSetting() {
        super.onTapAppSetting();
        if(pMySystemsView==null)
            pMySystemsView = new MySystemsView(context, view.pages[3]);
        pMySystemsView.setFocusExt(null,false);
        view.mViewPager.setCurrentItem(3,false);
    }

    @Override
    public void onKeyEnter(String codekey) {
        // Enter codes reach the order view only when it exists, the order tab was the last one
        // selected, and the view reports focus.
        if(pMyOrderView!=null&&view.vTapFocus==view.vTap1){
            if(pMyOrderView.isFocus()){
                pMyOrderView.onKeyEnter(codekey);
            }
        }
    }

    @Override
    public void onTapM() {
        super.onTapM();
        if(pMyOrderView!=null) {
            if(pMyOrderView.isFocus()){
                // Makes the order view the active BaseView first, so later vTapM clicks reach it
                // directly through actived.
                BaseView.actived = pMyOrderView ;
                pMyOrderView.onTapM();
            }
        }
        
    }

    /**
     * Creates the order view on pages[0] once, starting it on an empty order with the open-orders
     * list shown. Every call then runs setFocusExt, passing this where the other pages pass null.
     */
    void open(){
        if(pMyOrderView==null){
            pMyOrderView = new MyOrderView(context,view.pages[0],new MyEvents() {
                @Override
                public void OnDataChanged(Object data) {
                    super.OnDataChanged(data);
                    if(data instanceof COrders){
                        COrders order = (COrders)data;
                        // Applies the same three-status reset as the MyOrders listener, but
                        // without an orderid comparison, for events delivered to the listener
                        // given to MyOrderView.
                        if(order!=null&&(order.orderstatus.equals("OF") || order.orderstatus.equals("DE") || order.orderstatus.equals("ME"))){
                            COrders newOrder = new COrders(context);
                            pMyOrderView.setOrder(newOrder);
                        }
                    }
                }
            });
            pMyOrderView.isDialog = false ;
            COrders order = new COrders(context);
            pMyOrderView.setOrder(order);
            pMyOrderView.setOpenOrdesList();
        }
        pMyOrderView.setFocusExt(this,false);
    }

    /**
     * Inflates the layout and looks up the tabs and pager. It creates four full-size pages,
     * installs them in the pager, and adds the enclosing view's mView to the screen.
     */
    class MyMainCustomersNib{
        public View vTapM,vTap1,vTap2,vTap3,vTap4,vTapFocus;

        public ViewGroup vFooter ;
        /**
         * Index 0 holds orders, 1 customers, 2 the order report and 3 the systems view.
         */
        public ViewGroup[] pages = new ViewGroup[4];

        public MyViewPager mViewPager ;
        ViewPagerAdapter mPagerAdapter ;

        public MyMainCustomersNib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup)inflater.inflate(R.layout.zapos_portrait_layout_main_cus_nib, null);

            vFooter = (ViewGroup) mView.findViewById(R.id.vFooter);

            vTapM = mView.findViewById(R.id.vTapM);
            vTap1 = mView.findViewById(R.id.vTap1);
            vTap2 = mView.findViewById(R.id.vTap2);
            vTap3 = mView.findViewById(R.id.vTap3);
            vTap4 = mView.findViewById(R.id.vTap4);
            // Starts on vTap1 so onKeyEnter can forward keys before any tab is tapped.
            vTapFocus = vTap1 ;

            mViewPager = (MyViewPager) mView.findViewById(R.id.mViewPager);

            // The pages handed to the view pager's adapter.
            RoundedCornerLayout page01 = new RoundedCornerLayout(context);
            page01.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[0] = page01 ;

            RoundedCornerLayout page02 = new RoundedCornerLayout(context);
            page02.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[1] = page02 ;

            RoundedCornerLayout page03 = new RoundedCornerLayout(context);
            page03.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[2] = page03 ;

            RoundedCornerLayout page04 = new RoundedCornerLayout(context);
            page04.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pages[3] = page04 ;

            mPagerAdapter = new ViewPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setCurrentItem(0,false);

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(param);
            mView.setClickable(true);
            // The view is added to the container before ZScreen.applyScreenSize is applied to it.
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
