package obronor.com.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import obronor.com.view.BaseView;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Harness;
import obronor.com.restaurant.R;
import obronor.com.zapos.overview.MyOverView;
import obronor.com.zapos.reports.ReportItem;

/** Overview and reports (jobs 54-58), from the module menu, on orders each test closes first. */
public class ReportsTest extends Harness {
    String email;

    String call(String action, String... kv) throws Exception {
        Map<String, String> m = new HashMap<>();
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
        for (int i = 1; i <= 2; i++) {
            call("RES_DOWNLOAD", "key", "tblOrders_M", "orderid", "-1", "tableid", "11");
            call("RES_ADDMENUTOORDER2", "orderid", "" + i, "itemid", "-1", "menuitemid", "101", "menuname", "Soup", "price", "5", "quantity", "2");
        }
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

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Waits until the text shows under root, then taps the view that takes touches around it. */
    static void touch(View root, String text) {
        View[] v = new View[1];
        waitFor(() -> (v[0] = find(root, text)) != null);
        View c = v[0];
        while (!c.hasOnClickListeners() && !(c.getParent() instanceof android.widget.LinearLayout && ((View) c.getParent()).getId() == R.id.vTime)) c = (View) c.getParent();
        long t = SystemClock.uptimeMillis();
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        c.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static String cur() {
        return MyLogin.getInstance().company.getCurrencysymbol();
    }

    static void shows(View root, int id, String text) {
        TextView v = root.findViewById(id);
        try {
            waitFor(() -> text.equals(v.getText().toString()));
        } catch (AssertionError e) {
            throw new AssertionError("shows " + v.getText());
        }
    }

    @Test
    public void overviewCountsClosedOrdersForTheChosenTime() throws Exception {
        overview();
        View over = shown(MyOverView.class);
        shows(over, R.id.txtBills, "1");
        shows(over, R.id.txtTotalItems, "2");
        shows(over, R.id.txtRevenue, "10 " + cur());
        ListView chart = over.findViewById(R.id.lst_list);
        waitFor(() -> chart.getAdapter() != null && chart.getAdapter().getCount() == 1);
        ReportItem soup = (ReportItem) chart.getAdapter().getItem(0);
        assertEquals("Soup 10.0", soup.groupname + " " + soup.totals);
        over.findViewById(R.id.bTime).performClick();
        touch((View) over.getParent(), str(R.string.zapos_yesterday));
        shows(over, R.id.txtBills, "0");
        shows(over, R.id.txtTotalsPrev, "0 " + cur());
        over.findViewById(R.id.bTime).performClick();
        touch((View) over.getParent(), str(R.string.zapos_other));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.date_time_set).performClick();
        shows(over, R.id.txtBills, "1");
        assertEquals(str(R.string.zapos_other), ((TextView) over.findViewById(R.id.txtCaptionTime)).getText().toString());
        assertTrue(call("RES_GETOVERVIEW", "fromdate", "01/01/2000 00:00:00", "todate", "12/31/2099 23:59:59").contains("\"totals\":\"10\""));
    }
}
