/*
 * Shows a floating list of printers positioned at a screen point and reports the row the user
 * picks. Each of the three constructors builds the same view tree on a transparent dialog: a
 * full-screen backdrop that closes the dialog when a touch is lifted, a rounded box placed with
 * setViewRect, and a ListView fed by one of two inner adapters. The first constructor takes
 * PrinterBar entries and the other two take Printer entries, the last loading them through
 * Printer.getPrinters. A tapped row is handed to the MyEvents listener kept in pevent, with its
 * position as a string, and the dialog then dismisses itself.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.tools.printer.Printer;
import obronor.com.tools.printer.PrinterBar;

import java.util.List;

public class DialogChoosePrinter extends Dialog implements View.OnClickListener {

    /**
     * Listener for the chosen row; it may be null, and each item-click handler checks it before
     * calling OnTap, so a dialog built without a listener still closes on a tap.
     */
    MyEvents pevent = null;
    /**
     * Variant for PrinterBar entries. It uses the "_bottom" blank layout, while the two Printer
     * variants use the "_top" one.
     */
    public DialogChoosePrinter(Context context, MyEvents event, List<PrinterBar> printers, Point point, int width0) {
        super(context, android.R.style.TextAppearance_Theme);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        pevent = event;
        // A transparent window background leaves only the views added below visible over the
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        int statusHeight = 0;
        ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
        // Returning true consumes every touch that reaches the backdrop, and dismissing only on
        // ACTION_UP closes the dialog once the finger lifts rather than on touch-down.
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == event.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        statusHeight = ZScreen.getStatusBarHeight(context);
        // Row height is the dp40 dimension in pixels scaled by ZScreen.zScale and truncated to
        // int, so the box height tracks the same scaling as the rows.
        int rowHeight = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp40));
        // At most four rows are shown and the ListView scrolls for the rest; an empty list gives
        // height0 = 0 and a box with no height.
        int maxItems = Math.min(4, printers.size());
        int height0 = rowHeight * maxItems;
        RoundedCornerLayout cornerLayout = new RoundedCornerLayout(context);
        // The 320-pixel height here is overwritten when setViewRect assigns RelativeLayout params
        // a few lines below.
        cornerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vScreen.addView(cornerLayout);
        // point is taken in screen coordinates, while the box is placed inside the dialog content
        // below the status bar, so the bar height is subtracted.
        int y =  point.y - statusHeight;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Keeps the box on screen. With rowHeight 100, 6 printers (height0 400), screen height
        // 1920, point.y 1700 and status bar 60, y is 1640, and 1640 + 400 > 1920, so y becomes
        // 1920 - 400 - 100 = 1420.
        if (y + height0 > displayMetrics.heightPixels) {
            y = displayMetrics.heightPixels - height0 - rowHeight;
        }
        // The rounded outer box is 2 pixels wider than the white content box placed at (0,0)
        // inside it.
        setViewRect(cornerLayout, point.x, y, width0+2, height0);

        RelativeLayout vBox1 = new RelativeLayout(context);
        vBox1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vBox1.setBackgroundColor(Color.WHITE);
        cornerLayout.addView(vBox1);
        setViewRect(vBox1, 0, 0, width0, height0);
        ListView listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vBox1.addView(listView);
        MyAdapterBar adapter = new MyAdapterBar(context, printers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                if (pevent != null) {
                    // The listener gets the adapter item (a PrinterBar here) and its position as a
                    // string, e.g. the third row sends "2".
                    pevent.OnTap(adapter.getItemAtPosition(position), position + "");
                }
                dismiss();
            }
        });
        // The slide_in_top animation is attached to the content box, so it runs when the box
        // appears.
        vBox1.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        // The adViewArea container from the inflated layout is passed to Until.addAdsView after
        // the list is built.
        Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
    }

    /**
     * Same construction as the PrinterBar variant, but for a caller-supplied Printer list bound
     * through MyAdapter, with the listener as the last argument.
     */
    public DialogChoosePrinter(Context context, List<Printer> printers, Point point, int width0, MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        pevent = event;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_top);
        int statusHeight = 0;
        ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == event.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        statusHeight = ZScreen.getStatusBarHeight(context);
        int rowHeight = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp40));
        int maxItems = Math.min(4, printers.size());
        int height0 = rowHeight * maxItems;
        RoundedCornerLayout cornerLayout = new RoundedCornerLayout(context);
        cornerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vScreen.addView(cornerLayout);
        int y =  point.y - statusHeight;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (y + height0 > displayMetrics.heightPixels) {
            y = displayMetrics.heightPixels - height0 - rowHeight;
        }
        setViewRect(cornerLayout, point.x, y, width0+2, height0);

        RelativeLayout vBox1 = new RelativeLayout(context);
        vBox1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vBox1.setBackgroundColor(Color.WHITE);
        cornerLayout.addView(vBox1);
        setViewRect(vBox1, 0, 0, width0, height0);
        ListView listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vBox1.addView(listView);
        // MyAdapter, so the item passed to OnTap is a Printer.
        MyAdapter adapter = new MyAdapter(context, printers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                if (pevent != null) {
                    pevent.OnTap(adapter.getItemAtPosition(position), position + "");
                }
                dismiss();
            }
        });
        vBox1.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
    }


    /**
     * Same as the Printer-list variant, except that the printers are loaded from the context
     * instead of being passed in.
     */
    public DialogChoosePrinter(Context context, Point point, int width0, MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        pevent = event;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.zapos_dialog_blank_ads_top);
        int statusHeight = 0;
        ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == event.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });
        // The list has to be loaded before the height is worked out, because maxItems depends on
        // its size.
        List<Printer> printers = Printer.getPrinters(context);

        statusHeight = ZScreen.getStatusBarHeight(context);
        int rowHeight = (int) (ZScreen.zScale * context.getResources().getDimension(R.dimen.dp40));
        int maxItems = Math.min(4, printers.size());
        int height0 = rowHeight * maxItems;
        RoundedCornerLayout cornerLayout = new RoundedCornerLayout(context);
        cornerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vScreen.addView(cornerLayout);
        int y =  point.y - statusHeight;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (y + height0 > displayMetrics.heightPixels) {
            y = displayMetrics.heightPixels - height0 - rowHeight;
        }
        setViewRect(cornerLayout, point.x, y, width0+2, height0);

        RelativeLayout vBox1 = new RelativeLayout(context);
        vBox1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320));
        vBox1.setBackgroundColor(Color.WHITE);
        cornerLayout.addView(vBox1);
        setViewRect(vBox1, 0, 0, width0, height0);
        ListView listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vBox1.addView(listView);
        MyAdapter adapter = new MyAdapter(context, printers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                if (pevent != null) {
                    pevent.OnTap(adapter.getItemAtPosition(position), position + "");
                }
                dismiss();
            }
        });
        vBox1.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        Until.addAdsView(context, (ViewGroup) findViewById(R.id.adViewArea));
    }

    /**
     * Binds a list of Printer objects to my_printer_cell rows. getItem returns the Printer itself,
     * which is the object the item-click handler forwards to the listener.
     */
    class MyAdapter extends BaseAdapter {
        private Context context;
        List<Printer> printers;

        public MyAdapter(Context context, List<Printer> printers) {
            this.context = context;
            this.printers = printers;
        }

        @Override
        public int getCount() {
            return printers.size();
        }

        @Override
        public Object getItem(int position) {
            return printers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, since Printer carries no id that is used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            Printer printer = printers.get(position);
            // A new cell is inflated only when the ListView has none to recycle. Its child views
            // are looked up once and kept in a ViewHolder stored as the view's tag, and recycled
            // cells take the holder back from that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_printer_cell, null);

                // The icon view is looked up by the icon id from the androidx.media R class, so
                // my_printer_cell must use that id for its image.
                holder.image = (ImageView) convertView.findViewById(androidx.media.R.id.icon);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.lbAddress = (TextView) convertView.findViewById(R.id.lbAddress);
                convertView.setTag(holder);
                // Screen-size scaling is applied to the whole new cell once, and recycled cells
                // are not scaled again.
                ZScreen.applyScreenSize(convertView);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Icon by printer type: 0 bluetooth, 1 net, 2 lan, and any other value, including
            // negatives, falls back to the usb icon.
            switch(printer.type) {
                case 0:
                    holder.image.setImageResource(R.drawable.icon_printer_bluetooth);
                    break;
                case 1:
                    holder.image.setImageResource(R.drawable.za_icon_printer_net);
                    break;
                case 2:
                    holder.image.setImageResource(R.drawable.za_icon_printer_lan);
                    break;
                default:
                    holder.image.setImageResource(R.drawable.za_icon_printer_usb);
                    break;
            }
            holder.lbName.setText(printer.Printername);
            holder.lbAddress.setText(printer.address);
            // The address line is collapsed with GONE when the address is null or empty, so the
            // name takes the row alone. Otherwise it is set VISIBLE again, since a recycled cell
            // may have been hidden before.
            holder.lbAddress.setVisibility(printer.address == null || printer.address.equals("")?View.GONE:View.VISIBLE);
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView lbName;
            TextView lbAddress;
        }
    }

    /**
     * Same row binding as MyAdapter but for PrinterBar entries, which are what the first
     * constructor forwards to OnTap.
     */
    class MyAdapterBar extends BaseAdapter {
        private Context context;
        List<PrinterBar> printers;

        public MyAdapterBar(Context context, List<PrinterBar> printers) {
            this.context = context;
            this.printers = printers;
        }

        @Override
        public int getCount() {
            return printers.size();
        }

        @Override
        public Object getItem(int position) {
            return printers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            PrinterBar printer = printers.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_printer_cell, null);

                holder.image = (ImageView) convertView.findViewById(androidx.media.R.id.icon);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.lbAddress = (TextView) convertView.findViewById(R.id.lbAddress);
                convertView.setTag(holder);
                // Only the name label gets screen-size scaling here, not the whole cell as in
                // MyAdapter.
                ZScreen.applyScreenSize(holder.lbName);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            switch(printer.type) {
                case 0:
                    holder.image.setImageResource(R.drawable.icon_printer_bluetooth);
                    break;
                case 1:
                    holder.image.setImageResource(R.drawable.za_icon_printer_net);
                    break;
                case 2:
                    holder.image.setImageResource(R.drawable.za_icon_printer_lan);
                    break;
                default:
                    holder.image.setImageResource(R.drawable.za_icon_printer_usb);
                    break;
            }
            holder.lbName.setText(printer.Printername);
            holder.lbAddress.setText(printer.address);
            holder.lbAddress.setVisibility(printer.address == null || printer.address.equals("")?View.GONE:View.VISIBLE);
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView lbName;
            TextView lbAddress;
        }
    }

    /**
     * Places v at (x, y) with the given size through RelativeLayout margins aligned to the
     * parent's top. The parent therefore has to be a RelativeLayout for the params to take effect.
     */
    public void setViewRect(View v, float x, float y, float width, float height) {
        // The float arguments are truncated by the int casts, e.g. 10.7 becomes 10 pixels.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int) width, (int) height);
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.leftMargin = (int) x;
        layout.topMargin = (int) y;
        v.setLayoutParams(layout);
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
