/*
 * Shows every menu group with its menu items in an expandable list, each row with a switch that
 * assigns or removes that menu item on the current PrinterBar. The constructor inflates the hidden
 * screen, adds it to the given parent and attaches the adapter; setPrinter then sets the
 * PrinterBar and subscribes to MyMenus data changes. On each change the adapter reloads the groups
 * from MyMenus and every group is expanded. Child switches show printerBar.checkMenu for their
 * item, and flipping a group switch adds or removes every item of that group and redraws the list.
 */
package obronor.com.tools.printer;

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
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

import java.util.ArrayList;
import java.util.List;

public class MyChooseMenuForPrinterBarView extends BaseMainView {
    MyChooseMenuForPrinterBarNib view;
    /**
     * Stays null until setPrinter; while null, child switches are hidden and every switch listener
     * returns without doing anything.
     */
    PrinterBar printerBar =null;
    MyAdapterMenus mMyAdapterMenusFull =null;
    public MyChooseMenuForPrinterBarView(Activity context, ViewGroup screen) {
        super(context);
        view = new MyChooseMenuForPrinterBarNib(context,screen);


        // The exit area only calls setUnFocusExt from BaseMainView; no data is saved here, since
        // each switch change goes straight to the PrinterBar.
        view.bExit.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { setUnFocusExt();}});

        mMyAdapterMenusFull = new  MyAdapterMenus(context);
        view.table.setAdapter( mMyAdapterMenusFull);
        view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CMenuItems p = (CMenuItems)mMyAdapterMenusFull.getChild(groupPosition,childPosition);
                p.menustatus.equals("");
                return false;
            }
        });

    }

    /**
     * Nothing is loaded at this point; the list fills only when MyMenus raises OnDataChanged for
     * the registered event.
     */
    public void setPrinter(PrinterBar xPrinterBar){
        printerBar =xPrinterBar;
        if (mMyAdapterMenusFull!=null){
            MyMenus.getInstance().setEvent(context,new MyEvents(this){
                @Override
                public void OnDataChanged(Object data){
                    super.OnDataChanged(data);
                    // Null makes setData fall back to the shared MyMenus groups rather than one
                    // category.
                    mMyAdapterMenusFull.setData(null);
                    //then expand all groups
                    int screenID=-1;
                    int otg= mMyAdapterMenusFull.getGroupCount();
                    // Runs the 0-based group positions, e.g. three groups expand positions 0, 1
                    // and 2.
                    for(int xi=1; xi<=otg; xi++){
                        screenID=xi-1;
                        view.table.expandGroup(screenID);

                    }

                }
            });
        }
    }

    /**
     * Holds the inflated screen and the views looked up in it; the root starts as GONE, so it is
     * not seen until shown elsewhere.
     */
    class MyChooseMenuForPrinterBarNib {
        public ViewGroup vMain;
        public ExpandableListView table;
        public ViewGroup bExit;

        public MyChooseMenuForPrinterBarNib(Activity context, ViewGroup screen){

            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) vi.inflate(R.layout.a00_layout_choose_menu_printbar_nib, null);
            mView.setVisibility(View.GONE);

            bExit =(ViewGroup) mView.findViewById(R.id.bExit);
            vMain =(ViewGroup) mView.findViewById(R.id.vMain);
            table =(ExpandableListView) mView.findViewById(R.id.table);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);


            mView.setLayoutParams(params);
            mView.setClickable(true);
            // The inflated root is added to the given screen at construction, so each new instance
            // adds another copy of this layout.
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }

    }

    /**
     * Groups are CMenuGroups and children are their CMenuItems; a group whose menuitems list is
     * null shows no children.
     */
    class MyAdapterMenus extends BaseExpandableListAdapter {
        private List<CMenuGroups> groups= new ArrayList<CMenuGroups>();
        private Context context=null;
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            CMenuItems obj =  (CMenuItems)getChild(groupPosition,childPosition);
            if (!(obj==null))
                return obj.menuitemid;
            else return -1;
        }
        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        public MyAdapterMenus(Context context) {
            this.context=context;
            groups =new ArrayList<CMenuGroups>();
        }
        /**
         * A category with a real id (not -1) shows only its own groups, or none if it has no list;
         * null or id -1 shows all MyMenus groups, and a null result becomes an empty list so the
         * count methods never see null.
         */
        public void setData(CCategories obj){
            if (obj!=null && !(obj.getCategoriesid()==-1)) {
                if (obj.groups != null) groups = obj.groups;
                else groups = new ArrayList<CMenuGroups>();
            } else groups=MyMenus.getInstance().groups;

            if (this.groups==null) groups = new ArrayList<CMenuGroups>();
            notifyDataSetChanged();
        }

        public Object getChild(int groupPosition, int childPosition) {
            if (groups.get(groupPosition).menuitems==null) return null;
            return groups.get(groupPosition).menuitems.get(childPosition);
        }
        public int getChildrenCount(int groupPosition) {
            if (groups.get(groupPosition).menuitems==null) return 0;
            return groups.get(groupPosition).menuitems.size();
        }
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }
        public int getGroupCount() {
            return groups.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Rows are recycled: the ViewHolder is stored in the view's tag on first inflation and
         * reused so the lookups are not repeated.
         */
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            CMenuItems actionStringChild = (CMenuItems)getChild(groupPosition,childPosition);

            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.a00_menu_printbar_cell, null);

                holder.lbName = (TextView)convertView.findViewById(R.id.lbName);
                holder.swOnOFF = (Switch) convertView.findViewById(R.id.swOnOFF);
                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //clear the tag so the previous listener ignores the state change below
            holder.swOnOFF.setTag(null);


            holder.lbName.setText(actionStringChild.getMenuname());
            if (printerBar !=null) {
                // The switch state always comes from the PrinterBar, so a redraw after a group
                // toggle shows each item's new state.
                boolean svalue = printerBar.checkMenu(actionStringChild.menuitemid);
                holder.swOnOFF.setChecked(svalue);

            } else  holder.swOnOFF.setVisibility(View.GONE);

            // Set only after setChecked, so the recycled row's old listener saw a null tag and did
            // not add or remove anything for the new item.
            holder.swOnOFF.setTag(actionStringChild);
            holder.swOnOFF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CMenuItems v = (CMenuItems) buttonView.getTag();
                    // Checking passes -1 as the second argument to addMenuID; unchecking removes
                    // the id.
                    if (v==null ||  printerBar==null) return;
                    if (isChecked)
                        printerBar.addMenuID(v.menuitemid,-1);
                    else  printerBar.delMenuID(v.menuitemid);

                }
            });

            return convertView;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // Group rows reuse the child cell layout, and their switch is never set from the
            // PrinterBar, so it keeps whatever state the user last gave it.
            final CMenuGroups actionStringChild = (CMenuGroups)getGroup(groupPosition);

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.a00_menu_printbar_cell, null);

                holder.lbName = (TextView)convertView.findViewById(R.id.lbName);
                holder.swOnOFF = (Switch) convertView.findViewById(R.id.swOnOFF);

                convertView.setTag(holder);
               ((ViewGroup)holder.lbName.getParent()).setBackgroundResource(R.drawable.za_rounded_corner_all_lgray);
               ZScreen.applyScreenSize(convertView);


            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.lbName.setText(actionStringChild.getGroupname());

            holder.swOnOFF.setTag(actionStringChild);
            holder.swOnOFF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CMenuGroups v = (CMenuGroups) buttonView.getTag();
                    // A group with no items list, or no PrinterBar, does nothing when toggled.
                    if (v==null  ||  printerBar==null || v.menuitems==null) return;
                    if (isChecked) {
                        //select whole group
                        for (CMenuItems item : v.menuitems) {
                            printerBar.addMenuID(item.menuitemid,-1);
                        }

                    } else {
                        for (CMenuItems item : v.menuitems) {
                            printerBar.delMenuID(item.menuitemid);
                        }

                    }
                    // Redraws the visible child rows so their switches show the states just
                    // written to the PrinterBar.
                    notifyDataSetChanged();

                }
            });

            return convertView;
        }

        /**
         * Caches the name label and switch of one cell, kept in the cell's tag.
         */
        class ViewHolder {
            TextView lbName ;
            Switch swOnOFF;
        }

    }
}
