/*
 * Keeps an in-memory list of orders, their tables and their menu items in step with the server,
 * and pushes local edits back to it. One shared instance is built from the screen context. Callers
 * register listeners with setEvent(Context, MyEvents); while status is still -1 each registration
 * calls start(), which runs a full load(), and later changes reach every listener through
 * OnDataChanged. Edits go through async calls on COrders and COrdersMenuItems, and their success
 * callbacks update the list, notify listeners and, for item saves, schedule a debounced reload
 * command on the cloud socket. startSynFromServer() runs one incremental download from the
 * synToTime cursor, merges what comes back, and falls back to load() when the server's count
 * disagrees with getCount(); loads and merges then schedule a bar-printing pass.
 */
package obronor.com.DBAsync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import obronor.com.DBAsync.API.PARAPI;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGuestOrders;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.Class.COrdersTables;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.Class.CTables;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.server.DoServerUrl;
import obronor.com.server.ZCloudSV;
import obronor.com.tools.printer.MyPrinterGenaralOptionsView;
import obronor.com.tools.printer.MyToPrintBarView;
import obronor.com.tools.printer.Printer;
import obronor.com.tools.printer.PrinterBar;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyOrders extends IClass {
    static MyOrders _instance;
    /**
     * Lazily creates the shared instance with the ZScreen context on first call. Server responses
     * are parsed into separate MyOrders objects whose contents are merged into this one.
     */
    public static MyOrders getInstance() {
        if (_instance == null) {
            _instance = new MyOrders(ZScreen.getInstance().getContext());
        }
        return _instance;
    }
    /**
     * Server time string in "HH:mm dd/MM/yyyy" form, taken from the last applied download. It is
     * parsed into synToTime and written out by toJSONString.
     */
    @SerializedName("iservertime")
    String iservertime;
    /**
     * Stays -1 until set. setEvent(Context, MyEvents) treats -1 as not started and calls start()
     * for the new listener.
     */
    @SerializedName("status")
    public int status = -1;
    @SerializedName("orders")
    public List<COrders> orders = new ArrayList<COrders>();
    /**
     * Carries the changed order items only on a parsed download response. reset() sets it to null
     * on the shared instance.
     */
    @SerializedName("items")
    public List<COrdersMenuItems> items = null;
    /**
     * Total reported by the server; the sync compares it with getCount() to detect drift and force
     * a full reload.
     */
    @SerializedName("count")
    public double count = 0;
    /**
     * One more than the highest order id seen in a load or sync, used as the id of the next order
     * made by newOrder. Example: loaded orders 10 and 12 give 13.
     */
    long maxid = -1;
    /**
     * Incremental sync cursor, sent as "fromtime". It starts at 00:00 01/01/2000, so the first
     * sync asks for everything after that time.
     */
    Date synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
    /**
     * Listeners that setEvent(Object) notifies in registration order.
     */
    List<MyEvents> events = new ArrayList<MyEvents>();
    /**
     * True while a full load request is outstanding. It blocks a second load and keeps the sync
     * loop waiting.
     */
    boolean isload = false;

    MyOrders(Context context) {
        super(context);
    }
    /**
     * Rewinds the cursor and returns false, which makes start() take the load() branch.
     */
    boolean init() {
        iservertime = "00:00 01/01/2000";
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        return false;
    }

    /**
     * Builds JSON by hand from status, the orders whose status is not OF, DE or ME, and
     * iservertime; items and count are not written. A comma goes before every order after the
     * first, so three orders with one marked DE produce two comma-separated objects.
     */
    public String toJSONString() {
        String data = "{\"status\":" + status + ",";
        data += "\"orders\":[";
        String order = "";
        for (int i = 0; i < orders.size(); i++) {
            COrders o = orders.get(i);
            if (!o.orderstatus.equals("OF") && !o.orderstatus.equals("DE") && !o.orderstatus.equals("ME")) {
                if (!order.equals("")) order += ",";
                order += o.toJSONStringAll();
            }
        }
        data += order;
        data += "],";
        data += "\"iservertime\":\"" + iservertime + "\"";
        data += "}";
        return data;
    }

    /**
     * Clears orders and items and rewinds the cursor. maxid, the listeners and isload are kept, so
     * order numbering continues.
     */
    public void reset() {
        synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY("00:00 01/01/2000");
        orders = new ArrayList<COrders>();
        items = null;
        init();
    }

    /**
     * Returns without calling events when no company is logged in or its id is negative. The order
     * is added to the list only after updateAsync saves it, and the caller's OnSaved receives the
     * order rather than the callback data.
     */
    public void newOrder(Context context, CTables table, MyEvents events) {
        if (MyLogin.getInstance().company == null
                || MyLogin.getInstance().company.companyid < 0
        ) return;
        final COrders o = new COrders(context);
        o.companyid = MyLogin.getInstance().company.companyid;
        o.orderid = maxid;
        o.ordername = "" + o.ID();
        o.customerid = -2;
        CSales sale = CSales.GetDefaultSale(table);
        // saleid falls back to -1 when the table has no default sale.
        o.saleid = (sale != null) ? sale.saleid : -1;
        o.taxid = MyLogin.getInstance().company.taxid;
        o.tables = new ArrayList<COrdersTables>();
        // A table link is made only when a table is given; otherwise the table name is set to the
        // order name after saving.
        if (table != null)
            o.tables.add(new COrdersTables(context, o, table));
        // Each new order starts with exactly one guest.
        o.guests = new ArrayList<CGuestOrders>();
        o.guests.add(new CGuestOrders(context, o));
        o.updateAsync(context, new MyEvents() {
            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
                if (events != null) events.OnFail(Data);
            }

            @Override
            public void OnSaved(Object Data) {
                super.OnSaved(Data);
                // Derived fields are rebuilt from the saved data before the order is named and
                // added; the broadcast and Write follow.
                o.setDataFromDictionary();
                o.setTablename((table != null) ? table.getTablename() : o.ordername);
                orders.add(o);
                if (events != null) events.OnSaved(o);
                setEvent(o);
                MyOrders.this.Write(context);
            }
        });
    }

    /**
     * For each order in status ON, adds 1 plus getTotalQuantityNotH(). Example: two ON orders with
     * totals 3 and 2 give 1+3+1+2 = 7; orders in any other status add nothing.
     */
    public double getCount() {
        double count = 0;
        for (int i = 0; i < orders.size(); i++) {
            COrders o = orders.get(i);
            if (o.orderstatus.equals("ON")) {
                count += 1;
                count += o.getTotalQuantityNotH();
            }
        }
        return count;
    }

    /**
     * A DE or OF order is dropped by id through clearByID, which matches any status. Any other
     * order replaces the entry getByID finds (only entries not DE or ME) and is appended at the
     * end, so its position in the list changes.
     */
    public void apply(COrders order) {
        if (order == null) return;
        if (order.orderstatus.equals("DE") || order.orderstatus.equals("OF")) {
            clearByID(order.orderid);
            return;
        }
        COrders o = getByID(order.orderid);
        if (o != null)
            orders.remove(o);
        orders.add(order);
    }

    /**
     * Saves the item first, with the flag set to true. On success it appends the item, refreshes
     * the order's totals, broadcasts, writes, and emits the reload command at once instead of
     * through the send() debounce. An exception from the emit, such as a missing user, is
     * swallowed, and the caller still gets OnSaved.
     */
    public void addNew(Context context, COrders order, COrdersMenuItems menu, MyEvents events) {
        menu.updateAsync(context, new MyEvents() {
            @Override
            public void OnSaved(Object data) {
                super.OnSaved(data);
                order.orderItems.add(menu);
                order.setDataFromDictionary();
                order.reCalPayOnLine();
                setEvent(order);
                MyOrders.this.Write(context);
                try {
                    String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|reload|-1";
                    ZCloudSV.getInstance().emit("command", s);
                } catch (Exception ee) {
                }
                if (events != null) events.OnSaved(data);
            }

            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
                if (events != null) events.OnFail(Data);
            }
        }, true);
    }

    /**
     * Broadcasts and writes only when COrders reports success; returns false for a null order.
     */
    public boolean remove_bo(Context context, COrders order, COrdersMenuItems menu) {
        if (order == null || !order.remove_bo(context, menu)) return false;
        setEvent(order);
        Write(context);
        return true;
    }

    /**
     * Same pattern as remove_bo, but order must be non-null.
     */
    public boolean moveTable_bo(Context context, COrders order, CTables table) {
        if (!order.moveTable_bo(context, table)) return false;
        setEvent(order);
        Write(context);
        return true;
    }

    /**
     * The source order is found from menu.orderid through getByID, so an order in DE or ME counts
     * as missing. Both orders must be ON or NA; otherwise OnFail(menu) is called and no server
     * request is made.
     */
    public void moveMenu(Context context, COrdersMenuItems menu, COrders toOrder, MyEvents events) {
        final COrders order = getByID(menu.orderid);
        if (order == null
                || !(order.orderstatus.equals("ON") || order.orderstatus.equals("NA"))
                || toOrder == null
                || !(toOrder.orderstatus.equals("ON") || toOrder.orderstatus.equals("NA"))) {
            if (events != null) events.OnFail(menu);
            return;
        }
        menu.moveAsync(context, toOrder.orderid, new MyEvents() {
            @Override
            public void OnSaved(Object data) {
                super.OnSaved(data);
                // After the server move, the item is removed only from the source order. The
                // destination's copy arrives through the sync started on the next line.
                order.clear(menu);
                startSynFromServer();
                if (events != null) events.OnSaved(data);
            }

            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
                if (events != null) events.OnFail(Data);
            }
        });
    }

    /**
     * Same pattern as remove_bo: broadcast and write only after COrders reports success.
     */
    public boolean delete_bo(Context context, COrders order) {
        if (!order.delete_bo(context)) return false;
        setEvent(order);
        Write(context);
        return true;
    }

    /**
     * Runs synchronously with no server call. It finds the first guest with guestid; if that guest
     * already has the item's itemid, the quantity is added and the method stops; otherwise the
     * item is appended only when its quantity is positive. Example: a guest holding item 7 with
     * quantity 2 gets quantity 3 when item 7 with quantity 1 is moved in. Nothing happens when no
     * guest matches.
     */
    public void moveToGuestAsync(Context context, COrders order, final COrdersMenuItems items, int guestid, final MyEvents event) {
        if (order == null) return;
        for (CGuestOrders o : order.guests) {
            if (guestid != o.guestid) continue;
            for (COrdersMenuItems i : o.orderItems) {
                if (i.itemid != items.itemid) continue;
                i.quantity += items.quantity;
                return;
            }
            if (items.quantity > 0) {
                o.orderItems.add(items);
            }
            break;
        }
    }

    /**
     * Writes the item locally and adds it to the order if its itemid is not there yet. The
     * broadcast and Write happen only when reCalPayOnLine() returns true, and that result is
     * returned; the method returns false for a null order or a failed item write.
     */
    public boolean Write(Context context, COrders order, COrdersMenuItems menu) {
        if (order == null) return false;
        if (!menu.Write(context)) return false;
        if (order.getItem(menu.itemid) == null) {
            order.addItem(menu, null, false);
        }
        if (order.reCalPayOnLine()) {
                setEvent(order);
            Write(context);
            return true;
        }
        return false;
    }

    /**
     * Returns the first order with the id whose status is not DE or ME; the sync and apply() rely
     * on this to ignore those orders.
     */
    public COrders getByID(long orderid) {
        if (orders != null) {
            for (COrders order : orders) {
                if (order.orderid == orderid
                        && !(order.orderstatus.equals("DE")
                        || order.orderstatus.equals("ME"))) return order;
            }
        }
        return null;
    }

    /**
     * Matches any status, for checks where existence matters regardless of state, such as the sync
     * merge and applyOrder.
     */
    public COrders find(long orderid) {
        if (orders != null) {
            for (COrders order : orders) {
                if (order.orderid == orderid) return order;
            }
        }
        return null;
    }

    /**
     * Searches only the first order with that id; returns null when no order or item matches.
     */
    public COrdersMenuItems getItemByID(long orderid, long itemid) {
        for (COrders order : orders) {
            if (order.orderid != orderid) continue;
            for (COrdersMenuItems o : order.orderItems) {
                if (itemid == o.itemid) return o;
            }
            break;
        }
        return null;
    }

    /**
     * Skips the order whose id equals orderid and removes the first item with itemid found in any
     * other order. The sync uses it to drop a copy left under another order before adding the item
     * under its own. It returns right after one removal so iteration does not go on after the list
     * changes; exceptions are swallowed.
     */
    public void clear(long orderid, long itemid) {
        try {
            for (COrders order : orders) {
                if (order == null
                        || order.orderid == orderid) continue;
                for (COrdersMenuItems items : order.orderItems) {
                    if (items == null || itemid != items.itemid) continue;
                    order.clear(items);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes only the first order with the id, at any status. Returning at once after the removal
     * keeps the for-each from throwing ConcurrentModificationException.
     */
    public void clearByID(long orderid) {
        if (orders == null) return;
        for (COrders order : orders) {
            if (order.orderid == orderid) {
                orders.remove(order);
                return;
            }
        }
    }

    PARAPI api = new PARAPI("");
    /**
     * Sends the order's items with sysMenuToServer. When data comes back, it is cast to COrders
     * and added if no entry with that id exists at any status, then the caller and the listeners
     * are notified and a print pass is scheduled. A failed cast is swallowed and skips all of
     * these steps.
     */
    public void applyOrder(Context context, COrders order, MyEvents events) {
        order.sysMenuToServer(context, new MyEvents() {
            @Override
            public void OnFail(Object Data) {
                if (events != null) events.OnFail(Data);
            }

            @Override
            public void OnDataChanged(Object Data) {
                super.OnDataChanged(Data);
                try {
                    COrders data = (COrders) Data;
                    if (orders != null) {
                        if (find(data.orderid) == null) {
                            orders.add(data);
                        }
                    }
                    if (events != null) events.OnDataChanged(Data);
                    setEvent(Data);
                    doPrintTicket();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Unlike applyOrder, nothing is inserted into the list, and Write runs on both failure and
     * success.
     */
    public void applyOrder_New(Context context, COrders order, MyEvents events) {
        order.applyOrder_bo(context, new MyEvents() {
            @Override
            public void OnFail(Object Data) {
                if (events != null) events.OnFail(Data);
                MyOrders.this.Write(context);
            }

            @Override
            public void OnDataChanged(Object Data) {
                super.OnDataChanged(Data);
                try {
                    setEvent(Data);
                    if (events != null) events.OnDataChanged(Data);
                    doPrintTicket();
                    MyOrders.this.Write(context);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Notifies the caller before the listeners; no list change and no reload command.
     */
    public void save(Context context, COrders order, final MyEvents event) {
        order.updateAsync(context, new MyEvents() {
            @Override
            public void OnSaved(Object Data) {
                super.OnSaved(Data);
                if (event != null) event.OnSaved(Data);
                setEvent(Data);
            }

            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
                if (event != null) event.OnFail(Data);
            }
        });
    }

    /**
     * Saves the item with the flag set to false. Success notifies the caller, then the listeners,
     * then schedules the debounced reload command through send().
     */
    public void save(Context context, final COrdersMenuItems item, final MyEvents event) {
        item.updateAsync(context, new MyEvents() {
            @Override
            public void OnSaved(Object Data) {
                super.OnSaved(Data);
                if (event != null) event.OnSaved(Data);
                setEvent(Data);
                send();
            }

            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
                if (event != null) event.OnFail(Data);
            }
        }, false);
    }

    /**
     * Deletion follows the same notify-then-send() order as the item save.
     */
    public void delete(Context context, COrdersMenuItems item, MyEvents event) {
        item.delete(context, new MyEvents() {
            @Override
            public void OnDeleted(Object Data) {
                super.OnDeleted(Data);
                if (event != null) event.OnDeleted(Data);
                setEvent(Data);
                send();
            }

            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
                if (event != null) event.OnFail(Data);
            }
        });
    }

    /**
     * On success the order is removed from the list by id, and the listeners receive the closed
     * order. A failure leaves the list unchanged.
     */
    public void close(Context context, final COrders order) {
        if (order == null) return;
        order.close(context, new MyEvents() {
            @Override
            public void OnSaved(Object Data) {
                super.OnSaved(Data);
                clearByID(order.orderid);
                setEvent(order);
                MyOrders.this.Write(context);
            }

            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
            }
        });
    }

    /**
     * After a successful print, sets prinded to 1 and follows the general print options: close the
     * order, or lock all its NA items to ON, or call lockMenu(order, false), which only
     * broadcasts. Write and the broadcast run even while the close is still pending. Exceptions
     * are swallowed.
     */
    public void print(Printer printer, final COrders order) {
        try {
            printer.print(context, order, new MyEvents() {
                @Override
                public void OnSaved(Object Data) {
                    super.OnSaved(Data);
                    order.prinded = 1;
                    if (MyPrinterGenaralOptionsView.isCloseAfterPrint(MyOrders.this.context)) {
                        close(MyOrders.this.context, order);
                    } else if (MyPrinterGenaralOptionsView.isLockAfterPrint(MyOrders.this.context)) {
                        lockMenu(order, true);
                    } else {
                        lockMenu(order, false);
                    }
                    MyOrders.this.Write(MyOrders.this.context);
                    setEvent(order);
                }

                @Override
                public void OnFail(Object Data) {
                    super.OnFail(Data);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Prints through printBillTemp; neither callback changes any state.
     */
    public void printBillTemp(Printer printer, final COrders order) {
        try {
            printer.printBillTemp(context, order, new MyEvents() {
                @Override
                public void OnSaved(Object Data) {
                    super.OnSaved(Data);
                }

                @Override
                public void OnFail(Object Data) {
                    super.OnFail(Data);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" when no order has the id or the order is DE or ME.
     */
    public String getTableByOrderID(long orderid) {
        COrders o = getByID(orderid);
        if (o != null) {
            return o.getTablename();
        }
        return "";
    }

    /**
     * Does nothing for a null item or an unchanged barapply. Otherwise it sets the value and saves
     * it, and success schedules send() and a broadcast.
     */
    public void applyOrderItem(COrdersMenuItems item, String barapply) {
        if (item == null || item.barapply.equals(barapply)) return;
        item.barapply = barapply;
        item.updateAsync(context, new MyEvents() {
            @Override
            public void OnSaved(Object Data) {
                super.OnSaved(Data);
                send();
                setEvent(this);
            }

            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
            }
        }, false);
    }

    /**
     * Saves the item as it is, with the same success handling as the overload above.
     */
    public void applyOrderItem(COrdersMenuItems item) {
        if (item == null) return;
        item.updateAsync(context, new MyEvents() {
            @Override
            public void OnSaved(Object Data) {
                super.OnSaved(Data);
                send();
                setEvent(this);
            }

            @Override
            public void OnFail(Object Data) {
                super.OnFail(Data);
            }
        }, false);
    }

    /**
     * Writes only locally with no server call, and broadcasts only when that write succeeds.
     */
    public void applyOrderItem_new(COrdersMenuItems item, String barapply) {
        if (item == null || item.barapply.equals(barapply)) return;
        item.barapply = barapply;
        if (item.Write(context)) {
            setEvent(this);
        }
    }

    public void lockMenu(long orderid, COrdersMenuItems item, boolean menuAllBar) {
    }

    /**
     * When menuAllBar is true, each item still marked NA (the ones the bar-print pass picks up) is
     * set to ON and saved. Each save calls send(), and the debounce merges them into one reload
     * command. The broadcast happens in both cases.
     */
    public void lockMenu(final COrders order, boolean menuAllBar) {
        if (menuAllBar) {
            for (final COrdersMenuItems items : order.orderItems) {
                if (items == null) continue;
                if (!items.barapply.equals("NA")) continue;
                items.barapply = "ON";
                items.updateAsync(context, new MyEvents() {
                    @Override
                    public void OnSaved(Object Data) {
                        super.OnSaved(Data);
                        send();
                    }

                    @Override
                    public void OnFail(Object Data) {
                        super.OnFail(Data);
                    }
                }, false);
            }
        }
        setEvent(order);
    }

    /**
     * Tells MyToPrintBarView first when it exists. Then, for each given item, the order's own copy
     * is found by itemid, set to ON or IN, and saved with up_New; items that are not in the order
     * are skipped.
     */
    public void lockMenu(final COrders order, List<COrdersMenuItems> items, boolean menuAllBar) {
        if (MyToPrintBarView.getInstance() != null)
            MyToPrintBarView.getInstance().lockMenu(items);
        if (order == null) return;
        for (final COrdersMenuItems items1 : items) {
            final COrdersMenuItems item = order.getItem(items1.itemid);
            if (item != null) {
                item.barapply = (menuAllBar) ? "ON" : "IN";
                item.up_New(context, new MyEvents() {
                    @Override
                    public void OnSaved(Object Data) {
                        super.OnSaved(Data);
                    }

                    @Override
                    public void OnFail(Object Data) {
                        super.OnFail(Data);
                    }
                });
            }
        }
        setEvent(order);
    }

    /**
     * Listeners receive OnStartConnectToServer before any request. Because init() returns false,
     * start() goes on to load().
     */
    public void start() {
        for (MyEvents e : events) {
            e.OnStartConnectToServer(this);
        }
        if (!init()) {
            load();
        } else {
            startSynFromServer();
        }
    }

    /**
     * Non-null while a sync cycle is pending; cleared when the download finishes or fails.
     */
    Handler _theSV = null;
    /**
     * Number of 500 ms waits in the current cycle; the download fires once it reaches 3.
     */
    long lastRun = 0;
    /**
     * Starts a cycle when none is pending or the counter is zero, with the first check after 1000
     * ms. Otherwise it only resets the counter, which postpones the pending download. Timing:
     * checks at 1000, 1500 and 2000 ms raise lastRun to 3, so the request goes out at about 2500
     * ms.
     */
    public void startSynFromServer() {
        Log.d("SYNC", "startSynFromServer");
        if (_theSV == null || lastRun == 0) {
            lastRun = 0;
            _theSV = new Handler();
            _theSV.postDelayed(synFromServer, 1000);
        } else {
            lastRun = 0;
        }
    }

    Runnable synFromServer = new Runnable() {
        @Override
        public void run() {
            try {
                // Waits in 500 ms ticks while the login sync or a full load runs. A cycle ends
                // after one download and does not repeat by itself.
                if (!MyLogin.getInstance().isSyning() && lastRun >= 3 && !isload) {
                    String url = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
                    DoServerUrl dsv = new DoServerUrl(context, url, new EventDownload() {
                        @Override
                        public void onStart(String dataCatch) {
                        }

                        @Override
                        public void onError(String msg) {
                            _theSV = null;
                        }

                        @Override
                        public void onFinish(String sdata) {
                            if (sdata != null) {
                                try {
                                    if (sdata != null && sdata != "" && sdata != null) {
                                        Gson gson = IClass.gson();
                                        MyOrders data = gson.fromJson(sdata, MyOrders.class);
                                        for (COrders o : data.orders) {
                                            o.setDataFromDictionary();
                                            if (o.tables != null && o.tables.size() > 0) {
                                                for (COrdersTables t : o.tables) {
                                                }
                                            }
                                            // find() matches any status, so local OF or DE entries
                                            // are matched too.
                                            COrders order = find(o.orderid);
                                            if (order == null) {//add new order
                                                // A new server order is shown only if it is ON, but
                                                // maxid advances for every new order.
                                                if (o.orderstatus.equals("ON")) {
                                                    orders.add(0, o);
                                                    setEvent(o);
                                                }
                                                maxid = Math.max(maxid, o.orderid + 1);
                                            } else if (!o.EqualsExt2(order)) {
                                                if (order.getLastUpdate().before(o.getLastUpdate())) {
                                                    // If the local order is ON or the cashier changed,
                                                    // the item list is copied, restored after replaceBy,
                                                    // and the totals rebuilt. A local OF order whose
                                                    // cashier changed keeps its own cashier.
                                                    if (order.orderstatus.equals("ON") || o.cashierid != order.cashierid) {
                                                        String status = order.orderstatus;
                                                        int cashierid = order.cashierid;
                                                        List<COrdersMenuItems> items = new ArrayList<>();
                                                        items.addAll(order.orderItems);
                                                        order.replaceBy( o);
                                                        order.orderItems = items;
                                                        order.setDataFromDictionary();
                                                        if (status.equals("OF") && cashierid != o.cashierid) {
                                                            order.cashierid = cashierid;
                                                        }
                                                    } else {
                                                        List<COrdersMenuItems> items = order.orderItems;
                                                        order.replaceBy(o);
                                                        order.orderItems = items;
                                                    }
                                                }
                                                // Broadcast even when the local copy was the newer
                                                // one.
                                                setEvent(order);
                                            }
                                        }
                                        // orderid tracks runs of consecutive items from the same
                                        // order, so each run refreshes its order once. Example:
                                        // items for orders 5, 5, 7 refresh order 5 when the first
                                        // item of 7 is reached, and order 7 after the loop.
                                        long orderid = -1;
                                        for (COrdersMenuItems i : data.items) {
                                            COrdersMenuItems item = getItemByID(i.orderid, i.itemid);
                                            // For an unknown item, a copy under another order is
                                            // removed, toppings take the item's companyid, and the
                                            // item is added to its order if that order exists at
                                            // any status.
                                            if (item == null) {//add new item
                                                clear(i.orderid, i.itemid);
                                                int menuitemid = i.menuitemid;
                                                int unitid = i.unitid;
                                                for (COrdersMenuItems t : i.getTopping())
                                                    t.companyid = i.companyid;
                                                COrders order = find(i.orderid);
                                                if (order != null) order.add(i);
                                            } else {//update order item inf
                                                // A local item marked DE is never overwritten; any
                                                // other differing item is replaced.
                                                if (!item.barapply.equals("DE") && !item.EqualsExt(i)) {
                                                    for (COrdersMenuItems t : i.getTopping())
                                                        t.companyid = i.companyid;
                                                    if (item.barapply.equals("NA") || item.barapply.equals("DE") || i.barapply.equals("DE")) {
                                                        if (!item.barapply.equals("NA") && !item.barapply.equals("DE") && i.barapply.equals("DE") && item.quantity > 0) {
                                                            getByID(i.orderid);
                                                        }
                                                    } else {
                                                        if (item.quantity - i.quantity > 0) {
                                                            getByID(i.orderid);
                                                        }
                                                    }
                                                    item.replaceBy(i);
                                                }
                                            }
                                            if (orderid != i.orderid) {
                                                if (orderid != -1) {
                                                    COrders o = getByID(orderid);
                                                    if (o != null) {
                                                        o.setDataFromDictionary();
                                                        setEvent(o);
                                                    }
                                                }
                                                orderid = i.orderid;
                                            }
                                        }
                                        // The last order is broadcast only when reCalPayOnLine()
                                        // returns true, while earlier orders are broadcast
                                        // unconditionally.
                                        if (orderid != -1) {
                                            COrders order = getByID(orderid);
                                            if (order != null) {
                                                order.setDataFromDictionary();
                                                if (order.reCalPayOnLine()) {
                                                    setEvent(order);
                                                }
                                            }
                                        }
                                        // A count mismatch triggers a full reload and leaves the
                                        // cursor unchanged. Otherwise the cursor moves to the
                                        // server time only when orders or items came back.
                                        if (data.count != getCount()) {
                                            _theSV = null;
                                            load();
                                        } else {
                                            if (data.orders.size() > 0 || data.items.size() > 0) {
                                                iservertime = data.iservertime;
                                                synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(data.iservertime);
                                                MyOrders.this.Write(MyOrders.this.context);
                                            }
                                            setEvent(MyOrders.this);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // A print pass is scheduled after any non-null response, even if
                                // parsing failed.
                                try {
                                    doPrintTicket();
                                } catch (Exception e) {
                                }
                            }
                            // Clearing the handler ends the cycle, so the next
                            // startSynFromServer() starts a new one.
                            _theSV = null;
                        }
                    });
                    // Asks for "invoices" changed since the cursor; load() asks for "orders"
                    // without a time.
                    dsv.addParaPost("key", "invoices");
                    dsv.addParaPost("fromtime",
                            DBAsync.toDisplayDateTime(synToTime));
                    MyLogin.getInstance().doPost(dsv);
                } else {
                    // Waiting path: counts one more tick and checks again in 500 ms.
                    lastRun += 1;
                    new Handler().postDelayed(synFromServer, 500);
                }
            } catch (Exception e) {
            }
        }
    };

    public void doPrintTicket() {
        // The no-argument Handler posts to the calling thread's looper. Each call schedules its
        // own pass after 1 s.
        new Handler().postDelayed(print, 1000);
    }

    Runnable print = new Runnable() {
        @Override
        public void run() {
            try {
                // Collects the NA items of every ON order and sends them to each enabled bar
                // printer. A printer whose type is below 1 needs a device, types 2 and above print
                // without that check, and types from 1 up to 2 are skipped. Returns early when
                // there are no printers or no items.
                List<PrinterBar> printers = PrinterBar.getPrinters(context);
                if (printers.size() <= 0) return;
                List<COrdersMenuItems> items = new ArrayList<>();
                for (COrders order : orders) {
                    if (!order.orderstatus.equals("ON")) continue;
                    for (final COrdersMenuItems items1 : order.orderItems) {
                        if (!items1.barapply.equals("NA")) continue;
                        items.add(items1);
                    }
                }
                if (items.size() <= 0) return;
                for (PrinterBar printer : printers) {
                    if (!printer.printerstatus) continue;
                    if ((printer.type < 1 && printer.device != null)
                            || (printer.type >= 2))
                        printer.print(items, true, true, true);
                }
            } catch (Exception ee) {
            }
        }
    };

    /**
     * Skipped while a load is running. The list is cleared only once a non-empty response arrives
     * and is then rebuilt with orders of every status, followed by maxid, the cursor, Write, a
     * broadcast and a print pass. isload is reset after success, a parse failure or an error.
     */
    void load() {
        if (isload) return;
        isload = true;
        String url = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl dsv = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onStart(String dataCatch) {
            }

            @Override
            public void onError(String msg) {
                isload = false;
            }

            @Override
            public void onFinish(String sdata) {
                try {
                    if (sdata != null && sdata != "" && sdata != null) {
                        orders.clear();
                        Gson gson = IClass.gson();
                        MyOrders data = gson.fromJson(sdata, MyOrders.class);
                        if (data != null) {
                            for (COrders o : data.orders) {
                                o.setDataFromDictionary();
                                MyOrders.this.orders.add(o);
                                maxid = Math.max(maxid, o.orderid + 1);
                            }
                            iservertime = data.iservertime;
                            synToTime = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(data.iservertime);
                            MyOrders.this.Write(MyOrders.this.context);
                            setEvent(MyOrders.this);
                            doPrintTicket();
                        }
                    }
                } catch (Exception ee) {
                }
                isload = false;
            }
        });
        dsv.addParaPost("key", "orders");
        MyLogin.getInstance().doPost(dsv);
    }

    /**
     * Calls OnDataChanged on each listener, on the calling thread.
     */
    void setEvent(Object data) {
        for (MyEvents e : events)
            e.OnDataChanged(data);
    }

    /**
     * Replaces the shared context used by loading, syncing and printing. A listener is not added
     * if one with the same non-null call is already registered. While status is -1 each
     * registration calls start(); otherwise the new listener receives this instance at once.
     */
    public void setEvent(Context context, MyEvents event) {
        this.context = context;
        for (MyEvents e : events) {
            if (e.call == null || event.call != e.call) continue;
            return;
        }
        events.add(event);
        if (status == -1) {
            start();
        } else {
            if (event != null) event.OnDataChanged(this);
        }
    }

    /**
     * Removes only the first listener with the same non-null call, then returns at once.
     */
    public void unEvent(Object call) {
        for (MyEvents e : events) {
            if (e.call == null || call != e.call) continue;
            events.remove(e);
            return;
        }
    }

    /**
     * 0 when idle; otherwise counts the 500 ms ticks of the reload-command countdown.
     */
    int delay = 0;
    /**
     * Emits the command once delay passes 5. Trace: send() sets delay to 1, ticks raise it to 6,
     * and the tick after that emits, about 3 s after the first send(). delay is reset to 0 before
     * the emit, so a thrown exception still leaves the debounce idle.
     */
    Runnable emit = new Runnable() {
        @Override
        public void run() {
            try {
                if (delay > 5) {
                    delay = 0;
                    String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|reload|-1";
                    ZCloudSV.getInstance().emit("command", s);
                } else {
                    delay += 1;
                    new Handler().postDelayed(emit, 500);
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Schedules the countdown only when idle. Setting delay back to 1 restarts a running
     * countdown, so a burst of saves produces one command roughly 3 s after the last call.
     */
    void send() {
        if (delay == 0) new Handler().postDelayed(emit, 500);
        delay = 1;
    }


    /**
     * Returns true with no other work, so the Write(context) calls after changes report success
     * without storing anything.
     */
    @Override
    public boolean Write(Context context) {
        return true;
    }
}
