/*
 * Shows a financial report for one time range: income and expense totals per task, a percentage
 * list and a pie chart for each side, and the balance. The constructor builds the layout through
 * the nib class and sets a default range of today, but loads nothing until refresh runs. refresh
 * replaces the running ReportTask, which seeds its groups, requests pages from the server and
 * merges task totals into them. After each merged page, bind recomputes totals, percentages and
 * colors, hands the lists to the two adapters and then calls updatechart, which draws both charts
 * from those adapter lists. The shared state is pTime, datas and the two adapters.
 */
package obronor.com.zapos.wallets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obronor.com.DBAsync.Base.DBAsync;
import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.DBAsync.Base.ZScreen;
import obronor.com.DBAsync.Class.CGroupTasks;
import obronor.com.DBAsync.Class.CNotesMoney;
import obronor.com.DBAsync.Class.CTasks;
import obronor.com.DBAsync.Class.CWallets;
import obronor.com.DBAsync.DataGTasks;
import obronor.com.events.EventDownload;
import obronor.com.events.MyEvents;
import obronor.com.restaurant.R;
import obronor.com.server.DoServerUrl;
import obronor.com.view.BaseMainView;
import obronor.com.view.popup.DialogCustomDateTime;
import obronor.com.view.popup.TimeText;
import obronor.com.view.systems.Tools.MyChooseTimeView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.gson.Gson;
import obronor.com.Data.IClass;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyReportsChartView extends BaseMainView{
    MyEvents delegate = null;
    /**
     * Group list from the latest ReportTask callback. It stays null until the first bind, and both
     * group-row click handlers do nothing while it is null.
     */
    List<CGroupTasks> datas = null;

    MyReportsChartViewNib view;
    /**
     * Current report range; its from and to strings are copied into each new ReportTask as the
     * request's from and to parameters.
     */
    public TimeText pTime = null;
    /**
     * Created on the first tap of either group row and reused for both rows afterwards.
     */
    MyReportTaskView pMyReportTaskView;

    MyChooseTimeView pMyChooseTimeView;
    /**
     * The load in progress; refresh sets isstop on it before creating a replacement, so late
     * replies for an old range are dropped.
     */
    ReportTask pReportTask = null;
    /**
     * The default range uses the device's current date in MM/dd/yyyy form, with 00:00:00 and
     * 23:59:59 appended to cover the whole day.
     */
    public MyReportsChartView(final Activity context, final ViewGroup screen, MyEvents callback){
        super(context);
        this.isDialog = false;

        this.captionText = context.getString(R.string.zapos_financial_report).toUpperCase();
        view = new MyReportsChartViewNib(context,screen);
        delegate = callback;

        Calendar c = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        pTime = new TimeText(context.getString(R.string.zapos_today), sdf.format(c.getTime()) + " 00:00:00",sdf.format(c.getTime()) + " 23:59:59");
        view.vTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();

            }
        });


        // The income row passes 0 to the task view, the same value bind uses to pick income groups
        // (inorout 0).
        view.vGroupTaskIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(datas!=null){
                    if(pMyReportTaskView!=null){

                    }else{
                        pMyReportTaskView = new MyReportTaskView(context,(ViewGroup)mView.getParent(), new MyEvents(){
                            @Override
                            public void OnSelectChanged(Object obj) {
                                super.OnSelectChanged(obj);
                            }
                        });
                    }

                    pMyReportTaskView.bind(datas,0,pTime);
                    pMyReportTaskView.setFocusExt(MyReportsChartView.this, false);
                }
            }
        });

        // The expense row passes 1, the inorout value bind uses for expense groups.
        view.vGroupTaskOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(datas!=null){
                    if(pMyReportTaskView!=null){

                    }else{
                        pMyReportTaskView = new MyReportTaskView(context,(ViewGroup)mView.getParent(), new MyEvents(){
                            @Override
                            public void OnSelectChanged(Object obj) {
                                super.OnSelectChanged(obj);
                            }
                        });
                    }

                    pMyReportTaskView.bind(datas,1,pTime);
                    pMyReportTaskView.setFocusExt(MyReportsChartView.this, false);
                }
            }
        });
    }

    /**
     * Builds the time picker on first use and shows it on every call. A picked TimeText that is a
     * different object from pTime updates the label at once. The "other" entry opens a custom date
     * dialog, and only that dialog's pick replaces pTime and reloads. Any other entry replaces
     * pTime and reloads directly.
     */
    void chooseTime(){
        if(pMyChooseTimeView!=null){

        }else{
            pMyChooseTimeView = new MyChooseTimeView(context,(ViewGroup)mView.getParent(), new MyEvents(){
                @Override
                public void OnTap(Object text, String message) {
                    pMyChooseTimeView.setUnFocusExt();
                    TimeText time = (TimeText)text;
                    // Compares object references, so picking the very same TimeText instance does
                    // nothing. An equal but separate instance still triggers a reload.
                    if(time!=pTime){
                        view.lbTimeText.setText(time.text);
                        if(time.text.equals(context.getString(R.string.zapos_other))){
                            //Tạo dialog để nhập thời gian

                            Point toScreenPoint = convertToScreenPoint(new Point(0, 0),mView);
                            // The dialog is placed at this screen's on-screen origin and given the
                            // view's measured width and height.
                            DialogCustomDateTime pDialogCustomDateTime = new DialogCustomDateTime(context,toScreenPoint, mView.getMeasuredWidth(), mView.getMeasuredHeight(),new MyEvents(){
                                @Override
                                public void OnTap(Object text, String message) {
                                    TimeText time = (TimeText)text;
                                    if(time!=pTime){
                                        view.lbTimeText.setText(time.text);

                                        pTime = time;

                                        refresh();

                                    }
                                }
                            });
                        }else{
                            pTime = time;
                            refresh();

                        }
                    }

                }

            });
        }

        pMyChooseTimeView.setFocusExt(MyReportsChartView.this, false);
    }

    /**
     * Recomputes every group's totalmoney from zero and sums tasks into the income total (inorout
     * 0) or the expense total (inorout 1). Groups with any other inorout are zeroed but counted
     * nowhere. Only tasks with a nonzero total reach the lists and charts. Example: income tasks
     * of 300 and 100 give a totalin of 400 and per values of 75 and 25. datas and every group's
     * tasks list must be non-null.
     */
    void bind(List<CGroupTasks> datas){
        this.datas = datas;
        List<CTasks> arrin = new ArrayList<CTasks>();
        List<CTasks> arrout = new ArrayList<CTasks>();

        double totalin = 0;
        double totalout = 0;

        for(CGroupTasks g : datas){
            g.totalmoney = 0;
            if(g.inorout == 0)
                for(CTasks t : g.tasks){
                    if(t.totalmoney!=0)
                        arrin.add(t);
                    // per is cleared for every task, including zero-total ones, so no stale share
                    // from an earlier range survives.
                    t.per = 0;

                    totalin += t.totalmoney;
                    g.totalmoney += t.totalmoney;
                }

            if(g.inorout == 1)
                for(CTasks t : g.tasks){
                    if(t.totalmoney!=0)
                        arrout.add(t);
                    t.per = 0;

                    totalout += t.totalmoney;
                    g.totalmoney += t.totalmoney;
                }
        }

        // The guard avoids dividing by zero. When a side totals 0, its tasks keep per 0 and
        // whatever color they already had.
        if(totalin!=0)
            for(CTasks t:arrin){
                // Each component is (int)(random*255)+1, so it falls between 1 and 255. Colors are
                // drawn anew on every bind, so slices change color with each page and each reload.
                t.color =  Color.rgb((int) (Math.random() * 255) + 1, (int) (Math.random() * 255) + 1, (int) (Math.random() * 255) + 1);
                t.per = (t.totalmoney*100) / totalin;
            }

        if(totalout!=0)
            for(CTasks t:arrout){
                t.color =  Color.rgb((int) (Math.random() * 255) + 1, (int) (Math.random() * 255) + 1, (int) (Math.random() * 255) + 1);
                t.per = (t.totalmoney*100) / totalout;
            }
        // The adapter and its listener are set up on the first bind only; later binds just swap
        // the data list.
        if(mMyAdapterByTaskInPer==null){
            mMyAdapterByTaskInPer = new MyAdapterByTaskInPer(context);

            view.table1.setAdapter(mMyAdapterByTaskInPer);
            view.table1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });



        }
        mMyAdapterByTaskInPer.setData(arrin);

        if(mMyAdapterByTaskOutPer==null){
            mMyAdapterByTaskOutPer = new MyAdapterByTaskInPer(context);

            view.table2.setAdapter(mMyAdapterByTaskOutPer);
            view.table2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });



        }
        mMyAdapterByTaskOutPer.setData(arrout);

        // updatechart reads the adapters' datas, so it must run after both setData calls.
        updatechart();

        view.lbMoneyInValue.setText(DBAsync.numberFormat(totalin));
        view.lbMoneyExValue.setText(DBAsync.numberFormat(totalout));
        // Balance is income minus expense; for example, 400 in and 150 out shows 250.
        view.lbBalanceValue.setText(DBAsync.numberFormat(totalin-totalout));
    }





    /**
     * Hands a newly created CNotesMoney to the delegate after the base handling.
     */
    @Override
    public void onTapM() {
        super.onTapM();

        CNotesMoney o = new CNotesMoney(this.context);
        if(delegate!=null){
            delegate.OnSelectChanged(o);
        }
    }
    /**
     * Reloads only when showWarringLocked("THUCHI") returns false.
     */
    @Override
    public void onReloadData() {
        if (showWarringLocked("THUCHI"))
            return;

        refresh();
    }

    /**
     * Each page the new task merges fires OnDataChanged, so bind runs once per page against the
     * groups accumulated so far. The lock check comes after super.refresh, so the base refresh
     * runs even when loading is blocked.
     */
    @Override
    public void refresh() {
        super.refresh();

        if (showWarringLocked("THUCHI"))
            return;

        // isstop is checked only when a reply or error arrives, so a request already sent still
        // completes but its result is ignored.
        if(pReportTask!=null)
            pReportTask.isstop = true;
        pReportTask = new ReportTask(this.context, new MyEvents(){
            @Override
            public void OnDataChanged(Object obj) {
                super.OnDataChanged(obj);
                ReportTask reportTask = (ReportTask) obj;
                bind(reportTask.groups);

            }
        });
        pReportTask.from = pTime.from;
        pReportTask.to = pTime.to;
        pReportTask.reset();


    }

    /**
     * Draws one pie per adapter, one slice per task, with slice values taken from totalmoney and
     * colors in the same order. It is skipped for an adapter that bind has not yet created.
     */
    void updatechart(){
        if(mMyAdapterByTaskInPer!=null){
            ArrayList<PieEntry> yVals1 = new ArrayList<PieEntry>();
            ArrayList<Integer> colors = new ArrayList<Integer>();

            for(CTasks t : mMyAdapterByTaskInPer.datas){
                yVals1.add(new PieEntry((float) (t.totalmoney), ""));

                colors.add(t.color);
            }

            PieDataSet dataSet = new PieDataSet(yVals1, "");

            dataSet.setSliceSpace(3f);
            dataSet.setSelectionShift(5f);

            dataSet.setColors(colors);
            dataSet.setValueLinePart1OffsetPercentage(80.f);
            dataSet.setValueLinePart1Length(0.2f);
            dataSet.setValueLinePart2Length(0.4f);
            dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);

            PieData data = new PieData(dataSet);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(6f);//set font size
            data.setValueTextColor(Color.BLACK);
            // Percent mode makes the chart turn each slice value into its share of the slice sum,
            // and PercentFormatter shows that share as a percentage.
            view.chart1.setUsePercentValues(true);
            view.chart1.setData(data);

            // undo all highlights
            view.chart1.highlightValues(null);

            view.chart1.invalidate();

            // The animation restarts on every call, so once for every page loaded.
            view.chart1.animateY(1400, Easing.EasingOption.EaseInOutQuad);
            view.chart1.getLegend().setEnabled(false);//Hidden bottom


            view.chart1.getDescription().setEnabled(false);//Hidden Top


        }
        // Same steps as above for the expense list and its chart.
        if(mMyAdapterByTaskOutPer!=null){
            ArrayList<PieEntry> yVals1 = new ArrayList<PieEntry>();
            ArrayList<Integer> colors = new ArrayList<Integer>();

            for(CTasks t : mMyAdapterByTaskOutPer.datas){
                yVals1.add(new PieEntry((float) (t.totalmoney), ""));

                colors.add(t.color);
            }

            PieDataSet dataSet = new PieDataSet(yVals1, "");

            dataSet.setSliceSpace(3f);
            dataSet.setSelectionShift(5f);

            dataSet.setColors(colors);
            dataSet.setValueLinePart1OffsetPercentage(80.f);
            dataSet.setValueLinePart1Length(0.2f);
            dataSet.setValueLinePart2Length(0.4f);
            dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);

            PieData data = new PieData(dataSet);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(6f);//set font size
            data.setValueTextColor(Color.BLACK);
            view.chart2.setUsePercentValues(true);
            view.chart2.setData(data);

            // undo all highlights
            view.chart2.highlightValues(null);

            view.chart2.invalidate();
            view.chart2.animateY(1400, Easing.EasingOption.EaseInOutQuad);
            view.chart2.getLegend().setEnabled(false);//Hidden bottom


            view.chart2.getDescription().setEnabled(false);//Hidden Top


        }
    }

    /**
     * Both fields use the same adapter class. They stay null until the first bind creates them.
     */
    MyAdapterByTaskInPer mMyAdapterByTaskInPer = null;
    MyAdapterByTaskInPer mMyAdapterByTaskOutPer = null;
    /**
     * Row adapter for both percentage lists. Each row shows the task name, the formatted total,
     * the formatted per value, and a swatch in the task's slice color.
     */
    class MyAdapterByTaskInPer extends BaseAdapter {

        private Context context;
        List<CTasks> datas = new ArrayList<CTasks>();

        public MyAdapterByTaskInPer(Context context) {
            this.context = context;

        }
        public void setData(List<CTasks> list){

            // Keeps the caller's list reference rather than a copy, then tells the list to redraw.
            datas=list;
            this.notifyDataSetChanged();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            CTasks o = datas.get(position);

            ViewHolder holder;

            // Rows are inflated only when no recycled view is offered. The looked-up child views
            // are cached in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.my_reportgroup_per_cell, null);

                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.lbValue = (TextView) convertView.findViewById(R.id.lbValue);
                holder.lbPer = (TextView) convertView.findViewById(R.id.lbPer);

                convertView.setTag(holder);

                // Assigning after setTag still works, because the tag holds this same holder
                // object.
                holder.vPer = (RelativeLayout) convertView.findViewById(R.id.vPer);

                ZScreen.applyScreenSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.lbName.setText(o.getTaskname());

            holder.lbValue.setText(DBAsync.numberFormat(o.totalmoney));
            holder.lbPer.setText(DBAsync.numberFormat(o.per));
            holder.vPer.setBackgroundColor(o.color);

            {
                // A new random color (each component 1 to 255) is picked every time the row is
                // drawn, so the percentage text changes color on scroll or redraw.
                int r = (int) (Math.random() * 255) + 1;
                int g = (int) (Math.random() * 255) + 1;
                int b = (int) (Math.random() * 255) + 1;

                holder.lbPer.setTextColor(Color.rgb(r, g, b));
            }

            return convertView;
        }

        class ViewHolder {

            TextView lbName;
            TextView lbValue;
            TextView lbPer;

            RelativeLayout vPer;
        }
    }

    /**
     * One report load for a single date range. reset seeds the groups and calls start. start
     * schedules load. Each reply merges tasks, notifies the events callback and, if the page was
     * full, schedules the next page.
     */
    class ReportTask{

        private Context context;
        /**
         * -1 before reset, 0 on start, incremented for each full page, and -99 once the last page
         * has arrived.
         */
        int page = -1;
        public String from = "";
        public String to = "";
        boolean isload = false;
        boolean isstop = false;
        public List<CGroupTasks> groups = null;
        /**
         * When null, the request sends "-1" as the accountid.
         */
        CWallets wallet = null;

        MyEvents events = null;
        public ReportTask(Context context,MyEvents pEvents) {
            this.context=context;
            groups = new ArrayList<CGroupTasks>();
            events = pEvents;
        }
        /**
         * Linear search across all groups; returns the first task with a matching id, or null.
         */
        CTasks find(int taskid){
            for(CGroupTasks g : groups){
                for(CTasks t : g.tasks){
                    if(taskid==t.taskid)
                        return t;
                }
            }

            return null;
        }
        /**
         * A known task's total is overwritten, not added to, so a repeated id in a later page
         * replaces the earlier value.
         */
        void bind(CTasks tt){
            CTasks t = find(tt.taskid);
            if(t!=null){
                t.totalmoney = tt.totalmoney;
            }else{
                // Only ids -3 and -2 are adopted, into the matching fixed group created in reset,
                // with a localized name. Other unknown ids are dropped. After the first adoption,
                // find locates the task, so later replies just update its total.
                if(tt.taskid==-3 || tt.taskid==-2){
                    for(CGroupTasks g : groups){
                        if(tt.taskid==-3 && -3==g.groupid ){
                            tt.setTaskname(context.getString(R.string.zapos_sales_of_goods_and_service_provision));
                            g.tasks.add(tt);
                            break;
                        }
                        if(tt.taskid==-2 && -2==g.groupid ){
                            tt.setTaskname(context.getString(R.string.zapos_total_expenses_for_importing_goods));
                            g.tasks.add(tt);
                            break;
                        }
                    }
                }
            }
        }
        void bind(List<CTasks> tasks){
            for(CTasks t:tasks){
                bind(t);
            }
        }
        /**
         * Starts a new groups list. It holds two fixed groups, -3 for income and -2 for expenses,
         * followed by one group per entry in DataGTasks.
         */
        void reset(){
            page = 0;
            groups = new ArrayList<CGroupTasks>();

            CGroupTasks gT = new CGroupTasks(context);
            gT.groupid = -3;
            gT.setGroupname(context.getString(R.string.zapos_sales_of_goods_and_service_provision));
            gT.inorout = 0;
            gT.tasks = new ArrayList<CTasks>();
            groups.add(gT);

            CGroupTasks gTEX = new CGroupTasks(context);
            gTEX.groupid = -2;
            gTEX.setGroupname(context.getString(R.string.zapos_total_expenses_for_importing_goods));
            gTEX.inorout = 1;
            gTEX.tasks = new ArrayList<CTasks>();
            groups.add(gTEX);

            // Task objects are added by reference, not copied, so zeroing totalmoney here also
            // resets them in DataGTasks and in any earlier report's groups.
            for(CGroupTasks g: DataGTasks.getInstance().gtasks){
                CGroupTasks gg = new CGroupTasks(context);
                gg.tasks = new ArrayList<CTasks>();
                for(CTasks t : g.tasks){
                    t.totalmoney = 0;

                    gg.tasks.add(t);
                }

                gg.inorout = g.inorout;
                gg.setGroupname(g.getGroupname());

                groups.add(gg);
            }

            start();
        }

        void start(){
            page = 0;
            isload = false;
            // The first request goes out 10 ms later through a Handler tied to the calling
            // thread's Looper.
            new Handler().postDelayed(load, 10);
        }
        Runnable load = new Runnable() {
            @Override
            public void run() {
                try{
                    // The server address and session keycode come from MyLogin; the report filters
                    // are sent as POST parameters below.
                    String fdf = MyLogin.getInstance().getServer() + "?action=RES_DOWNLOAD&keycode=" + MyLogin.getInstance().keycode;
                    DoServerUrl postman = new DoServerUrl(ReportTask.this.context, fdf, new EventDownload() {
                        @Override
                        public void onStart(String url) {
                        }

                        @Override
                        public void onFinish(String json) {
                            try{
                                // A stopped task ignores its replies, so an old range cannot
                                // overwrite the new one.
                                if(isstop)
                                    return;
                                if(json == null || json.isEmpty() ){

                                }
                                else {
                                    if(json!=null){
                                        Gson gson = IClass.gson();
                                        MyGroupTask gData = gson.fromJson(json, MyGroupTask.class);

                                        // A reply without a tasks list throws inside this try and
                                        // is only logged.
                                        if(gData.tasks.size()>0){
                                            isload = false;
                                            bind(gData.tasks);
                                            if(events!=null)
                                                events.OnDataChanged(ReportTask.this);

                                            // A page of 99 or more tasks counts as full and
                                            // triggers the next page. For example, 120 tasks
                                            // arrive as 99, which fetches page 1, and then 21,
                                            // which sets page to -99.
                                            if(gData.tasks.size()>=99){
                                                page++;
                                                new Handler().postDelayed(load, 100);
                                            }
                                            else
                                                page = -99;
                                        }
                                        else
                                            page = -99;
                                    }
                                }
                            }
                            catch (Exception ex){
                                Log.d("ER",ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // Retries the same page after 100 ms on each error until the task is
                            // stopped.
                            if(!isstop)
                                new Handler().postDelayed(load, 100);
                        }
                    });
                    postman.addParaPost("key", "report_tasks");
                    postman.addParaPost("page", "" + page);
                    postman.addParaPost("from", "" + from);
                    postman.addParaPost("to", "" + to);
                    postman.addParaPost("accountid", "" + (wallet==null ? "-1" : wallet.accountid));

                    MyLogin.getInstance().doPost(postman);
                }
                catch (Exception e){

                }
            }
        };
        /**
         * Shape of the server's JSON reply; only tasks is read here.
         */
        class MyGroupTask{
            @SerializedName("status")
            public int status = -1;
            @SerializedName("groups")
            public List<CGroupTasks> groups = null;
            @SerializedName("tasks")
            public List<CTasks> tasks = null;
            @SerializedName("iservertime")
            public String iservertime = "";
        }

    }

    /**
     * Inflates the report layout into the base view's mView, looks up every widget this screen
     * uses, sizes the layout to fill its parent and adds it to the given container.
     */
    class MyReportsChartViewNib {
        public ViewGroup bBack;
        public TextView lbText;
        public TextView lbTimeText;

        public ListView table1;
        public PieChart chart1;

        public ListView table2;
        public PieChart chart2;

        public TextView lbMoneyInValue;
        public TextView lbMoneyExValue;
        public TextView lbBalanceValue;

        public ViewGroup vTime;
        public ViewGroup vGroupTaskIn;
        public ViewGroup vGroupTaskOut;

        public MyReportsChartViewNib(Activity context,ViewGroup view){

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (ViewGroup) vi.inflate(R.layout.my_money_report_nib, null);

            lbText = (TextView) mView.findViewById(R.id.lbText);
            lbTimeText = (TextView) mView.findViewById(R.id.lbTimeText);

            table1 = (ListView) mView.findViewById(R.id.table1);
            chart1 = (PieChart) mView.findViewById(R.id.chart1);

            table2 = (ListView) mView.findViewById(R.id.table2);
            chart2 = (PieChart) mView.findViewById(R.id.chart2);

            lbMoneyInValue = (TextView) mView.findViewById(R.id.lbMoneyInValue);
            lbMoneyExValue = (TextView) mView.findViewById(R.id.lbMoneyExValue);
            lbBalanceValue = (TextView) mView.findViewById(R.id.lbBalanceValue);

            vTime = (ViewGroup) mView.findViewById(R.id.vTime);
            vGroupTaskIn = (ViewGroup) mView.findViewById(R.id.vGroupTaskIn);
            vGroupTaskOut = (ViewGroup) mView.findViewById(R.id.vGroupTaskOut);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);//Rộng,Cao
            mView.setLayoutParams(params);

            // A clickable root takes touches on its empty areas, so they do not reach views behind
            // this screen.
            mView.setClickable(true);

            view.addView(mView);
            {
                ZScreen.applyScreenSize(mView);
            }
        }

    }

}
