/*
 * Holds one list entry (id, key name, display text and a free tag) and builds a single Android row
 * view for it on demand, from one of three layouts. The row is cached in view, so whichever
 * builder runs first decides the row that every later call gets back. Taps go to a MyEvents
 * listener. The plain and two-line rows call OnTap with the item and its text, using the listener
 * set by setEvent. The icon row shows its check mark and calls OnSelectChanged on the listener
 * passed to it.
 */
package obronor.com.view.popup.items;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;

public class ItemView {
    /**
     * Stays -1 when the item is built with the (String, String) constructor.
     */
    public int id = -1;
    /**
     * Only the (String, String) constructor fills name. MyLoginView reads it as the language key
     * it stores under "lang".
     */
    public String name = "";
    public String text = "Item";
    public Object tag = null;

    MyEvents _MyEvents = null;

    /**
     * Both int constructors put their string into text, not name, so name stays empty for them.
     */
    public ItemView(int _id, String _name) {
        id = _id;
        text = _name;
    }

    public ItemView(int _id, String _name, String _img) {
        id = _id;
        text = _name;
    }

    public ItemView(String _name, String _text) {
        name = _name;
        text = _text;
    }

    public void setEvent(MyEvents iEvent)
    {
        _MyEvents = iEvent;
    }

    /**
     * One cached row shared by all three builders. Once any builder has run, the others return
     * this same view and ignore their size, layout, gravity and listener arguments.
     */
    ViewGroup view = null;

    public ViewGroup getView(final Context context, int width, int height) {
        return getView(context, width, height, Gravity.CENTER);
    }

    public ViewGroup getView(final Context context, int width, int height, int gravity) {
        if (view == null) {
            View vheader = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.res_item_view, null);
            vheader.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            TextView lb = (TextView)vheader.findViewById(R.id.txtText);
            lb.setText(text);
            // OR-ing CENTER only adds flags, so the caller can override one axis. For example,
            // LEFT (0x03) | CENTER (0x11) gives 0x13, which is left-aligned horizontally and
            // centered vertically.
            lb.setGravity(gravity | Gravity.CENTER);
            vheader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so calling setEvent after the row is built
                    // still takes effect.
                    if (_MyEvents != null)
                        _MyEvents.OnTap(ItemView.this, text);
                }
            });

            // Only the label is scaled here, while the two-line row below scales the whole row.
            ZScreen.applyScreenSize(lb);

            view = (ViewGroup)vheader;
        }

        return view;
    }

    public ViewGroup getItemIconView(Context context, int res, final boolean showCheck, int width, int height,  final MyEvents iEvent) {
        if (view == null) {
            final View vheader = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.a1_zapos_item_language, null);
            vheader.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            TextView lbName = (TextView)vheader.findViewById(R.id.lbName);
            lbName.setText(text);
            ((ImageView)vheader.findViewById(R.id.bIcon)).setImageResource(res);
            // The check mark is hidden only when showCheck is false. A tap makes it visible, and
            // nothing in this class hides it again.
            if(showCheck == false)
                ((ImageView)vheader.findViewById(R.id.bCheck)).setVisibility(View.GONE);

            ((ViewGroup)vheader.findViewById(R.id.vTap)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImageView)vheader.findViewById(R.id.bCheck)).setVisibility(View.VISIBLE);
                    // Uses the listener passed to this call, not the one stored by setEvent.
                    if(iEvent!=null) iEvent.OnSelectChanged(ItemView.this);
                }
            });

            view = (ViewGroup)vheader;
        }

        return view;
    }

    public ViewGroup getViewResType(final Context context, int width, int height) {
        if (view == null) {
            View vheader = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.res_item_view_2line, null);
            vheader.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            TextView lb = (TextView)vheader.findViewById(R.id.txtText);
            lb.setText(text);
            vheader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_MyEvents != null)
                        _MyEvents.OnTap(ItemView.this, text);
                }
            });

            // Scales the whole inflated row, not just its label.
            ZScreen.applyScreenSize(vheader);

            view = (ViewGroup)vheader;
        }

        return view;
    }
}
