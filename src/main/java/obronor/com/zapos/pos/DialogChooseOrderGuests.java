/*
 * Shows a popup list of the guests on one order, anchored at a given screen point, and reports the
 * guest the user taps. The constructor builds everything: it inflates a blank layout with an ad
 * area, places a RoundedCornerLayout at the point, puts a white RelativeLayout inside it, and
 * fills a ListView from MyAdapterGuest, which reads order.guests. Tapping a row passes that
 * CGuestOrders to the MyEvents callback with an empty string and then closes the dialog. Lifting a
 * finger anywhere else on the backdrop only closes it.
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
import obronor.com.DBAsync.Class.CGuestOrders;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.RoundedCornerLayout;

public class DialogChooseOrderGuests extends Dialog implements View.OnClickListener {
    /**
     * Receives the tapped guest; while null, a tap only closes the dialog.
     */
    MyEvents pevent = null;

    /**
     * pos is where the frame's top-left should appear on screen, and w is the list width; the
     * frame is drawn two pixels wider.
     */
    public DialogChooseOrderGuests(final Context context, COrders order, Point pos, int w, int h, MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        pevent = event;
        // The transparent window background leaves only the rounded frame and the layout's own
        // views visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
        // Returning true consumes every touch on the backdrop, and the dialog closes only when the
        // finger lifts.
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                    dismiss();
                return true;
            }
        });

        // The status bar height is subtracted from pos.y so the frame sits at the requested point,
        // e.g. pos.y 300 with a 24px bar gives a top margin of 276.
        double y_status = ZScreen.getStatusBarHeight(context);

        RoundedCornerLayout rounded_layout = new RoundedCornerLayout(context);
        // These MATCH_PARENT by 320 params hold only until setViewRect replaces them two lines
        // below.
        rounded_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vScreen.addView(rounded_layout);
        setViewRect(rounded_layout, pos.x, pos.y - (int) y_status, w + 2, context.getResources().getDimension(R.dimen.dp45) * 4);

        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        contentView.setBackgroundColor(Color.WHITE);
        rounded_layout.addView(contentView);
        // The white list area is four rows high, matching the four-row frame around it.
        setViewRect(contentView, 0, 0, w, context.getResources().getDimension(R.dimen.dp45) * 4);

        ListView lvMenu = new ListView(context);
        lvMenu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(lvMenu);
        // The adapter reads order.guests whenever it is asked, so order and its guests list must
        // be non-null or the list throws NullPointerException.
        lvMenu.setAdapter(new MyAdapterGuest(context, order));
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns MyAdapterGuest.getItem, so the cast always sees a
                // CGuestOrders.
                CGuestOrders pcategory = (CGuestOrders) parent.getItemAtPosition(position);
                if(pevent != null)
                    pevent.OnTap(pcategory, "");
                dismiss();
            }
        });

        contentView.setAnimation(AnimationUtils.loadAnimation(context,
                R.anim.slide_in_top));
        ViewGroup view_place_ad = (ViewGroup) findViewById(R.id.adViewArea);
        // The ad view goes into adViewArea of the inflated layout, separate from the positioned
        // list.
        Until.addAdsView(context, view_place_ad);
    }

    class MyAdapterGuest extends BaseAdapter {
        Context context;
        COrders order = null;

        public MyAdapterGuest(Context context, COrders order) {
            super();
            this.context = context;
            this.order = order;
        }

        @Override
        public int getCount() {
            return order.guests.size();
        }

        @Override
        public Object getItem(int position) {
            return order.guests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index doubles as the item id, so ids are stable only while the guests list
            // is unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CGuestOrders guest = order.guests.get(position);
            ViewHolder holder = null;
            // New cells are inflated and scaled once; recycled cells keep their holder in the tag
            // and are only relabelled.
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
            holder.lbName.setText(guest.guestname);
            return convertView;
        }

        class ViewHolder {
            TextView lbName;
        }
    }

    /**
     * Sizes and offsets are truncated to int, e.g. x 10.7 becomes a 10px left margin. They are
     * measured from the parent's top-left and take effect only when the parent is a
     * RelativeLayout.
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
