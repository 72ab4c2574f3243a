/*
 * Runs a bar screen that lists order items still waiting to be made (barapply "NA" or "IN") next
 * to items already handled ("ON" or "OF"), with a left pane that shows either waiting items
 * grouped by menu item or the open orders. MyBarView builds its widgets through MyBarNib, wires
 * the buttons, the tab bars and the search box, and onReloadData subscribes to MyOrders and calls
 * bindWaiting and bindFinsh. Those two calls lazily create the adapters and rebuild them from
 * MyOrders.getInstance().orders. The shared fields barGroupItem and barOrderItem hold the current
 * left-pane selection, and each adapter's refresh reads them to narrow its list. A two-second
 * handler loop redraws elapsed times, and row gestures or buttons cancel, apply or print items
 * through MyOrders and a lazily created MyToPrintBarView.
 */
package obronor.com.zapos.bar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.DataParts;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.tools.dialog_messagebox;
import obronor.com.tools.printer.MyToPrintBarView;
import obronor.com.tools.printer.PrinterBar;
import obronor.com.view.BaseMainView;
import obronor.com.zapos.common.MyTopBarView;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The constructor must run before onReloadData, because it creates view, both tab bars and the
 * sound player that the bind methods use directly without null checks.
 */
public class MyBarView extends BaseMainView {
    /**
     * Holds every widget reference; MyBarNib's constructor also sets the inherited mView, so
     * nothing that reads mView may run before it.
     */
    MyBarNib			view;
    /**
     * The right tab bar; its taps change the status filter of pMyAdapterFinish.
     */
    MyTopBarView     mMyTopBarView;
    /**
     * The left tab bar; bindWaiting reads its getIndex to decide between the grouped view (0) and
     * the orders view (1).
     */
    MyTopBarView     mMyTopBarViewLeft;
    /**
     * Toggled by bSoundOnOf; bindWaiting checks it before playing the new-item sound.
     */
    boolean                 isSound = true;
    /**
     * MediaPlayer.create returns null when it cannot build a player, which is why the only start
     * call sits in a try/catch.
     */
    MediaPlayer sound;

    public MyBarView(Activity context, ViewGroup v) {
        super(context);

        // Inflates the layout, adds it hidden to v and sets mView, so this line has to come before
        // any use of view's fields or of mView below.
        view = new MyBarNib(context, v);

        sound = MediaPlayer.create(context, R.raw.sound);

        // Starts a server sync on MyOrders and then rebinds at once from whatever MyOrders holds
        // at that moment; later changes reach the lists through the OnDataChanged event registered
        // in onReloadData.
        view.bRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyOrders.getInstance().startSynFromServer();
                onReloadData();
            }
        });
        view.bSoundOnOf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the flag and swaps the icon; a sound that is already playing is not
                // stopped.
                isSound = !isSound;
                if (isSound) view.iSound.setImageResource(R.drawable.za_icon_speaker_on);
                else view.iSound.setImageResource(R.drawable.za_icon_speaker_of);
            }
        });

        // Clears the print view's queue only when that view already exists, then queues every item
        // currently in the waiting adapter's list. An active search, group or order selection
        // therefore limits what gets queued.
        view.bPrinAllNA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pMyAdapterWaitting != null) {
                    if (myMyToPrintBarView != null) myMyToPrintBarView.clearAll();
                    for(COrdersMenuItems m : pMyAdapterWaitting.list) {
                        addMenuToPrints(m);
                    }
                }
            }
        });
        // On the first tap this creates the settings view under mView's parent and focuses it with
        // true; later taps toggle its focus, passing false when refocusing.
        view.bSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pMyBarMenusApplyView == null) {
                    pMyBarMenusApplyView = new MyBarMenusApplyView(context, (ViewGroup) mView.getParent());
                    pMyBarMenusApplyView.setFocusExt(MyBarView.this, true);
                }
                else if (pMyBarMenusApplyView.isFocus()) {
                    pMyBarMenusApplyView.setUnFocusExt();
                }
                else {
                    pMyBarMenusApplyView.setFocusExt(MyBarView.this, false);
                }
            }
        });

        view.tfSearchNaText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box rebuilds the waiting list through refresh, so clearing it drops the
                // last search.
                if (s.toString().equals("") && pMyAdapterWaitting != null)
                    pMyAdapterWaitting.refresh();
                else if (pMyAdapterWaitting != null)
                    pMyAdapterWaitting.getFilter().filter(s.toString());
            }
        });

        // The tapped key is parsed as an int, so a non-numeric key throws here. Cases 0, 1 and 2
        // set the finish filter to "ALL", "ON" and "OF"; any other value does nothing.
        mMyTopBarView = new MyTopBarView(context, new MyEvents() {
            @Override
            public void OnTap(Object sender, String key) {
                super.OnTap(sender, key);
                switch (Integer.parseInt(key)) {
                    case 0:
                        if (pMyAdapterFinish != null)
                            pMyAdapterFinish.setStatus("ALL");
                        break;
                    case 1:
                        if (pMyAdapterFinish != null)
                            pMyAdapterFinish.setStatus("ON");
                        break;
                    case 2:
                        if (pMyAdapterFinish != null)
                            pMyAdapterFinish.setStatus("OF");
                        break;
                }
            }


        });
        // Registers the three status tabs, and setFocus(0) starts the bar on the first one, which
        // matches the adapter's default status "ALL".
        mMyTopBarView.addPage(view.tabALL, R.drawable.za_rounded_corner_top_left_focus);
        mMyTopBarView.addPage(view.tabON, R.drawable.za_rounded_corner_none_focus);
        mMyTopBarView.addPage(view.tabOF, R.drawable.za_rounded_corner_top_right_focus);
        mMyTopBarView.setFocus(0);

        // Both left tabs clear the order selection and rebind. bindWaiting then reads the new
        // index and also clears barGroupItem, so switching tabs always shows the waiting list
        // unfiltered.
        mMyTopBarViewLeft = new MyTopBarView(context, new MyEvents() {
            @Override
            public void OnTap(Object sender, String key) {
                super.OnTap(sender, key);
                switch (Integer.parseInt(key)) {
                    case 0:
                        barOrderItem = null;
                        bindWaiting();
                        break;
                    case 1:
                        barOrderItem = null;
                        bindWaiting();
                        break;
                }
            }
        });
        mMyTopBarViewLeft.addPage(view.tabGenaral, R.drawable.za_rounded_corner_top_left_focus);
        mMyTopBarViewLeft.addPage(view.tabDetails, R.drawable.za_rounded_corner_top_right_focus);
        mMyTopBarViewLeft.setFocus(0);
    }

    /**
     * Registers an event with MyOrders so each data change rebinds both lists, binds once
     * immediately, and restarts the elapsed-time loop.
     */
    @Override
    public void onReloadData() {
        MyOrders.getInstance().setEvent(context, new MyEvents(this){
            @Override
            public void OnDataChanged(Object r) {
                super.OnDataChanged(r);
                bindWaiting();
                bindFinsh();
            }
        });
        bindWaiting();
        bindFinsh();
        // Removing the pending callback first keeps repeated reloads from stacking several
        // two-second loops on the same handler.
        hTime.removeCallbacks(time);
        hTime.postDelayed(time, 2000);
    }

    /**
     * The adapters are created on the first bind and reused afterwards, and their refresh methods
     * replace the lists they hold.
     */
    MyAdapterWaitting pMyAdapterWaitting            = null;
    MyAdapterFinish pMyAdapterFinish                = null;
    MyAdapterGroup pMyAdapterGroup                  = null;
    MyAdapterOrders pMyAdapterOrders                = null;
    /**
     * Created on demand inside view.vContent by addMenuToPrints or doPrint, and shared by both so
     * queued and direct prints use one view.
     */
    MyToPrintBarView myMyToPrintBarView             = null;
    /**
     * Created on the first tap of bSetting and then only toggled between focused and unfocused.
     */
    MyBarMenusApplyView pMyBarMenusApplyView        = null;

    /**
     * Returns true, which hides the print button in the finish list, when there is no printer
     * list, when any printer's checkDaIn matches the item, or when no printer's checkMenu accepts
     * its menu item. An empty printer list leaves check false and also gives true. Example:
     * printer A accepts menu 5, printer B does not, and neither reports checkDaIn, so check ends
     * true and the result is false, which shows the button.
     */
    boolean checkNotPrint(COrdersMenuItems order) {
        List<PrinterBar> pt = PrinterBar.getPrinters(context);
        if (pt == null) return true;
        boolean check = false;
        for(PrinterBar p : pt) {
            check |= p.checkMenu(order.menuitemid);
            if (p.checkDaIn(order)) return true;
        }
        if (!check) return true;
        return false;
    }

    /**
     * Left-pane selections read by every refresh. Each place that sets one of these fields nulls
     * the other, so at most one of them is non-null.
     */
    GroupItem barGroupItem = null;
    BarOrderItem barOrderItem = null;
    /**
     * Redraws both lists every 2000 ms so the elapsed-time labels keep counting. It is posted when
     * the view opens (onReloadData) and reposts itself only while the view is shown and its
     * activity is not finishing. If a notify throws, the repost is skipped and the cycle stops.
     */
    Handler hTime = new Handler();
    /**
     * new Handler() binds to the looper of the thread that builds this view, so run and its
     * reposts execute on that thread.
     */
    Runnable time = new Runnable() {
        public void run() {
            try {
                if (pMyAdapterWaitting != null)
                    pMyAdapterWaitting.notifyDataSetChanged();
                if (pMyAdapterFinish != null)
                    pMyAdapterFinish.notifyDataSetChanged();
                // Once the view loses focus or the activity is finishing, the loop ends; the next
                // onReloadData posts it again.
                if (isFocus() && !context.isFinishing()) hTime.postDelayed(this, 2000);
            } catch (Exception e) {
            }
        }
    };
    /**
     * The waiting count seen on the previous bind, used to detect growth and play the sound.
     */
    int iCount = 0;
    /**
     * Ensures the waiting adapter exists, rebuilds the left pane for the current left tab, and
     * then compares the waiting count with iCount. A tab index other than 0 or 1 skips both
     * branches and only runs the sound check.
     */
    void bindWaiting() {
        if (pMyAdapterWaitting == null) {
            pMyAdapterWaitting = new MyAdapterWaitting(context);
            view.lstWaiting.setAdapter(pMyAdapterWaitting);
        }
        int tag = mMyTopBarViewLeft.getIndex();
        switch (tag) {
            // Orders tab: clears both selections so the waiting list is refreshed unfiltered, then
            // fills the orders list. Tapping an order selects it and refreshes both item lists
            // down to that order.
            case 1: {
                barGroupItem = null; barOrderItem = null;
                pMyAdapterWaitting.refresh();
                if (pMyAdapterOrders == null) {
                    pMyAdapterOrders = new MyAdapterOrders(context);
                    view.lstOrdersView.setAdapter(pMyAdapterOrders);
                    view.lstOrdersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                            barGroupItem = null;
                            barOrderItem = (BarOrderItem) pMyAdapterOrders.getItem(postion);
                            if (pMyAdapterWaitting != null)
                                pMyAdapterWaitting.refresh();
                            if (pMyAdapterFinish != null)
                                pMyAdapterFinish.refresh();
                        }
                    });
                }
                // Rebuilt on every bind, so the orders list follows MyOrders changes even while an
                // order is selected.
                pMyAdapterOrders.refresh();
                view.lstGroupView.setVisibility(View.GONE);
                view.lstOrdersView.setVisibility(View.VISIBLE);
                break;
            }
            // Grouped tab: both selections are cleared before the refreshes, so the lists they
            // rebuild are unfiltered and the grouping below covers every waiting item.
            case 0: {
                barGroupItem = null; barOrderItem = null;
                if (pMyAdapterWaitting != null)
                    pMyAdapterWaitting.refresh();
                if (pMyAdapterFinish != null)
                    pMyAdapterFinish.refresh();

                // Group the waiting items by menu item, summing quantities and listing tables
                for (int i = 0; i < pMyAdapterWaitting.list.size(); i++)
                    pMyAdapterWaitting.list.get(i).tag = 0;
                // The tag field of each shared item is reused as a visited marker: the outer loop
                // skips tagged items, and the inner loop sums and tags every item with the same
                // menuitemid. Example: waiting [menu 7 qty 2 table A, menu 3 qty 1 table B, menu 7
                // qty 1 table C] gives menu 7 quantity 3 with tables "(2) A + (1) C", then menu 3
                // quantity 1 with "(1) B". Groups appear in the order their first item has in the
                // sorted waiting list.
                List<GroupItem> items = new ArrayList<GroupItem>();
                for (int i = 0; i < pMyAdapterWaitting.list.size(); i++) {
                    if (pMyAdapterWaitting.list.get(i).tag == 1) continue;
                    double quantity = 0;
                    GroupItem obj = new GroupItem();
                    obj.menuname = pMyAdapterWaitting.list.get(i).getMenuname();
                    obj.menuitemid = pMyAdapterWaitting.list.get(i).menuitemid;
                    for (int j = 0; j < pMyAdapterWaitting.list.size(); j++) {
                        if (pMyAdapterWaitting.list.get(i).menuitemid == pMyAdapterWaitting.list.get(j).menuitemid) {
                            quantity += pMyAdapterWaitting.list.get(j).quantity;
                            String buff = DBAsync.numberFormat(pMyAdapterWaitting.list.get(j).quantity);
                            // The first matching item starts the tables string without the " + "
                            // separator; each later match appends " + (qty) table".
                            if (obj.tables.equals("")) {
                                obj.tables = "(" + buff + ") " + MyOrders.getInstance().getTableByOrderID(pMyAdapterWaitting.list.get(j).orderid);
                            }
                            else {
                                obj.tables += " + (" + buff + ") " + MyOrders.getInstance().getTableByOrderID(pMyAdapterWaitting.list.get(j).orderid);
                            }
                            pMyAdapterWaitting.list.get(j).tag = 1;
                        }
                    }
                    obj.quantity = quantity;
                    items.add(obj);
                }
                // Tapping a group selects it and refreshes the waiting list down to that menu item
                // across all orders. The finish list refreshes with barOrderItem null, so it stays
                // unfiltered.
                if (pMyAdapterGroup == null) {
                    pMyAdapterGroup = new MyAdapterGroup(context);
                    view.lstGroupView.setAdapter(pMyAdapterGroup);
                    view.lstGroupView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                            barOrderItem = null;
                            barGroupItem = (GroupItem) pMyAdapterGroup.getItem(postion);
                            if (pMyAdapterWaitting != null)
                                pMyAdapterWaitting.refresh();
                            if (pMyAdapterFinish != null)
                                pMyAdapterFinish.refresh();
                        }
                    });
                }
                // setGroups replaces the whole group list and redraws it, so the groups never keep
                // stale totals between binds.
                pMyAdapterGroup.setGroups(items);
                view.lstGroupView.setVisibility(View.VISIBLE);
                view.lstOrdersView.setVisibility(View.GONE);
                break;
            }
        }
        // The sound plays only when the waiting count grows; iCount still follows every change.
        // iCount starts at 0, so the first bind with any waiting items plays it. The
        // catch also covers a player that MediaPlayer.create could not build.
        if (iCount != pMyAdapterWaitting.list.size()) {
            try {
                if (isSound && pMyAdapterWaitting.list.size() > iCount) sound.start();
            }
            catch (Exception e) {}
            iCount = pMyAdapterWaitting.list.size();
        }
    }

    /**
     * Creates the finish adapter on first use; bindFinsh always refreshes it, which applies the
     * current status filter and selection and replaces the unfiltered list built by its
     * constructor.
     */
    void bindFinsh() {
        if (pMyAdapterFinish == null) {
            pMyAdapterFinish = new MyAdapterFinish(context);
            view.lstFinish.setAdapter(pMyAdapterFinish);
            view.lstFinish.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                    COrdersMenuItems item = (COrdersMenuItems) pMyAdapterFinish.getItem(postion);
                    // Toggles between "ON" and "OF"; any value other than "ON" becomes "ON". The
                    // item object comes from MyOrders' own order list, so the change is visible to
                    // every list that holds it.
                    item.barapply = item.barapply.equals("ON") ? "OF" : "ON";
                    // Saves the change asynchronously. The callbacks only call super, and the row
                    // is redrawn at once without waiting for the save; the list itself is not
                    // rebuilt, so under the ON or OF filter the toggled item stays visible until
                    // the next refresh.
                    item.updateAsync(context, new MyEvents(){
                        @Override
                        public void OnSaved(Object sender) {
                            super.OnSaved(sender);
                        }
                        @Override
                        public void OnFail(Object sender) {
                            super.OnFail(sender);
                        }
                    }, true);
                    pMyAdapterFinish.notifyDataSetChanged();
                }
            });
        }
        pMyAdapterFinish.refresh();
    }

    /**
     * Queues one item on the print view, which is created in vContent on first use, clears its
     * prev field and focuses it if it is not already focused.
     */
    void addMenuToPrints(COrdersMenuItems order) {
        if (myMyToPrintBarView == null)
            myMyToPrintBarView = new MyToPrintBarView(context, view.vContent);
        myMyToPrintBarView.addMenuToPrints(order);
        myMyToPrintBarView.prev = null;
        if (!myMyToPrintBarView.isFocus())
            myMyToPrintBarView.focus();
    }

    /**
     * Asks for confirmation first; only a tap whose key is "OK" marks the item "DE" through
     * MyOrders.
     */
    void cancelOrderItem(final COrdersMenuItems item) {
        new dialog_messagebox(context, context.getString(R.string.zapos_are_you_sure_to_delete_this_item), new MyEvents() {
            @Override
            public void OnTap(Object sender, String key) {
                if (key.equals("OK"))
                    MyOrders.getInstance().applyOrderItem(item, "DE");
            }
        }).show();
    }
    /**
     * Marks the item "ON" through MyOrders with no confirmation, unlike cancelOrderItem.
     */
    void applyOrderItem(final COrdersMenuItems item) {
        MyOrders.getInstance().applyOrderItem(item, "ON");
    }
    /**
     * Prints one item straight away through the shared print view, without adding it to the queue
     * used by addMenuToPrints.
     */
    void doPrint(COrdersMenuItems item) {
        if (myMyToPrintBarView == null)
            myMyToPrintBarView = new MyToPrintBarView(context, view.vContent);
        myMyToPrintBarView.print(item);
    }

    /**
     * Shows the GroupItem list built in bindWaiting, one cell per menu item with its summed
     * quantity and table list.
     */
    class MyAdapterGroup extends BaseAdapter {
        Context context;
        List<GroupItem> groups = new ArrayList<GroupItem>();

    /*
    Local Class
     */
        class ViewHolder {
            TextView lbMenuName;
            TextView lbTableName;
            TextView lbQuantity;
            ImageView imPhoto;
        }

        public MyAdapterGroup(Context context) {
            this.context = context;
        }
        public void setGroups(List<GroupItem> groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern: a new cell is inflated, looked up and passed through
         * ZScreen.applyScreenSize once, and recycled cells reuse the holder stored in their tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupItem group = groups.get(position);
            ViewHolder holder;

            if(convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.a00_orderitem_group_cell, null);
                holder.lbMenuName = (TextView) convertView.findViewById(R.id.lbMenuName);
                holder.lbTableName = (TextView) convertView.findViewById(R.id.txtTables);
                holder.lbQuantity = (TextView) convertView.findViewById(R.id.lbQuantity);
                holder.imPhoto = (ImageView) convertView.findViewById(R.id.imPhoto);
                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.lbMenuName.setText(group.menuname);
            holder.lbTableName.setText(group.tables);
            holder.lbQuantity.setText(DBAsync.numberFormat(group.quantity));

            // menuitemid keeps its default of -1 when no real id was set, and such groups skip the
            // photo lookup.
            if (group.menuitemid >= 0) {
                CMenuItems menuitem = CMenuItems.getByID(group.menuitemid);
                if (menuitem != null) menuitem.loadPhoto(holder.imPhoto);
            }

            return convertView;
        }
    }

    /**
     * One row of the grouped view. The SerializedName annotations fix the Gson field names;
     * menuitemid has no annotation, so Gson would use the field name as it stands.
     */
    public class GroupItem {
        @SerializedName("tables")
        public String tables = "";

        @SerializedName("menuname")
        public String menuname = "";

        @SerializedName("quantity")
        public double quantity = 0;

        public int menuitemid = -1;
    }


    /**
     * Wraps one open order for the orders list; countNA supplies the second term of the quantity
     * label.
     */
    public class BarOrderItem {
        public COrders order;
        public String menuname = "";

        public BarOrderItem(COrders order) {
            this.order = order;
        }

        /**
         * Returns 0 when no order is attached, so the label's subtraction still works.
         */
        public double countNA() {
            double t2 = 0;
            if (order != null)
                t2 = order.getTotalQuantityNA();
            return t2;
        }
    }

    /**
     * Lists the orders whose orderstatus is "ON", with worker name, table, quantity progress and
     * elapsed time since opening.
     */
    class MyAdapterOrders extends BaseAdapter {
        Context context;
        List<BarOrderItem> orders = new ArrayList<BarOrderItem>();

    /*
    Local Class
     */
        class ViewHolder {
            TextView lbMenuName;
            TextView lbTableName;
            TextView lbTime;
            TextView lbQty;
        }

        public MyAdapterOrders(Context context) {
            this.context = context;
        }

        /**
         * Puts orders with a later getTimeopen first. Any exception from the comparison is
         * swallowed and leaves the list as it was.
         */
        void sort() {
            try {
                Collections.sort(orders, new Comparator<BarOrderItem>() {
                    @Override
                    public int compare(BarOrderItem item1, BarOrderItem item2) {
                        if (item1.order.getTimeopen().before(item2.order.getTimeopen()))
                            return 1;
                        else
                            return -1;
                    }
                });
            }
            catch (Exception e) {}
        }
        /**
         * Rebuilds from scratch on each call, keeping only orders with orderstatus "ON".
         */
        public void refresh() {
            orders = new ArrayList<BarOrderItem>();
            for(COrders order : MyOrders.getInstance().orders) {
                if (order.orderstatus.equals("ON")) {
                    BarOrderItem o = new BarOrderItem(order);
                    o.menuname = "TEN MON MOI DI GAN NHAT";
                    orders.add(o);
                }
            }
            sort();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BarOrderItem item = orders.get(position);
            ViewHolder holder;

            if(convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.a00_orderitem_bar_cell, null);
                holder.lbMenuName = (TextView) convertView.findViewById(R.id.lbMenuName);
                holder.lbTableName = (TextView) convertView.findViewById(R.id.lbTableName);
                holder.lbQty = (TextView) convertView.findViewById(R.id.lbQuantity);
                holder.lbTime = (TextView) convertView.findViewById(R.id.lbTime);

                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // This label, named for a menu name, shows the worker name looked up from the order's
            // workerid.
            holder.lbMenuName.setText(DataParts.getInstance().getUserNameByID(item.order.workerid));
            holder.lbTableName.setText(item.order.getTablename());
            holder.lbTableName.setBackgroundResource(item.order.getBackColorResID());
            // Shows (total not H minus NA count) over total not H. Example: a total of 5 with 2
            // still NA gives "3/5".
            double to = item.order.getTotalQuantityNotH() - item.countNA();
            double t = item.order.getTotalQuantityNotH();
            holder.lbQty.setText(DBAsync.numberFormat(to) + "/" + DBAsync.numberFormat(t));
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                Date timeOpen = item.order.getTimeopen();

                Calendar booking = Calendar.getInstance();
                booking.setTime(timeOpen);

                // The difference is in milliseconds despite the name. Example: 5,430,000 ms is
                // 5430 s, so hh is 1 and mn is 30, and the label reads "01:30". Minutes wrap at 60
                // while hours do not, so 100 hours shows three digits. Open times in the future
                // give negative values, which are clamped to "00:00".
                long seconds = (Calendar.getInstance().getTimeInMillis() - booking.getTimeInMillis());
                int mn = (int) (seconds / 1000) / 60 % 60;
                int hh = (int) (seconds / 1000) / 3600;
                if (hh < 0) hh = 0;
                if (mn < 0) mn = 0;
                holder.lbTime.setText((hh < 10 ? "0" : "") + hh + ":" + (mn < 10 ? "0" : "") + mn);
            }
            catch (Exception e) {}
            return convertView;
        }
    }

    /**
     * Lists items with barapply "ON" or "OF", filtered by status ("ALL", "ON" or "OF") and by the
     * selected order; tapping a row toggles it between ON and OF.
     */
    class MyAdapterFinish extends BaseAdapter {
        Context context;
        List<COrdersMenuItems> list = null;
        public String status = "ALL";

        /*
        Local Class
         */
        class ViewHolder {
            ViewGroup vBg;
            TextView lbMenuName;
            TextView lbNote;
            TextView lbTableName;
            TextView lbWaiterName;
            TextView lbTime;
            TextView lbQuantity;
            ViewGroup bAddToPrinter;
            ViewGroup vSender;

            Object obj;
        }

        /**
         * Builds an unfiltered ON/OF list from every order. bindFinsh refreshes right after
         * construction, so the filtered list replaces this one before the user sees it.
         */
        public MyAdapterFinish(Context context) {
            this.context = context;

            list = new ArrayList<COrdersMenuItems>();

            for(COrders o : MyOrders.getInstance().orders) {
                for(COrdersMenuItems in : o.orderItems) {
                    if (in.barapply.equals("ON") || in.barapply.equals("OF"))
                        list.add(in);
                }
            }
            sort();
        }
        /**
         * Puts items with the later getTimecall first. Exceptions are swallowed, and the list
         * keeps its current order.
         */
        void sort() {
            try {
                Collections.sort(list, new Comparator<COrdersMenuItems>() {
                    @Override
                    public int compare(COrdersMenuItems item1, COrdersMenuItems item2) {
                        return item2.getTimecall().compareTo(item1.getTimecall());
                    }
                });
            }
            catch (Exception e) {}
        }
        /**
         * Like refresh, this skips items whose menu item fails getCheckMenuBar.
         */
        public void setStatus(String status) {
            // The status is stored before the rebuild, so later refresh calls keep applying the
            // same filter.
            this.status = status;

            list = new ArrayList<COrdersMenuItems>();

            for(COrders o : MyOrders.getInstance().orders) {
                // When an order is selected, items from every other order are skipped.
                if (barOrderItem != null && barOrderItem.order.orderid != o.orderid) continue;
                for(COrdersMenuItems in : o.orderItems) {
                    if (in.getMenuItem() != null)
                        if (!in.getMenuItem().getCheckMenuBar(context)) continue;
                    if (in.barapply.equals("ON") || in.barapply.equals("OF"))
                        if (status.equals("ALL") || status.equals(in.barapply))
                            list.add(in);
                }
            }

            sort();
            notifyDataSetChanged();
        }



        /**
         * Uses the same filters as setStatus with the stored status. If an exception is thrown,
         * the items gathered so far stay unsorted, and the list is still redrawn.
         */
        public void refresh() {
            list = new ArrayList<COrdersMenuItems>();
            try {
                for (COrders o : MyOrders.getInstance().orders) {
                    if (barOrderItem != null && barOrderItem.order.orderid != o.orderid) continue;
                    for (COrdersMenuItems in : o.orderItems) {
                        if (in.getMenuItem() != null)
                            if (!in.getMenuItem().getCheckMenuBar(context)) continue;
                        if (in.barapply.equals("ON") || in.barapply.equals("OF"))
                            if (status.equals("ALL") || status.equals(in.barapply))
                                list.add(in);
                    }
                }
                sort();
            }
            catch (Exception e) {}
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            COrdersMenuItems item = list.get(position);
            ViewHolder holder;

            if(convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.a00_orderitem_bar_cell_on, null);
                holder.vBg = (ViewGroup) convertView.findViewById(R.id.vBg);
                holder.lbMenuName = (TextView) convertView.findViewById(R.id.lbMenuName);
                holder.lbNote = (TextView) convertView.findViewById(R.id.lbNote);
                holder.lbTableName = (TextView) convertView.findViewById(R.id.lbTableName);
                holder.lbWaiterName = (TextView) convertView.findViewById(R.id.lbWaiterName);
                holder.lbTime = (TextView) convertView.findViewById(R.id.lbTime);
                holder.lbQuantity = (TextView) convertView.findViewById(R.id.lbQuantity);
                holder.bAddToPrinter = (ViewGroup) convertView.findViewById(R.id.bAddToPrinter);
                holder.vSender = (ViewGroup) convertView.findViewById(R.id.vSender);
                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.obj = item;
            COrders order = MyOrders.getInstance().getByID(item.orderid);
            // The background depends on orderid parity, so every item of one order shares a color.
            // Example: orderid 14 gives gray and 15 gives orange.
            holder.vBg.setBackground(item.orderid % 2 == 0 ? context.getResources().getDrawable(R.drawable.za_rounded_corner_all_gray) : context.getResources().getDrawable(R.drawable.za_rounded_corner_all_orange));
            holder.lbMenuName.setText(item.getMenuNameExt());
            holder.lbNote.setText(item.getDescription());
            holder.lbTableName.setText(order != null ? order.getTablename() : "");
            holder.lbWaiterName.setText(DataParts.getInstance().getUserNameByID(item.workerid));
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                // timecall is parsed with the pattern "HH:mm dd/MM/yyyy". On a ParseException the
                // label is left as it was, and a recycled cell then keeps the previous item's
                // time.
                Date booking = sdf.parse(item.timecall);
                Calendar cal = Calendar.getInstance();
                cal.setTime(booking);
                long seconds = (Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis());
                int mn = (int)(seconds/1000) / 60 % 60;
                int hh = (int)(seconds/1000) / 3600;
                if (hh < 0) hh = 0;
                if (mn < 0) mn = 0;
                holder.lbTime.setText((hh < 10 ? "0" : "") + hh + ":" + (mn < 10 ? "0" : "") + mn);
            } catch (ParseException e) { }
            holder.lbQuantity.setText(DBAsync.numberFormat(item.quantity));
            // "ON" (and "NA") rows use the highlight color with a red time and hide vSender; every
            // other value, which here means "OF", is drawn gray with vSender shown.
            if (item.barapply.equals("ON") || item.barapply.equals("NA")) {
                holder.lbMenuName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbWaiterName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbQuantity.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTime.setTextColor(Color.RED);
                holder.vSender.setVisibility(View.GONE);
            }
            else {
                holder.lbMenuName.setTextColor(Color.GRAY);
                holder.lbWaiterName.setTextColor(Color.GRAY);
                holder.lbQuantity.setTextColor(Color.GRAY);
                holder.lbTime.setTextColor(Color.GRAY);
                holder.vSender.setVisibility(View.VISIBLE);
            }

            // The print button's visibility, tag and listener are set again on every bind, so a
            // recycled cell acts on the item it currently shows.
            holder.bAddToPrinter.setVisibility(checkNotPrint(item) ? View.GONE : View.VISIBLE);
            holder.bAddToPrinter.setTag(item);
            holder.bAddToPrinter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    COrdersMenuItems or = (COrdersMenuItems) v.getTag();
                    if (or != null) doPrint(or);
                }
            });
            return convertView;
        }
    }

    /**
     * Lists items with barapply "NA" or "IN", oldest call first, with swipe and button actions to
     * cancel, apply or queue each one for printing.
     */
    class MyAdapterWaitting extends BaseAdapter implements Filterable {
        Context context;
        List<COrdersMenuItems> list = null;

        /**
         * The swipe start and end positions are adapter fields, so every row's touch listener
         * shares them.
         */
        float x1 = -1, x2 = -1;

    /*
    Local Class
     */
        class ViewHolder {
            ViewGroup bAddToPrinter;
            ViewGroup bUnToPrinter;
            ViewGroup bCancel;
            ViewGroup bApply;
            TextView lbMenuName;
            TextView lbNote;
            TextView lbTableName;
            TextView lbWaiterName;
            TextView lbTime;
            TextView lbQuantity;

            Object obj;
        }

        /**
         * Returns a new Filter on each call. performFiltering runs off the UI thread and walks
         * MyOrders directly, adding every NA or IN item of each order whose indexOfText matches
         * the lowercased text. It ignores both selections and getCheckMenuBar and does not sort;
         * publishResults swaps in the new list on the UI thread.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    list = (List<COrdersMenuItems>) results.values; // has the filtered values
                    notifyDataSetChanged();  // notifies the data with new filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();        // Holds the results of a filtering values
                    ArrayList<COrdersMenuItems> FilteredArrList = new ArrayList<COrdersMenuItems>();

                    String search = constraint.toString().toLowerCase();
                    for(COrders o : MyOrders.getInstance().orders) {
                        for(COrdersMenuItems in : o.orderItems) {
                            if (in.barapply.equals("NA") || in.barapply.equals("IN")) {
                                if (o.indexOfText(search.toString()))
                                    FilteredArrList.add(in);
                            }
                        }
                    }

                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;

                    return results;
                }
            };
        }

        /**
         * Builds an unfiltered NA/IN list from every order. Both left-tab branches of bindWaiting
         * call refresh right after, which applies the selections and getCheckMenuBar.
         */
        public MyAdapterWaitting(Context context) {
            this.context = context;

            list = new ArrayList<COrdersMenuItems>();

            for(COrders o : MyOrders.getInstance().orders) {
                for(COrdersMenuItems in : o.orderItems) {
                    if (in.barapply.equals("NA") || in.barapply.equals("IN"))
                        list.add(in);
                }
            }
            sort();
        }

        /**
         * With a group selected, only items of that menu item from every order are kept and
         * barOrderItem is not consulted; otherwise an order selection limits the list to that
         * order. Items whose menu item fails getCheckMenuBar are skipped in both cases.
         */
        public void refresh() {
            list = new ArrayList<COrdersMenuItems>();


            for(COrders o : MyOrders.getInstance().orders) {
                if (barGroupItem != null) {
                    for (COrdersMenuItems in : o.orderItems) {
                        if (in.getMenuItem() != null)
                            if (!in.getMenuItem().getCheckMenuBar(context)) continue;
                        if (in.menuitemid != barGroupItem.menuitemid) continue;
                        if (in.barapply.equals("NA") || in.barapply.equals("IN"))
                            list.add(in);
                    }
                }
                else {
                    if (barOrderItem != null && barOrderItem.order.orderid != o.orderid) continue;
                    for (COrdersMenuItems in : o.orderItems) {
                        if (in.getMenuItem() != null)
                            if (!in.getMenuItem().getCheckMenuBar(context)) continue;
                        if (in.barapply.equals("NA") || in.barapply.equals("IN"))
                            list.add(in);
                    }
                }
            }
            sort();
            notifyDataSetChanged();
        }

        /**
         * Oldest getTimecall first, so the item waiting longest sits at the top. Exceptions are
         * swallowed and leave the order unchanged.
         */
        void sort() {
            try {
                Collections.sort(list, new Comparator<COrdersMenuItems>() {
                    @Override
                    public int compare(COrdersMenuItems item1, COrdersMenuItems item2) {
                        return item1.getTimecall().compareTo(item2.getTimecall());
                    }
                });
            }
            catch (Exception e) {}
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            COrdersMenuItems item = list.get(position);
            ViewHolder holder;

            if(convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.a00_orderitem_bar_cell_na, null);
                holder.lbMenuName = (TextView) convertView.findViewById(R.id.lbMenuName);
                holder.lbNote = (TextView) convertView.findViewById(R.id.lbNote);
                holder.lbTableName = (TextView) convertView.findViewById(R.id.lbTableName);
                holder.lbWaiterName = (TextView) convertView.findViewById(R.id.lbWaiterName);
                holder.lbTime = (TextView) convertView.findViewById(R.id.lbTime);
                holder.lbQuantity = (TextView) convertView.findViewById(R.id.lbQuantity);
                holder.bUnToPrinter = (ViewGroup) convertView.findViewById(R.id.bUnToPrinter);
                holder.bAddToPrinter = (ViewGroup) convertView.findViewById(R.id.bAddToPrinter);
                holder.bCancel = (ViewGroup) convertView.findViewById(R.id.bCancel);
                holder.bApply = (ViewGroup) convertView.findViewById(R.id.bApply);

                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
                // Swipe left cancels the item, swipe right applies it
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true below consumes every event on the cell, so the whole
                        // gesture stays with this listener. The item is read from holder.obj only
                        // at the end of the gesture, which means it acts on whatever item the
                        // recycled cell shows at that moment.
                        switch(event.getAction()){
                            // Records where the finger went down and dims the sliding part to half
                            // opacity for feedback.
                            case MotionEvent.ACTION_DOWN:{
                                x1 = event.getX();
                                ViewGroup vMove = (ViewGroup) v.findViewById(R.id.vMove);
                                vMove.setAlpha(0.5F);
                                break;
                            }
                            // Drags vMove by setting its left margin to the distance moved.
                            // Example: x1 = 100 and x2 = 60 give a margin of -40.
                            case MotionEvent.ACTION_MOVE:{
                                x2 = event.getX();
                                float diffX = x2 - x1;
                                ViewGroup vMove = (ViewGroup) v.findViewById(R.id.vMove);
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vMove.getLayoutParams();
                                params.leftMargin = (int) diffX;
                                vMove.setLayoutParams(params);
                                break;
                            }
                            // Every gesture end except cancel, including a second finger lifting,
                            // evaluates the swipe once, and every end then snaps vMove back to
                            // margin 0 and full alpha.
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                            case MotionEvent.ACTION_POINTER_UP: {
                                x2 = event.getX();
                                // A cancel event counts as zero distance, so it never triggers an
                                // action. Otherwise the move must pass 20 px: -25 opens the cancel
                                // dialog, +30 applies the item, and 15 does nothing.
                                float diffX = event.getAction() == MotionEvent.ACTION_CANCEL ? 0 : x2 - x1;
                                if (!(diffX == 0)) {
                                    if (diffX < -20) {
                                        ViewHolder holder = (ViewHolder) v.getTag();
                                        if (holder.obj != null)
                                            cancelOrderItem((COrdersMenuItems)holder.obj);
                                    }
                                    else if (diffX > 20) {
                                        ViewHolder holder = (ViewHolder) v.getTag();
                                        if (holder.obj != null)
                                            applyOrderItem((COrdersMenuItems)holder.obj);
                                    }
                                }
                                ViewGroup vMove = (ViewGroup) v.findViewById(R.id.vMove);
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vMove.getLayoutParams();
                                params.leftMargin = 0;
                                vMove.setLayoutParams(params);
                                vMove.setAlpha(1.0F);
                                break;
                            }
                        }
                        return true;
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.obj = item;
            // The remove-from-printer button is hidden on every row of this list.
            holder.bUnToPrinter.setVisibility(View.GONE);
            COrders order = MyOrders.getInstance().getByID(item.orderid);
            holder.lbMenuName.setText(item.getMenuNameExt());
            holder.lbNote.setText(item.getDescription());
            holder.lbTableName.setText(order != null ? order.getTablename() : "");
            holder.lbWaiterName.setText(DataParts.getInstance().getUserNameByID(item.workerid));
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                Date booking = sdf.parse(item.timecall);
                Calendar cal = Calendar.getInstance();
                cal.setTime(booking);
                long seconds = (Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis());
                int mn = (int)(seconds/1000) / 60 % 60;
                int hh = (int)(seconds/1000) / 3600;
                if (hh < 0) hh = 0;
                if (mn < 0) mn = 0;
                holder.lbTime.setText((hh < 10 ? "0" : "") + hh + ":" + (mn < 10 ? "0" : "") + mn);
            } catch (ParseException e) { }
            holder.lbQuantity.setText(DBAsync.numberFormat(item.quantity));
            // The tags and listeners of the three buttons are reset on each bind, so after
            // recycling they act on the current row's item.
            holder.bAddToPrinter.setTag(item);
            holder.bAddToPrinter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    COrdersMenuItems or = (COrdersMenuItems) v.getTag();
                    addMenuToPrints(or);
                }
            });
            holder.bCancel.setTag(item);
            holder.bCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    COrdersMenuItems or = (COrdersMenuItems) v.getTag();
                    cancelOrderItem(or);
                }
            });
            holder.bApply.setTag(item);
            holder.bApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    COrdersMenuItems or = (COrdersMenuItems) v.getTag();
                    applyOrderItem(or);
                }
            });

            return convertView;
        }
    }

    /**
     * Inflates the bar layout, looks up every widget once and sizes the three panes from the
     * root's width.
     */
    class MyBarNib {
        public ViewGroup vLeft;
        public ViewGroup vMid, vContent;
        public ViewGroup        bSoundOnOf;
        public ImageView        iSound;
        public ViewGroup        bSetting;
        public ViewGroup        bRefresh;
        public ViewGroup        bPrinAllNA;
        public ListView         lstGroupView;
        public ListView         lstOrdersView;
        public ListView         lstWaiting;
        public ListView         lstFinish;
        public TextView         tabALL;
        public TextView         tabON;
        public TextView         tabOF;
        public TextView         tabGenaral;
        public TextView         tabDetails;
        public ViewGroup bClearAll;
        public EditText tfSearchNaText;
        public EditText tfSearchOnText;


        public MyBarNib(Activity context, ViewGroup vRoot) {
            // Assigns the outer view's inherited mView, which the settings button later uses to
            // find the parent for its panel.
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zapos_layout_bar_nib, null);
            // The screen starts hidden and is added to vRoot already GONE.
            mView.setVisibility(View.GONE);

            vLeft = (ViewGroup)mView.findViewById(R.id.vLeft);
            vMid = (ViewGroup)mView.findViewById(R.id.vMid);
            vContent = (ViewGroup)mView.findViewById(R.id.vContent);
            bSoundOnOf = (ViewGroup)mView.findViewById(R.id.bSoundOnOf);
            iSound = (ImageView)mView.findViewById(R.id.iSound);
            bSetting = (ViewGroup) mView.findViewById(R.id.bSetting);
            bRefresh = (ViewGroup) mView.findViewById(R.id.bRefresh);
            bPrinAllNA = (ViewGroup) mView.findViewById(R.id.bPrinAllNA);
            lstGroupView = (ListView)mView.findViewById(R.id.lstGroupView);
            lstOrdersView = (ListView)mView.findViewById(R.id.lstOrdersView);
            lstWaiting = (ListView)mView.findViewById(R.id.lstWaiting);
            lstFinish = (ListView)mView.findViewById(R.id.lstFinish);
            tabALL = (TextView)mView.findViewById(R.id.tabALL);
            tabON = (TextView)mView.findViewById(R.id.tabON);
            tabOF = (TextView)mView.findViewById(R.id.tabOF);
            tabGenaral = (TextView)mView.findViewById(R.id.tabGenaral);
            tabDetails = (TextView)mView.findViewById(R.id.tabDetails);
            bClearAll = (ViewGroup)mView.findViewById(R.id.bClearAll);
            tfSearchNaText = (EditText)mView.findViewById(R.id.tfSearchNaText);
            tfSearchOnText = (EditText)mView.findViewById(R.id.tfSearchOnText);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(params);
            // Being clickable makes the root consume taps, so they don't reach views underneath
            // it.
            mView.setClickable(true);

            // The view is attached to vRoot before applyScreenSize and the width changes below.
            vRoot.addView(mView);

            ZScreen.applyScreenSize(mView);

            // The three panes split the root's measured width 32/30/38 percent, which adds up to
            // 100. Example: 1000 px gives a content pane of 320, a left pane of 300 and a middle
            // pane of 380. If vRoot has not been measured yet, getMeasuredWidth returns 0 and all
            // three widths become 0.
            ViewGroup.LayoutParams params2 = vContent.getLayoutParams();
            params2.width = (int) (vRoot.getMeasuredWidth() * 0.32);
            vContent.setLayoutParams(params2);

            ViewGroup.LayoutParams params3 = vLeft.getLayoutParams();
            params3.width = (int) (vRoot.getMeasuredWidth() * 0.3);
            vLeft.setLayoutParams(params3);

            ViewGroup.LayoutParams params4 = vMid.getLayoutParams();
            params4.width = (int) (vRoot.getMeasuredWidth() * 0.38);
            vMid.setLayoutParams(params4);
        }

    }
}
