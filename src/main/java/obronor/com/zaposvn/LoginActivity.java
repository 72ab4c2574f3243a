/*
 * Starts the app: it picks the screen orientation and UI scale, restores the language and saved
 * zoom settings, then either sends a signed-in user to a role-specific activity, logs in with
 * stored credentials, or shows the login form. It also handles USB and POS printers. A broadcast
 * receiver asks for USB permission when a device is attached, clears or drops printer entries when
 * one is detached, and adds 58mm and 80mm USB printer entries when permission is granted to a
 * device whose name contains "printer". The printer service binder is bound through bindXPrinter
 * and released in onDestroy. The static instance and the static auto flag are shared across the
 * restarts done by the reset runnable.
 */
package obronor.com.zaposvn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.server.untils.Until;
import obronor.com.tools.LocaleHelper;
import obronor.com.tools.printer.Printer;
import obronor.com.tools.printer.PrinterBar;
import obronor.com.tools.printer.USBConnectionInfo;
import obronor.com.view.BaseMainView;
import obronor.com.view.register.MyLoginView;
import obronor.com.view.register.MyQuickHelpView;
import obronor.com.view.register.MyRegisterView;
import obronor.com.view.systems.MyHelpWebView;

import com.sewoo.port.android.WiFiPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set in onCreate and returned by getIntance, so it always holds the most recently created
     * instance.
     */
    static LoginActivity intance= null;
    Context context;
    MyApp mMyApp;
    public Resources resources;
    /**
     * Only a default until onCreate, which overwrites it from the "lang" preference or the device
     * language.
     */
    public static String lang = "vi";
    /**
     * True when the landscape branch was chosen in onCreate, or when start sees role 3. While it
     * is set, start sends every user to ZaPOSIpadActivity.
     */
    public static boolean isIpad = false;
    public WiFiPort wifiPort = null;
    public static LoginActivity getIntance(){
        return intance;
    }


    /**
     * Applies the language through LocaleHelper and turns automatic login back on. It then
     * recreates this activity 10 ms later through reset, so the new locale's resources are loaded.
     */
    public void setLocale(Context context, String lang) {
        LocaleHelper.setLocale(context, lang);
        auto=true;
        new Handler().postDelayed(reset, 10);
    }
    /**
     * Same delayed recreation as setLocale, but it changes neither the locale nor the auto flag.
     */
    public void restart(){
        new Handler().postDelayed(reset, 10);
    }

    public Context getContext() {
        return context;
    }

    public UsbManager mUsbManager;
    @SuppressLint("NewApi")
    public void bindXPrinter(){
        try {
            if(conn !=null){
                unbindService(conn);
            }
        }catch(Exception e){}
        Intent intent =new Intent(LoginActivity.this, PosprinterService.class);
        this.bindService(intent, conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service ) {
                if (binder!=null){
                    binder.equals(service);
               }
                // The cast holds because the service bound above is PosprinterService.
                binder = (IMyBinder) service;

             }
        },Service.BIND_AUTO_CREATE);
    }
    /**
     * Does nothing if the service never connected. Otherwise it asks the service to close its
     * current port and then unbinds. Exceptions are swallowed so that onDestroy can call it
     * unconditionally.
     */
    public void disconnectXPrinter(){
        try {
            if (binder==null) return;
            binder.disconnectCurrentPort(new UiExecute() {
                @Override
                public void onsucess() {

                }

                @Override
                public void onfailed() {

                }
            });

            unbindService(conn);
        }catch(Exception e){}

    }
    /**
     * With no binder yet, this simply binds. Otherwise the rebind is started from both disconnect
     * callbacks, so a failed port close still ends in a fresh binding.
     */
    public void reconnectXPrinter(){
        try {
        if (binder==null) {bindXPrinter();return;}
        binder.disconnectCurrentPort(new UiExecute() {
            @Override
            public void onsucess() {
                bindXPrinter();
            }

            @Override
            public void onfailed() {
                bindXPrinter();
            }
        });

        unbindService(conn);
        }catch(Exception e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Example: a 1080x1920 display with nothing saved is narrower than tall, so it takes the
        // final portrait branch with zScale min(1, 1920/1620) = 1 and fScale 0.95. A 2560x1600
        // display goes landscape with zScale 1600/1080 ≈ 1.48 and fScale ≈ 1.38.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mHeightPixels = metrics.heightPixels;
        int mWidthPixels = metrics.widthPixels;
        double minDimension=Math.min(mWidthPixels,mHeightPixels);
        double maxDimension=Math.max(mWidthPixels,mHeightPixels);;
        // Capped at 1, so the portrait scale never grows. A 1280-pixel long side gives 1280/1620 ≈
        // 0.79.
        maxDimension=Math.min(1,maxDimension/1620d);
        String ipad =MySaveLocal.get(this,"screen");
        // A non-null saved "screen" value, or a display at least as wide as it is tall, enters
        // this branch. Inside it, only a saved "PORTRAIT" keeps portrait; anything else goes
        // landscape. Each branch saves its choice, so the next launch repeats it.
        if (ipad!=null&&ipad!=""||mWidthPixels>=mHeightPixels) {
            if("PORTRAIT".equals(ipad)) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                isIpad = false;
                ZScreen.zScale = maxDimension;
                ZScreen.fScale = (float) ZScreen.zScale - 0.05f;
                MySaveLocal.Save(this,"screen","PORTRAIT");
            }
            else{
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                isIpad = true;
                // The landscape scale divides the short side by 1080 and is not capped, unlike the
                // portrait scale.
                ZScreen.zScale = minDimension / 1080d;
                ZScreen.fScale = (float) ZScreen.zScale - 0.1f;
                MySaveLocal.Save(this,"screen","LANDSCAPE");
            }
        }
        else{
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isIpad = false;
            ZScreen.zScale = maxDimension;
            ZScreen.fScale = (float) ZScreen.zScale - 0.05f;
            MySaveLocal.Save(this,"screen","PORTRAIT");
        }
        // Scale computed for the chosen orientation, used as lower bound for the saved zoom
        double screenScale = ZScreen.zScale;
        // The stored language wins. If it is empty, the device language is used and written with
        // commit, which is synchronous, before the locale is applied below.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        lang = preferences.getString("lang", "");
        if(lang == null || lang.isEmpty()) {
            lang = LocaleHelper.getLanguage(this);
            preferences.edit().putString("lang", lang).commit();
        }
        String zoom = preferences.getString("xscale_screen", "");
        // A user zoom overrides the computed scale but is floored at half of it. For example, a
        // saved "0.4" with screenScale 1 gives max(0.4, 0.5) = 0.5. A non-numeric value makes
        // parseDouble throw NumberFormatException.
        if(zoom != null && zoom != "")
            ZScreen.zScale = Math.max(Double.parseDouble(zoom),screenScale / 2);
        String fscale = preferences.getString("fscale_font", "");
        // Floored at half of the orientation-based font scale set above, for example 0.95 / 2 =
        // 0.475.
        if(fscale != null && fscale != "")
            ZScreen.fScale = Math.max(Float.parseFloat(fscale),ZScreen.fScale / 2);
        // The locale-wrapped context and its resources are what getContext and the public
        // resources field expose.
        context = LocaleHelper.setLocale(this, lang);
        resources = context.getResources();

        setContentView(R.layout.zapos_activity_login);
        wifiPort = WiFiPort.getInstance();
        // Resets the static printer lists held by Printer and PrinterBar.
        Printer.printers = null;
        PrinterBar.printers = null;

        // Nothing is bound here; bindXPrinter has to be called separately before binder is set.
        binder=null;
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Setting the package keeps the permission broadcast inside this app. From Android 12 (S)
        // on, a PendingIntent must declare mutability, and FLAG_MUTABLE lets the system add the
        // device and granted extras that the receiver reads.
        Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION);
        usbPermissionIntent.setPackage(getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, usbPermissionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // One receiver handles the permission answer as well as device attach and detach.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(mUsbReceiver, filter);

        mMyApp = (MyApp) this.getApplicationContext();
        intance = this;

        // If MyLogin already has a company, start routes on at once. Otherwise the login session
        // is reset and ZScreen is initialised on the main view.
        if(MyLogin.getInstance().company != null) {
            start();
        } else {
            MyLogin.stopInstance();
             ZScreen.getInstance().init(this, (ViewGroup) findViewById(R.id.mViewMain));
            String email=MySaveLocal.get(this,"emaillogin");
            final String pass=MySaveLocal.get(this,"password");
            // Automatic login needs a non-empty stored email and password, an email other than
            // "admin", and auto still set. The main view is hidden so the form does not flash.
            // auto is cleared first, so a failed login or a restart falls back to the form instead
            // of retrying.
            if (email!=null&&!email.equals("")&&pass!=null&&!pass.equals("")&&(!email.equals("admin"))&&auto){
                ((ViewGroup) findViewById(R.id.mViewMain)).setVisibility(View.GONE);
                ;
                auto=false;
                login(email,pass);

            }
            else {
                beginLogin();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored locale before onCreate, so every resource lookup
        // uses it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * True for the LARGE and XLARGE screen size classes.
     */
    public boolean isTabletExt() {
        // Verify that the device is a tablet
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * Works out the diagonal in inches from pixels and dpi. For example, 1200x1920 at 213 dpi is ≈
     * 5.63 x 9.01, a diagonal of ≈ 10.6, so it returns true. The threshold is 6 inches, and any
     * error returns false.
     */
    public boolean isTablet() {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // Compute screen size
            float screenWidth  = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) +   Math.pow(screenHeight, 2));
            return size >= 6;
        } catch(Throwable t) {
            return false;
        }
    }
    /**
     * The view is made visible again because automatic login hides it. The login view is created
     * once and then reused.
     */
    void beginLogin(){
        ViewGroup mViewMain = (ViewGroup) findViewById(R.id.mViewMain);
        mViewMain.setVisibility(View.VISIBLE);;
        if(pMyLoginView==null) {
            pMyLoginView = new MyLoginView(this, mViewMain);
        }
        pMyLoginView.setFocusExt(null,false);
    }
    long lastPressedTime;
    static final int PERIOD = 2000;
    /**
     * Static, so it survives the recreation done by reset; only setLocale turns it back on.
     */
    static boolean auto=true;
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {

        // An open dialog view is closed first. Otherwise two presses within PERIOD finish the
        // activity. For example, presses at 10000 and 11500 ms are 1500 apart, under 2000, so it
        // finishes; a second press at 12500 would show the toast again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if ( event.getAction() == KeyEvent.ACTION_DOWN) {
                if(BaseMainView.actived !=null&& BaseMainView.actived.isDialog){
                    BaseMainView.actived.setUnFocusExt();
                    return false;
                }

                // Compares the down time of this press with the event time recorded for the
                // previous press.
                if (event.getDownTime() - lastPressedTime < PERIOD) {
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Press again to exit.",
                            Toast.LENGTH_SHORT).show();
                    lastPressedTime = event.getEventTime();
                }
                return true;
            }
        }
        return false;
    }

    MyHelpWebView pMyHelpWebView=null;
    /**
     * The web view is created once and reused; its address and title are set again on every open.
     */
    public void onOpenPrivacyPolicy(View view) {
        if(pMyHelpWebView == null) {
            ViewGroup mViewMain = (ViewGroup) findViewById(R.id.mViewMain);
            pMyHelpWebView = new MyHelpWebView(this, mViewMain, "http://www.vendor.example/irestaurant_privacypolicy.htm",getString(R.string.zapos_termapp));
        }
        pMyHelpWebView.setUrl("http://www.vendor.example/irestaurant_privacypolicy.htm","Terms App, Privacy Policy");
        pMyHelpWebView.setFocusExt(null,false);
    }
    MyQuickHelpView pMyQuickHelpView=null;
    public void onOpenHelp(View view) {
         if(pMyQuickHelpView == null) {
            ViewGroup mViewMain = (ViewGroup) findViewById(R.id.mViewMain);
            pMyQuickHelpView = new MyQuickHelpView(this, mViewMain);
        }
         pMyQuickHelpView.setFocusExt(null,false);
    }

    MyLoginView pMyLoginView=null;
    MyRegisterView pMyRegisterView=null;
    /**
     * Clearing the cached views makes any later return to this screen build them anew. Nothing
     * happens when MyLogin has no user.
     */
    public void start() {
        pMyRegisterView=null;pMyHelpWebView=null;pMyLoginView=null;pMyHelpWebView=null;
        auto=false; // once logged in, a forced log-out (-100) shows the form instead of logging in again
        if(MyLogin.getInstance().user != null) {
            if (isIpad) {
                startActivity(new Intent(this, ZaPOSIpadActivity.class));
                return;
            }
            // Roles 5, 3 and 6 have fixed targets, and role 3 also sets isIpad. Any other role
            // opens the module saved as "lastopen".
            switch (MyLogin.getInstance().user.role) {
                case 5:
                    startActivity(new Intent(this, ZaPOSMStoresActivity.class));
                    break;
                case 3:
                    isIpad=true;
                    startActivity(new Intent(this, ZaPOSIpadActivity.class));

                    break;

                case 6:
                    startActivity(new Intent(this, ZaPOSMReceiveActivity.class));
                    break;
                default:
                    String lazapos=MySaveLocal.get(this,"lastopen");
                    // Only positive roles are checked against their rights; a module they may not
                    // open falls back to "POS". An unknown module name also opens the POS
                    // activity.
                    if (MyLogin.getInstance().user.role>0&&!MyLogin.getInstance().user.checkRoleExt(lazapos)){
                        lazapos="POS";
                    }
                    switch (lazapos){
                        case "QLKHO":
                            startActivity(new Intent(this, ZaPOSMStoresActivity.class));
                            break;
                        case "POS":
                            startActivity(new Intent(this, ZaPOSMPOSActivity.class));
                            break;
                        case "STORES":
                            startActivity(new Intent(this, ZaPOSMStoresActivity.class));
                            break;
                        case "CUSTOMERS":
                        case "KHACHHANG":
                            startActivity(new Intent(this, ZaPOSMCUSActivity.class));
                            break;
                        default:
                            startActivity(new Intent(this, ZaPOSMPOSActivity.class));
                            break;
                    }

                    break;
            }
        }
    }


    /**
     * Drops the cached views, starts a fresh LoginActivity and finishes this one, so onCreate runs
     * again with the current locale and flags. Exceptions are ignored.
     */
    Runnable reset = new Runnable() {
        public void run() {
            try {
                if (pMyLoginView != null) {
                    pMyLoginView = null;
                }
                if (pMyRegisterView != null) {
                    pMyRegisterView = null;
                }if (pMyHelpWebView != null) {
                    pMyHelpWebView = null;
                }if (pMyQuickHelpView != null) {
                    pMyQuickHelpView = null;
                }
                Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }catch (Exception e){

            }
        }
    };

    /**
     * When MyLogin fires OnStartConnectToServer, the credentials are stored and start routes on.
     * OnFail shows the login form again.
     */
    void login(final String email, final String pass){
        MyLogin.getInstance().login(this,email, pass, new MyEvents(){
            @Override
            public void OnStartConnectToServer(Object _entity) {
                super.OnStartConnectToServer(_entity);
                MySaveLocal.Save(LoginActivity.this,"emaillogin",email);
                MySaveLocal.Save(LoginActivity.this,"password",pass);
                LoginActivity.this.start();
            }
            @Override
            public void OnFail(Object _entity) {
                super.OnFail(_entity);
                beginLogin();
            }
        });
    }
    public void setLogin(){
        beginLogin();
    }
    /**
     * Same pattern as beginLogin, but for the register form: it is built once and made visible.
     */
    public void setRegister(){
        final ViewGroup mViewMain = (ViewGroup) findViewById(R.id.mViewMain);
        mViewMain.setVisibility(View.VISIBLE);;
        if(pMyRegisterView==null) {
            pMyRegisterView = new MyRegisterView(this, mViewMain);
        }
        pMyRegisterView.setFocusExt(null,false);
    }

    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The answer to this request comes back to this same receiver as
            // ACTION_USB_PERMISSION, through mPermissionIntent.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                mUsbManager.requestPermission(device, mPermissionIntent);
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Printers are matched to the device by product name, kept in address. Entries
                // with type 3 or above are the USB ones, as created below.
                String name=device.getProductName();
                List<Printer> printers= Printer.getPrinters(context);
                int i=0;
                while(i<printers.size()){
                    Printer printer=printers.get(i);
                    if(printer.type>=3){
                        if (printer.address.equals(name)){
                            printer.usbDevice=null;
                            Until.showToast(LoginActivity.this, printer.Printername + " disconnected!");
                            // Entries with a negative printerid, like those added on permission,
                            // are removed. i is not advanced after a removal because the next
                            // element has shifted into position i.
                            if (printer.printerid<0){
                                printers.remove(printer);
                                continue;
                            }
                        }
                    }
                    i++;
                }
                // Bar printers only lose their device reference; they are never removed here.
                List<PrinterBar> barprinters= PrinterBar.getPrinters(context);
                i=0;
                while(i<barprinters.size()){
                    PrinterBar printer=barprinters.get(i);
                    if(printer.type>=3){
                        if (printer.address.equals(name)){
                            printer.usbDevice=null;
                            Until.showToast(LoginActivity.this, printer.Printername + " disconnected!");
                        }
                    }
                    i++;
                }
                USBConnectionInfo.clear(device);

            }
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                        String name=device.getProductName();
                        Until.showToast(LoginActivity.this, name + " connected!");
                        // Only devices whose product name contains "printer", in any case, get
                        // entries.
                        if(name != null && name.toLowerCase().indexOf("printer")>=0){
                            List<Printer> printers= Printer.getPrinters(LoginActivity.this);
                            if(printers!=null) {
                                // create stays true only when no USB entry already has this
                                // address, so a device granted again is not added twice.
                                boolean create=true;
                                for (Printer printer : printers) {
                                    if (printer.type >= 3&&printer.address.equals(name)) {
                                        create=false;
                                    }
                                }
                                if(create) {
                                    // Two entries are added per device, with pagesize 1 for 58mm
                                    // and 6 for 80mm. Their printerid of -1 makes the detach
                                    // handler remove them.
                                    Printer printer = new Printer(name + " USB 58mm", 3);
                                    printer.address = name;
                                    printer.pagesize = 1;
                                    printer.printerid = -1;
                                    printers.add(printer);
                                    printer = new Printer(name + " USB 80mm", 3);
                                    printer.address = name;
                                    printer.pagesize = 6;
                                    printer.printerid = -1;
                                    printers.add(printer);
                                }
                            }
                        }
                    }else {
                        Until.showToast(LoginActivity.this, "permission denied for device!");
                    }
                }
            }
        }
    };
    /**
     * Lists connected devices that have a product name; it returns an empty list when there is no
     * USB manager.
     */
    public List<String> getUsbDeviceList() {
        List<String> result=new ArrayList<String>();
        if(mUsbManager != null) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            for(UsbDevice device : deviceList.values()) {
                String name=device.getProductName();
                if(name != null)
                result.add(name);
            }
        }
        return  result;
    }
    /**
     * Uses the same case-insensitive "printer" filter as the permission handler.
     */
    public List<String> getUsbPrinterList() {
        List<String> result=new ArrayList<String>();
        if(mUsbManager != null) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            for(UsbDevice device : deviceList.values()){
                String name=device.getProductName();
                if(name != null && name.toLowerCase().indexOf("printer")>=0)
                result.add(name);
            }
        }
        return  result;
    }
    /**
     * Returns the first device whose product name equals name exactly, in HashMap iteration order,
     * or null if none matches or there is no manager.
     */
    public UsbDevice searchUSBDevice(String name){
        if(mUsbManager != null) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            for(UsbDevice device : deviceList.values()){
                String devname=device.getProductName();
                if(devname != null && devname.equals(name)){
                    return device;
                }
            }
        }
        return  null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // clearReferences unsets the current activity only while it is still this one, so another
        // activity that became current in between is left alone.
        mMyApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
        // The printer port is released after the activity has been torn down; this does nothing if
        // the service never connected.
        disconnectXPrinter();
    }

    private void clearReferences(){
        Activity currActivity = mMyApp.getCurrentActivity();
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);
    }
    /**
     * Must match the action of the intent built in onCreate and the receiver's filter.
     */
    private static final String ACTION_USB_PERMISSION = "obronor.com.restaurant.USB_PERMISSION";

    private PendingIntent mPermissionIntent;
    /**
     * Null until the printer service connects after bindXPrinter.
     */
    public IMyBinder binder=null;
    ServiceConnection conn=null;

}
