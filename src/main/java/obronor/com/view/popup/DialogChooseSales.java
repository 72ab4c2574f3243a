/*
 * Shows a popup list of sales taken from the DataSales singleton and filtered by the tax flag, and
 * hands the chosen CSales back through the caller's OnSelectChanged. The constructor builds a
 * rounded frame, a white panel and a ListView. The ListView's MyAdapter registers for DataSales
 * change notices and rebuilds its filtered list on each one. Tapping an item reports it and closes
 * the dialog, while an ACTION_UP on the backdrop closes it without reporting anything.
 */
package obronor.com.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CSales;
import obronor.com.DBAsync.DataSales;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseSales extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Keeps the caller's listener for the item-click handler. It may be null, in which case a tap
	 * only closes the dialog.
	 */
	MyEvents pevent = null;
	public DialogChooseSales(final Context context, String sdefault, boolean tax, Point position, int w, int h, final MyEvents event){
		super(context, android.R.style.TextAppearance_Theme);
		requestWindowFeature(8);
		pevent = event;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup lChild = (ViewGroup) findViewById(R.id.vScreen);
        lChild.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_UP)
                {
                    dismiss();
                }return true;
            }
        });

        double statusBarHeight = ZScreen.getStatusBarHeight(context);

        RoundedCornerLayout myframe = new RoundedCornerLayout(context);
        myframe.setLayoutParams(new ViewGroup.LayoutParams(-1,320));
        lChild.addView(myframe);
        // Heights come from the dp45 dimension, which getDimension returns as a float number of
        // pixels. If dp45 resolves to 90, the frame is 360 pixels tall and the panel is 540, so
        // the panel is two dp45 units taller than its frame.
        this.setViewRect(myframe, position.x,position.y- (int) statusBarHeight,w+2,4* context.getResources().getDimension(R.dimen.dp45));

        RelativeLayout main = new RelativeLayout(context);
        main.setLayoutParams(new ViewGroup.LayoutParams(-1,320));
        main.setBackgroundColor(Color.WHITE);
        myframe.addView(main);
        this.setViewRect(main,0,0,w,6* context.getResources().getDimension(R.dimen.dp45));

        ListView mListView = new ListView(context);
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.addView(mListView);

        mListView.setAdapter(new MyAdapter(context,sdefault,tax));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through MyAdapter.getItem, so the listener receives the
                // CSales object itself, including the added default entry.
                if(pevent!=null) pevent.OnSelectChanged(parent.getItemAtPosition(position));
                dismiss();
            }
        });

        main.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        Until.addAdsView(context,(ViewGroup)findViewById(R.id.adViewArea));
	}
	public void setViewRect(View v, float left,float top, float width, float height){
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)width,(int)height);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.leftMargin = (int)left;
        param.topMargin = (int)top;
        v.setLayoutParams(param);
    }
	@Override
	public void dismiss(){
		super.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		dismiss();
	}

    class MyAdapter extends BaseAdapter {
        Context context;
        /**
         * refresh replaces this list wholesale. getCount, getItem and getView all read whichever
         * list is current.
         */
        List<CSales> listfilter = null;
        String sdefault="";
        boolean tax=false;
        public MyAdapter(Context context,String sdefault,boolean tax)
        {
            this.context=context;
            this.sdefault = sdefault;
            this.tax = tax;
            listfilter = new ArrayList<CSales>();
            // Registers with the DataSales singleton so that each data change rebuilds the list.
            // The constructor does not call refresh itself.
            DataSales.getInstance().setEvent(context,new MyEvents(this) {
                @Override
                public void OnDataChanged(Object sender) {
                    super.OnDataChanged(sender);
                    refresh();
                }
            });
        }
        /**
         * Builds a new list instead of clearing the old one, then tells the ListView to redraw.
         */
        void refresh(){
            listfilter = new ArrayList<CSales>();
            CSales sale;
            for (int i = 0; i < DataSales.getInstance().sales.size(); i++) {
                sale = DataSales.getInstance().sales.get(i);
                // Without tax, modes 2, 4 and 6 are dropped; with tax, only mode 1 is kept. For
                // sales with modes 1, 2, 3 and 6, that leaves 1 and 3 without tax and only 1 with
                // tax.
                if((!tax && sale.mode!=2 && sale.mode!=4 && sale.mode!=6) || (tax && sale.mode==1))
                    this.listfilter.add(sale);
            }
            // sdefault must not be null, because equals is called on it. An empty string means no
            // extra entry is added.
            if(!sdefault.equals(""))
            {
                // A new CSales carrying only the default name is appended last, after the filtered
                // sales.
                CSales x = new CSales(context);
                x.setSalename(sdefault);
                listfilter.add(x);
            }
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return listfilter.size();
        }

        @Override
        public Object getItem(int position) {
            return listfilter.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position also serves as the id, so ids are not stable when the list is
            // rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CSales data = listfilter.get(position);
            ViewHolder holder = null;
            View v = convertView;
            // New cells are inflated with a null parent, and ZScreen.applyScreenSize runs once per
            // inflated cell. Recycled cells reuse the ViewHolder stored in their tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.my_text_cell, null);

                holder = new ViewHolder();
                holder.lbName = (TextView) v.findViewById(R.id.lbName);
                ZScreen.applyScreenSize(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.lbName.setText(data.getSalename());
            return v;
        }

        class ViewHolder {
            TextView lbName;
        }

    }
}
