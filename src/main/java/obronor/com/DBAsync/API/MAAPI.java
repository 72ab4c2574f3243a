/*
 * Carries a paged material query and the materials the server sends back. toJSONAPI writes filter,
 * from, page and count, giving {"filter":"","from":"","page":0,"count":25} with defaults, and
 * leaves iservertime out. Gson fills iservertime and materials from the reply; materials starts
 * empty, so getMaterials does not return null before a reply arrives.
 */
package obronor.com.DBAsync.API;

import obronor.com.DBAsync.Class.CMaterials;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MAAPI {
    @SerializedName("page")
    public int page = 0;
    @SerializedName("count")
    public int count = 25;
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

    @SerializedName("materials")
    List<CMaterials> materials = new ArrayList<>();
    public List<CMaterials> getMaterials() {
        return materials;
    }


    public MAAPI(String pFilter) {
        filter = pFilter;
    }

    public String toJSONAPI() {
        String body = "{";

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
