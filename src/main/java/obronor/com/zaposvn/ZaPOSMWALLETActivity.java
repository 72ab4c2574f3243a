/*
 * Hosts the main money-key screen under a slide-in menu and a popup layer, and drives the cloud
 * server connection for as long as it is in the foreground. onCreate loads the saved language, or
 * stores the device language on first run, and builds MyMainMoneyKeyView. It also points ZScreen
 * focus changes at the company-name header and hooks ZCloudSV events that recolor the status bar
 * and log out on a duplicate sign-in. The connection starts in onResume and stops in onPause
 * (unless ZScreen.STATE_WAITING), in onDestroy and when the menu leaves for another screen.
 * Key-downs fill the ids buffer that ENTER hands to the active main view, and two quick BACK
 * presses reach doLogout.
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
import obronor.com.DBAsync.DataGTasks;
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

public class ZaPOSMWALLETActivity extends Activity {

    /**
     * Starts at red, the same color OnEventDisConnected sets, so the bar reads as disconnected
     * until OnEventConnected replaces it.
     */
    int _statusBarColor = Color.RED;

    /**
     * Has the value 100, the same number onActivityResult tests for a barcode result; permission
     * results and activity results arrive through separate callbacks, so the two do not collide.
     */
    public static final int READ_PHONE_STATE_PERMISSION = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this request code is handled, and it reads grantResults[0], so an empty results
        // array for this code throws ArrayIndexOutOfBoundsException; other codes fall through and
        // return.
        switch (requestCode) {
            case READ_PHONE_STATE_PERMISSION: {
                int result = grantResults[0];
            }
            return;
        }
    }

    /**
     * Holds the most recently created instance, assigned in onCreate; getIntance returns null
     * before any onCreate has run.
     */
    static ZaPOSMWALLETActivity intance;

    public static ZaPOSMWALLETActivity getIntance() {
        return intance;
    }


    MyMainMoneyKeyView main = null;
    /**
     * Built lazily on the first tap of iMenu and reused afterwards; its OnTap events are routed to
     * run.
     */
    iMMenuView miMMenuView;

    /**
     * Holds the context returned by LocaleHelper.setLocale for the language chosen in onCreate.
     */
    Context context;

    /**
     * The application object cast to MyApp, which throws ClassCastException if the application
     * class is anything else; it tracks which activity is current.
     */
    MyApp mMyApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With 0 stored, the first BACK press is always far more than PERIOD after it, so that
        // press only shows the exit toast.
        lastPressedTime = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default marks a first run; commit writes synchronously, so the stored language
        // is already there for the flag icon and for later reads.
        String languageToLoad = prefs.getString("lang", "");
        if (languageToLoad == null || languageToLoad.isEmpty()) {
            languageToLoad = LocaleHelper.getLanguage(this);
            prefs.edit().putString("lang", languageToLoad).commit();
        }

        context = LocaleHelper.setLocale(this, languageToLoad);

        // Portrait is requested before setContentView so the portrait layout is the one inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.zapos_activity_main_portrait);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        this.intance = this;

        ImageView iLang = (ImageView)this.findViewById(R.id.iLang);

        iLang.setImageResource(DialogChooseLanguageView.getFlagResID(languageToLoad));

        mMyApp = (MyApp) this.getApplicationContext();

        {
            //init ads
            setupMenu();
            // setupMenu has just run unconditionally; ads are initialized only when a company is
            // set and its versionname is exactly "FREE" or "SMALL", and a null company skips them.
            if(MyLogin.getInstance().company != null && ("FREE".equals(MyLogin.getInstance().company.versionname) || "SMALL".equals(MyLogin.getInstance().company.versionname))) {
                // The completion listener is empty, so nothing waits on ads being ready.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });
            }
        }

        final ViewGroup mainview = (ViewGroup) findViewById(R.id.mViewMain);
        // The main view is built inside mViewMain and given focus with no previous view.
        main = new MyMainMoneyKeyView(this, mainview);
        main.setFocusExt(null,false);

        // The popup container must be registered here before onTapBuyNow asks ZScreen for
        // getPopup.
        ZScreen.getInstance().init(this, (ViewGroup) findViewById(R.id.vPopup));
        ZScreen.getInstance().setEvent(new ScreenEvents(this) {
            @Override
            public void OnEventFocus(BaseView screen) {
                super.OnEventFocus(screen);
                TextView lb = (TextView)findViewById(R.id.lbCompanyName);
                if(lb != null) {
                    // An empty caption shows the uppercased company name (company "abc" gives
                    // "ABC"); any other caption is shown as is, and an empty caption with no
                    // company also shows the empty caption.
                    if(screen.captionText.equals("") && MyLogin.getInstance().company != null)
                        lb.setText(MyLogin.getInstance().company.getCompanyname().toUpperCase());
                    else
                        lb.setText(screen.captionText);
                }
            }

            @Override
            public void OnEventLostFocus(BaseView screen) {
                super.OnEventLostFocus(screen);
            }
        });

        // Only init and event wiring happen here; onResume starts the connection.
        ZCloudSV.getInstance().init(this);

        ZCloudSV.getInstance().setEvent(new EventServer(this){
            @Override
            public void OnEventConnected(int totalUsers) {
                super.OnEventConnected(totalUsers);
                _statusBarColor = Color.parseColor("#2489ae");
                // setStatusBarColor exists only from Lollipop (API 21), and the window must draw
                // system bar backgrounds for the color to show.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(_statusBarColor);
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
            public void OnEventUserJoinToRoom(String email, String keycode) {
                super.OnEventUserJoinToRoom(email, keycode);
                // A join with the logged-in email but a different keycode shows the
                // already-logged-in toast, clears the company, finishes and hands control to
                // LoginActivity; the same email with the same keycode is ignored.
                if(MyLogin.getInstance().user.email.equals(email) && !MyLogin.getInstance().keycode.equals(keycode)) {
                    //disconnect client
                    Toast.makeText(getApplicationContext(), getString(R.string.zapos_account_already_logged_in_on_another_device),
                            Toast.LENGTH_SHORT).show();

                    MyLogin.getInstance().company = null;
                    finish();

                    LoginActivity.getIntance().setLogin();
                }
            }

            public void OnEventDataChanged(String dataname){
                super.OnEventDataChanged(dataname);
                switch (dataname) {
                    case "bill": {

                    }
                    break;
                }
            }
        });

        DataGTasks.getInstance().setEvent(this, new MyEvents(this){
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);

            }
        });


        //save cache
        MySaveLocal.Save(this, "lastopen", "THUCHI");
    }


    /**
     * Created once by onTapBuyNow and reused on later taps.
     */
    MyManagerBillsProposalView pMyManagerBillsProposalView = null;
    /**
     * The cloud connection is stopped for every id except SETTING, including ids with no case,
     * which stay on this activity. Only onResume starts it again.
     */
    void run(String id){
        try {
            // The stop runs before the switch, and any exception from it is swallowed so
            // navigation still happens.
            if(!"SETTING".equals(id) && ZCloudSV.getInstance().isConnected()) {
                ZCloudSV.getInstance().stop();
            }
        } catch (Exception e) {

        }

        // Each navigation case starts its target activity and then finishes this one, so BACK
        // there does not return here; two id spellings map to the same target for customers and
        // for stores, and EXIT goes through doLogout.
        switch(id){
            case "EXIT": {
                doLogout();
            }
            break;
            case "KHACHHANG":
            case "CUSTOMERS":
            {
                Intent mIntent = new Intent(this, ZaPOSMCUSActivity.class);
                startActivity(mIntent);

                finish();
            }
            break;
            case "SETTING":
            {
                onTapSetting(null);
            }
            break;
            case "OVERVIEW":
            {
                Intent mIntent = new Intent(this, ZaPOSMOVERActivity.class);
                startActivity(mIntent);

                finish();
            }
            break;
            case "POS":
            {
                Intent mIntent = new Intent(this, ZaPOSMPOSActivity.class);
                startActivity(mIntent);

                finish();
            }
            break;
            case "QLKHO":
            case "STORES":
            {
                Intent mIntent = new Intent(this, ZaPOSMStoresActivity.class);
                startActivity(mIntent);

                finish();
            }
            break;
        }
    }

    void setupMenu(){
        try {
            // The buy button is hidden unless the user has the "YEUCAU" role; an exception here,
            // such as a null user, is swallowed and also skips the iMenu listener below.
            if (!MyLogin.getInstance().user.checkRoleExt("YEUCAU")) {
                ViewGroup bBuy = (ViewGroup)this.findViewById(R.id.bBuy);
                bBuy.setVisibility(View.GONE);
            }

            final ViewGroup iMenu = (ViewGroup) this
                    .findViewById(R.id.iMenu);

            if (iMenu != null) {
                iMenu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (miMMenuView == null) {
                            ViewGroup iMain = (ViewGroup) findViewById(R.id.iMain);
                            miMMenuView = new iMMenuView(
                                    ZaPOSMWALLETActivity.this, iMain,
                                    new MyEvents() {
                                        @Override
                                        public void OnTap(Object obj, String id){
                                            run(id);
                                        }
                                    });
                        }

                        // Later taps reuse the menu built on the first tap and just refocus it.
                        miMMenuView.setFocus();
                    }
                });
            }
        }
        catch (Exception ex){

        }
    }

    /**
     * Passing true always hides the menu; false shows it only for a user holding at least one of
     * the four roles checked below. A free login or LoginActivity.isIpad returns at once and
     * leaves visibility unchanged.
     */
    public void hideImenu(boolean active){
        if(MyLogin.getInstance().isFree(this) || LoginActivity.isIpad) return;

        final ViewGroup iMenu = (ViewGroup) this
                .findViewById(R.id.iMenu);

        if(iMenu == null) return;
        if(active){
            iMenu.setVisibility(View.GONE);
            return;
        }


        // With no user the menu keeps whatever visibility it already had.
        if(MyLogin.getInstance() == null || MyLogin.getInstance().user == null) return;

        if(MyLogin.getInstance().user.checkRoleExt("KHACHHANG") ||
                MyLogin.getInstance().user.checkRoleExt("THUCHI") ||
                MyLogin.getInstance().user.checkRoleExt("QLKHO") ||
                MyLogin.getInstance().user.checkRoleExt("OVERVIEW"))
            iMenu.setVisibility(View.VISIBLE);
        else
            iMenu.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here makes resources resolve in the saved language before
        // onCreate runs.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Returns the view's top-left corner in absolute screen pixels; onTapLanguage uses it to place
     * the language dialog.
     */
    Point convertToScreenPoint(View v){
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    @Override
    protected void onResume() {
       super.onResume();

        // Registers this activity as current; clearReferences undoes this only while it is still
        // the registered one.
        mMyApp.setCurrentActivity(this);

        try {
            // Reconnects on every return to the foreground; a failed start is swallowed and the
            // activity runs on disconnected.
            if(!ZCloudSV.getInstance().isConnected()) {
                ZCloudSV.getInstance().start();
            }
        } catch (Exception e) {

        }
    }
    @Override
    protected void onPause() {
        // While ZScreen.STATE_WAITING is true, the connection is kept through the pause.
        if(!ZScreen.STATE_WAITING) {
            try {
                if(ZCloudSV.getInstance().isConnected()) {
                    ZCloudSV.getInstance().stop();
                }
            } catch (Exception e) {

            }
        }

        clearReferences();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unlike onPause, destruction stops the connection regardless of STATE_WAITING.
        clearReferences();
        try {
            if(ZCloudSV.getInstance().isConnected()) {
                ZCloudSV.getInstance().stop();
            }
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    private void clearReferences(){
        Activity currActivity = mMyApp.getCurrentActivity();
        // The equality check keeps a newer registration: if activity B's onResume ran before this
        // activity's onDestroy, B stays current.
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);
    }

    //region exit app
    long lastPressedTime;
    static final int PERIOD = 2000;

    /**
     * Buffers characters from key-downs between ENTER presses; BACK and ENTER clear it.
     */
    String ids = "";
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-downs are handled; key-ups go straight to normal dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE){
                ids = "";

                BaseView a = BaseView.actived;
                // An open dialog consumes BACK by losing focus, without touching lastPressedTime.
                if(a != null && a.isDialog){
                    a.setUnFocusExt();
                    return true;
                }

                // Two presses less than PERIOD (2000 ms) apart log out, and a slower press only
                // restarts the window.
                if ((System.currentTimeMillis() - lastPressedTime) < PERIOD) {
                    doLogout();

                } else {
                    // Example: a press at 10000 ms stores 10000; one at 11500 gives 1500 < 2000
                    // and logs out, while one at 12500 gives 2500, shows this toast again and
                    // stores 12500.
                    Toast.makeText(getApplicationContext(), "Press again to exit.",
                            Toast.LENGTH_SHORT).show();
                    lastPressedTime = System.currentTimeMillis();
                }

                return true;
            }
            else if(event.getKeyCode() == KeyEvent.KEYCODE_F12)
            {
                // F12 starts payment from an order view or closes a payment view; with any other
                // active view it falls through to normal dispatch, and neither F11 nor F12 touches
                // ids.
                if(BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView) BaseMainView.actived).doPayment();
                    return true;
                }
                else if(BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).close();
                    return true;
                }
            }
            else if(event.getKeyCode() == KeyEvent.KEYCODE_F11)
            {
                if(BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView) BaseMainView.actived).doPrint();
                    return true;
                }
                else if(BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).doPrint();
                    return true;
                }
            }
            else if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                // ENTER closes a payment view, or else hands the buffer to any other active main
                // view, so typing "1", "2", "3" then ENTER calls onKeyEnter("123"); with no active
                // main view, ids is kept and the key is dispatched normally.
                if(BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).close();
                    ids = "";
                    return true;
                }
                else if( BaseMainView.actived != null) {
                    if (!ids.equals("")) {
                        BaseMainView.actived.onKeyEnter(ids);
                    }
                    ids = "";
                    return true;
                }
            }
            else {
                // Every other key-down adds its character to ids. Keys with no character give 0
                // from getUnicodeChar and add nothing. ENTER hands the buffer to the active
                // main view and clears it.
                char ch = (char) event.getUnicodeChar();
                if (ch != 0)
                    ids += ch;
            }
        }

        // Keys not consumed above, buffered characters included, still go through normal dispatch
        // to the focused widget.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears the company, finishes, asks LoginActivity to show login, then blanks the stored
     * password; any exception, such as a null LoginActivity instance, is swallowed and skips the
     * steps after it.
     */
    public void doLogout(){
        try {
            MyLogin.getInstance().company = null;

            finish();
            LoginActivity.getIntance().setLogin();

            MySaveLocal.Save(this, "password", "");
        }
        catch(Exception ex){

        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the platform defines no such dimension, which leaves the
        // result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void onTapBuyNow(View v) {
        // A second tap while the proposal view is focused is ignored; otherwise the view is
        // created once on the popup container and focused over the current BaseView.actived.
        if(pMyManagerBillsProposalView != null && pMyManagerBillsProposalView.isFocus()) return;
        if(pMyManagerBillsProposalView == null) {
            pMyManagerBillsProposalView = new MyManagerBillsProposalView(this, ZScreen.getInstance().getPopup());
        }

        pMyManagerBillsProposalView.setFocusExt(BaseView.actived, true);
    }


    public void onTapRefresh(View v){
        if(BaseMainView.actived !=null)
            BaseMainView.actived.refresh();
    }

    public void onTapSetting(View v){
        if(main !=null)
            main.onTapAppSetting();
    }

    public void onTapLanguage(View v){
        final ViewGroup iLanguage = (ViewGroup)findViewById(R.id.vLanguage);
        Point size = convertToScreenPoint(iLanguage);
        // The dialog's corner is vLanguage's screen position shifted down by its measured height,
        // so vLanguage at (40, 60) with height 50 places it at (40, 110); its size comes from the
        // dp200 and dp45 dimensions.
        DialogChooseLanguageView dialogChooseLanguage = new DialogChooseLanguageView(this, new Point(size.x, size.y + iLanguage.getMeasuredHeight()), (int)getResources().getDimension(R.dimen.dp200),
                (int)getResources().getDimension(R.dimen.dp45), new MyEvents(){
            @Override
            public void OnSelectChanged(Object obj) {
                ItemView e = (ItemView) obj;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaPOSMWALLETActivity.this);
                // The selected item's name is stored as "lang", which onCreate reads on the next
                // start, and is also passed to LoginActivity.setLocale for the change now.
                prefs.edit().putString("lang", e.name).commit();

                LoginActivity.getIntance().setLocale(ZaPOSMWALLETActivity.this, e.name);

            }
        });
        dialogChooseLanguage.show();


    }
    //endregion

    private static final int REQUEST_CAMERA = 1;
    private static final int IMAGE_CAPTURE = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A successful request 100 passes the "barcode" extra to the active main view through
            // the same onKeyEnter path as an ENTER from the keyboard; a null data throws and is
            // swallowed by the outer catch.
            if (requestCode == 100 && resultCode == RESULT_OK) {
                String txtName = data.getStringExtra("barcode");
                if (BaseMainView.actived != null) {
                    BaseMainView.actived.onKeyEnter(txtName);
                }
            }

            // A crop result is used only when RESULT_OK; the cropped image is loaded as a Bitmap
            // and given to the active view's onPhoto.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();

                    try {
                        Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                        if (BaseView.actived != null) {
                            BaseView.actived.onPhoto(photo);
                        }
                    }
                    catch (Exception e) {
                        // A failure to load the image prints a stack trace, while other exceptions
                        // in this method are swallowed silently by the outer catch.
                        e.printStackTrace();
                    };
                }
            }

        } catch (Exception e) {

        }
    }
}
