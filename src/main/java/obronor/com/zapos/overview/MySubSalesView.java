/*
 * Shows, for a chosen time range, each linked sub-company's money in, money out and balance, plus
 * totals across all of them. The outer view builds its layout through MySubSalesNib, keeps the
 * current range in pTime and hands it to MyAdapterSubs. The adapter posts a delayed download,
 * parses the JSON reply into CompanySub rows, then calls back into update() to fill the footer
 * totals. Picking a range in chooseTime, adding or re-linking a sub-company through
 * MyAddLinkCompanyView, or deleting a row all end in a fresh download for the current range. Row
 * taps go to the delegate unless the sub-company's status is "OF".
 */
package obronor.com.zapos.overview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CompanySub;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.TimeText;
import obronor.com.view.systems.Tools.MyChooseTimeView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * mView, the root this view shows, is assigned from inside the MySubSalesNib constructor, so the
 * nib must be built before anything reads mView.
 */
public class MySubSalesView extends BaseMainView {
    /**
     * Holds the inflated widgets; set once in the constructor.
     */
    MySubSalesNib view = null;
    /**
     * Range sent to the server as from and to. It starts as today and is replaced by chooseTime or
     * setTimeReport; choices are compared by reference, so a distinct but equal TimeText still
     * reloads.
     */
    public TimeText pTime = null;
    MyEvents delegate = null;
    /**
     * Created by refresh or setTimeReport, whichever runs first, and attached to the list only at
     * that moment.
     */
    MyAdapterSubs mMyAdapterSubs = null;
    /**
     * Shared by the add button and didSelectChanged, so both reuse one popup and both reload the
     * list when it reports a data change.
     */
    MyAddLinkCompanyView mMyAddLinkCompanyView = null;
	/**
	 * Built on first use by chooseTime.
	 */
	MyChooseTimeView pMyChooseTimeView = null;
	/**
	 * Ensures the adapter exists and re-requests data for pTime; the request itself runs about 10
	 * ms later, from the Handler the adapter posts to.
	 */
	@Override
    public void refresh() {
	    super.refresh();
        if (mMyAdapterSubs == null) {
            mMyAdapterSubs = new MyAdapterSubs(context);
            view.table.setAdapter(mMyAdapterSubs);
        }

        mMyAdapterSubs.setTimeReport(this.pTime);
    }

    @Override
    public void onReloadData() {
        // When showWarringLocked reports REPORTS as locked, nothing is reloaded.
        if (showWarringLocked("REPORTS")) return;
        this.refresh();
    }

    /**
     * Builds the layout into screen, sets today's range and wires the time header and the add
     * button; no data is requested until refresh or setTimeReport runs.
     */
    public MySubSalesView(final Activity context, ViewGroup screen, MyEvents _delegate) {
        super(context);
        isDialog = false;
        this.delegate = _delegate;
        this.view = new MySubSalesNib(context, screen);

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        // Default range covers the whole current day, from MM/dd/yyyy 00:00:00 to the same date at
        // 23:59:59.
        this.pTime = new TimeText(context.getString(R.string.zapos_today), sdf.format(cal.getTime())+" 00:00:00", sdf.format(cal.getTime())+" 23:59:59");


        view.topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();
            }
        });

        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new, empty CompanySub on each tap, so the reused popup opens blank for a new
                // link.
                CompanySub sub = new CompanySub(context);

                if (mMyAddLinkCompanyView == null) {
                    mMyAddLinkCompanyView = new MyAddLinkCompanyView(context, ZScreen.getInstance().getPopup(), new MyEvents() {

                        @Override
                        public void OnDataChanged(Object obj) {
                            super.OnDataChanged(obj);
                            // Reloads the list after the popup reports a change.
                            refresh();
                        }
                    });
                }
                mMyAddLinkCompanyView.setCompany(sub);
                mMyAddLinkCompanyView.setFocusExt(MySubSalesView.this, true);
            }
        });
    }
    /**
     * Shows the range picker over mView's parent. A preset choice becomes pTime and reloads at
     * once. The choice whose text equals the zapos_other string opens DialogCustomDateTime
     * instead, and pTime changes only when that dialog reports a range.
     */
    void chooseTime() {

        if (pMyChooseTimeView == null) {
            pMyChooseTimeView = new MyChooseTimeView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                @Override
                public void OnTap(Object obj, String key) {
                    // Hides the picker before acting on the choice.
                    pMyChooseTimeView.setUnFocusExt();
                    TimeText myText = (TimeText) obj;
                    // Choosing the range already in use does nothing.
                    if (myText != pTime) {
                        view.lbTimeText.setText(myText.text);
                        if (myText.text.equals(context.getString(R.string.zapos_other))) {

                            // This view's screen position and measured size place the custom date
                            // dialog over it.
                            Point p = convertToScreenPoint(new Point(0, 0), mView);

                            new DialogCustomDateTime(context, p, mView.getMeasuredWidth(), mView.getMeasuredHeight(), new MyEvents() {
                                @Override
                                public void OnTap(Object obj, String key) {
                                    TimeText myText = (TimeText) obj;
                                    if (myText != pTime) {
                                        view.lbTimeText.setText(myText.text);
                                        pTime = myText;
                                        refresh();
                                    }
                                }
                            });

                            // Skips the assignment below; the custom dialog's callback does it
                            // later.
                            return;
                        }
                        pTime = myText;
                        refresh();
                    }
                }
            });
        }

        pMyChooseTimeView.setFocusExt(MySubSalesView.this, false);
    }

    /**
     * Applies a range from outside. A null range is ignored; otherwise it updates the label,
     * creates the adapter if needed and reloads, like refresh but without calling super.refresh().
     */
    public void setTimeReport(TimeText t) {
        if (t!=null) {
            pTime = t;
            view.lbTimeText.setText(t.text);
            if (mMyAdapterSubs == null) {
                mMyAdapterSubs = new MyAdapterSubs(context);
                view.table.setAdapter(mMyAdapterSubs);
            }

            mMyAdapterSubs.setTimeReport(pTime);
        }
    }
    /**
     * Shape of the JSON reply parsed by Gson; status stays -1 and list stays null when the reply
     * omits them.
     */
    class Data {
        @SerializedName("status")
        public int status = -1;

        @SerializedName("list")
        public List<CompanySub> list = null;
    }
    /**
     * Owns the row list and the download. subs starts empty and is swapped as a whole on each
     * reply carrying a list, never merged.
     */
    class MyAdapterSubs extends BaseAdapter {
        private Context context;
        List<CompanySub> subs = new ArrayList<>();
        TimeText _myTimeReport = null;

        public MyAdapterSubs(Context context) {
            this.context = context;
        }

        /**
         * Stores the range and schedules load 10 ms later on a Handler bound to the calling
         * thread's Looper, so the request starts after the current call returns.
         */
        public void setTimeReport(TimeText t) {
            this._myTimeReport = t;
            new android.os.Handler().postDelayed(load, 10);
        }
        /**
         * Reloads with the stored range; used after a delete.
         */
        public void reset() {
            new android.os.Handler().postDelayed(load, 10);
        }
        /**
         * Builds the download request and posts key, from and to; a reply replaces the rows and
         * redraws both the list and the outer totals. _myTimeReport must be set first: any
         * exception while building or sending is caught, so nothing is sent and no retry is
         * scheduled.
         */
        Runnable load = new Runnable() {
            @Override
            public void run() {
                try {
                    String server = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycodeFirstLogin;


                    DoServerUrl mDoServerUrl = new DoServerUrl(context, server, new EventDownload() {
                        @Override
                        public void onStart(String dataCatch) {

                        }

                        @Override
                        public void onFinish(String resultServer) {
                            try {
                                // Null or empty replies leave rows and totals as they were.
                                if (resultServer != null
                                        && !resultServer.equals("")
                                        && resultServer != null)
                                {

                                    Gson gson = IClass.gson();
                                    MySubSalesView.Data r = gson.fromJson(resultServer, MySubSalesView.Data.class);
                                    // Rows are replaced whenever the server returns a list, even an
                                    // empty one, and the totals are recomputed from them.
                                    if (r != null && r.list != null) {
                                        subs = r.list;
                                    }
                                    // When the reply has no list, the old rows stay but the list
                                    // and totals are still redrawn.
                                    notifyDataSetChanged();
                                    update();
                                }
                            } catch (Exception e) {
                                // A reply that fails to parse ends here with only a debug log; no
                                // retry follows.
                                Log.d("ER", String.valueOf(e));
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            // retry the download shortly after a failure
                            new android.os.Handler().postDelayed(load, 100);
                        }
                    });

                    // from and to are sent as held in the TimeText, in the default case the
                    // "MM/dd/yyyy HH:mm:ss" form built in the constructor.
                    mDoServerUrl.addParaPost("key", "reports_genaral");
                    mDoServerUrl.addParaPost("from", _myTimeReport.from);
                    mDoServerUrl.addParaPost("to", _myTimeReport.to);

                    // MyLogin sends the request; onFinish or onError above handle the result.
                    MyLogin.getInstance().doPost(mDoServerUrl);


                } catch (Exception e) {

                }
            }
        };
        @Override
        public int getCount() {
            return subs.size();
        }

        @Override
        public Object getItem(int position) {
            return subs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        /**
         * Inflates a row and wires its buttons only when no recycled view is given. The buttons
         * read their CompanySub from their own tag, which is re-set on every bind, so a recycled
         * row always acts on the item it now shows.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View rowView = convertView;
            CompanySub mSub = subs.get(i);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.my_company_sub_cell, null);
                holder.lbName = (TextView) rowView.findViewById(R.id.lbName);
                holder.lbNote = (TextView) rowView.findViewById(R.id.lbNote);
                holder.lbMoneyInText = (TextView) rowView.findViewById(R.id.lbMoneyInText);
                holder.lbMoneyOutText = (TextView) rowView.findViewById(R.id.lbMoneyOutText);
                holder.lbMoneyIn = (TextView) rowView.findViewById(R.id.lbMoneyIn);
                holder.lbMoneyOut = (TextView) rowView.findViewById(R.id.lbMoneyOut);
                holder.lbSoDu = (TextView) rowView.findViewById(R.id.lbSoDu);
                holder.bOpen = (TextView) rowView.findViewById(R.id.bOpen);
                holder.bIconIN = (ImageView) rowView.findViewById(R.id.bIconIN);
                holder.bIconOut = (ImageView) rowView.findViewById(R.id.bIconOut);
                holder.bUnlink = (ImageView) rowView.findViewById(R.id.bUnlink);
                rowView.setTag(holder);
                ZScreen.applyScreenSize(rowView);
                holder.bOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        if (v.getTag() instanceof CompanySub) {

                            // The outer didSelectChanged either reopens the link popup or notifies
                            // the delegate.
                            didSelectChanged(v.getTag());
                        }
                    }
                });

                holder.bUnlink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        if (v.getTag() instanceof CompanySub) {
                            final CompanySub com = (CompanySub)v.getTag();

                            // Deletion needs the OK key from the confirmation box; any other key
                            // keeps the item.
                            dialog_messagebox msg = new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item), new MyEvents(){
                                @Override
                                public void OnTap(Object obj, String key) {
                                    if (key.equals("OK")) {
                                        com.deleteAsync(context, new MyEvents() {
                                            @Override
                                            public void OnDeleted(Object obj) {
                                                super.OnDeleted(obj);
                                                // A successful delete reloads the whole list for the
                                                // same range.
                                                reset();
                                            }

                                            @Override
                                            public void OnFail(Object obj) {
                                                super.OnFail(obj);
                                                // On failure the list is kept and only a toast is
                                                // shown.
                                                Until.showToast(context, context.getString(R.string.zapos_failure_please_do_it_again));
                                            }
                                        });
                                    }
                                }

                            });

                            msg.show();
                        }
                    }
                });

            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            // lbNote is rewritten on every bind, so the OF branch below can replace its text
            // without it carrying over to recycled rows.
            holder.lbName.setText(mSub.getSubcompanyname());
            holder.lbNote.setText(context.getString(R.string.zapos_login) + ": " + mSub.subemail);

            // status is dereferenced, so each CompanySub needs a non-null status. MA: details
            // button, lock icon, unlink disabled. OF: red error label, note without the email,
            // unlink enabled. Anything else: unlink enabled, except on the logged-in company's own
            // row, which shows a check mark and cannot be unlinked.
            if (mSub.status.equals("MA")){
                holder.bOpen.setText(context.getString(R.string.zapos_details));
                holder.bOpen.setBackgroundColor(context.getResources().getColor(R.color.ZA_BG_COLOR_C2));
                holder.lbNote.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.bUnlink.setImageResource(R.drawable.za_icon_lock);
                holder.bUnlink.setEnabled(false);
            }else
            if (mSub.status.equals("OF")){

                holder.bOpen.setText(context.getString(R.string.zapos_error));
                holder.bOpen.setBackgroundColor(Color.RED);
                holder.lbNote.setTextColor(Color.RED);
                holder.bUnlink.setImageResource(R.drawable.icon_unlink);
                holder.lbNote.setText(context.getString(R.string.zapos_login));
                holder.bUnlink.setEnabled(true);
            }else{
                holder.bOpen.setText(context.getString(R.string.zapos_details));
                holder.bOpen.setBackgroundColor(context.getResources().getColor(R.color.ZA_BG_COLOR_C2));
                holder.lbNote.setTextColor(context.getResources().getColor(R.color.ZA_BG_COLOR_C2));
                holder.bUnlink.setImageResource(mSub.subcompanyid == MyLogin.getInstance().company.companyid ? R.drawable.mk_ok :R.drawable.icon_unlink);
                holder.bUnlink.setEnabled(mSub.subcompanyid == MyLogin.getInstance().company.companyid ? false :true);
            }

            holder.bOpen.setTag(mSub);
            holder.bUnlink.setTag(mSub);


            // Amounts use DBAsync.numberFormat plus the company's currency symbol; the balance is
            // in minus out, so 500 in and 200 out shows 300.
            holder.lbMoneyIn.setText(DBAsync.numberFormat(mSub.getSumIn()) + " " + MyLogin.getInstance().company.getCurrencysymbol());
            holder.lbMoneyOut.setText(DBAsync.numberFormat(mSub.getSumOut()) + " " + MyLogin.getInstance().company.getCurrencysymbol());
            holder.lbSoDu.setText(context.getString(R.string.zapos_balance) + ": " + DBAsync.numberFormat(mSub.getSumIn() - mSub.getSumOut()) + MyLogin.getInstance().company.getCurrencysymbol());
            return rowView;
        }
        /**
         * Caches row widgets so the lookups run once per inflated row.
         */
        class ViewHolder {
            TextView lbName, lbNote, lbMoneyIn, lbMoneyOut, lbMoneyInText, lbMoneyOutText, lbSoDu, bOpen;
            ImageView imPhoto, bIconIN, bIconOut, bUnlink;
        }
    }
    /**
     * Sums in and out over the adapter's current rows into the footer; rows of 100/40 and 50/10
     * give 150 and 50. It is called from the adapter after a parsed reply, so mMyAdapterSubs
     * exists by then.
     */
    void update() {
        double sumIn = 0;
        double sumOut = 0;

        for (CompanySub sub : mMyAdapterSubs.subs) {
            sumIn += sub.getSumIn();
            sumOut += sub.getSumOut();
        }

        view.lbSumInAll.setText(DBAsync.numberFormat(sumIn) + " " + MyLogin.getInstance().company.getCurrencysymbol());
        view.lbSumOutAll.setText(DBAsync.numberFormat(sumOut) + " " + MyLogin.getInstance().company.getCurrencysymbol());
    }
    /**
     * obj must be a CompanySub. Rows with status OF reopen the link popup for that sub-company
     * instead of being selected; all others go to the delegate, if one was given.
     */
    public void didSelectChanged(Object obj) {

        final CompanySub sub = (CompanySub)obj;
        if (sub.status.equals("OF")) {
            if (mMyAddLinkCompanyView == null) {
                mMyAddLinkCompanyView = new MyAddLinkCompanyView(context, ZScreen.getInstance().getPopup(), new MyEvents(){

                    @Override
                    public void OnDataChanged(Object obj) {
                        super.OnDataChanged(obj);
                        refresh();
                    }
                });
            }
            mMyAddLinkCompanyView.setCompany(sub);
            mMyAddLinkCompanyView.setFocusExt(this, false);
            return;
        }

        if (delegate != null) {
            delegate.OnSelectChanged(obj);
        }
    }

    /**
     * Inflates zapos_sub_sales_nib, assigns it to the outer mView and looks up the widgets the
     * outer class uses.
     */
    class MySubSalesNib {

        public ViewGroup vPage1;
        public ViewGroup topView;
        public TextView lbCaptionText, lbHeaderText, lbSumInAll, lbSumOutAll, lbTimeText;
        public ViewGroup bIconIN, bIconOut, bAdd, bTime, vFooter, bChart1, bChart2;
        public TextView lbText;
        public ViewGroup headerView;
        public ListView table;
        public MySubSalesNib(Activity context, ViewGroup _parentView) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup)inflater.inflate(R.layout.zapos_sub_sales_nib, null);

            this.lbCaptionText = (TextView)mView.findViewById(R.id.lbCaptionText);
            this.lbHeaderText = (TextView)mView.findViewById(R.id.lbHeaderText);
            this.lbSumInAll = (TextView)mView.findViewById(R.id.lbSumInAll);
            this.lbSumOutAll = (TextView)mView.findViewById(R.id.lbSumOutAll);
            this.lbTimeText = (TextView)mView.findViewById(R.id.lbTimeText);
            this.bAdd = (ViewGroup)mView.findViewById(R.id.bAdd);
            this.bTime = (ViewGroup)mView.findViewById(R.id.bTime);
            this.table = (ListView)mView.findViewById(R.id.table);
            this.topView = (ViewGroup)mView.findViewById(R.id.topView);
            this.headerView = (ViewGroup)mView.findViewById(R.id.headerView);
            
            // Fills the parent; being clickable, it consumes touches so they do not reach views
            // underneath.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            // Attached to the parent during construction, so the screen shows before any data
            // loads.
            _parentView.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
