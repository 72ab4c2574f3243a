/*
 * One permission entry linking a worker id to a function key; its copy constructor is used when
 * cloning workers, and its hand-built JSON is nested in the worker's wfuc array.
 */
package obronor.com.DBAsync.Class;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class WFUNC {
    @SerializedName("workerid")
    public int workerid = -1;
    @SerializedName("functionkey")
    public String functionkey = "";

    public WFUNC() {
    }

    public WFUNC(WFUNC obj) {
        this.workerid = obj.workerid;
        this.functionkey = obj.functionkey;
    }

    /**
     * For example, workerid 7 and key "SALE" give {"workerid":7,"functionkey":"SALE"}, with the
     * key escaped by quote.
     */
    public String toJSONString() {
        String json = "{\"workerid\":" + workerid + ",";
        json += "\"functionkey\":" + quote(functionkey);
        return json + "}";
    }

    private static String quote(String value) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(String.valueOf(value));
    }
}
