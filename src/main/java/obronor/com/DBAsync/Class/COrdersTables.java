/*
 * Links one order to one table: the three-argument constructor takes companyid and orderid from a
 * COrders and the table id from a CTables.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

public class COrdersTables extends IClass {
    @SerializedName("companyid")
    public int companyid = -1;      //Quan ly
    @SerializedName("orderid")
    public long orderid = -1;         //Ma order
    @SerializedName("table_id")
    public int table_id = -1;         //ba banan su dung


    public COrdersTables(Context context) {
        super(context);
    }

    public COrdersTables(Context context,COrders od , CTables tab){
        super(context);
        this.companyid = od.companyid;
        this.orderid = od.orderid;
        this.table_id = tab.getTableid();
    }

    /**
     * Writes only orderid and table_id; companyid is kept on the object but not included in the
     * JSON.
     */
    public String toJSONString(){
        String res = "{";
        res += "\"orderid\":"+this.orderid+",";
        res += "\"table_id\":"+this.table_id;
        res += "}";
        return res;
    }


}
