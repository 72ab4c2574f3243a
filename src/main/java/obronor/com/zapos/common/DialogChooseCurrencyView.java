/*
 * Shows a currency picker as a dialog: a white list panel inside a rounded container is placed at
 * a screen point, slides in from the top, and hands the tapped currency to the MyEvents listener
 * before closing. The constructor builds the whole view tree in code on top of the
 * zapos_dialog_blank_ads_bottom layout, and uses setViewRect to size and offset each panel. The
 * inner adapter picks its rows once. It uses the shared DataCurrencys list when a company is
 * logged in and that list exists, and otherwise reads the currencys.txt asset.
 */
package obronor.com.zapos.common;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCurrencys;
import obronor.com.DBAsync.DataCurrencys;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.untils.Until;
import obronor.com.view.popup.RoundedCornerLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DialogChooseCurrencyView extends Dialog implements
        View.OnClickListener {
    MyEvents 		            pevent = null;
    LinearLayout                content = null;
    MyAdapters					mMyAdapters = null;

    /**
     * point is the anchor's top-left on screen and nWidth is the list width in pixels. When event
     * is null, a tap on a row only closes the dialog.
     */
    public DialogChooseCurrencyView(final Context context, Point point, int nWidth,MyEvents event) {
        super(context, android.R.style.TextAppearance_Theme);
        // Android requires window features to be requested before setContentView and throws
        // otherwise, so this call has to stay ahead of the layout being set.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        pevent = event;
        // A colour of 0 makes the window background transparent, so only the layout's views and
        // the rounded panel are visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setContentView(R.layout.zapos_dialog_blank_ads_bottom);
        ViewGroup vScreen = (ViewGroup) findViewById(R.id.vScreen);
        // Touches the list does not take fall through to vScreen, so a tap outside the panel
        // closes the dialog when the finger lifts. Returning true also consumes the down event;
        // without that, the later ACTION_UP would not be delivered here.
        vScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_UP ){
                    dismiss();
                }
                return  true;
            }
        });
        int left = point.x;
        int top = point.y;
        double hStatusBar = ZScreen.getStatusBarHeight(context);
        // The anchor's y is moved up by the status bar height. For example, y = 300 with a 72 px
        // bar gives a top margin of 228.
        top = top - (int) hStatusBar;

        RoundedCornerLayout shapeScreen = new RoundedCornerLayout(context);
        // These placeholder params only let addView accept the view, and setViewRect replaces them
        // right after with a sized, offset rectangle.
        ViewGroup.LayoutParams margin = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 320);
        shapeScreen.setLayoutParams(margin);
        vScreen.addView(shapeScreen);
        // The container is 2 px wider than the list panel and six dp45 units tall, so with dp45 at
        // 135 px the height is 810 px.
        this.setViewRect(shapeScreen, left, top, nWidth + 2, context.getResources().getDimension(R.dimen.dp45)*6);

        RelativeLayout root = new RelativeLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 320);
        root.setLayoutParams(params);
        root.setBackgroundColor(Color.WHITE);
        shapeScreen.addView(root);
        this.setViewRect(root, 0, 0, nWidth, context.getResources().getDimension(R.dimen.dp45)*6);

        ListView lv = new ListView(context);
        lv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(lv);
        mMyAdapters = new MyAdapters(context);
        lv.setAdapter(mMyAdapters);

        Animation animation1 = AnimationUtils.loadAnimation(context,
                R.anim.slide_in_top);
        // An animation loaded here has no start time yet, so setAnimation starts it on the panel's
        // first draw and the slide plays as the dialog appears.
        root.setAnimation(animation1);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                // The listener receives the CCurrencys object before the dialog is dismissed.
                if(pevent!=null)pevent.OnSelectChanged(mMyAdapters.getItem(position));
                dismiss();
            }
        });

        Until.addAdsView(context,(ViewGroup) findViewById(R.id.adViewArea));
    }

    /**
     * Gives v a fixed pixel size and places it x pixels from its parent's left and y pixels from
     * its top. The floats are truncated, so 12.9 becomes 12.
     */
    public void setViewRect(View v, float x, float y, float width, float height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) width, (int) height);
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
        this.dismiss();
    }


    /**
     * Adapter over one list chosen in the constructor. It has no refresh, so a cache that loads
     * later is not picked up while the dialog is open.
     */
    class MyAdapters extends BaseAdapter  {
        List<CCurrencys> list;
        private Context context;

        class ViewHolder {
            ImageView imPhoto;
            TextView lbName;
            TextView lbSymbol;
        }
        public MyAdapters(Context c) {
            this.context = c;
            // With no logged-in company or no loaded cache, the rows come from the asset.
            // Otherwise the adapter holds the cache's own list object, so changes made to it
            // elsewhere show on the next redraw.
            if(MyLogin.getInstance().company==null || DataCurrencys.getInstance().currencys==null){
                list = new ArrayList<>();
                // add to list from the bundled currency asset
                BufferedReader reader = null;
                List<String> lstName = new ArrayList<String>();
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(c.getAssets().open("currencys.txt"), "UTF-8"));

                    // each line: name \t ... \t symbol; duplicate names are skipped
                    String mLine;
                    while ((mLine = reader.readLine()) != null) {
                        // Only lines with exactly three tab-separated fields are used: field 0 is
                        // the name, field 2 is the symbol, and field 1 is ignored. split drops
                        // trailing empty fields, so "A\tB\t" yields two fields and is skipped.
                        String[] sp = mLine.split("\t");
                        if(sp.length!=3)continue;
                        // The first line with a given name wins and later lines with that name are
                        // dropped, checked by a linear scan of lstName.
                        if(lstName.indexOf(sp[0])>=0)continue;
                        lstName.add(sp[0]);
                        CCurrencys cCurrency = new CCurrencys(c);
                        cCurrency.currencysymbol = sp[2];
                        cCurrency.setCurrencyname(sp[0]);
                        list.add(cCurrency);
                    }
                } catch (IOException e) {
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }else{
                list = DataCurrencys.getInstance().currencys;
            }

        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return  list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CCurrencys objects = list.get(position);

            ViewHolder holder = null;
            // Rows are recycled. A cell is inflated and scaled by ZScreen.applyScreenSize only
            // when new, and later calls reuse its ViewHolder from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(
                        R.layout.my_currency_item_cell, null);

                holder.imPhoto = (ImageView) convertView.findViewById(R.id.imPhoto);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.lbSymbol = (TextView) convertView.findViewById(R.id.lbSymbol);
                ZScreen.applyScreenSize(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hide the photo
            holder.imPhoto.setVisibility(View.GONE);
            holder.lbName.setText(objects.getCurrencyname());
            holder.lbSymbol.setText(objects.currencysymbol);
            // The company's own currency is drawn orange-red when its id is non-negative and
            // matches. Every other row is set back to black, which recycled cells need so they
            // don't keep an earlier row's colour.
            if(objects.currencyunitid>=0 && MyLogin.getInstance().company!=null && objects.currencyunitid==MyLogin.getInstance().company.currencyunitid){
                holder.lbName.setTextColor(Color.rgb(194,64,0));
            }else{
                holder.lbName.setTextColor(Color.rgb(0,0,0));
            }

            return convertView;
        }

    }

}
