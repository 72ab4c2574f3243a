/*
 * Requests material types and holds the reply. toJSONAPI writes only filter and from into the
 * body, for example {"filter":"a","from":""}, while Gson fills iservertime and the list under the
 * groups key; that list stays null until then.
 */
package obronor.com.DBAsync.API;

import obronor.com.DBAsync.Class.CMaterialTypes;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MATAPI {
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

    @SerializedName("groups")
    public List<CMaterialTypes> groups = null;


    public MATAPI(String pFilter) {
        filter = pFilter;
    }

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
