/*
 * Hosts the customer screen of the point-of-sale app and wires shared singletons to it. onCreate
 * resolves and stores the UI language, builds the main customer view and the popup layer, and
 * registers listeners on ZScreen and the ZCloudSV connection. Those listeners recolour the status
 * bar, start menu and order sync, and log the user out when the account is used on another device.
 * The cloud connection is started in onResume and stopped on pause, on destroy, or when the menu
 * leads away from this screen. Key presses are collected into a buffer that Enter hands to the
 * active main view, alongside the app's back, print and payment shortcuts.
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

public class ZaPOSMCUSActivity extends Activity {
    Context context;
    MyApp mMyApp;
    iMMenuView miMMenuView;
    /**
     * Status bar colour, kept in step with the connection state: red while disconnected and a blue
     * tone once connected.
     */
    int _statusBarColor = 0xffff0000;
    MyMainCustomersView main = null;
    MyManagerBillsProposalView pMyManagerBillsProposalView = null;
    long lastPressedTime;
    /**
     * Window in milliseconds in which a second Back press logs out instead of showing the reminder
     * toast.
     */
    static final int PERIOD = 2000;
    private static final int IMAGE_CAPTURE = 0;
    private static final int REQUEST_CAMERA = 1;
    public static final int READ_PHONE_STATE_PERMISSION = 100;

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_PHONE_STATE_PERMISSION: {
                int permission = grantResults[0];
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which is called further
        // down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The timer starts unset, so the first Back press only shows the "press again" toast.
        lastPressedTime = 0;
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
        String langCode = s.getString("lang", "");
        // An empty stored value means no language was chosen yet, so the system language is taken
        // and saved under "lang" for later launches.
        if (langCode == null || langCode.isEmpty()) {
            langCode = LocaleHelper.getLanguage(this);
            s.edit().putString("lang", langCode).commit();
        }
        context = LocaleHelper.setLocale(this, langCode);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.zapos_activity_main_portrait);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ImageView iLang = findViewById(R.id.iLang);
        iLang.setImageResource(DialogChooseLanguageView.getFlagResID(langCode));
        mMyApp = (MyApp) this.getApplicationContext();
        setupMenu();


        // Mobile ads are initialised only when a company is loaded and its version name is FREE or
        // SMALL.
        if (MyLogin.getInstance().company != null && ("FREE".equals(MyLogin.getInstance().company.versionname) || "SMALL".equals(MyLogin.getInstance().company.versionname))) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }
        ViewGroup parent = (ViewGroup) findViewById(R.id.mViewMain);
        main = new MyMainCustomersView(this, parent);
        // The main customer view is focused with no previous view, so it is the base screen that
        // dialogs return to.
        main.setFocusExt(null, false);
        ZScreen.getInstance().init(this, (ViewGroup) findViewById(R.id.vPopup));
        ZScreen.getInstance().setEvent(new ScreenEvents(this) {
            public void OnEventFocus(final BaseView screen) {
                super.OnEventFocus(screen);
                TextView lbCompanyName = (TextView) findViewById(R.id.lbCompanyName);
                if (lbCompanyName != null) {
                    // A screen with an empty caption shows the company name in upper case in the
                    // header instead.
                    if (screen.captionText.equals("") && MyLogin.getInstance().company != null)
                        lbCompanyName.setText(MyLogin.getInstance().company.getCompanyname().toUpperCase());
                    else lbCompanyName.setText(screen.captionText);
                }
            }

            public void OnEventLostFocus(final BaseView screen) {
                super.OnEventLostFocus(screen);
            }
        });
        ZCloudSV.getInstance().init(this);
        ZCloudSV.getInstance().setEvent(new EventServer(this) {
            public void OnEventConnected(final int time) {
                super.OnEventConnected(time);
                // The colour is stored in the field as well as applied, and setting a status bar
                // colour needs API 21 or later, hence the version check.
                _statusBarColor = Color.parseColor("#2489ae");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(_statusBarColor);
                }
                // Menus and orders are re-synced from the server only when the reported time is
                // above 5000, so other connect events leave the data as it is.
                if (time > 5000) {
                    MyMenus.getInstance().startSynFromServer();
                    MyOrders.getInstance().startSynFromServer();
                }
            }

            public void OnEventDisConnected() {
                super.OnEventDisConnected();
                _statusBarColor = 0xffff0000;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(_statusBarColor);
                }
            }

            public void OnEventUserJoinToRoom(String email, String casher) {
                super.OnEventUserJoinToRoom(email, casher);
                // Another client joining with this user's email but a different keycode means the
                // account is in use elsewhere, so this session clears the company and goes back to
                // login.
                if (MyLogin.getInstance().user.email.equals(email)) {
                    if (!MyLogin.getInstance().keycode.equals(casher)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.zapos_account_already_logged_in_on_another_device), Toast.LENGTH_SHORT).show();
                        MyLogin.getInstance().company = null;
                        finish();
                        LoginActivity.getIntance().setLogin();
                    }
                }
            }

            public void OnEventDataChanged(String path) {
                super.OnEventDataChanged(path);
                switch (path) {
                    // "bill" changes are matched but nothing is done with them, and other paths
                    // are passed only to the base handler.
                    case "bill":
                        break;
                }
            }
        });
        // Records this screen as the last one opened, stored under the "lastopen" key.
        MySaveLocal.Save(this, "lastopen", "KHACHHANG");
    }

    /**
     * Characters typed since the last Enter, Back or Escape, built up in dispatchKeyEvent.
     */
    String ids = "";


    void run(String act) {
        // The connection is stopped for every action except SETTING, including unknown values that
        // stay on this screen. It is restarted only in onResume.
        try {
            if (!"SETTING".equals(act) && ZCloudSV.getInstance().isConnected()) {
                ZCloudSV.getInstance().stop();
            }
        } catch (Exception ex) {
        }
        // QLKHO and STORES lead to the same screen, as do THUCHI and WALLET; each navigation
        // finishes this activity so only one main screen stays on the stack.
        switch (act) {
            case "EXIT":
                this.doLogout();
                break;
            case "POS":
                startActivity(new Intent(this, ZaPOSMPOSActivity.class));
                finish();
                break;
            case "OVERVIEW":
                startActivity(new Intent(this, ZaPOSMOVERActivity.class));
                finish();
                break;
            case "QLKHO":
            case "STORES":
                startActivity(new Intent(this, ZaPOSMStoresActivity.class));
                finish();
                break;
            case "THUCHI":
            case "WALLET":
                startActivity(new Intent(this, ZaPOSMWALLETActivity.class));
                finish();
                break;
            case "SETTING":
                onTapSetting(null);
                break;
        }
    }


    void setupMenu() {
        try {
            // The buy button is removed for users without the YEUCAU role, and any failure here,
            // such as a missing user, is swallowed and leaves the menu button unset.
            if (!MyLogin.getInstance().user.checkRoleExt("YEUCAU")) {
                ViewGroup bBuy = findViewById(R.id.bBuy);
                bBuy.setVisibility(View.GONE);
            }
            ViewGroup iMenu = (ViewGroup) findViewById(R.id.iMenu);
            if (iMenu == null) return;
            iMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The side menu is built on first tap and reused afterwards, and its taps are
                    // routed through run.
                    if (miMMenuView == null) {
                        ViewGroup iMain = (ViewGroup) findViewById(R.id.iMain);
                        miMMenuView = new iMMenuView(ZaPOSMCUSActivity.this, iMain, new MyEvents() {
                            public void OnTap(Object sender, String type) {
                                run(type);
                            }
                        });
                    }
                    miMMenuView.setFocus();
                }
            });
        } catch (Exception ex) {
        }
    }

    public void hideImenu(boolean hide) {
        // Free accounts and the iPad layout keep the menu button however it already is.
        if (MyLogin.getInstance().isFree(this) || LoginActivity.isIpad) return;
        ViewGroup iMenu = (ViewGroup) findViewById(R.id.iMenu);
        if (iMenu == null) return;
        if (hide) iMenu.setVisibility(View.GONE);
        else if (MyLogin.getInstance() != null && MyLogin.getInstance().user != null) {
            // The button stays visible if the user has at least one of the four roles that lead to
            // another screen.
            if (MyLogin.getInstance().user.checkRoleExt("KHACHHANG") ||
                    MyLogin.getInstance().user.checkRoleExt("THUCHI") ||
                    MyLogin.getInstance().user.checkRoleExt("QLKHO") ||
                    MyLogin.getInstance().user.checkRoleExt("OVERVIEW")) iMenu.setVisibility(View.VISIBLE);
            else iMenu.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Returns the view's top-left corner in screen coordinates, used to anchor popups.
     */
    Point convertToScreenPoint(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as current so the application can reach it; clearReferences
        // undoes this.
        mMyApp.setCurrentActivity(this);
        try {
            if (!ZCloudSV.getInstance().isConnected()) {
                ZCloudSV.getInstance().start();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        // While ZScreen.STATE_WAITING is set the connection is kept through the pause; otherwise
        // it is stopped, and onResume starts it again.
        if (!ZScreen.STATE_WAITING) {
            try {
                if (ZCloudSV.getInstance().isConnected()) {
                    ZCloudSV.getInstance().stop();
                }
            } catch (Exception ex) {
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
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    private void clearReferences() {
        // Clears the application's reference only if it still points here, so a newer activity
        // that has already registered itself is not unset.
        Activity currActivity = mMyApp.getCurrentActivity();
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                ids = "";
                // An open dialog takes the Back press and is closed instead of counting toward
                // exit.
                BaseView m = BaseView.actived;
                if (m != null && m.isDialog) {
                    m.setUnFocusExt();
                } else {
                    // Example: the first press at time t finds t minus 0 far above 2000 and shows
                    // the toast, recording t; a second press at t+1500 gives 1500 < 2000 and logs
                    // out, while one at t+2500 only shows the toast again.
                    if (System.currentTimeMillis() - lastPressedTime < PERIOD) {
                        doLogout();
                    } else {
                        Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
                        lastPressedTime = System.currentTimeMillis();
                    }
                }
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_F12) {
                // F12 starts payment from an order view and closes the payment view; for any other
                // view the key falls through to normal handling.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView) BaseMainView.actived).doPayment();
                    return true;
                } else if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).close();
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_F11) {
                // F11 prints from either the order view or the payment view.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView) BaseMainView.actived).doPrint();
                    return true;
                } else if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).doPrint();
                    return true;
                }
            }  else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Enter on the payment view closes it and drops the buffer; on any other main view
                // a non-empty buffer is sent to onKeyEnter, the same entry point that scanned
                // barcodes reach in onActivityResult.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).close();
                    ids = "";
                    return true;
                } else if (BaseMainView.actived != null) {
                    if (!ids.equals("")) BaseMainView.actived.onKeyEnter(ids);
                    ids = "";
                    return true;
                }
            } else {
                // Every other key-down appends its character. Keys with no character are skipped,
                // because getUnicodeChar returns 0 for them.
                char pressedKey = (char) event.getUnicodeChar();
                if (pressedKey != 0) ids += pressedKey;
            }
            // Keys handled above without returning still go through normal dispatch, so typed
            // characters also reach focused widgets.
            return super.dispatchKeyEvent(event);
        } else
            return super.dispatchKeyEvent(event);
    }

    public void doLogout() {
        // All steps share one try block, so if an earlier step throws, the later ones are skipped,
        // including clearing the saved password.
        try {
            MyLogin.getInstance().company = null;
            finish();
            LoginActivity.getIntance().setLogin();
            MySaveLocal.Save(this, "password", "");
        } catch (Exception e) {
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status bar height dimension and returns 0 when the resource is
        // not found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void onTapBuyNow(View view) {
        // A single proposal view is created lazily and reused; tapping while it is already focused
        // does nothing.
        if (pMyManagerBillsProposalView != null && pMyManagerBillsProposalView.isFocus()) return;
        if (pMyManagerBillsProposalView == null) pMyManagerBillsProposalView = new MyManagerBillsProposalView(this, ZScreen.getInstance().getPopup());
        // The currently active view is passed in so focus can return to it when the proposal view
        // closes.
        pMyManagerBillsProposalView.setFocusExt(BaseView.actived, true);
    }

    public void onTapRefresh(View view) {
        if (BaseMainView.actived != null) BaseMainView.actived.refresh();
    }

    public void onTapSetting(View view) {
        if (main != null) main.onTapAppSetting();
    }

    public void onTapLanguage(View view) {
        ViewGroup vLang = findViewById(R.id.vLanguage);
        Point start = convertToScreenPoint(vLang);
        // The language dropdown opens just below vLanguage: a view at screen point (40, 100) with
        // a measured height of 60 gives an anchor of (40, 160).
        Point eStart = new Point(start.x, start.y + vLang.getMeasuredHeight());
        new DialogChooseLanguageView(this, eStart, (int) getResources().getDimension(R.dimen.dp200), (int) getResources().getDimension(R.dimen.dp45), new MyEvents() {
            public void OnSelectChanged(Object sender) {
                ItemView item = (ItemView) sender;
                // The choice is saved under the same "lang" key onCreate reads, then LoginActivity
                // applies the new locale.
                PreferenceManager.getDefaultSharedPreferences(ZaPOSMCUSActivity.this).edit().putString("lang", item.name).commit();
                LoginActivity.getIntance().setLocale(ZaPOSMCUSActivity.this, item.name);
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pDataIntent) {
        super.onActivityResult(pRequestCode, pResultCode, pDataIntent);
        try {
            // Request code 100 with RESULT_OK carries a "barcode" extra, which is forwarded to the
            // active main view like a typed code followed by Enter.
            if (pRequestCode == 100 && pResultCode == Activity.RESULT_OK) {
                String result = pDataIntent.getStringExtra("barcode");
                if(BaseMainView.actived != null) BaseMainView.actived.onKeyEnter(result);
            }
            // A successful crop result is decoded into a bitmap and handed to the focused view;
            // load failures are printed and ignored.
            if (pRequestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(pDataIntent);
                if (pResultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                        if (BaseView.actived != null) BaseView.actived.onPhoto(bm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
