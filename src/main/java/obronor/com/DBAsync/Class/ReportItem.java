/*
 * Gson-mapped report line for one item whose JSON keys differ from some field names: materialname
 * maps to groupname, totalsfix to totals and quantity to count.
 */
package obronor.com.DBAsync.Class;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

public class ReportItem {
    @SerializedName("iid")
    public int iid = -1;
    @SerializedName("photoname")
    public String photoname = "";
    @SerializedName("materialname")
    public String groupname = "";
    @SerializedName("totalsfix")
    public double totals = -1;
    @SerializedName("quantity")
    public double count = 0;
    /**
     * per and color carry no SerializedName, so Gson can match them only by their own names; color
     * starts as white.
     */
    public double per = 0;
    @SerializedName("cost")
    public double cost = 0;
    public int color = Color.WHITE;
}
