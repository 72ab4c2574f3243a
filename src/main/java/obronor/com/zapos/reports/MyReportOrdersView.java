/*
 * Builds a sales report screen that loads a ReportGroup for a time range and grouping, then shows
 * the result as an expandable list of groups and their orders, a percentage list and a matching
 * pie chart. A load runs through refresh or onReloadData, which copy the time range and optional
 * customer filter into root, call root.load, and hand the result to didDataChangded to fill the
 * adapters. Tapping a drill-down group opens a second instance of this class built from that
 * group. Tapping a day group loads its orders on demand. When a customer is set, a switch swaps
 * the grouped table for that customer's order list, fetched from the server by recents and shown
 * through MyAdapterByCustomers.
 */
package obronor.com.zapos.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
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
 * Report screen hosted by BaseMainView; it keeps its filter state in root and pTime and rebuilds
 * the list, percentage table and chart from each loaded ReportGroup.
 */
public class MyReportOrdersView extends BaseMainView {
    /**
     * Drill-down screen opened from open() for groups of type 1; created on first use and then
     * reused through setRoot.
     */
    MyReportOrdersView pMyReportOrdersView;
    /**
     * Adapter for the per-group percentage list; created the first time a result carries groupbys,
     * and its data also drives updatechart.
     */
    MyAdapterReportByGroupPer mMyAdapterReportByGroupPer;
    /**
     * Time-range picker popup, created lazily in chooseTime and kept for later taps.
     */
    MyChooseTimeView pMyChooseTimeView;
    /**
     * Current time range; its from and to values are copied into root before every load, so
     * changing it only takes effect on the next refresh.
     */
    TimeText pTime;
    /**
     * Query parameters and result holder for the report; stays null in the top-level constructor
     * until onReloadData creates it, and refresh does nothing while it is null.
     */
    ReportGroup root;
    MyAdapterReports mMyAdapterReports = null;
    /**
     * Holder for the inflated layout and its widgets; building it also assigns mView and attaches
     * it to the screen.
     */
    MyReportOrdersNib view;
    /**
     * Order detail popup shared by the grouped table and the recents list; created on the first
     * order tap.
     */
    MyOrderView mMyOrderView;
    /**
     * Optional customer filter; when set, its customerid is written into root before each load,
     * and its orders back the recents list.
     */
    CCustomers bycustomer;

    /**
     * Top-level constructor: starts with no root and a "today" range, so the first data arrives
     * only through onReloadData.
     */
    public MyReportOrdersView(Activity context, ViewGroup screen) {
        super(context);
        captionText = context.getString(R.string.zapos_sales_report).toUpperCase();
        isDialog = false;
        root = null;
        pTime = null;
        bycustomer = null;
        view = new MyReportOrdersNib(context, screen);
        Calendar c = Calendar.getInstance();// get the current date
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        // Builds today's range as two strings, for example 05/14/2024 00:00:00 to 05/14/2024
        // 23:59:59, using the MM/dd/yyyy pattern plus fixed start and end times.
        pTime = new TimeText(context.getString(R.string.zapos_today), df.format(c.getTime()) + " 00:00:00", df.format(c.getTime()) + " 23:59:59");
        view.lbCaptionText.setText(captionText);
        // The customer name label stays hidden until setBycustomer is called.
        view.lbByCustomerName.setVisibility(View.GONE);
        view.lbTotalsText.setText(context.getString(R.string.zapos_total));
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });
        // The back button is hidden on the top-level screen and only shown once a customer filter
        // is set.
        view.bBack.setVisibility(View.GONE);
        view.bTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTime();
            }
        });
        // When checked, the grouped table is hidden and the customer order list is shown and
        // refetched through recents; when unchecked, the grouped table returns without reloading.
        view.swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
        // Opens a dropdown under the tab view listing the four report kinds; the chosen item
        // resets every filter id and picks a grouping key for the next load.
        view.vTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts the tab's top-left corner to screen coordinates so the popup can be
                // placed right below it by adding the tab's measured height.
                Point pointInfo = convertToScreenPoint(new Point(0, 0), MyReportOrdersView.this.view.vTab);
                List<String> mDatas = new ArrayList<>();
                mDatas.add(context.getString(R.string.zapos_general_reports));
                mDatas.add(context.getString(R.string.zapos_cashier_reports));
                mDatas.add(context.getString(R.string.zapos_sales_report));
                mDatas.add(context.getString(R.string.zapos_payment_reports));

                // The popup is 200dp wide with 45dp rows; the menu labels are added in the order
                // general, cashier, sales, payment.
                new DialogChooseMenuPopup(context, mDatas, new Point(pointInfo.x, pointInfo.y + MyReportOrdersView.this.view.vTab.getMeasuredHeight()), (int) (context.getResources().getDimension(R.dimen.dp200)), (int) (context.getResources().getDimension(R.dimen.dp45)), 5, new MyEvents() {
                    @Override
                    public void OnTap(Object object, String name) {
                        ItemView itemView = (ItemView) object;
                        MyReportOrdersView.this.view.lbReportValue.setText(itemView.text);
                        MyReportOrdersView.this.view.lbTotalsText.setText(context.getString(R.string.zapos_total));
                        // Each case clears cashierid, workerid and paymentid to -1 so that a
                        // filter picked earlier from the percentage list does not carry over into
                        // the new grouping.
                        switch (itemView.id) {
                            case 0:
                                // An empty groupby asks for the general, ungrouped report.
                                root.groupby = "";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            case 1:
                                root.groupby = "THUNGAN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            case 2:
                                root.groupby = "NHANVIEN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            case 3:
                                root.groupby = "THANHTOAN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                        }
                        // Reloads with the new grouping; refresh reads root, so this relies on
                        // root having been created already.
                        refresh();
                    }
                }).show();
            }
        });
        // One adapter serves the expandable table for the life of this screen; later loads only
        // swap its group list.
        mMyAdapterReports = new MyAdapterReports(context);
        view.table.setAdapter(mMyAdapterReports);
        // The show flag guards open(), so an expand that happens after show is already true, such
        // as the forced expand in didDataChangded, does not trigger a second load or drill-down.
        view.table.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                ReportGroup day = (ReportGroup) mMyAdapterReports.getGroup(i);
                // Only the first expand of a group calls open(); collapsing resets the flag so the
                // next expand opens it again.
                if (day.show == false) {
                    day.show = true;
                    open(day);
                }
            }
        });
        // Clearing show here lets the next expand call open() again and switches the header icon
        // back to the arrow.
        view.table.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                ReportGroup day = (ReportGroup) mMyAdapterReports.getGroup(i);
                day.show = false;
            }
        });
        // Child rows that are COrders open the shared order detail popup; any other child type is
        // ignored.
        view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                Object object = mMyAdapterReports.getChild(i, i1);
                if (object instanceof COrders) {
                    final COrders order = (COrders) object;
                    // Fills the order's fields from its stored dictionary before the detail view
                    // reads them.
                    order.setDataFromDictionary();
                    if (mMyOrderView == null) {
                        mMyOrderView = new MyOrderView(context, ZScreen.getInstance().getPopup(), null);
                    }
                    mMyOrderView.setOrder(order);
                    mMyOrderView.setFocusExt(MyReportOrdersView.this, true);
                }
                // Returning false leaves the click unconsumed, so the list still runs its default
                // child-click handling.
                return false;
            }
        });

        // Slice values are shown as percentages of the chart total, so only the proportions
        // between totals matter.
        view.mChart.setUsePercentValues(true);
        view.mChart.getDescription().setEnabled(false);
        view.mChart.setExtraOffsets(5, 10, 5, 5);
        view.mChart.setDragDecelerationFrictionCoef(0.95f);
        // These offsets are set after the earlier call, so they are the ones that apply: 20 left
        // and right, 0 top and bottom.
        view.mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);
        view.mChart.setDrawHoleEnabled(true);
        view.mChart.setHoleColor(Color.WHITE);
        view.mChart.setTransparentCircleColor(Color.WHITE);
        view.mChart.setTransparentCircleAlpha(80);
        // Hole radius 45 and transparent ring radius 61 are percentages of the pie radius, leaving
        // a thin translucent ring around the centre.
        view.mChart.setHoleRadius(45f);
        view.mChart.setTransparentCircleRadius(61f);
        view.mChart.setDrawCenterText(true);
        view.mChart.setRotationAngle(0);
        view.mChart.setRotationEnabled(true);
        view.mChart.setHighlightPerTapEnabled(true);
        // Shows one random placeholder slice until real data replaces it through updatechart.
        setData(1, 100);
        view.mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        // The legend is configured but then disabled, so slice meaning comes only from the colors
        // in the percentage list.
        Legend l = view.mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setEnabled(false);
    }

    /**
     * Replaces the time range, updates root's bounds at once when root exists, and updates the
     * label; it does not reload.
     */
    public void setpTime(TimeText pTime) {
        this.pTime = pTime;
        if (root != null) {
            root.from = pTime.from;
            root.to = pTime.to;
        }
        view.lbTimeValue.setText(this.pTime.text);
    }

    /**
     * Drill-down constructor used by open(): copies the filter fields of the tapped group into a
     * fresh root and reuses the parent's time range.
     */
    public MyReportOrdersView(Activity context, ReportGroup rootnew, TimeText pTime, ViewGroup screen) {
        super(context);
        captionText = context.getString(R.string.zapos_sales_report).toUpperCase();
        isDialog = false;
        // Copying into a new ReportGroup keeps changes made here, such as tab or percentage-list
        // picks, from altering the parent's group object.
        root = new ReportGroup();
        root.from = rootnew.from;
        root.to = rootnew.to;
        root.groupby = rootnew.groupby;
        root.cashierid = rootnew.cashierid;
        root.workerid = rootnew.workerid;
        root.paymentid = rootnew.paymentid;
        root.customerid = rootnew.customerid;
        view = new MyReportOrdersNib(context, screen);
        this.pTime = pTime;
        // The time picker is hidden in drill-down screens, so the range stays the one passed in
        // from the parent.
        view.bTime.setVisibility(View.GONE);
        view.lbCaptionText.setText(rootnew.groupname);
        view.lbByCustomerName.setVisibility(View.GONE);
        view.lbTotalsText.setText(context.getString(R.string.zapos_total));
        view.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnFocusExt();
            }
        });
        view.bTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTime();
            }
        });
        view.swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
        view.vTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Point pointInfo = convertToScreenPoint(new Point(0, 0), MyReportOrdersView.this.view.vTab);
                List<String> mDatas = new ArrayList<>();
                mDatas.add(context.getString(R.string.zapos_general_reports));
                mDatas.add(context.getString(R.string.zapos_cashier_reports));
                mDatas.add(context.getString(R.string.zapos_sales_report));
                mDatas.add(context.getString(R.string.zapos_payment_reports));

                new DialogChooseMenuPopup(context, mDatas, new Point(pointInfo.x, pointInfo.y + MyReportOrdersView.this.view.vTab.getMeasuredHeight()), (int) (context.getResources().getDimension(R.dimen.dp200)), (int) (context.getResources().getDimension(R.dimen.dp45)), 5, new MyEvents() {
                    @Override
                    public void OnTap(Object object, String name) {
                        ItemView itemView = (ItemView) object;
                        MyReportOrdersView.this.view.lbReportValue.setText(itemView.text);
                        MyReportOrdersView.this.view.lbTotalsText.setText(context.getString(R.string.zapos_total));
                        switch (itemView.id) {
                            case 0:
                                root.groupby = "";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            case 1:
                                root.groupby = "THUNGAN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            case 2:
                                root.groupby = "NHANVIEN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                            case 3:
                                root.groupby = "THANHTOAN";
                                root.cashierid = -1;
                                root.workerid = -1;
                                root.paymentid = -1;
                                break;
                        }
                        refresh();
                    }
                }).show();
            }
        });
        mMyAdapterReports = new MyAdapterReports(context);
        view.table.setAdapter(mMyAdapterReports);
        view.table.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                ReportGroup day = (ReportGroup) mMyAdapterReports.getGroup(i);
                if (day.show == false) {
                    day.show = true;
                    open(day);
                }
            }
        });
        view.table.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                ReportGroup day = (ReportGroup) mMyAdapterReports.getGroup(i);
                day.show = false;
            }
        });
        view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                Object object = mMyAdapterReports.getChild(i, i1);
                if (object instanceof COrders) {
                    final COrders order = (COrders) object;
                    order.setDataFromDictionary();
                    if (mMyOrderView == null) {
                        mMyOrderView = new MyOrderView(context, ZScreen.getInstance().getPopup(), null);
                    }
                    mMyOrderView.setOrder(order);
                    mMyOrderView.setFocusExt(MyReportOrdersView.this, true);
                }
                return false;
            }
        });

        view.mChart.setUsePercentValues(true);
        view.mChart.getDescription().setEnabled(false);
        view.mChart.setExtraOffsets(5, 10, 5, 5);
        view.mChart.setDragDecelerationFrictionCoef(0.95f);
        view.mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);
        view.mChart.setDrawHoleEnabled(true);
        view.mChart.setHoleColor(Color.WHITE);
        view.mChart.setTransparentCircleColor(Color.WHITE);
        view.mChart.setTransparentCircleAlpha(80);
        view.mChart.setHoleRadius(45f);
        view.mChart.setTransparentCircleRadius(61f);
        view.mChart.setDrawCenterText(true);
        view.mChart.setRotationAngle(0);
        view.mChart.setRotationEnabled(true);
        view.mChart.setHighlightPerTapEnabled(true);
        setData(1, 100);
        view.mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = view.mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setEnabled(false);
    }

    /**
     * Re-targets a reused drill-down screen at another group: new caption, time range and a fresh
     * copy of the filter fields. It does not load; the data arrives when the screen is focused and
     * reloads.
     */
    public void setRoot(ReportGroup rootnew, TimeText pTime) {
        view.lbCaptionText.setText(rootnew.groupname);
        this.pTime = pTime;
        // A fresh ReportGroup drops any groups or totals left over from the previous group.
        root = new ReportGroup();
        root.from = rootnew.from;
        root.to = rootnew.to;
        root.groupby = rootnew.groupby;
        root.cashierid = rootnew.cashierid;
        root.workerid = rootnew.workerid;
        root.paymentid = rootnew.paymentid;
        root.customerid = rootnew.customerid;
    }

    /**
     * Shows the time-range picker; the picker and its callback are built once, and each tap only
     * refocuses it.
     */
    void chooseTime() {
        if (pMyChooseTimeView == null) {
            pMyChooseTimeView = new MyChooseTimeView(context, ZScreen.getInstance().getPopup(), new MyEvents() {
                @Override
                public void OnTap(Object object, String name) {
                    // Closes the picker before acting on the choice so that a follow-up dialog is
                    // not stacked over it.
                    pMyChooseTimeView.setUnFocusExt();
                    final TimeText timeText = (TimeText) object;
                    // Comparing references skips work when the same TimeText object is picked
                    // again.
                    if (timeText != pTime) {
                        view.lbTimeValue.setText(timeText.text);
                        // The "other" choice is recognised by its localized text; it opens a
                        // custom range dialog sized and placed over this screen instead of
                        // applying a range directly.
                        if (timeText.text.equals(context.getString(R.string.zapos_other))) {
                            // The dialog is placed at the screen position of mView and given its
                            // measured width and height.
                            Point pointInfo = convertToScreenPoint(new Point(0, 0), mView);
                            new DialogCustomDateTime(context, pointInfo, mView.getMeasuredWidth(), mView.getMeasuredHeight(), new MyEvents() {
                                @Override
                                public void OnTap(Object object, String name) {
                                    TimeText _time = (TimeText) object;
                                    if (_time != pTime) {
                                        view.lbTimeValue.setText(_time.text);
                                        pTime = _time;
                                        refresh();
                                    }
                                }
                            });
                        } else {
                            // Preset ranges are applied directly and trigger a reload.
                            pTime = timeText;
                            refresh();
                        }
                    }
                }
            });
        }
        // Shown on every call, whether the picker was just created or reused.
        pMyChooseTimeView.setFocusExt(MyReportOrdersView.this, false);
    }

    /**
     * Applies a customer filter: shows the back button, the recents switch area and the customer's
     * name. It does not reload; the next refresh or onReloadData applies the customerid.
     */
    public void setBycustomer(CCustomers bycustomer) {
        this.bycustomer = bycustomer;
        view.bBack.setVisibility(View.VISIBLE);
        view.vRecents.setVisibility(View.VISIBLE);
        view.lbByCustomerName.setVisibility(View.VISIBLE);
        view.lbByCustomerName.setText(context.getString(R.string.zapos_customer) + ": " + bycustomer.getFullname());
    }

    /**
     * Fills the chart with count random placeholder slices of about range size; it is used only as
     * the initial chart before real data arrives.
     */
    void setData(int count, float range) {
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        for (int i = 0; i < count; i++) {
            // Each value lies in [range/5, range*1.2); with count 1 and range 100 that is a single
            // slice between 20 and 120, drawn as 100% because values are shown as percentages.
            entries.add(new PieEntry((float) (Math.random() * range) + range / 5, ""));
        }
        PieDataSet dataSet = new PieDataSet(entries, "Election Results");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        // Colors are taken in order from several chart library templates and then holo blue, and
        // slices cycle through them.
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

        // The value line settings only apply to labels drawn outside slices; with INSIDE_SLICE
        // below they have no visible effect.
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        // Percent labels are drawn inside each slice in small black text.
        dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);
        PieData data = new PieData(dataSet);
        // PercentFormatter formats the already-computed percentage values.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(6f);
        data.setValueTextColor(Color.BLACK);
        view.mChart.setData(data);
        // Clears any highlighted slice so that a highlight is not left on the new data.
        view.mChart.highlightValues(null);
        view.mChart.getLegend().setEnabled(false);
        view.mChart.getDescription().setEnabled(false);
        view.mChart.invalidate();

    }

    /**
     * Reloads the report with the current range, customer and grouping; does nothing until root
     * exists.
     */
    @Override
    public void refresh() {
        super.refresh();
        // Stops when the reports feature is locked; showWarringLocked is expected to show its own
        // warning.
        if (showWarringLocked("REPORTS"))
            return;
        // A null root means onReloadData has not run yet, so there is nothing to reload.
        if (root != null) {
            waitstart();
            // The range is copied into root on every refresh, so changes to pTime made by
            // chooseTime take effect here.
            root.from = pTime.from;
            root.to = pTime.to;
            // The customer filter is only written when set; clearing bycustomer does not clear an
            // earlier customerid in root.
            if (bycustomer != null) {
                root.customerid = bycustomer.customerid;
            }
            // The load is asynchronous; the spinner started above is stopped in both the success
            // and failure callbacks.
            root.load(context, new MyEvents() {
                @Override
                public void OnDataChanged(Object object) {
                    super.OnDataChanged(object);
                    // A cast or rendering failure is logged and swallowed so that waitstop still
                    // runs and the spinner does not stay on screen.
                    try {
                        ReportGroup _root = (ReportGroup) object;
                        didDataChangded(_root);
                    } catch (Exception es) {
                        Log.d("ER", es.getMessage());
                    }
                    // Runs after rendering, even when rendering threw.
                    waitstop();
                }

                @Override
                public void OnFail(Object object) {
                    super.OnFail(object);
                    waitstop();
                }
            });
        }
    }

    /**
     * Initial and repeat load entry point: creates root on first call with the current range and
     * general grouping, then loads as refresh does.
     */
    @Override
    public void onReloadData() {
        if (showWarringLocked("REPORTS"))
            return;
        // Only the top-level constructor leaves root null; drill-down screens already carry their
        // own copied root.
        if (root == null) {
            root = new ReportGroup();
            root.from = pTime.from;
            root.to = pTime.to;
            // New roots start with the general, ungrouped report.
            root.groupby = "";
        }
        // As in refresh, the customer id is applied only when a customer filter is set.
        if (bycustomer != null) {
            root.customerid = bycustomer.customerid;
        }
        // Unlike refresh, the range is not recopied into an existing root here; it was set when
        // root was created or by setpTime and setRoot.
        waitstart();
        root.load(context, new MyEvents() {
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);
                try {
                    ReportGroup _root = (ReportGroup) object;
                    didDataChangded(_root);
                } catch (Exception es) {
                    Log.d("ER", es.getMessage());
                }
                waitstop();
            }

            @Override
            public void OnFail(Object object) {
                super.OnFail(object);
                waitstop();
            }
        });
        // Registers a callback with the customer store so that rows showing customer names are
        // redrawn when customer data changes.
        DataCustomers.getInstance().setEvent(context, new MyEvents() {
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);
                if (mMyAdapterReports != null)
                    mMyAdapterReports.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handles the first expand of a group: type 1 opens a drill-down screen for it, type 2 fetches
     * its orders if none are loaded, and other types do nothing.
     */
    void open(ReportGroup day) {
        // Type 1 groups are not expanded in place; their details are shown in a separate report
        // screen.
        if (day.getType() == 1) {
            // The drill-down screen is created once and then re-targeted with setRoot for each
            // later group.
            if (pMyReportOrdersView == null) {
                pMyReportOrdersView = new MyReportOrdersView(context, day, pTime, ZScreen.getInstance().getPopup());
            } else {
                pMyReportOrdersView.setRoot(day, pTime);
            }
            // Focusing the drill-down screen hands control to it, with this screen as the one to
            // return to.
            pMyReportOrdersView.setFocusExt(MyReportOrdersView.this, false);
        } else if (day.getType() == 2) {
            // Orders already loaded are kept, so re-expanding a day does not fetch again; the
            // adapter is refreshed when the load reports.
            if (day.orders == null || day.orders.size() == 0)
                day.loadDay(context, new MyEvents() {
                    @Override
                    public void OnDataChanged(Object object) {
                        super.OnDataChanged(object);
                        mMyAdapterReports.notifyDataSetChanged();
                    }
                });
        }
    }

    /**
     * Rebuilds the pie chart from the percentage list so each slice uses the same color as its
     * row.
     */
    void updatechart() {
        if (mMyAdapterReportByGroupPer != null) {
            ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
            ArrayList<Integer> colors = new ArrayList<Integer>();
            // Entries and colors are appended in list order, so slice i and color i both belong to
            // row i.
            for (ReportGroup item : mMyAdapterReportByGroupPer.datas) {
                entries.add(new PieEntry((float) item.totals, ""));
                colors.add(item.color);
            }
            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(3f);
            dataSet.setSelectionShift(5f);
            dataSet.setColors(colors);
            dataSet.setValueLinePart1OffsetPercentage(80.f);
            dataSet.setValueLinePart1Length(0.2f);
            dataSet.setValueLinePart2Length(0.4f);
            dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);
            PieData data = new PieData(dataSet);
            // With percent values enabled, a group totalling 250 out of 1000 shows as 25%.
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(6f);
            data.setValueTextColor(Color.BLACK);
            view.mChart.setData(data);
            view.mChart.highlightValues(null);
            view.mChart.getLegend().setEnabled(false);
            view.mChart.getDescription().setEnabled(false);
            view.mChart.invalidate();
            // Animation replays on every update, taking 1400 ms along the vertical axis.
            view.mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        }
    }

    /**
     * Renders one load result: fills the expandable table, the grand total and, when present, the
     * per-group percentages and chart.
     */
    void didDataChangded(ReportGroup _root) {
        // A result with subgroups lists them as the top level; the user expands each one to drill
        // down or see orders.
        if (_root.groups != null && _root.groups.size() > 0) {
            mMyAdapterReports.setData(_root.groups);
        } else {
            // A result without subgroups is shown as a single group holding root's own orders.
            List<ReportGroup> _datas = new ArrayList<>();
            // Setting show first means the forced expand below does not call open() through the
            // expand listener, so no second load or drill-down happens.
            _root.show = true;
            _datas.add(_root);
            mMyAdapterReports.setData(_datas);
            // Expands that single group with animation so its orders are visible without a tap.
            view.table.expandGroup(0, true);
        }
        // The grand total comes from the loaded result, formatted by DBAsync.numberFormat.
        view.lbTotalValue.setText(DBAsync.numberFormat(_root.totals));
        // groupbys carries the breakdown shown in the percentage list and chart; when it is null,
        // the list and chart keep their previous content.
        if (_root != null && _root.groupbys != null) {
            for (ReportGroup item : _root.groupbys) {
                // Share of the grand total in percent: totals 250 of 1000 gives 25. A zero grand
                // total gives 0 for every item instead of dividing by zero.
                if (_root.totals != 0) {
                    item.per = (item.totals * 100) / _root.totals;
                } else {
                    item.per = 0;
                }
            }
            // The percentage adapter and its click listener are attached once; later loads only
            // replace the data.
            if (mMyAdapterReportByGroupPer == null) {
                mMyAdapterReportByGroupPer = new MyAdapterReportByGroupPer(context);
                view.tablePer.setAdapter(mMyAdapterReportByGroupPer);
                // Picking a row narrows the report to that row's cashier, worker and payment ids
                // and reloads it under the same grouping.
                view.tablePer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        ReportGroup _day = mMyAdapterReportByGroupPer.datas.get(i);
                        // Rows with topid -99 are not selectable as filters.
                        if (_day.topid == -99) return;
                        // All three ids are copied together, so each pick replaces any filter from
                        // a previous pick.
                        root.cashierid = _day.cashierid;
                        root.workerid = _day.workerid;
                        root.paymentid = _day.paymentid;
                        MyReportOrdersView.this.view.lbTotalsText.setText(_day.groupname);
                        // The label shows which row the total now belongs to; the next load
                        // recomputes the total under that filter.
                        refresh();
                    }
                });
            }
            // Passing the list itself, not a copy, means the per values set above are what the
            // rows display.
            mMyAdapterReportByGroupPer.setData(_root.groupbys);
            updatechart();
        }
    }

    /**
     * Adapter for the percentage list: one row per grouped item with name, total, percentage and
     * its color swatch.
     */
    class MyAdapterReportByGroupPer extends BaseAdapter {
        List<ReportGroup> datas = new ArrayList<>();
        private Context context;

        public MyAdapterReportByGroupPer(Context _c) {
            context = _c;
        }

        /**
         * Keeps the given list reference and redraws; updatechart reads the same list afterwards.
         */
        public void setData(List<ReportGroup> _datas) {
            this.datas = _datas;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Standard row recycling: a new row is inflated and its holder tagged only when no view is
         * passed in.
         */
        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            final int position = index;
            class ViewHolder {
                TextView lbName;
                TextView lbValue;
                TextView lbPer;
                RelativeLayout vPer;
            }
            View rowView = view;
            ViewHolder holder;
            ReportGroup item = (ReportGroup) this.getItem(position);
            // The holder is tagged on the row so a recycled row skips the findViewById lookups.
            if (rowView == null) {
                holder = new ViewHolder();
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = infalInflater.inflate(R.layout.my_reportgroup_per_cell, null);
                holder.lbName = (TextView) rowView.findViewById(R.id.lbName);
                holder.lbValue = (TextView) rowView.findViewById(R.id.lbValue);
                holder.lbPer = (TextView) rowView.findViewById(R.id.lbPer);
                rowView.setTag(holder);
                holder.vPer = (RelativeLayout) rowView.findViewById(R.id.vPer);
                ZScreen.applyScreenSize(rowView);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            holder.lbName.setText(item.groupname);
            holder.lbValue.setText(DBAsync.numberFormat(item.totals));
            // per is already a percentage, so 25 is shown as the formatted number 25.
            holder.lbPer.setText(DBAsync.numberFormat(item.per));
            holder.vPer.setBackgroundColor(item.color);
            // Each component is drawn from 1 to 255, so the percentage text gets a new random
            // color every time the row is bound.
            int red = (int) (Math.random() * 255) + 1;
            int green = (int) (Math.random() * 255) + 1;
            int blue = (int) (Math.random() * 255) + 1;
            holder.lbPer.setTextColor(Color.rgb(red, green, blue));
            return rowView;
        }
    }

    /**
     * Attaches the recents list adapter and its click handler once, then reloads it from the
     * current customer's orders.
     */
    void bind() {
        // Created on first use so that the listener is not attached twice.
        if (mMyAdapter == null) {
            mMyAdapter = new MyAdapterByCustomers(context);
            view.tableRecents.setAdapter(mMyAdapter);
            view.tableRecents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final COrders order = (COrders) mMyAdapter.getItem(i);
                    order.setDataFromDictionary();
                    if (mMyOrderView == null) {
                        mMyOrderView = new MyOrderView(context, ZScreen.getInstance().getPopup(), null);
                    }
                    mMyOrderView.setOrder(order);
                    mMyOrderView.setFocusExt(MyReportOrdersView.this, true);
                }
            });
        }
        // Called after each recents fetch, so the list reflects the latest orders merged into
        // bycustomer.
        mMyAdapter.setCustomer(bycustomer);
    }

    /**
     * Adapter for the customer order list; null until bind first runs.
     */
    MyAdapterByCustomers mMyAdapter;

    /**
     * Flat list adapter over one customer's orders, with the same row layout and status coloring
     * as the grouped table's order rows.
     */
    class MyAdapterByCustomers extends BaseAdapter {
        List<COrders> listfilter = null;
        private Context context;

        public MyAdapterByCustomers(Context c) {
            this.context = c;
            listfilter = new ArrayList<>();
        }

        /**
         * A null customer keeps the current list; a customer with null orders falls back to an
         * empty list so getCount never sees null.
         */
        public void setCustomer(CCustomers _customer) {
            // Shares the customer's own orders list instead of copying it.
            if (_customer != null) {
                listfilter = _customer.orders;
            }
            if (listfilter == null) {
                listfilter = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listfilter.size();
        }

        @Override
        public Object getItem(int i) {
            return listfilter.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Binds one order row; status decides the icon and colors, and closed orders also show the
         * payment type.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            final ViewOrderHolder holder;
            final COrders item = (COrders) getItem(i);
            // A null entry in the list returns the recycled view unchanged.
            if (item ==null){
                return view;
            }
            if (rowView == null) {
                holder = new ViewOrderHolder();
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = infalInflater.inflate(R.layout.zapos_order_item_cell, null);
                holder.lbOrderName = (TextView) rowView.findViewById(R.id.lbOrderName);
                holder.lbGuestName = (TextView) rowView.findViewById(R.id.lbGuestName);
                holder.lbTimeFrom = (TextView) rowView.findViewById(R.id.lbTimeFrom);
                holder.lbTimeTo = (TextView) rowView.findViewById(R.id.lbTimeTo);
                holder.lbTotals = (TextView) rowView.findViewById(R.id.lbTotals);
                holder.lbOrderStatus = (TextView) rowView.findViewById(R.id.lbOrderStatus);
                holder.imIcon = (ImageView) rowView.findViewById(R.id.imIcon);
                rowView.setTag(holder);
                ZScreen.applyScreenSize(rowView);
            } else {
                holder = (ViewOrderHolder) rowView.getTag();
            }
            // The table name is appended in brackets only when it is non-empty, for example "Order
            // 12 (T5)".
            if (item.getTablename() != null && !item.getTablename().equals("")) {
                holder.lbOrderName.setText(item.ordername + " (" + item.getTablename() + ")");
            } else {
                holder.lbOrderName.setText(item.ordername);
            }
            // A negative customerid shows the zapos_flt label; a non-negative id not found in the
            // customer store shows the zapos_delete label.
            if (item.customerid >= 0) {
                CCustomers p = DataCustomers.getInstance().getCustomer(item.customerid);
                if (p != null)
                    holder.lbGuestName.setText(p.getFullname());
                else
                    holder.lbGuestName.setText(context.getString(R.string.zapos_delete));
            } else {
                holder.lbGuestName.setText(context.getString(R.string.zapos_flt));
            }
            // Only the close date is shown in this list, so the start time view is hidden.
            holder.lbTimeFrom.setVisibility(View.GONE);
            holder.lbTimeTo.setText(item.getDate(item.timeclose));
            holder.lbTotals.setText(DBAsync.numberFormat(item.totalpay));
            // For closed ("OF") orders the status text comes from the payment id; the coloring
            // chain below leaves that text in place.
            if (item.orderstatus.equals("OF")) {
                switch (item.paymentid) {//0:tien mat, 1:chuyen khoan, 2:cong no, 22: thu cong no
                    case 0:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_cash_money));
                        break;
                    case 1:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_transfer));
                        break;
                    case 2:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_debt));
                        break;
                    case 22:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_detbt_collected));
                        break;
                    default:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_other));
                        break;
                }
            }

            // Sets icon and colors per status: "ON" green totals, "OF" black, "DE" red with the
            // cancel label, and any other status gray. Every view is recolored on each bind
            // because rows are recycled.
            if (item.orderstatus.equals("ON")) {
                holder.lbOrderStatus.setText(context.getString(R.string.zapos_opening));
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_ok);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
            } else if (item.orderstatus.equals("OF")) {
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.black));
            } else if (item.orderstatus.equals("DE")) {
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
            return rowView;
        }

        class ViewOrderHolder {
            TextView lbOrderName;
            TextView lbGuestName;
            TextView lbTimeFrom;
            TextView lbTimeTo;
            TextView lbTotals;
            TextView lbOrderStatus;
            ImageView imIcon;
        }
    }

    /**
     * Fetches the current customer's record from the server and merges it into bycustomer, then
     * rebinds the recents list. It reads bycustomer.customerid, so it needs a customer filter set.
     */
    void recents() {
        // The request goes to the logged-in server, with the session keycode in the query string
        // and the table key and customer id as POST parameters.
        String url = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
        DoServerUrl doServerUrl = new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onFinish(String data) {
                try {
                    // Empty or null responses are ignored and the list keeps its last content.
                    if (data != null && data != "" && data != null) {
                        CCustomers user = IClass.gson().fromJson(data, CCustomers.class);
                        // replaceBy updates the existing bycustomer object, so other views holding
                        // it see the new orders; parse errors are swallowed and leave the list as
                        // it was.
                        bycustomer.replaceBy(user);
                        bind();
                    }
                } catch (Exception ex) {
                }
            }

            // Server errors are shown to the user as a toast.
            @Override
            public void onError(String error) {
                Until.showToast(context, error);
            }

            @Override
            public void onStart(String messages) {
            }
        });
        // The two POST parameters name the customer table and the customer whose data is
        // requested.
        doServerUrl.addParaPost("key", "tblCustomer_M");
        doServerUrl.addParaPost("customerid", "" + bycustomer.customerid);
        MyLogin.getInstance().doPost(doServerUrl);
    }

    /**
     * Inflates the report layout, looks up its widgets once and attaches the root view to the
     * given screen.
     */
    class MyReportOrdersNib {
        PieChart mChart;
        ListView tablePer;
        public TextView lbCaptionText, lbByCustomerName, lbTimeValue, lbTotalsText, lbTotalValue, lbReportValue;
        public ViewGroup bBack, bTime, vTab, vRecents;
        public Switch swSwitch;
        ListView tableRecents;
        ExpandableListView table;

        /**
         * The screen parameter receives the inflated view; the first constructor passes the
         * caller's screen and the drill-down uses the shared popup container.
         */
        public MyReportOrdersNib(Activity context, ViewGroup screen) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated root is stored in the outer mView, which chooseTime uses to place the
            // custom date dialog.
            mView = (ViewGroup) layoutInflater.inflate(R.layout.zapos_report_orders_nib, null);
            lbCaptionText = (TextView) mView.findViewById(R.id.lbCaptionText);
            lbByCustomerName = (TextView) mView.findViewById(R.id.lbByCustomerName);
            lbTimeValue = (TextView) mView.findViewById(R.id.lbTimeValue);
            lbTotalsText = (TextView) mView.findViewById(R.id.lbTotalsText);
            lbTotalValue = (TextView) mView.findViewById(R.id.lbTotalValue);
            lbReportValue = (TextView) mView.findViewById(R.id.lbReportValue);

            bTime = (ViewGroup) mView.findViewById(R.id.bTime);
            bBack = (ViewGroup) mView.findViewById(R.id.bBack);
            vTab = (ViewGroup) mView.findViewById(R.id.vTab);
            vRecents = (ViewGroup) mView.findViewById(R.id.vRecents);
            swSwitch = (Switch) mView.findViewById(R.id.swSwitch);
            mChart = (PieChart) mView.findViewById(R.id.chart1);
            tablePer = (ListView) mView.findViewById(R.id.tablePer);
            table = (ExpandableListView) mView.findViewById(R.id.table);
            tableRecents = (ListView) mView.findViewById(R.id.tableRecents);

            // The recents switch area and list start hidden; setBycustomer reveals the switch and
            // the switch reveals the list.
            vRecents.setVisibility(View.GONE);
            tableRecents.setVisibility(View.GONE);
            // -1 for both dimensions is MATCH_PARENT, so the report fills its container.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(-1, -1);
            mView.setLayoutParams(param);

            mView.setClickable(true);
            // Clickable is set before attaching so that taps on empty areas do not pass through to
            // views underneath.
            screen.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }

    /**
     * Expandable adapter for the main table: groups are ReportGroups and children are each group's
     * loaded COrders.
     */
    class MyAdapterReports extends BaseExpandableListAdapter {

        private Context context;
        private List<ReportGroup> groups;

        public MyAdapterReports(Context context) {
            super();
            this.context = context;
            groups = new ArrayList<ReportGroup>();
        }

        /**
         * Keeps the given list reference and redraws; didDataChangded may pass root's own groups
         * or a one-item wrapper list.
         */
        public void setData(List<ReportGroup> groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }

        /**
         * Returns null when the group's orders have not been loaded yet.
         */
        @Override
        public Object getChild(int arg0, int arg1) {
            final ReportGroup day = groups.get(arg0);
            // orders stays null until a load fills it; getChildrenCount reports 0 in that case.
            if (day.orders == null) return null;
            return day.orders.get(arg1);
        }

        /**
         * The order id is the child's id, with -1 when no order is there; hasStableIds relies on
         * these ids.
         */
        @Override
        public long getChildId(int arg0, int arg1) {
            final COrders order = (COrders) getChild(arg0, arg1);
            if (order != null)
                return order.orderid;
            return -1;
        }

        /**
         * Binds one order row and may fetch more orders for its group; the customer name arrives
         * asynchronously.
         */
        @Override
        public View getChildView(int arg0, int position, boolean arg2, View view,
                                 ViewGroup arg4) {
            View rowView = view;
            final ViewOrderHolder holder;
            final COrders item = (COrders) getChild(arg0, position);
            if (item == null) return view;
            if (rowView == null) {
                holder = new ViewOrderHolder();
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = infalInflater.inflate(R.layout.zapos_order_item_cell, null);
                holder.lbOrderName = (TextView) rowView.findViewById(R.id.lbOrderName);
                holder.lbGuestName = (TextView) rowView.findViewById(R.id.lbGuestName);
                holder.lbTimeFrom = (TextView) rowView.findViewById(R.id.lbTimeFrom);
                holder.lbTimeTo = (TextView) rowView.findViewById(R.id.lbTimeTo);
                holder.lbOrderStatus = (TextView) rowView.findViewById(R.id.lbOrderStatus);
                holder.lbTotals = (TextView) rowView.findViewById(R.id.lbTotals);
                holder.imIcon = (ImageView) rowView.findViewById(R.id.imIcon);
                ZScreen.applyScreenSize(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ViewOrderHolder) rowView.getTag();
            }
            if (item.getTablename() != null && !item.getTablename().equals("")) {
                holder.lbOrderName.setText(item.ordername + " (" + item.getTablename() + ")");
            } else {
                holder.lbOrderName.setText(item.ordername);
            }
            // Tagging the label with this order lets the async callback check the row still shows
            // the same order after recycling.
            holder.lbGuestName.setTag(item);
            if (item.customerid >= 0) {
                holder.lbGuestName.setText("");
                // The name is cleared first so that a recycled row never briefly shows the
                // previous order's customer.
                DataCustomers.getInstance().find(context, item.customerid, new MyEvents() {
                    @Override
                    public void OnSelectChanged(Object object) {
                        super.OnSelectChanged(object);
                        // Writes the name only if the label's tag is still this order; otherwise
                        // the row has been rebound and the result is dropped.
                        if (object instanceof CCustomers && holder.lbGuestName.getTag() == item) {
                            CCustomers users = (CCustomers) object;
                            holder.lbGuestName.setText(users.getFullname());
                        }
                    }
                });
            } else {
                holder.lbGuestName.setText(context.getString(R.string.zapos_flt));
            }
            // Same-day orders show the date in the first field and the close time in the second;
            // orders spanning days show open and close times only.
            if (item.getDate(item.timeopen).equals(item.getDate(item.timeclose))) {
                holder.lbTimeFrom.setText(item.getDate(item.timeopen));
                holder.lbTimeTo.setText(item.getTime(item.timeclose));
            } else {
                holder.lbTimeFrom.setText(item.getTime(item.timeopen));
                holder.lbTimeTo.setText(item.getTime(item.timeclose));
            }
            holder.lbTotals.setText(DBAsync.numberFormat(item.totalpay));
            // For closed ("OF") orders the status text is chosen by payment id; the coloring chain
            // below keeps it.
            if (item.orderstatus.equals("OF")) {
                switch (item.paymentid) {//0:tien mat, 1:chuyen khoan, 2:cong no, 22: thu cong no
                    case 0:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_cash_money));
                        break;
                    case 1:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_transfer));
                        break;
                    case 2:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_debt));
                        break;
                    case 22:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_detbt_collected));
                        break;
                    default:
                        holder.lbOrderStatus.setText(context.getString(R.string.zapos_other));
                        break;
                }
            }

            // Every color is set on each bind because rows are recycled across statuses.
            if (item.orderstatus.equals("ON")) {
                holder.lbOrderStatus.setText(context.getString(R.string.zapos_opening));
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_ok);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C1));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.ZA_COLOR_GREEN));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.ZA_TEXT_COLOR_C2));
            } else if (item.orderstatus.equals("OF")) {
                holder.imIcon.setImageResource(R.drawable.za_icon_bill_on);
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbOrderName.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbGuestName.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTimeFrom.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTimeTo.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbTotals.setTextColor(context.getResources().getColor(R.color.black));
                holder.lbOrderStatus.setTextColor(context.getResources().getColor(R.color.black));
            } else if (item.orderstatus.equals("DE")) {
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
            // Binding the last loaded row of a type 2 group with a positive topid calls loadDay
            // for the group again and redraws when it reports.
            ReportGroup _group = (ReportGroup) getGroup(arg0);
            // The check uses the current orders size, so it triggers when the last child position
            // is drawn; it assumes orders is non-null, which holds because a child row exists.
            if (_group.type == 2 && _group.topid > 0 && _group.orders.size() - 1 == position) {
                _group.loadDay(context, new MyEvents() {
                    @Override
                    public void OnDataChanged(Object object) {
                        super.OnDataChanged(object);
                        notifyDataSetChanged();
                    }
                });
            }
            return rowView;
        }

        /**
         * Zero children while orders is null, so unloaded groups expand to nothing until open()
         * loads them.
         */
        @Override
        public int getChildrenCount(int arg0) {
            ReportGroup get = groups.get(arg0);
            if (get.orders == null) return 0;
            return groups.get(arg0).orders.size();
        }

        @Override
        public Object getGroup(int arg0) {
            return groups.get(arg0);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int arg0) {
            return arg0;
        }

        /**
         * Group header with name, order count and total; the icon shows whether the group is
         * expanded in place.
         */
        @Override
        public View getGroupView(int arg0, boolean arg1, View view,
                                 ViewGroup arg3) {
            ViewHeaderHolder holder;
            final ReportGroup item = (ReportGroup) getGroup(arg0);
            if (view == null) {
                holder = new ViewHeaderHolder();
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.my_day_header_cell, null);
                holder.lbName = (TextView) view.findViewById(R.id.lbName);
                holder.lbCount = (TextView) view.findViewById(R.id.lbCount);
                holder.lbTotals = (TextView) view.findViewById(R.id.lbTotals);
                holder.imIcon = (ImageView) view.findViewById(R.id.imIcon);
                ZScreen.applyScreenSize(view);
                view.setTag(holder);
            } else {
                holder = (ViewHeaderHolder) view.getTag();
            }
            holder.lbName.setText(item.groupname);
            holder.lbCount.setText(DBAsync.numberFormat(item.count) + " " + context.getString(R.string.zapos_orders));
            holder.lbTotals.setText(DBAsync.numberFormat(item.totals));
            // Types 0 and 1 always show the arrow because they are not expanded in place; type 2
            // and above show the down icon while the show flag is set.
            if (item.getType() <= 1) {
                holder.imIcon.setImageResource(R.drawable.za_icon_arrow);
            } else {
                if (item.show) {
                    holder.imIcon.setImageResource(R.drawable.mk_down_r);
                } else {
                    holder.imIcon.setImageResource(R.drawable.za_icon_arrow);
                }
            }
            return view;
        }

        /**
         * True because child ids come from order ids and group ids from positions.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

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
    }
}
