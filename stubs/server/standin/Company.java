package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One company's data: rows per table keyed by id, each with its server modification time. */
final class Company {
    /** Upload key → id key and the full row with defaults (every key the client's classes need). */
    static final Map<String, String> ID = new HashMap<>();
    static final Map<String, JsonObject> TPL = new HashMap<>();
    /** Child table → {parent id key, parent table, list key in the parent}. */
    static final Map<String, String[]> PARENT = new HashMap<>();

    /** A JSON object written with single quotes. */
    static JsonObject obj(String json) {
        return Lenient.parse(json.replace('\'', '"')).getAsJsonObject();
    }

    static void def(String table, String id, String tpl) {
        ID.put(table, id);
        TPL.put(table, obj(tpl));
    }

    static {
        def("tblCurrencyUnits", "currencyunitid", "{companyid:0,currencyunitid:0,currencyname:'',currencysymbol:'',exchangerate:1,status:ON}");
        def("tblUnits", "unitid", "{companyid:0,unitid:0,unitname:'',unitno:'',status:ON}");
        def("tblPartners", "partnerid", "{companyid:0,partnerid:0,partnerno:'',partnername:'',telephone:'',fax:'',email:'',address:'',website:'',accountid:-1,bankno:'',bankname:'',status:ON}");
        def("tblSales", "saleid", "{companyid:0,saleid:0,salename:'',timefrom:'',timeto:'',t2:1,t3:1,t4:1,t5:1,t6:1,t7:1,cn:1,mode:0,salevalue:0,status:ON,mids:[]}");
        def("tblStores", "storeid", "{companyid:0,storeid:0,storeno:'',address:'',storename:'',status:ON}");
        def("tblAccountsMoney", "accountid", "{companyid:0,accountid:0,accountname:'',accounttype:1,currencyunitid:-1,start:0,totals:0,descriptions:'',status:ON}");
        def("tblParts", "partid", "{companyid:0,partid:0,partname:'',email:'',telephone:'',fax:'',status:ON,workers:[]}");
        def("tblWorkers", "workerid", "{companyid:0,workerid:0,workername:'',telephone:'',birthday:'',sex:0,address:'',email:'',partid:-1,islock:0,role:2,password:'',ismaster:0,status:ON,wfuc:[]}");
        def("tblGroupTasks", "groupid", "{companyid:0,groupid:0,inorout:0,groupname:'',totalmoney:0,status:ON,tasks:[]}");
        def("tblTasks", "taskid", "{taskid:0,groupid:-1,taskname:'',money:0,status:ON}");
        def("tblMaterialTypes", "materialtypeid", "{companyid:0,materialtypeid:0,materialtypename:'',status:ON}");
        def("tblMaterials", "materialid", "{companyid:0,materialid:0,materialno:'',materialname:'',warringvalue:0,status:ON,materialtypeid:-1,unitid:-1,price:0,menuitems:[]}");
        def("tblCustomerGroups", "customergroupid", "{companyid:0,customergroupid:0,groupname:'',parentgroupid:-1,count:0,saleid:-1,partid:-1,groups:[],status:ON}");
        def("tblCustomers", "customerid", "{companyid:0,customerid:0,accountpayid:-1,customerno:'',fullname:'',address:'',telephone:'',email:'',sex:0,groupid:-1,ibirthday:'',itimebegin:'',dateline:'',bigcoin:0,status:ON,orders:[]}");
        def("tblFloors", "floorid", "{companyid:0,floorid:0,floorname:'',partid:-1,saleid:-1,status:ON,tables:[]}");
        def("tblTables", "table_id", "{companyid:0,table_id:0,servicename:'',tablename:'',floorid:-1,pricemode:0,pricehour1:0,status:ON}");
        def("tblCategories", "categoriesid", "{companyid:0,categoriesid:0,categoriesname:'',partid:-1,status:ON,groups:[]}");
        def("tblMenuGroups", "menugroupid", "{menugroupid:0,menugroupname:'',categoriesid:-1,count:0,menus:[],menuslink:[],maximum:0,status:ON}");
        def("tblMenuItems", "menuitemid", "{companyid:0,menugroupid:-1,menuitemid:0,menuitemno:'',menuname:'',menustatus:ON,photoname:'',price:0,prices:0,unitid:-1,saleid:-1,typeid:0,tax:-1,proid:-1,currencyunitid:-1,count:100,materials:[],topping:[],lastmodify:''}");
        def("tblBillMaterials", "billid", "{companyid:0,billid:0,billno:'',proposalno:'',approveid:-1,idateinout:'',totalMoney:0,workeridinput:-1,storeid:-1,accountid:-1,tostoreid:-1,partnerid:-1,descriptions:'',billtype:'',status:NA,materials:[],bills:[]}");
        def("tblTotalsStores", "stepid", "{companyid:0,stepid:0,materialid:-1,storeid:-1,workerid:-1,itimefrom:'',itimeupdate:'',start:0,input:0,export:0,used:0,totalsfix:0,status:ON}");
        def("tblNoteMoneys", "noteid", "{companyid:0,noteid:0,accountid:-1,toaccountid:-1,description:'',status:ON,taskid:-1,inorout:0,totalmoney:0,billid:-1,orderid:-1,workerid:-1,inotetime:'',lastmodify:''}");
        def("tblOrders", "orderid", "{companyid:0,orderid:0,ordername:'',customerid:-2,orderstatus:ON,tablename:'',timebegin:'',timeend:'',coin:0,amount:0,paybycoin:0,payed:0,tax:0,totalpay:0,cashierid:-1,workerid:-1,paymentid:-1,toaccountid:-1,IsPrinted:0,partid:-1,saleid:-1,taxid:-1,salevalue:0,currencyunitid:-1,lastmodify:'',items:[],tables:[],guests:[],customername:'',description:''}");
        def("tblOrdersMenuItems", "itemid", "{companyid:0,orderid:0,ordername:'',itemid:0,refitemid:-1,guestid:-1,menuitemid:-1,menuname:'',description:'',barapply:NA,quantity:0,price:0,itimecall:'',duration:15,saleofvalue:0,sumsale:0,unitid:-1,barid:-1,workerid:-1,lastmodify:'',itopping:[]}");
        def("tblGuestOrders", "guestid", "{companyid:0,orderid:0,guestid:0,guestname:'',menuitems:[],status:ON}");
        def("tblPrinters", "printerid", "{printerid:0}");
        def("tblBillPrinters", "printerid", "{printerid:0}");
        PARENT.put("tblTables", new String[]{"floorid", "tblFloors", "tables"});
        PARENT.put("tblWorkers", new String[]{"partid", "tblParts", "workers"});
        PARENT.put("tblTasks", new String[]{"groupid", "tblGroupTasks", "tasks"});
        PARENT.put("tblOrdersMenuItems", new String[]{"orderid", "tblOrders", "items"});
        PARENT.put("tblGuestOrders", new String[]{"orderid", "tblOrders", "guests"});
    }

    /** The key holding the soft-delete mark "DE". */
    static String statusKey(String table) {
        switch (table) {
            case "tblOrders": return "orderstatus";
            case "tblOrdersMenuItems": return "barapply";
            case "tblMenuItems": return "menustatus";
            default: return "status";
        }
    }

    final int id;
    /** Added to server time to give the company's local time (from the device's localtime). */
    long offset;
    final JsonObject info;
    final Map<String, Map<Long, JsonObject>> rows = new HashMap<>();
    final Map<String, Long> mod = new HashMap<>();
    /** Order lines a cancel removed: item id → the status each had, which an undo brings back. */
    final Map<Long, String> cancelled = new HashMap<>();

    Company(int id) {
        this.id = id;
        info = obj("{companyid:0,companyname:'',expirationdate:'',address:'',telephone:'',fax:'',email:'',website:'',typeid:-1,"
                + "currencyunitid:-1,dayofrenew:0,taxid:-1,dbfile:'',versionname:SMALL,hourbegin:0,partners:[]}");
        info.addProperty("companyid", id);
    }

    /** CCompany as the client reads it: always the free edition. */
    JsonObject toJson() {
        JsonObject o = info.deepCopy();
        o.addProperty("versionname", "SMALL");
        o.addProperty("dayofrenew", 0);
        return o;
    }

    Map<Long, JsonObject> table(String t) {
        return rows.computeIfAbsent(t, k -> new LinkedHashMap<>());
    }

    JsonObject get(String t, long id) {
        return table(t).get(id);
    }

    long newId(String t) {
        long max = 0;
        for (long k : table(t).keySet()) max = Math.max(max, k);
        return max + 1;
    }

    /** Fills missing keys from the table's defaults and stores the row as changed now (lastmodify too). */
    JsonObject put(String t, JsonObject o) {
        for (Map.Entry<String, JsonElement> e : TPL.get(t).entrySet())
            if (!o.has(e.getKey()) || o.get(e.getKey()).isJsonNull()) o.add(e.getKey(), e.getValue().deepCopy());
        if (TPL.get(t).has("companyid") && o.get("companyid").getAsLong() <= 0) o.addProperty("companyid", id);
        if (o.has("lastmodify")) o.addProperty("lastmodify", nowSec());
        long k = o.get(ID.get(t)).getAsLong();
        table(t).put(k, o);
        touch(t, k);
        return o;
    }

    /** Marks a row changed, and its parent with it. */
    void touch(String t, long k) {
        JsonObject o = get(t, k);
        if (o == null) return;
        mod.put(t + "/" + k, System.currentTimeMillis());
        String[] p = PARENT.get(t);
        if (p != null) touch(p[1], o.get(p[0]).getAsLong());
    }

    static boolean deleted(String t, JsonObject o) {
        return "DE".equals(o.get(statusKey(t)).getAsString());
    }

    /** from &lt; 0: the live rows; else every row changed at or after from (server ms), deleted ones too. */
    List<JsonObject> list(String t, long from) {
        List<JsonObject> l = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> e : table(t).entrySet()) {
            if (from < 0 ? !deleted(t, e.getValue()) : mod.getOrDefault(t + "/" + e.getKey(), 0L) >= from) l.add(e.getValue());
        }
        return l;
    }

    /** The row as the lists send it: children and computed values filled in. */
    JsonObject out(String t, JsonObject row) {
        JsonObject o = row.deepCopy();
        long k = o.get(ID.get(t)).getAsLong();
        for (Map.Entry<String, String[]> e : PARENT.entrySet()) {
            String[] p = e.getValue();
            if (!p[1].equals(t)) continue;
            JsonArray a = new JsonArray();
            double sum = 0;
            for (JsonObject c : list(e.getKey(), -1)) {
                if (c.get(p[0]).getAsLong() != k) continue;
                JsonObject co = out(e.getKey(), c);
                if (co.has("money")) sum += co.get("money").getAsDouble();
                a.add(co);
            }
            o.add(p[2], a);
            if (t.equals("tblGroupTasks")) o.addProperty("totalmoney", sum);
        }
        switch (t) {
            case "tblMenuGroups":
                o.add("menus", new JsonArray());
                break;
            case "tblCategories":
                o.add("groups", new JsonArray());
                break;
            case "tblOrders": {
                for (JsonElement e : o.getAsJsonArray("tables")) {
                    e.getAsJsonObject().addProperty("companyid", id);
                    e.getAsJsonObject().addProperty("orderid", k);
                }
                JsonObject cu = get("tblCustomers", o.get("customerid").getAsLong());
                if (cu != null) o.add("customer", out("tblCustomers", cu));
                break;
            }
            case "tblGuestOrders": {
                JsonArray a = new JsonArray();
                for (JsonElement e : o.getAsJsonArray("menuitems")) {
                    JsonObject it = get("tblOrdersMenuItems", e.getAsJsonObject().get("itemid").getAsLong());
                    if (it == null || deleted("tblOrdersMenuItems", it)) continue;
                    it = it.deepCopy();
                    it.add("quantity", e.getAsJsonObject().get("quantity"));
                    it.addProperty("guestid", k);
                    a.add(it);
                }
                o.add("menuitems", a);
                break;
            }
            case "tblTasks": {
                double m = 0;
                for (JsonObject n : list("tblNoteMoneys", -1)) if (n.get("taskid").getAsLong() == k) m += n.get("totalmoney").getAsDouble();
                o.addProperty("money", m);
                break;
            }
            case "tblAccountsMoney": {
                double m = o.get("start").getAsDouble();
                for (JsonObject n : list("tblNoteMoneys", -1)) {
                    double v = n.get("totalmoney").getAsDouble();
                    int io = n.get("inorout").getAsInt();
                    if (n.get("accountid").getAsLong() == k) m += io == 0 ? v : -v;
                    if (io == 2 && n.get("toaccountid").getAsLong() == k) m += v;
                }
                o.addProperty("totals", m);
                break;
            }
            case "tblMaterials": {
                JsonArray a = new JsonArray();
                for (JsonObject m : list("tblMenuItems", -1))
                    for (JsonElement e : m.getAsJsonArray("materials")) if (e.getAsJsonObject().get("materialid").getAsLong() == k) a.add(e);
                o.add("menuitems", a);
                break;
            }
            case "tblCustomerGroups": {
                int n = 0;
                for (JsonObject c : list("tblCustomers", -1)) if (c.get("groupid").getAsLong() == k) n++;
                o.addProperty("count", n);
                break;
            }
        }
        return o;
    }

    // ---- time: T = "HH:mm dd/MM/yyyy" in the company's local time ----

    String now() {
        return new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date(System.currentTimeMillis() + offset));
    }

    String nowSec() {
        return new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new Date(System.currentTimeMillis() + offset));
    }

    /** Server ms of a local T (seconds and unpadded day/month accepted); -1 when empty or unreadable. */
    long parse(String t) {
        for (String f : new String[]{"H:m:s d/M/y", "H:m d/M/y", "d/M/y"}) {
            try {
                return new SimpleDateFormat(f).parse(t.trim()).getTime() - offset;
            } catch (ParseException | RuntimeException e) {
                // next format
            }
        }
        return -1;
    }
}
