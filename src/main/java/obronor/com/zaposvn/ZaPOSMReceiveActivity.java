/*
 * Hosts the portrait receiving screen of the POS app and ties the shared singletons to one
 * activity: ZScreen renders views into the vPopup container, ZCloudSV reports connection and login
 * events, and MyLogin holds the signed-in user and company. onCreate restores the saved language,
 * wires both event handlers and opens MyManagerReceiveView as the first view. The cloud connection
 * is started in onResume and stopped in onPause and onDestroy. Key presses are routed through
 * dispatchKeyEvent to the static BaseView.actived or BaseMainView.actived view, including scanner
 * input and a two-press Back logout.
 */
package obronor.com.zaposvn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import obronor.com.zapos.stores.receive.MyManagerReceiveView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class ZaPOSMReceiveActivity extends Activity {
    /**
     * Window in milliseconds within which a second Back press logs out.
     */
    private static final int PERIOD = 2000;
    private long lastPressedTime;

    Context context;
    MyApp mMyApp;
    public static final int READ_PHONE_STATE_PERMISSION = 100;
    /**
     * Red until the cloud connection reports connected; reapplied to the status bar on each
     * connection change.
     */
    private int _statusBarColor = Color.RED;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_PHONE_STATE_PERMISSION:
                int FirstPermissionResult = grantResults[0];
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The timer starts unset, so the first Back press after opening only shows the hint.
        lastPressedTime = 0;
        // An empty "lang" value means no choice has been saved yet, so the device language from
        // LocaleHelper is stored; commit writes synchronously before the locale is applied.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String language = prefs.getString("lang", "");
        if(language == null || language.isEmpty()){
            language = LocaleHelper.getLanguage(this);
            prefs.edit().putString("lang", language).commit();
        }
        context = LocaleHelper.setLocale(this, language);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.zapos_activity_main_portrait);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Clears the static active view so key and event handlers don't reach a view from an
        // earlier screen.
        BaseView.actived = null;
        ImageView iLang = (ImageView)findViewById(R.id.iLang);
        // The flag icon follows the resolved language, so it matches even on first start.
        iLang.setImageResource(DialogChooseLanguageView.getFlagResID(language));

        mMyApp = (MyApp) this.getApplicationContext();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // ZScreen must be initialised with the popup container before any view is built, because
        // the views below are created on ZScreen.getInstance().getPopup().
        ZScreen.getInstance().init(this, (ViewGroup) findViewById(R.id.vPopup));
        ZScreen.getInstance().setEvent(new ScreenEvents(this) {
            @Override
            public void OnEventFocus(BaseView pView) {
                super.OnEventFocus(pView);
                TextView lbCompanyName = (TextView)findViewById(R.id.lbCompanyName);
                if(lbCompanyName != null){
                    // The view's caption wins when it is non-empty; with an empty caption and a
                    // known company the upper-cased company name is shown, and with no company the
                    // empty caption is shown.
                    if(!pView.captionText.equals("") || MyLogin.getInstance().company == null)
                        lbCompanyName.setText(pView.captionText);
                    else
                        lbCompanyName.setText(MyLogin.getInstance().company.getCompanyname().toUpperCase());
                }
            }

            @Override
            public void OnEventLostFocus(BaseView pView) {
                super.OnEventLostFocus(pView);
            }
        });

        ZCloudSV.getInstance().init(this);
        ZCloudSV.getInstance().setEvent(new EventServer(this){
            @Override
            public void OnEventConnected(int number) {
                super.OnEventConnected(number);

                // Status bar colour is only settable from API 21, but the field is updated on
                // every version.
                _statusBarColor = Color.parseColor("#2489ae");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(_statusBarColor);
                }

                // After a reconnect the visible view reloads so its data reflects the server.
                if(BaseView.actived != null)
                    BaseView.actived.onReloadData();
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
            public void OnEventUserJoinToRoom(String username, String keycode) {
                super.OnEventUserJoinToRoom(username, keycode);

                // The same email with a different keycode means this account signed in on another
                // session, so this one is closed and sent back to login.
                if(MyLogin.getInstance().user.email.equals(username) && !MyLogin.getInstance().keycode.equals(keycode)){
                    Toast.makeText(getApplicationContext(), getString(R.string.zapos_account_already_logged_in_on_another_device), Toast.LENGTH_SHORT).show();
                    MyLogin.getInstance().company = null;
                    finish();
                    LoginActivity.getIntance().setLogin();
                }
            }
        });

        // The receive manager is the starting view; null and false are passed because nothing
        // precedes it.
        MyManagerReceiveView myManagerReceiveView = new MyManagerReceiveView(this, ZScreen.getInstance().getPopup());
        myManagerReceiveView.setFocusExt(null, false);

        // Without the "YEUCAU" role the bBuy button is hidden, so onTapBuyNow can't be reached
        // from it.
        if(!MyLogin.getInstance().user.checkRoleExt("YEUCAU")) {
            ViewGroup vQuickOrder = (ViewGroup) findViewById(R.id.bBuy);
            vQuickOrder.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources load in the saved language before onCreate runs.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Returns targetView's top-left corner in screen pixels as filled in by getLocationOnScreen.
     */
    Point convertToScreenPoint(Point point, View targetView) {
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as current; clearReferences undoes this on pause and destroy.
        mMyApp.setCurrentActivity(this);
        try {
            // Start errors are swallowed so resuming never fails on connection problems.
            if (!ZCloudSV.getInstance().isConnected())
                ZCloudSV.getInstance().start();
        }catch (Exception e){}
    }

    @Override
    protected void onPause() {
        // While ZScreen.STATE_WAITING is set the connection is kept open across the pause;
        // otherwise it is stopped and onResume restarts it.
        if(!ZScreen.STATE_WAITING)
            try {
                if (ZCloudSV.getInstance().isConnected())
                    ZCloudSV.getInstance().stop();
            }catch (Exception e){}
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        try {
            if (ZCloudSV.getInstance().isConnected())
                ZCloudSV.getInstance().stop();
        }catch (Exception e){}
        super.onDestroy();
    }

    /**
     * Only clears the app's current activity if it is still this one, so an activity that
     * registered after it is left in place.
     */
    private void clearReferences(){
        Activity currActivity = mMyApp.getCurrentActivity();
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);
    }

    /**
     * Steps run in order inside one try; if any step throws, the later ones are skipped without
     * notice, including clearing the saved password.
     */
    public void doLogout(){
        try {
            MyLogin.getInstance().company = null;
            this.finish();
            LoginActivity.getIntance().setLogin();

            MySaveLocal.Save(this, "password", "");
        }catch (Exception e){

        }
    }
    // Characters typed by a key-emulating scanner, handed to the active view on Enter
    String ids = "";
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up and others go straight to the default
        // dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                    ids = "";
                    // Outside dialogs a second Back within PERIOD logs out, e.g. a press at 10000
                    // ms shows the hint and stores the time, and a press at 11500 ms (1500 < 2000)
                    // calls doLogout, while one at 12500 ms only shows the hint again.
                    if(BaseView.actived == null || !BaseView.actived.isDialog) {
                        if (System.currentTimeMillis() - lastPressedTime < PERIOD) {
                            doLogout();
                        } else {
                            Toast.makeText(getApplicationContext(), "Press again to exit.",
                                    Toast.LENGTH_SHORT).show();
                            lastPressedTime = System.currentTimeMillis();
                        }
                    }
                    else if(BaseView.actived.prev != null){
                        BaseView.actived.setUnFocusExt();
                    }
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_F12) {
                    // F12 pays from an order view or closes a payment view; with any other active
                    // view the key falls through to the default dispatch.
                    if(BaseMainView.actived instanceof MyOrderView){
                        ((MyOrderView)BaseMainView.actived).doPayment();
                        return true;
                    }
                    else if(BaseMainView.actived instanceof MyOrderPaymentView){
                        ((MyOrderPaymentView)BaseMainView.actived).close();
                        return true;
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_F11) {
                    if(BaseMainView.actived instanceof MyOrderView){
                        ((MyOrderView)BaseMainView.actived).doPrint();
                        return true;
                    }
                    else if(BaseMainView.actived instanceof MyOrderPaymentView){
                        ((MyOrderPaymentView)BaseMainView.actived).doPrint();
                        return true;
                    }
                } else if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Enter sends the buffered characters only when there are some, then clears
                    // them; with no active main view the buffer is kept and Enter goes to the
                    // default dispatch.
                    if(BaseMainView.actived != null) {
                        if(!ids.equals(""))
                            BaseMainView.actived.onKeyEnter(ids);
                        ids = "";
                        return true;
                    }
                }
                else {
                    // Keys with no printable character, such as Shift, return 0 and are not added.
                    char unicodeChar = (char) event.getUnicodeChar();
                    if (unicodeChar != 0)
                        ids += unicodeChar;
                }
            }catch (Exception e){}
            return super.dispatchKeyEvent(event);
        }
        else
            return super.dispatchKeyEvent(event);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimension by name; a result of 0 means it doesn't exist, so the
        // height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    MyManagerBillsProposalView pMyManagerBillsProposalView = null;
    public void onTapBuyNow(View v){
        // One proposal view is created lazily and reused; tapping while it already has focus does
        // nothing.
        if(pMyManagerBillsProposalView != null && pMyManagerBillsProposalView.isFocus())
            return;
        if(pMyManagerBillsProposalView == null)
            pMyManagerBillsProposalView = new MyManagerBillsProposalView(this, ZScreen.getInstance().getPopup());
        // The current active view is passed so the proposal view opens on top of it.
        pMyManagerBillsProposalView.setFocusExt(BaseView.actived, true);
    }

    public void onTapRefresh(View v){
        if(BaseMainView.actived != null)
            BaseMainView.actived.refresh();
    }
    public void onTapLanguage(View v){
        ViewGroup vLanguage = (ViewGroup)findViewById(R.id.vLanguage);
        Point pos = convertToScreenPoint(new Point(0, 0), vLanguage);
        // The dialog is anchored just below vLanguage by adding its measured height to the top
        // screen coordinate.
        DialogChooseLanguageView dialog = new DialogChooseLanguageView(this,new Point(pos.x, pos.y + vLanguage.getMeasuredHeight()), (int)getResources().getDimension(R.dimen.dp200), (int)getResources().getDimension(R.dimen.dp45), new MyEvents(){
            @Override
            public void OnSelectChanged(Object obj) {
                ItemView itemLang = (ItemView)obj;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaPOSMReceiveActivity.this);
                // The choice is saved before the locale switch so onCreate reads the new language
                // when the screen is rebuilt.
                prefs.edit().putString("lang", itemLang.name).commit();
                LoginActivity.getIntance().setLocale(ZaPOSMReceiveActivity.this, itemLang.name);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for this request code carries a "barcode" extra, which is handed to
        // the active view like a scanned Enter; a missing intent or view throws or skips silently.
        if (requestCode == READ_PHONE_STATE_PERMISSION && resultCode == RESULT_OK) {
            try {
                String id = data.getStringExtra("barcode");
                if(BaseMainView.actived != null)
                    BaseMainView.actived.onKeyEnter(id);
            }
            catch (Exception e){}
        }
    }
}
