/*
 * Models one restaurant order that is read from and sent to a server, holding its lines
 * (orderItems), linked tables and guests, where the guest at index 0 collects every line not split
 * off to another guest. Server JSON is parsed by Gson, normalized by setDataFromDictionary
 * (sorting, guest setup, dropping deleted or empty lines) and merged into a live instance by
 * replaceBy, which keeps unsaved lines. reCalPayOnLine derives amount, coin, tax and totalpay from
 * the lines and runs inside Write. Async calls post through MyLogin, broadcast a command over
 * ZCloudSV and report back through MyEvents callbacks; sysMenuToServer pushes pending lines one
 * per round trip before reloading.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.MyFloors;
import obronor.com.DBAsync.MyMenus;
import obronor.com.Data.IClass;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.JSon.MyReturn;
import obronor.com.server.ZCloudSV;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class COrders extends IClass {

    /**
     * Company and user defaults come from MyLogin in the Context constructor; Write refuses to
     * save while companyid is negative.
     */
    @SerializedName("companyid")
    public int companyid = -1;
    /**
     * -1 marks an order not yet saved: Write assigns id(), updateAsync takes the server's idd, and
     * reCalPayOnLine leaves the totals untouched while it stays -1.
     */
    @SerializedName("orderid")
    public long orderid = -1;
    @SerializedName("ordername")
    public String ordername = "";
    @SerializedName("customerid")
    public long customerid = -1;
    /**
     * Status codes compared in this class are ON, NA, SA, OF and DE; close sets OF,
     * cancelOrderAsync and delete_bo set DE, undo and undo_bo set ON. Many methods call equals on
     * this field directly, so it must not be null.
     */
    @SerializedName("orderstatus")
    public String orderstatus = "ON";
    /**
     * Package-private behind getTablename, which decodes it with DeEncodeUrl; setTablename stores
     * the value unchanged, while both JSON writers pass it through EncodeUrl.
     */
    @SerializedName("tablename")
    String tablename = "";
    @SerializedName("timebegin")
    public String timeopen = "00:00 1/1/2016"; // H:m dd/MM/yyyy
    @SerializedName("timeend")
    public String timeclose = "00:00 1/1/2016"; // H:m dd/MM/yyyy

    /**
     * Coins earned under sale modes 5 and 6, summed by reCalPayOnLine and shown by getCoinIcon.
     */
    @SerializedName("coin")
    public double coin = 0;
    /**
     * Gross of all live lines at the unit prices in use, rewritten on every full reCalPayOnLine
     * pass.
     */
    @SerializedName("amount")
    public double amount = 0;
    @SerializedName("paybycoin")
    public double paybycoin = 0;
    @SerializedName("payed")
    public double payed = 0;
    @SerializedName("tax")
    public double tax = 0.0;
    /**
     * Amount still due: reCalPayOnLine sets it to the discounted line total minus payed and
     * paybycoin, plus tax.
     */
    @SerializedName("totalpay")
    public double totalpay = 0;
    @SerializedName("cashierid")
    public int cashierid = -1;
    @SerializedName("workerid")
    public int workerid = -1;
    @SerializedName("paymentid")
    public int paymentid = -1;
    @SerializedName("toaccountid")
    public int toaccountid = -1;
    /**
     * 1 marks a printed order; getBackColorResID then picks the blue badge unless a red case
     * applies first.
     */
    @SerializedName("IsPrinted")
    public int prinded = 0;

    @SerializedName("partid")
    public int partid = -1;
    /**
     * Order-level sale; reCalPayOnLine looks it up, caches it in _sale and applies it by its mode,
     * and comboIndexOfOrder accepts it only when its mode is 9.
     */
    @SerializedName("saleid")
    public int saleid = -1;
    /**
     * Id of a CSales whose salevalue is the tax percent applied to lines whose menu has no tax of
     * its own.
     */
    @SerializedName("taxid")
    public int taxid = -1;
    @SerializedName("salevalue")
    public double salevalue = 0;
    @SerializedName("currencyunitid")
    public int currencyunitid = -1;

    @SerializedName("lastmodify")
    public String lastmodify = "00:00 01/01/2016";

    /**
     * Flat list of every line of the order; guest lists hold the same objects or per-guest copies,
     * and sortBy swaps this reference for a newly built list.
     */
    @SerializedName("items")
    public List<COrdersMenuItems> orderItems = new ArrayList<COrdersMenuItems>();

    @SerializedName("tables")
    public List<COrdersTables> tables = new ArrayList<COrdersTables>();

    /**
     * Index 0 is the guest that collects lines not assigned elsewhere; setDataFromDictionary makes
     * sure it exists, and several methods call guests.get(0) without a size check.
     */
    @SerializedName("guests")
    public List<CGuestOrders> guests = new ArrayList<CGuestOrders>();

    /**
     * Shared by all instances: the order whose icon highlight was set last, so setHold can switch
     * the previous one off.
     */
    static COrders last;



    public List<IClass> menuAdding = new ArrayList<IClass>();
    @SerializedName("customer")
    public CCustomers customer;
    public CTables TableView = null;

    /**
     * Cache of the CSales for saleid, refreshed by reCalPayOnLine whenever its id no longer
     * matches saleid.
     */
    public CSales _sale = null;
    public double moneyGuestIn = 0;
    public String sendReq = "";
    ViewGroup view = null;
    /**
     * In share-bill mode lines are split among guests and guest 0 gets only the remainder; the
     * flag changes which guests getTemp, sysMenuToServer and getViewPrint look at.
     * setDataFromDictionary resets it to false.
     */
    public boolean isSharebill = false;

    long lastClickTime = 0;
    /**
     * Set by getViewIcon and used by setHold to show or hide the focus border.
     */
    public ViewGroup viewIcon = null;
    @SerializedName("customername")
    String customername;
    @SerializedName("description")
    String description;

    /**
     * A null name is stored back as an empty string before decoding, so the field is non-null
     * after the first call.
     */
    public String getCustomername() {
        if (customername == null)
            customername = "";
        return DeEncodeUrl(customername);
    }

    /**
     * Needs a logged-in MyLogin, whose company and user supply the ids; the order starts unsaved
     * (orderid -1), named NEW, with open and close time set to now. setDataFromDictionary then
     * builds guest 0 for the empty line list.
     */
    public COrders(Context context) {
        super(context);
        companyid = MyLogin.getInstance().company.companyid;
        orderid = -1;
        orderstatus = "ON";
        workerid = MyLogin.getInstance().user.accountid;
        cashierid = MyLogin.getInstance().user.accountid;
        currencyunitid = MyLogin.getInstance().company.currencyunitid;
        ordername = "NEW";
        customername = context.getString(R.string.zapos_flt);

        Calendar calendar = Calendar.getInstance();
        setTimeopen(calendar.getTime());
        setTimeclose(calendar.getTime());

        amount = 0;
        totalpay = 0;
        setDataFromDictionary();
    }

    /**
     * Copies through replaceBy, so tables and guests are the source's list objects, not copies;
     * the source must have at least one guest because replaceBy reads guests.get(0).
     */
    public COrders(COrders o) {
        super(o.context);
        replaceBy(o);
    }


    /**
     * For open orders the name is rebuilt from the linked tables found in MyFloors, joined with
     * dashes: links to tables named A and B give A-B. Links whose table is unknown are skipped,
     * and when none resolve the stored name is decoded instead. Other statuses use the stored name
     * only.
     */
    public String getTablename() {
        if (orderstatus.equals("ON")) {
            if (tables != null) {
                String tbs = "";
                for (COrdersTables t : tables) {
                    CTables table = MyFloors.getInstance().getTableByID(t.table_id);
                    if (table != null) {
                        if (!tbs.equals(""))
                            tbs += "-";
                        tbs += table.getTablename();
                    }
                }
                if (!tbs.equals(""))
                    return tbs;
                else
                    return DeEncodeUrl(tablename);
            }
        }
        // A null name is normalized to empty and stored back before returning.
        if (tablename == null) {
            tablename = "";
            return "";
        }

        return DeEncodeUrl(tablename);
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }


    /**
     * Round-trips with setTimeopen: DBAsync formats the Date on set and parses the text here, so
     * the field text is the only stored form of the time.
     */
    public Date getTimeopen() {
        return DBAsync.getDateTimeFromStringHHmmDDMMYYYY(timeopen);
    }

    public void setTimeopen(Date time) {
        this.timeopen = DBAsync.toDisplayDateTime(time);
    }


    public Date getTimeclose() {
        return DBAsync.getDateTimeFromStringHHmmDDMMYYYY(timeclose);
    }

    public void setTimeclose(Date time) {
        this.timeclose = DBAsync.toDisplayDateTime(time);
    }

    /**
     * Treats null and the literal text null in any letter case as empty, storing the empty value
     * back before decoding.
     */
    public String getDescription() {
        if (description == null || description.toLowerCase().equals("null"))
            description = "";
        return DeEncodeUrl(description);
    }

    public Date getLastUpdate() {
        return DBAsync.getDateTimeFromStringHHmmDDMMYYYY(lastmodify);
    }

    /**
     * Stores the EncodeUrl form of the text, which is the form getDescription decodes.
     */
    public void setDescription(String description) {
        this.description = EncodeUrl(description);
    }


    /**
     * Maps the status to a colour resource: SA green, ON, OF and DE each their own colour, any
     * other code gray.
     */
    public int getBackColor(Context context) {
        if (orderstatus.equals("SA"))
            return context.getResources().getColor(R.color.ZA_COLOR_GREEN);
        else if (orderstatus.equals("ON"))
            return context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1);
        else if (orderstatus.equals("OF"))
            return context.getResources().getColor(R.color.black);
        else if (orderstatus.equals("DE"))
            return context.getResources().getColor(R.color.red);
        else
            return context.getResources().getColor(R.color.ZA_COLOR_GRAY);
    }

    /**
     * Checks run in order: an SA status or any SA line gives red; printed or closed gives blue; an
     * open order with items is yellow while NA quantity remains and orange once none does; an open
     * empty order is yellow; the rest fall to red. For example an ON order with 3 units of which 1
     * is NA is yellow.
     */
    public int getBackColorResID() {

        if ((orderstatus.equals("SA") || isConfirm())) {
            return R.drawable.za_rounded_corner_all_red;
        } else {
            if ((prinded == 1 || orderstatus.equals("OF"))) {
                return R.drawable.za_rounded_corner_all_blue;
            } else if (orderstatus.equals("ON") && this.getTotalQuantity() > 0 && this.getTotalQuantityNA() > 0) {
                return R.drawable.za_rounded_corner_all_yellow;
            } else if (orderstatus.equals("ON") && this.getTotalQuantity() > 0 && this.getTotalQuantityNA() == 0) {
                return R.drawable.za_rounded_corner_all_orange;
            } else if (orderstatus.equals("ON") && this.getTotalQuantity() == 0) {
                return R.drawable.za_rounded_corner_all_yellow;
            }
        }
        return R.drawable.za_rounded_corner_all_red;


    }


    /**
     * Reorders orderItems in three passes and replaces the list with the result; any exception
     * ends the sort silently, leaving the in-place order reached at that moment.
     */
    void sortBy() {
        try {


            if (orderItems == null) return;
            List<COrdersMenuItems> os = this.orderItems;

            // timed items ("TI"/"TO") go to the front
            for (int i = 1; i < os.size(); i++) {
                COrdersMenuItems item = os.get(i);
                if (item.barapply.equals("TI") || item.barapply.equals("TO")) {
                    os.remove(item);
                    os.add(0, item);
                }
            }

            // newest call time first
            for (int i = 0; i < os.size() - 1; i++) {
                for (int j = i + 1; j < os.size(); j++) {
                    COrdersMenuItems t1 = os.get(i);
                    Date d1;
                    d1 = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(t1.timecall);
                    COrdersMenuItems t2 = os.get(j);
                    // Only lines with a menu id take part in the swaps, so other lines keep their
                    // slot in this pass.
                    if (t1.menuitemid >= 0 && t2.menuitemid >= 0)
                        if (d1.before(DBAsync.getDateTimeFromStringHHmmDDMMYYYY(t2.timecall))) {
                            os.set(i, t2);
                            os.set(j, t1);
                        }
                }
            }


            // group items of the same menu together
            List<COrdersMenuItems> ni = new ArrayList<COrdersMenuItems>();
            // Each menu line is inserted right after the first line of the same menuitemid already
            // placed, or appended when none matches. With A1, B, A2 the result is A1, A2, B: A2
            // matches A1 at index 0, j becomes 1 and A2 lands there.
            int j = 0;
            for (int i = 0; i < os.size(); i++) {
                COrdersMenuItems t1 = os.get(i);
                if (t1.menuitemid >= 0) {
                    j = 0;
                    for (; j < ni.size(); j++) {
                        COrdersMenuItems t2 = ni.get(j);
                        if (t1.menuitemid == t2.menuitemid) {
                            j++;
                            break;
                        }

                    }
                    ni.add(j, t1);
                } else {
                    ni.add(t1);
                }
            }

            // orderItems now refers to a new list, so a list obtained earlier from getItems no
            // longer reflects the order.
            orderItems = ni;


        } catch (Exception ex) {

        }
    }

    /**
     * Normalizes the order after parsing or a change: sorts lines, makes sure guest 0 exists,
     * spreads orderid to guests and lines, drops deleted and empty lines, and rebuilds guest 0
     * through setIsShareBill(false), which also leaves share-bill mode.
     */
    public void setDataFromDictionary() {
        if (orderItems == null) return;

        sortBy();


        // An existing first guest with a negative guestid is reused; otherwise a new guest is put
        // in front, so index 0 holds the collecting guest afterwards.
        if (guests.size() > 0 && guests.get(0).guestid < 0) {
            guests.get(0).orderid = orderid;
        } else {
            CGuestOrders ca = new CGuestOrders(context);
            ca.orderid = orderid;
            guests.add(0, ca);
        }
        for (CGuestOrders go : guests)
            go.orderid = orderid;
        for (COrdersMenuItems i : orderItems) {
            // Every line is detached from named guests here; the guest lists carry the per-guest
            // assignments.
            i.guestid = -1;
            i.orderid = orderid;
            i.ordername = ordername;
            // A saved line holds what the server holds, so the next updateAsync sends only later changes.
            if (i.itemid >= 0) i.oldQuantity = i.quantity;
        }
        // The index steps back after a removal so the line that slid into the freed slot is
        // checked too.
        for (int i = 0; i < orderItems.size(); i++)
            if (orderItems.get(i).barapply.equals("DE") || orderItems.get(i).quantity <= 0) {
                orderItems.remove(i);
                i--;
            }

        // Runs after the filtering above so guest 0 receives only the surviving lines.
        setIsShareBill(false);

    }


    /**
     * The new order starts from the current MyLogin defaults and is then overwritten by replaceBy,
     * so tables, guests and the line objects are shared with this order rather than duplicated.
     */
    @Override
    public COrders clone() {
        COrders c = new COrders(context);
        c.replaceBy(this);
        return c;
    }


    /**
     * Builds the order JSON posted by updateAsync and stored by Write. The items array is written
     * empty, so lines reach the server through their own calls such as Write and updateAsync on
     * COrdersMenuItems. tablename and description pass through EncodeUrl; ordername, status and
     * the time texts are inserted as they are, and cloudid repeats orderid.
     */
    public String toJSONString() {
        String rusult = "{";


        rusult += "\"companyid\":" + companyid + ",";
        rusult += "\"orderid\":" + orderid + ",";
        rusult += "\"ordername\":\"" + ordername + "\",";


        rusult += "\"tablename\":\"" + EncodeUrl(tablename) + "\",";
        rusult += "\"orderstatus\":\"" + orderstatus + "\",";

        rusult += "\"saleid\":" + saleid + ",";
        rusult += "\"taxid\":" + taxid + ",";


        rusult += "\"tax\":" + numToString(tax) + ",";
        rusult += "\"IsPrinted\":" + prinded + ",";
        rusult += "\"paymentid\":" + paymentid + ",";


        rusult += "\"customerid\":" + customerid + ",";
        rusult += "\"partid\":" + partid + ",";


        rusult += "\"workerid\":" + workerid + ",";
        rusult += "\"cashierid\":" + cashierid + ",";


        rusult += "\"paybycoin\":" + numToString(paybycoin) + ",";
        rusult += "\"coin\":" + numToString(coin) + ",";
        rusult += "\"amount\":" + numToString(amount) + ",";
        rusult += "\"payed\":" + numToString(payed) + ",";
        rusult += "\"totalpay\":" + numToString(totalpay) + ",";

        rusult += "\"toaccountid\":" + toaccountid + ",";

        rusult += "\"description\":\"" + EncodeUrl(description) + "\",";

        rusult += "\"timebegin\":\"" + timeopen + "\",";
        rusult += "\"timeend\":\"" + timeclose + "\",";
        rusult += "\"cloudid\":" + orderid + ",";


        rusult += "\"lastmodify\":\"" + lastmodify + "\",";


        rusult += "\"items\":[";
        rusult += "],";


        rusult += "\"tables\":[";
        // A comma is written only between elements, giving a well-formed array for zero, one or
        // many tables.
        for (int i = 0; i < tables.size(); i++) {
            rusult += tables.get(i).toJSONString();
            if (i < tables.size() - 1)
                rusult += ",";
        }
        rusult += "],";

        rusult += "\"guests\":[";
        for (int i = 0; i < guests.size(); i++) {
            rusult += guests.get(i).toJSONString();
            if (i < guests.size() - 1)
                rusult += ",";
        }
        rusult += "]";


        rusult += "}";
        return rusult;

    }

    /**
     * Same layout as toJSONString but with every line under items, the guests in their
     * toJSONStringAll form and no cloudid field.
     */
    public String toJSONStringAll() {
        String rusult = "{";


        rusult += "\"companyid\":" + companyid + ",";
        rusult += "\"orderid\":" + orderid + ",";
        rusult += "\"ordername\":\"" + ordername + "\",";


        rusult += "\"tablename\":\"" + EncodeUrl(tablename) + "\",";
        rusult += "\"orderstatus\":\"" + orderstatus + "\",";

        rusult += "\"saleid\":" + saleid + ",";
        rusult += "\"taxid\":" + taxid + ",";
        rusult += "\"tax\":" + numToString(tax) + ",";
        rusult += "\"IsPrinted\":" + prinded + ",";
        rusult += "\"paymentid\":" + paymentid + ",";

        rusult += "\"customerid\":" + customerid + ",";
        rusult += "\"partid\":" + partid + ",";


        rusult += "\"workerid\":" + workerid + ",";
        rusult += "\"cashierid\":" + cashierid + ",";


        rusult += "\"paybycoin\":" + numToString(paybycoin) + ",";
        rusult += "\"coin\":" + numToString(coin) + ",";
        rusult += "\"amount\":" + numToString(amount) + ",";
        rusult += "\"payed\":" + numToString(payed) + ",";
        rusult += "\"totalpay\":" + numToString(totalpay) + ",";

        rusult += "\"toaccountid\":" + toaccountid + ",";

        rusult += "\"description\":\"" + EncodeUrl(description) + "\",";

        rusult += "\"timebegin\":\"" + timeopen + "\",";
        rusult += "\"timeend\":\"" + timeclose + "\",";


        rusult += "\"lastmodify\":\"" + lastmodify + "\",";


        rusult += "\"items\":[";
        for (int i = 0; i < orderItems.size(); i++) {
            rusult += orderItems.get(i).toJSONString();
            if (i < orderItems.size() - 1)
                rusult += ",";
        }
        rusult += "],";


        rusult += "\"tables\":[";
        for (int i = 0; i < tables.size(); i++) {
            rusult += tables.get(i).toJSONString();
            if (i < tables.size() - 1)
                rusult += ",";
        }
        rusult += "],";

        rusult += "\"guests\":[";
        for (int i = 0; i < guests.size(); i++) {
            rusult += guests.get(i).toJSONStringAll();
            if (i < guests.size() - 1)
                rusult += ",";
        }
        rusult += "]";


        rusult += "}";
        return rusult;

    }

    /**
     * Compares ids, the payment fields payed, paybycoin and coin, status, raw description, printed
     * flag and the displayed table name; amount, totalpay, tax, times, lines and guests are not
     * compared. Doubles are compared exactly, and any exception, such as one from a null
     * orderstatus, counts as different.
     */
    public boolean EqualsExt2(COrders Obj) {
        if (Obj == null) return false;
        {
            try {
                if (companyid != Obj.companyid) return false;
                if (orderid != Obj.orderid) return false;

                if (customerid != Obj.customerid) return false;
                if (cashierid != Obj.cashierid) return false;

                if (partid != Obj.partid) return false;
                if (workerid != Obj.workerid) return false;
                if (saleid != Obj.saleid) return false;
                if (taxid != Obj.taxid) return false;
                if (payed != Obj.payed) return false;
                if (paybycoin != Obj.paybycoin) return false;

                if (coin != Obj.coin) return false;
                if (!orderstatus.equals(Obj.orderstatus)) return false;
                if (!TextUtils.equals(description, Obj.description)) return false;



                if (prinded != Obj.prinded) return false;

                if (!getTablename().equals(Obj.getTablename())) return false;
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merges another order into this one: scalar fields are copied, tables and guests are taken
     * over by reference, and this order's unsaved lines survive. Fields such as coin, paybycoin,
     * partid and customername are not copied and keep their current values.
     */
    public void replaceBy(COrders c) {
        this.companyid = c.companyid;
        this.orderid = c.orderid;
        this.customerid = c.customerid;
        this.ordername = c.ordername;
        this.timeopen = c.timeopen;
        this.timeclose = c.timeclose;
        this.prinded = c.prinded;
        this.tablename = c.tablename;
        this.cashierid = c.cashierid;
        this.paymentid = c.paymentid;
        this.toaccountid = c.toaccountid;
        this.amount = c.amount;
        this.saleid = c.saleid;
        this.taxid = c.taxid;
        this.workerid = c.workerid;
        this.totalpay = c.totalpay;
        this.payed = c.payed;
        this.tax = c.tax;
        this.currencyunitid = c.currencyunitid;

        this.orderstatus = c.orderstatus;
        this.tables = c.tables;
        this.description = c.description;

        this.lastmodify = c.lastmodify;


        if (this.orderItems == null)
            this.orderItems = new ArrayList<COrdersMenuItems>();
        // While anything is pending, unsaved lines (itemid below 0) are kept and saved ones
        // dropped, because c's copies of the saved lines are appended next.
        if (this.getTemp() > 0) {
            final List<COrdersMenuItems> tempItems = new ArrayList<COrdersMenuItems>();
            for (COrdersMenuItems m : orderItems)
                if (m.itemid < 0)
                    tempItems.add(m);
            orderItems.clear();
            orderItems.addAll(tempItems);
        } else {
            orderItems.clear();
        }
        if (c.orderItems != null)
            for (COrdersMenuItems m : c.orderItems) {
                // Deleted and empty lines of c are skipped, matching the filter of
                // setDataFromDictionary.
                if (!m.barapply.equals("DE") && m.quantity > 0)
                    orderItems.add(m);
            }

        // keep the unsaved items of each guest
        for (CGuestOrders g : c.guests) {
            // Guests are matched by guestid; each unsaved line of our guest is put in front of c's
            // guest unless that list already contains it by equals.
            for (CGuestOrders gn : guests) {
                if (g.guestid == gn.guestid) {
                    for (COrdersMenuItems m : gn.orderItems) {
                        if (m.itemid < 0 && g.orderItems.indexOf(m) < 0) {
                            g.orderItems.add(0, m);
                        }
                    }
                }
            }

        }
        // From here guests is c's list; the get(0) below needs c to have at least one guest.
        guests = c.guests;
        CGuestOrders g0 = guests.get(0);
        // Saved lines are removed from guest 0 so the code below re-adds each once, leaving only
        // unsaved ones in it for now.
        for (int i = 0; i < g0.orderItems.size(); i++) {
            if (g0.orderItems.get(i).itemid >= 0) {
                g0.orderItems.remove(i);
                i--;
            }
        }
        // Share bill: each line's details are copied onto guest lines with the same itemid, their
        // quantities are subtracted, and any remainder goes to guest 0 as a clone. A line of 5
        // with guests holding 2 and 1 leaves a clone of 2, whose oldQuantity is also set to 2.
        if (isSharebill)
            for (COrdersMenuItems items : orderItems) {
                double q = items.quantity;
                for (CGuestOrders g : guests) {
                    for (COrdersMenuItems item : g.orderItems) {
                        if (items.itemid == item.itemid) {
                            //sync
                            item.menuname = items.menuname;
                            item.menuitemid = items.menuitemid;
                            item.unitid = items.unitid;
                            item.price = items.price;
                            item.topping = items.topping;
                            item.barapply = items.barapply;
                            item.saleofvalue = items.saleofvalue;
                            q = q - item.quantity;
                        }
                    }
                }
                if (q > 0) {
                    COrdersMenuItems item = items.clone();
                    item.quantity = q;
                    item.oldQuantity = q;
                    g0.orderItems.add(item);

                }

            }
        else {
            // Without share bill guest 0 holds the same line objects as orderItems.
            g0.orderItems.addAll(orderItems);

        }

    }


    /**
     * Saves the order through the inherited Write under companyid/tblOrders keyed by orderid. An
     * unsaved order first gets an id from id(), an empty name becomes number(100, 999) followed by
     * the id (512 and 77 give 51277), and totals are recomputed before the JSON is built.
     */
    @Override
    public boolean Write(Context con) {
        if (companyid < 0) return false;
        if (orderid < 0)
            orderid = id();
        if (this.ordername.equals("")) {
            this.ordername = "" + number(100, 999) + this.orderid;
        }
        reCalPayOnLine();
        if (Write(con, companyid + "/tblOrders", orderid + "", this.toJSONString())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Matches text against the order name, table name, description, customer, the string form of
     * totalpay and the English menu names of the lines. The order name is searched as stored for
     * the lower-cased text; the other names are lower-cased on both sides. The money check uses
     * the double's text, so with totalpay 125000 the text 1250 matches 125000.0.
     */
    public boolean indexOfText(String text) {
        if (ordername.indexOf(text.toLowerCase()) >= 0) return true;
        if (this.tablename != "" && this.tablename.toLowerCase().indexOf(text.toLowerCase()) >= 0)
            return true;
        if (this.getDescription() != "" && this.getDescription().toLowerCase().indexOf(text.toLowerCase()) >= 0)
            return true;
        if (customer != null && this.customer.indexOfText(text))
            return true;
        if((totalpay+"").indexOf(text) >= 0)
            return true;
        if (orderItems != null)
            for (COrdersMenuItems menu : this.orderItems) {
                if (menu.getNameEn().toLowerCase().indexOf(text.toLowerCase()) >= 0) return true;
            }
        return false;
    }

    /**
     * Sets share-bill mode and rebuilds guest 0's lines from orderItems. getItems runs before
     * guests.get(0) because it creates the guests when the list is empty.
     */
    public void setIsShareBill(boolean b) {
        this.isSharebill = b;
        List<COrdersMenuItems> sItem = this.getItems();
        CGuestOrders g0 = guests.get(0);
        // Pending unsaved lines of guest 0 are kept across the rebuild; everything else in it is
        // cleared.
        if (this.getTemp() > 0) {
            final List<COrdersMenuItems> tempItems = new ArrayList<COrdersMenuItems>();
            for (COrdersMenuItems m : g0.orderItems)
                if (m.itemid < 0)
                    tempItems.add(m);
            g0.orderItems.clear();
            g0.orderItems.addAll(tempItems);
        } else {
            g0.orderItems.clear();
        }
        // Same redistribution as in replaceBy: guest lines with the same itemid get the line's
        // details and reduce the remainder, and a positive remainder goes to guest 0 as a clone;
        // here the clone's oldQuantity is left as cloned.
        if (isSharebill)
            for (COrdersMenuItems items : sItem) {
                double q = items.quantity;
                for (CGuestOrders g : guests) {
                    for (COrdersMenuItems item : g.orderItems) {
                        if (items.itemid == item.itemid) {
                            //sync
                            item.menuname = items.menuname;
                            item.menuitemid = items.menuitemid;
                            item.unitid = items.unitid;
                            item.price = items.price;
                            item.topping = items.topping;
                            item.barapply = items.barapply;
                            item.saleofvalue = items.saleofvalue;

                            q = q - item.quantity;
                        }
                    }
                }
                if (q > 0) {
                    COrdersMenuItems item = items.clone();
                    item.quantity = q;
                    g0.orderItems.add(item);

                }

            }
        else {
            g0.orderItems.addAll(sItem);

        }

    }

    /**
     * Fetches the order from the server (key tblOrders_M with this orderid) and merges it through
     * setDataFromDictionary and replaceBy. Parse errors are swallowed and OnDataChanged still
     * fires with this order, even when the reply could not be used; only a transport error reaches
     * OnFail.
     */
    public void reloadAsync(final MyEvents event) {
        DoServerUrl zDownload = new DoServerUrl(
                context,
                MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onError(String error) {
                        if (event != null)
                            event.OnFail(COrders.this);
                    }

                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        try {
                            if (result != null && result != "" && result != null) {
                                Gson gson = IClass.gson();

                                COrders r = gson.fromJson(result, COrders.class);
                                if (r != null) {
                                    r.setDataFromDictionary();
                                    replaceBy(r);


                                }

                            }
                        } catch (Exception ex) {
                        }
                        if (event != null)
                            event.OnDataChanged(COrders.this);
                    }
                });
        zDownload.addParaPost("key", "tblOrders_M");
        zDownload.addParaPost("orderid", orderid + "");

        MyLogin.getInstance().doPost(zDownload);
    }


    // counts items not yet saved to the server (or still waiting as "SA")
    public double getTemp() {
        // Each pending line counts as one whatever its quantity, and outside share-bill mode only
        // guests with a negative guestid are scanned: two unsaved lines of 3 units each give 2.
        double res = 0;
        try {
            for (CGuestOrders g : guests) {
                if (!isSharebill && g.guestid >= 0)
                    continue;
                for (COrdersMenuItems m : g.orderItems) {
                    try {
                        if (m.itemid < 0 || m.barapply.equals("SA"))
                            res++;
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * Adds a menu as a line through the overload below and on success fires OnDataChanged twice,
     * first with the order, then with the line.
     */
    public boolean addMenu(Context con, CMenuItems menu, CSales sale, CGuestOrders g, double quantity, MyEvents event_click) {
        COrdersMenuItems item = addMenu(con, menu, sale, g, quantity, (COrdersMenuItems) null);
        if (item != null) {
            if (event_click != null)
                event_click.OnDataChanged(this);
            if (event_click != null)
                event_click.OnDataChanged(item);
            return true;
        } else
            return false;
    }

    /**
     * Builds a line with init; if an existing line has the same menu, worker, extended name, price
     * and discount and is open for merging (order or line status NA), the new quantity and sumsale
     * are added to it instead. A failed save undoes the merge, for example 3 back to 2, and
     * returns null. Otherwise the new line is saved and put at the front; null means init or the
     * save failed.
     */
    public COrdersMenuItems addMenu(Context con, CMenuItems menu, CSales sale, CGuestOrders g, double quantity, COrdersMenuItems bonus) {
        COrdersMenuItems item = new COrdersMenuItems(con);
        if (item.init(con, this, menu, sale, quantity, bonus)) {
            for (COrdersMenuItems m : orderItems) {
                if (m != null && m.menuitemid == item.menuitemid && m.workerid == item.workerid && m.getMenuNameExt().trim().equals(item.getMenuNameExt().trim())
                        && m.price == item.price && m.saleofvalue == item.saleofvalue && (orderstatus.equals("NA") || m.barapply.trim().equals("NA"))) {
                    m.quantity = m.quantity + item.quantity;
                    m.sumsale = m.sumsale + item.sumsale;
                    m.timecall = item.timecall;
                    if (m.save()) {

                        reCalPayOnLine();
                        return m;
                    } else {
                        m.quantity = m.quantity - item.quantity;
                        m.sumsale = m.sumsale - item.sumsale;
                        return null;
                    }
                }

            }
            if (item.save()) {
                orderItems.add(0, item);
                reCalPayOnLine();
                return item;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Shortcut for the guest-less form of the overload below.
     */
    public void addMenus(Context con, COrdersMenuItems m, double q, MyEvents event_click) {
        addMenu(con, m, null, q, event_click);
    }

    /**
     * Changes line m by q and syncs it: a negative q or an NA line changes m in place, while a
     * positive q on a sent line creates a new unsaved NA copy stamped with the current time,
     * leaving the sent line alone. A resulting quantity above zero is uploaded, otherwise the line
     * is deleted on the server.
     */
    public void addMenu(final Context con, final COrdersMenuItems m, final CGuestOrders g, final double q, final MyEvents event) {
        COrdersMenuItems menu = m;
        if (q < 0) {
            m.quantity += q;
        } else if (m.barapply.equals("NA")) {
            m.quantity += q;
        } else if (q > 0) {
            menu = new COrdersMenuItems(m);
            menu.timecall = DBAsync.getDateTimeFromStringToDayHHmmDDMMYYYY();
            menu.itemid = -1;
            menu.barapply = "NA";
            menu.quantity = q;
        }
        if (menu.quantity > 0) {
            menu.updateAsync(con, new MyEvents() {
                @Override
                public void OnSaved(Object obj) {
                    super.OnSaved(obj);
                    COrdersMenuItems r = (COrdersMenuItems) obj;
                    // The saved line joins orderItems unless already there; with a guest given, a
                    // link line carrying the saved itemid and q is added to that guest and the
                    // whole order is uploaded, and that upload reports to event.
                    COrders.this.add(r);
                    if (g != null) {
                        COrdersMenuItems m = new COrdersMenuItems(r.context);
                        m.companyid = r.companyid;
                        m.orderid = r.orderid;
                        m.itemid = r.itemid;
                        m.guestid = g.guestid;
                        m.quantity = q;
                        g.orderItems.add(m);
                        COrders.this.updateAsync(con, event);
                    } else if (event != null) {
                        event.OnSaved(COrders.this);
                    }
                }

                @Override
                public void OnFail(Object obj) {
                    super.OnFail(obj);
                    COrdersMenuItems r = (COrdersMenuItems) obj;
                    // The failed change is reverted by subtracting q from the line's quantity.
                    r.quantity -= q;
                    if (event != null) event.OnFail(r);
                }
            }, false);
        } else {
            // At zero or below the line is deleted on the server; clear then removes or shrinks it
            // locally before the order is uploaded.
            menu.delete(con, new MyEvents() {
                @Override
                public void OnDeleted(Object obj) {
                    super.OnDeleted(obj);
                    COrdersMenuItems r = (COrdersMenuItems) obj;
                    COrders.this.clear(r);
                    COrders.this.updateAsync(con, event);
                }

                @Override
                public void OnFail(Object obj) {
                    super.OnFail(obj);
                    if (event != null) event.OnFail(obj);
                }
            });
        }
    }

    /**
     * Marks the order DE and saves; the previous status comes back when Write fails, so the object
     * keeps matching what was stored.
     */
    public boolean delete_bo(Context con) {
        String status = this.orderstatus;
        this.orderstatus = "DE";
        if (this.Write(con)) {
            return true;
        } else {
            this.orderstatus = status;
            return false;
        }
    }

    /**
     * Reopens as ON with the same restore-on-failure rule as delete_bo.
     */
    public boolean undo_bo(Context con) {
        String status = this.orderstatus;
        this.orderstatus = "ON";
        if (this.Write(con)) {
            return true;
        } else {
            this.orderstatus = status;
            return false;
        }
    }

    /**
     * Marks a line DE and writes it; on success it leaves the lists of guests with a negative
     * guestid, while orderItems keeps it and reCalPayOnLine skips it as deleted. On failure the
     * old bar status is restored.
     */
    public boolean remove_bo(Context con, COrdersMenuItems item) {
        String status = item.barapply;
        item.barapply = "DE";
        {
            if (item.Write(con)) {
                for (CGuestOrders g : guests) {
                    if (g.guestid < 0) {
                        if (g.orderItems.indexOf(item) >= 0) {
                            g.orderItems.remove(item);

                        }
                    }
                }
                reCalPayOnLine();
                return true;
            } else {
                item.barapply = status;
            }
        }
        return false;
    }

    /**
     * Appends a line not already present by equals, then renormalizes, which resorts lines,
     * rebuilds guest 0 and leaves share-bill mode, and recomputes totals.
     */
    public void add(COrdersMenuItems item) {
        if (orderItems.indexOf(item) < 0) {
            orderItems.add(item);
            setDataFromDictionary();
            reCalPayOnLine();
        }
    }

    /**
     * Finds the line with the same itemid: removing at least its quantity drops it, otherwise it
     * shrinks, so 5 minus 2 leaves 3. The break right after the change stops the for-each before
     * it reads the modified list. Normalizing and totals also run when nothing matches.
     */
    public void clear(COrdersMenuItems item) {
        for (COrdersMenuItems i : orderItems) {
            if (item.itemid == i.itemid) {
                if (item.quantity >= i.quantity)
                    orderItems.remove(i);
                else
                    i.quantity -= item.quantity;
                setDataFromDictionary();
                reCalPayOnLine();
                break;
            }
        }
        setDataFromDictionary();
        reCalPayOnLine();
    }

    /**
     * Returns the first line with this itemid from getItems, or null when none has it.
     */
    public COrdersMenuItems getItem(long itemid) {
        for (COrdersMenuItems item : getItems()) {
            if (itemid == item.itemid) {
                return item;
            }
        }
        return null;
    }

    /**
     * Looks for a combo sale (mode 9) in this order: the order's own saleid, then the menu sale of
     * the first live line whose menu sale is mode 9, then the same over unsaved lines of guests
     * with a negative guestid. Sales of other modes are discarded, and null means none was found.
     */
    public CSales comboIndexOfOrder() {
        CSales sale = null;
        if (saleid != -1) {
            sale = CSales.getByID(saleid);
            if (sale != null && sale.mode != 9) sale = null;
        }
        if (sale == null)
            for (COrdersMenuItems menu : orderItems) {
                if (menu.barapply.equals("DE")) continue;
                if (menu.quantity <= 0) continue;
                if (menu.menuitemid >= 0) {
                    CMenuItems m = CMenuItems.getByID(menu.menuitemid);
                    if (m != null && m.saleid >= 0) {
                        sale = CSales.getByID(m.saleid);
                        if (sale != null && sale.mode != 9) sale = null;
                    }
                }
                if (sale != null) break;
            }

        if (sale == null && getTemp() > 0) {
            for (CGuestOrders go : guests) {
                if (go.guestid < 0) {
                    if (sale == null)
                        for (COrdersMenuItems menu : go.orderItems) {
                            if (menu.itemid >= 0) continue;
                            if (menu.menuitemid >= 0) {
                                CMenuItems m = CMenuItems.getByID(menu.menuitemid);
                                if (m != null && m.saleid >= 0) {
                                    sale = CSales.getByID(m.saleid);
                                    if (sale != null && sale.mode != 9) sale = null;
                                }
                            }
                            if (sale != null) break;
                        }
                }
            }
        }
        return sale;
    }

    /**
     * Recomputes amount (gross of all live lines), coin, tax, totalpay and each line's sumsale
     * from the current items. Closed ("OF") and deleted ("DE") orders only get their guests built
     * from the lines (getItems), never-saved (orderid -1) orders are left untouched; both count
     * as success. Returns false only if an exception interrupted the
     * pass, in which case the fields keep their previous values.
     */
    public boolean reCalPayOnLine() {
        // amount: total before discounts, totalpay: what the customer still has to pay
        try {
            // Closed and deleted orders keep their stored totals; getItems is still called so the
            // guests exist.
            if ("OF".equals(orderstatus) || "DE".equals(orderstatus)) {
                getItems();
                return true;
            }
            if (orderid == -1)
                return true;
            List<COrdersMenuItems> itemlist = getItems();
            if (itemlist == null) return true;
            CSales sdArea = _sale;

            // The cached sale is reloaded when saleid has changed, and cleared when saleid is -1.
            if (sdArea == null || sdArea.saleid != saleid) {
                if (saleid != -1)
                    sdArea = CSales.getByID(saleid);
                else sdArea = null;
                this._sale = sdArea;
            }

            CSales taxSale = null;
            if (taxid != -1)
                taxSale = CSales.getByID(taxid);
            // tax accumulates straight in the field, while amount, totalpay and coin are gathered
            // in locals and stored after the loop.
            tax = 0;
            double amount = 0;
            double totalpay = 0;
            double coin = 0;
            for (COrdersMenuItems menu : itemlist) {
                if (menu == null) continue;
                if (menu.barapply.equals("DE")) continue;

                // Timed lines are billed by elapsed hours: the quantity becomes the rounded hours
                // since the call, never below the current quantity. A call 95 minutes ago with
                // quantity 1 gives 95/60 = 1.58, rounded to 2. A call time before the order opened
                // is reset to the open time with quantity 0.
                if (menu.barapply.equals("TI")) {
                    if (menu.getTimecall().before(this.getTimeopen())) {
                        menu.timecall = timeopen;
                        menu.quantity = 0;
                    }
                    Calendar checkdate = Calendar.getInstance();
                    checkdate.setTime(menu.getTimecall());
                    Calendar current = Calendar.getInstance();
                    int tm = (int) ((current.getTimeInMillis() - checkdate.getTimeInMillis()) / 1000) / 60;
                    double q = menu.quantity;
                    // At least one minute is counted, which still rounds to 0 hours, so a fresh
                    // line keeps its quantity.
                    if (tm < 1)
                        tm = 1;
                    menu.quantity = Math.max(q, Math.round(tm / 60.0));
                }


                double sumsale = 0;
                double price = menu.getPriceExt() * menu.quantity;
                amount += price;
                // An order-level sale applies only when it has a positive value and the line has
                // no percent discount of its own.
                if (sdArea != null && this.saleid != -1 && sdArea.salevalue > 0 && menu.saleofvalue == 0) {
                    // Lines without a menu id only know the percent modes 0 and 1 and the coin
                    // mode 5; other modes charge the full price.
                    if (menu.menuitemid < 0) {
                        switch (this._sale.mode) {

                            case 0: {
                                // Mode 0 is a percent discount: price 200 at 10 gives sumsale -20
                                // and adds 180 to totalpay.
                                sumsale = -(_sale.salevalue * price / 100);
                                totalpay += price - _sale.salevalue * price / 100;
                                break;
                            }
                            case 1: {
                                // Mode 1 adds a percent surcharge, but a salevalue of 1000 or more
                                // adds nothing.
                                if (_sale.salevalue < 1000) {
                                    sumsale = _sale.salevalue * price / 100;
                                    totalpay += price + _sale.salevalue * price / 100;
                                } else {
                                    sumsale = 0;
                                    totalpay += price;
                                }
                                break;
                            }
                            case 5: {
                                // Mode 5 keeps the full price and earns coins: 10 percent of 200
                                // adds 20 coins.
                                coin += _sale.salevalue * price / 100;
                                totalpay += price;
                                break;
                            }
                            default: {
                                totalpay += price;
                                break;
                            }
                        }

                    } else if (!_sale.checkInMenu(menu.menuitemid)) {
                        // The menu is loaded once and cached on the line, for later passes and for
                        // the tax step below.
                        if (menu._menu == null)
                            menu._menu = MyMenus.getInstance().getMenu(menu.menuitemid);
                        if (menu._menu != null && (menu._menu.saleid == -1 || (menu._menu.getSale() != null && menu._menu.getSale().mode == 9))) {
                            switch (this._sale.mode) {

                                case 0: {
                                    sumsale = -(_sale.salevalue * price / 100);
                                    totalpay += price - _sale.salevalue * price / 100;
                                    break;
                                }
                                case 1: {
                                    if (_sale.salevalue < 1000) {
                                        sumsale = _sale.salevalue * price / 100;
                                        totalpay += price + _sale.salevalue * price / 100;
                                    } else {
                                        sumsale = 0;
                                        totalpay += price;
                                    }
                                    break;
                                }
                                case 5: {
                                    coin += _sale.salevalue * price / 100;
                                    totalpay += price;
                                    break;
                                }
                                case 6: {
                                    // Mode 6 earns a fixed number of coins per unit: 3 units at 5
                                    // give 15.
                                    coin += menu.quantity * _sale.salevalue;
                                    totalpay += price;
                                    break;
                                }
                                case 2: {
                                    // Mode 2 takes a fixed amount off the unit price only while
                                    // the price still equals the menu's list price, so a later
                                    // pass does not cut it again. List price 50 at 5 becomes 45
                                    // and amount is corrected by the new line total; on the next
                                    // pass 45 differs from 50 and sumsale stays 0.
                                    if (menu.price == menu._menu.price) {
                                        menu.price -= _sale.salevalue;
                                        double newPrice = menu.getPriceExt() * menu.quantity;
                                        amount = amount - price + newPrice;
                                        sumsale = _sale.salevalue;
                                        price = newPrice;

                                    } else {
                                        sumsale = 0;
                                    }
                                    totalpay += price;
                                    break;
                                }
                                case 3: {
                                    if (menu.price == menu._menu.price) {
                                        // Mode 3 mirrors mode 2 with a fixed surcharge on the unit
                                        // price.
                                        menu.price += _sale.salevalue;
                                        double newPrice = menu.getPriceExt() * menu.quantity;
                                        amount = amount - price + newPrice;
                                        sumsale = _sale.salevalue;
                                        price = newPrice;
                                    } else {
                                        sumsale = 0;
                                    }
                                    totalpay += price;
                                    break;
                                }
                                case 7: {
                                    totalpay += price;
                                    break;
                                }
                                case 9: {
                                    if (menu.price == menu._menu.price) {
                                        // Mode 9 replaces the unit price with salevalue, again
                                        // only while the list price is untouched.
                                        menu.price = _sale.salevalue;
                                        double newPrice = menu.getPriceExt() * menu.quantity;
                                        amount = amount - price + newPrice;
                                        sumsale = _sale.salevalue;
                                        price = newPrice;
                                    } else {
                                        sumsale = 0;
                                    }
                                    totalpay += price;
                                    break;
                                }
                                default: {
                                    totalpay += price;
                                    break;
                                }
                            }
                        } else {
                            totalpay += price;
                        }
                    } else {
                        totalpay += price;
                    }

                } else {
                    totalpay += price;
                }
                // The line's own percent discount comes after the order sale: price 100 at 10
                // takes 10 off totalpay and off sumsale.
                totalpay -= menu.saleofvalue * price / 100;
                sumsale -= menu.saleofvalue * price / 100;

                // Tax uses the order tax sale when the line's menu is unknown or has tax -1,
                // otherwise the menu's own percent, on the discounted price: price 100 with
                // sumsale -10 at 10 percent adds 9. Without a tax sale, a line whose menu is
                // unknown or has tax -1 gets no tax.
                if (taxSale != null && (menu._menu == null || menu._menu.tax == -1)) {
                    double t = taxSale.salevalue * (price + sumsale) / 100;
                    tax += t;
                    sumsale += t;
                } else if (menu._menu != null && menu._menu.tax != -1) {
                    double t = menu._menu.tax * (price + sumsale) / 100;
                    tax += t;
                    sumsale += t;
                }

                if (menu.sumsale != sumsale) {
                    menu.sumsale = sumsale;
                }
            }
            this.amount = amount;
            // Amount due: line totals 180, tax 9, payed 50 and paybycoin 0 give 139.
            this.totalpay = totalpay - payed - paybycoin + tax;
            this.coin = coin;
            return true;
        } catch (Exception ex) {
        }
        return false;

    }

    /**
     * Writes each unsaved line of every guest with Write, stamping company and order ids first.
     * The first failed write recalculates totals, reports OnFail and stops; exceptions from a
     * single line are ignored. An order without an id does nothing and calls no callback.
     */
    public void applyOrder_bo(final Context con, final MyEvents event) {
        this.context = con;
        if (orderid >= 0) {
            for (CGuestOrders g : guests) {
                for (COrdersMenuItems m : g.orderItems)
                    try {
                        if (m.itemid < 0) {
                            m.companyid = companyid;
                            m.orderid = orderid;
                            if (!m.Write(con)) {
                                reCalPayOnLine();
                                if (event != null)
                                    event.OnFail(COrders.this);
                                return;
                            }
                        }
                    } catch (Exception e) {

                    }
            }
            reCalPayOnLine();
            if (event != null) event.OnDataChanged(COrders.this);

        }

    }


    public void sysMenuToServer(final Context con, final MyEvents event) {
        this.context = con;
        // An unsaved order is uploaded first; updateAsync stores the server id, and the method
        // then runs again with it.
        if (orderid < 0) {
            this.updateAsync(con, new MyEvents() {
                @Override
                public void OnSaved(Object obj) {
                    super.OnSaved(obj);
                    sysMenuToServer(con, event);
                }

                @Override
                public void OnFail(Object obj) {
                    super.OnFail(obj);
                    if (event != null)
                        event.OnFail(COrders.this);
                }
            });
        } else {
            if (getTemp() > 0) {
                // sends one pending item, then calls itself again for the rest
                for (final CGuestOrders g : guests) {
                    // Same guest filter and pending test as getTemp, so the loop finds the line
                    // that made getTemp positive.
                    if (!isSharebill && g.guestid >= 0) continue;
                    for (final COrdersMenuItems m : g.orderItems) {
                        if (m.itemid < 0 || m.barapply.equals("SA")) {
                            m.companyid = companyid;
                            m.orderid = orderid;
                            m.ordername = ordername;
                            m.guestid = g.guestid;
                            // An SA line with menuitemid -2 is deleted on the server; other
                            // pending lines are uploaded, with SA turned back into NA first.
                            if (m.menuitemid == -2 && m.barapply.equals("SA")) {
                                m.delete(con, new MyEvents() {
                                    @Override
                                    public void OnSaved(Object obj) {
                                        super.OnSaved(obj);
                                        g.orderItems.remove(m);
                                        sysMenuToServer(con, event);
                                    }

                                    @Override
                                    public void OnDeleted(Object obj) {
                                        super.OnDeleted(obj);
                                        g.orderItems.remove(m);
                                        sysMenuToServer(con, event);
                                    }

                                    @Override
                                    public void OnFail(Object obj) {
                                        super.OnFail(obj);
                                        if (event != null)
                                            event.OnFail(COrders.this);
                                    }
                                });
                            } else {
                                if (m.barapply.equals("SA")) m.barapply = "NA";
                                m.updateAsync(con, new MyEvents() {
                                    @Override
                                    public void OnSaved(Object obj) {
                                        super.OnSaved(obj);
                                        g.orderItems.remove(m);
                                        sysMenuToServer(con, event);
                                    }

                                    @Override
                                    public void OnFail(Object obj) {
                                        super.OnFail(obj);
                                        if (event != null)
                                            event.OnFail(COrders.this);
                                    }
                                }, false);
                            }
                            // Returning right after starting one request leaves the for-each
                            // before the callback removes m from the list, and the next round
                            // starts a fresh iteration.
                            return;
                        }
                    }
                }

            } else {
                try {
                    // Once nothing is pending, a command text built from the user's email, keycode
                    // and order id is emitted over ZCloudSV, errors ignored, and the order is
                    // reloaded, which ends with event.OnDataChanged.
                    String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|item|" + orderid
                            + "|0|(-1)";
                    ZCloudSV.getInstance().emit("command", s);
                } catch (Exception ex) {

                }
                reloadAsync(event);
            }
        }
    }

    /**
     * Drops pending items of guests with a negative guestid, or of every guest in a shared bill,
     * matching getTemp(). Unsaved items are removed locally and
     * the method recurses immediately, one call per item. Confirmed items are deleted on the
     * server one at a time. When nothing is pending, it ends like sysMenuToServer with a command
     * and a reload.
     */
    public void sysCancelByQRMenuToServer(final Context con, final MyEvents event) {
        this.context = con;
        {
            if (getTemp() > 0) {
                for (final CGuestOrders g : guests) {
                    if (!isSharebill && g.guestid >= 0) continue;
                    for (final COrdersMenuItems m : g.orderItems) {
                        if (m.itemid < 0 || m.barapply.equals("SA")) {

                            // Unsaved lines are removed locally and the method recurses at once,
                            // returning right after so the abandoned for-each does not continue
                            // over the changed list.
                            if (m.itemid < 0) {
                                g.orderItems.remove(m);
                                sysCancelByQRMenuToServer(con, event);
                            } else if (m.barapply.equals("SA")) {
                                // Confirmed SA lines get their order and guest ids set and are
                                // deleted on the server; success removes them locally and starts
                                // the next round, failure stops with OnFail.
                                m.orderid = orderid;
                                m.guestid = g.guestid;
                                m.delete(con, new MyEvents() {
                                    @Override
                                    public void OnSaved(Object obj) {
                                        super.OnSaved(obj);
                                        g.orderItems.remove(m);
                                        sysCancelByQRMenuToServer(con, event);
                                    }

                                    @Override
                                    public void OnDeleted(Object obj) {
                                        super.OnDeleted(obj);
                                        g.orderItems.remove(m);
                                        sysCancelByQRMenuToServer(con, event);
                                    }

                                    @Override
                                    public void OnFail(Object obj) {
                                        super.OnFail(obj);
                                        if (event != null)
                                            event.OnFail(COrders.this);
                                    }
                                });
                            }
                            return;
                        }
                    }
                }

            } else {
                try {
                    String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|item|" + orderid
                            + "|0|(-1)";
                    ZCloudSV.getInstance().emit("command", s);
                } catch (Exception ex) {

                }
                reloadAsync(event);
            }
        }
    }


    /**
     * True when any line is SA; getBackColorResID then shows the red badge.
     */
    public boolean isConfirm() {
        List<COrdersMenuItems> itemlist = getItems();
        if (itemlist != null)
            for (COrdersMenuItems c : itemlist)
                if (c.barapply.equals("SA")) return true;
        return false;
    }

    /**
     * Sums the quantities of lines that are neither DE nor SA with menuitemid -2, rounded to a
     * whole number: 1.5 and 1 give 2.5, rounded to 3. An exception leaves the count gathered so
     * far.
     */
    public double getTotalQuantity() {
        double count = 0;
        try {
            List<COrdersMenuItems> itemlist = getItems();
            for (int i = 0; i < itemlist.size(); i++) {
                if (!itemlist.get(i).barapply.equals("DE")
                        &&
                        !(itemlist.get(i).barapply.equals("SA") && itemlist.get(i).menuitemid == -2))

                    count += itemlist.get(i).quantity;
            }
        } catch (Exception ex) {

        }
        return Math.round(count);
    }

    /**
     * Unrounded quantity of NA lines only.
     */
    public double getTotalQuantityNA() {
        List<COrdersMenuItems> itemlist = getItems();
        double count = 0;
        for (int i = 0; i < itemlist.size(); i++)
            if (itemlist.get(i).barapply.equals("NA")) {
                count += itemlist.get(i).quantity;
            }
        return count;
    }

    /**
     * Quantity of lines that are neither DE nor timed TI.
     */
    public double getTotalQuantityNotH() {
        List<COrdersMenuItems> itemlist = getItems();
        double count = 0;
        for (int i = 0; i < itemlist.size(); i++)
            if (!itemlist.get(i).barapply.equals("DE") && !itemlist.get(i).barapply.equals("TI")) {
                count += itemlist.get(i).quantity;
            }
        return count;
    }

    /**
     * Merges an incoming line into a guest: guestid >= 0 picks that guest, else g or the first
     * guest with a negative id, and without a guest nothing happens. An unsaved item replaces the
     * unsaved line with its itemid, or removes it at quantity 0; for a saved item only the surplus
     * over the guest's copy is added, so 5 against 2 adds a copy of 3 and 1 against 2 adds
     * nothing. Unmatched items are added in front when their quantity is positive.
     */
    public void addItem(COrdersMenuItems item, CGuestOrders g, boolean isNotReset) {

        if (item.guestid >= 0) {
            // find the guest of the item
            for (CGuestOrders cg : guests)
                if (cg.guestid == item.guestid) {
                    g = cg;
                    break;
                }
            if (g == null) return;
            for (COrdersMenuItems i : g.orderItems) {
                if (item.itemid < 0 && i.itemid == item.itemid) {
                    if (item.quantity == 0) {
                        g.orderItems.remove(i);
                    } else {
                        i.replaceBy(item);
                    }
                    return;
                } else if (item.itemid >= 0 && i.itemid == item.itemid) {
                    double q = item.quantity - i.quantity;
                    if (q > 0) {
                        item = new COrdersMenuItems(item);
                        item.quantity = q;
                        g.orderItems.add(0, item);
                    }
                    return;
                }
            }
            if (item.quantity > 0) {
                g.orderItems.add(0, item);
            }
        } else {
            if (g == null) {

                for (CGuestOrders cg : guests)
                    if (cg.guestid < 0) {
                        g = cg;
                        break;
                    }
            }
            if (g == null) return;
            // Before matching by id, a new unsaved item joins an unsaved line with the same menu,
            // price and extended name. isNotReset adds the quantities, else the line is replaced.
            if (item.itemid < 0 && item.quantity > 0) {
                for (COrdersMenuItems i : g.orderItems) {
                    if (i.itemid < 0 && item.menuitemid == i.menuitemid &&
                            item.getPriceExt() == i.getPriceExt() && item.getMenuNameExt().equals(i.getMenuNameExt())) {
                        if (isNotReset) {
                            i.quantity += item.quantity;
                        } else {
                            i.replaceBy(item);
                        }
                        return;
                    }
                }
            }
            for (COrdersMenuItems i : g.orderItems) {
                if (item.itemid < 0 && i.itemid == item.itemid) {
                    if (item.quantity == 0) {
                        g.orderItems.remove(i);
                    } else {
                        i.replaceBy(item);
                    }
                    return;
                } else if (item.itemid >= 0 && i.itemid == item.itemid) {
                    double q = item.quantity - i.quantity;
                    if (q > 0) {
                        item = new COrdersMenuItems(item);
                        item.quantity = q;
                        g.orderItems.add(0, item);
                    }
                    return;
                }
            }
            if (item.quantity > 0) {
                g.orderItems.add(0, item);
            }
        }
    }

    /**
     * Each guest drops its temporary lines through removeTempItem.
     */
    public void removeAllTempItem() {
        for (CGuestOrders g : guests) {
            g.removeTempItem();
        }
    }


    /**
     * Cuts after the five-character time, so a text in the HH:mm dd/MM/yyyy layout yields
     * dd/MM/yyyy with the space trimmed.
     */
    public String getDDMMYYYYTo() {
        if (this.timeclose != "")
            return this.timeclose.substring(5).trim();
        else return "01/01/2017";
    }

    /**
     * Keeps the first five characters as the time and puts the new date after one space.
     */
    public void setDDMMYYYYTo(String date) {
        if (this.timeclose != "") {
            this.timeclose = this.timeclose.substring(0, 5) + " " + date;
        } else this.timeclose = date;
    }

    /**
     * The rest of timeclose from offset 5 starts with the space, so H_m must be a five-character
     * HH:mm to keep the layout the slicing helpers expect.
     */
    public void setTimeTo(String H_m) {
        if (this.timeclose != "") {
            this.timeclose = H_m + this.timeclose.substring(5);
        } else this.timeclose = H_m;
    }

    /**
     * Reads the hour from characters 0 and 1, and getMFrom reads the minutes from 3 and 4, which
     * assumes a zero-padded HH:mm.
     */
    public String getHFrom() {
        if (this.timeopen != "")
            return this.timeopen.substring(0, 2);
        else return "00";
    }

    public String getMFrom() {
        if (this.timeopen != "")
            return this.timeopen.substring(3, 5);
        else return "00";
    }

    public String getHTo() {
        if (this.timeclose != "")
            return this.timeclose.substring(0, 2);
        else return "00";
    }

    public String getMTo() {
        if (this.timeclose != "")
            return this.timeclose.substring(3, 5);
        else return "00";
    }

    /**
     * Discount total: reCalPayOnLine added tax into each line's sumsale, so it is taken off again.
     * A line whose sumsale is -1, made of a -10 discount and 9 tax, with order tax 9 gives -10.
     */
    public double sumDiscount() {
        double r = 0;
        List<COrdersMenuItems> itemlist = getItems();
        for (int i = 0; i < itemlist.size(); i++) {
            if (!itemlist.get(i).barapply.equals("DE")
                    &&
                    !(itemlist.get(i).barapply.equals("SA") && itemlist.get(i).menuitemid == -2))
                r += itemlist.get(i).sumsale;
        }
        return r - tax;
    }

    /**
     * Adds up what every guest holds of the given itemid through sumByItemId.
     */
    public double sumDivGuests(int itemid) {
        double r = 0;
        for (CGuestOrders g : guests) {
            r += g.sumByItemId(itemid);
        }

        return r;
    }

    /**
     * Builds the print body: one row per line numbered from 1 outside share-bill mode, one block
     * per guest inside it.
     */
    public ViewGroup getViewPrint(final Context con, boolean is58, int fontsize) {
        LinearLayout lv = new LinearLayout(con);
        lv.setOrientation(LinearLayout.VERTICAL);
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!isSharebill) {
            int i = 0;
            for (COrdersMenuItems item : orderItems) {
                lv.addView(item.getViewPrint(con, this, (++i), is58, fontsize));
            }
        } else {
            for (CGuestOrders item : guests) {
                lv.addView(item.getViewPrint(con, this, fontsize));
            }
        }
        return lv;
    }

    /**
     * One order icon is highlighted at a time: the previous order is switched off first, and last
     * points to this order afterwards, even when b is false.
     */
    public void setHold(boolean b) {
        if (last != null && last != this) {
            last.setHold(false);
        }
        if (viewIcon != null) {
            ViewGroup lv = (ViewGroup) viewIcon.findViewById(R.id.lvBorderFocus);
            lv.setVisibility(b ? View.VISIBLE : View.GONE);
        }

        last = this;
    }

    /**
     * Inflates a 70dp square icon showing name, time and amount due; status DE shows the cancel
     * text in red, NA a different background and ON the open time instead of the close time. The
     * view is kept in viewIcon for setHold.
     */
    public ViewGroup getViewIcon(final Context con, final MyEvents event) {
        LayoutInflater mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup lv = (ViewGroup) mInflater.inflate(R.layout.a1_zapos_item_order_icon, null);

        lv.setLayoutParams(new RelativeLayout.LayoutParams((int) con.getResources().getDimension(R.dimen.dp70), (int) con.getResources().getDimension(R.dimen.dp70)));
        TextView lbName = (TextView) lv.findViewById(R.id.lbName);
        // The stored table name only decides whether the label shows ordername; a non-empty one
        // shows getTablename, which for open orders is built from the linked tables.
        lbName.setText(tablename.equals("") ? ordername : getTablename());

        TextView lbTime = (TextView) lv.findViewById(R.id.lbTime);
        lbTime.setText(timeclose);

        TextView txtMoney = (TextView) lv.findViewById(R.id.txtMoney);
        txtMoney.setText(DBAsync.numberFormat(totalpay));


        switch (orderstatus) {
            case "DE":
                lbName.setTextColor(Color.RED);
                txtMoney.setText(con.getString(R.string.zapos_cancel));
                break;
            case "NA":
                ViewGroup v = (ViewGroup) lv.findViewById(R.id.lvBg);
                v.setBackgroundResource(R.drawable.res_bg_table_active_na);
                break;
            case "ON":
                lbName.setTextColor(Color.BLACK);
                lbTime.setText(timeopen);
                lbName.setTextColor(Color.GRAY);
                break;
        }
        lv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click highlights this icon; with a listener, the order is normalized before
                // OnSelectChanged, which also leaves share-bill mode.
                setHold(true);
                if (event != null) {
                    setDataFromDictionary();
                    event.OnSelectChanged(COrders.this);
                }
            }
        });
        viewIcon = lv;
        return viewIcon;
    }


    /**
     * Same layout as getViewIcon showing the coin total with a c suffix; it is not kept in
     * viewIcon, and a click only calls OnSelectChanged.
     */
    public ViewGroup getCoinIcon(final Context con, final MyEvents event) {
        LayoutInflater mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup lv = (ViewGroup) mInflater.inflate(R.layout.a1_zapos_item_order_icon, null);
        TextView lbName = (TextView) lv.findViewById(R.id.lbName);
        lbName.setText(ordername);
        TextView lbTime = (TextView) lv.findViewById(R.id.lbTime);
        lbTime.setText(timeclose);
        TextView txtMoney = (TextView) lv.findViewById(R.id.txtMoney);
        txtMoney.setText(DBAsync.numberFormat(coin) + " c");

        lv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null) {
                    event.OnSelectChanged(COrders.this);
                }
            }
        });
        return lv;
    }


    /**
     * Asks the server to link the tables in ids to this order (RES_ADDTABLETOORDER with move 0). A
     * non-null reply emits a reload command and fires OnSaved; a transport error fires OnFail with
     * this order, and a null reply fires nothing.
     */
    public void megerOrderAndTables(final Context con, String ids, final MyEvents event) {

        Log.d("TABLES", ids);
        DoServerUrl zDownload = new DoServerUrl(
                con,
                MyLogin.getInstance().getServer() + "?action=RES_ADDTABLETOORDER&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onError(String error) {
                        if (event != null)
                            event.OnFail(COrders.this);
                    }

                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        if (result != null) {
                            try {

                                String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|reload|" + (-1);
                                ZCloudSV.getInstance().emit("command", s);

                                if (event != null)
                                    event.OnSaved(COrders.this);
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
        zDownload.addParaPost("orderid", orderid + "");
        zDownload.addParaPost("tableid", ids);
        zDownload.addParaPost("move", 0 + "");


        MyLogin.getInstance().doPost(zDownload);
    }


    /**
     * Asks the server to merge this order with orderid2, sent as orderid1 and orderid2; on reply a
     * merge command with both ids is emitted and OnSaved fires.
     */
    public void megerOrderAndOrder(final Context con, final long orderid2, final MyEvents event) {
        DoServerUrl zDownload = new DoServerUrl(
                con,
                MyLogin.getInstance().getServer() + "?action=RES_MEGREORDER3&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onError(String error) {
                        if (event != null)
                            event.OnFail(COrders.this);
                    }

                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        if (result != null) {
                            try {
                                String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|megre|" + orderid + "|" + orderid2;
                                ZCloudSV.getInstance().emit("command", s);
                                if (event != null)
                                    event.OnSaved(COrders.this);
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
        zDownload.addParaPost("orderid1", orderid + "");
        zDownload.addParaPost("orderid2", orderid2 + "");


        MyLogin.getInstance().doPost(zDownload);
    }


    /**
     * Replaces all table links with one link to item and saves; on failure the old list is put
     * back. A null table list or item returns false without changes.
     */
    public boolean moveTable_bo(Context con, CTables item) {
        List<COrdersTables> oldTables = this.tables;
        if (oldTables != null && item != null) {
            List<COrdersTables> sTables = new ArrayList<COrdersTables>();
            sTables.add(new COrdersTables(con, this, item));
            this.tables = sTables;
            if (!this.Write(con)) { this.tables = oldTables; return false; }
            return true;
        }
        return false;
    }

    /**
     * Drops the links whose table_id equals the table's id and saves, restoring the old list if
     * Write fails.
     */
    public boolean removeTable(Context con, CTables item) {
        List<COrdersTables> oldTables = this.tables;
        if (oldTables != null && item != null) {
            List<COrdersTables> sTables = new ArrayList<COrdersTables>();
            for (COrdersTables t : this.tables) {
                if (t.table_id != item.getTableid())
                    sTables.add(t);
            }
            this.tables = sTables;
            if (!this.Write(con)) { this.tables = oldTables; return false; }
            return true;
        }
        return false;
    }


    /**
     * Same request as megerOrderAndTables but with move 1; here OnFail receives the error text
     * instead of the order.
     */
    public void moveToTables(Context con, String ids, final MyEvents event) {
        DoServerUrl zDownload = new DoServerUrl(
                con,
                MyLogin.getInstance().getServer() + "?action=RES_ADDTABLETOORDER&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onError(String error) {
                        if (event != null) {
                            event.OnFail(error);
                        }
                    }

                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        if (result != null) {
                            try {
                                String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|reload|" + (-1);
                                ZCloudSV.getInstance().emit("command", s);
                                if (event != null)
                                    event.OnSaved(COrders.this);
                            } catch (Exception ex) {
                            }
                        }


                    }
                });
        zDownload.addParaPost("orderid", orderid + "");
        zDownload.addParaPost("tableid", ids);
        zDownload.addParaPost("move", 1 + "");

        MyLogin.getInstance().doPost(zDownload);
    }

    /**
     * Puts links to the given tables in front of the existing ones and saves; a Write failure
     * restores the previous list, and a null list returns false.
     */
    public boolean addTables(Context con, List<CTables> os) {
        if (os != null) {
            List<COrdersTables> oldTables = this.tables;
            List<COrdersTables> sTables = new ArrayList<COrdersTables>();
            for (CTables t : os) {
                t.getOrders();
                sTables.add(new COrdersTables(con, this, t));
            }
            sTables.addAll(this.tables);
            this.tables = sTables;
            if (!this.Write(con)) {
                this.tables = oldTables;
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Closes locally only when the order is neither OF nor DE, has an id and its totals recompute;
     * the status becomes OF and goes back if Write fails.
     */
    public boolean close(Context con) {
        if (!"OF".equals(orderstatus) && !"DE".equals(orderstatus) && orderid != -1 &&
                reCalPayOnLine()) {

            String status = this.orderstatus;
            this.orderstatus = "OF";
            if (this.Write(con)) {
                return true;
            } else {
                this.orderstatus = status;
            }
        }
        return false;

    }

    /**
     * Closes on the server with the chosen payment and account ids; on reply every line of the
     * order and of its guests is marked OF, a close command is emitted and OnSaved fires.
     */
    public void close(final Context con, final MyEvents event) {
        DoServerUrl zDownload = new DoServerUrl(
                con,
                MyLogin.getInstance().getServer() + "?action=RES_CLOSEORDER&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onError(String error) {
                        if (event != null)
                            event.OnFail(COrders.this);
                    }

                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        if (result != null) {
                            try {

                                for (COrdersMenuItems m : orderItems) {
                                    m.barapply = "OF";
                                }
                                for (CGuestOrders g : guests)
                                    for (COrdersMenuItems m : g.orderItems)
                                        m.barapply = "OF";

                                String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|close|" + orderid;
                                ZCloudSV.getInstance().emit("command", s);
                                if (event != null)
                                    event.OnSaved(COrders.this);
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
        zDownload.addParaPost("orderid", orderid + "");
        zDownload.addParaPost("paymentid", paymentid + "");
        zDownload.addParaPost("toaccountid", toaccountid + "");
        MyLogin.getInstance().doPost(zDownload);
    }

    /**
     * Reopens on the server; on reply an undo command is emitted, the local status becomes ON and
     * OnSaved fires.
     */
    public void undo(final Context con, final MyEvents event) {
        DoServerUrl zDownload = new DoServerUrl(
                con,
                MyLogin.getInstance().getServer() + "?action=RES_UNDOORDER&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onError(String error) {
                        if (event != null)
                            event.OnFail(COrders.this);
                    }

                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        if (result != null) {
                            try {
                                String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|undo|" + orderid;
                                ZCloudSV.getInstance().emit("command", s);
                                orderstatus = "ON";
                                if (event != null)
                                    event.OnSaved(COrders.this);
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
        zDownload.addParaPost("orderid", orderid + "");

        MyLogin.getInstance().doPost(zDownload);
    }

    /**
     * Uploads the JSON of toJSONString under key tblOrders. For an unsaved order the reply's idd
     * becomes orderid and ordername is cleared; then a reload command with the id is emitted and
     * OnSaved fires. A reply that fails to parse gives OnFail, and a null reply calls nothing.
     */
    public void updateAsync(final Context con, final MyEvents event) {
        DoServerUrl zDownload = new DoServerUrl(
                con,
                MyLogin.getInstance().getServer() + "?action=RES_UPLOAD&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onError(String error) {
                        if (event != null)
                            event.OnFail(COrders.this);
                    }

                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        if (result != null) {
                            try {
                                Gson gson = IClass.gson();
                                if (orderid < 0) {
                                    MyReturn mr = gson.fromJson(result, MyReturn.class);
                                    orderid = mr.idd;
                                    ordername = "";

                                }
                                String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|reload|" + orderid;
                                ZCloudSV.getInstance().emit("command", s);
                                if (event != null)
                                    event.OnSaved(COrders.this);
                            } catch (Exception ex) {
                                if (event != null)
                                    event.OnFail(COrders.this);
                            }
                        }
                    }
                });
        zDownload.addParaPost("key", "tblOrders");
        zDownload.addParaPost("data", toJSONString());
        MyLogin.getInstance().doPost(zDownload);
    }

    /**
     * Cancels on the server; on reply the order and every line of it and of its guests become DE,
     * a close command is emitted and OnDeleted fires.
     */
    public void cancelOrderAsync(final Context con, final MyEvents event) {
        DoServerUrl zDownload = new DoServerUrl(
                con,
                MyLogin.getInstance().getServer() + "?action=RES_CANCELORDER&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onError(String error) {
                        if (event != null)
                            event.OnFail(COrders.this);
                    }

                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        if (result != null) {
                            try {

                                orderstatus = "DE";
                                for (COrdersMenuItems m : orderItems) {
                                    m.barapply = "DE";
                                }
                                for (CGuestOrders g : guests)
                                    for (COrdersMenuItems m : g.orderItems)
                                        m.barapply = "DE";


                                String s = MyLogin.getInstance().user.email + "|" + MyLogin.getInstance().keycode + "|order|close|" + orderid;
                                ZCloudSV.getInstance().emit("command", s);

                                if (event != null)
                                    event.OnDeleted(COrders.this);
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
        zDownload.addParaPost("orderid", orderid + "");

        MyLogin.getInstance().doPost(zDownload);
    }


    /**
     * Returns the text before the first space, and getDate the text after it; NA and texts with no
     * space after the first character come back whole, so 12:30 x gives 12:30 here and x there.
     */
    public String getTime(String s) {
        if (s.equals("NA")) return s;
        if (s.indexOf(" ") > 0)
            s = s.substring(0, s.indexOf(" "));
        return s;
    }

    public String getDate(String s) {
        if (s.equals("NA")) return s;
        if (s.indexOf(" ") > 0)
            s = s.substring(s.indexOf(" ") + 1);
        return s;
    }

    /**
     * Does nothing while view is null.
     */
    public void setVisible(boolean b) {
        if (view != null) {
            view.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lists merged copies of the lines for printing. With a combo sale, lines priced at or below
     * the combo value and outside its menu list are left out, as are SA lines without a menu id
     * and deleted, empty or already merged lines.
     */
    public List<COrdersMenuItems> getPrintItems() {
        List<COrdersMenuItems> oms = new ArrayList<COrdersMenuItems>();
        CSales c = comboIndexOfOrder();
        List<COrdersMenuItems> items = getItems();
        if (items != null)
            for (int i = 0; i < items.size(); i++) {
                COrdersMenuItems m = items.get(i);
                if (c != null && m.price <= c.salevalue && c.checkInMenu(m.menuitemid) == false) {
                    continue;
                }
                if (m.barapply.equals("SA") && m.menuitemid < 0) continue;
                if (m != null && !m.barapply.equals("DE") && !m.barapply.startsWith("TMP") && m.quantity > 0) {
                    COrdersMenuItems m2 = new COrdersMenuItems(m);
                    // merge equal lines; merged ones are marked "TMP" until the end
                    if (!m2.barapply.equals("TI") && !m2.barapply.equals("TO"))
                        for (int j = 0; j < items.size(); j++) {
                            COrdersMenuItems m1 = items.get(j);
                            if (m1.barapply.startsWith("TMP")) continue;
                            if (!m1.barapply.equals("DE") && !m1.barapply.equals("TI") && !m1.barapply.equals("TO"))
                                {
                                    if (m1.itemid != m.itemid && m1.quantity > 0) {
                                        if (m1.getMenuNameExt().equals(m.getMenuNameExt())) {
                                            if (m1.price == m.price && m1.saleofvalue == m.saleofvalue) {
                                                // Equal lines, with the same extended name, price
                                                // and discount but another itemid, are summed into
                                                // the copy: quantities 1 and 2 print as one line of
                                                // 3, and the second line is skipped later because of
                                                // its TMP prefix.
                                                m2.quantity += m1.quantity;
                                                m1.barapply = "TMP" + m1.barapply;
                                            }
                                        }
                                    }
                                }


                        }
                    String s = m2.menuname.replace("\n", "");
                    // For these three company ids double slashes in the name are collapsed to one.
                    if (companyid == 10016 || companyid == 10002 || companyid == 10005) {
                        s = m2.menuname.replace("//", "/");
                    }
                    m2.menuname = s;
                    oms.add(m2);
                }
            }
        // The TMP marks were set on the live lines, so they are stripped here before returning.
        if (items != null)
            for (int j = 0; j < items.size(); j++) {
                COrdersMenuItems m1 = items.get(j);
                if (m1 != null)
                    if (m1.barapply.startsWith("TMP")) {
                        m1.barapply = m1.barapply.replace("TMP", "");
                    }
            }
        return oms;
    }

    /**
     * Returns the live orderItems list, normalizing first when no guest exists yet; callers that
     * change the list change the order.
     */
    List<COrdersMenuItems> getItems() {
        if (guests == null || guests.size() == 0)
            setDataFromDictionary();
        return orderItems;
    }

    /**
     * A new list holding the same line objects, so adding or removing entries leaves the order
     * alone but edits to a line reach it.
     */
    public List<COrdersMenuItems> copyItems() {
        List<COrdersMenuItems> l = new ArrayList<COrdersMenuItems>();
        List<COrdersMenuItems> items = getItems();
        for (COrdersMenuItems i : items) {
            l.add(i);
        }
        return l;
    }


}
