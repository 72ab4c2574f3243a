/*
 * Shows a dialog that lists every worker from all the parts in DataParts, placed at a point the
 * caller gives. The constructor fills the shared blank layout in code: a rounded container sized
 * and placed through setViewRect, a RelativeLayout inside it, and a ListView fed by the inner
 * adapter. Tapping a row hands the chosen CWorkers to the MyEvents callback and leaves the dialog
 * open. Lifting a finger on the vScreen area closes the dialog. Ads go into the layout's ad area
 * last.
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
import obronor.com.DBAsync.Class.CWorkers;
import obronor.com.DBAsync.DataParts;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;

import java.util.ArrayList;
import java.util.List;

public class DialogChooseMembers extends Dialog implements View.OnClickListener {

    /**
     * Callback for row taps, set once in the constructor; if it is null, taps do nothing.
     */
    MyEvents pevent = null;

    public DialogChooseMembers(Context context, Point location, int w, int h, MyEvents event) {

        super(context, android.R.style.TextAppearance_Theme);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        pevent = event;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.zapos_dialog_blank_ads_bottom);

        ViewGroup vScreen = (ViewGroup)findViewById(R.id.vScreen);

        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP dismisses. Returning true consumes every event, so the down and
                // move events of the same gesture go no further.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        // This height is subtracted from location.y below, which shifts the popup up by the status
        // bar's height.
        double statusbarheight = ZScreen.getStatusBarHeight(context);

        ViewGroup vContentGroup = new RoundedCornerLayout(context);
        // The 320 px height is only a placeholder: setViewRect replaces these params right away
        // with the real size.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                320);
        vContentGroup.setLayoutParams(lp);
        vScreen.addView(vContentGroup);

        // The container is w + 2 wide, two pixels wider than the inner layout placed at 0,0. Its
        // height is six rows of dp45, so for example with dp45 = 90 px it is 540 px tall and later
        // rows scroll.
        setViewRect(vContentGroup,
                location.x,
                location.y - (int) statusbarheight,
                w + 2,
                6F * context.getResources().getDimension(R.dimen.dp45)
        );

        RelativeLayout parent = new RelativeLayout(context);
        ViewGroup.LayoutParams parentLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                320);
        parent.setLayoutParams(parentLayoutParams);
        vContentGroup.addView(parent);

        setViewRect(parent,
                0,
                0,
                w,
                6F * context.getResources().getDimension(R.dimen.dp45)
        );

        ListView list = new ListView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        list.setLayoutParams(params);
        parent.addView(list);

        // Workers are joined in part order, then in each part's own order. With no parts, or only
        // empty ones, the list shows no rows.
        List<CWorkers> workers = new ArrayList<>();
        for(int i = 0; i < DataParts.getInstance().parts.size(); i++)
            workers.addAll(DataParts.getInstance().parts.get(i).workers);

        final MyAdapter adapter = new MyAdapter(
                context,
                workers
        );
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
                                    long arg3) {
                // getItemAtPosition returns the adapter's getItem result, which is the CWorkers at
                // that index. The text value is always passed as an empty string, and the dialog
                // is not dismissed here.
                CWorkers item = (CWorkers) arg0.getItemAtPosition(postion);

                if(pevent != null)
                    pevent.OnTap(item, "");
            }
        });

        // setAnimation only schedules the slide-in, which runs when the layout is first drawn.
        parent.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));

        Until.addAdsView(context, (ViewGroup)findViewById(R.id.adViewArea));
    }

    /**
     * Replaces v's layout params with RelativeLayout params of the given size, pinned to the
     * parent's top, with x and y as the left and top margins. The float arguments are truncated to
     * int.
     */
    public void setViewRect(View v, float x, float y, float w, float h) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int)x;
        params.topMargin = (int)y;
        v.setLayoutParams(params);
    }

    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Adapter over the worker list built in the constructor; each row's id is simply its position.
     */
    class MyAdapter extends BaseAdapter {
        private Context context;
        List<CWorkers> workers;

        public MyAdapter(Context context, List<CWorkers> workers) {
            this.context = context;
            this.workers = workers;
        }

        @Override
        public int getCount() {
            return workers.size();
        }

        @Override
        public Object getItem(int position) {
            return workers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled. A new row is inflated and its label cached in a ViewHolder tag, and
         * applyScreenSize runs only on freshly inflated rows. A reused convertView keeps its
         * earlier scaling and just gets the new name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final CWorkers row = workers.get(position);

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.res_item_1line, null);
                viewHolder.lbName = (TextView) convertView
                        .findViewById(R.id.lbName);

                convertView.setTag(viewHolder);

                ZScreen.applyScreenSize(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.lbName.setText(row.fullname);

            return convertView;
        }

        class ViewHolder {
            TextView lbName;
            ImageView image;
        }
    }
}
