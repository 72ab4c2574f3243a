/*
 * Shows a popup list of parts under a given screen point and reports the chosen part to a MyEvents
 * listener. The dialog has a transparent window, and a touch released on the background closes it.
 * The list sits in a rounded container and a white panel placed with setViewRect, four rows tall
 * after scaling by ZScreen.zScale. MyAdapter reads the part list from DataParts.getInstance() and
 * shows each part's name. A tapped row sends its CParts object to OnSelectChanged, and then the
 * dialog closes.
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
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CParts;
import obronor.com.DBAsync.DataParts;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.List;

public class DialogChoosePart extends Dialog implements  View.OnClickListener {

    MyEvents pevent=null;

    public DialogChoosePart(Context context, Point localPoint, int width, int height, MyEvents _event)
    {
        super(context,android.R.style.TextAppearance_Theme);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        this.pevent=_event;
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Layout with the ad area at the bottom
        setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup rlayout = (ViewGroup) this.findViewById(R.id.vScreen);
        // Tapping outside the list closes the dialog
        rlayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the whole gesture on the background, so only its
                // ACTION_UP closes the dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    DialogChoosePart.this.dismiss();
                }
                return true;
            }

        });


        // The anchor y is moved up by the status bar height before it is used as the top margin.
        double h_status_bar=ZScreen.getStatusBarHeight(context);
        RoundedCornerLayout radcornerLayout = new RoundedCornerLayout(context);
        radcornerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,320) );
        rlayout.addView(radcornerLayout);

        // The height is four times the given row height scaled by zScale and truncated, e.g.
        // height 100 with zScale 1.5 gives 600 px; the container is 2 px wider than the list
        // panel.
        this.setViewRect(radcornerLayout, (float)localPoint.x,(float)localPoint.y-(int)h_status_bar,(float)(width+2),(int)(height*4*ZScreen.zScale));

        RelativeLayout lRLayout=new RelativeLayout(context);
        lRLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,320) );
        lRLayout.setBackgroundColor(Color.WHITE);
        radcornerLayout.addView(lRLayout);

        // The white panel has the same height as the container and sits at its origin.
        this.setViewRect(lRLayout, 0f,0f,(float)width,(int)(height*4*ZScreen.zScale));

        ListView listView=new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT) );
        lRLayout.addView(listView);

        // The adapter keeps the list reference it receives, so it reads from the DataParts list
        // each time the ListView asks for a row.
        MyAdapter adapter=new MyAdapter(context,DataParts.getInstance().parts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int postion, long arg3) {
                if(pevent!=null){
                    // This listener gets the CParts object through OnSelectChanged, with no
                    // position, unlike the paper-size popup.
                    pevent.OnSelectChanged(arg0.getItemAtPosition(postion));
                }

                // The dialog closes after every row tap, even when no listener was given.
                dismiss();
            }
        });

        lRLayout.setAnimation(AnimationUtils.loadAnimation(context,
                R.anim.slide_in_top));

        Until.addAdsView(context,(ViewGroup) this.findViewById(R.id.adViewArea));
    }

    /**
     * Places v at offset x, y from its parent's top-left with a truncated int size; only
     * meaningful inside a RelativeLayout parent.
     */
    public void setViewRect(View v,float x,float y,float width,float height)
    {
        RelativeLayout.LayoutParams lparam=new RelativeLayout.LayoutParams((int)(width),(int)(height));
        lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lparam.leftMargin=(int)x;
        lparam.topMargin=(int)y;
        v.setLayoutParams(lparam);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
    @Override
    public void onClick(View v) {
        dismiss();
    }


    /**
     * Serves the part objects to the ListView; the item id is the position.
     */
    class MyAdapter extends BaseAdapter{
        private Context context;
        List<CParts> parts;
        public MyAdapter(Context _ctx,List<CParts> parts2){
            context=_ctx;
            parts=parts2;

        }

        @Override
        public int getCount() {
            return parts.size();
        }

        @Override
        public Object getItem(int position) {

            return parts.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
            View view;
            ViewHolder holder = null;

            CParts part=parts.get(position) ;
            // Rows are inflated only when there is no view to recycle, and the holder is stored in
            // the tag so recycled rows skip findViewById.
            if (convertView == null) {

                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.my_text_cell, null);
                holder.lbName = (TextView) view.findViewById(R.id.lbName);
                ZScreen.applyScreenSize(view);
                view.setTag(holder);
            } else {
                view=convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Each row shows the part's getPartname value and is rebound whenever it is recycled.
            holder.lbName.setText(part.getPartname());
            return view;
        }
        class ViewHolder {

            TextView lbName;
            ImageView image;

        }
    }
}
