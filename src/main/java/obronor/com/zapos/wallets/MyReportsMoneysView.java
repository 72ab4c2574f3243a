/*
 * Shows a report of money notes for one account as a tree of expandable period groups with their
 * sumin and sumout totals, filled from a server download. The constructor adds the inflated layout
 * to the given parent and lets the header open a wallet chooser. Choosing a wallet, refresh and
 * onReloadData reset the shared state and call load, whose onFinish parses the JSON into Data and
 * hands it to bindData. The first response builds the group tree; later responses add child groups
 * and notes under the group that was last tapped or first expanded. The fields topid, pData,
 * group, isload and reqSeq are shared by these steps: reqSeq drops out-of-date responses and topid
 * carries the paging cursor from one request to the next.
 */
package obronor.com.zapos.wallets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CNotesMoney;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataWallet;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyReportsMoneysView extends BaseMainView {
    /**
     * Paging cursor: -1 while no note has arrived for the current query, otherwise the smallest
     * noteid received so far, which is posted as "topid" on the next request.
     */
    long topid=-1;
    /**
     * True while a request is in flight; load skips a new paging request until onFinish or onError
     * clears it.
     */
    boolean isload=false;
    /**
     * Request generation counter: each load and each account change increments it, and callbacks
     * carrying an older value are ignored.
     */
    int reqSeq=0;
    MyEvents event=null;
    /**
     * First Data received for the current query; null means the group tree in lvData must be
     * rebuilt by the next response.
     */
    Data pData=null;
    /**
     * Group node that receives the child groups and notes of later responses; null means notes
     * have nowhere to go and are not shown.
     */
    CGroups group=null;
    /**
     * Account sent with each request; it stays -1 until a wallet is chosen or setAccountid is
     * called.
     */
    int accountid=-1;
    public MyReportsMoneysView(final Activity context, ViewGroup main, MyEvents e){
        super(context);
        this.captionText="BÁO CÁO THU CHI";
        event=e;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = (ViewGroup)inflater.inflate(R.layout.a1_zapos_report_moneys, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        mView.setLayoutParams(lp);
        main.addView(mView);

        mView.findViewById(R.id.vHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser is placed just below vMenuTime, at its screen position plus its
                // measured height, and uses the same width.
                ViewGroup v=mView.findViewById(R.id.vMenuTime);
                Point p=convertToScreenPoint(new Point(0,0), v);
                new DialogChooseWalletsView(context, "Toàn bộ", new Point(p.x, p.y+v.getMeasuredHeight()), v.getMeasuredWidth(), (int) (context.getResources().getDimension(R.dimen.dp45)), new MyEvents(){
                    @Override
                    public void OnSelectChanged(Object obj) {
                        // The chosen wallet's name becomes the caption and the report is always
                        // refreshed, even when the same wallet is picked again.
                        CWallets a=(CWallets)obj;
                        ((TextView)mView.findViewById(R.id.txtCaptionTime)).setText(a.getAccountname());
                        accountid=a.accountid;
                        refresh();
                    }
                }).show();
            }
        });
    }

    /**
     * Does nothing when the account is unchanged; otherwise it clears the report state without
     * loading, so a later onReloadData sees pData null and refreshes.
     */
    public void setAccountid(int accountid_){
        if(accountid_!=accountid){
            accountid=accountid_;
            ((TextView)mView.findViewById(R.id.txtCaptionTime)).setText(DataWallet.getInstance().getName(accountid_));
            topid =-1;
            // Bumping reqSeq makes any response still in flight for the old account be dropped in
            // its callback.
            reqSeq++;
            pData=null;
            group=null;
        }
    }
    @Override
    public void onReloadData() {
        super.onReloadData();
        // Data already on screen is kept; only an empty report triggers a fresh download.
        if(pData==null)
            refresh();
    }
    @Override
    public void refresh(){
        topid=-1;
        pData=null;
        group=null;
        // Passing a null group sends no fromtime or totime, so the server gets only the account
        // and topid -1.
        load(null, true);
    }

    @Override
    public void onTapM() {
        super.onTapM();
        // A new, empty note is passed to the listener under the same "TAP" type as a tapped
        // existing note, so one handler serves both.
        CNotesMoney c=new CNotesMoney(context);
        setUnFocusExt();
        if(event!=null)
            event.OnTap(c, "TAP");
    }

    void load(final CGroups g, boolean isLoad){
        // A fresh query (topid -1) always goes out, even over an in-flight one, whose result the
        // new seq then discards; a paging request waits while isload is set.
        if(topid==-1 || isload==false){
            isload=true;
            // The seq captured here is compared with reqSeq in both callbacks to tell whether this
            // request is still the latest.
            final int seq=++reqSeq;
            String url= MyLogin.getInstance().getServer()+"?action=RES_DOWNLOAD"+"&keycode="+MyLogin.getInstance().keycode;
            DoServerUrl down=new DoServerUrl(context, url, new EventDownload() {
                @Override
                public void onStart(String url) {
                }

                @Override
                public void onFinish(String data) {
                    // A newer load or account change has happened since this request, so its data
                    // must not be merged into the current tree.
                    if(seq!=reqSeq)
                        return;
                    try {
                        if(data != null && !data.isEmpty() && data!=null){
                            Data p=IClass.gson().fromJson(data, Data.class);
                            bindData(p);
                        }
                    }
                    catch (Exception er){
                        Log.d("ER", String.valueOf(er.getMessage()));
                        Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                    }
                    // Cleared after both success and failure so that the delayed paging request in
                    // bindData can run.
                    isload=false;
                }

                @Override
                public void onError(String error) {
                    if(seq!=reqSeq)
                        return;
                    isload=false;
                    Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                }
            });
            down.addParaPost("key", "moneys");
            down.addParaPost("accountid", ""+accountid);
            // When a group is given, its from and to strings bound the server query to that
            // group's period.
            if(g!=null){
                down.addParaPost("fromtime", g.from);
                down.addParaPost("totime", g.to);
            }
            // With topid -1 the server gets no cursor; later pages send the smallest noteid seen.
            down.addParaPost("topid", ""+topid);
            MyLogin.getInstance().doPost(down);
        }
    }

    void bindData(Data data){
        ViewGroup v=(ViewGroup)mView.findViewById(R.id.lvData);
        // The first response of a query rebuilds the whole list: old rows are removed and one
        // top-level row per group is added at level 0.
        if(pData==null){
            pData=data;
            v.removeAllViews();
            if(pData.groups!=null){
                for(obronor.com.zapos.wallets.MyReportsMoneysView.CGroups g : pData.groups) {
                    v.addView(g.getView(v.getContext(), 0, new MyEvents() {
                        @Override
                        public void OnTap(Object obj, String ctype) {
                            super.OnTap(obj, ctype);
                            // Group taps arrive here, including the "RELOAD" a group fires the
                            // first time it is expanded; the group becomes the target and its
                            // period is loaded from scratch.
                            if(obj instanceof CGroups) {
                                group=(CGroups)obj;
                                topid = -1;
                                load(group, true);
                            }

                            // Note taps from any depth are forwarded to the outer listener as
                            // "TAP".
                            if(obj instanceof CNotesMoney) {
                                setUnFocusExt();
                                if(event!=null)
                                    event.OnTap(obj, "TAP");
                            }
                        }
                    }));
                }
            }
            // With exactly one top-level group, notes go to it, or to its first child if it has
            // children; with several groups none is chosen, so notes in this response are not
            // shown.
            if(data.groups!=null && data.groups.size()==1){
                group=data.groups.get(0);
                if(group.groups!=null && group.groups.size()>0)
                    group=group.groups.get(0);
            }
            else {
                group = null;
            }
        }
        else{
            // Later responses belong to the selected group: their groups are nested inside it, and
            // nothing is added when no group is selected.
            if(data.groups!=null && group!=null){
                for(obronor.com.zapos.wallets.MyReportsMoneysView.CGroups g : data.groups) {
                    group.addToView(mView.getContext(), g, new MyEvents() {
                        @Override
                        public void OnTap(Object obj, String ctype) {
                            super.OnTap(obj, ctype);
                            if(obj instanceof CGroups) {
                                group=(CGroups)obj;
                                topid = -1;
                                load(group, true);
                            }

                            if(obj instanceof CNotesMoney) {
                                setUnFocusExt();
                                if(event!=null)
                                    event.OnTap(obj, "TAP");
                            }
                        }
                    });
                }
            }
        }

        // Each note is appended under the selected group while topid tracks the smallest noteid,
        // e.g. ids 57, 52, 60 give topid 57, then 52, then stays 52.
        if(data.moneys!=null && group!=null){
            for(CNotesMoney n : data.moneys){
                group.addToView(mView.getContext(), n);
                if(topid <0){
                    topid =n.noteid;
                }
                else{
                    topid = Math.min(topid, n.noteid);
                }
            }
            // a full page came back, fetch the next one
            if(data.moneys.size()>=10){
                // The counter is captured so that the delayed load is skipped if any other load or
                // account change happened in the 2 seconds.
                final int s=reqSeq;
                Handler h=new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(s==reqSeq)
                            load(group, false);
                    }
                }, 2000);
            }
        }
    }
    /**
     * One node of the report tree, read from JSON with its period bounds, totals and nested
     * groups, and also holding the row views built for it.
     */
    class CGroups{
        @SerializedName("groupid")
        public int groupid=-1;
        @SerializedName("groupname")
        public String groupname="";
        @SerializedName("from")
        public String from="";
        @SerializedName("to")
        public String to="";
        @SerializedName("sumin")
        public double sumin=0;
        @SerializedName("sumout")
        public double sumout=0;
        @SerializedName("count")
        public int count=0;
        @SerializedName("groups")
        public List<CGroups> groups=null;

        /**
         * Listener that receives note and group taps from this node and the nodes added under it;
         * replaced by each getView or addToView(CGroups) call.
         */
        MyEvents mMyEvents=null;
        boolean _open=false;
        ImageView imgNext=null;
        /**
         * Outer container built by getView; setOpen and both addToView methods attach viewSub to
         * it, so getView must run first.
         */
        ViewGroup view=null;
        LinearLayout viewSub=null;
        /**
         * Nesting depth given to getView; children are built at step+1, which selects their row
         * style.
         */
        int step=0;
        /**
         * The first time a node with a listener is opened and has no sub-list yet, the sub-list is
         * created and a "RELOAD" tap asks the screen to load this group's content; later calls
         * only show or hide it and swap the arrow icon.
         */
        public void setOpen(boolean isOpen){
            _open=isOpen;
            if(isOpen && mMyEvents!=null){
                if(viewSub==null){
                    viewSub=new LinearLayout(view.getContext());
                    viewSub.setOrientation(LinearLayout.VERTICAL);
                    viewSub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    int bv1=(int) (view.getContext().getResources().getDimension(R.dimen.dp1));
                    viewSub.setPadding(bv1, (int)(bv1*2.5), bv1, (int)(bv1*2.5));
                    viewSub.setBackgroundColor(Color.argb(255, 222, 222, 222));
                    view.addView(viewSub);
                    mMyEvents.OnTap(this, "RELOAD");
                }
            }
            if(viewSub!=null) viewSub.setVisibility(isOpen? View.VISIBLE : View.GONE);
            if(imgNext!=null) imgNext.setImageResource(!isOpen? R.drawable.za_icon_arrow : R.drawable.mk_down_r);
        }
        /**
         * Builds the row once and returns the cached container on later calls, though the listener
         * and step are still updated each time.
         */
        public ViewGroup getView(Context context, int ison, MyEvents mE){
            mMyEvents=mE;
            step=ison;
            if(view==null) {
                LinearLayout vfb = new LinearLayout(context);
                vfb.setOrientation(LinearLayout.VERTICAL);
                vfb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.aaires_item_groupmenu_report, null);
                vfb.addView(v);
                TextView mLbName = (TextView) v.findViewById(R.id.lbName);
                mLbName.setText(groupname);
                TextView mTxtNum = (TextView) v.findViewById(R.id.txtNum);
                mTxtNum.setText("Thu: " + DBAsync.numberFormat(sumin) + " " + MyLogin.getInstance().company.getCurrencysymbol());
                TextView mTxtSumMoney = (TextView) v.findViewById(R.id.txtSumMoney);
                mTxtSumMoney.setText("Chi: " + DBAsync.numberFormat(sumout) + " " + MyLogin.getInstance().company.getCurrencysymbol());
                imgNext = (ImageView) v.findViewById(R.id.imgNext);
                imgNext.setVisibility(View.VISIBLE);

                // Depths 0, 1 and 2 get their own background, text colour and icon; deeper levels
                // keep the inflated layout's defaults.
                switch (ison) {
                    case 0:
                        v.setBackgroundColor(Color.argb(255, 210, 210, 210));
                        ImageView i0 = (ImageView) v.findViewById(R.id.imgQueue);
                        i0.setImageResource(R.drawable.mk_calendar_1);
                        break;
                    case 1:
                        v.setBackgroundColor(Color.argb(255, 220, 220, 220));
                        mTxtNum.setTextColor(Color.BLACK);
                        mTxtSumMoney.setTextColor(Color.BLACK);
                        ImageView i1 = (ImageView) v.findViewById(R.id.imgQueue);
                        i1.setImageResource(R.drawable.mk_time_passing);
                        break;
                    case 2:
                        v.setBackgroundColor(Color.argb(255, 240, 240, 240));
                        mTxtNum.setTextColor(Color.GRAY);
                        mTxtSumMoney.setTextColor(Color.GRAY);
                        ImageView i2 = (ImageView) v.findViewById(R.id.imgQueue);
                        i2.setImageResource(R.drawable.mk_day);
                        break;
                }
                // Groups that came nested in the JSON get their sub-list here, with padding on all
                // sides at depth 0 and only on top below that.
                if(groups!=null){
                    if(viewSub==null) {
                        viewSub = new LinearLayout(context);
                        viewSub.setOrientation(LinearLayout.VERTICAL);
                        viewSub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        viewSub.setBackgroundColor(Color.GRAY);
                        int bv1 = (int) (context.getResources().getDimension(R.dimen.dp1));
                        if(step==0)
                            viewSub.setPadding(bv1, bv1, bv1, bv1);
                        else
                            viewSub.setPadding(0, bv1, 0, 0);
                        vfb.addView(viewSub);
                    }
                    // viewSub already exists at this point, so setOpen only shows it and sets the
                    // arrow and fires no "RELOAD"; this also matters because view is not assigned
                    // until the end of this method.
                    setOpen(true);
                    for(CGroups g : groups){
                        viewSub.addView(g.getView(context, step+1, mE));
                    }
                }
                // Tapping the row toggles the sub-list; the first opening of a node without
                // children triggers the reload described in setOpen.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CGroups.this.setOpen(!_open);
                    }
                });
                view=vfb;
            }
            return view;
        }
        /**
         * Appends a note row to this node's sub-list, creating the sub-list first if needed.
         */
        public void addToView(Context context, CNotesMoney order){
            if(viewSub==null) {
                viewSub = new LinearLayout(context);
                viewSub.setOrientation(LinearLayout.VERTICAL);
                viewSub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewSub.setBackgroundColor(Color.argb(255, 222, 222, 222));
                int bv1=(int) (context.getResources().getDimension(R.dimen.dp1));
                viewSub.setPadding(bv1, (int)(bv1*2.5), bv1, (int)(bv1*2.5));
                view.addView(viewSub);
            }
            if(viewSub!=null){
                // The wrapper reads mMyEvents when the tap happens, so it reaches whichever
                // listener the node holds at that moment.
                ViewGroup v=order.getView(context, new MyEvents(){
                    @Override
                    public void OnTap(Object obj, String ctype) {
                        if(mMyEvents!=null)
                            mMyEvents.OnTap(obj, ctype);
                    }
                });
                viewSub.addView(v);
            }
        }
        /**
         * Appends a child group row one level deeper than this node and sets the listener that the
         * child's taps are forwarded to.
         */
        public void addToView(Context context, CGroups order, MyEvents onE){
            mMyEvents=onE;
            if(viewSub==null) {
                viewSub = new LinearLayout(context);
                viewSub.setOrientation(LinearLayout.VERTICAL);
                viewSub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewSub.setBackgroundColor(Color.argb(255, 222, 222, 222));
                int bv1=(int) (context.getResources().getDimension(R.dimen.dp1));
                viewSub.setPadding(bv1, (int)(bv1*2.5), bv1, (int)(bv1*2.5));
                view.addView(viewSub);
            }
            if(viewSub!=null){
                ViewGroup v=order.getView(context, step+1, new MyEvents(){
                    @Override
                    public void OnTap(Object obj, String ctype) {
                        if(mMyEvents!=null)
                            mMyEvents.OnTap(obj, ctype);
                    }
                });
                viewSub.addView(v);
            }
        }
    }
    /**
     * Top-level JSON response of the "moneys" download; bindData places its groups and its notes.
     */
    class Data{
        @SerializedName("status")
        public int status=-1;
        @SerializedName("totals")
        public double totals=0;
        @SerializedName("moneys")
        public List<CNotesMoney> moneys=null;
        @SerializedName("groups")
        public List<CGroups> groups=null;
    }
}
