/*
 * Robolectric tests that drive the restaurant app's screens against the base class's server and
 * check what reaches the printers. withOrder creates an order on a table through server calls and
 * then logs in, and openOrder opens that order from the table map. printer saves a LAN printer
 * that sends to a Listener, whose jobs hold the bytes received. raster turns an ESC/POS raster job
 * into a grid of dots, and line finds a rendered text in that grid, so bills can be checked by
 * what they visibly print. The email field, set first in each test, is used by every server call.
 */
package obronor.com.printing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.MyOrders;
import obronor.com.restaurant.R;
import obronor.com.tools.invoice.ZaPaperSizeBill;
import obronor.com.tools.printer.Printer;

/** Payment, bills printed on LAN printers (their ESC/POS dots read back), preview and share, print server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillTest extends PrintingBase {
    String email;

    /** An open order on T1 (2 Soup), logged in: the table map. */
    Activity withOrder() throws Exception {
        // The next call and order() address the order created here as id 1.
        server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "-1", "tableid", "11"));
        // Two Soup at 5 make 10: the map label "2=10" that openOrder waits for and the 10.0 totals
        // that the wallet assertions expect.
        server.call(email, "RES_ADDMENUTOORDER2", Map.of("orderid", "1", "itemid", "-1", "menuitemid", "101", "menuname", "Soup", "price", "5", "quantity", "2"));
        return logIn(email, "secret1");
    }

    static void tapTable(View root, String table, int taps) {
        // Climbs from the table's label to the nearest ancestor that holds a vMenu child, so the
        // touches land on the whole table tile.
        View v = findShown(root.findViewById(R.id.vMapView), table);
        while (v.findViewById(R.id.vMenu) == null) v = (View) v.getParent();
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // Each tap is a DOWN at t+100·i and an UP 10 ms later; taps=2 gives DOWN t, UP t+10, DOWN
        // t+100, UP t+110, two quick taps on the tile's centre.
        for (int i = 0; i < taps; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** The order on T1, opened from the table map. */
    Activity openOrder() throws Exception {
        Activity a = withOrder();
        View root = a.getWindow().getDecorView();
        // Waiting for the order's label first means the tap lands on a loaded map rather than an
        // empty one.
        waitFor(() -> findShown(root, "2=10") != null);
        tapTable(root, "T1", 2);
        waitFor(() -> findShown(root, "Soup") != null);
        return a;
    }

    /** The screen in the popup area that holds this view. */
    static View screen(Activity a, int id) {
        // The loop stops at the direct child of vPopup, so callers can find buttons that belong to
        // that one screen.
        View v = shown(a.getWindow().getDecorView(), id);
        while (((View) v.getParent()).getId() != R.id.vPopup) v = (View) v.getParent();
        return v;
    }

    /** A LAN printer kept on this device (fontsize 7), sending to the listener. */
    static void printer(Listener lan, String name, int pagesize) {
        Application app = RuntimeEnvironment.getApplication();
        // The pagesize sets the paper width: the tests use 1 and 6 and check rasters of at most
        // 384 and 576 dots.
        new Printer(app, -1, 2, pagesize, 7, name, lan.address(), 0.1, 0.1).save(app, null);
    }

    /** The font of a bill field, as a printer with fontsize 7 draws it at this density (2 for print, 2.5 on screen). */
    static Paint font(ZaPaperSizeBill paper, String field, float density) {
        // The paint is copied so that setting the alignment leaves the field's own paint alone,
        // and LEFT lets line() draw at -r.left with the glyphs starting at column 0.
        Paint p = new Paint(paper.getField(field).getPaint(2, density));
        p.setTextAlign(Paint.Align.LEFT);
        return p;
    }

    /**
     * Density 2 is the printed one; the preview test passes 2.5.
     */
    static Paint font(ZaPaperSizeBill paper, String field) {
        return font(paper, field, 2);
    }

    /** The dark pixels of an image. */
    static boolean[][] dots(Bitmap b) {
        boolean[][] r = new boolean[b.getHeight()][b.getWidth()];
        for (int y = 0; y < r.length; y++)
            for (int x = 0; x < r[0].length; x++) r[y][x] = Color.red(b.getPixel(x, y)) < 128;
        return r;
    }

    /** The dots of an ESC/POS raster job (ESC a n, GS v 0 m xL xH yL yH, then the bits). */
    static boolean[][] raster(byte[] b) {
        // Bytes 7–8 give the bytes per row, so width is that times 8, and bytes 9–10 give the
        // rows. For example, xL=48, xH=0 gives 384 dots, and yL=44, yH=1 gives 300 rows; the bits
        // start at byte 11.
        int w = ((b[7] & 255) + (b[8] & 255) * 256) * 8, h = (b[9] & 255) + (b[10] & 255) * 256;
        boolean[][] r = new boolean[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) r[y][x] = (b[11 + y * w / 8 + x / 8] & (0x80 >> x % 8)) != 0;
        return r;
    }

    /** The first dot row at or below from where the print shows this text in this font (95% of its dots alike), or -1. */
    static int line(boolean[][] print, int from, String text, Paint font) {
        Rect r = new Rect();
        font.getTextBounds(text, 0, text.length(), r);
        // The allowance is 5% of the template: a 100×20 box has 2000 pixels and tolerates up to
        // 100 mismatches.
        int w = r.width(), h = r.height(), most = w * h / 20;
        Bitmap t = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        t.eraseColor(Color.WHITE);
        // The template is drawn at the tight bounds of its text on white, so blank pixels are
        // compared too and the space around the text must be empty in the print.
        new Canvas(t).drawText(text, -r.left, -r.top, font);
        int[] px = new int[w * h];
        t.getPixels(px, 0, w, 0, 0, w, h);
        // The scan runs top-down from `from`, with a negative value clamped to 0, trying every x
        // offset, so the first matching row is returned. Counting at a position stops once its
        // misses exceed the allowance.
        for (int y = Math.max(from, 0); y + h <= print.length; y++)
            for (int x = 0; x + w <= print[0].length; x++) {
                int miss = 0;
                for (int k = 0; k < px.length && miss <= most; k++) if (print[y + k / w][x + k % w] != (Color.red(px[k]) < 128)) miss++;
                if (miss <= most) return y;
            }
        return -1;
    }

    String order() {
        // The checked exception is wrapped so that order() can be called inside waitFor lambdas
        // and assertion messages.
        try {
            return server.call(email, "RES_DOWNLOAD", Map.of("key", "tblOrders_M", "orderid", "1"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Printer installed(Activity a, String name) {
        // Returns null when no saved printer has this name, which the Kitchen checks rely on.
        for (Printer p : Printer.getPrinters(a)) if (p.Printername.equals(name)) return p;
        return null;
    }

    // ---- payment ----

    @Test
    public void payByTransferClosesTheOrderIntoTheChosenAccount() throws Exception {
        email = shop();
        // Account 2, "Bank", is type 0, the account the transfer should pay into.
        up(email, "tblAccountsMoney", "{\"accountid\":2,\"accountname\":\"Bank\",\"accounttype\":0}");
        Activity a = openOrder();
        View root = a.getWindow().getDecorView();
        tap(a, R.id.bPayment);
        tap(a, R.id.tabChuyenKhoan);
        tap(a, R.id.vTaskAccounts);
        pick("Bank");
        assertEquals("Bank", ((TextView) shown(root, R.id.lbAccountValue)).getText().toString());
        // Takes the pay button inside the accounts screen, not the bPayment that opened the
        // payment.
        shown(screen(a, R.id.vTaskAccounts), R.id.bPayment).performClick();
        ok();
        // Waits until both the order's label has left the map and the payment screen has closed.
        waitFor(() -> findShown(root, "2=10") == null && shown(root, R.id.vTaskAccounts) == null);
        assertTrue(order(), order().contains("\"orderstatus\":\"OF\"") && order().contains("\"paymentid\":1,\"toaccountid\":2"));
        String w = server.call(email, "DOWNLOAD", Map.of("key", "wallets", "call", "{}"));
        // [^}]* keeps the match inside Bank's own JSON object, so its totals must be 10.0.
        assertTrue(w, w.matches(".*\"accountname\":\"Bank\"[^}]*\"totals\":10\\.0.*"));
    }

    @Test
    public void payByDebtChargesTheCustomersAccountAndTheirBillNamesThem() throws Exception {
        email = shop();
        // Account 3 is type 2, and customer 7 pays through it via accountpayid.
        up(email, "tblAccountsMoney", "{\"accountid\":3,\"accountname\":\"Ann owes\",\"accounttype\":2}");
        up(email, "tblCustomers", "{\"customerid\":7,\"customerno\":\"C7\",\"fullname\":\"Ann\",\"accountpayid\":3}");
        try (Listener lan = new Listener()) {
            printer(lan, "Counter", 6);
            Activity a = openOrder();
            View root = a.getWindow().getDecorView();
            tap(a, R.id.bPayment);
            tap(a, R.id.tabGhiNo);
            tap(a, R.id.vTaskCustomer);
            waitFor(() -> findShown(root, "Ann") != null);
            tapText(root, "Ann");
            tap(a, R.id.bToPrint);
            waitFor(() -> lan.jobs.size() == 1);
            // The bill printed before paying must carry the customer's name, found below row 0.
            assertTrue(line(raster(lan.jobs.get(0)), 0, "Customer: Ann", font(installed(a, "Counter").getZaPaperSizeBill(a), "customername")) > 0);
            shown(screen(a, R.id.vTaskAccounts), R.id.bPayment).performClick();
            ok();
            waitFor(() -> findShown(root, "2=10") == null);
            // Debt is paymentid 2, charged to the customer's account 3.
            assertTrue(order(), order().contains("\"paymentid\":2,\"toaccountid\":3"));
            String w = server.call(email, "DOWNLOAD", Map.of("key", "wallets", "call", "{}"));
            assertTrue(w, w.matches(".*\"accountname\":\"Ann owes\"[^}]*\"totals\":10\\.0.*"));
        }
    }

    // ---- bills on LAN printers ----

    @Test
    public void printTheProvisionalBillThenTheBillWhichLocksThenClosesTheOrder() throws Exception {
        email = shop();
        try (Listener lan = new Listener()) {
            printer(lan, "Bar", 1);
            printer(lan, "Counter", 6);
            Activity a = openOrder();
            tap(a, R.id.bPrintTempBill);
            pick("Bar");
            waitFor(() -> lan.jobs.size() == 1);
            boolean[][] temp = raster(lan.jobs.get(0));
            ZaPaperSizeBill t = installed(a, "Bar").getZaPaperSizeBillTemp(a);
            // Paper size 1 on the Bar printer keeps the provisional bill within 384 dots.
            assertTrue(temp[0].length <= 384);
            int caption = line(temp, 0, "PROVISIONAL BILL", font(t, "caption_text"));
            // Soup must appear below the PROVISIONAL BILL caption.
            assertTrue(caption >= 0 && line(temp, caption, "Soup", font(t, "column_name")) > caption);
            tap(a, R.id.bPrint);
            pick("Counter");
            waitFor(() -> lan.jobs.size() == 2);
            boolean[][] bill = raster(lan.jobs.get(1));
            assertTrue(bill[0].length <= 576);
            ZaPaperSizeBill b = installed(a, "Counter").getZaPaperSizeBill(a);
            int soup = line(bill, 0, "Soup", font(b, "column_name")), pay = line(bill, soup, "Payment", font(b, "payment_text"));
            // "10" is searched from 4 rows above the Payment label and must be found within 4 rows
            // of it, so the amount sits on that same line.
            assertTrue(soup > 0 && pay > soup && Math.abs(line(bill, pay - 4, "10", font(b, "payment")) - pay) < 4);
            // The first full bill sets barapply to ON, which the test expects before printing
            // again.
            waitFor(() -> order().contains("\"barapply\":\"ON\""));
            // commit() writes synchronously, so the setting is in place before the next print,
            // which should close the order.
            PreferenceManager.getDefaultSharedPreferences(a).edit().putString("closebillafterprint", "1").commit();
            tap(a, R.id.bPrint);
            pick("Counter");
            waitFor(() -> lan.jobs.size() == 3 && order().contains("\"orderstatus\":\"OF\""));
        }
    }

    @Test
    public void printAndPayInCashFromThePayment() throws Exception {
        email = shop();
        try (Listener lan = new Listener()) {
            printer(lan, "Counter", 1);
            Activity a = openOrder();
            tap(a, R.id.bPayment);
            tap(a, R.id.bPrintAndClose);
            ok();
            waitFor(() -> lan.jobs.size() == 1 && findShown(a.getWindow().getDecorView(), "2=10") == null);
            ZaPaperSizeBill b = installed(a, "Counter").getZaPaperSizeBill(a);
            assertTrue(line(raster(lan.jobs.get(0)), 0, "Soup", font(b, "column_name")) > 0);
            // Cash is paymentid 0 with toaccountid -1, and its 10.0 is expected on the "Sales"
            // account.
            assertTrue(order(), order().contains("\"orderstatus\":\"OF\"") && order().contains("\"paymentid\":0,\"toaccountid\":-1"));
            String w = server.call(email, "DOWNLOAD", Map.of("key", "wallets", "call", "{}"));
            assertTrue(w, w.matches(".*\"accountname\":\"Sales\"[^}]*\"totals\":10\\.0.*"));
        }
    }

    // ---- preview and share (and the harmless mistake: no printer set up) ----

    @Test
    public void withNoPrinterTheBillIsPreviewedAndSharedAsAnImage() throws Exception {
        email = shop();
        Activity a = openOrder();
        tap(a, R.id.bPrint);
        // With no printer saved, bPrint shows a preview image instead of sending a job.
        Bitmap bill = ((BitmapDrawable) ((ImageView) shown(a.getWindow().getDecorView(), R.id.billPreview)).getDrawable()).getBitmap();
        tap(a, R.id.bShare);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_SEND, "image/png"), List.of(send.getAction(), send.getType()));
        Bitmap sent = BitmapFactory.decodeStream(a.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The preview is rendered with this default paper at density 2.5, so the template uses the
        // same font.
        ZaPaperSizeBill paper = new Printer("PRINTNAME", 2).getZaPaperSizeBill(a);
        // Both the preview and the shared PNG must show Soup.
        for (Bitmap b : List.of(bill, sent)) assertTrue(line(dots(b), 0, "Soup", font(paper, "column_name", 2.5f)) > 0);
    }

    // ---- print server for the other devices ----

    @Test
    public void printsWhatOtherDevicesSendToItsPrinterAndListsTheirCloudPrinters() throws Exception {
        email = shop();
        try (Listener lan = new Listener(); Device other = new Device(email, null)) {
            printer(lan, "Counter", 1);
            Activity a = withOrder();
            other.seesTheApp();
            // The local order list must hold order 1 before the other device asks for it to be
            // printed.
            waitFor(() -> MyOrders.getInstance().getByID(1) != null);
            // The other device asks this one to print order 1 on its Counter printer, which must
            // produce one LAN job.
            other.say("order|printto|Counter|1|x");
            waitFor(() -> lan.jobs.size() == 1);
            assertTrue(line(raster(lan.jobs.get(0)), 0, "Soup", font(installed(a, "Counter").getZaPaperSizeBill(a), "column_name")) > 0);
            other.say("printer|on|Kitchen");
            // A printer announced by another device is saved here with type 1 and is removed again
            // on "off".
            waitFor(() -> installed(a, "Kitchen") != null && installed(a, "Kitchen").type == 1);
            other.say("printer|off|Kitchen");
            waitFor(() -> installed(a, "Kitchen") == null);
            other.say("printer|search");
            // On a search, this device must answer with its login's email and keycode and announce
            // its own Counter printer.
            waitFor(() -> other.heard.contains("command " + MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|printer|on|Counter"));
        }
    }
}
