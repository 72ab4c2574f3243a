/*
 * Tests the login screen's start-up flows and the switch between module activities under
 * Robolectric. Helpers read the view on top of the login screen's main area, tap rows in the
 * latest dialog, fill the registration form, and check that a module switch finishes the old
 * activity and records itself under "lastopen". Log-in state is shared through
 * MyLogin.getInstance().company and static LoginActivity fields, so tests set company to null
 * before launching the login screen again to get its form back. Server rows are seeded and checked
 * through server.call with the account's email.
 */
package obronor.com.zaposvn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.Harness;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.view.BaseView;

/** The start-up jobs: register, log in, auto log-in, language and screen, help, module switch, log out. */
public class StartJobsTest extends Harness {
    /** The view on top of the login screen's main area (the form or page the user sees). */
    static View top(Activity a) {
        ViewGroup m = a.findViewById(R.id.mViewMain);
        // The last child is the one drawn on top, i.e. the form or page most recently opened.
        return m.getChildAt(m.getChildCount() - 1);
    }

    /** Taps the row showing this text in the popup in front. */
    static void pick(String text) {
        View[] f = new View[1];
        // Polls until the text appears in the most recently shown dialog.
        waitFor(() -> (f[0] = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)) != null);
        View v = f[0];
        // Climbs to the first view with a click listener; a list row met on the way is clicked as
        // an item at its position, with item id 0.
        for (; !v.hasOnClickListeners(); v = (View) v.getParent())
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> l = (AdapterView<?>) v.getParent();
                l.performItemClick(v, l.getPositionForView(v), 0);
                return;
            }
        v.performClick();
    }

    /** Opens the module menu of a module activity, taps an item; the activity it opens has recorded itself as "lastopen". */
    static Activity menu(Activity a, int item, Class<?> opens, String lastopen) {
        click(a, R.id.iMenu);
        click(a, item);
        // A module switch finishes the activity it leaves.
        assertTrue(a.isFinishing());
        Activity b = next(a);
        assertTrue(opens.isInstance(b));
        assertEquals(lastopen, local("lastopen"));
        return b;
    }

    static String url(View page) {
        return shadowOf((WebView) page.findViewById(R.id.mWebView)).getLastLoadedUrl();
    }

    static String local(String key) {
        return MySaveLocal.get(LoginActivity.getIntance(), key);
    }

    /** Opens the registration form from the login screen and fills it in. */
    static View register(LoginActivity a, String email, String phone) {
        click(a, R.id.bRegister);
        View f = top(a);
        // Fields and values pair up by index; only the phone differs between tests, so one form
        // serves both an accepted and a refused number.
        int[] ids = {R.id.tfCompanyName, R.id.tfAddress, R.id.tfTelephone, R.id.tfEmail, R.id.tfPassword};
        String[] v = {"Corner Cafe", "1 Main St", phone, email, "secret1"};
        for (int i = 0; i < ids.length; i++) ((TextView) f.findViewById(ids[i])).setText(v[i]);
        return f;
    }

    @Test
    public void registerFromTheFormOpensThePosOfTheNewCompany() throws Exception {
        LoginActivity a = launch();
        String email = newEmail();
        View f = register(a, email, "0123456789");
        f.findViewById(R.id.vType).performClick();
        pick(str(R.string.zapos_coffee___milk_tea));
        f.findViewById(R.id.vCurrency).performClick();
        pick("Euro");
        f.findViewById(R.id.bRegister).performClick();
        assertTrue(next(a) instanceof ZaPOSMPOSActivity);
        assertEquals("Corner Cafe", MyLogin.getInstance().company.getCompanyname());
        // The coffee and milk tea type is expected to arrive as typeid 0.
        assertEquals(0, MyLogin.getInstance().company.typeid);
        // The picked Euro currency is stored with the € symbol.
        assertTrue(server.call(email, "RES_DOWNLOAD", Map.of("key", "currencys")).contains("\"currencysymbol\":\"€\""));
    }

    @Test
    public void registerRefusesATooShortPhoneNumber() throws Exception {
        LoginActivity a = launch();
        String email = newEmail();
        register(a, email, "01234").findViewById(R.id.bRegister).performClick();
        assertEquals(str(R.string.zapos_invalid_data), ShadowToast.getTextOfLatestToast());
        // One second of looper time passes before checking that nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The server does not know the email, so the refused form never registered it.
        assertTrue(server.call(null, "RES_LOGINZAPOS", Map.of("email", email, "password", "secret1")).contains("not registered"));
    }

    @Test
    public void logInKeepsACopyForOfflineLogIn() throws Exception {
        String email = signUp(newEmail(), "secret1", 2);
        Activity pos = logIn(email, "secret1");
        assertTrue(pos instanceof ZaPOSMPOSActivity);
        // A log-in saves the email locally as "emaillogin".
        assertEquals(email, local("emaillogin"));
        MyLogin.getInstance().company = null;
        // The company is cleared and the server address is moved to a local port the test expects
        // nothing to answer, so the next log-in can only succeed from the kept copy.
        System.setProperty("pos.server", "http://127.0.0.1:9");
        LoginActivity a = launch();
        // The login form is prefilled with the saved email.
        assertEquals(email, ((TextView) a.findViewById(R.id.tfEmail)).getText().toString());
        click(a, R.id.bLogin);
        assertTrue(next(a) instanceof ZaPOSMPOSActivity);
        assertEquals("TEST SHOP", MyLogin.getInstance().company.getCompanyname().toUpperCase());
    }

    /** After a log-in on this device (its offline copy kept), a refusal still shows the server's message and opens no module. */
    @Test
    public void refusalsShowTheServersMessageAndStayOnTheForm() throws Exception {
        String owner = signUp(newEmail(), "secret1", 2), email = "cash" + owner;
        // The worker row is left open after "islock":, so each upload appends 0 or 1 and closes
        // the object.
        String worker = "{\"workerid\":2,\"partid\":1,\"role\":2,\"password\":\"secret2\",\"email\":\"" + email + "\",\"islock\":";
        up(owner, "tblWorkers", worker + "0}");
        // A first log-in while unlocked keeps the offline copy that the refusals below are checked
        // against.
        assertTrue(logIn(email, "secret2") instanceof ZaPOSMPOSActivity);
        up(owner, "tblWorkers", worker + "1}");
        requestsLand(); // the POS's start-up requests are answered before the login is reset
        // Each pair is a password and the toast expected for it: the right password on the now
        // locked worker, then a wrong one.
        for (String[] t : new String[][]{{"secret2", "This account is locked"}, {"wrong1", "Wrong password"}}) {
            // Clearing the company makes the launched login screen show its form instead of a
            // module.
            MyLogin.getInstance().company = null;
            LoginActivity a = launch();
            type(a, R.id.tfEmail, email);
            type(a, R.id.tfPassword, t[0]);
            click(a, R.id.bLogin);
            waitFor(() -> t[1].equals(ShadowToast.getTextOfLatestToast()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(shadowOf(a).getNextStartedActivity());
            // A refused log-in leaves no company loaded and keeps the login button visible.
            assertNull(MyLogin.getInstance().company);
            assertEquals(View.VISIBLE, a.findViewById(R.id.bLogin).getVisibility());
        }
    }

    @Test
    public void autoLogInAtStartReopensTheLastModule() throws Exception {
        String email = signUp(newEmail(), "secret1", 2);
        Context c = RuntimeEnvironment.getApplication(); // what an earlier run left behind
        MySaveLocal.Save(c, "emaillogin", email);
        MySaveLocal.Save(c, "password", "secret1");
        MySaveLocal.Save(c, "lastopen", "KHACHHANG");
        // Set as on a new process, so the login screen tries the saved credentials.
        LoginActivity.auto = true; // a new process
        LoginActivity a = launch();
        // The form stays hidden while the automatic log-in runs.
        assertEquals(View.GONE, a.findViewById(R.id.mViewMain).getVisibility());
        Activity cus = next(a);
        // "KHACHHANG" as lastopen reopens the customers module, the same value that module records
        // in the menu test.
        assertTrue(cus instanceof ZaPOSMCUSActivity);
        assertEquals(email, MyLogin.getInstance().user.email);
        click(cus, R.id.iMenu);
        click(cus, R.id.vExit);
        // Leaving the module returns to the login activity, which stays open and shows its form
        // again.
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mViewMain).getVisibility());
    }

    /** On a tablet (wider than tall): the login screen starts in the tablet layout, the phone layout is one tap away. */
    @Test
    @Config(qualifiers = "land")
    public void languageScaleAndScreenFromTheLoginAndOptionsScreens() throws Exception {
        LoginActivity a = launch();
        // The "land" qualifier makes the login screen start in its tablet layout.
        assertTrue(LoginActivity.isIpad);
        click(a, R.id.vLanguage);
        pick("German");
        // Picking a language restarts the login activity, so the next one shows "German".
        LoginActivity de = (LoginActivity) next(a);
        assertEquals("German", ((TextView) de.findViewById(R.id.lbTextLanguage)).getText().toString());
        click(de, R.id.bSwitchScreen);
        LoginActivity phone = (LoginActivity) next(de);
        assertFalse(LoginActivity.isIpad);
        SeekBar s = phone.findViewById(R.id.xScaleScrren);
        // Progress 9 gives a scale of 0.9, applied once tracking stops and the screen restarts.
        s.setProgress(9);
        shadowOf(s).getOnSeekBarChangeListener().onStopTrackingTouch(s);
        next(phone);
        assertEquals(0.9, ZScreen.zScale, 0.001);
        Activity pos = logIn(signUp(newEmail(), "secret1", 2), "secret1");
        assertTrue(pos instanceof ZaPOSMPOSActivity);
        click(pos, R.id.vTap4);
        click(pos, R.id.tabScreen);
        // Switching the screen in the options page and saving restarts the login activity in the
        // tablet layout.
        click(pos, R.id.bSwitchScreen);
        click(pos, R.id.bSave);
        next(LoginActivity.getIntance());
        // The choice is kept locally as "LANDSCAPE".
        assertEquals("LANDSCAPE", local("screen"));
        assertTrue(LoginActivity.isIpad);
        // The language picked earlier is kept as "de" in the default shared preferences.
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(pos).getString("lang", ""));
    }

    @Test
    public void helpTermsAndAboutPagesOpenFromTheLoginScreenAndTheSettings() throws Exception {
        LoginActivity a = launch();
        click(a, R.id.bHelp);
        top(a).findViewById(R.id.bWeb).performClick();
        assertEquals("http://www.help-site.example", url(top(a)));
        top(a).findViewById(R.id.vLike).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        // The like button starts an activity whose data points to a store page with an app id.
        assertTrue(store.getData().toString().contains("details?id="));
        click(a, R.id.bTerms);
        assertTrue(url(top(a)).endsWith("privacypolicy.htm"));
        Activity pos = newShop();
        click(pos, R.id.vTap4);
        click(pos, R.id.txtDieuKhoan);
        // Inside a module the pages open in BaseView.actived, whose mView holds the web view.
        assertTrue(url(BaseView.actived.mView).endsWith("privacypolicy.htm"));
        click(pos, R.id.vPageAbout);
        BaseView.actived.mView.findViewById(R.id.bWeb).performClick();
        assertEquals("http://www.pos-vendor.example", url(BaseView.actived.mView));
    }

    @Test
    public void moduleMenuOpensEveryModule() throws Exception {
        Activity a = newShop();
        // Each step opens the next module from the one before, so the chain covers every menu item
        // and ends back at the POS.
        a = menu(a, R.id.mnuOverview, ZaPOSMOVERActivity.class, "OVERVIEW");
        a = menu(a, R.id.mnuCustomers, ZaPOSMCUSActivity.class, "KHACHHANG");
        a = menu(a, R.id.mnuWallets, ZaPOSMWALLETActivity.class, "THUCHI");
        a = menu(a, R.id.mnuStores, ZaPOSMStoresActivity.class, "QLKHO");
        menu(a, R.id.mnuPos, ZaPOSMPOSActivity.class, "POS");
    }

    @Test
    public void logOutByTheMenuAndForcedByAnotherDevice() throws Exception {
        String email = signUp(newEmail(), "secret1", 2);
        Activity pos = logIn(email, "secret1");
        click(pos, R.id.iMenu);
        click(pos, R.id.vExit);
        assertTrue(pos.isFinishing());
        assertNull(MyLogin.getInstance().company);
        // Log-out clears the saved password, so an automatic log-in cannot follow.
        assertEquals("", local("password"));
        LoginActivity a = LoginActivity.getIntance();
        ((TextView) top(a).findViewById(R.id.tfPassword)).setText("secret1");
        top(a).findViewById(R.id.bLogin).performClick();
        Activity again = next(a);
        // A second log-in to the same account from the server side displaces this device.
        server.call(null, "RES_LOGINZAPOS", Map.of("email", email, "password", "secret1"));
        click(again, R.id.vTap2);
        // The next request from this device, sent by a tab tap, finds the displacement and drops
        // the company.
        waitFor(() -> MyLogin.getInstance().company == null);
        assertEquals(str(R.string.zapos_account_already_logged_in_on_another_device), ShadowToast.getTextOfLatestToast());
        // The device returns to the login screen with its form shown.
        Activity form = next(again);
        assertEquals(View.VISIBLE, form.findViewById(R.id.mViewMain).getVisibility());
        assertNull(MyLogin.getInstance().company);
    }
}
