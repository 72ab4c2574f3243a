/*
 * Drives the bar screen end to end against the test server. shop() seeds workers, tables, menu
 * items and two orders through the upload calls. bar() connects a waiter socket and logs the
 * bartender in. Each test then acts on the screen's lists and checks both the views and the
 * server's copy of a line through line(). Printed tickets are checked by searching the raster
 * image bytes the printer received for rendered text.
 */
package obronor.com.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Switch;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import obronor.com.DBAsync.MyMenus;
import obronor.com.DBAsync.MyOrders;
import obronor.com.Harness;
import obronor.com.restaurant.R;
import obronor.com.server.ZCloudSV;
import obronor.com.tools.invoice.ZaPaperSizeBar;
import obronor.com.tools.printer.PrinterBar;

/** The kitchen/bar queue on the tablet, lines served from the order, tickets by hand, the station's menu. */
@Config(qualifiers = "w1280dp-h1280dp")
public class BarTest extends Harness {
    /**
     * The owner's e-mail: server calls go out under it, and the worker e-mails are built from it.
     */
    String owner;
    /**
     * The last MediaPlayer the app created, caught by the create listener set in bar().
     */
    MediaPlayer sound;
    Socket waiter;
    /**
     * The keycode from the waiter's login, sent back with each socket command.
     */
    String waiterKey;
    /**
     * Written from socket.io threads and read on the test thread, hence a thread-safe list.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();

    /** App-wide singletons outlive a test of this class: orders and menus stuck in a load whose reply never came, a socket left in another company's room. */
    @Before
    @After
    public void freshSingletons() throws Exception {
        // Each test runs on a new instance, so waiter is only set when the @After run follows
        // bar().
        if (waiter != null) waiter.close();
        forget(MyOrders.class, MyMenus.class);
        ZCloudSV.getInstance().stop();
    }

    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    String call(String action, Map<String, String> parts) {
        try {
            return server.call(owner, action, parts);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void up(String key, String data) {
        // Callers write JSON with single quotes and each one becomes a double quote, so a value
        // cannot contain a quote of its own.
        String r = call("RES_UPLOAD", Map.of("key", key, "data", data.replace('\'', '"')));
        assertTrue(r, r.startsWith("{\"status\":0"));
    }

    /** An order on a table (-1: none), sent from another device. */
    void order(int table, int menu, String name, int qty) {
        // Asks for orderid -1 on this table and takes the orderid from the reply, then adds the
        // menu line to that order.
        String id = json(call("RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "-1", "tableid", "" + table))).get("orderid").getAsString();
        call("RES_ADDMENUTOORDER2", Map.of("orderid", id, "itemid", "-1", "menuitemid", "" + menu, "menuname", name, "price", "5", "quantity", "" + qty));
    }

    /** What the server holds for the first line of this menu item: "barapply quantity". */
    String line(String name) {
        // Returns e.g. "NA 1" for the untouched Lemonade, and "ON 2" once the Mojito has been
        // started.
        for (JsonElement e : json(call("RES_DOWNLOAD", Map.of("key", "invoices", "fromtime", ""))).getAsJsonArray("items")) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("menuname").getAsString().equals(name)) return i.get("barapply").getAsString() + " " + i.get("quantity").getAsInt();
        }
        // Null when no line has that name; the waits compare a constant with equals on it, so null
        // just reads as not yet.
        return null;
    }

    /** A restaurant with a bartender (role 3) and a waiter (role 4), tables T1 and T2, three drinks, and the orders T1: 2 Mojito, T2: 1 Lemonade. */
    void shop() throws Exception {
        owner = signUp(newEmail(), "secret1", 2);
        // A worker's e-mail is its name put before the owner's, e.g. "bar" + owner, which logIn
        // and device() use later.
        for (String[] w : new String[][]{{"3", "bar"}, {"4", "waiter"}})
            up("tblWorkers", "{'workerid':-1,'partid':1,'role':" + w[0] + ",'workername':'" + w[1] + "','password':'secret1','email':'" + w[1] + owner + "'}");
        up("tblFloors", "{'floorid':1,'floorname':'Hall'}");
        up("tblTables", "{'table_id':11,'tablename':'T1','floorid':1}");
        up("tblTables", "{'table_id':12,'tablename':'T2','floorid':1}");
        up("tblCategories", "{'categoriesid':1,'categoriesname':'Drinks'}");
        up("tblMenuGroups", "{'menugroupid':1,'menugroupname':'Bar','categoriesid':1}");
        up("tblMenuItems", "{'menuitemid':101,'menugroupid':1,'menuname':'Mojito','price':5}");
        up("tblMenuItems", "{'menuitemid':102,'menugroupid':1,'menuname':'Lemonade','price':5}");
        up("tblMenuItems", "{'menuitemid':103,'menugroupid':1,'menuname':'Espresso','price':5}");
        // Tables 11 and 12 are T1 and T2, and items 101 and 102 are Mojito and Lemonade.
        order(11, 101, "Mojito", 2);
        order(12, 102, "Lemonade", 1);
    }

    /** The shop with the waiter's device on; the bartender logs in and lands on the bar screen. */
    Activity bar() throws Exception {
        // Every media source gets an hour's length, so the alert sound is still playing when a
        // test checks it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The listener fires for every new player, so sound ends up holding the latest one.
        ShadowMediaPlayer.setCreateListener((p, s) -> sound = p);
        shop();
        waiter = device();
        Activity a = logIn("bar" + owner, "secret1");
        // A Lemonade row showing means the queue's first load from the server has been drawn.
        waitFor(() -> row(a, R.id.lstWaiting, "Lemonade") != null);
        return a;
    }

    /** The waiter's device in the company's socket room; seen collects who joins after it. */
    Socket device() throws Exception {
        // A plain API login supplies the socket port, the keycode and the company id that the
        // socket needs.
        JsonObject l = json(server.call(null, "RES_LOGINZAPOS", Map.of("email", "waiter" + owner, "password", "secret1")));
        waiterKey = l.get("keycode").getAsString();
        IO.Options o = new IO.Options();
        // forceNew gives this socket its own connection instead of a shared one.
        o.forceNew = true;
        Socket s = IO.socket("http://127.0.0.1:" + l.get("port").getAsInt(), o);
        // The login goes out only once connected, as companyid|email|keycode|ZAND.
        s.on(Socket.EVENT_CONNECT, x -> s.emit("login", l.getAsJsonObject("companys").get("companyid") + "|waiter" + owner + "|" + waiterKey + "|ZAND"));
        s.on("logon", x -> seen.add("logon"));
        // The first pipe field of a joinroom payload is who joined, e.g. "bar" + owner once the
        // bar screen is in the room.
        s.on("joinroom", x -> seen.add(x[0].toString().split("\\|")[0]));
        s.connect();
        saw("logon");
        return s;
    }

    /** Waits until the device saw this; socket.io works on its own threads in real time, which waitFor's app time may not cover on a busy machine. */
    void saw(String what) throws InterruptedException {
        // Up to 100 rounds of 100 ms app time and 50 ms of real sleep, so at least five real
        // seconds before failing.
        for (int i = 0; i < 100 && !seen.contains(what); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(what, seen.contains(what));
    }

    /** The shown row of a list that shows this text, or null. */
    static View row(Activity a, int list, String text) {
        View v = a.findViewById(list);
        // A hidden or missing list gives null, so a wait on one tab's list stays false while
        // another tab is shown.
        return v == null || !v.isShown() ? null : row(v, text);
    }

    static View row(View root, String text) {
        View v = findShown(root, text);
        while (v != null && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        // Climbs from the matching text view to the child placed directly in the AdapterView,
        // which is the row; text outside any list gives null.
        return v != null && v.getParent() instanceof AdapterView ? v : null;
    }

    /** Taps a list row as a finger on it does. */
    static void tapRow(View row) {
        AdapterView<?> l = (AdapterView<?>) row.getParent();
        int p = l.getPositionForView(row);
        l.performItemClick(row, p, l.getItemIdAtPosition(p));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // ---- the kitchen/bar queue ----

    @Test
    public void queueFollowsNewOrdersAndMovesLinesOn() throws Exception {
        Activity a = bar();
        // Lines of one item are grouped, and "(2) T1" shows the quantity per table.
        assertEquals("(2) T1", text(row(a, R.id.lstGroupView, "Mojito"), R.id.txtTables));
        assertTrue(sound.isPlaying());
        // the elapsed-time labels are redrawn every 2 s
        ((TextView) row(a, R.id.lstWaiting, "Mojito").findViewById(R.id.lbTime)).setText("");
        // The label was cleared first, so the time seen now comes from the timer and not from the
        // first bind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(text(row(a, R.id.lstWaiting, "Mojito"), R.id.lbTime).matches("\\d\\d:\\d\\d"));

        // a new order from the waiter's device reaches the queue through the socket relay, with the sound
        saw("bar" + owner);
        // Paused so the isPlaying check below proves the new order started the sound again.
        sound.pause();
        order(11, 103, "Espresso", 1);
        // The command repeats the login fields followed by order|reload|-1; the bar screen's
        // reload is what brings the Espresso row.
        waiter.emit("command", "waiter" + owner + "|" + waiterKey + "|order|reload|-1");
        waitFor(() -> row(a, R.id.lstWaiting, "Espresso") != null);
        assertTrue(sound.isPlaying());
        // and another one after a refresh
        order(-1, 103, "Espresso", 3);
        // An order on no table goes without a socket command, so only the refresh shows it, and
        // the grouped quantity becomes 1 + 3 = 4.
        a.findViewById(R.id.vMid).findViewById(R.id.bRefresh).performClick();
        waitFor(() -> text(row(a, R.id.lstGroupView, "Espresso"), R.id.lbQuantity).equals("4"));

        // search; the lines of one order; cancel one
        type(a, R.id.tfSearchNaText, "lemo");
        // "lemo" keeps Lemonade and drops Mojito, so the search matches part of a name whatever
        // the case.
        waitFor(() -> row(a, R.id.lstWaiting, "Mojito") == null && row(a, R.id.lstWaiting, "Lemonade") != null);
        a.findViewById(R.id.tabDetails).performClick();
        waitFor(() -> row(a, R.id.lstWaiting, "Mojito") != null);
        // Tapping T2's order limits the waiting list to its lines, which hides T1's Mojito.
        tapRow(row(a, R.id.lstOrdersView, "T2"));
        waitFor(() -> row(a, R.id.lstWaiting, "Mojito") == null);
        row(a, R.id.lstWaiting, "Lemonade").findViewById(R.id.bCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapOk).performClick();
        // A confirmed cancel turns the server line to DE, keeps its quantity, and takes the row
        // out of the queue.
        waitFor(() -> "DE 1".equals(line("Lemonade")) && row(a, R.id.lstWaiting, "Lemonade") == null);

        // start the Mojito; then done and not done in the finished list
        a.findViewById(R.id.tabGenaral).performClick();
        waitFor(() -> row(a, R.id.lstWaiting, "Mojito") != null);
        row(a, R.id.lstWaiting, "Mojito").findViewById(R.id.bApply).performClick();
        // bApply starts the line: the row moves to the finished list and the server marks it ON.
        waitFor(() -> row(a, R.id.lstFinish, "Mojito") != null && row(a, R.id.lstWaiting, "Mojito") == null);
        assertEquals("ON 2", line("Mojito"));
        // Each tap on a finished row switches the line between OF and ON.
        tapRow(row(a, R.id.lstFinish, "Mojito"));
        waitFor(() -> "OF 2".equals(line("Mojito")));
        tapRow(row(a, R.id.lstFinish, "Mojito"));
        waitFor(() -> "ON 2".equals(line("Mojito")));
    }

    @Test
    public void backingOutOfCancelKeepsTheLine() throws Exception {
        Activity a = bar();
        row(a, R.id.lstWaiting, "Lemonade").findViewById(R.id.bCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapCancel).performClick();
        // Five seconds of app time give any request a chance to land before checking that nothing
        // changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(row(a, R.id.lstWaiting, "Lemonade"));
        assertEquals("NA 1", line("Lemonade"));
    }

    // ---- lines marked served or not served from the order ----

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void waiterMarksAStartedLineServedAndBack() throws Exception {
        shop();
        // The first line is set on the server through the bar apply call before login, so the
        // order shows its served switch checked.
        call("RES_BARAPPLYMENUITEM", Map.of("idd", "1", "apply", "0"));
        Activity a = logIn("waiter" + owner, "secret1");
        View root = a.getWindow().getDecorView();
        // two taps on the table's tile open its order
        waitFor(() -> findShown(root, "2=10") != null);
        // The "2=10" text means the table tiles have loaded; from T1's name the loop climbs to the
        // tile that holds vMenu.
        View tile = findShown(root, "T1");
        while (tile.findViewById(R.id.vMenu) == null) tile = (View) tile.getParent();
        long t = SystemClock.uptimeMillis();
        float x = tile.getWidth() / 2f, y = tile.getHeight() / 2f;
        for (int i = 0; i < 2; i++) {
            // Two taps 100 ms apart, each pressed for 10 ms, are what opens the table's order.
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        waitFor(() -> row(root, "Mojito") != null);
        Switch served = row(root, "Mojito").findViewById(R.id.swPending);
        assertTrue(served.isShown() && served.isChecked());
        served.performClick();
        // Both the unchecked switch and the server's OF must hold, so the row has been redrawn
        // from the saved state.
        waitFor(() -> "OF 2".equals(line("Mojito")) && !((Switch) row(root, "Mojito").findViewById(R.id.swPending)).isChecked());
        row(root, "Mojito").findViewById(R.id.swPending).performClick();
        waitFor(() -> "ON 2".equals(line("Mojito")) && ((Switch) row(root, "Mojito").findViewById(R.id.swPending)).isChecked());
    }

    // ---- tickets printed by hand ----

    /** Whether the raster image a printer got (ESC/POS "GS v 0") shows this text drawn with this paint. */
    static boolean printed(byte[] b, String text, Paint paint) {
        int i = 0;
        while (!(b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30)) i++;
        // bw is bytes per row and h the number of rows, each two bytes low first, as
        // ESCUtil.printBitmap writes them; the dots start at o.
        int bw = (b[i + 4] & 255) | (b[i + 5] & 255) << 8, h = (b[i + 6] & 255) | (b[i + 7] & 255) << 8, o = i + 8;
        paint.setTextAlign(Paint.Align.LEFT);
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        // The text is drawn alone, cropped to its bounds, to get the dot pattern to search for.
        Bitmap t = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(t);
        c.drawColor(Color.WHITE);
        c.drawText(text, -r.left, -r.top, paint);
        int ink = 0;
        boolean[][] dark = new boolean[r.height()][r.width()];
        for (int y = 0; y < r.height(); y++)
            for (int x = 0; x < r.width(); x++) {
                int p = t.getPixel(x, y);
                // A pixel is dark when its weighted brightness is below half, e.g. black gives 0
                // and white 255000; ink counts the dark dots.
                if (dark[y][x] = Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 < 128000) ink++;
            }
        // The pattern is tried at every offset, and a match may miss up to a tenth of ink, e.g. 40
        // dots when ink is 400.
        for (int y0 = 0; y0 + r.height() <= h; y0++)
            for (int x0 = 0; x0 + r.width() <= bw * 8; x0++) {
                int miss = 0;
                // Counting stops once the allowance is exceeded, which moves on to the next
                // offset.
                for (int y = 0; y < r.height() && miss <= ink / 10; y++)
                    for (int x = 0; x < r.width(); x++)
                        if (dark[y][x] != ((b[o + (y0 + y) * bw + (x0 + x) / 8] & (0x80 >> ((x0 + x) % 8))) != 0)) miss++;
                if (miss <= ink / 10) return true;
            }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ticketPrintedByHandLocksTheLine() throws Exception {
        Activity a = bar();
        // a LAN ticket printer on this station whose address is a listener on this machine
        System.setProperty("pos.lan", "127.0.0.1");
        String ip = PrinterBar.getIPAddress(true);
        // Port 0 takes a free port, and a backlog of 1 suffices for the single print connection.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(ip));
        byte[][] got = new byte[1][];
        new Thread(() -> {
            try (InputStream in = listener.accept().getInputStream()) {
                // readAllBytes returns only when the app closes its side, so got holds the whole
                // print job.
                got[0] = in.readAllBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        PrinterBar p = new PrinterBar(a, "Kitchen", 2);
        // The printer points at the listener and is switched on, and save must succeed before the
        // bar screen prints to it.
        p.address = ip + ":" + listener.getLocalPort();
        p.printerstatus = true;
        assertTrue(p.save(a, null));

        row(a, R.id.lstWaiting, "Mojito").findViewById(R.id.bAddToPrinter).performClick();
        waitFor(() -> row(a, R.id.tableToPrinterTicket, "Mojito") != null);
        a.findViewById(R.id.bPrint).performClick();
        // One print both delivers the bytes and starts the line on the server.
        waitFor(() -> got[0] != null && "ON 2".equals(line("Mojito")));
        listener.close();
        ZaPaperSizeBar paper = p.getZaPaperSizeBar(a);
        // The paint comes from the ticket's own field layout, so the reference text has the same
        // font and size as the printed one.
        assertTrue(printed(got[0], "Table T1", paper.getField("tablename").getPaint(0, 2)));
        assertTrue(printed(got[0], "Mojito", paper.getField("menuname").getPaint(0, 2)));
        // Only lines added to the ticket are printed, so the Lemonade must not appear.
        assertFalse(printed(got[0], "Lemonade", paper.getField("menuname").getPaint(0, 2)));
        waitFor(() -> row(a, R.id.lstWaiting, "Mojito") == null && row(a, R.id.lstFinish, "Mojito") != null);
    }

    // ---- the menu items the bar station shows ----

    @Test
    public void hiddenMenuItemLeavesTheQueue() throws Exception {
        Activity a = bar();
        a.findViewById(R.id.vMid).findViewById(R.id.bSetting).performClick();
        waitFor(() -> row(a, R.id.table, "Mojito") != null);
        View check = row(a, R.id.table, "Mojito").findViewById(R.id.bCheck);
        // Unchecking the item hides it from this station once the settings are closed.
        check.performClick();
        a.findViewById(R.id.bClose).performClick();
        waitFor(() -> row(a, R.id.lstWaiting, "Mojito") == null && row(a, R.id.lstGroupView, "Mojito") == null);
        // Items still checked stay in the queue.
        assertNotNull(row(a, R.id.lstWaiting, "Lemonade"));
    }
}
