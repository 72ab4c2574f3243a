/*
 * Shows a pie-chart report of goods sent out of a store over a chosen time range, with lists of
 * item values and shares beside it. The constructor inflates the layout into the given container,
 * styles the chart, and wires two header taps: one picks a time range, the other picks a store.
 * Each change stores the new choice in pTime or storeid and triggers a load. load posts the store
 * and range to the server, parses the JSON reply into MyData and hands it to bindData, which
 * rebuilds the chart and both list adapters. totalAll is summed in bindData before the adapters
 * are built, because MyAdapter reads it to compute each row's percentage.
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

public class MyReportsOutStoresView extends BaseMainView {

    /**
     * Configured once in the constructor and refilled by setData and bindData.
     */
    private PieChart mChart;

    /**
     * Created on the first header tap and reused on later taps, so the same chooser instance keeps
     * its state.
     */
    MyChooseTimeView pMyChooseTimeView;
    /**
     * Current time range. A chooser tap on this same object is ignored, so the range already shown
     * is not reloaded.
     */
    public TimeText pTime = null;
    /**
     * Sum of all item values from the last bindData. MyAdapter divides by it, and a zero total
     * shows 0 %.
     */
    double  totalAll = 0;
    /**
     * Stays -1 until a store is picked; it is sent as is in the storeid post parameter.
     */
    int storeid = -1;

    MyData pMyData = null;

    public MyReportsOutStoresView(Activity context, ViewGroup vMain) {
        super(context);

        captionText = context.getString(R.string.zapos_report_of_export_goods).toUpperCase();

        isDialog = false;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout params must be set by hand below before adding
        // to vMain.
        mView = (ViewGroup) inflater.inflate(R.layout.res_chart_stores_export, null);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        mView.setLayoutParams(layoutParams);
        vMain.addView(mView);

        mChart = (PieChart)mView.findViewById(R.id.chart1);

        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5, 10, 5, 5);

        mChart.setDragDecelerationFrictionCoef(0.95f);

        // This call replaces the offsets set above, so 20 left and right and 0 top and bottom are
        // the values that take effect.
        mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);

        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(80);

        // The hole takes 45% of the radius and the translucent circle 61%, leaving a see-through
        // ring between them.
        mChart.setHoleRadius(45f);
        mChart.setTransparentCircleRadius(61f);

        mChart.setDrawCenterText(true);

        mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);

        // Gives the chart one slice to draw and animate before any server data arrives.
        setData(1, 100);

        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        // The legend stays off; the list rows carry each slice's colour instead.
        l.setEnabled(false);


        ViewGroup vHeader = (ViewGroup) mView.findViewById(R.id.vHeader);
        vHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pMyChooseTimeView == null) {
                    pMyChooseTimeView = new MyChooseTimeView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                        @Override
                        public void OnTap(Object sender, String keycode) {
                            pMyChooseTimeView.setUnFocus();
                            TimeText senderText = (TimeText) sender;
                            // Compared by reference, so only picking a different TimeText object
                            // updates the caption and reloads.
                            if (senderText != pTime) {
                                TextView txtCaptionTime = (TextView) mView.findViewById(R.id.txtCaptionTime);
                                txtCaptionTime.setText(senderText.text);
                                pTime = senderText;
                                load(pTime);
                            }
                        }
                    });
                }
                // The focus call runs on every tap, whether or not the chooser was just created.
                pMyChooseTimeView.setFocusExt(MyReportsOutStoresView.this, false);
            }
        });


        ViewGroup vTaskStores = (ViewGroup) mView.findViewById(R.id.vTaskStores);
        vTaskStores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup vTaskStores = (ViewGroup) mView.findViewById(R.id.vTaskStores);
                // The store dialog is placed just below the strip: its screen y plus its measured
                // height, with a width of dp160.
                Point point = convertToScreenPoint(new Point(0, 0), vTaskStores);
                new DialogChooseStoreView(MyReportsOutStoresView.this.context, new Point(point.x, point.y + vTaskStores.getMeasuredHeight()), (int) context.getResources().getDimension(R.dimen.dp160), vTaskStores.getMeasuredHeight(), new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object sender) {
                        CStores selectedStore = (CStores) sender;
                        // Reloading only on a different storeid avoids a round trip for the store
                        // already shown. onReloadData reuses the current pTime.
                        if (storeid != selectedStore.storeid) {
                            storeid = selectedStore.storeid;
                            TextView txtStoreName = (TextView) mView.findViewById(R.id.txtStoreName);
                            txtStoreName.setText(selectedStore.getStorename());
                            onReloadData();
                        }
                    }
                }).show();
            }
        });


        // Set after the listeners are wired, so the host's onReloadData call right after
        // construction loads this initial range at once.
        pTime = new TimeText(context, 4);
    }

    /**
     * Builds count slices, each valued range/5 plus a random share of range. For example,
     * setData(1, 100) gives one slice in [20, 120), which percent mode shows as 100%. Colours come
     * from the library templates in order and wrap around when slices outnumber them.
     */
    private void setData(int count, float range) {

        ArrayList<PieEntry> entries = new ArrayList<>();

        // NOTE: The order of the entries when being added to the entries array determines their position around the center of
        // the chart.
        for (int i = 0; i < count; i++) {
            entries.add(new PieEntry((float) ((Math.random() * range) + range / 5), ""));
        }

        PieDataSet dataSet = new PieDataSet(entries, "Election Results");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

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
        // Combined with setUsePercentValues, each slice label shows its share of the total rather
        // than the raw value.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(6f);
        data.setValueTextColor(Color.BLACK);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        mChart.getLegend().setEnabled(false);
        mChart.getDescription().setEnabled(false);

        mChart.invalidate();
    }


    /**
     * Does nothing while pTime is null. The constructor sets pTime, so this only matters before
     * construction finishes.
     */
    @Override
    public void onReloadData() {
        if (pTime != null) {
            load(pTime);
        }
    }
    /**
     * The action and keycode go in the URL, while the store and date range go as POST parameters.
     * The reply arrives later in onFinish, so nothing here waits for data.
     */
    void load(TimeText pTime) {

        String url = MyLogin.getInstance().getServer() + "?action=RES_REPORTMATERIALSOUTSTORE2&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl mDoServerUrl = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onStart(String sender) {

            }

            @Override
            public void onFinish(String response) {
                try {
                    // Only a non-null reply is parsed. Any parse or bind exception is swallowed,
                    // leaving the previous chart and lists on screen.
                    if (response != null && response != "" && response != null) {
                        Gson gson = IClass.gson();
                        pMyData = gson.fromJson(response, MyData.class);

                        bindData(pMyData);
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onError(String error) {

            }
        });
        mDoServerUrl.addParaPost("storeid", "" + storeid);
        mDoServerUrl.addParaPost("fromdate", pTime.from);
        mDoServerUrl.addParaPost("todate", pTime.to);
        MyLogin.getInstance().doPost(mDoServerUrl);
    }

    /**
     * Rebuilds the chart from the reply: one entry and one colour per item, in the same index
     * order, so slice i gets colour i.
     */
    void bindData(MyData data) {

        pMyData = data;


        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Reset before summing so that repeated loads do not add onto the previous total.
        totalAll = 0;
        for (int i = 0; i<pMyData.items.size();i++) {
            totalAll += pMyData.items.get(i).value;
            entries.add(new PieEntry((float) pMyData.items.get(i).value, ""));

            // Each channel falls in 1..255; for example, Math.random() returning 0.5 gives 127 + 1
            // = 128.
            int r1 = (int)(Math.random() * 255) + 1;
            int g2 = (int)(Math.random() * 255) + 1;
            int b3 = (int)(Math.random() * 255) + 1;
            colors.add(Color.rgb(r1, g2, b3));
            // Stored on the item so the list rows paint the same colour as their slice.
            pMyData.items.get(i).icolor = Color.rgb(r1, g2, b3);
        }

        TextView txtTotalsMoney = (TextView) mView.findViewById(R.id.txtTotalsMoney);
        // The total is shown with the company currency symbol from the login singleton.
        txtTotalsMoney.setText(DBAsync.numberFormat(totalAll) + " " + MyLogin.getInstance().company.getCurrencysymbol());



        PieDataSet dataSet = new PieDataSet(entries, "Results");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        dataSet.setColors(colors);


        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);


        PieData pieData = new PieData(dataSet);
        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextSize(6f);
        pieData.setValueTextColor(Color.BLACK);
        mChart.setData(pieData);

        mChart.highlightValues(null);
        mChart.getLegend().setEnabled(false);
        mChart.getDescription().setEnabled(false);
        mChart.invalidate();

        // The animation replays on each load, not just on the first draw.
        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        ListView lstList = (ListView) mView.findViewById(R.id.lst_list);
        // MyAdapter is created after totalAll is summed, so its percentages use the current total.
        MyAdapter adapter1 = new MyAdapter(context, pMyData.items);
        lstList.setAdapter(adapter1);


        ListView lst_timesList = (ListView) mView.findViewById(R.id.lst_times);
        // Fed the same items as the first list, so both lists show the same rows in the same
        // colours.
        MyAdapter2 adapter2 = new MyAdapter2(context, pMyData.items);
        lst_timesList.setAdapter(adapter2);
    }


    /**
     * Gson fills these fields from the reply keys "status", "list" and "times".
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
     * Rows show only the item name and colour swatch: the image area is hidden, and the value and
     * percent fields are blanked.
     */
    class MyAdapter2 extends BaseAdapter {

        private Context context;
        List<ChartItem> items;

        public MyAdapter2(Context context, List<ChartItem> items) {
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
        public View getView(int position, View luotdi, ViewGroup parent) {

            final ChartItem item = items.get(position);
            ViewHolder viewHolder;
            // Inflates only when no recycled row is given; the holder saved with setTag spares
            // later lookups.
            if (luotdi == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                luotdi = inflater.inflate(R.layout.aaires_item_chart_line, null);

                ViewGroup vImage = (ViewGroup) luotdi.findViewById(R.id.vImage);
                vImage.setVisibility(View.GONE);

                viewHolder = new ViewHolder();
                viewHolder.lbName = (TextView) luotdi.findViewById(R.id.lbName);
                viewHolder.txtValue = (TextView) luotdi.findViewById(R.id.txtValue);
                viewHolder.txtPer = (TextView) luotdi.findViewById(R.id.txtPer);
                luotdi.setTag(viewHolder);


                viewHolder.pnlPerLine = (RelativeLayout) luotdi.findViewById(R.id.pnlPerLine);
                // The empty child layout is added once per newly inflated row, never on reuse.
                RelativeLayout pnlPerLineFoor = new RelativeLayout(context);
                viewHolder.pnlPerLine.addView(pnlPerLineFoor);


                ZScreen.applyScreenSize(luotdi);
            } else {
                viewHolder = (ViewHolder) luotdi.getTag();
            }

            viewHolder.lbName.setText(item.name);
            // Cleared on every bind because a recycled row keeps whatever text it had.
            viewHolder.txtValue.setText("");
            viewHolder.txtPer.setText("");

            viewHolder.pnlPerLine.setBackgroundColor(item.icolor);

            return luotdi;
        }

        class ViewHolder {
            TextView lbName;
            TextView txtValue;
            TextView txtPer;
            RelativeLayout pnlPerLine;
        }
    }

    /**
     * Full rows: name, formatted value, share of totalAll, and the slice colour.
     */
    class MyAdapter extends BaseAdapter {

        private Context context;
        List<ChartItem> items;

        public MyAdapter(Context context, List<ChartItem> items) {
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
        public View getView(int position, View luotdi, ViewGroup parent) {

            final ChartItem item = items.get(position);
            ViewHolder viewHolder;
            if (luotdi == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                luotdi = inflater.inflate(R.layout.aaires_item_chart_line, null);

                viewHolder = new ViewHolder();
                viewHolder.lbName = (TextView) luotdi.findViewById(R.id.lbName);
                viewHolder.txtValue = (TextView) luotdi.findViewById(R.id.txtValue);
                viewHolder.txtPer = (TextView) luotdi.findViewById(R.id.txtPer);
                luotdi.setTag(viewHolder);


                viewHolder.pnlPerLine = (RelativeLayout) luotdi.findViewById(R.id.pnlPerLine);


                ZScreen.applyScreenSize(luotdi);
            } else {
                viewHolder = (ViewHolder) luotdi.getTag();
            }

            viewHolder.lbName.setText(item.name);
            viewHolder.txtValue.setText("" + DBAsync.numberFormat(item.value));
            // The guard skips division when the total is zero. For example, a value of 250 out of
            // a total of 1000 shows 25 %.
            if (totalAll != 0) {
                double _percent = item.value * 100 / totalAll ;
                viewHolder.txtPer.setText(DBAsync.numberFormat(_percent) + " %");
            } else {
                viewHolder.txtPer.setText("0 %");
            }
            // The colour was set in bindData, so this matches the row's chart slice.
            viewHolder.pnlPerLine.setBackgroundColor(item.icolor);

            return luotdi;
        }

        class ViewHolder {
            TextView lbName;
            TextView txtValue;
            TextView txtPer;
            RelativeLayout pnlPerLine;
        }
    }
}
