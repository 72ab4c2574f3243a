/*
 * Shows money notes (CNotesMoney) as an expandable list with one header per day, newest day first,
 * and loads them page by page from the server. The constructor inflates the layout and wires the
 * wallet filter controls. The list adapter is created lazily by onReloadData or setFilterBy. The
 * adapter's wallet, task and date-range fields form the request filter, and each filter change
 * made here goes through reset(), which empties the groups, bumps a generation counter so late
 * replies are dropped, and requests page 0. Each reply's notes are merged into day groups by
 * noteid, then onReloadData redraws and expands every group. Showing the last row of a group asks
 * for the next page until a short page arrives.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CNotesMoney;
import obronor.com.DBAsync.Class.CTasks;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataWallet;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.TimeText;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen that lists income and expense notes; taps on rows and the onTapM action report a
 * CNotesMoney to the MyEvents delegate given to the constructor.
 */
public class MyTimelineMoneyInOutView extends BaseMainView {
    /**
     * Created on first use by onReloadData or setFilterBy; every other method checks it for null
     * before using it.
     */
    MyAdapterTimelineNotes mMyAdapterTimelineNotes = null;
    MyEvents delegate = null;
    /**
     * Wallet chosen in the filter dialog, or null for all wallets; onReloadData copies it into a
     * newly created adapter.
     */
    CWallets wallet = null;
    /**
     * Holds the inflated layout and its child views, looked up once so handlers can reach them
     * without repeated findViewById calls.
     */
    class MyTimelineMoneyInOutNib {
         public ViewGroup vTaskAccounts;
         public ViewGroup bBack;
         public ViewGroup bIcon;
         public TextView lbFilterText;
         public ExpandableListView table;
         public TextView lbText;

        /**
         * Inflates the layout, sizes it to fill its parent and adds it to the given screen. Making
         * it clickable means taps on empty areas are consumed here rather than reaching views
         * beneath it.
         */
        public MyTimelineMoneyInOutNib(Activity context,ViewGroup screen) {
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.zapos_timeline_money_inout_nib, null);
            lbText = (TextView)mView.findViewById(R.id.lbText);
            lbFilterText = (TextView)mView.findViewById(R.id.lbFilterText);
            table = (ExpandableListView)mView.findViewById(R.id.table);
            bIcon = (ViewGroup)mView.findViewById(R.id.bIcon);
            bBack = (ViewGroup)mView.findViewById(R.id.bBack);
            vTaskAccounts = (ViewGroup)mView.findViewById(R.id.vTaskAccounts);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(layoutParams);
            mView.setClickable(true);
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
    MyTimelineMoneyInOutNib view;
    /**
     * Sets the wallet filter and reloads the list for it. The label and the clear icon change to
     * match: the account name with the icon shown, or the "all" text with the icon hidden.
     */
    public void setWallet(CWallets ac) {
        wallet = ac;
        if (mMyAdapterTimelineNotes != null) {
            // A wallet chosen here drops any date range left by setFilterBy; adapter.setWallet
            // then calls reset(), so the reload uses the cleared range.
            mMyAdapterTimelineNotes.from = "";
            mMyAdapterTimelineNotes.to = "";
            mMyAdapterTimelineNotes.setWallet(wallet);
        }
        if (wallet != null) {
            view.lbFilterText.setText(wallet.getAccountname());
            view.bIcon.setVisibility(View.VISIBLE);
        }else{
            view.lbFilterText.setText(context.getString(R.string.zapos_all));
            view.bIcon.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Hands a newly constructed CNotesMoney to the delegate, the same callback a tapped row uses.
     */
    @Override
    public void onTapM() {
        super.onTapM();
        CNotesMoney m = new CNotesMoney(context);
        if (delegate != null) {
            delegate.OnSelectChanged(m);
        }
    }
    /**
     * Creates the adapter and starts the first load on first call. Every call refreshes the list
     * and expands all groups; each completed server reply calls this again.
     */
    @Override
    public void onReloadData() {
        // If showWarringLocked reports true for "THUCHI", nothing is built or refreshed.
        if (showWarringLocked("THUCHI")) return;
        if (mMyAdapterTimelineNotes == null) {
            mMyAdapterTimelineNotes = new MyAdapterTimelineNotes(context);
            view.table.setAdapter(mMyAdapterTimelineNotes);
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    // getChild returns null for a position outside the data, so the delegate can
                    // receive null. Returning false leaves the default click handling in place.
                    final CNotesMoney tag = (CNotesMoney) mMyAdapterTimelineNotes.getChild(groupPosition, childPosition);
                    setUnFocusExt();
                    if (delegate != null) {
                        delegate.OnSelectChanged(tag);
                    }
                    return false;
                }
            });
            // The wallet must be set before start(), because the load runnable reads it when it
            // builds the request.
            mMyAdapterTimelineNotes.wallet = wallet;
            mMyAdapterTimelineNotes.start();
        }
        mMyAdapterTimelineNotes.notifyDataSetChanged();
        int n = mMyAdapterTimelineNotes.getGroupCount();
        // Expands groups 0 to n-1. It runs after every reload, so day groups added by a later page
        // also open.
        for (int i=1;i <= n; i++) {
            view.table.expandGroup(i-1);
        }


    }
    /**
     * Inflates the view and wires three controls: the wallet picker, the clear-filter icon and the
     * back button. The delegate is stored last; the listeners read it only when clicked.
     */
    public MyTimelineMoneyInOutView(final Activity context, ViewGroup screen, final MyEvents delegate) {
        super(context);
        captionText = context.getString(R.string.zapos_income_and_expenditure_events).toUpperCase();
        view = new MyTimelineMoneyInOutNib(context,screen);
        view.vTaskAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gets the picker's top-left corner in screen coordinates; the dialog is placed at
                // that x and just below the picker by adding its measured height.
                Point p = convertToScreenPoint(new Point(0,0),MyTimelineMoneyInOutView.this.view.vTaskAccounts);
                DialogChooseWalletsView d = new DialogChooseWalletsView(context, "",
                        new Point(p.x,p.y +MyTimelineMoneyInOutView.this.view.vTaskAccounts.getMeasuredHeight()),
                        (int) context.getResources().getDimension(R.dimen.dp200), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object oj) {
                        // The chosen object is cast to CWallets and its account name is shown, so
                        // the dialog must report a non-null wallet.
                        MyTimelineMoneyInOutView.this.wallet = (CWallets)oj;
                        if (mMyAdapterTimelineNotes != null) {
                            mMyAdapterTimelineNotes.setWallet(MyTimelineMoneyInOutView.this.wallet);
                        }
                        MyTimelineMoneyInOutView.this.view.lbFilterText.setText(MyTimelineMoneyInOutView.this.wallet.getAccountname());
                        MyTimelineMoneyInOutView.this.view.bIcon.setVisibility(View.VISIBLE);
                    }
                });
                d.show();

            }
        });
        view.bIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the wallet filter in the adapter only. setWallet(null) resets and reloads
                // the list for all wallets.
                MyTimelineMoneyInOutView.this.view.lbFilterText.setText(context.getString(R.string.zapos_all));
                if (mMyAdapterTimelineNotes != null) {
                    mMyAdapterTimelineNotes.setWallet(null);
                }
                MyTimelineMoneyInOutView.this.view.bIcon.setVisibility(View.INVISIBLE);
            }
        });

        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });
        this.delegate = delegate;
    }
    /**
     * Filters the list to one task and the time range of the given TimeText, then reloads. Both
     * arguments are dereferenced, so neither may be null. The row click listener set here calls
     * the delegate without setUnFocusExt, unlike the one in onReloadData.
     */
    public void setFilterBy(TimeText time, CTasks task) {
        if (mMyAdapterTimelineNotes == null) {
            mMyAdapterTimelineNotes = new MyAdapterTimelineNotes(context);
            view.table.setAdapter(mMyAdapterTimelineNotes);
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    final CNotesMoney tag = (CNotesMoney) mMyAdapterTimelineNotes.getChild(groupPosition, childPosition);
                    if (delegate != null) {
                        delegate.OnSelectChanged(tag);
                    }
                    return false;
                }
            });
        }
        // The wallet filter is set to null in the adapter only; the outer wallet field keeps its
        // value.
        mMyAdapterTimelineNotes.wallet = null;
        mMyAdapterTimelineNotes.from = time.from;
        mMyAdapterTimelineNotes.to = time.to;
        mMyAdapterTimelineNotes.taskid = task.taskid;
        // reset() empties the groups and sends a request for page 0 with the new task and range.
        mMyAdapterTimelineNotes.reset();
        view.lbText.setText(task.getTaskname());
        view.lbFilterText.setText(context.getString(R.string.zapos_all));
        view.bIcon.setVisibility(View.INVISIBLE);
    }
    /**
     * Reloads from page 0 with the current filters, if the adapter exists.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (mMyAdapterTimelineNotes != null) {
            mMyAdapterTimelineNotes.reset();
        }
    }
    /**
     * One day header and its notes; dayname holds the date text and is also what the header shows.
     */
    class DayTimelineNoteGroup {
        public String dayname;
        public List<CNotesMoney> list = null;
        /**
         * Removes the first note with the same noteid. Breaking right after remove matters:
         * continuing the for-each loop after removing would throw ConcurrentModificationException.
         */
        public void clear(CNotesMoney bill) {
            for (CNotesMoney c: list) {
                if (c.noteid == bill.noteid) {
                    list.remove(c);
                    break;
                }
            }

        }
        /**
         * Merges by noteid. A matching note is updated in place with replaceBy, and bill is set to
         * null so the append below is skipped; otherwise the note is appended.
         */
        public void add(CNotesMoney bill) {
            for (CNotesMoney c: list) {
                if (c.noteid == bill.noteid) {
                    c.replaceBy(bill);
                    bill = null;
                    break;
                }
            }
            if (bill != null){
                list.add(bill);
            }
        }
    }
    // Adapter
    class MyAdapterTimelineNotes extends BaseExpandableListAdapter {
        /**
         * Gson shape of a server reply; only list is read here. A reply without "list" leaves it
         * null, and the size check in onFinish then throws into its catch block.
         */
        class DataBill {
            @SerializedName("status")
            public int status = -1;
            @SerializedName("list")
            public List<CNotesMoney> list = null;
            @SerializedName("iservertime")
            public String iservertime = "";
        }
        /**
         * Wallet used in requests; -1 is sent for accountid when it is null.
         */
        CWallets wallet = null;
        public MyAdapterTimelineNotes(Context context) {
            this.context = context;
            groups = new ArrayList<>();
        }

        /**
         * Day groups ordered newest date first; reset() replaces the list instead of clearing it.
         */
        private List<DayTimelineNoteGroup> groups;
        private Context context;
        // Finds the group for a day, or creates it keeping groups sorted newest first
        DayTimelineNoteGroup getGroup(String day) {
            DayTimelineNoteGroup a = null;
            for (DayTimelineNoteGroup g: groups) {
                if (g.dayname.equals(day)) {
                    a = g; break;
                }
            }
            if (a != null) {
                return a;
            }
            a = new DayTimelineNoteGroup();
            a.dayname = day;
            a.list = new ArrayList<CNotesMoney>();
            // The day string is the part of notetime from index 6 and must parse with the
            // "dd/MM/yyyy" pattern used for every group.
            Date date = DBAsync.dateFromString(day,"dd/MM/yyyy");
            int i = 0;
            boolean b = true;
            // Inserts the new group before the first group with an earlier date. For example, with
            // groups for days 5, 3 and 1 of a month, day 4 goes at index 1. If no earlier group is
            // found, the new group is appended at the end.
            for (DayTimelineNoteGroup g: groups) {
                if (date.compareTo(DBAsync.dateFromString(g.dayname,"dd/MM/yyyy")) > 0) {
                    groups.add(i,a);
                    b = false;
                    break;
                }
                i++;
            }
            if (b) {
                groups.add(a);
            }
            return a;
        }
        /**
         * Runs clear on every group, so a note that moved to another day is taken out of its old
         * group. That old group stays in the list even if it becomes empty.
         */
        void clearInAllGroup(CNotesMoney bill){
            for (DayTimelineNoteGroup c: groups) {
                c.clear(bill);
            }
        }
        void addToGroup(CNotesMoney bill) {
            // In notetime the first five characters are the time shown in each row, and from index
            // 6 on is the day used to choose the group.
            DayTimelineNoteGroup a = getGroup(bill.notetime.substring(6));
            if (a == null) {
                return;
            }
            // The note is removed everywhere first, including its target group, so a.add always
            // appends it at the end of that group.
            clearInAllGroup(bill);
            a.add(bill);
        }

        /**
         * Next page to request. It goes up by one after each full reply. -99 means the last page
         * has arrived, which stops getChildView from requesting more.
         */
        int page = -1;
        /**
         * Generation counter. reset() increments it, and load callbacks ignore replies whose
         * captured value no longer matches.
         */
        int gen = 0;
        /**
         * True while a request is posted or in flight; it stops start() and getChildView from
         * sending a second one.
         */
        boolean isload = false;
        /**
         * Task filter set by setFilterBy; -1 until then, and sent with every request.
         */
        int taskid = -1;
        /**
         * Date range sent only when both from and to are non-empty; setWallet on the outer view
         * clears both.
         */
        String from = "";
        String to = "";
        /**
         * Changing the wallet discards loaded groups and reloads from page 0.
         */
        public void setWallet(CWallets ac) {
            wallet = ac;
            reset();
        }
        /**
         * Builds and posts one page request using the filter fields and page as they are when it
         * runs. Replies are handled on the callbacks below.
         */
        Runnable load = new Runnable() {
            @Override
            public void run() {
                try {
                    // Captured when the request is built, so a reply that arrives after reset()
                    // changed gen is ignored.
                    final int myGen = gen;
                    final String url = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD"
                            + "&keycode=" + MyLogin.getInstance().keycode;
                    DoServerUrl d = new DoServerUrl(context, url, new EventDownload() {
                        @Override
                        public void onStart(String f) {

                        }

                        @Override
                        public void onError(String e) {
                            // A failed request only clears isload; page is unchanged, so the next
                            // trigger asks for the same page again.
                            if (myGen != gen) return;
                            isload = false;
                        }

                        @Override
                        public void onFinish(String result) {
                            if (myGen != gen) return;
                            try {
                                if (result != null) {
                                    if (result != "") {
                                        if (result != null) {
                                            DataBill b = IClass.gson().fromJson(result, DataBill.class);
                                            // Each note is merged into its day group, then the
                                            // outer view refreshes and expands the list.
                                            if (b.list.size() > 0) {

                                                for (CNotesMoney bill : b.list) {
                                                    add(bill);
                                                }

                                                MyTimelineMoneyInOutView.this.onReloadData();
                                            }
                                            // 24 notes is treated as a full page. For example, 24
                                            // notes move page from 0 to 1, and a later reply with
                                            // 10 notes sets page to -99. The refresh call in the
                                            // else branch also redraws when the reply was empty,
                                            // which matters after reset() emptied the groups.
                                            if (b.list.size() >= 24) {
                                                page++;
                                            } else {
                                                page = -99;
                                                MyTimelineMoneyInOutView.this.onReloadData();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("ER", String.valueOf(e.getMessage()), e);
                            }
                            // Runs after both success and a parse failure caught above, so a bad
                            // reply does not block later loads.
                            isload = false;
                        }
                    });
                    d.addParaPost("key", "timelinemoney_b");
                    d.addParaPost("page", page + "");
                    // -1 means no wallet filter.
                    String accountID = wallet == null ? "-1" : wallet.accountid + "";
                    d.addParaPost("accountid", accountID);
                    if (from != "" && to != "") {
                        d.addParaPost("from", from + "");
                        d.addParaPost("to", to + "");
                    }
                    d.addParaPost("taskid", taskid + "");
                    // The request is posted through the MyLogin singleton; its callbacks come back
                    // to the EventDownload above.
                    MyLogin.getInstance().doPost(d);
                }catch (Exception e){}
            }
        };
        void add(CNotesMoney obj) {
            addToGroup(obj);
        }
        /**
         * Starts over with the current filters: new empty groups, a new generation and isload
         * cleared so start() is not blocked by a request still in flight.
         */
        void reset() {
            page = 0;
            groups = new ArrayList<>();
            gen++;
            isload = false;
            start();
        }
        void start() {
            // While a load is in flight, start() does not queue another one. isload is cleared
            // in reset(), in onError or at the end of onFinish.
            if (isload) return;
            isload = true;
            // start() always asks for page 0. reset() and the first onReloadData call it; later
            // pages are requested by getChildView, which posts load directly.
            page = 0;
            // new Handler() uses the calling thread's Looper, so load runs on that thread about 10
            // ms later, after the current call returns.
            new Handler().postDelayed(load, 10);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Returns null instead of throwing for a group or child position outside the data.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            try {
                if (groups.get(groupPosition).list == null) {
                    return null;
                }
                return groups.get(groupPosition).list.get(childPosition);
            }catch (Exception e) {
                return null;
            }
        }

        /**
         * An out-of-range group gives -1 rather than an exception; a group with no list gives 0.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                if (groups.get(groupPosition).list == null) {
                    return 0;
                }
                return groups.get(groupPosition).list.size();
            }catch (Exception e) {
                return -1;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            try {
                return groups.get(groupPosition);
            }catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Stable ids hold because child ids are note ids; group ids are positions.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
        /**
         * Caches the row's text views in the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView lbCaption;
            TextView lbWalletName;
            TextView lbTotalText;
            TextView lbTotals;
            TextView lbTime;
            TextView lbNotes;

        }
        /**
         * Uses the note's noteid as the row id, or -1 when there is no note at that position.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            try {
                CNotesMoney note = (CNotesMoney) getChild(groupPosition, childPosition);
                if (note != null) {
                    return note.noteid;
                }else return -1;
            }catch (Exception e) {
                return -1;
            }
        }

        /**
         * Fills one note row with a caption, the wallet names, a signed and colored amount, the
         * time and the note text. When the last row of a group is drawn, it requests the next
         * page.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            CNotesMoney mData = (CNotesMoney) getChild(groupPosition, childPosition);
            // With no note at this position, the recycled view, which may be null, is returned
            // unchanged.
            if (mData == null) return convertView;
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.my_timeline_note_money_cell, null);
                holder.lbCaption = (TextView) convertView.findViewById(R.id.lbCaption);
                holder.lbWalletName = (TextView) convertView.findViewById(R.id.lbWalletName);
                holder.lbTime = (TextView) convertView.findViewById(R.id.lbTime);
                holder.lbNotes = (TextView) convertView.findViewById(R.id.lbNotes);
                holder.lbTotalText = (TextView) convertView.findViewById(R.id.lbTotalText);
                holder.lbTotals= (TextView) convertView.findViewById(R.id.lbTotals);

                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The caption color is reset first because a recycled row may still be red from a debt
            // row.
            holder.lbCaption.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
            // Notes with an order are revenue, tagged by payment status: cash by default, transfer
            // for "CK", debt in red for "NO", and debt then paid for "NT".
            if (mData.orderid >= 0) {
                String c = " [" + context.getString(R.string.zapos_cash) + "]";
                switch (mData.status) {
                    case "CK":
                        c = " [" + context.getString(R.string.zapos_transfer) + "]";
                        break;
                    case "NO":
                        holder.lbCaption.setTextColor(Color.RED);
                        c = " [" + context.getString(R.string.zapos_debt) + "]";
                        break;
                    case "NT":
                        c = " [" + context.getString(R.string.zapos_debt) + " => " + context.getString(R.string.zapos_paid) + "]";
                        break;
                    default:break;
                }
                holder.lbCaption.setText(context.getString(R.string.zapos_revenue) + c);
            }else if (mData.billid >= 0 && mData.inorout == 0) {
                holder.lbCaption.setText(context.getString(R.string.zapos_delivery_out));
            } else
            if (mData.billid >= 0 && mData.inorout == 1) {
                holder.lbCaption.setText(context.getString(R.string.zapos_import_costs));
            } else
            if (mData.inorout == 0) {
                holder.lbCaption.setText(context.getString(R.string.zapos_income));
            } else
            if (mData.inorout == 1) {
                holder.lbCaption.setText(context.getString(R.string.zapos_expenses));
            } else
            if (mData.inorout == 2) {
                holder.lbCaption.setText(context.getString(R.string.zapos_transfer));
            } else {
                holder.lbCaption.setText(context.getString(R.string.zapos_other));
            }

            // The amount sign and colors depend on inorout. With other values the wallet name,
            // amount and colors keep whatever the recycled row held.
            switch (mData.inorout) {
                case 2:
                    holder.lbWalletName.setText(DataWallet.getInstance().getName(mData.accountid) + "=>" + DataWallet.getInstance().getName(mData.toaccountid));
                    // For a transfer, the sign is taken from the filtered wallet: + when it is the
                    // destination, - when it is the source, and no sign otherwise or with no
                    // filter.
                    if (wallet != null) {
                        if (wallet.accountid == mData.toaccountid) {
                            holder.lbTotals.setText("+ " + DBAsync.numberFormat(mData.money));
                            holder.lbTotalText.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
                            holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                        } else if (wallet.accountid == mData.accountid) {
                            holder.lbTotals.setText("- " + DBAsync.numberFormat(mData.money));
                            holder.lbTotalText.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
                            holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
                        }else {
                            holder.lbTotals.setText("" + DBAsync.numberFormat(mData.money));
                            holder.lbTotalText.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                            holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                        }
                    }else {
                        holder.lbTotals.setText("" + DBAsync.numberFormat(mData.money));
                        holder.lbTotalText.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                        holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                    }
                    break;
                // Expenses show the amount with a minus sign and the C2 color on both total views.
                case 1:
                    holder.lbWalletName.setText(DataWallet.getInstance().getName(mData.accountid));
                    holder.lbTotalText.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
                    holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
                    holder.lbTotals.setText("- " + DBAsync.numberFormat(mData.money));
                    break;
                // Income shows the amount with a plus sign; the label uses C2 and the amount C1.
                case 0:
                    holder.lbWalletName.setText(DataWallet.getInstance().getName(mData.accountid));
                    holder.lbTotalText.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
                    holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                    holder.lbTotals.setText("+ " + DBAsync.numberFormat(mData.money));
                    break;
                default:
                    break;
            }
            // The time is set only when notetime is longer than five characters; otherwise lbTime
            // keeps its recycled text.
            if (mData.notetime != null) {
                if (mData.notetime.length() > 5)
                    holder.lbTime.setText(mData.notetime.substring(0, 5));
            }
            holder.lbNotes.setText(mData.getNote());
            CWorkers.getByID(mData.workerid);
            // Load the next page when the last row of a group is shown
            DayTimelineNoteGroup g = (DayTimelineNoteGroup)getGroup(groupPosition);
            // The check runs on the last row of any group, not only the last group. page was
            // already advanced by the previous full reply, and -99 or an active load blocks the
            // request.
            if (page != -99 && !isload && g.list.size() - 1  == childPosition) {
                isload = true;
                new Handler().postDelayed(load, 10);
            }
            return convertView;
        }

        /**
         * Draws a day header with the group's day text; the inflated layout is reused when a
         * recycled view is passed in.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            final DayTimelineNoteGroup mData = (DayTimelineNoteGroup) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.my_day_text_header_cell, null);
                ZScreen.applyScreenSize(convertView);

            }
            // A null group, from an out-of-range position, leaves the recycled header text as it
            // was.
            if (mData != null) {
                ((TextView) convertView.findViewById(R.id.lbName)).setText(mData.dayname);
            }
            return convertView;
        }
    }
}
