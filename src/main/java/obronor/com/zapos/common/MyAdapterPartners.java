/*
 * Binds the shared partner list from DataPartners to list rows and supports case-insensitive
 * substring search by partner name. At first the adapter points straight at the shared list. The
 * constructor registers a data-changed listener that calls refresh, which points the adapter back
 * at the full list and redraws. close hands this adapter to unEvent. getFilter builds a Filter
 * whose performFiltering scans the shared list and whose publishResults swaps in the matches, so a
 * later data-change event replaces any active search result with the unfiltered list.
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
import obronor.com.DBAsync.Class.CPartners;
import obronor.com.DBAsync.DataPartners;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapterPartners extends BaseAdapter implements Filterable {
    Context context;
    public MyAdapterPartners(Context context) {
        this.context = context;
        // This is a reference to the singleton's own list, so rows reflect its current contents
        // whenever the list redraws.
        listfilter = DataPartners.getInstance().partners;
        // The listener is keyed by this adapter, which close later passes to unEvent to remove it.
        DataPartners.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object value) {
                super.OnDataChanged(value);
                refresh();
            }
        });
    }
    public void refresh() {
        // Resetting to the full list discards any search result that publishResults had installed.
        listfilter = DataPartners.getInstance().partners;
        notifyDataSetChanged();
    }
    public void close(){
        DataPartners.getInstance().unEvent(this);
    }
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown rows with the new ArrayList built by performFiltering,
                // leaving the shared list untouched.
                listfilter = (List<CPartners>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<CPartners> temp = new ArrayList<CPartners>();
                // Both the query and each name are lowercased. Query "Ab" becomes "ab", and the
                // name "Cabin" becomes "cabin", which contains "ab" at index 1, so it is kept. An
                // empty query matches every name, because indexOf("") is 0.
                String st = charSequence.toString().toLowerCase();
                // The size is read from the singleton on each pass, so the loop follows the list
                // as it is at that moment.
                for (int i = 0; i < DataPartners.getInstance().partners.size(); i++) {
                    CPartners o = DataPartners.getInstance().partners.get(i);
                    if(o.getPartnername().toLowerCase().indexOf(st.toString())>=0){
                        temp.add(o);
                    }
                }
                filterResults.count = temp.size();
                filterResults.values = temp;
                return filterResults;
            }
        };
    }

    List<CPartners> listfilter = null;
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
    /**
     * Caches the three labels so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView lbName,lbAddress,lbTelephone;
    }
    @Override
    public View getView(final int postion, View convertView, ViewGroup parent) {
        final CPartners o = listfilter.get(postion);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi1.inflate(R.layout.zapos_partner_cell, null);

            holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
            holder.lbAddress = (TextView) convertView.findViewById(R.id.lbAddress);
            holder.lbTelephone = (TextView) convertView.findViewById(R.id.lbTelephone);
            ZScreen.applyScreenSize(convertView);

            // The holder stored here as the tag is what the else branch reads back for recycled
            // rows.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.lbName.setText(o.getPartnername());
        holder.lbAddress.setText(o.getAddress());
        holder.lbTelephone.setText(o.getTelephone());

        return convertView;
    }
}
