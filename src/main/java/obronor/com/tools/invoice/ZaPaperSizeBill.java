/*
 * Describes a bill paper layout: name, bill type (default "80"), size and fields, with lookup by
 * fieldcode. MyInvoicePreview chooses its renderer from billtype and isVisible("column_saleof").
 */
package obronor.com.tools.invoice;

import android.content.Context;

import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ZaPaperSizeBill extends IClass {

    @SerializedName("papername")
    public String papername = "";

    @SerializedName("billtype")
    public String billtype = "80";

    @SerializedName("width")
    public int width = 0;

    @SerializedName("height")
    public int height = 0;

    @SerializedName("fields")
    public List<ZaFieldPrint> fields = new ArrayList<>();

    public ZaPaperSizeBill(Context context) {
        super(context);
    }

    /**
     * The first field with a matching code decides, and it counts as visible only when its visible
     * flag is 1. A missing code or a null list gives false.
     */
    public boolean isVisible(String fieldcode){
        boolean visible = false;
        if(fields != null){
            for (ZaFieldPrint field:fields) {
                if(field.fieldcode.equals(fieldcode)){
                    if(field.visible == 1){
                        visible = true;
                    }
                    break;
                }
            }
        }
        return visible;
    }

    /**
     * Never returns null. An unknown code yields a new field with defaults, including the default
     * font and align.
     */
    public ZaFieldPrint getField(String fieldcode){
        // With duplicate codes, the first field in the list wins.
        if(fields != null){
            for (ZaFieldPrint field:fields) {
                if(field.fieldcode.equals(fieldcode)){
                    return field;
                }
            }
        }
        ZaFieldPrint field = new ZaFieldPrint(null);
        field.TextFont = new ZaTextFont(null);
        field.TextAlign = new ZaTextAlign(null);
        return field;
    }
}
