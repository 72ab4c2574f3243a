/*
 * Supplies list rows for the menu groups held by MyMenus, showing only groups whose locked flag is
 * false. The constructor and refresh both build a new filtered list from the shared groups, and
 * refresh then tells the attached list to redraw. getView inflates a row only when no recycled
 * view is passed, and writes the group name into it.
 */
package obronor.com.zapos.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.MyMenus;
import obronor.com.restaurant.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdapterMenuGroups extends BaseAdapter {
    private Context context;

    public MyAdapterMenuGroups(Context context) {
        this.context = context;
        // The field initializer below runs before this constructor body, so its null assignment
        // does not overwrite the list built here.
        listfilter = new ArrayList<>();
        for (CMenuGroups c : MyMenus.getInstance().groups) {
            if (!c.locked) listfilter.add(c);
        }
    }

    List<CMenuGroups> listfilter = null;

    public void refresh() {
        // A group locked or unlocked after construction only appears or disappears once refresh
        // rebuilds this list.
        listfilter = new ArrayList<>();
        for (CMenuGroups c : MyMenus.getInstance().groups) {
            if (!c.locked) listfilter.add(c);
        }
        notifyDataSetChanged();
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
        // The row id is the position in the filtered list, so the same group can get a different
        // id after refresh.
        return position;
    }

    @Override
    public View getView(final int postion, View convertView, ViewGroup parent) {
        final CMenuGroups o = listfilter.get(postion);
        View vi = convertView;
        if (convertView == null) {
            LayoutInflater vi1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = vi1.inflate(R.layout.a1_zapos_item_menu_groups, null);
            ZScreen.applyScreenSize(vi);
        }
        // No holder is cached, so the name label is looked up again on every call, including for
        // recycled rows.
        TextView lbName = (TextView) vi.findViewById(R.id.lbName);
        lbName.setText(o.getGroupname());
        return vi;
    }
}
