/*
 * Holds font settings with defaults Tahoma, 12 and Regular. ZaFieldPrint reads getSize to set
 * paint size.
 */
package obronor.com.tools.invoice;

import android.content.Context;

import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

public class ZaTextFont extends IClass {

    @SerializedName("name")
    public String name = "Tahoma";
    @SerializedName("size")
    public float size = 12;
    @SerializedName("fontstyle")
    public String fontstyle = "Regular";

    public ZaTextFont(Context context) {
        super(context);
    }

    public float getSize(){
        return size;
    }
}
