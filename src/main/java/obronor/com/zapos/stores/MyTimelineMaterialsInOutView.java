/*
 * Shows received stock bills in an expandable list, grouped by day with the newest day first,
 * switched between the bill types "PN", "PX" and "DX" by three top tabs and narrowed by a search
 * box. MyAdapterBillsInput downloads bills page by page from the server through MyLogin and a
 * DoServerUrl request, and feeds each bill through add(). add() places the bill in the day groups
 * and keeps every received bill in a master list, so a tab change can regroup without downloading
 * again. Live changes from MyCBills arrive through the event set up in onReloadData(), and
 * onReloadData() must run once before searching, because it creates the adapter.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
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

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.Until;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.common.MyTopBarView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTimelineMaterialsInOutView extends BaseMainView {
    MyManagerInputNib view;
    MyTopBarView mMyTopBarView;
    /**
     * Stays null until the first onReloadData(), and the tab and search handlers read it.
     */
    MyAdapterBillsInput mMyAdapterBillsInput = null;

    /**
     * Inflates the nib into the given container, wires the buttons, the search box and the tabs,
     * and selects the first tab.
     */
    public MyTimelineMaterialsInOutView(final Activity context, ViewGroup view) {
        super(context);
        this.view              = new MyManagerInputNib(context, view);
        this.captionText    = context.getResources().getString(R.string.zapos_delivery_in).toUpperCase();
        this.isDialog       = false;
        this.view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CBill(context).billtype = "PN";
            }
        });
        this.view.bOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CBill(context).billtype = "PN";
            }
        });
        this.view.tfSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Rebuilds the filtered groups for the new text, then expands each group, because
                // groups created by setFilter start collapsed.
                mMyAdapterBillsInput.setFilter(editable.toString());
                int n = mMyAdapterBillsInput.getGroupCount();
                // The loop runs i from 1 to n and expands index i-1, so it covers positions 0
                // through n-1.
                for(int i=1;i<=n;i++) MyTimelineMaterialsInOutView.this.view.table.expandGroup(i-1);
            }
        });

        mMyTopBarView = new MyTopBarView(context, new MyEvents(){
            @Override
            public void OnTap(Object obj, String keycode) {
                super.OnTap(obj, keycode);
                // The keycode is the tab index as text, and a value that is not numeric makes
                // parseInt throw NumberFormatException.
                int vtap = Integer.parseInt(keycode);

                // Tab 0 maps to "PN", tab 1 to "PX" and tab 2 to "DX", and setBilltype ignores a
                // type that is already active.
                switch (vtap){
                    case 0:
                        if(mMyAdapterBillsInput != null){
                            mMyAdapterBillsInput.setBilltype("PN");
                        }
                        break;
                    case 1:
                        if(mMyAdapterBillsInput != null){
                            mMyAdapterBillsInput.setBilltype("PX");
                        }
                        break;
                    case 2:
                        if(mMyAdapterBillsInput != null){
                            mMyAdapterBillsInput.setBilltype("DX");
                        }
                        break;
                }
            }
        });
        // The order of addPage calls sets the tab indices used in OnTap: vTap1 is 0, vTap2 is 1
        // and vTap3 is 2.
        mMyTopBarView.addPage(this.view.vTap1, R.drawable.za_rounded_corner_top_left_focus);
        mMyTopBarView.addPage(this.view.vTap2, R.drawable.za_rounded_corner_none_focus);
        mMyTopBarView.addPage(this.view.vTap3, R.drawable.za_rounded_corner_top_right_focus);
        mMyTopBarView.setFocus(0);
    }

    @Override
    public void refresh() {
        super.refresh();
        // reset() empties both group lists and starts again from page 0.
        if(mMyAdapterBillsInput != null) mMyAdapterBillsInput.reset();
    }

    @Override
    public void onReloadData() {
        super.onReloadData();
        // The adapter, its click listener and the first download are set up only once, and later
        // calls only redraw.
        if(mMyAdapterBillsInput == null){
            mMyAdapterBillsInput = new MyAdapterBillsInput(context);
            view.table.setAdapter(mMyAdapterBillsInput);
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    CBill row = (CBill)mMyAdapterBillsInput.getChild(groupPosition, childPosition);
                    return false;
                }
            });
            // start() queues the download of page 0, and each page that arrives calls
            // onReloadData() again.
            mMyAdapterBillsInput.start();
        }
        mMyAdapterBillsInput.notifyDataSetChanged();
        int n = mMyAdapterBillsInput.getGroupCount();
        // Every group is expanded after each redraw, so groups added since the last call open too.
        for(int i=1;i<=n;i++) view.table.expandGroup(i-1);

        // This is run on every reload and hands MyCBills a listener. A changed CBill is merged
        // into the list, and any other payload empties the list and downloads it again.
        MyCBills.getInstance().setEvent(context, new MyEvents(){
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                if(obj instanceof CBill){
                    mMyAdapterBillsInput.add((CBill)obj);
                    mMyAdapterBillsInput.notifyDataSetChanged();
                }else {
                    mMyAdapterBillsInput.reset();
                }
            }
        });

        // The warning panel is shown only while no day group exists, for example before page 0
        // arrives or when a search matches nothing.
        boolean warring = mMyAdapterBillsInput.getGroupCount() == 0;
        view.vWarring.setVisibility(warring == true ? View.VISIBLE : View.GONE);
    }

    class MyManagerInputNib {
        public ViewGroup bAdd;
        public TextView vTap1;
        public TextView vTap2;
        public TextView vTap3;
        public ViewGroup bOpen;
        public ViewGroup vWarring;
        public EditText tfSearchText;
        public ExpandableListView table;

        /**
         * Holds the views of the inflated layout, which is attached to the container as soon as it
         * is built.
         */
        public MyManagerInputNib(Activity context, ViewGroup container) {
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Because the layout is inflated without a parent, its root params are set in code
            // below as MATCH_PARENT in both directions.
            mView = (ViewGroup)mInflater.inflate(R.layout.zapos_timeline_material_inout_nib, null);

            bAdd = (ViewGroup)mView.findViewById(R.id.bAdd);
            vTap1 = (TextView)mView.findViewById(R.id.vTap1);
            vTap2 = (TextView)mView.findViewById(R.id.vTap2);
            vTap3 = (TextView)mView.findViewById(R.id.vTap3);
            bOpen = (ViewGroup)mView.findViewById(R.id.bOpen);
            vWarring = (ViewGroup)mView.findViewById(R.id.vWarring);
            tfSearchText = (EditText)mView.findViewById(R.id.tfSearchText);
            table   = (ExpandableListView)mView.findViewById(R.id.table);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            mView.setLayoutParams( params );
            // A clickable root consumes touches, so they do not fall through to views under this
            // screen.
            mView.setClickable(true);
            container.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }

    /**
     * Groups bills by day for the ExpandableListView. groups holds every visible bill of the
     * current type. fillters is what the list shows: it is the same list object as groups when
     * there is no search text, and a separate list built by setFilter otherwise.
     */
    class MyAdapterBillsInput extends BaseExpandableListAdapter {
        private Context context;
        private List<DayBillInGroup> groups;
        private List<DayBillInGroup> fillters;
        String textFilter;
        String billtype = "PN";

        public MyAdapterBillsInput(Context context){

            this.context = context;
            // Both fields start as one shared list, so adds to groups show up directly while no
            // filter is set.
            this.fillters = this.groups  = new ArrayList<DayBillInGroup>();
            textFilter = "";
        }

        /**
         * Returns the group whose dayname equals the text exactly, or creates one and inserts it
         * before the first group with an earlier date. For days D3 > D2 > D1, adding D2 to [D3,
         * D1] gives [D3, D2, D1]. It never returns null.
         */
        DayBillInGroup getGroup(String daystring){
            for(DayBillInGroup i: groups){
                if(i.dayname.equals(daystring))
                    return i;
            }

            DayBillInGroup o = new DayBillInGroup();
            o.dayname = daystring;
            o.bills = new ArrayList<CBill>();

            int n = 0;
            Date d = DBAsync.dateFromString(daystring, "dd/MM/yyyy");
            for(DayBillInGroup i: groups){
                Date dd = DBAsync.dateFromString(i.dayname, "dd/MM/yyyy");
                if(d.compareTo(dd) > 0){
                    groups.add(n, o);
                    return o;
                }
                n++;
            }

            groups.add(o);

            return o;
        }

        /**
         * Works the same way as getGroup(String), but searches and inserts into the filtered list.
         */
        DayBillInGroup getGroupFilter(String daystring){
            for(DayBillInGroup i: fillters){
                if(i.dayname.equals(daystring))
                    return i;
            }

            DayBillInGroup o = new DayBillInGroup();
            o.dayname = daystring;
            o.bills = new ArrayList<CBill>();

            int n = 0;
            Date d = DBAsync.dateFromString(daystring, "dd/MM/yyyy");
            for(DayBillInGroup i: fillters){
                Date dd = DBAsync.dateFromString(i.dayname, "dd/MM/yyyy");
                if(d.compareTo(dd) > 0){
                    fillters.add(n, o);
                    return o;
                }
                n++;
            }

            fillters.add(o);

            return o;
        }

        /**
         * Removes the first bill with the same billno from each group, and groups left empty stay
         * in the list.
         */
        void clearInAllGroup(CBill row){
            for(DayBillInGroup i: groups)
                i.clear(row);
        }
        void addToGroup(CBill row){
            // The first five characters of dateinout are shown as the time in the cell, and the
            // text from index 6 on is the day key, parsed as dd/MM/yyyy.
            String daystring = row.dateinout.substring(6);
            DayBillInGroup g = getGroup(daystring);
            if(g != null){
                // Any old copy is removed from every day first, so a bill whose day changed moves
                // instead of showing twice, and a bill with status "DE" is only removed.
                clearInAllGroup(row);
                if(row.status.equals("DE") == false) g.add(row);
            }
        }

        void setFilter(String s){
            // Empty text resets the filter to the shared groups list, and other text rebuilds
            // matching bills into new day groups.
            if(s.equals("") == false) {
                DayBillInGroup g = null;
                String day = "";
                fillters = new ArrayList<DayBillInGroup>();
                for (DayBillInGroup i : groups) {
                    for (CBill row : i.bills) {
                        if (row.textIndexOf(s)) {
                            String daystring = row.dateinout.substring(6);
                            // Because groups go day by day, the day lookup is repeated only when
                            // the day key changes from the previous matching bill.
                            if(day.equals("") || day.equals(daystring) == false) {
                                g = getGroupFilter(daystring);
                                day = daystring;
                            }
                            if (g != null) g.add(row);
                        }
                    }
                }
                textFilter = s;
            }else{
                // The displayed list becomes groups itself again, so later adds appear without
                // filtering.
                fillters = groups;
                textFilter = "";
            }
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The returned child can be null only for a group whose bills list was never set.
            if(fillters.get(groupPosition).bills == null) return null;
            return fillters.get(groupPosition).bills.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            CBill o = (CBill)getChild(groupPosition, childPosition);
            if(o != null){
                // The bill id is the child id, so it stays the same across redraws, as
                // hasStableIds promises, and -1 is used when there is no bill.
                return o.billid;
            }else
                return -1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            final CBill row = (CBill)getChild(groupPosition, childPosition);
            final ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();

                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.zapos_bill_input_cell, null);

                holder.lbNo = (TextView) view.findViewById(R.id.lbNo);
                holder.lbTime = (TextView) view.findViewById(R.id.lbTime);
                holder.lbNote = (TextView) view.findViewById(R.id.lbNote);
                holder.lbStoreName = (TextView) view.findViewById(R.id.lbStoreName);
                holder.lbTotals = (TextView) view.findViewById(R.id.lbTotals);

                ZScreen.applyScreenSize(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            //----setDisplay-----
            holder.lbNo.setText(row.billno);
            // The time is shown only when dateinout is longer than five characters, so a short
            // value leaves the old text of a reused cell.
            if(row.dateinout != null && row.dateinout.length() > 5) {
                holder.lbTime.setText(row.dateinout.substring(0, 5));
            }
            holder.lbNote.setText(context.getString(R.string.zapos_write_by) + ":" + CWorkers.getWorkerName(row.workeridinput.intValue()));
            CStores store = CStores.getByID(row.storeid);
            // A run of underscores stands in when the store id matches no known store.
            holder.lbStoreName.setText((store != null)?store.getStorename(): "__________");
            holder.lbTotals.setText(DBAsync.numberFormat(row.getTotalMoney(), -1));

            //--- load more ---
            DayBillInGroup group = (DayBillInGroup)getGroup(groupPosition);
            // Drawing the last child of any group asks for the next page after 10 ms, unless a
            // load is running or page is -99, which means the server has no more pages. In a group
            // of 3 bills, child 2 triggers it.
            if(page != -99 && isload == false && group.bills.size()-1 == childPosition) {
                isload = true;
                new Handler().postDelayed(load, 10);
            }
            return view;
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            if(fillters.get(groupPosition).bills == null) return 0;
            return fillters.get(groupPosition).bills.size();
        }
        @Override
        public Object getGroup(int groupPosition) {
            return fillters.get(groupPosition);
        }
        @Override
        public int getGroupCount() {
            return (fillters.size());
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

            DayBillInGroup holder = (DayBillInGroup) getGroup(groupPosition);

            TextView textView = null;
            if (view == null) {
                LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inf.inflate(R.layout.my_day_text_header_cell, null);
            }

            textView = (TextView) view.findViewById(R.id.lbName);
            textView.setText(holder.dayname);

            return view;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class ViewHolder
        {
            TextView lbNo;
            TextView lbTime;
            TextView lbNote;
            TextView lbStoreName;
            TextView lbTotals;
        }

        /**
         * A bill with status "DE" is dropped from the master list and from every day. Any other
         * bill is grouped when it matches the current tab and passes the visibility rule, and it
         * is kept in the master list either way.
         */
        void add(CBill row){
            if(row.status.equals("DE")){
                if(list != null && list.indexOf(row) >= 0){
                    list.remove(row);
                }
                clearInAllGroup(row);
            }else {
                // An empty billtype accepts every type. The inner rule hides a "DX" bill with
                // status "NA" unless the user's role is at most 1 or the user entered that bill.
                if (billtype.equals("") || row.billtype.equals(billtype)) {

                    //----lọc đơn chuyển đã tạo để nhân viên của đơn thấy-----
                    if (row.billtype.equals("DX") == false || (row.billtype.equals("DX") && row.status.equals("NA") == false) ||  MyLogin.getInstance().user.role <= 1|| row.workeridinput.intValue() == MyLogin.getInstance().user.accountid) {
                        addToGroup(row);
                    }
                }
                // The filter is recomputed after each add, so a new bill shows in search results
                // only when it matches the current text.
                if (textFilter.equals(""))
                    fillters = groups;
                else
                    setFilter(textFilter);

                if (list == null) list = new ArrayList<CBill>();

                // indexOf uses CBill.equals to decide whether the bill is already kept.
                if (list.indexOf(row) < 0) list.add(row);
            }
        }
        /**
         * Every non-deleted bill received, across all three types, so setBilltype can regroup
         * without a server call.
         */
        private List<CBill> list;
        public void setBilltype(String s){

            // Selecting the type that is already active does nothing.
            if(this.billtype.equals(s) == false) {

                this.billtype =  s;

                // The day groups are rebuilt from the master list using only exact type matches
                // and the same visibility rule as add().
                groups = new ArrayList<DayBillInGroup>();
                if(this.list != null) {
                    for (CBill row : this.list) {
                        if (row.billtype.equals(s)) {
                            //----lọc đơn chuyển đã tạo để nhân viên của đơn thấy-----
                            if (row.billtype.equals("DX") == false || (row.billtype.equals("DX") && row.status.equals("NA") == false) ||  MyLogin.getInstance().user.role <= 1|| row.workeridinput.intValue() == MyLogin.getInstance().user.accountid) {
                                addToGroup(row);
                            }
                        }
                    }
                }

                // The filtered view is replaced by the full new groups before the list is redrawn
                // and expanded.
                fillters = groups;
                onReloadData();
            }
        }

        /**
         * isload blocks overlapping downloads. page is the next page index sent to the server, -1
         * before the first start and -99 once a page comes back empty.
         */
        boolean isload = false;
        int page = -1;
        void reset(){

            this.page               = 0;
            // Both fields point to one new empty list, so no filter applies after a reset.
            this.fillters = this.groups  = new ArrayList<DayBillInGroup>();

            start();
        }

        void start(){

            // While a download is running, this call is ignored and that download fills the
            // current lists.
            if(isload) return;

            this.isload             = true;
            this.page = 0;
            // The Handler is created on the calling thread, so load runs later on that thread's
            // Looper.
            new Handler().postDelayed(load, 10);
        }

        Runnable load = new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait indicator is shown only for the first page, and waitstop is called
                    // when every request finishes or fails.
                    if(page == 0) waitstart();

                    String server = MyLogin.getInstance().getServer();
                    // The session keycode goes in the query string, and the request type, page and
                    // store id are sent as POST fields below.
                    server += "?action=RES_DOWNLOAD&keycode="+ MyLogin.getInstance().keycode;
                    DoServerUrl wlink = new DoServerUrl(context, server, new EventDownload() {
                        @Override
                        public void onStart(String s) {

                        }

                        @Override
                        public void onFinish(String s) {
                            try {
                                // A non-empty body is parsed as a MyCBills list. Bills go through
                                // add() one by one and page moves up. An empty list or empty body
                                // sets page to -99 to stop paging, and a null body leaves page as
                                // it was.
                                if (s != null && s.equals("") == false) {
                                    Gson gson = IClass.gson();
                                    MyCBills temp = gson.fromJson(s, MyCBills.class);
                                    if (temp.getBills().size() > 0) {
                                        for (CBill row : temp.getBills())
                                            add(row);
                                        page++;
                                        onReloadData();
                                    } else
                                        page = -99;
                                } else if (s != null)
                                    page = -99;
                            }catch (Exception ex){
                                Log.d("ER", String.valueOf(ex.getMessage()), ex);
                            }

                            // Clearing isload after the redraw lets the next last-row draw ask for
                            // another page.
                            waitstop();
                            isload = false;
                        }

                        @Override
                        public void onError(String er) {
                            // Only a non-empty error message is shown as a toast, and loading is
                            // cleared so a later trigger can retry the same page.
                            if(er != null && er.equals("") == false) Until.showToast(context, er);

                            isload = false;
                            waitstop();
                        }
                    });

                    //-----------download bill-----------
                    wlink.addParaPost("key", "bill_pnx");

                    // Sends the page value current when the request is built, which is 0 for the
                    // first request after start() or reset().
                    wlink.addParaPost("page", MyAdapterBillsInput.this.page+"");
                    wlink.addParaPost("storeid", "-1");
                    MyLogin.getInstance().doPost(wlink);
                }catch (Exception ex){}
            }
        };
    }

    /**
     * One day header and its bills, newest first. dayname is the dd/MM/yyyy text used both as the
     * key and as the header label.
     */
    class DayBillInGroup {
        public String dayname;
        /**
         * Stays null until getGroup or getGroupFilter gives it a list.
         */
        public List<CBill> bills = null;

        public DayBillInGroup() {

        }

        public void clear(CBill row) {

            for (CBill b : bills) {
                // Only the first bill with a matching billno is removed, and the break ends the
                // loop at once, since removing inside a for-each and then continuing would throw
                // ConcurrentModificationException.
                if(b.billno.equals(row.billno)) {
                    bills.remove(b);
                    break;
                }
            }
        }

        /**
         * A bill with a known billno is updated in place with replaceBy and keeps its position.
         * Otherwise n counts the bills dated after the new row, and the row is inserted at n. For
         * [T3, T1] and a new T2, only T3 is later, so n is 1 and the result is [T3, T2, T1]. A row
         * with the same time as an existing bill goes before it.
         */
        public void add(CBill row) {
            int n = 0;
            for (CBill b : bills) {
                if(b.billno.equals(row.billno)) {
                    b.replaceBy(row);
                    return;
                }

                //--- sort before date
                if(row.getDateinout().before(b.getDateinout())) n++;
            }

            bills.add(n, row);
        }
    }
}
