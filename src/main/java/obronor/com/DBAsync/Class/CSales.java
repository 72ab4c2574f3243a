/*
 * Models one sale or price program: a serialized record with a validity window, weekday switches,
 * a mode, a value and a list of menu item ids, plus the logic that picks which program applies at
 * a given moment. Date-time fields are kept as "HH:mm dd/MM/yyyy" strings and sliced at fixed
 * offsets by the getters and setters. GetDefaultSale reads the shared sale list in DataSales and
 * the floor registry, and relies on checkTime for the weekday and time-of-day test. save and
 * delete both post the whole record as JSON to "tblSales"; deleting changes the status to "DE"
 * instead of removing the record.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.view.View;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.DataSales;
import obronor.com.DBAsync.MyFloors;
import obronor.com.Data.IClass;
import obronor.com.events.CallBack;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CSales  extends IClass {

    public View view;

    @SerializedName(value = "companyid")
    public int companyid = -1;

    @SerializedName(value = "saleid")
    public int saleid = -1;

    @SerializedName(value = "salename")
    String salename = "";

    @SerializedName(value = "timefrom")
    public String timefrom = "";

    @SerializedName(value = "timeto")
    public String timeto = "";

    /**
     * When t2 through t7 or cn is 0, checkTime rejects dates falling on Monday through Saturday or
     * Sunday respectively; any other value leaves that day allowed.
     */
    @SerializedName(value = "t2")
    public int t2 = 1;
    @SerializedName(value = "t3")
    public int t3 = 1;
    @SerializedName(value = "t4")
    public int t4 = 1;
    @SerializedName(value = "t5")
    public int t5 = 1;
    @SerializedName(value = "t6")
    public int t6 = 1;
    @SerializedName(value = "t7")
    public int t7 = 1;
    @SerializedName(value = "cn")
    public int cn = 1;

    /**
     * Values 0 to 10 select the label in getMode; GetDefaultSale considers only modes 0, 1, 5, 6,
     * 9 and 10 in its main search and only 0 and 1 in its fallback.
     */
    @SerializedName(value = "mode")
    public int mode = 0;

    @SerializedName(value = "salevalue")
    public double salevalue = 0;

    /**
     * save sets this to "ON" and delete to "DE"; GetDefaultSale skips any sale whose status is
     * "DE".
     */
    @SerializedName(value = "status")
    public String status = "ON";

    /**
     * Wraps one menu item id linked to the sale; for id 12 its JSON is {"menuitemid":12}.
     */
    class MIDS {
        @SerializedName(value = "menuitemid")
        public int mid = -1;

        public MIDS(int mItemID) {
            mid = mItemID;
        }

        public String toJSONString() {
            String kq = "{\"menuitemid\":" + String.valueOf(mid);

            kq += "}";
            return kq;
        }

    }

    @SerializedName(value = "mids")
    public List<MIDS> mids;


    /**
     * Starts with a window covering the whole current day, timefrom "00:00 " and timeto "23:59 "
     * followed by today's dd/MM/yyyy, and an empty item list so addMenu and toJSONString work at
     * once.
     */
    public CSales(Context cx) {
        super(cx);
        salename = "name";
        Calendar c = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String today = df.format(c.getTime());
        timefrom = "00:00 " + today;
        timeto = "23:59 " + today;
        mids = new ArrayList<MIDS>();
    }

    public String getSalename() {
        return this.DeEncodeUrl(this.salename);
    }

    public void setSalename(String co) {
        this.salename = this.EncodeUrl(co);
    }

    /**
     * Copies through replaceBy, so the copy gets its own item list rather than sharing the
     * source's.
     */
    public CSales(CSales chk) {
        super(chk.context);
        this.replaceBy(chk);
    }

    public static CSales getByID(int saleid) {
        return DataSales.getInstance().get(saleid);
    }

    /**
     * Picks the sale that applies now in three steps, returning at the first hit: the table's
     * floor sale, then the best time-valid sale, then a zero-value fallback; the result can be
     * null.
     */
    public static CSales GetDefaultSale(CTables myTable) {
        CSales kq = null;
        Date d = DBAsync.getDateTimeNow();

        // First choice: the sale attached to the table's floor, accepted when checkTime passes for
        // now; its from/to dates and status are not checked at this step.
        if (myTable != null) {
            CFloors f = MyFloors.getInstance().getFloorByID(myTable.floorid);
            if (f != null && f.getSaleid() != -1) {
                CSales tmp = CSales.getByID(f.getSaleid());
                if (tmp != null) {
                    if (tmp.checkTime(d) == true) {
                        return tmp;
                    }
                }
            }
        }

        // Second choice: among sales not marked "DE" with an eligible mode whose date window
        // strictly contains now and which pass checkTime, keep the one with the highest salevalue.
        // Only a strictly larger value replaces kq, so on a tie the earlier sale stays: values 5,
        // 10, 10 give the first 10.
        for (CSales sale : DataSales.getInstance().sales) {
            if (sale.status.equals("DE") == false) {
                if (sale.mode < 2 || sale.mode == 5 || sale.mode == 6 || sale.mode == 10 || sale.mode == 9) {
                    Date f = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(sale.timefrom);
                    Date t = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(sale.timeto);
                    if (f.before(d) && d.before(t)) {
                        if (sale.checkTime(d) == true) {
                            if (kq == null) {
                                kq = sale;
                            } else {
                                if (kq.salevalue < sale.salevalue) {
                                    kq = sale;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (kq != null) {
            return kq;
        }

        // Fallback: a non-deleted mode 0 or 1 sale with salevalue 0; with no break, the last such
        // sale in the list wins, and null is returned when none exists.
        for (CSales sale : DataSales.getInstance().sales) {
            if (sale.status.equals("DE") == false) {
                if (sale.mode < 2 && sale.salevalue == 0) {
                    kq = sale;
                }
            }
        }

        return kq;
    }

    public static CSales GetDefaultSaleExt(int buyerid){
        return null;
    }

    /**
     * Linear search of the shared list; returns "___" when the list is null or no sale has this
     * id, otherwise the decoded name of the first match.
     */
    public static String getNameByID(int saleid){
        String kq = "___";
        if (DataSales.getInstance().sales != null) {
            for (CSales b:DataSales.getInstance().sales){
                if (b.saleid==saleid){
                    kq = b.getSalename();
                    break;
                }
            }
        }
        return kq;
    }

    /**
     * Everything after the HH:mm prefix; the result keeps the leading space, whereas getDDMMYYYYTo
     * trims it.
     */
    public String getDDMMYYYYFrom() {
        String kq = "01/01/2017";
        if (timefrom != "") {
            kq = timefrom.substring(5);
        }
        return kq;
    }

    /**
     * Keeps the first five characters, the HH:mm part, and replaces what follows with the given
     * date.
     */
    public void setDDMMYYYYFrom(String date) {
        if (timefrom != "") {
            timefrom = timefrom.substring(0, 5) + " " + date;
        } else {
            timefrom = date;
        }
    }

    public void setTimeFrom(String t) {
        if (timefrom != "") {
            timefrom = t + " " + timefrom.substring(5);
        } else {
            timefrom = t;
        }

    }

    /**
     * Characters 0–1 of timefrom are the hour, and getMFrom takes characters 3–4 as the minute:
     * "08:30 ..." gives "08" and "30".
     */
    public String getHFrom() {
        String kq = "00";
        if (timefrom != "") {
            kq = timefrom.substring(0, 2);
        }
        return kq;
    }

    public String getMFrom() {
        String kq = "00";
        if (timefrom != "") {
            kq = timefrom.substring(3, 5);
        }
        return kq;
    }

    public String getDDMMYYYYTo() {
        String kq = "01/01/2017";
        if (timeto != "" && timeto.length() > 5) {
            kq = timeto.substring(5).trim();
        }
        return kq;
    }

    public void setDDMMYYYYTo(String date) {
        if (timeto != "" && timeto.length() > 5) {
            timeto = timeto.substring(0, 5) + " " + date;
        } else {
            timeto = date;
        }
    }

    /**
     * No space is inserted because timeto.substring(5) already begins with it: "17:00 dd/MM/yyyy"
     * with t = "18:30" becomes "18:30 dd/MM/yyyy".
     */
    public void setTimeTo(String t) {
        if (timeto != "") {
            timeto = t + timeto.substring(5);
        } else {
            timeto = t;
        }

    }

    /**
     * Returns the HH:mm prefix only when a date part follows it; otherwise "00:00".
     */
    public String getHHMMTo() {
        String kq = "00:00";
        if (timeto != "" && timeto.length() > 5) {
            kq = timeto.substring(0, 5);
        }
        return kq;
    }

    public String getHTo() {
        String kq = "00";
        if (timeto != "") {
            kq = timeto.substring(0, 2);
        }
        return kq;
    }

    public String getMTo() {
        String kq = "00";
        if (timeto != "") {
            kq = timeto.substring(3, 5);
        }
        return kq;
    }

    /**
     * Maps modes 0 to 10 to localized labels from the app's string resources; any other mode
     * yields an empty string.
     */
    public String getMode(Context cx){
        String kq = "";
        switch (this.mode){
            case 0:
                kq = cx.getResources().getString(R.string.zapos_discount___on_bill);
                break;
            case 1:
                kq = cx.getResources().getString(R.string.zapos_increase___by_invoice);
                break;
            case 2:
                kq = cx.getResources().getString(R.string.zapos_discount_on_menu);
                break;
            case 3:
                kq = cx.getResources().getString(R.string.zapos_increase_prices_according_to_the_menu);
                break;
            case 4:
                kq = cx.getResources().getString(R.string.zapos_gift_program);
                break;
            case 5:
                kq = cx.getResources().getString(R.string.zapos_earn_points_according_to_the__bill_value);
                break;
            case 6:
                kq = cx.getResources().getString(R.string.zapos_earn_points_by_product);
                break;
            case 7:
                kq = cx.getResources().getString(R.string.zapos_price_by_time_frame);
                break;
            case 8:
                kq = cx.getResources().getString(R.string.zapos_program_qrcode);
                break;
            case 9:
                kq = cx.getResources().getString(R.string.zapos_program_donggia);
                break;
            case 10:
                kq = cx.getResources().getString(R.string.zapos_program_tichdiem_online);
                break;
        }
        return kq;
    }

    /**
     * Builds by hand the JSON body posted by save and delete, with salevalue formatted by
     * numToString and the item list serialized through MIDS.toJSONString.
     */
    public String toJSONString() {

        String kq = "{\"companyid\":" + String.valueOf(this.companyid) + ",";
        kq += "\"saleid\":" + String.valueOf(this.saleid) + ",";
        kq += "\"salename\":\"" + this.EncodeUrl(this.salename) + "\",";
        kq += "\"salevalue\":" + this.numToString(this.salevalue) + ",";
        kq += "\"t2\":" + String.valueOf(this.t2) + ",";
        kq += "\"t3\":" + String.valueOf(this.t3) + ",";
        kq += "\"t4\":" + String.valueOf(this.t4) + ",";
        kq += "\"t5\":" + String.valueOf(this.t5) + ",";
        kq += "\"t6\":" + String.valueOf(this.t6) + ",";
        kq += "\"t7\":" + String.valueOf(this.t7) + ",";
        kq += "\"cn\":" + String.valueOf(this.cn) + ",";
        kq += "\"mode\":" + String.valueOf(this.mode) + ",";
        kq += "\"timefrom\":\"" + this.timefrom + "\",";
        kq += "\"timeto\":\"" + this.timeto + "\",";

        kq += "\"mids\":[";
        for(int i = 0; i < this.mids.size();i++){
            kq += this.mids.get(i).toJSONString();
            // Adds a comma only between elements, so one item gives [{"menuitemid":N}] and none
            // gives [].
            if (i < this.mids.size()-1)
                kq += ",";
        }
        kq += "],";

        kq += "\"status\":\"" + this.status + "\"";
        kq += "}";
        return kq;
    }

    /**
     * Copies the field values and rebuilds mids from new MIDS objects, so a later addMenu or
     * delMenu on one object leaves the other's list unchanged.
     */
    public void replaceBy(CSales s) {
        this.companyid = s.companyid;
        this.saleid = s.saleid;
        this.salename = s.salename;
        this.timefrom = s.timefrom;
        this.timeto = s.timeto;
        this.mode = s.mode;

        this.t2 = s.t2;
        this.t3 = s.t3;
        this.t4 = s.t4;
        this.t5 = s.t5;
        this.t6 = s.t6;
        this.t7 = s.t7;
        this.cn = s.cn;
        this.mode = s.mode;
        this.salevalue = s.salevalue;
        this.mids = new ArrayList<MIDS>();
        for(MIDS m:s.mids){
            this.mids.add(new MIDS(m.mid));
        }
    }

    @Override
    public CSales clone() {
        CSales kq = new CSales(this.context);
        kq.replaceBy(this);
        return kq;
    }

    /**
     * Linear scan over mids; addMenu uses it to keep the ids unique.
     */
    public boolean checkInMenu(int _mid) {
        for (MIDS m : mids) {
            if (m.mid == _mid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if the weekday of d is switched off, then tests the time of day against the
     * HH:mm parts of timefrom and timeto, inclusive at both ends; the dates in those strings play
     * no part here. With 08:30 to 17:15: 08:29 fails the minute test, 17:15 passes and 17:16
     * fails. A window that crosses midnight, such as 22:00 to 02:00, passes no time, because the
     * hour must lie between both bounds.
     */
    public boolean checkTime(Date d) {
        if (t2 == 0) {
            if (DBAsync.getDayOfWeek(d) == DayOfWeek.MONDAY)
                return false;
        }
        if (t3 == 0) {
            if (DBAsync.getDayOfWeek(d) == DayOfWeek.TUESDAY)
                return false;
        }
        if (t4 == 0) {
            if (DBAsync.getDayOfWeek(d) == DayOfWeek.WEDNESDAY)
                return false;
        }
        if (t5 == 0) {
            if (DBAsync.getDayOfWeek(d) == DayOfWeek.THURSDAY)
                return false;
        }
        if (t6 == 0) {
            if (DBAsync.getDayOfWeek(d) == DayOfWeek.FRIDAY)
                return false;
        }
        if (t7 == 0) {
            if (DBAsync.getDayOfWeek(d) == DayOfWeek.SATURDAY)
                return false;
        }
        if (cn == 0) {
            if (DBAsync.getDayOfWeek(d) == DayOfWeek.SUNDAY)
                return false;
        }

        Date fH = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(timefrom);
        Date tH = DBAsync.getDateTimeFromStringHHmmDDMMYYYY(timeto);
        if (DBAsync.getHourOfDate(d) >= DBAsync.getHourOfDate(fH) && DBAsync.getHourOfDate(d) <=
                DBAsync.getHourOfDate(tH)) {
            if (!(DBAsync.getMinuteOfDate(d) < DBAsync.getMinuteOfDate(fH) && DBAsync.getHourOfDate
                    (d) == DBAsync.getHourOfDate(fH))) {
                if (DBAsync.getMinuteOfDate(d) > DBAsync.getMinuteOfDate(tH) && DBAsync
                        .getHourOfDate(d) == DBAsync.getHourOfDate(tH)) {
                    return false;
                }
            } else {
                return false;
            }

            return true;
        }
        return false;
    }

    public void addMenu(int _mid) {
        if (checkInMenu(_mid) == false) {
            mids.add(new MIDS(_mid));
        }
    }

    public void delMenu(int _mid) {

        // Breaks right after remove so the for-each loop does not go on over the changed list;
        // only the first match is removed.
        for (MIDS m : mids) {
            if (m.mid == _mid) {
                mids.remove(m);
                break;
            }
        }
    }

    /**
     * Marks the sale active and takes a new id from DBAsync.InitID if it has none, then posts it;
     * the id stays assigned even if the post fails. Each callback reports the outcome through
     * myEvents when one is given.
     */
    public void save(final MyEvents myEvents) {
        this.status = "ON";
        if (this.saleid == -1) {
            this.saleid = DBAsync.InitID();
        }

        MyLogin.getInstance().doPost("tblSales", "", this.toJSONString(),
                new CallBack() {
                    @Override
                    public void onFinish(Object call) {
                        if (myEvents != null)
                            myEvents.OnSaved(CSales.this);
                    }

                    @Override
                    public void onError(Object call, String er) {
                        if (myEvents != null)
                            myEvents.OnFail(CSales.this);
                    }
                }
        );
    }

    /**
     * Soft delete: posts the record with status "DE", and on error restores the previous status so
     * a failed delete leaves the object as it was.
     */
    public void delete(final MyEvents myEvents) {
        String tmpStatus = this.status;
        this.status = "DE";
        MyLogin.getInstance().doPost("tblSales", "", this.toJSONString(),
                new CallBack() {
                    @Override
                    public void onFinish(Object call) {
                        if (myEvents != null)
                            myEvents.OnDeleted(CSales.this);
                    }

                    @Override
                    public void onError(Object call, String er) {
                        CSales.this.status = tmpStatus;
                        if (myEvents != null)
                            myEvents.OnFail(CSales.this);
                    }
                }
        );
    }

}
