/*
 * Lets the user pick which toppings a given menu item carries. It lists each menu group that has
 * topping items (typeid 1), with a switch per topping and a switch per group. setMenu stores the
 * target item, creates the adapter on the first call, rebuilds the lists from MyMenus and expands
 * every group. Each switch change calls addTopping or delTopping on the item straight away;
 * nothing here saves. With no item set, the topping rows hide their switches and every group
 * switch shows off.
 */
package obronor.com.zapos.products;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.MyMenus;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

import java.util.ArrayList;
import java.util.List;

public class MyChooseToppingForMenuView extends BaseMainView {
    MyChooseToppingForMenuNib view;
    CMenuItems menu=null;
    /**
     * Only the exit button is wired here; the list is set up by the first setMenu call.
     */
    public MyChooseToppingForMenuView(Activity context,ViewGroup screen) {
        super(context);
        view = new MyChooseToppingForMenuNib(context,screen);
        view.bExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
    }
    MyAdapterMenus mMyAdapterMenusFull=null;
    public void setMenu(CMenuItems Menu) {
        menu=Menu;
        // The adapter and child-click listener are created only on the first call; later calls
        // reuse them with the new item.
        if(mMyAdapterMenusFull==null){
            mMyAdapterMenusFull=new MyAdapterMenus(context);
            view.table.setAdapter(mMyAdapterMenusFull);
            view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int section, final int row, long l) {
                    CMenuItems rMenu = (CMenuItems) mMyAdapterMenusFull.getChild(section, row);
                    // The click is never consumed here; toppings change only through the row
                    // switches.
                    if(rMenu.menustatus.equals("OF"))return false;
                    return false;
                }
            });
        }
        // Rebuilds the groups before counting, so the expand loop sees the current data.
        mMyAdapterMenusFull.refresh();
        int groupCount = mMyAdapterMenusFull.getGroupCount();
        // Expands indexes 0 to count-1, e.g. with 3 topping groups it expands groups 0, 1 and 2.
        for(int i=1;i<=groupCount;i++){
            view.table.expandGroup(i-1);
        }
    }

    class MyAdapterMenus extends BaseExpandableListAdapter {
        private Context context;
        private List<CMenuGroups> groups;
        public MyAdapterMenus(Context context) {

            this.context = context;
            groups= new ArrayList<CMenuGroups>();
        }
        // Keeps only the groups that hold topping items (typeid 1), with just those items
        public void refresh(){
            // A group with items of typeid 0, 1 and 1 becomes a new group holding only the two
            // typeid-1 items. A group with none is left out. The new group gets its own items
            // list, so the group in MyMenus keeps all its items.
            groups= new ArrayList<CMenuGroups>();
            for(CMenuGroups gMenu:MyMenus.getInstance().groups){
                CMenuGroups rMGroup=null;
                for(CMenuItems menu:gMenu.menuitems){
                    if(menu.typeid==1){
                        if(rMGroup==null){
                            rMGroup=new CMenuGroups(context);
                            rMGroup.replaceBy(gMenu);
                            rMGroup.menuitems=new ArrayList<CMenuItems>();
                        }
                        rMGroup.menuitems.add(menu);
                    }
                }
                if(rMGroup!=null){
                    groups.add(rMGroup);
                }
            }
            notifyDataSetChanged();
        }
        @Override
        public Object getChild(int section, int row) {
            // Guards groups without an items list; getChildId then falls back to -1.
            if(groups.get(section).menuitems==null)return null;
            return groups.get(section).menuitems.get(row);
        }

        @Override
        public long getChildId(int section, int row) {
            CMenuItems rMenu = (CMenuItems)getChild(section, row);
            if(rMenu!=null){
                return rMenu.menuitemid;
            }else{
                return -1;
            }
        }

        @Override
        public View getChildView(int section, final int row, boolean isLastChild,
                                 View view, ViewGroup parent) {

            final CMenuItems obj = (CMenuItems) getChild(section, row);
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.a00_menu_printbar_cell, null);
                holder.lbName =  view.findViewById(R.id.lbName);
                holder.swOnOFF = view.findViewById(R.id.swOnOFF);
                view.setTag(holder);
                ZScreen.applyScreenSize(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Clearing the tag first means the listener left from the row's last binding finds
            // null during setChecked and does not add or remove a topping for a change the code
            // made itself.
            holder.swOnOFF.setTag(null);
            holder.lbName.setText(obj.getMenuname());
            if(menu!=null) {
                holder.swOnOFF.setChecked(menu.checkTopping(obj.menuitemid));
            }else{
                holder.swOnOFF.setVisibility(View.GONE);
            }
            // The tag is set only after the switch state is restored, so only user toggles reach
            // the listener below.
            holder.swOnOFF.setTag(obj);
            holder.swOnOFF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    CMenuItems rMenu = (CMenuItems) compoundButton.getTag();
                    if(rMenu!=null){
                        // Unchecking removes this topping's id from the item and checking adds it.
                        if(!b){
                            menu.delTopping(rMenu.menuitemid);
                        }else{
                            menu.addTopping(rMenu.menuitemid);
                        }
                    }
                }
            });
            return view;
        }

        @Override
        public int getChildrenCount(int section) {
            if(groups.get(section).menuitems==null)return 0;
            return groups.get(section).menuitems.size();
        }

        @Override
        public Object getGroup(int section) {
            return groups.get(section);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int section) {
            return section;
        }

        @Override
        public View getGroupView(int section, boolean isExpanded,
                                 View view, ViewGroup parent) {

            final CMenuGroups obj = (CMenuGroups) getGroup(section);
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.a00_menu_printbar_cell, null);
                holder.lbName =  view.findViewById(R.id.lbName);
                holder.swOnOFF = view.findViewById(R.id.swOnOFF);
                view.setTag(holder);
                // Gives group header rows a rounded grey background so they stand apart from
                // topping rows built from the same layout.
                ViewGroup v = (ViewGroup)holder.lbName.getParent();
                v.setBackgroundResource(R.drawable.za_rounded_corner_all_lgray);
                ZScreen.applyScreenSize(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.lbName.setText(obj.getGroupname());
            holder.swOnOFF.setTag(null);
            // The group switch is on only when an item is set and every topping in the group is
            // checked; with 2 of 3 checked it shows off.
            boolean allOn = menu!=null;
            if(allOn) {
                for(CMenuItems rMenu:obj.menuitems) {
                    if(!menu.checkTopping(rMenu.menuitemid)){
                        allOn=false;
                        break;
                    }
                }
            }
            holder.swOnOFF.setChecked(allOn);
            holder.swOnOFF.setTag(obj);
            holder.swOnOFF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    CMenuGroups rMenuGroups = (CMenuGroups) compoundButton.getTag();
                    // Toggling a group adds or removes every topping in it. The redraw then brings
                    // each topping switch in line with the item.
                    if(rMenuGroups!=null&&menu!=null){
                        if(b) {
                            for(CMenuItems rMenu:rMenuGroups.menuitems) {
                                menu.addTopping(rMenu.menuitemid);
                            }
                        }else{
                            for(CMenuItems rMenu:rMenuGroups.menuitems) {
                                menu.delTopping(rMenu.menuitemid);
                            }
                        }
                        notifyDataSetChanged();
                    }
                }
            });
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Ids stay stable while group ids are positions and child ids are menu item ids.
            return true;
        }

        @Override
        public boolean isChildSelectable(int section, int row) {
            return true;
        }

        class ViewHolder {
            TextView lbName;
            Switch swOnOFF;
        }
    }

    /**
     * Inflates the chooser layout hidden, sized to fill its parent and clickable so taps do not
     * reach views underneath. It stores it in the inherited mView and adds it to the screen.
     */
    class MyChooseToppingForMenuNib {
        public ViewGroup bExit;
        public ViewGroup vMain;
        public ExpandableListView table;

        public MyChooseToppingForMenuNib(Activity context, ViewGroup screen) {
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.zapos_layout_choose_topping_menu_nib, null);
            mView.setVisibility(View.GONE);

            bExit = (ViewGroup) mView.findViewById(R.id.bExit);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            table = (ExpandableListView) mView.findViewById(R.id.table);
            RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(pr);
            mView.setClickable(true);

            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
}
