/*
 * Requests wallets and holds the server's reply. toJSONAPI writes only filter and from into the
 * body, for example {"filter":"a","from":""}, while Gson fills iservertime and wallets from the
 * response; wallets stays null until that happens.
 */
package obronor.com.DBAsync.API;

import obronor.com.DBAsync.Class.CWallets;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WALLETAPI {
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

    @SerializedName("wallets")
    public List<CWallets> wallets = null;


    public WALLETAPI(String pFilter) {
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
