/*
 * Runs the landscape tablet POS under the xlarge-land qualifier, where logging in opens
 * ZaPOSIpadActivity with its panes side by side. Each test seeds a company on the server and logs
 * in. pane() waits for a view by id anywhere in the window, and the test drives the panes with
 * taps, raw touches and tapRow. The tests check both the screen and the order or menu as the
 * server holds it. Before every test, freshLists() passes the order, menu, sale and customer list
 * classes to forget().
 */
package obronor.com.tablet;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.DBAsync.DataSales;
import obronor.com.DBAsync.MyMenus;
import obronor.com.DBAsync.MyOrders;
import obronor.com.Harness;
import obronor.com.restaurant.R;
import obronor.com.landscape.MyIpadReportsView;
import obronor.com.view.BaseView;
import obronor.com.zapos.pos.MyOrderPaymentView;
import obronor.com.zaposvn.ZaPOSIpadActivity;

/** On a landscape tablet: the POS side by side, the tablet reports and products. */
@Config(qualifiers = "xlarge-land")
public class TabletTest extends Harness {
    String email;
    Activity a;

    @Before
    public void freshLists() throws Exception {
        forget(MyOrders.class, MyMenus.class, DataSales.class, DataCustomers.class);
    }

    void up(String key, String json) throws Exception {
        up(email, key, json);
    }

    /** A restaurant with table T1 and Soup (5), logged in on the tablet. */
    void shop() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        up("tblFloors", "{\"floorid\":1,\"floorname\":\"Hall\"}");
        up("tblTables", "{\"table_id\":11,\"tablename\":\"T1\",\"floorid\":1}");
        up("tblCategories", "{\"categoriesid\":1,\"categoriesname\":\"Food\"}");
        up("tblMenuGroups", "{\"menugroupid\":1,\"menugroupname\":\"Main\",\"categoriesid\":1}");
        up("tblMenuItems", "{\"menuitemid\":101,\"menugroupid\":1,\"menuitemno\":\"1001\",\"menuname\":\"Soup\",\"price\":5}");
        a = logIn(email, "secret1");
        // Fails early if the qualifier did not lead the log-in to the tablet activity.
        assertTrue(a instanceof ZaPOSIpadActivity);
    }

    View root() {
        return a.getWindow().getDecorView();
    }

    View pane(int id) {
        View[] v = new View[1];
        waitFor(() -> (v[0] = shown(root(), id)) != null);
        return v[0];
    }

    void tap(View in, int id) {
        // Asserts that the view is shown before clicking, so a missing view fails here with a
        // clear cause.
        View v = shown(in, id);
        assertNotNull(v);
        v.performClick();
    }

    String order(long id) {
        try {
            // Returns the server's record of the order as text. Checked exceptions are wrapped so
            // that waitFor lambdas can call it.
            return server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "" + id));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- the POS side by side ----

    @Test
    public void tableMenuAndOrderSideBySideTakeAndPayAnOrder() throws Exception {
        shop();
        View left = pane(R.id.vLeft), menu = pane(R.id.vMenu), right = pane(R.id.vRight);
        waitFor(() -> findShown(left, "T1") != null);
        View t = findShown(left, "T1");
        while (t.findViewById(R.id.vMenu) == null) t = (View) t.getParent();
        long s = SystemClock.uptimeMillis();
        // A down and an up 10 ms apart at (1, 1) make a single tap inside the tile. After it,
        // btnTapApply appears in the left pane.
        t.dispatchTouchEvent(MotionEvent.obtain(s, s, MotionEvent.ACTION_DOWN, 1, 1, 0));
        t.dispatchTouchEvent(MotionEvent.obtain(s, s + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> shown(left, R.id.btnTapApply) != null);
        tap(left, R.id.btnTapApply);
        // The order opened once its number, in the right pane, ends with the table name T1.
        waitFor(() -> shown(right, R.id.lbOrderNo) != null && ((TextView) shown(right, R.id.lbOrderNo)).getText().toString().endsWith("T1"));
        tapRow(menu, "Soup");
        waitFor(() -> findShown(right, "Soup") != null);
        tap(right, R.id.bApply);
        // After Soup at 5 is applied, the total reads 5 and the left pane shows "1=5".
        waitFor(() -> "5".equals(((TextView) shown(right, R.id.lbTotals)).getText().toString()) && findShown(left, "1=5") != null);
        assertTrue(order(1), order(1).contains("\"menuname\":\"Soup\""));
        tap(right, R.id.bPayment);
        waitFor(() -> BaseView.actived instanceof MyOrderPaymentView);
        shown(BaseView.actived.mView, R.id.bPayment).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapOk).performClick();
        // Payment closes the order with status OF on the server, and then the "1=5" text leaves
        // the table pane.
        waitFor(() -> order(1).contains("\"orderstatus\":\"OF\""));
        waitFor(() -> findShown(left, "1=5") == null);
    }

    // ---- reports and products ----

    @Test
    public void reportsListTheClosedOrderAndOpenItBeside() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        up("tblMenuItems", "{\"menuitemid\":101,\"menugroupid\":1,\"menuname\":\"Soup\",\"price\":5}");
        // Worked numbers: an order with table id -1, 2 Soup at 5, closed with payment 0, so the
        // report total reads 2 × 5 = 10.
        server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "-1", "tableid", "-1"));
        server.call(email, "RES_ADDMENUTOORDER2", Map.of("orderid", "1", "itemid", "-1", "menuitemid", "101", "menuname", "Soup", "price", "5", "quantity", "2"));
        server.call(email, "RES_CLOSEORDER", Map.of("orderid", "1", "paymentid", "0"));
        a = logIn(email, "secret1");
        pane(R.id.vLeft);
        pane(R.id.vTab2).performClick();
        View[] rep = {pane(R.id.lbTotalValue)};
        waitFor(() -> "10".equals(((TextView) rep[0]).getText().toString()));
        while (rep[0].findViewById(R.id.vContent) == null) rep[0] = (View) rep[0].getParent();
        tapRow(rep[0], "Walk-in customer");
        View content = rep[0].findViewById(R.id.vContent);
        waitFor(() -> findShown(content, "Soup") != null);
        // The detail shows quantity and price as "2 x 5".
        assertEquals("2 x 5", ((TextView) shown(content, R.id.lbQty)).getText().toString());
    }

    @Test
    public void productsTabEditsTheTappedProductBeside() throws Exception {
        shop();
        pane(R.id.vLeft);
        assertEquals("Test Shop", ((TextView) pane(R.id.lbCompanyName)).getText().toString());
        assertEquals(str(R.string.zapos_license), ((TextView) pane(R.id.lbLicenceValue)).getText().toString());
        pane(R.id.vTab3).performClick();
        // the product tree (the POS stays laid out under the tab)
        View tree = pane(R.id.bAddCatGroup);
        while (tree.findViewById(R.id.table) == null) tree = (View) tree.getParent();
        View list = tree.findViewById(R.id.table);
        tapRow(list, "Soup");
        // the editors open beside the tree in one pane, the one for the tapped entry in front
        View pane = pane(R.id.tfName);
        while (pane.getId() != R.id.vContent) pane = (View) pane.getParent();
        ViewGroup editors = (ViewGroup) pane;
        View[] name = new View[1];
        // Waits until the front editor's name field shows Soup before renaming it.
        waitFor(() -> (name[0] = shown(editors.getChildAt(editors.getChildCount() - 1), R.id.tfName)) != null
                && "Soup".equals(((TextView) name[0]).getText().toString()));
        ((TextView) name[0]).setText("Chowder");
        tap(editors.getChildAt(editors.getChildCount() - 1), R.id.bSave);
        waitFor(() -> {
            try {
                // Asks for the menus changed since 2000 and waits until the saved name Chowder is
                // among them.
                return server.call(email, "RES_DOWNLOAD", Map.of("key", "menus", "fromtime", "00:00 01/01/2000")).contains("\"menuname\":\"Chowder\"");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        waitFor(() -> findShown(list, "Chowder") != null);
    }

    @Test
    public void aCashierWithoutReportsSeesTheTabLocked() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        String cashier = newEmail();
        // Uploads a role 2 worker directly, with no screen involved, and logs in as that worker.
        up("tblWorkers", "{\"workerid\":2,\"partid\":1,\"workername\":\"Cash\",\"email\":\"" + cashier + "\",\"password\":\"pw2222\",\"role\":2}");
        a = logIn(cashier, "pw2222");
        pane(R.id.vLeft);
        View tab = pane(R.id.vTab2);
        // The reports tab is disabled, and its second child is shown over it.
        assertFalse(tab.isEnabled());
        assertTrue(((ViewGroup) tab).getChildAt(1).isShown());
        long s = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(s, s, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(s, s + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // Five waits let app time pass, so a report would have appeared if the touch had gone
        // through.
        for (int i = 0; i < 5; i++) waitFor(() -> true);
        assertNull(shown(root(), R.id.lbTotalValue));
        assertFalse(pane(R.id.vTab3).isEnabled());
    }
}
