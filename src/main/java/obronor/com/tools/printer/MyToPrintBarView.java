/*
 * Lists order menu items that are waiting to go to the bar printers, and sends them to each
 * printer that qualifies. Items reach the adapter's list in three ways: setOrder followed by
 * onReloadData, addMenuToPrints, or print, which replaces the list with one item and schedules a
 * print run. The doPrint runnable is posted with a 100 ms delay by the print button or by print().
 * It hands the whole list to the printers, then empties the list and leaves the screen; if no
 * printers are configured, it opens the printer settings view instead. onReloadData also publishes
 * this view as the static instance returned by getInstance.
 */
package obronor.com.tools.printer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.MyOrders;
import obronor.com.restaurant.R;
import obronor.com.view.BaseMainView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyToPrintBarView extends BaseMainView {
    /**
     * Assigned only in onReloadData, so getInstance returns null until the first reload.
     */
    static MyToPrintBarView _instance;

    public static MyToPrintBarView getInstance() { return _instance; }

    MyToPrintBarNib view;
    /**
     * Read only by onReloadData, so setOrder alone does not change the listed items.
     */
    COrders order = null;
    /**
     * Created lazily by whichever of addMenuToPrints, print or onReloadData runs first. clearAll
     * and lockMenu skip their work while it is null. doPrint dereferences it directly, and any
     * exception there is swallowed by its catch.
     */
    MyAdapterToPrinterTicket mMyAdapterToPrinterTicket = null;
    /**
     * Built on the first openSettingPrinter call and reused after that.
     */
    MyPrintersBarView myPrintersBarView = null;

    public MyToPrintBarView(Activity _context, ViewGroup root) {
        super(_context);
        this.captionText = "In phi\u00ea\u0301u ba\u0301o b\u00ea\u0301p - bar".toUpperCase();
        view = new MyToPrintBarNib(_context, root);

        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnFocusExt();
            }
        });
        view.bSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingPrinter();
            }
        });
        view.bPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The print run is posted to a Handler on the calling thread's looper, 100 ms
                // later, rather than run inside the click.
                new Handler().postDelayed(doPrint, 100);
            }
        });
    }

    /**
     * Only stores the order; the list is refilled from it at the next onReloadData.
     */
    public void setOrder(COrders _order) {
        this.order = _order;
    }

    /**
     * add ignores an item whose itemid is already listed, so adding the same item twice leaves one
     * row.
     */
    public void addMenuToPrints(COrdersMenuItems item) {
        if(mMyAdapterToPrinterTicket == null) {
            mMyAdapterToPrinterTicket = new MyAdapterToPrinterTicket(context);
            view.tableToPrinterTicket.setAdapter(mMyAdapterToPrinterTicket);
        }
        mMyAdapterToPrinterTicket.add(item);
    }

    /**
     * Unlike addMenuToPrints, this drops every pending entry first, so the print run covers only
     * this item.
     */
    public void print(COrdersMenuItems item) {
        if(mMyAdapterToPrinterTicket == null) {
            mMyAdapterToPrinterTicket = new MyAdapterToPrinterTicket(context);
            view.tableToPrinterTicket.setAdapter(mMyAdapterToPrinterTicket);
        }
        if(mMyAdapterToPrinterTicket.list != null)
            mMyAdapterToPrinterTicket.list.clear();
        mMyAdapterToPrinterTicket.add(item);

        new Handler().postDelayed(doPrint, 100);
    }

    /**
     * Empties the list in place and refreshes the ListView; does nothing before the adapter
     * exists.
     */
    public void clearAll() {
        if(mMyAdapterToPrinterTicket != null) {
            mMyAdapterToPrinterTicket.list.clear();
            mMyAdapterToPrinterTicket.notifyDataSetChanged();
        }
    }

    @Override
    public void onReloadData() {
        super.onReloadData();

        _instance = this;

        if(mMyAdapterToPrinterTicket == null) {
            mMyAdapterToPrinterTicket = new MyAdapterToPrinterTicket(context);
            view.tableToPrinterTicket.setAdapter(mMyAdapterToPrinterTicket);
        }

        // setData replaces the list wholesale, discarding entries added through addMenuToPrints.
        // With a null order, or a status other than "ON", the current list is kept as it is.
        if(order != null && order.orderstatus.equals("ON"))
            mMyAdapterToPrinterTicket.setData(order);
    }

    /**
     * A printer is used when its type is below 1 and it has a device, or when its type is 2 or
     * more. Types from 1 up to but not including 2 are skipped, and so is a type 0 printer with a
     * null device.
     */
    Runnable doPrint = new Runnable() { @Override public void run() {
        try {
            List<PrinterBar> printers = PrinterBar.getPrinters(context);
            // The pending list is left untouched here, so the user can print it after configuring
            // a printer.
            if(printers.size() == 0) {
                openSettingPrinter();
            }
            else if(printers.size() > 0 && mMyAdapterToPrinterTicket.list.size() > 0) {
                List<COrdersMenuItems> listToPrint = MyToPrintBarView.this.mMyAdapterToPrinterTicket.list;

                for(PrinterBar p : printers)
                    if((p.type < 1 && p.device != null) || p.type >= 2)
                        p.print(listToPrint, false, true, false);

                // A fresh list is assigned instead of clearing the old one, so listToPrint, the
                // list handed to the printers, keeps its items.
                MyToPrintBarView.this.mMyAdapterToPrinterTicket.list = new ArrayList<COrdersMenuItems>();
                MyToPrintBarView.this.mMyAdapterToPrinterTicket.notifyDataSetChanged();
                setUnFocusExt();
            }
        }
        catch (Exception er) {}
    }};

    /**
     * Removes each given item through the adapter's remove matching, then refreshes once after all
     * removals.
     */
    public void lockMenu(List<COrdersMenuItems> items) {
        for(COrdersMenuItems item : items) {
            if(mMyAdapterToPrinterTicket != null)
                mMyAdapterToPrinterTicket.remove(item);
        }

        if(mMyAdapterToPrinterTicket != null)
            mMyAdapterToPrinterTicket.notifyDataSetChanged();
    }

    /**
     * The settings view is created inside ZScreen's popup container, flagged as a dialog, and then
     * focused with this view passed to it.
     */
    void openSettingPrinter() {
        if(myPrintersBarView == null) {
            myPrintersBarView = new MyPrintersBarView(context, ZScreen.getInstance().getPopup());
            myPrintersBarView.isDialog = true;
        }
        myPrintersBarView.setFocusExt(this, true);
    }

    /**
     * Inflates the screen layout, binds its buttons and list, and attaches the result to root at
     * full size.
     */
    class MyToPrintBarNib {
        ViewGroup vMain;
        ViewGroup bBack;
        ViewGroup bSetting;
        ViewGroup bPrint;
        ListView tableToPrinterTicket;

        public MyToPrintBarNib(Activity context, ViewGroup root) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // mView is the outer view's field, so building the nib sets the root view of the whole
            // screen.
            mView = (ViewGroup) inflater.inflate(R.layout.zapos_layout_to_print_bar_nib, null);
            // Starts hidden.
            mView.setVisibility(View.GONE);
            vMain = (ViewGroup) mView.findViewById(R.id.vMain);
            bPrint = (ViewGroup) mView.findViewById(R.id.bPrint);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            bSetting = (ViewGroup) mView.findViewById(R.id.bSetting);
            tableToPrinterTicket = (ListView) mView.findViewById(R.id.tableToPrinterTicket);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            mView.setClickable(true);
            root.addView(mView);

            ZScreen.applyScreenSize(mView);
        }
    }

    class MyAdapterToPrinterTicket extends BaseAdapter  {
        private Context context;
        public List<COrdersMenuItems> list;
        /**
         * Set only by setData; getView uses it for the table name.
         */
        COrders order = null;

        public MyAdapterToPrinterTicket(Context c) {
            context = c;
            this.list = new ArrayList<COrdersMenuItems>();
        }

        /**
         * Keeps only the order's items whose barapply is "NA", in their original order; a null
         * order yields an empty list.
         */
        public void setData(COrders order) {
            this.order = order;

            this.list = new ArrayList<COrdersMenuItems>();
            if(order != null)
                for(COrdersMenuItems item : order.orderItems)
                    if(item.barapply.equals("NA"))
                        this.list.add(item);
            notifyDataSetChanged();
        }

        /**
         * When indexOf finds the item at position 1 or later, that entry is removed directly.
         * Position 0, or no match at all, falls through to the itemid search below. For example,
         * with list [A, B], remove(B) takes the direct path, while remove(A) goes through the
         * loop.
         */
        public void remove(COrdersMenuItems item) {
            if(this.list != null) {
                if(this.list.indexOf(item) > 0)
                    this.list.remove(item);
                else {
                    // otherwise remove the first entry with the same item id
                    for(COrdersMenuItems exist : this.list) {
                        if(exist.itemid == item.itemid) {
                            this.list.remove(exist);
                            // Leaves the loop right after removing, so iteration never continues
                            // over the modified list.
                            break;
                        }
                    }
                }
            }
        }

        /**
         * A null item is not added, but the list is still refreshed. A duplicate itemid returns
         * early without a refresh.
         */
        public void add(COrdersMenuItems item) {
            if(list == null)
                list = new ArrayList<COrdersMenuItems>();

            for(COrdersMenuItems exist : list)
                if(item != null && exist !=null && exist.itemid == item.itemid) return;

            if(item != null) list.add(item);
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
            // The row position serves as the id, so ids shift whenever entries are added or
            // removed.
            return position;
        }

        class ViewHolder {
            TextView lbMenuName;
            TextView lbNote;
            TextView lbTableName;
            TextView lbWaiterName;
            TextView lbTime;
            TextView lbQuantity;
            ViewGroup bUnToPrinter;
            ViewGroup bAddToPrinter;
            ViewGroup bCancel;
            ViewGroup bApply;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            COrdersMenuItems item = this.list.get(position);

            // The row layout is inflated only when no recycled view is supplied. The holder is
            // stored in the tag, so recycled rows skip the findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.a00_orderitem_bar_cell_na, null);

                holder.lbMenuName = (TextView)convertView.findViewById(R.id.lbMenuName);
                holder.lbNote = (TextView)convertView.findViewById(R.id.lbNote);
                holder.lbTableName = (TextView)convertView.findViewById(R.id.lbTableName);
                holder.lbWaiterName = (TextView)convertView.findViewById(R.id.lbWaiterName);
                holder.lbTime = (TextView)convertView.findViewById(R.id.lbTime);
                holder.lbQuantity = (TextView)convertView.findViewById(R.id.lbQuantity);

                holder.bUnToPrinter = (ViewGroup)convertView.findViewById(R.id.bUnToPrinter);
                holder.bAddToPrinter = (ViewGroup)convertView.findViewById(R.id.bAddToPrinter);
                holder.bCancel = (ViewGroup)convertView.findViewById(R.id.bCancel);
                holder.bApply = (ViewGroup)convertView.findViewById(R.id.bApply);

                // Of the four row buttons, only bUnToPrinter stays visible and gets a listener.
                holder.bAddToPrinter.setVisibility(View.GONE);
                holder.bCancel.setVisibility(View.GONE);
                holder.bApply.setVisibility(View.GONE);

                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if(item != null) {
                holder.lbMenuName.setText(item.getMenuNameExt());
                holder.lbNote.setText(item.getDescription());
                // The table name comes from the adapter's order when setData supplied one;
                // otherwise it is looked up by the item's orderid through MyOrders.
                if(order != null)
                    holder.lbTableName.setText(order.getTablename());
                else
                    holder.lbTableName.setText(MyOrders.getInstance().getTableByOrderID(item.orderid));

                // Joins the names of every printer whose checkMenu accepts this menu item. For
                // example, printers X and Y both accepting it give "X/Y". No match gives "", and
                // the menu name is then shown in gray.
                String strToPrinter = "";
                for(PrinterBar p : PrinterBar.getPrinters(context)) {
                    if(p.checkMenu(item.menuitemid)) {
                        if(strToPrinter.equals("")) strToPrinter = p.getPrintername();
                        else strToPrinter += "/" + p.getPrintername();
                    }
                }

                holder.lbMenuName.setTextColor(strToPrinter.equals("") ? context.getResources().getColor(R.color.ZA_COLOR_LGRAY)
                    : context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));

                // The lbWaiterName label shows the target printer names.
                holder.lbWaiterName.setText(strToPrinter);
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                    Date ddd = formatter.parse(item.timecall);
                    Calendar pdt = Calendar.getInstance();
                    pdt.setTime(ddd);

                    long milliSecondsDiff = Calendar.getInstance().getTimeInMillis() - pdt.getTimeInMillis();

                    // Elapsed time since timecall is shown as hours and minutes. For example,
                    // 7,500,000 ms is 7500 s: minutes are (7500/60)%60 = 5 and hours are 7500/3600
                    // = 2, giving "02:05". Hours are not wrapped at 24.
                    int minutesDiff = (int) (milliSecondsDiff / 1000) / 60 % 60;
                    int hoursDiff   = (int) (milliSecondsDiff / 1000) / 3600;
                    holder.lbTime.setText(((hoursDiff < 10)? "0":"") + hoursDiff + ":" + ((minutesDiff < 10)? "0":"") + minutesDiff);
                }   catch (ParseException e ) {
                    holder.lbTime.setText("");
                }
                holder.lbQuantity.setText(DBAsync.numberFormat(item.quantity));

                // The tag carries the row's current item, so a recycled view's click removes
                // whatever item it was last bound to.
                holder.bUnToPrinter.setTag(item);
                holder.bUnToPrinter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        COrdersMenuItems tag = (COrdersMenuItems)v.getTag();
                        // The item is removed and the list refreshed only if it is still listed.
                        if(list.indexOf(tag) >= 0) {
                            list.remove(tag);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            return convertView;
        }
    }

}
