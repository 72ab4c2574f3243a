package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Core.enc;
import static standin.Core.str;
import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/** POS orders: the open list and its sync, items, guests, tables, totals, close / undo / cancel. */
final class Orders {
    private Orders() {
    }

    static final String O = "tblOrders", I = "tblOrdersMenuItems", G = "tblGuestOrders";

    static void register(StandInServer s) {
        s.lists.put("tblOrders_M", Orders::order);
        s.lists.put("orders", Orders::open);
        s.lists.put("invoices", Orders::invoices);
        s.lists.put("booking_b", Orders::bookings);
        s.actions.put("RES_ADDMENUTOORDER2", Orders::addItem);
        s.actions.put("RES_DELMENUFROMORDER", r -> itemStatus(r, r.num("itemid", -1), "DE"));
        s.actions.put("RES_BARAPPLYMENUITEM", r -> itemStatus(r, r.num("idd", -1), "ON"));
        s.actions.put("RES_BARFINISHMENUITEM", r -> itemStatus(r, r.num("idd", -1), "OF"));
        s.actions.put("RES_BARNOTFINISHMENUITEM", r -> itemStatus(r, r.num("idd", -1), "ON"));
        s.actions.put("RES_MOVEMENUTOGUEST", Orders::moveToGuest);
        s.actions.put("RES_MOVEMENUTOORDER", Orders::moveToOrder);
        s.actions.put("RES_ADDGUESTTOORDER", Orders::addGuest);
        s.actions.put("RES_DELGUESTFROMORDER", Orders::delGuest);
        s.actions.put("RES_ADDTABLETOORDER", Orders::addTables);
        s.actions.put("RES_DELTABLEFROMORDER", Orders::delTable);
        s.actions.put("RES_MEGREORDER3", Orders::mergeOrders);
        s.actions.put("RES_CLOSEORDER", r -> close(s, r));
        s.actions.put("RES_UNDOORDER", r -> reopen(r, "ON"));
        s.actions.put("RES_CANCELORDER", r -> reopen(r, "DE"));
        s.actions.put("RES_UPDATEMENUITEMSTATUS", Orders::menuStatus);
        s.actions.put("RES_RENDERQROFTABLE", r -> {
            s.files.put("/files/qrcode/" + r.c.id + "/" + r.num("tableid", -1) + ".png", Settings.png("T|" + r.c.id + "|" + r.num("tableid", -1)));
            return ok();
        });
    }

    static JsonObject blank(String t) {
        return Company.TPL.get(t).deepCopy();
    }

    static double num(JsonObject o, String k) {
        return o.get(k).getAsDouble();
    }

    static double dbl(StandInServer.Req r, String k) {
        try {
            return Double.parseDouble(r.get(k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean isOpen(JsonObject o) {
        return List.of("ON", "NA", "SA").contains(str(o, "orderstatus"));
    }

    static List<JsonObject> items(Company c, long orderid) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject i : c.list(I, -1)) if (i.get("orderid").getAsLong() == orderid) l.add(i);
        return l;
    }

    /** "status":0 followed by the row's own keys. */
    static JsonObject reply(JsonObject row) {
        JsonObject o = ok();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) o.add(e.getKey(), e.getValue());
        return o;
    }

    // ---- totals (as the client's COrders.reCalPayOnLine, without the price-rewriting sale modes) ----

    static void recalc(Company c, long orderid) {
        JsonObject o = c.get(O, orderid);
        if (o == null || !isOpen(o)) return;
        JsonObject sale = c.get("tblSales", o.get("saleid").getAsLong()), taxSale = c.get("tblSales", o.get("taxid").getAsLong());
        double amount = 0, total = 0, coin = 0, tax = 0;
        for (JsonObject it : items(c, orderid)) {
            JsonObject menu = c.get("tblMenuItems", it.get("menuitemid").getAsLong());
            double unit = num(it, "price"), q = num(it, "quantity"), sum = 0;
            if (menu == null || menu.get("typeid").getAsInt() != 2)
                for (JsonElement t : it.getAsJsonArray("itopping")) unit += num(t.getAsJsonObject(), "price");
            double p = unit * q;
            amount += p;
            if (sale != null && num(sale, "salevalue") > 0 && num(it, "saleofvalue") == 0) {
                double v = num(sale, "salevalue");
                switch (sale.get("mode").getAsInt()) {
                    case 0: sum = -v * p / 100; break;
                    case 1: if (v < 1000) sum = v * p / 100; break;
                    case 5: coin += v * p / 100; break;
                    case 6: coin += q * v; break;
                }
            }
            sum -= num(it, "saleofvalue") * p / 100;
            total += p + sum;
            double rate = menu != null && menu.get("tax").getAsInt() != -1 ? num(menu, "tax") : taxSale != null ? num(taxSale, "salevalue") : 0;
            double t = rate * (p + sum) / 100;
            tax += t;
            if (num(it, "sumsale") != sum + t) {
                it.addProperty("sumsale", sum + t);
                c.put(I, it);
            }
        }
        o.addProperty("amount", amount);
        o.addProperty("tax", tax);
        o.addProperty("coin", coin);
        o.addProperty("totalpay", total - num(o, "payed") - num(o, "paybycoin") + tax);
        c.put(O, o);
    }

    // ---- lists ----

    /** orderid -1 + tableid: a new open order on that table; else the order with its items, tables and guests. */
    static JsonObject order(StandInServer.Req r) {
        Company c = r.c;
        long id = r.num("orderid", -1);
        if (id < 0) {
            JsonObject o = blank(O);
            id = c.newId(O);
            o.addProperty("orderid", id);
            o.addProperty("ordername", String.valueOf(c.table(O).size() + 1));
            o.addProperty("workerid", r.s.workerId);
            o.addProperty("cashierid", r.s.workerId);
            o.addProperty("timebegin", c.now());
            o.addProperty("timeend", c.now());
            o.addProperty("taxid", c.info.get("taxid").getAsInt());
            o.addProperty("currencyunitid", c.info.get("currencyunitid").getAsInt());
            JsonObject table = c.get("tblTables", r.num("tableid", -1));
            if (table != null) {
                o.add("tablename", table.get("tablename"));
                JsonObject t = new JsonObject();
                t.addProperty("table_id", r.num("tableid", -1));
                o.getAsJsonArray("tables").add(t);
            }
            c.put(O, o);
        }
        JsonObject o = c.get(O, id);
        return o == null ? fail("order not found") : reply(c.out(O, o));
    }

    static JsonObject open(StandInServer.Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : r.c.list(O, -1)) if (isOpen(o)) l.add(o);
        JsonObject o = ok();
        o.add("orders", Core.rows(r.c, O, l));
        o.add("items", new JsonArray());
        o.addProperty("count", 0);
        o.addProperty("iservertime", r.c.now());
        return o;
    }

    /** Orders and items changed since fromtime; count lets the client check its open orders. */
    static JsonObject invoices(StandInServer.Req r) {
        Company c = r.c;
        long from = c.parse(r.get("fromtime"));
        double count = 0;
        for (JsonObject o : c.list(O, -1)) {
            if (!str(o, "orderstatus").equals("ON")) continue;
            count += 1;
            for (JsonObject i : items(c, o.get("orderid").getAsLong()))
                if (num(i, "quantity") > 0 && !str(i, "barapply").equals("TI")) count += num(i, "quantity");
        }
        JsonObject o = ok();
        o.add("orders", Core.rows(c, O, c.list(O, Math.max(from, 0))));
        o.add("items", Core.rows(c, I, c.list(I, Math.max(from, 0))));
        o.addProperty("count", count);
        o.addProperty("iservertime", c.now());
        return o;
    }

    /** Orders of any status whose name, table, note or customer's name or phone holds the filter; bookings (NA) first, newest first. */
    static JsonObject bookings(StandInServer.Req r) {
        Company c = r.c;
        String f = enc(r.get("filter")).toLowerCase();
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : c.table(O).values()) {
            JsonObject cu = c.get("tblCustomers", o.get("customerid").getAsLong());
            String t = str(o, "ordername") + "|" + str(o, "tablename") + "|" + str(o, "description") + "|" + str(o, "customername")
                    + (cu == null ? "" : "|" + str(cu, "fullname") + "|" + str(cu, "telephone"));
            if (r.num("page", 0) == 0 && t.toLowerCase().contains(f)) l.add(0, o);
        }
        l.sort((a, b) -> Boolean.compare(!str(a, "orderstatus").equals("NA"), !str(b, "orderstatus").equals("NA")));
        JsonObject o = ok();
        o.add("orders", Core.rows(c, O, l));
        o.addProperty("iservertime", c.now());
        return o;
    }

    // ---- items ----

    private static final Pattern TOPPING = Pattern.compile("\\{(-?\\d+);(-?\\d+);(-?[\\d.]+);(-?[\\d.]+)}");

    /** New item (itemid -1) or a quantity delta on an existing one; toppings "{itemid;menuitemid;price;qty}...". */
    static JsonObject addItem(StandInServer.Req r) {
        Company c = r.c;
        JsonObject o = c.get(O, r.num("orderid", -1));
        if (o == null) return fail("order not found");
        long oid = o.get("orderid").getAsLong();
        JsonObject it = c.get(I, r.num("itemid", -1));
        double dq = dbl(r, "quantity");
        if (it == null) {
            it = blank(I);
            it.addProperty("itemid", c.newId(I));
            it.addProperty("orderid", oid);
            it.add("ordername", o.get("ordername"));
            it.addProperty("guestid", r.num("guestid", -1));
            it.addProperty("itimecall", c.now());
            it.addProperty("workerid", r.s.workerId);
        }
        long iid = it.get("itemid").getAsLong();
        it.addProperty("quantity", num(it, "quantity") + dq);
        it.addProperty("menuitemid", r.num("menuitemid", -1));
        it.addProperty("menuname", enc(r.get("menuname")));
        it.addProperty("description", enc(r.get("description")));
        it.addProperty("price", dbl(r, "price"));
        it.addProperty("saleofvalue", dbl(r, "saleofvalue"));
        JsonObject menu = c.get("tblMenuItems", r.num("menuitemid", -1));
        if (menu != null) it.add("unitid", menu.get("unitid"));
        JsonArray tops = new JsonArray();
        Matcher m = TOPPING.matcher(r.get("topping"));
        while (m.find()) {
            JsonObject t = blank(I);
            JsonObject tm = c.get("tblMenuItems", Long.parseLong(m.group(2)));
            t.addProperty("itemid", Long.parseLong(m.group(1)));
            t.addProperty("refitemid", iid);
            t.addProperty("orderid", oid);
            t.addProperty("menuitemid", Long.parseLong(m.group(2)));
            if (tm != null) t.add("menuname", tm.get("menuname"));
            t.addProperty("price", Double.parseDouble(m.group(3)));
            t.addProperty("quantity", Double.parseDouble(m.group(4)));
            t.add("barapply", it.get("barapply"));
            t.addProperty("companyid", c.id);
            tops.add(t);
        }
        it.add("itopping", tops);
        if (!r.get("barapply").isEmpty() && !Company.deleted(I, it)) it.addProperty("barapply", r.get("barapply"));
        if (num(it, "quantity") <= 0) it.addProperty("barapply", "DE");
        c.put(I, it);
        link(c, r.num("guestid", -1), iid, dq);
        recalc(c, oid);
        return reply(c.out(I, it));
    }

    /** After a tblOrdersMenuItems upload: full topping lines, order totals. */
    static void uploaded(Company c, JsonObject it) {
        for (JsonElement t : it.getAsJsonArray("itopping"))
            for (Map.Entry<String, JsonElement> e : Company.TPL.get(I).entrySet())
                if (!t.getAsJsonObject().has(e.getKey())) t.getAsJsonObject().add(e.getKey(), e.getValue().deepCopy());
        recalc(c, it.get("orderid").getAsLong());
    }

    static JsonObject itemStatus(StandInServer.Req r, long itemid, String status) {
        JsonObject it = r.c.get(I, itemid);
        if (it == null) return ok();
        it.addProperty("barapply", status);
        r.c.put(I, it);
        recalc(r.c, it.get("orderid").getAsLong());
        return ok();
    }

    /** Adds dq of the item to the guest's share (guest ids below 0 are the client's own guest 0). */
    static void link(Company c, long guestid, long itemid, double dq) {
        JsonObject g = c.get(G, guestid);
        if (g == null || dq == 0) return;
        JsonArray l = g.getAsJsonArray("menuitems");
        JsonObject e = null;
        for (JsonElement x : l) if (x.getAsJsonObject().get("itemid").getAsLong() == itemid) e = x.getAsJsonObject();
        if (e == null) {
            e = new JsonObject();
            e.addProperty("itemid", itemid);
            e.addProperty("quantity", 0);
            l.add(e);
        }
        e.addProperty("quantity", num(e, "quantity") + dq);
        if (num(e, "quantity") <= 0) l.remove(e);
        c.put(G, g);
    }

    static JsonObject moveToGuest(StandInServer.Req r) {
        double q = dbl(r, "quantity");
        link(r.c, r.num("fromguestid", -1), r.num("itemid", -1), -q);
        link(r.c, r.num("guestid", -1), r.num("itemid", -1), q);
        return ok();
    }

    static JsonObject moveToOrder(StandInServer.Req r) {
        Company c = r.c;
        JsonObject it = c.get(I, r.num("itemid", -1)), to = c.get(O, r.num("orderid2", -1));
        if (it == null || to == null) return fail("order not found");
        long from = it.get("orderid").getAsLong(), toid = to.get("orderid").getAsLong();
        double q = dbl(r, "qtymove");
        if (q <= 0 || q >= num(it, "quantity")) {
            c.touch(I, it.get("itemid").getAsLong());
            for (JsonObject g : c.list(G, -1))
                if (g.get("orderid").getAsLong() == from) link(c, g.get("guestid").getAsLong(), it.get("itemid").getAsLong(), Double.NEGATIVE_INFINITY);
            it.addProperty("orderid", toid);
            it.add("ordername", to.get("ordername"));
        } else {
            it.addProperty("quantity", num(it, "quantity") - q);
            JsonObject n = it.deepCopy();
            n.addProperty("itemid", c.newId(I));
            n.addProperty("orderid", toid);
            n.add("ordername", to.get("ordername"));
            n.addProperty("quantity", q);
            c.put(I, n);
        }
        c.put(I, it);
        recalc(c, from);
        recalc(c, toid);
        return ok();
    }

    // ---- guests ----

    static JsonObject addGuest(StandInServer.Req r) {
        Company c = r.c;
        JsonObject g = c.get(G, r.num("guestid", -1));
        if (g == null) {
            g = blank(G);
            g.addProperty("guestid", c.newId(G));
            g.addProperty("orderid", r.num("orderid", -1));
        }
        g.addProperty("guestname", r.get("guestname"));
        c.put(G, g);
        JsonObject o = ok();
        o.add("idd", g.get("guestid"));
        return o;
    }

    static JsonObject delGuest(StandInServer.Req r) {
        JsonObject g = r.c.get(G, r.num("guestid", -1));
        if (g != null) {
            g.addProperty("status", "DE");
            r.c.put(G, g);
        }
        return ok();
    }

    // ---- tables, merge ----

    /** move=1: the order moves to these tables; move=0: it also takes in the other open orders on them. */
    static JsonObject addTables(StandInServer.Req r) {
        Company c = r.c;
        JsonObject o = c.get(O, r.num("orderid", -1));
        if (o == null) return fail("order not found");
        List<Long> ids = new ArrayList<>();
        JsonArray tables = new JsonArray();
        for (String t : r.get("tableid").split("-")) {
            if (t.trim().isEmpty()) continue;
            ids.add(Long.parseLong(t.trim()));
            JsonObject x = new JsonObject();
            x.addProperty("table_id", Long.parseLong(t.trim()));
            tables.add(x);
        }
        if (r.get("move").equals("0")) {
            for (JsonObject p : c.list(O, -1)) {
                if (p == o || !isOpen(p)) continue;
                for (JsonElement t : p.getAsJsonArray("tables"))
                    if (ids.contains(t.getAsJsonObject().get("table_id").getAsLong())) {
                        merge(c, o, p);
                        break;
                    }
            }
        }
        o.add("tables", tables);
        c.put(O, o);
        return ok();
    }

    static JsonObject delTable(StandInServer.Req r) {
        JsonObject o = r.c.get(O, r.num("orderid", -1));
        if (o == null) return fail("order not found");
        JsonArray l = o.getAsJsonArray("tables");
        for (int i = l.size() - 1; i >= 0; i--)
            if (l.get(i).getAsJsonObject().get("table_id").getAsLong() == r.num("tableid", -2)) l.remove(i);
        r.c.put(O, o);
        return ok();
    }

    static JsonObject mergeOrders(StandInServer.Req r) {
        JsonObject a = r.c.get(O, r.num("orderid1", -1)), b = r.c.get(O, r.num("orderid2", -1));
        if (a == null || b == null) return fail("order not found");
        merge(r.c, a, b);
        return ok();
    }

    /** Order b's items and guests go to order a; b is marked merged (ME). */
    static void merge(Company c, JsonObject a, JsonObject b) {
        long aid = a.get("orderid").getAsLong(), bid = b.get("orderid").getAsLong();
        for (JsonObject it : items(c, bid)) {
            it.addProperty("orderid", aid);
            it.add("ordername", a.get("ordername"));
            c.put(I, it);
        }
        for (JsonObject g : c.list(G, -1)) {
            if (g.get("orderid").getAsLong() != bid) continue;
            g.addProperty("orderid", aid);
            c.put(G, g);
        }
        b.addProperty("orderstatus", "ME");
        c.put(O, b);
        recalc(c, aid);
    }

    // ---- close, undo, cancel ----

    static JsonObject close(StandInServer s, StandInServer.Req r) {
        Company c = r.c;
        JsonObject o = c.get(O, r.num("orderid", -1));
        if (o == null) return fail("order not found");
        long oid = o.get("orderid").getAsLong();
        if (!isOpen(o)) return ok();
        recalc(c, oid);
        for (JsonObject it : items(c, oid)) {
            it.addProperty("barapply", "OF");
            c.put(I, it);
        }
        int pay = (int) r.num("paymentid", 0);
        long acc = r.num("toaccountid", -1);
        o.addProperty("orderstatus", "OF");
        o.addProperty("timeend", c.now());
        o.addProperty("cashierid", r.s.workerId);
        o.addProperty("paymentid", pay);
        o.addProperty("toaccountid", acc);
        c.put(O, o);
        if (acc < 0)
            for (JsonObject w : c.list("tblAccountsMoney", -1)) if (w.get("accounttype").getAsInt() == 3) { acc = w.get("accountid").getAsLong(); break; }
        JsonObject n = blank("tblNoteMoneys");
        n.addProperty("noteid", c.newId("tblNoteMoneys"));
        n.addProperty("accountid", acc);
        n.add("totalmoney", o.get("totalpay"));
        n.addProperty("orderid", oid);
        n.addProperty("status", pay == 1 ? "CK" : pay == 2 ? "NO" : "ON");
        n.addProperty("workerid", r.s.workerId);
        n.addProperty("inotetime", c.now());
        c.put("tblNoteMoneys", n);
        c.touch("tblAccountsMoney", acc);
        JsonObject cu = c.get("tblCustomers", o.get("customerid").getAsLong());
        if (cu != null) {
            cu.addProperty("bigcoin", num(cu, "bigcoin") + num(o, "coin") - num(o, "paybycoin"));
            c.put("tblCustomers", cu);
        }
        s.emit(c, "command", r.s.email + "|SERVER|acmoney|reload|-1");
        return ok();
    }

    /** Undo ("ON") reopens a closed or cancelled order with the items a cancel took, cancel ("DE") deletes it with its items;
     *  both drop its closing money note. */
    static JsonObject reopen(StandInServer.Req r, String status) {
        Company c = r.c;
        JsonObject o = c.get(O, r.num("orderid", -1));
        if (o == null) return fail("order not found");
        long oid = o.get("orderid").getAsLong();
        if (status.equals("DE"))
            for (JsonObject it : items(c, oid)) {
                c.cancelled.put(it.get("itemid").getAsLong(), str(it, "barapply"));
                it.addProperty("barapply", "DE");
                c.put(I, it);
            }
        else
            for (JsonObject it : new ArrayList<>(c.table(I).values())) {
                String was = it.get("orderid").getAsLong() == oid ? c.cancelled.remove(it.get("itemid").getAsLong()) : null;
                if (was == null) continue;
                it.addProperty("barapply", was);
                c.put(I, it);
            }
        o.addProperty("orderstatus", status);
        c.put(O, o);
        for (JsonObject n : c.list("tblNoteMoneys", -1)) {
            if (n.get("orderid").getAsLong() != oid) continue;
            n.addProperty("status", "DE");
            c.put("tblNoteMoneys", n);
            c.touch("tblAccountsMoney", n.get("accountid").getAsLong());
        }
        return ok();
    }

    static JsonObject menuStatus(StandInServer.Req r) {
        JsonObject m = r.c.get("tblMenuItems", r.num("menuitemid", -1));
        if (m == null) return fail("menu not found");
        m.addProperty("menustatus", r.get("status"));
        r.c.put("tblMenuItems", m);
        return ok();
    }
}
