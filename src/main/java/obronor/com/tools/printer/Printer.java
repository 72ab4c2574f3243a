/*
 * Models one receipt printer (Bluetooth as type -1 or 0, cloud as 1, LAN as 2, USB as 3 and up)
 * and holds app-wide static lists of known printers. getPrinters builds the shared list once from
 * a local SQLite table, migrating an older table when the new one is empty. It then appends USB
 * entries from LoginActivity at once, and cloud printers later from a server callback. The print
 * methods render an order to a bitmap using a paper layout read lazily from assets and cached per
 * instance. Print then sends it by type: ESC bytes over an RFCOMM socket, a command string to the
 * cloud server, an AsyncTask on the shared wifi port, or a USB connection.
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
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.DataPrintersBar;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.Until;
import obronor.com.tools.invoice.RenderPaper58;
import obronor.com.tools.invoice.RenderPaper80;
import obronor.com.tools.invoice.ZaPaperSizeBill;
import obronor.com.view.popup.DialogChoosePapeSizes;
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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Printer {
  /**
   * Shared list built once by getPrinters; the cloud callback and addPrinterCloud keep adding to
   * it after it has been returned, so holders of the reference see later entries.
   */
  public static List<Printer> printers;
  /**
   * Full cloud printer records with their "/ACCOUNT" suffixed names, deduplicated by that full
   * name in addPrinterCloud.
   */
  public static List<Printer> printersCloud;
  public BluetoothDevice device;
  public UsbDevice usbDevice;

  MyEvents events = null;
  COrders order = null;
  Bitmap billImage = null;
  Context context = null;


  /**
   * Cloud printers reported as installed, deduplicated by full Printername in
   * addInstalledPrinters; created lazily on first add.
   */
  public static List<Printer> installedPrintersCloud;
  /**
   * The single printer whose cell is highlighted; focus() and unFocus() keep at most one instance
   * highlighted at a time.
   */
  public static Printer focus;

  private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  @SerializedName("email")
  public String email = "";


  @SerializedName("lockafterprintbill")
  public boolean lockafterprintbill=true;

  @SerializedName("intamtinh")
  public boolean intamtinh=true;

  @SerializedName("closeafterprintbill")
  public boolean closeafterprintbill=false;


  @SerializedName("installedprinters")
  public List<Printer> installedPrinters = new ArrayList<Printer>();

  @SerializedName("companyid")
  public int companyid=-1;

  @SerializedName("printerid")
  public int printerid=-1;

  @SerializedName("printername")
  public String Printername="";

  @SerializedName("address")
  public String address="";

  @SerializedName("pagename")
  public String PageName  = "";

  /**
   * Transport code switched on in Print and iconResourceID; not annotated, so it is persisted only
   * through the printtype column of the local table.
   */
  public int type = 0;

  @SerializedName("numcopy")
  public int numcopy=1;

  @SerializedName("floorId")
    public int floorId=-1;

  @SerializedName("billstyle")
  public int billstyle=-1;


  @SerializedName("printerstatus")
  public boolean printerstatus=false;



  @SerializedName("left")
  public double vleft=0.1;

  @SerializedName("right")
  public double vright=0.1;

  @SerializedName("pagesize")
  public int pagesize=0;

  @SerializedName("status")
  public String status="ON";

  public int fontsize=7;
  public int iBottom = 0;
  public boolean online = true;

  private Thread hThread;
  /**
   * Set true after a failed open or a close, so the next Bluetooth Print closes and reopens the
   * socket instead of writing to a stale stream.
   */
  volatile boolean stopWorker = 	false;
  BluetoothAdapter mBluetoothAdapter;
  BluetoothSocket mmSocket;
  Set<BluetoothDevice> pairedDevices;
  OutputStream mmOutputStream;
  InputStream	mmInputStream;
  boolean ISCONNECT = false;

  /**
   * The inflated list cell from getPrinterView; stays null until that runs, in which case focus
   * changes only update the static field.
   */
  ViewGroup fvIcon = null;

  /**
   * Looks up the paired Bluetooth device by name; posted after a delay from the constructor and
   * after a Bluetooth write failure, with any exception dropped.
   */
  Runnable searchBLT=new Runnable() {
    @Override
    public void run() {
      try {
        searchPrinterBluetooth();
      }catch (Exception ex){

      }
    }
  };;



  public Printer() {

  }

  /**
   * Used when loading rows from SQLite; for Bluetooth types it also schedules the device lookup.
   */
  public Printer(Context ctx, int pt, int type, int pagesize, int fontsize, String pn, String adr, double vleft, double vright) {
    context = ctx;
    this.printerid =pt;
    this.type = type;
    Printername = pn;
    address = adr;
    this.pagesize = pagesize;
    // Font sizes above 20 are reset to 5, e.g. 24 becomes 5 while 12 stays 12.
    this.fontsize = fontsize>20?5:fontsize;
    this.vleft = vleft;
    this.vright = vright;

    if (type < 1) { //bluetooth
      // The no-argument Handler binds to the calling thread's Looper, so this constructor must run
      // on a thread that has one, typically the UI thread; the 1 s delay defers the paired-device
      // lookup.
      Handler h = new Handler();
      h.postDelayed(searchBLT, 1000);
    }
  }

  public Printer(Printer p) {
    replaceBy(p);
  }

  /**
   * Builds a default entry for a transport type; LAN guesses an address on the device's own
   * network and USB gets a placeholder address.
   */
  public Printer(String namep, int prinType){
    this.Printername = namep;
    this.type = prinType;
    if (prinType == 2) {
      this.address = getIPAddress(true);
      if( this.address != null){
        if( this.address.lastIndexOf(".") >0) {
          this.address = this.address.substring(0, this.address.lastIndexOf(".")) + ".123";
        }
      }
    } else if (prinType >= 3) {
      this.address = "USB PORT";
    }
  }

  /**
   * Adds p unless an entry with the same full Printername already exists.
   */
  public static void addInstalledPrinters(Printer p){
    if(installedPrintersCloud == null) installedPrintersCloud = new ArrayList<Printer>();
    boolean isAdd = true;
    for(Printer pr : installedPrintersCloud){
      if(pr.Printername.equals(p.Printername)){
        isAdd = false;
        break;
      }
    }
    if(isAdd){
      installedPrintersCloud.add(p);
    }
  }


  /**
   * Does two things: adds a stripped-name type-1 entry to printers when no type-1 entry with that
   * stripped name exists, then adds p itself to printersCloud unless its full name is already
   * there.
   */
  public static void addPrinterCloud(Printer p){

    // Skipped when getPrinters has not built the list yet, so early cloud records only land in
    // printersCloud.
    if(printers != null) {
      boolean isAdd = true;
      for (int i = 0; i < printers.size(); i++){
        Printer pr = printers.get(i);
        if(pr.type==1) {
          if (pr.getPrintername().equals(p.getPrintername())) {
            isAdd = false;
            break;
          }
        }
      }

      if(isAdd){
        // The entry added to the main list is a fresh type-1 printer with only the stripped name
        // set, not p itself.
        Printer n = new Printer(p.getPrintername(), 1);
        printers.add(n);
      }
    }

    if(printersCloud == null)printersCloud = new ArrayList<Printer>();
    boolean isAdd = true;
    for(Printer pr : printersCloud){
      if(pr.Printername.equals(p.Printername)){
        isAdd = false;
        break;
      }
    }
    if(isAdd){
      printersCloud.add(p);
    }



  }


  /**
   * Returns the name before the first "/" when that slash is not the first character, e.g.
   * "Kitchen/ABCDE..." gives "Kitchen", while "/X" is returned unchanged.
   */
  public String getPrintername(){
    if(Printername!=null){
      if(Printername.indexOf("/")>0){
        return Printername.substring(0,Printername.indexOf("/"));
      }
    }
    return Printername;
  }

  /**
   * Builds the list only on the first call; later calls return the cached list without reloading,
   * so new rows or USB devices are not picked up until printers is reset.
   */
  public static List<Printer> getPrinters(final Context ctx) {
    if (printers == null) {
      printers = getAllPrinters(ctx);
      if(printers==null || printers.size()==0){
        // Migration: when the current table is empty, old-table rows come back with printerid -1,
        // so save inserts each under a new id.
        printers = getOldAllPrinters(ctx);
        if(printers!= null){
          for(Printer p : printers) p.save(ctx, null);
        }
      }
      if(printers==null) printers = new ArrayList<Printer>();


      // Asynchronous: getPrinters returns before this callback runs, and the cloud entries are
      // appended to the shared lists afterwards; any parse failure is dropped silently.
      ZCloudSV.getInstance().get("printer", "bill", new CallBack() {
        @Override
        public void onFinish(Object o) {
          try {
            DataPrintersBar data = IClass.gson().fromJson(o.toString(), DataPrintersBar.class);
            String acc=data.email;
            // Shortens the account to 5 characters plus "..." when longer than 5, then uppercases
            // it, e.g. an email starting "abcdefgh" becomes "ABCDE..."; this becomes the name
            // suffix.
            acc = acc.length()>5?acc.substring(0, 5)+"...":acc;
            acc = acc.toUpperCase();



            if(data.installedPrinters != null){
              for(Printer p : data.installedPrinters){
                p.type = 1;
                p.Printername += "/" + acc.toUpperCase();
                p.email = data.email;
                addInstalledPrinters(p);
              }
            }

            // Each cloud printer inherits the account-wide flags and the shared installed list
            // before being registered.
            for(Printer p : data.printers){
              p.type = 1;
              p.email = data.email;
              p.lockafterprintbill = data.lockafterprintbill;
              p.intamtinh = data.intamtinh;
              p.closeafterprintbill = data.closeafterprintbill;
              p.Printername=p.Printername + "/" + acc;
              p.installedPrinters = data.installedPrinters;
              addPrinterCloud(p);
            }
          } catch (Exception e) {
          }

        }

        @Override
        public void onError(Object o, String s) {
        }
      });

           /*
            * add printers USB
            */
            List<String> usbprinters = LoginActivity.getIntance().getUsbPrinterList();
            if (usbprinters != null) {

                for(String usbaddr : usbprinters){

                    boolean isAdd = true;
                    for(Printer p : printers){
                        // A USB address already present on any type 3+ entry is not added again.
                        if(p.type >=3 && p.address.equals(usbaddr)){
                            isAdd = false;
                            break;
                        }
                    }
                    if(isAdd){
                        // Each new USB address yields two entries, a 58mm (pagesize 1) and an 80mm
                        // (pagesize 6), so the user can pick the paper width.
                        Printer p = new Printer("USB 58mm", 3);
                        p.address = usbaddr;
                        p.pagesize= 1;
                        p.printerid = -1;
                        printers.add(p);
                        p = new Printer("USB 80mm", 3);
                        p.address = usbaddr;
                        p.pagesize= 6;
                        p.printerid = -1;
                        printers.add(p);
                    }
                }
            }
        }
        return printers;
    }

    /**
     * Resolves the USB device by address only on first use and caches it in usbDevice; reports
     * OnFail when the device is missing or cannot be opened.
     */
    void connectUSBAndPrint(Context ctx, MyEvents _events){
        context = ctx;
        if(usbDevice == null){
            LoginActivity con = LoginActivity.getIntance();
            usbDevice  = con.searchUSBDevice(address);
        }
        if(usbDevice == null){
            Until.showToast(LoginActivity.getIntance(),Printername + " not found!");
            if(_events != null) _events.OnFail(this);
            return;
        }
        USBConnectionInfo conInfo = USBConnectionInfo.getUSBConnectionInfo(ctx, usbDevice);
        if(conInfo == null || conInfo.open()==false){
            Until.showToast(LoginActivity.getIntance(),"permission denied for device!");
            if(_events != null) _events.OnFail(this);
        }else {
            // Reads order.ordername, so order must already be set, which Print does before calling
            // here.
            Until.showToast(ctx, "Printing ... (" + order.ordername + ")");
            conInfo.print(billImage, _events);
        }
    }

    /**
     * Toggles on the shared wifi port: when it is already connected it only disconnects, otherwise
     * it starts the connect task that prints billImage.
     */
    void conextAndPrint(Context ctx, MyEvents _events){
        context = ctx;
        try {

            if (LoginActivity.getIntance().wifiPort.isConnected()) {
                wifiDisConn();
            } else {
                wifiConn(address, _events);
            }
        } catch (IOException e) {
            ZScreen.getInstance().doWaiting("Lỗi máy in, xin vui lòng kiểm tra lại.", Color.RED);
        } catch (InterruptedException e) {
            Log.e("PRINTER", e.getMessage(), e);
        }
    }


  private void wifiConn(String adr, MyEvents _events) throws IOException{
    // The connection runs in an AsyncTask so the socket connect stays off the UI thread.
    connTask ct = new connTask(_events);
    ct.execute(adr);
  }

  class connTask extends AsyncTask<String, Void, Integer> {
    MyEvents event = null;

    public connTask(MyEvents _events) {
      event = _events;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {

      Integer iError = null;
      try {
        LoginActivity.getIntance().wifiPort.connect(params[0]);
        iError = new Integer(0);
      }
      catch (IOException e) {
        iError = new Integer(-1);
      }
      return iError;
    }

    @Override
    protected void onPostExecute(Integer result) {
      if (result.intValue() == 0 ) {
        try{
          // The request handler runs on its own thread, kept in hThread so wifiDisConn can
          // interrupt it.
          RequestHandler rh = new RequestHandler();
          hThread = new Thread(rh);
          hThread.start();

          ESCPOSPrinter posPtr = new ESCPOSPrinter();
          if(billImage!= null) {
            // Sends the rendered bill, feeds 5 lines so the print clears the cutter, then cuts;
            // nothing is printed when billImage is null.
            posPtr.printBitmap(billImage, 1);
            posPtr.lineFeed(5);
            posPtr.cutPaper();
          }
        }catch (IOException e){
          // Clearing event after OnFail stops the delayed task below from also reporting OnSaved
          // for the same job.
          if(event!=null) {event.OnFail(Printer.this);event=null;}
        }


        Handler h = new Handler();
        // Waits 2 s before disconnecting so the printer can take the queued data, then reports
        // success.
        h.postDelayed(new Runnable(){
          @Override
          public void run() {
            try {

              wifiDisConn();
              if(event!=null) event.OnSaved(Printer.this);
            }
            catch (Exception ex1) {

            }
          }
        },2000);

      }
      else { // connecting failed
        if(event!=null) event.OnFail(Printer.this);
      }
      super.onPostExecute(result);
    }
  }

  /**
   * Returns true when there is no port or when it was connected and has been disconnected; returns
   * false when it was not connected or disconnect threw.
   */
  boolean wifiDisConn() throws IOException, InterruptedException{
    try {
      if(LoginActivity.getIntance().wifiPort==null) return true;
      if (LoginActivity.getIntance().wifiPort.isConnected()) {
        LoginActivity.getIntance().wifiPort.disconnect();
        hThread.interrupt();
        return true;
      }
      else {

        return false;
      }
    }
    catch (IOException | InterruptedException e) {

    }
    return false;
  }

  @Override
  public Printer clone() {
    Printer m = new Printer();
    m.replaceBy(this);
    return m;
  }

  /**
   * Copies the configuration fields from m; usbDevice, the socket state, lockafterprintbill,
   * intamtinh and closeafterprintbill are not copied, and installedPrinters ends up as the same
   * list object as m's.
   */
  public void replaceBy(Printer m){
    context = m.context;
    email = m.email;
    installedPrinters = m.installedPrinters;
    companyid = m.companyid;
    printerid = m.printerid;
    this.Printername = m.Printername;
    this.type = m.type;
    this.floorId = m.floorId;
    this.billstyle = m.billstyle;
    // A connection flag only holds for the old address, so it is reset when the address changes.
    if(ISCONNECT == true && address.equals(m.address)==false) ISCONNECT = false;
    address = m.address;
    PageName = m.PageName;
    pagesize = m.pagesize;
    numcopy = m.numcopy;
    printerstatus = m.printerstatus;

    fontsize = m.fontsize;
    vleft = m.vleft;
    vright = m.vright;
    device = m.device;
    status = m.status;

    // Drops the cached layout so the next getZaPaperSizeBill reads the file for the possibly new
    // pagesize.
    zaPaperSizeBill = null;
  }

  /**
   * Builds JSON by string concatenation using keys that match the serialized field names; it
   * writes the stripped name and omits type, email, pagesize and the account flags.
   */
  public String toJSONString(){
    String text="{\"companyid\":"+companyid+",";


    text+="\"printerid\":"+printerid+",";
    text+="\"printername\":\""+getPrintername()+"\",";
    text+="\"pagename\":\""+PageName+"\",";
    text+="\"address\":\""+address+"\",";
    text+="\"numcopy\":"+numcopy+",";
    text+="\"floorId\":"+floorId+",";
    text+="\"billstyle\":"+billstyle+",";
    text+="\"printerstatus\":"+printerstatus+",";

    text+="\"fontsize\":"+fontsize+",";
    text+="\"left\":"+vleft+",";
    text+="\"right\":"+vright+",";
    text+="\"status\":\""+status+"\"";

    text+="}";
    return text;
  }

  /**
   * Matches on the full Printername only, so two cloud printers with the same base name but
   * different account suffixes are different.
   */
  public boolean equalsExt(Printer ci){
    if(Printername.equals(ci.Printername)==false) return false;
    return true;
  }

  public int iconResourceID(Context ctx){
    switch (this.type){
      case -1://  Bluetooth (store)
      case 0: // Bluetooth
        return R.drawable.icon_printer_bluetooth;

      case 1: // CLOUD
        return R.drawable.za_icon_printer_net;

      case 2: // LAN/NET
        // A stored LAN printer whose address is off the device's current network shows the error
        // icon.
        if(printerid >= 0 &&  testIpAddressLocal() == false){
          return R.drawable.za_icon_printer_error;
        }
        return R.drawable.za_icon_printer_lan;

      case 3: // USB
        return R.drawable.za_icon_printer_usb;
      default:
        return R.drawable.za_icon_printer_usb;
    }
  }

  /**
   * Creates the table if needed so the DELETE cannot fail on a fresh install; OnDeleted fires even
   * when printerid is -1 and no row was removed, while any exception is dropped with no callback.
   */
  public void delete(Context ctx, MyEvents ev){
    try {
      SQLiteDatabase myDatabase = ctx.openOrCreateDatabase("ZaPOSPrinters", SQLiteDatabase.OPEN_READWRITE,null);

      //********Create table if needed
      String sqlcmd = "CREATE TABLE IF NOT EXISTS ";
      sqlcmd += "tblZPPrinters";
      sqlcmd += "(printerid INTEGER, printtype INTEGER, pagesize INTEGER, fontsize INTEGER, printername VARCHAR, address VARCHAR, vleft REAL, vright REAL);";
      myDatabase.execSQL(sqlcmd);

        if(printerid!=-1) myDatabase.execSQL("DELETE FROM " + "tblZPPrinters" +
                " WHERE printerid=" + printerid);
        myDatabase.close();
        if(ev!=null){ ev.OnDeleted(this); }
    }catch (Exception ex){
    }
  }

  /**
   * Cloud printers are never written locally; they report OnSaved at once and return true.
   */
  public boolean save(Context ctx, MyEvents ev){
    if(type ==1){// CLOUD
      if(ev!=null){
        ev.OnSaved(Printer.this);
      }
      return true;
    }
    // Clears both cached layouts, since pagesize may have changed since they were loaded.
    zaPaperSizeBill = null;
    zaPaperSizeBillTemp = null;

    try {
      SQLiteDatabase myDatabase = ctx.openOrCreateDatabase("ZaPOSPrinters", SQLiteDatabase.OPEN_READWRITE,null);

      //********Create table if needed
      String sqlcmd = "CREATE TABLE IF NOT EXISTS ";
      sqlcmd += "tblZPPrinters";
      sqlcmd += "(printerid INTEGER, printtype INTEGER, pagesize INTEGER, fontsize INTEGER, printername VARCHAR, address VARCHAR, vleft REAL, vright REAL);";
      myDatabase.execSQL(sqlcmd);

      // printerid -1 means a new printer: it gets MAX(printerid)+1, e.g. ids 1, 2, 5 give 6, and
      // an empty table (MAX is null) gives 1.
      if (printerid == -1) {
        sqlcmd = "SELECT MAX(";
        sqlcmd += "printerid";
        sqlcmd += ") FROM ";
        sqlcmd += "tblZPPrinters";
        sqlcmd += "";
        Cursor cs = myDatabase.rawQuery(sqlcmd, null);
        if (cs.getCount() > 0) {
          cs.moveToNext();
          String r = cs.getString(0);
          if (r != null) {
            printerid = Integer.parseInt(r) + 1;
          }
          else
            printerid = 1;
        }
        else
          printerid = 1;
        cs.close();

        sqlcmd = "INSERT INTO " + "tblZPPrinters" + "(printerid, printtype, pagesize, fontsize, printername, address, vleft, vright)";
        sqlcmd += " VALUES(";
        sqlcmd += printerid;
        sqlcmd += ",";
        sqlcmd += type;
        sqlcmd += ",";
        sqlcmd += pagesize;
        sqlcmd += ",";
        sqlcmd += fontsize;
        sqlcmd += ",";
        sqlcmd += "?";
        sqlcmd += ",";
        sqlcmd += "?";
        sqlcmd += ",";
        sqlcmd += vleft;
        sqlcmd += ",";
        sqlcmd += vright;
        sqlcmd += ");";

        // Name and address go in as bound parameters; the numeric columns are concatenated into
        // the SQL text.
        myDatabase.execSQL(sqlcmd, new Object[]{Printername, address});
        myDatabase.close();
        if(ev!=null){
          ev.OnSaved(this);
        }
      }else{
        // Existing printers are updated in place by printerid; the row count is not checked, so an
        // id with no row changes nothing but still reports OnSaved.
        sqlcmd="UPDATE tblZPPrinters SET printername=?,address=?,printtype="+type+",pagesize="+pagesize+",fontsize="+fontsize+",vleft="+vleft+",vright="+vright+" WHERE printerid="+printerid;
        myDatabase.execSQL(sqlcmd, new Object[]{Printername, address});
        myDatabase.close();
        if(ev!=null){
          ev.OnSaved(Printer.this);
        }
      }
      return true;
    }catch (Exception ex){
        Until.showToast(ctx, ex.getMessage());
        if(ev!=null){
            ev.OnFail(this);
        }
        return false;
    }
  }

  /**
   * unFocus on the previous holder sets focus to null before this instance takes it.
   */
  public void focus(){
    if(focus != null){
      focus.unFocus();
    }
      if(fvIcon!= null){
        TextView tv = fvIcon.findViewById(R.id.lbName);
        tv.setTextColor(Color.BLACK);
        ViewGroup p = (ViewGroup) fvIcon.findViewById(R.id.bg);
        p.setBackground(fvIcon.getContext().getResources().getDrawable(R.drawable.za_rounded_corner_all_lgray));
      }

    focus = this;
  }
  public void unFocus(){
      if(fvIcon!= null){
          TextView tv = fvIcon.findViewById(R.id.lbName);
          tv.setTextColor(fvIcon.getContext().getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
          ViewGroup p = (ViewGroup) fvIcon.findViewById(R.id.bg);
          p.setBackground(fvIcon.getContext().getResources().getDrawable(R.drawable.za_rounded_corner_all_white));
      }

    focus = null;
  }

  /**
   * Inflates a fresh cell each call and replaces fvIcon, so only the newest view is recoloured by
   * focus changes.
   */
  public ViewGroup getPrinterView(Context ctx, final MyEvents ev){
    LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    fvIcon = (ViewGroup) li.inflate(R.layout.my_categories_cell, null);
    RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    fvIcon.setLayoutParams(lparam);

    TextView vLabel = fvIcon.findViewById(R.id.lbName);
    vLabel.setText(Printername);
    ZScreen.applyScreenSize(vLabel);

    fvIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        focus();
        if(ev!= null){
          ev.OnSelectChanged(Printer.this);
        }
      }
    });

    // The first cell built while nothing is focused becomes the focused one.
    if(focus == null) focus();
    return fvIcon;
  }

  /**
   * Returns rows in reverse table order because each is inserted at index 0; a failure part-way
   * returns the printers read so far, and an empty table returns an empty list.
   */
  public static List<Printer> getAllPrinters(Context ctx){
    List<Printer> listOfAllPrinter = new ArrayList<Printer>();
    SQLiteDatabase myDatabase = null;
    Cursor cs = null;
    try {
      myDatabase = ctx.openOrCreateDatabase("ZaPOSPrinters", SQLiteDatabase.OPEN_READWRITE,null);

      //********Create table if needed
      String sqlcmd = "CREATE TABLE IF NOT EXISTS ";
      sqlcmd += "tblZPPrinters";
      sqlcmd += "(printerid INTEGER, printtype INTEGER, pagesize INTEGER, fontsize INTEGER, printername VARCHAR, address VARCHAR, vleft REAL, vright REAL);";
      myDatabase.execSQL(sqlcmd);

      sqlcmd = "SELECT ";
      sqlcmd += "printerid, printtype, pagesize, fontsize, printername, address, vleft, vright";
      sqlcmd += " FROM ";
      sqlcmd += "tblZPPrinters";
      cs = myDatabase.rawQuery(sqlcmd, null);
      if(cs.getCount()==0){
        myDatabase.close();
        return listOfAllPrinter;
      }

      while(cs.moveToNext()){
          // Goes through the full constructor, so each Bluetooth row also schedules its device
          // lookup.
          Printer bcb = new Printer(ctx,
            Integer.parseInt(cs.getString(0)),
            Integer.parseInt(cs.getString(1)),
            Integer.parseInt(cs.getString(2)),
            Integer.parseInt(cs.getString(3)),
            cs.getString(4),
            cs.getString(5),
            Double.parseDouble(cs.getString(6)),
            Double.parseDouble(cs.getString(7)));
        listOfAllPrinter.add(0, bcb);
      }
      myDatabase.close();
    }catch (Exception ex){
      // Do nothing
    }finally {
      if(cs != null) cs.close();
      if(myDatabase != null && myDatabase.isOpen()) myDatabase.close();
    }

    return listOfAllPrinter;
  }

  /**
   * Reads the older table, whose columns have no fontsize, so positions differ from the current
   * table; fontsize is fixed at 10 and printerid at -1 so getPrinters can reinsert each row.
   */
  public static List<Printer> getOldAllPrinters(Context ctx){
      List<Printer> listOfAllPrinter = new ArrayList<Printer>();
      Cursor cs = null;
      try {
          SQLiteDatabase myDatabase = ctx.openOrCreateDatabase("ZaPOSPrinters", SQLiteDatabase.OPEN_READWRITE,null);

          //********Create table if needed
          String sqlcmd = "CREATE TABLE IF NOT EXISTS ";
          sqlcmd += "tblPrinters";
          sqlcmd += "(printerid INTEGER, printtype INTEGER, pagesize INTEGER, printername VARCHAR, address VARCHAR, vleft REAL, vright REAL);";
          myDatabase.execSQL(sqlcmd);

          sqlcmd = "SELECT * FROM ";
          sqlcmd += "tblPrinters";
          cs = myDatabase.rawQuery(sqlcmd, null);
          if(cs.getCount()==0){
              myDatabase.close();
              return listOfAllPrinter;
          }

          while(cs.moveToNext()){
              Printer bcb = new Printer(ctx,
                      -1,
                      Integer.parseInt(cs.getString(1)),
                      Integer.parseInt(cs.getString(2)),
                      10,
                      cs.getString(3),
                      cs.getString(4),
                      Double.parseDouble(cs.getString(5)),
                      Double.parseDouble(cs.getString(6)));
              listOfAllPrinter.add(0, bcb);
          }
          myDatabase.close();
      }catch (Exception ex){
          // Do nothing
      }finally {
          if(cs != null) cs.close();
      }

      return listOfAllPrinter;
  }

 /**
  * Sends one job by transport type; printtype only matters for cloud printers and picks the server
  * command, and cloud jobs report no OnSaved or OnFail.
  */
 public void Print(Context ctx, COrders _order, int printtype, Bitmap bitmap, MyEvents _events){
    events = _events;
    order = _order;
    billImage = bitmap;
    try{
      switch (type) {
        case 0:
        case -1:   // store
          // Reconnects when there is no open stream or a previous failure or close set stopWorker;
          // closing first drops any half-open socket.
          if(device == null || mmOutputStream == null || stopWorker == true){
            if(device!= null){
              closeBluetooth();
              if(openBluetooth() && mmOutputStream != null){
                if(bitmap != null){
                  // Selects the bitmap and then prints it as one ESC byte sequence; with a null
                  // bitmap nothing is written but OnSaved is still reported.
                  byte[] by1 = StringUtils.byteMerger(ESCUtil.selectBitmap(bitmap,2), ESCUtil.printBitmap(bitmap, 0));

                  mmOutputStream.write(by1);
                  mmOutputStream.flush();
                }
                if(_events != null) _events.OnSaved(this);
              }
              else{
                if(_events != null) _events.OnFail(this);
              }
            }
            else {
              if (device == null){
                if(_events != null) _events.OnFail(this);
              }
            }
          }
          else{
            if(bitmap != null){
              byte[] by1 = StringUtils.byteMerger(ESCUtil.selectBitmap(bitmap,2), ESCUtil.printBitmap(bitmap, 0));
              mmOutputStream.write(by1);
              mmOutputStream.flush();
            }
            if(_events != null) _events.OnSaved(this);
          }
          break;

        case 1:   // CLOUD
          // Without an order there is no id to send, so nothing is emitted.
          if(order== null){
            break;
          }
          else if(printtype==0){

            // The command is "email|keycode|order|<command>|printer name|order id|keycode";
            // printtype 0 and 1 select printsharebill0 and printsharebill1, any other value
            // printto.
            String msg = MyLogin.getInstance().user.email + "|"
                    + MyLogin.getInstance().keycode + "|order|printsharebill0|"
                    + Printername + "|"
                    + order.orderid + "|"
                    + MyLogin.getInstance().keycode;
            ZCloudSV.getInstance().emit("command", msg);
            Until.showToast(ctx, "Printing ... (" + order.ordername + ")");


          }
          else if(printtype==1){

            String msg = MyLogin.getInstance().user.email + "|"
                    + MyLogin.getInstance().keycode + "|order|printsharebill1|"
                    + Printername + "|"
                    + order.orderid + "|"
                    + MyLogin.getInstance().keycode;
            ZCloudSV.getInstance().emit("command", msg);
            Until.showToast(ctx, "Printing ... (" + order.ordername + ")");

          }
          else {
            String msg = MyLogin.getInstance().user.email + "|"
                    + MyLogin.getInstance().keycode + "|order|printto|"
                    + Printername + "|"
                    + order.orderid + "|"
                    + MyLogin.getInstance().keycode;
            ZCloudSV.getInstance().emit("command", msg);
            Until.showToast(ctx, "Printing ... (" + order.ordername + ")");

          }
          break;

        case 2:   // Wifi
          // LAN printing needs the printer on the device's current network prefix; otherwise it
          // fails at once without trying to connect.
          if(testIpAddressLocal()==false){
            if(_events != null) _events.OnFail(this);
            break;
          }
          // Only one wifi job runs at a time: a port that is already connected makes this job fail
          // instead of queueing.
          if(LoginActivity.getIntance().wifiPort == null || LoginActivity.getIntance().wifiPort.isConnected() == false){
            conextAndPrint(ctx, _events);
          }
          else{
            if(_events != null) _events.OnFail(this);
          }
          break;

        default:  // USB
            connectUSBAndPrint(ctx, _events);
          break;
      }
    }
    catch(IOException ex){
      if(_events != null) _events.OnFail(this);
      closeBluetooth();
      Handler h = new Handler();
      h.postDelayed(searchBLT, 1000);
    }
  }
  public void print(Context ctx, COrders order){
    // Local transports, including Bluetooth only when a device was found, render a bitmap here;
    // cloud printers, and Bluetooth without a device, go straight to Print with no bitmap.
    if((type==-1 || type==0) && device!=null || type==2 || type>=3) {
      String billtype = getZaPaperSizeBill(ctx).billtype;
      // An "80KM" layout without the column_saleof column falls back to the 58 renderer; "80",
      // "80Temp" and any other bill type use the 80 renderer.
      if (billtype.equals("80KM") && !getZaPaperSizeBill(ctx).isVisible("column_saleof")) {
                billtype = "58";
            }
            if (billtype.equals("58") || billtype.equals("58Temp")) {
                Bitmap render58 = (new RenderPaper58(ctx, getZaPaperSizeBill(ctx))).render(Printer.this, order, null, "", 2);
                Printer.this.Print(ctx, order, -1, render58, null);
            }else if(billtype.equals("80") || billtype.equals("80Temp")){
                Bitmap render58 = (new RenderPaper80(ctx, getZaPaperSizeBill(ctx))).render(Printer.this, order, null, "", 2);
                Printer.this.Print(ctx, order, -1, render58, null);
            } else {
                Bitmap render58 = (new RenderPaper80(ctx, getZaPaperSizeBill(ctx))).render(Printer.this, order, null, "", 2);
                Printer.this.Print(ctx, order, -1, render58, null);
            }
        }
    else{
      Print(ctx, order,-1,null, null);
    }
  }
  /**
   * Same routing as print(ctx, order) but passes _events through, so the caller hears OnSaved or
   * OnFail.
   */
  public void print(Context ctx, COrders order, MyEvents _events){
    if((type== -1 || type==0) && device!=null || type ==2 || type>=3){

        String billtype = getZaPaperSizeBill(ctx).billtype;
        if (billtype.equals("80KM") && !getZaPaperSizeBill(ctx).isVisible("column_saleof")) {
            billtype = "58";
        }
        if (billtype.equals("58") || billtype.equals("58Temp")) {
        Bitmap render58 = (new RenderPaper58(ctx, getZaPaperSizeBill(ctx))).render(Printer.this, order, null, "", 2);
        Printer.this.Print(ctx, order, -1, render58, _events);
        }else if(billtype.equals("80") || billtype.equals("80Temp")){
        Bitmap render58 = (new RenderPaper80(ctx, getZaPaperSizeBill(ctx))).render(Printer.this, order, null, "", 2);
        Printer.this.Print(ctx, order, -1, render58, _events);
        } else {
            Bitmap render58 = (new RenderPaper80(ctx, getZaPaperSizeBill(ctx))).render(Printer.this, order, null, "", 2);
            Printer.this.Print(ctx, order, -1, render58, _events);
        }


    }
    else{
      Until.showToast(ctx, "Printing ... (" + order.ordername + ")");
      Print(ctx, order,-1,null, _events);

    }
  }

  /**
   * Uses the temp-bill layout; for non-local printers, including Bluetooth without a device, it
   * emits a tempprintto command directly instead of calling Print.
   */
  public void printBillTemp(Context ctx, COrders order, MyEvents _events){
    if((type== -1 || type==0) && device!=null || type ==2 || type>=3){

      // Matches the getZaPaperSizeBillTemp threshold: pagesize below 3 uses the 58mm renderer, 3
      // and up the 80mm one.
      if(pagesize<3){
        Bitmap render58 = (new RenderPaper58(ctx, getZaPaperSizeBillTemp(ctx))).render(Printer.this, order,null, "", 2);
        Printer.this.Print(ctx, order, -1, render58, _events);
      }else {
        Bitmap render58 = (new RenderPaper80(ctx, getZaPaperSizeBillTemp(ctx))).render(Printer.this, order,null, "", 2);
        Printer.this.Print(ctx, order, -1, render58, _events);
      }

    }
    else{

      if(order!=null) {
        Until.showToast(ctx, "Printing ... (" + order.ordername + ")");
        String msg = MyLogin.getInstance().user.email + "|"
                + MyLogin.getInstance().keycode + "|order|tempprintto|"
                + Printername + "|"
                + order.orderid + "|"
                + MyLogin.getInstance().keycode;
        ZCloudSV.getInstance().emit("command", msg);
      }

    }
  }

  /**
   * When Bluetooth is off it asks LoginActivity to start the enable request and still goes on to
   * read the bonded list; if several paired devices match Printername exactly, the last one wins.
   */
  void searchPrinterBluetooth(){
    try {
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if(mBluetoothAdapter == null) {
        return;
      }

      if(!mBluetoothAdapter.isEnabled())
      {
        Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        LoginActivity.getIntance().startActivityForResult(enableBluetooth, 0);
      }

      pairedDevices = mBluetoothAdapter.getBondedDevices();

      if(pairedDevices != null && pairedDevices.size()>0 ){
        for(BluetoothDevice dv : pairedDevices){
          if(dv.getName().equals(Printername)){
            device = dv;
          }
        }

      }
    }catch (Exception ex){

    }

  }

  /**
   * Opens an RFCOMM socket to device and keeps its streams; on any failure it clears the streams,
   * closes the socket, sets stopWorker and returns false.
   */
  boolean openBluetooth() throws IOException {
    try {

      UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // standard SerialPortService ID
      mmSocket = device.createRfcommSocketToServiceRecord(uuid);
      mmSocket.connect();
      mmOutputStream = mmSocket.getOutputStream();
      mmInputStream = mmSocket.getInputStream();

      stopWorker = false;
    } catch ( Exception ex) {
      stopWorker = true;
      mmOutputStream = null;
      mmInputStream = null;
      if (mmSocket != null) mmSocket.close();
      return false;
    }


    return true;
  }

  /**
   * Sets stopWorker first so the next Print reopens the socket even if a close below throws; only
   * the output stream reference is cleared.
   */
  void closeBluetooth() {
    try {
      stopWorker = true;
      if(mmOutputStream != null) mmOutputStream.close();
      if(mmInputStream != null) mmInputStream.close();
      if (mmSocket != null) mmSocket.close();

      mmOutputStream = null;
    }
    catch (Exception ex) {
    }
  }

  public boolean testIpAddressLocal(){
    String lip = Printer.getIPAddress(true);
    if(lip != null && address!=null && lip.indexOf(".")>0 && address.indexOf(".")>0){
      String ip1 = lip.substring(0, lip.lastIndexOf("."));
      String ip2 = address.substring(0, address.lastIndexOf("."));

      if(ip1.equals(ip2)){
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first non-loopback address of the requested family across all interfaces; IPv6
   * results are uppercased.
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
            boolean isIPv4 = sAddr.indexOf(':')<0;

            if (useIPv4) {
              if (isIPv4)
                return sAddr;
            } else {
              if (!isIPv4) {
                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
              }
            }
          }
        }
      }
    } catch (Exception ex) { } // for now eat exceptions
    return "";
  }

    ZaPaperSizeBill zaPaperSizeBill = null;
    ZaPaperSizeBill zaPaperSizeBillTemp = null;
    /**
     * Loads and caches the layout whose asset name comes from getPaperNameFile(pagesize); lines
     * are joined without newlines before Gson parsing, and the cache lasts until save or replaceBy
     * clears it.
     */
    public ZaPaperSizeBill getZaPaperSizeBill(Context c){
        if(zaPaperSizeBill == null) {
            BufferedReader reader = null;
            String jsonString = "";
            String line;
            try {
                reader = new BufferedReader(new InputStreamReader(c.getAssets().open(DialogChoosePapeSizes.getPaperNameFile(pagesize)), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    jsonString += line;
                }
            } catch (IOException e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (jsonString != "") {
                zaPaperSizeBill = (IClass.gson()).fromJson(jsonString, ZaPaperSizeBill.class);
            }
        }

        return zaPaperSizeBill;
    }

    /**
     * Picks 58Temp.txt below pagesize 3 and 80Temp.txt otherwise; the cache is cleared only by
     * save, not by replaceBy.
     */
    public ZaPaperSizeBill getZaPaperSizeBillTemp(Context c){
        if(zaPaperSizeBillTemp == null) {
            BufferedReader reader = null;
            String jsonString = "";
            String line;
            try {
                String filename = "58Temp.txt";
                if(pagesize>=3){
                    filename = "80Temp.txt";
                }
                reader = new BufferedReader(new InputStreamReader(c.getAssets().open(filename), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    jsonString += line;
                }
            } catch (IOException e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (jsonString != "") {
                zaPaperSizeBillTemp = (IClass.gson()).fromJson(jsonString, ZaPaperSizeBill.class);
            }

        }
        return zaPaperSizeBillTemp;
    }
}
