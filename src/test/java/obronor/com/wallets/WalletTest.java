/*
 * Drives the Wallet module the way a user would under Robolectric and checks both the screens and
 * the money the server stores. Each test starts from wallet(), which signs up a company, uploads a
 * second account, logs in and follows the module menu to the wallet screen. Server rows are seeded
 * with upload and read back with held and totals, all of which call the server as the email field,
 * so that field must be set before any of them runs. The screen helpers collect visible views from
 * the activity or its open dialog, wait for them with waitFor, and tap them as a finger would.
 * Checks on stored totals poll inside waitFor until the server shows the change.
 */
package obronor.com.wallets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Harness;
import obronor.com.restaurant.R;

/** Wallets and money, from the module menu of a fresh company. */
public class WalletTest extends Harness {
    /**
     * The account every server call in this class runs as; wallet(String) sets it, and the report
     * test sets it itself before seeding rows so they land on the new company.
     */
    String email;

    /** A new company (with a "Bank" account, id 2) logged in and moved to the Wallet module through the module menu. */
    Activity wallet() throws Exception {
        // The password must match the one wallet(String) logs in with.
        return wallet(signUp(newEmail(), "secret1", 2));
    }

    Activity wallet(String email) throws Exception {
        this.email = email;
        // Uploaded before log-in, so the module's first load lists Bank next to account 1, which
        // the tests pick as "Sales".
        upload("tblAccountsMoney", "{accountid:2,accountname:Bank,accounttype:0,currencyunitid:1}");
        Activity pos = logIn(email, "secret1");
        click(pos, R.id.iMenu);
        click(pos, R.id.mnuWallets);
        // next(pos) yields the activity the menu tap opened, which is the wallet screen.
        return next(pos);
    }

    void upload(String key, String row) throws Exception {
        // Seed rows are written with single quotes to avoid escaping; replace turns each one into
        // a double quote, so inotetime:'09:00 …' is sent as inotetime:"09:00 …".
        server.call(email, "RES_UPLOAD", Map.of("key", key, "data", row.replace('\'', '"')));
    }

    /** What the server holds: the action's reply as JSON. */
    JsonObject held(String action, String... parts) {
        Map<String, String> m = new HashMap<>();
        // Arguments are read as key, value pairs, so held("DOWNLOAD", "key", "wallets", "call",
        // "{}") sends {key=wallets, call={}}; an odd count throws on parts[i + 1].
        for (int i = 0; i < parts.length; i += 2) m.put(parts[i], parts[i + 1]);
        try {
            return JsonParser.parseString(server.call(email, action, m)).getAsJsonObject();
        } catch (Exception e) {
            // Checked exceptions are rewrapped so held can be called from waitFor lambdas and
            // other non-throwing code.
            throw new RuntimeException(e);
        }
    }

    /** The stored balance of an account. */
    double totals(int accountid) {
        // Downloads every wallet on each call, so polling it in waitFor always sees the latest
        // stored totals.
        for (JsonElement w : held("DOWNLOAD", "key", "wallets", "call", "{}").getAsJsonArray("wallets"))
            if (w.getAsJsonObject().get("accountid").getAsInt() == accountid) return w.getAsJsonObject().get("totals").getAsDouble();
        // A missing account fails the test rather than reading as a 0 balance, which some tests
        // expect.
        throw new AssertionError("no account " + accountid);
    }

    // ---- the screens as a user sees and taps them ----

    /** The shown views with this id (or, id 0, the shown texts equal to text), in the activity's open dialog if one shows. */
    static List<View> shown(Activity a, int id, String text) {
        View root = a.getWindow().getDecorView();
        // Each dialog's context is unwrapped through ContextWrappers until it reaches this
        // activity; a showing dialog of this activity replaces the window as root, and with
        // several, the last one listed wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c != a && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (c == a && d.isShowing()) root = d.getWindow().getDecorView();
        }
        List<View> l = new ArrayList<>();
        collect(root, id, text, l);
        return l;
    }

    static void collect(View v, int id, String text, List<View> l) {
        // A hidden view, or one with no visible area, is pruned together with its whole subtree,
        // so nothing under a GONE parent or off screen is matched.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        // With id 0 only an exact text match counts, so a null text then matches nothing because
        // equals(null) is false.
        if (id != 0 ? v.getId() == id : v instanceof TextView && ((TextView) v).getText().toString().equals(text)) l.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, text, l);
    }

    /** Waits until a view with this id (0: this text) shows, and returns the topmost. */
    static View find(Activity a, int id, String text) {
        View[] v = new View[1];
        waitFor(() -> {
            List<View> l = shown(a, id, text);
            // The last view in depth-first order is taken as topmost, since later children draw
            // over earlier ones.
            return (v[0] = l.isEmpty() ? null : l.get(l.size() - 1)) != null;
        });
        return v[0];
    }

    static View tap(Activity a, int id) {
        View v = find(a, id, null);
        v.performClick();
        return v;
    }

    static void enter(Activity a, int id, String text) {
        ((TextView) find(a, id, null)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) find(a, id, null)).getText().toString();
    }

    /** Taps the shown text as a finger would: its list row, or the nearest view that takes touches or clicks. */
    static void pick(Activity a, String text) {
        // Climbs from the matched text toward the root and stops at the first view that handles
        // the tap: a direct child of an AdapterView is clicked as a list item at its position,
        // else a touch listener gets a down and an up at (1, 1), else a click listener is fired.
        for (View v = find(a, 0, text); v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> p = (AdapterView<?>) v.getParent();
                int i = p.getPositionForView(v);
                p.performItemClick(v, i, p.getItemIdAtPosition(i));
                return;
            }
            if (shadowOf(v).getOnTouchListener() != null) {
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        // Reached only when the climb passes the root without any handler.
        throw new AssertionError("nothing takes a tap on " + text);
    }

    /** The view with this id in the row of the shown text. */
    static View beside(Activity a, String text, int id) {
        View[] v = new View[1];
        waitFor(() -> {
            // Searches the direct parent of each view showing the text, so the id must sit in the
            // same row container; the first hit wins.
            for (View t : shown(a, 0, text)) if ((v[0] = ((View) t.getParent()).findViewById(id)) != null) return true;
            return false;
        });
        return v[0];
    }

    /** Types an amount on the calculator that a touch on the amount field opens. */
    static void amount(Activity a, String digits) {
        View f = find(a, R.id.screenInput, null);
        // Only ACTION_UP is sent; the tests rely on it alone to open the calculator.
        f.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Each character is tapped by its key label, so "125" taps 1, 2, 5 and then OK.
        for (char c : digits.toCharArray()) pick(a, "" + c);
        pick(a, "OK");
    }

    /** Fills the shown note form and saves it: type tab, account, target (task or account), amount. */
    static void note(Activity a, int tab, String account, String target, String digits) {
        // The tab chooses the note type: the tests use vTab1 with no target, vTab3 with an account
        // as target, and vTab2 with a category.
        tap(a, tab);
        tap(a, R.id.vTaskAccounts);
        pick(a, account);
        if (target != null) {
            tap(a, R.id.vTask);
            pick(a, target);
        }
        amount(a, digits);
    }

    // ---- jobs ----

    @Test
    public void incomeExpenseAndTransferChangeTheAccountTotals() throws Exception {
        Activity w = wallet();
        note(w, R.id.vTab1, "Sales", null, "125");
        enter(w, R.id.tfNote, "tips");
        tap(w, R.id.bSave);
        // An income of 125 on Sales (account 1) raises its stored balance from 0 to 125.
        waitFor(() -> totals(1) == 125);
        note(w, R.id.vTab3, "Sales", "Bank", "25");
        tap(w, R.id.bSave);
        // A 25 transfer from Sales to Bank: Bank holds 25 and Sales drops to 125 - 25 = 100.
        waitFor(() -> totals(2) == 25);
        assertEquals(100, totals(1), 0);
        tap(w, R.id.vTap2);
        // The balance screen sums every account: 100 + 25 = 125.
        waitFor(() -> text(w, R.id.lbBalanceValue).startsWith("125"));
        find(w, 0, "100USD");
        find(w, 0, "25USD");
        // The timeline entry at index 1 is expected to be the income note, with its typed note
        // text, inorout 0 and total 125.
        JsonObject n = held("RES_DOWNLOAD", "key", "timelinemoney_b", "accountid", "-1", "taskid", "-1").getAsJsonArray("list").get(1).getAsJsonObject();
        assertEquals("tips 0 125", n.get("description").getAsString() + " " + n.get("inorout") + " " + n.get("totalmoney").getAsInt());
        tap(w, R.id.vTap1);
        note(w, R.id.vTab2, "Sales", "Other expenses", "30"); // the expense category a new company starts with
        tap(w, R.id.bSave);
        // The 30 expense leaves Sales at 100 - 30 = 70.
        waitFor(() -> totals(1) == 70);
    }

    @Test
    public void timelineListsTheNotesNewestFirstAndOpensOneToEdit() throws Exception {
        Activity w = wallet();
        // Two notes on Sales: an income of 100 and, on a later day, an expense of 30.
        upload("tblNoteMoneys", "{noteid:-1,accountid:1,inorout:0,totalmoney:100,inotetime:'09:00 01/03/2025',description:wage}");
        upload("tblNoteMoneys", "{noteid:-1,accountid:1,inorout:1,totalmoney:30,inotetime:'10:00 02/03/2025',description:rent}");
        tap(w, R.id.vTap2);
        pick(w, "Sales");
        List<String> seen = new ArrayList<>();
        waitFor(() -> shown(w, R.id.lbTotals, null).size() == 2);
        for (View v : shown(w, R.id.lbTotals, null)) seen.add(((TextView) v).getText().toString());
        // The later expense is listed before the earlier income.
        assertEquals(List.of("- 30", "+ 100"), seen);
        pick(w, "+ 100");
        // Opening a note shows its amount in the amount field.
        assertEquals("100", text(w, R.id.screenInput));
        tap(w, R.id.bEdit);
        amount(w, "120");
        tap(w, R.id.bApply);
        // Raising the income from 100 to 120 gives 120 - 30 = 90.
        waitFor(() -> totals(1) == 90);
        tap(w, R.id.bLeft);
        pick(w, "- 30");
        tap(w, R.id.bDel);
        tap(w, R.id.mTapOk);
        // With the 30 expense deleted, only the 120 income remains.
        waitFor(() -> totals(1) == 120);
    }

    @Test
    public void payingADebtMovesItToSalesAndMarksItPaid() throws Exception {
        Activity w = wallet();
        // A third account, Debts, of account type 2.
        upload("tblAccountsMoney", "{accountid:3,accountname:Debts,accounttype:2,currencyunitid:1}");
        upload("tblOrders", "{orderid:-1}");
        upload("tblOrdersMenuItems", "{itemid:-1,orderid:1,price:80,quantity:1}");
        // An order with one item priced 80 is closed onto Debts, which gives the "+ 80" note
        // picked below.
        held("RES_CLOSEORDER", "orderid", "1", "paymentid", "2", "toaccountid", "3");
        tap(w, R.id.vTap2);
        pick(w, "Debts");
        pick(w, "+ 80");
        tap(w, R.id.bPayment);
        tap(w, R.id.bApply);
        waitFor(() -> totals(1) == 80);
        // Paying the debt moves the 80 from Debts (now 0) to Sales (now 80).
        assertEquals(0, totals(3), 0);
        JsonArray l = held("RES_DOWNLOAD", "key", "timelinemoney_b", "accountid", "3", "taskid", "-1").getAsJsonArray("list");
        // The entry at index 1 of the Debts timeline is expected to carry status "NT" after the
        // payment.
        assertEquals("NT", l.get(1).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void anAccountIsAddedWithTypeAndCurrencyThenDeleted() throws Exception {
        Activity w = wallet();
        tap(w, R.id.vTap2);
        tap(w, R.id.bAdd);
        tap(w, R.id.bDel); // a new account's delete only closes its form, asking nothing
        tap(w, R.id.bAdd);
        tap(w, R.id.vTaskTypes);
        pick(w, str(R.string.zapos_cash_payment_account));
        enter(w, R.id.lbName, "Cash box");
        tap(w, R.id.vTaskCurrency);
        pick(w, "USD");
        tap(w, R.id.bSave);
        // Three edit buttons means Sales, Bank and the new account, which shows third at index 2.
        waitFor(() -> shown(w, R.id.btnEdit, null).size() == 3);
        assertEquals("Cash box", ((TextView) shown(w, R.id.lbName, null).get(2)).getText().toString());
        shown(w, R.id.btnEdit, null).get(2).performClick();
        JsonArray l = held("DOWNLOAD", "key", "wallets", "call", "{}").getAsJsonArray("wallets");
        JsonObject a = l.get(2).getAsJsonObject();
        // The server is expected to store the name as "Cash#20box", the picked type as 1 and USD
        // as currency unit 1.
        assertEquals("Cash#20box 1 1", a.get("accountname").getAsString() + " " + a.get("accounttype") + " " + a.get("currencyunitid"));
        tap(w, R.id.bDel);
        tap(w, R.id.mTapOk);
        // After the delete only the two starting accounts remain.
        waitFor(() -> held("DOWNLOAD", "key", "wallets", "call", "{}").getAsJsonArray("wallets").size() == 2);
    }

    @Test
    public void reportSumsTodaysNotesByCategoryAndOpensTheirTimeline() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        upload("tblGroupTasks", "{groupid:5,inorout:0,groupname:Catering}");
        upload("tblTasks", "{taskid:6,groupid:5,taskname:Parties}");
        // This note has no inotetime, while the next carries a past one; only this 200 is expected
        // in today's report.
        upload("tblNoteMoneys", "{noteid:-1,accountid:1,inorout:0,taskid:6,totalmoney:200}");
        upload("tblNoteMoneys", "{noteid:-1,accountid:1,inorout:0,taskid:6,totalmoney:50,inotetime:'09:00 01/03/2025'}");
        Activity w = wallet(email);
        tap(w, R.id.vTap3);
        // Today's money in is 200; the 50 from the earlier day is left out.
        waitFor(() -> text(w, R.id.lbMoneyInValue).equals("200"));
        assertEquals("200", ((TextView) beside(w, "Parties", R.id.lbValue)).getText().toString());
        tap(w, R.id.vGroupTaskIn);
        // The group view shows the Catering total with a "$" suffix.
        assertEquals("200 $", ((TextView) beside(w, "Catering", R.id.txtTotals)).getText().toString());
        pick(w, "Parties");
        find(w, 0, "+ 200");
        // The category's timeline is expected to list one note, the 200.
        assertEquals(1, shown(w, R.id.lbTotals, null).size());
    }

    @Test
    public void categoriesAreAddedOnTheirPage() throws Exception {
        Activity w = wallet();
        MyLogin.getInstance().company.versionname = "PRO"; // the free edition hides the page: a paid one, in test code only
        tap(w, R.id.vTap4);
        tap(w, R.id.vPageTask);
        tap(w, R.id.bAdd);
        enter(w, R.id.tfName, "Catering");
        tap(w, R.id.bApply);
        // The add button in the Catering row opens a task panel inside that group.
        beside(w, "Catering", R.id.bAdd).performClick();
        tap(w, R.id.bDel); // a new task's delete only closes its panel, asking nothing
        waitFor(() -> shown(w, R.id.tfName, null).isEmpty());
        beside(w, "Catering", R.id.bAdd).performClick();
        enter(w, R.id.tfName, "Parties");
        tap(w, R.id.bApply);
        // The panel closes after Apply, which marks the save as done before the server is read.
        waitFor(() -> shown(w, R.id.tfName, null).isEmpty());
        find(w, 0, "Parties");
        JsonObject g = held("DOWNLOAD", "key", "gtasks", "call", "{}").getAsJsonArray("gtasks").get(2).getAsJsonObject(); // after the sign-up's two
        // The new group is income (inorout 0) and its first task is Parties.
        assertEquals("Catering 0 Parties", g.get("groupname").getAsString() + " " + g.get("inorout") + " "
                + g.getAsJsonArray("tasks").get(0).getAsJsonObject().get("taskname").getAsString());
    }

    @Test
    public void aNoteWithoutAmountIsNotSaved() throws Exception {
        Activity w = wallet();
        tap(w, R.id.vTaskAccounts);
        pick(w, "Sales");
        tap(w, R.id.bSave);
        // Saving with an account but no amount shows the invalid-account toast.
        assertEquals(str(R.string.zapos_this_account_is_invalid), ShadowToast.getTextOfLatestToast());
        // Two seconds of main-looper time pass, so a delayed save would have run before the total
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, totals(1), 0);
    }
}
