/*
 * Robolectric tests that drive the printer settings screens like a user, using the shared helpers
 * for taps, text entry, popup picks and waits, and then check what the app stored through the
 * static lookups on Printer and PrinterBar. They cover a LAN bill printer with its page size, font
 * slider and close-after-print switch, and a cloud printer that only appears once a Device on the
 * relay answers the app's printer search. They also cover a kitchen printer with its chosen menu
 * items and its deletion, and a USB printer that comes and goes with attach, permission and detach
 * broadcasts. Assertions read get(0) as the printer each test has just saved.
 */
package obronor.com.printing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.restaurant.R;
import obronor.com.tools.printer.CMenusPrinter;
import obronor.com.tools.printer.MyPrinterGenaralOptionsView;
import obronor.com.tools.printer.Printer;
import obronor.com.tools.printer.PrinterBar;
import obronor.com.view.popup.DialogChooseBarPrintTypes;

/** Bill printers and options, kitchen/bar printers, a USB printer plugged in. */
public class PrintersTest extends PrintingBase {
    /**
     * Collects the names of the printers the app currently offers. The USB test polls this to see
     * both paper-width entries appear after the permission grant and vanish after the detach
     * broadcast.
     */
    static List<String> names(Activity a) {
        List<String> l = new ArrayList<>();
        for (Printer p : Printer.getPrinters(a)) l.add(p.Printername);
        return l;
    }

    @Test
    public void setUpALanBillPrinterOn80mmPaperAndTheBillOptions() throws Exception {
        Activity pos = newShop();
        View root = pos.getWindow().getDecorView();
        tap(pos, R.id.vTap4);
        tap(pos, R.id.tabPrinter);
        settle();
        tap(pos, R.id.bAdd);
        tap(pos, R.id.bAddPrinterLAN);
        enter(pos, R.id.tfPrintName, "Counter");
        enter(pos, R.id.tfPrinterAddress, "192.0.2.50:9100");
        tap(pos, R.id.vPageSize);
        pick("80(72.1) x 297 mm");
        settle();
        // The font slider is pressed and released with the same timestamp at its right edge, one
        // pixel in and halfway down, which drives it to the far end. The assertion below expects
        // font size 20 from this.
        View font = shown(root, R.id.sbFontSize);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            font.dispatchTouchEvent(MotionEvent.obtain(t, t, action, font.getWidth() - 1, font.getHeight() / 2f, 0));
        tap(pos, R.id.bSave);
        // Saving is not instant, so the test waits until the new name shows in the printer list
        // before reading the stored record.
        waitFor(() -> findShown(shown(root, R.id.scroll), "Counter") != null);
        Printer p = Printer.getAllPrinters(pos).get(0);
        // For a LAN entry with the 80 mm page chosen above, the stored codes are pinned as type 2
        // and page size 6, next to the name and address as entered.
        assertEquals(List.of("Counter", "192.0.2.50:9100", 2, 6, 20), List.of(p.Printername, p.address, p.type, p.pagesize, p.fontsize));
        tap(pos, R.id.swCloseBillAfterPrint);
        // The switch's state is read back through the static option lookup with the activity as
        // context, not from the view.
        assertTrue(MyPrinterGenaralOptionsView.isCloseAfterPrint(pos));
    }

    @Test
    public void addTheBillPrinterOfThePrintAgent() throws Exception {
        String email = signUp(newEmail(), "secret1", 2);
        // Each get and post the Device hears is answered with this JSON: one installed printer
        // named EPSON and empty printer lists. try-with-resources closes its socket when the test
        // ends.
        try (Device agent = new Device(email, "{\"email\":\"till@shop.test\",\"installedprinters\":[{\"printername\":\"EPSON\"}],\"printers\":[],\"printerbars\":[]}")) {
            Activity pos = logIn(email, "secret1");
            // The app has to be in the company's room before the cloud list can be filled, or the
            // later request is not heard.
            agent.seesTheApp();
            tap(pos, R.id.vTap4);
            tap(pos, R.id.tabPrinter);
            settle();
            tap(pos, R.id.bAdd);
            tap(pos, R.id.bAddPrinterCloud);
            // The first tap starts the cloud request. The test then waits for the agent's reply to
            // fill the static installed-printer list and taps again to open the popup that lists
            // it.
            waitFor(() -> Printer.installedPrintersCloud != null);
            tap(pos, R.id.bAddPrinterCloud);
            pick("EPSON/TILL@...");
            tap(pos, R.id.bSave);
            waitFor(() -> findShown(shown(pos.getWindow().getDecorView(), R.id.scroll), "EPSON/TILL@...") != null);
            // The save has to reach the agent as a post addressed by the app's keycode to the
            // agent's email, for table tblBillPrinters, with a JSON body naming EPSON.
            assertTrue(agent.heard.stream().anyMatch(h -> h.startsWith("post " + MyLogin.getInstance().keycode + "|till@shop.test|tblBillPrinters|{") && h.contains("\"printername\":\"EPSON\"")));
        }
    }

    @Test
    public void setUpAKitchenPrinterForSomeMenuItems() throws Exception {
        Activity pos = logIn(shop(), "secret1");
        View root = pos.getWindow().getDecorView();
        tap(pos, R.id.vTap4);
        tap(pos, R.id.tabPrinter);
        // This tab switches from bill printers to kitchen/bar printers, so the add button below
        // creates a PrinterBar.
        tap(pos, R.id.tabPrintBar);
        settle();
        tap(pos, R.id.bAdd);
        tap(pos, R.id.bAddPrinterLAN);
        enter(pos, R.id.tfPrintName, "Kitchen");
        enter(pos, R.id.tfPrinterAddress, "192.0.2.60");
        tap(pos, R.id.vPrintType);
        // The print type is picked by the app's own style name for index 1, so the test does not
        // hang on label text. The stored printtype is expected to be 1.
        pick(DialogChooseBarPrintTypes.getStyleName(1));
        tap(pos, R.id.bChooseMenus);
        // The menu list loads asynchronously. Soup (id 101) and Tea (id 102) come from shop(), so
        // each switch is found through its row's text.
        waitFor(() -> findShown(root, "Tea") != null);
        ((Switch) ((View) findShown(root, "Soup").getParent()).findViewById(R.id.swOnOFF)).setChecked(true);
        ((Switch) ((View) findShown(root, "Tea").getParent()).findViewById(R.id.swOnOFF)).setChecked(false);
        tap(pos, R.id.bExit);
        tap(pos, R.id.bSave);
        waitFor(() -> findShown(shown(root, R.id.scroll), "Kitchen") != null);
        PrinterBar k = PrinterBar.getAllPrinters(pos).get(0);
        assertEquals(List.of("Kitchen", "192.0.2.60", 1), List.of(k.Printername, k.address, k.printtype));
        // checkMenu reports the switch choices by menu item id: Soup 101 is on and Tea 102 is off.
        assertTrue(k.checkMenu(101));
        assertFalse(k.checkMenu(102));
        ((View) findShown(shown(root, R.id.scroll), "Kitchen").getParent().getParent()).performClick();
        // Tapping the saved row opens its editor, which needs the settled second to load before
        // the delete button exists.
        settle();
        tap(pos, R.id.bDel);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTapOk).performClick();
        waitFor(() -> PrinterBar.getAllPrinters(pos).isEmpty());
        assertEquals(List.of(), CMenusPrinter.getAllCMenusPrinters(pos, k)); // its menus go with it
    }

    @Test
    public void usbPrinterPluggedInIsOfferedUntilUnplugged() throws Exception {
        Activity pos = newShop();
        Application app = RuntimeEnvironment.getApplication();
        // A device with class 0 and no product name is registered without any attach broadcast.
        UsbDevice nameless = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 2, 3, 0, 0, "Acme", null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(nameless, false); // passed over, not a printer
        assertEquals(List.of(), names(pos));
        // Device class 7 is the class the USB standard assigns to printers. The product name "POS
        // Printer" is what the offered entries are named after.
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22304, 7, 1, 2, "Sewoo", "POS Printer", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        // Idling the main looper lets the app's attach receiver run, and that receiver requests
        // permission through its own PendingIntent.
        shadowOf(Looper.getMainLooper()).idle();
        // The system answers the permission request through the app's own PendingIntent.
        PendingIntent grant = PendingIntent.getBroadcast(app, 0, new Intent("obronor.com.restaurant.USB_PERMISSION").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns only an existing matching PendingIntent, so a non-null result
        // shows that the app registered its permission request.
        assertNotNull(grant);
        // The fill-in intent carries the device and a granted flag, as the system's answer would.
        grant.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> names(pos).contains("POS Printer USB 80mm"));
        assertEquals("POS Printer connected!", ShadowToast.getTextOfLatestToast());
        // One printer device yields two offered entries, one for 80 mm paper and one for 58 mm
        // paper.
        assertTrue(names(pos).contains("POS Printer USB 58mm"));
        tap(pos, R.id.vTap4);
        tap(pos, R.id.tabPrinter);
        settle();
        tap(pos, R.id.bAdd);
        tap(pos, R.id.bAddPrinterUSB);
        tap(pos, R.id.vPrinterType);
        pick("Label printer");
        tap(pos, R.id.bSave);
        waitFor(() -> Printer.getAllPrinters(pos).size() == 1);
        // Choosing "Label printer" is stored as type 4.
        assertEquals(4, Printer.getAllPrinters(pos).get(0).type);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        // Detaching has to remove both paper-width entries, not just one.
        waitFor(() -> !names(pos).contains("POS Printer USB 58mm") && !names(pos).contains("POS Printer USB 80mm"));
    }
}
