/*
 * Describes one configurable bill field that Gson maps from the keys shown: code, label, value,
 * visibility flag, color, font and alignment. It turns its font and alignment into a Paint for
 * drawing. Both getPaint methods need non-null TextFont and TextAlign with a non-null fontstyle.
 */
package obronor.com.tools.invoice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import obronor.com.Data.IClass;

import com.google.gson.annotations.SerializedName;

public class ZaFieldPrint extends IClass {

    @SerializedName("font")
    public ZaTextFont TextFont;
    @SerializedName("align")
    public ZaTextAlign TextAlign;

    /**
     * isVisible in the paper layouts treats only 1 as shown.
     */
    @SerializedName("visible")
    public int visible = 1;
    @SerializedName("fieldcode")
    public String fieldcode = "";
    @SerializedName("fieldname")
    public String fieldname = "";
    @SerializedName("fieldvalue")
    public String fieldvalue = "";
    @SerializedName("color")
    public int color = 0;

    public ZaFieldPrint(Context context) {
        super(context);
    }

    /**
     * Size is font size plus indexInch; for example, size 12 with indexInch 2 gives 14. The color
     * is always black. A fontstyle other than Regular, Bold or Italic leaves Paint's default
     * typeface, size and LEFT alignment.
     */
    public Paint getPaint(int indexInch){
        Paint paint = new Paint();
        switch (TextFont.fontstyle){
            case "Regular":
                paint.setTypeface(Typeface.create(TextFont.name, Typeface.NORMAL));
                paint.setTextSize(TextFont.getSize() + indexInch);
                paint.setTextAlign(TextAlign.getAlign());
                break;
            case "Bold":
                paint.setTypeface(Typeface.create(TextFont.name, Typeface.BOLD));
                paint.setTextSize(TextFont.getSize() + indexInch);
                paint.setTextAlign(TextAlign.getAlign());
                break;
            case "Italic":
                paint.setTypeface(Typeface.create(TextFont.name, Typeface.ITALIC));
                paint.setTextSize(TextFont.getSize() + indexInch);
                paint.setTextAlign(TextAlign.getAlign());
                break;
        }
        paint.setColor(Color.BLACK);

        return paint;
    }

    /**
     * The font size is scaled before indexInch is added: 12 × 2.5 + 1 gives 31. The text is always
     * fake-bold and uses the field's color. The default color 0 has zero alpha.
     */
    public Paint getPaint(int indexInch, float sizewidth){
        Paint paint = new Paint();
        switch (TextFont.fontstyle){
            case "Regular":
                paint.setTypeface(Typeface.create(TextFont.name, Typeface.NORMAL));
                paint.setTextSize(TextFont.getSize() * sizewidth + indexInch);
                paint.setTextAlign(TextAlign.getAlign());
                break;
            case "Bold":
                paint.setTypeface(Typeface.create(TextFont.name, Typeface.BOLD));
                paint.setTextSize(TextFont.getSize() * sizewidth + indexInch);
                paint.setTextAlign(TextAlign.getAlign());
                break;
            case "Italic":
                paint.setTypeface(Typeface.create(TextFont.name, Typeface.ITALIC));
                paint.setTextSize(TextFont.getSize() * sizewidth + indexInch);
                paint.setTextAlign(TextAlign.getAlign());
                break;
        }
        paint.setFakeBoldText(true);
        paint.setColor(color);
        return paint;
    }
}
