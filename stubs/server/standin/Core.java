package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;

/** Accounts (signup, login), the generic upload and the synced lists. */
final class Core {
    private Core() {
    }

    static void register(StandInServer s) {
        s.open.addAll(List.of("RES_SIGNUP5", "RES_LOGINZAPOS", "RES_LOGIN_SUPPORT"));
        s.actions.put("RES_SIGNUP5", r -> signup(s, r));
        s.actions.put("RES_LOGINZAPOS", r -> login(s, r));
        s.actions.put("RES_UPLOAD", r -> upload(s, r));
        s.actions.put("DOWNLOAD", r -> download(s, r));
        s.actions.put("RES_DOWNLOAD", r -> download(s, r));
        list(s, "currencys", "tblCurrencyUnits", "currencys");
        list(s, "units", "tblUnits", "units");
        list(s, "partners", "tblPartners", "partners");
        list(s, "sales", "tblSales", "sales");
        list(s, "stores", "tblStores", "stores");
        list(s, "wallets", "tblAccountsMoney", "wallets");
        list(s, "parts", "tblParts", "parts");
        list(s, "gtasks", "tblGroupTasks", "gtasks");
        list(s, "mgroups", "tblMaterialTypes", "groups");
        list(s, "cgroups", "tblCustomerGroups", "groups");
        list(s, "floors", "tblFloors", "floors");
        s.lists.put("menus", Core::menus);
        s.lists.put("materials", r -> materials(r.c, page(r.c.list("tblMaterials", -1), (int) r.num("page", 0), 100), new JsonArray()));
        s.lists.put("tblMaterials", r -> materials(r.c, r.c.list("tblMaterials", r.c.parse(r.get("fromtime"))), new JsonArray()));
        s.lists.put("contacts", Core::contacts);
        s.lists.put("bills", Core::bills);
    }

    /** The client's EncodeUrl, for parameters that arrive decoded. */
    static String enc(String v) {
        return v.replace("<", "#3C").replace(">", "#3E").replace("/", "#2F").replace("\"", "#2R").replace(" ", "#20")
                .replace(":", "#3A").replace("-", "#2D").replace("&", "#2K").replace("%", "#2T").trim();
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    // ---- accounts ----

    /** A new company with what it cannot make in the free edition: its admin worker and department, the currency, the "Sales"
     *  account, a store, and an income and an expense category. */
    static JsonObject signup(StandInServer s, StandInServer.Req r) {
        String email = r.get("email").trim(), pass = r.get("password");
        if (email.isEmpty() || pass.isEmpty()) return fail("Email and password are required");
        if (!workers(s, email).isEmpty()) return fail("This email is already registered");
        Company c = new Company(s.companies.size() + 1);
        long local = c.parse(r.get("localtime"));
        if (local > 0) c.offset = Math.round((local - System.currentTimeMillis()) / 900000.0) * 900000;
        for (String k : new String[]{"companyname", "address", "telephone", "fax", "website"}) c.info.addProperty(k, enc(r.get(k)));
        c.info.addProperty("email", enc(email));
        c.info.addProperty("typeid", r.num("typeid", -1));
        c.info.addProperty("expirationdate", c.now());
        c.info.addProperty("currencyunitid", 1);
        JsonObject cur = Company.obj("{currencyunitid:1,exchangerate:1}");
        cur.addProperty("currencysymbol", enc(r.get("currency").isEmpty() ? "$" : r.get("currency")));
        cur.addProperty("currencyname", enc(r.get("currencyname").isEmpty() ? "???" : r.get("currencyname")));
        c.put("tblCurrencyUnits", cur);
        JsonObject part = Company.obj("{partid:1,partname:Admin}");
        part.addProperty("email", email);
        c.put("tblParts", part);
        JsonObject w = Company.obj("{workerid:1,partid:1,role:0,ismaster:1}");
        w.addProperty("email", email);
        w.addProperty("workername", email.split("@")[0]);
        w.addProperty("password", pass);
        c.put("tblWorkers", w);
        c.put("tblAccountsMoney", Company.obj("{accountid:1,accountname:Sales,accounttype:3,currencyunitid:1}"));
        c.put("tblStores", Company.obj("{storeid:1,storename:Main}"));
        c.put("tblGroupTasks", Company.obj("{groupid:1,inorout:0,groupname:Income}"));
        c.put("tblTasks", Company.obj("{taskid:1,groupid:1,taskname:'" + enc("Other income") + "'}"));
        c.put("tblGroupTasks", Company.obj("{groupid:2,inorout:1,groupname:Expenses}"));
        c.put("tblTasks", Company.obj("{taskid:2,groupid:2,taskname:'" + enc("Other expenses") + "'}"));
        s.companies.add(c);
        return ok();
    }

    /** Live workers with this e-mail, each as {company, row}. */
    static List<Object[]> workers(StandInServer s, String email) {
        List<Object[]> l = new ArrayList<>();
        for (Company c : s.companies)
            for (JsonObject w : c.list("tblWorkers", -1))
                if (str(w, "email").equalsIgnoreCase(email)) l.add(new Object[]{c, w});
        return l;
    }

    static JsonObject login(StandInServer s, StandInServer.Req r) {
        String pass = r.get("password");
        List<Object[]> l = workers(s, r.get("email").trim());
        if (l.isEmpty()) return fail("This email is not registered");
        Object[] f = l.get(0);
        for (Object[] x : l) if (str((JsonObject) x[1], "password").equals(pass)) f = x;
        Company c = (Company) f[0];
        JsonObject w = (JsonObject) f[1];
        if (!str(w, "password").equals(pass)) return fail("Wrong password");
        if (w.get("islock").getAsInt() == 1) return fail("This account is locked");
        int role = w.get("role").getAsInt();
        if (role < 0 || role > 6) return fail("This account has no access");
        return session(s, c, w);
    }

    /** A new session of this worker row in company c, as the login object the app reads. */
    static JsonObject session(StandInServer s, Company c, JsonObject w) {
        StandInServer.Session ss = s.login(c, w);
        JsonObject o = ok();
        o.addProperty("server1", s.baseUrl());
        o.addProperty("server2", "");
        o.addProperty("serversocket", "127.0.0.1");
        o.addProperty("port", s.socketPort);
        o.addProperty("serverphoto", s.baseUrl() + "/files");
        o.addProperty("serverreport", "");
        o.addProperty("keycode", ss.keycode);
        o.addProperty("versionname", "SMALL");
        o.addProperty("idpartner", "");
        o.addProperty("iservertime", c.now());
        o.add("subs", new JsonArray());
        o.add("user", c.out("tblWorkers", w));
        o.add("companys", c.toJson());
        return o;
    }

    // ---- RES_UPLOAD: upsert by id, "DE" = soft delete ----

    /** Kinds the server itself announces after an upload (command "email|SERVER|kind|reload|-1"). */
    static final Map<String, String> KIND = Map.of("tblCurrencyUnits", "currency", "tblUnits", "unit", "tblAccountsMoney", "acmoney",
            "tblNoteMoneys", "acmoney", "tblGroupTasks", "gtasks", "tblTasks", "gtasks", "tblMaterialTypes", "mgroups");

    static JsonObject upload(StandInServer s, StandInServer.Req r) {
        String key = r.get("key");
        JsonElement e = Lenient.parse(r.get("data"));
        if (!Company.ID.containsKey(key)) return fail("unknown key");
        if (e == null || !e.isJsonObject()) return fail("invalid data");
        JsonObject o = e.getAsJsonObject();
        Company c = r.c;
        if (key.equals("tblPartners") && o.has("phone")) o.add("telephone", o.remove("phone"));
        if (key.equals(Orders.O)) {
            o.remove("items");
            o.remove("guests");
        }
        if (key.equals("tblCustomers") && o.has("customergroupid")) o.add("groupid", o.remove("customergroupid"));
        String idk = Company.ID.get(key);
        long id = o.has(idk) ? o.get(idk).getAsLong() : -1;
        if (id < 0) {
            id = c.newId(key);
            o.addProperty(idk, id);
        }
        JsonObject old = c.get(key, id);
        JsonObject row = old == null ? new JsonObject() : old.deepCopy();
        for (Map.Entry<String, JsonElement> x : o.entrySet()) row.add(x.getKey(), x.getValue());
        if (old == null && key.equals("tblCustomers")) row.addProperty("itimebegin", c.now());
        if (key.equals("tblNoteMoneys")) {
            if (!o.has("workerid")) row.addProperty("workerid", r.s.workerId);
            if (str(row, "inotetime").isEmpty()) row.addProperty("inotetime", c.now());
            JsonObject debt = r.get("debitid").isEmpty() ? null : c.get(key, r.num("debitid", -1));
            if (debt != null) {
                debt.addProperty("status", "NT");
                c.touch(key, r.num("debitid", -1));
            }
        }
        if (old != null) c.touch(key, id);
        c.put(key, row);
        if (key.equals(Orders.I)) Orders.uploaded(c, row);
        if (key.equals(Orders.O)) Orders.recalc(c, id);
        if (key.equals(Stores.B)) Stores.billed(c, row);
        JsonObject made = key.equals(Stores.B) ? Stores.proposed(c, row) : null;
        if (key.equals("tblNoteMoneys")) {
            for (JsonObject n : old == null ? List.of(row) : List.of(old, row)) {
                c.touch("tblAccountsMoney", n.get("accountid").getAsLong());
                c.touch("tblAccountsMoney", n.get("toaccountid").getAsLong());
                c.touch("tblTasks", n.get("taskid").getAsLong());
            }
        }
        if (KIND.containsKey(key)) s.emit(c, "command", r.s.email + "|SERVER|" + KIND.get(key) + "|reload|-1");
        if (key.equals("tblMaterials") || key.equals("tblBillMaterials"))
            s.emit(c, "post", r.s.email + "||" + key + "|" + StandInServer.GSON.toJson(c.out(key, row)));
        if (made != null) s.emit(c, "post", "SERVER||" + key + "|" + StandInServer.GSON.toJson(c.out(key, made)));
        JsonObject ret = ok();
        ret.addProperty("idd", id);
        return ret;
    }

    // ---- DOWNLOAD / RES_DOWNLOAD ----

    static JsonObject download(StandInServer s, StandInServer.Req r) throws Exception {
        StandInServer.Action a = s.lists.get(r.get("key"));
        return a == null ? fail("unknown key") : a.run(r);
    }

    static JsonObject call(StandInServer.Req r) {
        JsonElement e = Lenient.parse(r.get("call"));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray rows(Company c, String table, List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(c.out(table, o));
        return a;
    }

    static <T> List<T> page(List<T> l, int page, int size) {
        return l.subList(Math.min(l.size(), page * size), Math.min(l.size(), (page + 1) * size));
    }

    /** A list with "call" {"filter","from"}: from "" = the live rows, else the rows changed since. */
    static void list(StandInServer s, String key, String table, String name) {
        s.lists.put(key, r -> {
            JsonObject o = ok();
            o.add(name, rows(r.c, table, r.c.list(table, r.c.parse(str(call(r), "from")))));
            o.addProperty("iservertime", r.c.now());
            return o;
        });
    }

    /** Paged by "page" (items only; every category and group each time) or changes since "fromtime". */
    static JsonObject menus(StandInServer.Req r) {
        Company c = r.c;
        long from = c.parse(r.get("fromtime"));
        List<JsonObject> m = c.list("tblMenuItems", from);
        JsonObject o = ok();
        o.add("categories", rows(c, "tblCategories", c.list("tblCategories", from)));
        o.add("groups", rows(c, "tblMenuGroups", c.list("tblMenuGroups", from)));
        o.add("menus", rows(c, "tblMenuItems", from < 0 ? page(m, (int) r.num("page", 0), 100) : m));
        o.addProperty("iservertime", c.now());
        return o;
    }

    static JsonObject materials(Company c, List<JsonObject> l, JsonArray steps) {
        JsonObject o = ok();
        o.add("materials", rows(c, "tblMaterials", l));
        o.add("checkinstores", steps);
        o.addProperty("iservertime", c.now());
        return o;
    }

    static JsonObject contacts(StandInServer.Req r) {
        Company c = r.c;
        long from = c.parse(r.get("fromtime"));
        int p = (int) r.num("page", 0);
        JsonObject o = ok();
        o.add("groups", from < 0 && p > 0 ? new JsonArray() : rows(c, "tblCustomerGroups", c.list("tblCustomerGroups", from)));
        List<JsonObject> l = c.list("tblCustomers", from);
        o.add("customers", rows(c, "tblCustomers", from < 0 ? page(l, p, 100) : l));
        o.addProperty("iservertime", c.now());
        return o;
    }

    /** Stock bills newest first, by "billtype" ("" = all); paged by "count" unless "from" asks for changes. Each carries
     *  in "bills" the bills made from it (proposalno = its billno): a proposal its goods-in bills, a goods-in bill its receipts. */
    static JsonObject bills(StandInServer.Req r) {
        Company c = r.c;
        JsonObject call = call(r);
        long from = c.parse(str(call, "from"));
        String type = str(call, "billtype");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : c.list("tblBillMaterials", from)) if (type.isEmpty() || type.equals(str(b, "billtype"))) l.add(b);
        l.sort((a, b) -> Long.compare(c.parse(str(b, "idateinout")), c.parse(str(a, "idateinout"))));
        if (from < 0) {
            int n = call.has("count") ? call.get("count").getAsInt() : 25;
            l = page(l, call.has("page") ? call.get("page").getAsInt() : 0, n > 0 ? n : 25);
        }
        JsonArray a = rows(c, "tblBillMaterials", l);
        for (JsonElement x : a) {
            JsonObject b = x.getAsJsonObject();
            List<JsonObject> sub = new ArrayList<>();
            for (JsonObject y : c.list("tblBillMaterials", -1)) if (str(y, "proposalno").equals(str(b, "billno"))) sub.add(y);
            b.add("bills", rows(c, "tblBillMaterials", sub));
        }
        JsonObject o = ok();
        o.add("bills", a);
        o.addProperty("iservertime", c.now());
        return o;
    }
}
