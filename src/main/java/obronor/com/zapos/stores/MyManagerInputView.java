/*
 * Shows incoming-delivery bills of type "PN" in an expandable list grouped by day, newest day
 * first, with a search box, paged loading from the server and an editor popup for one bill.
 * MyAdapterBills keeps two day-group lists: groups holds every loaded bill, and fillters is what
 * the list shows, either that same list or a filtered copy. Pages are fetched by the load
 * runnable, and each received bill goes through add, which places it in its day group and
 * reapplies the current filter. Bill changes pushed through MyCBills flow into add the same way.
 * The adapter is created in onReloadData, so refresh does nothing before that first call.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.API.BILLAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CCompany;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.EventDownload;
import obronor.com.events.EventServer;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.ZCloudSV;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyManagerInputView extends BaseMainView {

    /**
     * Builds the view tree into screen and wires the buttons and the search box; the adapter is
     * not created here but in onReloadData.
     */
    public MyManagerInputView(Activity context, ViewGroup screen){
        super(context);
        isDialog = false;
        view = new MyManagerInputNib(context, screen);
        captionText = context.getResources().getString(R.string.zapos_delivery_in).toUpperCase();
        // Both buttons open a new, unsaved bill of type "PN" in the editor popup, the same path a
        // row tap takes with an existing bill.
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CBill obj = new CBill(context);
                obj.billtype = "PN";
                open(obj);
            }
        });
        view.bOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CBill obj = new CBill(context);
                obj.billtype = "PN";
                open(obj);
            }
        });
        view.tfSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering replaces the shown groups, so every group is expanded again
                // afterwards; with a GroupCount of 3 the loop expands positions 0, 1 and 2.
                mMyAdapterBills.setFilter(s.toString());
                int GroupCount = mMyAdapterBills.getGroupCount();
                for(int i = 1; i <= GroupCount; i++)
                    view.table.expandGroup(i-1);
            }
        });
    }
    /**
     * Created lazily by onReloadData and null until then.
     */
    MyAdapterBills mMyAdapterBills = null;
    @Override
    public void refresh() {
        super.refresh();
        // reset drops all loaded groups, sets paging back to page 0 and starts a new download, so
        // the list stays empty until the first page arrives.
        if(mMyAdapterBills != null)
            mMyAdapterBills.reset();
    }

    @Override
    public void onReloadData() {
        super.onReloadData();
        // The adapter, its child click handler and the first page load are set up only on the
        // first call; later calls just redraw, re-expand and register the listener.
        if(mMyAdapterBills == null){
            mMyAdapterBills = new MyAdapterBills(context);
            view.table.setAdapter(mMyAdapterBills);
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Child positions index the shown, possibly filtered, groups, so getChild
                    // returns the bill in the tapped row.
                    open((CBill)mMyAdapterBills.getChild(groupPosition, childPosition));
                    return false;
                }
            });
            mMyAdapterBills.start();

        }
        mMyAdapterBills.notifyDataSetChanged();
        int GroupCount = mMyAdapterBills.getGroupCount();
        for(int i = 1; i <= GroupCount; i++)
            view.table.expandGroup(i-1);
        // A changed "PN" bill refreshes the open editor when it shows the same bill number, and is
        // then merged into the list. Any other bill type with a non-empty proposal number is
        // attached to the "PN" bill whose number matches it, compared without case and skipping
        // bills with status "DE".
        MyCBills.getInstance().setEvent(context, new MyEvents(this){
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                if(obj instanceof CBill){
                    CBill item = (CBill)obj;
                    if(item.billtype.equals("PN")) {
                        if (mMyBillInputExtView != null)
                            if (mMyBillInputExtView.bill.billno.equals(item.billno))
                                mMyBillInputExtView.setBill(item);
                        mMyAdapterBills.add(item);
                        mMyAdapterBills.notifyDataSetChanged();
                    }
                    else {
                        if (!item.proposalno.equals("")) {
                            if(mMyAdapterBills != null) {
                                CBill bill = mMyAdapterBills.getByNo(item.proposalno);
                                if (bill != null)
                                    bill.add(item);
                            }
                        }
                    }
                }
            }
        });
        // The hint view is visible only when no group is shown, which also happens when a search
        // matches nothing.
        view.vWarring.setVisibility(mMyAdapterBills.getGroupCount() == 0 ? View.VISIBLE:View.GONE);
    }
    /**
     * One day section of the list: dayname is the dd/MM/yyyy part of a bill's dateinout, and bills
     * is kept with the latest dateinout first.
     */
    class DayBillInGroup{
        public String dayname;
        public List<CBill> bills = null;
        /**
         * Removes only the first bill with the same bill number; the loop stops right after the
         * removal, so the for-each never continues over the changed list.
         */
        public void clear(CBill item) {
            for(CBill obj : bills){
                if(obj.billno.equals(item.billno)){
                    bills.remove(obj);
                    break;
                }
            }
        }
        /**
         * The insertion point is the number of bills dated after the new one, which keeps the list
         * latest first: with bills at 10:00 and 08:00, a 09:00 bill gets posi 1 and lands between
         * them. A bill whose number is already present updates that entry in place through
         * replaceBy and keeps its position.
         */
        public void add(CBill item) {
            int posi = 0;
            for(CBill obj : bills){
                if(obj.billno.equals(item.billno)) {
                    obj.replaceBy(item);
                    return;
                }
                if(item.getDateinout().before(obj.getDateinout())){
                    posi++;
                }
            }
            bills.add(posi, item);
        }
    }
    /**
     * Adapter for the expandable list; group and child positions refer to fillters, while loading,
     * removal and lookup by number work on groups.
     */
    class MyAdapterBills extends BaseExpandableListAdapter{
        private Context context;
        private List<DayBillInGroup> groups;
        /**
         * Either the same list object as groups when no filter is set, or a separate list built by
         * setFilter.
         */
        private List<DayBillInGroup> fillters;
        String textFilter = "";
        public MyAdapterBills(Context context){
            this.context = context;
            groups = new ArrayList<DayBillInGroup>();
            fillters = groups;
            ZCloudSV.getInstance().setEvent(new EventServer(this){
                @Override
                public void OnEventDataChanged(String bug) {
                    super.OnEventDataChanged(bug);
                    bug.equals("bill");
                }
                @Override
                public void OnEventConnected(int status) {
                    super.OnEventConnected(status);
                }
            });
        }
        /**
         * Returns the day group with exactly this name, or creates one and inserts it before the
         * first group with an earlier date, so groups stay newest first. Example: with groups for
         * the 5th and the 1st of a month, a new group for the 3rd is not later than the 5th (posi
         * becomes 1), is later than the 1st, and is inserted at 1. Each insert is followed by an
         * immediate return.
         */
        DayBillInGroup getGroup(String dayname){
            for(DayBillInGroup d : groups){
                if(d.dayname.equals(dayname))
                    return d;
            }
            //neu khong co thi tao moi de add vo
            DayBillInGroup obj = new DayBillInGroup();
            obj.dayname = dayname;
            obj.bills = new ArrayList<CBill>();

            int posi = 0;
            Date dbill = DBAsync.dateFromString(dayname, "dd/MM/yyyy");
            for(DayBillInGroup d : groups){
                Date dd = DBAsync.dateFromString(d.dayname, "dd/MM/yyyy");
                if(dbill.compareTo(dd) > 0){
                    groups.add(posi, obj);

                    return obj;
                }
                posi++;
            }
            groups.add(obj);
            return obj;
        }
        /**
         * Same lookup and insertion rule as getGroup, applied to the filtered list; setFilter
         * relies on it to create filtered day groups in date order.
         */
        DayBillInGroup getGroupFilter(String dayname){
            for(DayBillInGroup d : fillters){
                if(d.dayname.equals(dayname))
                    return d;
            }
            //neu khong co thi tao moi de add vo
            DayBillInGroup obj = new DayBillInGroup();
            obj.dayname = dayname;
            obj.bills = new ArrayList<CBill>();
            int posi = 0;
            Date dbill = DBAsync.dateFromString(dayname, "dd/MM/yyyy");
            for(DayBillInGroup d : fillters){
                Date dd = DBAsync.dateFromString(d.dayname, "dd/MM/yyyy");
                if(dbill.compareTo(dd) > 0){
                    fillters.add(posi, obj);

                    return obj;
                }
                posi++;
            }
            fillters.add(obj);
            return obj;
        }
        /**
         * Removes the bill's earlier copy from every day, so a bill whose date moved does not stay
         * listed under its old day.
         */
        void clearInAllGroup(CBill obj){
            for(DayBillInGroup d : groups){
                d.clear(obj);
            }
        }
        void addToGroup(CBill obj){
            // dateinout is read as a five-character time, a separator and the day, so the
            // characters from index 6 on give the dd/MM/yyyy group name; getChildView shows the
            // first five as the time.
            String dayname = obj.dateinout.substring(6);
            DayBillInGroup d = getGroup(dayname);
            if(d != null){
                clearInAllGroup(obj);
                // Only "PN" bills not marked "DE" are listed; any other bill only loses its old
                // copy, and the day group getGroup may have just created for it is dropped again
                // when it is empty.
                if(obj.billtype.equals("PN") && !obj.status.equals("DE")) {
                    d.add(obj);
                }
                else {
                    //neu rong thi xoa ngay di
                    if (d.bills.size() == 0) {
                        groups.remove(d);
                    }
                }
            }
        }
        /**
         * Empty text makes fillters share the groups list, so later adds show up directly; any
         * other text rebuilds a separate list from scratch on every call.
         */
        void setFilter(String text){
            if(text.equals("")) {
                fillters = groups;
                textFilter = text;
            }
            else {
                fillters = new ArrayList<DayBillInGroup>();
                String today = "";
                DayBillInGroup todays = null;
                for(DayBillInGroup daygroup : groups){
                    for(CBill obj : daygroup.bills){
                        if(obj.textIndexOf(text)){
                            String s = obj.dateinout.substring(6);
                            // Bills are walked day group by day group, so the filter group is
                            // looked up only when the day differs from the previous matching
                            // bill's day.
                            if(today.equals("") || (!today.equals(s))) {
                                todays = getGroupFilter(s);
                                today = s;
                            }
                            if(todays != null){
                                // DayBillInGroup.add keeps each filtered day ordered by date; it
                                // receives the same CBill objects that are held in groups.
                                todays.add(obj);
                            }
                        }
                    }
                }
                textFilter = text;
            }
            notifyDataSetChanged();
        }
        /**
         * Entry point for every downloaded or changed bill. With a filter active the whole
         * filtered list is rebuilt, so the new bill appears only if it matches the text.
         */
        void add(CBill obj){
            addToGroup(obj);
            if(textFilter.equals("")){
                fillters = groups;
            } else {
                setFilter(textFilter);
            }
        }
        /**
         * Page 0 and an empty from value restart the download at the first page; fresh lists are
         * assigned so nothing from the earlier load remains shown.
         */
        void reset(){
            api.page = 0;
            api.from = "";
            groups = new ArrayList<DayBillInGroup>();
            fillters = groups;
            notifyDataSetChanged();
            start();
        }
        /**
         * Request state sent with each download: page advances after each full page and is set to
         * -99 once a short page arrives, which stops further loading.
         */
        BILLAPI api = new BILLAPI("PN");
        /**
         * isload keeps a second download from starting while one is running; the waitstart here is
         * paired with waitstop in both callbacks.
         */
        void start(){
            if(isload)
                return;
            waitstart();
            isload = true;
            // The download is posted on a Handler rather than run directly; getChildView posts the
            // same runnable for later pages, setting isload itself without calling waitstart.
            new Handler().postDelayed(load, 10);
        }
        boolean isload = false;
        Runnable load = new Runnable() {
            @Override
            public void run() {
                try {
                    // The logged-in session's keycode goes in the URL, while the posted body names
                    // the data set and carries the paging state from api.
                    String url = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
                    DoServerUrl doServerUrl = new DoServerUrl(context, url, new EventDownload() {
                        @Override
                        public void onStart(String url) {
                        }

                        @Override
                        public void onFinish(String data) {

                            try {
                                if(data != null && !data.equals("")){
                                    Gson gson = IClass.gson();
                                    // This local api is the parsed reply and hides the field of
                                    // the same name; the paging updates below go through
                                    // MyAdapterBills.this.api to change the request state.
                                    BILLAPI api = gson.fromJson(data, BILLAPI.class);
                                    for(CBill obj : api.getBills()){
                                        add(obj);
                                    }
                                    // a full page means more bills may follow; otherwise stop paging
                                    if(api.getBills().size() >= MyAdapterBills.this.api.count)
                                        MyAdapterBills.this.api.page++;
                                    else
                                        MyAdapterBills.this.api.page = -99;
                                    // Redraws and re-expands the list after each page; this call
                                    // also registers the MyCBills listener once more.
                                    onReloadData();
                                }
                            } catch (Exception e){
                                Log.d("ER", String.valueOf(e.getMessage()), e);
                            }
                            // isload is cleared after every reply, including an empty one or one
                            // that fails to parse, so scrolling can trigger the next page.
                            waitstop();
                            isload = false;
                        }

                        @Override
                        public void onError(String myError) {
                            isload = false;
                            waitstop();
                        }
                    });
                    doServerUrl.addParaPost("key", "bills");
                    doServerUrl.addParaPost("call", "" + api.toJSONAPI());
                    MyLogin.getInstance().doPost(doServerUrl);
                } catch (Exception e){
                }
            }
        };
        /**
         * Searches all loaded bills rather than just the filtered ones, comparing numbers without
         * case and skipping "DE" bills; returns null when nothing matches.
         */
        public CBill getByNo(String billno){
            if(groups != null)
                for(DayBillInGroup daygroup : groups){
                    for(CBill obj : daygroup.bills){
                        if(obj.status.equals("DE"))
                            continue;
                        if(obj.billno.toLowerCase().equals(billno.toLowerCase())){
                            return obj;
                        }
                    }
                }
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if(fillters.get(groupPosition).bills == null)
                return null;
            return fillters.get(groupPosition).bills.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            CBill obj = (CBill) getChild(groupPosition, childPosition);
            // Row ids are bill ids, and -1 when a group has no bill list.
            if(obj != null) return obj.billid;
            return -1;
        }
        /**
         * Caches a row's labels in the recycled view's tag, so findViewById runs only when a row
         * is first inflated.
         */
        class ViewHolder{
            TextView lbNo;
            TextView lbTime;
            TextView lbNote;
            TextView lbStoreName;
            TextView lbTotals;
            TextView lbStatus;
        }
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CBill obj = (CBill) getChild(groupPosition, childPosition);
            ViewHolder holder;
            if(convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.zapos_bill_input_cell, null);

                holder.lbNo = (TextView) convertView.findViewById(R.id.lbNo);
                holder.lbTime = (TextView) convertView.findViewById(R.id.lbTime);
                holder.lbNote = (TextView) convertView.findViewById(R.id.lbNote);
                holder.lbStoreName = (TextView) convertView.findViewById(R.id.lbStoreName);
                holder.lbStatus = (TextView) convertView.findViewById(R.id.lbStatus);
                holder.lbTotals = (TextView) convertView.findViewById(R.id.lbTotals);

                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.lbNo.setText(obj.billno);
            // Only a dateinout longer than five characters has its time shown.
            if(obj.dateinout != null && obj.dateinout.length() > 5)
                holder.lbTime.setText(obj.dateinout.substring(0, 5));
            CStores stores = CStores.getByID(obj.storeid);
            // An unknown store id shows a line of underscores instead of a name.
            holder.lbStoreName.setText(stores != null ? stores.getStorename():"__________");
            try {
                if (MyLogin.getInstance().company != null){
                    // Bills of the logged-in company show, in gray, who entered them; bills from
                    // another company show that partner's name, or underscores when it is not a
                    // known partner, in red. Exceptions raised while filling the note are caught
                    // and ignored.
                    if (obj.companyid == MyLogin.getInstance().company.companyid) {
                        holder.lbNote.setText(context.getString(R.string.zapos_write_by) + ":" + CWorkers.getWorkerName(obj.workeridinput.intValue()));
                        holder.lbNote.setTextColor(Color.GRAY);
                    }
                    else {
                        CCompany company = MyLogin.getInstance().company.getPartnerByID(obj.companyid);
                        if(company != null)
                            holder.lbNote.setText(company.getCompanyname());
                        else
                            holder.lbNote.setText("___________");
                        holder.lbNote.setTextColor(Color.RED);
                    }
                }
            }catch (Exception err){
            }
            holder.lbStatus.setText(obj.getTrangThai(context));
            holder.lbTotals.setText(DBAsync.numberFormat(obj.getTotalMoney(), -1));
            // One color from the bill drives the number, store, totals and status text as well as
            // the background of the time label's parent.
            holder.lbNo.setTextColor(obj.getTextColor(context));
            holder.lbStoreName.setTextColor(obj.getTextColor(context));
            holder.lbTotals.setTextColor(obj.getTextColor(context));
            holder.lbStatus.setTextColor(obj.getTextColor(context));
            ((ViewGroup)holder.lbTime.getParent()).setBackgroundColor(obj.getTextColor(context));

            // load the next page when the last row of the group is shown
            DayBillInGroup dd = (DayBillInGroup)getGroup(groupPosition);
            // Paging starts when the last row of a shown group is bound, provided paging has not
            // ended (-99) and no download is running. Example: a group with 20 bills triggers it
            // when child 19 is bound. Because the sizes come from the filtered list, the last row
            // of a filtered group triggers it as well.
            if(api.page != -99 && !isload && dd.bills.size() - 1 == childPosition){
                isload = true;
                new Handler().postDelayed(load, 10);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if(fillters.get(groupPosition).bills == null)
                return 0;
            return fillters.get(groupPosition).bills.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return fillters.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return fillters.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are plain positions, which shift as day groups are inserted or removed;
            // hasStableIds reports false to match.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            DayBillInGroup obj = (DayBillInGroup)getGroup(groupPosition);
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_day_text_header_cell, null);
                ZScreen.applyScreenSize(convertView);
            }
            TextView lbNameL = (TextView)convertView.findViewById(R.id.lbName);
            // The header shows the day name shared by the group's bills.
            lbNameL.setText(obj.dayname);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    /**
     * One editor popup is created on the first open and reused for every later bill; OnDataChanged
     * also pushes updates of the shown bill into it.
     */
    MyBillInputExtView mMyBillInputExtView = null;
    /**
     * Hides the keyboard and moves focus to the list, away from the search field, before handing
     * the bill to the editor.
     */
    void open(CBill obj){
        hideKeyboard();
        view.table.requestFocus();
        if(mMyBillInputExtView == null)
            mMyBillInputExtView = new MyBillInputExtView(context, ZScreen.getInstance().getPopup());
        mMyBillInputExtView.setFocusExt(this, false);
        mMyBillInputExtView.setBill(obj);
    }
    MyManagerInputNib view;
    class MyManagerInputNib {

        public ExpandableListView table;
        public ViewGroup vWarring;
        public EditText tfSearchText;
        public ViewGroup bAdd;
        public ViewGroup bOpen;

        public MyManagerInputNib(Activity context, ViewGroup screen) {
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_manager_input_nib, null);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bOpen = (ViewGroup) mView.findViewById(R.id.bOpen);
            vWarring = (ViewGroup) mView.findViewById(R.id.vWarring);
            tfSearchText = (EditText) mView.findViewById(R.id.tfSearchText);
            table = (ExpandableListView) mView.findViewById(R.id.table);
            // Makes the inflated layout fill its parent and be clickable, so touches on its empty
            // parts stop at this view, before it is added to screen and scaled by
            // ZScreen.applyScreenSize.
            ViewGroup.LayoutParams _param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(_param);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
