/*
 * Drives the Stores module through its screens on a fresh company per test, then checks both what
 * the screens show and what the server holds afterwards. stocked() seeds the server with a second
 * store, one material and a goods-in bill, and open() logs in and opens the module. Every step
 * goes through the StoresBase helpers tap, pick, enter, touch and press, and each of these lets
 * the screens settle before the next one. stocked() must run before open(), because open() reuses
 * the email stocked() set and signs up only when none is set yet.
 */
package obronor.com.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.restaurant.R;

/** Stores and inventory: each from the log-in and the module menu, on a fresh company. */
public class StoresTest extends StoresBase {
    /** Logs the company in and opens the Stores module from the module menu. */
    void open() throws Exception {
        // Signs up only when no company exists yet, so a test that called stocked() first logs
        // into that seeded company instead of a new one.
        if (email == null) email = signUp(newEmail(), "secret1", 2);
        Activity pos = logIn(email, "secret1");
        click(pos, R.id.iMenu);
        click(pos, R.id.mnuStores);
        // st is the activity that the StoresBase helpers top() and settle() read, so it has to be
        // set before any tap.
        st = next(pos);
    }

    /** A company with its store 1 "Main" from the sign-up and a store 2 "Side", material 1 "Milk" and a goods-in bill of 10 Milk at 2 into Main. */
    void stocked() throws Exception {
        // Always signs up anew and overwrites any earlier email, which is why stocked() comes
        // before open().
        email = signUp(newEmail(), "secret1", 2);
        up("tblStores", "{storeid:2,storename:'Side'}");
        up("tblMaterials", "{materialid:1,materialno:'M1',materialname:'Milk',price:2}");
        // Worked numbers: 10 Milk at 2 into store 1 is why the count later shows 10.0 in Main and
        // the report total shows 20 (10 × 2).
        bill(1, "PN", 10, 2);
    }

    void bill(int id, String type, double qty, double price) throws Exception {
        // billno is the type followed by the id, so bill(1, "PN", ...) gives "PN1", which the
        // warehouse test looks for. The bill is dated now, and every bill goes into store 1. up()
        // turns the single quotes into double quotes before upload.
        up("tblBillMaterials", "{billid:" + id + ",billno:'" + type + id + "',billtype:'" + type + "',status:'ON',storeid:1,idateinout:'"
                + new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date()) + "',materials:[{billid:" + id + ",materialid:1,subcode:'',quantity:" + qty + ",price:" + price + ",status:'NA'}]}");
    }

    // ---- the jobs ----

    @Test
    public void managesGoodsAndTheirGroups() throws Exception {
        open();
        tap(R.id.vTapMaterials);
        tap(R.id.bGroup);
        tap(R.id.bAdd);
        enter(R.id.tfName, "Drinks");
        tap(R.id.bSave);
        // Waits until the server holds exactly one group before leaving the group editor, so that
        // Drinks is there to pick in the material editor.
        waitFor(() -> held("mgroups", "groups").size() == 1);
        tap(R.id.bBack);
        tap(R.id.bAdd);
        enter(R.id.tfNo, "M1");
        enter(R.id.tfName, "Milk");
        enter(R.id.tfPrice, "2.5");
        tap(R.id.vGroup);
        pick(R.id.lst_list, "Drinks");
        tap(R.id.bSave);
        waitFor(() -> sees(R.id.table, "Milk"));
        // The fresh company has only this one material, so index 0 is Milk.
        JsonObject m = held("materials", "materials").get(0).getAsJsonObject();
        assertEquals("Milk", m.get("materialname").getAsString());
        assertEquals(2.5, m.get("price").getAsDouble(), 0);
        // The material's group id must equal the id the server gave the new group, which shows
        // that the pick linked them.
        assertEquals(held("mgroups", "groups").get(0).getAsJsonObject().get("materialtypeid"), m.get("materialtypeid"));
    }

    @Test
    public void issuesGoodsOutOfOneStoreIntoAnother() throws Exception {
        stocked();
        open();
        tap(R.id.vTapOutput);
        tap(R.id.bAdd);
        tap(R.id.vStoreOut);
        // A list id of 0 makes pick use the open dialog's list or its row of views.
        pick(0, "Main");
        tap(R.id.vToStore);
        pick(0, "Side");
        tap(R.id.vWallet);
        pick(0, "Sales");
        tap(R.id.bAdd);
        pick(R.id.lst_list, "Milk");
        enter(R.id.tfQty, "3");
        // bApply responds to a touch rather than a click, hence touch().
        touch(R.id.bApply);
        tap(R.id.bSave);
        waitFor(() -> sees(R.id.table, "Main"));
        assertEquals(1, held("bills", "bills", "call", "{billtype:PX}").size());
        // Worked numbers: Main starts with 10 Milk, and 3 are issued to Side, so Side's stock is
        // 3. At price 2 the wallet total is 3 × 2 = 6, and Main's count below must read 10 − 3 =
        // 7.0.
        assertEquals(3, stock(2), 0);
        assertEquals(6, held("wallets", "wallets").get(0).getAsJsonObject().get("totals").getAsDouble(), 0);
        tap(R.id.vTap2);
        tap(R.id.vStoreCheck);
        pick(0, "Main");
        waitFor(() -> sees(R.id.table, "7.0"));
    }

    @Test
    public void countsStockAndSetsItsWarningLevel() throws Exception {
        stocked();
        open();
        tap(R.id.vTap2);
        tap(R.id.vStoreCheck);
        pick(0, "Main");
        waitFor(() -> sees(R.id.table, "10.0"));
        pick(R.id.table, "Milk");
        // The count field and the warning field each open the calculator. Here 8 is entered as the
        // counted stock and 9 as the warning level.
        touch(R.id.vTaskTotalFix);
        press("8", "OK");
        touch(R.id.vTaskWarringValue);
        press("9", "OK");
        tap(R.id.bSave);
        tap(R.id.mTapOk);
        waitFor(() -> sees(R.id.table, "8.0"));
        // With stock 8 below the warning level 9, the row's vEnd marker is red.
        assertEquals(Color.RED, ((ColorDrawable) shown(R.id.vEnd).getBackground()).getColor());
        // steps() lists the open step first, so index 1 is the step before it, and that step holds
        // the saved count of 8.
        assertEquals(8, steps(1).get(1).getAsJsonObject().get("totalsfix").getAsDouble(), 0);
        assertEquals(8, stock(1), 0);
        assertEquals(9, held("materials", "materials").get(0).getAsJsonObject().get("warringvalue").getAsDouble(), 0);
    }

    @Test
    public void reportsGoodsInAndOutOfTheMonth() throws Exception {
        stocked();
        // Worked numbers: the goods-in report totals 10 × 2 = 20, and Main's goods-out report
        // totals this bill's 4 × 2.5 = 10.
        bill(2, "PX", 4, 2.5);
        open();
        tap(R.id.vTap3);
        waitFor(() -> sees(R.id.lst_list, "Milk") && sees(R.id.txtTotalsMoney, "20"));
        tap(R.id.vTapOutput);
        tap(R.id.vTaskStores);
        pick(0, "Main");
        waitFor(() -> sees(R.id.lst_list, "Milk") && sees(R.id.txtTotalsMoney, "10"));
    }

    @Test
    public void managesWarehousesAndTheirBills() throws Exception {
        stocked();
        open();
        // Set after open() and before the page is tapped, because the free edition hides it. Only
        // the in-memory company is changed.
        MyLogin.getInstance().company.versionname = "PRO"; // the free edition hides this page
        tap(R.id.vTap4);
        tap(R.id.vPageStores);
        tap(R.id.bAdd);
        enter(R.id.tfName, "Cold room");
        tap(R.id.bSave);
        waitFor(() -> sees(R.id.table, "Cold room"));
        // Three stores: Main from the sign-up, Side from stocked() and the new Cold room.
        assertEquals(3, held("stores", "stores").size());
        pick(R.id.table, "Main");
        // Tapping Main lists its bills, and PN1 from stocked() is among them.
        waitFor(() -> sees(R.id.table, "PN1"));
    }

    @Test
    public void refusesAGoodsOutBillWithoutAStore() throws Exception {
        stocked();
        open();
        tap(R.id.vTapOutput);
        tap(R.id.bAdd);
        tap(R.id.bAdd);
        pick(R.id.lst_list, "Milk");
        touch(R.id.bApply);
        tap(R.id.bSave);
        // No store was picked, so the save is refused with a toast and no PX bill reaches the
        // server.
        assertEquals(str(R.string.zapos_invalid_data), ShadowToast.getTextOfLatestToast());
        assertTrue(held("bills", "bills", "call", "{billtype:PX}").isEmpty());
    }
}
