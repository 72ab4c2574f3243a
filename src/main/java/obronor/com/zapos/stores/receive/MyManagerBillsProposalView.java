/*
 * Shows purchase-proposal bills of type "DX" in an expandable list grouped by day, newest day
 * first, loads them from the server page by page, and opens a form to create or edit one. The
 * outer view wires the buttons and the search field to an adapter that keeps two lists of day
 * groups: the full list, and a filtered list that the widget draws from. Whenever the search text
 * is empty, both fields hold the same list object. Loading begins on the first onReloadData, each
 * further page is requested when the last row of a group is drawn, and each finished page calls
 * onReloadData again to redraw and expand every group. Bills pushed through MyCBills events are
 * merged into the same groups, and a generation counter makes responses that arrive after a reset
 * be ignored.
 */
package obronor.com.zapos.stores.receive;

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
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyManagerBillsProposalView extends BaseMainView {
    MyManagerBillsProposalib view;
    MyAdapterBillsProposal mMyAdapterBillsProposal = null;
    MyBillProposalFormView pMyBillProposalFormView = null;
    /**
     * Set at the end of the constructor, so getInstance returns the most recently built view, or
     * null before any exists.
     */
    static MyManagerBillsProposalView _instance;

    public static MyManagerBillsProposalView getInstance() {
        return _instance;
    }

    public MyManagerBillsProposalView(Activity context, ViewGroup screen) {
        super(context);

        view = new MyManagerBillsProposalib(context, screen);
        captionText = "\u0110\u00ea\u0300 xu\u00e2\u0301t mua ha\u0300ng".toUpperCase();

        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });
        // Both the add and the open button start a new, unsaved bill of type "DX" in the form
        // rather than an existing one.
        view.bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CBill bill = new CBill(context, "DX");
                open(bill);
            }
        });

        view.bOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CBill bill = new CBill(context, "DX");
                open(bill);
            }
        });
        view.tfSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // setFilter only schedules the debounced search, so the groups expanded just below
                // are those of the list before the new filter takes effect.
                mMyAdapterBillsProposal.setFilter(editable.toString());
                int count = mMyAdapterBillsProposal.getGroupCount();
                // Positions 1 to count expand groups 0 to count-1, that is, every group currently
                // in the filtered list.
                for (int position = 1; position <= count; position++)
                    view.table.expandGroup(position - 1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        _instance = this;
    }

    void open(CBill bill) {
        // Hiding the keyboard and moving focus to the list takes focus away from the search field
        // before the form covers the screen.
        hideKeyboard();
        view.table.requestFocus();

        // The form is created once on the popup and reused, so each later open only refocuses it
        // and swaps in the bill.
        if (pMyBillProposalFormView == null)
            pMyBillProposalFormView = new MyBillProposalFormView(context, getPopup());
        pMyBillProposalFormView.setFocusExt(this, true);
        pMyBillProposalFormView.setBill(bill);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Reset discards all loaded groups, bumps the generation and reloads from page 0. Before
        // the first onReloadData there is no adapter and nothing happens.
        if (mMyAdapterBillsProposal != null)
            mMyAdapterBillsProposal.reset();
    }

    @Override
    public void onReloadData() {
        super.onReloadData();
        // Only the first call builds the adapter, attaches it, installs the row click handler and
        // starts the first page. Later calls, including those made after each page arrives, only
        // redraw and expand.
        if (mMyAdapterBillsProposal == null) {
            mMyAdapterBillsProposal = new MyAdapterBillsProposal(context);
            view.table.setAdapter(mMyAdapterBillsProposal);
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(
                        ExpandableListView parent,
                        View v,
                        int groupPosition,
                        int childPosition,
                        long id) {
                    CBill bill = (CBill) mMyAdapterBillsProposal.getChild(groupPosition, childPosition);
                    open(bill);
                    // Returning false leaves the click unconsumed, so the list still handles it
                    // after the form opens.
                    return false;
                }
            });
            mMyAdapterBillsProposal.start();
        }
        mMyAdapterBillsProposal.notifyDataSetChanged();
        int count = mMyAdapterBillsProposal.getGroupCount();
        for (int position = 1; position <= count; position++)
            view.table.expandGroup(position - 1);
        // Bills changed elsewhere arrive here as CBill objects. Proposals are merged into the
        // list, and other bills that carry a proposal number are attached to their parent
        // proposal.
        MyCBills.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);
                if (object instanceof CBill) {
                    CBill bill = (CBill) object;
                    if (bill.billtype.equals("DX")) {
                        // If the open form shows the bill with the same number, it is refreshed
                        // with the new data before the list entry is replaced.
                        if (pMyBillProposalFormView != null && pMyBillProposalFormView.bill.billno.equals(bill.billno)) {
                            pMyBillProposalFormView.setBill(bill);
                        }
                        mMyAdapterBillsProposal.add(bill);
                        mMyAdapterBillsProposal.notifyDataSetChanged();
                    } else if (!bill.proposalno.equals("")) {
                        if (mMyAdapterBillsProposal != null) {
                            // The parent is looked up case-insensitively by number among
                            // non-deleted proposals. A proposal that is not loaded yet just drops
                            // the child.
                            CBill parrent = mMyAdapterBillsProposal.getByNo(bill.proposalno);
                            if (parrent != null) {
                                parrent.add(bill);
                            }
                        }
                    }
                }
            }
        });
        // The empty-state view shows only when the filtered list has no day groups.
        view.vWarring.setVisibility(mMyAdapterBillsProposal.getGroupCount() == 0 ? View.VISIBLE : View.GONE);
    }

    class MyAdapterBillsProposal extends BaseExpandableListAdapter {
        /**
         * Holds the page counter and page size for the request. A page of -99 marks that the last
         * page has been received.
         */
        BILLAPI api = new BILLAPI("DX");
        /**
         * True while a page request is pending. It keeps the last-row trigger and start from
         * posting a second request.
         */
        boolean isload = false;
        /**
         * Remaining 250 ms ticks before the search runs. setFilter resets it to 5 on every
         * keystroke.
         */
        int delay = 0;
        /**
         * Incremented by reset. A response whose captured value differs from it is ignored.
         */
        int generation = 0;

        Runnable search = new Runnable() {
            @Override
            public void run() {
                try {
                    // Debounce: with delay 5, the runnable reposts itself at 250, 500, 750, 1000
                    // and 1250 ms and filters at about 1500 ms. A keystroke in between sets delay
                    // back to 5 and pushes the search later.
                    if (delay > 0) {
                        delay--;
                        new Handler().postDelayed(search, 250);
                        return;
                    }
                    if (!textFilter.equals("")) {
                        String dayfill = "";
                        DayBillInGroup inGroup = null;
                        // A new filtered list is built each time, so groups get new objects
                        // holding only the matching bills, while the full list stays untouched.
                        fillters = new ArrayList<>();
                        for (DayBillInGroup group : groups) {

                            for (CBill bill : group.bills) {
                                if (bill.textIndexOf(textFilter)) {
                                    // The part of dateinout from index 6 is the day key that is
                                    // parsed as dd/MM/yyyy. The first five characters are shown as
                                    // the row time.
                                    String dayfillnew = bill.dateinout.substring(6);
                                    // Matching bills of the same day reuse the current filtered
                                    // group. The group is looked up or created only when the day
                                    // changes.
                                    if (dayfill.equals("") || (!dayfill.equals(dayfillnew))) {
                                        dayfill = dayfillnew;
                                        inGroup = getGroupFilter(dayfill);
                                    }
                                    if (inGroup != null)
                                        inGroup.add(bill);
                                }
                            }
                        }
                    } else
                        fillters = groups;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    // On any failure the filter is dropped and the full list is shown again,
                    // creating it first if it is missing.
                    try {
                        if (groups == null)
                            groups = new ArrayList<DayBillInGroup>();
                        fillters = groups;
                        notifyDataSetChanged();
                    } catch (Exception ex) {

                    }
                }
            }
        };
        Runnable load = new Runnable() {

            @Override
            public void run() {
                try {
                    // The generation is captured at request time so that a reset made while this
                    // request is in flight invalidates its response.
                    final int gen = generation;
                    String url = MyLogin.getInstance().getServer() + "?action=DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
                    DoServerUrl mDoServerUrl = new DoServerUrl(context, url, new EventDownload() {
                        @Override
                        public void onStart(String json) {

                        }

                        @Override
                        public void onFinish(String source) {
                            try {
                                // An empty, null or superseded response leaves the list and the
                                // page counter as they are.
                                if (gen == MyAdapterBillsProposal.this.generation && source != null && !source.equals("") && source != null) {
                                    // Each returned bill goes through add, so duplicates by bill
                                    // number replace the existing entries instead of appearing
                                    // twice.
                                    BILLAPI api = IClass.gson().fromJson(source, BILLAPI.class);
                                    for (CBill bill : api.getBills()) {
                                        MyAdapterBillsProposal.this.add(bill);
                                    }
                                    // A full page (at least api.count bills) means more may
                                    // follow, so the page advances. A short page ends paging by
                                    // setting -99.
                                    if (api.getBills().size() >= MyAdapterBillsProposal.this.api.count) {
                                        MyAdapterBillsProposal.this.api.page++;
                                    } else {
                                        MyAdapterBillsProposal.this.api.page = -99;
                                    }
                                    // Redraws and re-expands the groups with the new bills. The
                                    // adapter already exists, so this does not restart loading.
                                    MyManagerBillsProposalView.this.onReloadData();
                                }
                            } catch (Exception e) {
                                Log.d("ER", String.valueOf(e.getMessage()), e);
                            }
                            MyManagerBillsProposalView.this.waitstop();
                            // The flag is cleared only for the current generation. A stale
                            // response must not clear the flag that a newer load set after a
                            // reset.
                            if (gen == MyAdapterBillsProposal.this.generation)
                                isload = false;
                        }

                        @Override
                        public void onError(String message) {
                            if (gen == MyAdapterBillsProposal.this.generation)
                                isload = false;
                            MyManagerBillsProposalView.this.waitstop();
                        }
                    });
                    // The request posts a fixed key and the API object serialized with its current
                    // page, so page changes above affect the next request.
                    mDoServerUrl.addParaPost("key", "bills");
                    mDoServerUrl.addParaPost("call", api.toJSONAPI());
                    MyLogin.getInstance().doPost(mDoServerUrl);
                } catch (Exception e) {

                }
            }
        };

        public MyAdapterBillsProposal(Context context) {
            this.context = context;
            fillters = groups = new ArrayList<>();
            textFilter = "";
        }

        /**
         * Finds the group for a day in the full list, or creates one and inserts it so that days
         * stay in descending order.
         */
        DayBillInGroup getGroup(String dayname) {
            for (DayBillInGroup group : groups) {
                if (group.dayname.equals(dayname)) {
                    return group;
                }
            }
            DayBillInGroup group = new DayBillInGroup();
            group.dayname = dayname;
            group.bills = new ArrayList<>();
            int index = 0;

            Date dregi = DBAsync.dateFromString(dayname, "dd/MM/yyyy");
            for (DayBillInGroup gr : groups) {
                Date d = DBAsync.dateFromString(gr.dayname, "dd/MM/yyyy");
                // Insertion goes before the first older day. For example, with groups for days 12
                // and 10, a new day 11 is not after 12 (index becomes 1), is after 10 (break), and
                // is inserted at 1, giving 12, 11, 10.
                if (dregi.compareTo(d) > 0) {
                    break;
                }
                index++;
            }
            groups.add(index, group);
            return group;
        }

        /**
         * Same lookup and descending insertion as getGroup(String), but on the filtered list that
         * the search is building.
         */
        DayBillInGroup getGroupFilter(String dayname) {
            for (DayBillInGroup group : fillters) {
                if (group.dayname.equals(dayname)) {
                    return group;
                }
            }
            DayBillInGroup group = new DayBillInGroup();
            group.dayname = dayname;
            group.bills = new ArrayList<>();
            int index = 0;

            Date dregi = DBAsync.dateFromString(dayname, "dd/MM/yyyy");
            for (DayBillInGroup gr : fillters) {
                Date d = DBAsync.dateFromString(gr.dayname, "dd/MM/yyyy");
                if (dregi.compareTo(d) > 0) {
                    break;
                }
                index++;
            }
            fillters.add(index, group);
            return group;
        }

        private Context context;
        private List<DayBillInGroup> groups;
        private List<DayBillInGroup> fillters;
        String textFilter;

        /**
         * Removes the bill by number from every day, so a bill whose date changed does not stay
         * under its old day.
         */
        void clearInAllGroup(CBill bill) {
            for (DayBillInGroup group : groups) {
                group.clear(bill);
            }
        }

        void addToGroup(CBill bill) {
            String dayregi = bill.dateinout.substring(6);
            DayBillInGroup group = getGroup(dayregi);
            if (group != null) {
                // The group is created or found before the old copy is removed, so a DX bill can
                // move between days in one call.
                clearInAllGroup(bill);
                if (bill.billtype.equals("DX")) {
                    group.add(bill);
                } else if (group.bills.size() == 0) {
                    groups.remove(group);
                }
            }
        }

        /**
         * Only the first keystroke of a burst posts the search runnable. Later ones just reset
         * delay to 5, so one chain of ticks runs at a time.
         */
        void setFilter(String text) {
            try {
                textFilter = text;
                if (delay == 0) {
                    delay = 5;
                    new Handler().postDelayed(search, 250);
                }
                delay = 5;
            } catch (Exception e) {
            }
        }

        /**
         * Bill numbers match case-insensitively, and bills with status "DE" are skipped. Returns
         * null when no bill matches.
         */
        public CBill getByNo(String billno) {
            if (groups != null)
                for (DayBillInGroup group : groups) {

                    for (CBill bill : group.bills) {
                        if ((!bill.status.equals("DE")) && bill.billno.toLowerCase().equals(billno.toLowerCase()))
                            return bill;
                    }
                }
            return null;
        }

        /**
         * Children come from the filtered list, the same list the widget counts and draws.
         */
        public Object getChild(int groupPosition, int childPosition) {
            if (fillters.get(groupPosition).bills == null) return null;
            return fillters.get(groupPosition).bills.get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            CBill bill = (CBill) getChild(groupPosition, childPosition);
            // -1 is returned when the group has no bill list.
            if (bill != null) return bill.billid;
            return -1;
        }

        class ViewHolder {
            TextView lbNo;
            TextView lbTime;
            TextView lbNote;
            TextView lbStoreName;
            TextView lbStatus;
        }

        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final CBill bill = (CBill) getChild(groupPosition, childPosition);
            View v = convertView;
            ViewHolder holder;
            // A recycled row keeps its holder in the tag, so the lookups and screen-size scaling
            // run only for newly inflated rows.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.zapos_bill_proposal_cell, null);

                holder.lbNo = (TextView) v.findViewById(R.id.lbNo);
                holder.lbTime = (TextView) v.findViewById(R.id.lbTime);
                holder.lbNote = (TextView) v.findViewById(R.id.lbNote);
                holder.lbStoreName = (TextView) v.findViewById(R.id.lbStoreName);
                holder.lbStatus = (TextView) v.findViewById(R.id.lbStatus);

                v.setTag(holder);
                ZScreen.applyScreenSize(v);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.lbNo.setText(bill.billno);
            // The time shows only when dateinout is longer than five characters. Otherwise a
            // recycled row keeps its previous text.
            if (bill.dateinout != null && bill.dateinout.length() > 5) {
                holder.lbTime.setText(bill.dateinout.substring(0, 5));
            }
            // An empty description falls back to the store name, or a line of underscores if the
            // store is unknown.
            if (bill.getDescriptions().equals("")) {
                CStores store = CStores.getByID(bill.storeid);
                holder.lbStoreName.setText(store != null ? store.getStorename() : "__________");
            } else {
                holder.lbStoreName.setText(bill.getDescriptions());
            }
            // Own-company bills show the author in gray. Bills from a partner company show the
            // partner name in red, or underscores when that partner is not found.
            if (bill.companyid == MyLogin.getInstance().company.companyid) {
                holder.lbNote.setText(context.getString(R.string.zapos_write_by) + ":" + CWorkers.getWorkerName(bill.workeridinput.intValue()));
                holder.lbNote.setTextColor(Color.GRAY);
            } else {
                CCompany c = MyLogin.getInstance().company.getPartnerByID(bill.companyid);
                if (c != null)
                    holder.lbNote.setText(c.getCompanyname());
                else
                    holder.lbNote.setText("___________");
                holder.lbNote.setTextColor(Color.RED);
            }
            holder.lbStatus.setText(bill.getTrangThai(context));
            holder.lbNo.setTextColor(bill.getTextColor(context));
            holder.lbStoreName.setTextColor(bill.getTextColor(context));
            holder.lbStatus.setTextColor(bill.getTextColor(context));
            ((ViewGroup) holder.lbTime.getParent()).setBackgroundColor(bill.getTextColor(context));
            // Reaching the last row of a group loads the next page
            DayBillInGroup group = (DayBillInGroup) getGroup(groupPosition);
            // The group here is taken from the filtered list. The request starts only if paging
            // has not ended and no other request is pending.
            if (api.page != -99 && !isload && group.bills.size() - 1 == childPosition) {
                isload = true;
                new Handler().postDelayed(load, 10);
            }
            return v;
        }

        public int getChildrenCount(int groupPosition) {
            if (fillters.get(groupPosition).bills == null) return 0;
            return fillters.get(groupPosition).bills.size();
        }

        /**
         * The int overload serves the widget from the filtered list. The String overload works on
         * the full list.
         */
        public Object getGroup(int groupPosition) {
            return fillters.get(groupPosition);
        }

        public int getGroupCount() {
            return fillters.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            final DayBillInGroup group = (DayBillInGroup) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inf.inflate(R.layout.my_day_text_header_cell, null);
                ZScreen.applyScreenSize(convertView);
            }

            TextView tvName = (TextView) convertView.findViewById(R.id.lbName);
            tvName.setText(group.dayname);
            return convertView;
        }

        /**
         * An empty filter points the filtered list at the full one again. Otherwise the search is
         * rescheduled so the new bill is filtered.
         */
        void add(CBill obj) {
            addToGroup(obj);
            if (textFilter.equals("")) {
                fillters = groups;
            } else {
                setFilter(textFilter);
            }
        }

        /**
         * Clears the flag before start so start does not return early, and bumps the generation so
         * a pending response is ignored.
         */
        void reset() {
            api.page = 0;
            fillters = groups = new ArrayList<>();
            generation++;
            isload = false;
            start();
        }

        /**
         * Does nothing while a request is pending. Otherwise it shows the wait indicator and
         * requests page 0.
         */
        void start() {
            if (isload) return;
            MyManagerBillsProposalView.this.waitstart();

            isload = true;
            api.page = 0;
            new Handler().postDelayed(load, 10);
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Inflates the screen layout, looks up its controls and adds it to the given screen at full
     * size.
     */
    class MyManagerBillsProposalib {
        public ViewGroup bAdd;
        public ViewGroup bOpen;
        public ViewGroup bBack;
        public ViewGroup vWarring;
        public EditText tfSearchText;
        public ExpandableListView table;

        public MyManagerBillsProposalib(Activity context, ViewGroup screen) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_manager_proposal_nib, null);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bOpen = (ViewGroup) mView.findViewById(R.id.bOpen);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            vWarring = (ViewGroup) mView.findViewById(R.id.vWarring);

            tfSearchText = (EditText) mView.findViewById(R.id.tfSearchText);
            table = (ExpandableListView) mView.findViewById(R.id.table);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // A clickable root takes touches on its empty areas, so they do not reach views
            // beneath it.
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }

    /**
     * One day of proposals. Bills are kept newest first, and each bill number appears once.
     */
    class DayBillInGroup {
        public String dayname;
        public List<CBill> bills = null;

        /**
         * Removes the first bill with the same number. Nothing happens when none matches.
         */
        public void clear(CBill bill) {
            for (CBill b1 : bills) {
                if (b1.billno.equals(bill.billno)) {
                    bills.remove(b1);
                    // Leaving the loop right after removal keeps the for-each from iterating over
                    // a list it has just modified.
                    break;
                }
            }
        }

        /**
         * An existing bill with the same number is updated in place through replaceBy. Otherwise
         * the new bill is inserted after every bill that is later than it.
         */
        public void add(CBill bill) {
            int count = 0;
            for (CBill b1 : bills) {
                if (b1.billno.equals(bill.billno)) {
                    b1.replaceBy(bill);
                    return;
                } else if (bill.getDateinout().before(b1.getDateinout())) {
                    count++;
                }
            }
            // For example, with bills at 10:00, 09:00 and 08:00, a bill at 09:30 is before 10:00
            // only, so count is 1 and it goes between 10:00 and 09:00.
            bills.add(count, bill);
        }
    }
}
