/*
 * Binds the shared sale list from DataSales to list rows and supports case-insensitive substring
 * search by sale name. The adapter starts on the shared list itself. A data-changed listener
 * registered in the constructor calls refresh, which re-points the adapter at the full list and
 * redraws. getFilter's Filter scans the shared list in performFiltering and installs the matches
 * in publishResults, so a data change drops any active search result.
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
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.DataSales;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapterSales extends BaseAdapter implements Filterable {
    Context context;
    public MyAdapterSales(Context context) {
        this.context = context;
        // This assignment keeps a reference to the singleton's list rather than a separate list.
        listfilter = DataSales.getInstance().sales;
        // The listener is created with this adapter as its argument. This file has no method that
        // removes the listener.
        DataSales.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object value) {
                super.OnDataChanged(value);
                refresh();
            }
        });
    }
    public void refresh() {
        // Any filtered subset is replaced by the full shared list here.
        listfilter = DataSales.getInstance().sales;
        notifyDataSetChanged();
    }
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swaps in the matched ArrayList and redraws. The next refresh undoes this.
                listfilter = (List<CSales>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<CSales> temp = new ArrayList<CSales>();
                // Query "sum" matches the sale name "Summer Deal", because "summer deal" contains
                // "sum" at index 0. An empty query keeps every sale, since indexOf("") is 0.
                String st = charSequence.toString().toLowerCase();
                for (int i = 0; i < DataSales.getInstance().sales.size(); i++) {
                    CSales o = DataSales.getInstance().sales.get(i);
                    if(o.getSalename().toLowerCase().indexOf(st.toString())>=0){
                        temp.add(o);
                    }
                }
                filterResults.count = temp.size();
                filterResults.values = temp;
                return filterResults;
            }
        };
    }

    List<CSales> listfilter = null;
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
     * Holds the four labels of the full sale cell so recycled rows reuse them.
     */
    static class ViewHolder {
        TextView lbName,lbToTime,lbToDate,lbNote;
    }
    @Override
    public View getView(final int postion, View convertView, ViewGroup parent) {
        final CSales o = listfilter.get(postion);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi1.inflate(R.layout.my_sale_full_cell, null);

            holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
            holder.lbToTime = (TextView) convertView.findViewById(R.id.lbToTime);
            holder.lbToDate = (TextView) convertView.findViewById(R.id.lbToDate);
            holder.lbNote = (TextView) convertView.findViewById(R.id.lbNote);
            ZScreen.applyScreenSize(convertView);

            // The tag set here is read back by the else branch when the list passes a recycled
            // view.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.lbName.setText(o.getSalename());
        // Time and date come from getHHMMTo and getDDMMYYYYTo. The note label shows getMode, which
        // needs the context, presumably to look up text.
        holder.lbToTime.setText(o.getHHMMTo());
        holder.lbToDate.setText(o.getDDMMYYYYTo());
        holder.lbNote.setText(o.getMode(context));

        return convertView;
    }
}
