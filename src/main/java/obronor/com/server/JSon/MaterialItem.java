/*
 * Holds one material line (id, quantity, price, unit, store) that Gson maps to and from JSON
 * through the @SerializedName keys. The constructors build a line from a CMaterials record or from
 * another line. replaceBy overwrites a line in place, textIndexOf filters by material name, and
 * the two string methods give semicolon-separated forms.
 */
package obronor.com.server.JSon;

import android.content.Context;

import obronor.com.DBAsync.Class.CMaterials;
import obronor.com.server.untils.MySaveLocal;

import com.google.gson.annotations.SerializedName;

public class MaterialItem {
    @SerializedName("menuitemid")
    public Integer menuitemid = -1;
    @SerializedName("materialid")
    public Integer materialid = menuitemid;

    @SerializedName("photoname")
    public String photoname = "";

    @SerializedName("quantity")
    public double quantity = 0;

    @SerializedName("price")
    public double price = 0;

    @SerializedName("unitid")
    public int unitid = -1;

    @SerializedName("storeid")
    public int storeid = -1;

    @SerializedName("warringvalue")
    public double warringvalue = 0;

    public int icolor = 0;
    public MaterialItem(){    }

    public MaterialItem(Context conn, CMaterials f) {
        this.materialid = f.materialid;
        this.quantity = 1;
        String str = MySaveLocal.get(conn, "storeid");
        // MySaveLocal.get returns an empty string when the key is absent or the read fails, so
        // storeid then stays -1; a non-numeric stored value makes Integer.valueOf throw out of the
        // constructor.
        if (!"".equals(str)) {
            this.storeid = Integer.valueOf(str);
        }
    }

    public MaterialItem(CMaterials f) {
        this.materialid = f.materialid;
        this.quantity = 1;
        this.price = f.price;
    }

    /**
     * Copies only id, quantity and price; unitid and storeid keep their -1 defaults.
     */
    public MaterialItem(MaterialItem f) {
        this.materialid = f.materialid;
        this.quantity = f.quantity;
        this.price = f.price;
    }

    public void setQuantity(double q) {
        this.quantity = q;
    }
    public void setPrice(double q) {
        this.price = q;
    }
    public void replaceBy(MaterialItem obj) {
        if (obj != null) {
            this.materialid = obj.materialid;
            this.quantity = obj.quantity;
            this.price = obj.price;
            this.unitid = obj.unitid;
            this.storeid = obj.storeid;
        }
    }

    /**
     * Case-sensitive substring match against either name of the linked material; false when no
     * material is found for the id.
     */
    public boolean textIndexOf(String filter) {
        CMaterials ass = CMaterials.getByID(this.materialid);
        if(ass!=null){
            return ass.getMaterialnameEn().indexOf(filter) >= 0 || ass.getMaterialname().indexOf(filter) >= 0  ;
        }
        return false;
    }

    @Override
    public String toString() {
        String ret = "{"+materialid + ";";
        ret += price + ";";
        ret += unitid + ";";
        ret += quantity + ";";
        ret += storeid + "}";
        return ret;
    }

    public String toStringBill() {
        String ret = "{"+materialid + ";";
        ret += quantity + ";";
        ret += price + ";";
        return ret;
    }
}
