package obronor.com.printing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.DBAsync.DataWallet;
import obronor.com.DBAsync.MyOrders;
import obronor.com.Harness;
import obronor.com.restaurant.R;
import obronor.com.server.ZCloudSV;
import obronor.com.tools.printer.Printer;

/** What the printing tests share: a shop, taps on the shown views, a LAN printer's far end, another device on the relay. */
abstract class PrintingBase extends Harness {
    /**
     * A fresh device: the socket of an earlier test's company is closed (as at log-out), no cloud printers are known, and
     * the open orders and wallets are loaded anew (an earlier test may end with a load whose answer never comes).
     */
    @Before
    public void freshDevice() {
        ZCloudSV.getInstance().stop();
        Printer.printersCloud = Printer.installedPrintersCloud = null;
        forget(MyOrders.class, DataWallet.class, DataCustomers.class);
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && v.isShown() && (text == null || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) return f;
            }
        return null;
    }

    /** A restaurant with table T1 on floor Hall and the menu Food / Main: Soup 5, Tea 2. */
    static String shop() throws Exception {
        String email = signUp(newEmail(), "secret1", 2);
        up(email, "tblFloors", "{\"floorid\":1,\"floorname\":\"Hall\"}");
        up(email, "tblTables", "{\"table_id\":11,\"tablename\":\"T1\",\"floorid\":1}");
        up(email, "tblCategories", "{\"categoriesid\":1,\"categoriesname\":\"Food\"}");
        up(email, "tblMenuGroups", "{\"menugroupid\":1,\"menugroupname\":\"Main\",\"categoriesid\":1}");
        up(email, "tblMenuItems", "{\"menuitemid\":101,\"menugroupid\":1,\"menuname\":\"Soup\",\"price\":5}");
        up(email, "tblMenuItems", "{\"menuitemid\":102,\"menugroupid\":1,\"menuname\":\"Tea\",\"price\":2}");
        return email;
    }

    /** A LAN printer's far end on this machine: the bytes of each connection, in order. */
    static class Listener implements AutoCloseable {
        final ServerSocket socket;
        final List<byte[]> jobs = new CopyOnWriteArrayList<>();

        Listener() throws IOException {
            // A LAN printer must be on the device's subnet: the device's address is set to loopback, where it listens.
            System.setProperty("pos.lan", "127.0.0.1");
            socket = new ServerSocket(0, 5, InetAddress.getByName(Printer.getIPAddress(true)));
            new Thread(() -> {
                try {
                    while (true) try (java.net.Socket s = socket.accept()) {
                        jobs.add(s.getInputStream().readAllBytes());
                    }
                } catch (IOException closed) {
                    // done
                }
            }).start();
        }

        String address() {
            return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** Another device of the owner's company on the socket relay (a second user): what it hears; it answers every get and post with the reply given, as a print agent does. */
    static class Device implements AutoCloseable {
        final List<String> heard = new CopyOnWriteArrayList<>();
        final String me;
        final Socket socket;

        Device(String owner, String reply) throws Exception {
            String email = "device." + owner;
            up(owner, "tblWorkers", "{\"workerid\":2,\"partid\":1,\"role\":4,\"password\":\"secret2\",\"email\":\"" + email + "\"}");
            JsonObject login = JsonParser.parseString(server.call(null, "RES_LOGINZAPOS", Map.of("email", email, "password", "secret2"))).getAsJsonObject();
            me = email + "|" + login.get("keycode").getAsString() + "|";
            IO.Options own = new IO.Options();
            own.forceNew = true; // not the app's connection to the same address
            socket = IO.socket("http://127.0.0.1:" + login.get("port").getAsInt(), own);
            for (String e : new String[]{"logon", "command", "get", "post"})
                socket.on(e, x -> {
                    heard.add(e + " " + x[0]);
                    if (reply != null && (e.equals("get") || e.equals("post"))) socket.emit("return", me + "x|" + reply);
                });
            socket.on(Socket.EVENT_CONNECT, x -> socket.emit("login", login.getAsJsonObject("companys").get("companyid").getAsInt() + "|" + me + "ZAND"));
            socket.connect();
            waitFor(() -> heard.contains("logon ok"));
        }

        /** Waits until the app is in the company's room: 5 s after it logs on there it asks for printers. */
        void seesTheApp() {
            waitFor(() -> heard.contains("command " + MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|printer|search"));
        }

        void say(String command) {
            socket.emit("command", me + command);
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** Lets a second of app time pass, as a user does between taps (screens load 320 ms after they open). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void tap(Activity a, int id) {
        View v = shown(a.getWindow().getDecorView(), id);
        assertNotNull(v);
        v.performClick();
    }

    static void enter(Activity a, int id, String text) {
        ((TextView) shown(a.getWindow().getDecorView(), id)).setText(text);
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for the popup shown last to offer this text and taps it. */
    static void pick(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && (row(find(dialog(), ListView.class, null), text) >= 0 || findShown(dialog(), text) != null));
        tapText(dialog(), text);
    }

    /** Taps the list row or the view that shows this text (a list's row also when it is not scrolled into view). */
    static void tapText(View root, String text) {
        View v = findShown(root, text);
        for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent())
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> l = (AdapterView<?>) p.getParent();
                l.performItemClick(p, l.getPositionForView(p), 0);
                return;
            }
        if (v != null) press(v);
        else find(root, ListView.class, null).performItemClick(null, row(find(root, ListView.class, null), text), 0);
    }

    /** The row of the list that shows this text, or -1. */
    static int row(ListView l, String text) {
        for (int i = 0; l != null && i < l.getCount(); i++) if (holds(l.getAdapter().getView(i, null, l), text)) return i;
        return -1;
    }

    static boolean holds(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** A finger on the view: the first view up the tree that takes the touch acts on it. */
    static void press(View v) {
        long t = SystemClock.uptimeMillis();
        while (!v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0))) v = (View) v.getParent();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Answers OK in the confirmation box. */
    static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapOk).performClick();
    }
}
