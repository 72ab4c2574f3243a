/*
 * Gson-mapped row of four amounts; CompanySub counts the first two as income and the last two as
 * spending.
 */
package obronor.com.DBAsync.Class;

import com.google.gson.annotations.SerializedName;

class DataReport {
    @SerializedName("THUBH")
    public double THUBH = 0.0;
    @SerializedName("THUKH")
    public double THUKH = 0.0;
    @SerializedName("CHINL")
    public double CHINL = 0.0;
    @SerializedName("CHIKH")
    public double CHIKH = 0.0;


}
