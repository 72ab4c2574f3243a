/*
 * Requests several reference lists in one call and holds what the server returns. Only filter and
 * from go into the body built by toJSONAPI, and Gson fills iservertime and the seven lists from
 * the reply by their @SerializedName keys.
 */
package obronor.com.DBAsync.API;

import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.Class.CPartners;
import obronor.com.DBAsync.Class.CParts;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.Class.CUnits;
import obronor.com.DBAsync.Class.CWorkers;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DATAPI {
    @SerializedName("filter")
    public String filter = "";
    @SerializedName("from")
    public String from = "";

    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    public void setIservertime(String ts) {
        iservertime = ts;
    }
    public String getIservertime() {
        return iservertime;
    }

    /**
     * Every list starts as null and stays null when the reply lacks its key, so each one needs a
     * null check before use.
     */
    @SerializedName("units")
    public List<CUnits> units = null;
    @SerializedName("currencys")
    public List<CCurrencys> currencys = null;
    @SerializedName("partners")
    public List<CPartners> partners = null;
    @SerializedName("sales")
    public List<CSales> sales = null;
    @SerializedName("workers")
    public List<CWorkers> workers = null;
    @SerializedName("parts")
    public List<CParts> parts = null;
    @SerializedName("grouptask")
    public List<CGroupTasks> grouptask = null;

    public DATAPI(String pFilter) {
        filter = pFilter;
    }

    /**
     * With filter "x" and from left empty, the result is {"filter":"x","from":""}.
     */
    public String toJSONAPI() {
        String body = "{";

        //filter
        body += "\"filter\":\"" + filter + "\",";
        //from
        body += "\"from\":\"" + from + "\"";

        body += "}";

        return body;
    }

}
