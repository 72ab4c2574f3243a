/*
 * Hosts the overview screen and ties the session, server connection and hardware keys together. On
 * create it applies a saved or detected language, builds the portrait layout, the side menu and a
 * MyMainOverView, then wires ZScreen focus events to the company-name label and ZCloudSV events to
 * the status bar color and to duplicate-login handling. Key presses go through dispatchKeyEvent,
 * which buffers typed characters for the active main view, maps F11, F12 and Enter to order
 * actions, and turns Back or Escape into closing a dialog or a double-press logout. The connection
 * is started on resume if it is down, and it is stopped on pause (unless ZScreen.STATE_WAITING is
 * true) and on destroy. Menu taps reach run, which stops the connection and then switches
 * activity, opens settings or logs out.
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

public class ZaPOSMOVERActivity extends Activity {

    /**
     * Holds the locale-adjusted context returned by LocaleHelper.setLocale; in this activity it is
     * only assigned.
     */
    Context context;
    MyApp mMyApp;
    /**
     * Red while disconnected; the server callbacks overwrite it before applying it to the window's
     * status bar.
     */
    int _statusBarColor = Color.RED;
    /**
     * Created in onCreate; onTapSetting checks it for null before forwarding the tap.
     */
    MyMainOverView main = null;
    /**
     * Created on the first Buy tap and reused on later taps.
     */
    MyManagerBillsProposalView pMyManagerBillsProposalView = null;
    /**
     * Request code checked in onRequestPermissionsResult; onActivityResult separately treats the
     * literal 100 as a barcode-scan result.
     */
    public static final int READ_PHONE_STATE_PERMISSION = 100;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PHONE_STATE_PERMISSION:{
                int i = grantResults[0];
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With 0 as the last press time, the first Back press is far outside PERIOD, so it shows
        // the toast rather than logging out.
        lastPressedTime = 0;

        // When no language is stored, the detected one is saved under "lang", so later launches
        // and the flag icon use the same value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaPOSMOVERActivity.this);
        String language = prefs.getString("lang", "");
        if (language == null || "".equals(language)) {
            language = LocaleHelper.getLanguage(this);
            prefs.edit().putString("lang", language).commit();
        }
        // The locale is applied before setContentView so that the layout's strings resolve in the
        // chosen language.
        context = LocaleHelper.setLocale(this, language);

        // Fixed to portrait to match the portrait-only layout inflated next.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.zapos_activity_main_portrait);
        // Adjust-pan keeps the window size when the soft keyboard opens and shifts the content
        // instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ((ImageView)findViewById(R.id.iLang)).setImageResource(DialogChooseLanguageView.getFlagResID(language));

        // The application object is cast to MyApp; onResume and clearReferences use it to track
        // the current activity.
        mMyApp = (MyApp) getApplicationContext();
        // Must run after setContentView, because setupMenu looks up views by id.
        setupMenu();
        // The ads SDK is initialized only when a company is logged in and its versionname is FREE
        // or SMALL; the completion callback does nothing.
        if (MyLogin.getInstance().company != null) {
            if ("FREE".equals(MyLogin.getInstance().company.versionname)
            || "SMALL".equals(MyLogin.getInstance().company.versionname)) {
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            }
        }

        ViewGroup mViewMain = (ViewGroup) findViewById(R.id.mViewMain);
        // The overview is built inside mViewMain and given focus with no previous view to return
        // to.
        main = new MyMainOverView(this, mViewMain);
        main.setFocusExt(null, false);

        // ZScreen gets this activity and the vPopup container; popups such as the proposal view
        // later attach there through getPopup.
        ZScreen.getInstance().init(this, (ViewGroup) findViewById(R.id.vPopup));
        ZScreen.getInstance().setEvent(new ScreenEvents(this) {
            @Override
            public void OnEventFocus(BaseView screen) {
                super.OnEventFocus(screen);
                TextView lbCompanyName = (TextView) ZaPOSMOVERActivity.this.findViewById(R.id.lbCompanyName);
                if (lbCompanyName != null) {
                    if (screen.captionText.equals("") && MyLogin.getInstance().company != null){
                        lbCompanyName.setText(MyLogin.getInstance().company.getCompanyname().toUpperCase());
                    } else {
                        lbCompanyName.setText(screen.captionText);
                    }
                }
            }

            @Override
            public void OnEventLostFocus(BaseView screen) {
                super.OnEventLostFocus(screen);
            }
        });

        ZCloudSV.getInstance().init(this);
        ZCloudSV.getInstance().setEvent(new EventServer(this) {
            @Override
            public void OnEventConnected(int maxUser) {
                super.OnEventConnected(maxUser);
                // setStatusBarColor exists only from Lollipop on, hence the version check; the
                // system-bar-background flag is needed for the color to be drawn.
                _statusBarColor = Color.parseColor("#2489ae");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = ZaPOSMOVERActivity.this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(_statusBarColor);
                }
            }

            @Override
            public void OnEventDisConnected() {
                super.OnEventDisConnected();
                _statusBarColor = Color.RED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = ZaPOSMOVERActivity.this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(_statusBarColor);
                }
            }

            @Override
            public void OnEventUserJoinToRoom(String email, String gcode) {
                super.OnEventUserJoinToRoom(email, gcode);
                // The same email arriving with a different keycode means this account joined from
                // another device, so the local session is dropped and the login screen is shown.
                if (MyLogin.getInstance().user.email.equals(email) && !MyLogin.getInstance().keycode.equals(gcode)) {
                    Toast.makeText(ZaPOSMOVERActivity.this.getApplicationContext(), ZaPOSMOVERActivity.this.getString(R.string.zapos_account_already_logged_in_on_another_device), Toast.LENGTH_SHORT).show();
                    MyLogin.getInstance().company = null;
                    ZaPOSMOVERActivity.this.finish();
                    LoginActivity.getIntance().setLogin();
                }
            }

            @Override
            public void OnEventDataChanged(String ids) {
                super.OnEventDataChanged(ids);
                switch (ids) {
                    case "bill":
                        break;
                }
            }
        });

        // Records OVERVIEW under "lastopen" as the most recently opened screen.
        MySaveLocal.Save(this, "lastopen", "OVERVIEW");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the saved language before any resource is loaded.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Returns the view's top-left corner in screen coordinates.
     */
    Point convertToScreenPoint(View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Hides the Buy button for users without the YEUCAU role and installs the menu tap handler;
     * any exception, such as a missing user or view, ends the remaining setup without notice.
     */
    void setupMenu() {
        try {
            if (MyLogin.getInstance().user.checkRoleExt("YEUCAU") == false) {
                ViewGroup bMenuBuy = (ViewGroup) findViewById(R.id.bBuy);
                bMenuBuy.setVisibility(View.GONE);
            }
            ViewGroup imenu = (ViewGroup) findViewById(R.id.iMenu);
            // Layouts without an iMenu view get no menu handler.
            if (imenu == null) return;
            imenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu view is built on the first tap and reused afterwards; each of its
                    // taps is routed through run.
                    if (miMMenuView == null) {
                        ViewGroup mainView = (ViewGroup) ZaPOSMOVERActivity.this.findViewById(R.id.iMain);
                        miMMenuView = new iMMenuView(ZaPOSMOVERActivity.this, mainView, new MyEvents(){
                            @Override
                            public void OnTap(Object sender, String id) {
                                ZaPOSMOVERActivity.this.run(id);
                            }
                        });
                    }
                    miMMenuView.setFocus();
                }
            });
        } catch (Exception e) {
            
        }
    }
    iMMenuView miMMenuView;

    /**
     * Does nothing for free accounts or in iPad mode. When showing, the menu becomes visible only
     * if the user has one of the four listed roles; with no user, the visibility is left
     * unchanged.
     */
    public void hideImenu(boolean hide) {
        if (MyLogin.getInstance().isFree(this) || LoginActivity.isIpad) return;
        ViewGroup imenu = (ViewGroup) findViewById(R.id.iMenu);
        if (imenu == null) return;
        if (hide) {
            imenu.setVisibility(View.GONE);
        } else {
            if (MyLogin.getInstance() != null && MyLogin.getInstance().user != null) {
                if (MyLogin.getInstance().user.checkRoleExt("KHACHHANG")
                        || MyLogin.getInstance().user.checkRoleExt("THUCHI")
                        || MyLogin.getInstance().user.checkRoleExt("QLKHO")
                        || MyLogin.getInstance().user.checkRoleExt("OVERVIEW"))
                    imenu.setVisibility(View.VISIBLE);
                else imenu.setVisibility(View.GONE);
            }
        }
    }

    public void onTapSetting(View view) {
        if (main != null) main.onTapAppSetting();
    }

    public void onTapLanguage(View view) {
        // The dialog is anchored directly under vLanguage: same x, and y equal to the view's top
        // plus its measured height, e.g. top 40 and height 60 give y 100. It is sized from the
        // dp200 and dp45 dimensions.
        ViewGroup viewG = (ViewGroup)findViewById(R.id.vLanguage);
        Point viewPoint = convertToScreenPoint(viewG);
        new DialogChooseLanguageView(this, new Point(viewPoint.x, viewPoint.y+viewG.getMeasuredHeight()),
                (int) this.getResources().getDimension(R.dimen.dp200),
                (int)this.getResources().getDimension(R.dimen.dp45), new MyEvents() {
            @Override
            public void OnSelectChanged(Object object) {
                ItemView item = (ItemView)object;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaPOSMOVERActivity.this);
                // The chosen item's name becomes the stored language, and LoginActivity then
                // applies it to this activity.
                prefs.edit().putString("lang", item.name).commit();
                LoginActivity.getIntance().setLocale(ZaPOSMOVERActivity.this, item.name);
            }
        }).show();
    }

    public void onTapRefresh(View view) {
        // Refreshes only the currently active main view, if there is one.
        if (BaseMainView.actived != null) {
            BaseMainView.actived.refresh();
        }
    }

    public void onTapBuyNow(View view) {
        // A new proposal view is made only on the first tap, and it is refocused only when it is
        // not already focused, so repeated taps do not stack it; it opens over BaseView.actived.
        if (pMyManagerBillsProposalView == null || pMyManagerBillsProposalView.isFocus() == false) {
            if (pMyManagerBillsProposalView == null)
                pMyManagerBillsProposalView = new MyManagerBillsProposalView(ZaPOSMOVERActivity.this, ZScreen.getInstance().getPopup());
            pMyManagerBillsProposalView.setFocusExt(BaseView.actived, true);
        }
    }

    /**
     * Buffer of characters typed on a hardware keyboard or scanner, handed to the active main view
     * on Enter.
     */
    String ids = "";
    private static final int IMAGE_CAPTURE = 0;
    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Results for code 100 carry a barcode extra, which is passed to the active main view
            // as if it had been typed and confirmed with Enter.
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    String code = data.getStringExtra("barcode");

                    if (BaseMainView.actived != null) {
                        BaseMainView.actived.onKeyEnter(code);
                    }
                }
            }

            // The cropped image is loaded as a bitmap from the result Uri and given to the active
            // view; a failed load is printed and otherwise ignored.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();

                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                        if (BaseView.actived != null) {
                            BaseView.actived.onPhoto(bitmap);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Time of the last Back or Escape press that showed the exit toast.
     */
    long lastPressedTime;
    /**
     * Window in milliseconds for the double-press logout.
     */
    static final int PERIOD = 2000;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
            || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                ids = "";
                BaseView actived = BaseView.actived;
                // An open dialog is closed first and the key is consumed, so the double-press
                // timer is not touched.
                if (actived != null && actived.isDialog) {
                    actived.setUnFocusExt();
                    return true;
                }
                // A second Back or Escape within PERIOD ms of the last one logs out; otherwise the
                // toast is shown and the timer restarts.
                if (System.currentTimeMillis() - lastPressedTime < PERIOD) {
                    doLogout();
                } else {
                    Toast.makeText(getApplicationContext(), "Press again to exit.",
                            Toast.LENGTH_SHORT).show();
                    lastPressedTime = System.currentTimeMillis();
                }
                return true;
            } else if(event.getKeyCode() == KeyEvent.KEYCODE_F12) {
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView)BaseMainView.actived).doPayment();
                    return true;
                }else if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView)BaseMainView.actived).close();
                    return true;
                }
            } else if(event.getKeyCode() == KeyEvent.KEYCODE_F11) {
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView)BaseMainView.actived).doPrint();
                    return true;
                }else if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView)BaseMainView.actived).doPrint();
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // On the payment view, Enter closes it and drops the buffer. On any other active
                // main view, a non-empty buffer is sent, e.g. keys 1, 2, 3 then Enter call
                // onKeyEnter("123"). With no active view, Enter falls through.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView)BaseMainView.actived).close();
                    ids = "";
                    return true;
                }else if (BaseMainView.actived != null) {
                    if (!ids.equals("")) {
                        BaseMainView.actived.onKeyEnter(ids);
                    }
                    ids = "";
                    return true;
                }
            } else {
                // Typed characters are collected and handed to the active view on Enter
                char pressedKey = (char) event.getUnicodeChar();
                // Every other key-down appends its character to the buffer. Keys with no character
                // append nothing. The buffer is cleared on Back, Escape and Enter.
                if (pressedKey != 0) {
                    ids += pressedKey;
                }
            }
        }
        // Unconsumed keys, including buffered characters, still reach the normal dispatch, so
        // focused input views receive them too.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clears the company, closes this activity, returns to login and blanks the saved password;
     * any exception is swallowed.
     */
    public void doLogout() {
        try {
            MyLogin.getInstance().company = null;
            finish();
            LoginActivity.getIntance().setLogin();
            MySaveLocal.Save(ZaPOSMOVERActivity.this, "password", "");
        } catch (Exception e) {

        }
    }

    /**
     * Looks up the platform dimension status_bar_height by name; returns 0 when the resource is
     * not found.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as current; clearReferences undoes it only while MyApp still
        // points here.
        mMyApp.setCurrentActivity(this);

        try {
            // Reconnects on each resume when the connection is down; start errors are ignored.
            if (ZCloudSV.getInstance().isConnected() == false) {
                ZCloudSV.getInstance().start();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        // While ZScreen.STATE_WAITING is true, the connection is kept open across the pause.
        if (ZScreen.STATE_WAITING == false) {
            try {
                if (ZCloudSV.getInstance().isConnected()) {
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
        clearReferences();
        try {
            if (ZCloudSV.getInstance().isConnected()) {
                ZCloudSV.getInstance().stop();
            }
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    private void clearReferences() {
        Activity currActivity = mMyApp.getCurrentActivity();
        // Clears the reference only if MyApp still points to this activity, so one registered
        // later by another activity is kept.
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);

    }

    /**
     * The server connection is stopped before any switch, for every name except SETTING,
     * including EXIT and unknown names that do nothing else.
     */
    void run(String name) {
        try {
            if (!"SETTING".equals(name) && ZCloudSV.getInstance().isConnected()) {
                ZCloudSV.getInstance().stop();
            }
        } catch (Exception e) {

        }
        // English names and role codes map to the same activities, and each activity switch
        // finishes this one. SETTING opens settings in place, EXIT logs out, and unknown names do
        // nothing beyond the earlier disconnect.
        switch (name) {
            case "POS":
                startActivity(new Intent(ZaPOSMOVERActivity.this, ZaPOSMPOSActivity.class));
                finish();
                break;
            case "STORES":
            case "QLKHO":
                startActivity(new Intent(ZaPOSMOVERActivity.this, ZaPOSMStoresActivity.class));
                finish();
                break;
            case "WALLET":
            case "THUCHI":
                startActivity(new Intent(ZaPOSMOVERActivity.this, ZaPOSMWALLETActivity.class));
                finish();
                break;
            case "CUSTOMERS":
            case "KHACHHANG":
                startActivity(new Intent(ZaPOSMOVERActivity.this, ZaPOSMCUSActivity.class));
                finish();
                break;
            case "SETTING":
                onTapSetting(null);
                break;
            case "EXIT":
                doLogout();break;
        }
    }
}
