/*
 * Shows incoming bills in an expandable list grouped by day, newest day first. Bills are fetched
 * from the server page by page, can be filtered by text, and can be opened by tapping a row or by
 * entering a bill number. The outer view wires the inflated layout's controls, creates the adapter
 * on the first onReloadData, and subscribes to partner, bill and material change events. The
 * adapter keeps all loaded day groups in groups and exposes fillters to the list, either as the
 * same list or as a filtered copy. Reaching the last row of a group loads the next page, guarded
 * by isload, and the reload flag restarts paging from page 0.
 */
package obronor.com.zapos.stores.receive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.API.BILLAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CBill;
import obronor.com.DBAsync.Class.CPartners;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataPartners;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.scaner.ScanActivity;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.Until;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The constructor builds the layout, hooks up the buttons and the search field, and records itself
 * as the instance returned by getInstance.
 */
public class MyManagerReceiveView extends BaseMainView {
    /**
     * Stays null until the first onReloadData call, so refresh and onKeyEnter check for null
     * before using it.
     */
    MyAdapterBills mMyAdapterBills = null;
    MyBillCallingExtView mMyBillCallingExtView = null;

    public MyManagerReceiveView(Activity context, ViewGroup sc) {
        super(context);
        view = new MyManagerReceiveNib(context, sc);
        captionText = "";
        isDialog = false;
        view.bClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when there is text to clear. Clearing the field also fires
                // afterTextChanged, which resets the filter, and refresh then reloads from page 0.
                if (!view.tfSearchText.getText().toString().equals("")) {
                    view.tfSearchText.setText("");
                    view.icon.setImageResource(R.drawable.mk_search);
                    refresh();
                }

            }
        });
        view.bOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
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
                // The filter is applied after a debounce inside setFilter, so this loop expands
                // the groups present when the text changes.
                view.icon.setImageResource(s.toString().equals("") ? R.drawable.mk_search : R.drawable.ic_close);
                mMyAdapterBills.setFilter(s.toString());
                int count = mMyAdapterBills.getGroupCount();
                // Counts i from 1 to count and expands i - 1, so each group index from 0 to count
                // - 1 is expanded.
                for (int i = 1; i <= count; i++) {
                    view.table.expandGroup(i - 1);
                }
            }
        });
        view.bScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner is started with request code 100 so its result can be told apart.
                // Any exception thrown while starting it is ignored.
                ZScreen.STATE_WAITING = true;
                try {
                    Intent intent = new Intent(context, ScanActivity.class);
                    context.startActivityForResult(intent, 100);
                } catch (Exception ex) {

                }
            }
        });
        // Each construction replaces the shared instance, so getInstance returns the most recent
        // view, or null before any is built.
        _instance = this;
    }

    /**
     * Written only by the constructor.
     */
    static MyManagerReceiveView _instance;

    public static MyManagerReceiveView getInstance() {
        return _instance;
    }

    MyManagerReceiveNib view;

    @Override
    public void refresh() {
        // Shows the wait indicator. If the adapter exists, it discards all loaded bills and starts
        // again from page 0.
        super.refresh();
        waitstart();
        if (mMyAdapterBills != null) mMyAdapterBills.reset();
    }

    @Override
    public void onReloadData() {
        // Runs on first show and also after every page that load receives. Only the first call
        // creates the adapter and starts loading. Every call redraws, expands all groups,
        // registers the three event listeners again and updates the empty warning.
        super.onReloadData();
        if (mMyAdapterBills == null) {
            waitstart();
            mMyAdapterBills = new MyAdapterBills(context);
            view.table.setAdapter(mMyAdapterBills);
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Rows are looked up by position in the list the adapter currently shows,
                    // which may be the filtered one.
                    CBill obj = (CBill) mMyAdapterBills.getChild(groupPosition, childPosition);
                    open(obj);
                    return false;
                }
            });
            mMyAdapterBills.start();
        }

        mMyAdapterBills.notifyDataSetChanged();
        int count = mMyAdapterBills.getGroupCount();
        for (int i = 1; i <= count; i++) {
            view.table.expandGroup(i - 1);
        }
        // A partner change only redraws the list, so the partner names in the rows are looked up
        // again.
        DataPartners.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                if (mMyAdapterBills != null) mMyAdapterBills.notifyDataSetChanged();
            }
        });
        MyCBills.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                // A "PN" bill is added or merged into its day group. Any other bill with a
                // proposalno is passed to the add of the loaded bill whose number equals that
                // proposalno, if one is found.
                if (obj instanceof CBill) {
                    CBill o = (CBill) obj;
                    if (o.billtype.equals("PN")) {
                        mMyAdapterBills.add(o);
                        mMyAdapterBills.notifyDataSetChanged();
                    } else {
                        if (!o.proposalno.equals("")) {
                            CBill bill = mMyAdapterBills.getByNo(o.proposalno);
                            if (bill != null) bill.add(o);
                        }
                    }
                }
            }
        });
        DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                // A null change object from the materials data stops the wait indicator.
                if (obj == null) {
                    waitstop();
                }
            }
        });
        // The warning is shown only when the displayed list, filtered or not, has no day groups.
        view.vWarring.setVisibility(mMyAdapterBills.getGroupCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the keyboard and moves focus to the list before showing the bill. The detail view is
     * created in the popup once and then reused for later bills.
     */
    void open(CBill obj) {
        hideKeyboard();
        view.table.requestFocus();
        if (mMyBillCallingExtView == null) {
            mMyBillCallingExtView = new MyBillCallingExtView(context, getPopup());
        }
        mMyBillCallingExtView.setFocusExt(this, true);
        mMyBillCallingExtView.setBill(obj);
    }

    @Override
    public void onKeyEnter(String barcode) {
        // The barcode is matched against the bill numbers of all loaded bills, including bills
        // hidden by the filter. When no bill matches, a toast is shown that includes the barcode.
        super.onKeyEnter(barcode);
        if (mMyAdapterBills != null) {
            CBill obj = mMyAdapterBills.getByNo(barcode);
            if (obj != null) {
                open(obj);
            } else {
                Until.showToast(context, "Kh\u00f4ng ti\u0300m th\u00e2\u0301y \u0111\u01a1n ha\u0300ng '" + barcode + "'. Xin vu\u0300i lo\u0300ng ki\u00ea\u0309m tra va\u0300 th\u01b0\u0323c hi\u00ea\u0323n la\u0323i!");
            }
        }
    }

    /**
     * Inflates the receive layout, looks up its controls, sizes the root to fill its parent and
     * adds it to sc.
     */
    class MyManagerReceiveNib {

        public ViewGroup bOpen;
        public ImageView icon;
        public ViewGroup bClear;
        public ViewGroup bScan;
        public ViewGroup vWarring;
        public EditText tfSearchText;
        public ExpandableListView table;


        public MyManagerReceiveNib(Activity context, ViewGroup sc) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_manager_receive_nib, null);
            bOpen = mView.findViewById(R.id.bOpen);
            bScan = mView.findViewById(R.id.bScan);
            bClear = mView.findViewById(R.id.bClear);
            icon = mView.findViewById(R.id.icon);
            vWarring = mView.findViewById(R.id.vWarring);
            tfSearchText = mView.findViewById(R.id.tfSearchText);
            table = mView.findViewById(R.id.table);
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            mView.setLayoutParams(params);
            // A clickable root takes the touches that land on it, so they do not reach views
            // behind it.
            mView.setClickable(true);
            sc.addView(mView);
            ZScreen.applyScreenSize(mView);

        }
    }

    /**
     * Holds the bills of one day. dayname is that day in "dd/MM/yyyy", the format getGroup parses
     * it with.
     */
    class DayBillInGroup {

        public String dayname;
        public List<CBill> bills = null;

        public DayBillInGroup() {
            super();
        }

        /**
         * Removes only the first bill with the same billno. The break is needed because removing
         * from the list and then continuing the for-each loop would throw
         * ConcurrentModificationException.
         */
        public void clear(CBill f) {
            for (CBill o : bills) {
                if (o.billno.equals(f.billno)) {
                    bills.remove(o);
                    break;
                }
            }
        }

        /**
         * If a bill with the same billno exists, it is updated in place and keeps its position.
         * Otherwise the new bill is inserted at i, the number of bills dated later than it, which
         * keeps the list newest first. Example: for times 10:00, 09:00 and 08:00, a new 09:30 bill
         * gets i = 1 and goes between 10:00 and 09:00.
         */
        public void add(CBill f) {
            int i = 0;
            for (CBill o : bills) {
                if (o.billno.equals(f.billno)) {
                    o.replaceBy(f);
                    return;
                }
                // insert after every bill that is later than the new one
                if (f.getDateinout().before(o.getDateinout())) {
                    i++;
                }
            }
            bills.add(i, f);
        }
    }

    /**
     * Adapts the day groups to the expandable list, pages bills in from the server and filters
     * them by text.
     */
    class MyAdapterBills extends BaseExpandableListAdapter {
        /**
         * True from the moment a page request is scheduled until its response or error arrives. It
         * blocks a second request.
         */
        boolean isload = false;

        private Context context;
        /**
         * All loaded bills, grouped by day, newest day first.
         */
        private List<DayBillInGroup> groups = null;
        /**
         * The same list object as groups while no filter is set. Otherwise it is a separate list
         * built by search. All list positions index this list.
         */
        private List<DayBillInGroup> fillters = null;

        /**
         * Request state for "PN" bills. page moves forward after each full page and is set to -99
         * once a short page shows there are no more.
         */
        BILLAPI api = new BILLAPI("PN");

        String textFilter;

        public MyAdapterBills(Context context) {
            this.context = context;
            // Both fields start as one shared empty list.
            fillters = groups = new ArrayList<>();
            textFilter = "";
        }

        /**
         * Returns the existing group for the day, or creates one and inserts it before the first
         * group with an earlier date. Example: for groups 05/03 and 03/03, key 04/03 is not after
         * 05/03 (i becomes 1) but is after 03/03, so it is inserted at index 1.
         */
        DayBillInGroup getGroup(String key) {
            for (DayBillInGroup o : this.groups) {
                if (o.dayname.equals(key)) return o;
            }
            DayBillInGroup g = new DayBillInGroup();
            g.dayname = key;
            g.bills = new ArrayList<>();
            int i = 0;
            Date date1 = DBAsync.dateFromString(key, "dd/MM/yyyy");
            for (DayBillInGroup o : this.groups) {
                Date date2 = DBAsync.dateFromString(o.dayname, "dd/MM/yyyy");
                if (date1.compareTo(date2) > 0) {
                    this.groups.add(i, g);
                    return g;
                }
                i++;
            }
            this.groups.add(g);
            return g;
        }

        /**
         * Works the same way as getGroup, but on the filtered list.
         */
        DayBillInGroup getGroupFilter(String key) {
            for (DayBillInGroup o : this.fillters) {
                if (o.dayname.equals(key)) return o;
            }
            DayBillInGroup g = new DayBillInGroup();
            g.dayname = key;
            g.bills = new ArrayList<>();
            int i = 0;
            Date date1 = DBAsync.dateFromString(key, "dd/MM/yyyy");
            for (DayBillInGroup o : this.fillters) {
                Date date2 = DBAsync.dateFromString(o.dayname, "dd/MM/yyyy");
                if (date1.compareTo(date2) > 0) {
                    this.fillters.add(i, g);
                    return g;
                }
                i++;
            }
            this.fillters.add(g);
            return g;
        }

        /**
         * Removes the bill from every day, so a bill whose date changed does not stay under its
         * old day.
         */
        void clearInAllGroup(CBill f) {
            for (DayBillInGroup o : groups) {
                o.clear(f);
            }
        }

        void addToGroup(CBill f) {
            // The first five characters of dateinout are shown as the time. From index 6 onward is
            // the day key.
            String key = f.dateinout.substring(6);
            DayBillInGroup group = getGroup(key);
            if (group != null) {
                // The old copies are removed first. The bill is added back only if it is "PN", has
                // status "ON" and has a proposalno. Otherwise it is dropped, and this day's group
                // is removed if that leaves it empty.
                clearInAllGroup(f);
                if (f.billtype.equals("PN") && f.status.equals("ON") && !f.proposalno.equals("")) {
                    group.add(f);
                } else {
                    if (group.bills.size() == 0) {
                        groups.remove(group);
                    }
                }
            }
        }

        /**
         * Debounces filtering. The first call starts a chain of 250 ms posts with delay set to 5,
         * and each later call sets delay back to 5. search counts delay down once per tick, so
         * filtering runs about 1.25 to 1.5 s after the last keystroke. Because only a call made
         * while delay is 0 posts, at most one chain is active.
         */
        void setFilter(String text) {
            try {
                textFilter = text;
                if (delay == 0) {
                    delay = 5;
                    new Handler().postDelayed(search, 250);
                }
                delay = 5;
            } catch (Exception ex) {

            }
        }

        int delay = 0;
        /**
         * For non-empty text, builds a new filtered list by scanning groups in order and adding
         * each matching bill through getGroupFilter. The last day key is remembered, so
         * consecutive matches from the same day skip the lookup. Empty text shares groups again.
         * On any exception the view falls back to the unfiltered list.
         */
        Runnable search = new Runnable() {
            @Override
            public void run() {
                try {
                    if (MyAdapterBills.this.delay > 0) {
                        MyAdapterBills.this.delay--;
                        new Handler().postDelayed(search, 250);
                        return;
                    }
                    if (!textFilter.equals("")) {
                        MyAdapterBills.this.fillters = new ArrayList<>();
                        DayBillInGroup group = null;
                        String date = "";
                        for (DayBillInGroup o : groups) {
                            for (CBill f : o.bills) {
                                if (f.textIndexOf(textFilter)) {
                                    String key = f.dateinout.substring(6);
                                    if (date.equals("") || !date.equals(key)) {
                                        group = getGroupFilter(key);
                                        date = key;
                                    }
                                    if (group != null) group.add(f);
                                }
                            }
                        }
                    } else {
                        fillters = groups;
                    }
                    notifyDataSetChanged();
                } catch (Exception ex) {
                    try {
                        if (groups == null) groups = new ArrayList<>();
                        fillters = groups;
                        notifyDataSetChanged();
                    } catch (Exception ez) {
                    }
                }
            }
        };

        /**
         * Searches all loaded groups rather than the filtered list, ignoring case and skipping
         * bills with status "DE". Returns null when nothing matches.
         */
        public CBill getByNo(String billno) {
            if (groups != null) {
                for (DayBillInGroup o : groups) {
                    for (CBill f : o.bills) {
                        if (!f.status.equals("DE") && f.billno.toLowerCase().equals(billno.toLowerCase())) {
                            return f;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // A group without a bill list has no children.
            if (fillters.get(groupPosition).bills == null) return null;
            return fillters.get(groupPosition).bills.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Uses the bill's billid as the row id, or -1 when there is no bill.
            CBill item = (CBill) getChild(groupPosition, childPosition);
            if (item != null) return item.billid;
            return -1;
        }

        class ViewHolder {
            TextView lbNo;
            TextView lbTime;
            TextView lbStoreName;
            TextView lbNote;
            TextView lbStatus;
            TextView lbTotals;
        }

        /**
         * Posts a DOWNLOAD request with the login keycode, sending key=bills and the api state
         * (including page) as call. The response is parsed into BILLAPI, each bill goes through
         * add, and onReloadData redraws the screen. Parse errors are logged. The error callback
         * only clears isload, so the same page is requested again the next time a last row is
         * drawn.
         */
        Runnable load = new Runnable() {
            @Override
            public void run() {
                try {
                    String Url = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
                    DoServerUrl mDoServerUrl = new DoServerUrl(context, Url, new EventDownload() {
                        @Override
                        public void onFinish(String data) {
                            // A start request made while this load was in flight discards this
                            // response and begins again at page 0.
                            if (reloadIfRequested()) return;
                            if (data != null && data != "" && data != null) {
                                try {
                                    Gson gson = IClass.gson();
                                    BILLAPI mCustomerAPI = gson.fromJson(data, BILLAPI.class);
                                    for (CBill item : mCustomerAPI.getBills()) {
                                        add(item);
                                    }
                                    Log.d("ZAPOS", "" + mCustomerAPI.getBills().size());
                                    // A full page means more bills may exist. Example: with count
                                    // 20, a reply of 20 bills moves to the next page, while a
                                    // reply of 7 sets -99 and stops further loads.
                                    if (mCustomerAPI.getBills().size() >= api.count) {
                                        api.page++;
                                    } else {
                                        api.page = -99;
                                    }
                                    onReloadData();
                                } catch (Exception ex) {
                                    Log.d("ER", String.valueOf(ex.getMessage()), ex);
                                }
                            }
                            isload = false;
                        }

                        @Override
                        public void onStart(String data) {

                        }

                        @Override
                        public void onError(String error) {
                            if (reloadIfRequested()) return;
                            isload = false;
                        }
                    });
                    mDoServerUrl.addParaPost("key", "bills");
                    mDoServerUrl.addParaPost("call", api.toJSONAPI());

                    MyLogin.getInstance().doPost(mDoServerUrl);

                } catch (Exception ex) {
                }
            }
        };

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CBill item = (CBill) getChild(groupPosition, childPosition);

            ViewHolder holder;
            // Row views are reused through a ViewHolder tag, so the lookups and the screen scaling
            // run only when a row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.zapos_bill_input_cell, null);

                holder = new ViewHolder();
                holder.lbNo = convertView.findViewById(R.id.lbNo);
                holder.lbTime = convertView.findViewById(R.id.lbTime);
                holder.lbNote = convertView.findViewById(R.id.lbNote);
                holder.lbStoreName = convertView.findViewById(R.id.lbStoreName);
                holder.lbStatus = convertView.findViewById(R.id.lbStatus);
                holder.lbTotals = convertView.findViewById(R.id.lbTotals);

                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.lbNo.setText(item.billno);

            // The time is set only when dateinout is longer than five characters. A reused row
            // otherwise keeps the time of its previous bill.
            if (item.dateinout != null && item.dateinout.length() > 5) {
                holder.lbTime.setText(item.dateinout.substring(0, 5));
            }
            // Store and partner names are looked up by id, with a row of underscores when the id
            // is unknown.
            CStores store = CStores.getByID(item.storeid);
            holder.lbStoreName.setText(store != null ? store.getStorename() : "__________");
            CPartners cp = CPartners.getByID(item.partnerid);
            holder.lbNote.setText(cp != null ? cp.getPartnername() : "__________");
            holder.lbNote.setTextColor(Color.RED);
            holder.lbStatus.setText(context.getString(R.string.zapos_subtotal));
            holder.lbTotals.setText(DBAsync.numberFormat(item.getTotalMoney(), -1));
            holder.lbNo.setTextColor(item.getTextColor(context));
            holder.lbStoreName.setTextColor(item.getTextColor(context));
            holder.lbTotals.setTextColor(item.getTextColor(context));
            holder.lbStatus.setTextColor(item.getTextColor(context));
            ((ViewGroup) holder.lbTime.getParent()).setBackgroundColor(item.getTextColor(context));
            // The group is taken from the displayed list, so with a filter set, the last row of a
            // filtered group also triggers the next page.
            DayBillInGroup group = (DayBillInGroup) getGroup(groupPosition);
            // load the next page when the last row of the group is shown
            if (api.page != -99 && !isload && (group.bills.size() - 1) == childPosition) {
                // isload is set before posting, so other last rows drawn before the load runs do
                // not schedule it again.
                isload = true;
                new Handler().postDelayed(load, 10);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 for a group without a bill list.
            if (fillters.get(groupPosition).bills == null) return 0;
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
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group headers show only the day text. The label is looked up on every call because
            // no holder is used.
            DayBillInGroup header = (DayBillInGroup) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_day_text_header_cell, null);
                ZScreen.applyScreenSize(convertView);
            }
            TextView textView = convertView.findViewById(R.id.lbName);
            textView.setText(header.dayname);
            return convertView;
        }

        void add(CBill o) {
            // After the bill is placed in groups, the displayed list is pointed back at groups
            // when no filter is set. Otherwise the debounced filter runs again so the new bill
            // appears if it matches.
            addToGroup(o);
            if (textFilter.equals("")) {
                fillters = groups;
            } else {
                setFilter(textFilter);
            }
        }

        /**
         * Replaces both lists with a new empty one and requests page 0. If a load is still in
         * flight, start marks a reload instead.
         */
        void reset() {
            this.api.page = 0;
            fillters = groups = new ArrayList<>();
            start();
        }

        void start() {
            // A load already in flight is not duplicated. Its result is discarded and page 0 is
            // requested again when it arrives.
            if (isload) {
                reload = true;
                return;
            }
            // Paging always restarts at page 0. Posting with 10 ms lets the current call return
            // before the load runs.
            isload = true;
            api.page = 0;
            new Handler().postDelayed(load, 10);
        }

        /**
         * Set by start while a load is in flight. It is read when that load's response or error
         * arrives.
         */
        boolean reload = false;

        /**
         * Clears the flag and isload so start can pass its guard and request page 0. It returns
         * true so the callback drops the stale response.
         */
        private boolean reloadIfRequested() {
            if (!reload) return false;
            reload = false;
            isload = false;
            start();
            return true;
        }

        /**
         * Rows must be selectable for the child click listener to open bills.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
