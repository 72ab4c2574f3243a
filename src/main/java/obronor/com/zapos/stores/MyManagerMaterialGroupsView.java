/*
 * Shows a searchable list of material groups in a screen inflated into a supplied container, and
 * opens a shared editor popup for a new or tapped group. The list adapter reads the group list
 * held by the DataMaterialTypes singleton. Listeners registered with DataMaterialTypes and
 * DataMaterials refresh the list when that data changes. Typing in the search box runs the
 * adapter's Filter, which swaps in a list of matches; a later data change puts the full list back.
 * onReloadData must run before any rows appear, because the adapter is only created there.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMaterialTypes;
import obronor.com.DBAsync.DataMaterialTypes;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.stores.dialog.MyGroupMaterialsEditorView;

import java.util.ArrayList;
import java.util.List;

public class MyManagerMaterialGroupsView extends BaseMainView {
    /**
     * Holds the inflated layout and its widgets; built once in the constructor.
     */
    MyManagerMaterialGroupslib view;
    /**
     * Stays null until the first onReloadData, so the search watcher ignores text typed before
     * then.
     */
    MyAdapter mMyAdapter=null;
    /**
     * One editor popup, reused for every group opened from this screen.
     */
    MyGroupMaterialsEditorView mMyGroupMaterialsEditorView=null;
    public MyManagerMaterialGroupsView(Activity context, ViewGroup screen) {
        super(context);


        view = new MyManagerMaterialGroupslib(context, screen);

        captionText = context.getResources().getString(R.string.zapos_groups).toUpperCase();


        view.bBack.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                setUnFocusExt();
            }
        });

        view.bAdd.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh CMaterialTypes goes to the same editor used for existing rows, so adding
                // and editing share one path.
                CMaterialTypes obj = new CMaterialTypes(context);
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
                // Filtering finishes asynchronously and then replaces the adapter's list; text
                // typed before the adapter exists is dropped.
                if (mMyAdapter != null) mMyAdapter.getFilter().filter(s.toString());
            }
        });

    }
    public void onReloadData() {
        super.onReloadData();
        // The adapter and click listener are set up only once; later reloads just redraw and
        // register the data listener again.
        if (mMyAdapter == null) {
            mMyAdapter = new MyAdapter(context);
            view.table.setAdapter(mMyAdapter);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View itemView, int postion, final long id) {
                    // Reads from the adapter's current list, so tapping a filtered row opens the
                    // group shown at that position, not the one at that index in the full list.
                    open((CMaterialTypes) mMyAdapter.getItem(postion));
                }
            });
        }
        mMyAdapter.notifyDataSetChanged();
        // A DataMaterials change reloads the group list only when it carries a CMaterialTypes;
        // other payloads are ignored.
        DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                if (obj instanceof CMaterialTypes) {
                    mMyAdapter.refresh();
                }
            }
        });
    }
    /**
     * Creates the editor in ZScreen's popup container on first use, then loads obj into it before
     * passing this view to setFocusExt.
     */
    void open(CMaterialTypes obj) {
        if (mMyGroupMaterialsEditorView == null) {
            mMyGroupMaterialsEditorView = new MyGroupMaterialsEditorView(context, ZScreen.getInstance().getPopup());
        }
        mMyGroupMaterialsEditorView.setMaterialType(obj);
        mMyGroupMaterialsEditorView.setFocusExt(this, true);
    }
    class MyManagerMaterialGroupslib {
        public EditText tfSearchText;
        public ListView table;
        public ViewGroup bAdd,
                bBack;
        public MyManagerMaterialGroupslib(Activity context, ViewGroup screen) {
            // Inflated without a parent, so the match-parent RelativeLayout params set below are
            // in place before the view is added to screen.
            mView = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_manager_materials_type_nib, null);
            bAdd = (ViewGroup) mView.findViewById(R.id.bAdd);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            tfSearchText = (EditText) mView.findViewById(R.id.tfSearchText);

            table = (ListView) mView.findViewById(R.id.table);

            RelativeLayout.LayoutParams constrainedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(constrainedParams);
            // A clickable root consumes taps on empty areas, so they do not reach views lying
            // beneath it in screen.
            mView.setClickable(true);
            screen.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }
    /**
     * Adapter over the group list reference taken from DataMaterialTypes, or over a filtered copy
     * after a search.
     */
    class MyAdapter extends BaseAdapter implements Filterable {
        List<CMaterialTypes> listfilter=null;
        private Context context;
        public MyAdapter(Context context) {
            super();
            this.context = context;
            // Keeps the singleton's list object rather than copying it, so changes made to that
            // list in place show on the next redraw.
            listfilter=DataMaterialTypes.getInstance().groups;
            // Any DataMaterialTypes change resets the adapter to the full group list, which also
            // drops a search result.
            DataMaterialTypes.getInstance().setEvent(context, new MyEvents(this){
                @Override
                public void OnDataChanged(Object obj) {
                    super.OnDataChanged(obj);
                    refresh();
                }
            });




        }
        void refresh() {
            listfilter=DataMaterialTypes.getInstance().groups;
            notifyDataSetChanged();

        }
        /**
         * Removes the listener registered in the constructor, identified by this adapter.
         */
        public void close() {
            DataMaterialTypes.getInstance().unEvent(this);

        }
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    listfilter = (List<CMaterialTypes>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();

                    List<CMaterialTypes> filteredArrList = new ArrayList<CMaterialTypes>();

                    // The query is lower-cased before matching; for example "Meat" is passed to
                    // indexOfText as "meat".
                    CharSequence key=constraint.toString().toLowerCase();
                    // Android runs performFiltering on a worker thread, and this reads the
                    // singleton list directly; a null list gives an empty result.
                    if (DataMaterialTypes.getInstance().groups!=null) {
                        for (int i = 0; i < DataMaterialTypes.getInstance().groups.size(); i++) {
                            CMaterialTypes obj = DataMaterialTypes.getInstance().groups.get(i);

                            if (obj.indexOfText(key.toString())) {
                                filteredArrList.add(obj);

                            }
                        }
                    }
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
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
        public Object getItem(int position) {
            return listfilter.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so the id passed to onItemClick equals
            // postion rather than a stored group id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder = null;
            CMaterialTypes obj = listfilter.get(position);
            // New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse that holder and skip applyScreenSize.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.zapos_my_material_type_cell, null);
                holder = new ViewHolder();
                holder.lbNo = (TextView) rowView.findViewById(R.id.lbNo);
                holder.lbName = (TextView) rowView.findViewById(R.id.lbName);
                holder.lbDVT = (TextView) rowView.findViewById(R.id.lbDVT);
                holder.lbCounts = (TextView) rowView.findViewById(R.id.lbCounts);
                rowView.setTag(holder);
                ZScreen.applyScreenSize(rowView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.lbNo.setText("ID: "+"______");
            holder.lbName.setText(obj.getMaterialtypename());
            // Cleared on every bind so a recycled row shows no leftover text here.
            holder.lbCounts.setText("");

            return rowView;
        }

        class ViewHolder {

            TextView lbNo;
            TextView lbName;
            TextView lbDVT;
            TextView lbCounts;

        }

    }
}
