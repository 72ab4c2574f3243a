/*
 * Maps the stored alignment text to Paint.Align.
 */
package obronor.com.tools.invoice;

import android.content.Context;
import android.graphics.Paint;

import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

public class ZaTextAlign extends IClass {

    @SerializedName("align")
    public String align = "LEFT";

    public ZaTextAlign(Context context) {
        super(context);
    }

    /**
     * Only exact upper-case values match. Any other value, such as "left" or "Center", gives LEFT.
     * A null align throws in the switch.
     */
    public Paint.Align getAlign(){
        Paint.Align malign = Paint.Align.LEFT;
        switch (align){
            case "LEFT":
                malign = Paint.Align.LEFT;
                break;
            case "RIGHT":
                malign = Paint.Align.RIGHT;
                break;
            case "CENTER":
                malign = Paint.Align.CENTER;
                break;
        }
        return malign;
    }
}
