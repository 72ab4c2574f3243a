/*
 * Shows a sales statistics report for a chosen time range, optionally narrowed to one category, as
 * a per-group percentage list, a pie chart and an expandable list of groups with their sold menu
 * items. Picking a range or a refresh leads through onReloadData to load(), which posts the range
 * to the server and stores the returned rows in datas. bind() then matches those rows to the
 * cached menu items of MyMenus, adds them up per group and feeds both adapters. updatechart()
 * draws the pie from the list adapter's groups. A category pick from the tab reruns only bind() on
 * the rows already held, with no new request.
 */
package obronor.com.zapos.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CCategories;
import obronor.com.DBAsync.Class.CMenuGroups;
import obronor.com.DBAsync.Class.CMenuItems;
import obronor.com.DBAsync.DataMaterials;
import obronor.com.DBAsync.DataUnits;
import obronor.com.DBAsync.MyMenus;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.TimeText;
import obronor.com.view.systems.Tools.MyChooseTimeView;
import obronor.com.zapos.products.Dialogs.DialogCatGroupContext;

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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen controller built on BaseMainView: it owns the inflated layout holder, the two adapters,
 * the last downloaded rows (datas), the chosen category (cat) and the chosen time range (pTime),
 * which load() sends to the server.
 */
public class MyReportStatisticView extends BaseMainView{
    MyReportOrdersNib view;
    MyAdapterStatisticPer mMyAdapterStatisticPer = null;
    MyAdapterReportMenus mMyAdapterReportMenus = null;
    /**
     * Raw report rows from the last successful load(); stays null until one arrives, and bind()
     * then resets item reports and returns early.
     */
    List<ReportMenu> datas=null;
    /**
     * Category picked from the tab; null, or an id of -1, means all groups are shown.
     */
    CCategories cat=null;
    /**
     * Current range; its from and to strings go to the server as the POST fields "from" and "to".
     */
    TimeText pTime=null;
    /**
     * Created lazily by chooseTime() on first use and reused on later opens.
     */
    MyChooseTimeView pMyChooseTimeView;
    public MyReportStatisticView(final Activity context, ViewGroup screen) {
        super(context);
        captionText=context.getString(R.string.zapos_statistic).toUpperCase();
        isDialog=false;
        view=new MyReportOrdersNib(context,screen);
        // The default range is the whole of today: the date is formatted as MM/dd/yyyy and given
        // the times 00:00:00 and 23:59:59, so one request covers the full calendar day.
        Calendar today= Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        pTime=new TimeText(context.getString(R.string.zapos_today),sdf.format(today.getTime())+" 00:00:00",sdf.format(today.getTime())+" 23:59:59");
        view.lbCaptionText.setText(captionText);
        view.lbTotalsText.setText(context.getString(R.string.zapos_total));
        view.bTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();
            }
        });
        view.vTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Places the category dialog directly under the tab: same x, y moved down by the
                // tab's measured height, with the tab's width and a row height of dp45.
                Point p=convertToScreenPoint(new Point(0,0),view.vTab);
                DialogCatGroupContext dd=new DialogCatGroupContext(context,new Point(p.x,p.y+view.vTab.getMeasuredHeight()), view.vTab.getMeasuredWidth(), (int) context.getResources().getDimension(R.dimen.dp45), new MyEvents()
                {
                    @Override
                    public void OnTap(Object object, String action)
                    {
                        // Only bind() runs after a category pick, so the chart and lists are
                        // rebuilt from the rows already in datas without another server call.
                        cat=((CCategories)object);
                        view.lbReportValue.setText(cat.getCategoriesname());
                        bind();
                    }
                });
                dd.show();
            }
        });
        // The expandable adapter is made here, but the percentage adapter waits for
        // onReloadData(), which bind() relies on having run first.
        mMyAdapterReportMenus=new MyAdapterReportMenus(context);
        view.table.setAdapter(mMyAdapterReportMenus);
        view.table.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });
        view.table.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        view.table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean  onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {
                return false;
            }
        });
        // With percent values on, each slice shows its share of the sum of all entries, not its
        // raw value; the PercentFormatter set later adds the percent sign.
        view.mChart.setUsePercentValues(true);
        view.mChart.getDescription().setEnabled(false);
        view.mChart.setExtraOffsets(5, 10, 5, 5);
        view.mChart.setDragDecelerationFrictionCoef(0.95f);

        // This later setExtraOffsets call replaces the one above, so the chart ends with 20 left
        // and right and no top or bottom offset.
        view.mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);

        view.mChart.setDrawHoleEnabled(true);
        view.mChart.setHoleColor(Color.WHITE);

        view.mChart.setTransparentCircleColor(Color.WHITE);
        view.mChart.setTransparentCircleAlpha(80);

        view.mChart.setHoleRadius(45f);
        view.mChart.setTransparentCircleRadius(61f);

        view.mChart.setDrawCenterText(true);

        view.mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        view.mChart.setRotationEnabled(true);
        view.mChart.setHighlightPerTapEnabled(true);

        // Draws one slice of random size so the chart has data before any report arrives;
        // updatechart() replaces it once bind() runs.
        setData(1, 100);
        view.mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = view.mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        // The legend is turned off here after being configured, and setData and updatechart turn
        // it off again on every redraw.
        l.setEnabled(false);
    }

    /**
     * Sets the range and its label without reloading; the caller must call refresh() for the new
     * range to be fetched.
     */
    public void setpTime(TimeText p)
    {
        pTime=p;
        view.lbTimeValue.setText(pTime.text);
    }
    /**
     * Opens the time picker over this screen's parent view. A range other than the current one
     * (compared by reference) updates the label and reloads, unless its text equals the "other"
     * string, in which case a custom date-time dialog covering mView asks for the range first.
     */
    void chooseTime(){

        if(pMyChooseTimeView==null){
            pMyChooseTimeView=new MyChooseTimeView(context, (ViewGroup) mView.getParent(), new MyEvents() {
                @Override
                public void OnTap(Object object,String keycode)
                {
                    // The picker is unfocused before anything else, so it closes whichever branch
                    // follows.
                    pMyChooseTimeView.setUnFocusExt();
                    TimeText g=(TimeText) object;

                    if(g!=pTime)
                    {
                        view.lbTimeValue.setText(g.text);

                        // The "other" choice is matched on its display text, so it depends on that
                        // localized string matching the one the picker uses.
                        if(g.text.equals(context.getString(R.string.zapos_other)))
                        {
                            final Point p=convertToScreenPoint(new Point(0,0),mView);
                            DialogCustomDateTime d=new DialogCustomDateTime(context, p, mView.getMeasuredWidth(), mView.getMeasuredHeight(), new MyEvents() {
                                @Override
                                public void OnTap(Object object,String keycode)
                                {
                                    // The custom range from the dialog replaces pTime and starts a
                                    // reload only when it is a different object from the current
                                    // range.
                                    TimeText g=(TimeText) object;
                                    if(g!=pTime)
                                    {
                                        view.lbTimeValue.setText(g.text);
                                        pTime=g;
                                        refresh();
                                    }
                                }
                            });

                        }else{
                            // A preset range is applied right away; refresh() runs the lock check
                            // and then reloads.
                            pTime=g;
                            refresh();
                        }
                    }
                }
            });
        }
        pMyChooseTimeView.setFocusExt(this,false);
    }



    /**
     * Builds a pie of count slices with random sizes. Each value is Math.random()*range + range/5,
     * so with count 1 and range 100 the single slice is between 20 and 120 and, shown as a
     * percent, always reads 100%.
     */
    void setData(int count, float range) {

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        for (int i = 0; i < count ; i++) {
            entries.add(new PieEntry((float) (Math.random() * range) + range / 5,""));
        }

        PieDataSet dataSet = new PieDataSet(entries, "Election Results");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<Integer>();

        // The color list joins several library palettes end to end plus holo blue; the chart
        // cycles through them when there are more slices than colors.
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
        // Percent labels sit inside the slices, so the value-line lengths set above only matter if
        // the position is switched to outside.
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
    }
    @Override
    public void refresh() {
        super.refresh();
        // When the REPORTS feature is locked a warning is shown and no data is loaded.
        if(showWarringLocked("REPORTS"))
        {
            return;
        }

        onReloadData();
    }
    @Override
    public void onReloadData() {

        // Checked again here because onReloadData can be called directly, not only through
        // refresh().
        if(showWarringLocked("REPORTS"))
        {
            return;
        }

        // The percentage adapter and its click listener are created once; later reloads reuse
        // them, and bind() feeds this adapter.
        if(mMyAdapterStatisticPer==null)
        {
            mMyAdapterStatisticPer=new MyAdapterStatisticPer(context);
            view.tablePer.setAdapter(mMyAdapterStatisticPer);
            view.tablePer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                }
            });
        }

        // Registers with the materials cache; its handler only passes the change on to the base
        // MyEvents and does not rebind.
        DataMaterials.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);

            }
        });

        // A menu data change rebinds the already loaded rows, so new menu items or groups take
        // part in matching without a new request.
        MyMenus.getInstance().setEvent(context, new MyEvents(this) {
            @Override
            public void OnDataChanged(Object object) {
                super.OnDataChanged(object);
                bind();
            }
        });
        load();

    }
    /**
     * Posts the range to the server and, on success, stores the rows and rebinds. waitstop() runs
     * on both finish and error, so the wait indicator ends either way.
     */
    public void load()
    {
        waitstart();
        // The action and keycode go in the query string; the report key and the range go as POST
        // fields below.
        String url=MyLogin.getInstance().getServer()+"?action=RES_DOWNLOAD&keycode="+MyLogin.getInstance().keycode;
        DoServerUrl server=new DoServerUrl(context, url, new EventDownload() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onFinish(String json) {
                try {
                    // An empty reply is skipped. Any parse or bind exception is caught and
                    // dropped, so a bad reply leaves the previous datas and screen as they were.
                    if(json!=null&&json!=""&&json!=null){
                        Gson gson = IClass.gson();
                        Data data=gson.fromJson(json, Data.class);
                        // A reply without a list keeps the earlier rows, so an empty range does
                        // not clear the screen unless the server sends an empty list.
                        if(data.list!=null){
                            datas=data.list;
                            bind();
                        }
                    }
                } catch (Exception e) {

                }
                waitstop();
            }

            @Override
            public void onError(String catcherror) {
                waitstop();
            }
        });
        server.addParaPost("key", "report_statistic");
        server.addParaPost("from", pTime.from);
        server.addParaPost("to",pTime.to);
        MyLogin.getInstance().doPost(server);
    }
    /**
     * Gson target for the reply; status stays -1 and list stays null when the JSON lacks those
     * keys.
     */
    class Data
    {
        @SerializedName("status") public int status=-1;
        @SerializedName("list") public List<ReportMenu> list =null;
    }
    /**
     * Aggregates rows into groups. Each row's value is price*quantity + sumsale; for example price
     * 10, quantity 3 and sumsale 2 give 32. Rows for a known menu item attach to it, and rows for
     * an unknown menuid go into one extra red "other" group. The group totals, costs, counts and
     * percentages are then pushed to both adapters and the chart.
     */
    void bind()
    {
        // Without cached menus nothing can be matched, so the screen is left as it was.
        if(MyMenus.getInstance().menus==null)return;
        // Clears reports from the previous bind so rows from an older range or category do not add
        // up twice.
        for (CMenuItems item : MyMenus.getInstance().menus) {
            item.report=null;
        }
        if(datas==null)return;
        CMenuGroups mi=null;
        double total=0;
        for (ReportMenu s:datas)
        {
            CMenuItems m=MyMenus.getInstance().getMenu(s.menuid);
            if(m!=null)
            {
                // The first row for a menu item becomes its report; later rows for the same item
                // go into subReports, unless the list already holds an equal row.
                if(m.report!=null)
                {
                    if(m.report.subReports==null)
                    {
                        m.report.subReports=new ArrayList<ReportMenu>();
                    }
                    if(!m.report.subReports.contains(s))
                    {
                        m.report.subReports.add(s);
                    }
                }else{
                    m.report=s;
                }
            }else{

                // The "other" group is made only when some row matches no menu item, and it lasts
                // for this call only.
                if(mi==null)
                {
                    mi=new CMenuGroups(context);
                    mi.setGroupname(context.getString(R.string.zapos_other));
                    mi.report=new ReportItem();
                    mi.report.count=0;
                    mi.report.totals=0;
                    mi.report.color=Color.RED;
                }
                mi.report.count+=s.quantity;
                mi.report.totals+=(s.quantity*s.price)+s.sumsale;
            }
            // total covers every row, matched or not, so in the all-groups branch the percentages
            // are shares of the whole report including the "other" rows.
            total+=(s.price*s.quantity)+s.sumsale;
        }
        // Category branch: only groups whose categoriesid equals the picked category are counted,
        // percentages are relative to the sum of those groups, and the "other" group is left out.
        if(cat!=null&&cat.getCategoriesid()!=-1)
        {
            List<CMenuGroups> groups=new ArrayList<>();
            double totalsGroup=0;
            double totalsCost=0;
            for (CMenuGroups menugroup:MyMenus.getInstance().groups)
            {
                if(menugroup.categoriesid==cat.getCategoriesid())
                {
                    groups.add(menugroup);
                    menugroup.report=new ReportItem();
                    menugroup.report.count =0;
                    menugroup.report.cost =0;
                    for (CMenuItems item:menugroup.menuitems)
                    {
                        if(item.report!=null)
                        {
                            // Cost uses the item's current getCost() times the sold quantity, not
                            // a cost from the server; sub-rows use the same unit cost with their
                            // own quantities.
                            menugroup.report.cost +=item.getCost()*item.report.quantity;
                            menugroup.report.count +=item.report.quantity;
                            menugroup.report.totals+=(item.report.price*item.report.quantity)+item.report.sumsale;
                            if(item.report.subReports!=null)
                            {
                                for (ReportMenu s:item.report.subReports)
                                {
                                    menugroup.report.cost +=item.getCost()*s.quantity;
                                    menugroup.report.count +=s.quantity;
                                    menugroup.report.totals+=(s.price*s.quantity)+s.sumsale;
                                }
                            }
                        }
                    }
                    totalsGroup+=menugroup.report.totals;
                    totalsCost+=menugroup.report.cost;
                }
            }

            for (CMenuGroups menugroup:groups)
            {
                if(menugroup.report!=null)
                {
                    // With a zero total the per field is not set, which avoids dividing by zero;
                    // for example totals 50 of totalsGroup 200 gives per 25.
                    if(totalsGroup!=0){
                        menugroup.report.per=(menugroup.report.totals*100)/totalsGroup;
                    }
                }
            }
            mMyAdapterStatisticPer.setData(groups);
            view.lbTotalValue.setText(DBAsync.numberFormat(totalsGroup));
            view.lbCostValue.setText(context.getString(R.string.zapos_costs) + "=" + DBAsync.numberFormat(totalsCost));
        }else{
            // All-groups branch: every cached group gets a fresh ReportItem, and each percentage
            // is the group's totals*100 divided by the overall total of every row.
            double totalsCost=0;
            for (CMenuGroups menugroup:MyMenus.getInstance().groups)
            {
                menugroup.report=new ReportItem();
                menugroup.report.count =0;
                menugroup.report.cost =0;
                // Groups with no menuitems list keep zero count and cost.
                if(menugroup.menuitems!=null)
                {
                    for (CMenuItems item:menugroup.menuitems)
                    {
                        if(item.report!=null)
                        {
                            menugroup.report.cost +=item.getCost()*item.report.quantity;
                            menugroup.report.count +=item.report.quantity;
                            menugroup.report.totals+=(item.report.price*item.report.quantity)+item.report.sumsale;
                            if(item.report.subReports!=null)
                            {
                                for (ReportMenu s:item.report.subReports)
                                {
                                    menugroup.report.cost +=item.getCost()*s.quantity;
                                    menugroup.report.count +=s.quantity;
                                    menugroup.report.totals+=(s.price*s.quantity)+s.sumsale;
                                }
                            }
                        }
                    }
                }
                totalsCost+=menugroup.report.cost;
                if(total!=0){
                    menugroup.report.per=(menugroup.report.totals*100)/total;
                }
            }
            // The "other" group goes after the real groups in a new list, so MyMenus.groups itself
            // is not changed; with no such group the adapter gets the MyMenus list directly.
            if(mi!=null)
            {
                if(total!=0){
                    mi.report.per=(mi.report.totals*100)/total;
                }
                List<CMenuGroups> groups=new ArrayList<>();
                groups.addAll(MyMenus.getInstance().groups);
                groups.add(mi);
                mMyAdapterStatisticPer.setData(groups);
            }else{
                mMyAdapterStatisticPer.setData(MyMenus.getInstance().groups);
            }
            view.lbTotalValue.setText(DBAsync.numberFormat(total));
            view.lbCostValue.setText(context.getString(R.string.zapos_costs) + "=" + DBAsync.numberFormat(totalsCost));
        }

        // The expandable list is rebuilt from the same item reports and honors the picked category
        // through setDataView.
        if(mMyAdapterReportMenus!=null)
        {
            mMyAdapterReportMenus.setDataView(cat);

            int group = mMyAdapterReportMenus.getGroupCount();
            // Expands every group, indexes 0 to count-1, so every sold item shows without tapping.
            for (int i = 1; i <= group; i++) {
                view.table.expandGroup(i - 1);
            }
        }

        // The chart is redrawn last so it reads the groups just handed to the percentage adapter.
        updatechart();
    }
    /**
     * Builds one slice per group in the percentage adapter that has a report, sized by the group's
     * totals and colored by report.color. The entries and colors lists are filled in step, so each
     * slice gets its own group's color.
     */
    void updatechart()
    {
        if(mMyAdapterStatisticPer!=null)
        {
            ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
            ArrayList<Integer> colors = new ArrayList<Integer>();
            for (CMenuGroups menugroup: mMyAdapterStatisticPer.datas)
            {
                if(menugroup.report!=null)
                {
                    // Raw totals are given; the chart's percent mode turns them into shares of the
                    // sum of the slices shown.
                    entries.add(new PieEntry((float) menugroup.report.totals,""));
                    colors.add(menugroup.report.color);
                }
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
     * Inflates the statistics layout, looks up its views and adds the result to the given parent.
     * The root is stored in the outer screen's mView, which chooseTime() uses for placing popups.
     */
    class MyReportOrdersNib
    {
        public TextView lbCaptionText;
        public TextView lbByCustomerName;
        public TextView lbTimeValue;
        public TextView lbTotalsText;
        public TextView lbTotalValue;
        public TextView lbReportValue;
        public TextView lbCostValue;
        public ViewGroup bTime;
        public ViewGroup bBack;
        public ViewGroup vTab;
        PieChart mChart;
        ListView tablePer;
        ExpandableListView table;
        public MyReportOrdersNib(Activity context,ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mView=(ViewGroup) inflater.inflate(R.layout.zapos_report_statistic_nib, null);
            lbCaptionText=(TextView) mView.findViewById(R.id.lbCaptionText);
            lbByCustomerName=(TextView) mView.findViewById(R.id.lbByCustomerName);
            lbTimeValue=(TextView) mView.findViewById(R.id.lbTimeValue);
            lbTotalsText=(TextView) mView.findViewById(R.id.lbTotalsText);
            lbTotalValue=(TextView) mView.findViewById(R.id.lbTotalValue);
            lbReportValue=(TextView) mView.findViewById(R.id.lbReportValue);
            lbCostValue=(TextView) mView.findViewById(R.id.lbCostValue);
            bTime=(ViewGroup) mView.findViewById(R.id.bTime);
            bBack=(ViewGroup) mView.findViewById(R.id.bBack);
            vTab=(ViewGroup) mView.findViewById(R.id.vTab);

            mChart=(PieChart)mView.findViewById(R.id.chart1);
            tablePer=(ListView)mView.findViewById(R.id.tablePer);
            table=(ExpandableListView) mView.findViewById(R.id.table);

            // Fills the parent in both directions before being added, and ZScreen then scales the
            // tree for the device screen.
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            mView.setLayoutParams(params);

            mView.setClickable(true);
            parent.addView(mView);
            ZScreen.applyScreenSize(mView);
        }
    }
    /**
     * Feeds the per-group percentage list; its datas is also what updatechart() reads to build the
     * slices.
     */
    class MyAdapterStatisticPer extends BaseAdapter
    {
        List<CMenuGroups> datas=new ArrayList<>();
        private Context context;
        public MyAdapterStatisticPer(Context context) {
            this.context = context;
        }
        /**
         * Keeps the given list itself, so the groups shown are the same objects bind() filled.
         */
        public void setData(List<CMenuGroups> datas)
        {
            this.datas=datas;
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

        /**
         * Reuses row views via a ViewHolder kept in the tag. A group without a report shows only
         * its name, and the value and percent fields keep whatever a reused row held before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder view;

            CMenuGroups menugroups=datas.get(position);
            if(convertView==null)
            {
                view=new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.my_reportgroup_per_cell, null);

                view.lbName=(TextView) convertView.findViewById(R.id.lbName);
                view.lbValue=(TextView) convertView.findViewById(R.id.lbValue);
                view.lbPer=(TextView) convertView.findViewById(R.id.lbPer);
                convertView.setTag(view);
                view.vPer=(RelativeLayout) convertView.findViewById(R.id.vPer);

                ZScreen.applyScreenSize(convertView);
            }else{
                view=(ViewHolder) convertView.getTag();
            }
            view.lbName.setTextColor(Color.BLACK);
            view.lbName.setText(menugroups.getGroupname());
            if(menugroups.report!=null)
            {

                view.lbValue.setText(DBAsync.numberFormat(menugroups.report.totals)+" "+ MyLogin.getInstance().company.getCurrencysymbol());
                view.lbPer.setText(DBAsync.numberFormat(menugroups.report.per));
                view.vPer.setBackgroundColor(menugroups.report.color);
                // Groups with a negative menugroupid also get their name drawn in their report
                // color.
                if(menugroups.menugroupid<0)view.lbName.setTextColor(menugroups.report.color);
            }

            // Each channel is (int)(Math.random()*255)+1, so it falls in 1..255 and the percent
            // text gets a new random color on every getView call.
            int c1 = (int) (Math.random() * 255 ) + 1;
            int c2 = (int) (Math.random() * 255 ) + 1;
            int c3 = (int) (Math.random() * 255 ) + 1;
            view.lbPer.setTextColor(Color.rgb(c1,c2,c3));
            return convertView;
        }

        class ViewHolder
        {
            TextView lbName;
            TextView lbValue;
            TextView lbPer;
            RelativeLayout vPer;
        }
    }
    /**
     * Two-level list of groups and their sold items. Its groups are clones of the cached groups,
     * so removing or adding rows here does not touch MyMenus directly.
     */
    class MyAdapterReportMenus extends BaseExpandableListAdapter {

        private List<CMenuGroups> groups;
        private Context context;

        public MyAdapterReportMenus(Context context) {
            this.context = context;
            groups=new ArrayList<>();
        }
        /**
         * Takes the picked category's groups, or every cached group when there is no category or
         * its id is -1, and rebuilds the rows. Items without a report are removed. An item with
         * sub-reports gets one cloned row per sub-report inserted right after it, each showing
         * that sub-report's row.
         */
        public void setDataView(CCategories dataView)
        {
            if(dataView!=null&&dataView.getCategoriesid()!=-1)
            {
                groups=new ArrayList<>();
                for (CMenuGroups g:dataView.groups)
                {
                    CMenuGroups gg=g.clone();
                    if(gg.report==null)
                    {
                        gg.report=new ReportItem();
                    }
                    // Trace for items [A with 2 sub-reports, B with no report, C]: at k=0 two
                    // clones go in at 1 and 2 and k moves to 2, then B at 3 is removed and k steps
                    // back, then C at 3 is kept, giving [A, A1, A2, C].
                    for (int k=0;k<gg.menuitems.size();k++)
                    {
                        int add_size=0;
                        if(gg.menuitems.get(k).report!=null)
                        {
                            if(gg.menuitems.get(k).report.subReports!=null){
                                for (ReportMenu r : gg.menuitems.get(k).report.subReports)
                                {

                                    CMenuItems sub=gg.menuitems.get(k).clone();
                                    sub.report=r;
                                    gg.menuitems.add(k+1,sub);
                                    add_size++;
                                }
                                // Skips past the inserted clones so they are not expanded again;
                                // the k-- after a removal makes the loop look again at the index
                                // the next item moved into.
                                k+=add_size;
                            }
                        }else{
                            gg.menuitems.remove(k);
                            k--;
                        }
                    }
                    groups.add(gg);
                }
            }else{
                groups=new ArrayList<>();
                for (CMenuGroups g: MyMenus.getInstance().groups)
                {
                    CMenuGroups gg=g.clone();
                    // A group with no report gets an empty one, because getGroupView reads
                    // report.count and report.totals without a null check.
                    if(gg.report==null)
                    {
                        gg.report=new ReportItem();
                    }
                    for (int k=0;k<gg.menuitems.size();k++)
                    {
                        int add_size=0;
                        if(gg.menuitems.get(k).report!=null)
                        {
                            if(gg.menuitems.get(k).report.subReports!=null){
                                for (ReportMenu r : gg.menuitems.get(k).report.subReports)
                                {
                                    CMenuItems sub=gg.menuitems.get(k).clone();
                                    sub.report=r;
                                    gg.menuitems.add(k+1,sub);
                                    add_size++;
                                }
                                k+=add_size;
                            }
                        }else{
                            gg.menuitems.remove(k);
                            k--;
                        }
                    }
                    groups.add(gg);
                }

            }
            notifyDataSetChanged();
        }

        /**
         * Returns null when the group has no item list, and getChildrenCount reports 0 in that
         * case.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if(groups.get(groupPosition).menuitems==null)return  null;
            return groups.get(groupPosition).menuitems.get(childPosition);
        }

        /**
         * Uses the menu item id as the child id, or -1 when getChild returns null.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            CMenuItems cart=((CMenuItems) getChild(groupPosition, childPosition));
            if(cart!=null)
            {
                return cart.menuitemid;
            }
            return -1;
        }

        /**
         * Fills an item row from its report: cost is quantity*getCost(), and total is
         * quantity*price + sumsale plus the currency symbol. For example quantity 2, price 15 and
         * sumsale 3 give 33. A nonzero sumsale is also added to the name in brackets.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View rowView, ViewGroup parent)
        {
            ViewReportMenuHolder holder;
            final CMenuItems data=((CMenuItems)getChild(groupPosition, childPosition));
            if(data!=null)
            {
                // A new view and holder are made only when no reusable row is given; otherwise the
                // holder comes from the row's tag.
                if (rowView == null)
                {
                    holder = new ViewReportMenuHolder();
                    LayoutInflater infalInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = infalInflater.inflate(R.layout.zapos_report_menu_cell, null);
                    holder.lbName=(TextView)rowView.findViewById(R.id.lbName);
                    holder.lbPrice=(TextView)rowView.findViewById(R.id.lbPrice);
                    holder.lbQty=(TextView)rowView.findViewById(R.id.lbQty);
                    holder.lbCost=(TextView)rowView.findViewById(R.id.lbCost);
                    holder.lbTotal = (TextView)rowView.findViewById(R.id.lbTotal);
                    holder.photo=(ImageView)rowView.findViewById(R.id.photo);
                    rowView.setTag(holder);

                    //Scale views
                    ZScreen.applyScreenSize(rowView);
                } else
                {
                    holder = (ViewReportMenuHolder) rowView.getTag();
                }
                holder.lbName.setText(data.getMenuname());
                if(data.report!=null){
                    // The unit name is joined directly after the quantity with no space between
                    // them.
                    String sunit_name= DataUnits.getInstance().getUnitName(data.unitid);
                    holder.lbCost.setText(DBAsync.numberFormat(data.report.quantity*data.getCost()));
                    holder.lbQty.setText(DBAsync.numberFormat(data.report.quantity)+sunit_name);
                    holder.lbPrice.setText(DBAsync.numberFormat(data.report.price));
                    holder.lbTotal.setText(DBAsync.numberFormat((data.report.quantity*data.report.price)+data.report.sumsale)+MyLogin.getInstance().company.getCurrencysymbol());
                    if(data.report.sumsale!=0)holder.lbName.setText(data.getMenuname()+"("+DBAsync.numberFormat(data.report.sumsale)+")");
                }else{
                    // A child without a report shows zeros in all columns, while its name still
                    // comes from the menu item.
                    holder.lbCost.setText("0.00");
                    holder.lbQty.setText("0.00");
                    holder.lbPrice.setText("0.00");
                    holder.lbTotal.setText("0.00");
                }
                // Any failure while loading the photo is ignored, so the row still shows its text.
                try {
                    data.loadPhoto(holder.photo);
                } catch (Exception e) {
                }
            }
            // When getChild yields null, the row view passed in is returned unchanged.
            return rowView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if(groups.get(groupPosition).menuitems==null)return  0;
            return groups.get(groupPosition).menuitems.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Group header: shows the name, the sold count and the total with the currency symbol, all
         * read from the group's report, which setDataView always fills.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View rowView, ViewGroup parent) {

            ViewHeaderReportMenuHolder holder;
            final CMenuGroups data=(CMenuGroups)getGroup(groupPosition);
            if (rowView == null)
            {
                holder = new ViewHeaderReportMenuHolder();
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = infalInflater.inflate(R.layout.my_header_report_menu, null);
                holder.lbName=(TextView)rowView.findViewById(R.id.lbName);
                holder.lbQty=(TextView)rowView.findViewById(R.id.lbQty);
                holder.lbCost=(TextView)rowView.findViewById(R.id.lbCost);
                holder.lbTotal = (TextView)rowView.findViewById(R.id.lbTotal);
                holder.imPhoto=(ImageView)rowView.findViewById(R.id.imPhoto);
                rowView.setTag(holder);

                //Scale views
                ZScreen.applyScreenSize(rowView);
            } else
            {
                holder = (ViewHeaderReportMenuHolder) rowView.getTag();
            }

            holder.lbName.setText(data.getGroupname());
            holder.lbQty.setText(""+ DBAsync.numberFormat(data.report.count));
            holder.lbTotal.setText(DBAsync.numberFormat(data.report.totals)+" "+MyLogin.getInstance().company.getCurrencysymbol());



            // Picks the header arrow image by whether the group object is present.
            if(data!=null)
            {
                holder.imPhoto.setImageResource(R.drawable.mk_down_r);
            }else{
                holder.imPhoto.setImageResource(R.drawable.za_icon_arrow);
            }
            return rowView;
        }

        /**
         * Stable ids are declared, so the list can keep expanded state across notifyDataSetChanged
         * by the ids from getGroupId and getChildId.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        //Views Holder
        class ViewReportMenuHolder
        {
            TextView lbName;
            TextView lbCost;
            TextView lbPrice;
            TextView lbQty;
            TextView lbTotal;
            ImageView photo;
        }
        /**
         * Holds the views of one group header for reuse in getGroupView; lbCost is looked up there
         * but not set.
         */
        class ViewHeaderReportMenuHolder
        {
            TextView lbName;
            TextView lbCost;
            TextView lbQty;
            TextView lbTotal;
            ImageView imPhoto;
        }
    }
}
