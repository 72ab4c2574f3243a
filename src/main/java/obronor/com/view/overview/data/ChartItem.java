/*
 * Chart entry read by Gson from idd, name and value; icolor defaults to 0.
 */
package obronor.com.view.overview.data;

import com.google.gson.annotations.SerializedName;

public class ChartItem {
    @SerializedName("idd")
    public Integer idd = -1;
    @SerializedName("name")
    public String name;
    @SerializedName("value")
    public double value = 0;
    public int icolor = 0;
}
