package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static standin.Core.str;
import static standin.StandInServer.ok;

/** Stock kept per store and material, computed from the stored bills, counts and sold orders; the stock reports. */
final class Stores {
    private Stores() {
    }

    static final String B = "tblBillMaterials", T = "tblTotalsStores";

    static void register(StandInServer s) {
        s.lists.put("checkinstores", Stores::checkin);
        s.lists.put("bill_pnx", Stores::history);
        s.actions.put("RES_REPORTMATERIALSINSTORE2", r -> report(r, "PN"));
        s.actions.put("RES_REPORTMATERIALSOUTSTORE2", r -> report(r, "PX"));
    }

    /** Live goods-in (PN) and goods-out (PX) bills that move stock: approved (ON) or paid (OF). */
    static List<JsonObject> moves(Company c) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : c.list(B, -1))
            if (str(b, "billtype").matches("PN|PX") && str(b, "status").matches("ON|OF")) l.add(b);
        return l;
    }

    static double qty(JsonObject b, long mat) {
        double q = 0;
        for (JsonElement e : b.getAsJsonArray("materials")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("materialid").getAsLong() == mat && !"DE".equals(str(d, "status"))) q += d.get("quantity").getAsDouble();
        }
        return q;
    }

    /** {input, export, used} of a material in a store after the given time (server ms, -1 = from the start). */
    static double[] flow(Company c, long mat, long store, long after) {
        double[] f = new double[3];
        for (JsonObject b : moves(c)) {
            if (c.parse(str(b, "idateinout")) <= after) continue;
            double q = qty(b, mat);
            boolean in = str(b, "billtype").equals("PN");
            if (b.get("storeid").getAsLong() == store) f[in ? 0 : 1] += q;
            if (!in && b.get("tostoreid").getAsLong() == store) f[0] += q;
        }
        JsonObject m = c.get("tblMaterials", mat);
        for (JsonObject o : m == null ? new ArrayList<JsonObject>() : c.list(Orders.O, -1)) {
            if (!str(o, "orderstatus").equals("OF") || c.parse(str(o, "timeend")) <= after) continue;
            for (JsonObject it : c.list(Orders.I, -1))
                if (it.get("orderid").getAsLong() == o.get("orderid").getAsLong())
                    f[2] += it.get("quantity").getAsDouble() * recipe(c, m, it.get("menuitemid").getAsLong(), store);
        }
        return f;
    }

    /** How much of the material one unit of the menu item takes from the store: the material's own link, else the menu's recipe. */
    static double recipe(Company c, JsonObject m, long menu, long store) {
        JsonObject mi = c.get("tblMenuItems", menu);
        for (JsonElement e : m.getAsJsonArray("menuitems"))
            if (e.getAsJsonObject().get("menuitemid").getAsLong() == menu) return share(e.getAsJsonObject(), store);
        if (mi != null) for (JsonElement e : mi.getAsJsonArray("materials"))
            if (e.getAsJsonObject().get("materialid").getAsLong() == m.get("materialid").getAsLong()) return share(e.getAsJsonObject(), store);
        return 0;
    }

    static double share(JsonObject link, long store) {
        return link.get("storeid").getAsLong() == store ? link.get("quantity").getAsDouble() : 0;
    }

    /** A goods-in or goods-out bill paid from or into a wallet keeps one money note: goods in take money out, goods out bring it in. */
    static void billed(Company c, JsonObject b) {
        long bill = b.get("billid").getAsLong(), wallet = b.get("accountid").getAsLong();
        boolean on = str(b, "billtype").matches("PN|PX") && str(b, "status").matches("ON|OF") && wallet >= 0;
        JsonObject n = null;
        for (JsonObject x : c.list("tblNoteMoneys", -1)) if (x.get("billid").getAsLong() == bill) n = x;
        if (n == null && !on) return;
        if (n == null) {
            n = new JsonObject();
            n.addProperty("noteid", c.newId("tblNoteMoneys"));
            n.addProperty("billid", bill);
            n.addProperty("inotetime", str(b, "idateinout"));
        } else c.touch("tblAccountsMoney", n.get("accountid").getAsLong());
        double sum = 0;
        for (JsonElement e : b.getAsJsonArray("materials"))
            if (!"DE".equals(str(e.getAsJsonObject(), "status"))) sum += e.getAsJsonObject().get("quantity").getAsDouble() * e.getAsJsonObject().get("price").getAsDouble();
        n.addProperty("status", on ? "ON" : "DE");
        n.addProperty("inorout", str(b, "billtype").equals("PN") ? 1 : 0);
        n.addProperty("accountid", wallet);
        n.addProperty("totalmoney", sum);
        c.put("tblNoteMoneys", n);
        c.touch("tblAccountsMoney", wallet);
    }

    /** An approved proposal (DX, ON) becomes, once, the goods-in bill (PN, ON) that the receivers record receipts against:
     *  proposalno its billno, the same store and material lines. Gives the new bill, else null. */
    static JsonObject proposed(Company c, JsonObject dx) {
        if (!str(dx, "billtype").equals("DX") || !str(dx, "status").equals("ON")) return null;
        for (JsonObject b : c.table(B).values()) if (str(b, "billtype").equals("PN") && str(b, "proposalno").equals(str(dx, "billno"))) return null;
        JsonObject pn = Orders.blank(B);
        long id = c.newId(B);
        pn.addProperty("billid", id);
        pn.addProperty("billno", "PN" + str(dx, "billno").replaceFirst("^DX", ""));
        pn.add("proposalno", dx.get("billno"));
        pn.addProperty("billtype", "PN");
        pn.addProperty("status", "ON");
        pn.addProperty("idateinout", c.now());
        for (String k : new String[]{"storeid", "partnerid", "workeridinput", "approveid"}) pn.add(k, dx.get(k));
        for (JsonElement e : dx.getAsJsonArray("materials")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            d.addProperty("billid", id);
            pn.getAsJsonArray("materials").add(d);
        }
        return c.put(B, pn);
    }

    /** The count steps of a material in a store: the open one (from the last count to now) first, then the counts, newest first. */
    static JsonObject checkin(StandInServer.Req r) {
        Company c = r.c;
        long mat = r.num("materialid", -2), store = r.num("storeid", -2);
        List<JsonObject> steps = new ArrayList<>();
        for (JsonObject t : c.list(T, -1))
            if (t.get("materialid").getAsLong() == mat && t.get("storeid").getAsLong() == store) steps.add(c.out(T, t));
        steps.sort(Comparator.<JsonObject>comparingLong(t -> c.parse(str(t, "itimeupdate"))).thenComparingLong(t -> t.get("stepid").getAsLong()));
        String from = "NA";
        for (JsonObject t : steps) {
            t.addProperty("itimefrom", from);
            from = str(t, "itimeupdate");
        }
        JsonObject last = steps.isEmpty() ? null : steps.get(steps.size() - 1);
        double start = last == null ? 0 : last.get("totalsfix").getAsDouble();
        double[] f = flow(c, mat, store, last == null ? -1 : c.parse(from));
        JsonObject open = Company.obj("{stepid:-1,status:ON}");
        open.addProperty("companyid", c.id);
        open.addProperty("materialid", mat);
        open.addProperty("storeid", store);
        open.addProperty("workerid", r.s.workerId);
        open.addProperty("itimefrom", from);
        open.addProperty("itimeupdate", c.now());
        open.addProperty("start", start);
        open.addProperty("input", f[0]);
        open.addProperty("export", f[1]);
        open.addProperty("used", f[2]);
        open.addProperty("totalsfix", start + f[0] - f[1] - f[2]);
        JsonArray a = new JsonArray();
        a.add(open);
        for (int i = steps.size() - 1; i >= 0; i--) a.add(steps.get(i));
        return Core.materials(c, new ArrayList<>(), a);
    }

    /** The goods-in and goods-out bills of a store (-1 = all), newest first, 20 a page. */
    static JsonObject history(StandInServer.Req r) {
        Company c = r.c;
        long store = r.num("storeid", -1);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : c.list(B, -1))
            if (str(b, "billtype").matches("PN|PX") && (store < 0 || b.get("storeid").getAsLong() == store || b.get("tostoreid").getAsLong() == store)) l.add(b);
        l.sort((a, b) -> Long.compare(c.parse(str(b, "idateinout")), c.parse(str(a, "idateinout"))));
        JsonObject o = ok();
        o.add("bills", Core.rows(c, B, Core.page(l, (int) r.num("page", 0), 20)));
        o.addProperty("iservertime", c.now());
        return o;
    }

    /** Money of the PN (in) or PX (out) bills of a store (-1 = all) in the range, per material and per day. */
    static JsonObject report(StandInServer.Req r, String type) {
        Company c = r.c;
        long store = r.num("storeid", -1), from = range(c, r.get("fromdate")), to = range(c, r.get("todate"));
        Map<Long, Double> byMat = new TreeMap<>();
        Map<String, Double> byDay = new TreeMap<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        for (JsonObject b : moves(c)) {
            long t = c.parse(str(b, "idateinout"));
            if (!str(b, "billtype").equals(type) || (store >= 0 && b.get("storeid").getAsLong() != store) || t < from || (to >= 0 && t > to)) continue;
            for (JsonElement e : b.getAsJsonArray("materials")) {
                JsonObject d = e.getAsJsonObject();
                if ("DE".equals(str(d, "status"))) continue;
                double v = d.get("quantity").getAsDouble() * d.get("price").getAsDouble();
                byMat.merge(d.get("materialid").getAsLong(), v, Double::sum);
                byDay.merge(day.format(t + c.offset), v, Double::sum);
            }
        }
        JsonArray list = new JsonArray(), times = new JsonArray();
        for (Map.Entry<Long, Double> e : byMat.entrySet()) {
            JsonObject m = c.get("tblMaterials", e.getKey());
            list.add(item(e.getKey(), m == null ? "" + e.getKey() : dec(str(m, "materialname")), e.getValue()));
        }
        for (Map.Entry<String, Double> e : byDay.entrySet()) {
            String k = e.getKey();
            times.add(item(-1, k.substring(6) + "/" + k.substring(4, 6) + "/" + k.substring(0, 4), e.getValue()));
        }
        JsonObject o = ok();
        o.add("list", list);
        o.add("times", times);
        return o;
    }

    static JsonObject item(long id, String name, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("idd", id);
        o.addProperty("name", name);
        o.addProperty("value", value);
        return o;
    }

    /** Server ms of a report time "MM/dd/yyyy HH:mm:ss" in the company's local time; -1 when empty. */
    static long range(Company c, String t) {
        try {
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(t.trim()).getTime() - c.offset;
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    /** The client's DeEncodeUrl, for labels shown as sent. */
    static String dec(String v) {
        return v.replace("#3C", "<").replace("#3E", ">").replace("#2F", "/").replace("#2R", "\"").replace("#20", " ")
                .replace("#3A", ":").replace("#2D", "-").replace("#2K", "&").replace("#2T", "%");
    }
}
