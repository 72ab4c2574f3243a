/*
 * Shows a sales overview screen for one period. It inflates its layout into the given screen and
 * posts the period's from and to strings to the server. It then fills the bill, item, revenue and
 * previous-period totals from the JSON reply and loads a chart for the same period. The current
 * period lives in pTime, and any new pick from the time chooser or the custom date dialog goes
 * through setpTime, which reloads. The report tabs hand the period to the MyEvents owner with a
 * keycode, and the sub-company panel can log in to another company. waitstart runs before each
 * load, and waitstop runs on error, on a parse failure, on an empty reply, or once the chart
 * reports its data.
 */
package obronor.com.zapos.overview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CompanySub;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.TimeText;
import obronor.com.view.systems.Tools.MyChooseTimeView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyOverView extends BaseMainView {

    /**
     * Created on the first successful load inside vPageMain, then reused for every later period.
     */
    MyCharOverView mMyCharOverView = null;
    /**
     * Holds the inflated layout's controls; its constructor assigns the outer mView, so it must
     * run before anything reads mView.
     */
    class MyOverNib{
        public ViewGroup bTime;
        public TextView txtCaptionTime;
        public ViewGroup bSubs;
        public ViewGroup tabTotalsOrders;
        public ViewGroup tabTotalsMenus;
        public ViewGroup vPrevTab;
        public MyOverNib(Activity context, ViewGroup screen){
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_over_view_nib, null);
            txtCaptionTime=mView.findViewById(R.id.txtCaptionTime);
            bSubs=mView.findViewById(R.id.bSubs);
            tabTotalsOrders = mView.findViewById(R.id.tabTotalsOrders);
            tabTotalsMenus = mView.findViewById(R.id.tabTotalsMenus);
            vPrevTab = mView.findViewById(R.id.vPrevTab);
            bTime = mView.findViewById(R.id.bTime);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Clickable so that taps on empty parts of the overview are taken here rather than
            // reaching views beneath it.
            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }
    MyOverNib  view;


    /**
     * Period chooser, built on the first tap of bTime and reused after that.
     */
    MyChooseTimeView pMyChooseTimeView;

    /**
     * Gson target for the RES_GETOVERVIEW reply; the totals arrive as strings and are shown as
     * given, with no number formatting.
     */
    class Overview{
        @SerializedName("orders") public String orders;
        @SerializedName("items") public String items;
        @SerializedName("totals") public String totals;
        @SerializedName("prev") public String prev;
        @SerializedName("status") public int status;
    }
    /**
     * Last parsed reply; it is cleared whenever the period changes, so old totals are not kept for
     * a new period.
     */
    Overview myOverview=null;
    MyEvents event=null;
    public MyOverView(Activity context, ViewGroup screen, MyEvents _event) {
        super(context);
        captionText = "";
        event = _event;
        isDialog = false;
        view = new MyOverNib(context, screen);
        myOverview =null;

        view.bSubs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapM();
            }
        });
        view.tabTotalsOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenReports(pTime);
            }
        });
        view.tabTotalsMenus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenusReport(pTime);
            }
        });
        view.vPrevTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenReports(pTime.getPrev());
            }
        });
        view.bTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built lazily because it needs the parent of mView, which exists only after the
                // nib has added mView to the screen.
                if(pMyChooseTimeView==null){
                    pMyChooseTimeView = new MyChooseTimeView(context, (ViewGroup) mView.getParent(), new MyEvents(){
                       @Override
                       public void  OnTap(Object sender, String keycode)
                       {
                            //Hide
                           pMyChooseTimeView.setUnFocusExt();
                           // The chooser reports the picked period as the sender.
                           TimeText pText = (TimeText)sender;
                           // Reference comparison: picking the very same TimeText object again
                           // does nothing.
                           if(pText!=pTime){
                               final TextView txtCaptionTime = (TextView)mView.findViewById(R.id.txtCaptionTime);
                               txtCaptionTime.setText(pText.text);
                                // The 'other' entry has no fixed range, so a custom date/time
                                // dialog opens over vOrderView at its measured size, and only the
                                // dialog's result is applied.
                                if(pText.text.equals(context.getString(R.string.zapos_other))){
                                    ViewGroup vOrderView = (ViewGroup)mView.findViewById(R.id.vOrderView);
                                    Point gtPoint = convertToScreenPoint(new Point(0,0),vOrderView);
                                    new DialogCustomDateTime(context, gtPoint,vOrderView.getMeasuredWidth(), vOrderView.getMeasuredHeight(), new MyEvents(){
                                        @Override
                                        public void  OnTap(Object sender, String keycode)
                                        {
                                            TimeText pText = (TimeText)sender;
                                            if(pText!=pTime){
                                                setpTime(pText);
                                            }
                                        }
                                    });

                                }
                                else{
                                    setpTime(pText);
                                }
                           }
                       }
                    });
                }
                // Shown on every tap of bTime, anchored to this view.
                pMyChooseTimeView.setFocusExt(MyOverView.this,false);
            }
        });
        //default period: today
        Calendar c = Calendar.getInstance();
        // Builds today's range from midnight to 23:59:59 as 'MM/dd/yyyy HH:mm:ss' strings, which
        // load later sends as fromdate and todate.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        pTime = new TimeText(context.getString(R.string.zapos_today),df.format(c.getTime()) + " 00:00:00", df.format(c.getTime()) + " 23:59:59");
    }
    /**
     * Applies a new period by updating the caption, dropping the cached reply and reloading;
     * passing the current object does nothing, and _pTime must not be null because its text is
     * read first.
     */
    public void setpTime(TimeText _pTime){
        if(pTime!=_pTime){
            view.txtCaptionTime.setText(_pTime.text);
            this.myOverview =null;
            this.pTime = _pTime;
            refresh();
        }
     }
    TimeText pTime = null;
    /**
     * Opens the sub-company panel, which is created once and given the current period on every tap
     * so it reports on the same range.
     */
    public void onTapM() {
        super.onTapM();
        if(mMySubSalesView==null)
            mMySubSalesView = new MySubSalesView(context, (ViewGroup)this.mView.getParent(), new MyEvents(){
                @Override
                public void  OnSelectChanged(Object sender)
                {
                    super.OnSelectChanged(sender);
                    // Only CompanySub selections switch company; any other sender is ignored.
                    if(sender instanceof CompanySub){
                        didSelectChanged(sender);
                    }
                }

            });
        mMySubSalesView.setTimeReport(pTime);
        mMySubSalesView.setFocusExt(this,false);
    }
    MySubSalesView mMySubSalesView=null;
    /**
     * Any order change reloads the whole overview for the current period, whichever order changed.
     */
    @Override
    public void onOrderReload( long orderid ) {
        this.onReloadData();
    }

    /**
     * If showWarringLocked returns true for OVERVIEW, no request is sent and the wait indicator is
     * not started.
     */
    public void refresh() {
        if (showWarringLocked("OVERVIEW")) {
            return;
        }
        onReloadData();
    }
    @Override
    public void onReloadData() {
        if(showWarringLocked("OVERVIEW")) return ;
        // This waitstart must be matched by a waitstop in load's callbacks or in chart.
        this.waitstart();
        load(pTime);
    }
    /**
     * Reuses one chart view, copies the current period into it and stops the wait indicator when
     * the chart reports its data, so the spinner covers both requests.
     */
    void chart(){
        if(mMyCharOverView==null) {
            ViewGroup vGroup = (ViewGroup) this.mView.findViewById(R.id.vPageMain);
            mMyCharOverView = new MyCharOverView(context, vGroup);
        }
        mMyCharOverView.pTime = this.pTime;
        mMyCharOverView.load(new MyEvents(){
            @Override
            public  void   OnDataChanged(Object sender)
            {
                super.OnDataChanged(sender);
                waitstop();
            }
        });
    }
    /**
     * Posts the period to RES_GETOVERVIEW with the login keycode in the URL; the reply is handled
     * asynchronously in the EventDownload callbacks.
     */
    void load(final TimeText _pTime){
        String url = MyLogin.getInstance().getServer() + "?action=RES_GETOVERVIEW&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl pDo = new DoServerUrl(context, url, new EventDownload(){

            @Override
            public void onStart(String dataCatch) {

            }
            @Override
            public void onError(String msg) {
                // A transport failure shows a generic retry message rather than the error text.
                Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                waitstop();
            }
            @Override
            public void onFinish(String jsonString) {
                // A null or empty reply only stops the wait indicator and leaves the previous
                // values on screen.
                if(jsonString != null && !jsonString.isEmpty()){
                    try {
                        Gson gsonBuilder = IClass.gson();
                        // Revenue and the previous-period total get the company currency symbol
                        // after a space, so totals '120.50' with symbol '$' shows '120.50 $'.
                        myOverview = gsonBuilder.fromJson(jsonString, Overview.class);
                        ((TextView)mView.findViewById(R.id.txtBills)).setText(""+myOverview.orders);
                        ((TextView)mView.findViewById(R.id.txtTotalItems)).setText(""+myOverview.items);
                        ((TextView)mView.findViewById(R.id.txtRevenue)).setText(myOverview.totals + " " + MyLogin.getInstance().company.getCurrencysymbol());
                        ((TextView)mView.findViewById(R.id.txtTotalsPrev)).setText(myOverview.prev + " " + MyLogin.getInstance().company.getCurrencysymbol());

                        // The wait indicator stays up until the chart finishes, because waitstop
                        // is not called on this path.
                        chart();
                    }
                    catch(Exception e){
                        // Any parse or view error, including a null result from Gson, shows the
                        // retry message and stops waiting.
                        Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                        waitstop();
                    }
                }
                else{
                    waitstop();
                }
            }
        });
        // The range travels as POST fields, not in the URL.
        pDo.addParaPost("fromdate", _pTime.from);
        pDo.addParaPost("todate", _pTime.to);
        MyLogin.getInstance().doPost(pDo);
    }
    /**
     * Hands the period to the owner with REPORTS_ORDERS; the previous-period tab calls this with
     * pTime.getPrev() instead.
     */
    public void onOpenReports(TimeText _pTime) {
        if( event!=null) {
            event.OnTap(_pTime, "REPORTS_ORDERS");
        }
    }
    /**
     * Works like onOpenReports, but sends REPORTS_MENUS.
     */
    public void openMenusReport(TimeText _pTime) {
        if( event!=null) {
            event.OnTap(_pTime, "REPORTS_MENUS");
        }
    }
    /**
     * Switches to the selected sub-company by logging in with its stored email and password,
     * unless it is already the active company.
     */
    public void  didSelectChanged(final Object sender){
        final CompanySub com = (CompanySub)sender;
        if(com.subcompanyid!= MyLogin.getInstance().company.companyid){
            MyLogin.getInstance().loginAuto(context,com.subemail,com.subpassword, new MyEvents(){
                @Override
                public void  OnStartConnectToServer(Object sender)
                {
                    super.OnStartConnectToServer(sender);
                    // For a sub-company with status MA, the keycode held at connection start is
                    // kept in keycodeFirstLogin.
                    if(com.status.equals("MA")){
                        MyLogin.getInstance().keycodeFirstLogin = MyLogin.getInstance().keycode;
                    }
                    // Hides this view as soon as connecting begins.
                    setFocusExt(null,false);
                }
            });
        }
        else{
            // Same company: only hide this view.
            setFocusExt(null,false);
        }
    }

}
