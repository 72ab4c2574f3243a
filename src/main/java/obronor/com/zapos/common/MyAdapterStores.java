/*
 * Binds the store list from DataStores to single-label list rows, with case-insensitive substring
 * search by store name. Wherever the shared list is read (constructor, refresh and
 * performFiltering), a null list is replaced by a new empty one, so the adapter then shows zero
 * rows. A data-changed listener registered in the constructor calls refresh, which restores the
 * full list and redraws. publishResults installs the filtered matches until the next refresh.
 */
package obronor.com.zapos.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.DBAsync.DataStores;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapterStores extends BaseAdapter implements Filterable {
    Context context;
    public MyAdapterStores(Context context) {
        this.context = context;
        listfilter = DataStores.getInstance().stores;
        // A null store list becomes an empty list, so getCount returns 0 instead of failing on a
        // null size call.
        if(listfilter==null)listfilter = new ArrayList<CStores>();
        DataStores.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object value) {
                super.OnDataChanged(value);
                refresh();
            }
        });
    }
    public void refresh() {

        listfilter = DataStores.getInstance().stores;
        // The null guard is repeated because the singleton may hand back a null list on any later
        // change.
        if(listfilter==null)listfilter = new ArrayList<CStores>();
        notifyDataSetChanged();
    }
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                listfilter = (List<CStores>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<CStores> temp = new ArrayList<CStores>();
                String st = charSequence.toString().toLowerCase();
                // The list is read once into a local, so the null check and the loop both work on
                // the same reference.
                List<CStores> stores = DataStores.getInstance().stores;
                if(stores==null)stores = new ArrayList<CStores>();
                for (int i = 0; i < stores.size(); i++) {
                    CStores o = stores.get(i);
                    // Query "nor" keeps "North Branch", because "north branch" contains "nor" at
                    // index 0. An empty query keeps every store.
                    if(o.getStorename().toLowerCase().indexOf(st.toString())>=0){
                        temp.add(o);
                    }
                }
                filterResults.count = temp.size();
                filterResults.values = temp;
                return filterResults;
            }
        };
    }

    List<CStores> listfilter = null;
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
        return i;
    }
    static class ViewHolder {
        TextView lbName;
    }
    @Override
    public View getView(final int postion, View convertView, ViewGroup parent) {
        final CStores o = listfilter.get(postion);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi1.inflate(R.layout.my_text_cell, null);
            holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
            // Here the tag is set before the screen-size adjustment. The other adapters set it
            // afterwards, and neither step depends on the other.
            convertView.setTag(holder);
            ZScreen.applyScreenSize(convertView);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.lbName.setText(o.getStorename());
        return convertView;
    }
}
