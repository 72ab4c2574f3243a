/*
 * Holds the start, input, export, used and totalsfix amounts for one combination of company, step,
 * material, store and worker. The update time timecheck is kept as one string: a five-character
 * HH:mm part, a space, then a date. The accessors slice that string by position to read or replace
 * either part. toJSONString writes timecheck under the key itimeupdate. timefrom is only read by
 * checkNewTime, which compares it with a proposed new time.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.Data.IClass;
import obronor.com.events.MyEvents;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CTotalsstores extends IClass {
    @SerializedName("companyid")
    public int companyid= -1;
    @SerializedName("stepid")
    public int stepid = -1;
    @SerializedName("materialid")
    public int materialid=-1;
    @SerializedName("storeid")
    public int storeid=-1;
    @SerializedName("workerid")
    public int workerid=-1;
    @SerializedName("itimefrom")
    public String timefrom = "";
    /**
     * The accessors below rely on the time taking the first five characters and the date starting
     * after them.
     */
    @SerializedName("itimeupdate")
    public String timecheck = "";
    @SerializedName("start")
    public double start = 0;
    @SerializedName("input")
    public double input = 0;
    @SerializedName("export")
    public double export =0;
    @SerializedName("used")
    public double used = 0;
    @SerializedName("totalsfix")
    public double totalsfix = 0;

    @SerializedName("status")
    public String status  = "ON";

    public CTotalsstores(Context context) {
        super(context);
    }


    /**
     * Returns everything after the time part, so "08:30 15/03/2017" gives "15/03/2017". An empty
     * timecheck gives "01/01/2017".
     */
    public String getDDMMYYYYTo() {
        return (!"".equals(timecheck)) ? timecheck.substring(5).trim() : "01/01/2017";
    }

    public void setDDMMYYYYTo(String sdate) {
        // Keeps the first five characters as the time and appends the new date. For example,
        // "08:30 15/03/2017" with "20/03/2017" gives "08:30 20/03/2017". When empty, timecheck
        // becomes the date alone.
        this.timecheck = (!"".equals(timecheck)) ? timecheck.substring(0, 5) + " " + sdate : sdate;
    }

    // String H:M

    public void setTimeTo(String stime) {
        // Puts the new time in front of the existing date part; when empty, timecheck becomes the
        // time alone.
        this.timecheck = (!"".equals(timecheck)) ? stime + " " + timecheck.substring(5).trim() : stime;
    }


    public String getHTo() {
        // Characters 0–1 are the hour, so "08:30 15/03/2017" gives "08"; an empty timecheck gives
        // "00".
        return (!"".equals(timecheck)) ? timecheck.substring(0, 2) : "00";
    }

    public String getMTo() {
        // Characters 3–4 are the minutes, so "08:30 15/03/2017" gives "30".
        return (!"".equals(timecheck)) ? timecheck.substring(3, 5) : "00";
    }


    public String toJSONString() {
        String tk = "{";
        tk += "\"companyid\":" + this.companyid + ",";
        tk += "\"stepid\":" + this.stepid + ",";
        tk += "\"materialid\":" + this.materialid + ",";
        tk += "\"storeid\":" + this.storeid + ",";
        tk += "\"workerid\":" + this.workerid + ",";
        tk += "\"itimeupdate\":\"" + this.timecheck + "\",";
        // The amounts go through numToString; timefrom is not written.
        tk += "\"start\":" + numToString(this.start) + ",";
        tk += "\"input\":" + numToString(this.input) + ",";
        tk += "\"export\":" + numToString(this.export) + ",";
        tk += "\"used\":" + numToString(this.used) + ",";
        tk += "\"totalsfix\":" + numToString(this.totalsfix) + ",";
        tk += "\"status\":\"" + this.status + "\"";
        tk += "}";
        return tk;
    }

    public void delete(Context context, MyEvents events) {


    }
    public void save(final Context context, final MyEvents events) {




    }

    /**
     * Parses both times with the pattern HH:mm dd/MM/yyyy. With timefrom "08:00 01/01/2017",
     * newtime "07:45 01/01/2017" gives false and "08:15 01/01/2017" gives true. A parse failure
     * leaves the result true.
     */
    public boolean checkNewTime(String newtime) {
        boolean ichek = true;
        if ((timefrom != null) && (timefrom != "") && (timefrom != "NA")) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                long unitOld = f.parse(timefrom).getTime();
                long unitNew = f.parse(newtime).getTime();
                // A new time not later than the start time is rejected
                if (unitNew <= unitOld) {
                    ichek = false;
                }
            } catch (ParseException d) {

            }
        }
        return ichek;
    }
}
