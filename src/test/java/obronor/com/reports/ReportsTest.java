/*
 * Seeds a restaurant through direct server calls: a floor, a table, a menu item and two orders of
 * 2 Soup, one of them closed. The tests then open the Overview module and its report tabs through
 * the app. shown(Class) waits until that class is the active BaseView and returns its view, and
 * shows() polls a text view until it holds the expected text. Most tests check a figure both on
 * screen and in the raw server answer. The branch tests share branches(), which opens the branch
 * list and then its link screen.
 */
package obronor.com.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obronor.com.view.BaseView;
import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.ReportItem;
import obronor.com.Harness;
import obronor.com.restaurant.R;
import obronor.com.view.systems.MyEventsManagerView;
import obronor.com.zapos.overview.MyAddLinkCompanyView;
import obronor.com.zapos.overview.MyOverView;
import obronor.com.zapos.overview.MyRegisterLinkCompanyView;
import obronor.com.zapos.overview.MySubSalesView;
import obronor.com.zapos.pos.MyOrderView;
import obronor.com.zapos.reports.MyReportOrdersView;
import obronor.com.zapos.reports.MyReportStatisticView;
import obronor.com.zapos.reports.ReportGroup;

/** Overview and reports, from the module menu, on orders each test closes first. */
public class ReportsTest extends Harness {
    /**
     * Set by overview() to the company's log-in, and used by call() for every server request.
     */
    String email;

    String call(String action, String... kv) throws Exception {
        Map<String, String> m = new HashMap<>();
        // kv is read as key, value pairs, so "key", "tblFloors" becomes one map entry; an odd
        // count makes kv[i + 1] throw.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return server.call(email, action, m);
    }

    /** A restaurant with a closed order (2 Soup at 5 paid in cash) and one still open, logged in and on the Overview module. */
    Activity overview() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        call("RES_UPLOAD", "key", "tblFloors", "data", "{\"floorid\":1,\"floorname\":\"Hall\"}");
        call("RES_UPLOAD", "key", "tblTables", "data", "{\"table_id\":11,\"tablename\":\"T1\",\"floorid\":1}");
        call("RES_UPLOAD", "key", "tblCategories", "data", "{\"categoriesid\":1,\"categoriesname\":\"Food\"}");
        call("RES_UPLOAD", "key", "tblMenuGroups", "data", "{\"menugroupid\":1,\"menugroupname\":\"Main\",\"categoriesid\":1}");
        call("RES_UPLOAD", "key", "tblMenuItems", "data", "{\"menuitemid\":101,\"menugroupid\":1,\"menuname\":\"Soup\",\"price\":5}");
        // Each pass opens a new order on table 11 and adds 2 Soup at 5 to order i, so the code
        // relies on the new orders getting ids 1 and 2 in turn.
        for (int i = 1; i <= 2; i++) {
            call("RES_DOWNLOAD", "key", "tblOrders_M", "orderid", "-1", "tableid", "11");
            call("RES_ADDMENUTOORDER2", "orderid", "" + i, "itemid", "-1", "menuitemid", "101", "menuname", "Soup", "price", "5", "quantity", "2");
        }
        // Only order 1 is closed, so the figures count one bill, 2 items and 10 in revenue, while
        // order 2 stays open for the event log test.
        call("RES_CLOSEORDER", "orderid", "1", "paymentid", "0");
        Activity pos = logIn(email, "secret1");
        click(pos, R.id.iMenu);
        click(pos, R.id.mnuOverview);
        return next(pos);
    }

    static View shown(Class<?> c) {
        waitFor(() -> c.isInstance(BaseView.actived));
        return BaseView.actived.mView;
    }

    /** Waits until the text shows under root, then taps the view that takes touches around it. */
    static void touch(View root, String text) {
        View[] v = new View[1];
        waitFor(() -> (v[0] = find(root, text)) != null);
        View c = v[0];
        while (!c.hasOnClickListeners() && ((View) c.getParent()).getId() != R.id.vTime) c = (View) c.getParent();
        long t = SystemClock.uptimeMillis();
        // A down event and then an up event 10 ms later, both at (1, 1), form one tap for views
        // that respond to touch events rather than click().
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static String cur() {
        return MyLogin.getInstance().company.getCurrencysymbol();
    }

    static void shows(View root, int id, String text) {
        TextView v = root.findViewById(id);
        waitFor(() -> text.equals(v.getText().toString()));
    }

    @Test
    public void overviewCountsClosedOrdersForTheChosenTime() throws Exception {
        overview();
        View over = shown(MyOverView.class);
        // These expect the closed order alone: one bill, 2 items and 2 × 5 = 10 in the company's
        // currency.
        shows(over, R.id.txtBills, "1");
        shows(over, R.id.txtTotalItems, "2");
        shows(over, R.id.txtRevenue, "10 " + cur());
        ListView chart = over.findViewById(R.id.lst_list);
        waitFor(() -> chart.getAdapter() != null && chart.getAdapter().getCount() == 1);
        ReportItem soup = (ReportItem) chart.getAdapter().getItem(0);
        // The chart has a single row, Soup, with a total of 10.0.
        assertEquals("Soup 10.0", soup.groupname + " " + soup.totals);
        over.findViewById(R.id.bTime).performClick();
        touch((View) over.getParent(), str(R.string.zapos_other));
        ShadowDialog.getLatestDialog().findViewById(R.id.date_time_set).performClick();
        // Confirming the date dialog replaces the caption, which until then shows the other-time
        // label; the chosen range still counts the one bill.
        waitFor(() -> !str(R.string.zapos_other).equals(((TextView) over.findViewById(R.id.txtCaptionTime)).getText().toString()));
        shows(over, R.id.txtBills, "1");
        over.findViewById(R.id.bTime).performClick();
        touch((View) over.getParent(), str(R.string.zapos_yesterday));
        // Nothing was closed yesterday, so the count and the earlier total both drop to zero.
        shows(over, R.id.txtBills, "0");
        shows(over, R.id.txtTotalsPrev, "0 " + cur());
        over.findViewById(R.id.tabTotalsOrders).performClick();
        View rep = shown(MyReportOrdersView.class);
        // The orders report opens with the period chosen on the Overview.
        shows(rep, R.id.lbTimeValue, str(R.string.zapos_yesterday));
        shows(rep, R.id.lbTotalValue, DBAsync.numberFormat(0));
        // The server's overview over a range wide enough to include now still reports the 10.
        assertTrue(call("RES_GETOVERVIEW", "fromdate", "01/01/2000 00:00:00", "todate", "12/31/2099 23:59:59").contains("\"totals\":\"10\""));
    }

    @Test
    public void salesReportListsTheClosedOrderByPaymentAndOpensIt() throws Exception {
        Activity a = overview();
        click(a, R.id.vTap1);
        View rep = shown(MyReportOrdersView.class);
        shows(rep, R.id.lbTotalValue, DBAsync.numberFormat(10));
        ExpandableListView table = rep.findViewById(R.id.table);
        // The single payment group holds one child, the closed order.
        assertEquals(1, table.getExpandableListAdapter().getChildrenCount(0));
        rep.findViewById(R.id.vTab).performClick();
        touch(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(R.string.zapos_payment_reports));
        ListView per = rep.findViewById(R.id.tablePer);
        waitFor(() -> per.getAdapter() != null && per.getAdapter().getCount() == 1);
        ReportGroup cash = (ReportGroup) per.getAdapter().getItem(0);
        // Grouped by payment, the cash order gives one group with a total of 10.0 and a count of
        // 1.
        assertEquals("10.0 1", cash.totals + " " + cash.count);
        assertTrue(find(per.getAdapter().getView(0, null, per), "Cash") != null);
        // Position 1 is the first row below the group header; clicking it opens that order, which
        // should be order 1.
        table.performItemClick(null, 1, 0);
        View order = shown(MyOrderView.class);
        assertEquals(1, ((MyOrderView) BaseView.actived).getOrder().orderid);
        assertTrue(order.isShown());
    }

    @Test
    public void statisticsSumTheMenuItemsSold() throws Exception {
        Activity a = overview();
        click(a, R.id.vTap2);
        View st = shown(MyReportStatisticView.class);
        shows(st, R.id.lbTotalValue, DBAsync.numberFormat(10));
        // The statistic row for item 101 sums 2 at 5.0; the check expects sumsale to be 0.0.
        assertTrue(call("RES_DOWNLOAD", "key", "report_statistic", "from", "01/01/2000 00:00:00", "to", "12/31/2099 23:59:59")
                .contains("{\"menuid\":101,\"price\":5.0,\"quantity\":2.0,\"sumsale\":0.0}"));
    }

    @Test
    public void eventLogShowsWhatHappenedAndFindsIt() throws Exception {
        Activity a = overview();
        click(a, R.id.vTap3);
        View ev = shown(MyEventsManagerView.class);
        ListView list = ev.findViewById(R.id.lst_list);
        // The log starts with two entries, and its first row shows the user's address.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(find(list.getAdapter().getView(0, null, list), email) != null);
        call("RES_UNDOORDER", "orderid", "1");
        call("RES_CANCELORDER", "orderid", "2");
        // Switching to another tab and back makes the event log load again, so the two new events
        // appear.
        click(a, R.id.vTap2);
        shown(MyReportStatisticView.class);
        click(a, R.id.vTap3);
        // The undo and the cancel add two entries, making four, and the cancel of order 2 shows
        // first.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertTrue(find(list.getAdapter().getView(0, null, list), "Order cancelled 2") != null);
        ((TextView) ev.findViewById(R.id.tfTextSearch)).setText("closed");
        long t = SystemClock.uptimeMillis();
        // Only an up event is sent to the find button, and the test relies on that alone to start
        // the search.
        ev.findViewById(R.id.btnFind).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Searching "closed" leaves the one close entry for order 1.
        assertTrue(find(list.getAdapter().getView(0, null, list), "Order closed 1") != null);
    }

    /** The Overview's branch list (the company itself only), with the link screen opened on it. */
    View branches() throws Exception {
        overview();
        View over = shown(MyOverView.class);
        shows(over, R.id.txtBills, "1");
        over.findViewById(R.id.bSubs).performClick();
        View subs = shown(MySubSalesView.class);
        ListView rows = subs.findViewById(R.id.table);
        // Before linking, the list holds one row, the company itself.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        subs.findViewById(R.id.bAdd).performClick();
        return subs;
    }

    @Test
    public void branchLinksOnlyWithItsPasswordAndOpens() throws Exception {
        // The branch signs up first, so it exists when the owner tries to link to it; branches()
        // then signs up the owner, whose address goes into email.
        String branch = signUp(newEmail(), "secret2", 2);
        View subs = branches();
        ListView rows = subs.findViewById(R.id.table);
        View add = shown(MyAddLinkCompanyView.class);
        ((TextView) add.findViewById(R.id.tfUsername)).setText(branch);
        ((TextView) add.findViewById(R.id.tfPassword)).setText("wrong");
        add.findViewById(R.id.bLogin).performClick();
        // String.valueOf lets the check wait safely while no toast has been shown yet.
        waitFor(() -> "wrong e-mail or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ((TextView) add.findViewById(R.id.tfPassword)).setText("secret2");
        add.findViewById(R.id.bLogin).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // The sum over all companies stays 10, because the linked branch has no sales.
        shows(subs, R.id.lbSumInAll, DBAsync.numberFormat(10) + " " + cur());
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.bOpen).performClick();
        // Opening the branch row logs the device in as the branch.
        waitFor(() -> branch.equals(MyLogin.getInstance().user.email));
        // This call still uses the owner's address, and the owner's general report now includes
        // the linked branch.
        assertTrue(call("RES_DOWNLOAD", "key", "reports_genaral", "from", "01/01/2000 00:00:00", "to", "12/31/2099 23:59:59").contains(branch));
    }

    @Test
    public void branchRegisteredFromTheLinkScreenIsLinkedThenUnlinked() throws Exception {
        View subs = branches();
        ListView rows = subs.findViewById(R.id.table);
        shown(MyAddLinkCompanyView.class).findViewById(R.id.bGoRegister).performClick();
        View reg = shown(MyRegisterLinkCompanyView.class);
        String branch = newEmail();
        String[] form = {"North", "1 Road", "0123456789", branch, "secret3"};
        int[] ids = {R.id.tfCompanyName, R.id.tfAddress, R.id.tfTelephone, R.id.tfEmail, R.id.tfPassword};
        // form and ids are paired by index, so the two arrays must keep the same length and order.
        for (int i = 0; i < ids.length; i++) ((TextView) reg.findViewById(ids[i])).setText(form[i]);
        reg.findViewById(R.id.bRegister).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertTrue(find(rows.getAdapter().getView(1, null, rows), "North") != null);
        // A direct log-in with the new branch's credentials returns status 0, which shows the
        // account was created.
        assertTrue(server.call(null, "RES_LOGINZAPOS", Map.of("email", branch, "password", "secret3")).startsWith("{\"status\":0"));
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.bUnlink).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapOk).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // After unlinking, the owner's general report no longer includes the branch.
        assertTrue(!call("RES_DOWNLOAD", "key", "reports_genaral", "from", "01/01/2000 00:00:00", "to", "12/31/2099 23:59:59").contains(branch));
    }
}
