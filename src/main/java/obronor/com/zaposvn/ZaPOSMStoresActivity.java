/*
 * Runs the stores screen. onCreate applies the saved language, builds MyMainStoresView inside
 * mViewMain, connects ZScreen popups and ZCloudSV server events, and saves this screen as the last
 * one opened. Server events set the status bar colour, resync bills and catch a second login of
 * the same account. Menu tags go through run, which stops the server connection and switches
 * activity. onResume starts the connection and registers this activity with MyApp, and onPause and
 * onDestroy undo both. dispatchKeyEvent maps Back, F11, F12 and Enter to view actions and buffers
 * typed characters in ids.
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
import obronor.com.DBAsync.MyCBills;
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

public class ZaPOSMStoresActivity extends Activity {

    private static final int IMAGE_CAPTURE = 0;
    private static final int REQUEST_CAMERA = 1;

    Context context;
    /**
     * Request code checked in onRequestPermissionsResult; onActivityResult also tests the literal
     * 100, but for a different callback.
     */
    public static final int READ_PHONE_STATE_PERMISSION = 100;

    /**
     * Built on the first tap of iMenu and reused on later taps.
     */
    iMMenuView miMMenuView;

    /**
     * Starts red and is switched by the connect and disconnect handlers below.
     */
    int _statusBarColor = Color.RED;

    /**
     * Set in onCreate; onTapSetting checks it for null before use.
     */
    MyMainStoresView main=null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PHONE_STATE_PERMISSION: {
                int permissionCheck = grantResults[0];
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With 0 here, the first Back press is always far more than PERIOD after it, so it shows
        // the toast instead of logging out.
        lastPressedTime = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty or missing "lang" falls back to LocaleHelper's current language and is stored,
        // so onTapLanguage and later launches read the same key.
        String language = sharedPreferences.getString("lang", "");
        if (language == null || language.isEmpty()) {
            language = LocaleHelper.getLanguage(this);
            sharedPreferences.edit().putString("lang", language).commit();
        }
        String lang = language;

        // Keeps the locale-applied context from LocaleHelper; the activity's own resources get the
        // locale through attachBaseContext.
        context = LocaleHelper.setLocale(this, lang);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.zapos_activity_main_portrait);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The flag icon is chosen from the language code, so it matches the locale just applied.
        int flagResID = DialogChooseLanguageView.getFlagResID(lang);
        ImageView iLang = (ImageView) findViewById(R.id.iLang);
        iLang.setImageResource(flagResID);

        // Must be set here, because onResume and clearReferences call into mMyApp and onCreate
        // always runs before them.
        mMyApp = (MyApp) this.getApplicationContext();

        setupMenu();

        // The ads SDK is initialised only for companies whose versionname is FREE or SMALL; the
        // completion callback does nothing.
        if (MyLogin.getInstance().company!=null && ("FREE".equals(MyLogin.getInstance().company.versionname)||"SMALL".equals(MyLogin.getInstance().company.versionname))) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }

        ViewGroup mViewMain = (ViewGroup) findViewById(R.id.mViewMain);
        main = new MyMainStoresView(this,mViewMain);
        main.setFocusExt(null,false);


        // ZScreen uses vPopup as the host for popups; onTapBuyNow later reads that host back
        // through getPopup.
        ZScreen.getInstance().init(this, (ViewGroup) findViewById(R.id.vPopup));
        ZScreen.getInstance().setEvent(new ScreenEvents(this) {
            @Override
            public void OnEventFocus(BaseView screen) {
                super.OnEventFocus(screen);
                TextView lb = (TextView) ZaPOSMStoresActivity.this.findViewById(R.id.lbCompanyName);
                if (lb!=null){
                    // The header shows the focused screen's caption. If the caption is empty and a
                    // company is known, it shows the company name in upper case instead.
                    if (screen.captionText.equals("") && MyLogin.getInstance().company!=null) {
                        lb.setText(MyLogin.getInstance().company.getCompanyname().toUpperCase());
                    }else {
                        lb.setText(screen.captionText);
                    }
                }
            }

            @Override
            public void OnEventLostFocus(BaseView screen) {
                super.OnEventLostFocus(screen);
            }
        });

        // Only initialised here; the connection itself is started in onResume.
        ZCloudSV.getInstance().init(this);
        ZCloudSV.getInstance().setEvent(new EventServer(this) {
            @Override
            public void OnEventConnected(int action) {
                super.OnEventConnected(action);

                {//-----------------Statusbar-------------------------//
                    // On API 21 and above, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be added before
                    // setStatusBarColor takes effect. On older versions only the field changes.
                    _statusBarColor = Color.parseColor("#2489ae");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = ZaPOSMStoresActivity.this.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(_statusBarColor);
                    }
                }//-----------------------------------------------//

                // Only connect actions above 30000 start a bill sync: 30001 syncs, 30000 does not.
                if (action > 30000) {
                    MyCBills.getInstance().startSynFromServer();
                }
            }

            @Override
            public void OnEventDisConnected() {
                super.OnEventDisConnected();

                {//-----------------Statusbar-------------------------//
                    _statusBarColor = Color.RED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = ZaPOSMStoresActivity.this.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(_statusBarColor);
                    }
                }//-----------------------------------------------//
            }

            @Override
            public void OnEventUserJoinToRoom(String email, String keycode) {
                super.OnEventUserJoinToRoom(email, keycode);
                // The same email with a different keycode means the account has joined from
                // another device. The company is cleared, this screen closes and the login screen
                // takes over.
                if (MyLogin.getInstance().user.email.equals(email) == true && MyLogin.getInstance().keycode.equals(keycode) == false) {
                    Toast.makeText(ZaPOSMStoresActivity.this.getApplicationContext(), ZaPOSMStoresActivity.this.getString(R.string.zapos_account_already_logged_in_on_another_device), Toast.LENGTH_SHORT).show();
                    MyLogin.getInstance().company = null;
                    ZaPOSMStoresActivity.this.finish();
                    LoginActivity.getIntance().setLogin();
                }
            }

            @Override
            public void OnEventDataChanged(String arrays) {
                super.OnEventDataChanged(arrays);
            }
        });

        // Stores the "lastopen" marker for this screen in local storage.
        MySaveLocal.Save(this, "lastopen", "QLKHO");
    }

    /**
     * The server connection is stopped for every tag except SETTING, including unknown tags.
     * Navigation tags start the target activity and then finish this one, so it leaves the back
     * stack.
     */
    void run(String tag){
        try {

            // Any exception from ZCloudSV is ignored here, so the switch below still runs.
            if (!"SETTING".equals(tag) && ZCloudSV.getInstance().isConnected()) ZCloudSV.getInstance().stop();

        }catch (Exception e){

        }

        // KHACHHANG and CUSTOMERS open the same activity, as do THUCHI and WALLET. A tag that
        // matches no case does nothing after the stop above.
        switch (tag){
            // The only tag that keeps the connection; it opens the app settings through main.
            case "SETTING": {
                onTapSetting(null);
                break;
            }
            case "KHACHHANG":
            case "CUSTOMERS": {
                Intent newActivity = new Intent(this, ZaPOSMCUSActivity.class);
                startActivity(newActivity);
                finish();
                break;
            }
            case "THUCHI":
            case "WALLET": {
                Intent newActivity = new Intent(this, ZaPOSMWALLETActivity.class);
                startActivity(newActivity);
                finish();
                break;
            }
            case "OVERVIEW": {
                Intent newActivity = new Intent(this, ZaPOSMOVERActivity.class);
                startActivity(newActivity);
                finish();
                break;
            }
            case "POS": {
                Intent newActivity = new Intent(this, ZaPOSMPOSActivity.class);
                startActivity(newActivity);
                finish();
                break;
            }
            // Logs out through doLogout and starts no activity from here.
            case "EXIT": {
                doLogout();
                break;
            }
        }
    }

    void setupMenu(){
        try {
            View mView = null;

            // Users without the YEUCAU role never see the bBuy button.
            if(MyLogin.getInstance().user.checkRoleExt("YEUCAU")==false){
                mView = (ViewGroup) findViewById(R.id.bBuy);
                mView.setVisibility(View.GONE);
            }

             mView = (ViewGroup) findViewById(R.id.iMenu);
             // If the layout has no iMenu view, no menu listener is attached.
             if (mView==null) return;
             mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is placed in iMain, and its OnTap forwards every tapped tag to run.
                    if (miMMenuView == null) {
                        ViewGroup ruleContainer = (ViewGroup) findViewById(R.id.iMain);
                        miMMenuView = new iMMenuView(ZaPOSMStoresActivity.this, ruleContainer, new MyEvents() {
                            @Override
                            public void OnTap(Object ojb, String tag) {
                                ZaPOSMStoresActivity.this.run(tag);
                            }
                        });
                    }
                    miMMenuView.setFocus();
                }
            });
        }catch (Exception e){
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the saved locale before any resources are loaded.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Returns the view's top-left corner in screen coordinates; onTapLanguage uses it to place the
     * language dialog.
     */
    Point convertToScreenPoint(View mView) {
        int[] location = new int[2];
        mView.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    MyApp mMyApp;

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this as MyApp's current activity; clearReferences undoes this on pause and
        // destroy.
        mMyApp.setCurrentActivity(this);

        try {

            // Reconnects on every resume if not connected, pairing with the stop in onPause.
            if (ZCloudSV.getInstance().isConnected() == false)
                ZCloudSV.getInstance().start();

        }catch (Exception e){

        }

    }
    @Override
    protected void onPause() {
        // While ZScreen.STATE_WAITING is set, the connection stays open through the pause;
        // otherwise it is stopped and onResume reconnects.
        if (!ZScreen.STATE_WAITING) {
            try {

                if (ZCloudSV.getInstance().isConnected()) ZCloudSV.getInstance().stop();


            } catch (Exception e) {
            }
        }

        clearReferences();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        clearReferences();
        try{
            if (ZCloudSV.getInstance().isConnected()) ZCloudSV.getInstance().stop();
        }catch (Exception e){

        }
        super.onDestroy();
    }

    private void clearReferences(){
        Activity currActivity = mMyApp.getCurrentActivity();
        // Clears the entry only if MyApp still points at this activity, so an activity that
        // registered itself after this one keeps its entry.
        if (this.equals(currActivity)) mMyApp.setCurrentActivity(null);
    }

    /**
     * Window in milliseconds for the double Back press.
     */
    static final int PERIOD = 2000;
    long lastPressedTime;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                // Back always discards any partly typed ids.
                ids = "";
                BaseView mActived = BaseView.actived;
                // When a dialog is active, Back closes that dialog and skips the logout path.
                if (mActived!=null && mActived.isDialog==true){
                    mActived.setUnFocusExt();
                }else {
                    // Back or Escape outside a dialog logs out only when pressed twice within
                    // PERIOD ms. With the first press at t=0 and the second at t=1500, 1500 < 2000
                    // and the user is logged out; at t=2500 the toast shows again and the window
                    // restarts.
                    if (System.currentTimeMillis() - lastPressedTime < PERIOD) {
                        doLogout();
                    } else {
                        Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
                        lastPressedTime = System.currentTimeMillis();
                    }
                }
                // Back and Escape are always consumed and never reach the default dispatch.
                return true;
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_F12) {
                // F12 starts payment from an order view or closes an open payment view. With
                // neither active, the key goes on to the default dispatch.
                if (BaseMainView.actived!=null && BaseMainView.actived instanceof MyOrderView){
                    ((MyOrderView)BaseMainView.actived).doPayment();
                    return true;
                }else if (BaseMainView.actived!=null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).close();
                    return true;
                }
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_F11) {
                // F11 prints from whichever of the two views is active.
                if (BaseMainView.actived!=null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView)BaseMainView.actived).doPrint();
                    return true;
                }else if (BaseMainView.actived!=null && BaseMainView.actived instanceof MyOrderPaymentView){
                    ((MyOrderPaymentView)BaseMainView.actived).doPrint();
                    return true;
                }
            }else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Enter on a payment view closes it and drops the buffer. On another active view,
                // a non-empty buffer goes to onKeyEnter and is then cleared. With no active view,
                // Enter falls through and ids is kept.
                if (BaseMainView.actived!=null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).close();
                    ids = "";
                    return true;
                }else if (BaseMainView.actived!=null){
                    if(ids.equals("")==false)  BaseMainView.actived.onKeyEnter(ids);
                    ids = "";
                    return true;
                }
            }else {
                // Collect typed characters (e.g. from a barcode scanner) until Enter
                char pressedKey = (char) event.getUnicodeChar();
                // Every other key-down that yields a Unicode character appends it to ids, so a
                // barcode scanner's keystrokes build up here until Enter hands them over.
                if (pressedKey != 0)
                    ids += pressedKey;
            }
        }
        // Keys not consumed above, including the characters just buffered, still go to the focused
        // view.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears the company, finishes this activity, returns to login and wipes the saved password.
     * If any step throws, the steps after it are skipped.
     */
    public void doLogout() {
        try {
            MyLogin.getInstance().company = null;
            finish();
            LoginActivity.getIntance().setLogin();
            MySaveLocal.Save(this, "password","");
        }catch (Exception e){

        }
    }

    /**
     * Reads the system's status_bar_height dimension in pixels and returns 0 when the resource is
     * not found.
     */
    public static int getStatusBarHeight(Context context){
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    MyManagerBillsProposalView pMyManagerBillsProposalView=null;
    public void onTapBuyNow(View v) {
        // The proposal view is created once and reused, and tapping again while it has focus does
        // nothing.
        if (pMyManagerBillsProposalView!=null && pMyManagerBillsProposalView.isFocus()==true) return;
        if (pMyManagerBillsProposalView==null) pMyManagerBillsProposalView = new MyManagerBillsProposalView(this, ZScreen.getInstance().getPopup());
        pMyManagerBillsProposalView.setFocusExt(BaseView.actived, true);
    }

    public void onTapRefresh(View v) {
        // Reloads the main view that is currently active, if there is one.
        if (BaseMainView.actived!=null) BaseMainView.actived.refresh();
    }

    public void onTapSetting(View v) {
        if (main!=null) main.onTapAppSetting();
    }

    public void onTapLanguage(View v) {
        ViewGroup vLanguage = (ViewGroup)findViewById(R.id.vLanguage);
        Point point = convertToScreenPoint(vLanguage);
        // The dialog's width and height come from dimens, and it opens just under vLanguage: a top
        // of 100 with a measured height of 60 gives y = 160.
        int width = (int)getResources().getDimension(R.dimen.dp200);
        int heigh = (int)getResources().getDimension(R.dimen.dp45);
        DialogChooseLanguageView dialogLang = new DialogChooseLanguageView(this,new Point(point.x, point.y+vLanguage.getMeasuredHeight()),width,heigh,new MyEvents(){
            @Override
            public void OnSelectChanged(Object obj) {
                ItemView mItem = (ItemView)obj;
                // The choice is saved under the same "lang" key that onCreate reads, then applied
                // through LoginActivity.setLocale.
                PreferenceManager.getDefaultSharedPreferences(ZaPOSMStoresActivity.this).edit().putString("lang", mItem.name).commit();
                LoginActivity.getIntance().setLocale(ZaPOSMStoresActivity.this, mItem.name);
            }
        });
        dialogLang.show();
    }
    /**
     * Buffer of typed characters that dispatchKeyEvent fills and that Enter hands over.
     */
    String ids="";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A result with request code 100 and RESULT_OK carries a "barcode" extra, which goes
            // to the active main view as if typed and confirmed with Enter.
            if(requestCode == 100 && resultCode == RESULT_OK)
            {
                String keycode = data.getStringExtra("barcode");
                if (BaseMainView.actived!=null) BaseMainView.actived.onKeyEnter(keycode);
            }
            // A successful crop is loaded as a bitmap from its Uri and handed to the active view's
            // onPhoto. A load failure prints its stack trace and sends no photo.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                        if (BaseView.actived!=null) BaseView.actived.onPhoto(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
        }
    }

}
