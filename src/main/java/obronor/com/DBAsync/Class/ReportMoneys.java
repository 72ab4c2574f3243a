/*
 * Holds one income-and-expense line of a money report and builds its row view. getView inflates
 * the layout once, fills in the title and both formatted values, and draws a blue bar for valueIn
 * and a red bar for valueOut, each sized by its share of the total. The row is cached in the view
 * field and returned on later calls. A tap on the row goes to the MyEvents set through setEvents,
 * with the tag "TAP".
 */
package obronor.com.DBAsync.Class;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

import com.google.gson.annotations.SerializedName;

public class ReportMoneys {
    @SerializedName("index")
    public int index = -1;
    @SerializedName("title")
    public String title = "";
    @SerializedName("textIn")
    public String textIn = "";
    @SerializedName("valueIn")
    public double valueIn = -1;
    @SerializedName("textOut")
    public String textOut = "";
    @SerializedName("valueOut")
    public double valueOut = 0;
    @SerializedName("fromtime")
    public String fromtime = "";
    @SerializedName("totime")
    public String totime = "";
    MyEvents _event = null;
    public CTasks task = null;

    public void setEvents(MyEvents events) {
        this._event = events;
    }

    ViewGroup view = null;

    /**
     * Because of the cache, later calls ignore a new context and any changed values.
     */
    public ViewGroup getView(final Context context) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // This local view hides the cached field until it is stored as a ViewGroup at the end,
            // so the layout root must be a ViewGroup.
            View view = inflater.inflate(R.layout.res_item_money_line, null);
            TextView tv = (TextView) view.findViewById(R.id.lbName);
            tv.setText(title);
            tv = (TextView) view.findViewById(R.id.txtValueIn);
            tv.setText("" + DBAsync.numberFormat(valueIn));

            tv = (TextView) view.findViewById(R.id.txtValueOut);
            tv.setText("" + DBAsync.numberFormat(valueOut));
            RelativeLayout pnlIn = (RelativeLayout) view.findViewById(R.id.pnlPerLineIn);
            RelativeLayout pnlItemIn = new RelativeLayout(context);
            pnlItemIn.setBackgroundColor(Color.BLUE);
            pnlIn.addView(pnlItemIn);

            // The width left for a bar is the screen width minus twice the dp90 dimension.
            int zal = (int) ((getScreenWidth(context) - context.getResources().getDimension(R.dimen.dp90) * 2));
            // The +1 keeps the divisor non-zero when both values are 0. For example, with zal 600,
            // valueIn 300 and valueOut 100, 600*300/401 truncates to 448 px, and the red bar gets
            // 149 px.
            int zaIn = (int) (zal * valueIn / (valueIn + valueOut + 1));
            int zh = (int) (context.getResources().getDimension(R.dimen.dp12));
            setViewRect(pnlItemIn, 0, 0, zaIn, zh);

            RelativeLayout pnlOut = (RelativeLayout) view.findViewById(R.id.pnlPerLineperOut);
            RelativeLayout pnlItemOut = new RelativeLayout(context);
            pnlItemOut.setBackgroundColor(Color.RED);
            pnlOut.addView(pnlItemOut);
            int zaOut = (int) (zal * valueOut / (valueIn + valueOut + 1));
            setViewRect(pnlItemOut, 0, 0, zaOut, zh);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_event != null) {
                        _event.OnTap(ReportMoneys.this, "TAP");
                    }
                }
            });
            this.view = (ViewGroup) view;
        }
        return view;

    }

    /**
     * Returns the full display width in pixels from the system display metrics.
     */
    public static int getScreenWidth(Context cxt) {
        cxt.getResources();
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Gives the view a fixed pixel size pinned to the top of its RelativeLayout parent, uses x and
     * y as margins, and truncates the floats to int.
     */
    void setViewRect(View view, float x, float y, float w, float h) {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams((int) (w), (int) (h));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.leftMargin = (int) (x);
        layoutParams.topMargin = (int) (y);
        view.setLayoutParams(layoutParams);
    }

}
