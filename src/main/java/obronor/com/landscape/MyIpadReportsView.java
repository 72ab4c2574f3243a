/*
 * Builds a landscape reports screen with a left content pane and a wider middle pane. The middle
 * pane holds an expandable list of report groups, a per-group share list with a pie chart, a
 * time-range picker, a report-type menu and a recent-orders list for one customer. The constructor
 * inflates the layout through MyIpadReportsNib and wires the listeners. onReloadData creates and
 * loads the root ReportGroup, and refresh reloads it after the time range, report type or a
 * drill-down selection changes. Every load ends in didDataChangded, which fills the group list,
 * computes percentages, fills the share list and redraws the chart, while tapping an order shows
 * it in a MyOrderView in the content pane.
 */
package obronor.com.landscape;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCustomers;
import obronor.com.DBAsync.Class.COrders;
import obronor.com.DBAsync.DataCustomers;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.server.untils.Until;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogChooseMenuPopup;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.TimeText;
import obronor.com.view.popup.items.ItemView;
import obronor.com.view.systems.Tools.MyChooseTimeView;
import obronor.com.zapos.pos.MyOrderView;
import obronor.com.zapos.reports.MyReportOrdersView;
import obronor.com.zapos.reports.ReportGroup;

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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen controller for the reports page. The root report group, the current time range and the
 * optional customer filter are held as fields and read again on every reload, so changing any of
 * them and then calling refresh is how the page updates.
 */
public class MyIpadReportsView extends BaseMainView {

    /**
     * Holder for the inflated layout's child views, built once by the outer constructor. Besides
     * finding views, it attaches the layout to the screen and splits the screen width between the
     * two panes.
     */
    class MyIpadReportsNib {
        public ViewGroup vMid;
        public ViewGroup vContent;
        public ViewGroup bTime;
        public ViewGroup vTab;


        ExpandableListView table;
        EditText tfSearchText;
        public ViewGroup vRecents;
        ListView tableRecents;
        public Switch swSwitch;

        public TextView lbReportValue;
        public TextView lbTimeValue;
        public TextView lbTotalsText;
        public TextView lbTotalValue;

        ListView tablePer;
        PieChart mChart;
        public TextView lbByCustomerName;

        /**
         * The inflated layout is stored in the outer view's mView field, not in this holder, so
         * the outer class can position popups relative to it.
         */
        public MyIpadReportsNib(Activity context, ViewGroup screen) {
            mView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.zapos_landscape_layout_reports_nib, null);

            vMid = mView.findViewById(R.id.vMid);
            vContent =  mView.findViewById(R.id.vContent);

            tfSearchText = (EditText) mView.findViewById(R.id.tfSearchText);

            lbByCustomerName = (TextView) mView.findViewById(R.id.lbByCustomerName);

            lbTimeValue =  mView.findViewById(R.id.lbTimeValue);
            lbTotalsText = (TextView) mView.findViewById(R.id.lbTotalsText);
            lbTotalValue = (TextView) mView.findViewById(R.id.lbTotalValue);

            lbReportValue =  mView.findViewById(R.id.lbReportValue);
            bTime =  mView.findViewById(R.id.bTime);
            vTab =  mView.findViewById(R.id.vTab);
            vRecents =  mView.findViewById(R.id.vRecents);
            swSwitch =  mView.findViewById(R.id.swSwitch);

            mChart = (PieChart) mView.findViewById(R.id.chart1);
            tablePer = (ListView) mView.findViewById(R.id.tablePer);

            table = (ExpandableListView) mView.findViewById(R.id.table);
            tableRecents = (ListView) mView.findViewById(R.id.tableRecents);

            // The recent-orders area starts hidden; the switch listener set up in the outer
            // constructor is what shows the recents list.
            vRecents.setVisibility(View.GONE);
            tableRecents.setVisibility(View.GONE);

            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mView.setLayoutParams(params);
                mView.setClickable(true);
            }

            // The layout must be attached and scaled before the pane widths below are set, so that
            // the parent's layout params apply.
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);

            // Splits the screen's measured width 32/68 between the content pane and the middle
            // pane. For example, a 1000 px wide screen gives 320 px and 680 px. If the screen has
            // not been measured yet, both widths come out as 0.
            ViewGroup.LayoutParams params = vContent.getLayoutParams();
            params.width = (int) (screen.getMeasuredWidth() * 0.32);
            vContent.setLayoutParams(params);

            ViewGroup.LayoutParams paramsMid = vMid.getLayoutParams();
            paramsMid.width = (int) (screen.getMeasuredWidth() * 0.68);
            vMid.setLayoutParams(paramsMid);
        }
    }

    /**
     * Child views of the inflated layout; set once in the constructor and used by every method
     * below.
     */
    MyIpadReportsNib view;

    /**
     * Current time range used for loads. It starts as today and is replaced only by chooseTime,
     * and refresh copies its from/to into the root group.
     */
    public TimeText pTime = null;
    /**
     * Root of the report tree. It stays null until onReloadData creates it, and refresh, the
     * report-type menu and the drill-down list all return early or do nothing useful while it is
     * null.
     */
    ReportGroup root = null;
    MyAdapterReports mMyAdapterReports = null;

    /**
     * Optional customer filter. When set, its customerid is copied into the root on each load, and
     * it is the customer whose orders the recents list shows.
     */
    CCustomers bycustomer = null;
    /**
     * Order most recently chosen for display; read later by the delayed init runnable.
     */
    COrders order = null;

    /**
     * Reacts to a group being expanded or collapsed, and it is called for both. A type 1 group
     * shows its orders in a MyReportOrdersView in the content pane; the view is created on first
     * use and re-rooted and reloaded afterwards. A type 2 group loads its day's orders only when
     * it has none yet, then repaints the list. Other types do nothing here.
     */
    void open(ReportGroup group) {
        if (group.getType() == 1) {
            if (pMyReportOrdersView == null) {
                pMyReportOrdersView = new MyReportOrdersView(context, group, pTime, view.vContent);
                pMyReportOrdersView.setFocusExt(this, true);
            } else {
                pMyReportOrdersView.setRoot(group, pTime);
                pMyReportOrdersView.setFocusExt(this, true);
                pMyReportOrdersView.onReloadData();
            }
        } else if (group.getType() == 2) {
            // Loading is skipped once orders exist, so collapsing and re-expanding a day group
            // does not fetch again; further pages come from getChildView when the last row is
            // reached.
            if (group.orders == null || group.orders.size() == 0) {
                group.loadDay(context, new MyEvents() {
                    @Override
                    public void OnDataChanged(Object object) {
                        super.OnDataChanged(object);
                        mMyAdapterReports.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Time-range picker, created lazily by chooseTime and reused afterwards.
     */
    MyChooseTimeView pMyChooseTimeView;

    /**
     * Opens the time-range picker on top of this screen's parent. A choice that is a different
     * TimeText object than pTime updates the label, then either sets pTime and refreshes, or opens
     * the custom date dialog when the choice's text equals the "other" string.
     */
    void chooseTime() {

        if (pMyChooseTimeView == null) {
            pMyChooseTimeView = new MyChooseTimeView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                @Override
                public void OnTap(Object object, String key) {
                    pMyChooseTimeView.setUnFocus();
                    TimeText xpsync = (TimeText) object;
                    // Compared by reference, so choosing the very object already held in pTime
                    // does nothing.
                    if (xpsync != pTime) {
                        view.lbTimeValue.setText(xpsync.text);
                        // For the "other" entry the label changes at once, but pTime and the data
                        // change only after the custom dialog reports a new range. The dialog is
                        // placed at this view's top-left and sized to it.
                        if (xpsync.text.equals(context.getString(R.string.zapos_other))) {
                            Point scp = convertToScreenPoint(new Point(0, 0), mView);
                            new DialogCustomDateTime(context, scp, mView.getMeasuredWidth(), mView.getMeasuredHeight(), new MyEvents() {
                                @Override
                                public void OnTap(Object object, String key) {
                                    TimeText xpsync = (TimeText) object;
                                    if (xpsync != pTime) {
                                        view.lbTimeValue.setText(xpsync.text);
                                        pTime = xpsync;
                                        refresh();
                                    }
                                }
                            });
                        } else {
                            pTime = xpsync;
                            refresh();
                        }


                    }
                }
            });

        }
        // Shows the picker each time, whether it was just created or reused.
        pMyChooseTimeView.setFocusExt(this, false);


    }


    /**
     * Fills the pie chart with count slices of random size, each in [range/5, range*1.2). The
     * constructor calls it with (1, 100), which gives one slice between 20 and 120. Because the
     * chart uses percent values, that single slice shows 100 %.
     */
    void setData(int count, float range) {
        ArrayList<PieEntry> values = new ArrayList<PieEntry>();

        for (int i = 0; i < count; i++) {
            values.add(new PieEntry((float) (Math.random() * range) + range / 5, ""));
        }

        PieDataSet dataSet = new PieDataSet(values, "Election Results");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // The palette joins several library colour sets plus holo blue, and the chart reuses
        // colours in order when there are more slices than colours.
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
        // Slice labels are drawn inside the slices as percentages in small black text; legend and
        // description are turned off below.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(6f);
        data.setValueTextColor(Color.BLACK);
        view.mChart.setData(data);

        // undo all highlights
        view.mChart.highlightValues(null);

        view.mChart.getLegend().setEnabled(false);
        view.mChart.getDescription().setEnabled(false);

        view.mChart.invalidate();
    }

    /**
     * Order detail view inside the content pane, created on the first order shown.
     */
    MyOrderView mMyOrderView;

    /**
     * Remembers the order and shows it about 100 ms later through init. The Handler uses the
     * calling thread's looper, so this must run on a thread that has one, such as the UI thread.
     */
    void setOrder(COrders order) {
        this.order = order;
        new Handler().postDelayed(init, 100);
    }

    /**
     * Shows the stored order: it creates the MyOrderView on first use, then sets the order and
     * gives it focus. Any exception is caught and dropped, so a failure leaves the content pane as
     * it was.
     */
    Runnable init = new Runnable() {
        @Override
        public void run() {
            try {

                if (mMyOrderView == null) {
                    mMyOrderView = new MyOrderView(context, view.vContent, new MyEvents() {
                        @Override
                        public void OnDataChanged(Object object) {
                            super.OnDataChanged(object);
                        }
                    });
                }
                mMyOrderView.setOrder(order);
                mMyOrderView.focus();
            } catch (Exception e) {
            }

        }
    };

    /**
     * Builds the page: inflates the layout and sets pTime to today. It then wires the time button,
     * the recents switch, the report-type menu, the search box and the group-list listeners, and
     * configures the pie chart. It does not load data; that happens in onReloadData.
     */
    public MyIpadReportsView(final Activity context, ViewGroup screen) {
        super(context);
        isDialog = false;
        view = new MyIpadReportsNib(context, screen);

        {
            Calendar calendar = Calendar.getInstance();
            DateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy");
            // Today's range runs from 00:00:00 to 23:59:59 of the current date, formatted as
            // MM/dd/yyyy, and is labelled with the "today" string.
            pTime = new TimeText(context.getString(R.string.zapos_today), dateformat.format(calendar.getTime()) + " 00:00:00", dateformat.format(calendar.getTime()) + " 23:59:59");
        }

        view.lbByCustomerName.setVisibility(View.GONE);

        view.lbTotalsText.setText(context.getString(R.string.zapos_total));

        view.bTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();
            }
        });

        // On: hides the report list, shows the recents list and fetches the customer's orders.
        // Off: shows the report list again and leaves the recents data in place.
        view.swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton theButton, boolean isChecked) {
                if (isChecked) {
                    view.table.setVisibility(View.GONE);
                    view.tableRecents.setVisibility(View.VISIBLE);
                    recents();
                } else {
                    view.table.setVisibility(View.VISIBLE);
                    view.tableRecents.setVisibility(View.GONE);
                }
            }
        });

        // Opens a menu of four report types just below the tab. Choosing one sets the report label
        // and resets the totals caption, then, if a root exists, sets its groupby and refreshes.
        view.vTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point scp = convertToScreenPoint(new Point(0, 0), view.vTab);
                List<String> datas = new ArrayList<String>();
                datas.add(context.getString(R.string.zapos_general_reports));
                datas.add(context.getString(R.string.zapos_cashier_reports));
                datas.add(context.getString(R.string.zapos_sales_report));
                datas.add(context.getString(R.string.zapos_payment_reports));
                // The popup's top edge is the tab's screen y plus its measured height, so the menu
                // opens directly under the tab.
                DialogChooseMenuPopup pDialogChooseMenuPopup = new DialogChooseMenuPopup(context, datas, new Point(scp.x, scp.y + view.vTab.getMeasuredHeight())
                        , (int) context.getResources().getDimension(R.dimen.dp200), (int) context.getResources().getDimension(R.dimen.dp45), 5, new MyEvents() {
                    @Override
                    public void OnTap(Object object, String key) {
                        ItemView itemview = (ItemView) object;
                        view.lbReportValue.setText(itemview.text);
                        view.lbTotalsText.setText(context.getString(R.string.zapos_total));

                        // Without a root the label still changes, but no filter is stored and
                        // nothing reloads.
                        if (root == null) return;
                        // Each report type sets a groupby key as it stands and clears the cashier,
                        // worker and payment drill-down filters to -1. Any earlier drill-down from
                        // the share list is dropped, and refresh then reloads the whole range.
                        switch (itemview.id) {
                            case 0: {
                                root.groupby = "";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            }
                            case 1: {
                                root.groupby = "THUNGAN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            }
                            case 2: {
                                root.groupby = "NHANVIEN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            }
                            case 3: {
                                root.groupby = "THANHTOAN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            }
                        }
                        refresh();
                    }
                });
                pDialogChooseMenuPopup.show();
            }
        });

        view.tfSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Filtering runs after each edit, on the full text of the box.
            @Override
            public void afterTextChanged(Editable s) {
                if (mMyAdapterReports != null)
                    mMyAdapterReports.setFilter(s.toString());
            }
        });

        // The report list adapter exists before any load, so didDataChangded and the customer-data
        // event can always call it.
        mMyAdapterReports = new MyAdapterReports(context);
        view.table.setAdapter(mMyAdapterReports);

        // Expanding and collapsing both mark the group's show flag, which getGroupView uses for
        // its icon, and both call open.
        view.table.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                ReportGroup group = (ReportGroup) mMyAdapterReports.getGroup(groupPosition);
                group.show = true;
                open(group);
            }
        });
        view.table.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                ReportGroup group = (ReportGroup) mMyAdapterReports.getGroup(groupPosition);
                group.show = false;
                open(group);
            }
        });

        // Order rows are unpacked with setDataFromDictionary before being shown through setOrder.
        // Header rows or null children fall through. Returning false leaves the click unconsumed,
        // so the list's default handling still runs.
        view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(
                    ExpandableListView parent,
                    View v,
                    final int groupPosition,
                    final int childPosition,
                    final long id) {
                Object object = mMyAdapterReports.getChild(groupPosition, childPosition);
                if (object instanceof COrders) {
                    COrders order = (COrders) object;
                    order.setDataFromDictionary();
                    setOrder(order);
                }
                return false;
            }
        });

//<editor-fold desc="Chart">

        view.mChart.setUsePercentValues(true);
        // Chart setup: percent values, no description, white centre hole and translucent ring,
        // touch rotation and tap highlighting.
        view.mChart.getDescription().setEnabled(false);
        view.mChart.setExtraOffsets(5, 10, 5, 5);

        view.mChart.setDragDecelerationFrictionCoef(0.95f);

        // This later call replaces the offsets set just above, so the chart ends with 20 on the
        // left and right and 0 on the top and bottom.
        view.mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);

        view.mChart.setDrawHoleEnabled(true);
        view.mChart.setHoleColor(Color.WHITE);

        view.mChart.setTransparentCircleColor(Color.WHITE);
        view.mChart.setTransparentCircleAlpha(80);

        // Hole and ring radii are percentages of the chart radius: the hole takes 45 % and the
        // translucent ring reaches 61 %.
        view.mChart.setHoleRadius(45f);
        view.mChart.setTransparentCircleRadius(61f);

        view.mChart.setDrawCenterText(true);

        view.mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        view.mChart.setRotationEnabled(true);
        view.mChart.setHighlightPerTapEnabled(true);
        // Draws a placeholder chart before any data arrives; updatechart replaces it after the
        // first load that returns groupbys.
        setData(1, 100);

        view.mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = view.mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);

        // The legend is configured above but kept hidden.
        l.setEnabled(false);

//</editor-fold>

    }


    /**
     * Orders view for type 1 groups, created on first use by open.
     */
    MyReportOrdersView pMyReportOrdersView;

    /**
     * Adapter for the recents list; created by bind the first time customer data arrives.
     */
    MyAdapterByCustomers mMyAdapter;

    /**
     * Reloads the existing root with the current time range and customer, showing the wait
     * indicator until load reports back. Locked reports or a missing root end it early, without
     * showing the wait indicator.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (showWarringLocked("REPORTS")) return;
        if (root == null) return;

        // The range always comes from pTime here, so a new choice in chooseTime takes effect on
        // this call.
        root.from = pTime.from;
        root.to = pTime.to;

        // With no customer set, the root keeps whatever customerid it already had.
        if (bycustomer!=null)
        {
            root.customerid = bycustomer.customerid;
        }

        waitstart();
        root.load(context, new MyEvents() {
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);
                didDataChangded((ReportGroup) object);
                waitstop();
            }
        });
    }

    /**
     * First-load entry point. It creates the root on the first call with today's range and no
     * grouping, registers for customer-data changes and loads. On later calls the root keeps its
     * own from/to instead of reading pTime.
     */
    @Override
    public void onReloadData() {
        if (showWarringLocked("REPORTS")) return;
        waitstart();

        // The wait indicator starts before this check, and the indicator is stopped only in the
        // load callback below.
        if (root == null) {
            root = new ReportGroup();
            root.from = pTime.from;
            root.to = pTime.to;
            root.groupby = "";
        }

        if (bycustomer!=null)
        {
            root.customerid = bycustomer.customerid;
        }

        // Customer names in order rows come from DataCustomers, so the list is repainted whenever
        // that data changes.
        DataCustomers.getInstance().setEvent(context, new MyEvents() {
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);
                if (mMyAdapterReports != null)
                    mMyAdapterReports.notifyDataSetChanged();
            }
        });

        root.load(context, new MyEvents() {
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);
                didDataChangded((ReportGroup) object);
                waitstop();
            }
        });
    }

    /**
     * Adapter for the per-group share list next to the chart, created on the first load that
     * returns groupbys.
     */
    MyAdapterReportByGroupPer mMyAdapterReportByGroupPer;

    /**
     * Rebuilds the pie chart from the share list, one slice per group, sized by its totals and
     * coloured with its own colour. Because the chart uses percent values, groups totalling 300
     * and 100 show as 75 % and 25 %. It does nothing until the share adapter exists.
     */
    void updatechart() {
        if (mMyAdapterReportByGroupPer != null) {
            ArrayList<PieEntry> values = new ArrayList<PieEntry>();

            ArrayList<Integer> colors = new ArrayList<Integer>();
            for (ReportGroup group : mMyAdapterReportByGroupPer.datas) {
                values.add(new PieEntry((float) group.totals, ""));
                colors.add(group.color);
            }

            // The slice layout below matches setData, so the real chart looks like the placeholder
            // apart from values and colours.
            PieDataSet dataSet = new PieDataSet(values, "");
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
            view.mChart.setData(data);

            // undo all highlights
            view.mChart.highlightValues(null);

            view.mChart.getLegend().setEnabled(false);
            view.mChart.getDescription().setEnabled(false);

            view.mChart.invalidate();
            view.mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        }
    }

    /**
     * Puts a loaded report on screen: the group list, the total, the percentages, the share list
     * and the chart, in that order. It is called from both refresh and onReloadData after load
     * finishes.
     */
    void didDataChangded(ReportGroup data) {
        // A root with sub-groups shows them as the list's groups. Otherwise the root itself
        // becomes the only group, marked shown and expanded with animation, so its orders appear
        // at once.
        if (data.groups != null && data.groups.size() > 0) {
            mMyAdapterReports.setData(data.groups);
        } else {
            List<ReportGroup> datas = new ArrayList<ReportGroup>();
            data.show = true;
            datas.add(data);
            mMyAdapterReports.setData(datas);
            view.table.expandGroup(0, true);
        }

        // The total shown is always the loaded group's own total, whether or not it has
        // sub-groups.
        view.lbTotalValue.setText(DBAsync.numberFormat(data.totals));

        if (data != null && data.groupbys != null) {
            for (ReportGroup group : data.groupbys) {
                // Each share is computed against the parent total. For example, 250 out of 1000
                // gives 25. A zero parent total gives 0 for every group, which keeps the division
                // from running.
                if (data.totals != 0) {
                    group.per = (group.totals * 100) / data.totals;
                } else {
                    group.per = 0;
                }
            }
            // The adapter and its click listener are set up once; later loads only swap the data.
            if (mMyAdapterReportByGroupPer == null) {
                mMyAdapterReportByGroupPer = new MyAdapterReportByGroupPer(context);
                view.tablePer.setAdapter(mMyAdapterReportByGroupPer);
                view.tablePer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        ReportGroup group =  mMyAdapterReportByGroupPer.datas.get(position);
                        // Rows whose topid is -99 cannot be drilled into.
                        if (group.topid==-99) return;

                        // Drill-down copies the row's cashier, worker and payment ids into the
                        // root, then reloads with the row's name as the totals caption. The
                        // report-type menu resets these ids to -1.
                        root.cashierid = group.cashierid;
                        root.workerid = group.workerid;
                        root.paymentid = group.paymentid;
                        
                        view.lbTotalsText.setText(group.getGroupname());
                        refresh();
                    }
                });
            }
            // The share list must be set before updatechart, which reads its datas.
            mMyAdapterReportByGroupPer.setData(data.groupbys);
            updatechart();
        }
    }

    /**
     * Shows bycustomer's orders in the recents list. The adapter and its click handler are created
     * on the first call, and the handler unpacks the tapped order and shows it like a report-list
     * click.
     */
    void bind()
    {
        if (mMyAdapter == null) {
            mMyAdapter = new MyAdapterByCustomers(context);
            view.tableRecents.setAdapter(mMyAdapter);
            view.tableRecents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> l, View v, int postion, long id) {
                    COrders order = (COrders) mMyAdapter.getItem(postion);
                    order.setDataFromDictionary();
                    setOrder(order);
                }
            });
        }
        mMyAdapter.setCustomer(bycustomer);
    }

    /**
     * Fetches the current customer's record, including its orders, from the server as JSON. On
     * success it merges the record into bycustomer and rebinds the recents list. Network errors
     * appear as a toast, and empty replies or parse failures are ignored.
     */
    void recents()
    {
        DoServerUrl doserverurl;
        // The action and keycode travel in the query string, while the table key and customer id
        // are sent as POST parameters below.
        doserverurl = new DoServerUrl(context, MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode,
                new EventDownload() {
                    @Override
                    public void onStart(String result) {
                    }

                    @Override
                    public void onFinish(String result) {
                        try {
                            if (result == null || result.equals("") || result == null) {
                                return;
                            }
                            Gson gson = IClass.gson();
                            CCustomers customer = gson.fromJson(result, CCustomers.class);

                            // The reply is merged into the existing bycustomer object instead of
                            // replacing it, so code holding that object sees the new data.
                            bycustomer.replaceBy(customer);
                            bind();
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Until.showToast(context, error);
                    }
                });
        doserverurl.addParaPost("key", "tblCustomer_M");
        doserverurl.addParaPost("customerid", "" + bycustomer.customerid);
        MyLogin.getInstance().doPost(doserverurl);
    }


    /**
     * List adapter for one customer's orders in the recents list. Each row shows order name with
     * table, guest, close date, total and a status label, coloured by status.
     */
    class MyAdapterByCustomers extends BaseAdapter {

        class ViewOrderHolder {
            TextView lbOrderName;
            TextView lbGuestName;
            TextView lbTimeFrom;
            TextView lbTimeTo;
            TextView lbOrderStatus;
            TextView lbTotals;
            ImageView imIcon;
        }

        private Context context;
        /**
         * Rows shown. It references the customer's own orders list and is never null after
         * setCustomer.
         */
        List<COrders> listfilter = null;

        public MyAdapterByCustomers(Context context) {
            this.context = context;
            listfilter = new ArrayList<COrders>();
        }

        /**
         * A null customer keeps the previous rows, and a customer without orders gives an empty
         * list. Either way the list is repainted.
         */
        public void setCustomer(CCustomers customer) {
            if (customer!=null)
            {
                listfilter = customer.orders;
            }
            if (listfilter==null) listfilter = new ArrayList<COrders>();

            notifyDataSetChanged();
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
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewOrderHolder holder;
            COrders order = listfilter.get(position);
            // A null order returns the recycled view unchanged, which can be null.
            if (order == null) return v;

            if (v == null) {
                holder = new ViewOrderHolder();
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.zapos_order_item_cell, null);

                holder.lbOrderName = (TextView) v.findViewById(R.id.lbOrderName);
                holder.lbGuestName = (TextView) v.findViewById(R.id.lbGuestName);
                holder.lbTimeFrom = (TextView) v.findViewById(R.id.lbTimeFrom);
                holder.lbTimeTo = (TextView) v.findViewById(R.id.lbTimeTo);
                holder.lbTotals = (TextView) v.findViewById(R.id.lbTotals);
                holder.lbOrderStatus = (TextView) v.findViewById(R.id.lbOrderStatus);
                holder.imIcon = (ImageView) v.findViewById(R.id.imIcon);

                ZScreen.applyScreenSize(v);
                v.setTag(holder);
            } else {
                holder = (ViewOrderHolder) v.getTag();
            }

            // The table name is added in brackets only when it is non-empty, for example "A12
            // (T3)".
            if (order.getTablename() != null && !order.getTablename().equals("")) {
                holder.lbOrderName.setText(order.ordername + " (" + order.getTablename() + ")");
            } else

            {
                holder.lbOrderName.setText(order.ordername);
            }

            // A negative customerid gets the zapos_flt label; an id that DataCustomers does not
            // know gets the zapos_delete label.
            if (order.customerid >= 0) {
                CCustomers guest = DataCustomers.getInstance().getCustomer(order.customerid);
                if (guest != null) {
                    holder.lbGuestName.setText(guest.getFullname());
                } else {
                    holder.lbGuestName.setText(context.getString(R.string.zapos_delete));
                }
            } else {
                holder.lbGuestName.setText(context.getString(R.string.zapos_flt));
            }


            // This list shows only the closing date; the open-time field is hidden.
            holder.lbTimeFrom.setVisibility(View.GONE);
            holder.lbTimeTo.setText(order.getDate(order.timeclose));


            holder.lbTotals.setText(DBAsync.numberFormat(order.totalpay));

            // For status OF the label names the payment kind: 0, 1, 2 and 22 map to their own
            // strings and any other id gets the "other" string. The colour block below leaves this
            // label as set for OF.
            if (order.orderstatus.equals("OF")) {
                switch (order.paymentid) {
                    case 0: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_cash_money));
                        break;
                    }
                    case 1: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_transfer));
                        break;
                    }
                    case 2: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_debt));
                        break;
                    }
                    case 22: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_detbt_collected));
                        break;
                    }
                    default: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_other));
                        break;
                    }
                }

            }

            // Status decides icon and colours: ON is green and "opening", OF is black, DE is red
            // and "cancel", and any other status is gray and "orders". Every branch sets every
            // colour, so recycled rows never keep an old colour.
            if (order.orderstatus.equals("ON")) {
                holder.lbOrderStatus.setText(context.getString(R.string.zapos_opening));
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_ok);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
            } else if (order.orderstatus.equals("OF")) {
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.black));

            } else if (order.orderstatus.equals("DE")) {
                holder.lbOrderStatus.setText(context.getString(R.string.zapos_cancel));
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.red));

            } else {
                holder.lbOrderStatus.setText(context.getString(R.string.zapos_orders));
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));

            }

            return v;
        }
    }

    /**
     * List adapter for the per-group shares next to the chart. Each row shows a group's name,
     * total and percentage, with a swatch in the group's chart colour so rows match slices.
     */
    class MyAdapterReportByGroupPer extends BaseAdapter {

        class ViewHolder {
            TextView lbName;
            TextView lbPer;
            TextView lbValue;

            RelativeLayout vPer;
        }

        private Context context;

        /**
         * Also read directly by updatechart and the drill-down click listener, so replacing it
         * through setData changes what both use.
         */
        List<ReportGroup> datas = new ArrayList<ReportGroup>();

        public MyAdapterReportByGroupPer(Context context) {
            this.context = context;
        }

        /**
         * Replaces the list by reference, without copying, and repaints.
         */
        public void setData(List<ReportGroup> data) {
            datas = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }


        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            ReportGroup group = datas.get(position);
            if (v == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.my_reportgroup_per_cell, null);

                holder.lbName = (TextView) v.findViewById(R.id.lbName);
                holder.lbValue = (TextView) v.findViewById(R.id.lbValue);
                holder.lbPer = (TextView) v.findViewById(R.id.lbPer);

                ZScreen.applyScreenSize(v);
                v.setTag(holder);
                holder.vPer = (RelativeLayout) v.findViewById(R.id.vPer);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.lbName.setText(group.getGroupname());
            holder.lbValue.setText(DBAsync.numberFormat(group.totals));
            // per holds the value computed in didDataChangded, for example 25 for a quarter of the
            // total.
            holder.lbPer.setText(DBAsync.numberFormat(group.per));
            holder.vPer.setBackgroundColor(group.color);

            // Each channel is an int from 1 to 255, drawn afresh every time a row is bound, so the
            // percentage colour changes as rows scroll.
            int r = (int) (Math.random() * 255) + 1;
            int g = (int) (Math.random() * 255) + 1;
            int b = (int) (Math.random() * 255) + 1;
            holder.lbPer.setTextColor(Color.rgb(r, g, b));
            return v;
        }
    }


    /**
     * Expandable adapter for the report tree: report groups as headers and their orders as
     * children. It also keeps a filtered copy for the search box and triggers paging of day groups
     * from getChildView.
     */
    class MyAdapterReports extends BaseExpandableListAdapter {

        class ViewHeaderHolder {
            TextView lbName;
            TextView lbCount;
            TextView lbTotals;
            ImageView imIcon;
        }

        class ViewOrderHolder {
            TextView lbOrderName;
            TextView lbGuestName;
            TextView lbTimeFrom;
            TextView lbTimeTo;
            TextView lbOrderStatus;
            TextView lbTotals;
            ImageView imIcon;
        }

        Context context;
        /**
         * groups holds the loaded data, and filters is what the list displays. They are the same
         * list until setFilter builds a separate one.
         */
        List<ReportGroup> groups;
        List<ReportGroup> filters;

        public MyAdapterReports(Context context) {
            super();
            this.context = context;
            groups = new ArrayList<ReportGroup>();
            filters = groups;
        }

        /**
         * New data drops any active filter, so every group shows even if the search box still
         * holds text.
         */
        public void setData(List<ReportGroup> data) {
            groups = data;
            filters = groups;
            notifyDataSetChanged();
        }

        /**
         * Keeps each group whose indexOfText matches the text as a new copy, and trims that copy's
         * orders to those that match too. A matching group with no matching orders stays as a
         * header with no children. The loaded groups themselves are not changed.
         */
        public void setFilter(String text) {
            filters = new ArrayList<ReportGroup>();
            for (ReportGroup group : groups) {
                if (group.indexOfText(text) == true) {
                    ReportGroup filter = new ReportGroup();
                    filter.replaceBy(group);

                    filter.orders = new ArrayList<COrders>();
                    if (group.orders != null) {
                        for (COrders order : group.orders) {
                            if (order.indexOfText(text) == true) {
                                filter.orders.add(order);
                            }
                        }
                    }
                    filters.add(filter);
                }

            }
            notifyDataSetChanged();
        }

        /**
         * Children come from the displayed list, so with a filter active a position refers to the
         * filtered copy's orders. A group with no order list yields null.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (filters.get(groupPosition).orders == null) return null;
            return filters.get(groupPosition).orders.get(childPosition);
        }

        /**
         * Order ids serve as stable child ids; a missing child gives -1.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            COrders order = (COrders) getChild(groupPosition, childPosition);
            if (order == null) return -1;
            return order.orderid;
        }

        /**
         * Binds one order row. It follows the same rules as the recents adapter except for the
         * guest and time fields, then asks for more orders when the last row of a paging day group
         * is drawn.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View v, ViewGroup parent) {
            ViewOrderHolder holder;
            COrders order = (COrders) getChild(groupPosition, childPosition);
            if (order == null) return v;
            if (v == null) {
                holder = new ViewOrderHolder();
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.zapos_order_item_cell, null);

                holder.lbOrderName = (TextView) v.findViewById(R.id.lbOrderName);
                holder.lbGuestName = (TextView) v.findViewById(R.id.lbGuestName);
                holder.lbTimeFrom = (TextView) v.findViewById(R.id.lbTimeFrom);
                holder.lbTimeTo = (TextView) v.findViewById(R.id.lbTimeTo);
                holder.lbOrderStatus = (TextView) v.findViewById(R.id.lbOrderStatus);
                holder.lbTotals = (TextView) v.findViewById(R.id.lbTotals);
                holder.imIcon = (ImageView) v.findViewById(R.id.imIcon);

                ZScreen.applyScreenSize(v);
                v.setTag(holder);
            } else {
                holder = (ViewOrderHolder) v.getTag();
            }

            if (order.getTablename() != null && !order.getTablename().equals("")) {
                holder.lbOrderName.setText(order.ordername + " (" + order.getTablename() + ")");
            } else

            {
                holder.lbOrderName.setText(order.ordername);
            }

            if (order.customerid >= 0) {
                CCustomers guest = DataCustomers.getInstance().getCustomer(order.customerid);
                if (guest != null) {
                    holder.lbGuestName.setText(guest.getFullname());
                } else {
                    holder.lbGuestName.setText("_____________");
                }
            } else {
                holder.lbGuestName.setText(context.getString(R.string.zapos_flt));
            }

            // Same-day orders show the open date and the close time. Orders that span days show
            // the open and close times only.
            if (order.getDate(order.timeopen).equals(order.getDate(order.timeclose))) {
                holder.lbTimeFrom.setText(order.getDate(order.timeopen));
                holder.lbTimeTo.setText(order.getTime(order.timeclose));
            } else {
                holder.lbTimeFrom.setText(order.getTime(order.timeopen));
                holder.lbTimeTo.setText(order.getTime(order.timeclose));
            }

            holder.lbTotals.setText(DBAsync.numberFormat(order.totalpay));

            // For OF, the payment label below stays, because the later colour branch for OF does
            // not replace the label text.
            if (order.orderstatus.equals("OF")) {
                switch (order.paymentid) {
                    case 0: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_cash_money));
                        break;
                    }
                    case 1: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_transfer));
                        break;
                    }
                    case 2: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_debt));
                        break;
                    }
                    case 22: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_detbt_collected));
                        break;
                    }
                    default: {
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_other));
                        break;
                    }
                }

            }

            if (order.orderstatus.equals("ON")) {
                holder.lbOrderStatus.setText(context.getString(R.string.zapos_opening));
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_ok);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
            } else if (order.orderstatus.equals("OF")) {
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.black));

            } else if (order.orderstatus.equals("DE")) {
                holder.lbOrderStatus.setText(context.getString(R.string.zapos_cancel));
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.red));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.red));

            } else {
                holder.lbOrderStatus.setText(context.getString(R.string.zapos_orders));
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GRAY));

            }

            // reaching the last row of a day group loads more orders
            ReportGroup group = (ReportGroup) getGroup(groupPosition);
            // Only type 2 groups with a positive topid page. The check compares against the
            // displayed group's order list, which is the filtered copy while a search is active.
            if (group.getType() == 2 && group.topid > 0) {
                if (group.orders.size() - 1 == childPosition) {
                    group.loadDay(context, new MyEvents() {
                        @Override
                        public void OnDataChanged(Object object) {
                            super.OnDataChanged(object);
                            MyAdapterReports.this.notifyDataSetChanged();
                        }
                    });
                }
            }
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * A group without an order list reports no children, which matches getChild returning
         * null.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (filters.get(groupPosition).orders == null) return 0;
            return filters.get(groupPosition).orders.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return filters.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return filters.size();
        }

        /**
         * Group ids are positions, so they stay the same only as long as the displayed list keeps
         * its order.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Binds a group header with name, order count and total, plus an icon that reflects the
         * group's type and its show flag.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
            ViewHeaderHolder holder;
            ReportGroup group = (ReportGroup) getGroup(groupPosition);

            if (v == null) {
                holder = new ViewHeaderHolder();
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.my_day_header_cell, null);

                holder.lbName = (TextView) v.findViewById(R.id.lbName);
                holder.lbCount = (TextView) v.findViewById(R.id.lbCount);
                holder.lbTotals = (TextView) v.findViewById(R.id.lbTotals);
                holder.imIcon = (ImageView) v.findViewById(R.id.imIcon);

                ZScreen.applyScreenSize(v);
                v.setTag(holder);
            } else {
                holder = (ViewHeaderHolder) v.getTag();
            }

            holder.lbName.setText(group.getGroupname());
            holder.lbCount.setText(DBAsync.numberFormat(group.count) + " " + context.getString(R.string.zapos_orders));
            holder.lbTotals.setText(DBAsync.numberFormat(group.totals));
            // Types 0 and 1 always show the arrow. Other types switch to the down icon while show
            // is set by the expand listener.
            if (group.getType() <= 1) {
                holder.imIcon.setImageResource(R.drawable.za_icon_arrow);
            } else {
                if (group.show) {
                    holder.imIcon.setImageResource(R.drawable.mk_down_r);
                } else {
                    holder.imIcon.setImageResource(R.drawable.za_icon_arrow);
                }
            }
            return v;
        }

        /**
         * Stable ids let the list keep expanded state and selection across notifyDataSetChanged
         * calls.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
