/*
 * Carries a paged bill query to the server and the bills it sends back. Callers set the public
 * query fields, toJSONAPI builds the request body, and Gson fills iservertime and bills from the
 * reply by their @SerializedName keys.
 */
package obronor.com.DBAsync.API;

import obronor.com.DBAsync.Class.CBill;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BILLAPI {
    @SerializedName("page")
    public int page = 0;
    @SerializedName("count")
    public int count = 25;
    @SerializedName("billtype")
    public String billtype = "";
    @SerializedName("filter")
    public String filter = "";
    @SerializedName("from")
    public String from = "";
    @SerializedName("storeid")
    public int storeid = -1;

    @SerializedName("iservertime")
    String iservertime = "00:00 01/01/2000";
    public void setIservertime(String ts) {
        iservertime = ts;
    }
    public String getIservertime() {
        return iservertime;
    }

    @SerializedName("bills")
    List<CBill> bills = new ArrayList<>();
    public List<CBill> getBills() {
        return bills;
    }

    public BILLAPI(String pBillType) {
        billtype = pBillType;
    }

    /**
     * Only five keys are written, so storeid and iservertime never reach the body; with type "IN"
     * and the defaults the result is {"billtype":"IN","filter":"","from":"","page":0,"count":25}.
     */
    public String toJSONAPI() {
        String body = "{";
        //billtype
        body += "\"billtype\":\"" + billtype + "\",";
        //filter
        body += "\"filter\":\"" + filter + "\",";
        //from
        body += "\"from\":\"" + from + "\",";
        //page
        body += "\"page\":" + page + ",";
        //count
        body += "\"count\":" + count;

        body += "}";

        return body;
    }
}
