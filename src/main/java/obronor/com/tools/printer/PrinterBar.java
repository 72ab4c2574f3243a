/*
 * Manages one ticket printer: its settings are kept in a local SQLite table and optionally merged
 * with printers fetched from the server, and order items are split into MyTicket objects and
 * printed one at a time. print() filters and splits items according to printtype and appends
 * tickets to queenTickets, then doPrint drains that queue on a Handler every second, handing each
 * ticket this printer and waiting for its OnSaved or OnFail before moving on. Print() sends a
 * rendered bitmap over Bluetooth (type -1 or 0), LAN (type 2) or USB (other types). State shared
 * across calls includes the printed-item list dain, the printting flag, the open Bluetooth streams
 * and the static printers cache and focus.
 */
package obronor.com.tools.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.Class.COrdersMenuItems;
import obronor.com.DBAsync.DataPrintersBar;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.Until;
import obronor.com.tools.invoice.MyTicket;
import obronor.com.tools.invoice.ZaPaperSizeBar;
import obronor.com.zaposvn.LoginActivity;

import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;
import com.sewoo.jpos.printer.ESCPOSPrinter;
import com.sewoo.request.android.RequestHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PrinterBar {
    /**
     * The printer whose list cell is currently highlighted; focus() and unFocus() keep at most one
     * cell highlighted by clearing the previous holder first.
     */
    public static PrinterBar focus = null;
    MyEvents events = null;
    COrders order = null;
    Bitmap billImage = null;
    Context context = null;
    /**
     * Set only on printers fetched from the server in getPrinters, where it names the account the
     * printer came from.
     */
    @SerializedName("email")
    public String email = "";
    /**
     * For server printers this is the same list object received from the server, shared by every
     * printer of that response.
     */
    @SerializedName("installedprinters")
    public List<Printer> installedPrinters = new ArrayList<>();
    /**
     * Static cache filled once by getPrinters; later calls return the same list until it is set
     * back to null.
     */
    public static List<PrinterBar>printers=null;
    @SerializedName("companyid")
    public int companyid = -1;
    /**
     * -1 marks a printer that was never stored; save() then assigns the next free id, and delete()
     * removes no row for it.
     */
    @SerializedName("printerid")
    public int printerid = -1;
    @SerializedName("printerno")
    public String PrinterNo = "";
    @SerializedName("printername")
    public String Printername = "";
    @SerializedName("pagename")
    public String PageName = "";
    @SerializedName("address")
    public String address = "";
    /**
     * -1 or 0 selects Bluetooth, 2 selects LAN and any other value goes to the USB path in
     * Print(); getPrinters gives type 1 to printers fetched from the server, and save() does not
     * store type 1 locally.
     */
    @SerializedName("type")
    public int type = 0;
    @SerializedName("pagesize")
    public int pagesize = 0;
    @SerializedName("numcopy")
    public int numcopy = 1;
    /**
     * Chooses how print() splits items into tickets; 5 and 7 make print() return at once, and 5
     * also makes delMenuID a no-op.
     */
    @SerializedName("printtype")
    public int printtype = 0;
    @SerializedName("alarm")
    public int alarm = 0;
    @SerializedName("printerstatus")
    public boolean printerstatus = false;
    /**
     * Passed to every MyTicket and to MyOrders.lockMenu after a ticket prints or an already
     * printed item is seen again.
     */
    @SerializedName("lockmenu")
    public boolean lockmenu = true;
    @SerializedName("printcancel")
    public boolean printcancel = true;
    @SerializedName("printmoving")
    public boolean printmoving = true;
    /**
     * Stored and sent as the JSON keys left and right; not used for printing in this class.
     */
    @SerializedName("left")
    public double vleft = 0.1;
    @SerializedName("right")
    public double vright = 0.1;
    @SerializedName("keyhot")
    public String keyhot = "";
    @SerializedName("status")
    public String status = "ON";
    /**
     * Has no SerializedName, so it is kept only in the SQLite column and the constructors, not in
     * the JSON mapping.
     */
    public int fontsize = 5;
    public boolean online = true;
    public UsbDevice usbDevice;
    public BluetoothDevice device;
    /**
     * A null list makes checkMenu accept every item, while an empty list accepts none.
     */
    @SerializedName("menus")
    public List<CMenusPrinter> Menus = new ArrayList<CMenusPrinter>();
    /**
     * True once the Bluetooth link is closed or failed to open; Print() then reopens the socket
     * before writing.
     */
    volatile boolean stopWorker = false;
    /**
     * Item ids of order lines this instance has printed successfully; print() skips them so a line
     * is not printed twice.
     */
    List<Long> dain = new ArrayList<>();
    /**
     * Pending tickets in order; the head is the one being printed and is removed only when its
     * OnSaved arrives.
     */
    List<MyTicket> queenTickets = new ArrayList<>();
    /**
     * True while the head ticket is printing; doPrint only polls while it is set.
     */
    boolean printting = false;
    /**
     * Queue runner posted on the Handler of the thread that created it; it reposts itself every
     * second until the queue is empty, so tickets print strictly one after another.
     */
    Runnable doPrint = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d("DAIN", printting ? "Dang in ..." : "Cho in ...");
                // A ticket is still in progress, so check again in a second instead of starting
                // another.
                if (printting) {
                    new Handler().postDelayed(doPrint, 1000);
                } else if (queenTickets.size() > 0) {
                    printting = true;
                    final MyTicket ticket = queenTickets.get(0);
                    // The callbacks are set just before printing so this printer learns the
                    // outcome of each ticket and can move the queue on.
                    ticket.setEvents(new MyEvents() {
                        @Override
                        public void OnSaved(Object sender) {
                            super.OnSaved(sender);
                            MyTicket t = (MyTicket) sender;
                            // Removing the ticket only on success keeps a failed ticket at the
                            // head, so the next tick retries it.
                            queenTickets.remove(t);
                            Log.d("DAIN", "---------");
                            printting = false;
                            // Recording each printed item id makes later print() calls skip these
                            // lines.
                            for (COrdersMenuItems items : t.Items) {
                                dain.add(items.itemid);
                            }
                            try {
                                // Marks the printed items in the order according to lockmenu;
                                // errors here do not affect the queue.
                                MyOrders.getInstance().lockMenu(t.order, t.Items, lockmenu);
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void OnFail(Object sender) {
                            // Clearing the flag lets the next tick, already posted below, retry
                            // the same head ticket a second later.
                            super.OnFail(sender);
                            printting = false;
                            try {
                                ZScreen.getInstance().doWaiting("Lỗi máy in, xin vui lòng kiểm tra lại.", Color.RED);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    ticket.print(PrinterBar.this);
                    // Reposted whatever the outcome, so the chain keeps running until the queue is
                    // empty.
                    new Handler().postDelayed(doPrint, 1000);
                } else {
                    // With the queue drained, a command made of the user's email, key code and
                    // "order|reload|-1" is sent to the server, and no further tick is posted.
                    printting = false;
                    String commear = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode;
                    commear += "|order|reload|-1";
                    ZCloudSV.getInstance().emit("command", commear);
                }
            } catch (Exception ex) {
                // Any failure resets the flag and keeps polling only while tickets remain, so one
                // bad ticket does not stop the queue.
                printting = false;
                if (queenTickets.size() > 0) {
                    new Handler().postDelayed(doPrint, 1000);
                }
            }
        }
    };
    /**
     * Run a second after construction of a Bluetooth printer and after a Bluetooth write error, to
     * find the bonded device again.
     */
    Runnable searchBLT = new Runnable() {
        @Override
        public void run() {
            try {
                searchPrinterBluetooth();
            } catch (Exception ex) {
            }
        }
    };
    /**
     * The list cell built by getPrinterView; focus() and unFocus() recolor it, and it stays null
     * until a view is built.
     */
    ViewGroup fvIcon = null;
    /**
     * Paper layout cache filled by getZaPaperSizeBar and cleared by save() so changed page size or
     * print type take effect.
     */
    ZaPaperSizeBar zaPaperSizeBar=null;
    public PrinterBar() {

    }

    public PrinterBar(Context context) {
        this.context = context;
    }

    /**
     * Copies fields through replaceBy, so the two lists and the Bluetooth device are shared with
     * the other printer.
     */
    public PrinterBar(PrinterBar other) {
        replaceBy(other);
    }

    /**
     * Builds the cached list once: local printers of the current company first, then, for users
     * whose role is below 1, the printers returned by the server call "printer"/"bar" are appended
     * by its callback.
     */
    public static List<PrinterBar> getPrinters(Context context){
        if(printers==null){
            printers=getAllPrinters(context);
            if(printers==null){
                printers=new ArrayList<>();
            }
            if(MyLogin.getInstance().user.role<1){
                ZCloudSV.getInstance().get("printer", "bar", new CallBack() {
                    @Override
                    public void onFinish(Object data) {
                        try{
                            // A response that fails to parse is dropped silently, leaving only the
                            // local printers in the cache.
                            DataPrintersBar dataPrintersBar=IClass.gson().fromJson(data.toString(), DataPrintersBar.class);
                            String sub=dataPrintersBar.email;
                            // The email is shortened for display, e.g. "kitchen@x" becomes
                            // "KITCH..." and a name "Bar" turns into "Bar/KITCH..."; an email of
                            // five characters or fewer is only upper-cased.
                            if(sub.length()>5){
                                sub=sub.substring(0, 5)+"...";
                            }
                            sub=sub.toUpperCase();
                            if(dataPrintersBar.installedPrinters!=null){
                                for(Printer printer:dataPrintersBar.installedPrinters){
                                    // Server printers get type 1 so save() skips local storage and
                                    // the network icon is shown.
                                    printer.type=1;
                                    printer.Printername+="/"+sub;
                                    printer.email=dataPrintersBar.email;
                                    Printer.addInstalledPrinters(printer);
                                }
                            }
                            for(PrinterBar printer:dataPrintersBar.printerBars){
                                printer.type=1;
                                printer.email=dataPrintersBar.email;
                                printer.Printername+="/"+sub;
                                // Every printer from this response shares the one
                                // installedPrinters list.
                                printer.installedPrinters=dataPrintersBar.installedPrinters;
                                printers.add(printer);
                            }
                        }catch(Exception ex){

                        }
                    }

                    @Override
                    public void onError(Object msg, String line) {

                    }
                });
            }
        }
        return printers;
    }
    /**
     * Returns the name without the "/owner" suffix added in getPrinters, e.g. "Bar/KITCH..." gives
     * "Bar"; a name with no slash or starting with one is returned unchanged.
     */
    public String getPrintername(){
        if(Printername==null||Printername.indexOf("/")<=0){
            return Printername;
        }
        return Printername.substring(0, Printername.indexOf("/"));
    }
    /**
     * Used by getAllPrinters to rebuild a stored printer row field by field.
     */
    public PrinterBar(Context context, int companyid, int printerid, String printername, String printerno, String address,
                      int type, int pagesize, int numcopy, int printtype, int alarm, boolean printerstatus,
                      boolean lockmenu, boolean printcancel, boolean printmoving, double left, double right, int fontsize) {
        this.context = context;
        this.companyid = companyid;
        this.printerid = printerid;
        this.Printername = printername;
        this.PrinterNo = printerno;
        this.address = address;
        this.type = type;
        this.pagesize = pagesize;
        this.numcopy = numcopy;
        this.printtype = printtype;
        this.alarm = alarm;
        this.printerstatus = printerstatus;
        this.lockmenu = lockmenu;
        this.printcancel = printcancel;
        this.printmoving = printmoving;
        this.vleft = left;
        this.vright = right;
        this.fontsize = fontsize;
        // Bluetooth printers look up their bonded device a second later, so device may still be
        // null if Print() is called right after loading.
        if (type < 1) {
            new Handler().postDelayed(searchBLT, 1000);
        }
    }

    /**
     * Creates a new, unsaved printer for the current company; printerid stays -1 until save().
     */
    public PrinterBar(Context context, String printername, int type) {
        this.context = context;
        this.companyid = MyLogin.getInstance().company.companyid;
        this.printerid = -1;
        this.Printername = printername;
        this.type = type;
        if (type == 2) {
            this.address = getIPAddress(true);
            if (address != null && address.lastIndexOf(".") > 0) {
                address = address.substring(0, address.lastIndexOf(".")) + ".123";
            }
        } else if (type >= 3) {
            address = "USB PORT";
        }
    }

    /**
     * Finds the USB device by the stored address the first time, then opens it and prints the
     * current billImage; when no device info is found or it cannot be opened, OnFail is raised
     * instead.
     */
    void connectUSBAndPrint(Context context, MyEvents events) {
        this.context = context;
        if(usbDevice==null){
            usbDevice = LoginActivity.getIntance().searchUSBDevice(address);
        }
        USBConnectionInfo info = USBConnectionInfo.getUSBConnectionInfo(context, usbDevice);
        if (info != null) {
            if (info.open()) {
                info.print(billImage, events);
                return;
            }
        }
        if (events != null) {
            events.OnFail(this);
        }
    }

    /**
     * When the shared LAN port is already connected it is only disconnected; otherwise connTask
     * connects to address in the background and prints from onPostExecute.
     */
    void conextAndPrint(Context context, MyEvents events) {
        this.context = context;
        try {
            if (LoginActivity.getIntance().wifiPort.isConnected()) {
                wifiDisConn();
            } else {
                wifiConn(address, events);
            }
        } catch (IOException e) {
            ZScreen.getInstance().doWaiting("Lỗi máy in, xin vui lòng kiểm tra lại.", Color.RED);
        } catch (InterruptedException e) {
            Log.e("PRINTER", e.getMessage(), e);
        }
    }

    /**
     * The connection runs in an AsyncTask so the network connect does not block the calling
     * thread.
     */
    private void wifiConn(String ipAddr, MyEvents events) throws IOException {
        connTask c = new connTask(events);
        c.execute(ipAddr);
    }

    /**
     * Returns true when there is no port or a connected port was closed (also stopping the request
     * thread started in connTask), and false when the port exists but was not connected or closing
     * threw.
     */
    boolean wifiDisConn() throws IOException, InterruptedException {
        try {
            if (LoginActivity.getIntance().wifiPort == null) {
                return true;
            } else if (LoginActivity.getIntance().wifiPort.isConnected()) {
                LoginActivity.getIntance().wifiPort.disconnect();
                hThread.interrupt();
                return true;
            }
        } catch (IOException e) {
        } catch (InterruptedException e1) {
        }
        return false;
    }

    /**
     * Builds a fresh instance, so the clone gets its own empty ticket queue and printed list while
     * sharing the lists that replaceBy copies by reference.
     */
    @Override
    public PrinterBar clone() {
        PrinterBar item = new PrinterBar();
        item.replaceBy(this);
        return item;
    }

    /**
     * Copies settings field by field; Menus, installedPrinters and device are shared rather than
     * copied, and keyhot, status, online and usbDevice are not copied at all.
     */
    public void replaceBy(PrinterBar item) {
        this.context = item.context;
        this.email = item.email;
        this.installedPrinters=item.installedPrinters;
        this.companyid = item.companyid;
        this.printerid = item.printerid;
        this.PrinterNo = item.PrinterNo;
        this.Printername = item.Printername;
        this.PageName = item.PageName;
        this.address = item.address;
        this.type = item.type;
        this.pagesize = item.pagesize;
        this.numcopy = item.numcopy;
        this.printtype = item.printtype;
        this.alarm = item.alarm;
        this.printerstatus = item.printerstatus;
        this.lockmenu = item.lockmenu;
        this.printcancel = item.printcancel;
        this.printmoving = item.printmoving;
        this.vleft = item.vleft;
        this.vright = item.vright;
        this.fontsize = item.fontsize;
        this.device = item.device;
        this.Menus = item.Menus;
    }

    /**
     * Builds the JSON by hand for the server; the name goes out without its "/owner" suffix, and
     * address, type, pagesize, fontsize and email are not included.
     */
    public String toJSONString() {
        String json = "{";
        json += "\"companyid\":" + companyid + ",";
        json += "\"printerid\":" + printerid + ",";
        json += "\"printerno\":\"" + PrinterNo + "\",";
        json += "\"printername\":\"" + getPrintername() + "\",";
        json += "\"pagename\":\"" + PageName + "\",";
        json += "\"numcopy\":" + numcopy + ",";
        json += "\"printtype\":" + printtype + ",";
        json += "\"alarm\":" + alarm + ",";
        json += "\"printerstatus\":" + printerstatus + ",";
        json += "\"lockmenu\":" + lockmenu + ",";
        json += "\"printcancel\":" + printcancel + ",";
        json += "\"printmoving\":" + printmoving + ",";
        json += "\"left\":" + vleft + ",";
        json += "\"right\":" + vright + ",";
        json += "\"keyhot\":\"" + keyhot + "\",";
        json += "\"status\":\"" + status + "\",";
        json += "\"menus\":[";
        String x = "";
        // Each menu entry is joined with commas, so an empty list gives "menus":[].
        for (int i = 0; i < Menus.size(); i++) {
            if (!x.equals(""))
                x += ",";
            x += Menus.get(i).toJSONString();
        }
        json += x;
        json += "]";
        json += "}";
        return json;
    }


    /**
     * Chooses the cell icon from type; a stored LAN printer (printerid 0 or more) that is not on
     * the device's subnet gets the error icon.
     */
    public int iconResourceID(Context context) {
        if (type == -1 || type == 0) {
            return R.drawable.icon_printer_bluetooth;
        } else if (type == 1) {
            return R.drawable.za_icon_printer_net;
        } else if (type == 2) {
            if (printerid >= 0 && !testIpAddressLocal(context)) {
                return R.drawable.za_icon_printer_error;
            }
            return R.drawable.za_icon_printer_lan;
        } else {
            return R.drawable.za_icon_printer_usb;
        }
    }

    /**
     * Keeps one entry per menu item: an existing entry only has its floor updated, otherwise a new
     * entry bound to this printer's company and id is added.
     */
    public void addMenuID(int menuitemid, int floorid) {
        for (CMenusPrinter item : Menus) {
            if (item.menuitemid == menuitemid) {
                item.floorid=floorid;
                return;
            }
        }
        Menus.add(new CMenusPrinter(context, companyid, printerid, menuitemid,floorid));
    }

    /**
     * Removes only the first entry with that menu item id; printers with printtype 5 keep their
     * list unchanged.
     */
    public void delMenuID(int menuitemid) {
        if (Menus == null || printtype == 5) {
            return;
        }
        for (int i = 0; i < Menus.size(); i++) {
            if (Menus.get(i).menuitemid == menuitemid) {
                Menus.remove(i);
                return;
            }
        }
    }

    /**
     * True when this instance has already printed the order line with that item id.
     */
    public boolean checkDaIn(COrdersMenuItems items) {
        return dain.indexOf(items.itemid) >= 0;
    }

    /**
     * Decides whether this printer handles the line's menu item; a null menu list accepts
     * everything.
     */
    public boolean checkMenu(COrdersMenuItems items) {
        if (Menus == null) {
            return true;
        }
        for (int i = 0; i < Menus.size(); i++) {
            if (Menus.get(i).menuitemid == items.menuitemid) {
                return true;
            }
        }
        return false;
    }

    public boolean checkMenu(int menuID) {
        if (Menus == null) {
            return true;
        }
        for (int i = 0; i < Menus.size(); i++) {
            if (Menus.get(i).menuitemid == menuID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by item id rather than object identity, so two copies of the same order line count
     * as one.
     */
    boolean indexOfList(List<COrdersMenuItems> items, COrdersMenuItems findItem) {
        for (COrdersMenuItems item : items) {
            if (item.itemid == findItem.itemid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns order lines into queued tickets according to printtype; auto calls are ignored while
     * printerstatus is off, and when all is false most modes stop after the first line that
     * produced tickets.
     */
    public void print(List<COrdersMenuItems> pItems, boolean auto, boolean all, boolean ischeck) {
        if (pItems == null || pItems.size() <= 0) {
            return;
        }
        if (!printerstatus && auto) {
            return;
        }
        // Print types 5 and 7 never queue tickets from here.
        if (printtype == 5 || printtype == 7) {
            return;
        }
        // Drops duplicate lines with the same item id, keeping the first occurrence and its
        // position.
        List<COrdersMenuItems> t = new ArrayList<>();
        for (COrdersMenuItems item : pItems) {
            if (!indexOfList(t, item)) {
                t.add(item);
                if (printtype == 3 && item.getMenuItem() != null && item.getMenuItem().getMenuTOC() != null) {
                    if (item.getMenuItem().typeid == 2) {
                        for (CCategories.MenuTOPCOM tm : item.getMenuItem().getMenuTOC()) {
                        }
                    }
                }
            }
        }
        List<COrdersMenuItems> items = new ArrayList<>();
        // saveItems collects lines that were handled or skipped for this printer; items holds the
        // lines of the ticket being built.
        List<COrdersMenuItems> saveItems = new ArrayList<>();

        // One ticket per unit: each ticket holds a clone whose quantity is the running count, plus
        // the full quantity, so units can be numbered on paper; this mode ignores all and handles
        // every line.
        if (printtype == 1) {
            while (t.size() > 0) {
                COrdersMenuItems item = t.get(0);
                t.remove(item);
                if (checkDaIn(item)) {
                    continue;
                }
                if (checkMenu(item)) {
                    double quantity = item.quantity;
                    double sum = 0;
                    // The step is 1 until less than one unit is left, then the remainder, e.g.
                    // quantity 2.5 gives tickets with 1, 2 and 2.5 and quantity 3 gives 1, 2 and
                    // 3; quantity 0 gives no ticket.
                    while (sum < quantity) {
                        sum += (sum >= quantity - 1 ? quantity - sum : 1);
                        // Cloning keeps the original line's quantity unchanged while each ticket
                        // carries its own count.
                        COrdersMenuItems item2 = item.clone();
                        item2.quantity = sum;
                        items.clear();
                        items.add(item2);
                        long orderid = items.get(0).orderid;
                        MyTicket ticket = new MyTicket(context, orderid, lockmenu, items, quantity, 0);
                        queenTickets.add(ticket);
                    }
                    saveItems.add(item);
                } else {
                    saveItems.add(item);
                }
            }
            t.addAll(saveItems);
        } else if (printtype == 2) {
            while (t.size() > 0) {
                COrdersMenuItems item = t.get(0);
                t.remove(item);
                if (checkDaIn(item)) {
                    continue;
                }
                if (!checkMenu(item)) {
                    saveItems.add(item);
                    continue;
                }
                items.clear();
                items.add(item);
                MyTicket ticket = new MyTicket(context, items.get(0).orderid, lockmenu, items);
                queenTickets.add(ticket);
                saveItems.addAll(items);
                // With all false, only the first line that is not yet printed and belongs to this
                // printer is queued.
                if (!all) {
                    break;
                }
            }
            t.addAll(saveItems);
        } else if (printtype == 3) {
            while (t.size() > 0) {
                COrdersMenuItems item = t.get(0);
                t.remove(item);
                if (checkDaIn(item)) {
                    continue;
                }
                if (!checkMenu(item)) {
                    saveItems.add(item);
                    continue;
                }
                double quantity = item.quantity;
                double sum = 0;
                while (sum < quantity) {
                    sum += (sum >= quantity - 1 ? quantity - sum : 1);
                    // After the loop the line's quantity equals its original value again, since
                    // the last step always reaches it exactly.
                    item.quantity = sum;
                    items.clear();
                    items.add(item);
                    long orderid = items.get(0).orderid;
                    COrders order = MyOrders.getInstance().getByID(orderid);
                    double totalQuanity = order != null ? order.getTotalQuantity() : 0;
                    MyTicket ticket = new MyTicket(context, orderid, lockmenu, items, quantity, totalQuanity);
                    queenTickets.add(ticket);
                }
                saveItems.add(item);
                if (!all) {
                    break;
                }
            }
            t.addAll(saveItems);
        } else if (printtype == 4) {
            long orderid = -1;
            items.clear();
            while (t.size() > 0) {
                COrdersMenuItems item = t.get(0);
                t.remove(item);
                if (checkDaIn(item)) {
                    continue;
                }
                if (!checkMenu(item)) {
                    saveItems.add(item);
                    continue;
                }
                double quantity = item.quantity;
                double sum = 0;
                // units are grouped two per ticket
                while (sum < quantity) {
                    sum += (sum >= quantity - 1 ? quantity - sum : 1);
                    item.quantity = sum;
                    items.add(item);
                    orderid = item.orderid;
                    if (sum < quantity) {
                        COrdersMenuItems newItem = new COrdersMenuItems(item);
                        sum += (sum >= quantity - 1 ? quantity - sum : 1);
                        newItem.quantity = sum;
                        items.add(newItem);
                    }
                    if (items.size() == 2) {
                        MyTicket ticket = new MyTicket(context, orderid, lockmenu, items);
                        items.clear();
                    }
                }
                saveItems.add(item);
                if (!all) {
                    break;
                }
            }
            if (items.size() > 0) {
                MyTicket ticket = new MyTicket(context, orderid, lockmenu, items);
                items.clear();
            }
            t.addAll(saveItems);
        } else if (printtype == 6) {
            while (t.size() > 0) {
                COrdersMenuItems item = t.get(0);
                t.remove(item);
                if (checkDaIn(item)) {
                    continue;
                }
                if (!checkMenu(item)) {
                    saveItems.add(item);
                    continue;
                }
                double quantity = item.quantity;
                // A total of 0 for single units presumably lets the ticket omit the count; only
                // the value passed is shown here, so treat it as the rule kept.
                double sum = quantity > 1 ? quantity : 0;
                double count = 0;
                while (count < quantity) {
                    count += (count >= quantity - 1 ? quantity - count : 1);
                    item.quantity = count;
                    items.clear();
                    items.add(item);
                    long orderid = items.get(0).orderid;
                    MyTicket ticket = new MyTicket(context, orderid, lockmenu, items, sum, 0);
                    queenTickets.add(ticket);
                }
                saveItems.add(item);
                if (!all) {
                    break;
                }
            }
            t.addAll(saveItems);
        } else if (printtype == 7) {
            while (t.size() > 0) {
                COrdersMenuItems item = t.get(0);
                t.remove(item);
                if (checkDaIn(item)) {
                    continue;
                }
                if (!checkMenu(item)) {
                    saveItems.add(item);
                    continue;
                }
                if (items.size() == 0 || items.get(0).orderid == item.orderid) {
                    items.add(item);
                    continue;
                } else {
                    List<COrdersMenuItems> tt = new ArrayList<>();
                    for (COrdersMenuItems map : items) {
                        if (!checkDaIn(map)) {
                            tt.add(new COrdersMenuItems(map));
                        }
                    }
                    MyTicket ticket = new MyTicket(context, items.get(0).orderid, lockmenu, tt);
                    queenTickets.add(ticket);
                    saveItems.addAll(items);
                    items.clear();
                }
                if (!all) {
                    break;
                } else {
                    items.add(item);
                }
            }
            if (items.size() > 0) {
                List<COrdersMenuItems> tt = new ArrayList<>();
                for (COrdersMenuItems map : items) {
                    if (!checkDaIn(map)) {
                        tt.add(new COrdersMenuItems(map));
                    }
                }
                MyTicket ticket = new MyTicket(context, items.get(0).orderid, lockmenu, tt);
                queenTickets.add(ticket);
                saveItems.addAll(items);
            }
            t.addAll(saveItems);
        } else {
            // group consecutive items of the same order into one ticket
            while (t.size() > 0) {
                // Lines stay in their given order; a new ticket starts whenever the order id
                // changes, so lines of one order must be adjacent to share a ticket.
                COrdersMenuItems item = t.get(0);
                t.remove(item);
                // A line printed earlier is not printed again, but its order is still updated
                // through lockMenu.
                if (checkDaIn(item)) {
                    MyOrders.getInstance().lockMenu(item.orderid, item, lockmenu);
                    continue;
                }
                // With ischeck false the menu filter is skipped and every line not yet printed
                // goes to this printer.
                if (ischeck && !checkMenu(item)) {
                    saveItems.add(item);
                    continue;
                }
                // Lines of the same order as the first collected line are gathered until a
                // different order appears.
                if (items.size() == 0 || items.get(0).orderid == item.orderid) {
                    items.add(item);
                    continue;
                } else {
                    // The ticket gets copies of the collected lines that are still unprinted, so
                    // later changes to the ticket lines do not touch the order lines.
                    List<COrdersMenuItems> tt = new ArrayList<>();
                    for (COrdersMenuItems map : items) {
                        if (!checkDaIn(map)) {
                            tt.add(new COrdersMenuItems(map));
                        }
                    }
                    MyTicket ticket = new MyTicket(context, items.get(0).orderid, lockmenu, tt);
                    queenTickets.add(ticket);
                    saveItems.addAll(items);
                    items.clear();

                }
                // With all false the loop stops after the first finished group, and the line that
                // started the next order is neither queued nor recorded.
                if (!all) {
                    break;
                } else {
                    items.add(item);
                }
            }
            // Flushes the last group, which the loop leaves open because no later order id closed
            // it.
            if (items.size() > 0) {
                List<COrdersMenuItems> tt = new ArrayList<>();
                for (COrdersMenuItems map : items) {
                    if (!checkDaIn(map)) {
                        Log.d("DAIN", "Xuat ra may in: " + map.itemid + "=" + map.getMenuname());
                        tt.add(new COrdersMenuItems(map));
                    }
                }
                Log.d("DAIN", "Xuat ra may in: " + tt.size());
                MyTicket ticket = new MyTicket(context, items.get(0).orderid, lockmenu, tt);
                queenTickets.add(ticket);
                saveItems.addAll(items);
            }
            t.addAll(saveItems);
        }
        // Starts the queue runner only when no ticket is printing; a running chain picks up the
        // new tickets on its own.
        if (queenTickets.size() > 0) {
            if (!printting) {
                new Handler().postDelayed(doPrint, 1000);
            }
        }
    }

    /**
     * Creates the table if needed so the delete cannot fail on a fresh database, then removes this
     * printer's row and its menu links; OnDeleted is raised even for an unsaved printer, and
     * errors are shown as a toast.
     */
    public void delete(Context activity, MyEvents events) {
        try {
            SQLiteDatabase db = activity.openOrCreateDatabase("ZaPOSPrinters", Context.MODE_PRIVATE, null);
            String sql = "CREATE TABLE IF NOT EXISTS " + "tblZPBarPrinters" + "";
            sql += "(companyid INTEGER,printerid INTEGER,printername VARCHAR,PrinterNo VARCHAR,address VARCHAR,type INTEGER,pagesize INTEGER,numcopy INTEGER,printtype INTEGER,alarm INTEGER,printerstatus INTEGER,lockmenu INTEGER,printcancel INTEGER,printmoving INTEGER,vleft REAL,vright REAL,fontsize INTEGER)";
            sql += ";";
            db.execSQL(sql);
            if (printerid != -1) {
                sql = "DELETE FROM " + "tblZPBarPrinters" + " WHERE printerid=" + printerid;
                db.execSQL(sql);
                db.close();
                for (CMenusPrinter menu : Menus) {
                    menu.companyid = companyid;
                    menu.printerid = printerid;
                    menu.delete(activity, null);
                }
            }
            if (events != null) {
                events.OnDeleted(this);
            }
        } catch (Exception ex) {
            Until.showToast(activity, ex.getMessage());
        }
    }

    public boolean save(Context activity, MyEvents events) {
        // Printers fetched from the server are not stored locally; the caller is told they were
        // saved.
        if (type == 1) {
            if (events != null) events.OnSaved(this);
            return true;
        }
        // Clearing the layout cache makes the next getZaPaperSizeBar read the file for the new
        // page size and print type.
        zaPaperSizeBar=null;
        try {
            SQLiteDatabase db = activity.openOrCreateDatabase("ZaPOSPrinters", Context.MODE_PRIVATE, null);
            String sql = "CREATE TABLE IF NOT EXISTS " + "tblZPBarPrinters" + "";
            sql += "(companyid INTEGER,printerid INTEGER,printername VARCHAR,PrinterNo VARCHAR,address VARCHAR,type INTEGER,pagesize INTEGER,numcopy INTEGER,printtype INTEGER,alarm INTEGER,printerstatus INTEGER,lockmenu INTEGER,printcancel INTEGER,printmoving INTEGER,vleft REAL,vright REAL,fontsize INTEGER)";
            sql += ";";
            db.execSQL(sql);
            // A new printer gets the highest stored id plus 1, e.g. ids 1, 2 and 5 give 6; an
            // empty table returns one row with NULL, which gives 1.
            if (printerid == -1) {
                sql = "SELECT MAX(printerid) FROM " + "tblZPBarPrinters" + "";
                Cursor cur = db.rawQuery(sql, null);
                if (cur.getCount() > 0) {
                    cur.moveToNext();
                    if (cur.getString(0) != null) {
                        printerid = Integer.parseInt(cur.getString(0)) + 1;
                    } else {
                        printerid = 1;
                    }
                } else {
                    printerid = 1;
                }
                cur.close();
                // Text fields are bound as parameters, while numbers and booleans (stored as 1 or
                // 0) are written into the SQL directly.
                sql = "INSERT INTO " + "tblZPBarPrinters" + "(companyid,printerid,printername,PrinterNo,address,type,pagesize,numcopy,printtype,alarm,printerstatus,lockmenu,printcancel,printmoving,vleft,vright,fontsize)";
                sql += "VALUES(" + companyid + "," + printerid + ",?,?,?," + type + "," + pagesize + "," + numcopy + "," + printtype + "," + alarm + "," + (printerstatus ? 1 : 0) + "," + (lockmenu ? 1 : 0) + "," + (printcancel ? 1 : 0) + "," + (printmoving ? 1 : 0) + "," + vleft + "," + vright + "," + fontsize + ");";
                db.execSQL(sql, new Object[]{Printername, PrinterNo, address});
                db.close();
                // Menu links are saved with the new id; the first failure raises OnFail and
                // returns false, leaving the printer row already inserted.
                for (CMenusPrinter menu : Menus) {
                    menu.companyid = companyid;
                    menu.printerid = printerid;
                    if (!menu.save(activity)) {
                        if (events != null) {
                            events.OnFail(this);
                        }
                        return false;
                    }
                }
                if (events != null) {
                    events.OnSaved(this);
                }
                return true;
            } else {
                // Updates every column of the existing row by printerid, then saves the menu links
                // the same way as for a new printer.
                sql = "UPDATE " + "tblZPBarPrinters" + " SET companyid =" + companyid + ",printername =?" + ",PrinterNo =?" + ",address =?" + ",type =" + type + ",pagesize =" + pagesize + ",numcopy =" + numcopy + ",printtype =" + printtype + ",alarm =" + alarm + ",printerstatus =" + (printerstatus ? 1 : 0) + ",lockmenu =" + (lockmenu ? 1 : 0) + ",printcancel =" + (printcancel ? 1 : 0) + ",printmoving =" + (printmoving ? 1 : 0) + ",vleft =" + vleft + ",vright =" + vright + ",fontsize =" + fontsize + "" + " WHERE printerid=" + printerid + "";
                db.execSQL(sql, new Object[]{Printername, PrinterNo, address});
                for (CMenusPrinter menu : Menus) {
                    menu.companyid = companyid;
                    menu.printerid = printerid;
                    if (!menu.save(activity)) {
                        db.close();
                        if (events != null) {
                            events.OnFail(this);
                        }
                        return false;
                    }
                }
                db.close();
                if (events != null) {
                    events.OnSaved(this);
                }
                return true;
            }
        } catch (Exception ex) {
            Until.showToast(activity, ex.getMessage());
            if (events != null) {
                events.OnFail(this);
            }
            return false;
        }
    }

    /**
     * Loads the stored printers of the logged-in company; any error ends the load quietly and
     * returns the printers read so far.
     */
    public static List<PrinterBar> getAllPrinters(Context activity) {
        List<PrinterBar> retVal = new ArrayList<PrinterBar>();
        try {
            SQLiteDatabase db = activity.openOrCreateDatabase("ZaPOSPrinters", Context.MODE_PRIVATE, null);
            String sql = "CREATE TABLE IF NOT EXISTS " + "tblZPBarPrinters" + "";
            sql += "(companyid INTEGER,printerid INTEGER,printername VARCHAR,PrinterNo VARCHAR,address VARCHAR,type INTEGER,pagesize INTEGER,numcopy INTEGER,printtype INTEGER,alarm INTEGER,printerstatus INTEGER,lockmenu INTEGER,printcancel INTEGER,printmoving INTEGER,vleft REAL,vright REAL,fontsize INTEGER)";
            sql += ";";
            db.execSQL(sql);
            // Only rows of the current company are read, so printers of other companies stay in
            // the table but are not listed.
            sql = "SELECT * FROM " + "tblZPBarPrinters" + " WHERE companyid=" + MyLogin.getInstance().company.companyid;
            Cursor cur = db.rawQuery(sql, null);
            if (cur.getCount() == 0) {
                cur.close();
                db.close();
                return retVal;
            }
            while (cur.moveToNext()) {
                // Column indexes follow the CREATE TABLE order, and booleans are stored as 1 or 0;
                // building through this constructor also schedules the Bluetooth lookup for types
                // below 1.
                PrinterBar item = new PrinterBar(activity,
                        Integer.parseInt(cur.getString(0)),
                        Integer.parseInt(cur.getString(1)),
                        cur.getString(2),
                        cur.getString(3),
                        cur.getString(4),
                        Integer.parseInt(cur.getString(5)),
                        Integer.parseInt(cur.getString(6)),
                        Integer.parseInt(cur.getString(7)),
                        Integer.parseInt(cur.getString(8)),
                        Integer.parseInt(cur.getString(9)),
                        Integer.parseInt(cur.getString(10)) == 1 ? true : false,
                        Integer.parseInt(cur.getString(11)) == 1 ? true : false,
                        Integer.parseInt(cur.getString(12)) == 1 ? true : false,
                        Integer.parseInt(cur.getString(13)) == 1 ? true : false,
                        Double.parseDouble(cur.getString(14)),
                        Double.parseDouble(cur.getString(15)),
                        Integer.parseInt(cur.getString(16)));
                item.Menus = CMenusPrinter.getAllCMenusPrinters(activity, item);
                // Each row is inserted at the front, so the list comes out in reverse of the
                // cursor order.
                retVal.add(0, item);
            }
            cur.close();
            db.close();
        } catch (Exception ex) {
        }
        return retVal;
    }

    /**
     * Sends one rendered bitmap to the printer by type and reports through events; callers such as
     * tickets wait for OnSaved or OnFail to continue.
     */
    public void Print(Context context, Bitmap billImage, MyEvents events) {
        this.events = events;
        this.order = this.order;
        this.billImage = billImage;
        try {
            if (type == -1 || type == 0) {
                // The Bluetooth link is reopened when there is no stream yet or it was closed
                // before; without a bonded device the print fails at once.
                if (device == null || mmOutputStream == null || stopWorker) {
                    if (device != null) {
                        closeBluetooth();
                        if (openBluetooth() && mmOutputStream != null) {
                            if (billImage != null) {
                                // The bitmap is turned into ESC/POS bytes, a select command
                                // followed by the raster data, and written in one flush.
                                byte data[] = StringUtils.byteMerger(ESCUtil.selectBitmap(billImage, 2), ESCUtil.printBitmap(billImage, 0));
                                mmOutputStream.write(data);
                                mmOutputStream.flush();
                            }
                            // A null bitmap still counts as success once the link is open.
                            if (events != null) {
                                events.OnSaved(this);
                            }
                        } else {
                            if (events != null) {
                                events.OnFail(this);
                            }
                        }
                    } else if (device == null) {
                        if (events != null) {
                            events.OnFail(this);
                        }
                    }
                } else {
                    if (billImage != null) {
                        byte data[] = StringUtils.byteMerger(ESCUtil.selectBitmap(billImage, 2), ESCUtil.printBitmap(billImage, 0));
                        mmOutputStream.write(data);
                        mmOutputStream.flush();
                    }
                    if (events != null) {
                        events.OnSaved(this);
                    }
                }
            } else if (type == 2) {
                if (!testIpAddressLocal(context)) {
                    if (events != null) {
                        events.OnFail(this);
                    }
                } else {
                    // When the shared port is already connected, nothing is sent and no event is
                    // raised here.
                    if ((LoginActivity.getIntance().wifiPort != null && LoginActivity.getIntance().wifiPort.isConnected())) {
                        Log.d("DAIN", "Ko co event tra ve o day");
                    } else {
                        conextAndPrint(context, events);
                    }
                }
            } else {
                connectUSBAndPrint(context, events);
            }
        } catch (IOException e) {
            if (events != null) {
                events.OnFail(this);
            }
            closeBluetooth();
            new Handler().postDelayed(searchBLT, 1000);
        }
    }

    OutputStream mmOutputStream;
    InputStream mmInputStream;
    BluetoothSocket mmSocket;
    Set<BluetoothDevice> pairedDevices;
    BluetoothAdapter mBluetoothAdapter;

    /**
     * Opens an RFCOMM socket to the bonded device; on success stopWorker is cleared, and on any
     * failure the streams are cleared, the socket closed and false returned.
     */
    boolean openBluetooth() throws IOException {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // standard serial port UUID
            mmSocket = device.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            stopWorker = false;
            return true;
        } catch (Exception ex) {
            stopWorker = true;
            mmOutputStream = null;
            mmInputStream = null;
            if (mmSocket != null) {
                mmSocket.close();
            }
            return false;
        }
    }

    /**
     * Setting stopWorker first makes the next Print() reopen the link even if closing a stream
     * throws.
     */
    void closeBluetooth() {
        try {
            stopWorker = true;
            if (mmOutputStream != null)
                mmOutputStream.close();
            if (mmInputStream != null)
                mmInputStream.close();
            if (mmSocket != null)
                mmSocket.close();
            mmOutputStream = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Finds the bonded Bluetooth device whose name equals Printername exactly; if the adapter is
     * off, the user is asked to enable it, but the bonded list is read right away.
     */
    void searchPrinterBluetooth() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                LoginActivity.getIntance()
                        .startActivityForResult(enableBluetooth, 0);
            }
            pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                // When several bonded devices share the name, the last one in the set wins.
                for (BluetoothDevice pairedDevice : pairedDevices) {
                    if (pairedDevice.getName().equals(Printername)) {
                        device = pairedDevice;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the previous highlighted printer before highlighting this cell, so only one cell
     * looks selected.
     */
    public void focus() {
        if(focus!=null){
            focus.unFocus();
        }
        if(fvIcon!=null){
            ((TextView) fvIcon.findViewById(R.id.lbName)).setTextColor(Color.BLACK);
            ((ViewGroup) fvIcon.findViewById(R.id.bg)).setBackground(fvIcon.getContext().getResources().getDrawable(R.drawable.za_rounded_corner_all_lgray));
        }
        this.focus=this;
    }
    /**
     * Restores the normal text color and white background, then clears the shared focus.
     */
    public void unFocus(){
        if(fvIcon!=null){
            ((TextView) fvIcon.findViewById(R.id.lbName)).setTextColor(fvIcon.getContext().getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
            ((ViewGroup) fvIcon.findViewById(R.id.bg)).setBackground(fvIcon.getContext().getResources().getDrawable(R.drawable.za_rounded_corner_all_white));
        }
        this.focus=null;
    }
    /**
     * Inflates the list cell for this printer and keeps it in fvIcon so focus changes can recolor
     * it; a click highlights it and raises OnSelectChanged.
     */
    public ViewGroup getPrinterView(Context context, final MyEvents event) {
        LayoutInflater linf =
                (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup fv = (ViewGroup) linf.inflate(R.layout.my_categories_cell, null);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fv.setLayoutParams(layout);
        this.fvIcon = fv;

        TextView lbName = (TextView) fvIcon.findViewById(R.id.lbName);
        lbName.setText(Printername);
        lbName.setTextColor(fvIcon.getContext().getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
        ZScreen.applyScreenSize(lbName);
        fv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focus();
                if (event != null) {
                    event.OnSelectChanged(PrinterBar.this);
                }
            }
        });
        return fv;
    }

    public boolean testIpAddressLocal(Context context) {
        String addressLocal = getIPAddress(true);
        if (addressLocal != null && address != null) {
            if (addressLocal.indexOf(".") > 0 && address.indexOf(".") > 0) {
                addressLocal = addressLocal.substring(0, addressLocal.lastIndexOf("."));
                String str = address.substring(0, address.lastIndexOf("."));
                return str.equals(addressLocal);
            }
        }
        return false;
    }

    /**
     * Returns the first non-loopback address of the requested family from the network interfaces,
     * or an empty string when none is found or listing fails.
     */
    public static String getIPAddress(boolean useIPv4) {
        // The device's LAN address can be set (system property pos.lan), so runs can point printers at this machine.
        if (System.getProperty("pos.lan") != null) return System.getProperty("pos.lan");
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // An address without a colon is treated as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    private Thread hThread;

    /**
     * Connects the shared LAN port off the calling thread and prints the current billImage once
     * connected.
     */
    class connTask extends AsyncTask<String, Void, Integer> {
        MyEvents event;

        public connTask(MyEvents events) {
            event = events;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns 0 when the connect succeeded and -1 when it threw, which onPostExecute uses to
         * choose success or failure.
         */
        @Override
        protected Integer doInBackground(String... params) {
            Integer retVal = null;
            try {
                LoginActivity.getIntance().wifiPort.connect(params[0]);
                retVal = new Integer(0);
            } catch (IOException e) { // Connect fail
                retVal = new Integer(-1);
            }
            return retVal;
        }

        /**
         * Runs on the UI thread: starts the request handler thread that the ESC/POS calls rely on,
         * prints the bitmap, feeds five lines and cuts the paper.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (result.intValue() == 0) { // Connect success
                try {
                    // Thread start
                    RequestHandler rh = new RequestHandler();
                    hThread = new Thread(rh);
                    hThread.start();
                    ESCPOSPrinter posPtr = new ESCPOSPrinter();
                    if (billImage != null) {
                        posPtr.printBitmap(billImage, 1);
                        posPtr.lineFeed(5);
                        posPtr.cutPaper();
                    }
                } catch (IOException ex) {
                    // Clearing event after reporting the failure stops the delayed task below from
                    // also reporting success.
                    if (event != null)
                        event.OnFail(PrinterBar.this);
                    event = null;
                }
                // Waits two seconds before disconnecting and raising OnSaved, so the queued print
                // data can go out before the port closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            wifiDisConn();
                            if (event != null) {
                                event.OnSaved(PrinterBar.this);
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 2000);

            } else { // Connect fail
                if (event != null)
                    event.OnFail(PrinterBar.this);
            }
            super.onPostExecute(result);
        }
    }
    /**
     * Loads and caches the paper layout for this printer from an asset file chosen by page size
     * and print type.
     */
    public ZaPaperSizeBar getZaPaperSizeBar(Context context){
        if(zaPaperSizeBar==null){
            BufferedReader in = null;
            String str = "";
            try {
                // Print types above 3 share layout 3, and page sizes 0 to 2 use the 58 file set
                // while all others use 80, e.g. pagesize 3 and printtype 5 give "80_3.txt".
                int bill=printtype>3?3:printtype;
                String fName = null;
                if(pagesize==0||pagesize==1||pagesize==2){
                    fName="58_" + bill + ".txt";
                }else {
                    fName = "80_" + bill + ".txt";
                }
                List<String> strs = new ArrayList<>();
                in = new BufferedReader(new InputStreamReader(context.getAssets().open(fName), "UTF-8"));
                String line;
                // Lines are joined without separators, which is fine for JSON spread over several
                // lines.
                while ((line = in.readLine()) != null) {
                    str += line;
                }
            } catch (IOException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {

                    }
                }
            }
            // When the asset cannot be opened nothing was read, so parsing is skipped and null is
            // returned.
            if(str!=""){
                zaPaperSizeBar=IClass.gson().fromJson(str, ZaPaperSizeBar.class);
            }
        }
        return zaPaperSizeBar;
    }
}
