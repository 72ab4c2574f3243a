package standin;

import static standin.Core.str;
import static standin.Orders.num;
import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Overview and reports computed from closed orders, the event log the other actions leave, and linked branches. */
final class Reports {
    static final String R = "MM/dd/yyyy HH:mm:ss";

    static void register(StandInServer s) {
        s.actions.put("RES_GETOVERVIEW", Reports::overview);
        s.actions.put("RES_REPORTMENUINTIME3", Reports::menusInTime);
        s.lists.put("reports_orders", Reports::orders);
        s.lists.put("report_statistic", Reports::statistic);
        s.lists.put("reports_genaral", r -> branches(s, r));
        s.actions.put("RES_LINKCOMPANY", r -> link(s, r));
        s.actions.put("RES_UNLINKCOMPANY", r -> {
            r.c.table("links").values().removeIf(l -> str(l, "subemail").equalsIgnoreCase(r.get("email")));
            return ok();
        });
        s.actions.put("RES_GETTOPEVENTS", r -> events(r, e -> r.num("eventid", -1) < 0 || e.get("eventid").getAsLong() > r.num("eventid", -1)));
        s.actions.put("RES_GETLASTEVENTS", r -> events(r, e -> e.get("eventid").getAsLong() < r.num("eventid", -1)));
        s.actions.put("RES_GETSEARCHEVENTS", r -> events(r, e -> (str(e, "eventname") + " " + str(e, "byuser")).toLowerCase().contains(r.get("text").toLowerCase())));
        record(s, "RES_LOGINZAPOS", "Log in");
        record(s, "RES_CLOSEORDER", "Order closed");
        record(s, "RES_UNDOORDER", "Order reopened");
        record(s, "RES_CANCELORDER", "Order cancelled");
    }

    // ---- times and figures ----

    /** Server ms of a report bound R in the company's local time. */
    static long at(Company c, String t) {
        try {
            return new SimpleDateFormat(R).parse(t.trim()).getTime() - c.offset;
        } catch (Exception e) {
            return -1;
        }
    }

    static String fmt(Company c, long ms, String f) {
        return new SimpleDateFormat(f).format(new Date(ms + c.offset));
    }

    static String n(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Orders closed (and, with cancelled, cancelled) between from and to. */
    static List<JsonObject> closed(Company c, long from, long to, boolean cancelled) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : c.table("tblOrders").values()) {
            long t = c.parse(str(o, "timeend"));
            String st = str(o, "orderstatus");
            if (t >= from && t <= to && (st.equals("OF") || cancelled && st.equals("DE"))) l.add(o);
        }
        return l;
    }

    static double revenue(JsonObject o) {
        return num(o, "totalpay") + num(o, "payed") + num(o, "paybycoin");
    }

    static List<JsonObject> lines(Company c, List<JsonObject> orders) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : orders) l.addAll(Orders.items(c, o.get("orderid").getAsLong()));
        return l;
    }

    // ---- overview ----

    static JsonObject overview(StandInServer.Req r) {
        long from = at(r.c, r.get("fromdate")), to = at(r.c, r.get("todate"));
        List<JsonObject> l = closed(r.c, from, to, false);
        double items = 0, total = 0, prev = 0;
        for (JsonObject i : lines(r.c, l)) items += num(i, "quantity");
        for (JsonObject o : l) total += revenue(o);
        for (JsonObject o : closed(r.c, from - (to - from) - 1000, from - 1000, false)) prev += revenue(o);
        JsonObject o = ok();
        o.addProperty("orders", "" + l.size());
        o.addProperty("items", n(items));
        o.addProperty("totals", n(total));
        o.addProperty("prev", n(prev));
        return o;
    }

    static JsonObject item(long id, String name, String photo, double total, double count, double cost) {
        JsonObject o = new JsonObject();
        o.addProperty("iid", id);
        o.addProperty("photoname", photo);
        o.addProperty("materialname", name);
        o.addProperty("totalsfix", total);
        o.addProperty("quantity", count);
        o.addProperty("cost", cost);
        return o;
    }

    /** Per menu item sold: revenue, quantity and recipe cost; per hour of closing: revenue. */
    static JsonObject menusInTime(StandInServer.Req r) {
        Company c = r.c;
        long from = at(c, r.get("fromdate")), to = at(c, r.get("todate"));
        Map<Long, JsonObject> menus = new LinkedHashMap<>();
        Map<String, JsonObject> hours = new LinkedHashMap<>();
        for (JsonObject o : closed(c, from, to, false)) {
            String h = str(o, "timeend").substring(0, 2) + ":00";
            for (JsonObject i : Orders.items(c, o.get("orderid").getAsLong())) {
                double q = num(i, "quantity"), v = num(i, "price") * q + num(i, "sumsale"), cost = 0;
                long id = i.get("menuitemid").getAsLong();
                JsonObject m = c.get("tblMenuItems", id);
                if (m != null) for (var e : m.getAsJsonArray("materials")) {
                    JsonObject mat = c.get("tblMaterials", e.getAsJsonObject().get("materialid").getAsLong());
                    if (mat != null) cost += q * num(e.getAsJsonObject(), "quantity") * num(mat, "price");
                }
                JsonObject a = menus.computeIfAbsent(id, k -> item(k, Stores.dec(str(i, "menuname")), m == null ? "" : str(m, "photoname"), 0, 0, 0));
                a.addProperty("totalsfix", num(a, "totalsfix") + v);
                a.addProperty("quantity", num(a, "quantity") + q);
                a.addProperty("cost", num(a, "cost") + cost);
                JsonObject b = hours.computeIfAbsent(h, k -> item(-1, k, "", 0, 0, 0));
                b.addProperty("totalsfix", num(b, "totalsfix") + v);
                b.addProperty("quantity", num(b, "quantity") + q);
            }
        }
        JsonObject o = ok();
        o.add("materials", array(menus.values()));
        o.add("times", array(hours.values()));
        return o;
    }

    static JsonArray array(Iterable<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }

    // ---- sales reports ----

    static final String[] PAYMENTS = {"Cash", "Transfer", "Debt"};

    static JsonObject group(JsonObject call, String name, String from, String to) {
        JsonObject g = ok();
        for (String k : new String[]{"groupid", "topid", "cashierid", "workerid", "paymentid", "customerid"}) g.addProperty(k, -1);
        g.addProperty("groupname", name);
        g.addProperty("from", from);
        g.addProperty("to", to);
        g.addProperty("totals", 0.0);
        g.addProperty("count", 0);
        g.addProperty("groupby", str(call, "groupby"));
        g.add("groups", new JsonArray());
        g.add("groupbys", new JsonArray());
        g.add("orders", new JsonArray());
        return g;
    }

    /** The group with the call's filters. */
    static JsonObject filtered(JsonObject call, JsonObject g) {
        for (String k : new String[]{"cashierid", "workerid", "paymentid", "customerid"}) g.add(k, call.get(k));
        return g;
    }

    static void add(JsonObject g, JsonObject o) {
        if (!str(o, "orderstatus").equals("OF")) return;
        g.addProperty("totals", num(g, "totals") + revenue(o));
        g.addProperty("count", g.get("count").getAsInt() + 1);
    }

    /** The ReportGroup of the call's range and filters: months or days as groups, or the orders of a single day. */
    static JsonObject orders(StandInServer.Req r) {
        Company c = r.c;
        JsonObject call = Lenient.parse(r.get("call")).getAsJsonObject();
        String f = str(call, "ifrom"), t = str(call, "ito"), by = str(call, "groupby");
        long from = at(c, f), to = at(c, t);
        JsonObject root = filtered(call, group(call, "", f, t));
        Map<String, JsonObject> groups = new LinkedHashMap<>(), bys = new LinkedHashMap<>();
        boolean months = to - from > 31L * 86400000, days = !months && to - from > 86400000;
        for (JsonObject o : closed(c, from, to, true)) {
            boolean skip = false;
            for (String k : new String[]{"cashierid", "workerid", "paymentid", "customerid"})
                skip |= call.get(k).getAsLong() != -1 && o.get(k).getAsLong() != call.get(k).getAsLong();
            if (skip) continue;
            add(root, o);
            long end = c.parse(str(o, "timeend"));
            if (months || days) {
                String key = fmt(c, end, months ? "MM/yyyy" : "dd/MM/yyyy");
                String gf = fmt(c, end, months ? "MM/01/yyyy 00:00:00" : "MM/dd/yyyy 00:00:00");
                String gt = months ? fmt(c, at(c, fmt(c, at(c, gf) + 32L * 86400000, "MM/01/yyyy 00:00:00")) - 1000, R) : fmt(c, end, "MM/dd/yyyy 23:59:59");
                add(groups.computeIfAbsent(key, k -> filtered(call, group(call, (months ? "month " : "") + k, gf, gt))), o);
            } else root.getAsJsonArray("orders").add(c.out("tblOrders", o));
            if (!str(o, "orderstatus").equals("OF") || by.isEmpty()) continue;
            String k = by.equals("THUNGAN") ? "cashierid" : by.equals("NHANVIEN") ? "workerid" : "paymentid";
            long id = o.get(k).getAsLong();
            JsonObject b = bys.computeIfAbsent(k + id, x -> {
                JsonObject w = c.get("tblWorkers", id);
                JsonObject g = group(call, k.equals("paymentid") ? PAYMENTS[(int) Math.max(0, Math.min(2, id))] : w == null ? "" + id : Stores.dec(str(w, str(w, "workername").isEmpty() ? "email" : "workername")), f, t);
                g.addProperty(k, id);
                return g;
            });
            add(b, o);
        }
        root.add("groups", array(groups.values()));
        root.add("groupbys", array(bys.values()));
        return root;
    }

    /** Items of closed orders in range, by menu item and price. */
    static JsonObject statistic(StandInServer.Req r) {
        Company c = r.c;
        Map<String, JsonObject> m = new LinkedHashMap<>();
        for (JsonObject i : lines(c, closed(c, at(c, r.get("from")), at(c, r.get("to")), false))) {
            JsonObject a = m.computeIfAbsent(i.get("menuitemid").getAsLong() + "/" + num(i, "price"), k -> {
                JsonObject o = new JsonObject();
                o.add("menuid", i.get("menuitemid"));
                o.add("price", i.get("price"));
                o.addProperty("quantity", 0.0);
                o.addProperty("sumsale", 0.0);
                return o;
            });
            a.addProperty("quantity", num(a, "quantity") + num(i, "quantity"));
            a.addProperty("sumsale", num(a, "sumsale") + num(i, "sumsale"));
        }
        JsonObject o = ok();
        o.add("list", array(m.values()));
        return o;
    }

    // ---- branches ----

    static JsonObject link(StandInServer s, StandInServer.Req r) {
        for (Object[] w : Core.workers(s, r.get("email"))) {
            Company sub = (Company) w[0];
            if (!str((JsonObject) w[1], "password").equals(r.get("password")) || sub == r.c) continue;
            JsonObject l = new JsonObject();
            l.addProperty("subcompanyid", sub.id);
            l.addProperty("subemail", r.get("email"));
            l.addProperty("subpassword", r.get("password"));
            r.c.table("links").put((long) sub.id, l);
            return ok();
        }
        return fail("wrong e-mail or password");
    }

    static JsonObject sub(Company c, String status, String email, String password, long from, long to) {
        JsonObject o = new JsonObject();
        o.addProperty("subcompanyid", c.id);
        o.addProperty("subcompanyname", str(c.info, "companyname"));
        o.addProperty("subemail", email);
        o.addProperty("subpassword", password);
        o.addProperty("status", status);
        double[] d = new double[4];
        for (JsonObject n : c.list("tblNoteMoneys", -1)) {
            long t = c.parse(str(n, "inotetime"));
            int io = n.get("inorout").getAsInt();
            if (t < from || t > to || io > 1) continue;
            d[io == 0 ? (n.get("orderid").getAsLong() >= 0 ? 0 : 1) : (n.get("billid").getAsLong() >= 0 ? 2 : 3)] += num(n, "totalmoney");
        }
        JsonObject v = new JsonObject();
        v.addProperty("THUBH", d[0]);
        v.addProperty("THUKH", d[1]);
        v.addProperty("CHINL", d[2]);
        v.addProperty("CHIKH", d[3]);
        JsonArray a = new JsonArray();
        a.add(v);
        o.add("data", a);
        return o;
    }

    /** The first-login company and each linked one, with income and expenses over the range. */
    static JsonObject branches(StandInServer s, StandInServer.Req r) {
        long from = at(r.c, r.get("from")), to = at(r.c, r.get("to"));
        JsonArray a = new JsonArray();
        a.add(sub(r.c, "MA", r.s.email, "", from, to));
        for (JsonObject l : r.c.table("links").values()) {
            boolean on = false;
            for (Object[] w : Core.workers(s, str(l, "subemail")))
                on |= ((Company) w[0]).id == l.get("subcompanyid").getAsInt() && str((JsonObject) w[1], "password").equals(str(l, "subpassword"));
            Company sub = s.company(l.get("subcompanyid").getAsInt());
            if (sub != null) a.add(sub(sub, on ? "" : "OF", str(l, "subemail"), str(l, "subpassword"), from, to));
        }
        JsonObject o = ok();
        o.add("list", a);
        return o;
    }

    // ---- event log ----

    /** Wraps an action so that its success is written to the company's event log. */
    static void record(StandInServer s, String action, String name) {
        StandInServer.Action a = s.actions.get(action);
        s.actions.put(action, r -> {
            JsonObject o = a.run(r);
            if (o.get("status").getAsInt() != 0) return o;
            Company c = r.c;
            String who = r.s == null ? r.get("email") : r.s.email;
            if (c == null) for (Object[] w : Core.workers(s, who)) c = (Company) w[0];
            if (c == null) return o;
            JsonObject e = new JsonObject();
            long id = c.table("events").size() + 1;
            e.addProperty("eventid", id);
            e.addProperty("eventname", name + (r.p.containsKey("orderid") ? " " + r.get("orderid") : ""));
            e.addProperty("byuser", who);
            e.addProperty("eventtime", c.now());
            c.table("events").put(id, e);
            return o;
        });
    }

    static JsonObject events(StandInServer.Req r, java.util.function.Predicate<JsonObject> keep) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject e : r.c.table("events").values()) if (keep.test(e)) l.add(0, e);
        JsonObject o = ok();
        o.add("list", array(l.subList(0, Math.min(30, l.size()))));
        return o;
    }
}
