/*
 * Lists the orders whose status is ON, NA or SA in a popup anchored at a screen point, and reports
 * the order the user taps. The constructor copies the matching orders from the MyOrders singleton,
 * then builds a rounded frame with a white area holding a ListView fed by MyAdapterOrders. Tapping
 * a row hands that COrders to the MyEvents callback with an empty string and then closes the
 * dialog. Lifting a finger on the backdrop only closes it. Each row shows the order name and, when
 * it is set, the table name in parentheses.
 */
package obronor.com.zapos.pos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.MyOrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.RoundedCornerLayout;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseOrders extends Dialog implements View.OnClickListener {
    /**
     * Receives the tapped order; while null, a tap only closes the dialog.
     */
    MyEvents pevent = null;

    public DialogChooseOrders(final Context context, Point pos, int w, int h, MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // The list is filtered once, at construction, so orders added or changed in MyOrders later
        // do not appear. Every order's orderstatus must be non-null, or equals throws.
        List<COrders> orders = new ArrayList<COrders>();
        for (COrders order : MyOrders.getInstance().orders) {
            if(order.orderstatus.equals("ON") || order.orderstatus.equals("NA") || order.orderstatus.equals("SA"))
                orders.add(order);
        }
        pevent = event;
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
        // Every touch on the backdrop is consumed, and the dialog closes when the finger lifts.
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                    dismiss();
                return true;
            }
        });

        // Subtracting the status bar height turns the screen point pos into a position inside the
        // dialog, e.g. pos.y 300 with a 24px bar gives a top margin of 276.
        double y_status = ZScreen.getStatusBarHeight(context);
        // One row height is dp45 scaled by ZScreen.zScale and truncated, e.g. 90px times 1.5 gives
        // 135; frame and content heights are multiples of it.
        int row_height = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp45));

        RoundedCornerLayout rounded_layout = new RoundedCornerLayout(context);
        // These placeholder params stand only until setViewRect replaces them below.
        rounded_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vScreen.addView(rounded_layout);
        // The frame is two pixels wider than the list width w and four rows tall.
        setViewRect(rounded_layout, pos.x, pos.y - (int) y_status, w + 2, row_height * 4);

        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        contentView.setBackgroundColor(Color.WHITE);
        rounded_layout.addView(contentView);
        setViewRect(contentView, 0, 0, w, row_height * 6);

        ListView lvMenu = new ListView(context);
        lvMenu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(lvMenu);
        lvMenu.setAdapter(new MyAdapterOrders(context, orders));
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because getItemAtPosition returns MyAdapterOrders.getItem, an
                // element of the filtered list.
                COrders order = (COrders) parent.getItemAtPosition(position);
                if(pevent != null)
                    pevent.OnTap(order, "");
                dismiss();
            }
        });

        contentView.setAnimation(AnimationUtils.loadAnimation(context,
                R.anim.slide_in_top));
        ViewGroup view_place_ad = (ViewGroup) findViewById(R.id.adViewArea);
        Until.addAdsView(context, view_place_ad);
    }

    /**
     * Serves rows from the filtered list passed in, not from MyOrders, so the item count is fixed
     * for the dialog's life.
     */
    class MyAdapterOrders extends BaseAdapter {
        Context context;
        List<COrders> orders = null;

        public MyAdapterOrders(Context context,  List<COrders> orders) {
            super();
            this.context = context;
            this.orders = orders;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just row indexes in the filtered list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            COrders order = orders.get(position);
            ViewHolder holder = null;
            // Only freshly inflated cells get a holder and screen scaling; recycled cells reuse
            // the holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.my_text_cell, null);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // For ordername "A12" and table "T5" the label reads "A12 (T5)"; with an empty table
            // name it reads just "A12". getTablename must not return null, or equals throws.
            holder.lbName.setText(order.ordername + (!order.getTablename().equals("") ? " ("+order.getTablename()+")" : ""));
            return convertView;
        }

        class ViewHolder {
            TextView lbName;
        }
    }
    /**
     * Width, height and offsets are truncated to int; x and y become left and top margins, which
     * apply only under a RelativeLayout parent.
     */
    public void setViewRect(View v, float x, float y, float w, float h) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) w, (int) h);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        v.setLayoutParams(params);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
