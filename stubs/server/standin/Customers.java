package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static standin.Core.str;
import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/** Customers: one customer with its orders, the customer's QR picture, and the vendor's support log-in into a client company. */
final class Customers {
    private Customers() {
    }

    static final String C = "tblCustomers";

    static void register(StandInServer s) {
        s.lists.put("tblCustomer_M", Customers::withOrders);
        s.actions.put("RES_RENDERQROFCUSTOMER", r -> qr(s, r));
        s.actions.put("RES_LOGIN_SUPPORT", r -> support(s, r));
    }

    /** The customer at top level (its own string "status" kept) with its orders, newest first; "ret" carries the success mark. */
    static JsonObject withOrders(StandInServer.Req r) {
        Company c = r.c;
        JsonObject cu = c.get(C, r.num("customerid", -1));
        if (cu == null) return fail("customer not found");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : c.table(Orders.O).values())
            if (o.get("customerid").getAsLong() == cu.get("customerid").getAsLong() && !str(o, "orderstatus").equals("ME")) l.add(0, o);
        JsonObject o = c.out(C, cu);
        o.add("orders", Core.rows(c, Orders.O, l));
        o.add("ret", ok());
        return o;
    }

    /** Draws the customer's code "C|company|number" where the app fetches it: qrcode/company/customers/number.png. */
    static JsonObject qr(StandInServer s, StandInServer.Req r) throws Exception {
        JsonObject cu = r.c.get(C, r.num("customerid", -1));
        if (cu == null || str(cu, "customerno").isEmpty()) return fail("customer not found");
        String no = Stores.dec(str(cu, "customerno"));
        s.files.put("/files/qrcode/" + r.c.id + "/customers/" + no + ".png", Settings.png("C|" + r.c.id + "|" + no));
        return ok();
    }

    /**
     * A support account (a live worker whose e-mail the system property pos.support names, comma-separated; none by default)
     * whose own company keeps the client company as a live customer numbered "ZAPOS<companyid>" gets a session in that
     * company, as its master worker under the support e-mail.
     */
    static JsonObject support(StandInServer s, StandInServer.Req r) {
        String email = r.get("email").trim();
        Company target = s.company((int) r.num("companyid", -1));
        if (email.isEmpty() || !List.of(System.getProperty("pos.support", "").trim().split("\\s*,\\s*")).contains(email) || target == null)
            return fail("not allowed");
        for (Object[] w : Core.workers(s, email)) {
            for (JsonObject cu : ((Company) w[0]).list(C, -1)) {
                if (!str(cu, "customerno").equals("ZAPOS" + target.id)) continue;
                for (JsonObject m : target.list("tblWorkers", -1)) {
                    if (m.get("ismaster").getAsInt() != 1) continue;
                    JsonObject as = m.deepCopy();
                    as.addProperty("email", email);
                    as.addProperty("password", "");
                    return Core.session(s, target, as);
                }
            }
        }
        return fail("not allowed");
    }
}
