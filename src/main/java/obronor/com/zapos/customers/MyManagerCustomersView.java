/*
 * Runs a customer contacts screen: a searchable list of unlocked customers, a strip of group
 * headers that narrows the list to one group, and buttons to add a customer or add and edit
 * groups. MyManagerCustomersNib inflates the layout and attaches it to the given parent. The
 * constructor wires the buttons, and onReloadData creates MyAdapterContacts on its first call and
 * registers a DataCustomers listener that rebuilds the headers and the list when data changes.
 * Taps on headers, groups and customers all reach didSelectChanged. When delegate is set, the
 * chosen object goes to it; otherwise an editor popup, created on first use and then reused, is
 * opened.
 */
package obronor.com.zapos.customers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCustomerGroups;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

import java.util.ArrayList;
import java.util.List;

public class MyManagerCustomersView extends BaseMainView {
    /**
     * Holds the inflated layout and its widget references; it is built in the constructor before
     * any listener is attached.
     */
    MyManagerCustomersNib view;
    /**
     * Stays null until the first onReloadData; the group and search handlers read the adapter's
     * group and filter through this field.
     */
    MyAdapterContacts mMyAdapterContacts = null;
    /**
     * Customer editor popup, created on first need by onTapM or didSelectChanged and reused
     * afterwards.
     */
    MyCustomerEditView pMyCustomersEditView = null;
    MyGroupCustomerEditView mMyGroupCustomerEditView = null;

    MyEvents delegate = null;
    /**
     * Last group chosen through didSelectChanged; when the header strip is rebuilt, it is matched
     * by customergroupid to refocus that header.
     */
    CCustomerGroups group = null;

    public MyManagerCustomersView(Activity context, ViewGroup pScreen) {
        super(context);
        isDialog = false;
        // Constructing the nib also assigns the inherited mView and adds it to pScreen, so this
        // must happen before anything reads mView, such as onReloadData.
        view = new MyManagerCustomersNib(context, pScreen);

        captionText = context.getString(R.string.zapos_contacts).toUpperCase();

        view.bAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onTapM();
            }
        });


        view.bGroupAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Drops the group filter so that all unlocked customers are listed again; the
                // search text is left as it is.
                if (mMyAdapterContacts != null)
                    mMyAdapterContacts.setGroup(null);
            }
        });

        view.bEditGroup.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing unless the adapter exists and a group is currently selected in it.
                if (mMyAdapterContacts != null && mMyAdapterContacts.group != null) {
                    if (delegate != null) {
                        delegate.OnSelectChanged(mMyAdapterContacts.group);
                    } else {
                        if (mMyGroupCustomerEditView == null)
                            mMyGroupCustomerEditView = new MyGroupCustomerEditView(context, ZScreen.getInstance().getPopup());
                        mMyGroupCustomerEditView.setGroup(mMyAdapterContacts.group);
                        mMyGroupCustomerEditView.setFocusExt(MyManagerCustomersView.this, true);
                    }
                }

            }
        });

        view.bAddGroup.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh group object that shadows the group field; it is passed either to the
                // delegate or to the group editor.
                final CCustomerGroups group = new CCustomerGroups(context);
                if (delegate != null) {
                    delegate.OnSelectChanged(group);
                } else {
                    if (mMyGroupCustomerEditView == null)
                        mMyGroupCustomerEditView = new MyGroupCustomerEditView(context, ZScreen.getInstance().getPopup());
                    mMyGroupCustomerEditView.setFocusExt(MyManagerCustomersView.this, true);
                    mMyGroupCustomerEditView.setGroup(group);
                }
            }
        });


        view.tfSearchText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(android.text.Editable editable) {
                // Each edit re-runs the filter over the whole customer list, ignoring the selected
                // group.
                mMyAdapterContacts.getFilter().filter(editable.toString());
            }
        });


    }

    @Override
    public void onReloadData() {
        // Only the first call creates the adapter and binds the list and its click handler; later
        // calls reuse them and only register the data listener again.
        if (mMyAdapterContacts == null) {
            mMyAdapterContacts = new MyAdapterContacts(context);
            view.table.setAdapter(mMyAdapterContacts);
            view.table.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes the adapter's current listfilter, so the customer passed
                    // on is the one shown in that row.
                    didSelectChanged(mMyAdapterContacts.getItem(i));
                }
            });
        }
        DataCustomers.getInstance().setEvent(mView.getContext(), new MyEvents(this) {
            @Override
            public void OnDataChanged(Object data) {
                super.OnDataChanged(data);

                // On a customer change, an empty search box re-applies the current group;
                // otherwise the current search text is filtered again so the visible rows keep
                // matching it.
                if (data instanceof CCustomers) {
                    if (view.tfSearchText.getText().toString().equals(""))
                        mMyAdapterContacts.setGroup(mMyAdapterContacts.group);
                    else
                        mMyAdapterContacts.getFilter().filter(view.tfSearchText.getText().toString());
                }
                // A group change or a full dataset change rebuilds the header strip from
                // DataCustomers groups.
                if ((data instanceof CCustomerGroups || data instanceof DataCustomers)) {
                    view.scroll.removeAllViews();
                    for (final CCustomerGroups group : DataCustomers.getInstance().groups) {
                        if (group != null && group.partid != -2 && group.customergroupid >= 0) {
                            try {
                                View lbHeader = group.getView(view.scroll.getContext(), 0, new MyEvents() {
                                    @Override
                                    public void OnSelectChanged(Object data) {
                                        super.OnSelectChanged(data);
                                        didSelectChanged(data);
                                    }
                                });
                                // Each header is inserted at index 0, so headers appear in reverse
                                // list order: groups A, B, C are shown as C, B, A.
                                view.scroll.addView(lbHeader, 0);
                                // Refocuses the header whose id matches the remembered group and
                                // swaps the field to the new group object, so later comparisons
                                // use current data.
                                if (MyManagerCustomersView.this.group != null && MyManagerCustomersView.this.group.customergroupid == group.customergroupid) {
                                    group.focus();
                                    MyManagerCustomersView.this.group = group;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // A changed group narrows the list to that group; a full dataset reload shows
                    // all unlocked customers.
                    if (data instanceof CCustomerGroups)
                        mMyAdapterContacts.setGroup((CCustomerGroups) data);
                    else
                        mMyAdapterContacts.setGroup(null);
                }
            }

            @Override
            public void OnFail(Object data) {
                super.OnFail(data);
            }
        });
    }

    @Override
    public void refresh() {
        // Only asks DataCustomers to renew; new data reaches the screen through the listener that
        // onReloadData registered.
        DataCustomers.getInstance().renewData(context);
    }


    @Override
    public void onTapM() {
        super.onTapM();
        CCustomers c = new CCustomers(context);
        // A new customer starts in the selected group, if there is one.
        if (mMyAdapterContacts.group != null)
            c.groupid = mMyAdapterContacts.group.customergroupid;

        if (delegate != null) {
            delegate.OnSelectChanged(c);
        } else {
            if (pMyCustomersEditView == null)
                pMyCustomersEditView = new MyCustomerEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                    @Override
                    public void OnSaved(Object data) {
                        super.OnSaved(data);
                        onReloadData();
                    }

                    @Override
                    public void OnDeleted(Object data) {
                        super.OnDeleted(data);
                        onReloadData();
                    }
                });
            pMyCustomersEditView.setFocusExt(MyManagerCustomersView.this, true);
            pMyCustomersEditView.setCustomer(c);
        }

    }

    // Handles a tapped group header view, group or customer
    void didSelectChanged(Object data) {
        // Header views carry their group in their tag; tapping a header only filters the list to
        // that group.
        if (data instanceof ViewGroup) {
            ViewGroup header = (ViewGroup) data;
            if (mMyAdapterContacts != null)
                mMyAdapterContacts.setGroup((CCustomerGroups) header.getTag());
        }
        if (data instanceof CCustomerGroups) {
            CCustomerGroups g = (CCustomerGroups) data;
            if (delegate != null) {
                delegate.OnSelectChanged(g);
            } else {
                if (mMyGroupCustomerEditView == null)
                    mMyGroupCustomerEditView = new MyGroupCustomerEditView(context, ZScreen.getInstance().getPopup());
                mMyGroupCustomerEditView.setFocusExt(MyManagerCustomersView.this, true);
                mMyGroupCustomerEditView.setGroup(g);
            }
            // Remembered so that a rebuilt header strip can refocus this group.
            this.group = g;
        }
        if (data instanceof CCustomers) {
            CCustomers c = (CCustomers) data;
            if (delegate != null) {
                delegate.OnSelectChanged(c);
            } else {
                if (pMyCustomersEditView == null)
                    pMyCustomersEditView = new MyCustomerEditView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                        @Override
                        public void OnDeleted(Object data) {
                            super.OnDeleted(data);
                            onReloadData();
                        }

                        @Override
                        public void OnSaved(Object data) {
                            super.OnSaved(data);
                            onReloadData();
                        }
                    });
                pMyCustomersEditView.setFocusExt(MyManagerCustomersView.this, true);
                pMyCustomersEditView.setCustomer(c);
            }
        }
    }

    /**
     * Backs the customer ListView. Rows come from listfilter, which setGroup rebuilds from the
     * shared customer list and the search filter replaces.
     */
    class MyAdapterContacts extends BaseAdapter implements android.widget.Filterable {

        private Context context;
        /**
         * Group the list is currently narrowed to; null means all groups.
         */
        public CCustomerGroups group = null;
        List<CCustomers> listfilter = null;
        private android.widget.Filter filter = null;

        public MyAdapterContacts(Context context) {
            this.context = context;
            listfilter = new ArrayList<>();
            if (DataCustomers.getInstance().customers != null)
                for (CCustomers customers : DataCustomers.getInstance().customers) {
                    if (!customers.locked)
                        listfilter.add(customers);
                }
        }

        /**
         * Rebuilds the rows from scratch, skipping locked customers, and so discards any search
         * results. For example, a group with id 3 keeps only unlocked customers whose groupid is
         * 3.
         */
        public void setGroup(CCustomerGroups group) {
            this.group = group;
            if (group == null) {
                listfilter = new ArrayList<>();
                if (DataCustomers.getInstance().customers != null)
                    for (CCustomers customers : DataCustomers.getInstance().customers) {
                        if (!customers.locked)
                            listfilter.add(customers);
                    }
            } else {
                listfilter = new ArrayList<>();
                if (DataCustomers.getInstance().customers != null)
                    for (CCustomers customers : DataCustomers.getInstance().customers) {
                        if (!customers.locked && customers.groupid == group.customergroupid)
                            listfilter.add(customers);
                    }
            }
            if (listfilter == null)
                listfilter = new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public android.widget.Filter getFilter() {
            // Created once and reused, so repeated filter calls go through the same Filter.
            if (filter == null) filter = new android.widget.Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                    // Android's Filter calls publishResults on the UI thread with the list that
                    // performFiltering built, which replaces the rows wholesale.
                    listfilter = (List<CCustomers>) filterResults.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {


                    FilterResults results = new FilterResults();
                    ArrayList<CCustomers> filteredPlayers = new ArrayList<>();

                    // The query is lowercased before being passed to indexOfText for each unlocked
                    // customer.
                    charSequence = charSequence.toString().toLowerCase();

                    if (DataCustomers.getInstance().customers != null)
                    for (int i = 0; i < DataCustomers.getInstance().customers.size(); i++) {
                        final CCustomers customers = DataCustomers.getInstance().customers.get(i);
                        if (!customers.locked)
                            if (customers.indexOfText(charSequence.toString())) {
                                filteredPlayers.add(customers);
                            }
                    }



                    results.count = filteredPlayers.size();
                    results.values = filteredPlayers;
                    return results;
                }
            };
            return filter;
        }

        @Override
        public int getCount() {
            return listfilter.size();
        }

        @Override
        public Object getItem(int i) {
            return listfilter.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            ViewHolder holder;
            final CCustomers c = listfilter.get(i);
            // A new row view is inflated only when none is recycled; its TextView lookups are
            // cached in a ViewHolder stored as the view's tag.
            if (v == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.a1_zapos_item_contacts, null);
                holder.lbName = (TextView) v.findViewById(R.id.lbName);
                holder.txtPhone = (TextView) v.findViewById(R.id.txtPhone);
                holder.txtAddress = (TextView) v.findViewById(R.id.txtAddress);
                holder.txtBigcoin = (TextView) v.findViewById(R.id.txtBigcoin);
                v.setTag(holder);
                ZScreen.applyScreenSize(v);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.lbName.setText(c.getFullname());
            holder.txtPhone.setText(c.getTelephone() + "");
            holder.txtAddress.setText(c.getAddress());
            // Customers whose number starts with "ZAPOS" show their dateline in this field; all
            // others show a formatted point balance.
            if (c.getCustomerno().startsWith("ZAPOS"))
                holder.txtBigcoin.setText(c.dateline + "");
            else
                holder.txtBigcoin.setText(DBAsync.numberFormat(c.bigcoin) + " " + context.getString(R.string.zapos_points));

            return v;
        }

        /**
         * Caches the row's TextViews so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView lbName;
            TextView txtPhone;
            TextView txtAddress;
            TextView txtBigcoin;
        }
    }

    /**
     * Inflates the contacts layout, looks up its widgets, and attaches the result to the parent
     * screen.
     */
    class MyManagerCustomersNib {
        public ViewGroup vGroups;
        public ViewGroup bGroupAll;
        public ViewGroup scroll;
        public ViewGroup bAdd;
        public ViewGroup bAddGroup;
        public ViewGroup bEditGroup;


        public android.widget.TextView lbText;
        public android.widget.TextView lbGroupText;
        public android.widget.ListView table;
        public android.widget.EditText tfSearchText;


        public MyManagerCustomersNib(Activity context, ViewGroup pScreen) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Assigns the outer view's inherited mView field, which the rest of the screen uses.
            mView = (ViewGroup) vi.inflate(R.layout.zapos_layout_contacts_nib, null);

            vGroups = (ViewGroup) mView.findViewById(R.id.vGroups);
            bGroupAll = (ViewGroup) mView.findViewById(R.id.bGroupAll);
            scroll = (ViewGroup) mView.findViewById(R.id.scroll);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bAddGroup = (ViewGroup) mView.findViewById(R.id.bAddGroup);
            bEditGroup = (ViewGroup) mView.findViewById(R.id.bEditGroup);

            lbText = (android.widget.TextView) mView.findViewById(R.id.lbText);
            lbGroupText = (android.widget.TextView) mView.findViewById(R.id.lbGroupText);
            table = (android.widget.ListView) mView.findViewById(R.id.table);
            tfSearchText = (android.widget.EditText) mView.findViewById(R.id.tfSearchText);


            // Fills the parent and is made clickable so that taps on empty areas are consumed here
            // rather than passing to views underneath.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            // Attached to the parent at construction, so the screen is in the hierarchy before any
            // data has been loaded.
            pScreen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
