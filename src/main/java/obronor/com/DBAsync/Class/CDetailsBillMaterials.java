/*
 * Models one material line on a bill: Gson-mapped ids, subcode, quantity, price and status, plus a
 * lazily resolved CMaterials. Copying goes through replaceBy, which both the copy constructor and
 * clone use. Two hand-built strings serialize the line, and textIndexOf searches the material's
 * names.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.DBAsync.DataMaterials;
import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

public class CDetailsBillMaterials extends IClass{
    @SerializedName("billid")
    public  int billid = -1;
    @SerializedName("materialid")
    public  int  materialid    = -1;
    @SerializedName("subcode")
    public  String  subcode    = "";
    @SerializedName("quantity")
    public  double quantity    = 1;
    @SerializedName("price")
    public  double price       = -1;
    @SerializedName("status")
    public  String status      = "NA";

    /**
     * Cached material. replaceBy does not copy it, so copies and clones resolve it again through
     * get_materials.
     */
    CMaterials _materials = null;

    public CDetailsBillMaterials(Context context)
    {
        super(context);
    }
    public CDetailsBillMaterials(CDetailsBillMaterials b)
    {
        super(b.context);
        replaceBy(b);
    }
    /**
     * Starts a line from a material with quantity 1, the material's own price, and its material
     * number as subcode; billid stays -1.
     */
    public CDetailsBillMaterials(CMaterials m)
    {
        super(m.context);
        _materials = m;
        materialid = m.materialid;
        subcode      = m.getMaterialno();
        quantity     = 1;
        price       = m.price;
    }

    public void setQuantity(double q) {
        this.quantity = q;
    }
    public void setPrice(double p)
    {
        this.price = p;
    }

    /**
     * Reloads from DataMaterials when nothing is cached or the cache holds an id of -1 and this
     * line has a real materialid. Falls back to a new empty CMaterials, so the result is never
     * null.
     */
    public CMaterials  get_materials() {
        if (_materials == null || _materials.materialid == -1) {
            if (materialid != -1) {
                _materials = DataMaterials.getInstance().get(materialid);
            }
        }

        if (_materials == null) {
            _materials = new CMaterials(context);
        }

        return _materials;
    }

    public void set_materials(CMaterials _materials) {
        this._materials = _materials;
    }

    @Override
    public CDetailsBillMaterials clone()
    {
        CDetailsBillMaterials item =new CDetailsBillMaterials(this.context);
        item.replaceBy(this);
        return item;
    }

    public void replaceBy(CDetailsBillMaterials b)
    {
        this.billid     = b.billid;
        this.materialid = b.materialid;
        this.subcode    = b.subcode;
        this.quantity   = b.quantity;
        this.price      = b.price;
        this.status     = b.status;
    }

    /**
     * Case-sensitive substring match on the English and the other material name. It looks up
     * CMaterials.getByID, not the cached _materials, and returns false when no material is found.
     */
    public boolean  textIndexOf(String key) {
        CMaterials m = CMaterials.getByID(materialid);
        if (m != null) {
            if (m.getMaterialnameEn().indexOf(key) >= 0
                    || m.getMaterialname().indexOf(key) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, materialid 5, quantity 2.0 and price 10.5 give "{5;2.0;10.5;"; the last append
     * adds nothing.
     */
    public String toStringBill(){
        String r = "";
        r += "{"+materialid+";";
        r += ""+quantity+";";
        r += ""+price+";";
        r += ""+"";
        return r;
    }

    /**
     * JSON built by concatenation: numbers go through numToString, while subcode and status are
     * inserted as they are, without escaping.
     */
    public String toJSONString(){
        String r = "";
        r += "{\"billid\":"+billid+",";
        r += "\"materialid\":"+materialid+",";
        r += "\"subcode\":\""+subcode+"\",";
        r += "\"quantity\":"+ numToString(quantity)+",";
        r += "\"price\":"+numToString(price)+",";
        r += "\"status\":\""+status+"\"";
        r += "}";
        return r;
    }

}
