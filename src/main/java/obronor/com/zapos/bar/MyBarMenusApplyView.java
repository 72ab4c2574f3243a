/*
 * Shows a screen for choosing which menu items are marked for the bar, with a list of menu groups
 * beside a list of the matching items. The constructor inflates the layout and wires the close,
 * all-groups and check-all controls. onReloadData then builds the item adapter once and registers
 * for data changes on the shared MyMenus instance, and each change creates the group list if
 * needed and refreshes the items. The selected group lives in the outer group field, where null
 * means every group, and both group clicks and the check-all box use it. Each row lets the user
 * tick an item for the bar and switch its status between ready and locked.
 */
package obronor.com.zapos.bar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.DB.MyAdapterMenuGroups;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

import java.util.ArrayList;
import java.util.List;

public class MyBarMenusApplyView extends BaseMainView {
    /**
     * Holds the inflated layout and its child views; it is created in the constructor and used by
     * every handler below.
     */
    MyBarMenusApplyNib view;
    MyAdapter pMyAdapter;
    /**
     * Selected menu group, or null to show and act on all groups. Group clicks and the all-groups
     * row set it, and the check-all box and the data-changed handler read it.
     */
    CMenuGroups group=null;
    /**
     * Created on the first data-changed event, not in the constructor.
     */
    MyAdapterMenuGroups mMyAdapterMenuGroups;
    public MyBarMenusApplyView(Activity _context, ViewGroup  _screen) {
        super(_context);
        view=new MyBarMenusApplyNib(_context,_screen);

        view.bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });

        view.vGroupALL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group=null;
                // Clearing the group makes setData point the list back at the full menu list.
                if(pMyAdapter!=null) pMyAdapter.setData(MyMenus.getInstance(),group);
            }
        });

        view.chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Applies the box state to every item in the selected group, or to every item when
                // no group is selected. For example, with group 3 selected only items whose
                // menugroupid is 3 change. The rows are redrawn afterwards so their check boxes
                // match.
                if(isChecked){
                    for (CMenuItems m:MyMenus.getInstance().menus){
                        if(group==null||m.menugroupid==group.menugroupid) {
                            m.checkMenuBar(_context);
                        }
                    }
                }
                else{
                    for (CMenuItems m:MyMenus.getInstance().menus){
                        if(group==null||m.menugroupid==group.menugroupid) {
                            m.unCheckMenuBar(_context);
                        }
                    }
                }
                pMyAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Holds the views of the screen layout. The root starts hidden, fills its parent and is made
     * clickable so it takes touches itself rather than passing them to views beneath. It is then
     * added to the given screen and scaled by ZScreen.
     */
    class MyBarMenusApplyNib {
        public ViewGroup  vScreen;
        public ViewGroup  vMain;
        public TextView lbCaptionText;
        public TextView lbCountAll;
        public ViewGroup  bClose;
        public ViewGroup vGroupALL;
        public ListView tableGroup;
        public ListView table;
        public CheckBox chkAll;

        public MyBarMenusApplyNib(Activity context, ViewGroup MainScreen) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup)layoutInflater.inflate(R.layout.zapos_bar_setting, null);
            mView.setVisibility(View.GONE);

            vScreen = (ViewGroup) mView.findViewById(R.id.vScreen);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbCountAll = (TextView) mView.findViewById(R.id.lbCountAll);
            bClose = (ViewGroup) mView.findViewById(R.id.bClose);
            vGroupALL = (ViewGroup) mView.findViewById(R.id.vGroupALL);
            tableGroup = (ListView) mView.findViewById(R.id.tableGroup);
            table = (ListView) mView.findViewById(R.id.table);
            chkAll = (CheckBox) mView.findViewById(R.id.chkAll);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            mView.setClickable(true);
            MainScreen.addView(mView);
            ZScreen.applyScreenSize(mView);

        }
    };

    @Override
    public void onReloadData() {
        // The adapter and listeners are set up only on the first call; later calls just redraw the
        // rows.
        if(pMyAdapter==null){
            pMyAdapter=new MyAdapter(context, MyMenus.getInstance(),null);
            // On each data change from MyMenus, the item list is rebuilt for the current group, so
            // a group chosen before a reload stays selected after it.
            MyMenus.getInstance().setEvent(context, new MyEvents(this) {
                @Override
                public void OnDataChanged(Object data) {
                    super.OnDataChanged(data);
                    if(mMyAdapterMenuGroups==null){
                        mMyAdapterMenuGroups=new MyAdapterMenuGroups(context);
                        view.tableGroup.setAdapter(mMyAdapterMenuGroups);
                        view.tableGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Stores the clicked group in the outer field so the check-all box
                                // later acts on the same group.
                                group=(CMenuGroups)mMyAdapterMenuGroups.getItem(position);
                                if(pMyAdapter!=null) pMyAdapter.setData(MyMenus.getInstance(),group);
                            }
                        });
                    }

        pMyAdapter.setData(MyMenus.getInstance(),group);
                    // Shows the total from getCountAll in parentheses, for example "(42)".
                    view.lbCountAll.setText("("+MyMenus.getInstance().getCountAll()+")");
                }
            });
            view.table.setAdapter(pMyAdapter);
            view.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                    CMenuItems m = (CMenuItems) pMyAdapter.getItem(postion);
                    pMyAdapter.notifyDataSetChanged();
                }
            });
        }
        else{
            pMyAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Backs the item list with listfilter, which holds the full menu list of MyMenus, the items of
     * one group, or the result of a text filter. Its group field is separate from the outer view's
     * group.
     */
    class MyAdapter extends BaseAdapter implements Filterable {
        MyMenus data=null;
        List<CMenuItems> listfilter=null;
        CMenuGroups group=null;
        Context  _context = null;




        public MyAdapter(Context context,MyMenus data,CMenuGroups g_select) {
            this._context = context;
            this.data = data;
            group=g_select;
            listfilter =data.menus;
        }

        /**
         * With no group, listfilter is the menus list itself rather than a copy, so changes to
         * that list show up in the rows. With a group, a new list is built by matching
         * menugroupid. For example, items in groups 1, 3 and 3 with group 3 selected give two
         * rows.
         */
        public void setData(MyMenus data,CMenuGroups g_select){
            this.data = data;
            group=g_select;
            if(g_select==null){
                listfilter =data.menus;
            }
            else{
                listfilter=new ArrayList<>();
                for (CMenuItems m:data.menus){
                    if(m.menugroupid==g_select.menugroupid){
                        listfilter.add(m);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            // Text search always runs over all menus, not only the selected group. The constraint
            // is lowercased before each item's indexOfText test. The result replaces listfilter
            // until setData runs again.
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    listfilter = (List<CMenuItems>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<CMenuItems> FilteredArrList = new ArrayList<CMenuItems>();
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < data.menus.size(); i++) {
                        CMenuItems s = data.menus.get(i);
                        if(s.indexOfText(constraint.toString())){
                            FilteredArrList.add(s);
                        }
                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                    return results;
                }
            };
        }

        @Override
        public int getCount() {
            return listfilter.size();
        }

        @Override
        public Object getItem(int i) {
            return listfilter.get(i);
        }

        /**
         * Uses the position as the id, so an item's id changes when the list is filtered or
         * regrouped.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CMenuItems data = listfilter.get(position);
            View vi = convertView;
            ViewHolder holder;
            // A row is inflated only when there is no view to recycle; a recycled row brings its
            // holder through its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = mInflater.inflate(R.layout.a1_zapos_item_menu_check_bar, null);
                holder.photo = (ImageView) vi.findViewById(R.id.photo);
                holder.icon = (ImageView) vi.findViewById(R.id.icon);
                holder.check =  vi.findViewById(R.id.bCheck);
                holder.txtID =  vi.findViewById(R.id.txtID);
                holder.lbName =  vi.findViewById(R.id.lbName);
                holder.onoff = vi.findViewById(R.id.swOnOFF);

                ZScreen.applyScreenSize(vi);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            // Errors while binding text and states are swallowed, so the row is still returned.
            try {
                holder.lbName.setText(data.getMenuname());
                holder.txtID.setText(data.getMenuitemno()+"");

                // Clearing the tags first makes the listeners left over from the row's previous
                // item read null and do nothing while the check box and switch are set in code
                // below. Without this, setting them would mark the previous item for the bar or
                // save its status.
                holder.check.setTag(null);
                holder.onoff.setTag(null);

                // A status of "OF" means locked: the switch is off, the locked text shows in red
                // and a lock icon appears. Any other status shows as ready.
                holder.onoff.setChecked(!data.menustatus.equals("OF"));
                holder.check.setChecked(data.getCheckMenuBar(_context));
                holder.onoff.setText(_context.getResources().getString(data.menustatus.equals("OF") ? R.string.zapos_locked : R.string.zapos_ready));
                holder.onoff.setTextColor(_context.getResources().getColor(data.menustatus.equals("OF") ? R.color.red : R.color.ZA_TEXT_COLOR_C1));
                holder.icon.setImageResource(data.menustatus.equals("OF") ? R.drawable.za_icon_lock : R.drawable.za_icon_ok);

                // Tags are set only after the states above, so only changes from here on reach an
                // item.
                holder.check.setTag(data);
                holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CMenuItems it= (CMenuItems)buttonView.getTag();
                        if(it!=null) {
                            if (isChecked) {
                                it.checkMenuBar(_context);
                            } else {
                                it.unCheckMenuBar(_context);
                            }
                        }
                    }
                });
                holder.onoff.setTag(data);
                holder.onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CMenuItems it= (CMenuItems)buttonView.getTag();
                        if(it!=null){
                            // The status follows the switch: on saves "ON" and off saves "OF". Once it is
                            // saved, the rows are redrawn so the text, color and icon follow the
                            // new status.
                            it.updateMenuStatus(_context,isChecked?"ON":"OF", new MyEvents(){
                                @Override
                                public void OnSaved(Object data) {
                                    super.OnSaved(data);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
            }



            // Photo loading has its own try, so it still runs when the binding above throws.
            try {
                data.loadPhoto(holder.photo);
            } catch (Exception e) {
            }
            return vi;
        }

        /**
         * Caches a row's child views so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            ImageView photo;
            ImageView icon;
            CheckBox check;
            TextView  txtID;
            TextView  lbName;
            Switch onoff;
        }
    }
}
