/*
 * Pops up an anchored white panel holding an expandable list of menu groups and their items. Each
 * item row has a switch that reflects the item's menustatus. The adapter is loaded once with no
 * category, which selects the full group list held by MyMenus, and then every group is expanded.
 * Like the other popups, a static reference dismisses any earlier instance still showing, and
 * releasing a touch on the backdrop closes the dialog. An ads view is added to the layout's ad
 * area.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.printer.PrinterBar;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseBarMenus extends Dialog implements android.view.View.OnClickListener {

    /**
     * Gives a view an explicit size and places it through its left and top margins. The float
     * arguments are truncated by the int casts.
     */
    public void setViewRect(View view, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        view.setLayoutParams(params);
    }

    /**
     * Points at the newest dialog. Constructing another one dismisses this one first if it is
     * still showing.
     */
    static DialogChooseBarMenus active = null;


    PrinterBar printer = null;

    public DialogChooseBarMenus(Context _context, PrinterBar printer, Point beginPoint,
                                int width, int itemheight) {
        super(_context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        if (active != null && active.isShowing()) {
            active.dismiss();
        }
        active = this;
        this.printer = printer;
        ViewGroup vMain = (ViewGroup) this.findViewById(R.id.vScreen);
        vMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        double h = ZScreen.getStatusBarHeight(_context);

        RoundedCornerLayout vInfo = new RoundedCornerLayout(_context);
        vInfo.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 320));
        vMain.addView(vInfo);
        // Here itemheight is the height of the whole panel, not of one row. The expandable list
        // scrolls inside that single box.
        setViewRect(vInfo, beginPoint.x, beginPoint.y - (int) h, width + 2, itemheight);

        RelativeLayout vTitle = new RelativeLayout(_context);
        vTitle.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 320));
        vTitle.setBackgroundColor(Color.WHITE);
        vInfo.addView(vTitle);
        setViewRect(vTitle, 0, 0, width, itemheight);

        // The list fills vTitle, so its visible area is width by itemheight.
        ExpandableListView listView = new ExpandableListView(_context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        vTitle.addView(listView);

        final MyAdapterMenus mMyAdapterMenusFull = new MyAdapterMenus(_context);
        listView.setAdapter(mMyAdapterMenusFull);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final CMenuItems item = (CMenuItems) mMyAdapterMenusFull.getChild(groupPosition, childPosition);
                if (item.menustatus.equals("OF")) return false;
                return false;
            }
        });
        // Passing null makes setData take the full group list from MyMenus instead of one
        // category's groups.
        mMyAdapterMenusFull.setData(null);
        int groupCount = mMyAdapterMenusFull.getGroupCount();
        // Indexes 0 to groupCount - 1 are expanded, so every item is visible when the dialog
        // opens. With no groups the loop does not run.
        for (int i = 1; i <= groupCount; i++)
            listView.expandGroup(i - 1);
        Animation animation = AnimationUtils.loadAnimation(_context, R.anim.fade_in);
        vTitle.setAnimation(animation);
        ViewGroup vAds = (ViewGroup) this.findViewById(R.id.adViewArea);
        Until.addAdsView(_context, vAds);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }



    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * groups is never null once construction or setData has finished. It starts as an empty list
     * and falls back to one whenever a source yields null.
     */
    class MyAdapterMenus extends BaseExpandableListAdapter {
        private Context context;
        private List<CMenuGroups> groups;

        public MyAdapterMenus(Context context) {
            this.context = context;
            groups = new ArrayList<>();
        }

        public void setData(CCategories cat) {
            // A null category or a category id of -1 selects all groups. Any other category uses
            // its own groups, or an empty list when it has none.
            if (cat == null || cat.getCategoriesid() == -1) {
                groups = MyMenus.getInstance().groups;
            } else {
                if (cat.groups != null) groups = cat.groups;
                else groups = new ArrayList<>();
            }
            if (groups == null) groups = new ArrayList<>();
            // Telling the list that the data changed makes it re-query the group and child counts.
            this.notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Groups without menuitems yield null here. getChildrenCount reports 0 for such
            // groups, so the list does not request their children.
            if (groups.get(groupPosition).menuitems == null) return null;
            return groups.get(groupPosition).menuitems.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is the item's menuitemid, or -1 when getChild finds no item.
            CMenuItems ord = (CMenuItems) getChild(groupPosition, childPosition);

            if (ord != null) {
                return ord.menuitemid;
            }
            return -1;
        }

        /**
         * Caches the label and switch of an inflated row so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView lbName;
            Switch swOnOFF;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final CMenuItems item = (CMenuItems) getChild(groupPosition, childPosition);

            ViewHolder _vh;
            // Only a newly inflated row is scaled by applyScreenSize. Recycled rows get their
            // holder back from the tag and are not scaled again.
            if (convertView == null) {
                _vh = new ViewHolder();
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.a00_menu_printbar_cell, null);
                _vh.lbName = (TextView) convertView.findViewById(R.id.lbName);
                _vh.swOnOFF = (Switch)convertView.findViewById(R.id.swOnOFF);
                convertView.setTag(_vh);
                ZScreen.applyScreenSize(convertView);
            } else {
                _vh = (ViewHolder) convertView.getTag();
            }
            // A recycled switch still carries the listener from its previous item. Clearing the
            // tag first means that if setChecked fires that old listener, it reads null instead of
            // the other item.
            _vh.swOnOFF.setTag(null);
            _vh.lbName.setText(item.getMenuname());
            // Only the exact status "OF" shows as off; any other value shows as on. menustatus
            // must be non-null here, because equals is called on it.
            _vh.swOnOFF.setChecked(!item.menustatus.equals("OF"));
            _vh.swOnOFF.setTag(item);
            _vh.swOnOFF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CMenuItems tag = (CMenuItems) buttonView.getTag();
                }
            });
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Child ids come from menuitemid and group ids are plain positions.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groups.get(groupPosition).menuitems == null) return 0;
            return groups.get(groupPosition).menuitems.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // A group's id is just its position, so ids shift if the order of groups changes.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition,
                                 boolean isExpanded, View convertView, ViewGroup parent) {
            CMenuGroups ord = (CMenuGroups) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Group rows keep no holder, so lbName is looked up again on every bind, including
                // for recycled views.
                convertView = infalInflater.inflate(R.layout.a1_zapos_item_menu_groups, null);
                ZScreen.applyScreenSize(convertView);
            }
            TextView lbName = (TextView) convertView.findViewById(R.id.lbName);

            lbName.setText(ord.getGroupname());

            return convertView;
        }
    }


}
