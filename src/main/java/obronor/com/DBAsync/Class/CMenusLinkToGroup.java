/*
 * Links a menu item id to a menu group id, serialized by Gson names or by the hand-built
 * toJSONString. The constructor that takes an item copies only its menuitemid, so menugroupid
 * stays -1 until it is set.
 */
package obronor.com.DBAsync.Class;

import android.content.Context;

import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

public class CMenusLinkToGroup extends IClass{

	@SerializedName("menugroupid")
	public int menugroupid = -1;
	@SerializedName("menuitemid")
	public int menuitemid = -1;

    // khir tao
    public  CMenusLinkToGroup(Context context) {
        super(context);
	}
    public  CMenusLinkToGroup(Context context,CMenuItems value) {
        super(context);
        menuitemid=value.menuitemid;
    }
    @Override
    public CMenusLinkToGroup clone() {
        CMenusLinkToGroup copy=new CMenusLinkToGroup(context);
        copy.replaceBy(this);
        return copy;
    }
    public void replaceBy(CMenusLinkToGroup value){
        menugroupid=value.menugroupid;
        menuitemid=value.menuitemid;
    }
    public String toJSONString() {
        String values="";
        values += "{\"menugroupid\":" + menugroupid + ",";
        values += "\"menuitemid\":" + menuitemid;
        values += "}";
        return values;
    }

}
