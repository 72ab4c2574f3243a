/*
 * Reply object that Gson fills from the JSON keys status, errorcode, idd and mess.
 */
package obronor.com.server.JSon;

import com.google.gson.annotations.SerializedName;

public class MyReturn {
    @SerializedName("status")
    public int status;
    @SerializedName("errorcode")
    public String errorcode;
    @SerializedName("idd")
    public int idd;
    @SerializedName("mess")
    public String mess;
}
