/*
 * Shows a sales report as a pie chart above two lists. The constructor creates the holder, which
 * inflates the layout, sets mView and attaches it. It then configures the chart and draws one
 * random placeholder slice with setData. load posts the pTime date range to the server, parses the
 * JSON reply into Data and calls bindData. bindData rebuilds the chart from the materials list
 * with random colours, sums totalAll and installs both adapters, which read totalAll and each
 * item's stored colour. onReloadData and onOrderReload call load only once pTime is set, since
 * load dereferences it.
 */
package obronor.com.zapos.overview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.Class.ReportItem;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.TimeText;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MyCharOverView extends BaseMainView {

    MyCharOverNib view;
    /**
     * Must be assigned before load runs, because load reads pTime.from and pTime.to without a null
     * check.
     */
    public TimeText pTime = null;
    /**
     * Sum of all material totals from the latest bindData; both adapters use it as the denominator
     * for their percentages.
     */
    double totalAll = 0;
    /**
     * Set in bindData to two thirds of the measured width; for example 900 px gives 600.
     */
    int wei = 0;
    private PieChart mChart;
    int hei = 0;

    public MyCharOverView(Activity context, ViewGroup mainView) {
        super(context);

        view = new MyCharOverNib(context, mainView);

        // Slices are drawn as shares of the total, so the PercentFormatter labels show
        // percentages.
        view.mChart.setUsePercentValues(true);
        view.mChart.getDescription().setEnabled(false);

        view.mChart.setExtraOffsets(5, 10, 5, 5);

        view.mChart.setDragDecelerationFrictionCoef(0.95f);

        // This call replaces the offsets set just above, leaving 20 on the left and right and 0 on
        // top and bottom.
        view.mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);

        view.mChart.setDrawHoleEnabled(true);
        view.mChart.setHoleColor(Color.WHITE);

        view.mChart.setTransparentCircleColor(Color.WHITE);
        view.mChart.setTransparentCircleAlpha(80);

        // Hole at 45% and translucent circle at 61% of the chart radius, which leaves a 16%
        // translucent ring around the hole.
        view.mChart.setHoleRadius(45f);
        view.mChart.setTransparentCircleRadius(61f);

        view.mChart.setDrawCenterText(true);

        view.mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        view.mChart.setRotationEnabled(true);
        view.mChart.setHighlightPerTapEnabled(true);

        // Draws a single random slice as a placeholder; with one entry it reads 100%.
        int cnt = 1;
        setData(cnt, 100);

        view.mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = view.mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setEnabled(false);

    }

    /**
     * Each value is random times range plus range/5, so with range 100 every slice value lies in
     * [20, 120).
     */
    private void setData(int count, float range) {

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        for (int i = 0; i < count; i++) {
            entries.add(new PieEntry((float) (Math.random() * range) + range / 5, ""));
        }

        PieDataSet dataSet = new PieDataSet(entries, "Election Results");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // The template colours are concatenated, and slices take them in order.
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);

        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);

        PieData data = new PieData(dataSet);
        // Values are shown as percentages, because setUsePercentValues is enabled in the
        // constructor.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(6f);
        data.setValueTextColor(Color.BLACK);
        view.mChart.setData(data);

        // undo all highlights
        view.mChart.highlightValues(null);
        // The legend and description are disabled again each time new data is set.
        view.mChart.getLegend().setEnabled(false);
        view.mChart.getDescription().setEnabled(false);

        view.mChart.invalidate();
    }

    @Override
    public void onOrderReload(long orderid) {
        // The order id is ignored; any order change reloads the whole report.
        onReloadData();
    }

    @Override
    public void onReloadData() {
        // load reads pTime, so the reload waits until a time range exists.
        if (pTime != null) {
            load(null);
        }
    }

    //load data
    public void load(final MyEvents events) {

        // The action and keycode go in the query string; the date range is added below as POST
        // parameters.
        String str = MyLogin.getInstance().getServer() + "?action=RES_REPORTMENUINTIME3&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl web = new DoServerUrl(context, str, new EventDownload() {
            public void onStart(String dataCatch) {

            }

            @Override
            public void onFinish(String str) {
                try {
                    // A null reply returns without notifying events or showing a toast.
                    if (str == null || str == "") {
                        return;
                    }

                    Gson gson = IClass.gson();
                    // The JSON key "materials" fills Data.items, and "times" fills Data.times.
                    Data data = gson.fromJson(str, Data.class);

                    // The chart and lists are bound first, so a listener sees the updated view
                    // when it is notified.
                    bindData(data);
                    if (events != null) {
                        events.OnDataChanged(MyCharOverView.this);
                    }

                } catch (Exception ex) {
                    // A parse or bind failure still notifies events, just as success does, and
                    // shows the same toast as onError.
                    if (events != null) {
                        events.OnDataChanged(MyCharOverView.this);
                    }
                    Toast.makeText(MyCharOverView.this.context, MyCharOverView.this.context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String dataCatch) {
                if (events != null) {
                    events.OnDataChanged(MyCharOverView.this);
                }
                Toast.makeText(MyCharOverView.this.context, MyCharOverView.this.context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
            }
        });

        // pTime must be non-null here, as guarded in onReloadData.
        web.addParaPost("fromdate", pTime.from);
        web.addParaPost("todate", pTime.to);
        // The request is posted, and the callbacks above handle the reply.
        MyLogin.getInstance().doPost(web);
    }

    /**
     * Gson target for the report reply; status is parsed but not checked by this code.
     */
    class Data {
        @SerializedName("status")
        public int status;
        @SerializedName("materials")
        public List<ReportItem> items;
        @SerializedName("times")
        public List<ReportItem> times;
    }

    /**
     * data.items must be non-null; if the reply has no materials list, the NullPointerException is
     * caught in load and shown as the failure toast. For example, totals 30 and 70 give totalAll
     * 100 and slices of 30% and 70%.
     */
    void bindData(Data data) {

        ArrayList<PieEntry> pieEntries = new ArrayList<PieEntry>();

        ArrayList<Integer> colors = new ArrayList<Integer>();

        totalAll = 0;
        for (int i = 0; i < data.items.size(); i++) {
            totalAll += data.items.get(i).totals;
            pieEntries.add(new PieEntry((float) data.items.get(i).totals, ""));

            // Each channel is drawn from 1 to 255. The same colour is stored on the item, so the
            // list bar matches its slice.
            int red = (int) (Math.random() * 255) + 1;
            int green = (int) (Math.random() * 255) + 1;
            int blue = (int) (Math.random() * 255) + 1;
            colors.add(Color.rgb(red, green, blue));
            data.items.get(i).color = Color.rgb(red, green, blue);
        }


        PieDataSet dataSet = new PieDataSet(pieEntries, "Sale Results");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        dataSet.setColors(colors);

        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);

        PieData pData = new PieData(dataSet);
        pData.setValueFormatter(new PercentFormatter());
        pData.setValueTextSize(6f);
        pData.setValueTextColor(Color.BLACK);
        view.mChart.setData(pData);

        // undo all highlights
        view.mChart.highlightValues(null);
        view.mChart.getLegend().setEnabled(false);
        view.mChart.getDescription().setEnabled(false);


        view.mChart.invalidate();


        // Animates again on every bind, separately from the constructor's placeholder animation.
        view.mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        // Gives 0 if mView has not been measured yet.
        wei = (mView.getMeasuredWidth() * 2 / 3);

        view.table.setAdapter(new MyAdapter(this.context, data.items));

        // Time rows are divided by the materials total, not their own sum; a time total of 50 with
        // totalAll 200 shows 25 %.
        view.tableTime.setAdapter(new MyAdapterMaterialPer(this.context, data.times));

    }

    class MyCharOverNib {
        PieChart mChart;
        ListView table;
        ListView tableTime;

        /**
         * Assigns the outer mView and attaches it to mainView at full size.
         */
        public MyCharOverNib(Activity context, ViewGroup mainView) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) inflater.inflate(R.layout.my_char_over_view, null);
            mChart = (PieChart) mView.findViewById(R.id.chart1);
            table = (ListView) mView.findViewById(R.id.lst_list);
            tableTime = (ListView) mView.findViewById(R.id.lst_times);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mView.setLayoutParams(lp);
            mView.setClickable(true);
            mainView.addView(mView);
            ZScreen.applyScreenSize(mView);

        }
    }

    /**
     * Material rows, each with a photo, group name, amount with currency symbol, percentage and a
     * bar in the slice's colour.
     */
    class MyAdapter extends BaseAdapter {
        private Context context;

        List<ReportItem> items;

        public MyAdapter(Context context, List<ReportItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Positions v at (x, y) from the top of a RelativeLayout parent with size w by h,
         * truncating each float to int.
         */
        void setViewRect(View v, float x, float y, float w, float h) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) w, (int) h);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.leftMargin = (int) x;
            params.topMargin = (int) y;
            v.setLayoutParams(params);
        }

        @Override
        public View getView(int itemsIndex, View convertView, ViewGroup parent) {

            final ReportItem item = items.get(itemsIndex);

            MyAdapter.ViewHolder holder = null;


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a row only when there is no recycled view; the holder is kept in the tag so
            // later calls skip findViewById.
            if (convertView == null) {
                holder = new MyAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.aaires_item_chart_line, null);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
                holder.txtPer = (TextView) convertView.findViewById(R.id.txtPer);

                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);

                holder.pnlPerLine = (RelativeLayout) convertView.findViewById(R.id.pnlPerLine);

            } else {
                holder = (MyAdapter.ViewHolder) convertView.getTag();
            }

            //set data

            CMenuItems.loadPhoto(holder.photo, item.photoname);
            holder.lbName.setText(item.groupname);
            holder.txtValue.setText(DBAsync.numberFormat(item.totals) + " " + MyLogin.getInstance().company.getCurrencysymbol());
            // Guards against dividing by zero; for example totals 25 with totalAll 200 gives 12.5
            // %. When totalAll is 0 the bar colour is not set.
            if (totalAll != 0) {
                double per = (item.totals * 100) / totalAll;
                holder.txtPer.setText(DBAsync.numberFormat(per) + " %");
                holder.pnlPerLine.setBackgroundColor(item.color);
            } else {
                holder.txtPer.setText(0 + " %");
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public ImageView photo;
            public TextView lbName;
            public TextView txtValue;
            public TextView txtPer;
            public RelativeLayout pnlPerLine;
        }
    }

    /**
     * Rows for the times list: name, amount and percentage, with no photo or colour bar.
     */
    class MyAdapterMaterialPer extends BaseAdapter {
        private Context context;

        List<ReportItem> items;

        public MyAdapterMaterialPer(Context context, List<ReportItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int itemsIndex, View convertView, ViewGroup parent) {

            final ReportItem item = items.get(itemsIndex);

            MyAdapterMaterialPer.ViewHolder holder = null;


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                holder = new MyAdapterMaterialPer.ViewHolder();
                convertView = inflater.inflate(R.layout.aaires_item_chart, null);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
                holder.txtPer = (TextView) convertView.findViewById(R.id.txtPer);

                convertView.setTag(holder);
                ZScreen.applyScreenSize(convertView);

            } else {
                holder = (MyAdapterMaterialPer.ViewHolder) convertView.getTag();
            }

            //set data

            holder.lbName.setText(item.groupname);
            holder.txtValue.setText(DBAsync.numberFormat(item.totals) + " " + MyLogin.getInstance().company.getCurrencysymbol());
            // Same zero guard as the materials adapter, using the materials total as the
            // denominator.
            if (totalAll != 0) {
                double per = (item.totals * 100) / totalAll;
                holder.txtPer.setText(DBAsync.numberFormat(per) + " %");
            } else {
                holder.txtPer.setText(0 + " %");
            }

            return convertView;
        }

        class ViewHolder {
            public TextView lbName;
            public TextView txtValue;
            public TextView txtPer;

        }
    }
}
