/*
 * Exercises the POS settings pages on a new restaurant through its real screens, then checks what
 * the server holds with list() and what the app shows after logging in again. tools() signs up,
 * logs in and opens Settings. screen() waits until BaseView.actived is of a given class and
 * returns its view, and tap, text, near and pick act on the views under it. pick() searches every
 * shown dialog for the text, then climbs to the first ancestor that is a list row or has a click
 * listener. Tests that check persistence call relogin(), which exits through the module menu and
 * logs in again before asserting.
 */
package obronor.com.systems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.Genaral.MySalesOfView;
import obronor.com.Genaral.MyUnitsView;
import obronor.com.Harness;
import obronor.com.notify.MyFirebaseService;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.view.BaseView;
import obronor.com.view.register.MyQuickHelpView;
import obronor.com.view.systems.MyCompanyEditorView;
import obronor.com.view.systems.MyManagerAccView;
import obronor.com.view.systems.MyUserEditView;
import obronor.com.view.systems.Tools.MyCurrencyEditView;
import obronor.com.view.systems.Tools.MyPartEditView;
import obronor.com.view.systems.Tools.MyUnitEditView;
import obronor.com.zapos.common.MyCurrencysView;
import obronor.com.zapos.common.MySalesEditView;
import obronor.com.zapos.pos.MyOrderView;
import obronor.com.zapos.pos.MyPosView;
import obronor.com.zaposvn.LoginActivity;
import obronor.com.zaposvn.ZaPOSMStoresActivity;

/** Company, users, departments, currencies, units, promotions, the licence, and the push messaging service. */
public class SystemsTest extends Harness {
    /**
     * Set by tools() or by a test's own signUp. list() and up() read it, so it must be set before
     * they are called.
     */
    String email;

    /** A new restaurant, logged in, on the settings tab of the POS (MySystemsView → MySystemToolsView). */
    Activity tools() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        return settings(logIn(email, "secret1"));
    }

    /** Once the POS shows its table map: the module menu's Settings. */
    static Activity settings(Activity a) {
        // Waits for the table map, since the module menu is clicked only once the POS view is
        // active.
        waitFor(() -> BaseView.actived instanceof MyPosView);
        click(a, R.id.iMenu);
        click(a, R.id.vSetting);
        // Returns once the company-profile entry exists, as the sign that the settings page is
        // laid out.
        waitFor(() -> a.findViewById(R.id.vPageCompanyProfile) != null);
        return a;
    }

    /** Logs out through the module menu and logs in again from the form. */
    static Activity relogin(Activity a, String email, String password) {
        click(a, R.id.iMenu);
        // vExit is looked up under the parent of the Settings entry, the menu container that holds
        // both.
        tap((View) a.findViewById(R.id.vSetting).getParent(), R.id.vExit);
        return logIn(email, password);
    }

    /** The screen the app shows in front, once it is of the given class. */
    static View screen(Class<?> c) {
        waitFor(() -> c.isInstance(BaseView.actived));
        return BaseView.actived.mView;
    }

    static void tap(View root, int id) {
        // Asserting the result of performClick fails the test when the view has no click listener,
        // instead of quietly tapping nothing.
        assertTrue(root.findViewById(id).performClick());
    }

    static void text(View root, int id, String s) {
        ((TextView) root.findViewById(id)).setText(s);
    }

    /** The row of a list that shows this text: its nearest ancestor holding a view with this id. */
    static View near(View root, String text, int id) {
        View[] v = new View[1];
        // Waits for the text to appear, then climbs up from it. For example, near(acc, "Admin",
        // R.id.bAdd) gives Admin's row, whose own bAdd the test then taps.
        waitFor(() -> (v[0] = find(root, text)) != null);
        View c = v[0];
        while (c.findViewById(id) == null) c = (View) c.getParent();
        return c;
    }

    /** Taps the row showing this text in the popup list in front. */
    static void pick(String text) {
        View[] v = new View[1];
        waitFor(() -> {
            // Skips dialogs that are no longer showing, and stops at the first dialog that
            // contains the text.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && (v[0] = find(d.getWindow().getDecorView(), text)) != null) return true;
            return false;
        });
        for (View c = v[0]; c.getParent() instanceof View; c = (View) c.getParent()) {
            // A row inside an AdapterView is clicked with performItemClick at its position and id,
            // which runs the list's item listener.
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> l = (AdapterView<?>) c.getParent();
                int p = l.getPositionForView(c);
                l.performItemClick(c, p, l.getItemIdAtPosition(p));
                return;
            }
            // Outside a list, the nearest ancestor with a click listener takes the tap.
            if (c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
        }
        // Reached when no ancestor up to the root is a list row or clickable.
        fail("not tappable: " + text);
    }

    /** The company's list as the server holds it now (DOWNLOAD key). */
    String list(String key) throws Exception {
        // Uses an empty filter and start, and returns the raw JSON text, which the tests check by
        // substring.
        return server.call(email, "DOWNLOAD", Map.of("key", key, "call", "{\"filter\":\"\",\"from\":\"\"}"));
    }

    @Test
    public void editCompanyProfile() throws Exception {
        Activity a = tools();
        click(a, R.id.vPageCompanyProfile);
        View ed = screen(MyCompanyEditorView.class);
        text(ed, R.id.tfName, "Blue Bistro");
        text(ed, R.id.tfWebsite, "http://blue-bistro.test");
        tap(ed, R.id.vHourStart);
        // The hour popup lists hours as two digits. "07" is read back as hourbegin 7 after the new
        // log-in.
        pick("07");
        assertEquals("07", ((TextView) ed.findViewById(R.id.lbHourValue)).getText().toString());
        // Waits for the currencies to load, so that USD is in the popup.
        waitFor(() -> DataCurrencys.getInstance().currencys.size() > 0);
        tap(ed, R.id.vCurrency);
        pick("USD");
        // Waits until the photo view has an image before tapping share.
        waitFor(() -> ((ImageView) ed.findViewById(R.id.photo)).getDrawable() != null);
        tap(ed, R.id.bShareQR);
        assertEquals("image/png", shadowOf(a).getNextStartedActivity().getType());
        tap(ed, R.id.bSave);
        // The editor hides itself once the save completes.
        waitFor(() -> !ed.isShown());
        Activity b = relogin(a, email, "secret1");
        assertEquals("Blue Bistro", MyLogin.getInstance().company.getCompanyname());
        assertEquals(7, MyLogin.getInstance().company.hourbegin);
        click(settings(b), R.id.vPageCompanyProfile);
        View again = screen(MyCompanyEditorView.class);
        assertEquals("http://blue-bistro.test", ((TextView) again.findViewById(R.id.tfWebsite)).getText().toString());
    }

    @Test
    public void addUserWithRoleWhoThenLogsIn() throws Exception {
        Activity a = tools();
        click(a, R.id.vQuanLyTaiKhoan);
        View acc = screen(MyManagerAccView.class);
        tap(near(acc, "Admin", R.id.bAdd), R.id.bAdd);
        View ed = screen(MyUserEditView.class);
        String user = newEmail();
        text(ed, R.id.tfEmail, user);
        text(ed, R.id.tfPassword, "pw2222");
        text(ed, R.id.tfName, "Wendy");
        tap(ed, R.id.vTaskRoles);
        pick(str(R.string.zapos_accountant));
        tap(ed, R.id.vTaskSex);
        pick(str(R.string.zapos_female));
        tap(ed, R.id.vTaskBirthday);
        waitFor(() -> a.getFragmentManager().findFragmentByTag("Date Picker") != null);
        DatePickerDialog d = (DatePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        // DatePicker months count from zero, so 4 is May, and the label reads "00:00 12/5/1990".
        d.updateDate(1990, 4, 12);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((TextView) ed.findViewById(R.id.lbBirthdayValue)).getText().toString().equals("00:00 12/5/1990"));
        ((Switch) ed.findViewById(R.id.QLKHO)).setChecked(true);
        tap(ed, R.id.bSave);
        waitFor(() -> find(acc, "Wendy") != null);
        String parts = list("parts");
        assertTrue(parts, parts.contains("\"workername\":\"Wendy\",\"birthday\":\"00:00 12/5/1990\""));
        // The role and sex picked above are stored as the numbers 5 and 1.
        assertTrue(parts, parts.contains("\"sex\":1,\"ismaster\":0,\"role\":5") && parts.contains("\"functionkey\":\"QLKHO\""));
        // Logging in as the new user opens ZaPOSMStoresActivity, not the POS.
        assertTrue(relogin(a, user, "pw2222") instanceof ZaPOSMStoresActivity);
    }

    @Test
    public void addAndRenameDepartment() throws Exception {
        Activity a = tools();
        click(a, R.id.vQuanLyTaiKhoan);
        View acc = screen(MyManagerAccView.class);
        waitFor(() -> find(acc, "Admin") != null);
        // The view's own bAdd, not a row's, opens the department editor.
        tap(acc, R.id.bAdd);
        View ed = screen(MyPartEditView.class);
        text(ed, R.id.tfName, "Hot Kitchen");
        tap(ed, R.id.bApply);
        tap(near(acc, "Hot Kitchen", R.id.bEdit), R.id.bEdit);
        text(screen(MyPartEditView.class), R.id.tfName, "Cold Kitchen");
        tap(ed, R.id.bApply);
        waitFor(() -> find(acc, "Cold Kitchen") != null);
        String parts = list("parts");
        // The server stores spaces as #20, so the name is stored as "Cold#20Kitchen". No "Hot" may
        // remain, which shows the rename replaced the old name rather than adding a second one.
        assertTrue(parts, parts.contains("\"partname\":\"Cold#20Kitchen\"") && !parts.contains("Hot"));
    }

    @Test
    public void addCurrencyAndMakeItTheCompanyCurrency() throws Exception {
        Activity a = tools();
        click(a, R.id.vPageCurrency);
        View cur = screen(MyCurrencysView.class);
        // USD showing means the default list has loaded.
        waitFor(() -> find(cur, "USD") != null);
        tap(cur, R.id.bAdd);
        View ed = screen(MyCurrencyEditView.class);
        text(ed, R.id.tfName, "Euro");
        text(ed, R.id.tfSymbol, "EUR");
        text(ed, R.id.tfExchangerate, "0.5");
        tap(ed, R.id.bApply);
        waitFor(() -> find(cur, "Euro") != null);
        String cs = list("currencys");
        // The exchange rate is stored as the number 0.5, not as text.
        assertTrue(cs, cs.contains("\"currencyname\":\"Euro\",\"currencysymbol\":\"EUR\",\"exchangerate\":0.5"));
        tap(cur, R.id.vTaskCurrencys);
        pick("Euro");
        // Waits until MyLogin's list is empty before logging out.
        waitFor(() -> MyLogin.getInstance().list.isEmpty());
        Activity b = settings(relogin(a, email, "secret1"));
        click(b, R.id.vPageCurrency);
        // After the new log-in, the company currency label shows the symbol EUR.
        waitFor(() -> ((TextView) screen(MyCurrencysView.class).findViewById(R.id.lbCurrencyName)).getText().toString().equals("EUR"));
    }

    @Test
    public void addUnit() throws Exception {
        Activity a = tools();
        click(a, R.id.vPageUnit);
        View units = screen(MyUnitsView.class);
        // The table having an adapter means the unit list has loaded.
        waitFor(() -> ((AdapterView<?>) units.findViewById(R.id.table)).getAdapter() != null);
        tap(units, R.id.bAdd);
        text(screen(MyUnitEditView.class), R.id.tfName, "Bottle");
        // Apply is taken from the screen now active, which is the unit editor just opened.
        tap(BaseView.actived.mView, R.id.bApply);
        waitFor(() -> find(units, "Bottle") != null);
        assertTrue(list("units").contains("\"unitname\":\"Bottle\""));
    }

    @Test
    public void freeEditionShowsItsBlockAndTheRenewPage() throws Exception {
        Activity a = tools();
        // The free edition shows its block and hides both the licence entry and the stores page,
        // and its versionname is SMALL.
        assertTrue(a.findViewById(R.id.vFreeLicence).isShown());
        assertFalse(a.findViewById(R.id.vLicence).isShown());
        assertFalse(a.findViewById(R.id.vPageStores).isShown());
        click(a, R.id.vPageGiaHanTop);
        assertNotNull(findShown(screen(MyQuickHelpView.class), "Renew or upgrade on the website"));
        assertEquals("SMALL", MyLogin.getInstance().company.versionname);
    }

    @Test
    public void userWithAnEmailAlreadyUsedIsRefused() throws Exception {
        Activity a = tools();
        click(a, R.id.vQuanLyTaiKhoan);
        View acc = screen(MyManagerAccView.class);
        tap(near(acc, "Admin", R.id.bAdd), R.id.bAdd);
        View ed = screen(MyUserEditView.class);
        text(ed, R.id.tfEmail, email);
        text(ed, R.id.tfPassword, "other1");
        tap(ed, R.id.bSave);
        // Saving with the owner's own email shows a toast, the editor stays open and the other
        // password never reaches the server.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This email is already used by another account", ShadowToast.getTextOfLatestToast());
        assertTrue(ed.isShown());
        assertFalse(list("parts").contains("other1"));
    }

    @Test
    public void pushTokenIsKeptAndSentAtLoginAndAMessageOpensTheApp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The messaging action is limited to the app's package. Resolving it shows that the
        // manifest sends it to MyFirebaseService.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(ctx.getPackageName());
        ResolveInfo ri = ctx.getPackageManager().resolveService(event, 0);
        assertEquals(MyFirebaseService.class.getName(), ri.serviceInfo.name);
        // A start with a "token" extra keeps the token locally under devicetoken. The sign-up and
        // log-in below then send it to the server.
        Robolectric.buildService(MyFirebaseService.class, new Intent(event).putExtra("token", "tok-42")).create().startCommand(0, 1);
        assertEquals("tok-42", MySaveLocal.get(ctx, "devicetoken"));
        logIn(email = signUp(newEmail(), "secret1", 2), "secret1");
        assertTrue(list("parts").contains("\"devicetoken\":\"tok-42\""));
        // A start with a title and body posts a notification whose text is the body and whose tap
        // opens LoginActivity.
        Robolectric.buildService(MyFirebaseService.class, new Intent(event).putExtra("title", "Waiter").putExtra("body", "Table 5 calls")).create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Table 5 calls", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    void up(String key, String json) throws Exception {
        up(email, key, json);
    }

    @Test
    public void discountMadeInSettingsAppliesOnAnOrder() throws Exception {
        // Seeds table 11 named T1 and Soup at 5, then opens an order on table 11 and adds 2 Soup
        // to order 1, for a total of 10.
        email = signUp(newEmail(), "secret1", 2);
        up("tblFloors", "{\"floorid\":1,\"floorname\":\"Hall\"}");
        up("tblTables", "{\"table_id\":11,\"tablename\":\"T1\",\"floorid\":1}");
        up("tblCategories", "{\"categoriesid\":1,\"categoriesname\":\"Food\"}");
        up("tblMenuGroups", "{\"menugroupid\":1,\"menugroupname\":\"Main\",\"categoriesid\":1}");
        up("tblMenuItems", "{\"menuitemid\":101,\"menugroupid\":1,\"menuname\":\"Soup\",\"price\":5}");
        server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "-1", "tableid", "11"));
        server.call(email, "RES_ADDMENUTOORDER2", Map.of("orderid", "1", "itemid", "-1", "menuitemid", "101", "menuname", "Soup", "price", "5", "quantity", "2"));
        Activity a = settings(logIn(email, "secret1"));
        click(a, R.id.vPageSaleoff);
        View sales = screen(MySalesOfView.class);
        waitFor(() -> ((AdapterView<?>) sales.findViewById(R.id.table)).getAdapter() != null);
        tap(sales, R.id.bAdd);
        View ed = screen(MySalesEditView.class);
        text(ed, R.id.txtSaleName, "Happy hour");
        tap(ed, R.id.vTaskMode);
        pick(str(R.string.zapos_discount___on_bill));
        text(ed, R.id.txtSaleValue, "10");
        tap(ed, R.id.bSave);
        waitFor(() -> find(sales, "Happy hour") != null);
        // The space in the name is stored as #20, as with department names.
        assertTrue(list("sales").contains("\"salename\":\"Happy#20hour\""));
        click(a, R.id.vTap1);
        // The tile is the ancestor of T1's text that holds vMenu.
        View tile = near(a.findViewById(R.id.vMapView), "T1", R.id.vMenu);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart on the tile make a double tap, after which the order view
        // is awaited.
        for (int i = 0; i < 2; i++) {
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 5, 5, 0));
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        View order = screen(MyOrderView.class);
        tap(order, R.id.vSaleOF);
        pick("Happy hour");
        // Worked numbers: 2 × 5 = 10, less the 10 percent discount on the bill, gives 9. The
        // server's order must agree.
        waitFor(() -> ((TextView) near(order, "Total", R.id.lbTotals).findViewById(R.id.lbTotals)).getText().toString().equals("9"));
        assertTrue(server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "1")).contains("\"totalpay\":9.0"));
    }
}
