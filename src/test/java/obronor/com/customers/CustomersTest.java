/*
 * Drives the Customers module the way a user would, tapping and typing on shown views, and checks
 * the results against what the server returns. customers() logs in and opens the module. upload
 * and held call the server directly, to seed rows and to read the contacts back. front, walk and
 * find look only at views visible on the current top surface, which is the activity's newest
 * showing dialog or else the active screen's container, and poll with waitFor until a match
 * appears. tap, enter and pick then act on what was found. The email field is shared: it must be
 * set, by customers() or by the test, before upload or held run, because both call the server as
 * that account.
 */
package obronor.com.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.Harness;
import obronor.com.restaurant.R;
import obronor.com.view.BaseView;

/** Customers: customers, groups, a customer's orders and the support log-in, from the module menu, on a phone's screen. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CustomersTest extends Harness {
    /**
     * Account that every server call here is made as; it stays null until customers() or a test
     * assigns it.
     */
    String email;

    /** Logs in and opens Customers through the module menu, on its customer list (tab 2). */
    Activity customers(String email) {
        this.email = email;
        Activity pos = logIn(email, "secret1");
        click(pos, R.id.iMenu);
        click(pos, R.id.mnuCustomers);
        Activity a = next(pos);
        click(a, R.id.vTap2);
        // Returns only once a list with its adapter set is shown, so callers can look for rows
        // right away.
        find(a, v -> v.getId() == R.id.table && ((AdapterView<?>) v).getAdapter() != null);
        return a;
    }

    void upload(String key, String row) throws Exception {
        // Single quotes in the row become double quotes, so tests can write JSON rows in Java
        // strings without escaping.
        server.call(email, "RES_UPLOAD", Map.of("key", key, "data", row.replace('\'', '"')));
    }

    /** The customer the server holds with this (encoded) name, or null. */
    JsonObject held(String name) {
        try {
            // Downloads the contacts changed since a fixed early time and scans the customers
            // array for an exact fullname match; the first match wins.
            JsonObject o = JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "contacts", "fromtime", "00:00 01/01/2000"))).getAsJsonObject();
            for (JsonElement e : o.getAsJsonArray("customers"))
                if (e.getAsJsonObject().get("fullname").getAsString().equals(name)) return e.getAsJsonObject();
            return null;
        } catch (Exception e) {
            // Wrapping the checked failure lets held be called from the lambdas given to waitFor.
            throw new RuntimeException(e);
        }
    }

    // ---- the screens as a user sees and taps them ----

    /** What the user faces: the activity's newest open dialog, else the container of the active screen (its later children on top). */
    static View front(Activity a) {
        // With no active BaseView the whole window is the root; otherwise the root is the parent
        // of the active view's mView, so screens stacked beside it are searched too.
        View r = BaseView.actived == null ? a.getWindow().getDecorView() : (View) BaseView.actived.mView.getParent();
        // Each showing dialog whose base context is this activity replaces the root, so the last
        // such dialog in the shown list wins; dialogs of other activities are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == a) r = d.getWindow().getDecorView();
        return r;
    }

    static List<View> views(Activity a, Predicate<View> p) {
        List<View> l = new ArrayList<>();
        walk(front(a), p, l, false);
        return l;
    }

    /** Shown views on screen; inside a scroll view also those a user scrolls to. */
    static void walk(View v, Predicate<View> p, List<View> l, boolean scrolls) {
        // A hidden view is skipped with its whole subtree, and so is one with no part in the
        // visible window, unless it is inside a ScrollView, because a user could scroll to it
        // there.
        if (!v.isShown() || !scrolls && !v.getGlobalVisibleRect(new Rect())) return;
        // Parents are added before their children, so the list is in drawing order and its last
        // entry is the latest-drawn match.
        if (p.test(v)) l.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), p, l, scrolls || v instanceof ScrollView);
    }

    /** Waits until a matching view shows under the root and gives the last one. */
    static View find(Supplier<View> root, Predicate<View> p) {
        // A one-element array lets the lambda hand out the match, since captured locals must be
        // effectively final.
        View[] r = new View[1];
        waitFor(() -> {
            List<View> l = new ArrayList<>();
            walk(root.get(), p, l, false);
            // root is re-read on every poll, so a dialog that opens during the wait becomes the
            // new root.
            return (r[0] = l.isEmpty() ? null : l.get(l.size() - 1)) != null;
        });
        return r[0];
    }

    static View find(Activity a, Predicate<View> p) {
        return find(() -> front(a), p);
    }

    static Predicate<View> text(String t) {
        // Matches whole text only: extra spaces or a different case do not match.
        return v -> v instanceof TextView && ((TextView) v).getText().toString().equals(t);
    }

    /** Scrolls the view into sight, as a user does before tapping it. */
    static void tap(Activity a, int id) {
        View v = find(a, x -> x.getId() == id);
        // With immediate set to true, the enclosing scroll view jumps the view into sight before
        // the click.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        v.performClick();
    }

    static void enter(Activity a, int id, String s) {
        ((TextView) find(a, v -> v.getId() == id)).setText(s);
    }

    static void pick(Activity a, String t) {
        pick(find(a, text(t)), t);
    }

    /** Taps a shown text as a finger would: its list row, a touch listener or a click listener on the way up. */
    static void pick(View shown, String t) {
        // Climbs from the shown view toward the root and acts on the first level, itself included,
        // that takes a tap; the checks run in this order, so a list row wins over listeners at the
        // same level.
        for (View v = shown; v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> p = (AdapterView<?>) v.getParent();
                // The adapter view supplies the position, which is passed both as the position and
                // as the row id.
                int i = p.getPositionForView(v);
                p.performItemClick(v, i, i);
                return;
            }
            if (shadowOf(v).getOnTouchListener() != null) {
                // A down and then an up at (1,1) make a complete tap, for touch listeners that act
                // on release.
                for (int e : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 1, 1, 0));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        // Reaching the root with nothing tappable fails with the text that was sought.
        throw new AssertionError("nothing takes a tap on " + t);
    }

    /** The header's Refresh. */
    static void refresh(Activity a) {
        // Searches the whole window rather than front(), so the header button is found even while
        // a dialog or screen container is the front root.
        pick(find(() -> a.getWindow().getDecorView(), text("Refresh")), "Refresh");
    }

    // ---- jobs ----

    @Test
    public void aCustomerIsAddedWithItsDetailsSharedByQrAndDeleted() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        // Group 7 is seeded before the module opens, so the group picker lists it.
        upload("tblCustomerGroups", "{customergroupid:7,groupname:VIP}");
        Activity a = customers(email);
        find(a, text("VIP"));
        tap(a, R.id.bAdd);
        enter(a, R.id.tfNo, "C01");
        enter(a, R.id.tfName, "Ann Lee");
        enter(a, R.id.tfTelephone, "555-01");
        tap(a, R.id.vTaskSex);
        pick(a, str(R.string.zapos_female));
        tap(a, R.id.vTaskBirthday);
        // The birthday picker is a DialogFragment tagged "Date Picker" that appears only after the
        // tap is handled, hence the wait.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("Date Picker") != null);
        DatePickerDialog d = (DatePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        // DatePicker months are zero-based: month 4 here is the 5 in the held birthday 12/5/1990.
        d.updateDate(1990, 4, 12);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        tap(a, R.id.vTaskGroup);
        pick(a, "VIP");
        tap(a, R.id.vTaskAccounts);
        pick(a, "Sales");
        tap(a, R.id.bSave);
        waitFor(() -> held("Ann#20Lee") != null);
        JsonObject c = held("Ann#20Lee");
        // Expected: number C01, the telephone in its encoded form, sex 1 for the female choice,
        // the birthday at midnight, group 7 from the seeded VIP row and accountpayid 1 for the
        // Sales choice.
        assertEquals("C01 555#2D01 1 00:00 12/5/1990 7 1", c.get("customerno").getAsString() + " " + c.get("telephone").getAsString() + " "
                + c.get("sex") + " " + c.get("ibirthday").getAsString() + " " + c.get("groupid") + " " + c.get("accountpayid"));
        find(a, text("Ann Lee"));
        refresh(a);
        waitFor(() -> DataCustomers.getInstance().customers.size() == 1 && DataCustomers.getInstance().customers.get(0).companyid > 0); // reloaded from the server
        pick(a, "Ann Lee");
        ImageView qr = (ImageView) find(a, v -> v.getId() == R.id.photo);
        // The QR bitmap arrives after the detail view opens, so sharing waits until a real bitmap
        // is set.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);
        tap(a, R.id.bShareQR);
        assertEquals("image/png", shadowOf(a).getNextStartedActivity().getType());
        tap(a, R.id.bDel);
        // After confirmation the server marks the row with status DE instead of removing it, so
        // held still finds it.
        tap(a, R.id.mTapOk);
        waitFor(() -> held("Ann#20Lee").get("status").getAsString().equals("DE"));
    }

    @Test
    public void aGroupWithDiscountDepartmentAndParentGivesItsMembersTheDiscountOnAnOrder() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        upload("tblCustomerGroups", "{customergroupid:7,groupname:VIP}");
        upload("tblSales", "{saleid:3,salename:Promo10,mode:0,salevalue:10}");
        Activity a = customers(email);
        find(a, text("VIP"));
        tap(a, R.id.bAddGroup);
        enter(a, R.id.lbName, "Gold");
        tap(a, R.id.vTaskSaleOff);
        pick(a, "Promo10");
        tap(a, R.id.vTaskSharePart);
        pick(a, "Admin");
        tap(a, R.id.vTaskGroup);
        pick(a, "VIP");
        tap(a, R.id.bSave);
        pick(a, "Gold");
        tap(a, R.id.bAdd);
        enter(a, R.id.tfName, "Bob");
        tap(a, R.id.bSave);
        find(a, text("Bob"));
        // Takes the second group of the download, which the next line expects to be Gold, after
        // the seeded VIP.
        JsonObject g = JsonParser.parseString(server.call(email, "DOWNLOAD", Map.of("key", "cgroups", "call", "{}"))).getAsJsonObject().getAsJsonArray("groups").get(1).getAsJsonObject();
        // Sale 3 is Promo10, department 1 is the Admin pick, parent 7 is VIP, and a count of 1 is
        // the one customer just added to Gold.
        assertEquals("Gold 3 1 7 1", g.get("groupname").getAsString() + " " + g.get("saleid") + " " + g.get("partid") + " " + g.get("parentgroupid") + " " + g.get("count"));
        assertEquals(g.get("customergroupid"), held("Bob").get("groupid"));
        click(a, R.id.vTap1);
        tap(a, R.id.bSearchGuest);
        pick(a, "Bob");
        waitFor(() -> ((TextView) find(a, v -> v.getId() == R.id.lbSaleOFValue)).getText().toString().equals("Promo10"));
        // Order 1 is the company's first order; the server must hold the chosen customer and the
        // group's sale id 3 on it.
        JsonObject o = JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "1"))).getAsJsonObject();
        assertEquals(held("Bob").get("customerid") + " 3", o.get("customerid") + " " + o.get("saleid"));
    }

    @Test
    public void aCustomersOrdersAreListedOpenedAndShownInTheReport() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        upload("tblCustomers", "{customerid:9,customerno:K9,fullname:Cara}");
        // orderid -1 asks for a new order, so these uploads create orders 1, 2 and 3, which the
        // following calls refer to.
        upload("tblOrders", "{orderid:-1,ordername:A1,customerid:9}");
        upload("tblOrdersMenuItems", "{itemid:-1,orderid:1,menuname:Tea,price:40,quantity:2}");
        // Order A1 (2 Tea at 40, 80 in all) is closed with payment 0; A2 (Cake 15) stays open; B1
        // has no customer.
        server.call(email, "RES_CLOSEORDER", Map.of("orderid", "1", "paymentid", "0", "toaccountid", "-1"));
        upload("tblOrders", "{orderid:-1,ordername:A2,customerid:9}");
        upload("tblOrdersMenuItems", "{itemid:-1,orderid:2,menuname:Cake,price:15,quantity:1}");
        upload("tblOrders", "{orderid:-1,ordername:B1}");
        upload("tblOrdersMenuItems", "{itemid:-1,orderid:3,menuname:Tea,price:30,quantity:1}");
        server.call(email, "RES_CLOSEORDER", Map.of("orderid", "3", "paymentid", "0", "toaccountid", "-1"));
        Activity a = customers(email);
        pick(a, "Cara");
        refresh(a);
        find(a, text("A1"));
        List<String> rows = new ArrayList<>();
        // Rows are shown children of an AdapterView that hold an order-name label.
        for (View r : views(a, v -> v.getParent() instanceof AdapterView && v.findViewById(R.id.lbOrderName) != null))
            for (int id : new int[]{R.id.lbOrderName, R.id.lbTotals, R.id.lbOrderStatus}) rows.add(((TextView) r.findViewById(id)).getText().toString());
        // A2 comes first, open with 15, then A1 paid in cash with 80; B1 belongs to no customer
        // and is absent.
        assertEquals(List.of("A2", "15", str(R.string.zapos_opening), "A1", "80", str(R.string.zapos_cash_money)), rows);
        pick(a, "A1");
        find(a, text("Tea"));
        tap(a, R.id.bExit);
        tap(a, R.id.bOpenReport);
        assertEquals(str(R.string.zapos_customer) + ": Cara", ((TextView) find(a, v -> v.getId() == R.id.lbByCustomerName)).getText().toString());
        // Only the closed A1 is totalled here; after the switch, the open A2 is listed as well.
        waitFor(() -> ((TextView) find(a, v -> v.getId() == R.id.lbTotalValue)).getText().toString().equals("80"));
        tap(a, R.id.swSwitch);
        find(a, text("A2"));
        pick(a, "A1");
        find(a, text("Tea"));
    }

    @Test
    public void onlyASupportAccountLogsIntoTheClientCompanyItsCustomerNumberNames() throws Exception {
        String client = signUp(newEmail(), "secret1", 2);
        email = client;
        upload("tblCustomers", "{customerid:-1,fullname:Dan}");
        String id = JsonParser.parseString(server.call(client, "DOWNLOAD", Map.of("key", "parts", "call", "{}"))).getAsJsonObject()
                .getAsJsonArray("parts").get(0).getAsJsonObject().get("companyid").getAsString();
        // The second account's email starts with ZDT and holds the client as a customer whose
        // number is ZAPOS followed by the client's company id.
        email = signUp("ZDT" + newEmail(), "secret1", 2);
        upload("tblCustomers", "{customerid:-1,fullname:Client,customerno:ZAPOS" + id + "}");
        Activity a = customers(email);
        // Kept to show that the refused attempt leaves the session's company unchanged.
        int own = MyLogin.getInstance().company.companyid;
        pick(a, "Client");
        tap(a, R.id.bLoginSupport); // a "ZDT..." account that the stand-in does not name as a support account
        waitFor(() -> "not allowed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(own, MyLogin.getInstance().company.companyid);
        System.setProperty("pos.support", "staff@vendor.test, " + email); // the stand-in's support accounts
        tap(a, R.id.bLoginSupport);
        // Once the property names this account, the same tap switches the session to the client's
        // company, whose list shows Dan after a refresh.
        waitFor(() -> MyLogin.getInstance().company.companyid == Integer.parseInt(id));
        find(a, v -> v.getId() == R.id.bAddGroup);
        refresh(a);
        find(a, text("Dan"));
        // Asks the server for all four pairs: only this account with the client's real id gets
        // status 0; the client itself and company 999 are refused.
        for (String who : new String[]{client, email})
            for (String company : new String[]{id, "999"}) {
                String r = server.call(null, "RES_LOGIN_SUPPORT", Map.of("email", who, "companyid", company));
                assertEquals(who + company, who.equals(email) && company.equals(id), r.startsWith("{\"status\":0"));
            }
    }

    @Test
    public void deletingANewCustomerBeforeSavingOnlyClosesTheEditor() throws Exception {
        Activity a = customers(signUp(newEmail(), "secret1", 2));
        tap(a, R.id.bAdd);
        enter(a, R.id.tfName, "Eve");
        tap(a, R.id.bDel);
        // The editor closes back to the list screen, where bAddGroup shows again.
        find(a, v -> v.getId() == R.id.bAddGroup);
        // Idles the main looper two seconds, so a delayed save would have reached the server
        // before checking that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(held("Eve"));
        assertTrue(views(a, text("Eve")).isEmpty());
    }
}
