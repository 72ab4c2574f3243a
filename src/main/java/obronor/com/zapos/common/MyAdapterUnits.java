/*
 * Binds the shared unit list from DataUnits to single-label list rows, with no search support. The
 * constructor points the adapter at the singleton's list and registers a data-changed listener.
 * That listener calls refresh, which re-reads the list and redraws. getView reuses recycled rows
 * through a ViewHolder and shows each unit's name.
 */
package obronor.com.zapos.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CUnits;
import obronor.com.DBAsync.DataUnits;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import java.util.List;

public class MyAdapterUnits extends BaseAdapter{
    Context context;
    public MyAdapterUnits(Context context) {
        this.context = context;
        // The reference is taken without a null check, so getCount relies on the singleton already
        // holding a list.
        listfilter = DataUnits.getInstance().units;
        // Every data-change event re-points the adapter at the current shared list, in case the
        // singleton replaced it.
        DataUnits.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object value) {
                super.OnDataChanged(value);
                refresh();
            }
        });
    }
    public void refresh() {
        listfilter = DataUnits.getInstance().units;
        notifyDataSetChanged();
    }

    List<CUnits> listfilter = null;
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
        // The id is the position in the list, not an id field of the unit.
        return i;
    }
    static class ViewHolder {
        TextView lbName;
    }
    @Override
    public View getView(final int postion, View convertView, ViewGroup parent) {
        final CUnits o = listfilter.get(postion);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi1.inflate(R.layout.my_text_cell, null);
            holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
            ZScreen.applyScreenSize(convertView);
            // The holder attached as the tag here is what lets recycled rows skip findViewById.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.lbName.setText(o.getUnitname());
        return convertView;
    }
}
