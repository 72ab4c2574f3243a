/*
 * Hosts the landscape main screen and ties it to the cloud server connection and to hardware keys.
 * On creation it applies the saved language, sets up the window, builds the main view, and
 * registers server event handlers. Those handlers recolour the status bar on connect and
 * disconnect, log out when the same user joins with another keycode, and resync orders on an
 * "order" change. The lifecycle methods start the connection on resume and stop it on pause and
 * destroy. Key handling turns Back, F11, F12 and Enter into actions on the active view, and
 * gathers other typed characters into a buffer that Enter delivers.
 */
package obronor.com.zaposvn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.EventServer;
import obronor.com.events.MyEvents;
import obronor.com.landscape.MyMainIpadView;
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

public class ZaPOSIpadActivity extends Activity {

    Context context;
    /**
     * Starts at opaque red in ARGB, the same value the disconnect handler restores; the connect
     * handler replaces it.
     */
    int _statusBarColor = 0xffff0000;
    MyMainIpadView main = null;
    MyManagerBillsProposalView pMyManagerBillsProposalView = null;
    MyApp mMyApp;

    /**
     * Characters typed since the last Enter, Back or Escape. Enter hands the buffer to the active
     * main view.
     */
    String ids = "";

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_PHONE_STATE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
            }
        }
    }

    /**
     * Permission request code. The literal 100 checked in onActivityResult belongs to the separate
     * activity-result channel, so the two do not clash.
     */
    public static final int READ_PHONE_STATE_PERMISSION = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);  // THIS MUST GO BEFORE SETCONTENTVIEW
        // The double-press window starts unset, so the first Back only shows the hint.
        lastPressedTime = 0;

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored language drives everything below. When it is empty, the device language is
        // taken and committed synchronously, so later launches and the language picker read the
        // same key.
        String lang = sharedpreferences.getString("lang", "");
        if (lang == null || lang.isEmpty()) {
            lang = LocaleHelper.getLanguage(this);
            sharedpreferences.edit().putString("lang", lang)
                    .commit();
        }

        // Keeps the locale-wrapped context that LocaleHelper returns; attachBaseContext also wraps
        // the base context through LocaleHelper.onAttach.
        context = LocaleHelper.setLocale(this, lang);

        // Orientation is fixed before the content is set, so the landscape layout is the one
        // inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        setContentView(R.layout.zapos_activity_main_landscape);

        // The soft keyboard overlays the window without resizing or panning it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // This cast requires the manifest's application class to be MyApp; otherwise it throws
        // ClassCastException.
        mMyApp = (MyApp) getApplicationContext();

        // Ads are initialised only when a company is loaded and its versionname is exactly FREE or
        // SMALL. A null company skips this step.
        if (MyLogin.getInstance().company != null
                && ("FREE".equals(MyLogin.getInstance().company.versionname)
                || "SMALL".equals(MyLogin.getInstance().company.versionname))) {

            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }

        ViewGroup groups = findViewById(R.id.mViewMain);
        main = new MyMainIpadView(this, groups);
        main.setFocusExt(null, false);

        // The server is initialised before its event handler is attached. The connection itself is
        // started in onResume.
        ZCloudSV.getInstance().init(this);
        ZCloudSV.getInstance().setEvent(new EventServer(this) {
            @Override
            public void OnEventConnected(int indexClient) {
                super.OnEventConnected(indexClient);
                _statusBarColor = Color.parseColor("#2489ae");
                // setStatusBarColor exists from API 21 onward, and it takes effect only while
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both calls are guarded together.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(_statusBarColor);
                }

            }

            @Override
            public void OnEventDisConnected() {
                super.OnEventDisConnected();

                _statusBarColor = 0xffff0000;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(_statusBarColor);
                }
            }

            @Override
            public void OnEventUserJoinToRoom(String email, String keycode) {
                super.OnEventUserJoinToRoom(email, keycode);
                // Triggers only for the logged-in email arriving with a different keycode. The
                // user is warned, the company is cleared and this screen is closed before the
                // login screen is restored.
                if (MyLogin.getInstance().user.email.equals(email)) {
                    if (!MyLogin.getInstance().keycode.equals(keycode)) {
                        Toast.makeText(getApplicationContext(), ZaPOSIpadActivity.this.getString(R.string.zapos_account_already_logged_in_on_another_device), Toast.LENGTH_SHORT).show();
                        MyLogin.getInstance().company = null;
                        finish();
                        LoginActivity.getIntance().setLogin();
                    }
                }
            }

            @Override
            public void OnEventDataChanged(String key) {
                super.OnEventDataChanged(key);
                // Only the "order" key starts a sync from the server; every other key is ignored.
                switch (key) {
                    case "order":
                        MyOrders.getInstance().startSynFromServer();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Does nothing for free accounts or when LoginActivity.isIpad is set. When visible is true the
     * menu is hidden. When it is false the menu is shown only if the user holds at least one of
     * the four roles below, and hidden otherwise.
     */
    public void hideImenu(boolean visible) {
        if (!MyLogin.getInstance().isFree(this) && !LoginActivity.isIpad) {
            ViewGroup iMenu = findViewById(R.id.iMenu);
            if (iMenu == null)
                return;
            if (visible) {
                iMenu.setVisibility(View.GONE);
            } else if (MyLogin.getInstance() != null && MyLogin.getInstance().user != null) {
                if (MyLogin.getInstance().user.checkRoleExt("KHACHHANG")
                        || MyLogin.getInstance().user.checkRoleExt("THUCHI")
                        || MyLogin.getInstance().user.checkRoleExt("QLKHO")
                        || MyLogin.getInstance().user.checkRoleExt("OVERVIEW")) {
                    iMenu.setVisibility(View.VISIBLE);
                } else
                    iMenu.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    /**
     * getLocationOnScreen gives absolute coordinates, status bar included, which is what the
     * language dialog placement needs.
     */
    Point convertToScreenPoint(View view) {
        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        return new Point(locations[0], locations[1]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as current; clearReferences undoes this only while this activity
        // is still the one registered.
        mMyApp.setCurrentActivity(this);
        // Connection failures are swallowed, so resuming never fails; the next resume tries again.
        try {
            if (!ZCloudSV.getInstance().isConnected())
                ZCloudSV.getInstance().start();
        }
        catch (Exception ex){}
    }

    @Override
    protected void onPause() {
        // While ZScreen.STATE_WAITING is true, the connection is kept open through the pause;
        // otherwise it is stopped.
        if (!ZScreen.STATE_WAITING) {
            try {
                if (ZCloudSV.getInstance().isConnected())
                    ZCloudSV.getInstance().stop();
            }
            catch (Exception ex){}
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
        }
        catch (Exception ex){}
        super.onDestroy();
    }

    private void clearReferences() {
        Activity currActivity = mMyApp.getCurrentActivity();
        // The identity check keeps a newer activity that has already registered itself from being
        // cleared.
        if (this.equals(currActivity))
            mMyApp.setCurrentActivity(null);
    }

    /**
     * Window for a double Back, in ms. Example: a first press at t=10000 stores the time; a second
     * at 11500 gives 1500 < 2000 and logs out; a second at 12500 shows the hint again and restarts
     * the window.
     */
    static final int PERIOD = 2000;
    long lastPressedTime;

    @Override
    public boolean dispatchKeyEvent(KeyEvent pEvent) {

        if (pEvent.getAction() == KeyEvent.ACTION_DOWN) {

            if (pEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || pEvent.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                // Back or Escape discards any partly typed input.
                ids = "";
                BaseView tmp = BaseView.actived;
                // An active dialog is closed first and the press is consumed, so the exit timer is
                // neither checked nor started.
                if (tmp != null && tmp.isDialog) {
                    tmp.setUnFocusExt();
                    return true;
                }

                long currentTime = System.currentTimeMillis();
                if (currentTime - lastPressedTime < PERIOD) {
                    doLogout();
                } else {
                    Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_SHORT).show();
                    lastPressedTime = System.currentTimeMillis();
                }
                return true;
            } else if (pEvent.getKeyCode() == KeyEvent.KEYCODE_F12) {//thanh toan F12
                // F12 starts payment from the order view or closes the payment view. In any other
                // view the key falls through to the default handling.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView) BaseMainView.actived).doPayment();
                    return true;
                } else if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).close();
                    return true;
                }
            } else if (pEvent.getKeyCode() == KeyEvent.KEYCODE_F11) {//in hoa don F11
                // F11 prints from whichever of the two order views is active; other views fall
                // through.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderView) {
                    ((MyOrderView) BaseMainView.actived).doPrint();
                    return true;
                } else if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).doPrint();
                    return true;
                }
            } else if (pEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Enter closes an active payment view. For any other active main view it delivers
                // the buffer, if non-empty, and clears it. With no active view the buffer is kept
                // and the key falls through.
                if (BaseMainView.actived != null && BaseMainView.actived instanceof MyOrderPaymentView) {
                    ((MyOrderPaymentView) BaseMainView.actived).close();
                    ids = "";
                    return true;
                } else if(BaseMainView.actived != null) {
                    if(!ids.equals(""))
                        BaseMainView.actived.onKeyEnter(ids);
                    ids = "";
                    return true;
                }
            } else {
                // Collect typed characters (e.g. from a barcode scanner) until Enter
                char unicodeChar1 = (char) pEvent.getUnicodeChar();
                // Every other key-down appends its character; keys without one, modifiers
                // included, append nothing.
                if (unicodeChar1 != 0)
                    ids += unicodeChar1;
            }
        }

        // Unconsumed key-downs and every key-up reach the default dispatch.
        return super.dispatchKeyEvent(pEvent);
    }


    /**
     * Steps run in order inside one catch, so an exception in an earlier step skips the later
     * ones, including clearing the saved password.
     */
    public void doLogout() {
        try {
            MyLogin.getInstance().company = null;
            finish();
            LoginActivity.getIntance().setLogin();
            MySaveLocal.Save(ZaPOSIpadActivity.this, "password", "");
        } catch (Exception ex) {
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the framework has no such dimension, so the method then
        // returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void onTapBuyNow(View pView) {
        // A second tap while the proposal view already has focus is ignored.
        if (pMyManagerBillsProposalView != null && pMyManagerBillsProposalView.isFocus())
            return;
        if (pMyManagerBillsProposalView == null) {
            // Created once into the popup container and reused. Each tap focuses it, passing the
            // currently active view and true.
            pMyManagerBillsProposalView = new MyManagerBillsProposalView(ZaPOSIpadActivity.this, ZScreen.getInstance().getPopup());
        }
        pMyManagerBillsProposalView.setFocusExt(BaseView.actived, true);
    }

    public void onTapRefresh(View pView) {
        // With MyMainStoresView active, for example, refresh ends in its onReloadData.
        if (BaseMainView.actived != null)
            BaseMainView.actived.refresh();
    }


    public void onTapLanguage(View pView) {
        ViewGroup vLanguage = findViewById(R.id.vLanguage);
        Point points = convertToScreenPoint(vLanguage);
        // The dialog is anchored just below the language button: x is the button's left edge and y
        // is its top plus its measured height. The two dimension resources give the dialog's size
        // values.
        DialogChooseLanguageView dialog = new DialogChooseLanguageView(this, new Point(points.x, points.y + vLanguage.getMeasuredHeight()), (int) getResources().getDimension(R.dimen.dp200), (int) getResources().getDimension(R.dimen.dp45), new MyEvents() {
            @Override
            public void OnSelectChanged(Object pObjectSelected) {
                ItemView tmp = (ItemView) pObjectSelected;
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(ZaPOSIpadActivity.this);
                // The chosen item's name becomes the stored language that onCreate reads on the
                // next launch, and LoginActivity then applies it.
                sharedpreferences.edit().putString("lang", tmp.name).commit();

                LoginActivity.getIntance().setLocale(ZaPOSIpadActivity.this, tmp.name);
            }
        });
        dialog.show();
    }


    private final static int REQUEST_CAMERA = 1;
    private final static int IMAGE_CAPTURE = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A successful result with request code 100 carries a "barcode" extra, which is passed
            // to onKeyEnter just like Enter-terminated typed input. Null data throws here and is
            // swallowed by the outer catch.
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("barcode");
                    if (BaseMainView.actived != null)
                        BaseMainView.actived.onKeyEnter(result);
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // After a successful crop, the image is loaded from its Uri and handed to the
                // active view's onPhoto. Load failures are printed and nothing is delivered.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    try {
                        Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                        if (BaseView.actived != null)
                            BaseView.actived.onPhoto(mBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
        }


    }
}
