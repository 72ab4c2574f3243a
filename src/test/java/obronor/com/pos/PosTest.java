package obronor.com.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.DBAsync.DataSales;
import obronor.com.DBAsync.MyMenus;
import obronor.com.DBAsync.MyOrders;
import obronor.com.Harness;
import obronor.com.restaurant.R;

/** The table map, floors and tables, taking and changing orders, from the POS of a fresh company. */
public class PosTest extends Harness {
    String email;
    Activity pos;

    /**
     * Each test starts as a fresh app process does: the order, menu, sale and customer lists are singletons that
     * would otherwise keep an earlier test's company (and a sync chain whose looper is gone).
     */
    @Before
    public void freshLists() throws Exception {
        forget(MyOrders.class, MyMenus.class, DataSales.class, DataCustomers.class);
    }

    void up(String key, String json) throws Exception {
        up(email, key, json);
    }

    /** A company of this type with floors Hall (T1, T2) and Garden (T3) and menu items Soup (5) and Tea (2), logged in: the POS. */
    void shop(int typeid) throws Exception {
        shopOf(signUp(newEmail(), "secret1", typeid), typeid);
    }

    void shopOf(String email, int typeid) throws Exception {
        this.email = email;
        up("tblFloors", "{\"floorid\":1,\"floorname\":\"Hall\"}");
        up("tblFloors", "{\"floorid\":2,\"floorname\":\"Garden\"}");
        up("tblTables", "{\"table_id\":11,\"tablename\":\"T1\",\"floorid\":1}");
        up("tblTables", "{\"table_id\":12,\"tablename\":\"T2\",\"floorid\":1}");
        up("tblTables", "{\"table_id\":21,\"tablename\":\"T3\",\"floorid\":2}");
        up("tblCategories", "{\"categoriesid\":1,\"categoriesname\":\"Food\"}");
        up("tblMenuGroups", "{\"menugroupid\":1,\"menugroupname\":\"Main\",\"categoriesid\":1}");
        up("tblMenuItems", "{\"menuitemid\":101,\"menugroupid\":1,\"menuitemno\":\"1001\",\"menuname\":\"Soup\",\"price\":5}");
        up("tblMenuItems", "{\"menuitemid\":102,\"menugroupid\":1,\"menuitemno\":\"1002\",\"menuname\":\"Tea\",\"price\":2}");
        pos = logIn(email, "secret1");
        // the start is over when the screen shows and no download is waiting
        waitFor(() -> (typeid < 3 ? find("T1") != null : shown(R.id.lbOrderNo) != null) && MyLogin.getInstance().list.isEmpty());
    }

    /** The order as the server holds it. */
    JsonObject order(long id) {
        try {
            return JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "" + id))).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    View find(String text) {
        return findShown(pos.getWindow().getDecorView(), text);
    }

    View shown(int id) {
        return shown(pos.getWindow().getDecorView(), id);
    }

    void tap(int id) {
        View v = shown(id);
        assertNotNull(v);
        v.performClick();
    }

    void put(int id, String text) {
        ((TextView) shown(id)).setText(text);
    }

    static void clickText(View root, String text) {
        View v = findShown(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The latest dialog's content (popup menus, pickers, confirmations). */
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    /** Confirms the question the app asks. */
    static void ok() {
        dialog().findViewById(R.id.mTapOk).performClick();
    }

    /** Waits for the latest dialog to show this text and taps it (a list row or a button). */
    static void pick(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && findShown(dialog(), text) != null);
        View v = findShown(dialog(), text);
        while (!(v.getParent() instanceof AdapterView) && !v.hasOnClickListeners()) v = (View) v.getParent();
        if (v.hasOnClickListeners()) v.performClick();
        else tapRow(dialog(), text);
    }

    /** The order's menu (its id is also the tiles' menu button). */
    View menu() {
        return shown(pos.findViewById(R.id.vPopup), R.id.vMenu);
    }

    /** Presses a finger on the view and lifts it. */
    static void press(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The tile of a table on the map: one tap selects it, two open it. */
    void tapTable(String table, int taps) {
        View v = tileOf(table);
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        for (int i = 0; i < taps; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        if (taps == 1) waitFor(() -> tileOf(table).findViewById(R.id.lvBorderFocus).isShown());
    }

    /** The items line of a table's tile: "quantity=total". */
    String tile(String table) {
        return ((TextView) tileOf(table).findViewById(R.id.lbItems)).getText().toString();
    }

    View tileOf(String table) {
        View v = findShown(shown(R.id.vMapView), table);
        while (v.findViewById(R.id.vMenu) == null) v = (View) v.getParent();
        return v;
    }

    /** The order's total (guest headers show theirs under the same id). */
    String total() {
        return ((TextView) shown(shown(R.id.vOrderView), R.id.lbTotals)).getText().toString();
    }

    /** Picks a menu item from the order's menu and taps the quantity. */
    void addItem(String name, int qty) {
        waitFor(() -> menu() != null && findShown(menu(), name) != null);
        tapRow(menu(), name);
        press(shown(qty == 1 ? R.id.numIcon1 : qty == 2 ? R.id.numIcon2 : R.id.numIcon3));
    }

    /** Opens a free table with a double tap, adds these items and sends them; returns the server's order id. */
    long openAndSend(String table, Object... items) throws Exception {
        openTablesOrder(table);
        tap(R.id.vAddM);
        for (int i = 0; i < items.length; i += 2) addItem((String) items[i], (Integer) items[i + 1]);
        tap(R.id.bApply);
        waitFor(() -> shown(R.id.vQuestionView) == null && !"0".equals(total()));
        String no = text(R.id.lbOrderNo);
        return Long.parseLong(no.split(" ")[0]);
    }

    void type(String keys) {
        for (char c : keys.toCharArray())
            pos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (c - '0')));
        pos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The server's live lines of an order as "name quantity" in server order. */
    String lines(long id) throws Exception {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : order(id).getAsJsonArray("items")) {
            JsonObject i = e.getAsJsonObject();
            if (!i.get("barapply").getAsString().equals("DE"))
                b.append(b.length() > 0 ? ", " : "").append(i.get("menuname").getAsString()).append(' ').append(i.get("quantity").getAsDouble());
        }
        return b.toString();
    }

    /** The order's own list of lines (the menu's list shares its id). */
    View list() {
        return shown(R.id.table);
    }

    /** Taps a button (bEdit, bDel, bAddMenu, ...) in the list row or guest header that shows this text. */
    void inRow(String text, int id) {
        waitFor(() -> findShown(list(), text) != null);
        View v = findShown(list(), text);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        v.findViewById(id).performClick();
    }

    void openTablesOrder(String table) {
        tapTable(table, 2);
        waitFor(() -> shown(R.id.lbOrderNo) != null && text(R.id.lbOrderNo).endsWith(table));
    }

    /** Another device opens the table and orders n teas; returns the order id. */
    long otherDeviceOrders(int tableid, int n) throws Exception {
        long id = JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "-1", "tableid", "" + tableid)))
                .getAsJsonObject().get("orderid").getAsLong();
        server.call(email, "RES_ADDMENUTOORDER2", Map.of("orderid", "" + id, "itemid", "-1", "menuitemid", "102", "menuname", "Tea", "price", "2", "quantity", "" + n));
        return id;
    }

    void refresh() {
        clickText(pos.getWindow().getDecorView(), "Refresh");
    }

    /** The table ids of an order on the server. */
    String tables(long id) throws Exception {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : order(id).getAsJsonArray("tables")) b.append(b.length() > 0 ? "," : "").append(e.getAsJsonObject().get("table_id").getAsInt());
        return b.toString();
    }

    /** Long tap on a table's menu button, then an entry of the menu that opens. */
    void tableMenu(String table, String entry) {
        tileOf(table).findViewById(R.id.vMenu).performClick();
        pick(entry);
    }

    /** The name of the floor whose part of the map shows this table. */
    String floorOf(String table) {
        View v = find(table);
        if (v == null) return null;
        while (v.getParent() != shown(R.id.vMapView)) v = (View) v.getParent();
        return ((TextView) v.findViewById(R.id.lbName)).getText().toString();
    }

    /** The server's live row of a floor or table with this name. */
    JsonObject row(String list, String field, String name) throws Exception {
        for (JsonElement e : JsonParser.parseString(server.call(email, "DOWNLOAD", Map.of("key", "floors", "call", "{}"))).getAsJsonObject().getAsJsonArray("floors")) {
            JsonObject f = e.getAsJsonObject();
            if (list.equals("floors") && f.get(field).getAsString().equals(name)) return f;
            if (list.equals("tables")) for (JsonElement t : f.getAsJsonArray("tables"))
                if (t.getAsJsonObject().get(field).getAsString().equals(name)) return t.getAsJsonObject();
        }
        return null;
    }

    String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    /** The list of the order chooser (its id is also the order's list). */
    View bookings() {
        return shown(shown(R.id.vLeft), R.id.table);
    }

    // ---- the table map ----

    @Test
    public void tableMapFiltersByFloorAndRefreshes() throws Exception {
        shop(2);
        assertNotNull(find("T1"));
        assertNotNull(find("T3"));
        tap(R.id.vFilterByFloor);
        pick("Garden");
        assertNull(find("T1"));
        assertEquals("Garden", text(R.id.lbByFloorName));
        // another device opens T3 and orders two teas; Refresh brings them to the map
        otherDeviceOrders(21, 2);
        refresh();
        waitFor(() -> tile("T3").equals("2=4"));
    }

    // ---- opening a table, adding items, sending them ----

    @Test
    public void doubleTapOpensTableAndSendsItems() throws Exception {
        shop(2);
        long id = openAndSend("T1", "Soup", 2, "Tea", 1);
        JsonObject o = order(id);
        assertEquals(11, o.getAsJsonArray("tables").get(0).getAsJsonObject().get("table_id").getAsInt());
        assertEquals(12, o.get("totalpay").getAsDouble(), 0);
        assertEquals(2, o.getAsJsonArray("items").size());
        assertEquals("12", total());
    }

    @Test
    public void newOrderWithoutTableIsCreatedWhenSent() throws Exception {
        shop(2);
        tap(R.id.bAddNewOrder);
        tap(R.id.vAddM);
        addItem("Tea", 2);
        tap(R.id.bApply);
        waitFor(() -> "4".equals(total()));
        assertEquals("Tea 2.0", lines(1));
        assertEquals(0, order(1).getAsJsonArray("tables").size());
    }

    // ---- a retail order and items added by barcode ----

    @Test
    public void retailOrderIsCreatedOnFirstScannedItem() throws Exception {
        shop(3);
        waitFor(() -> MyMenus.getInstance().getMenuByNo("1001") != null);
        type("1001");
        waitFor(() -> "5".equals(total()));
        // the app numbers a new order itself after the highest id it has seen
        JsonArray open = JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "orders"))).getAsJsonObject().getAsJsonArray("orders");
        assertEquals(1, open.size());
        assertEquals("Soup 1.0", lines(open.get(0).getAsJsonObject().get("orderid").getAsLong()));
    }

    @Test
    public void retailOrderTakesTheSaleThatRunsOnThisWeekday() throws Exception {
        email = signUp(newEmail(), "secret1", 3);
        String[] days = {"cn", "t2", "t3", "t4", "t5", "t6", "t7"};
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        StringBuilder sale = new StringBuilder("{\"saleid\":41,\"salename\":\"Today\",\"mode\":0,\"salevalue\":10,"
                + "\"timefrom\":\"00:00 01/01/2000\",\"timeto\":\"23:59 31/12/2099\"");
        for (int i = 0; i < 7; i++) sale.append(",\"").append(days[i]).append("\":").append(i == today - 1 ? 1 : 0);
        up("tblSales", sale + "}");
        shopOf(email, 3);
        // a lookup loads the sales, as the sale pickers do
        DataSales.getInstance().get(41);
        waitFor(() -> DataSales.getInstance().sales.size() == 1 && MyMenus.getInstance().getMenuByNo("1001") != null);
        type("1001");
        // Soup (5) less the 10% of today's sale
        waitFor(() -> "4.50".equals(total()) && MyLogin.getInstance().list.isEmpty());
        JsonObject o = JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "orders"))).getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(41, order(o.get("orderid").getAsLong()).get("saleid").getAsInt());
        // the window is read on the 24-hour clock: 08:00-17:00 holds 15:00
        CSales s = DataSales.getInstance().sales.get(0);
        s.timefrom = "08:00 01/01/2000";
        s.timeto = "17:00 31/12/2099";
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 15);
        assertTrue(s.checkTime(at.getTime()));
    }

    @Test
    public void barcodesAddItemsByNumberAndWeight() throws Exception {
        shop(2);
        tapTable("T1", 2);
        waitFor(() -> shown(R.id.lbOrderNo) != null && MyMenus.getInstance().getMenuByNo("1001") != null);
        type("1002");
        waitFor(() -> "2".equals(total()));
        type("1002");
        waitFor(() -> "4".equals(total()));
        type("1001012508");
        waitFor(() -> "10.25".equals(total()));
        shadowOf(pos).callOnActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("barcode", "1002"));
        waitFor(() -> "12.25".equals(total()));
        assertEquals("Tea 3.0, Soup 1.25", lines(1));
    }

    // ---- adding items ----

    @Test
    public void freeTextLineIsSentWithItsNameAndPrice() throws Exception {
        shop(2);
        long id = openAndSend("T1", "Soup", 1);
        tap(R.id.bMenu);
        pick(str(R.string.zapos_add_new_item_));
        put(R.id.tfName, "Cake");
        put(R.id.tfPrice, "3");
        tap(R.id.bApply);
        waitFor(() -> shown(R.id.tfName) == null);
        tap(R.id.bApply);
        waitFor(() -> "8".equals(total()));
        assertEquals("Soup 1.0, Cake 1.0", lines(id));
    }

    // ---- discarding unsent lines ----

    @Test
    public void unsentLinesAreDiscardedAndQrMenuLinesRejected() throws Exception {
        shop(2);
        // a guest orders a tea at T1 through the QR menu; it waits for the staff's confirmation (SA)
        server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "-1", "tableid", "11"));
        server.call(email, "RES_ADDMENUTOORDER2", Map.of("orderid", "1", "itemid", "-1", "menuitemid", "102", "menuname", "Tea", "price", "2", "quantity", "1", "barapply", "SA"));
        refresh();
        waitFor(() -> !tile("T1").isEmpty());
        openTablesOrder("T1");
        waitFor(() -> findShown(list(), "Tea") != null && shown(R.id.vQuestionView) != null);
        tap(R.id.vAddM);
        addItem("Soup", 1);
        waitFor(() -> findShown(list(), "Soup") != null);
        tap(R.id.bClearAll);
        waitFor(() -> findShown(list(), "Soup") == null && findShown(list(), "Tea") == null);
        assertEquals("", lines(1));
    }

    @Test
    public void discardingANewLineKeepsTheSentLineOfTheSameItem() throws Exception {
        shop(2);
        openAndSend("T1", "Soup", 3);
        tap(R.id.vAddM);
        addItem("Soup", 1);
        waitFor(() -> findShown(list(), "1 x 5") != null);
        tap(R.id.bClearAll);
        waitFor(() -> findShown(list(), "1 x 5") == null);
        assertNotNull(findShown(list(), "3 x 5"));
    }

    // ---- changing, deleting or moving a line ----

    @Test
    public void sentLineIsChangedAndDeleted() throws Exception {
        shop(2);
        long id = openAndSend("T1", "Soup", 2, "Tea", 1);
        inRow("Soup", R.id.bEdit);
        tap(R.id.bAdd);
        tap(R.id.bApply);
        waitFor(() -> "17".equals(total()));
        inRow("Tea", R.id.bDel);
        ok();
        waitFor(() -> "15".equals(total()));
        assertEquals("Soup 3.0", lines(id));
        assertEquals(15, order(id).get("totalpay").getAsDouble(), 0);
    }

    @Test
    public void raisingTwoLinesSentToTheKitchenAddsALineForEach() throws Exception {
        shop(2);
        server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "-1", "tableid", "11"));
        server.call(email, "RES_ADDMENUTOORDER2", Map.of("orderid", "1", "itemid", "-1", "menuitemid", "101", "menuname", "Soup", "price", "5", "quantity", "2", "barapply", "ON"));
        server.call(email, "RES_ADDMENUTOORDER2", Map.of("orderid", "1", "itemid", "-1", "menuitemid", "102", "menuname", "Tea", "price", "2", "quantity", "1", "barapply", "ON"));
        refresh();
        waitFor(() -> !tile("T1").isEmpty());
        openTablesOrder("T1");
        // each raise goes out as a new unsaved line beside the sent one: Soup 2+1, Tea 1+1
        for (String item : new String[] {"Soup", "Tea"}) {
            inRow(item, R.id.bEdit);
            tap(R.id.bAdd);
            // the editor's own apply: once a line waits, the order's send bar shows one too
            View editor = shown(R.id.tfQty);
            while (editor.findViewById(R.id.bApply) == null) editor = (View) editor.getParent();
            editor.findViewById(R.id.bApply).performClick();
        }
        // both new lines wait in the send bar and go out with it
        shown(shown(R.id.vQuestionView), R.id.bApply).performClick();
        waitFor(() -> "19".equals(total()));
        assertEquals("Soup 2.0, Tea 1.0, Tea 1.0, Soup 1.0", lines(1));
    }

    @Test
    public void quantityCannotGoBelowOne() throws Exception {
        shop(2);
        long id = openAndSend("T1", "Tea", 1);
        inRow("Tea", R.id.bEdit);
        tap(R.id.bDec);
        assertEquals("1.0", text(R.id.tfQty));
        tap(R.id.bApply);
        waitFor(() -> shown(R.id.tfQty) == null);
        assertEquals("Tea 1.0", lines(id));
    }

    // ---- moving lines and splitting the bill: the whole table service ----

    @Test
    public void lineMovesToAnotherOrderAndGuestSplitsTheBill() throws Exception {
        shop(2);
        long other = openAndSend("T2", "Tea", 1);
        tap(R.id.bExit);
        long id = openAndSend("T1", "Soup", 2, "Tea", 1);
        inRow("Tea", R.id.bEdit);
        tap(R.id.bShare);
        tap(R.id.vMoveTo);
        pick(other + " (T2)");
        tap(R.id.bApply);
        waitFor(() -> "10".equals(total()));
        tap(R.id.bShareBill);
        inRow(id + " - T1", R.id.bAddGuest);
        inRow("Guest 2", R.id.bAddMenu);
        addItem("Tea", 2);
        tap(R.id.bApply);
        waitFor(() -> "14".equals(total()));
        assertEquals("Soup 2.0, Tea 2.0", lines(id));
        assertEquals(14, order(id).get("totalpay").getAsDouble(), 0);
        assertEquals(4, order(other).get("totalpay").getAsDouble(), 0);
        JsonObject guest = order(id).getAsJsonArray("guests").get(0).getAsJsonObject();
        assertEquals("Guest 2", guest.get("guestname").getAsString());
        assertEquals("Tea", guest.getAsJsonArray("menuitems").get(0).getAsJsonObject().get("menuname").getAsString());
    }

    // ---- moving an order, merging tables, removing a table ----

    @Test
    public void orderMovesToAnotherTableMergesAndLosesATable() throws Exception {
        shop(2);
        long a = otherDeviceOrders(11, 1), b = otherDeviceOrders(12, 2);
        refresh();
        waitFor(() -> tile("T1").equals("1=2") && tile("T2").equals("2=4"));
        tableMenu("T1", str(R.string.zapos_move));
        tapTable("T3", 1);
        // an order sync lands while T3 is picked (another device opens an order), and the map is redrawn
        long c = otherDeviceOrders(-1, 1);
        refresh();
        waitFor(() -> MyOrders.getInstance().find(c) != null);
        tap(R.id.btnTapApply);
        waitFor(() -> tile("T3").equals("1=2") && tile("T1").isEmpty());
        assertEquals("21", tables(a));
        tableMenu("T3", str(R.string.zapos_merge));
        tapTable("T2", 1);
        tap(R.id.btnTapApply);
        waitFor(() -> tile("T3").equals("3=6") && tile("T2").equals("3=6"));
        assertEquals("ME", order(b).get("orderstatus").getAsString());
        assertEquals("Tea 1.0, Tea 2.0", lines(a));
        tableMenu("T2", str(R.string.zapos_remove_table) + " T2");
        waitFor(() -> tile("T2").isEmpty());
        assertEquals("21", tables(a));
    }

    // ---- cancelling and recovering an order ----

    @Test
    public void cancelledOrderIsRecoveredWithItsLinesAndTotal() throws Exception {
        shop(2);
        long id = openAndSend("T1", "Soup", 1);
        tap(R.id.bMenu);
        pick(str(R.string.zapos_cancel_order));
        ok();
        waitFor(() -> str(R.string.zapos_cancel).equals(text(R.id.lbOrderStatus)));
        assertEquals("DE", order(id).get("orderstatus").getAsString());
        tap(R.id.bMenu);
        pick(str(R.string.zapos_recovery_order));
        ok();
        waitFor(() -> str(R.string.zapos_opening).equals(text(R.id.lbOrderStatus)) && "5".equals(total()));
        assertEquals("ON", order(id).get("orderstatus").getAsString());
        assertEquals("Soup 1.0", lines(id));
        assertEquals(5, order(id).get("totalpay").getAsDouble(), 0);
        tap(R.id.bExit);
        refresh(); // the app's own copy still holds the lines its cancel marked: the server's copy replaces it
        waitFor(() -> tile("T1").equals("1=5"));
        openTablesOrder("T1");
        waitFor(() -> "5".equals(total()));
    }

    @Test
    public void tableMenuCancelsTheOrder() throws Exception {
        shop(2);
        long id = otherDeviceOrders(11, 1);
        refresh();
        waitFor(() -> tile("T1").equals("1=2"));
        tableMenu("T1", str(R.string.zapos_cancel_order));
        ok();
        waitFor(() -> tile("T1").isEmpty());
        assertEquals("DE", order(id).get("orderstatus").getAsString());
    }

    // ---- editing the floor plan ----

    @Test
    public void floorAndTableAreAddedInEditMode() throws Exception {
        shop(2);
        tap(R.id.bEdit);
        tap(R.id.bAddMap);
        put(R.id.tfName, "Terrace");
        tap(R.id.bSave);
        waitFor(() -> find("Terrace") != null && shown(R.id.tfName) == null);
        int floor = row("floors", "floorname", "Terrace").get("floorid").getAsInt();
        View terrace = find("Terrace");
        while (terrace.getParent() != shown(R.id.vMapView)) terrace = (View) terrace.getParent();
        terrace.findViewById(R.id.bEdit).performClick();
        tap(R.id.btnAdd);
        put(R.id.tfNo, "T9");
        tap(R.id.vPriceMode);
        pick(str(R.string.zapos_hourly__60_minutes));
        tap(R.id.bApply);
        waitFor(() -> find("T9") != null && shown(R.id.tfNo) == null);
        JsonObject t9 = row("tables", "tablename", "T9");
        assertEquals(floor, t9.get("floorid").getAsInt());
        assertEquals(1, t9.get("pricemode").getAsInt());
    }

    @Test
    public void tableMovesToAnotherFloorIsDeletedAndSharesItsQr() throws Exception {
        shop(2);
        tapTable("T2", 1);
        tap(R.id.vTapSetting);
        tap(R.id.vFloor);
        pick("Garden");
        tap(R.id.bApply);
        waitFor(() -> "Garden".equals(floorOf("T2")));
        assertEquals(2, row("tables", "tablename", "T2").get("floorid").getAsInt());
        tapTable("T3", 1);
        tap(R.id.vTapSetting);
        tap(R.id.bDel);
        ok();
        waitFor(() -> find("T3") == null);
        assertNull(row("tables", "tablename", "T3"));
        tapTable("T1", 1);
        tap(R.id.vTapSetting);
        // the server renders the table's QR picture when the app finds none, and the app shows it
        waitFor(() -> ((ImageView) shown(R.id.photo)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) shown(R.id.photo)).getDrawable()).getBitmap() != null);
        tap(R.id.bShareQR);
        Intent share = shadowOf(pos).getNextStartedActivity();
        assertEquals("image/png", share.getType());
    }

    // ---- splitting the bill by guests ----

    @Test
    public void lineMovesToAGuestAndAGuestIsRemoved() throws Exception {
        shop(2);
        long id = openAndSend("T1", "Soup", 2);
        tap(R.id.bShareBill);
        inRow(id + " - T1", R.id.bAddGuest);
        waitFor(() -> findShown(list(), "Guest 2") != null);
        inRow(id + " - T1", R.id.bAddGuest);
        inRow("Soup", R.id.bEdit);
        tap(R.id.bShare);
        tap(R.id.vMoveTo);
        pick("Guest 2");
        tap(R.id.bApply);
        inRow("Guest 3", R.id.bDelGuest);
        waitFor(() -> findShown(list(), "Guest 3") == null && findShown(list(), "10") != null);
        JsonArray guests = order(id).getAsJsonArray("guests");
        assertEquals(1, guests.size());
        JsonObject soup = guests.get(0).getAsJsonObject().getAsJsonArray("menuitems").get(0).getAsJsonObject();
        assertEquals("Soup", soup.get("menuname").getAsString());
        assertEquals(2, soup.get("quantity").getAsDouble(), 0);
    }

    // ---- the order's details ----

    @Test
    public void orderTakesCustomerDiscountTaxTimeAndNote() throws Exception {
        email = signUp(newEmail(), "secret1", 2);
        up("tblCustomers", "{\"customerid\":501,\"fullname\":\"Ann\",\"telephone\":\"0900\"}");
        up("tblSales", "{\"saleid\":31,\"salename\":\"Happy\",\"mode\":0,\"salevalue\":10}");
        up("tblSales", "{\"saleid\":32,\"salename\":\"VAT\",\"mode\":1,\"salevalue\":8}");
        shopOf(email, 2);
        long id = openAndSend("T1", "Soup", 2);
        tap(R.id.bSearchGuest);
        waitFor(() -> shown(R.id.lst_list) != null && findShown(shown(R.id.lst_list), "Ann") != null);
        tapRow(shown(R.id.lst_list), "Ann");
        waitFor(() -> "Ann".equals(text(R.id.lbGuestName)));
        tap(R.id.vSaleOF);
        pick("Happy");
        // the app saves the order, then reloads it from the server: wait until the reload is back
        waitFor(() -> "9".equals(total()) && order(id).get("saleid").getAsInt() == 31 && MyLogin.getInstance().list.isEmpty());
        tap(R.id.vTax);
        pick("VAT");
        waitFor(() -> "9.72".equals(total()) && MyLogin.getInstance().list.isEmpty());
        tap(R.id.vTime);
        ((TextView) dialog().findViewById(R.id.lbHour)).setText("21");
        ((TextView) dialog().findViewById(R.id.lbMinute)).setText("30");
        dialog().findViewById(R.id.date_time_set).performClick();
        put(R.id.tfNote, "Window seat");
        tap(R.id.bSaveNote);
        waitFor(() -> order(id).get("description").getAsString().equals("Window#20seat"));
        JsonObject o = order(id);
        assertEquals(501, o.get("customerid").getAsLong());
        assertEquals(31, o.get("saleid").getAsInt());
        assertEquals(32, o.get("taxid").getAsInt());
        assertEquals(9.72, o.get("totalpay").getAsDouble(), 1e-9);
        assertTrue(o.get("timeend").getAsString().startsWith("21:30 "));
    }

    // ---- the order's customer, added as a new customer ----

    @Test
    public void customerAddedFromTheOrdersSearchIsSavedOnTheOrder() throws Exception {
        shop(2);
        long id = openAndSend("T1", "Soup", 1);
        tap(R.id.bSearchGuest);
        waitFor(() -> shown(R.id.lst_list) != null && ((AdapterView<?>) shown(R.id.lst_list)).getAdapter() != null);
        shown((View) shown(R.id.lst_list).getParent(), R.id.bAdd).performClick();
        put(R.id.tfName, "Bob");
        tap(R.id.bSave);
        waitFor(() -> "Bob".equals(text(R.id.lbGuestName)) && order(id).get("customerid").getAsLong() >= 0);
    }

    // ---- browsing and searching open orders ----

    @Test
    public void ordersAreBrowsedAndSearchedOnTheServer() throws Exception {
        email = signUp(newEmail(), "secret1", 3);
        up("tblCustomers", "{\"customerid\":501,\"fullname\":\"Ann\",\"telephone\":\"0900\"}");
        long open = otherDeviceOrders(-1, 1), paid = otherDeviceOrders(-1, 3);
        up("tblOrders", "{\"orderid\":" + paid + ",\"customerid\":501}");
        server.call(email, "RES_CLOSEORDER", Map.of("orderid", "" + paid, "paymentid", "0"));
        shopOf(email, 3);
        tap(R.id.bLeft);
        waitFor(() -> findShown(bookings(), "" + open) != null);
        assertNull(findShown(bookings(), "" + paid));
        put(R.id.tfTextSearch, "0900");
        tap(R.id.bFind);
        waitFor(() -> findShown(bookings(), "" + paid) != null && findShown(bookings(), "" + open) == null);
        tapRow(bookings(), "" + paid);
        waitFor(() -> ("" + paid).equals(text(R.id.lbOrderNo)) && str(R.string.zapos_paid).equals(text(R.id.lbOrderStatus)));
        assertEquals("6", total());
    }

    // ---- harmless mistakes ----

    @Test
    public void doubleTapOnATableHeldByAnOrderOpensThatOrder() throws Exception {
        shop(2);
        long id = otherDeviceOrders(11, 1);
        refresh();
        waitFor(() -> tile("T1").equals("1=2"));
        openTablesOrder("T1");
        waitFor(() -> findShown(list(), "Tea") != null);
        assertEquals(("" + id), text(R.id.lbOrderNo).split(" ")[0]);
        assertEquals(1, JsonParser.parseString(server.call(email, "RES_DOWNLOAD", Map.of("key", "orders"))).getAsJsonObject().getAsJsonArray("orders").size());
    }
}
