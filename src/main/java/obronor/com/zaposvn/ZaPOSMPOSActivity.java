/*
 * Portrait POS home screen that applies the saved language, builds the main POS view and popup
 * layer, and keeps a cloud connection open while the activity is in the foreground. onResume
 * starts the connection; onPause stops it unless ZScreen.STATE_WAITING is set, and onDestroy stops
 * it. Connection events recolour the status bar, resync menus and orders, and log this session out
 * when the same account joins from another device. Menu choices go through run, which usually
 * leaves for another activity. dispatchKeyEvent turns Back, F11, F12, Enter and typed characters
 * into actions on the active order or payment view.
 */
package obronor.com.zaposvn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.MyFloors;
import obronor.com.DBAsync.MyMenus;
import obronor.com.DBAsync.MyOrders;
import obronor.com.UI.iMMenuView;
import obronor.com.events.EventServer;
import obronor.com.events.MyEvents;
import obronor.com.events.ScreenEvents;
import obronor.com.restaurant.R;
import obronor.com.server.ZCloudSV;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.tools.LocaleHelper;
import obronor.com.view.BaseMainView;
import obronor.com.view.BaseView;
import obronor.com.view.popup.DialogChooseLanguageView;
import obronor.com.view.popup.items.ItemView;
import obronor.com.zapos.pos.MyOrderPaymentView;
import obronor.com.zapos.pos.MyOrderView;
import obronor.com.zapos.stores.receive.MyManagerBillsProposalView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.theartofdev.edmodo.cropper.CropImage;

public class ZaPOSMPOSActivity extends Activity {

    /**
     * Starts red, the colour OnEventDisConnected restores. OnEventConnected replaces it, so the
     * status bar colour shows the connection state.
     */
    int _statusBarColor = Color.RED;
    /**
     * Request code compared in onRequestPermissionsResult.
     */
    public static final int READ_PHONE_STATE_PERMISSION = 100;
    /**
     * Assigned in onCreate from the Context returned by LocaleHelper.setLocale.
     */
    Context context;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_PHONE_STATE_PERMISSION:
                int PermissionResult = grantResults[0];
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so this has to run ahead
        // of setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // With a zero timestamp the first Back press is far outside PERIOD, so it only shows the
        // "press again" toast.
        lastPressedTime = 0;

        // The "lang" preference is also written by onTapLanguage. An empty value falls back to
        // LocaleHelper.getLanguage, and that value is committed synchronously so later launches
        // reuse it.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String setLang = preferences.getString("lang", "");

        if (setLang == null || setLang.isEmpty()){
            setLang = LocaleHelper.getLanguage(this);
            preferences.edit().putString("lang", setLang).commit();
        }

        // The locale is applied before the layout is inflated on the next lines.
        context = LocaleHelper.setLocale(this, setLang);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.zapos_activity_main_portrait);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ImageView _ilang = (ImageView)findViewById(R.id.iLang);
        // The flag icon is chosen from the same language code the locale was set to.
        _ilang.setImageResource(DialogChooseLanguageView.getFlagResID(setLang));

        // onResume and clearReferences use mMyApp, so it must be set here before the first resume.
        mMyApp = (MyApp) this.getApplicationContext();
        // setupMenu reads MyLogin's user. It swallows any exception, so a missing user leaves the
        // menu button without a click listener.
        setupMenu();
        if(MyLogin.getInstance().company !=null){
            // Ads are initialised only for a company whose versionname is "FREE" or "SMALL". The
            // completion listener does nothing.
            if ("FREE".equals(MyLogin.getInstance().company.versionname) || "SMALL".equals(MyLogin.getInstance().company.versionname)) {

                MobileAds.initialize(ZaPOSMPOSActivity.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

            }
        }

        // MyFloors is initialised before MyMainPosView is built inside the mViewMain container.
        MyFloors.getInstance().init(ZaPOSMPOSActivity.this);
        main = new obronor.com.zaposvn.MyMainPosView(this, (ViewGroup) findViewById(R.id.mViewMain));
        main.setFocusExt(null,false);

        // Popups are hosted in vPopup. The events below keep the header label and menu button in
        // step with the focused view.
        ZScreen.getInstance().init(this, (ViewGroup) findViewById(R.id.vPopup));
        ZScreen.getInstance().setEvent(new ScreenEvents(ZaPOSMPOSActivity.this) {

            @Override
            public void OnEventFocus(BaseView viewFocus) {
                super.OnEventFocus(viewFocus);
                TextView vCompay = (TextView)findViewById(R.id.lbCompanyName);
                if (vCompay != null){
                    // An empty caption shows the company name in upper case when a company is set.
                    // Otherwise the caption itself is shown, which can be empty.
                    if (viewFocus.captionText.equals("") && MyLogin.getInstance().company != null)
                        vCompay.setText(MyLogin.getInstance().company.getCompanyname().toUpperCase());
                    else
                        vCompay.setText(viewFocus.captionText);
                }
            }

            @Override
            public void OnEventLostFocus(BaseView cTopActive) {
                super.OnEventLostFocus(cTopActive);
            }

            @Override
            public void OnEventHideMenu(boolean isHide) {
                super.OnEventHideMenu(isHide);
                hideImenu(isHide);
            }
        });

        // Only initialises the server and attaches events here; the connection is actually started
        // in onResume.
        ZCloudSV.getInstance().init(this);
        ZCloudSV.getInstance().setEvent(new EventServer(ZaPOSMPOSActivity.this) {
            @Override
            public void OnEventConnected(int code) {
                super.OnEventConnected(code);
                _statusBarColor = Color.parseColor("#2489ae");

                /* set the color of the status bar */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    window.setStatusBarColor(_statusBarColor);
                }
                // Only codes above 5000 trigger a resync of menus and orders. For example, 5001
                // resyncs and 5000 does not.
                if (code > 5000) {

                    MyMenus.getInstance().startSynFromServer();
                    MyOrders.getInstance().startSynFromServer();

                }

            }

            @Override
            public void OnEventDisConnected() {
                super.OnEventDisConnected();
                _statusBarColor = Color.RED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    window.setStatusBarColor(_statusBarColor);
                }
            }

            @Override
            public void OnEventUserJoinToRoom(String useremail, String iden) {
                super.OnEventUserJoinToRoom(useremail, iden);
                // A join by this user's email with this session's keycode is ignored. Any other
                // keycode clears the company, closes this screen and returns to login.
                if (MyLogin.getInstance().user.email.equals(useremail)) {
                    if (MyLogin.getInstance().keycode.equals(iden))
                        return;

                    Toast.makeText(getApplicationContext(), getString(R.string.zapos_account_already_logged_in_on_another_device), Toast.LENGTH_SHORT).show();
                    MyLogin.getInstance().company = null;
                    finish();
                    LoginActivity.getIntance().setLogin();
                }
            }

            @Override
            public void OnEventDataChanged(String name) {
                super.OnEventDataChanged(name);
                // Only the "order" name is acted on; every other name is passed to super and then
                // ignored.
                switch (name) {
                    case "order": {
                        MyOrders.getInstance().startSynFromServer();
                        break;
                    }
                }
            }
        });

        // Records "POS" under "lastopen" through MySaveLocal.
        MySaveLocal.Save(this, "lastopen", "POS");

    }

    /**
     * The cloud connection is stopped before any menu choice except SETTING, since the others
     * finish this activity; each pair of ids opens the same screen.
     */
    void run(String id) {
        // Failures while stopping the connection are ignored so that navigation still happens.
        try {
            if (!"SETTING".equals(id) && ZCloudSV.getInstance().isConnected())
                ZCloudSV.getInstance().stop();
        } catch (Exception ex) {
        }

        // An id that matches no case does nothing here. The connection has already been stopped
        // above for any id other than SETTING.
        switch (id) {
            case "WALLET":
            case "THUCHI": {
                startActivity(new Intent(ZaPOSMPOSActivity.this, ZaPOSMWALLETActivity.class));
                finish();
                break;
            }
            case "STORES":
            case "QLKHO": {
                startActivity(new Intent(ZaPOSMPOSActivity.this, ZaPOSMStoresActivity.class));
                finish();
                break;
            }
            case "CUSTOMERS":
            case "KHACHHANG": {
                startActivity(new Intent(ZaPOSMPOSActivity.this, ZaPOSMCUSActivity.class));
                finish();
                break;
            }
            case "OVERVIEW": {
                startActivity(new Intent(ZaPOSMPOSActivity.this, ZaPOSMOVERActivity.class));
                finish();
                break;
            }
            case "SETTING": {
                onTapSetting(null);
                break;
            }
            case "EXIT": {
                doLogout();
                break;
            }
        }
    }

    /**
     * Created on the first tap of the menu button and reused for later taps.
     */
    iMMenuView miMMenuView;
    void setupMenu() {
        try {
                // The bBuy button is hidden unless the user has the "YEUCAU" role. A null user
                // throws here, and the outer catch then skips the listener setup below too.
                if (!MyLogin.getInstance().user.checkRoleExt("YEUCAU")) {
                    ((ViewGroup) findViewById(R.id.bBuy)).setVisibility(View.GONE);
                }

            ViewGroup pp = (ViewGroup) findViewById(R.id.iMenu);
            // Layouts without an iMenu view get no menu.
            if (pp == null)
                return;

            pp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (miMMenuView == null) {

                        ViewGroup vPopupMain = (ViewGroup) findViewById(R.id.iMain);
                        // Every menu tap is routed to run(id).
                        miMMenuView = new iMMenuView(ZaPOSMPOSActivity.this, vPopupMain, new MyEvents() {
                            @Override
                            public void OnTap(Object source, String id) {
                                run(id);
                            }
                        });
                    }
                    miMMenuView.setFocus();
                }
            });
        } catch (Exception e){}
    }

    void hideImenu(boolean isHide) {
        // For free accounts or when LoginActivity.isIpad is set, the menu button's visibility is
        // never changed here.
        if (MyLogin.getInstance().isFree(this) || LoginActivity.isIpad)
            return;
        ViewGroup pp = (ViewGroup) findViewById(R.id.iMenu);
        if (pp == null)
            return;
        if (isHide) {
            pp.setVisibility(View.GONE);
        } else {
            if(MyLogin.getInstance()!=null && MyLogin.getInstance().user!=null) {
                // Shown if the user has at least one of the four listed roles, otherwise hidden.
                // With no user or login instance nothing changes.
                if (MyLogin.getInstance().user.checkRoleExt("KHACHHANG") ||
                        MyLogin.getInstance().user.checkRoleExt("THUCHI") ||
                        MyLogin.getInstance().user.checkRoleExt("QLKHO") ||
                        MyLogin.getInstance().user.checkRoleExt("OVERVIEW")) {
                    pp.setVisibility(View.VISIBLE);

                } else pp.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by LocaleHelper.onAttach before the activity looks up any
        // resources.
        super.attachBaseContext(LocaleHelper.onAttach (base));
    }

    /**
     * Returns the view's top-left corner in screen pixels, as used to anchor the language
     * dropdown.
     */
    Point convertToScreenPoint(View vv) {
        int[] location = new int[2];
        vv.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }


    MyApp mMyApp;

    /**
     * Milliseconds within which a second Back press logs out.
     */
    static final int PERIOD = 2000;
    long lastPressedTime;

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the app's current one. clearReferences undoes this on pause
        // and destroy.
        mMyApp.setCurrentActivity(this);

        try {
            // The connection is restarted on each resume if it is down. Start errors are
            // swallowed.
            if (ZCloudSV.getInstance().isConnected() == false)
                ZCloudSV.getInstance().start();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        // While ZScreen.STATE_WAITING is true the connection stays open through the pause.
        // Otherwise it is stopped here and onResume reconnects.
        if (ZScreen.STATE_WAITING == false)
            try {
                if (ZCloudSV.getInstance().isConnected())
                    ZCloudSV.getInstance().stop();
            } catch (Exception ex) {
            }

        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();

        try {
            if (ZCloudSV.getInstance().isConnected())
                ZCloudSV.getInstance().stop();
        } catch (Exception ex) {
        }
        super.onDestroy();

    }

    /**
     * The reference is cleared only if it still points to this activity. The old activity's
     * onDestroy can run after a newer activity registered itself in onResume, and this check keeps
     * that newer reference.
     */
    private void clearReferences() {
        Activity currActivity = mMyApp.getCurrentActivity();
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);
    }

    /**
     * Buffer of characters typed since the last Enter, Back or Escape. Enter hands it to the
     * active view.
     */
    String ids = "";

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; key-up events go straight to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)) {
                ids = "";
                // An open dialog is closed first, and that Back press does not count toward
                // logout.
                if (BaseView.actived != null && BaseView.actived.isDialog) {
                    BaseView.actived.setUnFocusExt();
                    return true;
                }
                // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500
                // ms gives 1500, which is under 2000, so it logs out. A press at 12500 ms gives
                // 2500, so the toast shows again and the stored time moves to 12500.
                if (System.currentTimeMillis() - lastPressedTime < PERIOD) {
                    doLogout();
                    return true;

                } else {
                    Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
                    lastPressedTime = System.currentTimeMillis();
                }
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_F12) {
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    MyOrderView pMyOrderView =  (MyOrderView)  BaseMainView.actived ;
                    pMyOrderView.doPayment();
                    return true;
                } else if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {

                    MyOrderPaymentView pMyOrderPaymentView = (MyOrderPaymentView) BaseMainView.actived;
                    pMyOrderPaymentView.close();
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_F11) {
                // F11 prints from either an order view or a payment view.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    MyOrderView pMyOrderView =  (MyOrderView)  BaseMainView.actived ;
                    pMyOrderView.doPrint();
                    return true;
                }
                else if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    MyOrderPaymentView pMyOrderPaymentView = (MyOrderPaymentView) BaseMainView.actived;
                    pMyOrderPaymentView.doPrint();
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Enter on a payment view closes it and discards the buffer. On any other active
                // view a non-empty buffer goes to onKeyEnter. With no active view the buffer is
                // kept and the key is not consumed.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {

                    MyOrderPaymentView pMyOrderPaymentView = (MyOrderPaymentView) BaseMainView.actived;
                    pMyOrderPaymentView.close();
                    ids = "";
                    return true;
                } else if (BaseMainView.actived != null) {

                    if (ids.equals("") == false)
                        BaseMainView.actived.onKeyEnter(ids);
                    ids = "";
                    return true;
                }
            } else {
                // collect typed characters (e.g. from a barcode scanner) until Enter
                char pressedKey = (char) event.getUnicodeChar();
                // getUnicodeChar returns 0 for keys with no character, such as modifiers, and
                // those keys are not added to the buffer.
                if (pressedKey != 0)
                    ids += pressedKey;
            }
            // Keys not consumed above still get the default handling.
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears the company, closes this screen, reopens login, then blanks the stored password. An
     * exception at any step silently skips the steps after it.
     */
    public void doLogout() {
        try {
            MyLogin.getInstance().company = null;
            finish();
            LoginActivity.getIntance().setLogin();
            MySaveLocal.Save(this, "password", "");
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the platform "status_bar_height" dimension. getIdentifier returns 0 when the resource
     * is absent, and the result then stays 0.
     */
    public static int getStatusBarHeight(Context c) {
        int result = 0;
        int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The proposal view is built once and reused. A tap while it already has focus is ignored;
     * otherwise it is focused over the current BaseView.actived.
     */
    public void onTapBuyNow(View v) {

        if (pMyManagerBillsProposalView != null && pMyManagerBillsProposalView.isFocus())
            return;

        if (pMyManagerBillsProposalView == null)
            pMyManagerBillsProposalView = new MyManagerBillsProposalView(ZaPOSMPOSActivity.this, ZScreen.getInstance().getPopup());

        pMyManagerBillsProposalView.setFocusExt(BaseView.actived, true);
    }

    /**
     * Refreshes whichever main view is active; does nothing when none is.
     */
    public void onTapRefresh(View v) {
        if (BaseMainView.actived != null) {
            BaseMainView.actived.refresh();
        }
    }

    MyMainPosView main = null;

    /**
     * Also reached from run("SETTING"). It is ignored until main has been built in onCreate.
     */
    public void onTapSetting(View v) {
        if (main != null) {
            main.onTapAppSetting();
        }
    }

    /**
     * The dropdown is anchored just below vLanguage. For example, a view at (40, 120) with a
     * measured height of 60 places it at (40, 180).
     */
    public void onTapLanguage(View v) {
        ViewGroup vv = (ViewGroup) findViewById(R.id.vLanguage);
        Point p = convertToScreenPoint(vv);
        DialogChooseLanguageView pprojectDetail = new DialogChooseLanguageView(ZaPOSMPOSActivity.this,
                new Point(p.x, p.y + vv.getMeasuredHeight()),  (int) getResources().getDimension(R.dimen.dp200),   (int) getResources().getDimension(R.dimen.dp45),
                new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object va) {
                        ItemView vlue = (ItemView)va;
                        // The choice is saved under "lang", the key onCreate reads at the next
                        // start, and is then applied through LoginActivity.setLocale.
                        PreferenceManager.getDefaultSharedPreferences(ZaPOSMPOSActivity.this).edit().putString("lang", vlue.name).commit();
                        LoginActivity.getIntance().setLocale(ZaPOSMPOSActivity.this, vlue.name);
                    }
                });
        pprojectDetail.show();
    }

    /**
     * Cached by onTapBuyNow so that repeated taps reuse one instance.
     */
    MyManagerBillsProposalView pMyManagerBillsProposalView = null;

    @Override
    protected void onActivityResult(int requestCodem, int resultCode, Intent data) {

        super.onActivityResult(requestCodem, resultCode, data);

        try {

            // A result with request code 100 carries a "barcode" extra, which is handed to
            // onKeyEnter just like characters typed before Enter.
            if (requestCodem == 100 && resultCode == RESULT_OK) {
                String ss = data.getStringExtra("barcode");
                if (BaseMainView.actived != null)
                    BaseMainView.actived.onKeyEnter(ss);
            }
            // A successful crop is decoded from its Uri into a Bitmap and passed to the active
            // view's onPhoto. Decode failures are printed, and other errors, such as null data,
            // are swallowed by the outer catch.
            if (requestCodem == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    
                    Uri resultUri = result.getUri();

                    try {
                        Bitmap ssImage= MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                        if (BaseView.actived != null)
                            BaseView.actived.onPhoto(ssImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }catch (Exception ex){}
    }


    private static final int IMAGE_CAPTURE = 0;
    private static final int REQUEST_CAMERA = 1;

}
