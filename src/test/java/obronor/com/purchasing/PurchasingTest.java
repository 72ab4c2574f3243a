/*
 * Drives the purchasing and receiving screens through Robolectric on a company seeded row by row
 * with up(), then checks the bills the server holds through bills() and bill(). Each test logs in
 * with logInAs(), which resets the company on the device, and taps through the screens; waitFor()
 * then polls until both the server data and the screen agree. calling() sets up a goods-in bill
 * with one receipt and opens it as the receiver, so the receipt tests start on that bill. scan()
 * runs the scanner screen by hand and hands its result back to the module activity held in st.
 */
package obronor.com.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.restaurant.R;
import obronor.com.stores.StoresBase;

/** Purchasing and receiving: each from the log-in, on a fresh company. */
public class PurchasingTest extends StoresBase {
    /** A company with its store 1 "Main" from the sign-up, supplier 1 "Acme", materials 1 "Milk" (code M1, price 2) and 2 "Sugar" (S1, 5), and a manager "boss" (role 1, may request purchases). */
    void company() throws Exception {
        // signUp returns the owner's address, and the manager's address is built from it with a
        // prefix, so each run gets fresh, distinct log-ins.
        email = signUp(newEmail(), "secret1", 2);
        up("tblPartners", "{partnerid:1,partnername:'Acme'}");
        up("tblMaterials", "{materialid:1,materialno:'M1',materialname:'Milk',price:2}");
        up("tblMaterials", "{materialid:2,materialno:'S1',materialname:'Sugar',price:5}");
        up("tblWorkers", "{workerid:2,partid:1,role:1,workername:'Boss',password:'secret1',email:'boss" + email + "',wfuc:[{workerid:2,functionkey:'YEUCAU'}]}");
    }

    /** This user logs in on the device (after whoever was on it) and lands on the module the app opens. */
    void logInAs(String who) {
        requestsLand(); // the previous user's saves are answered before the login is reset
        // Clearing the company makes the next log-in load its company again rather than keep the
        // one cached from the previous user.
        MyLogin.getInstance().company = null;
        st = logIn(who, "secret1");
        settle();
    }

    /** The company's owner on the Stores module, its goods-in tab. */
    void stores() throws Exception {
        company();
        logInAs(email);
        tap(R.id.iMenu);
        click(st, R.id.mnuStores);
        // The menu starts a new activity; st is moved onto it so that later taps and scan() act on
        // the Stores screen.
        st = next(st);
        settle();
    }

    /** The company with a receiver "recv" (role 6). */
    void receiving() throws Exception {
        company();
        up("tblWorkers", "{workerid:3,partid:1,role:6,workername:'Recv',password:'secret1',email:'recv" + email + "'}");
    }

    /** A bill's store 1, supplier 1 and today's date, and its first line of Milk, whose quantity follows. */
    static String milk() {
        // The string stops right after "quantity:", so the caller appends the number and closes
        // the line and the array; milk() + "5}]}" gives a single line of 5 Milk. The date uses the
        // "HH:mm dd/MM/yyyy" form, taken from the current clock.
        return ",storeid:1,partnerid:1,idateinout:'" + new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date()) + "',materials:[{materialid:1,subcode:'M1',price:2,status:'NA',quantity:";
    }

    /** The company with a receiver (role 6) and a goods-in bill PN1 of 10 Milk from Acme, made from proposal DX1, with the receipt
     *  IN1 of 4 Milk; the receiver logs in and opens PN1 from the list. */
    void calling() throws Exception {
        calling("");
    }

    /** As calling(), PN1 also ordering these lines. */
    void calling(String more) throws Exception {
        receiving();
        String t = milk();
        // Any extra lines in more go between the Milk line and the closing "]}", so they join the
        // same materials array; with the Sugar line from the two-code test, PN1 orders 10 Milk and
        // 8 Sugar.
        up("tblBillMaterials", "{billid:1,billno:'PN1',proposalno:'DX1',billtype:'PN',status:'ON'" + t + "10}" + more + "]}");
        // proposalno PN1 ties this IN bill to PN1 as one of its receipts.
        up("tblBillMaterials", "{billid:2,billno:'IN1',proposalno:'PN1',billtype:'IN',status:'NA'" + t + "4}]}");
        logInAs("recv" + email);
        pick(R.id.table, "PN1");
    }

    JsonArray bills(String type) {
        // The type goes into the filter unquoted, for example {billtype:PN}.
        return held("bills", "bills", "call", "{billtype:" + type + "}");
    }

    JsonObject bill(String type) {
        // Gson's JsonArray.get throws when the list is empty, so call this only after a wait has
        // seen at least one bill of that type.
        return bills(type).get(0).getAsJsonObject();
    }

    /** Taps the shown scan button and reads the code on the scanner screen, whose result goes back to the module. */
    void scan(String code) {
        tap(R.id.bScan);
        // The intent is captured before moving on, because receiveResult below must be given the
        // same request the module started.
        Intent asked = shadowOf(st).peekNextStartedActivityForResult().intent;
        Activity s = next(st);
        // The scanner form is read by position: its first child takes the code and its second
        // confirms it.
        ViewGroup form = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText(code);
        form.getChildAt(1).performClick();
        // The scanner's result code and intent are handed back to the module through its shadow,
        // which then runs the module's result handling.
        shadowOf(st).receiveResult(asked, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        settle();
    }

    @Test
    public void receivesGoodsWithAGoodsInBill() throws Exception {
        stores();
        tap(R.id.bAdd);
        tap(R.id.vStoreIn);
        pick(0, "Main");
        tap(R.id.vPartner);
        pick(R.id.lst_list, "Acme");
        tap(R.id.bAdd);
        pick(R.id.lst_list, "Milk");
        enter(R.id.tfQty, "10");
        touch(R.id.bApply);
        scan("S1");
        enter(R.id.tfQty, "4");
        touch(R.id.bApply);
        tap(R.id.bSave);
        // The wait also checks the status label, because 10 Milk at 2 plus 4 Sugar at 5 come to
        // 40.
        waitFor(() -> bills("PN").size() == 1 && sees(R.id.lbStatus, "40"));
        assertEquals(1, bill("PN").get("partnerid").getAsInt());
        // The saved bill has already put the 10 Milk into stock, before any payment.
        assertEquals(10, stock(1), 0);
        tap(R.id.bPayment);
        tap(R.id.mTapOk);
        waitFor(() -> bill("PN").get("approveid").getAsInt() == 1);
        tap(R.id.bDel);
        tap(R.id.mTapOk);
        // Deleting the paid bill removes it from the server and from the table, and the check
        // below shows its 10 Milk taken back out of stock.
        waitFor(() -> bills("PN").size() == 0 && !sees(R.id.table, "PNX"));
        assertEquals(0, stock(1), 0);
    }

    @Test
    public void refusesAScannedCodeOfNoMaterial() throws Exception {
        stores();
        tap(R.id.bAdd);
        scan("X9");
        // The toast must match this exact text, and the empty table and missing save button show
        // that nothing was added for the unknown code.
        assertEquals("Ma\u0303 ha\u0300ng kh\u00f4ng h\u01a1\u0323p l\u00ea\u0323, xin vui lo\u0300ng ki\u00ea\u0309m tra va\u0300 th\u01b0\u0323c hi\u00ea\u0323n la\u0323i!",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((AdapterView<?>) shown(R.id.table)).getCount());
        assertNull(shown(R.id.bSave));
    }

    @Test
    public void requestsAPurchaseThatTheOwnerApproves() throws Exception {
        company();
        logInAs("boss" + email);
        tap(R.id.bBuy);
        tap(R.id.bAdd);
        tap(R.id.vStoreIn);
        pick(0, "Main");
        tap(R.id.bAdd);
        pick(R.id.lst_list, "Milk");
        enter(R.id.tfQty, "5");
        touch(R.id.bApply);
        tap(R.id.bSave);
        // The payment button showing is what signals that the saved request has been reopened on
        // screen.
        waitFor(() -> bills("DX").size() == 1 && shown(R.id.bPayment) != null);
        assertEquals("NA", bill("DX").get("status").getAsString());
        assertEquals(5, bill("DX").getAsJsonArray("materials").get(0).getAsJsonObject().get("quantity").getAsDouble(), 0);
        assertNull(shown(R.id.bApply)); // no one approves their own request
        logInAs(email);
        tap(R.id.bBuy);
        pick(R.id.table, "Main");
        tap(R.id.bApply);
        tap(R.id.mTapOk);
        // Approval moves the request from NA to ON, and the apply button goes away, so the same
        // request cannot be approved a second time.
        waitFor(() -> bill("DX").get("status").getAsString().equals("ON") && shown(R.id.bApply) == null);
        assertEquals(1, bill("DX").get("approveid").getAsInt());
        tap(R.id.bDel);
        tap(R.id.mTapOk);
        waitFor(() -> bills("DX").size() == 0);
    }

    @Test
    public void anApprovedProposalComesToTheReceiverAsAGoodsInBill() throws Exception {
        receiving();
        // workeridinput 2 marks the manager as the one who made this proposal, which is still NA
        // and so waits for the owner.
        up("tblBillMaterials", "{billid:1,billno:'DX7',billtype:'DX',status:'NA',workeridinput:2" + milk() + "5}]}");
        logInAs(email);
        tap(R.id.bBuy);
        pick(R.id.table, "Main");
        tap(R.id.bApply);
        tap(R.id.mTapOk);
        // Approving DX7 creates a single PN bill, which the receiver finds below as PN7.
        waitFor(() -> bills("PN").size() == 1);
        logInAs("recv" + email);
        pick(R.id.table, "PN7");
        scan("M1");
        pick(R.id.table, "Milk");
        touch(R.id.bApply);
        tap(R.id.bSave);
        waitFor(() -> bill("PN").getAsJsonArray("bills").size() == 1);
        JsonObject in = bill("PN").getAsJsonArray("bills").get(0).getAsJsonObject();
        // The joined string checks three things at once: the PN keeps DX7 as its proposal, and its
        // receipt is an IN bill for store 1.
        assertEquals("DX7 IN 1", bill("PN").get("proposalno").getAsString() + " " + in.get("billtype").getAsString() + " " + in.get("storeid"));
    }

    @Test
    public void followsAGoodsInBillAndItsReceipts() throws Exception {
        calling();
        pick(R.id.table, "IN1");
        // Opening IN1 shows its own number and the 4 Milk it received.
        waitFor(() -> sees(R.id.tfNo, "IN1") && sees(R.id.lbQty, "+4"));
        tap(R.id.bBack);
        tap(R.id.vTab1);
        // The first tab sums the receipts per line: 4 Milk received against the 10 ordered.
        waitFor(() -> sees(R.id.lbMaterialName, "Milk") && sees(R.id.lbQtyIN, "4") && sees(R.id.lbQty, "+10"));
    }

    @Test
    public void recordsAReceiptByScanning() throws Exception {
        calling();
        scan("M1");
        pick(R.id.table, "Milk");
        tap(R.id.bAdd);
        tap(R.id.bAdd);
        // Two taps of add and one of decrease leave the quantity that the save below records as 2.
        tap(R.id.bDec);
        touch(R.id.bApply);
        tap(R.id.bSave);
        waitFor(() -> bill("PN").getAsJsonArray("bills").size() == 2);
        JsonObject in = bill("PN").getAsJsonArray("bills").get(1).getAsJsonObject();
        assertEquals("IN", in.get("billtype").getAsString());
        assertEquals(2, in.getAsJsonArray("materials").get(0).getAsJsonObject().get("quantity").getAsDouble(), 0);
        tap(R.id.bBack);
        tap(R.id.vTab1);
        // The total received grows from 4 to 6: the 4 from IN1 plus the 2 from the new receipt.
        waitFor(() -> sees(R.id.lbQtyIN, "6"));
    }

    @Test
    public void recordsTwoScannedCodesInARowEachWithItsQuantity() throws Exception {
        calling(",{materialid:2,subcode:'S1',price:5,status:'NA',quantity:8}");
        scan("M1");
        pick(R.id.table, "Milk");
        tap(R.id.bAdd);
        touch(R.id.bApply);
        scan("S1"); // reaches the receipt, not the closed quantity editor
        pick(R.id.table, "Sugar");
        enter(R.id.tfQty, "3");
        touch(R.id.bApply);
        // Both lines must be on the receipt before saving: +2 Milk from the scan and one add, and
        // +3 Sugar typed in.
        waitFor(() -> sees(R.id.table, "+2") && sees(R.id.table, "+3"));
        tap(R.id.bSave);
        waitFor(() -> bill("PN").getAsJsonArray("bills").size() == 2);
        JsonArray got = bill("PN").getAsJsonArray("bills").get(1).getAsJsonObject().getAsJsonArray("materials");
        assertEquals(2, got.size());
        JsonObject milk = got.get(0).getAsJsonObject(), sugar = got.get(1).getAsJsonObject();
        // materialid is printed as its raw Json value and quantity as a double, which gives "1 2.0
        // 2 3.0".
        assertEquals("1 2.0 2 3.0", milk.get("materialid") + " " + milk.get("quantity").getAsDouble() + " " + sugar.get("materialid") + " " + sugar.get("quantity").getAsDouble());
    }

    @Test
    public void managesSuppliersThatTheBillOffers() throws Exception {
        company();
        logInAs(email);
        // The change is made only on the cached company object after log-in and is never uploaded.
        MyLogin.getInstance().company.versionname = "PRO"; // the free edition hides this page: a paid one, in test code only
        tap(R.id.vTap4);
        tap(R.id.vPagePartners);
        tap(R.id.bAdd);
        enter(R.id.tfName, "Fresh Farm");
        enter(R.id.tfTelephone, "555 0101");
        tap(R.id.bSave);
        waitFor(() -> sees(R.id.table, "Fresh Farm"));
        pick(R.id.table, "Acme");
        tap(R.id.bDel);
        tap(R.id.mTapOk);
        // Deleting Acme leaves only the new supplier on the server.
        waitFor(() -> held("partners", "partners").size() == 1);
        JsonObject p = held("partners", "partners").get(0).getAsJsonObject();
        assertEquals("Fresh#20Farm 555#200101", p.get("partnername").getAsString() + " " + p.get("telephone").getAsString()); // as the app encodes them
        tap(R.id.iMenu);
        click(st, R.id.mnuStores);
        st = next(st);
        settle();
        tap(R.id.bAdd);
        tap(R.id.vPartner);
        // The supplier picker on a new goods-in bill lists the server's current suppliers, so Acme
        // is gone and Fresh Farm appears.
        waitFor(() -> sees(R.id.lst_list, "Fresh Farm") && !sees(R.id.lst_list, "Acme"));
    }
}
