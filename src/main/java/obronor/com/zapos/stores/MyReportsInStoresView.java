/*
 * Shows a store's per-item money report over a chosen time range as a pie chart, a total and two
 * lists. The constructor inflates the layout into the given parent and draws a placeholder chart.
 * It wires a header tap to a time chooser and a store-panel tap to a store chooser, and each new
 * choice triggers a reload. load posts the store id and range to the server, parses the JSON into
 * MyData and hands it to bindData, which fills the chart, the total and both adapters. The fields
 * pTime, storeid and totalAll carry state between these steps; totalAll must be set by bindData
 * before rows compute percentages.
 */
package obronor.com.zapos.stores;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CStores;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;
import obronor.com.view.overview.data.ChartItem;
import obronor.com.view.popup.TimeText;
import obronor.com.view.systems.Tools.MyChooseTimeView;
import obronor.com.zapos.common.DialogChooseStoreView;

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

public class MyReportsInStoresView extends BaseMainView {
    /**
     * Builds the screen and attaches it to main with full-size layout params and zero margins.
     * Nothing is fetched here: data arrives only through onReloadData or a new time or store
     * choice, and pTime is assigned at the end so onReloadData has a range to send.
     */
    public MyReportsInStoresView(final Activity context, ViewGroup main) {
        super(context);
        this.captionText = context.getString(R.string.zapos_report_on_imported_goods).toUpperCase();
        this.isDialog = false;
        mView = (ViewGroup) ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.res_chart_stores_input, null);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        lps.leftMargin = 0;
        lps.topMargin = 0;
        mView.setLayoutParams(lps);
        main.addView(mView);

        initChart();

        ViewGroup vHeader = (ViewGroup) mView.findViewById(R.id.vHeader);
        vHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time chooser is created on the first tap and reused afterwards. It is
                // attached to this view's parent so it can overlay the report.
                if (pMyChooseTimeView == null) {
                    pMyChooseTimeView = new MyChooseTimeView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                        @Override
                        public void OnTap(Object obj, String keycode) {
                            pMyChooseTimeView.setUnFocus();
                            TimeText t = (TimeText) obj;
                            // This is a reference comparison, so only picking a different TimeText
                            // object reloads. pTime is assigned before load because load reads the
                            // range from the pTime field rather than from its argument.
                            if (t != pTime) {
                                TextView textView = (TextView) mView.findViewById(R.id.txtCaptionTime);
                                textView.setText(t.text);
                                pTime = t;
                                load(pTime);
                            }
                        }
                    });
                }
                pMyChooseTimeView.setFocusExt(MyReportsInStoresView.this, false);
            }
        });

        ViewGroup vTaskStores = (ViewGroup) mView.findViewById(R.id.vTaskStores);
        vTaskStores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewGroup vTaskStores = (ViewGroup) mView.findViewById(R.id.vTaskStores);
                Point pViewTask = new Point(0, 0);
                // Converting the origin point of the panel gives its top-left corner in screen
                // coordinates. Adding the panel's measured height places the dialog just below it,
                // with the dp160 dimension as its width.
                Point mPoint = convertToScreenPoint(pViewTask, vTaskStores);
                DialogChooseStoreView dialog = new DialogChooseStoreView(MyReportsInStoresView.this.context, new Point(mPoint.x, mPoint.y + vTaskStores.getMeasuredHeight()),
                        (int) MyReportsInStoresView.this.context.getResources().getDimension(R.dimen.dp160), vTaskStores.getMeasuredHeight(), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object obj) {
                        CStores cStores = (CStores) obj;
                        // storeid starts at -1, so the first pick of any store with a different id
                        // reloads, while choosing the current store again does nothing.
                        // onReloadData is used instead of load so the lock check still applies.
                        if (storeid != cStores.storeid) {
                            storeid = cStores.storeid;
                            TextView textView = (TextView) mView.findViewById(R.id.txtStoreName);
                            textView.setText(cStores.getStorename());
                            onReloadData();
                        }
                    }
                });
                dialog.show();
            }
        });

        pTime = new TimeText(context, 4);
    }

    public TimeText pTime = null;
    MyChooseTimeView pMyChooseTimeView;
    PieChart mChart;

    /**
     * Configures the pie chart once. It draws slices as percentages of their sum, so slice labels
     * come from the formatter rather than from raw values. Both calls to setExtraOffsets run, and
     * the later 20/0/20/0 values replace the first set. The legend and description stay off, and
     * bindData repeats this.
     */
    private void initChart() {
        mChart = (PieChart) mView.findViewById(R.id.chart1);
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5, 10, 5, 5);

        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);

        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(80);

        mChart.setHoleRadius(45f);
        mChart.setTransparentCircleRadius(61f);

        mChart.setDrawCenterText(true);

        mChart.setRotationAngle(0);

        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);

        // Draws a single random placeholder slice so the chart is not empty before the first
        // response. With percent values on, one slice always reads 100%.
        setData(1, 100);

        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setEnabled(false);
    }


    /**
     * Fills the chart with count random entries, each between range/5 and 1.2 × range. For
     * example, setData(1, 100) yields one value in roughly 20 to 120. The colour list joins
     * several template palettes plus holo blue, and the data set cycles through them when there
     * are more slices than colours.
     */
    private void setData(int count, float range) {

        float mult = range;
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        for (int i = 0; i < count; i++) {
            entries.add(new PieEntry((float) (Math.random() * mult) + mult / 5, ""));
        }

        PieDataSet dataSet = new PieDataSet(entries, "Election Results");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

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
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(6f);
        data.setValueTextColor(Color.BLACK);

        mChart.setData(data);

        // Clears any selection left over from earlier data so no stale slice stays highlighted.
        mChart.highlightValues(null);

        mChart.getLegend().setEnabled(false);
        mChart.getDescription().setEnabled(false);
        mChart.invalidate();
    }

    //region WebService
    MyData pMyData = null;

    @Override
    public void onOrderReload(long orderid) {
    }

    @Override
    public void onReloadData() {
        // When showWarringLocked returns true, nothing loads. When pTime is null, nothing loads
        // either.
        if (!showWarringLocked("QLKHO"))
            if (pTime != null)
                load(pTime);
    }

    /**
     * Holds -1 until a store is picked, and is sent to the server as the text "-1" in that case.
     */
    int storeid = -1;

    /**
     * Posts to the server action with the login keycode in the query and storeid, fromdate and
     * todate as post fields. The reply is handled asynchronously in onFinish. A null response is
     * skipped, onError does nothing, and any exception thrown while parsing or binding, including
     * a reply without a list, ends in the retry toast instead of a crash.
     */
    void load(TimeText time) {
        String url = MyLogin.getInstance().getServer()
                + "?action=" + "RES_REPORTMATERIALSINSTORE2" + "&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doServer = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onStart(String dataPost) {
            }

            @Override
            public void onFinish(String data) {
                try {
                    if (data != null && data != "") {
                        if (data != null) {
                            Gson gson = IClass.gson();
                            // pMyData is kept so the last successful report stays available after
                            // binding.
                            pMyData = gson.fromJson(data, MyData.class);
                            bindData(pMyData);
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, context.getString(R.string.zapos_failure_please_do_it_again), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String ex) {
            }
        });
        doServer.addParaPost("storeid", "" + storeid);
        doServer.addParaPost("fromdate", pTime.from);
        doServer.addParaPost("todate", pTime.to);
        MyLogin.getInstance().doPost(doServer);
    }

    /**
     * Sum of all item values from the most recent bindData. MyAdapterInStores divides by it for
     * each row's percentage, so it must be filled before the list is set.
     */
    double totalAll = 0d;

    /**
     * Rebuilds the chart and both lists from mData, one slice per item. Each item gets a random
     * colour, and that colour is stored in the item's icolor so list rows match their slice. For
     * example, values 300 and 100 give totalAll 400, slices of 75% and 25%, and rows showing 75 %
     * and 25 %.
     */
    void bindData(MyData mData) {
        pMyData = mData;

        ArrayList<PieEntry> yVals1 = new ArrayList<PieEntry>();
        ArrayList<Integer> colors = new ArrayList<Integer>();
        totalAll = 0d;
        for (int i = 0; i < pMyData.items.size(); i++) {
            totalAll += pMyData.items.get(i).value;
            yVals1.add(new PieEntry((float) (pMyData.items.get(i).value), ""));

            // Each channel is (int)(random × 255) + 1, so it falls in 1 to 255.
            int r = (int) (Math.random() * 255) + 1;
            int g = (int) (Math.random() * 255) + 1;
            int b = (int) (Math.random() * 255) + 1;
            colors.add(Color.rgb(r, g, b));
            pMyData.items.get(i).icolor = Color.rgb(r, g, b);
        }

        TextView txtTotalsMoney = (TextView) mView.findViewById(R.id.txtTotalsMoney);
        // The total is shown with a " VND" suffix after numberFormat.
        txtTotalsMoney.setText(DBAsync.numberFormat(totalAll) + " VND");

        PieDataSet dataSet = new PieDataSet(yVals1, "Results");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(colors);

        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(6f);
        data.setValueTextColor(Color.BLACK);
        mChart.setData(data);

        mChart.highlightValues(null);
        mChart.getLegend().setEnabled(false);
        mChart.getDescription().setEnabled(false);
        mChart.invalidate();

        // The animation runs again so every newly loaded report grows in the same way as the first
        // chart.
        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        ListView lst_list = (ListView) mView.findViewById(R.id.lst_list);
        // New adapters are built on every bind and share the same items list, so both lists always
        // match the chart.
        MyAdapterInStores conAdapter = new MyAdapterInStores(context, pMyData.items);
        lst_list.setAdapter(conAdapter);

        ListView lst_times = (ListView) mView.findViewById(R.id.lst_times);
        // The second list gets the same items, but its adapter shows only names and colour bars.
        MyAdapterMaterialPer conAdapter1 = new MyAdapterMaterialPer(context, pMyData.items);
        lst_times.setAdapter(conAdapter1);
    }

    /**
     * Gson target for the server reply: "status" maps to status, "list" to items, which feed the
     * chart and lists, and "times" to times.
     */
    class MyData {
        @SerializedName("status")
        public int status;

        @SerializedName("list")
        public List<ChartItem> items;

        @SerializedName("times")
        public List<ChartItem> times;
    }

    /**
     * Row adapter for the main list. Each row shows the item name, its formatted value, its share
     * of totalAll and a bar in the item's slice colour. The view holder is kept in the row's tag
     * so recycled rows skip the lookups.
     */
    class MyAdapterInStores extends BaseAdapter {
        private Context context;
        List<ChartItem> items;

        public MyAdapterInStores(Context context, List<ChartItem> items1) {
            super();
            this.context = context;
            this.items = items1;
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

        class ViewHolder {
            TextView lbName;
            TextView txtValue;
            TextView txtPer;
            RelativeLayout pnlPerLine;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ChartItem mItem = items.get(position);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.aaires_item_chart_line, null);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
                holder.txtPer = (TextView) convertView.findViewById(R.id.txtPer);
                convertView.setTag(holder);
                holder.pnlPerLine = (RelativeLayout) convertView.findViewById(R.id.pnlPerLine);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.lbName.setText(mItem.name);
            holder.txtValue.setText("" + DBAsync.numberFormat(mItem.value));
            // Guards against dividing by zero when the list is empty or every value is zero.
            // Otherwise, a value of 50 with a total of 200 gives 50 × 100 / 200 = 25 %.
            if (totalAll != 0d) {
                double per = (mItem.value * 100) / totalAll;
                holder.txtPer.setText(DBAsync.numberFormat(per) + " %");
            } else {
                holder.txtPer.setText("0 %");
            }

            // icolor was set in bindData, so the bar matches the slice colour for the same
            // position.
            holder.pnlPerLine.setBackgroundColor(mItem.icolor);

            return convertView;
        }
    }

    /**
     * Adapter for the second list. It reuses the same row layout but hides the image area and
     * leaves the value and percent empty.
     */
    class MyAdapterMaterialPer extends BaseAdapter {
        private Context context;
        List<ChartItem> items;

        public MyAdapterMaterialPer(Context context, List<ChartItem> items1) {
            super();
            this.context = context;
            this.items = items1;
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

        class ViewHolder {
            TextView lbName;
            TextView txtValue;
            TextView txtPer;
            RelativeLayout pnlPerLine;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ChartItem mItem = items.get(position);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.aaires_item_chart_line, null);
                ViewGroup vImage = (ViewGroup) convertView.findViewById(R.id.vImage);
                // The image area is hidden only when a row is inflated. Rows recycled by this list
                // were created here, so they stay hidden.
                vImage.setVisibility(ViewGroup.GONE);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
                holder.txtPer = (TextView) convertView.findViewById(R.id.txtPer);
                convertView.setTag(holder);
                holder.pnlPerLine = (RelativeLayout) convertView.findViewById(R.id.pnlPerLine);
                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.lbName.setText(mItem.name);
            // Value and percent are set empty on every bind, so a row shows only the name and the
            // colour bar.
            holder.txtValue.setText("");
            holder.txtPer.setText("");
            holder.pnlPerLine.setBackgroundColor(mItem.icolor);

            return convertView;
        }
    }
    //endregion
}
