/*
 * Links a material to a menu item with a quantity and store, writes it to JSON by hand, and
 * resolves the linked CMaterials lazily from DataMaterials.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.DBAsync.DataMaterials;
import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

public class CMaterialMenuItem extends IClass {
	public @SerializedName("materialid")
	int materialid = -1;
	public @SerializedName("menuitemid")
	int menuitemid = -1;
	public @SerializedName("quantity")
	double quantity = 1;
	public @SerializedName("storeid")
	int storeid = -1;
	CMaterials _materials = null;

	public CMaterials get_materials() {
		// An empty cache, or one still holding id -1, is looked up again whenever materialid is
		// set; if nothing is found a blank CMaterials is returned, so callers never get null.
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

	public CMaterialMenuItem(Context context) {
		super(context);
	}

	/**
	 * m must not be null; its id is copied and quantity reset to 1.
	 */
	public CMaterialMenuItem(Context context, CMaterials m) {
		super(context);
		_materials = m;
		materialid = m.materialid;
		quantity = 1;
	}

	@Override
	public CMaterialMenuItem clone() {
		CMaterialMenuItem nData = new CMaterialMenuItem(context);
		nData.replaceBy(this);
		return nData;
	}

	/**
	 * The cached material is not copied, so a clone resolves it again from materialid.
	 */
	public void replaceBy(CMaterialMenuItem item) {
		this.materialid = item.materialid;
		this.menuitemid = item.menuitemid;
		this.quantity = item.quantity;
		this.storeid = item.storeid;
	}

	public String toJSONString() {
		String str = "{\"materialid\":" + materialid + ",";
		str += "\"menuitemid\":" + menuitemid + ",";
		str += "\"quantity\":" + numToString(quantity) + ",";
		str += "\"storeid\":" + storeid;
		return str + "}";
	}

}
