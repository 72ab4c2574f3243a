/*
 * Shows an editing screen for one store, with its name, number and address, and beneath them an
 * expandable list of that store's bills grouped by day. setStore keeps the given store, makes an
 * editable copy, fills the fields from the copy and hands it to the bill adapter; text watchers
 * write edits back into the copy. Save sends the copy through DataStores and only on success
 * copies it into the original; delete asks for confirmation first. The adapter resets and fetches
 * bills from the server page by page, sorts each reply into day groups, and asks for the next page
 * when the last row of a group is drawn.
 */
package obronor.com.view.systems.Tools;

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
import obronor.com.DBAsync.Class.CCompany;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataStores;
import obronor.com.DBAsync.MyCBills;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.Until;
import obronor.com.tools.dialog_messagebox;
import obronor.com.view.BaseMainView;

import com.google.gson.Gson;
import obronor.com.Data.IClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyStoreEditView extends BaseMainView {

    /**
     * The store passed to setStore. It stays untouched while the user edits and takes the copy's
     * values only after a successful save; delete acts on this object.
     */
    CStores item = null;
    /**
     * Working copy that the text watchers write into and that save sends; a fresh copy is made on
     * every setStore, so unsaved edits are dropped.
     */
    CStores itemCopy = null;
    MyStoreEditNib view;

    /**
     * Created on the first setStore and then reused, so the list's adapter and child click
     * listener are set up only once.
     */
    MyAdapterBills mMyAdapterBills = null;

    public MyStoreEditView(final Activity context, ViewGroup superview) {
        super(context);
        view = new MyStoreEditNib(context, superview);

        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // waitstart is matched by waitstop on both the success and the failure path, so
                // the wait state never stays on after a reply.
                waitstart();
                DataStores.getInstance().save(itemCopy, new MyEvents() {
                    @Override
                    public void OnFail(Object sender) {
                        waitstop();
                        Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
                    }

                    @Override
                    public void OnSaved(Object sender) {
                        hideFaceOut();
                        // The original is updated only inside OnSaved, so a failed save leaves it
                        // as it was and keeps the edits in the copy for a retry.
                        item.replaceBy(itemCopy);
                        waitstop();
                    }
                });
            }
        });
        view.bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A storeid of -1 marks a store that was never saved, so there is nothing to
                // delete on the server and the screen just closes without asking.
                if (itemCopy.storeid == -1) {
                    hideFaceOut();
                    return;
                }
                String cmd = context.getString(R.string.zapos_are_you_sure_to_delete_this_item);
                MyEvents myevent = new MyEvents() {
                    @Override
                    public void OnTap(Object sender, String key) {
                        // Only the "OK" key from the message box starts the delete; any other key
                        // closes the dialog and does nothing.
                        if (key.equals("OK")) {
                            // Deletes the original store object rather than the edited copy, so
                            // the server request carries the store as it was loaded.
                            DataStores.getInstance().delete(item, new MyEvents() {
                                @Override
                                public void OnFail(Object sender) {
                                    Until.showToast(context, context.getString(R.string.zapos_failure__please_do_it_again));
                                }

                                @Override
                                public void OnDeleted(Object sender) {
                                    hideFaceOut();
                                }
                            });
                        }
                    }
                };
                dialog_messagebox dia = new dialog_messagebox(context, cmd, myevent);
                dia.show();


            }
        });

    }

    /**
     * Binds the screen to a store: keeps the original, clones it into itemCopy, writes the copy's
     * fields into the edit boxes, and lets the adapter load the bills for that store.
     */
    public void setStore(final CStores item) {
        this.item = item;
        itemCopy = new CStores(item);
        if (itemCopy != null) {
            view.tfName.setText(itemCopy.getStorename());
            // Moves the cursor to the end of the name, so typing appends to the current name
            // instead of starting at position 0.
            int pos = view.tfName.getText().length();
            view.tfName.setSelection(pos);

            view.tfNo.setText(itemCopy.getStoreno());

            view.tfAddress.setText(itemCopy.getAddress());

            if (mMyAdapterBills == null) {
                mMyAdapterBills = new MyAdapterBills(context);
                view.table.setAdapter(mMyAdapterBills);
                // The tapped bill is only read; returning false leaves the click to the list's
                // default handling.
                view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        CBill it = (CBill) mMyAdapterBills.getChild(groupPosition, childPosition);
                        return false;
                    }
                });
            }

            // The copy has the same storeid as the original, so the adapter reloads only when a
            // different store is shown and keeps its bills when the same store is set again.
            mMyAdapterBills.setStore(itemCopy);
        }
    }

    /**
     * Expands every group in the shown list. The adapter also calls this after each page arrives
     * and after the bill type changes, so new day groups open at once.
     */
    @Override
    public void onReloadData() {
        super.onReloadData();

        if (mMyAdapterBills != null) {
            int count = mMyAdapterBills.getGroupCount();
            // Counting from 1 to count and expanding x - 1 covers group indices 0 through count -
            // 1; with 3 groups it expands 0, 1 and 2.
            for (int x = 1; x <= count; x++) {
                view.table.expandGroup(x - 1);
            }
        }
    }


    /**
     * One day of bills, keyed by the day text taken from a bill's dateinout, with its bills kept
     * newest first.
     */
    class DayBillInGroup {
        public String dayname;
        public List<CBill> bills = null;

        /**
         * Removes the first bill whose billno matches, then returns at once, so the list is never
         * changed while the loop goes on.
         */
        public void clear(CBill otherbill) {
            for (CBill bill : bills) {
                if (bill.billno.equals(otherbill.billno)) {
                    bills.remove(bill);
                    return;
                }
            }
        }

        /**
         * A matching billno updates the stored bill in place, so a bill never appears twice in one
         * day. Otherwise the index counts bills later than the new one and inserts after them:
         * with bills at 10:00 and 08:00, a 09:00 bill is later than neither the 10:00 bill nor...
         * it is earlier than 10:00 only, so index becomes 1 and it lands between them.
         */
        public void add(CBill otherbill) {
            int index = 0;
            for (CBill bill : bills) {
                if (bill.billno.equals(otherbill.billno)) {
                    bill.replaceBy(otherbill);
                    return;
                }
                if (otherbill.getDateinout().before(bill.getDateinout()))
                    index++;
            }
            bills.add(index, otherbill);
        }
    }


    /**
     * Backs the bill list. groups holds every loaded bill by day; fillters is what the list shows
     * and is the same list as groups while no search text is set, or a separate list built from
     * groups by setFilter.
     */
    class MyAdapterBills extends BaseExpandableListAdapter {
        private Context context;
        private List<DayBillInGroup> groups;
        private List<DayBillInGroup> fillters;
        private List<CBill> list;
        String billtype = "";
        String textFilter;

        public MyAdapterBills(Context context) {
            this.context = context;
            // Both fields start as one shared list, so groups added before any filter is applied
            // show up at once.
            this.fillters = (groups = new ArrayList<DayBillInGroup>());
            textFilter = "";
        }

        /**
         * Finds the day group by its text, or creates one and inserts it so groups stay ordered
         * from the latest day to the earliest. A new day goes in front of the first existing day
         * it is later than, or at the end if none is earlier.
         */
        DayBillInGroup getGroup(String dayname) {
            DayBillInGroup group = null;
            for (DayBillInGroup it : groups) {
                if (it.dayname.equals(dayname)) {
                    group = it;
                    break;
                }
            }
            if (group != null)
                return group;

            group = new DayBillInGroup();
            group.dayname = dayname;
            group.bills = new ArrayList<CBill>();
            // The day text is parsed as dd/MM/yyyy for the order comparison only; the group keeps
            // and shows the original text.
            Date today = DBAsync.dateFromString(dayname, "dd/MM/yyyy");
            int index = 0;
            for (DayBillInGroup it : groups) {
                Date date = DBAsync.dateFromString(it.dayname, "dd/MM/yyyy");
                if (today.compareTo(date) > 0) {
                    groups.add(index, group);
                    return group;
                }

                index++;
            }
            groups.add(group);

            return group;
        }

        /**
         * Same lookup and date-ordered insert as getGroup(String), but against the filtered list,
         * so search results keep the same newest-first day order.
         */
        DayBillInGroup getGroupFilter(String dayname) {
            DayBillInGroup group = null;
            for (DayBillInGroup it : fillters) {
                if (it.dayname.equals(dayname)) {
                    group = it;
                    break;
                }
            }
            if (group != null)
                return group;

            group = new DayBillInGroup();
            group.dayname = dayname;
            group.bills = new ArrayList<CBill>();
            Date today = DBAsync.dateFromString(dayname, "dd/MM/yyyy");
            int index = 0;
            for (DayBillInGroup it : fillters) {
                Date date = DBAsync.dateFromString(it.dayname, "dd/MM/yyyy");
                if (today.compareTo(date) > 0) {
                    fillters.add(index, group);
                    return group;
                }

                index++;
            }
            fillters.add(group);

            return group;
        }

        /**
         * Removes the bill by billno from every day group, not only its current one.
         */
        void clearInAllGroup(CBill bill) {
            for (DayBillInGroup it : groups) {
                it.clear(bill);
            }
        }

        /**
         * dateinout carries the time in its first five characters, and from index 6 on the day
         * text, which becomes the group key.
         */
        void addToGroup(CBill bill) {
            String date = bill.dateinout.substring(6);
            DayBillInGroup group = getGroup(date);
            if (group != null) {
                // Clearing before adding moves a bill whose day changed out of its old group. A
                // bill with status "DE" is removed and not added back, though its day group is
                // still created by getGroup.
                clearInAllGroup(bill);
                if (!bill.status.equals("DE"))
                    group.add(bill);
            }
        }

        /**
         * With non-empty text, builds a new fillters that holds only bills whose textIndexOf
         * matches, grouped by day in the same order. Empty text makes fillters point to groups
         * again. The text is kept so add can reapply it when new bills arrive.
         */
        void setFilter(String text) {
            if (!text.equals("")) {
                fillters = new ArrayList<DayBillInGroup>();
                String date = "";
                DayBillInGroup group = null;
                for (DayBillInGroup it : groups) {
                    for (CBill bill : it.bills) {
                        if (bill.textIndexOf(text)) {
                            String dateb = bill.dateinout.substring(6);
                            // Bills inside a group share one day, so the group lookup runs again
                            // only when the day text differs from the previous match.
                            if (date.equals("") || !date.equals(dateb)) {

                                date = dateb;
                                group = getGroupFilter(dateb);
                            }
                            if (group != null)
                                group.add(bill);
                        }
                    }
                }

                textFilter = text;
            } else {
                fillters = groups;
                textFilter = text;
            }
            notifyDataSetChanged();
        }

        /**
         * Reads from the filtered list, so positions match what the list currently shows.
         */
        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            if (fillters.get(groupPosition).bills == null)
                return null;
            return fillters.get(groupPosition).bills.get(childPosititon);
        }

        /**
         * Uses billid as the child id, which hasStableIds promises stays the same for a bill
         * between refreshes; -1 when there is no bill.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {

            CBill it = (CBill) getChild(groupPosition, childPosition);
            if (it != null)
                return it.billid;
            return -1;
        }

        /**
         * isload is true from the moment a page request is posted until its reply or error
         * arrives, or until a different store is set.
         */
        boolean isload = false;

        /**
         * Fills one bill row, reusing the row's ViewHolder when a recycled view is passed in. It
         * also drives paging: drawing the last row of a group posts the next page load.
         */
        @Override
        public View getChildView(int grroupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View itemView;
            CBill it = (CBill) getChild(grroupPosition, childPosition);
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.zapos_bill_input_cell, null);

                holder.lbNo = (TextView) itemView.findViewById(R.id.lbNo);
                holder.lbTime = (TextView) itemView.findViewById(R.id.lbTime);
                holder.lbNote = (TextView) itemView.findViewById(R.id.lbNote);
                holder.lbStoreName = (TextView) itemView.findViewById(R.id.lbStoreName);
                holder.lbTotals = (TextView) itemView.findViewById(R.id.lbTotals);
                holder.lbStatus = (TextView) itemView.findViewById(R.id.lbStatus);

                itemView.setTag(holder);

                ZScreen.applyScreenSize(itemView);

            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }

            holder.lbNo.setText(it.billno);
            // The guard keeps substring(0, 5) from failing on a short or null dateinout; in that
            // case the recycled view keeps its old time text.
            if (it.dateinout != null && it.dateinout.length() > 5)
                holder.lbTime.setText(it.dateinout.substring(0, 5));

            String warehousename;
            // Picks the row label from the bill type: "PN" and "PX" use string resources, "DX"
            // uses a fixed text, and any other type shows "???".
            if (it.billtype.equals("PN"))
                warehousename = context.getString(R.string.zapos_delivery_in);
            else if (it.billtype.equals("PX"))
                warehousename = context.getString(R.string.zapos_delivery_out);
            else if (it.billtype.equals("DX"))
                warehousename = "Phi\u00ea\u0301u \u0111\u00ea\u0300 xu\u00e2\u0301t";
            else
                warehousename = "???";


            holder.lbStoreName.setText(warehousename);
            int color;
            holder.lbTotals.setText(DBAsync.numberFormat(it.getTotalMoney(), -1));
            // Bills from the logged-in company show who wrote them; bills from another company
            // show that partner's name, or a line of underscores if the partner is not found.
            if (it.companyid == MyLogin.getInstance().company.companyid) {
                holder.lbNote.setText(context.getString(R.string.zapos_write_by) + ":" + CWorkers.getWorkerName(it.workeridinput));
            } else {
                CCompany parnet = MyLogin.getInstance().company.getPartnerByID(it.companyid);
                if (parnet != null)
                    holder.lbNote.setText(parnet.getCompanyname());
                else
                    holder.lbNote.setText("___________");
            }

            holder.lbStatus.setText(it.getTrangThai(context));
            holder.lbTotals.setText(DBAsync.numberFormat(it.getTotalMoney(), -1));

            color = it.getTextColor(context);

            holder.lbNo.setTextColor(color);
            holder.lbStoreName.setTextColor(color);
            holder.lbTotals.setTextColor(color);
            holder.lbStatus.setTextColor(color);

            // The row container behind the time label gets the same color as the text, taken from
            // the bill.
            ViewGroup par = (ViewGroup) holder.lbTime.getParent();
            color = it.getTextColor(context);
            par.setBackgroundColor(color);

            // getGroup(int) reads the filtered list, so the last-row check below uses the same
            // group the row was drawn from.
            DayBillInGroup aaa = (DayBillInGroup) getGroup(grroupPosition);

            // load the next page once the last row of the group is shown
            if (page != -99 && !isload && (aaa.bills.size() - 1) == childPosition) {
                // isload is set before posting so the other rows drawn in the same pass do not
                // queue more loads; it is cleared when the reply or error comes back.
                isload = true;
                Handler handler = new Handler();
                handler.postDelayed(load, 10);
            }
            return itemView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (fillters.get(groupPosition).bills == null)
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
            return groupPosition;
        }

        @Override
        public View getGroupView(int grroupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            DayBillInGroup group = (DayBillInGroup) getGroup(grroupPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_day_text_header_cell, null);
            }

            TextView t1 = (TextView) convertView.findViewById(R.id.lbName);
            t1.setText(group.dayname);

            return convertView;
        }

        /**
         * Merges one bill from the server into the adapter. Bills of another store are ignored,
         * "DE" bills are removed from the list and the groups, and the rest are grouped if they
         * pass the bill type and DX checks. Every bill kept is also stored in list so setBilltype
         * can regroup without reloading.
         */
        void add(CBill bill) {
            if (store != null && (bill.storeid != store.storeid))
                return;
            if (bill.status.equals("DE")) {
                if (list != null && list.indexOf(bill) >= 0)
                    list.remove(bill);
                clearInAllGroup(bill);
                return;
            }

            if (billtype.equals("") || bill.billtype.equals(billtype)) {
                // A "DX" bill with status "NA" is grouped only when the user's role is 1 or lower
                // or the user entered it; all other bills that pass the type check are always
                // grouped.
                if (!bill.billtype.equals("DX") || (bill.billtype.equals("DX") && !bill.status.equals("NA")) || !(MyLogin.getInstance().user.role > 1) || bill.workeridinput == MyLogin.getInstance().user.accountid)
                    addToGroup(bill);
            }

            // Reapplies the current search text, so a bill that just arrived also appears in a
            // filtered view when it matches.
            if (textFilter.equals(""))
                fillters = groups;
            else
                setFilter(textFilter);
            // list is created lazily and cleared to null when another store is set; indexOf keeps
            // a bill from being added twice.
            if (list == null)
                list = new ArrayList<CBill>();
            if (list.indexOf(bill) < 0)
                list.add(bill);
        }

        /**
         * Store whose bills are loaded; replies are matched against it to drop ones that belong to
         * an earlier store.
         */
        CStores store = null;
        /**
         * Page to request next: -1 before any store, 0 after a reset, raised by one after each
         * full page, and -99 once the server has no more bills, which stops paging.
         */
        int page = -1;

        /**
         * Only a different storeid clears the bills, the paging state and the loading flag,
         * redraws the empty list and starts loading from page 0.
         */
        public void setStore(CStores store) {
            if (this.store == null || this.store.storeid != store.storeid) {
                this.store = store;
                list = null;
                isload = false;

                page = 0;
                this.fillters = (groups = new ArrayList<DayBillInGroup>());
                this.notifyDataSetChanged();
                // A negative storeid is a store not yet saved, so the list is left empty and
                // nothing is requested.
                if (this.store.storeid >= 0)
                    start();
            }
        }

        /**
         * Rebuilds the groups from the bills kept in list, using the same type and DX rules as
         * add, so switching the type needs no new request. The search text is not reapplied here;
         * fillters goes back to the unfiltered groups.
         */
        public void setBilltype(String billtype) {
            if (!this.billtype.equals(billtype)) {
                this.billtype = billtype;
                groups = new ArrayList<DayBillInGroup>();
                if (list != null) {
                    for (CBill it : list) {
                        if (billtype.equals("") || it.billtype.equals(billtype))
                            if (!it.billtype.equals("DX") || (it.billtype.equals("DX")
                                    && !it.status.equals("NA")) || !(MyLogin.getInstance().user.role > 1)
                                    || it.workeridinput == MyLogin.getInstance().user.accountid)
                                addToGroup(it);
                    }
                }
                this.fillters = groups;
                // The adapter has no onReloadData of its own, so this calls the enclosing view's
                // method, which expands every group.
                onReloadData();
            }

        }

        /**
         * Clears the groups and loads again from page 0 for the current store; start does nothing
         * if a load is already running.
         */
        void reset() {
            page = 0;
            this.fillters = (groups = new ArrayList<DayBillInGroup>());
            start();
        }

        /**
         * Sends one page request for the current store and merges the reply. It runs on the main
         * thread through a Handler, and the callbacks also clear isload so the next load can
         * start.
         */
        Runnable load = new Runnable() {
            @Override
            public void run() {
                try {

                    String link = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&" + "keycode=" + MyLogin.getInstance().keycode;
                    // The store is captured when the request is built, so a reply that comes back
                    // after setStore switched stores is ignored.
                    final CStores reqStore = store;

                    DoServerUrl task = new DoServerUrl(context, link, new EventDownload() {
                        @Override
                        public void onFinish(String data_url) {
                            // Comparing by reference drops replies for a store replaced in the
                            // meantime without touching paging or isload, since setStore already
                            // reset those.
                            if (reqStore != store)
                                return;
                            try {
                                if (data_url != null && !data_url.equals("") && data_url != null) {
                                    Gson gson = IClass.gson();
                                    MyCBills list = gson.fromJson(data_url, MyCBills.class);
                                    if (list.getBills().size() > 0) {
                                        for (CBill bill : list.getBills()) {
                                            add(bill);
                                        }
                                        // A reply of 10 or more bills is taken as a full page, so
                                        // another one is fetched; with 7 bills page becomes -99
                                        // and getChildView stops asking.
                                        if (list.getBills().size() >= 10) {
                                            page++;
                                        } else {
                                            page = -99;
                                        }
                                        notifyDataSetChanged();
                                        onReloadData();
                                    } else {
                                        page = -99;
                                    }
                                }
                            } catch (Exception err) {
                                Log.d("ER", err.getMessage());
                            }
                            // Reached after both a good reply and a parse error, so a bad reply
                            // does not block later loads.
                            isload = false;
                        }

                        @Override
                        public void onStart(String data_url) {

                        }

                        @Override
                        public void onError(String err) {
                            if (reqStore != store)
                                return;
                            if (err != null && !err.equals("")) {
                                Until.showToast(context, err);
                            }
                            isload = false;
                        }
                    });

                    task.addParaPost("key", "bill_pnx");
                    // page is read when the Runnable runs, not when it was posted, so the request
                    // uses the latest value.
                    task.addParaPost("page", "" + page);
                    task.addParaPost("storeid", "" + store.storeid);

                    MyLogin.getInstance().doPost(task);


                } catch (Exception ex) {

                }

            }
        };

        /**
         * Starts loading from page 0 unless a load is already in flight; isload is set first so a
         * second call in between does nothing.
         */
        void start() {
            if (isload)
                return;
            isload = true;
            page = 0;
            Handler handler = new Handler();
            handler.postDelayed(load, 10);
        }

        /**
         * Ids come from billid, so the list can keep rows matched to the same bills across data
         * changes.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition,
                                         int childPosition) {
            return true;
        }

        class ViewHolder {
            TextView lbNo;
            TextView lbTime;
            TextView lbNote;
            TextView lbStoreName;
            TextView lbTotals;
            TextView lbStatus;
        }

    }

    /**
     * Inflates the edit layout, keeps references to its buttons, fields and bill list, and
     * connects each field to itemCopy.
     */
    class MyStoreEditNib {
        public ViewGroup bDel;
        public ViewGroup bSave;

        public ViewGroup bBack;

        public EditText tfName;
        public EditText tfNo;
        public EditText tfAddress;

        public ExpandableListView table;

        public MyStoreEditNib(Activity context, ViewGroup superview) {
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_stores_edit_nib, null);
            // The view starts hidden; showing it is left to the enclosing screen.
            mView.setVisibility(View.GONE);

            bDel = (ViewGroup) mView.findViewById(R.id.bDel);
            bSave = (ViewGroup) mView.findViewById(R.id.bSave);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            tfName = (EditText) mView.findViewById(R.id.tfName);
            tfNo = (EditText) mView.findViewById(R.id.tfNo);
            tfAddress = (EditText) mView.findViewById(R.id.tfAddress);
            table = (ExpandableListView) mView.findViewById(R.id.table);

            tfName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change to the name is written straight into itemCopy, so the copy
                    // always holds what is on screen when save is pressed. setStore also fires
                    // this when it fills the field, writing back the same value.
                    itemCopy.setStorename(s.toString());

                }
            });
            tfNo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        itemCopy.setStoreno(s.toString());
                    } catch (Exception err) {
                    }
                }
            });
            tfAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        itemCopy.setAddress(s.toString());
                    } catch (Exception err) {
                    }
                }
            });


            // The layout fills its parent so the screen covers the container it is added to, and
            // being clickable keeps taps from reaching views beneath it.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            mView.setClickable(true);
            superview.addView(mView);
            ZScreen.applyScreenSize(mView);
        }

    }
}
